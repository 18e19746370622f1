/*
 * Builds one scrolling screen with three sections that talk to a remote service over HTTP:
 * announcements, the latest stable release with its changelog, and a publishing flow that creates
 * an app, bumps its version and packs the returned scaffold files into a ZIP. Each network action
 * runs on its own named background thread through get or post, which add the share-code query
 * parameter. The thread parses the JSON reply and returns to the UI thread with runOnUiThread to
 * set tvAnn or tvUpdate, open dialogs and speak the result for accessibility. The key of the last
 * announcement seen is kept in the "moonlight_prefs" preferences under "read_ann".
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 月明服务台：应用内一站式入口。
 *  - 自动拉取官方公告 / 更新日志（新公告自动弹出+口播）
 *  - 检查官网最新版本并展示更新日志
 *  - 应用发布工具：创建自己的应用、递增版本号、生成可接入的检查更新包
 * 全部走远程接口 + 分享码。
 */
public class ServiceDeskActivity extends Activity {
    private static final String BASE = "https://service-desk.example";
    /**
     * Sent with every request as the sharecode query parameter, appended by url().
     */
    private static final String CODE = "SHARE_CODE_PLACEHOLDER";
    private static final int REQ_PICK_APK = 3001;
    /**
     * ARGB colours: BG fills the root, TEXT is used for labels and inputs, and ACCENT is used only
     * for section headings.
     */
    private static final int BG = 0xFF0F1420, TEXT = 0xFFE6ECF5, ACCENT = 0xFF4FA3FF;

