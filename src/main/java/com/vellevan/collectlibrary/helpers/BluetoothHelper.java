/*
 * Tracks the Bluetooth adapter and a device whose name contains "BGAN", turns each change into a
 * status label string, and lets the user act on that label. A single instance, created by
 * getInstance, fills the static fields, makes sure a matching APN row exists, registers one
 * broadcast receiver for nine Bluetooth actions and attaches itself to a BluetoothService. Adapter
 * broadcasts and service events update two shared lists, discovered candidates and paired devices,
 * and call setEvent, which stores the label and forwards it to the one listener. onClick maps the
 * label shown back to an action: enabling the adapter, a menu, pairing or stopping the connection.
 */
package com.vellevan.collectlibrary.helpers;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * All state lives in static fields, so the static methods work only after getInstance has run the
 * private constructor; the instance itself exists to receive BluetoothService callbacks.
 */
public class BluetoothHelper implements BluetoothService.OnBTServiceEventListener
{
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * Set by getInstance and cleared by releaseInstance; the other static fields keep their values
     * after release.
     */
    private static BluetoothHelper _instance = null;
    /**
     * The single receiver of status labels; replaced by setEventListener and cleared by
     * releaseEventListener.
     */
    private static OnBTEventListener mBTListener;
    private static BluetoothService mBTService;
    private static Context mContext;
    private static Resources mResources;
    /**
     * True from an ACL connect broadcast until the next ACL disconnect; it decides whether that
     * disconnect is reported as lost or as failed.
     */
    private static boolean mConnected;

    private static BluetoothAdapter bluetooth;
    /**
     * Bonded devices whose name contains "BGAN", added only when not already present; showing,
     * connecting and unpairing all use just the first entry.
     */
    private static List<BluetoothDevice> mPairedDevicesArrayAdapter;
    /**
     * Discovered, not yet bonded "BGAN" devices; cleared at each discovery start, and pairDevice
     * uses only the first entry.
     */
    private static List<BluetoothDevice> mNewDevicesArrayAdapter;
    /**
     * Last label passed to setEvent, kept so a listener set later gets the current state at once;
     * the constructor starts it as an empty string.
     */
    private static String mLastEvent;

    public static BluetoothHelper getInstance()
    {
        // Created lazily with no locking, so the first calls must come from a single thread.
        if (_instance == null)
        {
            _instance = new BluetoothHelper();
        }

        return _instance;
    }

    /**
     * Stops an open connection, cancels discovery and unregisters the receiver; _instance is
     * cleared so the next getInstance registers the receiver again.
     */
    public static void releaseInstance()
    {
        if (mBTService != null)
        {
            // 3 = service connected state
            if (mBTService.getState() == 3)
            {
                mBTService.stop();
            }

            // Detaches this helper from the service so no further bluetoothServiceEvent calls
            // arrive after release.
            mBTService.clearBTSvcEvtListener();
        }

        if (bluetooth != null)
        {
            bluetooth.cancelDiscovery();
        }

        try
        {
            // One call removes the receiver from every filter registered in the constructor;
            // Android throws IllegalArgumentException when the receiver is not registered, for
            // example on a second release, and that case is ignored.
            mContext.unregisterReceiver(mReceiver);
        }
        catch (IllegalArgumentException x)
        {
        }

        _instance = null;
    }

    public static void setEventListener(OnBTEventListener l)
    {
        mBTListener = l;

        // Replays the stored label so the new listener shows the current state without waiting for
        // the next change; while mLastEvent is still empty, the listener receives an empty string.
        setEvent(mLastEvent);
    }

    public static void releaseEventListener()
    {
        // Events still update mLastEvent while no listener is set, so a later setEventListener
        // picks up the latest label.
        mBTListener = null;
    }

