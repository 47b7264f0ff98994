package com.calvotro.bp.support.devices;

import java.util.Date;

/**
 * A remote device as the delegates and the pairing list hold it. The list shows its name.
 */
public abstract class ConnectedDevice {
    private final String name;
    private final Date timeLastSeen = new Date();

    protected ConnectedDevice(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Date getTimeLastSeen() {
        return timeLastSeen;
    }

    public abstract String getAddress();

    public abstract boolean isConnected();

    public abstract void connect(DeviceConnectionHandler handler);

    public abstract void disconnect();

    /**
     * Higher is nearer.
     */
    public abstract int getProximity();

    @Override
    public String toString() {
        return name;
    }
}
