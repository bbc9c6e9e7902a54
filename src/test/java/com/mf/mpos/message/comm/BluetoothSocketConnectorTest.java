/*
 * Checks BluetoothSocketConnector's four single connection attempts and the connectSocket method
 * that chains them. The first group runs each attempt on Robolectric's shadow device and sockets,
 * which connect without error. The second group uses Mockito mocks to fix the order of the
 * attempts and the channel each one uses. It also checks that every failed or skipped socket is
 * closed and that a pending thread interrupt survives the call. The static fallbackChannel is
 * shared by all tests, so it is reset after each one.
 */
package com.mf.mpos.message.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSocketConnectorTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The tests reuse the connector's own UUID so that the mock stubs match exactly what it
     * passes.
     */
    private static final UUID SPP = BluetoothSocketConnector.SERIAL_PORT_UUID;

    /**
     * One test sets the static fallbackChannel to 7. Putting it back to 1 keeps the null-result
     * test, which expects channel 1, independent of run order.
     */
    @After
    public void restoreFallbackChannel() {
        BluetoothSocketConnector.fallbackChannel = 1;
    }

    private static BluetoothDevice remoteDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter.getRemoteDevice(ADDRESS);
    }

    private static BluetoothSocket socketWhoseConnectThrows() throws IOException {
        BluetoothSocket socket = mock(BluetoothSocket.class);
        doThrow(new IOException("refused")).when(socket).connect();
        return socket;
    }

    // One test a job, on Robolectric's own device and sockets.

    @Test
    public void connectSocketReturnsAConnectedSocketToTheDevice() {
        BluetoothSocket socket = BluetoothSocketConnector.connectSocket(remoteDevice());

        assertTrue(socket.isConnected());
        assertEquals(ADDRESS, socket.getRemoteDevice().getAddress());
    }

    @Test
    public void tryInsecureServiceRecordConnectConnects() {
        assertTrue(BluetoothSocketConnector.tryInsecureServiceRecordConnect(remoteDevice(), SPP, 0).isConnected());
    }

    @Test
    public void tryRfcommServiceRecordConnectConnects() {
        assertTrue(BluetoothSocketConnector.tryRfcommServiceRecordConnect(remoteDevice(), SPP, 0).isConnected());
    }

    @Test
    public void tryInsecureRfcommConnectConnects() {
        assertTrue(BluetoothSocketConnector.tryInsecureRfcommConnect(remoteDevice(), 3, 0).isConnected());
    }

    @Test
    public void tryRfcommConnectConnects() {
        // tryRfcommConnect takes no channel argument, unlike tryInsecureRfcommConnect; the mock
        // tests show it always asks for channel 1.
        assertTrue(BluetoothSocketConnector.tryRfcommConnect(remoteDevice(), 0).isConnected());
    }

    // The rules the jobs rest on.

    @Test
    public void connectSocketTriesTheFourMethodsInOrderOnTheirChannels() throws Exception {
        // A fallback other than 1 shows which attempt reads fallbackChannel: only the last,
        // insecure-channel attempt gets 7, while the secure-channel attempt stays on channel 1.
        BluetoothSocketConnector.fallbackChannel = 7;
        BluetoothDevice device = mock(BluetoothDevice.class);
        BluetoothSocket refused = socketWhoseConnectThrows();
        // close() also throws, so the chain must swallow a failed close and still go on to the
        // next attempt.
        doThrow(new IOException("close failed")).when(refused).close();
        BluetoothSocket good = mock(BluetoothSocket.class);
        when(device.createInsecureRfcommSocketToServiceRecord(SPP)).thenReturn(refused);
        // A socket that cannot be created counts as a failed attempt, just like a refused connect,
        // and the chain moves on.
        when(device.createRfcommSocketToServiceRecord(SPP)).thenThrow(new IOException("no record"));
        when(device.createRfcommSocket(1)).thenThrow(new IOException("no channel"));
        when(device.createInsecureRfcommSocket(7)).thenReturn(good);

        assertSame(good, BluetoothSocketConnector.connectSocket(device));

        // Verifying in order across the device and both sockets also proves the refused socket is
        // closed before the second attempt begins.
        InOrder order = inOrder(device, refused, good);
        order.verify(device).createInsecureRfcommSocketToServiceRecord(SPP);
        order.verify(refused).close();
        order.verify(device).createRfcommSocketToServiceRecord(SPP);
        order.verify(device).createRfcommSocket(1);
        order.verify(device).createInsecureRfcommSocket(7);
        order.verify(good).connect();
    }

    @Test
    public void connectSocketReturnsNullWhenNoMethodGivesASocket() throws Exception {
        BluetoothDevice device = mock(BluetoothDevice.class);
        when(device.createInsecureRfcommSocketToServiceRecord(any())).thenThrow(new IOException());
        when(device.createRfcommSocketToServiceRecord(any())).thenThrow(new IOException());
        when(device.createRfcommSocket(anyInt())).thenThrow(new IOException());
        when(device.createInsecureRfcommSocket(anyInt())).thenThrow(new IOException());

        assertNull(BluetoothSocketConnector.connectSocket(device));
        // With fallbackChannel back at 1, the fourth attempt uses channel 1 and is still made
        // after the other three fail.
        verify(device).createInsecureRfcommSocket(1);
    }

    @Test
    public void eachAttemptClosesASocketWhoseConnectThrowsAndReturnsNull() throws Exception {
        BluetoothDevice device = mock(BluetoothDevice.class);
        BluetoothSocket[] sockets = {
                socketWhoseConnectThrows(), socketWhoseConnectThrows(),
                socketWhoseConnectThrows(), socketWhoseConnectThrows()};
        when(device.createInsecureRfcommSocketToServiceRecord(SPP)).thenReturn(sockets[0]);
        when(device.createRfcommSocketToServiceRecord(SPP)).thenReturn(sockets[1]);
        // Channel 2 differs from tryRfcommConnect's fixed channel 1, so the two stubs cannot hand
        // out each other's sockets.
        when(device.createInsecureRfcommSocket(2)).thenReturn(sockets[2]);
        when(device.createRfcommSocket(1)).thenReturn(sockets[3]);

        assertNull(BluetoothSocketConnector.tryInsecureServiceRecordConnect(device, SPP, 0));
        assertNull(BluetoothSocketConnector.tryRfcommServiceRecordConnect(device, SPP, 0));
        assertNull(BluetoothSocketConnector.tryInsecureRfcommConnect(device, 2, 0));
        assertNull(BluetoothSocketConnector.tryRfcommConnect(device, 0));
        // A refused connect gives null rather than an exception, and each attempt closes its own
        // socket.
        for (BluetoothSocket socket : sockets) {
            verify(socket).close();
        }
    }

    @Test
    public void anInterruptedPauseClosesEachSocketUnconnectedAndKeepsTheInterrupt() throws Exception {
        BluetoothDevice device = mock(BluetoothDevice.class);
        BluetoothSocket[] sockets = {
                mock(BluetoothSocket.class), mock(BluetoothSocket.class),
                mock(BluetoothSocket.class), mock(BluetoothSocket.class)};
        when(device.createInsecureRfcommSocketToServiceRecord(SPP)).thenReturn(sockets[0]);
        when(device.createRfcommSocketToServiceRecord(SPP)).thenReturn(sockets[1]);
        when(device.createRfcommSocket(1)).thenReturn(sockets[2]);
        when(device.createInsecureRfcommSocket(1)).thenReturn(sockets[3]);

        // The flag is set before the call, so the pause named in the test ends at once for every
        // attempt. The test expects none of the four sockets to reach connect(), all four to be
        // closed, and null back.
        Thread.currentThread().interrupt();
        BluetoothSocket socket = BluetoothSocketConnector.connectSocket(device);
        // Thread.interrupted() both reads and clears the flag. The check therefore confirms the
        // connector kept the interrupt, and it also stops the flag leaking into later tests on
        // this thread.
        boolean stillInterrupted = Thread.interrupted();

        assertNull(socket);
        assertTrue(stillInterrupted);
        // Every socket being closed shows that the interrupt does not cut the chain short: all
        // four attempts still create their socket.
        for (BluetoothSocket each : sockets) {
            verify(each, never()).connect();
            verify(each).close();
        }
    }
}
