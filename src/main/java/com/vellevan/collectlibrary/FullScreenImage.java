/*
 * Shows one drawable resource full screen, taking its id from the ImageId extra of the launching
 * intent, and reports resume and pause to CollectApp.
 */
package com.vellevan.collectlibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

public class FullScreenImage extends Activity  {
public static String FS_IMAGE_ID = "ImageId";
	 
	 /** Called when the activity is first created. */
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.full_image);
	    
	  Intent intent = getIntent();
		
		// get bundle extras
		Bundle bundle = intent.getExtras();

		// The caller must put extras on the intent; if the ImageId key is missing, getInt reads it
		// as 0.
		int imageId = bundle.getInt(FS_IMAGE_ID);
	    ImageView imageView = (ImageView) findViewById(R.id.fullImage); 
	    imageView.setImageResource(imageId);
	 }

	 @Override
	 public void onBackPressed() {
		 finish();
		 overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);
	}

	@Override
	 protected void onResume() {
		 super.onResume();
		 // The activityResumed and activityPaused calls mark the span while this screen is in the
		 // foreground.
		 CollectApp.activityResumed();
	    }

	 @Override
	  protected void onPause() {
	   super.onPause();
	   CollectApp.activityPaused();
	  }
 }
