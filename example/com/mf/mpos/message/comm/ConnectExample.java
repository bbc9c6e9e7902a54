/*
 * Runs the connector once against the Bluetooth address given in the address system property, with
 * Robolectric's shadow adapter standing in for the phone. It prints whether a socket came back and
 * whether that socket reports itself connected. It asserts nothing, so it passes whatever the
 * outcome.
 */
package com.mf.mpos.message.comm;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Connects to the device whose address is given with -Daddress, with Robolectric standing in for
 * the phone and its Bluetooth adapter. See the README for the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectExample {

    @Test
    public void connect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Without -Daddress the fixed default is used, the same address the unit tests use.
        BluetoothDevice device = adapter.getRemoteDevice(System.getProperty("address", "00:11:22:33:44:55"));

        // A null here means every attempt in the connector's chain failed to give a connected
        // socket.
        BluetoothSocket socket = BluetoothSocketConnector.connectSocket(device);

        if (socket == null) {
            System.out.println("No socket connected to " + device.getAddress());
        } else {
            System.out.println("Socket to " + socket.getRemoteDevice().getAddress()
                    + ", connected: " + socket.isConnected());
        }
    }
}
