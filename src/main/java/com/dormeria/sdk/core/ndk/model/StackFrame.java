/*
 * Describes one stack frame by name and index, with an array of nested ThreadInfo entries.
 * ThreadInfo holds an address, symbol, file, offset and importance. NdkReportExample fills these
 * with the thread's id and name, the frame's file and line, and the thread's priority.
 */
package com.dormeria.sdk.core.ndk.model;

public class StackFrame {
    public final String name;
    public final int index;
    public final ThreadInfo[] threadInfos;

    public StackFrame(String name, int index, ThreadInfo[] threadInfos) {
        this.name = name;
        this.index = index;
        this.threadInfos = threadInfos;
    }

    public static class ThreadInfo {
        public final long address;
        public final String symbol;
        public final String file;
        public final long offset;
        public final int importance;

        public ThreadInfo(long address, String symbol, String file, long offset, int importance) {
            this.address = address;
            this.symbol = symbol;
            this.file = file;
            this.offset = offset;
            this.importance = importance;
        }
    }
}
