/*
 * Stand-in for the outside library com.newwmlab.bluetoothconn, which no registry serves. It holds
 * only the member that BluetoothSocketConnector calls.
 */
package com.newwmlab.bluetoothconn;

import android.os.Build;
import android.util.Log;

public class DeviceDependency {

    private static final String TAG = "DeviceDependency";

    /** Logs the phone details that Bluetooth behaviour depends on: maker, model and Android version. */
    public static void Print() {
        Log.d(TAG, "manufacturer=" + Build.MANUFACTURER + " model=" + Build.MODEL
                + " android=" + Build.VERSION.RELEASE + " sdk=" + Build.VERSION.SDK_INT);
    }
}
