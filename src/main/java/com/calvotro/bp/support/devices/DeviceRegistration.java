/*
 * Stores the chosen device's address and name in a private SharedPreferences file, through a
 * singleton bound to the latest Activity given to getInstance. The address and name persist in
 * that file. The device object and device error are held only in memory on the instance.
 */
package com.calvotro.bp.support.devices;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

public class DeviceRegistration {
    private static final String FILE_NAME = "com.calvotro.bp.tracker.aha.DeviceRegistration";
    private static final String TAG = DeviceRegistration.class.getSimpleName();
    private static final String ADDRESS_KEY = "com.calvotro.bp.tracker.aha.DEVICE_ADDRESS";
    private static final String NAME_KEY = "com.calvotro.bp.tracker.aha.DEVICE_NAME";

    private static final DeviceRegistration instance = new DeviceRegistration();
    private Activity context;

    private ConnectedDevice device;
    private String deviceError;

    private DeviceRegistration() {
    }

    private DeviceRegistration(Activity context) {
        this.context = context;
    }

    /**
     * Rebinds the shared instance to the given activity on each call, so later store and retrieve
     * calls use it.
     */
    public static synchronized DeviceRegistration getInstance(Activity context) {
        instance.setContext(context);
        return instance;
    }

    public Activity getContext() {
        return context;
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    /**
     * Returns null when nothing has been stored under the key.
     */
    public String getAddress() {
        return retrieve(ADDRESS_KEY);
    }

    public void setAddress(String address) {
        store(ADDRESS_KEY, address);
    }

    public String getName() {
        return retrieve(NAME_KEY);
    }

    public void setName(String name) {
        store(NAME_KEY, name);

    }

    public ConnectedDevice getDevice() {
        return device;
    }

    public void setDevice(ConnectedDevice device) {
        this.device = device;

    }

    public String getDeviceError() {
        return deviceError;
    }

    public void setDeviceError(String deviceError) {
        this.deviceError = deviceError;
    }

    /**
     * The file is private, and commit writes synchronously. With no context or application
     * context, nothing is stored and only an error is logged.
     */
    private void store(String key, String value) {
        if (context != null && context.getApplicationContext() != null) {
            SharedPreferences settings = context.getApplicationContext().getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, value);
            editor.commit();
        } else {
            Log.e(TAG, "Unexpected NullPointer ");
        }
    }

    /**
     * Unlike store, it does not check for a missing context, so a context must be set before any
     * getter runs.
     */
    private String retrieve(String key) {
        SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE);
        return sharedPref.getString(key, null);
    }

}
