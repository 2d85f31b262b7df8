/*
 * Builds one crash-style event from the running JVM and hands it, with a log file and two OS
 * properties, to NdkReportWriter.writeNdkEvent, which writes through a ProtoOutput over a buffered
 * stream on the report file. Helper methods supply the event's parts: currentStack turns this
 * thread's stack into frames, classPathImages turns class path entries into images laid end to
 * end, and readRam gives the RAM figures. The report's folder supplies the disk figures. Output is
 * flushed, the stream is closed in a finally block, and only then is the report's length read.
 */
package com.dormeria.sdk.core;

import com.dormeria.sdk.core.ndk.model.BinaryImage;
import com.dormeria.sdk.core.ndk.model.BuildInfo;
import com.dormeria.sdk.core.ndk.model.DeviceData;
import com.dormeria.sdk.core.ndk.model.KeyValue;
import com.dormeria.sdk.core.ndk.model.NdkEvent;
import com.dormeria.sdk.core.ndk.model.StackFrame;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

// Usage: NdkReportExample <log file> <report file> [key=value ...]
// Writes a report of this thread's stack, the arguments, the machine's RAM and disk and the log; empties the log.
public class NdkReportExample {

    public static void main(String[] args) throws IOException {
        // Fewer than two arguments ends the run with exit code 2 before any file is opened.
        if (args.length < 2) {
            System.err.println("usage: NdkReportExample <log file> <report file> [key=value ...]");
            System.exit(2);
        }
        // Made absolute so getParentFile below has a folder to return; a bare name such as
        // report.bin would otherwise give null there.
        File report = new File(args[1]).getAbsoluteFile();
        KeyValue[] keyValues = new KeyValue[args.length - 2];
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            // Splits at the first '=' only, so a=b=c gives key a and value b=c; an argument
            // without '=' becomes a key with a null value.
            keyValues[i - 2] = eq < 0 ? new KeyValue(args[i], null) : new KeyValue(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        long[] ram = readRam();
        File disk = report.getParentFile();
        // Battery, proximity and orientation get fixed values; total and usable space are those of
        // the partition holding the report's folder.
        DeviceData device = new DeviceData(100, 0, false, 0, ram[0], ram[1], disk.getTotalSpace(), disk.getUsableSpace());
        // The build time is the last-modified time of the JVM's home folder, which
        // File.lastModified gives as 0 when it cannot be read.
        BuildInfo build = new BuildInfo(System.getProperty("java.vm.version"), System.getProperty("java.version"), new File(System.getProperty("java.home")).lastModified());
        NdkEvent event = new NdkEvent(System.currentTimeMillis(), build, currentStack(), classPathImages(), keyValues, device);
        // A TreeMap keeps these keys sorted, so anything iterating it sees os.arch before os.name.
        Map<String, String> appended = new TreeMap<String, String>();
        appended.put("os.name", System.getProperty("os.name"));
        appended.put("os.arch", System.getProperty("os.arch"));
        OutputStream stream = new BufferedOutputStream(new FileOutputStream(report));
        try {
            ProtoOutput out = new ProtoOutput(stream);
            NdkReportWriter.writeNdkEvent(event, new LogStore(new File(args[0])), appended, out);
            // Pushes the buffered bytes out; the finally block closes the file even when writing
            // throws.
            out.flush();
        } finally {
            stream.close();
        }
        // Read after close, so the length counts every byte written.
        System.out.println("Wrote " + report.length() + " bytes to " + report);
    }

    private static StackFrame[] currentStack() {
        Thread thread = Thread.currentThread();
        StackTraceElement[] elements = thread.getStackTrace();
        StackFrame[] frames = new StackFrame[elements.length];
        for (int i = 0; i < elements.length; i++) {
            StackTraceElement e = elements[i];
            String file = e.getFileName() == null ? "" : e.getFileName();
            // Each frame carries one ThreadInfo built from the thread and the element: thread id
            // as address, thread name as symbol, line number as offset, priority as importance.
            // Line numbers are negative when unknown, so max clamps them to 0.
            StackFrame.ThreadInfo info = new StackFrame.ThreadInfo(thread.getId(), thread.getName(), file, Math.max(0, e.getLineNumber()), thread.getPriority());
            // The frame index is the element's position, 0 being the top of the stack as
            // getStackTrace returns it.
            frames[i] = new StackFrame(e.getClassName() + "." + e.getMethodName(), i, new StackFrame.ThreadInfo[] {info});
        }
        return frames;
    }

    private static BinaryImage[] classPathImages() {
        // Entries are split on the platform's path separator, which is ':' on Unix-like systems
        // and ';' on Windows.
        String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
        BinaryImage[] images = new BinaryImage[paths.length];
        long base = 0;
        for (int i = 0; i < paths.length; i++) {
            File file = new File(paths[i]);
            // The uuid is a name-based UUID of the absolute path, so the same path yields the same
            // uuid on every run.
            images[i] = new BinaryImage(base, file.length(), file.getAbsolutePath(), UUID.nameUUIDFromBytes(file.getAbsolutePath().getBytes(StandardCharsets.UTF_8)).toString());
            // Bases are a running sum of file lengths, so images sit end to end: entries of 100
            // and 50 bytes get bases 0 and 100.
            base += file.length();
        }
        return images;
    }

    // {total, available} in bytes, from /proc/meminfo, or the JVM's heap where there is none
    private static long[] readRam() {
        // Starts from the heap's current total and free memory; these values stay when
        // /proc/meminfo is unreadable or lacks either line.
        long[] ram = {Runtime.getRuntime().totalMemory(), Runtime.getRuntime().freeMemory()};
        File meminfo = new File("/proc/meminfo");
        if (!meminfo.canRead()) {
            return ram;
        }
        try {
            for (String line : Files.readAllLines(meminfo.toPath())) {
                String[] parts = line.trim().split("\\s+");
                if (parts[0].equals("MemTotal:")) {
                    // meminfo reports kB, so MemTotal: 16384 kB becomes 16384 * 1024 = 16777216
                    // bytes.
                    ram[0] = Long.parseLong(parts[1]) * 1024;
                } else if (parts[0].equals("MemAvailable:")) {
                    ram[1] = Long.parseLong(parts[1]) * 1024;
                }
            }
        } catch (IOException e) {
            // readAllLines reads the whole file before the loop starts, so on this error no value
            // has been replaced and the heap figures are returned.
            System.err.println("Could not read " + meminfo + ": " + e);
        }
        return ram;
    }
}
