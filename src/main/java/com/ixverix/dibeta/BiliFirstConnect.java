/*
 * Measures candidate download URLs one after another and ranks the ones that answer. race passes
 * each {url, label} row to probe, which sends a ranged GET with up to three attempts, times the
 * wait for response headers and the read of a 64KB sample, and builds a Channel. Channels that
 * fail every attempt get zeroed fields and are kept only in all. The usable list is sorted by
 * sampled speed, then by first-response latency, so its first entry is the winner. A volatile
 * cancelled flag set by cancel stops new attempts, and progress lines go to the optional callback
 * and to CrashHandler.
 */
package com.ixverix.dibeta;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 【B 站首次连接 · 纯 Java 通道测速优选】
 *
 * 对候选下载通道逐条发起真实 GET（Range: bytes=0-65535，仅取 64KB 小样本），记录 HTTP 码、
 * 首包 TTFB 毫秒、真实下载样本速度（MB/s）、是否支持 Range。可用通道按
 * 「实测 MB/s 从高到低 + TTFB 从低到高」排序。
 *
 * 测速失败的通道判定为“不可用”，不进入可用列表。仅依赖 OkHttp。
 */
public final class BiliFirstConnect {

    /** 探测时单条通道读到这么多字节（64KB）就停 */
    private static final long PROBE_BYTES = 64 * 1024;
    /** 探测请求默认带的 UA */
    private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    /** 单条通道失败后的重试次数，用尽后跳过该条 */
    private static final int PER_CHANNEL_RETRY = 2;

    /** 外部用来喂诊断日志的回调（可空） */
    public interface DiagCb { void onDiag(String line); }

    /** 单条通道的测速结果 */
    public static final class Channel {
        public final String url;      // 候选 URL
        public final String label;    // 给用户看的标签
        public final int http;        // HTTP 码（206/200 等；失败为 0）
        public final long ttfbMs;     // 首包延迟(ms)；失败为 0
        public final long bytes;      // 实测读到的字节数
        public final double mbps;     // 实测样本下载速度 MB/s（失败为 0）
        public final boolean rangeOk; // 是否支持 Range（206 或带 Content-Range）
        public final boolean ok;      // 是否可用（206/200 且读到了数据）

        public Channel(String url, String label, int http, long ttfbMs, long bytes, double mbps, boolean rangeOk, boolean ok) {
            this.url = url; this.label = label; this.http = http; this.ttfbMs = ttfbMs;
            this.bytes = bytes; this.mbps = mbps; this.rangeOk = rangeOk; this.ok = ok;
        }
    }

    /** 测速结果：可用通道（已排序）+ 全量候选 */
    public static final class Race {
        public final List<Channel> usable = new ArrayList<>(); // 可用通道，已按速度降序
        public final List<Channel> all = new ArrayList<>();    // 全量候选（含失败）

        /** 是否决出主通道 */
        public boolean hasWinner() { return !usable.isEmpty(); }

        /** 主通道 URL（无可用通道时返回空串，由调用方决定是否回退） */
        public String winnerUrl() { return usable.isEmpty() ? "" : usable.get(0).url; }
    }

    private final OkHttpClient client;
    private final DiagCb diag;
    /**
     * Volatile so a cancel from another thread is seen by the probing thread before its next
     * attempt; nothing resets it, so a later race on the same instance stops at its first probe
     * and returns empty lists.
     */
    private volatile boolean cancelled = false;

