/*
 * Lets the user type an MGRS reference or fill it from the current position, and reports the text,
 * or null, to an OnMGRSEventListener. The current-position button asks MGRSHelper to convert the
 * current latitude and longitude and puts the result in the text field. When that returns null, it
 * shows a long centered toast instead. Save reports the field's text, while Cancel and back report
 * null, and each of those three then calls dismiss(); there is no cleanup step.
 */
package com.vellevan.collectlibrary.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;
import com.vellevan.collectlibrary.helpers.InputHelper;
import com.vellevan.collectlibrary.helpers.MGRSHelper;
import com.vellevan.collectlibrary.helpers.ToastMaster;

public class MGRSDialog extends Dialog implements android.view.View.OnClickListener  {
	
	/**
	 * Receives the entered reference on save, or null when the field is empty, on Cancel or on
	 * back.
	 */
	public interface OnMGRSEventListener {
        void answerEvent(String mgrs);
    }
	    
    private Handler messageHandler;
    private EditText editMgrs;
    private Button currentButton;
    private Button saveButton;
    private Button cancelButton;
    private OnMGRSEventListener mAnswerListener;
    
    /**
     * Returns an empty string when the field or its text is missing, so callers can compare with
     * "" without a null check.
     */
    public String getMGRS()  {
    	return (editMgrs != null && editMgrs.getText() != null) ? editMgrs.getText().toString() : "";
    }
    
    /**
     * Does nothing until the constructor has found the field.
     */
    public void setMGRS(String mgrs) {
    	if (editMgrs != null) {
    		editMgrs.setText(mgrs);
    	}
    }
     
    /**
     * The handler ignores every message; it is passed with the text field to
     * InputHelper.addFocusListeners.
     */
    public MGRSDialog(Context context, OnMGRSEventListener answerListener) {
        super(context);
        mAnswerListener = answerListener;     

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mgrs_dialog);
        
        ViewGroup.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.FILL_PARENT;
        getWindow().setAttributes((WindowManager.LayoutParams) params);

        ViewGroup root = (ViewGroup) this.findViewById(R.id.LinearLayout01).getRootView();
        root.setVisibility(View.VISIBLE);               
        ViewGroup content = (ViewGroup) root.getChildAt(0);
        content.setPadding( 0, 0, 0, 0);
        
        // Add focus listener for default InputMethod
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
            }
        };
        
        currentButton = (Button) findViewById(R.id.useCurrentButton);
        currentButton.setOnClickListener(this);
        
        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);         
        
        cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);        
        
        editMgrs = ((EditText) findViewById(R.id.etMGRS));
        InputHelper.addFocusListeners(editMgrs, messageHandler);
    }
    
    /*
     * OnClick handler for buttons
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
    	// The pressed view is matched by identity against the three stored buttons; any other view
    	// does nothing.
    	if (v == currentButton) {
    		// use current lat/lon for the mgrs reference    		
    		final String result = MGRSHelper.getInstance().ConvertCurrentLatLonToMGRS();    		
    		if (result != null) {    		
    			editMgrs.setText(result);
    		} else {
                // The toast uses the application's context and resources from CollectApp, not the
                // dialog's.
                final Resources res = CollectApp.getCollectResources();
                final Context ctx = CollectApp.getCollectContext();
    		    String toastText = res.getString(R.string.error_no_gps);
    		    ToastMaster.showLongCenteredToast(ctx, toastText);
    		}
    	} else if (v == saveButton) {
    	    // return the mgrs data if it's not empty
    	    if (!getMGRS().equals("")) {
    	        if (mAnswerListener != null) {
    	            mAnswerListener.answerEvent(getMGRS());
    	        }
    	    } else {
                // An empty field is reported as null, the same answer Cancel gives.
                if (mAnswerListener != null) {
                    mAnswerListener.answerEvent(null);
                }
    	    }    	    
            // Save closes the dialog whether or not text was entered.
            dismiss();
    	} else if (v == cancelButton) {
    		if (mAnswerListener != null) {
                mAnswerListener.answerEvent(null);
            }
    		dismiss();
    	}
    }

    /**
     * Back reports null and dismisses directly instead of cancelling.
     */
    @Override
    public void onBackPressed() {
        if (mAnswerListener != null) {
            mAnswerListener.answerEvent(null);
        }
        dismiss();
    }    
}
