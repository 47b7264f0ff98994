/*
 * Shows a screen for pairing a blood-pressure monitor over Bluetooth LE. The fragment scans
 * through DeviceCentral and keeps devices whose name contains "651BLE" in a map. It copies that
 * map into the list adapter, dropping stale entries and sorting by proximity, on the first
 * discovery, after a timed delay and on pull-to-refresh. Tapping an entry removes the bonds of
 * earlier matching devices, connects to the chosen monitor, stores its address and name in
 * DeviceRegistration and closes the screen. onCreateView must set up the adapter, the central and
 * the timer handler before onStart and onPause use them. The activity keeps a pairing-request
 * receiver registered only while it is resumed.
 */
package com.calvotro.bp.tracker.aha;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotro.bp.support.devices.AnDBPMonitor;
import com.calvotro.bp.support.devices.BLEDevice;
import com.calvotro.bp.support.devices.BluetoothActivity;
import com.calvotro.bp.support.devices.ConnectedDevice;
import com.calvotro.bp.support.devices.DeviceCentral;
import com.calvotro.bp.support.devices.DeviceCentralDelegate;
import com.calvotro.bp.support.devices.DeviceConnectionHandler;
import com.calvotro.bp.support.devices.DeviceManager;
import com.calvotro.bp.support.devices.DeviceRegistration;
import com.calvotro.bp.support.helpers.Dialogs;
import com.calvotro.bp.support.services.ThemeService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PairActivity extends BluetoothActivity {

    protected static String TAG = PairActivity.class.getSimpleName();

    private BroadcastReceiver pairingReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Pair Tracker");

        // The extra defaults to false when absent, while the fragment's own field starts as true;
        // the fragment built here gets the extra's value.
        boolean resetTrackerOnPair = getIntent().getBooleanExtra("ResetTrackerOnPair", false);

        Log.v(TAG, "starting activity, resetTrackerOnPair = " + resetTrackerOnPair);

        PlaceholderFragment fragment = new PlaceholderFragment();
        fragment.setResetTrackerOnPair(resetTrackerOnPair);

        setContentView(R.layout.activity_pair);


        // The fragment is added only on first creation. On recreation the fragment manager
        // restores its earlier fragment, so the instance built above is left unused.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // register the pairing request broadcast receiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // A new receiver is registered on each resume and unregistered in onPause. Pairing
        // requests are therefore handled only while this screen is in front.
        pairingReceiver = new PairingRequest();
        registerReceiver(pairingReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // unregister the pairing request broadcast receiver
        unregisterReceiver(pairingReceiver);
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        SwipeRefreshLayout swipeContainer;

        public BluetoothActivity getBluetoothActivity() {
            return (BluetoothActivity)getActivity();
        }

        /**
         * Delay before the one timed snapshot that onStart schedules. The runnable does not post
         * itself again, so it fires once for each start.
         */
        private static final int REFRESH_TIME_MS = 5000;
        /**
         * 1000 * 60 * 2 = 120000 ms. A device last seen 150 s ago gives dtMs 150000 and is
         * dropped, while one seen 90 s ago stays.
         */
        private static final long STALE_TIME_MS = 1000l * 60l * 2l;        // remove devices from the list if not seen in this time interval
        private ArrayAdapter<ConnectedDevice> adapter = null;
        /**
         * Keyed by device name, so a later sighting with the same name replaces the earlier
         * object. Entries are only ever added; stale ones are filtered from the adapter, not from
         * this map.
         */
        Map<String, ConnectedDevice> discoveredDevices = new HashMap<>();
        private Dialogs.Progress progress;

        public boolean isResetTrackerOnPair() {
            return resetTrackerOnPair;
        }

        public void setResetTrackerOnPair(boolean resetTrackerOnPair) {
            this.resetTrackerOnPair = resetTrackerOnPair;
        }

        /**
         * The initializer applies whenever the setter is not called, as when the framework
         * rebuilds the fragment through the no-argument constructor.
         */
        private boolean resetTrackerOnPair = true;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_pair, container, false);

            // Disconnect any active devices
            if (DeviceManager.getInstance(getBluetoothActivity()).getActive() != null) {
                DeviceManager.getInstance(getBluetoothActivity()).getActive().disconnect();
            }

            // onStart, onPause and the click listener all use this adapter, the central and the
            // timer handler created in this method.
            adapter = new ArrayAdapter<ConnectedDevice>(getActivity(),
                    android.R.layout.simple_list_item_1);
            ListView view = (ListView)rootView.findViewById(R.id.deviceList);
            view.setAdapter(adapter);
            view.setOnItemClickListener(new DeviceSelectedClickListener());

            // setup pull to refresh
            swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Log.v(TAG, "pull to refresh activated");
                    // The snapshot runs synchronously, so the spinner can be stopped right after
                    // it.
                    takeDiscoveredSnapshot();
                    swipeContainer.setRefreshing(false);
                }
            });
            // Configure the refreshing colors
            swipeContainer.setColorSchemeResources(R.color.heka_secondary_color,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);


            // setup the BLE scanner to look for AnD devices
            central = DeviceCentral.getInstance(getBluetoothActivity());
            // Discovery callbacks may arrive off the UI thread. Matches are filtered by name
            // first, and are dropped once the fragment is detached and getActivity returns null.
            central.setDelegate(new DeviceCentralDelegate() {
                @Override
                public void deviceFound(final ConnectedDevice device, String manufacturerName) {

                    // only include AnD devices
                    if (!device.getName().contains("651BLE"))
                        return;

                    Log.v(TAG, "Device found " + device.getName());
                    Activity activity = getActivity();
                    if (activity == null)
                        return;

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            String name = device.getName();
                            Log.d(TAG, name + " is a AnD device");
                            boolean wasEmpty = discoveredDevices.isEmpty();
                            // The map and the adapter are changed only on the UI thread. Only the
                            // first match rebuilds the list at once; later ones wait for the timer
                            // or a pull-to-refresh.
                            discoveredDevices.put(device.getName(), device);
                            if (wasEmpty)
                                takeDiscoveredSnapshot();
                        }
                    });
                }
            });

            timerHandler = new Handler();

            handleBranding(rootView);

            return rootView;
        }

        /**
         * The adapter is refilled from the whole map. Stale entries are removed before sorting, so
         * only fresh devices are ordered. Scanning is paused while the list is rebuilt and then
         * started again.
         */
        final void takeDiscoveredSnapshot() {
            central.stopScan();
            adapter.clear();
            adapter.addAll(discoveredDevices.values());
            removeStaleDevices(adapter);
            sortByProximity(adapter);
            central.startScan(false);
        }

        private void handleBranding(View rootView) {
            ThemeService theme = ThemeService.getInstance();
            if(!theme.showBrandingFooter())
                rootView.findViewById(R.id.brandingFooter).setVisibility(View.GONE);
            ((ImageView)rootView.findViewById(R.id.braceletView)).setImageResource(theme.getBraceletImage());
            ((TextView)rootView.findViewById(R.id.braceletTitle)).setText(theme.getBraceletTitle());
        }

        @Override
        public void onStart() {
            super.onStart();

            Log.i(TAG, "Pair Activity On Start");

            // The list starts empty on every start until a snapshot runs. If the Bluetooth check
            // fails, neither the scan nor the timer starts.
            adapter.clear();
            timer = new Runnable() {
                @Override
                public void run() {
                    takeDiscoveredSnapshot();
                }
            };

            getBluetoothActivity().checkBluetoothEnabled(new BluetoothActivity.BluetoothActivityDelegate() {
                @Override
                public void complete(Boolean success, BluetoothAdapter adapter) {
                    if(success) {
                        central.startScan(false);
                        timerHandler.postDelayed(timer, REFRESH_TIME_MS);
                    }
                }
            });
        }


        Runnable timer;
        Handler timerHandler;
        DeviceCentral central = null;

        @Override
        public void onPause() {
            Log.v(TAG, "Pause");
            super.onPause();
            stopScan();
        }

        /**
         * The pending timer is removed as well, because its snapshot would otherwise restart
         * scanning after a pause or during pairing.
         */
        private void stopScan() {
            central.stopScan();
            timerHandler.removeCallbacks(timer);
        }

        /**
         * rhs is compared to lhs, so the order is descending: proximities 3 and 7 list the 7
         * device first.
         */
        private void sortByProximity(ArrayAdapter<ConnectedDevice> adapter) {
            adapter.sort(new Comparator<ConnectedDevice>() {
                @Override
                public int compare(ConnectedDevice lhs, ConnectedDevice rhs) {
                    return Integer.valueOf(rhs.getProximity()).compareTo(lhs.getProximity());
                }
            });
        }

        /**
         * Stale items are collected first and removed afterwards, because removing while stepping
         * by index would shift the later items and skip one.
         */
        private void removeStaleDevices(ArrayAdapter<ConnectedDevice> adapter) {
            Date now = new Date();
            long nowTime = now.getTime();
            List<ConnectedDevice> staleDevices = new ArrayList<ConnectedDevice>();
            for(int i = 0; i < adapter.getCount(); i++) {
                ConnectedDevice device = adapter.getItem(i);
                long seenTime = device.getTimeLastSeen().getTime();
                long dtMs = nowTime - seenTime;
                if(dtMs > STALE_TIME_MS)
                    staleDevices.add(device);
            }
            for(ConnectedDevice device : staleDevices)
                adapter.remove(device);
        }

        final private class DeviceSelectedClickListener implements AdapterView.OnItemClickListener  {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ConnectedDevice selectedDevice = adapter.getItem(position);
                Log.i(TAG, "Selected device " + selectedDevice);

                // unpair any previously paired AnD devices
                unpairAll();

                final AnDBPMonitor monitor = new AnDBPMonitor((BLEDevice)selectedDevice);
                // Kept for the registration, which is stored even if the screen closes meanwhile.
                final Activity activity = getActivity();
                // Stopping the scan also cancels the timed snapshot, so nothing restarts scanning
                // while the connection is set up.
                stopScan();

                // run discovery briefly before connecting
                try {
                    // Discovery runs for one second on the calling thread and is then cancelled.
                    // An interruption is ignored and connecting goes ahead.
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    adapter.startDiscovery();
                    Thread.sleep(1000);
                    adapter.cancelDiscovery();
                } catch (InterruptedException e) {}

                // When the monitor is already connected, nothing is paired and no registration is
                // stored here.
                if(!central.isConnected(monitor)) {
                    // The monitor is made the active device before connecting, so DeviceManager
                    // already holds it while pairing runs.
                    DeviceManager.getInstance(getBluetoothActivity()).setActive(monitor);
                    monitor.setPairing();
                    final Dialogs.Progress progress = new Dialogs.Progress().setProgressTitle("Pairing with " + monitor.getName());
                    progress.show(getFragmentManager(), "PAIR_PROGRESS");
                    monitor.connect(new DeviceConnectionHandler() {
                        @Override
                        public void onConnect(ConnectedDevice device) {
                            Log.d(TAG, "Pairing complete");

                            try {
                                // Dismissing can throw once the fragment's state is saved. The
                                // exception is ignored so that the registration is still stored.
                                if(progress != null)
                                    progress.dismiss();
                            } catch(Exception e) {}
                            DeviceRegistration.getInstance(activity).setAddress(device.getAddress());
                            DeviceRegistration.getInstance(activity).setName(device.getName());
                            activity.finish();

                        }
                        @Override
                        public void onFail(int errorCode) {
                            // A closed screen has no dialog to show and nothing to scan for.
                            if (getActivity() == null) {
                                monitor.forget();
                                return;
                            }
                            // Allows state loss so that a stopped screen shows the failure when
                            // the user comes back.
                            progress.dismissAllowingStateLoss();
                            Dialogs.OkDialog d = new Dialogs.OkDialog().setMessage("Pairing Failed", "This BP Monitor is not responding. If it displays an \"Err\" message, reset the BP monitor by re-installing the batteries. Then try again.");
                            getFragmentManager().beginTransaction().add(d, "PAIR_FAIL").commitAllowingStateLoss();
                            monitor.forget();
                            // Scanning restarts but the timer is not posted again, and the map is
                            // no longer empty. Until onStart runs again, the list is rebuilt only
                            // by pull-to-refresh.
                            central.startScan(false);
                        }
                    });
                } else {
                    Log.d(TAG, "Scanned device is already connected");
                    gotoNext();
                }
            }

            private void gotoNext() {
            }
        }


        private void unpairAll() {
            // Bonded devices can report a null name, so the null check comes before matching on
            // "651BLE".
            Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            for(BluetoothDevice device : pairedDevices)
                if(device.getName() != null && device.getName().contains("651BLE"))
                    unpairDevice(device);
        }

        private void unpairDevice(BluetoothDevice device) {
            Log.i(TAG, "Unpair device " + device.getName());
            try {
                // removeBond is a hidden BluetoothDevice method, reached by reflection. A failure
                // is only logged, and the loop and the pairing go on.
                Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }



    }



}
