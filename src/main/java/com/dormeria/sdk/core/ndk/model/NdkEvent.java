/*
 * Groups everything one report describes: timestamp, build info, stack frames, binary images,
 * key-values and device data. The constructor stores the array references it is given, so later
 * changes to those arrays show through.
 */
package com.dormeria.sdk.core.ndk.model;

public class NdkEvent {
    public final long timestamp;
    public final BuildInfo buildInfo;
    public final StackFrame[] stackFrames;
    public final BinaryImage[] binaryImages;
    public final KeyValue[] keyValues;
    public final DeviceData deviceData;

    public NdkEvent(long timestamp, BuildInfo buildInfo, StackFrame[] stackFrames, BinaryImage[] binaryImages, KeyValue[] keyValues, DeviceData deviceData) {
        this.timestamp = timestamp;
        this.buildInfo = buildInfo;
        this.stackFrames = stackFrames;
        this.binaryImages = binaryImages;
        this.keyValues = keyValues;
        this.deviceData = deviceData;
    }
}