    /**
     * Takes the status label currently shown and picks an action by comparing it with the resource
     * strings in the order below; the first match wins and an unmatched text does nothing. For
     * example, the off label enables the adapter, and the result comes back through the
     * ACTION_STATE_CHANGED broadcast and updateBTState.
     */
    public static void onClick(Context ctx, String btText)
    {
        if (btText.equals(mResources.getString(R.string.label_bt_off)) == true)
        {
            bluetooth.enable();
        }
        else if (btText.equals(mResources.getString(R.string.label_bt_on)) == true)
        {
            showBTOnMenu(ctx);
        }
        else if (btText.equals(mResources.getString(R.string.label_bt_no_bgan)) == true)
        {
            showBTOnMenu(ctx);
        }
        else if (btText.contains("Paired with") == true)
        {
            showBTPairedMenu(ctx);
        }
        else if (btText.contains(mResources.getString(R.string.label_bt_connected)) == true)
        {
            // 3 = service connected state
            if (mBTService.getState() == 3)
            {
                mBTService.stop();
            }
        }
        else if (btText.contains(mResources.getString(R.string.label_bt_bgan_available)) == true)
        {
            // The available label follows a scan or bond change that left candidates, so pairing
            // acts on the first of them.
            pairDevice(ctx);
        }
    }
    //*******************************************
    // PRIVATE METHODS AND MEMBERS
    //*******************************************
    private BluetoothHelper()
    {
        // Every static method and the receiver read these fields, so they are set before anything
        // else in the constructor.
        mContext = CollectApp.getCollectContext();
        mResources = CollectApp.getCollectResources();

        bluetooth = BluetoothAdapter.getDefaultAdapter();

        mLastEvent = "";
        mConnected = false;

        // Add the APN if it doesn't exist already
        if (bganApnExists() == false)
        {
            addBganApn();
        }

        // Initialize our list of paired devices
        mPairedDevicesArrayAdapter = new ArrayList<BluetoothDevice>();

        // Initialize our list of new devices
        mNewDevicesArrayAdapter = new ArrayList<BluetoothDevice>();

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // All nine registrations reuse the single static receiver with one action each; onReceive
        // tells them apart by the intent action.
        mContext.registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has started
        IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        mContext.registerReceiver(mReceiver, filter1);

        // Register for broadcasts when discovery has finished
        IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mContext.registerReceiver(mReceiver, filter2);

        // Register for broadcasts when the adapter state has changed
        IntentFilter filter3 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter3);

        // Register for broadcasts when device UUIDs have been fetched
        String action = "android.bluetooth.device.action.UUID";
        IntentFilter filter4 = new IntentFilter(action);
        mContext.registerReceiver(mReceiver, filter4);

        // Register for broadcasts when the connection state has changed
        action = "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED";
        IntentFilter filter5 = new IntentFilter(action);
        mContext.registerReceiver(mReceiver, filter5);

        // Register for broadcasts when a device's bond state has changed
        action = "android.bluetooth.device.action.BOND_STATE_CHANGED";
        IntentFilter filter6 = new IntentFilter(action);
        mContext.registerReceiver(mReceiver, filter6);

        // Register for broadcasts when a device becomes connected
        action = "android.bluetooth.device.action.ACL_CONNECTED";
        IntentFilter filter7 = new IntentFilter(action);
        mContext.registerReceiver(mReceiver, filter7);

        // Register for broadcasts when a device becomes disconnected
        action = "android.bluetooth.device.action.ACL_DISCONNECTED";
        IntentFilter filter8 = new IntentFilter(action);
        mContext.registerReceiver(mReceiver, filter8);

        // Runs after the lists exist and the receiver is registered, since updateBTState fills
        // mPairedDevicesArrayAdapter; with no listener yet, its label is only stored in
        // mLastEvent.
        updateBTState();

