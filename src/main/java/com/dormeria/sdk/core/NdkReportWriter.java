/*
 * Serializes a native crash event into a nested, length-delimited binary message written to a
 * ProtoOutput. writeNdkEvent builds a tree of ProtoField nodes from the NdkEvent, the log store
 * and extra key-value pairs, then writes the root, which writes its children in turn. Each framed
 * node writes a tag with wire type 2, the byte length of its payload, its own scalar fields and
 * then its children, so a node's size must be known before its bytes are written. FieldList nodes
 * add no framing of their own and EmptyField nodes add no bytes, which lets repeated and optional
 * parts sit directly inside their parent.
 */
package com.dormeria.sdk.core;

import com.dormeria.sdk.core.ndk.model.BinaryImage;
import com.dormeria.sdk.core.ndk.model.BuildInfo;
import com.dormeria.sdk.core.ndk.model.DeviceData;
import com.dormeria.sdk.core.ndk.model.KeyValue;
import com.dormeria.sdk.core.ndk.model.NdkEvent;
import com.dormeria.sdk.core.ndk.model.StackFrame;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import sdk.framework.core.base.Framework;

class NdkReportWriter {
    /**
     * Zero-length arrays used when an input array is null; nothing is ever stored in them, so one
     * instance serves every call.
     */
    private static final ProtoField[] EMPTY_FIELDS = new ProtoField[0];
    private static final StackFrameField[] EMPTY_STACK_FRAMES = new StackFrameField[0];
    private static final ThreadInfoField[] EMPTY_THREADS = new ThreadInfoField[0];
    private static final BinaryImageField[] EMPTY_BINARY_IMAGES = new BinaryImageField[0];
    private static final KeyValueField[] EMPTY_KEY_VALUES = new KeyValueField[0];
    /**
     * Stands in for a missing build info, so the build node is still written, with empty strings
     * and a zero time.
     */
    private static final BuildInfo EMPTY_BUILD_INFO = new BuildInfo("", "", 0);

    /**
     * Base node of the message tree; subclasses override contentSize and writeContent as a pair,
     * and the two must agree byte for byte because the length prefix is computed from contentSize
     * before writeContent runs.
     */
    private static abstract class ProtoField {
        private final ProtoField[] children;
        private final int tag;

        public ProtoField(int tag, ProtoField... children) {
            this.tag = tag;
            // A varargs call with no children already passes an empty array, not null; the null
            // check covers an explicit null.
            this.children = children == null ? NdkReportWriter.EMPTY_FIELDS : children;
        }

        public void writeContent(ProtoOutput output) throws IOException {
        }

        public int contentSize() {
            return 0;
        }

        /**
         * Full encoded size as a parent sees it: payload plus the varint holding the payload
         * length plus the tag. For example, a 200-byte payload whose length varint takes 2 bytes
         * and whose tag takes 1 byte totals 203.
         */
        public int totalSize() {
            int s = childrenSize();
            return (s + ProtoOutput.computeRawVarint32Size(s)) + ProtoOutput.computeTagSize(this.tag);
        }

        public void write(ProtoOutput output) throws IOException {
            // tag with wire type 2, followed by the payload length
            output.writeTag(this.tag, 2);
            // The length counts only the payload, not this tag or the length varint itself.
            output.writeRawVarint32(childrenSize());
            // Own scalar fields come before the children, the same order in which childrenSize
            // adds them.
            writeContent(output);
            for (ProtoField field : this.children) {
                field.write(output);
            }
        }

        public int childrenSize() {
            int s = contentSize();
            for (ProtoField field : this.children) {
                s += field.totalSize();
            }
            return s;
        }
    }

    /**
     * Root node, field 10; its timestamp and event name are fields 1 and 2, followed by its
     * children.
     */
    private static final class NdkEventField extends ProtoField {
        private final String eventName;
        private final long timestamp;

        public NdkEventField(long timestamp, String eventName, ProtoField... children) {
            super(10, children);
            this.timestamp = timestamp;
            this.eventName = eventName;
        }

        public int contentSize() {
            return ProtoOutput.computeUInt64Size(1, this.timestamp) + ProtoOutput.computeBytesSize(2, ByteData.fromString(this.eventName));
        }

        public void writeContent(ProtoOutput output) throws IOException {
            output.writeUInt64(1, this.timestamp);
            output.writeBytes(2, ByteData.fromString(this.eventName));
        }
    }

    private static final class BuildInfoField extends ProtoField {
        private final String buildId;
        private final long buildTime;
        private final String version;

