/*
 * Asks the user to confirm logging out, with a checkbox to erase the user's data, and closes the
 * activity on confirmation. Confirming always flags reports to stop and stops MessageService
 * first. When erasing is chosen, the user's files are deleted. If unsent reports remain,
 * clearAssessments shows a second dialog that must be confirmed before the user is deleted and the
 * activity finished. Both dialogs are built inside runnables posted to a Handler on the calling
 * thread.
 */
package com.vellevan.collectlibrary.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;
import com.vellevan.collectlibrary.ReportAdapter;
import com.vellevan.collectlibrary.ViewTab;
import com.vellevan.collectlibrary.helpers.AppHelper;
import com.vellevan.collectlibrary.helpers.MessageService;
import com.vellevan.collectlibrary.helpers.ProgramHelper;
import com.vellevan.collectlibrary.helpers.ReportHelper;
import com.vellevan.collectlibrary.helpers.UserHelper;

public class ExitDialog {
   /**
    * Checkbox state shared through a static field. It is reset to false each time the prompt is
    * built and read when Yes is clicked.
    */
   static boolean erase = false;

   public static void promptForExit(final Activity act){
        final Activity dialogAct = act;

        Handler dialogHandler = new Handler();

        Runnable dialogRunnable = new Runnable() {
            public void run() {
                Resources res = CollectApp.getCollectResources();
                Context ctx = CollectApp.getCollectContext();
                erase = false;
                AlertDialog.Builder dlg = new AlertDialog.Builder(dialogAct);
                // The application's label resource gives the app name that is substituted into the
                // prompt message's format string.
                int stringId = ctx.getApplicationInfo().labelRes;
                String appName = ctx.getString(stringId);
                dlg.setTitle(
                        res.getString(R.string.label_logout_prompt_title));
                LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.log_out, null);

                // Assessment reports being sent, show the label
                if (ViewTab.areReportsBeingSent) {
                    // Shown only while reports are being sent, coloured red from the dark or light
                    // palette to match the current theme.
                    TextView textView = (TextView) layout.findViewById(R.id.log_out_stopassessments);
                    boolean isDark = AppHelper.isDarkTheme();
                    int colorId = isDark ? R.color.dark_style_red:
                                            R.color.light_style_red;
                    final int color = CollectApp.getCollectResources().getColor(colorId);
                    textView.setTextColor(color);
                    textView.setVisibility(View.VISIBLE);
                }

                TextView dlgMsg = (TextView) layout.findViewById(R.id.log_out_msg);
                dlgMsg.setText(String.format(
                        res.getString(R.string.label_logout_prompt_message),
                        appName));

                CheckBox checkBox = (CheckBox) layout.findViewById(R.id.log_out_checkbox);
                // Mirrors the checkbox state into erase, so the Yes handler sees the last toggle.
                checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked){
                            erase = true;
                        }
                        else
                            erase = false;
                    }
                });

                dlg.setPositiveButton(res.getString(R.string.label_yes), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Allow the sending of reports to stop
                                ReportAdapter.setShouldStopAndLogout(true);

                                // Stops the message service before any deletion or finishing, in
                                // every Yes branch.
                                Context ctx = CollectApp.getCollectContext();

                                Intent msgIntent = new Intent(ctx, MessageService.class);
                                ctx.stopService(msgIntent);

                                // Deletes the user's files before checking for unsent reports.
                                // When some remain, the activity stays open while clearAssessments
                                // asks again, though the stop flag and service stop have already
                                // taken effect.
                                if(erase){
                                    ReportHelper.deleteUserFiles(UserHelper.getCurrentUsername());
                                    if (ReportHelper.UnsentReports()) {
                                        clearAssessments(dialogAct,ProgramHelper.getCurrentProgram());
                                    } else {
                                        // With no unsent reports, the user record is deleted right
                                        // away, then the dialog and the activity close.
                                        UserHelper.deleteMe(act);
                                        dialog.cancel();
                                        dialogAct.finish();
                                    }

                                }
                                else{
                                    // Without erasing, only the dialog and the activity close;
                                    // user data stays.
                                    dialog.cancel();
                                    dialogAct.finish();
                                }
                            }
                        });

                // No only dismisses the prompt; erase keeps its value until the next prompt resets
                // it.
                dlg.setNeutralButton(res.getString(R.string.label_no), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                dlg.setView(layout);
                dlg.show();
            }
        };
        dialogHandler.post(dialogRunnable);
    }


    /**
     * Second confirmation, reached from promptForExit's erase branch, so the user's files are
     * already gone by then. Yes deletes the user and finishes the activity; No leaves the activity
     * open.
     */
    public static void clearAssessments(final Activity act, final int programIdSelected){
        final Activity dialogAct = act;
        Handler dialogHandler = new Handler();

        Runnable dialogRunnable = new Runnable() {
            public void run() {
                Resources res = CollectApp.getCollectResources();
                AlertDialog.Builder alert = new AlertDialog.Builder(dialogAct);
                alert.setTitle(res.getString(R.string.label_clr_asmnt_prompt_title));
                alert.setMessage(res.getString(R.string.label_clr_asmnt_prompt_message));
                alert.setPositiveButton(res.getString(R.string.label_yes), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Same order as the direct path in promptForExit: delete the user,
                                // cancel the dialog, then finish the activity.
                                UserHelper.deleteMe(act);
                                dialog.cancel();
                                dialogAct.finish();
                            }
                        });
                alert.setNegativeButton(res.getString(R.string.label_no), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Canceled.
                                dialog.cancel();
                            }
                        });
                alert.show();
            }
        };
        dialogHandler.post(dialogRunnable);
    }

}
