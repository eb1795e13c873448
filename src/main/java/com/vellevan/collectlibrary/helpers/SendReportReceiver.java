/*
 * Handles two kinds of broadcast. Actions starting with ACTION_RESP carry the result of a send.
 * Any other action starts a send of the report named by PARAM_OUT_MSG_GUID. An empty result clears
 * that report's retry entry and notifies the listener. Most failures call startRetryAlarm, which
 * registers this receiver for a per-report retry action and sets an alarm. When that alarm fires,
 * it comes back here as a new send. retryList records which reports already have a registered
 * retry receiver.
 */
package com.vellevan.collectlibrary.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;
import com.vellevan.collectlibrary.ViewTab;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/*
 * SendReportReceiver - handles send report results and schedules
 * retries of failed sends.
 */

public class SendReportReceiver extends BroadcastReceiver {

	public static final String PARAM_OUT_MSG_RESULT = "sendResult";
	public static final String PARAM_OUT_MSG_GUID = "reportGuid";
	public static final String PARAM_OUT_REQ_CODE = "requestCode";
	public static final String PARAM_OUT_RETRY_COUNT = "retry";

	public static final int REQ_CODE_RESPONSE = 1;
	public static final int REQ_CODE_RETRY = 2;

	public static final String ACTION_RESP = "com.vellevan.intent.action.MESSAGE_PROCESSED.";
	public static final String ACTION_RETRY = "com.vellevan.intent.action.SEND_REPORT_RETRY.";
    private OnSendReportListener onSendReport;
 
 	/**
 	 * GUIDs of reports that already have a retry receiver registered; this decides between the
 	 * first delay and a backed-off one.
 	 */
 	private List<String> retryList = new LinkedList<String>();

	public interface OnSendReportListener {
		public void onSendReport(String rptHdrGuid, String result);
	}

    public boolean hasOnSendReportListener() {
        return onSendReport != null;
    }

    public void setOnSendReportListener(OnSendReportListener listener) {
        this.onSendReport = listener;
    }

	public void clearOnSendReportListener() {
		this.onSendReport = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        final String result = intent.getStringExtra(PARAM_OUT_MSG_RESULT);
		final String rptHdrGuid = intent.getStringExtra(PARAM_OUT_MSG_GUID);
		int retryXOut = intent.getIntExtra(PARAM_OUT_RETRY_COUNT, 0);
        String actionString = intent.getAction();
		Log.d("SendReportReceiver", "onReceive(), action = " + actionString );

        if (actionString.startsWith(ACTION_RESP)) {

            // A "stop" result does nothing here, and areReportsBeingSent keeps its current value.
            if (!"stop".equals(result)) {

                if ("".equals(result)) {
					// sent successfully
					if (retryList.contains(rptHdrGuid)) {
						retryList.remove(rptHdrGuid);
					}

					if (this.onSendReport != null) {
						Log.d("SendReportReceiver", "onReceive(), onSendReport = " + this.onSendReport);
                        this.onSendReport.onSendReport(rptHdrGuid, result);
					} else {
						Log.d("SendReportReceiver", "onReceive(), onSendReport = NULL");
					}

				} else {
					// failed
					Context ctx = CollectApp.getCollectContext();
					String errorXOut = ctx.getString(R.string.error_server_xout);

					// A server error or a lost connection always schedules a retry. For a lost
					// connection, the listener is told about the retry only when the retry count
					// is 0.
					if (errorXOut.equals(result)) {
						startRetryAlarm(rptHdrGuid, retryXOut);

					} else if (ctx.getString(R.string.error_no_conn).equals(result)) {

						if (retryXOut == 0 && onSendReport != null) {
							onSendReport.onSendReport(rptHdrGuid, ctx.getString(R.string.error_no_conn_retry));
						}

						startRetryAlarm(rptHdrGuid, retryXOut);

					} else if (!result.contains(ctx.getString(R.string.errorfmt_send_invalid_data))) {
						// all other error messages
						startRetryAlarm(rptHdrGuid, retryXOut);
                        if (onSendReport != null) {
                            onSendReport.onSendReport(rptHdrGuid, result);
                        }
					} else {
						// invalid data: report without retrying
						if (onSendReport != null) {
							onSendReport.onSendReport(rptHdrGuid, result);
						}
					}
				}

				ViewTab.areReportsBeingSent = false;
			}

		} else { // start send report transaction:

			Log.d("SendReportReceiver", "rptHdrGuid = " + rptHdrGuid + " retryXOut = " + retryXOut);
			// A retry alarm intent arrives here, because its action does not start with
			// ACTION_RESP. Its retry extra holds the last delay in minutes.
			ReportItem reportItem = SingletonReportHelper.getReportItem(rptHdrGuid, false);

			ReportSummary reportSummary = ReportSummary.createReportSummary(reportItem);

			ViewTab.areReportsBeingSent = true;

			if (reportSummary != null) {

				ReportHelper.sendReport(context, reportSummary, retryXOut);
			}
		}
	}

	/**
	 * The first failure for a report registers its receiver and waits 1 minute. Later failures
	 * back off using updateRetry. The delay is stored in the intent's retry extra so the next
	 * round can grow it.
	 */
	public void startRetryAlarm(String rptHdrGuid, int retryXOut) {

		Context ctx = CollectApp.getCollectContext();
		AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent sendIntent = new Intent(ACTION_RETRY + rptHdrGuid);
		int retryDelayValue = 1; // default delay in minutes

		if (!this.retryList.contains(rptHdrGuid)) {
			// Register the unique Receiver.
			registerMyRetryReceiver(rptHdrGuid);
			// Add to the list.
			this.retryList.add(rptHdrGuid);
		} else {
			retryDelayValue = updateRetry(retryXOut);
		}

		sendIntent.putExtra(PARAM_OUT_RETRY_COUNT, retryDelayValue);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra(PARAM_OUT_MSG_GUID, rptHdrGuid);
		// Each report's action differs by GUID, so request code 0 still gives a separate
		// PendingIntent per report.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0,
				sendIntent, 0);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.MINUTE, retryDelayValue);

		Log.d("SendReportReceiver", "onReceive(), retryDelay = " + Integer.toString(retryDelayValue));

		alarmMgr.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				pendingIntent);
	}

	private void registerMyRetryReceiver(String rptHdrGuid) {
		Context ctx = CollectApp.getCollectContext();
		IntentFilter retryFilter = new IntentFilter(ACTION_RETRY + rptHdrGuid);
		retryFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Register broadcast receiver
		ctx.registerReceiver(this, retryFilter);
	}


	/**
	 * Maps 1 to 2, 2 to 4, 4 to 6, 6 to 10 and 10 to 20. Any other value of 1 or more, such as 20
	 * or 3, becomes 1, so the cycle starts again. Values below 1 are returned unchanged.
	 */
	public int updateRetry(int oldMinutes) {
		int newMinutes = 1;

		if (oldMinutes >= newMinutes) {
			if (oldMinutes == 1) {
				newMinutes = 2;
			} else if  (oldMinutes == 2) {
				newMinutes = 4;
			} else if (oldMinutes == 4) {
				newMinutes = 6;
			} else if (oldMinutes == 6) {
				newMinutes = 10;
			} else if (oldMinutes == 10) {
				newMinutes = 20;
			}

			oldMinutes = newMinutes;
		}
		return oldMinutes;
	}
}
