/*
 * Outcome of a connect attempt: the connected device, or an integer failure code.
 */
package com.calvotro.bp.support.devices;

public interface DeviceConnectionHandler {
    void onConnect(ConnectedDevice device);
    void onFail(int code);
}
