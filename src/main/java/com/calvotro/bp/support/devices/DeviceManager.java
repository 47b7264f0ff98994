/*
 * Keeps one active device and brings it to a connected state for callers through connectIfNeeded.
 * With no active device it runs discovery, which here is a DiscoverRunnable posted to the UI
 * thread that reports no paired device. With an active device it checks the connection through
 * DeviceCentral and otherwise starts a connect on the UI thread. The active device, dialogs and
 * handlers are package fields that the discovery helper classes read and change, and deviceFound
 * lets a DeviceCentral lookup set the active device.
 */
package com.calvotro.bp.support.devices;

import android.os.Handler;
import android.util.Log;

import com.calvotro.bp.support.helpers.Dialogs;

public class DeviceManager implements DeviceCentralDelegate {
    static final String TAG = DeviceManager.class.getSimpleName();
    private static DeviceManager ourInstance = new DeviceManager();

    public static final int DISCOVER_TIMEOUT_MILLIS = 20 * 1000;
    public static final int CONNECT_TIMEOUT_MILLIS = 10 * 1000;
    public static final int CONNECT_VERIFY_DELAY_MILLIS = 4 * 1000;

    public static final int DELAY_MILLIS = 4 * 1000;
    /**
     * The device that connect attempts target. It is set by setActive, deviceFound, and
     * PairedDeviceDelegate on a name match.
     */
    ConnectedDevice active = null;
    /**
     * Shared with the discovery helper classes, which check and dismiss these dialogs.
     */
    Dialogs.StepSyncDialog dialog = new Dialogs.StepSyncDialog();
    Dialogs.Progress progress = new Dialogs.Progress();

    /**
     * Read by PairedDeviceDelegate to cancel discoverRunner and by DiscoverTimeoutRunnable to post
     * a dismissal; neither field is assigned in this class.
     */
    Handler discoverHandler;
    Runnable discoverRunner;

    /**
     * Only read in onConnect, which removes a pending connectRunner when a handler exists.
     */
    private Handler connectHandler;
    private Runnable connectRunner;

    private BluetoothActivity context;

    /**
     * Each call swaps in the given context, which later UI posts and DeviceCentral lookups use.
     */
    public static synchronized DeviceManager getInstance(BluetoothActivity context) {
        ourInstance.setContext(context);
        return ourInstance;
    }

    public void setActive(ConnectedDevice active) {
        this.active = active;
    }

    public void setContext(BluetoothActivity context) {
        this.context = context;
    }

    public ConnectedDevice getActive() {
        return active;
    }

    private DeviceManager() {
    }

    final DeviceCentral getCentral() {
        return DeviceCentral.getInstance(context);
    }


    /**
     * The scan is stopped first so it does not run during the connect. Without an active device,
     * discovery maps to connectFail(true) when nothing is paired, connectFail(false) when
     * discovery fails, or a connect attempt on success.
     */
    public void connectIfNeeded(final ConnectCallback callback) {
        Log.v(TAG, "connect if needed");
        getCentral().stopScan();
        if (active == null) {
            Log.v(TAG, "active is null, calling discoverActive");
            discoverActive(new DiscoverCallback() {
                @Override
                public void discoverSuccess(ConnectedDevice device) {
                    Log.v(TAG, "active discovered, attempting connect to " + device.getName());
                    attemptToConnectToActive(callback);
                }

                @Override
                public void discoverFail(ConnectedDevice device) {
                    Log.v(TAG, "active not rediscovered");
                    callback.connectFail(false);
                }

                @Override
                public void noDevicePaired() {
                    callback.connectFail(true);
                }
            });
        } else {
            Log.v(TAG, "active is present, calling attemptToConnectToActive");
            attemptToConnectToActive(callback);
        }
    }

    private void attemptToConnectToActive(final ConnectCallback callback) {
        Log.v(TAG, "attempt to connect to active");
        // An already connected device succeeds at once on the caller's thread. Otherwise the
        // connect and its callbacks are set up on the UI thread.
        if (getCentral().isConnected(active)) {
            callback.connectSuccess(active);
        } else {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // These locals shadow the fields, so onConnect checks and dismisses only these
                    // new dialogs, not the shared ones.
                    final Dialogs.StepSyncDialog dialog = new Dialogs.StepSyncDialog();
                    final Dialogs.Progress progress = new Dialogs.Progress();
                    dialog.delegate = new Dialogs.DialogDelegate() {
                        @Override
                        public void onOk() {

                        }

                        @Override
                        public void onCancel() {
                            Log.v(TAG, "connect canceled");
                            active.disconnect();
                            callback.connectFail(false);
                        }
                    };

                    Log.v(TAG, "active is not connected yet, initiating connect");
                    active.connect(new DeviceConnectionHandler() {
                        @Override
                        public void onConnect(ConnectedDevice device) {
                            Log.i(TAG, "connect success");
                            if (connectHandler != null) {
                                connectHandler.removeCallbacks(connectRunner);
                            }
                            if (dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                                dialog.dismiss();
                            }
                            if (progress.getDialog() != null && progress.getDialog().isShowing()) {
                                progress.dismiss();
                            }
                            callback.connectSuccess(device);
                        }

                        @Override
                        public void onFail(int errNo) {
                            callback.connectFail(false);
                        }
                    });
                }
            });
        }
    }

    private void discoverActive(final DiscoverCallback callback) {
        Log.v(TAG, "discover paired device and make it active");
        context.runOnUiThread(new DiscoverRunnable(this, callback));
    }

    @Override
    public void deviceFound(ConnectedDevice device, String errorDetails) {
        // A failed lookup brings no device; the active one stays.
        if (device == null) {
            Log.e(TAG, "device lookup failed: " + errorDetails);
            return;
        }
        Log.v(TAG, "deviceFound called " + device.getName());
        active = device;
    }

    public interface ConnectCallback {
        void connectSuccess(ConnectedDevice device);

        /**
         * True means no device is paired; false means one exists but discovery or connecting
         * failed.
         */
        void connectFail(boolean noPairedDevice);
    }

    public interface DiscoverCallback {
        void discoverSuccess(ConnectedDevice device);

        void discoverFail(ConnectedDevice device);

        void noDevicePaired();
    }
}