        /**
         * Needs a non-null BuildInfo; buildNdkEvent substitutes EMPTY_BUILD_INFO for null.
         */
        public BuildInfoField(BuildInfo event) {
            super(3);
            this.buildId = event.buildId;
            this.version = event.version;
            this.buildTime = event.buildTime;
        }

        public int contentSize() {
            return (ProtoOutput.computeBytesSize(1, ByteData.fromString(this.buildId)) + ProtoOutput.computeBytesSize(2, ByteData.fromString(this.version))) + ProtoOutput.computeUInt64Size(3, this.buildTime);
        }

        public void writeContent(ProtoOutput output) throws IOException {
            output.writeBytes(1, ByteData.fromString(this.buildId));
            output.writeBytes(2, ByteData.fromString(this.version));
            output.writeUInt64(3, this.buildTime);
        }
    }

    private static final class BinaryImageField extends ProtoField {
        private final long baseAddress;
        private final String path;
        private final long size;
        private final String uuid;

        public BinaryImageField(BinaryImage data) {
            // Each image becomes one repeated field 4 inside the signal group.
            super(4);
            this.baseAddress = data.baseAddress;
            this.size = data.size;
            this.path = data.path;
            this.uuid = data.uuid;
        }

        public int contentSize() {
            return ((ProtoOutput.computeUInt64Size(1, this.baseAddress) + ProtoOutput.computeUInt64Size(2, this.size)) + ProtoOutput.computeBytesSize(3, ByteData.fromString(this.path))) + ProtoOutput.computeBytesSize(4, ByteData.fromString(this.uuid));
        }

        public void writeContent(ProtoOutput output) throws IOException {
            output.writeUInt64(1, this.baseAddress);
            output.writeUInt64(2, this.size);
            output.writeBytes(3, ByteData.fromString(this.path));
            output.writeBytes(4, ByteData.fromString(this.uuid));
        }
    }

    private static final class KeyValueField extends ProtoField {
        private final String key;
        private final String value;

        public KeyValueField(KeyValue data) {
            super(2);
            this.key = data.key;
            this.value = data.value;
        }

        public int contentSize() {
            int s = ProtoOutput.computeBytesSize(1, ByteData.fromString(this.key));
            // A null value is encoded as an empty string; the key has no such default.
            return s + ProtoOutput.computeBytesSize(2, ByteData.fromString(this.value == null ? "" : this.value));
        }

        public void writeContent(ProtoOutput output) throws IOException {
            output.writeBytes(1, ByteData.fromString(this.key));
            output.writeBytes(2, ByteData.fromString(this.value == null ? "" : this.value));
        }
    }

    /**
     * Field 3 of the root: the signal group as field 1, then the key-value entries, each as field
     * 2.
     */
    private static final class EventGroupField extends ProtoField {
        public EventGroupField(SignalGroupField signalGroup, FieldList keyValues) {
            super(3, signalGroup, keyValues);
        }
    }

    private static final class SignalGroupField extends ProtoField {
        public SignalGroupField(BuildInfoField buildInfo, FieldList threads, FieldList binaryImages) {
            // Children are written in this order, not in the constructor's parameter order: stack
            // frames first, then build info, then binary images.
            super(1, threads, buildInfo, binaryImages);
        }
    }

    private static final class DeviceInfoField extends ProtoField {
        private final int batteryVelocity;
        private final float batteryLevel;
        private final long diskUsed;
        private final int orientation;
        private final boolean proximityOn;
        private final long ramUsed;

        public DeviceInfoField(float batteryLevel, int batteryVelocity, boolean proximityOn, int orientation, long ramUsed, long diskUsed) {
            super(5);
            this.batteryLevel = batteryLevel;
            this.batteryVelocity = batteryVelocity;
            this.proximityOn = proximityOn;
            this.orientation = orientation;
            this.ramUsed = ramUsed;
            this.diskUsed = diskUsed;
        }

        public int contentSize() {
            return ((((((0 + ProtoOutput.computeFloatSize(1, this.batteryLevel)) + ProtoOutput.computeSInt32Size(2, this.batteryVelocity)) + ProtoOutput.computeBoolSize(3, this.proximityOn)) + ProtoOutput.computeUInt32Size(4, this.orientation)) + ProtoOutput.computeUInt64Size(5, this.ramUsed)) + ProtoOutput.computeUInt64Size(6, this.diskUsed));
        }

        public void writeContent(ProtoOutput output) throws IOException {
            output.writeFloat(1, this.batteryLevel);
            // The only field here written with the signed variant; the rest are unsigned, float or
            // bool.
            output.writeSInt32(2, this.batteryVelocity);
            output.writeBool(3, this.proximityOn);
            output.writeUInt32(4, this.orientation);
            output.writeUInt64(5, this.ramUsed);
            output.writeUInt64(6, this.diskUsed);
        }
    }