        // Construct the bluetooth service
        mBTService = new BluetoothService();
        // Registering as the service's listener routes connection progress to
        // bluetoothServiceEvent.
        mBTService.setBTSvcEvtListener(this);
    }

    /**
     * Every status change passes through here; the label is stored before dispatch so
     * setEventListener can replay it.
     */
    private static void setEvent(String event)
    {
        mLastEvent = event;

        // Dispatch the event to our listener
        if (mBTListener != null)
        {
            mBTListener.bluetoothEvent(mLastEvent);
        }
    }

    /**
     * Derives a label from the adapter state; a null adapter, as on a device without Bluetooth,
     * leaves the label unchanged, and states other than the four handled emit nothing.
     */
    private static void updateBTState()
    {
        if (bluetooth != null)
        {
            int btState = bluetooth.getState();

            switch (btState)
            {
                case BluetoothAdapter.STATE_ON:
                    // The on label is sent first and then replaced by a paired or no-device label,
                    // so listeners see two events in a row.
                    setEvent(mResources.getString(R.string.label_bt_on));

                    Set<BluetoothDevice> pairedDevices = bluetooth.getBondedDevices();

                    // See if there are any paired devices
                    if (pairedDevices.size() > 0)
                    {
                        int idx = 0;

                        // Loop through the paired devices
                        for (BluetoothDevice device : pairedDevices)
                        {
                            // Only names containing "BGAN" are kept and duplicates are skipped;
                            // the list is not cleared here, so earlier entries stay. Example:
                            // bonded devices named "Headset" and "BGAN 1" leave just "BGAN 1" in
                            // the list.
                            if (device.getName().contains("BGAN") == true && mPairedDevicesArrayAdapter.contains(device) == false)
                            {
                                // Add the device to our list of paired devices
                                mPairedDevicesArrayAdapter.add(device);
                            }

                            idx++;
                        }

                        // Bonded devices exist but none matched, which gives the no-device label.
                        if (mPairedDevicesArrayAdapter.size() == 0)
                        {
                            setEvent(mResources.getString(R.string.label_bt_no_bgan));
                        }
                        else
                        {
                            // Only the first matching device is reported, even when several are
                            // bonded.
                            BluetoothDevice device = mPairedDevicesArrayAdapter.get(0);

                            setEvent(mResources.getString(R.string.label_bt_paired, device.getName()));

                            // Force a detection of UUID's
                            try
                            {
                                // Called by name through reflection; a failure is printed and the
                                // paired label stays. The UUID results arrive later as the UUID
                                // broadcast, which the receiver only logs.
                                Method method = device.getClass().getMethod("fetchUuidsWithSdp");
                                method.invoke(device);
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        // Same no-device label as above, read with getText and converted to a
                        // string.
                        setEvent(mResources.getText(R.string.label_bt_no_bgan).toString());
                    }
                    break;

                case BluetoothAdapter.STATE_OFF:
                    setEvent(mResources.getString(R.string.label_bt_off));
                    break;

                case BluetoothAdapter.STATE_TURNING_ON:
                    setEvent(mResources.getString(R.string.label_bt_turning_on));
                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:
                    setEvent(mResources.getString(R.string.label_bt_turning_off));
                    break;
            }
        }
    }

    /**
     * Receives numeric state events from BluetoothService: 0 refreshes the adapter label and 1 to
     * 3 follow the case comments. The first paired device is read before the switch, so the list
     * must hold at least one device for any event, because get(0) on an empty list throws.
     */
    @Override
    public void bluetoothServiceEvent(int event, String extra)
    {
        BluetoothDevice device = mPairedDevicesArrayAdapter.get(0);

        switch (event)
        {
            case 0:
                updateBTState();
                break;

            // Disconnected
            case 1:
                // Only the failure or loss texts from the service are shown; updateBTState then
                // sets the current adapter label right after, and other disconnect extras are
                // ignored.
                if (mResources.getString(R.string.label_bt_connection_fail).equals(extra) || mResources.getString(R.string.label_bt_connection_lost).equals(extra))
                {
                    setEvent(extra);
                    updateBTState();
                }
                break;

            // Connecting
            case 2:
                // The device name comes from the first paired entry, not from the service.
                setEvent(mResources.getString(R.string.label_bt_connecting, device.getName()));
                break;

            // Connected
            case 3:
                // Same route request as in the receiver's connected branches; its result is only
                // logged.
                ConnectivityManager conMgr = (ConnectivityManager) CollectApp.getCollectContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                int net = conMgr.getNetworkPreference();

                // 2130706433 = 127.0.0.1
                boolean bRet = conMgr.requestRouteToHost(ConnectivityManager.TYPE_MOBILE, 2130706433);
                Log.v("BT Connected", "<<<<<<<< " + Boolean.toString(bRet) + " >>>>>>>>");

                setEvent(mResources.getString(R.string.label_bt_connected, device.getName()));
                break;
        }
    }

    // Display a menu for choice of DISCOVER or TURN OFF
    private static void showBTOnMenu(Context ctx)
    {
        // The chosen item is matched by its text, not its index, so the order of items does not
        // matter.
        AlertDialog.Builder alertChoice = new AlertDialog.Builder(ctx);
        final CharSequence[] items = {mResources.getString(R.string.label_bt_turn_off), mResources.getString(R.string.label_bt_discover)};

        alertChoice.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                String value = items[item].toString();

                if (mResources.getString(R.string.label_bt_turn_off).equals(value) == true)
                {
                    // disable and startDiscovery return at once; their results come back to
                    // mReceiver as adapter state and discovery broadcasts.
                    bluetooth.disable();
                }
                else if (mResources.getString(R.string.label_bt_discover).equals(value) == true)
                {
                    bluetooth.startDiscovery();
                }
            }
        });

        alertChoice.show();
    }

    // Display a menu for choice of TURN OFF, UNPAIR or CONNECT
    private static void showBTPairedMenu(Context ctx)
    {
        // Copied into a final local so the anonymous listener can use it.
        final Context myContext = ctx;
        AlertDialog.Builder alertChoice = new AlertDialog.Builder(ctx);
        final CharSequence[] items =
                {mResources.getString(R.string.label_bt_turn_off), mResources.getString(R.string.label_bt_unpair), mResources.getString(R.string.label_bt_connect)};

        alertChoice.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                String value = items[item].toString();

                if (mResources.getString(R.string.label_bt_turn_off).equals(value) == true)
                {
                    bluetooth.disable();
                }
                else if (mResources.getString(R.string.label_bt_unpair).equals(value) == true)
                {
                    unpairDevice(myContext);
                }
                else if (mResources.getString(R.string.label_bt_connect).equals(value) == true)
                {
                    // Connects to the first paired device; progress is reported through
                    // bluetoothServiceEvent.
                    BluetoothDevice devItem = mPairedDevicesArrayAdapter.get(0);
                    if (devItem != null)
                    {
                        mBTService.connect(devItem);
                    }
                }
            }
        });

        alertChoice.show();
    }

    /**
     * Starts bonding with the first discovered candidate and opens the PIN entry screen; any
     * failure, including an empty candidate list, is rethrown as an unchecked RuntimeException.
     */
    private static void pairDevice(Context ctx)
    {
        try
        {
            BluetoothDevice device = mNewDevicesArrayAdapter.get(0);
            if (device.getBondState() != BluetoothDevice.BOND_BONDED)
            {
                Log.v("BTPairing", "Asking to create bond, then PIN insert");

                // createBond is invoked by name through reflection; the bond result arrives as a
                // bond-state broadcast, which moves the device to the paired list.
                Method createBondMethod = device.getClass().getMethod("createBond");
                createBondMethod.invoke(device);

                // Passing true clears the system Bluetooth notification before the pairing screen
                // opens.
                showDefaultPinInputActivity(ctx, device, true);
            }
            else
            {
                Log.v("BTPairing", "Device is already bonded!");
                setEvent(mResources.getString(R.string.label_bt_paired, device.getName()));
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Acts on the first paired device: a finished bond is removed, a bond in progress is
     * cancelled, and otherwise only a log line is written. When the bond reaches none, the
     * receiver moves the device back to the candidates and shows the available label.
     */
    private static void unpairDevice(Context ctx)
    {
        try
        {
            BluetoothDevice device = mPairedDevicesArrayAdapter.get(0);
            if (device.getBondState() == BluetoothDevice.BOND_BONDED)
            {
                Log.v("BTPairing", "Asking to create bond, then PIN insert");

                // Invoked by name through reflection; any exception here is rethrown unchecked by
                // the catch below.
                Method createBondMethod = device.getClass().getMethod("removeBond");
                createBondMethod.invoke(device);
            }
            else if (device.getBondState() == BluetoothDevice.BOND_BONDING)
            {
                Log.v("BTPairing", "Asking to create bond, then PIN insert");

                Method createBondMethod = device.getClass().getMethod("cancelBondProcess");
                createBondMethod.invoke(device);
            }
            else
            {
                Log.v("BTPairing", "Device is not bonded!");
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the platform pairing request intent by hand from its action and extra names, asking
     * for the PIN variant for the given device.
     */
    private static void showDefaultPinInputActivity(Context ctx, BluetoothDevice address, boolean clearSystemNotification)
    {
        if (clearSystemNotification)
        {
            clearSystemNotification(ctx);
        }

        String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
        Intent intent = new Intent(ACTION_PAIRING_REQUEST);
        String EXTRA_DEVICE = "android.bluetooth.device.extra.DEVICE";
        String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
        int PAIRING_VARIANT_PIN = 0;

        intent.putExtra(EXTRA_DEVICE, address);
        intent.putExtra(EXTRA_PAIRING_VARIANT, PAIRING_VARIANT_PIN);
        // Needed because ctx need not be an activity, and starting an activity from another kind
        // of context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Gets the notification manager once and caches it, then cancels the notification whose id is
     * the system Bluetooth icon resource; any error is swallowed.
     */
    private static void clearSystemNotification(Context ctx)
    {
        try
        {
            if (notificationManager == null)
            {
                notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            notificationManager.cancel(android.R.drawable.stat_sys_data_bluetooth);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Cached across calls by clearSystemNotification.
     */
    private static NotificationManager notificationManager = null;

    // Create a BroadcastReceiver for Bluetooth events
    private static final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        // Dispatches on the intent action; the same receiver is registered once per action in the
        // constructor, and only the first matching branch runs.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

//********************************************************
// DEVICE FOUND
//********************************************************
            if (BluetoothDevice.ACTION_FOUND.equals(action) == true)
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Is this device already bonded
                if (device.getBondState() != BluetoothDevice.BOND_BONDED)
                {
                    // Is it a BGAN???
                    if (device.getName() != null && device.getName().contains("BGAN") == true)
                    {
                        // Candidates gathered here are the ones pairDevice later takes from, first
                        // entry only.
                        mNewDevicesArrayAdapter.add(device);
                    }
                }
                else
                {
                    // Bonded BGAN devices found in discovery are added and announced as
                    // available.
                    if (device.getName() != null && device.getName().contains("BGAN") == true && mPairedDevicesArrayAdapter.contains(device) == false)
                    {
                        mPairedDevicesArrayAdapter.add(device);

                        setEvent(mResources.getString(R.string.label_bt_bgan_available));
                    }
                }
            } //********************************************************
// BLUTOOTH DISCOVERY HAS STARTED
//********************************************************
            else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action) == true)
            {
                // Each scan starts with an empty candidate list, so the finished branch counts
                // only this scan's devices.
                mNewDevicesArrayAdapter.clear();
            } //********************************************************
// DISCOVERY FINISHED
//********************************************************
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) == true)
            {
                // Example: a scan that found one unbonded "BGAN" device gives the available label,
                // which onClick turns into a pairDevice call.
                if (mNewDevicesArrayAdapter.size() == 0)
                {
                    setEvent(mResources.getString(R.string.label_bt_no_bgan));
                }
                else
                {
                    setEvent(mResources.getString(R.string.label_bt_bgan_available));
                }
            } //********************************************************
// BLUTOOTH ADAPTER STATE HAS CHANGED
//********************************************************
            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) == true)
            {
                // Adapter on, off and both transitions all re-derive the label through
                // updateBTState.
                updateBTState();
            } //********************************************************
// DEVICE AUTHENTICATING
//********************************************************
            else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) == true)
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // device.BOND_BONDED is read through the instance but is the same constant as
                // BluetoothDevice.BOND_BONDED.
                if (device.getBondState() == device.BOND_BONDED && device.getName() != null && device.getName().contains("BGAN") == true)
                {
                    if (mNewDevicesArrayAdapter.contains(device) == true)
                    {
                        // Moving the device from one list to the other keeps it out of both lists
                        // at once.
                        mNewDevicesArrayAdapter.remove(device);
                    }
                    if (mPairedDevicesArrayAdapter.contains(device) == false)
                    {
                        mPairedDevicesArrayAdapter.add(device);
                    }

                    setEvent(mResources.getString(R.string.label_bt_paired, device.getName()));
                }
                else if (device.getBondState() == BluetoothDevice.BOND_NONE && device.getName() != null && device.getName().contains("BGAN") == true)
                {
                    // An unbonded BGAN device goes back to the candidates so it can be paired again
                    // from the available label.
                    if (mPairedDevicesArrayAdapter.contains(device))
                    {
                        mPairedDevicesArrayAdapter.remove(device);
                    }

                    if (mNewDevicesArrayAdapter.contains(device) == false)
                    {
                        mNewDevicesArrayAdapter.add(device);
                    }

                    setEvent(mResources.getString(R.string.label_bt_bgan_available));
                }
                else if (device.getBondState() == BluetoothDevice.BOND_BONDING)
                {
                    // A bond in progress is shown with the connecting label.
                    setEvent(mResources.getString(R.string.label_bt_connecting, device.getName()));
                }
            } //********************************************************
