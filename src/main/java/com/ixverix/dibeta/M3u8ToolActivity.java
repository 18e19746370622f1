/*
 * Builds a form in code that takes an m3u8 address and an optional Referer and User-Agent. It then
 * runs an FFmpegKit job on a worker thread. The job either stream-copies the input into a .ts file
 * or re-encodes it to H.264/AAC in an .mp4 under the public Movies directory. The UI thread and
 * the worker share the volatile running flag and activeSession id: the cancel button and onDestroy
 * clear the flag and cancel the session, while the worker polls a latch every 300 ms and stops
 * waiting once the flag is false. The final result is posted back through the main-looper handler,
 * which re-enables the start button and, on success, scans the file into the media library and
 * offers to share it.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Level;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * M3U8 下载合并 / 转码页。
 *
 * 输入：UI 里填写的 m3u8 播放地址、可选 Referer / User-Agent。
 * 输出：合并后的文件保存到 Movies/月明导出/M3U8/，状态写入状态文本并 announceForAccessibility，
 *   成功后询问是否分享。
 *
 * 技术：使用 ffmpeg-kit（FFmpegKit.executeWithArgumentsAsync），
 *   TS 输出直接 copy 合并；MP4 输出用 libx264 + aac 转码。
 */
public class M3u8ToolActivity extends Activity {

    /**
     * Kept so input() can append its label and field to the same vertical layout; it must be set
     * before any input() call.
     */
    private LinearLayout rootHolder;
    private EditText etUrl;
    private EditText etReferer;
    private EditText etUa;
    private Button btnGo;
    private Button btnCancel;
    private ProgressBar progress;
    private TextView tvStatus;


    // 运行标志；取消时置 false
    private volatile boolean running = false;
    /**
     * FFmpegKit session id of the running job, written by the worker once the async call returns;
     * -1 means none yet, and the cancel paths only cancel when it is above zero.
     */
    private volatile long activeSession = -1;

