/*
 * Holds a byte array and writes it whole to a stream. fromString encodes text as UTF-8, so size
 * counts bytes rather than characters ("é" gives 2). copyFrom clones its input, so later changes
 * to the caller's array don't reach it.
 */
package com.dormeria.sdk.core;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class ByteData {
    private final byte[] bytes;

    private ByteData(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteData fromString(String text) {
        return new ByteData(text.getBytes(StandardCharsets.UTF_8));
    }

    public static ByteData copyFrom(byte[] bytes) {
        return new ByteData(bytes.clone());
    }

    public int size() {
        return this.bytes.length;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(this.bytes);
    }
}
