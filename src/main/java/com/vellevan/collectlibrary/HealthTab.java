/*
 * Shows the device's health on one screen: Wi-Fi and mobile network state, battery health, charge
 * state and level, the latest GPS position, and a Bluetooth status text. onCreate registers three
 * event sources: a network listener, a battery broadcast receiver and a Bluetooth listener.
 * onDestroy undoes all three registrations. Network changes and Bluetooth answers both pass
 * through messageHandler, which dispatches on the message code to chkConnectionStatus or to the
 * Bluetooth TextView. Location arrives from the inherited location callbacks or from the GPS
 * button. The shown GPS strings and theme are carried across configuration changes in a
 * MyDataObject.
 */
package com.vellevan.collectlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.vellevan.collectlibrary.controls.AmazingListView;
import com.vellevan.collectlibrary.controls.NetworkConnectivityListener;
import com.vellevan.collectlibrary.helpers.AppHelper;
import com.vellevan.collectlibrary.helpers.BluetoothHelper;
import com.vellevan.collectlibrary.helpers.LauncherIcon;
import com.vellevan.collectlibrary.helpers.ResourceHelper;
import com.vellevan.collectlibrary.helpers.ToastMaster;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * Displays the device health: network connectivity, battery, GPS and Bluetooth status
 *
 */
public class HealthTab extends LocationAwareActivity implements  BluetoothHelper.OnBTEventListener, LocationManagerListener {

    /**
     * Obtained once in onCreate; wifi and mobile are re-read from it on every chkConnectionStatus
     * call, so they are only a snapshot between calls.
     */
    private ConnectivityManager connMgr;
    private NetworkInfo wifi;
    private NetworkInfo mobile;
    /**
     * Created in onCreate with the no-argument constructor, so it handles messages on the thread
     * that ran onCreate; it receives both NETWORK_UPDATE and BT_MESSAGE.
     */
    private Handler messageHandler;
    private TextView tvGpsLastUpdateTime, tvGpsLongitude, tvGpsLatitude;
    /**
     * Message "what" codes that handleMessage switches on; NETWORK_UPDATE is also handed to the
     * network listener together with the handler.
     */
    protected static final int NETWORK_UPDATE = 0;
    protected static final int BT_MESSAGE = 1;
    private BroadcastReceiver batteryReceiver;
    private NetworkConnectivityListener myNetworkListener;
    private DrawerLayout mDrawerLayout;
    private AmazingListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private SectionNavigationAdapter adapter;
    /**
     * Comes from AppHelper on a fresh start, or from the retained MyDataObject after a
     * configuration change; here it is only stored and passed along.
     */
    private String currentTheme;

    /**
     * Shown in the action bar while the drawer is closed, while mDrawerTitle is shown while it is
     * open; onCreate gives both the same value.
     */
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;

    /**
     * Intent extra key; when present, its string replaces the default health title.
     */
    public static final String TITLE = "Title";

    /**
     * Keys read from ACTION_BATTERY_CHANGED intents in updateBatteryStatus; they match the
     * platform's battery extra names.
     */
    public static final String INTENT_EXTRA_STATUS = "status";
    public static final String INTENT_EXTRA_HEALTH = "health";
    public static final String INTENT_EXTRA_PLUGGED = "plugged";
    public static final String INTENT_EXTRA_LEVEL = "level";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run before any findViewById call below, or those lookups find nothing.
        setContentView(R.layout.health_tab);

        Bundle extras;
        if (getIntent()!=null)
            extras = getIntent().getExtras();
        else
            extras = null;

        // A missing intent, missing extras or a missing TITLE key all fall back to
        // label_tab_title_health. Only an extras bundle holding TITLE changes the title.
        if (extras!=null) {
            if (extras.containsKey(TITLE)) {
                mTitle = mDrawerTitle  = extras.getString(TITLE);
            } else {
                mTitle = mDrawerTitle  = getString(R.string.label_tab_title_health);
            }
        } else {
            mTitle = mDrawerTitle  = getString(R.string.label_tab_title_health);
        }

        connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        tvGpsLastUpdateTime = (TextView)findViewById(R.id.tvTimeValue);
        tvGpsLongitude = (TextView)findViewById(R.id.tvLonValue);
        tvGpsLatitude = (TextView)findViewById(R.id.tvLatValue);

        // Check whether we're recreating a previously destroyed instance
        MyDataObject data = (MyDataObject) getLastCustomNonConfigurationInstance();
        // Non-null only when the activity is recreated after a configuration change. It must be
        // loaded after the three GPS TextViews are found, because loadMyData writes into them.
        if (data != null) {
            // Restore value of members from saved state
            loadMyData(data);
        }  else {
            currentTheme = AppHelper.getTheme(this);
        }

