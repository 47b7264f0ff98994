/*
 * Runs BPMeasureActivity under Robolectric against a BPMonitorStub at ADDRESS, registering the
 * monitor through DeviceRegistration before the activity starts. A reading taken after the minimum
 * wait is expected to open BPResultActivity with the values as extras. An early reading or a NaN
 * reading is expected to open nothing. A missing registration, an unknown address or refused
 * Bluetooth is expected to show a warning or an error dialog. Time moves only through the shadow
 * main looper, so every wait is an idleFor.
 */
package com.calvotro.bp.tracker.aha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import com.calvotro.bp.stubs.BPMonitorStub;
import com.calvotro.bp.support.devices.DeviceRegistration;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Taking a reading from the registered monitor, and what shows when that cannot be done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.calvotro.bp.tracker.aha") // its clock is then Robolectric's
public class BPMeasureActivityTest {
    private static final String ADDRESS = "00:09:1F:65:10:01";
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private BPMonitorStub monitor;
    private ActivityController<BPMeasureActivity> controller;

    @Before
    public void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        monitor = new BPMonitorStub(ADDRESS, "A&D_UA-651BLE", -50);
    }

    /**
     * Writes the registration between create and start, so it is in place before the activity is
     * started; a null address leaves nothing registered.
     */
    private BPMeasureActivity measureWith(String address) {
        controller = Robolectric.buildActivity(BPMeasureActivity.class).create();
        if (address != null) {
            DeviceRegistration.getInstance(controller.get()).setAddress(address);
            DeviceRegistration.getInstance(controller.get()).setName("A&D_UA-651BLE");
        }
        controller.start().resume();
        looper.idle();
        return controller.get();
    }

    @Test
    public void readingOpensResultAfterMinimumTime() {
        BPMeasureActivity activity = measureWith(ADDRESS);
        // Eleven seconds passes the minimum wait; the next test shows that a reading sent at once
        // is dropped.
        looper.idleFor(Duration.ofSeconds(11));
        monitor.measure(128, 82, 71);
        // One more second lets the reading reach the activity and the result screen be started.
        looper.idleFor(Duration.ofSeconds(1));

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The result screen is expected under request code 123, with systolic, diastolic and
        // heartrate as int extras.
        assertEquals(123, started.requestCode);
        assertEquals(BPResultActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(128, started.intent.getIntExtra("systolic", 0));
        assertEquals(82, started.intent.getIntExtra("diastolic", 0));
        assertEquals(71, started.intent.getIntExtra("heartrate", 0));
    }

    @Test
    public void earlyReadingIsDroppedAndErrorReadingShowsReadError() {
        BPMeasureActivity activity = measureWith(ADDRESS);
        // Sent right after connecting, before the minimum wait.
        monitor.measure(128, 82, 71);
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        looper.idleFor(Duration.ofSeconds(11));
        // NaN in both pressures is expected to show the Read Error dialog instead of a result.
        monitor.measure(BPMonitorStub.NAN, BPMonitorStub.NAN, 0);
        looper.idle();
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MEASUREMENT_ERROR");
        assertEquals("Read Error", ((TextView) error.getDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void noRegisteredMonitorShowsWarning() {
        BPMeasureActivity activity = measureWith(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_monitor).getVisibility());
    }

    @Test
    public void badAddressOrBluetoothRefusedShowsError() {
        // A lookup of an address that matches no device is expected to end in this dialog text.
        assertEquals("Unknown address: nowhere", errorText(measureWith("nowhere")));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BPMeasureActivity activity = measureWith(ADDRESS);
        // With Bluetooth off, the activity is expected to ask the user to enable it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        looper.idle();
        assertEquals("Bluetooth is not enabled", errorText(activity));
    }

    @Test
    public void leavingDuringLookupConnectsNothingUntilBack() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BPMeasureActivity activity = measureWith(ADDRESS);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Leaves while the enable request is still open; Bluetooth then comes on and the user
        // agrees.
        controller.pause().stop();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        looper.idleFor(Duration.ofSeconds(11));
        monitor.measure(128, 82, 71);
        looper.idleFor(Duration.ofSeconds(1));
        // A stopped activity is expected to connect nothing, so this reading starts no result
        // screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        // After returning, the same eleven-second wait and reading are expected to open the result
        // screen.
        controller.start().resume();
        looper.idleFor(Duration.ofSeconds(11));
        monitor.measure(128, 82, 71);
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals(BPResultActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * Message text of the first DialogFragment found, or null when none is showing.
     */
    private static String errorText(BPMeasureActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                TextView message = ((DialogFragment) fragment).getDialog().findViewById(android.R.id.message);
                return message.getText().toString();
            }
        }
        return null;
    }
}
