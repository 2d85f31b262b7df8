/*
 * Checks NdkReportWriter and ProtoOutput by parsing what they write with a small protobuf reader
 * defined here. fields() splits a message into {field number, value} pairs in written order.
 * numbers(), all(), msg(), str() and num() pick from that list, and nested messages are parsed
 * again from their raw bytes. Each test writes through the shared out into buffer, and written()
 * flushes it and takes the bytes, so every check sees only what was written since the previous
 * call.
 */
package com.dormeria.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dormeria.sdk.core.ndk.model.BinaryImage;
import com.dormeria.sdk.core.ndk.model.BuildInfo;
import com.dormeria.sdk.core.ndk.model.DeviceData;
import com.dormeria.sdk.core.ndk.model.KeyValue;
import com.dormeria.sdk.core.ndk.model.NdkEvent;
import com.dormeria.sdk.core.ndk.model.StackFrame;
import com.dormeria.sdk.core.ndk.model.StackFrame.ThreadInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The NDK crash event as a protobuf report. Plain Java: the writer uses no Android class. */
public class NdkReportWriterTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // ---- a tiny protobuf reader: a message's fields in order, {number, value} ----

    /** Values: Long for a varint, Integer for a fixed32, byte[] for a length-delimited field. */
    private static List<Object[]> fields(byte[] message) {
        // Little-endian order makes getInt read a fixed32 field the way protobuf lays out its four
        // bytes.
        ByteBuffer in = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
        List<Object[]> fields = new ArrayList<>();
        while (in.hasRemaining()) {
            long key = varint(in);
            Object value;
            // The low three bits of the key are the wire type. Types other than varint (0),
            // fixed32 (5) and length-delimited (2) fail the test.
            switch ((int) (key & 7)) {
                case 0:
                    value = varint(in);
                    break;
                case 5:
                    value = in.getInt();
                    break;
                case 2:
                    // A length-delimited field is a varint byte count followed by that many bytes.
                    // Strings and nested messages both come back as raw bytes.
                    byte[] bytes = new byte[(int) varint(in)];
                    in.get(bytes);
                    value = bytes;
                    break;
                default:
                    throw new AssertionError("wire type " + (key & 7));
            }
            // The field number is the key without its three type bits: key 0x08 is field 1 varint,
            // 0x0D is field 1 fixed32 and 0x10 is field 2 varint.
            fields.add(new Object[]{(int) (key >>> 3), value});
        }
        return fields;
    }

    private static long varint(ByteBuffer in) {
        long value = 0;
        // Each byte adds its low seven bits, lowest group first. For example
        // 0xFF,0xFF,0xFF,0xFF,0x0F gives 28 one-bits plus 0x0F shifted by 28, which is 0xFFFFFFFF.
        for (int shift = 0; ; shift += 7) {
            byte b = in.get();
            value |= (long) (b & 0x7F) << shift;
            // A signed byte is non-negative exactly when its continuation bit is clear, which
            // marks the last byte.
            if (b >= 0) {
                return value;
            }
        }
    }

    /**
     * Repeated fields are listed once per occurrence, so the checks cover both order and counts.
     */
    private static List<Integer> numbers(byte[] message) {
        List<Integer> numbers = new ArrayList<>();
        for (Object[] f : fields(message)) {
            numbers.add((Integer) f[0]);
        }
        return numbers;
    }

    private static List<Object> all(byte[] message, int number) {
        List<Object> values = new ArrayList<>();
        for (Object[] f : fields(message)) {
            if ((Integer) f[0] == number) {
                values.add(f[1]);
            }
        }
        return values;
    }

    /**
     * Takes the index-th occurrence of the field, and fails if there are fewer.
     */
    private static byte[] msg(byte[] message, int number, int index) {
        return (byte[]) all(message, number).get(index);
    }

    private static String str(byte[] message, int number) {
        return new String(msg(message, number, 0), StandardCharsets.UTF_8);
    }

    private static long num(byte[] message, int number) {
        // Only varint fields come back as Long; a fixed32 field makes this cast fail, so such
        // fields are read through all().
        return (Long) all(message, number).get(0);
    }

    // ---- writing ----

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final ProtoOutput out = new ProtoOutput(buffer);

    /** The bytes written to {@code out} since the last call. */
    private byte[] written() throws IOException {
        // Flushing first lets the buffer hold everything out has written.
        out.flush();
        byte[] written = buffer.toByteArray();
        // Clearing the buffer makes the next call return only newer bytes.
        buffer.reset();
        return written;
    }

    private byte[] report(NdkEvent event, File log, Map<String, String> appended) throws IOException {
        NdkReportWriter.writeNdkEvent(event, new LogStore(log), appended, out);
        byte[] bytes = written();
        // The whole report must be a single field 10, whose bytes are the event message.
        assertEquals(Collections.singletonList(10), numbers(bytes));
        return msg(bytes, 10, 0);
    }

    @Test
    public void writesTheEventWithItsFramesImagesKeyValuesDeviceAndLogThenClearsTheLog() throws IOException {
        File log = folder.newFile("crash.log");
        Files.write(log.toPath(), "I/Player: playback started\n".getBytes(StandardCharsets.UTF_8));
        // The second frame has an empty name and no thread info.
        StackFrame[] frames = {
                new StackFrame("Java_com_neon_decode", 0, new ThreadInfo[]{
                        new ThreadInfo(0x7f12345678L, "decode_frame", "libneon.so", 0x40, 2)}),
                new StackFrame("", 1, null)};
        BinaryImage[] images = {new BinaryImage(0x7f00000000L, 8192, "/lib/libneon.so", "5d1c-uuid")};
        KeyValue[] keyValues = {new KeyValue("track", "Intro"), new KeyValue("user", null)};
        // The expected device fields follow from these numbers: 50 gives 0.5f, -3 stays -3, 8000
        // and 3000 give 5000, and 100_000 and 40_000 give 60_000.
        DeviceData device = new DeviceData(50, -3, true, 2, 8000, 3000, 100_000, 40_000);
        NdkEvent event = new NdkEvent(1_700_000_000_000L, new BuildInfo("build-7", "2.1", 1234), frames, images,
                keyValues, device);
        // A TreeMap keeps the appended keys sorted. Its "track" clashes with the event's own key.
        Map<String, String> appended = new TreeMap<>();
        appended.put("track", "Outro");
        appended.put("os", "linux");

        byte[] ndk = report(event, log, appended);

        assertEquals(Arrays.asList(1, 2, 3, 5, 6), numbers(ndk));
        assertEquals(1_700_000_000_000L, num(ndk, 1));
        assertEquals("ndk-crash", str(ndk, 2));

        byte[] group = msg(ndk, 3, 0);
        // The group holds one signal message followed by the three merged key-value pairs.
        assertEquals(Arrays.asList(1, 2, 2, 2), numbers(group));
        byte[] signal = msg(group, 1, 0);
        // The signal holds two frames, then the build info and the single binary image.
        assertEquals(Arrays.asList(1, 1, 3, 4), numbers(signal));

        byte[] frame = msg(signal, 1, 0);
        assertEquals(Arrays.asList(1, 2, 3), numbers(frame));
        assertEquals("Java_com_neon_decode", str(frame, 1));
        assertEquals(0, num(frame, 2));
        byte[] thread = msg(frame, 3, 0);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), numbers(thread));
        assertEquals(0x7f12345678L, num(thread, 1));
        assertEquals("decode_frame", str(thread, 2));
        assertEquals("libneon.so", str(thread, 3));
        assertEquals(0x40, num(thread, 4));
        assertEquals(2, num(thread, 5));
        // a frame without a name leaves the name out
        assertEquals(Arrays.asList(2), numbers(msg(signal, 1, 1)));
        // The nameless frame still carries its index, 1.
        assertEquals(1, num(msg(signal, 1, 1), 2));

        byte[] build = msg(signal, 3, 0);
        assertEquals("build-7", str(build, 1));
        assertEquals("2.1", str(build, 2));
        assertEquals(1234, num(build, 3));

        byte[] image = msg(signal, 4, 0);
        assertEquals(0x7f00000000L, num(image, 1));
        assertEquals(8192, num(image, 2));
        assertEquals("/lib/libneon.so", str(image, 3));
        assertEquals("5d1c-uuid", str(image, 4));

        // key/values sorted by key; the event's own values win over the appended ones; null is written empty
        String[][] pairs = {{"os", "linux"}, {"track", "Intro"}, {"user", ""}};
        for (int i = 0; i < pairs.length; i++) {
            byte[] pair = msg(group, 2, i);
            assertEquals(pairs[i][0], str(pair, 1));
            assertEquals(pairs[i][1], str(pair, 2));
        }

        byte[] deviceInfo = msg(ndk, 5, 0);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), numbers(deviceInfo));
        // Field 1 is a fixed32 float, so it is read through all() and its bits are turned back
        // into a float.
        assertEquals(0.5f, Float.intBitsToFloat((Integer) all(deviceInfo, 1).get(0)), 0f);
        // Zig-zag maps -3 to 2*3-1 = 5.
        assertEquals(5, num(deviceInfo, 2)); // -3 zig-zagged
        assertEquals(1, num(deviceInfo, 3));
        assertEquals(2, num(deviceInfo, 4));
        assertEquals(5000, num(deviceInfo, 5));
        assertEquals(60_000, num(deviceInfo, 6));

        assertEquals("I/Player: playback started\n", str(msg(ndk, 6, 0), 1));
        // Writing the log into the report empties the log file.
        assertEquals(0, log.length());
        // With the log now empty, a second report leaves field 6 out.
        assertFalse(numbers(report(event, log, appended)).contains(6));
    }

    @Test
    public void anEmptyEventWithoutLogOrDeviceHasOnlyItsHeadAndEmptyBuildInfo() throws IOException {
        File missing = new File(folder.getRoot(), "none.log");
        // Every part of the event is null, and the log file does not exist.
        byte[] ndk = report(new NdkEvent(5, null, null, null, null, null), missing, new TreeMap<>());

        // Without device data or a log, fields 5 and 6 are left out.
        assertEquals(Arrays.asList(1, 2, 3), numbers(ndk));
        byte[] group = msg(ndk, 3, 0);
        assertEquals(Arrays.asList(1), numbers(group));
        byte[] signal = msg(group, 1, 0);
        assertEquals(Arrays.asList(3), numbers(signal));
        byte[] build = msg(signal, 3, 0);
        // Even a null BuildInfo yields all three build fields, with empty strings and 0.
        assertEquals(Arrays.asList(1, 2, 3), numbers(build));
        assertEquals("", str(build, 1));
        assertEquals(0, num(build, 3));
        // Reading the absent log does not create the file.
        assertFalse(missing.exists());
    }

    @Test
    public void computedSizesEqualTheBytesWritten() throws IOException {
        // The values sit at size boundaries. A varint grows a byte past 127 and past 16383;
        // zig-zag passes 127 at 64 and -65; negatives show how unsigned and zig-zag sizes differ.
        int[] ints = {0, 1, 63, 64, 127, 128, 16383, 16384, Integer.MAX_VALUE, -1, -64, -65, Integer.MIN_VALUE};
        for (int v : ints) {
            out.writeUInt32(1, v);
            assertEquals(ProtoOutput.computeUInt32Size(1, v), written().length);
            out.writeSInt32(1, v);
            assertEquals(ProtoOutput.computeSInt32Size(1, v), written().length);
            out.writeUInt32(1, v);
            // The value read back as a long and cast to int equals v, negatives included.
            assertEquals(v, (int) num(written(), 1));
        }
        for (long v : new long[]{0, 1L << 35, Long.MAX_VALUE, -1L}) {
            out.writeUInt64(20, v);
            assertEquals(ProtoOutput.computeUInt64Size(20, v), written().length);
        }
        out.writeUInt32(1, -1);
        // A uint32 of -1 is written as 32 bits in five bytes after key 0x08, not sign-extended to
        // ten.
        assertArrayEquals(new byte[]{0x08, -1, -1, -1, -1, 0x0F}, written());
        out.writeUInt64(1, -1L);
        // A uint64 of -1 takes ten varint bytes plus the one-byte key.
        assertEquals(11, written().length);
        // A key is the field number times 8 plus the type: 16*8 = 128 needs two varint bytes,
        // while 15*8 = 120 fits in one.
        assertEquals(2, ProtoOutput.computeTagSize(16));
        assertEquals(1, ProtoOutput.computeTagSize(15));

        // zig-zag: small negative numbers stay small
        out.writeSInt32(2, -1);
        // Key 0x10 is field 2 varint. Zig-zag maps -1 to 1, 1 to 2 and -64 to 127 (0x7F), each a
        // single byte.
        assertArrayEquals(new byte[]{0x10, 0x01}, written());
        out.writeSInt32(2, 1);
        assertArrayEquals(new byte[]{0x10, 0x02}, written());
        out.writeSInt32(2, -64);
        assertArrayEquals(new byte[]{0x10, 0x7F}, written());
        // Integer.MIN_VALUE zig-zags to 0xFFFFFFFF, which takes five bytes plus the key, 6 in all.
        assertEquals(6, ProtoOutput.computeSInt32Size(2, Integer.MIN_VALUE));

        // fixed32 float, little-endian
        out.writeFloat(1, 0.5f);
        // Key 0x0D is field 1 fixed32. The bits of 0.5f are 0x3F000000, stored lowest byte first.
        assertArrayEquals(new byte[]{0x0D, 0, 0, 0, 0x3F}, written());
        out.writeFloat(1, -1e30f);
        assertEquals(ProtoOutput.computeFloatSize(1, -1e30f), written().length);
        out.writeBool(3, true);
        assertEquals(ProtoOutput.computeBoolSize(3, true), written().length);

        // The length prefix takes one byte up to 127 and two bytes at 128 and 300.
        for (int n : new int[]{0, 1, 127, 128, 300}) {
            ByteData data = ByteData.copyFrom(new byte[n]);
            out.writeBytes(4, data);
            byte[] bytes = written();
            assertEquals(ProtoOutput.computeBytesSize(4, data), bytes.length);
            assertEquals(n, msg(bytes, 4, 0).length);
        }
    }
}
