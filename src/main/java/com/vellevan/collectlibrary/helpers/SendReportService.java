/*
 * Sends one stored report per queued intent, in the background, and reports the outcome by
 * broadcast. onHandleIntent reads the report guid and retry count from the intent extras and looks
 * the report up in SingletonReportHelper's cache. It then checks the report's status and the
 * device's connectivity, and either sends the report or picks an error message. It finishes with
 * an ordered result broadcast plus a view refresh broadcast. ViewTab.areReportsBeingSent is set
 * true per intent, and onDestroy notifies the map receiver.
 */
package com.vellevan.collectlibrary.helpers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.vellevan.collectlibrary.R;
import com.vellevan.collectlibrary.ReportAdapter;
import com.vellevan.collectlibrary.ViewTab;

public class SendReportService extends IntentService {

	public static final String ACTION = "SendReportService_";
	public static final String PARAM_OUT_RETRY_COUNT = "retry";
	public static final String REPORT_GUID = "reportGuid";

	public SendReportService() {
		super("com.vellevan.rdmscollect.helpers.SendReportService");
	}

	/**
	 * Returns true as soon as any network from getAllNetworkInfo is CONNECTED; returns false when
	 * the manager is null, the array is null or empty, or nothing is connected.
	 */
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivityManager == null) {
	    	Log.v("SendReportService", "isNetworkAvailable - getSystemService CONNECTIVITY_SERVICES returned null.");
	    } else {
		    NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
		    if (allNetworkInfo != null) {
			    for (int i = 0; i < allNetworkInfo.length; i++) {
	                if (allNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
	                    return true;
	                }
			    }
		    }
	    }
	    return false;
	}	

	@Override
	protected void onHandleIntent(Intent intent) {
		// When a stop and logout is pending the service stops itself, and no result broadcast is
		// sent for this intent.
		if(ReportAdapter.shouldStopAndLogout()){
			stopSelf();
		} else {
			ViewTab.areReportsBeingSent = true;
			//get data
	        String reportGuid;
	        String result = "";
	        boolean readyToSend = false;
	        int retry = 0;

	        reportGuid = intent.getStringExtra("reportGuid");
	        // A missing retry extra reads as 0; the count never affects sending here and is only
	        // echoed back in the result broadcast.
	        retry = intent.getIntExtra(PARAM_OUT_RETRY_COUNT, 0);

	        //get reportList item from global cache
	        ReportItem rp = SingletonReportHelper.getFullReportItem(reportGuid);
	        // The report update broadcast fires before any send attempt, and only when the report
	        // exists in the cache.
	        if (rp != null) {
	        	Intent in = new Intent("com.vellevan.rdmscollect.reportupdate");
	        	sendBroadcast(in);
	        } else {
	        	Log.v("SendReportService", "onHandleIntent - ReportItem was null. Could not send report with reportHeaderGuid " + reportGuid);
	        }

	        //check status
	        if (rp == null ) {
	        	// This non-empty message is what stops the read-only message further down from
	        	// overwriting it.
	        	result = getString(R.string.error_send_asmnt);
				result += getString(R.string.error_asmnt_list_empty);
	        } else {
	        	// Only New or CheckedOut reports may be sent; any other status leaves readyToSend
	        	// false.
	        	if (ReportStatus.New(rp.getStatus()) || ReportStatus.CheckedOut(rp.getStatus())) {
	        		readyToSend = true;
	        	}
	        }
	        if (readyToSend) {
	        	//can send
	        	if (this.isNetworkAvailable()) {
					// The result text comes from sendMe; the report is fetched again afterwards so
					// the logged status is the one after the send.
					result = rp.sendMe(this);
					ReportItem rItem = SingletonReportHelper.getReportItem(rp.getRepHdrGuid(),  false);
					String ss = rItem.getStatusAsString();
					Log.d("TESSA", "SendReportService.onHandleIntent - The send of " + reportGuid + " is complete and status is " + ss + " and result = " + result);
	        	} else {
					//error no connection
					result = getString(R.string.error_no_conn);
					// The error is stored on the report and the report is put back into the cache,
					// so views reading the cache can show it.
					rp.setSendErrorMessage(result);
					SingletonReportHelper.getInstance().replaceAssessment(rp);
	        	} 

	        } else {
	        	//can't send report
	        	if (result.isEmpty()) {//rp is not null but can't be sent
	        		// Reached only for a cached report whose status blocks sending, because a
	        		// missing report already filled result.
	        		result = getString(R.string.error_send_asmnt) + getString(R.string.label_readonly_asmnt);
	        	}
	        }
			
			//publish data to broadcast Event receiver
			Intent broadcastIntent = new Intent();
			// The action ends with the guid, so a receiver can listen for one particular report;
			// being ordered, the broadcast reaches receivers one at a time.
			broadcastIntent.setAction("com.vellevan.intent.action.MESSAGE_PROCESSED." + reportGuid);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(REPORT_GUID, reportGuid);
			broadcastIntent.putExtra("sendResult", result);
			broadcastIntent.putExtra(PARAM_OUT_RETRY_COUNT, retry);
			sendOrderedBroadcast(broadcastIntent, null);
			
			//update the list view header to no longer display the refresh icon
		    Intent viewbroadcastIntent = new Intent();
		    viewbroadcastIntent.setAction("com.vellevan.rdmscollect.intent.action.CHECKOUT_RECEIVER");
		    viewbroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
		    sendBroadcast(viewbroadcastIntent);
		}
	}
	
	@Override
	public void onDestroy() {
	    //notify the map receiver
    	Intent broadcastIntent = new Intent();
    	// IntentService stops itself after its queue drains, so this fires once per batch of
    	// intents rather than once per report.
    	broadcastIntent.setAction("com..vellevan.rdmscollect.intent.action.MAP_RECEIVER");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);         	
    	sendBroadcast(broadcastIntent);
		super.onDestroy();
	}
}
