/*
 * Wraps a BluetoothDevice as a ConnectedDevice and drives one GATT client through connect, service
 * discovery and report. connect keeps the handler and opens or reopens btGatt. GattCallback then
 * marks the device connected and starts discovery, or reports a failure. A finished discovery goes
 * to report, which posts onConnect or onFail to the UI thread. Subclasses such as AnDBPMonitor
 * return their own GattCallback from newCallback to add steps before report.
 */
package com.calvotro.bp.support.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

/**
 * A Bluetooth LE device reached through a GATT client. The connection handler hears on the UI
 * thread.
 */
public class BLEDevice extends ConnectedDevice {
    /**
     * Null until the first connect; disconnect keeps it, so the next connect reuses the same
     * client and its first callback.
     */
    public BluetoothGatt btGatt;
    public int rssi;
    private final BluetoothDevice device;
    protected final BluetoothActivity context;
    /**
     * Cleared by disconnect, so later GATT events report to no one.
     */
    private DeviceConnectionHandler handler;
    private boolean connected;

    public BLEDevice(String name, BluetoothDevice device, BluetoothActivity context) {
        super(name);
        this.device = device;
        this.context = context;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    @Override
    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public int getProximity() {
        return rssi;
    }

    /**
     * Opens the GATT connection, or reopens the one kept, and reports once the services are found.
     */
    @Override
    public void connect(DeviceConnectionHandler handler) {
        this.handler = handler;
        if (btGatt == null) {
            btGatt = device.connectGatt(context, false, newCallback());
        } else {
            btGatt.connect();
        }
    }

    /**
     * A disconnect asked for is no failure, so the handler is dropped first.
     */
    @Override
    public void disconnect() {
        // Must come before btGatt.disconnect: the state change that follows goes to reportFail,
        // which then finds no handler.
        handler = null;
        connected = false;
        if (btGatt != null) {
            btGatt.disconnect();
        }
    }

    protected BluetoothGattCallback newCallback() {
        return new GattCallback();
    }

    /**
     * GATT_SUCCESS reports the connection, any other status a failure.
     */
    protected void report(int status) {
        // Read once here, so a runnable already posted still reaches the handler even if
        // disconnect clears the field before it runs.
        final DeviceConnectionHandler handler = this.handler;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            reportFail(status);
        } else if (handler != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler.onConnect(BLEDevice.this);
                }
            });
        }
    }

    protected void reportFail(final int status) {
        final DeviceConnectionHandler handler = this.handler;
        if (handler != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler.onFail(status);
                }
            });
        }
    }

    protected class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any other combination, a disconnect with GATT_SUCCESS included, counts as not
            // connected and goes to reportFail.
            connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            if (connected) {
                gatt.discoverServices();
            } else {
                reportFail(status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            report(status);
        }
    }
}
