package com.ixverix.dibeta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 应用内浏览器：打开 "url" 参数给出的网页（http/https，也可以是本地 file:// 预览页）。
 * 顶部：返回 / 标题 / 刷新 / 更多（复制链接、用系统浏览器打开）；系统返回键先在网页里后退。
 */
public class InnerBrowserActivity extends Activity {

    private WebView web;
    private TextView tvTitle;
    private ProgressBar bar;
    private String startUrl = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        startUrl = getIntent() == null ? null : getIntent().getStringExtra("url");
        if (startUrl == null) startUrl = "";
        startUrl = startUrl.trim();

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0E1621);

        // 顶部栏：返回 + 标题 + 刷新 + 更多
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL); top.setBackgroundColor(0xFF182635);
        top.setPadding(dp(8), dp(6), dp(8), dp(6));
        Button back = smallBtn("← 返回"); A11y.back(back);
        back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(-2, dp(44)));
        tvTitle = new TextView(this); tvTitle.setText("网页"); tvTitle.setTextSize(15); tvTitle.setTextColor(0xFFEAF1F8);
        tvTitle.setSingleLine(true); tvTitle.setGravity(Gravity.CENTER); tvTitle.setPadding(dp(6), 0, dp(6), 0);
        top.addView(tvTitle, new LinearLayout.LayoutParams(0, dp(44), 1));
        Button reload = smallBtn("刷新"); A11y.name(reload, "刷新网页");
        reload.setOnClickListener(v -> { if (web != null) web.reload(); });
        top.addView(reload, new LinearLayout.LayoutParams(-2, dp(44)));
        Button more = smallBtn("更多"); A11y.name(more, "更多操作：复制链接或用系统浏览器打开");
        more.setOnClickListener(v -> showMore());
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-2, dp(44)); mp.leftMargin = dp(4);
        top.addView(more, mp);
        root.addView(top, new LinearLayout.LayoutParams(-1, -2));

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100); bar.setVisibility(View.GONE);
        root.addView(bar, new LinearLayout.LayoutParams(-1, dp(3)));

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Local previews (file://) need file access, and their scripts may load sibling files.
        s.setAllowFileAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                return openOutside(req.getUrl() == null ? "" : req.getUrl().toString());
            }
            @Override public void onPageStarted(WebView v, String url, Bitmap fav) { bar.setVisibility(View.VISIBLE); }
            @Override public void onPageFinished(WebView v, String url) {
                bar.setVisibility(View.GONE);
                String t = v.getTitle();
                if (t != null && !t.isEmpty()) setPageTitle(t);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int p) { bar.setProgress(p); bar.setVisibility(p >= 100 ? View.GONE : View.VISIBLE); }
            @Override public void onReceivedTitle(WebView v, String t) { if (t != null && !t.isEmpty()) setPageTitle(t); }
        });
        // 网页里的下载交给所选的下载方式：内置下载管理器，或系统（浏览器/下载器）
        web.setDownloadListener((url, ua, cd, mime, len) -> {
            if (InternalDownloadManager.ENGINE_INTERNAL.equals(InternalDownloadManager.engine(this))) {
                startActivity(new Intent(this, InternalDownloadManager.class).putExtra("url", url)
                        .putExtra("name", URLUtil.guessFileName(url, cd, mime)).putExtra("mime", mime));
                return;
            }
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Throwable t) { toast("没有可处理下载的应用"); }
        });
        root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        A11y.avoidStatusBar(this, top);

        if (startUrl.startsWith("http://") || startUrl.startsWith("https://") || startUrl.startsWith("file://")) {
            web.loadUrl(startUrl);
        } else {
            setPageTitle("无法打开");
            web.loadDataWithBaseURL(null, "<p style='font-size:16px;padding:16px'>链接无效，无法打开。</p>", "text/html", "utf-8", null);
            toast("链接无效");
        }
    }

    /**
     * Web links stay in the page; other schemes (app links, tel:, mailto:, intent:) go to the system.
     * Returns true when the page must not load the link itself.
     */
    private boolean openOutside(String url) {
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")
                || url.startsWith("about:") || url.startsWith("data:") || url.startsWith("javascript:")) return false;
        try {
            Intent i = url.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            // Only activities may be reached from a web link.
            i.setComponent(null); i.setSelector(null);
            startActivity(i);
        } catch (Throwable t) { toast("未安装可打开该链接的应用"); }
        return true;
    }

    private void showMore() {
        final String cur = currentUrl();
        String[] items = {"复制当前链接", "用系统浏览器打开"};
        new android.app.AlertDialog.Builder(this).setTitle("更多").setItems(items, (d, which) -> {
            if (which == 0) {
                try {
                    ClipboardWatcher.copy(this, "网页链接", cur);
                    toast("已复制链接");
                } catch (Throwable t) { toast("复制失败"); }
            } else {
                // A local preview page has no address a browser outside the app could open.
                if (!cur.startsWith("http")) { toast("本地页面无法在系统浏览器打开"); return; }
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cur))); } catch (Throwable t) { toast("没有可用的浏览器"); }
            }
        }).setNegativeButton("取消", null).show();
    }

    private String currentUrl() {
        String u = web == null ? null : web.getUrl();
        return u == null || u.isEmpty() ? startUrl : u;
    }

    private void setPageTitle(String t) { tvTitle.setText(t); A11y.name(tvTitle, "网页标题：" + t); }

    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) { web.goBack(); return; }
        super.onBackPressed();
    }

    @Override protected void onDestroy() {
        if (web != null) {
            try { web.stopLoading(); web.setWebChromeClient(null); ((android.view.ViewGroup) web.getParent()).removeView(web); web.destroy(); } catch (Throwable ignored) {}
            web = null;
        }
        super.onDestroy();
    }

    private Button smallBtn(String text) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(14); b.setTextColor(0xFFEAF1F8);
        GradientDrawable g = new GradientDrawable(); g.setColor(0xFF2A3644); g.setCornerRadius(dp(8)); b.setBackground(g);
        b.setMinimumHeight(dp(44)); b.setPadding(dp(10), 0, dp(10), 0); return b;
    }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
