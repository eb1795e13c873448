/*
 * Shows an error alert by posting a runnable to a new Handler on the calling thread. Messages
 * containing an HTML doctype are rendered in a WebView. Plain text is shown as given unless it
 * contains the current user's password. In that case a generic error replaces it and a button to
 * send the log is added.
 */
package com.vellevan.collectlibrary.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;
import com.vellevan.collectlibrary.helpers.CollectLogTask;
import com.vellevan.collectlibrary.helpers.UserHelper;

public class ErrorDialog {




    public static void displayErrorDialog(final Activity act, final String message, final String title)
    {
        final Activity errAct = act;
        final String errMsg = message;
        final String errTitle = title;
        Handler dialogHandler = new Handler();

        Runnable dialogRunnable = new Runnable() {
            public void run() {
                Resources res = CollectApp.getCollectResources();
                AlertDialog.Builder bld = new AlertDialog.Builder(errAct);
                // Any message containing "<!DOCTYPE html" anywhere counts as HTML and gets the
                // fixed HTML error title instead of the caller's title.
                final boolean isWebView = errMsg.contains("<!DOCTYPE html");

                boolean hiddenError = false;
                if (!isWebView) {
                    bld.setTitle(errTitle);

                    String password = UserHelper.getCurrentPassword();
                    // Hides the text when it contains a non-empty current password, showing the
                    // generic unknown-error string instead.
                    if(password != null && !password.isEmpty() && errMsg.contains(password)) {
                        String okMessage = res.getString(R.string.error_unknown);
                        hiddenError = true;
                        bld.setMessage(okMessage);
                    }
                    else {
                        bld.setMessage(errMsg);
                    }

                } else {
                    LayoutInflater vi = errAct.getLayoutInflater();
                    View alertDialogView = vi.inflate(R.layout.webview_error_dialog, null);

                    WebView myWebView = (WebView) alertDialogView.findViewById(R.id.DialogWebView);
                    myWebView.loadDataWithBaseURL(null, errMsg, "text/html", "UTF-8", null);

                    bld.setTitle(res.getString(R.string.error_html_title));
                    bld.setView(alertDialogView);
                }

                bld.setNeutralButton(res.getString(R.string.label_ok), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                //add log sending button
                if(hiddenError){
                    // Only hidden errors get this extra button, which starts a CollectLogTask for
                    // this activity.
                    bld.setPositiveButton(res.getString(R.string.send_log),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            new CollectLogTask(errAct, null).execute();
                        }
                    });

                }

                AlertDialog ad = bld.create();

                ad.show();


            }
        };
        // Posting defers the dialog until the thread's current message has been handled; new
        // Handler() needs a Looper on the calling thread.
        dialogHandler.post(dialogRunnable);
    }

}
