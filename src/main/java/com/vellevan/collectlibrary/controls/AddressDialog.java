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
import com.vellevan.collectlibrary.helpers.WebServiceHelper;

/**
 * Dialog for entering the service address. The update button asks that address for its data
 * sources; the result goes to the DeviceHelper's data source listener, which keeps the address.
 */
public class AddressDialog extends Dialog implements View.OnClickListener {
	private EditText editAddress;
	private Button updateButton;
	private Context mContext;
	private DeviceHelper devHelper;

	public AddressDialog(Context context, DeviceHelper helper) {
		super(context);
		mContext = context;
		devHelper = helper;
		// requestWindowFeature must run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.address_dialog);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		// Make the root visible and remove the padding of its first child
		ViewGroup v = (ViewGroup) findViewById(R.id.LinearLayout01).getRootView();
		v.setVisibility(View.VISIBLE);
		v = (ViewGroup) v.getChildAt(0);
		v.setPadding(0, 0, 0, 0);

		updateButton = (Button) findViewById(R.id.updateButton);
		updateButton.setOnClickListener(this);
		editAddress = (EditText) findViewById(R.id.etAddress);
		editAddress.setText(WebServiceHelper.getServiceAddress());
		// Messages sent to this handler by the focus listeners are ignored.
		Handler messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			}
		};
		InputHelper.addFocusListeners(editAddress, messageHandler);
	}

	/**
	 * The address as entered, ending with '/' since the service paths are appended to it; "" when
	 * nothing is entered.
	 */
	public String getAddress() {
		String address = editAddress.getText() == null ? "" : editAddress.getText().toString().trim();
		if (!address.isEmpty() && !address.endsWith("/")) {
			address += "/";
		}
		return address;
	}

	@Override
	public void onClick(View v) {
		if (v == updateButton) {
			String address = getAddress();
			if (address.isEmpty()) {
				Resources res = CollectApp.getCollectResources();
				AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
				bld.setMessage(res.getString(R.string.error_address_incomplete_msg));
				bld.setTitle(res.getString(R.string.error_address_incomplete_title));
				bld.setNeutralButton(res.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				bld.show();
			} else {
				// The current user's credentials are used for the new address.
				devHelper.getDataSources(address, null, null);
			}
		}
	}
}