    /**
     * Posts work onto the main thread, because the worker thread must not touch the widgets
     * directly when it finishes.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    // 输出格式：0=合并为 TS（默认，最快 copy）；1=转码为 MP4（通用，较慢）
    private int fmt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("M3U8 下载合并 / 转码");
        int pad = dp(16);

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, dp(16), pad, dp(24));
        // Assigned before the input() calls below, which add their views to it.
        rootHolder = root;

        TextView title = new TextView(this);
        title.setText("粘贴 m3u8 播放地址，下载全部分片、自动解密 AES-128 并合并。可选转成 MP4。全部在本机完成。");
        title.setTextSize(14);
        title.setTextColor(0xFFC7CDD8);
        title.setPadding(0, 0, 0, dp(12));
        root.addView(title);

        etUrl = input("m3u8 地址",
                "https://example.com/index.m3u8", false);
        etReferer = input("Referer（可选）", "防盗链用，例如 https://www.example.com/", false);
        etUa = input("User-Agent（可选）", "留空则用默认浏览器标识", false);

        // 输出格式切换（点按切换，朗读当前项）
        TextView fmtLabel = new TextView(this);
        fmtLabel.setText("输出格式（点选切换）");
        fmtLabel.setTextSize(13);
        fmtLabel.setTextColor(0xFF8F98A8);
        fmtLabel.setContentDescription("输出格式，当前：" + fmtName());
        fmtLabel.setPadding(0, dp(10), 0, dp(4));
        root.addView(fmtLabel);

        TextView btnFmt = new TextView(this);
        btnFmt.setText(fmtName());
        styleButton(btnFmt, 0xFF0EA5E9);
        btnFmt.setOnClickListener(v -> {
            // Flips between 0 and 1; start() copies the value at launch, so toggling during a job
            // does not change that job's output.
            fmt = (fmt + 1) % 2;
            btnFmt.setText(fmtName());
            btnFmt.setContentDescription("输出格式，当前：" + fmtName() + "，点击切换");
            announce("输出格式：" + fmtName());
        });
        root.addView(btnFmt, lpMatchTop(dp(4)));

        btnGo = new Button(this);
        btnGo.setText("开始下载合并");
        btnGo.setContentDescription("开始下载合并 m3u8");
        root.addView(btnGo, lpMatchTop(dp(12)));

        btnCancel = new Button(this);
        btnCancel.setText("取消当前任务");
        btnCancel.setContentDescription("取消当前下载合并任务");
        btnCancel.setEnabled(false);
        root.addView(btnCancel, lpMatchTop(dp(6)));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        root.addView(progress, lpMatchTop(dp(10)));

        tvStatus = new TextView(this);
        tvStatus.setText("就绪");
        tvStatus.setTextSize(14);
        tvStatus.setTextColor(0xFFFFFFFF);
        tvStatus.setPadding(0, dp(12), 0, 0);
        root.addView(tvStatus);

        btnGo.setOnClickListener(v -> start());
        // Only clears the flag and asks FFmpegKit to cancel; the worker notices the flag within
        // about 300 ms and then resets the buttons itself.
        btnCancel.setOnClickListener(v -> {
            running = false;
            try {
                if (activeSession > 0) FFmpegKit.cancel(activeSession);
            } catch (Throwable t) { /* ignore */ }
            announce("已请求取消");
        });

        scroll.addView(root);
        setContentView(scroll);
    }

    private String fmtName() {
        return fmt == 0 ? "合并为 TS（最快，原画质）" : "转码为 MP4（通用，较慢）";
    }

    /**
     * Adds a label and then an edit field to rootHolder, so the order of calls decides the
     * on-screen order; onlyNumbers limits the keyboard to digits, and every current caller passes
     * false.
     */
    private EditText input(String label, String hint, boolean onlyNumbers) {
        TextView lb = new TextView(this);
        lb.setText(label);
        lb.setTextSize(13);
        lb.setTextColor(0xFF8F98A8);
        rootHolder.addView(lb);
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setContentDescription(label + "，输入" + hint);
        if (onlyNumbers) et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setTextColor(0xFFFFFFFF);
        et.setHintTextColor(0xFF8F98A8);
        et.setPadding(dp(12), dp(10), dp(12), dp(10));
        rootHolder.addView(et, lpMatchTop(dp(2)));
        return et;
    }

    private void start() {
        String m3u8 = etUrl.getText().toString().trim();
        if (!m3u8.toLowerCase().startsWith("http")) {
            announce("请填写 http 或 https 开头的 m3u8 地址");
            toast("请填写有效的 m3u8 地址");
            return;
        }
        if (!m3u8.toLowerCase().split("\\?")[0].endsWith(".m3u8") && !m3u8.contains(".m3u8")) {
            // 放行但提示一下
            announce("提示：地址看起来不是 m3u8，仍将尝试处理");
        }
        running = true;
        btnGo.setEnabled(false);
        btnCancel.setEnabled(true);
        progress.setProgress(0);
        setStatus("准备中…");

        final String referer = etReferer.getText().toString().trim();
        final String ua = etUa.getText().toString().trim();
        // Read on the UI thread so the worker uses the format chosen at start, even if the toggle
        // is pressed later.
        final int outFmt = fmt;

        new Thread(() -> {
            try {
                File outDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "月明导出/M3U8");
                if (!outDir.exists()) outDir.mkdirs();
                String ext = (outFmt == 0) ? ".ts" : ".mp4";
                // The millisecond timestamp keeps names distinct between runs, and -y below
                // overwrites any clash instead of stopping.
                File out = new File(outDir, "M3U8_" + System.currentTimeMillis() + ext);

                List<String> args = new ArrayList<>();
                // Headers are added before -i so FFmpeg applies them to the input requests; an
                // empty string means neither field was filled, and the option is left out.
                String headers = buildHeaders(referer, ua);
                if (!headers.isEmpty()) {
                    args.add("-headers");
                    args.add(headers);
                }
                // 允许 http/https/加密片段等协议
                args.add("-protocol_whitelist");
                args.add("file,http,https,tcp,tls,crypto,data");
                args.add("-i"); args.add(m3u8);
                if (outFmt == 0) {
                    // 合并为 TS：不重编码，最快
                    args.add("-c"); args.add("copy");
                } else {
                    // 转码为 MP4：H.264 + AAC，通用但较慢
                    args.add("-c:v"); args.add("libx264");
                    args.add("-preset"); args.add("veryfast");
                    args.add("-c:a"); args.add("aac");
                    args.add("-b:a"); args.add("128k");
                }
                // Makes FFmpeg overwrite an existing output file instead of stopping to ask.
                args.add("-y");
                args.add(out.getAbsolutePath());

                final String[] argArr = args.toArray(new String[0]);
                ui.post(() -> setStatus("下载合并中，请稍候…"));

                // 异步运行并等待（避免阻塞 UI，同时通过 CountDownLatch 同步结果）
                final CountDownLatch latch = new CountDownLatch(1);
                // Filled by the completion callback before the latch is counted down; it stays
                // null if the wait is broken off by cancel before the callback runs.
                final AtomicReference<FFmpegSession> sessionRef = new AtomicReference<>();
                // Shared by the log callback and the worker, hence the synchronized blocks around
                // each access.
                final StringBuilder errorLog = new StringBuilder();

                FFmpegSession session = FFmpegKit.executeWithArgumentsAsync(
                        argArr,
                        completed -> {
                            sessionRef.set(completed);
                            latch.countDown();
                        },
                        log -> {
                            // 收集错误日志，帮助用户看到失败原因（仅 ERROR / FATAL 级别）
                            Level lvl = log.getLevel();
                            if (lvl == Level.AV_LOG_ERROR || lvl == Level.AV_LOG_FATAL) {
                                String msg = log.getMessage();
                                synchronized (errorLog) {
                                    // Appends while the log is under 1000 chars, so the last
                                    // appended message can push it past that.
                                    if (msg != null && errorLog.length() < 1000) {
                                        errorLog.append(msg).append('\n');
                                    }
                                }
                            }
                        },
                        stats -> {
                            // FFmpeg 输出时间进度（粗略），映射到 ProgressBar
                            int v = (int) Math.min(95L, Math.max(0L, (long) stats.getTime() / 1000L / 60L));
                            progress.setProgress(v);
                        }
                );

                try {
                    // A null session leaves -1, which the cancel paths skip.
                    long sid = session != null ? session.getSessionId() : -1;
                    activeSession = sid;
                } catch (Throwable ignored) { }

                // 等待完成（简单轮询，循环内检查取消标志）
                boolean finished = false;
                while (!finished) {
                    // Waits in 300 ms slices so a cleared running flag is seen between slices;
                    // once the latch releases, finished ends the loop normally.
                    finished = latch.await(300, java.util.concurrent.TimeUnit.MILLISECONDS);
                    if (!finished && !running) {
                        // 用户请求取消
                        try { if (activeSession > 0) { FFmpegKit.cancel(activeSession); } } catch (Throwable ignored) { }
                        break;
                    }
                }
                // After a cancel break the callback may not have run, so done and rc can be null
                // and the result is reported as a failure.
                FFmpegSession done = sessionRef.get();
                ReturnCode rc = done == null ? null : done.getReturnCode();
                // Success needs a success return code and a non-empty output file, so a success
                // code that wrote nothing still counts as a failure.
                boolean ok = rc != null && ReturnCode.isSuccess(rc) && out.exists() && out.length() > 0;

                // 保存/用户可读信息（必须 final 便于被 UI 线程 lambda 捕获）
                final String outPath = out.getAbsolutePath();
                final long sizeBytes = out.exists() ? out.length() : 0;
                final String errText;
                synchronized (errorLog) { errText = errorLog.length() > 0 ? errorLog.toString().trim() : null; }
                final String infoAll = ok
                        ? "完成，已保存到 " + outPath + "（" + fmtSize(sizeBytes) + "）"
                        : "失败：" + (errText != null ? errText : (rc == null ? "被取消或无返回" : String.valueOf(rc)));
                final boolean success = ok;
                final String finalMsg = infoAll;
                ui.post(() -> {
                    // Runs on the main thread, where the flag and buttons are reset for both
                    // success and failure.
                    running = false;
                    btnGo.setEnabled(true);
                    btnCancel.setEnabled(false);
                    progress.setProgress(success ? 100 : 0);
                    setStatus(finalMsg);
                    announce(finalMsg);
                    if (success) {
                        // 通知媒体库，并询问是否分享
                        try {
                            // Registers the file with the media library under the matching MIME
                            // type so gallery apps can list it; a failure here is ignored and
                            // sharing is still offered.
                            MediaScannerConnection.scanFile(M3u8ToolActivity.this,
                                    new String[]{outPath},
                                    new String[]{outFmt == 0 ? "video/mp2t" : "video/mp4"}, null);
                        } catch (Throwable ignored) { }
                        offerShare(outPath, outFmt == 0 ? "video/mp2t" : "video/mp4");
                    }
                });

            } catch (Throwable t) {
                // Some throwables carry no message, so toString() supplies at least the class
                // name.
                final String em = t.getMessage() == null ? t.toString() : t.getMessage();
                ui.post(() -> {
                    running = false;
                    btnGo.setEnabled(true);
                    btnCancel.setEnabled(false);
                    setStatus("出错：" + em);
                    announce("出错：" + em);
                });
            }
        }, "m3u8-worker").start();
    }

    private String buildHeaders(String referer, String ua) {
        StringBuilder sb = new StringBuilder();
        if (!referer.isEmpty()) sb.append("Referer: ").append(referer).append("\r\n");
        if (!ua.isEmpty()) sb.append("User-Agent: ").append(ua).append("\r\n");
        return sb.toString();
    }

    /** 合并成功后询问是否分享。 */
    private void offerShare(String path, String mime) {
        try {
            new AlertDialog.Builder(this)
                    .setTitle("合并完成")
                    .setMessage("文件已保存，是否分享？\n" + path)
                    .setPositiveButton("分享", (d, w) -> {
                        try {
                            // Shares through a content URI from the authority package name plus
                            // ".fileprovider"; the read-grant flag lets the receiving app open it,
                            // and any failure falls back to a toast.
                            android.content.Intent share = new android.content.Intent(
                                    android.content.Intent.ACTION_SEND);
                            share.setType(mime);
                            share.putExtra(android.content.Intent.EXTRA_STREAM,
                                    FileProvider.getUriForFile(M3u8ToolActivity.this,
                                            getPackageName() + ".fileprovider",
                                            new File(path)));
                            share.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(android.content.Intent.createChooser(share, "分享文件"));
                        } catch (Throwable e) {
                            toast("此设备不支持分享，文件已保存到相册目录");
                        }
                    })
                    .setNegativeButton("知道了", null)
                    .show();
        } catch (Throwable ignore) { }
    }

    /**
     * Also updates the content description so screen readers read the status with its prefix.
     */
    private void setStatus(String msg) {
        tvStatus.setText(msg);
        tvStatus.setContentDescription("状态：" + msg);
    }

    /**
     * Speaks the message through accessibility and also shows it as a toast, so each status change
     * reaches both.
     */
    private void announce(String msg) {
        tvStatus.announceForAccessibility(msg);
        toast(msg);
    }

    private void toast(String msg) {
        try { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) { }
    }

    private int dp(int v) {
        // The cast truncates toward zero; at density 2.75, 16 gives 44.
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private String fmtSize(long b) {
        // Thresholds are binary: 1023 stays in bytes, 1536 gives "1.5 KB", and 3145728 gives "3.0
        // MB".
        if (b < 1024) return b + " B";
        if (b < 1024 * 1024) return String.format("%.1f KB", b / 1024.0);
        return String.format("%.1f MB", b / (1024.0 * 1024));
    }

    private LinearLayout.LayoutParams lpMatchTop(int topMargin) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with the height taken from the
        // content.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = topMargin;
        return lp;
    }

    private void styleButton(TextView b, int bg) {
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(15);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(bg);
        gd.setCornerRadius(dp(8));
        b.setBackground(gd);
        // Focusable and clickable so the styled TextView takes touch and accessibility focus like
        // a button.
        b.setFocusable(true);
        b.setClickable(true);
    }

    @Override
    protected void onDestroy() {
        // Stops a job that is still running when the screen is destroyed, using the same
        // flag-and-cancel steps as the cancel button.
        running = false;
        try { if (activeSession > 0) FFmpegKit.cancel(activeSession); } catch (Throwable ignored) { }
        super.onDestroy();
    }
}
