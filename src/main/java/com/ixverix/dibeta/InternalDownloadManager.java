/*
 * Keeps a persisted list of download tasks, runs each download on a shared three-thread pool, and
 * shows the list in a self-built activity page. Each task is stored as one JSON object inside a
 * single SharedPreferences string. Every state change goes through update, which reloads the list,
 * edits one task, saves it and calls every registered ProgressCb. The page registers its callback
 * in onResume and removes it in onPause, so it redraws from the stored list while visible.
 * Progress also goes to one shared system notification, whose tap reopens this page.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内置下载管理器（可选下载方式）。
 *
 * <p>由客户端自己用 OkHttp 下载并落盘到公共 Download「星河导出」目录（不可用时降级到 app 私有目录），
 * 并在本页自行展示进度、可重试/删除/打开。下载方式偏好：
 * <ul>
 *   <li>{@code system}   —— 系统下载（默认）；</li>
 *   <li>{@code internal} —— 内置下载管理器（本页自行下载，带进度与状态）。</li>
 * </ul>
 *
 * <p><b>要点</b>：
 * <ul>
 *   <li>下载本身放在静态 {@link ExecutorService} 线程池里运行，不绑定任何 {@link Activity} 引用；
 *       本页 {@link #onPause} 时只移除进度回调，未完成的下载仍在后台继续。</li>
 *   <li>Cookie 由本类显式注入（{@code CookieManager}），随 WebView 会话鉴权。</li>
 *   <li>打开下载好的 APK 交给 {@code InstallBridge}（{@link #openFile(File)}）。</li>
 * </ul>
 */
public class InternalDownloadManager extends Activity {

    /** 下载引擎偏好键（存于 moonlight_prefs）。 */
    public static final String PREF_ENGINE = "download_engine";
    /** 内置下载管理器（本页自行下载，带进度）。 */
    public static final String ENGINE_INTERNAL = "internal";
    /** 系统下载。 */
    public static final String ENGINE_SYSTEM = "system";

    /**
     * The whole task list lives under KEY_TASKS in this preference file; every read reparses it
     * and every write replaces it.
     */
    private static final String PREF = "ym_internal_downloads";
    private static final String KEY_TASKS = "tasks"; // JSON 数组