    private static final class StackFrameField extends ProtoField {
        private final int index;
        private final String name;

        public StackFrameField(StackFrame frame, FieldList subframes) {
            // Each stack frame is field 1 of the signal group and carries its thread-info entries
            // as field 3 children.
            super(1, subframes);
            this.name = frame.name;
            this.index = frame.index;
        }

        private boolean hasName() {
            return this.name != null && this.name.length() > 0;
        }

        public int contentSize() {
            // Field 1 is left out for a null or empty name while the index is always written;
            // writeContent makes the same hasName test so the length prefix stays correct.
            return (hasName() ? ProtoOutput.computeBytesSize(1, ByteData.fromString(this.name)) : 0) + ProtoOutput.computeUInt32Size(2, this.index);
        }

        public void writeContent(ProtoOutput output) throws IOException {
            if (hasName()) {
                output.writeBytes(1, ByteData.fromString(this.name));
            }
            output.writeUInt32(2, this.index);
        }
    }

    /**
     * Placeholder for absent optional data: zero size and no output, so the parent's length and
     * bytes are as if the child were not there.
     */
    private static final class EmptyField extends ProtoField {
        public EmptyField() {
            super(0);
        }

        public int totalSize() {
            return 0;
        }

        public void write(ProtoOutput output) {
        }
    }

    private static final class ThreadInfoField extends ProtoField {
        private final long address;
        private final int importance;
        private final long offset;
        private final String symbol;
        private final String file;

        public ThreadInfoField(StackFrame.ThreadInfo data) {
            super(3);
            this.address = data.address;
            this.symbol = data.symbol;
            this.file = data.file;
            this.offset = data.offset;
            this.importance = data.importance;
        }

        public int contentSize() {
            return (((ProtoOutput.computeUInt64Size(1, this.address) + ProtoOutput.computeBytesSize(2, ByteData.fromString(this.symbol))) + ProtoOutput.computeBytesSize(3, ByteData.fromString(this.file))) + ProtoOutput.computeUInt64Size(4, this.offset)) + ProtoOutput.computeUInt32Size(5, this.importance);
        }

        public void writeContent(ProtoOutput output) throws IOException {
            output.writeUInt64(1, this.address);
            output.writeBytes(2, ByteData.fromString(this.symbol));
            output.writeBytes(3, ByteData.fromString(this.file));
            output.writeUInt64(4, this.offset);
            output.writeUInt32(5, this.importance);
        }
    }

    /**
     * Field 6 of the root, wrapping the log bytes as its field 1.
     */
    private static final class LogDataField extends ProtoField {
        ByteData logData;

        public LogDataField(ByteData logData) {
            super(6);
            this.logData = logData;
        }

        public int contentSize() {
            return ProtoOutput.computeBytesSize(1, this.logData);
        }

        public void writeContent(ProtoOutput out) throws IOException {
            out.writeBytes(1, this.logData);
        }
    }

    /**
     * Transparent container for repeated entries: it overrides write and totalSize to emit only
     * its elements, so its tag 0 and a length prefix are never written and each element appears as
     * a sibling field inside the parent.
     */
    private static final class FieldList extends ProtoField {
        private final ProtoField[] fields;

        public FieldList(ProtoField... fields) {
            super(0);
            this.fields = fields;
        }

        public void write(ProtoOutput output) throws IOException {
            for (ProtoField protoField : this.fields) {
                protoField.write(output);
            }
        }

        public int totalSize() {
            int s = 0;
            for (ProtoField protoField : this.fields) {
                s += protoField.totalSize();
            }
            return s;
        }
    }

    private static NdkEventField buildNdkEvent(NdkEvent ndkEvent, LogStore logFileManager, Map<String, String> appendKeyValuePairs) {
        // A null build info still yields a build node, built from empty strings and a zero time.
        BuildInfo buildInfoData = ndkEvent.buildInfo != null ? ndkEvent.buildInfo : EMPTY_BUILD_INFO;
        BuildInfoField buildInfo = new BuildInfoField(buildInfoData);
        FieldList threads = createStackFrameList(ndkEvent.stackFrames);
        FieldList images = createBinaryImageList(ndkEvent.binaryImages);
        SignalGroupField signalGroup = new SignalGroupField(buildInfo, threads, images);
        // Event pairs are merged with the appended pairs before encoding, so the key-value list
        // comes out sorted with unique keys.
        FieldList keyValues = createKeyValueList(mergeKeyValues(ndkEvent.keyValues, appendKeyValuePairs));
        EventGroupField eventGroup = new EventGroupField(signalGroup, keyValues);
        ProtoField deviceInfo = createDeviceInfo(ndkEvent.deviceData);
        ByteData logData = logFileManager.getLogBytes();
        if (logData == null) {
            Framework.getLogger().log("CrashlyticsCore", "No log data to include with this event.");
        }
        // The log store is cleared as soon as its bytes are taken, before anything reaches the
        // output, and whether or not there were any bytes.
        logFileManager.clearLog();
        // With no log bytes the slot gets an EmptyField, so field 6 is omitted rather than written
        // empty.
        ProtoField logDataField = logData != null ? new LogDataField(logData) : new EmptyField();
        return new NdkEventField(ndkEvent.timestamp, "ndk-crash", eventGroup, deviceInfo, logDataField);
    }

