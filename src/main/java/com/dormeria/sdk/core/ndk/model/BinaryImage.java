/*
 * Record of one binary image: base address, size, path and uuid, each final and set once in the
 * constructor.
 */
package com.dormeria.sdk.core.ndk.model;

public class BinaryImage {
    public final long baseAddress;
    public final long size;
    public final String path;
    public final String uuid;

    public BinaryImage(long baseAddress, long size, String path, String uuid) {
        this.baseAddress = baseAddress;
        this.size = size;
        this.path = path;
        this.uuid = uuid;
    }
}
