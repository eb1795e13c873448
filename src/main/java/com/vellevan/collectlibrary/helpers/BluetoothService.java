package com.vellevan.collectlibrary.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * The RFCOMM (serial port profile) connection to a paired BGAN terminal. One thread makes the
 * connection and another keeps it open until it is stopped or lost. Changes are reported on the
 * main thread through OnBTServiceEventListener:
 * 0 = state changed (the connection was stopped), 1 = disconnected (extra is the connection
 * fail or connection lost text), 2 = connecting, 3 = connected (extra is the device name for both).
 */
public class BluetoothService
{
    // States; 1 (listening for incoming connections) is never entered, as this service only connects
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String TAG = "BluetoothService";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile OnBTServiceEventListener mListener;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;

    public BluetoothService()
    {
        mState = STATE_NONE;
    }

    public interface OnBTServiceEventListener
    {
        void bluetoothServiceEvent(int event, String extra);
    }

    public void setBTSvcEvtListener(OnBTServiceEventListener listener)
    {
        mListener = listener;
    }

    public void clearBTSvcEvtListener()
    {
        mListener = null;
    }

    /**
     * 0 = none, 2 = connecting, 3 = connected.
     */
    public synchronized int getState()
    {
        return mState;
    }

    /**
     * Connects to the device, dropping any connection made or being made before.
     */
    public synchronized void connect(BluetoothDevice device)
    {
        cancelThreads();

        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        mState = STATE_CONNECTING;
        sendEvent(2, device.getName());
    }

    /**
     * Closes the connection and stops both threads.
     */
    public synchronized void stop()
    {
        cancelThreads();
        mState = STATE_NONE;
        sendEvent(0, null);
    }

    private void cancelThreads()
    {
        if (mConnectThread != null)
        {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mConnectedThread != null)
        {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device)
    {
        // The connect thread is done; it must not close the socket it handed over
        mConnectThread = null;

        if (mConnectedThread != null)
        {
            mConnectedThread.cancel();
        }

        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        mState = STATE_CONNECTED;
        sendEvent(3, device.getName());
    }

    private synchronized void disconnected(Thread from, int textId)
    {
        // A thread that was cancelled or replaced has nothing to report
        if (from != mConnectThread && from != mConnectedThread)
        {
            return;
        }

        mConnectThread = null;
        mConnectedThread = null;
        mState = STATE_NONE;
        sendEvent(1, CollectApp.getCollectResources().getString(textId));
    }

    private void sendEvent(final int event, final String extra)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                OnBTServiceEventListener listener = mListener;
                if (listener != null)
                {
                    listener.bluetoothServiceEvent(event, extra);
                }
            }
        });
    }

    private static void close(BluetoothSocket socket)
    {
        try
        {
            if (socket != null)
            {
                socket.close();
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "close() of socket failed", e);
        }
    }

    /**
     * Makes the outgoing connection; it either succeeds or fails.
     */
    private class ConnectThread extends Thread
    {
        private final BluetoothDevice mDevice;
        private volatile BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device)
        {
            mDevice = device;
        }

        @Override
        public void run()
        {
            // Discovery slows a connection down
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null)
            {
                adapter.cancelDiscovery();
            }

            try
            {
                mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                // Blocks until it connects or fails
                mSocket.connect();
            }
            catch (IOException e)
            {
                Log.e(TAG, "connect failed", e);
                close(mSocket);
                disconnected(this, R.string.label_bt_connection_fail);
                return;
            }

            synchronized (BluetoothService.this)
            {
                if (mConnectThread != this)
                {
                    // cancelled while connecting
                    close(mSocket);
                    return;
                }
                connected(mSocket, mDevice);
            }
        }

        void cancel()
        {
            close(mSocket);
        }
    }

    /**
     * Holds the open connection and reads from it until the link goes down.
     */
    private class ConnectedThread extends Thread
    {
        private final BluetoothSocket mSocket;

        ConnectedThread(BluetoothSocket socket)
        {
            mSocket = socket;
        }

        @Override
        public void run()
        {
            byte[] buffer = new byte[1024];

            try
            {
                InputStream in = mSocket.getInputStream();
                // The terminal's data is not used here; reading only tells when the link is lost
                while (in.read(buffer) >= 0)
                {
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "disconnected", e);
            }

            close(mSocket);
            disconnected(this, R.string.label_bt_connection_lost);
        }

        void cancel()
        {
            close(mSocket);
        }
    }
}
