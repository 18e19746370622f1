package com.ixverix.dibeta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 伴奏搜索：按关键词（"keyword"，来自全民K歌解析页的作品名）在伴奏资源库里搜同名伴奏，
 * 可试听、下载；也可以选一首本地歌曲，在本机提取伴奏（FFmpeg 人声消除，或本地 AI 模型分离）。
 */
public class AccompanimentSearchActivity extends Activity {

    private static final int REQ_LOCAL = 22101;
    private static final String[] SORT_KEYS = {"", "play", "favorites", "pubdate"};
    private static final String[] SORT_NAMES = {"综合", "播放最多", "收藏最多", "最新"};
    /** 本地 AI 分离模型（人声必需、伴奏可选），放在应用外部文件目录 models/ 下。 */
    private static final String VOCAL_MODEL = "vocal.onnx", ACCOMP_MODEL = "accomp.onnx";

    private KaraokePlayer player;
    private EditText editKw;
    private LinearLayout resultBox, root;
    private TextView tvStatus, tvLocal, btnMore;
    private final TextView[] sortBtns = new TextView[SORT_KEYS.length];
    private int sortIdx = 0, page = 1;
    private String lastKw = "";
    private boolean searching = false, processing = false;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        try { CrashHandler.getInstance(this).install(); } catch (Throwable ignored) {}
        buildUi();
        String kw = getIntent() == null ? null : getIntent().getStringExtra("keyword");
        kw = kw == null ? "" : kw.trim();
        editKw.setText(kw);
        if (!kw.isEmpty()) search(true);
    }

    private void buildUi() {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setBackgroundColor(0xFF0B1020);
        wrap.addView(backBar(), new LinearLayout.LayoutParams(-1, -2));
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(14); root.setPadding(pad, pad, pad, dp(24));
        ScrollView sv = new ScrollView(this); sv.addView(root);
        wrap.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        player = new KaraokePlayer(this);
        player.setDownloadCallback(this::downloadTrack);
        wrap.addView(player.buildBar(), new LinearLayout.LayoutParams(-1, -2));
        setContentView(wrap);
        try { A11y.avoidStatusBar(this, wrap); } catch (Throwable ignored) {}

        root.addView(title("伴奏搜索", 21));
        root.addView(sub("按歌名搜同名伴奏，可试听、下载；也可以用本地歌曲提取伴奏。"));

        root.addView(section("① 搜索伴奏"));
        editKw = input("输入歌名或歌手");
        editKw.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editKw.setOnEditorActionListener((v, id, ev) -> { search(true); return true; });
        root.addView(editKw);
        LinearLayout sorts = wrapRow();
        for (int i = 0; i < SORT_KEYS.length; i++) {
            final int idx = i;
            sortBtns[i] = actionSmall(SORT_NAMES[i], 0xFF334155, () -> { sortIdx = idx; refreshSort(); if (!editKw.getText().toString().trim().isEmpty()) search(true); });
            sorts.addView(sortBtns[i]);
        }
        root.addView(sorts);
        refreshSort();
        LinearLayout r1 = wrapRow();
        r1.addView(actionSmall("搜索", 0xFF2563EB, () -> search(true)));
        root.addView(r1);
        tvStatus = sub("输入歌名后点「搜索」。");
        tvStatus.setTextColor(0xFFFCD34D);
        root.addView(tvStatus);
        resultBox = new LinearLayout(this);
        resultBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(resultBox);
        btnMore = actionSmall("加载更多", 0xFF334155, () -> search(false));
        btnMore.setVisibility(android.view.View.GONE);
        root.addView(btnMore);

        root.addView(section("② 用本地歌曲提取伴奏"));
        root.addView(sub("选一首手机里的歌曲，在本机处理，不上传。人声居中的录音效果最好。"));
        LinearLayout r2 = wrapRow();
        r2.addView(actionSmall("选择本地歌曲", 0xFF16A34A, this::pickLocal));
        root.addView(r2);
        tvLocal = sub(hasAiModel() ? "已检测到本地 AI 分离模型，可选「AI 分离伴奏」。" : "");
        root.addView(tvLocal);
    }

    private void refreshSort() {
        for (int i = 0; i < sortBtns.length; i++) {
            GradientDrawable d = new GradientDrawable(); d.setCornerRadius(dp(8)); d.setColor(i == sortIdx ? 0xFF0891B2 : 0xFF334155);
            sortBtns[i].setBackground(d);
            A11y.selected(sortBtns[i], "排序 " + SORT_NAMES[i], i == sortIdx);
        }
    }

    // ====== 搜索 ======

    private void search(boolean fresh) {
        String kw = fresh ? editKw.getText().toString().trim() : lastKw;
        if (kw.isEmpty()) { toast("请先输入歌名"); return; }
        if (searching) return;
        searching = true;
        if (fresh) { page = 1; lastKw = kw; resultBox.removeAllViews(); }
        tvStatus.setText("正在搜索「" + kw + "」的伴奏…");
        KaraokeApi.search(kw, "", SORT_KEYS[sortIdx], page, (ok, p, err) -> {
            searching = false;
            if (isFinishing()) return;
            if (!ok || p == null) { tvStatus.setText("搜索失败：" + err); btnMore.setVisibility(android.view.View.GONE); return; }
            if (page == 1) {
                for (KaraokeApi.Track e : p.entries) resultBox.addView(entryCard(e));
            }
            for (KaraokeApi.Track t : p.items) resultBox.addView(trackCard(t));
            String extra = p.note.isEmpty() ? "" : "\n" + p.note;
            tvStatus.setText((p.numResults > 0 ? "共找到 " + p.numResults + " 条，" : "") + "第 " + p.page + (p.numPages > 0 ? "/" + p.numPages : "") + " 页"
                    + (p.items.isEmpty() && page == 1 ? "，没有找到可用伴奏，可换个关键词" : "") + extra);
            A11y.name(tvStatus, tvStatus.getText().toString());
            btnMore.setVisibility(p.hasMore ? android.view.View.VISIBLE : android.view.View.GONE);
            if (p.hasMore) page = p.page + 1;
        });
    }

    private LinearLayout trackCard(final KaraokeApi.Track t) {
        LinearLayout cd = card();
        cd.addView(title(t.title.isEmpty() ? "未命名伴奏" : t.title, 15));
        StringBuilder sb = new StringBuilder();
        if (!t.author.isEmpty()) sb.append(t.author);
        String src = t.sourceLabel.isEmpty() ? t.platformLabel : t.sourceLabel;
        if (!src.isEmpty()) sb.append(sb.length() > 0 ? " · " : "").append(src);
        if (!t.duration.isEmpty()) sb.append(sb.length() > 0 ? " · " : "").append(t.duration);
        if (t.play > 0) sb.append(" · 播放 ").append(t.play);
        if (sb.length() > 0) cd.addView(sub(sb.toString()));
        String d = !t.description.isEmpty() ? t.description : t.desc;
        if (!d.isEmpty()) cd.addView(sub(d.length() > 80 ? d.substring(0, 80) + "…" : d));
        LinearLayout row = wrapRow();
        if (t.canPreview || !t.previewUrl.isEmpty()) row.addView(actionSmall("试听", 0xFF2563EB, () -> player.play(t)));
        if (t.canDownload && !t.downloadUrl.isEmpty()) row.addView(actionSmall("下载", 0xFF16A34A, () -> downloadTrack(t)));
        if (!t.pageUrl.isEmpty()) row.addView(actionSmall("打开来源页", 0xFF334155, () -> openPage(t.pageUrl)));
        cd.addView(row);
        return cd;
    }

    /** 官方入口（不可直接试听下载，到原平台打开）。 */
    private LinearLayout entryCard(final KaraokeApi.Track e) {
        LinearLayout cd = card();
        cd.addView(title("官方入口 · " + (e.title.isEmpty() ? e.platformLabel : e.title), 14));
        if (!e.description.isEmpty()) cd.addView(sub(e.description));
        String u = !e.pageUrl.isEmpty() ? e.pageUrl : e.url;
        if (!u.isEmpty()) { LinearLayout row = wrapRow(); row.addView(actionSmall("打开", 0xFF0891B2, () -> openPage(u))); cd.addView(row); }
        return cd;
    }

    private void openPage(String url) {
        try { Intent it = new Intent(this, InnerBrowserActivity.class); it.putExtra("url", url); startActivity(it); }
        catch (Throwable e) { toast("打开失败：" + e.getMessage()); }
    }

    private void downloadTrack(KaraokeApi.Track tr) {
        if (tr.downloadUrl == null || tr.downloadUrl.isEmpty()) { toast("该条目没有可下载的直链"); return; }
        final String name = tr.title.isEmpty() ? "伴奏" : tr.title + "_伴奏";
        final DownloadProgressDialog dlg = new DownloadProgressDialog(this);
        dlg.show("正在下载：" + name);
        dlg.indeterminate("正在建立连接…");
        new Thread(() -> {
            try {
                String path = new VideoDownloader(null).downloadMusic(this, tr.downloadUrl, "", "", sanitize(name),
                        (dd, tt, p) -> runOnUiThread(() -> dlg.progress(p, "正在下载 " + p + "%")));
                try { WorksRegistry.add(this, path, "伴奏下载", "audio/mpeg"); } catch (Throwable ignored) {}
                runOnUiThread(() -> dlg.done("已保存到：" + path));
            } catch (Exception e) {
                runOnUiThread(() -> dlg.fail("下载失败：" + e.getMessage()));
            }
        }, "acc-download").start();
    }

    // ====== 本地歌曲提取伴奏 ======

    private void pickLocal() {
        if (processing) { toast("正在处理上一首，请稍候"); return; }
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("audio/*");
        it.addCategory(Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(Intent.createChooser(it, "选择本地歌曲"), REQ_LOCAL); }
        catch (Throwable t) { toast("没有可用的文件选择器"); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_LOCAL && res == RESULT_OK && data != null && data.getData() != null) chooseMode(data.getData());
    }

    private void chooseMode(final Uri uri) {
        final boolean ai = hasAiModel();
        String[] items = ai ? new String[]{"伴奏（消除人声）", "跟唱伴奏（保留少量人声）", "纯人声", "AI 分离伴奏（本地模型）"}
                : new String[]{"伴奏（消除人声）", "跟唱伴奏（保留少量人声）", "纯人声"};
        new android.app.AlertDialog.Builder(this).setTitle("选择提取方式").setItems(items, (d, which) -> {
            if (which == 3) processAi(uri);
            else processLocal(uri, which == 0 ? AccompanimentEngine.Mode.KARAOKE
                    : which == 1 ? AccompanimentEngine.Mode.SOFT_KARAOKE : AccompanimentEngine.Mode.VOCAL_ONLY);
        }).setNegativeButton("取消", null).show();
    }

    private void processLocal(final Uri uri, final AccompanimentEngine.Mode mode) {
        processing = true;
        final DownloadProgressDialog dlg = new DownloadProgressDialog(this);
        dlg.show("正在提取伴奏");
        dlg.indeterminate("正在读取歌曲…");
        new Thread(() -> {
            File src = null;
            try {
                src = copyToCache(uri);
                File out = new File(outDir(), AccompanimentEngine.outputName(displayName(uri), mode));
                AccompanimentEngine.Result r = AccompanimentEngine.process(src.getAbsolutePath(), out.getAbsolutePath(), mode, 0,
                        (p, msg) -> runOnUiThread(() -> dlg.progress(p, msg)));
                if (!r.ok) { runOnUiThread(() -> { processing = false; dlg.fail(r.message); }); return; }
                publish(out, "audio/mpeg");
                runOnUiThread(() -> { processing = false; tvLocal.setText("已生成：" + out.getAbsolutePath()); dlg.done("已保存到：" + out.getAbsolutePath()); });
            } catch (Throwable e) {
                runOnUiThread(() -> { processing = false; dlg.fail("处理失败：" + e.getMessage()); });
            } finally { if (src != null) src.delete(); }
        }, "acc-local").start();
    }

    /** 本地 AI 分离：FFmpeg 解码为 44.1kHz 立体声 → VocalSeparationEngine → 伴奏 WAV。 */
    private void processAi(final Uri uri) {
        processing = true;
        final DownloadProgressDialog dlg = new DownloadProgressDialog(this);
        final AtomicBoolean cancel = new AtomicBoolean(false);
        dlg.setCancelCallback(() -> cancel.set(true));
        dlg.show("AI 分离伴奏");
        dlg.indeterminate("正在解码歌曲…");
        new Thread(() -> {
            File src = null, wav = null;
            VocalSeparationEngine engine = null;
            try {
                src = copyToCache(uri);
                wav = new File(getCacheDir(), "acc_dec_" + System.currentTimeMillis() + ".wav");
                FFmpegSession s = FFmpegKit.executeWithArguments(new String[]{"-y", "-i", src.getAbsolutePath(),
                        "-vn", "-ac", "2", "-ar", String.valueOf(VocalSeparationEngine.SR), "-c:a", "pcm_s16le", wav.getAbsolutePath()});
                if (s == null || !ReturnCode.isSuccess(s.getReturnCode())) throw new RuntimeException("无法解码这首歌曲");
                float[][] pcm = readWav(wav);
                File models = getExternalFilesDir("models");
                engine = new VocalSeparationEngine(new File(models, VOCAL_MODEL).getAbsolutePath(), new File(models, ACCOMP_MODEL).getAbsolutePath());
                float[][][] res = engine.separate(pcm, (p, text) -> runOnUiThread(() -> dlg.progress((int) (p * 100), text)), cancel);
                String base = AccompanimentEngine.outputName(displayName(uri), AccompanimentEngine.Mode.KARAOKE).replaceAll("\\.mp3$", "_AI.wav");
                File out = new File(outDir(), base);
                writeWav(out, res[1]);
                publish(out, "audio/wav");
                runOnUiThread(() -> { processing = false; tvLocal.setText("已生成：" + out.getAbsolutePath()); dlg.done("已保存到：" + out.getAbsolutePath()); });
            } catch (InterruptedException e) {
                runOnUiThread(() -> { processing = false; dlg.fail("已取消"); });
            } catch (Throwable e) {
                runOnUiThread(() -> { processing = false; dlg.fail("AI 分离失败：" + e.getMessage()); });
            } finally {
                if (engine != null) engine.close();
                if (src != null) src.delete();
                if (wav != null) wav.delete();
            }
        }, "acc-ai").start();
    }

    private boolean hasAiModel() {
        File m = getExternalFilesDir("models");
        return m != null && new File(m, VOCAL_MODEL).isFile();
    }

    private File outDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "月明导出伴奏");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private void publish(File out, String mime) {
        try { WorksRegistry.add(this, out.getAbsolutePath(), "伴奏提取", mime); } catch (Throwable ignored) {}
        try { MediaScannerConnection.scanFile(this, new String[]{out.getAbsolutePath()}, new String[]{mime}, null); } catch (Throwable ignored) {}
    }

    private File copyToCache(Uri uri) throws Exception {
        File f = new File(getCacheDir(), "acc_src_" + System.currentTimeMillis());
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(f)) {
            if (in == null) throw new RuntimeException("无法读取歌曲");
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        }
        return f;
    }

    private String displayName(Uri uri) {
        try (android.database.Cursor c = getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Throwable ignored) {}
        String s = uri.getLastPathSegment();
        return s == null ? "song" : s;
    }

    /** 16 位 PCM WAV → 两声道 float（单声道复制到两边）。 */
    private static float[][] readWav(File f) throws Exception {
        byte[] all;
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            all = bo.toByteArray();
        }
        ByteBuffer bb = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 2, pos = 12, dataOff = -1, dataLen = 0;
        while (pos + 8 <= all.length) {
            String id = new String(all, pos, 4, "US-ASCII");
            int len = bb.getInt(pos + 4);
            if ("fmt ".equals(id)) channels = bb.getShort(pos + 10);
            if ("data".equals(id)) { dataOff = pos + 8; dataLen = Math.min(len < 0 ? Integer.MAX_VALUE : len, all.length - dataOff); break; }
            pos += 8 + len + (len & 1);
        }
        if (dataOff < 0 || channels < 1) throw new RuntimeException("解码结果无效");
        int frames = dataLen / (2 * channels);
        float[][] out = new float[2][frames];
        for (int i = 0; i < frames; i++) {
            int at = dataOff + i * 2 * channels;
            float l = bb.getShort(at) / 32768f;
            float r = channels > 1 ? bb.getShort(at + 2) / 32768f : l;
            out[0][i] = l; out[1][i] = r;
        }
        return out;
    }

    private static void writeWav(File f, float[][] st) throws Exception {
        int frames = st[0].length, dataLen = frames * 4, sr = VocalSeparationEngine.SR;
        ByteBuffer bb = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("RIFF".getBytes("US-ASCII")).putInt(36 + dataLen).put("WAVE".getBytes("US-ASCII"))
                .put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 2)
                .putInt(sr).putInt(sr * 4).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes("US-ASCII")).putInt(dataLen);
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < 2; c++) {
                float v = Math.max(-1f, Math.min(1f, st[c][i]));
                bb.putShort((short) Math.round(v * 32767f));
            }
        }
        try (OutputStream os = new FileOutputStream(f)) { os.write(bb.array()); }
    }

    @Override protected void onDestroy() {
        if (player != null) { try { player.release(); } catch (Throwable ignored) {} }
        super.onDestroy();
    }

    private static String sanitize(String s) {
        if (s == null || s.isEmpty()) return "karaoke";
        return s.replaceAll("[\\\\/:*?\"<>|\\n\\r\\t#]", " ").trim();
    }

    // ====== UI 构造器（与全民K歌页一致） ======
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
        TextView t = new TextView(this); t.setText("伴奏搜索");
        t.setTextSize(16); t.setTextColor(0xFFEAF1F8); t.setGravity(Gravity.CENTER);
        A11y.name(t, "伴奏搜索");
        bar.addView(t, new LinearLayout.LayoutParams(0, dp(48), 1)); return bar;
    }
    private LinearLayout wrapRow() { LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setPadding(0, dp(4), 0, dp(4)); return r; }
    private TextView title(String s, int sp) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(0xFFE8EDFF); t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); t.setPadding(0, dp(6), 0, dp(4)); t.setContentDescription(s); return t; }
    private TextView sub(String s) { TextView t = new TextView(this); t.setText(s); t.setTextSize(12); t.setTextColor(0xFF9FB0E0); t.setPadding(0, dp(3), 0, dp(3)); t.setContentDescription(s); return t; }
    private TextView section(String s) { TextView t = title(s, 15); t.setTextColor(0xFF7DD3FC); t.setPadding(0, dp(14), 0, dp(4)); return t; }
    private EditText input(String hint) { EditText e = new EditText(this); e.setHint(hint); e.setTextSize(13);
        e.setTextColor(0xFFE8EDFF); e.setHintTextColor(0xFF6B7BA8); e.setSingleLine(true); e.setInputType(InputType.TYPE_CLASS_TEXT);
        e.setPadding(dp(12), dp(10), dp(12), dp(10)); e.setContentDescription(hint);
        GradientDrawable d = new GradientDrawable(); d.setColor(0xFF141C3A); d.setCornerRadius(dp(9)); d.setStroke(1, 0xFF34509C); e.setBackground(d); return e; }
    private LinearLayout card() { LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable d = new GradientDrawable(); d.setColor(0xFF141C3A); d.setCornerRadius(dp(10)); d.setStroke(1, 0xFF26315C); c.setBackground(d);
        c.setPadding(dp(12), dp(10), dp(12), dp(10)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(6), 0, dp(6)); c.setLayoutParams(lp); return c; }
    private TextView actionSmall(String text, int color, Runnable onTap) {
        TextView b = new TextView(this); b.setText(text); b.setTextSize(13); b.setTextColor(0xFFFFFFFF);
        b.setGravity(Gravity.CENTER); b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        b.setMinHeight(dp(44)); b.setPadding(dp(10), dp(8), dp(10), dp(8));
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(8));
        b.setBackground(d); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(dp(4), dp(3), dp(4), dp(3)); b.setLayoutParams(lp); b.setContentDescription(text);
        b.setOnClickListener(v -> onTap.run()); return b; }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
