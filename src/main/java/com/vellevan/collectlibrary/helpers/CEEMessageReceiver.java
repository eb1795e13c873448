/*
 * Broadcast receiver whose onReceive ignores every intent, context and data it is given.
 */
package com.vellevan.collectlibrary.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CEEMessageReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent data)
    {
    }
}
