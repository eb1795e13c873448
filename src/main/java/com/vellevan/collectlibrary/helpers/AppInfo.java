/*
 * Top-level shape of the layout JSON that Gson fills in buildConfigContent.
 */
package com.vellevan.collectlibrary.helpers;

import java.util.ArrayList;

public class AppInfo {
	public AppConfig appOptions;
	public ArrayList<AppMenuItem> menu;
	public ArrayList<HomeScreen> homeScreen;
	public ArrayList<AppMenuItem> prefsMenu;
}
