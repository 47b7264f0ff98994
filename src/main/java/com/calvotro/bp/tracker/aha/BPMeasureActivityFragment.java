package com.calvotro.bp.tracker.aha;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calvotro.bp.support.devices.AnDBPMonitor;
import com.calvotro.bp.support.devices.BLEDevice;
import com.calvotro.bp.support.devices.BluetoothActivity;
import com.calvotro.bp.support.devices.ConnectedDevice;
import com.calvotro.bp.support.devices.DeviceCentral;
import com.calvotro.bp.support.devices.DeviceConnectionHandler;
import com.calvotro.bp.support.devices.DeviceRegistration;
import com.calvotro.bp.support.helpers.Dialogs;
import com.calvotro.bp.support.services.BPMeasureService;

import java.util.Random;

/**
 * Fragment that connects to the registered BP monitor and waits for a measurement.
 */
public class BPMeasureActivityFragment extends Fragment {
	private final static String TAG = BPMeasureActivityFragment.class.getSimpleName();

	// Configuration values
	private static final int ERROR_VALUE = 0x7ff;
	/**
	 * A sample is accepted only if it arrives more than this long after the session start set in
	 * onStart. Earlier samples restart the wait.
	 */
	private static final long MINIMUM_MEASUREMENT_DELTA = 10 * 1000; // 10 seconds
	/**
	 * An accepted sample opens the result screen after this delay. A newer sample arriving within
	 * it cancels that and takes its place.
	 */
	private static final int WAIT_DELAY = 500; // .5 seconds

	// Measurement session
	private long sessionStartTime = System.currentTimeMillis();
	// A lookup that ends while the screen is stopped connects nothing; onStart looks up again.
	private boolean stopped;

	// Result transfer
	private Handler processingHandler = new Handler(Looper.getMainLooper());

	// Holds a reference to our activity
	private BluetoothActivity activity;
	Dialogs.ErrorDialog dialog;

	// These are the UI controls we are updating
	private TextView noMonitorWarning;

	// This is the current monitor session
	private AnDBPMonitor monitor;

	// This is the latest sample
	private Sample latestSample;

	// Timed event to return result (passed to processingHandler above)
	private Runnable returnResult = new Runnable() {
		@Override
		public void run() {
			// Does nothing until the fragment has been attached to a host activity.
			if (activity == null) {
				return;
			}

			// Disconnect from previous monitor
			monitor.forget();

			// Show the result screen
			Intent intent = new Intent(activity, BPResultActivity.class);
			// These keys must match the ones BPResultActivity reads.
			intent.putExtra("systolic", latestSample.systolic);
			intent.putExtra("diastolic", latestSample.diastolic);
			intent.putExtra("heartrate", latestSample.heartrate);

			// Started through the activity, so its onActivityResult gets HekaPlugin.REQUEST_CODE,
			// not this fragment's.
			activity.startActivityForResult(intent, HekaPlugin.REQUEST_CODE);
		}
	};

	public BPMeasureActivityFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View view = inflater.inflate(R.layout.fragment_bpmeasure, container, false);
		// This one will sometimes be visible as we try and figure out if the monitor is connected
		this.noMonitorWarning = (TextView) view.findViewById(R.id.no_monitor);

