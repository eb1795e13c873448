package com.vellevan.collectlibrary.helpers;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.vellevan.collectlibrary.AlertTab;
import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.Login;
import com.vellevan.rdmscollect.objects.AlertItem;
import com.vellevan.rdmscollect.objects.UserAlertDTO;
import com.vellevan.rdmscollect.storage.AlertMobileDTOStorage;

import java.util.Calendar;
import java.util.Date;

/**
 * Handles pushed messages: saves each one, puts it at the front of the in-memory alerts, shows a
 * notification and broadcasts a refresh.
 */
public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    public final static String INTENT_EXTRA_MESSAGE = "message";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Only regular GCM messages are handled; other message types are ignored.
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {  // has effect of unparcelling Bundle
                UserDBHelper db 					= UserHelper.getCurrentUserDB();
                AlertMobileDTOStorage astorage 		= new AlertMobileDTOStorage();
                Calendar calNow						= Calendar.getInstance();
                Date now 							= calNow.getTime();

                // A message without a "message" extra still produces an alert, using fixed text.
                String msg							= extras.getString("message");
                if (msg==null)
                    msg = "Unknown Message";

                // Save the alert to the db
                long rowId = 0;
                if (db!=null)
                {
                	UserAlertDTO userAlertObject 	= new UserAlertDTO();
                    userAlertObject.AlertGuid 		= "";
                    userAlertObject.Timestamp 		= now;
                    userAlertObject.AlertBody 		= msg;

            		// only insert the message if the message does not already exist in the db
            		if(!astorage.dbExists(db, userAlertObject))
            		{
            			rowId = astorage.dbInsert(db, userAlertObject);
            		}
                }

                // Add the alert to the in-memory alert list
                AlertItem alertItem = new AlertItem();
            	alertItem.setAlertId((int) rowId);
            	alertItem.setAlertGuid("");
            	alertItem.setTimestamp(calNow);
            	alertItem.setAlertBody(msg);
                SingletonAlertHelper.alerts.add(0,alertItem);

                // put message on Android Notification bar
                sendNotification(msg);

                // Notify alert view of the change
            	Intent broadcastIntent = new Intent();
    			// Receivers need this action and the default category to get the refresh.
    			broadcastIntent.setAction("com.vellevan.rdmscollect.intent.action.ALERT_RECEIVER");
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra("Refresh", "Refresh");
    			CollectApp.getCollectContext().sendBroadcast(broadcastIntent);
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent;
        // Open the alert tab when the app is visible, otherwise the login screen.
		if(CollectApp.isActivityVisible())
		{
			contentIntent = PendingIntent.getActivity(this, 0, 
                new Intent(this, AlertTab.class), 0);
		}
		else
		{
			contentIntent = PendingIntent.getActivity(this, 0, 
                    new Intent(this, Login.class), 0);
		}

        Context ctx = CollectApp.getCollectContext();

        ApplicationInfo ai = ctx.getApplicationInfo();
        // The app label must be a string resource; a labelRes of 0 makes getString throw.
        int stringId = ctx.getApplicationInfo().labelRes;
        String appName = ctx.getString(stringId);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(ai.icon)
                        .setContentTitle(appName)
                        .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        // The fixed id means each new message replaces the previous notification instead of
        // stacking.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The default notification sound is played separately, after posting.
        Ringtone r = RingtoneManager.getRingtone(CollectApp.getCollectContext(), notification);
        r.play();
    }
}
