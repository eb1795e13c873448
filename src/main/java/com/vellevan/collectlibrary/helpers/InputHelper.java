package com.vellevan.collectlibrary.helpers;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.vellevan.collectlibrary.CollectApp;

public class InputHelper {
	public static void addFocusListeners(final EditText editText, final Handler msgHandler){
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus gain posts a show request and focus loss posts a hide request, so the keyboard call
				// runs from msgHandler's queue after the focus callback returns.
				if (hasFocus) {
					msgHandler.post(new Runnable() {
						public void run() {
							InputMethodManager mgr = (InputMethodManager) CollectApp.getCollectContext().getSystemService (Context.INPUT_METHOD_SERVICE);
							mgr.showSoftInput (editText, InputMethodManager.SHOW_IMPLICIT);
						}
					});
				} else {
					msgHandler.post(new Runnable() {
						public void run() {
							InputMethodManager mgr = (InputMethodManager) CollectApp.getCollectContext().getSystemService (Context.INPUT_METHOD_SERVICE);
							mgr.hideSoftInputFromWindow (editText.getWindowToken(), 0);
							}
					});
				}
			}				
		});
	}
}