    /**
     * @param client 复用现有 OkHttpClient（缺省则自建一个保守超时的）
     * @param diag   诊断回调
     */
    public BiliFirstConnect(OkHttpClient client, DiagCb diag) {
        this.diag = diag;
        // The fallback client follows redirects, so a redirected URL is timed at its final target.
        this.client = (client != null) ? client : new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true).followSslRedirects(true)
                .build();
    }

    /** 取消后不再发起新的探测 */
    public void cancel() { cancelled = true; }

    private void log(String line) {
        // Each sink has its own try, so a throwing callback neither suppresses the CrashHandler
        // line nor aborts a probe.
        if (diag != null) { try { diag.onDiag(line); } catch (Throwable ignored) {} }
        try { CrashHandler.log("ACTION", "BiliFirstConnect", line); } catch (Throwable ignored) {}
    }

    /** 取 URL 的 host 作可读标签 */
    private static String hostOf(String u) {
        try { return new URL(u).getHost(); } catch (Exception e) { return "未知通道"; }
    }

    /**
     * 对单条 URL 做一次「64KB 小样本」GET 测速，失败带 {@link #PER_CHANNEL_RETRY} 次自动重试。
     * 单次失败只跳过本条，不影响其它。
     */
    private Channel probe(String url, String label, String referer, String ua) {
        // A null or empty ua falls back to the built-in browser string.
        String useUa = (ua == null || ua.isEmpty()) ? UA : ua;
        // attempt runs 0, 1, 2, so a channel gets at most three requests.
        for (int attempt = 0; attempt <= PER_CHANNEL_RETRY; attempt++) {
            // Checked before every attempt; returning null tells race to stop the loop.
            if (cancelled) return null;
            long t0 = System.currentTimeMillis();
            Response resp = null;
            try {
                // The Range end is inclusive, so bytes=0-65535 asks for exactly 65536 bytes.
                Request.Builder rb = new Request.Builder().url(url)
                        .header("User-Agent", useUa)
                        .header("Range", "bytes=0-" + (PROBE_BYTES - 1));
                if (referer != null && !referer.isEmpty()) rb.header("Referer", referer);
                resp = client.newCall(rb.build()).execute();
                int code = resp.code();
                // A 200 that still carries Content-Range also counts as range support.
                boolean rangeOk = (code == 206) || (resp.header("Content-Range") != null);
                boolean ok = (code == 200 || code == 206);
                if (!ok) {
                    log("  · " + label + " HTTP " + code + (attempt < PER_CHANNEL_RETRY ? "，正在重试…" : "，已跳过"));
                    // continue still runs the finally below, which closes this response before the
                    // next attempt.
                    continue; // 重试
                }
                // Taken once execute has returned headers, so ttfb covers connect, request and
                // header wait, and download timing starts here.
                long tFirst = System.currentTimeMillis();
                // 读 64KB 小样本算下载速度（不落盘，量很小）
                long got = 0;
                ResponseBody rb2 = resp.body();
                if (rb2 != null) {
                    byte[] buf = new byte[16 * 1024];
                    // The count is checked before each read, so a server that ignores Range and
                    // sends a full body can push got past 65536 by less than one 16KB buffer.
                    InputStream in = rb2.byteStream();
                    int n;
                    while (got < PROBE_BYTES && (n = in.read(buf)) != -1) got += n;
                    try { rb2.close(); } catch (Throwable ignored) {}
                }
                long t1 = System.currentTimeMillis();
                // Both intervals are clamped to at least 1 ms, so an instant response never
                // divides by zero.
                long ttfb = Math.max(1, tFirst - t0);
                long dlMs = Math.max(1, t1 - tFirst);
                // Example: 65536 bytes read in 50 ms gives 0.0625 MB / 0.05 s = 1.25 MB/s.
                double mbps = (got / 1024.0 / 1024.0) / (dlMs / 1000.0);
                // ok depends only on got > 0, so a 200 or 206 with an empty body is recorded in
                // all but left out of usable.
                Channel c = new Channel(url, label, code, ttfb, got, mbps, rangeOk, got > 0);
                log(String.format(Locale.US, "  · %s：HTTP %d，首包 %dms，64KB 实测 %.2f MB/s%s【可用】",
                        label, code, ttfb, mbps, rangeOk ? "，支持分段" : ""));
                return c;
            } catch (Exception e) {
                // Any exception, timeouts included, moves on to the next attempt.
                log("  · " + label + " 连接失败（" + msg(e) + "）" + (attempt < PER_CHANNEL_RETRY ? "，正在重试…" : "，已跳过"));
            } finally {
                if (resp != null) { try { resp.close(); } catch (Throwable ignored) {} }
            }
        }
        // Reached only after every attempt has failed.
        return new Channel(url, label, 0, 0, 0, 0, false, false);
    }

    /**
     * 对一组候选做纯 Java 通道测速并排序。
     *
     * @param candidates 二维数组：每行 {url, label}
     * @param referer    可选 Referer
     * @param ua         可选 UA（null 或空用内置 Chrome UA）
     * @return Race（usable 非空 ⇔ hasWinner）
     */
    public Race race(String[][] candidates, String referer, String ua) {
        Race r = new Race();
        log("① 首连测速：正在逐条探测 " + candidates.length + " 条真实下载通道（每条仅取 64KB 小样本）…");
        for (String[] cand : candidates) {
            // Malformed rows and rows without a URL are skipped without being added to all.
            if (cand == null || cand.length < 2) continue;
            if (cand[0] == null || cand[0].isEmpty()) continue;
            Channel c = probe(cand[0], cand[1], referer, ua);
            // Channels measured before the cancel stay in the lists and are still sorted below.
            if (c == null) break; // 被取消
            r.all.add(c);
            if (c.ok) r.usable.add(c);
        }
        // 排序：实测 MB/s 降序 → TTFB 升序
        Collections.sort(r.usable, new Comparator<Channel>() {
            @Override public int compare(Channel a, Channel b) {
                // Comparing b to a gives descending speed; ties go to lower TTFB, so two channels
                // at 2.00 MB/s with 30 ms and 80 ms put the 30 ms one first.
                int s = Double.compare(b.mbps, a.mbps);
                if (s != 0) return s;
                return Long.compare(a.ttfbMs, b.ttfbMs);
            }
        });
        if (r.hasWinner()) {
            Channel w = r.usable.get(0);
            // The last count is the number of usable channels after the winner.
            log(String.format(Locale.US, "② 择优完成：主通道 = %s（%.2f MB/s，首包 %dms），其余 %d 条作网络兜底",
                    w.label, w.mbps, w.ttfbMs, r.usable.size() - 1));
        } else {
            log("② 首连测速：全部候选暂不可用，将自动回退原有默认下载通道（能力不丢）");
        }
        return r;
    }

    private static String msg(Throwable t) {
        if (t == null) return "未知错误";
        // SocketTimeoutException is a subclass, so read and connect timeouts get this fixed
        // phrase.
        if (t instanceof InterruptedIOException) return "连接超时/被中断";
        String m = t.getMessage();
        // Exceptions without a message are shown by their simple class name.
        return (m == null || m.isEmpty()) ? t.getClass().getSimpleName() : m;
    }
}
