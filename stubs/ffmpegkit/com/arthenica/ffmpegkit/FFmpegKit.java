/*
 * Stand-in for ffmpeg-kit's com.arthenica.ffmpegkit.FFmpegKit (the library is not served here).
 * Each run hands its arguments to Debian's ffmpeg binary (ProcessBuilder) and reports its real
 * exit code, its stderr lines as logs (levels from "-loglevel level+..."), and its position as
 * statistics (from "-progress pipe:1"). cancel(id) stops the process; the run then ends with 255.
 */
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegKit {
    private static final Map<Long, FFmpegSession> RUNNING = new ConcurrentHashMap<>();
    private static final ExecutorService ASYNC = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ffmpegkit-async");
        t.setDaemon(true);
        return t;
    });
    // "[mp3 @ 0x55..] [error] text": the context part stays in the message, the level tag goes.
    private static final Pattern TAGGED = Pattern.compile("^((?:\\[[^\\]]* @ 0x[0-9a-f]+\\] )?)\\[([a-z]+)\\] (.*)$", Pattern.DOTALL);

    private FFmpegKit() {}

    /** The command is split like a shell does: spaces separate, quotes and backslashes group. */
    public static FFmpegSession execute(String command) {
        return executeWithArguments(split(command));
    }

    public static FFmpegSession executeWithArguments(String[] arguments) {
        FFmpegSession s = new FFmpegSession(arguments, null, null, null);
        RUNNING.put(s.getSessionId(), s);
        run(s);
        return s;
    }

    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback completeCallback,
                                                          LogCallback logCallback, StatisticsCallback statisticsCallback) {
        FFmpegSession s = new FFmpegSession(arguments, completeCallback, logCallback, statisticsCallback);
        RUNNING.put(s.getSessionId(), s);
        ASYNC.execute(() -> run(s));
        return s;
    }

    public static void cancel(long sessionId) {
        FFmpegSession s = RUNNING.get(sessionId);
        if (s == null) return;
        s.cancelled = true;
        Process p = s.process;
        if (p != null) p.destroy();
    }

    private static void run(FFmpegSession s) {
        try {
            if (s.cancelled) s.returnCode = new ReturnCode(ReturnCode.CANCEL);
            else launch(s);
        } catch (Throwable t) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            s.failStackTrace = sw.toString();
        } finally {
            RUNNING.remove(s.getSessionId());
            s.finished.countDown();
        }
        if (s.completeCallback != null) s.completeCallback.apply(s);
    }

    private static void launch(FFmpegSession s) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add("ffmpeg");
        cmd.add("-nostdin");
        cmd.add("-nostats");
        cmd.add("-progress");
        cmd.add("pipe:1");
        boolean levelGiven = false;
        String[] a = s.arguments == null ? new String[0] : s.arguments;
        for (int i = 0; i < a.length; i++) {
            cmd.add(a[i]);
            if (("-loglevel".equals(a[i]) || "-v".equals(a[i])) && i + 1 < a.length) {
                levelGiven = true;
                String v = a[++i];
                cmd.add(v.contains("level") ? v : "level+" + v);
            }
        }
        if (!levelGiven) { cmd.add(5, "-loglevel"); cmd.add(6, "level+info"); }

        Process p = new ProcessBuilder(cmd).start();
        s.process = p;
        if (s.cancelled) p.destroy();
        p.getOutputStream().close();
        Thread err = new Thread(() -> readLogs(s, p.getErrorStream()), "ffmpegkit-log");
        err.start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            long us = -1;
            while ((line = out.readLine()) != null) {
                if (line.startsWith("out_time_us=")) {
                    try { us = Long.parseLong(line.substring(12).trim()); } catch (NumberFormatException e) { us = -1; }
                } else if (line.startsWith("progress=") && us >= 0 && s.statisticsCallback != null) {
                    try { s.statisticsCallback.apply(new Statistics(us / 1000.0)); } catch (RuntimeException ignored) { }
                }
            }
        }
        int code = p.waitFor();
        err.join();
        s.returnCode = new ReturnCode(s.cancelled ? ReturnCode.CANCEL : code);
    }

    private static void readLogs(FFmpegSession s, InputStream in) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                Level level = Level.AV_LOG_STDERR;
                String msg = line;
                Matcher m = TAGGED.matcher(line);
                if (m.matches() && Level.fromTag(m.group(2)) != null) {
                    level = Level.fromTag(m.group(2));
                    msg = m.group(1) + m.group(3);
                }
                s.addLog(new Log(level, msg + "\n"));
            }
        } catch (Exception ignored) {
        }
    }

    private static String[] split(String command) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean any = false;
        char quote = 0;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (quote != 0) {
                if (c == quote) quote = 0;
                else if (c == '\\' && quote == '"' && i + 1 < command.length()) cur.append(command.charAt(++i));
                else cur.append(c);
            } else if (c == '\'' || c == '"') {
                quote = c;
                any = true;
            } else if (c == '\\' && i + 1 < command.length()) {
                cur.append(command.charAt(++i));
                any = true;
            } else if (Character.isWhitespace(c)) {
                if (any) { out.add(cur.toString()); cur.setLength(0); any = false; }
            } else {
                cur.append(c);
                any = true;
            }
        }
        if (any) out.add(cur.toString());
        return out.toArray(new String[0]);
    }
}
