/*
 * Bundles a string list and an integer list, keeping the very references passed in.
 */
package com.vellevan.collectlibrary.helpers;

import java.util.ArrayList;

public class JNIMap {
	public ArrayList<String> strList;
	public ArrayList<Integer> intList;
	public JNIMap(ArrayList<String> s, ArrayList<Integer> i){
		strList = s;
		intList = i;
	}
}