        buildMenuDrawer();

        myNetworkListener = new NetworkConnectivityListener();
        // Every UI update from the network listener and from Bluetooth funnels through here.
        messageHandler = new Handler( ) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case NETWORK_UPDATE:
                        chkConnectionStatus();
                        break;
                    case BT_MESSAGE:
                        // Only bluetoothEvent sends BT_MESSAGE, so obj is a WorkerArgs; a null
                        // message leaves the current text unchanged.
                        WorkerArgs msgObj = (WorkerArgs)msg.obj;
                        if (msgObj.message!=null) {
                            TextView tvBTValue = (TextView)findViewById(R.id.tvBTValue);
                            tvBTValue.setText(msgObj.message);
                        }
                        break;
                }

            }
        };
        // The handler is registered before listening starts, so the first connectivity
        // notification already has a target.
        myNetworkListener.registerHandler(messageHandler, NETWORK_UPDATE);
        myNetworkListener.startListening(this);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state right away, followed by each change.
        batteryReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

               updateBatteryStatus(intent);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, intentFilter);

        // Released in onDestroy so BluetoothHelper no longer calls back into a destroyed activity.
        BluetoothHelper.setEventListener(this);

        // set visibility for BT bits
        TextView tvBTValue = (TextView)findViewById(R.id.tvBTValue);
        // The Bluetooth row starts hidden, although handleMessage can still change its text.
        tvBTValue.setVisibility(View.GONE);
        TextView tvBTLabel = (TextView)findViewById(R.id.tvBTLabel);
        tvBTLabel.setVisibility(View.GONE);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(mTitle);

        // Inherited from LocationAwareActivity; its results come back through onLocationChanged
        // and the locationManager callbacks below.
        startUpdates();
    }


    /**
     * Walks the view tree depth-first. It detaches each background drawable's callback, then
     * empties every ViewGroup after its children have been handled, so drawables stop referring to
     * the views.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        unbindDrawables(findViewById(R.id.scrllvwNo1));

        // Each onCreate registration is undone here: network handler and listening, battery
        // receiver, Bluetooth listener.
        myNetworkListener.unregisterHandler(messageHandler);
        myNetworkListener.stopListening();

        unregisterReceiver(batteryReceiver);
        batteryReceiver=null;

        BluetoothHelper.releaseEventListener();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Analytics session start, paired with activityStop in onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Each drawer entry is one of three kinds, chosen by its intent. No intent means exit. An
     * intent with a request_code extra is started for a result while this screen stays. Any other
     * intent replaces this screen.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LauncherIcon li = adapter.getItem(position);
            // The exit entry uses the reverse slide animation, matching onBackPressed.
            if (li.intent == null) {
                // exit
                finish();
                overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);

            } else if (li.intent.hasExtra("request_code")) {
                // Request code 1 is fixed; this activity stays underneath, so no finish call
                // precedes it.
                startActivityForResult(li.intent, 1);
                overridePendingTransition(R.anim.right_slide_out, R.anim.left_slide_in);
            } else {
                // Finishing first removes this screen from the back stack, so Back from the new
                // activity skips it.
                finish();
                startActivity(li.intent);
                overridePendingTransition(R.anim.right_slide_out, R.anim.left_slide_in);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the same backward slide that the drawer's exit entry uses.
        overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);

        return;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            // Returning false means no options menu is shown.
            return false; // no options
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The drawer toggle gets the home/up button first; the prefs item opens SettingsActivity,
        // and anything else goes to the superclass.
        if (mDrawerToggle.onOptionsItemSelected(item))
            handled = true;
        else {
            if (item.getItemId() == R.id.prefs) {
                Intent i= new Intent(this, SettingsActivity.class);
                startActivity(i);
                handled = true;
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Sets up the navigation drawer. Its title swaps between mTitle and mDrawerTitle as the drawer
     * closes and opens.
     */
    private void buildMenuDrawer() {

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(
                this, mDrawerLayout,
                R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mDrawerTitle);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        mDrawerList = (AmazingListView) findViewById(R.id.left_drawer);

        // The adapter is kept in a field because DrawerItemClickListener looks up the clicked
        // LauncherIcon through it.
        mDrawerList.setAdapter(adapter = new SectionNavigationAdapter(AppHelper.buildMenu(this)));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // The header view is inflated with the list as parent but not attached, so AmazingListView
        // can pin it itself.
        mDrawerList.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.item_nav_header, mDrawerList, false));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Puts the same "not available" text into all three GPS fields, so no stale coordinates
     * remain.
     */
    private void showNoGPS() {
        String gpsNA = getString(R.string.label_gps_not_available);
        tvGpsLastUpdateTime.setText(gpsNA);
        tvGpsLongitude.setText(gpsNA);
        tvGpsLatitude.setText(gpsNA);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private void showNoGPSToast() {
        String toastText = getString(R.string.error_no_gps);
        ToastMaster.showLongCenteredToast(this, toastText);
    }

    /**
     * Takes a View argument like a click handler. A null location shows the not-available text and
     * a long centered toast, and logs the case.
     */
    public void myUpdateGpsHandler(View v) {

        Location location = getLocation();
        if (location != null) {
            UpdateLocation(location);
        } else {
            // okay, no good
            Log.d("DEVTAG", "HealthTab.myUpdateGpsHandler - location was null");
            showNoGPS();
            showNoGPSToast();
        }

    }


    public void myBTHandler(View v) {
        TextView tvBTValue = (TextView)findViewById(R.id.tvBTValue);

        String btText = (String)tvBTValue.getText();
        // Passes the text currently shown in the Bluetooth row to BluetoothHelper, which may
        // answer later through bluetoothEvent.
        BluetoothHelper.onClick(this, btText);
    }

    /**
     * The answer is sent through messageHandler, so the TextView is set in handleMessage on the
     * handler's thread rather than by the caller.
     */
    @Override
    public void bluetoothEvent(String answer) {
        WorkerArgs wArgs = new WorkerArgs();
        wArgs.message = answer;
        Message msg = new Message();
        msg.obj = wArgs;
        msg.what = BT_MESSAGE;
        messageHandler.sendMessage(msg);
    }

    /**
     * The returned object comes back from getLastCustomNonConfigurationInstance in the next
     * onCreate.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Keep the displayed GPS values and theme across configuration changes
        MyDataObject data = collectMyLoadedData();
        return data;
    }

    /**
     * Carries the three GPS strings and the theme between the old and new instance during a
     * configuration change.
     */
    public class MyDataObject {
        public String tvLat;
        public String tvLon;
        public String tvUpdate;
        private String currentTheme;

    }

    /**
     * Copies the current text of the three GPS fields and the theme into a new MyDataObject.
     */
    private MyDataObject collectMyLoadedData() {

        MyDataObject myData = new MyDataObject();

        myData.tvUpdate = (String)tvGpsLastUpdateTime.getText();
        myData.tvLat = (String)tvGpsLatitude.getText();
        myData.tvLon = (String)tvGpsLongitude.getText();

         myData.currentTheme = currentTheme ;

        return myData;
    }

    /**
     * Writes the retained GPS strings back and restores currentTheme. Text that was "not
     * available" comes back the same way.
     */
    private void loadMyData(MyDataObject myObj) {

        tvGpsLastUpdateTime.setText(myObj.tvUpdate);
        tvGpsLatitude.setText(myObj.tvLat);
        tvGpsLongitude.setText(myObj.tvLon);

        currentTheme=myObj.currentTheme;
    }

    /**
     * Message payload for BT_MESSAGE; message may be null.
     */
    protected static final class WorkerArgs {
        public String message;
    }


    /**
     * Wi-Fi and mobile are handled the same way. An unavailable or missing network shows
     * label_not_available. An available one shows its state name and, when CONNECTED, calls
     * ResourceHelper.update. If both are connected, the update runs twice in one call.
     */
    void chkConnectionStatus () {

        // see whether WiFi connected
        wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        final TextView tvWifi = (TextView)findViewById(R.id.tvWiFiValue);
        if (tvWifi!=null) {
            if ((wifi!=null) && (wifi.isAvailable())) {
                final NetworkInfo.State wifiState = wifi.getState();
                // A null state leaves the Wi-Fi text as it was.
                if (wifiState!=null) {
                    // if wifi is available and we're connected now, then download/update the resources
                    if (wifiState.name().equals(NetworkInfo.State.CONNECTED.name())) {
                        ResourceHelper.update();
                   }

                    // runOnUiThread runs the Runnable immediately when already on the UI thread,
                    // otherwise it posts it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvWifi.setText(wifiState.toString());
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvWifi.setText(getString(R.string.label_not_available));
                    }
                });

            }
        }
        final TextView tvCell = (TextView)findViewById(R.id.tvCellValue);
        if (tvCell!=null) {
            if ((mobile!=null) && (mobile.isAvailable())) {
                final NetworkInfo.State cellState=   mobile.getState();
                // A null state leaves the cell text as it was.
                if (cellState!=null) {
                    // if Mobile is available and we're connected now, then download/update the resources
                    if (cellState.name().equals(NetworkInfo.State.CONNECTED.name())) {
                        ResourceHelper.update();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvCell.setText(cellState.toString());
                        }
                    });
                }
            }    else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvCell.setText(getString(R.string.label_not_available));
                    }
                });

            }
        }
    }

    /**
     * Takes the health, plugged, status and level extras and writes them to three TextViews. For
     * example, GOOD, USB, CHARGING and 80 show the good label, charging followed by the usb label,
     * and "80 %". Unknown codes leave empty strings.
     */
    void updateBatteryStatus(Intent intent) {

        if ((intent.getAction()).equals(Intent.ACTION_BATTERY_CHANGED)) {

            String battHealth="";
            String battStatus="";
            String battPlugged="";
            // A missing health extra reads as 0, matching no case, so an empty string is shown.
            switch (intent.getIntExtra(INTENT_EXTRA_HEALTH, 0)) {
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    battHealth = getString(R.string.label_batstr_dead);
                    break;
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    battHealth = getString(R.string.label_batstr_good);
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    battHealth = getString(R.string.label_batstr_overheat);
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    battHealth = getString(R.string.label_batstr_overvolt);
                    break;
                case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                    battHealth = getString(R.string.label_batstr_unknown);
                    break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    battHealth = getString(R.string.label_batstr_fail);
                    break;
            }

             final TextView tvBattStat = (TextView)findViewById(R.id.tvStatusValue);
             if (tvBattStat!=null) {
                 tvBattStat.setText(battHealth);
             }

            // Any plugged value other than AC or USB leaves battPlugged empty.
            switch (intent.getIntExtra(INTENT_EXTRA_PLUGGED, 0)) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    battPlugged = getString(R.string.label_batt_ac);
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    battPlugged = getString(R.string.label_batt_usb);
                    break;
            }

            switch (intent.getIntExtra(INTENT_EXTRA_STATUS, 0)) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    battStatus = getString(R.string.label_battstat_charging);
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    battStatus = getString(R.string.label_battstat_discharging);
                    // When discharging, the plugged label is cleared, so only the discharging text
                    // is shown.
                    battPlugged="";
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    battStatus = getString(R.string.label_battstat_full);
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    battStatus = getString(R.string.label_battstat_not_charging);
                    break;
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    battStatus = getString(R.string.label_battstat_unknown);
                    break;
            }

            final TextView tvBattState = (TextView)findViewById(R.id.tvStateValue);

            // Status and plugged labels are joined with no separator.
            final String finalStatusStr = battStatus+battPlugged;
            if (tvBattState!=null) {
                tvBattState.setText(finalStatusStr );
            }

            // The raw level extra is shown as it is, with no scaling against another extra; a
            // missing level shows "0 %".
            String battLevel = String.valueOf(intent.getIntExtra(INTENT_EXTRA_LEVEL, 0));
            final TextView tvBattLevel = (TextView)findViewById(R.id.tvPercentValue);
            if (tvBattLevel!=null) {
                final String finalLevelStr=battLevel+" %";
                tvBattLevel.setText(finalLevelStr);
            }
        }
    }

    /**
     * The time shown is when this method runs, not the fix's own time.
     */
    private void UpdateLocation(Location location) {

        Date current =new Date();
        SimpleDateFormat myDate = new SimpleDateFormat(getString(R.string.datefmt_health_tab));
        // Up to six fraction digits, with trailing zeros dropped: 51.5 stays "51.5" and -0.1276543
        // becomes "-0.127654".
        DecimalFormat df = new DecimalFormat("####.######");

        // display the location data manually
        tvGpsLastUpdateTime.setText(myDate.format(current));
        tvGpsLatitude.setText(df.format(location.getLatitude()));
        tvGpsLongitude.setText(df.format(location.getLongitude()));

    }

    /**
     * On disconnect, updates are stopped and the fields show not-available, without a toast.
     */
    @Override
    public void locationManagerDisconnected() {
        stopUpdates();

        showNoGPS();
    }

    @Override
    public void locationManagerConnectionFailed() {
        // On a failed connection, the fields show not-available and a toast is also shown.
        showNoGPS();
        showNoGPSToast();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location is ignored, so the last shown position stays.
        if (location != null) {
            UpdateLocation(location);
        }
    }

}
