/*
 * Shows a paged announcement board and checks a signed release manifest for an Android app, then
 * downloads an APK and hands it to the installer. The public entry points unpack or validate their
 * settings, run network and file work on one shared single-thread executor, and post dialogs back
 * to the UI thread after checking that the activity is still alive. A check reads latest.json
 * through UpdateTransport with verifyRelease as its checker and compares version_code with the
 * caller's current code. It then offers a dialog, plus a notification when silent. A download
 * writes a temp file in the cache directory, renames it through ApkInstaller.completedFile and
 * starts the intent from ApkInstaller.prepare.
 */
package dev.updatekit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AndroidUpdater {
    /**
     * Shared by announcement loads, detail fetches, checks and downloads, so they run one at a
     * time in submission order; a long download delays any check queued behind it.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final int MAX_MANIFEST = 256 * 1024;
    /**
     * Largest package size in bytes that verifyRelease accepts: 20 × 1024³ = 21,474,836,480. The
     * 20L literal keeps the multiplication in long, so it cannot overflow int.
     */
    private static final long MAX_APK = 20L * 1024 * 1024 * 1024;

    /**
     * Returns at once and loads the first page (offset 0, revision 0) of the given channel on
     * WORKER.
     */
    public static void announcements(
        Activity activity, String server, String app, String channel, String publicKey
    ) {
        showPage(activity, server, app, channel, publicKey, 0, 0);
    }

    /**
     * Reads the same four values from a config object; optString yields an empty string for any
     * missing key instead of throwing.
     */
    public static void announcements(Activity activity, JSONObject config) {
        showPage(activity, config.optString("base_url"), config.optString("app_id"),
            config.optString("channel"), config.optString("public_key"), 0, 0);
    }

    /**
     * Fetches one page on the worker and builds its dialog on the UI thread. Offset counts entries
     * and moves in steps of 50. Revision is 0 for a fresh load and carries the current page's
     * "revision" when paging. Every navigation calls showPage again and opens a new dialog. The
     * page number in the title is offset / 50 + 1, so offset 100 shows page 3.
     */
    private static void showPage(
        Activity activity, String server, String app, String channel, String publicKey,
        long offset, long revision
    ) {
        // A new client is built on each call from the same four values, so switching channel only
        // needs a new showPage call.
        AnnouncementClient client = new AnnouncementClient(server, app, channel, publicKey);
        WORKER.execute(() -> {
            try {
                JSONObject page = client.page(offset, revision);
                JSONArray entries = page.getJSONArray("entries");
                // Titles are copied out on the worker so the adapter gets a plain array; an entry
                // without "title" makes getString throw and sends the whole page to the failure
                // dialog.
                String[] titles = new String[entries.length()];
                for (int i = 0; i < entries.length(); i++) {
                    titles[i] = entries.getJSONObject(i).getString("title");
                }
                activity.runOnUiThread(() -> {
                    // The activity may have finished while the request ran, so the dialog is not
                    // built in that case.
                    if (!alive(activity)) return;
                    // Any channel other than "beta" gets the stable label.
                    String channelName = channel.equals("beta") ? "Beta 测试版" : "正式版";
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle("公告栏 · " + channelName + " · 第 " + ((offset / 50) + 1) + " 页");
                    LinearLayout root = new LinearLayout(activity);
                    root.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout tabs = new LinearLayout(activity);
                    tabs.setOrientation(LinearLayout.HORIZONTAL);
                    Button stable = new Button(activity);
                    stable.setText("正式版公告");
                    // The tab for the channel being shown is disabled; the other tab reloads page
                    // one of its own channel.
                    stable.setEnabled(!channel.equals("stable"));
                    Button beta = new Button(activity);
                    beta.setText("Beta版公告");
                    beta.setEnabled(!channel.equals("beta"));
                    stable.setOnClickListener(v -> showPage(activity, server, app, "stable", publicKey, 0, 0));
                    beta.setOnClickListener(v -> showPage(activity, server, app, "beta", publicKey, 0, 0));
                    tabs.addView(stable);
                    tabs.addView(beta);
                    root.addView(tabs);
                    TextView summary = new TextView(activity);
                    // optLong gives 0 when "total" is absent; an empty entries array shows the
                    // no-announcements text instead.
                    summary.setText(entries.length() == 0
                        ? "暂无公告"
                        : "共 " + page.optLong("total") + " 条，点击标题查看正文");
                    summary.setPadding(24, 16, 24, 16);
                    root.addView(summary);
                    Button refresh = new Button(activity);
                    refresh.setText("刷新公告");
                    root.addView(refresh);
                    ListView list = new ListView(activity);
                    list.setContentDescription("公告标题列表");
                    list.setAdapter(new ArrayAdapter<>(activity,
                        android.R.layout.simple_list_item_1, titles));
                    // -1 is MATCH_PARENT for the width; the height is 300 dp converted to pixels,
                    // so at density 2.0 the list is 600 px tall.
                    root.addView(list, new LinearLayout.LayoutParams(-1,
                        (int) (300 * activity.getResources().getDisplayMetrics().density)));
                    list.setOnItemClickListener((parent, view, which, id) -> {
                        // An entry that already carries "body" is shown as is; otherwise its
                        // detail is fetched by id and revision on the worker, off the UI thread.
                        JSONObject item = entries.optJSONObject(which);
                        WORKER.execute(() -> {
                            try {
                                JSONObject detail = item.has("body")
                                    ? item
                                    : client.detail(item.getString("id"), item.getLong("revision"));
                                activity.runOnUiThread(() -> {
                                    if (alive(activity)) {
                                        showReadableDialog(activity, detail.optString("title"),
                                            detail.optString("body"));
                                    }
                                });
                            } catch (Exception ex) {
                                // error posts to the UI thread itself, so it can be called
                                // straight from the worker.
                                error(activity, ex);
                            }
                        });
                    });
                    builder.setView(root).setPositiveButton("关闭", null);
                    // "Previous" appears only past the first page; it steps back 50 entries and
                    // passes this page's revision.
                    if (offset > 0) {
                        builder.setNegativeButton("上一页", (dialog, which) ->
                            showPage(activity, server, app, channel, publicKey, offset - 50,
                                page.optLong("revision")));
                    }
                    // "Next" appears only when the server sets has_more; optBoolean treats a
                    // missing flag as false.
                    if (page.optBoolean("has_more")) {
                        builder.setNeutralButton("下一页", (dialog, which) ->
                            showPage(activity, server, app, channel, publicKey, offset + 50,
                                page.optLong("revision")));
                    }
                    // The dialog is created before the refresh listener is attached, because the
                    // listener needs this reference to dismiss it before reloading from offset 0
                    // and revision 0.
                    AlertDialog dialog = builder.create();
                    refresh.setOnClickListener(v -> {
                        dialog.dismiss();
                        showPage(activity, server, app, channel, publicKey, 0, 0);
                    });
                    dialog.show();
                });
            } catch (Exception ex) {
                // On any load or parse failure, a dialog shows the exception message and offers a
                // retry that reloads page one of the same channel.
                activity.runOnUiThread(() -> {
                    if (alive(activity)) {
                        new AlertDialog.Builder(activity)
                            .setTitle("公告加载失败")
                            .setMessage(ex.getMessage())
                            .setNegativeButton("关闭", null)
                            .setPositiveButton("刷新", (dialog, which) ->
                                showPage(activity, server, app, channel, publicKey, 0, 0))
                            .show();
                    }
                });
            }
        });
    }

    /**
     * Shows a title and body either as one selectable text or, while the checkbox is ticked, as
     * one view per non-blank paragraph.
     */
    private static void showReadableDialog(Activity activity, String title, String body) {
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout segments = new LinearLayout(activity);
        segments.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(segments);
        container.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        // A one-element array lets the lambdas change the flag, since captured locals must be
        // effectively final.
        boolean[] segmented = {false};
        CheckBox toggle = new CheckBox(activity);
        toggle.setText("逐段浏览（关闭则整篇朗读）");
        toggle.setTextSize(13f);
        toggle.setPadding(24, 8, 24, 8);
        Runnable render = () -> {
            segments.removeAllViews();
            if (segmented[0]) {
                // Splits on runs of newlines, so "a\n\nb" gives "a" and "b"; whitespace-only
                // pieces are skipped.
                for (String part : body.split("\\n+")) {
                    if (part.trim().isEmpty()) continue;
                    TextView node = new TextView(activity);
                    node.setText(part);
                    node.setTextSize(16f);
                    node.setPadding(24, 12, 24, 12);
                    // Each paragraph is focusable, clickable and has its own content description,
                    // so screen readers treat it as a separate stop.
                    node.setFocusable(true);
                    node.setClickable(true);
                    node.setContentDescription(part);
                    segments.addView(node);
                }
            } else {
                TextView node = new TextView(activity);
                node.setText(body);
                node.setTextSize(17f);
                node.setTextIsSelectable(true);
                node.setPadding(24, 24, 24, 24);
                segments.addView(node);
            }
        };
        // The first render uses whole-text mode, before the toggle listener exists.
        render.run();
        toggle.setOnCheckedChangeListener((button, checked) -> {
            segmented[0] = checked;
            render.run();
        });
        container.addView(toggle);
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(container)
            .setPositiveButton("关闭", null)
            .show();
    }

    /**
     * Posts a high-importance notification whose tap reopens the app's launch activity. Every
     * exception is swallowed, so a failure here never stops the update dialog that the caller
     * shows next.
     */
    private static void postUpdateNotification(Activity activity, String title, String notes) {
        try {
            NotificationManager nm = (NotificationManager)
                activity.getSystemService(Activity.NOTIFICATION_SERVICE);
            // Notification channels exist from API 26; the channel is created once and reused when
            // it already exists.
            if (Build.VERSION.SDK_INT >= 26
                && nm.getNotificationChannel("ymdc_update") == null) {
                NotificationChannel ch = new NotificationChannel(
                    "ymdc_update", "应用更新", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("月明导出新版本更新提醒");
                nm.createNotificationChannel(ch);
            }
            Intent intent = activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName());
            if (intent != null) {
                // CLEAR_TOP with SINGLE_TOP brings an existing instance of the launch activity
                // forward instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            // FLAG_IMMUTABLE is required for PendingIntents on API 31+; UPDATE_CURRENT replaces
            // the extras of an earlier PendingIntent with request code 0.
            PendingIntent pi = PendingIntent.getActivity(activity, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder nb = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(activity, "ymdc_update")
                : new Notification.Builder(activity);
            nb.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(notes.length() > 60 ? notes.substring(0, 60) + "…" : notes)
                .setStyle(new Notification.BigTextStyle().bigText(notes))
                .setAutoCancel(true)
                .setContentIntent(pi);
            // With a fixed id, a newer notification replaces the earlier one instead of adding a
            // second.
            nm.notify(9001, nb.build());
        } catch (Exception ignored) {
        }
    }

    private static boolean alive(Activity activity) {
        // isDestroyed needs API 17+; the activity counts as alive only while it is neither
        // finishing nor destroyed.
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Falls back to the exception's simple class name when it has no message, so the dialog never
     * shows an empty body.
     */
    private static void error(Activity activity, Exception ex) {
        activity.runOnUiThread(() -> {
            if (alive(activity)) {
                new AlertDialog.Builder(activity)
                    .setTitle("更新未完成")
                    .setMessage(ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage())
                    .setPositiveButton("关闭", null)
                    .show();
            }
        });
    }

    /**
     * Builds a config from the separate values with UpdateTransport.config, then runs a check
     * whose results and failures are all shown.
     */
    public static void check(
        Activity activity, String base, String app, String channel,
        String publicKey, long current
    ) {
        checkInternal(activity, UpdateTransport.config(base, app, channel, publicKey), current, false);
    }

    public static void check(Activity activity, JSONObject config, long current) {
        checkInternal(activity, config, current, false);
    }

    /**
     * A silent check shows nothing when already up to date or on failure, and posts a notification
     * as well as the dialog when a newer build exists.
     */
    public static void checkSilent(Activity activity, String base, String app, String channel,
        String publicKey, long current) {
        checkInternal(activity, UpdateTransport.config(base, app, channel, publicKey), current, true);
    }

    /**
     * Validation runs synchronously on the caller's thread and throws IllegalArgumentException
     * before any background work; the manifest is then read and verified on WORKER.
     */
    private static void checkInternal(Activity activity, JSONObject config, long current,
        boolean silent) {
        String app = config.optString("app_id");
        String channel = config.optString("channel");
        String publicKey = config.optString("public_key");
        // The app id must be 1–80 characters, starting with a lowercase letter or digit, followed
        // by lowercase letters, digits, '.', '_' or '-', and with no "..". So "my.app" passes and
        // "My.app" and "a..b" fail. The channel must be stable or beta, and current must lie in
        // 0..2,100,000,000.
        if (!app.matches("[a-z0-9][a-z0-9._-]{0,79}") || app.contains("..")
            || (!channel.equals("stable") && !channel.equals("beta"))
            || current < 0 || current > 2_100_000_000L) {
            throw new IllegalArgumentException("应用、渠道或当前版本序号无效");
        }
        // One transport serves both the manifest read and any later download.
        UpdateTransport transport = new UpdateTransport(config);
        String channelName = channel.equals("beta") ? "beta 测试版" : "正式版";
        String baseUrl = config.optString("base_url", "");
        WORKER.execute(() -> {
            try {
                // For app my.app on beta this reads apps/my.app/android/beta/latest.json and
                // returns only what verifyRelease accepts.
                JSONObject release = transport.read("apps/" + app + "/android/" + channel + "/latest.json",
                    bytes -> verifyRelease(bytes, app, channel, publicKey), false);
                // Strictly greater: current 41 with manifest 42 offers the update, while current
                // 42 takes the up-to-date branch.
                if (release.getLong("version_code") > current) {
                    String title = "发现新版本 " + release.getString("version") + "（" + channelName + "）";
                    String notes = release.getString("notes");
                    // Built from the verified code and sha256, so it equals the package path
                    // verifyRelease requires, prefixed with base_url (empty when absent).
                    String pageUrl = baseUrl + "apps/" + app + "/android/" + channel
                            + "/releases/" + release.getLong("version_code") + "-"
                            + release.getJSONObject("package").getString("sha256")
                            + "/package.apk";
                        // The notification is posted from the worker before the dialog is queued
                        // on the UI thread.
                        if (silent) {
                            postUpdateNotification(activity, title, notes);
                        }
                        activity.runOnUiThread(() -> {
                            if (alive(activity)) {
                                // The same paragraph toggle as showReadableDialog, applied to the
                                // release notes with smaller text.
                                LinearLayout container = new LinearLayout(activity);
                                container.setOrientation(LinearLayout.VERTICAL);
                                ScrollView scroll = new ScrollView(activity);
                                LinearLayout segments = new LinearLayout(activity);
                                segments.setOrientation(LinearLayout.VERTICAL);
                                scroll.addView(segments);
                                container.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
                                boolean[] segmented = {false};
                                CheckBox toggle = new CheckBox(activity);
                                toggle.setText("逐段浏览更新日志（关闭则整篇朗读）");
                                toggle.setTextSize(13f);
                                toggle.setPadding(24, 8, 24, 8);
                                Runnable render = () -> {
                                    segments.removeAllViews();
                                    if (segmented[0]) {
                                        for (String part : notes.split("\\n+")) {
                                            if (part.trim().isEmpty()) continue;
                                            TextView node = new TextView(activity);
                                            node.setText(part);
                                            node.setTextSize(15f);
                                            node.setPadding(24, 10, 24, 10);
                                            node.setFocusable(true);
                                            node.setClickable(true);
                                            node.setContentDescription(part);
                                            segments.addView(node);
                                        }
                                    } else {
                                        TextView node = new TextView(activity);
                                        node.setText(notes);
                                        node.setTextSize(15f);
                                        node.setPadding(24, 20, 24, 20);
                                        node.setTextIsSelectable(true);
                                        segments.addView(node);
                                    }
                                };
                                render.run();
                                toggle.setOnCheckedChangeListener((button, checked) -> {
                                    segmented[0] = checked;
                                    render.run();
                                });
                                container.addView(toggle);
                                // "Web download" opens pageUrl in whatever handles ACTION_VIEW,
                                // "Later" just closes, and "Download and install" starts download
                                // from the UI thread.
                                new AlertDialog.Builder(activity)
                                    .setTitle(title)
                                    .setView(container)
                                    .setNeutralButton("网页下载", (dialog, which) -> {
                                        try {
                                            // startActivity throws when no app can open the URL;
                                            // the exception is shown rather than crashing the
                                            // click handler.
                                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(pageUrl)));
                                        } catch (Exception ex) {
                                            error(activity, ex);
                                        }
                                    })
                                    .setNegativeButton("稍后", null)
                                    .setPositiveButton("下载并安装", (dialog, which) ->
                                            download(activity, transport, release))
                                    .show();
                            }
                        });
                } else if (!silent) {
                        // The latest verified release is offered for reinstall even though its
                        // code is not higher than current.
                        JSONObject currentRelease = release;
                        String pageUrl = baseUrl + "apps/" + app + "/android/" + channel
                                + "/releases/" + currentRelease.getLong("version_code") + "-"
                                + currentRelease.getJSONObject("package").getString("sha256")
                                + "/package.apk";
                        activity.runOnUiThread(() -> {
                        if (alive(activity)) {
                            // Besides the browser link and the reinstall of the current release,
                            // this dialog offers a jump to the announcement board with the same
                            // config.
                            new AlertDialog.Builder(activity)
                                .setTitle("已经是最新版本")
                                .setMessage(channelName + " · 当前序号 " + current
                                    + "，没有更高序号的已发布版本。\n\n"
                                    + "如需修复异常可重新下载并覆盖安装当前版本，"
                                    + "不会删除您的应用数据和配置。")
                                .setNeutralButton("网页下载", (dialog, which) -> {
                                    try {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(pageUrl)));
                                    } catch (Exception ex) {
                                        error(activity, ex);
                                    }
                                })
                                .setNegativeButton("公告栏", (dialog, which) ->
                                        announcements(activity, config))
                                .setPositiveButton("覆盖安装当前版",
                                        (dialog, which) -> download(activity, transport, currentRelease))
                                .show();
                        }
                    });
                }
            } catch (Exception ex) {
                // Silent checks drop every failure, including network, JSON and signature errors.
                if (!silent) {
                    error(activity, ex);
                }
            }
        });
    }

    /**
     * Parses the signed envelope, verifies the RSA signature over the decoded payload, and then
     * checks that the payload matches the expected app, platform and channel, with a valid version
     * and package entry. Mismatches throw SecurityException; missing or mistyped fields throw from
     * org.json. The returned object is the parsed payload.
     */
    static JSONObject verifyRelease(
        byte[] bytes, String expectedApp, String expectedChannel, String publicKey
    ) throws Exception {
        JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // Only RS256 is accepted; verification below is fixed to SHA256withRSA either way.
        if (!"RS256".equals(envelope.getString("algorithm"))) {
            throw new SecurityException("签名算法无效");
        }
        // These decoded bytes are what the signature covers, and they are parsed as JSON only
        // after verification succeeds.
        byte[] payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT);
        // The public key is base64 of an X.509 SubjectPublicKeyInfo encoding; a non-RSA key fails
        // in KeyFactory.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
            new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        // Keys with a modulus shorter than 2048 bits are refused before any signature check.
        if (((RSAPublicKey) key).getModulus().bitLength() < 2048) {
            throw new SecurityException("更新公钥无效");
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payload);
        if (!verifier.verify(Base64.decode(envelope.getString("signature"), Base64.DEFAULT))) {
            throw new SecurityException("发布签名无效");
        }
        JSONObject release = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        // Binds the manifest to this app, platform and channel, so a correctly signed manifest for
        // another app or channel is rejected.
        if (release.getInt("schema") != 1
                || !expectedApp.equals(release.getString("app_id"))
                || !"android".equals(release.getString("platform"))
                || !expectedChannel.equals(release.getString("channel"))) {
            throw new SecurityException("更新清单与当前应用或渠道不匹配");
        }
        // get returns the raw parsed value. getLong would coerce 42.0 or "42", so only
        // whole-number types are allowed through.
        Object versionCode = release.get("version_code");
        if (!(versionCode instanceof Integer) && !(versionCode instanceof Long)) {
            throw new SecurityException("版本序号必须是整数");
        }
        long versionCodeValue = release.getLong("version_code");
        // Same upper bound as the current-code check in checkInternal, so a valid current value
        // can be compared with any accepted manifest.
        if (versionCodeValue < 1 || versionCodeValue > 2_100_000_000L) {
            throw new SecurityException("版本序号无效");
        }
        JSONObject apk = release.getJSONObject("package");
        String sha = apk.getString("sha256");
        // For version 42 on stable this is
        // apps/my.app/android/stable/releases/42-<sha>/package.apk, tying the download path to
        // both the code and the hash.
        String expected = "apps/" + expectedApp + "/android/" + expectedChannel
                + "/releases/" + versionCodeValue + "-" + sha + "/package.apk";
        Object size = apk.get("size");
        // Because && binds tighter than ||, the first clause is "size is neither Integer nor
        // Long". The hash must be 64 lowercase hex characters and the size must be 1..MAX_APK.
        if (!(size instanceof Integer) && !(size instanceof Long) || !sha.matches("[a-f0-9]{64}")
                || !"apk".equals(apk.getString("kind"))
                || !expected.equals(apk.getString("path"))
                || apk.getLong("size") < 1 || apk.getLong("size") > MAX_APK) {
            throw new SecurityException("安装包信息无效");
        }
        String version = release.getString("version");
        String notes = release.getString("notes");
        // Lengths are counted in code points, so a surrogate pair counts once. The version must
        // have 1–80 code points and the notes at most 32,000; empty notes pass.
        if (version.isEmpty() || version.codePointCount(0, version.length()) > 80
                || notes.codePointCount(0, notes.length()) > 32_000) {
            throw new SecurityException("版本名称或更新日志无效");
        }
        return release;
    }

    /**
     * Called from dialog buttons on the UI thread. On API 26+, without permission to install
     * packages, it only shows a settings prompt and returns, and the user must run the check again
     * after granting.
     */
    private static void download(Activity activity, UpdateTransport transport, JSONObject release) {
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                .setTitle("允许安装应用")
                .setMessage("请在系统设置中允许本应用安装更新，然后返回重新检查更新。")
                .setNegativeButton("取消", null)
                .setPositiveButton("打开设置", (dialog, which) -> {
                    try {
                        // The package: URI opens the unknown-sources setting for this app
                        // specifically.
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception ex) {
                        error(activity, ex);
                    }
                })
                .show();
            return;
        }
        // A maximum of 100 makes the progress a percentage; with cancelable false, only the Cancel
        // button stops the download.
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle("正在下载更新");
        progress.setMessage("准备下载…");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(false);
        // Set by the Cancel button on the UI thread and read by the worker through the listener
        // and after download returns.
        boolean[] cancelled = {false};
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消", (dialog, which) -> {
            cancelled[0] = true;
            progress.dismiss();
        });
        // show can throw if the window is gone; the download still runs and later progress updates
        // swallow their own errors.
        try {
            progress.show();
        } catch (Exception ignored) {
        }
        WORKER.execute(() -> {
            File temporary = null;
            File completed = null;
            try {
                JSONObject apk = release.getJSONObject("package");
                long size = apk.getLong("size");
                // Temporary and finished files live in cache/update-kit, which is created on first
                // use.
                File updateDirectory = new File(activity.getCacheDir(), "update-kit");
                if (!updateDirectory.isDirectory() && !updateDirectory.mkdirs()) {
                    throw new IOException("Cannot create update directory");
                }
                // createTempFile gives a unique name such as update-<random>.part, so two attempts
                // never share a file.
                temporary = File.createTempFile("update-", ".part", updateDirectory);
                // The transport gets the verified path, size and sha256 plus a listener for
                // progress and cancellation polling.
                transport.download(apk.getString("path"), size, apk.getString("sha256"),
                    temporary, new UpdateTransport.DownloadListener() {
                        @Override
                        public void onProgress(long done, long total) {
                            // Progress is dropped once the activity is gone, so no UI work is
                            // queued for it.
                            if (!alive(activity)) return;
                            // Multiplying in long before the int cast avoids overflow: 5,242,880
                            // of 20,971,520 gives 25; a total of 0 gives 0 instead of dividing by
                            // zero.
                            final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            // Locale.ROOT keeps a dot as the decimal separator, so 5,242,880 bytes
                            // shows as "5.0".
                            final String doneText = String.format(Locale.ROOT, "%.1f", done / 1048576.0);
                            final String totalText = String.format(Locale.ROOT, "%.1f", total / 1048576.0);
                            activity.runOnUiThread(() -> {
                                try {
                                    progress.setProgress(percent);
                                    progress.setMessage("下载中 " + doneText + " / "
                                        + totalText + " MB（" + percent + "%）");
                                } catch (Exception ignored) {
                                }
                            });
                        }
                        @Override
                        public boolean isCancelled() {
                            // Cancellation is reported when the button was pressed or when the
                            // activity is finishing or destroyed.
                            return cancelled[0] || !alive(activity);
                        }
                    });
                // When download returns with the flag set, the part file is removed and nothing
                // more is shown, since the button already dismissed the progress dialog.
                if (cancelled[0]) {
                    if (temporary != null) temporary.delete();
                    return;
                }
                activity.runOnUiThread(() -> {
                    try {
                        progress.setMessage("校验安装包…");
                        progress.setProgress(100);
                    } catch (Exception ignored) {
                    }
                });
                // renameTo reports failure by returning false, so it is turned into an IOException
                // and the catch block removes the part file.
                completed = ApkInstaller.completedFile(temporary);
                if (!temporary.renameTo(completed)) throw new IOException("Cannot finalize APK");
                // The install intent is prepared on the worker with the verified version code and
                // started on the UI thread after the progress dialog closes.
                Intent install = ApkInstaller.prepare(activity, completed, release.getLong("version_code"));
                activity.runOnUiThread(() -> {
                    try {
                        progress.dismiss();
                    } catch (Exception ignored) {
                    }
                    if (alive(activity)) {
                        try {
                            activity.startActivity(install);
                        } catch (Exception ex) {
                            error(activity, ex);
                        }
                    }
                });
            } catch (Exception ex) {
                // completed is set only once completedFile has returned, so a failure before that
                // point deletes just the part file.
                if (temporary != null) temporary.delete();
                if (completed != null) completed.delete();
                final String message = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
                activity.runOnUiThread(() -> {
                    try {
                        progress.dismiss();
                    } catch (Exception ignored) {
                    }
                    // No failure dialog appears after the user cancelled, even when the transport
                    // throws because of that cancellation.
                    if (alive(activity) && !cancelled[0]) {
                        new AlertDialog.Builder(activity)
                            .setTitle("下载失败")
                            .setMessage(message)
                            .setPositiveButton("关闭", null)
                            .show();
                    }
                });
            }
        });
    }
}
