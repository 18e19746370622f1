/*
 * Stand-in for ffmpeg-kit's com.arthenica.ffmpegkit.FFmpegSession (the library is not served here):
 * one run of Debian's ffmpeg binary, with its exit code and the log lines it wrote.
 */
package com.arthenica.ffmpegkit;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpegSession {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final long sessionId = NEXT_ID.getAndIncrement();
    final String[] arguments;
    final FFmpegSessionCompleteCallback completeCallback;
    final LogCallback logCallback;
    final StatisticsCallback statisticsCallback;
    final CountDownLatch finished = new CountDownLatch(1);
    private final StringBuilder logs = new StringBuilder();
    volatile Process process;
    volatile boolean cancelled;
    volatile ReturnCode returnCode;
    volatile String failStackTrace;

    FFmpegSession(String[] arguments, FFmpegSessionCompleteCallback complete, LogCallback log, StatisticsCallback stats) {
        this.arguments = arguments;
        this.completeCallback = complete;
        this.logCallback = log;
        this.statisticsCallback = stats;
    }

    void addLog(Log log) {
        synchronized (logs) { logs.append(log.getMessage()); }
        if (logCallback != null) try { logCallback.apply(log); } catch (RuntimeException ignored) { }
    }

    public long getSessionId() { return sessionId; }

    /** Null while the run is going on, and when the binary could not be started. */
    public ReturnCode getReturnCode() { return returnCode; }

    /** Waits up to 5 s for a running session to end, then returns every log line so far. */
    public String getAllLogsAsString() {
        try { finished.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        return getLogsAsString();
    }

    public String getLogsAsString() {
        synchronized (logs) { return logs.toString(); }
    }

    /** The stack trace of the exception that stopped the run (e.g. no ffmpeg binary), otherwise null. */
    public String getFailStackTrace() { return failStackTrace; }
}
