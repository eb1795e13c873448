/*
 * Groups an image id, text and an Intent; all three fields are final, set once in the constructor.
 */
package com.vellevan.collectlibrary.helpers;

import android.content.Intent;

public class LauncherIcon{
	public final int imgId;
	public final String text;
	public final Intent intent;
	
	public LauncherIcon(int imgId, String text, Intent i){
		this.imgId = imgId;
		this.text = text;
		this.intent = i;
		
	}
}
