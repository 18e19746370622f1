package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/* 打包后台管理（管理员）：凭管理密钥列出所有用户生成的网页应用，
 * 每项可：查看详情、修改（名称/版本/公告）、重新打包、复制直链、删除。 */
public class WebApkAdminActivity extends Activity {

    private LinearLayout box;
    private LinearLayout listBox;
    private TextView status;
    private EditText etKey;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setTitle("打包后台管理");
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0B1026);
        A11y.avoidStatusBar(this, root); root.addView(A11y.topBar(this, "打包后台管理"));

        ScrollView sc = new ScrollView(this);
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(16), dp(12), dp(16), dp(24));
        sc.addView(box, new FrameLayout.LayoutParams(-1, -2));
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView desc = new TextView(this);
        desc.setText("管理员专用：填写管理密钥后列出全部用户生成的应用，可查看配置、修改名称与公告、重新打包或删除。密钥由服务端校验。");
        desc.setTextSize(12); desc.setTextColor(0xFF9FB0E0); desc.setPadding(dp(4), dp(6), dp(4), dp(12)); box.addView(desc);

        etKey = new EditText(this);
        etKey.setHint("管理密钥");
        etKey.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etKey.setSingleLine(true); etKey.setTextSize(14); etKey.setTextColor(0xFFEAF1F8); etKey.setHintTextColor(0xFF6B7BA8);
        etKey.setBackground(roundBg(0xFF161F3A, 8)); etKey.setPadding(dp(12), dp(10), dp(12), dp(10));
        A11y.name(etKey, "管理密钥输入框");
        // The developer key saved by the message centre, if any, saves typing it again.
        try { etKey.setText(new LocalMessageStore(this).getDevKey()); } catch (Throwable ignored) {}
        box.addView(etKey, new LinearLayout.LayoutParams(-1, dp(48)));

        Button load = makeButton("加载全部应用", 0xFF3A4A9C);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(46)); lp.topMargin = dp(8);
        box.addView(load, lp); load.setOnClickListener(v -> load());

        status = new TextView(this); status.setText("填写密钥后点「加载全部应用」"); status.setTextSize(13); status.setTextColor(0xFFBAC6FF);
        status.setPadding(dp(4), dp(10), dp(4), dp(6)); box.addView(status);
        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        box.addView(listBox, new LinearLayout.LayoutParams(-1, -2));

        setContentView(root);
        MoonCosmos.decorate(this, root);
        if (!key().isEmpty()) load();
    }

    private String key() { return etKey.getText() == null ? "" : etKey.getText().toString().trim(); }

    /** A reply counts as failed when it says ok:false, or carries an error without saying ok. */
    private static boolean failed(JSONObject o) { return o == null || !o.optBoolean("ok", !o.has("error")); }
    private static String err(JSONObject o, String e) { return o != null && !o.optString("error", "").isEmpty() ? o.optString("error") : (e == null ? "未知错误" : e); }

    private void load() {
        final String k = key();
        if (k.isEmpty()) { toast("请先填写管理密钥"); return; }
        status.setText("加载中…");
        CosmosApi.webApkAdminList(k, (ok, o, e) -> {
            if (isFinishing()) return;
            if (!ok || failed(o)) { status.setText("加载失败：" + err(o, e)); return; }
            listBox.removeAllViews();
            JSONArray items = o.optJSONArray("items");
            int n = items == null ? 0 : items.length();
            status.setText("全部用户共 " + n + " 个应用");
            A11y.name(status, status.getText().toString());
            if (items != null) for (int i = 0; i < items.length(); i++) { JSONObject it = items.optJSONObject(i); if (it != null) addCard(it); }
        });
    }

    private void addCard(JSONObject it) {
        final String jobId = it.optString("jobId", "");
        final String name = it.optString("appName", "网页应用");
        final String downloadPath = it.optString("downloadPath", "");
        final long time = it.optLong("time", 0), size = it.optLong("size", 0);
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(roundBg(0xFF161F3A, 10)); card.setPadding(dp(12), dp(12), dp(12), dp(12));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.topMargin = dp(10); listBox.addView(card, cp);

        TextView nameTv = new TextView(this);
        nameTv.setText(("html".equals(it.optString("mode", "url")) ? "📄 离线包 · " : "🌐 网址 · ") + name);
        nameTv.setTextSize(15); nameTv.setTextColor(0xFFEAF1F8); card.addView(nameTv);
        TextView info = new TextView(this);
        String state = it.optString("state", "");
        info.setText(it.optString("pkg", "") + "  ·  v" + it.optString("versionName", "") + "  ·  " + (size / 1024) + " KB\n"
                + date(time) + "  ·  用户 " + it.optString("cid", "—") + (state.isEmpty() ? "" : "  ·  " + state));
        info.setTextSize(12); info.setTextColor(0xFF9FB0E0); info.setPadding(0, dp(4), 0, dp(8)); card.addView(info);
        final TextView detail = new TextView(this); detail.setTextSize(12); detail.setTextColor(0xFFBAC6FF); detail.setTextIsSelectable(true);

        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL);
        Button bDetail = smallBtn("详情", 0xFF2A3663), bEdit = smallBtn("修改", 0xFF0E7490),
                bRebuild = smallBtn("重新打包", 0xFF7C3AED), bCopy = smallBtn("复制直链", 0xFF2A3663), bDel = smallBtn("删除", 0xFF7A2233);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, dp(44), 1); bp.setMargins(dp(2), 0, dp(2), 0);
        bar.addView(bDetail, bp); bar.addView(bEdit, bp); bar.addView(bRebuild, bp); bar.addView(bCopy, bp); bar.addView(bDel, bp);
        card.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        card.addView(detail);

        bDetail.setOnClickListener(v -> showDetail(jobId, detail));
        bEdit.setOnClickListener(v -> edit(jobId, it));
        bRebuild.setOnClickListener(v -> rebuild(jobId, name));
        bCopy.setOnClickListener(v -> copyLink(downloadPath));
        bDel.setOnClickListener(v -> confirmDelete(jobId, name));
    }

    private void showDetail(String jobId, TextView out) {
        out.setText("加载中…");
        CosmosApi.webApkDetail(jobId, "", key(), (ok, o, e) -> {
            if (!ok || failed(o)) { out.setText("详情加载失败：" + err(o, e)); return; }
            JSONObject req = o.optJSONObject("req");
            if (req == null) { out.setText("无配置详情"); return; }
            StringBuilder sb = new StringBuilder();
            sb.append("来源：").append("html".equals(req.optString("mode", "url")) ? "本地 HTML 离线包" : "网址").append('\n');
            sb.append("网址：").append(req.optString("url", "—")).append('\n');
            sb.append("包名：").append(req.optString("pkg", "")).append('\n');
            sb.append("版本：").append(req.optString("versionName", "")).append(" (").append(req.optInt("versionCode")).append(")").append('\n');
            sb.append("提交用户：").append(req.optString("cid", "—")).append('\n');
            if (!req.optString("announceTitle", "").isEmpty() || !req.optString("announceBody", "").isEmpty())
                sb.append("公告：").append(req.optString("announceTitle", "")).append(" / ").append(req.optString("announceBody", "")).append('\n');
            out.setText(sb.toString().trim());
        });
    }

    /** 修改应用名称、版本名与启动公告；保存后可再点「重新打包」生成新安装包。 */
    private void edit(String jobId, JSONObject it) {
        LinearLayout f = new LinearLayout(this); f.setOrientation(LinearLayout.VERTICAL); f.setPadding(dp(16), dp(8), dp(16), 0);
        final String[][] fields = {{"appName", "应用名称"}, {"versionName", "版本名"}, {"announceTitle", "公告标题"}, {"announceBody", "公告内容"}};
        final EditText[] ets = new EditText[fields.length];
        for (int i = 0; i < fields.length; i++) {
            EditText e = new EditText(this); e.setHint(fields[i][1]); e.setText(it.optString(fields[i][0], ""));
            A11y.name(e, fields[i][1]); ets[i] = e; f.addView(e);
        }
        new AlertDialog.Builder(this).setTitle("修改应用").setView(f)
                .setPositiveButton("保存", (d, w) -> {
                    JSONObject patch = new JSONObject();
                    try {
                        // Fields left empty are not sent, so they keep their stored value.
                        for (int i = 0; i < fields.length; i++) {
                            String v = ets[i].getText().toString().trim();
                            if (!v.isEmpty()) patch.put(fields[i][0], v);
                        }
                    } catch (Exception ignored) {}
                    if (patch.length() == 0) { toast("没有要修改的内容"); return; }
                    CosmosApi.webApkAdminUpdate(key(), jobId, patch, (ok, o, e) -> {
                        if (!ok || failed(o)) { toast("修改失败：" + err(o, e)); return; }
                        toast("已保存"); load();
                    });
                }).setNegativeButton("取消", null).show();
    }

    private void rebuild(String jobId, String name) {
        status.setText("正在提交重新打包：" + name + " …");
        CosmosApi.webApkAdminRebuild(key(), jobId, (ok, o, e) -> {
            if (!ok || failed(o)) { status.setText("重新打包失败：" + err(o, e)); return; }
            status.setText("已提交重新打包：" + name + "，稍后刷新查看");
            toast("已提交重新打包");
        });
    }

    private void confirmDelete(String jobId, String name) {
        new AlertDialog.Builder(this).setTitle("删除应用").setMessage("确定删除「" + name + "」？删除后用户将无法再下载。")
                .setPositiveButton("删除", (d, w) -> CosmosApi.webApkAdminDelete(key(), jobId, (ok, o, e) -> {
                    if (!ok || failed(o)) { toast("删除失败：" + err(o, e)); return; }
                    toast("已删除 " + name); load();
                })).setNegativeButton("取消", null).show();
    }

    private void copyLink(String downloadPath) {
        if (downloadPath.isEmpty()) { toast("产物不存在"); return; }
        try {
            ClipboardWatcher.copy(this, "APK 下载链接", CosmosApi.downloadUrl(downloadPath));
            toast("已复制下载链接");
        } catch (Throwable t) { toast("复制失败"); }
    }

    // ---------- 工具 ----------
    private String date(long ts) { if (ts <= 0) return "—";
        try { return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(ts)); } catch (Throwable t) { return String.valueOf(ts); } }
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    private void toast(final String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    private GradientDrawable roundBg(int color, int radiusDp) { GradientDrawable gd = new GradientDrawable(); gd.setColor(color); gd.setCornerRadius(dp(radiusDp)); return gd; }
    private Button makeButton(String text, int color) { Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(14); b.setTextColor(0xFFFFFFFF); b.setBackground(roundBg(color, 8)); b.setMinHeight(dp(44)); A11y.name(b, text); return b; }
    private Button smallBtn(String text, int color) { Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(11); b.setTextColor(0xFFFFFFFF); b.setBackground(roundBg(color, 8)); b.setMinHeight(dp(44)); b.setPadding(dp(2), 0, dp(2), 0); A11y.name(b, text); return b; }
}
