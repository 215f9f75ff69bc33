package com.braberix.api;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bluetooth card readers under Robolectric: the stand-in reader speaks over the RFCOMM socket's
 * streams, and the adapter's state and bonded devices are set through ShadowBluetoothAdapter.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends EftTestBase {

    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void bondReader() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any listing or connect, as recent Android requires this permission for
        // bonded-device and connect calls.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        final BluetoothDevice bonded = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(bonded).setName("Reader BT");
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
        // Listing runs after the bonded set is in place, so get(0) is the one bonded reader with
        // the name and address set above.
        device = manager.listDevices(ConnectionMethod.BLUETOOTH).get(0);
        device.setSharedSecret(SECRET);
        reader.serveBluetooth(() -> CardReaderStandIn.socketOf(manager.activeConnection));
    }

    private void turnAdapter(boolean on) {
        // Android makes a new RFCOMM socket for each connect; Robolectric keeps one, closed now.
        ShadowBluetoothDevice.reset();
        shadowOf(adapter).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        // Idling the main looper delivers the broadcast now, so the manager's receiver has run
        // before the caller awaits a status.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readerConnectsSellsAndDisconnectsOverRfcomm() throws Exception {
        connect();
        reader.withReceipts = true;
        assertTrue(manager.sendToDevice(device, Frame.Code.SaleRequest, sale("900")));
        final TransactionResult result = (TransactionResult) await("end");
        assertEquals("900", result.getAuthorisedAmount());
        assertTrue(result.getMerchantReceipt().startsWith("MERCHANT COPY"));
        // A log fetch follows a sale with receipts; waiting for it and for idle keeps disconnect
        // from meeting a transaction in progress.
        await("logs");
        idle();
        assertTrue(manager.disconnect(device));
        assertEquals(ConnectionStatus.Disconnected, await("status"));
    }

    @Test
    public void bluetoothOffRefusesEveryCommand() {
        // Set without a broadcast, so the manager has to notice the disabled adapter on each call
        // itself.
        shadowOf(adapter).setEnabled(false);
        assertFalse(manager.connect(device));
        assertFalse(manager.sendToDevice(device, Frame.Code.SaleRequest, sale("1")));
        assertFalse(manager.disconnect(device));
        // With the adapter off, no bonded device is listed even though one is still set on the
        // shadow.
        assertTrue(manager.listDevices(ConnectionMethod.BLUETOOTH).isEmpty());
    }

    @Test
    public void bondedDevicesAreListedAlsoAsynchronously() throws Exception {
        assertEquals("Reader BT", device.getName());
        assertEquals("00:11:22:33:44:55", device.getAddress());
        manager.listDevicesAsync(ConnectionMethod.BLUETOOTH);
        final List<Device> devices = (List<Device>) await("devices");
        // The device from the async listing has the same id as the one listed synchronously in
        // setup.
        assertEquals(device.getId(), devices.get(0).getId());
    }

    @Test
    public void hardwareMonitorClosesAndReconnectsUntilStopped() throws Exception {
        connect();
        manager.startHardwareMonitor();
        // Turning the adapter off closes the link; turning it on again reconnects through
        // Initializing to Connected with no call from the test.
        turnAdapter(false);
        assertEquals(ConnectionStatus.Disconnected, await("status"));
        turnAdapter(true);
        assertEquals(ConnectionStatus.Initializing, await("status"));
        assertEquals(ConnectionStatus.Connected, await("status"));

        manager.stopHardwareMonitor();
        // Once the monitor is stopped, adapter changes bring no status event within 500 ms.
        turnAdapter(false);
        assertTrue(none("status", 500));
    }
}