    /** 最多 3 个任务并发下载 */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);

    /** 进度回调列表；页面在 onResume 注册、onPause 移除 */
    private static final List<ProgressCb> CBS = new CopyOnWriteArrayList<>();

    /**
     * Callbacks are invoked from pool threads, so an implementation that touches views must post
     * to the UI thread itself, as changedCb does.
     */
    public interface ProgressCb { void onChanged(); }

    /**
     * All tasks share this one notification id, so a newer progress or result notification
     * replaces the previous one instead of adding another.
     */
    private static final int NOTIFY_ID = 6018;
    private static final String CHANNEL = "ym_internal_download";

    /** 当前下载引擎（默认 system）。 */
    public static String engine(Context ctx) {
        // Any failure while reading the preference also falls back to ENGINE_SYSTEM, so callers
        // always get a non-null engine name.
        try {
            SharedPreferences sp = ctx.getSharedPreferences("moonlight_prefs", MODE_PRIVATE);
            return sp.getString(PREF_ENGINE, ENGINE_SYSTEM);
        } catch (Throwable ignored) { return ENGINE_SYSTEM; }
    }

    /** 写回下载引擎偏好。 */
    public static void setEngine(Context ctx, String eng) {
        // apply writes asynchronously; a read straight afterwards in the same process already sees
        // the new value.
        try {
            SharedPreferences sp = ctx.getSharedPreferences("moonlight_prefs", MODE_PRIVATE);
            sp.edit().putString(PREF_ENGINE, eng).apply();
        } catch (Throwable ignored) {}
    }

    /** 读取全部下载任务（持久化 JSON，App 重启可恢复显示）。 */
    public static List<Task> tasks(Context ctx) {
        // An empty or missing string gives an empty list; if parsing throws partway, the tasks
        // parsed before the failure are still returned.
        List<Task> out = new ArrayList<>();
        try {
            SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences(PREF, MODE_PRIVATE);
            String raw = sp.getString(KEY_TASKS, "");
            if (raw == null || raw.isEmpty()) return out;
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) out.add(Task.fromJson(arr.getJSONObject(i)));
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Serialises the whole list and replaces the stored string, so passing a filtered list is how
     * tasks get removed.
     */
    private static void save(Context ctx, List<Task> tasks) {
        try {
            JSONArray arr = new JSONArray();
            for (Task t : tasks) arr.put(t.toJson());
            ctx.getApplicationContext().getSharedPreferences(PREF, MODE_PRIVATE)
                    .edit().putString(KEY_TASKS, arr.toString()).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Synchronized on the class so pool threads cannot interleave their read-modify-write cycles;
     * only the first task with a matching id is changed, and an unknown id still saves the list
     * unchanged and fires the callbacks.
     */
    private static synchronized void update(Context ctx, String id, TaskUpdate u) {
        List<Task> list = tasks(ctx);
        for (Task t : list) {
            if (id.equals(t.id)) { u.apply(t); break; }
        }
        save(ctx, list);
        // Each callback runs on the calling thread and its exceptions are swallowed, so one
        // failing listener does not stop the rest or the download.
        for (ProgressCb cb : CBS) { try { cb.onChanged(); } catch (Throwable ignored) {} }
    }

    private interface TaskUpdate { void apply(Task t); }

    /** 任务状态快照（纯数据，便于 Json 持久化）。 */
    public static final class Task {
        public String id;
        public String url;
        public String name;
        /**
         * Only these four strings are set by run, and render and taskView compare against them
         * literally.
         */
        public String status = "queued"; // queued / downloading / done / failed
        public long done;
        /**
         * Holds the body's content length; -1 is stored when the server gives no length, which
         * hides the progress bar in taskView.
         */
        public long total;
        public String path;   // 完成后的本地绝对路径
        public String mime;
        public String error;
        public long ts;

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id); o.put("url", url); o.put("name", name); o.put("mime", mime);
                o.put("status", status); o.put("done", done); o.put("total", total);
                // Null path and error are written as empty strings, so after a reload they read
                // back as "" rather than null.
                o.put("path", path == null ? "" : path);
                o.put("error", error == null ? "" : error); o.put("ts", ts);
            } catch (Throwable ignored) {}
            return o;
        }

        public static Task fromJson(JSONObject o) {
            Task t = new Task();
            try {
                // optString and optLong return "" and 0 for absent keys, so a partial or older
                // record still yields a usable Task instead of throwing.
                t.id = o.optString("id"); t.url = o.optString("url"); t.name = o.optString("name");
                t.status = o.optString("status", "queued"); t.done = o.optLong("done");
                t.total = o.optLong("total"); t.path = o.optString("path");
                t.mime = o.optString("mime"); t.error = o.optString("error");
                t.ts = o.optLong("ts");
            } catch (Throwable ignored) {}
            return t;
        }
    }

    /**
     * 入队一个下载：补全分享码链接，记录任务并交给后台线程池下载。
     *
     * @return 新建任务 id。
     */
    public static String enqueue(Context ctx, String rawUrl, String nameHint, String mimeHint) {
        String url = ensureShareCode(ctx, rawUrl);
        // Id is the current millisecond time plus a random number from 0 to 99999, for example
        // dl_1700000000000_4821.
        String id = "dl_" + System.currentTimeMillis() + "_" + (int)(Math.random() * 100000);
        Task t = new Task();
        t.id = id; t.url = url;
        t.name = safeName(nameHint);
        t.mime = mimeHint == null ? "" : mimeHint;
        t.ts = System.currentTimeMillis();
        // The new task is inserted at index 0 and saved before the pool starts, so it is listed
        // first and run can find it by id.
        List<Task> list = tasks(ctx); list.add(0, t); save(ctx, list);
        POOL.execute(() -> run(ctx, id));
        return id;
    }

    /** 后台线程体：拉取任务并落盘，进度写入任务记录并通知回调。 */
    private static void run(Context ctx, String id) {
        // Status is set before any network work, so even a failure during setup moves the task
        // from queued to downloading to failed.
        update(ctx, id, tt -> tt.status = "downloading");
        File tmp = null;
        try {
            OkHttpClient http = new OkHttpClient.Builder()
                    .build();

            Task task = null;
            for (Task t : tasks(ctx)) if (id.equals(t.id)) { task = t; break; }
            // The task is reloaded from storage; if it was removed before this thread started, the
            // IOException sends it to the failure path.
            if (task == null || task.url.isEmpty()) throw new IOException("任务已不存在");
            final String url = task.url;

            // 构造请求，注入 Cookie（随 WebView 会话）
            Request.Builder b = new Request.Builder().url(url);
            try {
                CookieManager cm = CookieManager.getInstance();
                String ck = cm.getCookie(url);
                // Cookies stored by the WebView for this URL are copied onto the request so the
                // download uses the same logged-in session.
                if (ck != null && !ck.isEmpty()) b.addHeader("Cookie", ck);
            } catch (Throwable ignored) {}
            b.addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 "
                    + "Chrome/120.0 Mobile Safari/537.36");
            Request req = b.build();

            // The name is read again from storage; an empty stored name gets a fallback built from
            // the task id.
            String fname = "";
            for (Task t : tasks(ctx)) {
                if (id.equals(t.id)) { fname = t.name; break; }
            }
            if (fname.isEmpty()) fname = "星河导出_下载_" + id;

            File bytesDir = outDir(ctx);
            File out = new File(bytesDir, fname);
            // Bytes go to a .part file first, so the final name exists only once the whole body
            // has been written.
            tmp = new File(bytesDir, fname + ".part"); // 先写临时文件，完成后 rename

            try (Response resp = http.newCall(req).execute()) {
                if (!resp.isSuccessful() || resp.body() == null) {
                    // Any non-2xx status becomes an IOException carrying the HTTP code, which ends
                    // up in the task's error text.
                    throw new IOException("服务器返回 " + resp.code());
                }
                ResponseBody body = resp.body();
                // contentLength is -1 when the length is unknown; the notification then shows no
                // percentage.
                long total = body.contentLength();
                update(ctx, id, tt -> tt.total = total);
                try (InputStream is = body.byteStream(); FileOutputStream fos = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[16 * 1024];
                    long done = 0, lastNotify = 0;
                    int n;
                    while ((n = is.read(buf)) != -1) {
                        fos.write(buf, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        // Progress is stored and notified at most once every 700 ms; the first
                        // chunk always passes because lastNotify starts at 0.
                        if (now - lastNotify > 700) {
                            final long d = done, tt = total;
                            update(ctx, id, tk -> { tk.done = d; tk.total = tt; });
                            // Percent is integer division on longs, for example 26 MB done of 104
                            // MB total gives 25.
                            notifyProgress(ctx, fname, total > 0 ? (int)(100 * done / total) : -1, false);
                            lastNotify = now;
                        }
                    }
                    fos.flush();
                }
            }
            // 完成：把 .part 重命名为正式文件，并通知媒体库可见
            if (out.exists()) out.delete();
            // If rename fails, the .part contents are copied to the final name and the temp file
            // is deleted.
            if (!tmp.renameTo(out)) {
                // rename 失败时兜底：复制
                try (InputStream in = new FileInputStream(tmp); FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buf = new byte[16 * 1024]; int n;
                    while ((n = in.read(buf)) != -1) fos.write(buf, 0, n);
                }
                tmp.delete();
            }
            // Index the finished file so it shows up for media and file apps.
            scan(ctx, out);
            final File finalOut = out;
            final String finalFname = fname;
            update(ctx, id, tt -> { tt.status = "done"; tt.path = finalOut.getAbsolutePath();
                // When the length was known, done is set equal to total so the page shows exactly
                // 100%.
                if (tt.total > 0) tt.done = tt.total; });
            notifyProgress(ctx, finalFname, 100, true);
        } catch (Throwable e) {
            // Exceptions without a message are recorded by class name, and the text is cut to 160
            // characters to keep the stored JSON and the page short.
            String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            if (msg.length() > 160) msg = msg.substring(0, 160);
            final String m = msg;
            update(ctx, id, tt -> { tt.status = "failed"; tt.error = m; });
            // 读取最新文件名用于通知
            String fn = "";
            // The name is reread for the notification; an empty name shows a generic failure title
            // instead.
            for (Task t : tasks(ctx)) if (id.equals(t.id)) { fn = t.name; break; }
            notifyProgress(ctx, fn.isEmpty() ? "下载失败" : fn, -1, true);
            // Any leftover .part is removed; after a successful rename the file is already gone
            // and this delete just returns false.
            if (tmp != null) { try { tmp.delete(); } catch (Throwable ignored) {} }
        }
    }

    /** 优先公共 Download/星河导出，降级到 app 私有目录。 */
    private static File outDir(Context ctx) {
        // The public Downloads subfolder is used when it exists or can be created; otherwise files
        // go under the app's external files directory.
        File d = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "星河导出");
        try { if (!d.exists()) d.mkdirs(); } catch (Throwable ignored) {}
        if (d.exists() && d.isDirectory()) return d;
        d = new File(ctx.getExternalFilesDir(null), "downloads");
        try { if (!d.exists()) d.mkdirs(); } catch (Throwable ignored) {}
        return d;
    }

    private static void scan(Context ctx, File f) {
        try {
            // The finished file is scanned so the existing file is indexed in place.
            MediaScannerConnection.scanFile(ctx,
                    new String[]{f.getAbsolutePath()}, null, null);
        } catch (Throwable ignored) {}
    }

    // ==== 通知 =========================================================================

    private static void ensureChannel(Context ctx) {
        // Channels exist only from API 26; below that the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel is created only if it is missing, so repeated calls during progress
                // updates do nothing further.
                if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                    NotificationChannel ch = new NotificationChannel(CHANNEL, "星河内下载",
                            NotificationManager.IMPORTANCE_LOW);
                    nm.createNotificationChannel(ch);
                }
            } catch (Throwable ignored) {}
        }
    }

    private static void notifyProgress(Context ctx, String name, int pct, boolean finished) {
        try {
            ensureChannel(ctx);
            // Tapping the notification reopens this page; FLAG_UPDATE_CURRENT refreshes the single
            // shared PendingIntent each time.
            PendingIntent pi = PendingIntent.getActivity(ctx, 0,
                    new Intent(ctx, InternalDownloadManager.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            String title = finished ? "下载完成" : "正在下载";
            // A negative pct leaves out the percentage, for example "a.apk · 40%" becomes just
            // "a.apk".
            String text = name + (pct >= 0 ? " · " + pct + "%" : "");
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(title).setContentText(text).setContentIntent(pi)
                    .setOngoing(!finished).setAutoCancel(finished);
            if (pct >= 0 && !finished) b.setProgress(100, pct, false);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFY_ID, b.build());
        } catch (Throwable ignored) {}
    }

    // ==== 分享码补码 ===================================================================

    private static String ensureShareCode(Context ctx, String rawUrl) {
        // Null or empty input is returned unchanged, and run later marks that task failed.
        if (rawUrl == null || rawUrl.isEmpty()) return rawUrl;
        String url = rawUrl;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // A relative path such as "./dir/f.zip" loses its leading "./" and gets a fixed https
            // base prepended.
            url = "https://files.example/" + url.replaceFirst("^\\./", "");
        }
        if (!url.contains("sharecode=") && url.startsWith("https://files.example")) {
            // The sharecode parameter is added only for that base host and only once, so
            // re-enqueueing an already completed URL does not add a second copy.
            url = url + (url.contains("?") ? "&" : "?") + "sharecode=SHARE_CODE_PLACEHOLDER";
        }
        return url;
    }

    private static String safeName(String preset) {
        String n = preset == null ? "" : preset;
        // Path separators, characters not allowed in file names, and tab, CR and LF are replaced
        // with "_", for example "a/b:c.apk" becomes "a_b_c.apk".
        n = n.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_").trim();
        // Names longer than 110 characters keep their last 110, so the extension survives the cut.
        if (n.length() > 110) n = n.substring(n.length() - 110);
        if (n.isEmpty()) n = "星河导出_下载_" + System.currentTimeMillis();
        return n;
    }

    // ==== 下载管理器 UI（本页） ======================================================

    private TextView tvSummary;
    private LinearLayout listBox;
    /**
     * Callbacks arrive on pool threads, so redraws are posted to the UI thread; keeping one
     * instance lets onPause remove the same object it added.
     */
    private final ProgressCb changedCb = () -> runOnUiThread(this::render);
    private ScrollView scroll;
    private LinearLayout root;

    /**
     * Builds the whole page in code: a top bar, then a scroll area whose weight-1 height fills the
     * rest of the screen.
     */
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        try { CrashHandler.getInstance(this).install(); } catch (Throwable ignored) {}

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xFF0B1020);
        // 顶栏
        page.addView(A11y.topBar(this, "下载管理"),
                new LinearLayout.LayoutParams(-1, -2));

        scroll = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(14);
        root.setPadding(pad, pad, pad, dp(30));
        scroll.addView(root);
        // Zero height with weight 1 makes the scroll view take the space the top bar leaves.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(page);
        try { A11y.avoidStatusBar(this, page); } catch (Throwable ignored2) {}

        // 标题 + 说明
        root.addView(tv("下载管理器", 21, 0xFFE8EDFF, true));
        root.addView(tv("在这里查看下载进度；完成后可打开或安装。可随时切换到「系统下载」。",
                12.5f, 0xFF9FB0E0, false));
        tvSummary = tv("下载任务：0", 13, 0xFF7DD3FC, false);
        root.addView(tvSummary);

        // 操作：新建下载 + 切换引擎
        LinearLayout ops = new LinearLayout(this);
        ops.setOrientation(LinearLayout.HORIZONTAL);
        ops.addView(btn("新建下载", 0xFF16A34A, this::askUrl));
        ops.addView(btn("切换下载方式", 0xFF2563EB, this::askEngine));
        ops.addView(btn("清空已完成", 0xFF475569, this::clearDone));
        root.addView(ops, new LinearLayout.LayoutParams(-1, -2));

        // Only listBox is rebuilt on each render; the title, summary and action buttons stay in
        // place.
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(listBox, new LinearLayout.LayoutParams(-1, -2));

        render();
    }

    /**
     * The callback is registered before the first render so changes made during this resume also
     * trigger a redraw.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CBS.add(changedCb);
        render();
        // 来自 Intent 的下载请求
        Intent it = getIntent();
        if (it != null) {
            String u = it.getStringExtra("url");
            if (u != null && !u.isEmpty()) {
                String nm = it.getStringExtra("name");
                String mime = it.getStringExtra("mime");
                // Without a name extra, the file name is taken from the URL's last path segment.
                enqueue(this, u, nm != null ? nm : guessName(u), mime);
                // Removing the url extra keeps the same Intent from enqueueing the download again
                // on the next resume.
                it.removeExtra("url");
                toast("已加入下载队列");
            }
        }
    }

    /**
     * Pool threads keep downloading; they just stop causing redraws until the page resumes.
     */
    @Override
    protected void onPause() {
        // 注意：只移除 UI 回调，后台下载线程不受影响（POOL 继续跑）
        CBS.remove(changedCb);
        super.onPause();
    }

    /**
     * Rebuilds every row from the stored list on each change; returns early if called before
     * onCreate has created the list container.
     */
    private void render() {
        if (listBox == null) return;
        listBox.removeAllViews();
        List<Task> list = tasks(this);
        int done = 0;
        for (Task t : list) if ("done".equals(t.status)) done++;
        String s = "下载任务：" + list.size() + " 个（已完成 " + done + "）· 当前方式："
                + (ENGINE_INTERNAL.equals(engine(this)) ? "内置下载管理器" : "系统下载");
        tvSummary.setText(s);
        A11y.name(tvSummary, s);

        if (list.isEmpty()) {
            listBox.addView(tv("还没有下载任务。点上方「新建下载」粘贴一个文件直链即可开始。",
                    13, 0xFF9FB0E0, false));
            return;
        }
        for (Task t : list) listBox.addView(taskView(t));
    }

    private View taskView(Task t) {
        LinearLayout block = new LinearLayout(this);
        block.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bgD = new GradientDrawable();
        bgD.setColor(0xFF141C3A); bgD.setCornerRadius(dp(10));
        bgD.setStroke(1, 0xFF26315C);
        block.setBackground(bgD);
        block.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.bottomMargin = dp(8);
        block.setLayoutParams(p);

        // An unrecognised status string shows as queued.
        String stText = "done".equals(t.status) ? "已完成" : ("failed".equals(t.status) ? "失败：" + (t.error == null ? "" : t.error)
                : ("downloading".equals(t.status) ? "下载中" : "排队中"));
        block.addView(tv(t.name + "\n" + stText, 14, 0xFFE8EDFF, false));

        // The bar is shown only when the total length is known and the task is downloading or
        // done, so a failed task or an unknown length shows text only.
        if (t.total > 0 && ("downloading".equals(t.status) || "done".equals(t.status))) {
            int pct = (int) (t.done * 100 / t.total);
            ProgressBar pb = new ProgressBar(this, null,
                    android.R.attr.progressBarStyleHorizontal);
            pb.setMax(100); pb.setProgress(pct);
            block.addView(pb, new LinearLayout.LayoutParams(-1, dp(10)));
            block.addView(tv("进度 " + pct + "%　" + fmtSize(t.done) + " / " + fmtSize(t.total),
                    12, 0xFF86EFAC, false));
        }

        LinearLayout ops = new LinearLayout(this);
        ops.setOrientation(LinearLayout.HORIZONTAL);
        // Open is offered only when the recorded file still exists on disk.
        if ("done".equals(t.status) && t.path != null && new File(t.path).exists()) {
            ops.addView(btn("打开/安装", 0xFF0891B2, () -> openFile(new File(t.path))));
        }
        // Retry creates a new task with a new id; the old record stays until it is deleted.
        ops.addView(btn("重新下载", 0xFFB45309, () -> enqueue(this, t.url, t.name, t.mime)));
        // Only the record is removed; a download already running keeps going, and its later update
        // calls find no id and change nothing.
        ops.addView(btn("删除任务", 0xFF475569, () -> removeTask(t.id)));
        block.addView(ops, new LinearLayout.LayoutParams(-1, -2));
        return block;
    }

    private void openFile(File f) {
        try {
            String low = f.getName().toLowerCase(Locale.US);
            // APK 交给 InstallBridge 处理
            if (low.endsWith(".apk")) {
                // The FileProvider authority is the package name plus ".fileprovider".
                InstallBridge.launch(this, f, this.getPackageName() + ".fileprovider");
                return;
            }
            String mime = "*/*";
            if (low.endsWith(".mp4")) mime = "video/mp4";
            else if (low.endsWith(".mp3")) mime = "audio/mpeg";
            else if (low.endsWith(".jpg") || low.endsWith(".png")) mime = "image/*";
            else if (low.endsWith(".zip")) mime = "application/zip";
            else if (low.endsWith(".pdf")) mime = "application/pdf";
            Intent it = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            // From API 24 a content URI with a read grant is used; older versions get a plain file
            // URI.
            if (Build.VERSION.SDK_INT >= 24) {
                uri = androidx.core.content.FileProvider.getUriForFile(this,
                        this.getPackageName() + ".fileprovider", f);
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(f);
            }
            it.setDataAndType(uri, mime);
            // NEW_TASK lets the viewer start in its own task stack.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        } catch (Throwable t) {
            toast("打开失败：" + t.getMessage());
        }
    }

    private void askUrl() {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("粘贴文件下载直链（http/https）");
        input.setContentDescription("文件下载直链输入框");
        new AlertDialog.Builder(this).setTitle("新建下载").setView(input)
                .setPositiveButton("开始下载", (d, w) -> {
                    String url = input.getText().toString().trim();
                    if (url.isEmpty()) { toast("请输入下载链接"); return; }
                    enqueue(this, url, guessName(url), "");
                    toast("已加入下载队列"); render();
                })
                .setNegativeButton("取消", null).show();
    }

    private void askEngine() {
        final String[] items = {"内置下载管理器（可看进度）", "系统下载（通知栏）"};
        final String[] vals = {ENGINE_INTERNAL, ENGINE_SYSTEM};
        // The current engine decides which item is preselected; items and vals are parallel arrays
        // indexed by the same position.
        int cur = ENGINE_INTERNAL.equals(engine(this)) ? 0 : 1;
        new AlertDialog.Builder(this).setTitle("选择下载方式")
                .setSingleChoiceItems(items, cur, (d, w) -> {
                    setEngine(this, vals[w]);
                    toast("已切换为：" + items[w]);
                    d.dismiss(); render();
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Only finished records are dropped; downloaded files stay on disk, and queued, running and
     * failed tasks are kept.
     */
    private void clearDone() {
        List<Task> list = tasks(this);
        List<Task> keep = new ArrayList<>();
        for (Task t : list) if (!"done".equals(t.status)) keep.add(t);
        save(this, keep);
        toast("已清空已完成记录（文件仍保留）"); render();
    }

    private void removeTask(String id) {
        List<Task> list = tasks(this); List<Task> keep = new ArrayList<>();
        for (Task t : list) if (!id.equals(t.id)) keep.add(t);
        save(this, keep); render();
    }

    /**
     * Uses the last path segment, URL-decoded and sanitised, for example "/x/My%20App.apk" becomes
     * "My App.apk"; URLDecoder also turns '+' into a space.
     */
    private String guessName(String url) {
        try {
            Uri u = Uri.parse(url);
            String p = u.getPath();
            if (p != null) {
                int i = p.lastIndexOf('/');
                if (i >= 0) p = p.substring(i + 1);
                p = URLDecoder.decode(p, "UTF-8");
                if (!p.isEmpty()) return safeName(p);
            }
        } catch (Throwable ignored) {}
        // When there is no path, the segment is empty or decoding fails, a timestamped ".bin" name
        // is used.
        return "星河导出_下载_" + System.currentTimeMillis() + ".bin";
    }

    // ==== UI micro helpers ===========================================================
    private TextView tv(String text, float sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(text); t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        t.setPadding(0, dp(4), 0, dp(4));
        // The shown text is also set as the view's accessibility name.
        A11y.name(t, text);
        return t;
    }
    private Button btn(String text, int bg, Runnable r) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false);
        b.setTextSize(12.5f); b.setTextColor(0xFFFFFFFF); b.setMinHeight(dp(44));
        A11y.name(b, text);
        GradientDrawable bgD = new GradientDrawable(); bgD.setColor(bg);
        bgD.setCornerRadius(dp(8)); b.setBackground(bgD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(dp(3), dp(4), dp(3), dp(4)); b.setLayoutParams(lp);
        // The click only runs the given Runnable, so the callers' method references set what each
        // button does.
        b.setOnClickListener(v -> r.run());
        return b;
    }
    private void toast(String m) { try { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {} }
    /**
     * Rounds to the nearest pixel, for example dp(14) at density 2.75 gives 38.5 + 0.5 = 39.
     */
    private int dp(int dp) { return (int) (dp * getResources().getDisplayMetrics().density + 0.5f); }

    private static String fmtSize(long b) {
        // Sizes under 1 MiB show as whole KB, for example 1536 bytes rounds to "2 KB"; larger
        // sizes show one decimal, so 5242880 bytes gives "5.0 MB".
        if (b < 1024 * 1024) return String.format(Locale.CHINA, "%.0f KB", b / 1024.0);
        return String.format(Locale.CHINA, "%.1f MB", b / 1024.0 / 1024.0);
    }
}
