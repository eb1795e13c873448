/*
 * Dumps the device log to the shared log file on a worker thread while a non-cancellable progress
 * dialog is shown, then offers that file in an email to the helpdesk address. AsyncTask runs
 * onPreExecute, doInBackground and onPostExecute in that order, the first and last on the UI
 * thread. If no file exists afterwards, a toast reports it instead, and in both cases the optional
 * listener is told at the end.
 */
package com.vellevan.collectlibrary.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

//***************************************************************************************
// CollectLogTask
//
// This class implements an asynchronous task for executing logcat command in another thread
//
//***************************************************************************************
public class CollectLogTask extends AsyncTask<Void, Void, Void>
{
    public static final String TAG = "AndroidLogCollector";
    /**
     * The context passed in, used for the dialog and its message; the email is started from
     * CollectApp's context instead.
     */
    Context context;
    ProgressDialog dialog;
    OnCollectLogDoneListener logListener;

    public CollectLogTask(Context context, OnCollectLogDoneListener listener)
    {
        super();
        this.logListener = listener;
        this.context = context;
        // The dialog is built here and only shown in onPreExecute.
        this.dialog = new ProgressDialog(context);
    }

    @Override
    // can use UI thread here
    protected void onPreExecute()
    {
        this.dialog.setMessage(context.getString(R.string.progress_please_wait));
        this.dialog.setCancelable(false);
        this.dialog.show();
    }

    @Override
    // automatically done on worker thread (separate from UI thread)
    protected Void doInBackground(final Void... args)
    {
        try
        {
            File f = FileUtils.getLogFile();
            // Removing the previous file means a failed logcat run leaves no file, so
            // onPostExecute shows the error toast rather than sending old output.
            if (f.exists())
            {
                f.delete();
            }

            // With -d logcat dumps the buffer to the file and exits; the process is waited for
            // here.
            Process logcat = Runtime.getRuntime().exec("logcat -d -v time -f " + f.getAbsolutePath());
            logcat.waitFor();
            Thread.sleep(1000);
        }
        catch (IOException e)
        {
            // Failures are only logged; onPostExecute still runs and decides by whether the file
            // exists.
            Log.e(TAG, "CollectLogTask.doInBackground failed", e);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(final Void args)
    {
        this.dialog.dismiss();

        File f = FileUtils.getLogFile();
        Resources res = CollectApp.getCollectResources();
        Context ctx = CollectApp.getCollectContext();

        // EXTRA_EMAIL takes an array of addresses, here just the helpdesk one.
        String[] helpdeskEmail = new String[1];
        helpdeskEmail[0] = res.getString(R.string.label_helpdesk_email);

        if (f.exists())
        {
            // The subject timestamp is formatted in GMT whatever the device time zone, as
            // year-month-day, a literal T, then hours, minutes and seconds.
            SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));

            String currentUsername = UserHelper.getCurrentUsername();
            String deviceName = DeviceHelper.getDeviceName();
            String s = dateFmt.format(new Date());

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, helpdeskEmail);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Log from " + currentUsername + " (" + deviceName + ") on " + s);
            // The log is attached through a file: URI built from the file's absolute path.
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file:" + f.getAbsolutePath()));

            Intent intEmail = Intent.createChooser(emailIntent, res.getString(R.string.label_send_email));
            // Needed when starting an activity from a context that is not an activity.
            intEmail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ctx.startActivity(intEmail);
        }
        else
        {
            ToastMaster.showLongToast(ctx, res.getString(R.string.error_no_log));
        }

        // Called after either branch, so the listener runs whether or not a log was sent.
        if (logListener != null)
        {
            logListener.onCollectLogDone();
        }
    }

    public interface OnCollectLogDoneListener
    {
        void onCollectLogDone();
    }
}
