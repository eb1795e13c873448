/*
 * Holds application permission names as string constants, grouped in a nested permission class.
 */
package com.vellevan.rdmscollect.storage;

/** 
 * Permission names declared by the application.
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.vellevan.rdmscollect.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.vellevan.rdmscollect.permission.MAPS_RECEIVE";
	}
}
