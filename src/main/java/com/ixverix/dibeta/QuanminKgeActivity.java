/*
 * Builds a karaoke-work tool screen in code: a back bar, a scrolling column of inputs and action
 * buttons, and a player bar fixed at the bottom. A pasted link or share text goes to
 * KaraokeApi.parse. Its callback stores the returned work in curWork and fills resultBox with a
 * card for it. The result card, the player bar's download callback and the direct-link field all
 * lead to downloadUrl. downloadUrl runs the transfer on a background thread and posts progress,
 * success and failure back to the UI thread through a progress dialog. The player is created in
 * buildUi and released in onDestroy.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 全民K歌作品解析与导出：解析作品链接 / 分享口令，展示作品信息，并可将音频下载到本地。
 */
public class QuanminKgeActivity extends Activity {

    /**
     * Created once in buildUi, with its download callback routed to downloadTrack; released in
     * onDestroy.
     */
    private KaraokePlayer player;
    private EditText editLink, editLinkDirect;
    private LinearLayout resultBox, root;
    private TextView tvStatus;
    /**
     * Last successfully parsed work; null until a parse succeeds, and downloadDirect uses a fixed
     * name while it is null or untitled.
     */
    private KaraokeApi.Work curWork;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Installing the crash handler is best effort; any Throwable is swallowed so the screen
        // still builds.
        try { CrashHandler.getInstance(this).install(); } catch (Throwable ignored) {}
        buildUi();
    }

    private void buildUi() {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setBackgroundColor(0xFF0B1020);
        // Layout params here use -1 for MATCH_PARENT and -2 for WRAP_CONTENT.
        wrap.addView(backBar(), new LinearLayout.LayoutParams(-1, -2));

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(14); root.setPadding(pad, pad, pad, dp(24));
        ScrollView sv = new ScrollView(this); sv.addView(root);
        // Height 0 with weight 1 lets the scroll area take all the space between the back bar and
        // the player bar.
        wrap.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        player = new KaraokePlayer(this);
        // The player bar's download button reuses the same download path as the result card.
        player.setDownloadCallback(QuanminKgeActivity.this::downloadTrack);
        wrap.addView(player.buildBar(), new LinearLayout.LayoutParams(-1, -2));
        setContentView(wrap);
        try { A11y.avoidStatusBar(this, wrap); } catch (Throwable ignored) {}

        // 标题 + 版权
        root.addView(title("全民K歌作品解析与导出", 21));
        root.addView(sub("粘贴作品链接 / 分享口令解析；解析出的音频可下载到本地"));
        root.addView(cardNote("版权说明", "作品版权归原平台与创作者所有，仅供个人试听练习。"));

        // ①粘贴作品链接 / 分享口令
        root.addView(section("① 粘贴作品链接 / 分享口令解析"));
        editLink = input("粘贴全民K歌作品链接或整段分享口令");
        root.addView(editLink);
        LinearLayout r1 = wrapRow();
        r1.addView(actionSmall("粘贴", 0xFF334155, () -> pasteTo(editLink)));
        r1.addView(actionSmall("解析作品", 0xFF2563EB, () -> doParse()));
        root.addView(r1);

        // Holds only the latest result card, because doParse clears it before adding a new one.
        resultBox = new LinearLayout(this);
        resultBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(resultBox);

        // ③音频直链导出（可选）
        root.addView(section("③ 音频直链下载导出（可选）"));
        root.addView(sub("若你在全民K歌作品页复制到了可分享的音频地址，粘贴到这里即可下载到本地"));
        editLinkDirect = input("粘贴可下载的音频直链（http/https，可留空）");
        root.addView(editLinkDirect);
        LinearLayout r2 = wrapRow();
        r2.addView(actionSmall("下载到本地", 0xFF16A34A, this::downloadDirect));
        root.addView(r2);

        // Shared status line that doParse rewrites at each stage.
        tvStatus = sub("就绪：粘贴作品链接解析，或粘贴音频直链下载导出。");
        tvStatus.setTextColor(0xFFFCD34D);
        root.addView(tvStatus);
    }

    // ====== 解析作品 ======

    private void doParse() {
        // The text is trimmed, so whitespace-only input counts as empty.
        String link = editLink.getText().toString().trim();
        if (link.isEmpty()) { toast("请先粘贴作品链接或分享口令"); return; }
        tvStatus.setText("正在解析作品…");
        // The second argument is an empty string; views are updated directly inside the callback,
        // with no runOnUiThread.
        KaraokeApi.parse(link, "", (ok, w, err) -> {
            if (!ok || w == null) { tvStatus.setText("解析失败：" + err); toast("解析失败：" + err); return; }
            // curWork and the card are replaced only on success; a failed parse leaves the earlier
            // work and card in place.
            curWork = w; resultBox.removeAllViews();
            LinearLayout cd = card();
            // Title fallback order is title, then "作品 " plus shareId, then a generic name; an
            // empty title with shareId "abc" gives "作品 abc". The same t names the download and
            // seeds the accompaniment search.
            String t = w.title.isEmpty() ? (w.shareId.isEmpty() ? "全民K歌作品" : "作品 " + w.shareId) : w.title;
            cd.addView(title(t, 16));
            if (!w.author.isEmpty()) cd.addView(sub("作者 / 说明：" + w.author));
            if (!w.shareId.isEmpty()) cd.addView(sub("作品标识：" + w.shareId));
            if (!w.link.isEmpty()) cd.addView(sub("作品页：" + w.link));
            // The note is added unconditionally, unlike the optional fields above.
            cd.addView(sub(w.note));

            // 解析出直链则提供下载
            if (w.canDownload && !w.downloadUrl.isEmpty()) {
                final String url = w.downloadUrl;
                cd.addView(actionSmall("下载到本地", 0xFF16A34A, () -> downloadUrl(url, t)));
            }
            // 在应用内搜索同名伴奏
            cd.addView(actionSmall("在应用内搜索同名伴奏", 0xFF0891B2, () -> searchSameAccompaniment(t)));
            cd.addView(actionSmall("复制解析信息", 0xFF334155, () -> copyText(buildWorkText(w))));
            resultBox.addView(cd);
            // The status text depends on canDownload alone, even when the URL was empty and no
            // download button was added.
            tvStatus.setText(w.canDownload ? "解析成功，可在本页直接下载到本地"
                    : "已给出作品元数据与合规说明，可点「在应用内搜索同名伴奏」用真实伴奏替代，无需跳转浏览器");
        });
    }

    // ====== 试听 / 下载 ======

    /** 用内置播放器试听条目；优先试听链接，否则用下载链接判断是否可播放 */
    private void playSimple(KaraokeApi.Track tr) {
        String u = !tr.previewUrl.isEmpty() ? tr.previewUrl : tr.downloadUrl;
        if (u.isEmpty()) { toast("该条目没有可试听直链，可点下载"); return; }
        if (player != null) player.play(tr); else toast("播放器未就绪，请稍后重试");
    }

    /**
     * Adapter for the player bar's download callback; it uses the track's own title as the file
     * name.
     */
    private void downloadTrack(KaraokeApi.Track tr) { downloadUrl(tr.downloadUrl, tr.title); }

    private void downloadDirect() {
        String url = editLinkDirect.getText().toString().trim();
        if (url.isEmpty()) { toast("请先粘贴音频直链"); return; }
        // Names the file after the last parsed work's title if there is one, otherwise after a
        // fixed default.
        downloadUrl(url, curWork != null && !curWork.title.isEmpty() ? curWork.title : "全民K歌作品");
    }

    private void downloadUrl(final String url, final String name) {
        // Guards both entry points, since parsed tracks or works may carry an empty URL.
        if (url == null || url.isEmpty()) { toast("没有可下载的直链"); return; }
        final DownloadProgressDialog dlg = new DownloadProgressDialog(this);
        dlg.show("正在下载：" + name);
        dlg.indeterminate("正在建立连接…");
        // Network work runs on a named worker thread, and all dialog updates go through the
        // runOnUiThread helpers below.
        new Thread(() -> {
            try {
                // The URL is first rewritten by CosmosApi, so the pasted or parsed address is not
                // fetched as-is here.
                String finalUrl = CosmosApi.videoParseProxyUrl(url, true);
                VideoDownloader vd = new VideoDownloader(null);
                // Passes a fixed page address, an empty string and the sanitized name; the
                // progress lambda forwards only the percentage p.
                String path = vd.downloadMusic(this, finalUrl, "https://kg.qq.com/", "", sanitize(name),
                        (dd, tt, p) -> uiProgress(dlg, p));
                // The path returned by the downloader is shown without changes.
                dlgDone(dlg, "已保存到：" + path);
            } catch (Exception e) {
                // Any Exception, including one from the proxy step, puts the dialog into its
                // failure state with the exception message.
                dlgFail(dlg, "下载失败：" + e.getMessage());
            }
        }, "kg-download").start();
    }

    /**
     * Progress arrives on the worker thread, so each update is posted to the UI thread; at 42 the
     * dialog reads "正在处理 42%".
     */
    private void uiProgress(final DownloadProgressDialog dlg, final int p) {
        runOnUiThread(() -> dlg.progress(p, "正在处理 " + p + "%"));
    }
    private void dlgDone(final DownloadProgressDialog dlg, final String msg) { runOnUiThread(() -> dlg.done(msg)); }
    private void dlgFail(final DownloadProgressDialog dlg, final String msg) { runOnUiThread(() -> dlg.fail(msg)); }

    // ====== 搜索同名伴奏 ======

    /** 在应用内搜索同名伴奏；关键词优先取传入的作品名，否则取粘贴框内容 */
    private void searchSameAccompaniment(String keyword) {
        String kw = keyword == null ? "" : keyword.trim();
        // Falls back to the raw pasted input, which may be a whole share text rather than a song
        // name.
        if (kw.isEmpty()) kw = editLink.getText().toString().trim();
        Intent it = new Intent(this, AccompanimentSearchActivity.class);
        it.putExtra("keyword", kw);
        // A failure to start the search screen is reported in a toast instead of being thrown.
        try { startActivity(it); } catch (Throwable e) {
            toast("打开伴奏搜索失败：" + e.getMessage());
        }
    }

    // ====== 工具 ======

    private String buildWorkText(KaraokeApi.Work w) {
        // Fields are joined as they are, so an empty field leaves its label with nothing after it.
        return "全民K歌作品\n标题：" + w.title + "\n作者：" + w.author + "\n作品标识：" + w.shareId
                + "\n作品页：" + w.link + "\n官方入口：" + w.officialEntry + "\n\n"
                + w.note + "\n" + w.compliance;
    }

    private void copyText(String s) {
        // The success toast appears only after setPrimaryClip returns; any exception shows the
        // failure toast instead.
        try { ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("全民K歌作品", s)); toast("已复制解析信息"); }
        catch (Exception e) { toast("复制失败"); }
    }

    private void pasteTo(EditText e) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Only the first clip item is read; a clip whose text is null leaves the field
            // unchanged, and clipboard exceptions are ignored.
            if (cm.getPrimaryClip() != null && cm.getPrimaryClip().getItemCount() > 0) {
                CharSequence t = cm.getPrimaryClip().getItemAt(0).getText();
                if (t != null) e.setText(t.toString());
            }
        } catch (Exception ignored) {}
    }

    @Override protected void onDestroy() {
        // The player is released before super.onDestroy, and any error during release is
        // swallowed.
        if (player != null) { try { player.release(); } catch (Throwable ignored) {} }
        super.onDestroy();
    }

    private static String sanitize(String s) {
        // Null or empty names become "karaoke".
        if (s == null || s.isEmpty()) return "karaoke";
        // Path-unsafe characters, newlines, tabs and # each become a space, and the ends are then
        // trimmed; "A/B:C" becomes "A B C". A name made only of such characters trims to an empty
        // string.
        return s.replaceAll("[\\\\/:*?\"<>|\\n\\r\\t#]", " ").trim();
    }

    // ====== UI 构造器 ======
    private LinearLayout backBar() {
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFF182635); bar.setPadding(dp(8), dp(6), dp(8), dp(6));
        Button back = new Button(this); back.setText("返回"); back.setAllCaps(false);
        back.setTextSize(15); back.setTextColor(0xFFEAF1F8); back.setMinHeight(dp(48));
        GradientDrawable bb = new GradientDrawable();
        bb.setColor(0xFF2A3644); bb.setCornerRadius(dp(8));
        back.setBackground(bb);
        A11y.back(back);
        back.setOnClickListener(v -> finish());
        bar.addView(back, new LinearLayout.LayoutParams(-2, dp(48)));
        TextView t = new TextView(this); t.setText("全民K歌解析导出");
        t.setTextSize(16); t.setTextColor(0xFFEAF1F8); t.setGravity(Gravity.CENTER);
        A11y.name(t, "全民K歌作品解析与导出");
        // Width 0 with weight 1 makes the label fill the rest of the bar, where its text is
        // centered.
        bar.addView(t, new LinearLayout.LayoutParams(0, dp(48), 1)); return bar;
    }
    private LinearLayout wrapRow() { LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setPadding(0, dp(4), 0, dp(4)); return r; }
    /**
     * The content description repeats the visible text so screen readers announce it.
     */
    private TextView title(String s, int sp) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(0xFFE8EDFF); t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); t.setPadding(0, dp(6), 0, dp(4)); t.setContentDescription(s); return t; }
    private TextView sub(String s) { TextView t = new TextView(this); t.setText(s); t.setTextSize(12); t.setTextColor(0xFF9FB0E0); t.setPadding(0, dp(3), 0, dp(3)); t.setContentDescription(s); return t; }
    /**
     * Builds on title at 15sp, then overrides its colour and top padding.
     */
    private TextView section(String s) { TextView t = title(s, 15); t.setTextColor(0xFF7DD3FC); t.setPadding(0, dp(14), 0, dp(4)); return t; }
    private EditText input(String hint) { EditText e = new EditText(this); e.setHint(hint); e.setTextSize(13);
        e.setTextColor(0xFFE8EDFF); e.setHintTextColor(0xFF6B7BA8); e.setSingleLine(true); e.setInputType(InputType.TYPE_CLASS_TEXT);
        e.setPadding(dp(12), dp(10), dp(12), dp(10)); e.setContentDescription(hint);
        // The stroke width of 1 is in raw pixels, while the corner radius is converted from dp.
        GradientDrawable d = new GradientDrawable(); d.setColor(0xFF141C3A); d.setCornerRadius(dp(9)); d.setStroke(1, 0xFF34509C); e.setBackground(d); return e; }
    private LinearLayout card() { LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable d = new GradientDrawable(); d.setColor(0xFF141C3A); d.setCornerRadius(dp(10)); d.setStroke(1, 0xFF26315C); c.setBackground(d);
        c.setPadding(dp(12), dp(10), dp(12), dp(10)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(6), 0, dp(6)); c.setLayoutParams(lp); return c; }
    private LinearLayout cardNote(String heading, String text) { LinearLayout c = card();
        c.addView(title(heading, 13)); c.addView(sub(text)); return c; }
    private TextView actionSmall(String text, int color, Runnable onTap) {
        TextView b = new TextView(this); b.setText(text); b.setTextSize(13); b.setTextColor(0xFFFFFFFF);
        b.setGravity(Gravity.CENTER); b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        b.setMinHeight(dp(44)); b.setPadding(dp(10), dp(8), dp(10), dp(8));
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(8));
        b.setBackground(d); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(dp(4), dp(3), dp(4), dp(3)); b.setLayoutParams(lp); b.setContentDescription(text);
        // A styled TextView used as a button; each tap runs the given Runnable.
        b.setOnClickListener(v -> onTap.run()); return b; }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    /**
     * Converts dp to pixels, rounding to the nearest pixel: 14dp at density 2.75 gives 38.5 + 0.5
     * = 39 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
