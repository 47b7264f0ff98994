package com.calvotro.bp.support.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity of the Bluetooth screens. It hands out the adapter and asks the user to turn
 * Bluetooth on when it is off.
 */
public class BluetoothActivity extends AppCompatActivity {
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Delegates waiting for the user's answer to the one enable request.
     */
    private final List<BluetoothActivityDelegate> waiting = new ArrayList<>();

    public interface BluetoothActivityDelegate {
        void complete(Boolean result, BluetoothAdapter adapter);
    }

    public BluetoothManager getBluetoothManager() {
        return (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return getBluetoothManager().getAdapter();
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Answers at once when Bluetooth is on. Otherwise the user is asked to enable it, and every
     * delegate that waits meanwhile gets the user's choice.
     */
    public void checkBluetoothEnabled(BluetoothActivityDelegate delegate) {
        if (isBluetoothEnabled()) {
            delegate.complete(true, getBluetoothAdapter());
            return;
        }
        waiting.add(delegate);
        if (waiting.size() == 1) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            List<BluetoothActivityDelegate> answered = new ArrayList<>(waiting);
            waiting.clear();
            for (BluetoothActivityDelegate delegate : answered) {
                delegate.complete(resultCode == RESULT_OK, getBluetoothAdapter());
            }
        }
    }
}
