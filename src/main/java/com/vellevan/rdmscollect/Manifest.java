package com.vellevan.rdmscollect;

/**
 * Custom permission names, each prefixed with the package name com.vellevan.rdmscollect.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.vellevan.rdmscollect.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.vellevan.rdmscollect.permission.MAPS_RECEIVE";
    }
}
