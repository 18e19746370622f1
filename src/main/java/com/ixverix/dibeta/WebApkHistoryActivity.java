/*
 * Lists the web-to-app builds made under the current client id, fetched through CosmosApi, and
 * shows one card per build under a fixed header inside a scrolling column. load() rebuilds the
 * card list on creation, on refresh and after a delete. Tapping a card's name opens a detail panel
 * in detailBox. Its four buttons open the download URL in a browser, download the APK and hand it
 * to the system installer, copy the URL, or delete the build. Cards always sit after detailBox in
 * box, and load() relies on that position when it clears the old ones.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/* 展示当前账号生成过的应用，每项按钮一致：
 * ① 网页下载；② 调起系统安装器直接安装；③ 拷贝下载地址；④「删除」。点名字查看配置详情。 */
public class WebApkHistoryActivity extends Activity {

    /**
     * Outer column, always in this order: description, refresh button, status line, detailBox,
     * then one card per build.
     */
    private LinearLayout box;
    /**
     * Holds at most one detail panel, because both loadDetail and load clear it before anything
     * new is shown.
     */
    private LinearLayout detailBox;
    /**
     * Shared status line that load and installDirect both use for progress and error text.
     */
    private TextView status;
    private String selectedPath = "";
    private String selectedName = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setTitle("我的应用");
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0B1026);
        A11y.avoidStatusBar(this, root); root.addView(A11y.topBar(this, "我的应用"));

        ScrollView sc = new ScrollView(this);
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(16), dp(12), dp(16), dp(24));
        sc.addView(box, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the scroll view take whatever height the top bar leaves.
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView desc = new TextView(this);
        desc.setText("这里只显示你自己生成过的应用。点任意一个可查看配置与产物，再选择「网页下载」或「直接安装」（下载到本应用内并调起系统安装器，不经过浏览器）。");
        desc.setTextSize(12); desc.setTextColor(0xFF9FB0E0); desc.setPadding(dp(4), dp(6), dp(4), dp(12)); box.addView(desc);

        Button refresh = makeButton("刷新列表", 0xFF3A4A9C);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, dp(46));
        box.addView(refresh, rp); refresh.setOnClickListener(v -> load());

        status = new TextView(this); status.setText("加载中…"); status.setTextSize(13); status.setTextColor(0xFFBAC6FF);
        status.setPadding(dp(4), dp(10), dp(4), dp(6)); box.addView(status);
        detailBox = new LinearLayout(this); detailBox.setOrientation(LinearLayout.VERTICAL);
        box.addView(detailBox, new LinearLayout.LayoutParams(-1, -2));

        setContentView(root);
        MoonCosmos.decorate(this, root);

        // First fetch; the refresh button and a successful delete run the same call.
        load();
    }

    private void load() {
        // Clearing detailBox here means no detail panel from the previous list stays on screen.
        status.setText("加载中…"); detailBox.removeAllViews();
        CosmosApi.webApkMine(cid(), (ok, o, err) -> {
            // On failure the old cards stay in place, because the removal below is skipped.
            if (!ok || o == null) { status.setText("加载失败：" + err); return; }
            JSONArray items = o.optJSONArray("items");
            // A missing items array counts as zero builds rather than as an error.
            int n = items == null ? 0 : items.length();
            status.setText("我生成过 " + n + " 个应用" + (n == 0 ? "（还没有，去「网页转应用」编译一个吧）" : "，点卡片查看与下载"));
            // Removes every child after detailBox, which are the previous cards; e.g. with desc,
            // refresh, status and detailBox at indexes 0 to 3 plus three old cards, keep is 4 and
            // 7 - 4 = 3 views are removed.
            int keep = box.indexOfChild(detailBox) + 1; box.removeViews(keep, box.getChildCount() - keep);
            // Entries that are not JSON objects are skipped, so fewer cards than n can appear.
            if (items != null) for (int i = 0; i < items.length(); i++) { JSONObject it = items.optJSONObject(i); if (it != null) addCard(it); }
        });
    }

    /**
     * Builds one card from a list item. Every field has a default, so a missing key gives empty
     * text, zero or the placeholder name instead of an exception. The button listeners capture
     * these final values.
     */
    private void addCard(JSONObject it) {
        final String jobId = it.optString("jobId","");
        final String pkg = it.optString("pkg","");
        final String name = it.optString("appName","网页应用");
        final String downloadPath = it.optString("downloadPath","");
        final String md5 = it.optString("md5","");
        final long time = it.optLong("time",0), size = it.optLong("size",0);
        final String mode = it.optString("mode","url"), vname = it.optString("versionName","");

        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(roundBg(0xFF161F3A, 10)); card.setPadding(dp(12), dp(12), dp(12), dp(12));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.topMargin = dp(10); box.addView(card, cp);

        TextView nameTv = new TextView(this);
        // A mode of "html" marks an offline package; any other mode is shown as a URL build.
        nameTv.setText((mode.equals("html") ? "📄 离线包 · " : "🌐 网址 · ") + name);
        nameTv.setTextSize(15); nameTv.setTextColor(0xFFEAF1F8); card.addView(nameTv);
        TextView info = new TextView(this);
        // Size uses integer division, e.g. 1,500,000 bytes shows as 1464 KB. An MD5 longer than 12
        // characters is cut to its first 12 characters plus an ellipsis.
        info.setText(pkg + "  ·  v" + vname + "  ·  " + (size / 1024) + " KB\n" + date(time)
                + "  ·  MD5 " + (md5.length() > 12 ? md5.substring(0, 12) + "…" : md5));
        info.setTextSize(12); info.setTextColor(0xFF9FB0E0); info.setPadding(0, dp(4), 0, dp(8)); card.addView(info);

        // 点名字 → 应用详情
        nameTv.setClickable(true);
        nameTv.setOnClickListener(v -> { selectedPath = downloadPath; selectedName = name; loadDetail(jobId); });

        // ①网页下载 ②调起系统安装器安装 ③拷贝下载地址 ④删除
        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL);
        Button btnWeb = smallBtn("网页下载", 0xFF16A34A);
        Button btnInstall = smallBtn("直接安装", 0xFF7C3AED);
        Button btnCopy = smallBtn("复制直链", 0xFF2A3663);
        Button btnDel = smallBtn("删除", 0xFF7A2233);
        // Width 0 with weight 1 gives the four buttons equal shares of the row.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, dp(44), 1);
        bp.setMargins(dp(2), 0, dp(2), 0);
        bar.addView(btnWeb, bp); bar.addView(btnInstall, bp); bar.addView(btnCopy, bp); bar.addView(btnDel, bp);
        card.addView(bar, new LinearLayout.LayoutParams(-1, -2));

        // Each action checks downloadPath for emptiness itself and shows a toast instead of
        // acting.
        btnWeb.setOnClickListener(v -> webDownload(downloadPath));
        btnInstall.setOnClickListener(v -> installDirect(downloadPath, name));
        btnCopy.setOnClickListener(v -> copyLink(downloadPath));
        btnDel.setOnClickListener(v -> deleteOne(jobId, name));
    }

    /**
     * Fetches one build's stored request and prints it as selectable text. The placeholder body is
     * added first and the callback overwrites it, so a failed fetch leaves its error in the same
     * view.
     */
    private void loadDetail(String jobId) {
        detailBox.removeAllViews();
        TextView title = new TextView(this); title.setText("应用详情"); title.setTextSize(15);
        title.setTextColor(0xFFEAF1F8); title.setPadding(dp(2), dp(16), dp(2), dp(6)); detailBox.addView(title);
        TextView body = new TextView(this); body.setText("加载中…"); body.setTextSize(12); body.setTextColor(0xFFBAC6FF);
        body.setTextIsSelectable(true); detailBox.addView(body);
        CosmosApi.webApkDetail(jobId, cid(), "", (ok, o, err) -> {
            if (!ok || o == null) { body.setText("详情加载失败：" + err); return; }
            JSONObject req = o.optJSONObject("req");
            // A response without a req object shows a fixed message instead of an empty panel.
            if (req == null) { body.setText("无配置详情"); return; }
            StringBuilder sb = new StringBuilder();
            String mode = req.optString("mode","url");
            sb.append("来源：").append(mode.equals("html") ? "本地 HTML 离线包" : "网址").append('\n');
            sb.append("网址：").append(req.optString("url","—")).append('\n');
            if (!req.optString("htmlName","").isEmpty()) sb.append("HTML 文件：").append(req.optString("htmlName")).append('\n');
            sb.append("包名：").append(req.optString("pkg","")).append('\n');
            // optInt gives 0 for absent keys, so missing numbers print as 0 rather than being left
            // out.
            sb.append("版本：").append(req.optString("versionName","")).append(" (").append(req.optInt("versionCode")).append(")").append('\n');
            sb.append("内核档位：").append(req.optInt("engine")).append("  ·  启动时长：").append(req.optInt("splashMs")).append(" ms").append('\n');
            sb.append("退出模式：").append(req.optString("exitMode","single")).append("  ·  方向：").append(req.optInt("orientation"))
              .append("  ·  缓存：").append(req.optInt("cacheMode")).append('\n');
            sb.append("字号：").append(req.optInt("textZoom")).append("  ·  主题色：").append(req.optString("themeColor","")).append('\n');
            // The announcement line appears if either the title or the body is non-empty.
            if (!req.optString("announceTitle","").isEmpty() || !req.optString("announceBody","").isEmpty())
                sb.append("公告：").append(req.optString("announceTitle","")).append(" / ").append(req.optString("announceBody","")).append('\n');
            JSONObject feat = req.optJSONObject("features");
            if (feat != null) {
                StringBuilder fb = new StringBuilder(); Iterator<String> it = feat.keys();
                // Lists only keys whose value is true, separated by spaces. trim drops the
                // trailing space, and the line still appears with nothing after the label when no
                // feature is on.
                while (it.hasNext()) { String k = it.next(); if (feat.optBoolean(k)) fb.append(k).append(" "); }
                sb.append("已开启特色：").append(fb.toString().trim()).append('\n');
            }
            body.setText(sb.toString());
        });
    }

    /** ①网页下载：浏览器下载 APK。 */
    private void webDownload(String downloadPath) {
        if (downloadPath.isEmpty()) { toast("产物不存在"); return; }
        // Catching Throwable turns any failure to start the view intent into a toast instead of a
        // crash.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CosmosApi.downloadUrl(downloadPath)))); }
        catch (Throwable t) { toast("无法打开下载链接"); }
    }

    /** ③拷贝下载地址到剪切板。 */
    private void copyLink(String downloadPath) {
        if (downloadPath.isEmpty()) { toast("产物不存在"); return; }
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The clipboard gets the full URL from CosmosApi.downloadUrl, not the raw path.
            cm.setPrimaryClip(ClipData.newPlainText("APK 下载链接", CosmosApi.downloadUrl(downloadPath)));
            toast("已复制下载链接");
        } catch (Throwable t) { toast("复制失败"); }
    }

    /** ②直接安装：下载到本应用外部文件目录 apks/mine，FileProvider 调起系统安装器（不经浏览器）。 */
    private void installDirect(String downloadPath, String name) {
        if (downloadPath.isEmpty()) { toast("产物不存在"); return; }
        status.setText("正在下载 " + name + " …");
        // Downloads go under the app-specific external directory apks/mine.
        File dir = new File(getExternalFilesDir("apks"), "mine");
        // The millisecond suffix gives each install its own file, e.g. the name "My App" becomes
        // My_App_ followed by the current millis and ".apk".
        File out = new File(dir, safeFile(name) + "_" + System.currentTimeMillis() + ".apk");
        CosmosApi.downloadToFile(downloadPath, out, (ok, apk, err) -> {
            if (!ok || apk == null) { status.setText("下载失败：" + err); toast("下载失败"); return; }
            try {
                // The authority is the package name plus ".fileprovider". Any exception from
                // building the URI or starting the installer lands in the catch below and is shown
                // in status.
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(uri, "application/vnd.android.package-archive");
                // Granting read permission on the URI lets the installer open a file in this app's
                // own storage.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(i);
                status.setText("已调起系统安装器 · " + (apk.length() / 1024) + " KB");
            } catch (Throwable t) { status.setText("调起安装器失败：" + t.getMessage()); }
        });
    }

    /**
     * Deletes one build on the server and reloads the whole list only on success, so the removed
     * card disappears.
     */
    private void deleteOne(String jobId, String name) {
        CosmosApi.webApkDeleteOwn(jobId, cid(), "", (ok, o, err) -> {
            if (!ok) { toast("删除失败：" + err); return; }
            toast("已删除 " + name); load();
        });
    }

    /**
     * Replaces every character outside ASCII letters, digits, underscore, hyphen and the 一-龥 CJK
     * range with an underscore, so the app name can be used in a file name.
     */
    private String safeFile(String s) { return s.replaceAll("[^A-Za-z0-9一-龥_-]", "_"); }

    // ---------- 工具 ----------
    private String date(long ts) { if (ts <= 0) return "—";
        try { return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(ts)); } catch (Throwable t) { return String.valueOf(ts); } }
    /**
     * Rounds dp to the nearest pixel, e.g. 15 dp at density 1.5 gives 22.5 + 0.5 = 23 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    private void toast(final String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    /**
     * Falls back to a fixed id when the client-id lookup throws, so requests still carry a value.
     */
    private String cid() { try { return new LocalMessageStore(this).getClientId(); } catch (Throwable t) { return "webapk_user"; } }
    private GradientDrawable roundBg(int color, int radiusDp) { GradientDrawable gd = new GradientDrawable(); gd.setColor(color); gd.setCornerRadius(dp(radiusDp)); return gd; }
    private Button makeButton(String text, int color) { Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(14); b.setTextColor(0xFFFFFFFF); b.setBackground(roundBg(color, 8)); b.setMinHeight(dp(44)); A11y.name(b, text); return b; }
    /**
     * Works like makeButton but uses smaller text and tight side padding so four buttons fit in
     * one row.
     */
    private Button smallBtn(String text, int color) { Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(11); b.setTextColor(0xFFFFFFFF); b.setBackground(roundBg(color, 8)); b.setMinHeight(dp(44)); b.setPadding(dp(2), 0, dp(2), 0); A11y.name(b, text); return b; }
}
