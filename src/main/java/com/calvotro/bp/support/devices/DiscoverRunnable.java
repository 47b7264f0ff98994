/*
 * Runnable that DeviceManager.discoverActive posts to the UI thread. When run it only logs and
 * calls noDevicePaired, so no scan takes place. Its deviceManager field is how the timeout and
 * paired-device helpers reach the manager's shared state.
 */
package com.calvotro.bp.support.devices;

import android.util.Log;

class DiscoverRunnable implements Runnable {
    final DeviceManager deviceManager;
    final DeviceManager.DiscoverCallback callback;

    DiscoverRunnable(DeviceManager deviceManager, DeviceManager.DiscoverCallback callback) {
        this.deviceManager = deviceManager;
        this.callback = callback;
    }

    @Override
    public void run() {
        Log.v(DeviceManager.TAG, "discover: no device paired");
        callback.noDevicePaired();
    }
}
