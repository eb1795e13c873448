/*
 * One titled group of shortcuts for a menu or preferences menu.
 */
package com.vellevan.collectlibrary.helpers;

import java.util.ArrayList;

public class AppMenuItem {
	public String title;
	public ArrayList<Shortcut> items;
}