    /**
     * Builds the whole tree in memory, reading and clearing the log store along the way, then
     * writes it in one pass.
     */
    public static void writeNdkEvent(NdkEvent ndkEvent, LogStore logFileManager, Map<String, String> appendKeyValuePairs, ProtoOutput out) throws IOException {
        buildNdkEvent(ndkEvent, logFileManager, appendKeyValuePairs).write(out);
    }

    private static ProtoField createDeviceInfo(DeviceData deviceData) {
        if (deviceData == null) {
            // No device data means no field 5 at all.
            return new EmptyField();
        }
        // battery percentage is stored as a 0..1 fraction
        return new DeviceInfoField(deviceData.batteryPercent / 100.0f, deviceData.batteryVelocity, deviceData.proximityOn, deviceData.orientation, deviceData.totalRam - deviceData.availableRam, deviceData.totalDisk - deviceData.availableDisk);
    }

    private static FieldList createBinaryImageList(BinaryImage[] images) {
        BinaryImageField[] imageFields;
        if (images != null) {
            imageFields = new BinaryImageField[images.length];
        } else {
            imageFields = EMPTY_BINARY_IMAGES;
        }
        // With a null input the loop runs zero times, so images is never indexed; a null element
        // would fail in the BinaryImageField constructor.
        for (int i = 0; i < imageFields.length; i++) {
            imageFields[i] = new BinaryImageField(images[i]);
        }
        return new FieldList(imageFields);
    }

    private static FieldList createKeyValueList(KeyValue[] items) {
        KeyValueField[] keyValueItems;
        if (items != null) {
            keyValueItems = new KeyValueField[items.length];
        } else {
            keyValueItems = EMPTY_KEY_VALUES;
        }
        for (int i = 0; i < keyValueItems.length; i++) {
            keyValueItems[i] = new KeyValueField(items[i]);
        }
        return new FieldList(keyValueItems);
    }

    private static FieldList createThreadInfoList(StackFrame.ThreadInfo[] threads) {
        ThreadInfoField[] threadFields;
        if (threads != null) {
            threadFields = new ThreadInfoField[threads.length];
        } else {
            threadFields = EMPTY_THREADS;
        }
        for (int i = 0; i < threadFields.length; i++) {
            threadFields[i] = new ThreadInfoField(threads[i]);
        }
        return new FieldList(threadFields);
    }

    private static FieldList createStackFrameList(StackFrame[] frames) {
        StackFrameField[] frameFields;
        if (frames != null) {
            frameFields = new StackFrameField[frames.length];
        } else {
            frameFields = EMPTY_STACK_FRAMES;
        }
        for (int i = 0; i < frameFields.length; i++) {
            // Each frame gets its own thread-info list; a null threadInfos array yields an empty
            // list.
            frameFields[i] = new StackFrameField(frames[i], createThreadInfoList(frames[i].threadInfos));
        }
        return new FieldList(frameFields);
    }

    /**
     * Starts from a sorted copy of appendItems and lets the event's own pairs overwrite equal
     * keys, so the result is sorted by key without duplicates. For example, appended {b=1, a=2}
     * and event [b=3] give [a=2, b=3]. appendItems must be non-null and no key may be null, since
     * TreeMap rejects both.
     */
    private static KeyValue[] mergeKeyValues(KeyValue[] items, Map<String, String> appendItems) {
        KeyValue[] allItems;
        Map<String, String> allItemsMap = new TreeMap(appendItems);
        if (items != null) {
            for (KeyValue item : items) {
                // Among duplicate keys within items, the last occurrence wins.
                allItemsMap.put(item.key, item.value);
            }
        }
        Map.Entry[] pairs = allItemsMap.entrySet().toArray(new Map.Entry[allItemsMap.size()]);
        allItems = new KeyValue[pairs.length];
        for (int i = 0; i < allItems.length; i++) {
            allItems[i] = new KeyValue((String) pairs[i].getKey(), (String) pairs[i].getValue());
        }
        return allItems;
    }
}
