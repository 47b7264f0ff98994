/*
 * Stand-in for an A&D 651BLE blood-pressure monitor, for tests under Robolectric: no device and no
 * part of the app. It plays the cuff over Robolectric's Bluetooth shadows: it advertises the Blood
 * Pressure service, accepts the app's GATT connection and service discovery, asks the phone to pair
 * when its clock is written, and once indications are on sends a Blood Pressure Measurement record
 * encoded from the values it is given.
 */
package com.calvotro.bp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class BPMonitorStub {
    /** The SFLOAT NaN: what the cuff sends for a value it could not take. */
    public static final int NAN = 0x07FF;
    /** What a connection attempt to a device out of reach ends with. */
    private static final int GATT_ERROR = 133;

    public final BluetoothDevice device;
    /** Off, it answers no connection. */
    public boolean on = true;
    /** The Date Time value the phone last wrote. */
    public byte[] clock;

    private final int rssi;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service = new BluetoothGattService(uuid(0x1810), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(uuid(0x2A35),
            BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
    private BluetoothGatt listener;
    private BluetoothGattCallback listenerCallback;
    private byte[] pending;

    public BPMonitorStub(String address, String name, int rssi) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        this.rssi = rssi;
        measurement.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(measurement);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid(0x2A08),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED));
    }

    /** One advertisement, heard by the LE scans running now: flags, the service list 0x1810, the name. */
    public void advertise() {
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(9 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06, 3, 0x03}).putShort((short) 0x1810);
        record.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, rssi, record.array());
        }
    }

    /** Takes a reading; it is sent once a client has indications on. */
    public void measure(int systolic, int diastolic, int pulse) {
        Calendar now = Calendar.getInstance();
        ByteBuffer record = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // flags: mmHg, time stamp and pulse present; whole numbers are SFLOATs with exponent 0
        record.put((byte) 0x06).putShort((short) systolic).putShort((short) diastolic)
                .putShort((short) ((systolic + 2 * diastolic) / 3)).putShort((short) now.get(Calendar.YEAR))
                .put((byte) (now.get(Calendar.MONTH) + 1)).put((byte) now.get(Calendar.DAY_OF_MONTH))
                .put((byte) now.get(Calendar.HOUR_OF_DAY)).put((byte) now.get(Calendar.MINUTE))
                .put((byte) now.get(Calendar.SECOND)).putShort((short) pulse);
        pending = record.array();
        send();
    }

    private void send() {
        if (pending == null || listener == null || shadowOf(listener).isClosed()) {
            return;
        }
        final byte[] record = pending;
        final BluetoothGatt gatt = listener;
        final BluetoothGattCallback callback = listenerCallback;
        pending = null;
        radio.post(() -> {
            measurement.setValue(record);
            callback.onCharacteristicChanged(gatt, measurement, record);
        });
    }

    private void accept(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(measurement);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic clockCharacteristic, int status) {
                setClock(g, app, clockCharacteristic);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                    listener = g;
                    listenerCallback = app;
                }
                app.onDescriptorWrite(g, descriptor, status);
                send();
            }
        });
        radio.post(() -> {
            if (on) {
                shadow.notifyConnection(device.getAddress());
            } else {
                app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    /** The clock takes encrypted writes only: an unbonded phone is first asked to pair. */
    private void setClock(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic clockCharacteristic) {
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_CONSENT));
        }
        radio.post(() -> {
            if (Boolean.TRUE.equals(shadowOf(device).getPairingConfirmation())) {
                shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            }
            boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
            if (bonded) {
                clock = clockCharacteristic.getValue();
            }
            app.onCharacteristicWrite(gatt, clockCharacteristic,
                    bonded ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);
        });
    }

    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }
}
