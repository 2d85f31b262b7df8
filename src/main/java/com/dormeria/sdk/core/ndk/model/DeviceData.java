/*
 * Holds a device snapshot of battery, proximity, orientation, RAM and disk figures in final
 * fields. The constructor stores the values unchanged. NdkReportExample fills the RAM and disk
 * fields in bytes and gives the others fixed values.
 */
package com.dormeria.sdk.core.ndk.model;

public class DeviceData {
    public final int batteryPercent;
    public final int batteryVelocity;
    public final boolean proximityOn;
    public final int orientation;
    public final long totalRam;
    public final long availableRam;
    public final long totalDisk;
    public final long availableDisk;

    public DeviceData(int batteryPercent, int batteryVelocity, boolean proximityOn, int orientation, long totalRam, long availableRam, long totalDisk, long availableDisk) {
        this.batteryPercent = batteryPercent;
        this.batteryVelocity = batteryVelocity;
        this.proximityOn = proximityOn;
        this.orientation = orientation;
        this.totalRam = totalRam;
        this.availableRam = availableRam;
        this.totalDisk = totalDisk;
        this.availableDisk = availableDisk;
    }
}
