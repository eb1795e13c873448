package com.vellevan.rdmscollect.storage;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
