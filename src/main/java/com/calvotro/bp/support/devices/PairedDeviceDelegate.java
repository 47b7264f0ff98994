/*
 * Receives scan results during discovery and accepts the first whose name equals the paired
 * device's name. On a match it cancels the pending discovery timeout, stops scanning and makes the
 * found device the manager's active device. It then closes any showing dialogs and reports
 * discoverSuccess. Results with another name are ignored.
 */
package com.calvotro.bp.support.devices;

import android.util.Log;

import com.calvotro.bp.support.model.Device;

class PairedDeviceDelegate implements DeviceCentralDelegate {
    final DiscoverRunnable discoverRunnable;
    final Device paired;
    final DeviceManager.DiscoverCallback callback;

    PairedDeviceDelegate(DiscoverRunnable discoverRunnable, Device paired, DeviceManager.DiscoverCallback callback) {
        this.discoverRunnable = discoverRunnable;
        this.paired = paired;
        this.callback = callback;
    }

    @Override
    public void deviceFound(ConnectedDevice newDevice, String errorDetail) {
        // A missing paired record, a null device or an unnamed device reports discoverFail(null)
        // at once, with the error detail only logged.
        if (paired == null || newDevice == null || newDevice.getName() == null) {
            Log.wtf(DeviceManager.TAG, "invalid device found: " + errorDetail);
            callback.discoverFail(null);
        } else {
            Log.v(DeviceManager.TAG, "device found = " + newDevice.getName() + " paired = " + paired.getName());
            // Matching is by exact, case-sensitive name; addresses are not compared, so any
            // advertiser with that name is accepted.
            if (newDevice.getName().equals(paired.getName())) {
                Log.v(DeviceManager.TAG, "discover success");
                if (discoverRunnable.deviceManager.discoverHandler != null) {
                    // Removing discoverRunner keeps a timeout from firing after this success and
                    // also reporting a failure.
                    discoverRunnable.deviceManager.discoverHandler.removeCallbacks(discoverRunnable.deviceManager.discoverRunner);
                }
                discoverRunnable.deviceManager.getCentral().stopScan();
                discoverRunnable.deviceManager.active = newDevice;
                if (discoverRunnable.deviceManager.dialog.getDialog() != null && discoverRunnable.deviceManager.dialog.getDialog().isShowing()) {
                    discoverRunnable.deviceManager.dialog.getDialog().dismiss();
                }

                if (discoverRunnable.deviceManager.progress.getDialog() != null && discoverRunnable.deviceManager.progress.getDialog().isShowing()) {
                    Log.v(DeviceManager.TAG, "removing progress dialog");
                    if (discoverRunnable.deviceManager.progress.getDialog() != null) {
                        discoverRunnable.deviceManager.progress.getDialog().dismiss();
                    }
                } else {
                    Log.v(DeviceManager.TAG, "dialog is not valid " + discoverRunnable.deviceManager.progress.getDialog());
                }
                // The callback receives the device just stored in active, the same object as
                // newDevice.
                callback.discoverSuccess(discoverRunnable.deviceManager.active);
            }
        }
    }
}