    /**
     * Every section is appended to this column, so it must be assigned before the first label() or
     * box.addView call.
     */
    private LinearLayout box;
    /**
     * tvAnn is shared by the announcement fetch, createApp and listApps, so whichever finishes
     * last decides what it shows.
     */
    private TextView tvAnn, tvUpdate;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setTitle("月明服务台");
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        ScrollView sv = new ScrollView(this);
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(16), dp(16), dp(16), dp(32));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the content column grows to its full
        // height inside the scroll view.
        sv.addView(box, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 makes the scroll view take all vertical space left over by root's
        // other children.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        // ① 公告
        label("① 官方公告");
        // Passes false, so the first announcement dialog opens whenever the list is non-empty,
        // whatever has been read before.
        box.addView(btn("拉取最新公告（后台发布后打开软件即可看到）", v -> fetchAnnouncements(false)));
        tvAnn = tv("尚未拉取，点击上方按钮查看官方公告");
        box.addView(tvAnn);
        // Passes true, so a dialog opens only when the newest announcement key differs from the
        // stored one.
        box.addView(btn("自动弹出未读公告（启动时用）", v -> fetchAnnouncements(true)));

        // ② 更新检查 + 更新日志
        label("② 检查更新 / 更新日志");
        box.addView(btn("检查官网最新版本并查看更新日志", v -> fetchUpdate()));
        tvUpdate = tv("尚未检查，点击下方按钮拉取官网最新版本");
        box.addView(tvUpdate);

        // ③ 应用发布工具
        label("③ 应用发布工具（生成可接入的检查更新包）");
        box.addView(tv("创建你自己的应用，自动递增构建号，生成完整目录 + ZIP。\n其他软件用我们的接口即可检查更新。", 14));
        box.addView(btn("创建应用并生成接入 ZIP", v -> showAppDialog()));
        box.addView(btn("查看我已创建的应用", v -> listApps()));
        box.addView(btn("应用检查更新演示（输入应用ID与当前版本）", v -> showCheckDialog()));

        // Both fetches start only after tvAnn and tvUpdate exist, because their UI callbacks write
        // straight into those views.
        BackBar.add(this, root); setContentView(root);
        fetchAnnouncements(true);
        fetchUpdate();
    }

    // ───── 公告 ─────
    private void fetchAnnouncements(final boolean autoOpenNewest) {
        new Thread(() -> {
            try {
                String res = get("/api/ops/announcement/list?n=10");
                JSONObject o = new JSONObject(res);
                JSONArray arr = o.optJSONArray("announcements");
                final List<String[]> list = new ArrayList<>();
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject it = arr.getJSONObject(i);
                    // Fields are stored by position: 0 title, 1 body, 2 revision, 3 id; the code
                    // below reads them by these indexes.
                    list.add(new String[]{ it.optString("title"), it.optString("body"), it.optString("revision"), it.optString("id") });
                }
                runOnUiThread(() -> {
                    // Reads the stored key on the UI thread; an empty default makes any non-empty
                    // list count as unread the first time.
                    String lastRead = getSharedPreferences("moonlight_prefs", MODE_PRIVATE).getString("read_ann", "");
                    String newestKey = "";
                    if (list.isEmpty()) {
                        tvAnn.setText("暂无官方公告"); announce("暂无官方公告");
                    } else {
                        tvAnn.setText("共 " + list.size() + " 条公告，最新：" + list.get(0)[0]);
                        A11y.name(tvAnn, tvAnn.getText().toString());
                        // Key of the first list entry: revision "3" and id "a1" give "3|a1", so a
                        // change to either value marks it unread again.
                        newestKey = list.get(0)[2] + "|" + list.get(0)[3];
                        boolean hasUnread = !newestKey.equals(lastRead);
                        if (autoOpenNewest && hasUnread) {
                            // The key is saved before the dialog is shown, so the next automatic
                            // launch will not pop it again even if the dialog is simply dismissed.
                            getSharedPreferences("moonlight_prefs", MODE_PRIVATE).edit().putString("read_ann", newestKey).apply();
                            showAnnouncementDialog(list, 0);
                        } else if (!autoOpenNewest) {
                            showAnnouncementDialog(list, 0);
                        }
                    }
                });
            } catch (Exception e) { runOnUiThread(() -> { tvAnn.setText("公告加载失败：" + e.getMessage()); announce("公告加载失败"); }); }
        }, "sd-ann").start();
    }

    /**
     * Shows one announcement and chains to the next through recursion. With three items, dialogs 0
     * and 1 get a "next" button and dialog 2 offers only "got it".
     */
    private void showAnnouncementDialog(List<String[]> list, int idx) {
        // Guards list.get, which would throw on an empty list.
        if (list.isEmpty()) return;
        final String[] cur = list.get(idx);
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(cur[0]).setMessage(cur[1]);
        if (idx + 1 < list.size()) b.setNeutralButton("下一条", (d, w) -> showAnnouncementDialog(list, idx + 1));
        b.setPositiveButton("知道了", (d, w) -> announce("已读公告：" + cur[0]));
        b.show();
        announce("公告：" + cur[0]);
    }

    // ───── 更新检查 / 更新日志 ─────
    private void fetchUpdate() {
        // Fills tvUpdate with the "latest" object, then older changelog entries, and speaks the
        // result.
        new Thread(() -> {
            try {
                String res = get("/api/ops/release/latest?channel=stable");
                JSONObject o = new JSONObject(res);
                JSONObject latest = o.optJSONObject("latest");
                JSONArray changelog = o.optJSONArray("changelog");
                StringBuilder sb = new StringBuilder();
                if (latest != null) {
                    sb.append("最新版本：").append(latest.optString("versionName"))
                      .append("（构建 ").append(latest.optLong("versionCode")).append("）\n");
                    sb.append("更新日志：").append(latest.optString("changelog")).append("\n");
                } else sb.append("暂无版本信息\n");
                // Entry 0 is never printed, so the history block appears only when a second entry
                // exists.
                if (changelog != null && changelog.length() > 1) {
                    sb.append("\n--- 历史更新 ---\n");
                    // Prints indexes 1 up to 5 at most. A 10-entry changelog shows entries 1 to 5,
                    // and a 3-entry one shows entries 1 and 2.
                    for (int i = 1; i < Math.min(changelog.length(), 6); i++) {
                        JSONObject it = changelog.getJSONObject(i);
                        sb.append(it.optString("versionName")).append("：").append(it.optString("changelog")).append("\n");
                    }
                }
                final String txt = sb.toString();
                runOnUiThread(() -> {
                    tvUpdate.setText(txt);
                    A11y.name(tvUpdate, "官网版本与更新日志：" + txt);
                    announce("已拉取官网最新版本");
                });
            } catch (Exception e) { runOnUiThread(() -> { tvUpdate.setText("检查更新失败：" + e.getMessage()); announce("检查更新失败"); }); }
        }, "sd-update").start();
    }

    // ───── 应用发布工具 ─────
    private void showAppDialog() {
        LinearLayout lay = new LinearLayout(this); lay.setOrientation(LinearLayout.VERTICAL); lay.setPadding(dp(12), dp(12), dp(12), dp(12));
        // The platform field is prefilled; the user may clear it, and createApp then falls back to
        // android.
        EditText et1 = input("应用名称（必填）"), et2 = input("包名/标识（如 com.example.app）"), et3 = input("版本号（如 1.0.0）"), et4 = input("更新日志"), et5 = input("平台（android/desktop，逗号分隔）"); et5.setText("android,desktop");
        lay.addView(et1); lay.addView(et2); lay.addView(et3); lay.addView(et4); lay.addView(et5);
        new AlertDialog.Builder(this).setTitle("创建应用并生成接入 ZIP").setView(lay)
            .setPositiveButton("创建", (d, w) -> {
                String name = et1.getText().toString().trim();
                // Only the name is checked here; an empty version becomes "1.0.0" inside
                // createApp.
                if (name.isEmpty()) { toast("应用名称必填"); return; }
                createApp(name, et2.getText().toString().trim(), et3.getText().toString().trim(), et4.getText().toString().trim(), et5.getText().toString().trim());
            })
            .setNegativeButton("取消", null).show();
    }

    /**
     * Runs two POSTs in order, because the version bump needs the id returned by the create call,
     * then writes the ZIP. The non-cancelable progress dialog is dismissed on both the success
     * path and the failure path.
     */
    private void createApp(final String name, final String bid, final String version, final String changelog, final String platsStr) {
        final ProgressDialog pd = new ProgressDialog(this); pd.setMessage("正在创建并生成接入包…"); pd.setCancelable(false); pd.show();
        new Thread(() -> {
            try {
                // 1) 创建应用
                JSONObject body = new JSONObject();
                body.put("name", name); body.put("packageName", bid); body.put("versionName", version.isEmpty() ? "1.0.0" : version);
                body.put("changelog", changelog);
                // "android, ,desktop" becomes ["android","desktop"]: blank pieces are dropped and
                // the rest are trimmed.
                JSONArray plats = new JSONArray(); for (String p : platsStr.split(",")) if (!p.trim().isEmpty()) plats.put(p.trim());
                if (plats.length() == 0) plats.put("android");
                body.put("platforms", plats);
                String r = post("/api/ops/app/create", body.toString());
                JSONObject ro = new JSONObject(r);
                // A reply without ok=true becomes an exception carrying the server's error text,
                // which the catch below shows as a toast.
                if (!ro.optBoolean("ok")) throw new Exception(ro.optString("error", "创建失败"));
                String appId = ro.getJSONObject("app").optString("id");
                // 2) 立即生成一个版本（递增构建号）
                JSONObject vb = new JSONObject(); vb.put("id", appId); vb.put("versionName", version.isEmpty() ? "1.0.0" : version); vb.put("changelog", changelog); vb.put("platforms", plats);
                String rv = post("/api/ops/app/version/bump", vb.toString());
                JSONObject vo = new JSONObject(rv);
                if (!vo.optBoolean("ok")) throw new Exception(vo.optString("error", "生成版本失败"));
                // 3) 把 scaffold 写成 ZIP
                File zip = buildZip(name, appId, vo.optJSONObject("scaffold").optJSONArray("files"));
                runOnUiThread(() -> {
                    pd.dismiss();
                    String disp = "已创建应用：" + name + "\n接入 ZIP：" + zip.getAbsolutePath() + "\n应用ID：" + appId + "\n把 ZIP 交给其他 AI 或按 README 接入即可调用检查更新。";
                    tvAnn.setText(disp); A11y.name(tvAnn, disp); announce("应用创建成功，接入包已生成");
                    // Shows the check-update path that other programs call, with the new app id
                    // filled in.
                    new AlertDialog.Builder(ServiceDeskActivity.this).setTitle("生成完成").setMessage("应用：" + name + "\n应用ID：" + appId + "\n\n接入 ZIP：\n" + zip.getAbsolutePath() + "\n\n其他软件用接口 /api/ops/app/check-update?id=" + appId + "&current=版本号 即可检查更新。").setPositiveButton("好的", null).show();
                });
            } catch (Exception e) { runOnUiThread(() -> { pd.dismiss(); toast("失败：" + e.getMessage()); announce("创建失败：" + e.getMessage()); }); }
        }, "sd-app").start();
    }

    /**
     * Writes each scaffold entry's content as UTF-8 into a ZIP under the app-specific external
     * "app_publish" folder, placing every entry under an appId/ directory. Letters, digits,
     * underscore and CJK characters in the name are kept and anything else becomes "_", so "My
     * App!" yields "My_App_". The millisecond timestamp gives repeated builds of one app different
     * file names.
     */
    private File buildZip(String appName, String appId, JSONArray files) throws Exception {
        File outDir = new File(getExternalFilesDir(null), "app_publish");
        // mkdirs also creates any missing parent folders; the result is not checked, so a failure
        // surfaces when the file is opened.
        if (!outDir.exists()) outDir.mkdirs();
        File zip = new File(outDir, "接入包_" + appName.replaceAll("[^\\w\\u4e00-\\u9fa5]", "_") + "_" + System.currentTimeMillis() + ".zip");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        try {
            for (int i = 0; i < files.length(); i++) {
                JSONObject f = files.getJSONObject(i);
                String path = f.optString("path"); String content = f.optString("content");
                zos.putNextEntry(new ZipEntry(appId + "/" + path));
                zos.write(content.getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        } finally { zos.close(); }
        return zip;
    }

    /**
     * Lists apps as "• name [id] version count" lines in tvAnn; errors only produce a toast.
     */
    private void listApps() {
        new Thread(() -> {
            try {
                String r = get("/api/ops/app/list"); JSONObject o = new JSONObject(r); JSONArray arr = o.optJSONArray("apps");
                StringBuilder sb = new StringBuilder("我创建的应用：\n");
                if (arr != null) for (int i = 0; i < arr.length(); i++) { JSONObject a = arr.getJSONObject(i); sb.append("• ").append(a.optString("name")).append(" [").append(a.optString("id")).append("] 版本数 ").append(a.optInt("versionCount")).append("\n"); }
                // Covers both a missing "apps" array and an empty one.
                if (arr == null || arr.length() == 0) sb.append("（还没有应用，点上方创建）");
                runOnUiThread(() -> { tvAnn.setText(sb.toString()); A11y.name(tvAnn, sb.toString()); announce("已列出应用"); });
            } catch (Exception e) { runOnUiThread(() -> toast("失败：" + e.getMessage())); }
        }, "sd-list").start();
    }

    /**
     * Asks for an app id and a numeric current version and calls the check-update endpoint,
     * URL-encoding both values.
     */
    private void showCheckDialog() {
        LinearLayout lay = new LinearLayout(this); lay.setOrientation(LinearLayout.VERTICAL); lay.setPadding(dp(12), dp(12), dp(12), dp(12));
        // The input type limits the keyboard to digits, but an empty value is still sent as
        // current=.
        EditText et1 = input("应用ID（如 app_xxxx）"), et2 = input("当前版本号（数字）"); et2.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        lay.addView(et1); lay.addView(et2);
        new AlertDialog.Builder(this).setTitle("应用检查更新演示").setView(lay)
            .setPositiveButton("检查", (d, w) -> {
                String appId = et1.getText().toString().trim(), cur = et2.getText().toString().trim();
                new Thread(() -> {
                    try {
                        String r = get("/api/ops/app/check-update?id=" + URLEncoder.encode(appId, "UTF-8") + "&current=" + URLEncoder.encode(cur, "UTF-8")); JSONObject o = new JSONObject(r);
                        // A missing or false hasUpdate reads as up to date; the service's reply
                        // does not separate that case from an unknown app.
                        String out; if (o.optBoolean("hasUpdate")) out = "发现新版本：" + o.getJSONObject("latest").optString("versionName") + "（" + o.getJSONObject("latest").optLong("versionCode") + "）\n" + o.getJSONObject("latest").optString("changelog"); else out = "已是最新版本（或无此应用）";
                        runOnUiThread(() -> new AlertDialog.Builder(ServiceDeskActivity.this).setTitle("检查结果").setMessage(out).setPositiveButton("好的", null).show());
                    } catch (Exception e) { runOnUiThread(() -> toast("检查失败：" + e.getMessage())); }
                }, "sd-check").start();
            }).setNegativeButton("取消", null).show();
    }

    // ───── 网络工具 ─────
    private static String url(String p) { return BASE + p + (p.indexOf('?') >= 0 ? "&" : "?") + "sharecode=" + CODE; }
    /**
     * Builds the address through url(), which joins the share code with "&" when the path already
     * has "?" and with "?" otherwise, so "?n=10" becomes "?n=10&sharecode=…". The timeouts are 15
     * s to connect and 20 s to read. getInputStream throws on an HTTP error status, and disconnect
     * always runs.
     */
    private static String get(String p) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url(p)).openConnection();
        c.setRequestMethod("GET"); c.setConnectTimeout(15000); c.setReadTimeout(20000);
        try { c.connect(); return readAll(c.getInputStream()); } finally { c.disconnect(); }
    }
    /**
     * Sends the JSON body as UTF-8. The try-with-resources closes the output stream before the
     * response is read, which completes the request body.
     */
    private static String post(String p, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url(p)).openConnection();
        c.setRequestMethod("POST"); c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try {
            try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
            return readAll(c.getInputStream());
        } finally { c.disconnect(); }
    }
    /**
     * Buffers the whole body before decoding, so a multi-byte UTF-8 character split across two
     * 8192-byte reads still decodes correctly; the loop ends when read returns -1.
     */
    private static String readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int n;
        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        is.close(); return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }

    // ───── UI 工具 ─────
    private void label(String s) { TextView t = tv(s, 16); t.setTextColor(ACCENT); t.setTypeface(Typeface.DEFAULT_BOLD); t.setPadding(0, dp(14), 0, dp(4)); box.addView(t); }
    /**
     * Default body text size is 15 sp.
     */
    private TextView tv(String s) { return tv(s, 15); }
    /**
     * Sets the size in sp and passes the same text to A11y.name as the view's accessible name.
     */
    private TextView tv(String s, int sp) { TextView t = new TextView(this); t.setText(s); t.setTextColor(TEXT); t.setTextSize(sp); A11y.name(t, s); return t; }
    /**
     * Gives text inputs a dark rounded background and uses the hint text as their accessible name.
     */
    private EditText input(String hint) { EditText e = new EditText(this); e.setHint(hint); e.setTextColor(TEXT); e.setHintTextColor(0xFF8892A6); GradientDrawable g = new GradientDrawable(); g.setColor(0xFF1A2130); g.setCornerRadius(dp(8)); e.setBackground(g); e.setPadding(dp(12), dp(10), dp(12), dp(10)); A11y.name(e, hint); return e; }
    /**
     * setAllCaps(false) keeps the label's case as written; the rounded background replaces the
     * platform button style.
     */
    private Button btn(String s, View.OnClickListener l) { Button nb = new Button(this); nb.setText(s); nb.setAllCaps(false); nb.setTextColor(0xFFFFFFFF); nb.setTextSize(14); GradientDrawable g = new GradientDrawable(); g.setColor(0xFF26365A); g.setCornerRadius(dp(8)); nb.setBackground(g); nb.setPadding(dp(12), dp(10), dp(12), dp(10)); nb.setOnClickListener(l); A11y.name(nb, s); return nb; }
    /**
     * Any Throwable from showing the toast is swallowed, so a failed toast never interrupts the
     * caller.
     */
    private void toast(String s) { try { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); } catch (Throwable ig) {} }
    /**
     * announceForAccessibility is deprecated, hence the suppression; failures are ignored as in
     * toast.
     */
    @SuppressWarnings("deprecation")
    private void announce(String s) { try { getWindow().getDecorView().announceForAccessibility(s); } catch (Throwable ig) {} }
    /**
     * Multiplies by the display density and truncates; at density 2.75, dp(16) gives 44 pixels.
     */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density); }
}
