package com.vellevan.collectlibrary.helpers;

import java.util.ArrayList;

/**
 * Plain data holder; all fields stay null until a caller assigns them.
 */
public class HomeScreen {
    /**
     * An array of shortcuts helper objects
     */
    public ArrayList<Shortcut> shortcuts;

    /**
     * The banner text
     */
	public String banner;

	/**
     * The title text
     */
    public String title;

    /**
     * The footer text
     */
    public String footer;
}
