/*
 * Shows a full-width modal dialog with no title, where the user types a device name, pre-filled
 * from the constructor. The update button stores a non-empty name in the DeviceHelper and
 * registers the device with the current user's credentials, or shows an alert when the field is
 * empty. clickThroughBypass does the same registration without any input when the current user
 * already has a name set. Back presses notify the optional listener first.
 */
package com.vellevan.collectlibrary.controls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.vellevan.collectlibrary.helpers.DeviceHelper;
import com.vellevan.collectlibrary.helpers.InputHelper;
import com.vellevan.collectlibrary.helpers.UserHelper;

/**
 * Modal dialog for obtaining PDA name from user
 */
public class DeviceNameDialog extends Dialog implements View.OnClickListener
{
    public interface OnDeviceNameEventListener
    {
        void deviceNameDialogClosed();
    }

    private EditText editDevName;
    private Button updateButton;
    private OnDeviceNameEventListener mDialogListener;
    private Context mContext;
    private DeviceHelper devHelper;

    /**
     * Returns the field's current text, or an empty string when the field or its text is null.
     */
    public String getDeviceName()
    {
       if (editDevName != null &&
           editDevName.getText()!=null) {
           return editDevName.getText().toString();
       }
       else {
           return "";
       }
    }

    /**
     * Shared by every instance as the handler passed to InputHelper.addFocusListeners; its
     * handleMessage ignores every message.
     */
    private static Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message m) {
        }
    };
    public DeviceNameDialog(Context context, String name, boolean cancelableDialog, DeviceHelper helper)
	{
		super(context);
		mContext = context;
		devHelper = helper;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicename_dialog);

		WindowManager.LayoutParams layoutParam = this.getWindow().getAttributes();
		layoutParam.width = WindowManager.LayoutParams.MATCH_PARENT;
		this.getWindow().setAttributes(layoutParam);

        // Walks up to the window's root view and makes it visible, then clears the padding of its
        // first child so the content reaches the window edges.
        ViewGroup curView = (ViewGroup) findViewById(R.id.LinearLayout01).getRootView();
        curView.setVisibility(View.VISIBLE);

        curView = (ViewGroup) curView.getChildAt(0);
        curView.setPadding(0, 0, 0, 0);
	
		//Get handle to the button
        updateButton = (Button) findViewById(R.id.updateButton);
        // Register the onClick listener with the button
        updateButton.setOnClickListener(this);

		//Get handle to the edittext
        editDevName = (EditText) findViewById(R.id.etDevName);
        editDevName.setText(name);
		
		//Attach handlers for keypads
		InputHelper.addFocusListeners(editDevName, messageHandler);

		// When not cancelable, back presses do not close the dialog, though onBackPressed still
		// notifies the listener.
		setCancelable(cancelableDialog);

	}
	
    /**
     * When a name is already stored for the current user, copies it from DeviceHelper into this
     * dialog's helper, registers it with the current username and password, and returns true.
     * Otherwise it does nothing and returns false.
     */
    public boolean clickThroughBypass() {
        // if a device name is already set for the user, register it and return true
        if (!(UserHelper.isDeviceNameSetForCurrentUser())) {
            return false;
        }
        else {
            String devname = DeviceHelper.getDeviceName();
            devHelper.setDeviceName(devname);
            devHelper.registerPDANew(this.mContext, UserHelper.getCurrentUsername(),
                    UserHelper.getCurrentPassword());
            return true;
        }
    }

	public void onClick(View v) {
	        if (v == updateButton) {
	        	String devname = editDevName.getText().toString();
	        	// Only an exactly empty string is rejected; a name of spaces such as " " passes
	        	// and is registered.
	        	if (!devname.equals("")){
	            	devHelper.setDeviceName(devname);
	            	
	            	//successfully saved, attempt to upload new name
	    	        devHelper.registerPDANew(this.mContext,UserHelper.getCurrentUsername(),UserHelper.getCurrentPassword());
	        	}
	        	else
	        	{
					// No devname entered
					AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
					// The alert uses this dialog's context, and its OK button only closes the
					// alert, so the name dialog stays open for another try.
					Resources res = CollectApp.getCollectResources();
					bld.setMessage(res.getString(R.string.error_devname_incomplete_msg));
					bld.setTitle(res.getString(R.string.error_devname_incomplete_title));
					bld.setNeutralButton(res.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							//do nothing
						}
					});
					bld.show();
	        		
	        	}
	        }
	
	}//onClick
	

    // set the callback handler here
    public void setListener(OnDeviceNameEventListener listener)
    {
        mDialogListener = listener;
    }

    @Override
    public void onBackPressed() {
        // Notifies the listener whether or not the dialog is cancelable, then lets the base class
        // cancel it if allowed.
        if (mDialogListener != null)
            mDialogListener.deviceNameDialogClosed();
        super.onBackPressed();
    }
}
