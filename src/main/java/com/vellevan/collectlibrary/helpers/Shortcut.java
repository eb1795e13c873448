/*
 * Holds a shortcut's image, link, name and numeric type in public fields.
 */
package com.vellevan.collectlibrary.helpers;

public class Shortcut {
	public String img;
	public String link;
	public String name;
	public int type;
	public Shortcut(){}
}
