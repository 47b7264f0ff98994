/*
 * Ends a discovery that ran out of time by stopping the DeviceCentral scan and reporting
 * discoverFail with no device. If the manager's progress dialog is showing, it first changes the
 * message to say the device was not found. It then posts a TimeoutDismissRunnable on
 * discoverHandler to close the dialog DELAY_MILLIS, 4 seconds, later.
 */
package com.calvotro.bp.support.devices;

import android.app.ProgressDialog;
import android.util.Log;

class DiscoverTimeoutRunnable implements Runnable {
    final DiscoverRunnable discoverRunnable;
    final String deviceName;
    final DeviceManager.DiscoverCallback callback;

    DiscoverTimeoutRunnable(DiscoverRunnable discoverRunnable, String deviceName, DeviceManager.DiscoverCallback callback) {
        this.discoverRunnable = discoverRunnable;
        this.deviceName = deviceName;
        this.callback = callback;
    }

    @Override
    public void run() {
        Log.v(DeviceManager.TAG, "discover paired device timed out");
        discoverRunnable.deviceManager.getCentral().stopScan();
        // The cast expects the progress helper to hold a ProgressDialog. The dismissal is only
        // scheduled while the dialog shows, and it needs discoverHandler to be set by then.
        if (discoverRunnable.deviceManager.progress.getDialog() != null && discoverRunnable.deviceManager.progress.getDialog().isShowing()) {
            ((ProgressDialog) discoverRunnable.deviceManager.progress.getDialog()).setMessage(deviceName + " not found !");
            discoverRunnable.deviceManager.discoverHandler.postDelayed(new TimeoutDismissRunnable(this), DeviceManager.DELAY_MILLIS);
        }
        callback.discoverFail(null);
    }
}
