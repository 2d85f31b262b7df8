/*
 * Encodes protobuf fields onto an OutputStream. Each write method emits a tag, then the value as a
 * varint, a 4-byte little-endian float or a length-prefixed byte run. Each static compute method
 * returns, without writing, the byte count that the matching write method emits, so a caller can
 * size a nested message before writing its length. Nothing is buffered here; flush only passes
 * through to the wrapped stream.
 */
package com.dormeria.sdk.core;

import java.io.IOException;
import java.io.OutputStream;

// Protobuf wire format: a tag is (field << 3 | wire type), varints carry 7 bits a byte, low group first
public class ProtoOutput {
    private static final int WIRETYPE_VARINT = 0;
    private static final int WIRETYPE_LENGTH_DELIMITED = 2;
    private static final int WIRETYPE_FIXED32 = 5;

    private final OutputStream out;

    public ProtoOutput(OutputStream out) {
        this.out = out;
    }

    public static int computeRawVarint32Size(int value) {
        // Masking to an unsigned long makes a negative int count as its 32-bit pattern: -1 becomes
        // 0xFFFFFFFF and takes 5 bytes.
        return computeRawVarint64Size(value & 0xFFFFFFFFL);
    }

    private static int computeRawVarint64Size(long value) {
        int size = 1;
        // One byte per 7-bit group: 127 needs 1 byte, 300 needs 2.
        while ((value & ~0x7FL) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    public static int computeTagSize(int field) {
        // The wire type sits in the low three bits, which never change the byte count, so it is
        // left as 0 here: field 15 gives 120 and 1 byte, field 16 gives 128 and 2 bytes.
        return computeRawVarint32Size(field << 3);
    }

    public static int computeUInt32Size(int field, int value) {
        return computeTagSize(field) + computeRawVarint32Size(value);
    }

    public static int computeUInt64Size(int field, long value) {
        return computeTagSize(field) + computeRawVarint64Size(value);
    }

    public static int computeSInt32Size(int field, int value) {
        return computeTagSize(field) + computeRawVarint32Size(zigZag(value));
    }

    public static int computeBoolSize(int field, boolean value) {
        return computeTagSize(field) + 1;
    }

    public static int computeFloatSize(int field, float value) {
        return computeTagSize(field) + 4;
    }

    public static int computeBytesSize(int field, ByteData value) {
        return computeTagSize(field) + computeRawVarint32Size(value.size()) + value.size();
    }

    private static int zigZag(int value) {
        // Maps small magnitudes to small codes: 0, -1, 1 and -2 become 0, 1, 2 and 3.
        return (value << 1) ^ (value >> 31);
    }

    public void writeTag(int field, int wireType) throws IOException {
        writeRawVarint32((field << 3) | wireType);
    }

    public void writeRawVarint32(int value) throws IOException {
        writeRawVarint64(value & 0xFFFFFFFFL);
    }

    private void writeRawVarint64(long value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            // Every byte but the last has its high bit set: 300 is written as 0xAC, then 0x02.
            this.out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        this.out.write((int) value);
    }

    public void writeUInt32(int field, int value) throws IOException {
        writeTag(field, WIRETYPE_VARINT);
        writeRawVarint32(value);
    }

    public void writeUInt64(int field, long value) throws IOException {
        writeTag(field, WIRETYPE_VARINT);
        writeRawVarint64(value);
    }

    public void writeSInt32(int field, int value) throws IOException {
        writeTag(field, WIRETYPE_VARINT);
        writeRawVarint32(zigZag(value));
    }

    public void writeBool(int field, boolean value) throws IOException {
        writeTag(field, WIRETYPE_VARINT);
        // Writes a single raw byte, which is a valid varint because 0 and 1 fit in 7 bits; this
        // matches the one byte computeBoolSize counts.
        this.out.write(value ? 1 : 0);
    }

    public void writeFloat(int field, float value) throws IOException {
        writeTag(field, WIRETYPE_FIXED32);
        int bits = Float.floatToRawIntBits(value);
        for (int i = 0; i < 4; i++) {
            // Low byte first: 1.0f, with bits 0x3F800000, goes out as 00 00 80 3F.
            this.out.write((bits >>> (8 * i)) & 0xFF);
        }
    }

    public void writeBytes(int field, ByteData value) throws IOException {
        writeTag(field, WIRETYPE_LENGTH_DELIMITED);
        writeRawVarint32(value.size());
        value.writeTo(this.out);
    }

    public void flush() throws IOException {
        this.out.flush();
    }
}