// DEVICE FETCHED UUID's
//********************************************************
            else if ("android.bluetooth.device.action.UUID".equals(action) == true)
            {
                try
                {
                    // UUIDs are only logged, one per line; a missing extra is logged as such, and
                    // any exception is printed.
                    Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                    if (uuids == null)
                    {
                        Log.v("BTHelper", "No Uuids!!!!");
                    }
                    else
                    {
                        Parcelable[] uuidArray = uuids;
                        int count = uuids.length;

                        for (int i = 0; i < count; ++i)
                        {
                            Parcelable u = uuidArray[i];
                            Log.d("BT", u.toString());
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            } //********************************************************
// ACL CONNECTION ENABLED
//********************************************************
            else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) == true)
            {
                try
                {
                    // Set first so the next ACL disconnect reports a lost connection rather than a
                    // failed one.
                    mConnected = true;

                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    setEvent(mResources.getString(R.string.label_bt_connected, device.getName()));

                    ConnectivityManager conMgr = (ConnectivityManager) CollectApp.getCollectContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    int net = conMgr.getNetworkPreference();

                    // 2130706433 = 127.0.0.1
                    boolean bRet = conMgr.requestRouteToHost(ConnectivityManager.TYPE_MOBILE, 2130706433);
                    Log.v("BT Connected", "<<<<<<<< " + Boolean.toString(bRet) + " >>>>>>>>");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            } //********************************************************
// CONNECTION STATE HAS CHANGED
//********************************************************
            else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action) == true)
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing state extra defaults to disconnected, which shows the paired label.
                int deviceState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);

                // Any state other than connected is shown as paired.
                if (deviceState == BluetoothAdapter.STATE_CONNECTED)
                {
                    setEvent(mResources.getString(R.string.label_bt_connected, device.getName()));

                    ConnectivityManager conMgr = (ConnectivityManager) CollectApp.getCollectContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    int net = conMgr.getNetworkPreference();

                    // 2130706433 = 127.0.0.1
                    boolean bRet = conMgr.requestRouteToHost(ConnectivityManager.TYPE_MOBILE, 2130706433);
                    Log.v("BT Connected", "<<<<<<<< " + Boolean.toString(bRet) + " >>>>>>>>");
                }
                else
                {
                    setEvent(mResources.getString(R.string.label_bt_paired, device.getName()));
                }
            } //********************************************************
