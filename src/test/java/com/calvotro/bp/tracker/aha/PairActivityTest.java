/*
 * Drives PairActivity under Robolectric with BPMonitorStub advertisers. The scan starts on setup,
 * and what it finds is filtered and sorted into the device list. Tapping an entry pairs that
 * monitor, registers it and closes the screen. Other tests cover a failed pairing, closing
 * mid-pairing and a failure while the screen is away. Scanning runs off the UI thread, so the
 * tests poll with waitFor instead of only idling the looper.
 */
package com.calvotro.bp.tracker.aha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;
import com.calvotro.bp.stubs.BPMonitorStub;
import com.calvotro.bp.support.devices.DeviceRegistration;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

/**
 * Scanning for monitors, listing them and pairing the one tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class PairActivityTest {
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    /**
     * The shadow adapter, through which the tests read the registered LE scan callbacks and set
     * the bonded devices.
     */
    private ShadowBluetoothAdapter adapter;
    private ActivityController<PairActivity> controller;
    private PairActivity activity;
    private ListView list;

    @Before
    public void bluetoothOn() {
        adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
    }

    /** The scan runs on a background thread, and what it finds comes back to the UI thread. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, idling the main looper each round so
        // that posted results land; the final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            looper.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private PairActivity.PlaceholderFragment startScanning() throws InterruptedException {
        // setup takes the activity through create, start and resume; the scan counts as started
        // once an LE scan callback is registered.
        controller = Robolectric.buildActivity(PairActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.deviceList);
        waitFor(() -> !adapter.getLeScanCallbacks().isEmpty());
        return (PairActivity.PlaceholderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void listsStrongMonitorsNearestFirst() throws InterruptedException {
        PairActivity.PlaceholderFragment fragment = startScanning();
        // Of these four, only the two 651BLE monitors at -70 and -50 are expected to be kept; the
        // other model name and the one at -80 are not.
        new BPMonitorStub("00:09:1F:00:00:01", "A&D_UA-767PBT", -40).advertise();
        new BPMonitorStub("00:09:1F:00:00:02", "A&D_UA-651BLE_weak", -80).advertise();
        new BPMonitorStub("00:09:1F:00:00:03", "A&D_UA-651BLE_far", -70).advertise();
        new BPMonitorStub("00:09:1F:00:00:04", "A&D_UA-651BLE_near", -50).advertise();
        waitFor(() -> fragment.discoveredDevices.size() == 2);
        // Only one is listed at first; the list is expected to catch up after five more seconds.
        assertEquals(1, list.getCount());

        looper.idleFor(Duration.ofSeconds(5));
        assertEquals(2, list.getCount());
        // -50 is above -70, and a higher proximity is nearer, so near comes first.
        assertEquals("A&D_UA-651BLE_near", list.getItemAtPosition(0).toString());
        assertEquals("A&D_UA-651BLE_far", list.getItemAtPosition(1).toString());
    }

    private BPMonitorStub tapMonitor() throws InterruptedException {
        BPMonitorStub monitor = new BPMonitorStub("00:09:1F:65:10:01", "A&D_UA-651BLE", -50);
        startScanning();
        monitor.advertise();
        waitFor(() -> list.getCount() == 1);
        waitFor(() -> !adapter.getLeScanCallbacks().isEmpty()); // the scan that the listing restarted
        return monitor;
    }

    @Test
    public void pairingStoresMonitorAndCloses() throws InterruptedException {
        // An older 651BLE bond at another address, which pairing the new monitor is expected to
        // remove.
        BluetoothDevice old = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:09:1F:65:10:99");
        shadowOf(old).setName("A&D_UA-651BLE");
        shadowOf(old).setCreatedBond(true);
        adapter.setBondedDevices(Collections.singleton(old));
        BPMonitorStub monitor = tapMonitor();

        list.performItemClick(null, 0, 0);
        assertFalse("the old bond is removed", old.createBond());
        looper.idle();

        // The pairing request was answered for this device, and the monitor got its clock write,
        // which AnDBPMonitor sends while pairing.
        assertTrue(shadowOf(monitor.device).getPairingConfirmation());
        assertNotNull(monitor.clock);
        DeviceRegistration registration = DeviceRegistration.getInstance(activity);
        assertEquals("00:09:1F:65:10:01", registration.getAddress());
        assertEquals("A&D_UA-651BLE", registration.getName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedPairingSaysSoAndScansAgain() throws InterruptedException {
        BPMonitorStub monitor = tapMonitor();
        // With the stub's on flag cleared, the connection is expected to fail.
        monitor.on = false;

        list.performItemClick(null, 0, 0);
        // Tapping is expected to stop the scan at once.
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
        looper.idle();

        DialogFragment failed = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PAIR_FAIL");
        assertEquals("Pairing Failed", ((TextView) failed.getDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        assertFalse(activity.isFinishing());
        waitFor(() -> !adapter.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void closingOnceMonitorAgreedStillRegistersIt() throws InterruptedException {
        BPMonitorStub monitor = tapMonitor();
        list.performItemClick(null, 0, 0);
        // Runs tasks one at a time, at most 100, until the pairing request is answered, then
        // destroys the screen.
        for (int i = 0; i < 100 && shadowOf(monitor.device).getPairingConfirmation() == null; i++) {
            looper.runOneTask(); // up to the pairing request's answer, before the clock write is confirmed
        }
        controller.pause().stop().destroy();
        looper.idle();
        // The monitor is still expected to be registered.
        assertEquals("00:09:1F:65:10:01", DeviceRegistration.getInstance(activity).getAddress());
    }

    @Test
    public void pairingFailedWhileAwayShowsOnReturnAndCrashesNothingOnceClosed() throws InterruptedException {
        tapMonitor();
        list.performItemClick(null, 0, 0);
        controller.pause().stop(); // the pairing request then goes unanswered
        looper.idle();
        controller.start().resume();
        // The failure that came while the screen was stopped is expected to show its dialog once
        // the screen is back.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PAIR_FAIL"));

        looper.idleFor(Duration.ofSeconds(5)); // the list, cleared on return, fills again
        list.performItemClick(null, 0, 0);
        controller.pause().stop().destroy();
        looper.idle();
        // After destroy, no scan callback is expected to be left registered.
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }
}
