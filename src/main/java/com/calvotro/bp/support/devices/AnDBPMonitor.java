package com.calvotro.bp.support.devices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.Calendar;
import java.util.UUID;

/**
 * An A&D 651BLE blood-pressure monitor, spoken to through the Bluetooth Blood Pressure profile.
 */
public class AnDBPMonitor extends BLEDevice {
    static final UUID BLOOD_PRESSURE_SERVICE = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
    static final UUID BLOOD_PRESSURE_MEASUREMENT = UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb");
    static final UUID DATE_TIME = UUID.fromString("00002a08-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface AndMonitorDelegate {
        void onBPSampleReceive(int systolic, int diastolic, int heartrate);
    }

    private AndMonitorDelegate delegate;
    private boolean pairing;

    public AnDBPMonitor(BLEDevice device) {
        super(device.getName(), device.getBluetoothDevice(), device.context);
        rssi = device.rssi;
    }

    public void setDelegate(AndMonitorDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The next connect sets the monitor's clock, which is what makes it ask for pairing, and
     * reports once that write is confirmed.
     */
    public void setPairing() {
        pairing = true;
    }

    /**
     * Enables the measurement indications; each record then reaches the delegate.
     */
    public void readMeasurement() {
        BluetoothGattCharacteristic measurement = btGatt.getService(BLOOD_PRESSURE_SERVICE).getCharacteristic(BLOOD_PRESSURE_MEASUREMENT);
        btGatt.setCharacteristicNotification(measurement, true);
        BluetoothGattDescriptor config = measurement.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        config.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        btGatt.writeDescriptor(config);
    }

    /**
     * Closes and drops the GATT client, so a later connect starts afresh.
     */
    public void forget() {
        if (btGatt != null) {
            btGatt.close();
            btGatt = null;
        }
    }

    /**
     * Systolic, diastolic and pulse of a Blood Pressure Measurement record: a flags byte, three
     * SFLOAT pressures, a 7-byte time stamp if flag bit 1 is set, and the pulse if bit 2 is. A
     * value the cuff could not take is the SFLOAT NaN 0x07FF, which reads as 0x7FF.
     */
    static int[] parseMeasurement(BluetoothGattCharacteristic record) {
        int flags = record.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        int pulseOffset = (flags & 0x02) != 0 ? 14 : 7;
        int pulse = (flags & 0x04) != 0 ? sfloat(record, pulseOffset) : 0;
        return new int[]{sfloat(record, 1), sfloat(record, 3), pulse};
    }

    private static int sfloat(BluetoothGattCharacteristic record, int offset) {
        return Math.round(record.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset));
    }

    /**
     * Date Time characteristic: year (little endian), month, day, hours, minutes, seconds.
     */
    private static byte[] dateTime(Calendar now) {
        int year = now.get(Calendar.YEAR);
        return new byte[]{(byte) year, (byte) (year >> 8), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND)};
    }

    @Override
    protected BluetoothGattCallback newCallback() {
        return new GattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (!pairing || status != BluetoothGatt.GATT_SUCCESS) {
                    super.onServicesDiscovered(gatt, status);
                    return;
                }
                BluetoothGattCharacteristic clock = gatt.getService(BLOOD_PRESSURE_SERVICE).getCharacteristic(DATE_TIME);
                clock.setValue(dateTime(Calendar.getInstance()));
                if (!gatt.writeCharacteristic(clock)) {
                    reportFail(BluetoothGatt.GATT_FAILURE);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                report(status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                final int[] sample = parseMeasurement(characteristic);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (delegate != null) {
                            delegate.onBPSampleReceive(sample[0], sample[1], sample[2]);
                        }
                    }
                });
            }
        };
    }
}
