/*
 * Holds what is known about one remote device: name, address, numeric ids, battery level and the
 * times of the last battery reading and sync. Fields are set and read through plain accessors with
 * no validation or derived values.
 */
package com.calvotro.bp.support.model;

import java.util.Date;

/**
 * Device represents the remote device that is paired, if any, plus it's battery status, last sync date etc.
 */
public class Device {
    private String       name;
    private String       address;
    private int          id;
    /**
     * Stored as given; the setter applies no 0–100 range check, and it starts at 0.
     */
    private int          batteryPercent;
    private int          localId;
    /**
     * Null until set; the getter hands back the stored Date itself, so a caller changing it
     * changes this object.
     */
    private Date         lastBatteryUpdate;
    private Date         lastSync;

    public Device() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    public Date getLastSync() {
        return lastSync;
    }

    public void setLastSync(Date lastSync) {
        this.lastSync = lastSync;
    }

    public Date getLastBatteryUpdate() {
        return lastBatteryUpdate;
    }

    public void setLastBatteryUpdate(Date lastBatteryUpdate) {
        this.lastBatteryUpdate = lastBatteryUpdate;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
