/*
 * Holds two permission names as string constants, for code that needs to refer to them.
 */
package com.vellevan.collectlibrary;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.vellevan.rdmscollect.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.vellevan.rdmscollect.permission.MAPS_RECEIVE";
    }
}
