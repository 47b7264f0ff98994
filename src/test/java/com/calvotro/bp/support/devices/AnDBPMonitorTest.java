package com.calvotro.bp.support.devices;

import static org.junit.Assert.assertArrayEquals;

import android.bluetooth.BluetoothGattCharacteristic;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Blood Pressure Measurement records as the monitor sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class AnDBPMonitorTest {

    private static int[] parse(int... record) {
        byte[] bytes = new byte[record.length];
        for (int i = 0; i < record.length; i++) {
            bytes[i] = (byte) record[i];
        }
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(AnDBPMonitor.BLOOD_PRESSURE_MEASUREMENT, 0, 0);
        characteristic.setValue(bytes);
        return AnDBPMonitor.parseMeasurement(characteristic);
    }

    @Test
    public void parsesRecordsWithAndWithoutTimeStampAndPulse() {
        // time stamp and pulse: 128/82 mmHg, mean 97, 2026-12-17 08:30:00, pulse 71
        assertArrayEquals(new int[]{128, 82, 71},
                parse(0x06, 128, 0, 82, 0, 97, 0, 0xEA, 0x07, 12, 17, 8, 30, 0, 71, 0));
        // pulse without time stamp
        assertArrayEquals(new int[]{128, 82, 71}, parse(0x04, 128, 0, 82, 0, 97, 0, 71, 0));
        // neither; 1285 x 10^-1 rounds to 129
        assertArrayEquals(new int[]{129, 82, 0}, parse(0x00, 0x05, 0xF5, 82, 0, 97, 0));
        // the cuff's error reading: SFLOAT NaN reaches the caller as 0x7FF
        assertArrayEquals(new int[]{0x7FF, 0x7FF, 0}, parse(0x00, 0xFF, 0x07, 0xFF, 0x07, 0xFF, 0x07));
    }
}
