package com.ixverix.dibeta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashSet;

/**
 * 网页嗅探：在内置网页里打开链接（"url" 参数，可空），记录页面请求过的视频 / 音频 / 流媒体地址，
 * 选中一条交回「音视频解析」页（clip_text）继续解析下载。
 */
public class WebSnifferActivity extends Activity {

    private final Handler ui = new Handler(Looper.getMainLooper());
    /** 已发现的媒体地址（去重，保持发现顺序）。 */
    private final LinkedHashSet<String> found = new LinkedHashSet<>();
    private WebView web;
    private EditText etUrl;
    private TextView tvCount;
    private LinearLayout listBox;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0B1026);
        root.addView(A11y.topBar(this, "网页嗅探"));

        LinearLayout urlRow = new LinearLayout(this); urlRow.setOrientation(LinearLayout.HORIZONTAL);
        urlRow.setGravity(Gravity.CENTER_VERTICAL); urlRow.setPadding(dp(10), dp(8), dp(10), dp(4));
        etUrl = new EditText(this); etUrl.setHint("输入或粘贴网页地址"); etUrl.setSingleLine(true);
        etUrl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        etUrl.setImeOptions(EditorInfo.IME_ACTION_GO); etUrl.setTextSize(13);
        etUrl.setTextColor(0xFFEAF1F8); etUrl.setHintTextColor(0xFF6B7BA8);
        etUrl.setBackground(roundBg(0xFF161F3A, 8)); etUrl.setPadding(dp(10), dp(8), dp(10), dp(8));
        A11y.name(etUrl, "网页地址输入框");
        etUrl.setOnEditorActionListener((v, id, ev) -> { openTyped(); return true; });
        urlRow.addView(etUrl, new LinearLayout.LayoutParams(0, dp(44), 1));
        Button go = makeButton("打开", 0xFF3A4A9C);
        go.setOnClickListener(v -> openTyped());
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-2, dp(44)); gp.leftMargin = dp(6);
        urlRow.addView(go, gp);
        root.addView(urlRow);

        TextView hint = new TextView(this);
        hint.setText("页面里播放一下视频，下方就会列出它请求过的媒体地址；点「交给解析」回到解析页下载。");
        hint.setTextSize(12); hint.setTextColor(0xFF9FB0E0); hint.setPadding(dp(12), dp(2), dp(12), dp(4));
        root.addView(hint);

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        web.setWebViewClient(new WebViewClient() {
            // Called on a WebView worker thread for every request the page makes, including
            // XHR and media element loads that never reach onLoadResource.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                if (req != null && req.getUrl() != null) onRequest(req.getUrl().toString());
                return null;
            }
            @Override public void onLoadResource(WebView v, String url) { onRequest(url); }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                String u = req.getUrl() == null ? "" : req.getUrl().toString();
                // Only web pages load inside; app links would leave a blank page.
                return !(u.startsWith("http://") || u.startsWith("https://"));
            }
            @Override public void onPageFinished(WebView v, String url) {
                if (url != null && url.startsWith("http")) etUrl.setText(url);
            }
        });
        root.addView(web, new LinearLayout.LayoutParams(-1, 0, 5));

        tvCount = new TextView(this); tvCount.setTextSize(14); tvCount.setTextColor(0xFFEAF1F8);
        tvCount.setPadding(dp(12), dp(8), dp(12), dp(4));
        root.addView(tvCount);
        ScrollView sc = new ScrollView(this);
        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        listBox.setPadding(dp(10), 0, dp(10), dp(10));
        sc.addView(listBox);
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 4));
        renderList();

        setContentView(root);
        A11y.avoidStatusBar(this, root);

        String url = getIntent() == null ? null : getIntent().getStringExtra("url");
        if (url != null && url.startsWith("http")) { etUrl.setText(url); web.loadUrl(url); }
    }

    private void openTyped() {
        String u = VideoParser.extractUrl(etUrl.getText().toString().trim());
        if (!u.startsWith("http")) { toast("请输入以 http:// 或 https:// 开头的网址"); return; }
        found.clear(); renderList();
        web.loadUrl(u);
    }

    /** 记录一条请求地址；只收视频、流媒体与音频（按扩展名判断）。 */
    private void onRequest(final String url) {
        if (url == null || !url.startsWith("http")) return;
        String kind = VideoParser.classifyUrl(url);
        if (!"video".equals(kind) && !"stream".equals(kind) && !"music".equals(kind)) return;
        ui.post(() -> { if (found.add(url)) renderList(); });
    }

    private void renderList() {
        listBox.removeAllViews();
        int n = found.size();
        tvCount.setText(n == 0 ? "还没有嗅探到媒体地址" : "已嗅探到 " + n + " 个媒体地址");
        A11y.name(tvCount, tvCount.getText().toString());
        for (final String u : found) {
            String kind = VideoParser.classifyUrl(u);
            String label = "video".equals(kind) ? "视频" : "stream".equals(kind) ? "流媒体" : "音频";
            LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
            card.setBackground(roundBg(0xFF161F3A, 10)); card.setPadding(dp(10), dp(8), dp(10), dp(8));
            TextView tv = new TextView(this); tv.setText("【" + label + "】" + u); tv.setTextSize(12);
            tv.setTextColor(0xFFBAC6FF); tv.setMaxLines(3); tv.setTextIsSelectable(true);
            card.addView(tv);
            LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL);
            Button use = makeButton("交给解析", 0xFF16A34A); A11y.name(use, "把这条" + label + "地址交给解析页");
            Button copy = makeButton("复制", 0xFF2A3663); A11y.name(copy, "复制这条" + label + "地址");
            use.setOnClickListener(v -> handBack(u));
            copy.setOnClickListener(v -> copy(u));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, dp(44), 1); bp.setMargins(dp(2), dp(4), dp(2), 0);
            bar.addView(use, bp); bar.addView(copy, bp);
            card.addView(bar);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.topMargin = dp(8);
            listBox.addView(card, cp);
        }
    }

    /**
     * The parse page reads "clip_text" only when it is created, so the hand-back clears the stack
     * down to it and lets it start again with the chosen address.
     */
    private void handBack(String url) {
        Intent i = new Intent(this, VideoParseActivity.class);
        i.putExtra("clip_text", url);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try { startActivity(i); finish(); } catch (Throwable t) { toast("无法返回解析页"); }
    }

    private void copy(String url) {
        try {
            ClipboardWatcher.copy(this, "媒体地址", url);
            toast("已复制");
        } catch (Throwable t) { toast("复制失败"); }
    }

    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) { web.goBack(); return; }
        super.onBackPressed();
    }

    @Override protected void onDestroy() {
        if (web != null) { try { web.stopLoading(); web.destroy(); } catch (Throwable ignored) {} web = null; }
        super.onDestroy();
    }

    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    private GradientDrawable roundBg(int color, int radiusDp) { GradientDrawable gd = new GradientDrawable(); gd.setColor(color); gd.setCornerRadius(dp(radiusDp)); return gd; }
    private Button makeButton(String text, int color) { Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(0xFFFFFFFF); b.setBackground(roundBg(color, 8)); b.setMinHeight(dp(44)); A11y.name(b, text); return b; }
}