		// This button is only here to help us retrieve a result without the hardware support
		final Button simulateMeasurement = (Button) view.findViewById(R.id.simulate_measurement);
		simulateMeasurement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, BPResultActivity.class);
				Random random = new Random();
				intent.putExtra("systolic", 80 + random.nextInt(120)); // 80-199
				intent.putExtra("diastolic", 60 + random.nextInt(60)); // 60-119
				intent.putExtra("heartrate", 60 + random.nextInt(60)); // 60-119

				activity.startActivityForResult(intent, HekaPlugin.REQUEST_CODE);
			}
		});

		final Button manual = (Button) view.findViewById(R.id.manual);
		manual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				Intent data = new Intent();
				// Use manual entry
				Log.v(TAG, "Requesting manual input");
				// Tells the caller to use manual entry instead of a reading. The activity closes
				// with RESULT_OK.
				data.putExtra("manual", true);
				activity.setResult(Activity.RESULT_OK, data);
				activity.finish();
			}
		});

		// Keeps the screen awake while waiting for the cuff reading.
		view.setKeepScreenOn(true);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.v(TAG, "onStart");
		// Resets the session on every start, so the minimum delta counts from when the screen
		// became visible.
		sessionStartTime = System.currentTimeMillis();
		stopped = false;
		// Now check if the sensor is connected
		if (activity == null) {
			Log.v(TAG, "Activity is null");
			return;
		}
		// The warning covers only the case where no monitor is registered. A failed lookup shows
		// an error dialog instead.
		if (!waitForSample()) {
			noMonitorWarning.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		Log.v(TAG, "Attaching to activity");
		// The host must be a BluetoothActivity, or this cast throws.
		this.activity = (BluetoothActivity) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		Log.v(TAG, "Detaching from activity");
	}

	@Override
	public void onStop() {
		super.onStop();

		Log.v(TAG, "Stopping");
		stopped = true;
		// A result still waiting is dropped with the monitor.
		processingHandler.removeCallbacks(returnResult);
		// The monitor stays null until a lookup has found a device.
		if (monitor != null) {
			monitor.disconnect();
			monitor.forget();
		}
	}

	/**
	 * Wait for a BLEDevice-like object. Basically sets things up for it to retrieve one, registers ourselves for
	 * retrieval.
	 *
	 * @return true if a monitor has been registered, false otherwise.
	 */
	private boolean waitForSample() {
		// Ensure activity is attached
		if (activity == null) {
			return false;
		}

		DeviceCentral central = DeviceCentral.getInstance(activity);
		// Handle Bluetooth state change, for now just crash if the Bluetooth stack doesn't come-up
		final DeviceRegistration registration = DeviceRegistration.getInstance(activity);
		BPMeasureService bpMeasureService = new BPMeasureService(central, registration);
		return bpMeasureService.connectToRegisteredMonitor(new Runnable() {
			@Override
			public void run() {
				if (stopped) {
					return;
				}
				if (registration.getDevice() == null) {
					// If connection failed, display the error.
					Dialogs.ErrorDialog dialog = new Dialogs.ErrorDialog();
					dialog.setErrorMessage("BP monitor connectivity", registration.getDeviceError(), true);

					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.add(dialog, null);
					// Allows state loss because the lookup callback can arrive after the activity
					// has saved its state.
					transaction.commitAllowingStateLoss();
					return;
				}

				// Handle signals
				monitor = new AnDBPMonitor((BLEDevice) registration.getDevice());
				monitor.setDelegate(new AnDBPMonitor.AndMonitorDelegate() {
					@Override
					public void onBPSampleReceive(int systolic, int diastolic, int heartrate) {
						Sample sample = new Sample(systolic, diastolic, heartrate);
						processSample(sample);
					}
				});
				monitor.connect(new DeviceConnectionHandler() {
					@Override
					public void onConnect(ConnectedDevice device) {
						Log.v(TAG, "Connected to monitor");
						// Reading is requested only after the connection is up.
						monitor.readMeasurement();
					}

					@Override
					public void onFail(int error) {
						Log.e(TAG, "Connection to monitor failed, error: " + error);
						// Each failure drops the monitor and starts a new lookup, with no limit on
						// attempts.
						monitor.forget();
						// Wait for a device to be discovered
						waitForSample();
					}
				});
			}
		});
	}

	private void processSample(Sample latestSample) {
		// A systolic value equal to ERROR_VALUE marks a failed reading. It is reported, the stored
		// sample is left unchanged, and the wait restarts.
		if (latestSample.systolic == ERROR_VALUE) {
			new Dialogs.OkDialog()
					.setMessage("Read Error", "The monitor could not register a valid BP measurement. Try again.")
					.show(getFragmentManager(), "MEASUREMENT_ERROR");
			monitor.forget();
			waitForSample();
			return;
		}
		// Assume the latest sample is the best and just return it
		this.latestSample = latestSample;

		// Example: a sample at 12000 ms is above 10000, so the result is posted 500 ms later. A
		// sample at 8000 ms is dropped and the wait restarts.
		long msSinceSessionStart = System.currentTimeMillis() - sessionStartTime;
		// Cancel any previous timer being set
		processingHandler.removeCallbacks(returnResult);
		if (msSinceSessionStart > MINIMUM_MEASUREMENT_DELTA) {
			// If the sample hasn't changed for a while, forward it to the result screen
			processingHandler.postDelayed(returnResult, WAIT_DELAY);
		} else {
			// This must have been a change due to some spurious sample, or measurement while the cuff was deflating, start over
			monitor.forget();
			waitForSample();
		}
	}

	// Simple class to hold the readings for convenience
	private static class Sample {
		Sample(int sys, int dia, int pulse) {
			systolic = sys;
			diastolic = dia;
			heartrate = pulse;
		}
		public int systolic;
		public int diastolic;
		public int heartrate;
	}
}
