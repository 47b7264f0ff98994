package com.calvotro.bp.tracker.aha;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Answers the system's pairing request for a 651BLE monitor, so that the user need not. Requests
 * from other devices are left alone.
 */
public class PairingRequest extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        int variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
        if (device == null || device.getName() == null || !device.getName().contains("651BLE")) {
            return;
        }
        Log.i(PairActivity.TAG, "Pairing request from " + device.getName() + ", variant " + variant);
        if (variant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION || variant == BluetoothDevice.PAIRING_VARIANT_CONSENT) {
            device.setPairingConfirmation(true);
        }
    }
}
