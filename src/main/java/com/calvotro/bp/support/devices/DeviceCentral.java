/*
 * Scans for Bluetooth LE devices and turns remote devices into BLEDevice objects for one
 * DeviceCentralDelegate. startScan and getDeviceByAddress first ask the BluetoothActivity context
 * to make sure Bluetooth is on. Scan results then arrive in onLeScan, which filters them by signal
 * strength, name and advertised service UUIDs before calling deviceFound. The singleton keeps the
 * context, delegate, dedup flag and reported names across calls, so the context and delegate must
 * be set before scanning or looking up.
 */
package com.calvotro.bp.support.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.AsyncTask;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class DeviceCentral implements BluetoothAdapter.LeScanCallback {
    private static DeviceCentral ourInstance = new DeviceCentral();
    private static final String TAG = DeviceCentral.class.getSimpleName();
    private DeviceCentralDelegate delegate = null;
    private BluetoothActivity context;
    private static final int REQUEST_ENABLE_BT = 1;
    private final Set<String> discoveredDeviceNames = new HashSet<String>();
    private boolean deduplicate = true;
    private boolean stopRequested = false;
    /**
     * Results weaker than this are dropped in onLeScan, on the scan callback thread: rssi -80 is
     * below -72 and ignored, while -60 passes.
     */
    public int RSSI_THRESHOLD = -72;

    /**
     * Every call replaces the stored context, so the last caller's activity is used for Bluetooth
     * checks and for new devices.
     */
    public static synchronized DeviceCentral getInstance(BluetoothActivity context) {
        ourInstance.setContext(context);
        return ourInstance;
    }

    private DeviceCentral() {
    }

    public void setContext(BluetoothActivity context) {
        this.context = context;
    }

    public void setDelegate(DeviceCentralDelegate delegate) {
        this.delegate = delegate;

    }


    /**
     * The scan starts only after the context reports Bluetooth enabled; if the user refuses, it
     * only logs. The reported-name set is cleared first, so each scan can report names already
     * seen in an earlier one.
     */
    public void startScan(final boolean deduplicate) {
        Log.v(TAG, "startScan");
        stopRequested = false;
        if (!stopRequested) {
            context.checkBluetoothEnabled(new BluetoothActivity.BluetoothActivityDelegate() {
                @Override
                public void complete(Boolean result, final BluetoothAdapter btAdapter) {
                    if (!result) {
                        Log.d(TAG, "bluetooth enable refused by user");
                    } else {
                        discoveredDeviceNames.clear();
                        DeviceCentral.this.deduplicate = deduplicate;
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Classic discovery is cancelled before the LE scan starts, and
                                // both run on AsyncTask's executor rather than the caller's
                                // thread.
                                btAdapter.cancelDiscovery();
                                btAdapter.startLeScan(DeviceCentral.this);
                            }
                        });
                    }
                }
            });
        }

    }

    /**
     * The LE scan is stopped only while Bluetooth is enabled; stopRequested is set either way.
     */
    public void stopScan() {
        Log.v(TAG, "stopScan");
        stopRequested = true;
        if (context.isBluetoothEnabled()) {
            context.getBluetoothAdapter().stopLeScan(this);
        }
    }

    /**
     * A BLEDevice without a GATT object counts as disconnected without asking the system;
     * otherwise the BluetoothManager's GATT state decides. Other device types answer for
     * themselves.
     */
    public boolean isConnected(ConnectedDevice connectedDevice) {
        boolean result;
        if (connectedDevice instanceof BLEDevice) {
            if (((BLEDevice) connectedDevice).btGatt == null) {
                result = false;
            } else {
                result = context.getBluetoothManager().getConnectionState(((BLEDevice) connectedDevice).getBluetoothDevice(), BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
            }
        } else {
            result = connectedDevice.isConnected();
        }
        return result;
    }

    public void scanDeviceByName(String deviceName) {

    }

    /**
     * Builds a device from a stored MAC address without scanning. Each branch answers the delegate
     * once, with null and a reason or with a new BLEDevice under the given name. The delegate is
     * called without a null check.
     */
    public void getDeviceByAddress(final String name, final String address) {
        context.checkBluetoothEnabled(new BluetoothActivity.BluetoothActivityDelegate() {
            @Override
            public void complete(Boolean result, BluetoothAdapter adapter) {
                if (!result) {
                    Log.d(TAG, "bluetooth enable refused by user");
                    DeviceCentral.this.delegate.deviceFound(null, "Bluetooth is not enabled");

                } else {
                    try {
                        // getRemoteDevice throws IllegalArgumentException for a malformed address;
                        // the catch below reports it.
                        BluetoothDevice device = adapter.getRemoteDevice(address);
                        if (device == null) {
                            DeviceCentral.this.delegate.deviceFound(null, "Device not found: " + address);
                        } else {
                            DeviceCentral.this.delegate.deviceFound(new BLEDevice(name, device, context), null);
                        }
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "illegal mac address", e);
                        DeviceCentral.this.delegate.deviceFound(null, "Unknown address: " + address);
                    }
                }
            }
        });
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        if (rssi < RSSI_THRESHOLD)
            return;

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final  String name = device.getName();
                if (name == null) {
                    return;
                }
                // Unnamed devices are skipped. With deduplicate on, a name already reported in
                // this scan is also skipped, so two devices sharing a name give one report.
                if (discoveredDeviceNames.contains(name) && deduplicate) {
                    return;
                }
                // A device is reported only if it advertises at least one parsed UUID, and at most
                // once, since the loop returns after the first report. With no delegate the name
                // is not recorded.
                List<UUID> uuids = parseUuids(scanRecord);
                for (UUID uuid : uuids) {
                    if (delegate != null) {
                        BLEDevice bleDevice = new BLEDevice(name, device, context);
                        bleDevice.rssi = rssi;
                        discoveredDeviceNames.add(name);
                        delegate.deviceFound(bleDevice, null);
                        return;
                    }
                }
            }

        });
    }

    /**
     * Reads the advertisement as structures of a length byte (counting type plus data), a type
     * byte, then data. It stops at a zero length, a length past the end, or fewer than three bytes
     * left.
     */
    private List<UUID> parseUuids(byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<UUID>();

        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            if (length == 0 || length > buffer.remaining()) {
                break;
            }

            byte type = buffer.get();
            switch (type) {
                case 0x02: // uuid
                    // partial list of 16-bit UUIDs
                case 0x03: // uuid
                    // complete list of 16-bit UUIDs
                    while (length >= 2 && buffer.remaining() >= 2) {
                        uuids.add(
                                UUID.fromString(String.format(
                                        "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                        length -= 2;
                    }
                    break;
                case 0x06: // uuid
                    // partial list of 128-bit UUIDs
                case 0x07: // uuid
                    // complete list of 128-bit UUIDs
                    while (length >= 16 && buffer.remaining() >= 16) {
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                        length -= 16;
                    }
                    break;
                default:
                    // skip the remaining data of this structure
                    buffer.position(buffer.position() + length - 1);
                    break;
            }
        }

        return uuids;
    }


}
