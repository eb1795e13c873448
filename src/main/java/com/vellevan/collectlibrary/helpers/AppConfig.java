/*
 * Six public boolean flags that Gson fills from the appOptions object of the AppInfo JSON.
 */
package com.vellevan.collectlibrary.helpers;

public class AppConfig {
	public boolean showCityMenu;
	public boolean showServAddPref;
	public boolean showDSPref;
	public boolean showSignupButton;
	public boolean hidepw;
	public boolean hideuser;
}
