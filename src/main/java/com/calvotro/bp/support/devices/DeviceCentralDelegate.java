/*
 * Single callback for lookups and scans: a found device, or null with a reason.
 */
package com.calvotro.bp.support.devices;

public interface DeviceCentralDelegate {
        void deviceFound(ConnectedDevice device, String errorDetails);
}
