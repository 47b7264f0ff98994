/*
 * Checks DeviceManager.connectIfNeeded with no active device and with an active BLEDevice on a
 * stub monitor. It then checks that a failed DeviceCentral address lookup leaves the active device
 * alone. Outcomes are collected in call order, so each step checks its own index.
 */
package com.calvotro.bp.support.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import com.calvotro.bp.stubs.BPMonitorStub;
import com.calvotro.bp.tracker.aha.BPMeasureActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private final List<Object> outcomes = new ArrayList<>();
    /**
     * Records the device on success and the noPairedDevice flag on failure.
     */
    private final DeviceManager.ConnectCallback callback = new DeviceManager.ConnectCallback() {
        @Override
        public void connectSuccess(ConnectedDevice device) {
            outcomes.add(device);
        }

        @Override
        public void connectFail(boolean noPairedDevice) {
            outcomes.add(noPairedDevice);
        }
    };

    @Test
    public void connectIfNeededConnectsActiveOrReportsNonePaired() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BPMeasureActivity activity = Robolectric.setupActivity(BPMeasureActivity.class);
        DeviceManager manager = DeviceManager.getInstance(activity);

        manager.setActive(null);
        manager.connectIfNeeded(callback);
        // Runs the callbacks posted to the main thread before the outcome is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // With no active device, the connect is expected to fail with noPairedDevice true.
        assertEquals(true, outcomes.get(0));

        BPMonitorStub monitor = new BPMonitorStub("00:09:1F:65:10:01", "A&D_UA-651BLE", -50);
        BLEDevice device = new BLEDevice("A&D_UA-651BLE", monitor.device, activity);
        manager.setActive(device);
        manager.connectIfNeeded(callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(device, outcomes.get(1));
        // The stub is expected to accept the GATT connection, so the device reports itself
        // connected.
        assertEquals(true, device.isConnected());

        // a failed lookup leaves the active device as it was
        DeviceCentral.getInstance(activity).setDelegate(manager);
        DeviceCentral.getInstance(activity).getDeviceByAddress("A&D_UA-651BLE", "nowhere");
        assertSame(device, manager.getActive());
    }
}
