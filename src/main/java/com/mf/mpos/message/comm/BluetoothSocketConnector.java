/*
 * Opens an RFCOMM Bluetooth connection to a device by trying up to four socket-creation strategies
 * in turn until one yields a connected socket. connectSocket drives the sequence. Each try method
 * builds a socket through a reflective create helper, sleeps for the given delay, then calls
 * connect(), and returns either the connected socket or null after closing what it built. The
 * order is insecure then secure service-record lookup on the serial port UUID, then a secure
 * socket on channel 1, then an insecure socket on fallbackChannel. Each attempt blocks the calling
 * thread for at least its delay.
 */
package com.mf.mpos.message.comm;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;
import android.util.Log;

import com.newwmlab.bluetoothconn.DeviceDependency;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothSocketConnector {

    private final static String TAG = "BluetoothManagerBase";
    /**
     * Channel used by the last strategy in connectSocket. It is package-private and not final, so
     * other code in the package can change it, and connectSocket reads it on each call. It
     * defaults to 1, the same channel tryRfcommConnect always uses.
     */
    static int fallbackChannel = 1;
    /**
     * Standard Bluetooth Serial Port Profile UUID, passed to both service-record strategies so the
     * remote service lookup resolves the channel.
     */
    public static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** 获取外设上所有服务的UUID */
    private ParcelUuid[] getDeviceUuids(BluetoothDevice remotedevice) {
        // Looks up getUuids by reflection on the runtime class and invokes it. Any failure is
        // printed and leaves the result null, so null comes back both when reflection fails and
        // when the call itself returns null.
        ParcelUuid[] remotedeviceParcelUuids = null;
        try {
            Method method = remotedevice.getClass().getMethod("getUuids");
            remotedeviceParcelUuids = (ParcelUuid[]) method.invoke(remotedevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return remotedeviceParcelUuids;
    }

    /**
     * Returns the first connected socket produced by the strategies below, or null when all of
     * them fail; the caller owns a returned socket and must close it.
     */
    public static BluetoothSocket connectSocket(BluetoothDevice device) {
        // Not a connect timeout: each try method sleeps this many milliseconds before connect().
        // If the first three strategies fail and the fourth succeeds, the caller waits at least 4
        // × 3000 = 12000 ms plus the time each failed connect() took.
        int timeout = 3000;

        BluetoothSocket socket = null;

        Log.d(TAG, "connectBluetoothDevice");
        // Each block runs only while every earlier strategy returned null; this first check always
        // passes because socket was just set to null.
        if (socket == null) {
            Log.d(TAG, "connectBluetoothDevice createInsecureRfcommSocketToServiceRecord");
            socket = tryInsecureServiceRecordConnect(device, SERIAL_PORT_UUID,timeout);
        }
        if (socket == null) {
            Log.d(TAG, "connectBluetoothDevice createRfcommSocketToServiceRecord");
            socket = tryRfcommServiceRecordConnect(device, SERIAL_PORT_UUID,timeout);
        }
        if (socket == null) {
            Log.d(TAG, "connectBluetoothDevice createRfcommSocket");
            socket = tryRfcommConnect(device,timeout);
        }
        if (socket == null) {
            Log.d(TAG, "connectBluetoothDevice createInsecureRfcommSocket");
            // Unlike tryRfcommConnect, which hardcodes channel 1, this stage takes its channel
            // from fallbackChannel.
            socket = tryInsecureRfcommConnect(device, fallbackChannel,timeout);
        }

        return socket;
    }

    private static BluetoothSocket createInsecureSocketToServiceRecord(
            BluetoothDevice device, UUID uuid)
            throws NoSuchMethodException, InvocationTargetException,
            IllegalAccessException {
        Log.d(TAG, "createInsecureRfcommSocketToServiceRecord...");
        // getMethod searches the public methods of the runtime class. A missing method surfaces as
        // NoSuchMethodException, and an exception thrown inside the invoked call arrives wrapped
        // in InvocationTargetException; the try methods turn all of these into a null socket.
        Method createInsecureRfcommSocketToServiceRecordMethod = device.getClass()
                .getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
        BluetoothSocket socket = (BluetoothSocket) createInsecureRfcommSocketToServiceRecordMethod
                .invoke(device, uuid);
        Log.d(TAG, "createInsecureRfcommSocketToServiceRecord:" + socket);
        return socket;
    }

    private static BluetoothSocket createRfcommSocketToServiceRecord(
            BluetoothDevice device, UUID uuid)
            throws NoSuchMethodException, InvocationTargetException,
            IllegalAccessException {
        Log.i(TAG, "createRfcommSocketToServiceRecord...");
        // Same reflective pattern as the insecure variant; the socket returned here is only
        // created, not connected.
        Method m = device.getClass().getMethod("createRfcommSocketToServiceRecord", UUID.class);
        BluetoothSocket socket = (BluetoothSocket) m.invoke(device, uuid);
        Log.i(TAG, "createRfcommSocketToServiceRecord:" + socket);
        return socket;
    }

    private static BluetoothSocket createInsecureRfcommSocket(BluetoothDevice device, int port)
            throws NoSuchMethodException, InvocationTargetException,
            IllegalAccessException {
        Log.i(TAG, "createInsecureRfcommSocket...");
        // Binds directly to the given RFCOMM channel number instead of resolving one from a
        // service UUID.
        Method createInsecureRfcommSocket = device.getClass().getMethod("createInsecureRfcommSocket", int.class);
        BluetoothSocket socket = (BluetoothSocket) createInsecureRfcommSocket.invoke(device, port);
        Log.i(TAG, "createInsecureRfcommSocketMethod:" + socket);
        return socket;
    }

    private static BluetoothSocket createRfcommSocket(BluetoothDevice device, int port)
            throws NoSuchMethodException, InvocationTargetException,
            IllegalAccessException {
        Log.i(TAG, "createRfcommSocket...");
        // Secure counterpart of createInsecureRfcommSocket, also bound to an explicit channel
        // number.
        Method createRfcommSocket = device.getClass().getMethod("createRfcommSocket", int.class);
        BluetoothSocket socket = (BluetoothSocket) createRfcommSocket.invoke(device, port);
        Log.i(TAG, "createRfcommSocketMethod:" + socket);
        return socket;
    }

    //1//createInsecureRfcommSocketToServiceRecord
    public static BluetoothSocket tryInsecureServiceRecordConnect(
            BluetoothDevice device, UUID uuid, int timeout) {

        Log.d(TAG, "createInsecureRfcommSocketToServiceRecord>>>1");

        BluetoothSocket localSocket = null;

        try {
            // Creation failures of any kind are only printed; localSocket stays null and the
            // connect step below is skipped.
            localSocket = createInsecureSocketToServiceRecord(device, uuid);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            // Called on every attempt, even when creation failed; if it throws, the outer catch
            // runs with whatever localSocket holds at that point.
            DeviceDependency.Print();
            if (null != localSocket) {
                Log.d(TAG, "createInsecureRfcommSocketToServiceRecord socket !=null");
                try {
                    // The delay comes before connect(), which blocks until the link is up or fails
                    // with IOException.
                    Thread.sleep(timeout);
                    localSocket.connect();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Keep the interrupt; the catch below closes the unconnected socket.
                    Thread.currentThread().interrupt();
                    throw new IOException(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "createInsecureRfcommSocketToServiceRecord IOException");
            // Any failure above, including IOException from connect(), closes the socket and
            // forces a null return. If localSocket was still null because Print threw, close()
            // raises NullPointerException, which is caught below, so the method never throws.
            try {
                localSocket.close();
                localSocket = null;
            } catch (IOException ex) {
                ex.printStackTrace();
                localSocket = null;
            } catch(NullPointerException npe){
                npe.printStackTrace();
                localSocket = null;
            }
        }
        // A non-null result is always connected, since the only way to reach here with a socket is
        // for connect() to have returned normally.
        return localSocket;
    }

    //2//createRfcommSocketToServiceRecord
    public static BluetoothSocket tryRfcommServiceRecordConnect(
            BluetoothDevice device, UUID uuid, int timeout) {
        Log.d(TAG, "createRfcommSocketToServiceRecord>>>2");
        BluetoothSocket localSocket = null;
        try {
            // Secure variant of the first strategy: same UUID lookup, but it asks for an
            // authenticated link.
            localSocket = createRfcommSocketToServiceRecord(device, uuid);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e){
            localSocket = null;
            e.printStackTrace();
        }
        try {
            DeviceDependency.Print();
            if (null != localSocket) {
                try {
                    Thread.sleep(timeout);
                    localSocket.connect();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw new IOException(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "createRfcommSocketToServiceRecord IOException");
            try {
                localSocket.close();
                localSocket = null;
            } catch (IOException ex) {
                ex.printStackTrace();
                localSocket = null;
            } catch(NullPointerException npe){
                npe.printStackTrace();
                localSocket = null;
            }
        }
        // Same contract as the first strategy: a connected socket or null, with any created but
        // unconnected socket already closed.
        return localSocket;
    }

    //3//createInsecureRfcommSocket
    public static BluetoothSocket tryInsecureRfcommConnect(
            BluetoothDevice device, int port, int timeout) {
        Log.d(TAG, "createInsecureRfcommSocket>>>3");
        BluetoothSocket localSocket = null;
        try {
            // Uses the caller-supplied channel; connectSocket passes fallbackChannel here.
            localSocket = createInsecureRfcommSocket(device, port);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
            localSocket = null;
        }

        try {
            DeviceDependency.Print();
            if (null != localSocket) {
                try {
                    Thread.sleep(timeout);
                    // The log line comes after the sleep, so it marks the moment connect() is
                    // about to start rather than socket creation.
                    Log.d(TAG, "createInsecureRfcommSocket socket !=null");
                    localSocket.connect();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw new IOException(e);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "createInsecureRfcommSocket IOException");
            try {
                localSocket.close();
                localSocket = null;
            } catch (IOException ex) {
                ex.printStackTrace();
                localSocket = null;
            } catch(NullPointerException npe){
                npe.printStackTrace();
                localSocket = null;
            }
        }
        return localSocket;
    }

    //4//createRfcommSocket
    public static BluetoothSocket tryRfcommConnect(BluetoothDevice device,int timeout) {

        Log.d(TAG, "createRfcommSocket>>>4");

        // Third stage in connectSocket; a null from here lets the insecure fallback-channel
        // attempt run.
        BluetoothSocket localSocket = null;

        try {
            // The channel is fixed at 1; the timeout parameter is the only setting the caller
            // controls.
            localSocket = createRfcommSocket(device, 1);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
            localSocket = null;
        }
        try {
            DeviceDependency.Print();
            if (null != localSocket) {
                try {
                    Thread.sleep(timeout);
                    Log.d(TAG, "createRfcommSocket socket !=null");
                    localSocket.connect();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw new IOException(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "createRfcommSocket IOException");
            try {
                localSocket.close();
                localSocket = null;
            } catch (IOException ex) {
                ex.printStackTrace();
                localSocket = null;
            } catch(NullPointerException npe){
                npe.printStackTrace();
                localSocket = null;
            }
        }

        // Non-null only when connect() succeeded on channel 1.
        return localSocket;
    }
}