// ACL DISCONNECTED
//********************************************************
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) == true)
            {
                try
                {
                    String evt;

                    // Example: connect and then drop gives the lost label; a drop with no ACL
                    // connect since the last disconnect gives the fail label.
                    if (mConnected == true)
                    {
                        evt = mResources.getString(R.string.label_bt_connection_lost);
                    }
                    else
                    {
                        evt = mResources.getString(R.string.label_bt_connection_fail);
                    }

                    // Reset so the next disconnect without a new connect reports a failure.
                    mConnected = false;

                    setEvent(evt);

                    // The adapter-derived label follows at once and replaces the disconnect label.
                    updateBTState();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    private boolean bganApnExists()
    {
        Context ctx = CollectApp.getCollectContext();

        boolean retVal = false;
        final Uri contentUri = Uri.parse("content://telephony/carriers/");
        final String[] apnCols = {"_id", "name", "apn", "type", "proxy", "port"};
        Cursor cursor = null;
        try
        {
            cursor = ctx.getContentResolver().query(contentUri, apnCols, null, null, null);
            if (cursor != null)
            {
                cursor.moveToFirst();

                do
                {
                    String apnName = cursor.getString(1);
                    String apnApn = cursor.getString(2);
                    String apnType = cursor.getString(3);
                    String apnProxy = cursor.getString(4);
                    String apnPort = cursor.getString(5);

                    if (("BGAN").equals(apnName) == true && ("127.0.0.1").equals(apnApn) == true && ("dun").equals(apnType) == true)
                    {
                        retVal = true;
                    }
                }
                while (cursor.moveToNext() == true && retVal != true);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                // Closed in finally so both the normal and the failure paths release the cursor.
                cursor.close();
            }
        }

        return retVal;
    }

    /**
     * Inserts exactly the three values that bganApnExists matches on, so a later check finds this
     * row; a null result is only logged, and exceptions from the insert propagate to the
     * constructor.
     */
    private void addBganApn()
    {
        final String TELEPHONY_PROVIDER = "content://telephony/carriers";
        final Uri uriValueTelephony = Uri.parse(TELEPHONY_PROVIDER);
        Context ctx = CollectApp.getCollectContext();

        final ContentValues values = new ContentValues();

        values.put("name", "BGAN");
        values.put("apn", "127.0.0.1");
        values.put("type", "dun");

        Uri uri = ctx.getContentResolver().insert(uriValueTelephony, values);
        if (uri == null)
        {
            Log.v("addBganApn()", "<<<<<<<< uri returned is null >>>>>>>>");
        }
    }

    /**
     * Implemented by whatever shows the status; each call passes a label built from the string
     * resources, or a failure text from the service.
     */
    public interface OnBTEventListener
    {
        void bluetoothEvent(String event);
    }
}
