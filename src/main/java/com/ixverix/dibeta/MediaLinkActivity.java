package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/* 音视频在线直链：上传一段音频/视频（分片），拿到在线播放网址与原始媒体直链，
 * 别人点开即可在线收听收看，不用下载。下方列出自己上传过的直链，可复制、打开或删除。 */
public class MediaLinkActivity extends Activity {

    private static final int REQ_PICK = 21501;
    /** Chunk size used when the server does not name one. */
    private static final int DEFAULT_CHUNK = 1024 * 1024;

    private LinearLayout box, resultBox, listBox;
    private TextView status, listStatus;
    private EditText etTitle;
    private Button btnPick;
    private volatile boolean uploading = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setTitle("音视频在线直链");
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0B1026);
        A11y.avoidStatusBar(this, root); root.addView(A11y.topBar(this, "音视频在线直链"));

        ScrollView sc = new ScrollView(this);
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(16), dp(12), dp(16), dp(24));
        sc.addView(box, new FrameLayout.LayoutParams(-1, -2));
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView desc = new TextView(this);
        desc.setText("上传一段音频或视频，得到一个在线播放网址：发给别人，点开就能在线收听收看，不用下载。也可复制原始媒体直链给播放器使用。");
        desc.setTextSize(12); desc.setTextColor(0xFF9FB0E0); desc.setPadding(dp(4), dp(6), dp(4), dp(12)); box.addView(desc);

        box.addView(label("① 上传音频 / 视频"));
        etTitle = new EditText(this); etTitle.setHint("标题（可留空，默认用文件名）"); etTitle.setSingleLine(true);
        etTitle.setTextSize(14); etTitle.setTextColor(0xFFEAF1F8); etTitle.setHintTextColor(0xFF6B7BA8);
        etTitle.setBackground(roundBg(0xFF161F3A, 8)); etTitle.setPadding(dp(12), dp(10), dp(12), dp(10));
        A11y.name(etTitle, "直链标题输入框");
        box.addView(etTitle, new LinearLayout.LayoutParams(-1, dp(48)));
        btnPick = makeButton("选择文件并上传", 0xFF16A34A);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(46)); lp.topMargin = dp(8);
        box.addView(btnPick, lp); btnPick.setOnClickListener(v -> pick());
        status = new TextView(this); status.setText("就绪"); status.setTextSize(13); status.setTextColor(0xFFBAC6FF);
        status.setPadding(dp(4), dp(10), dp(4), dp(6)); box.addView(status);
        resultBox = new LinearLayout(this); resultBox.setOrientation(LinearLayout.VERTICAL);
        box.addView(resultBox, new LinearLayout.LayoutParams(-1, -2));

        box.addView(label("② 我的直链"));
        Button refresh = makeButton("刷新列表", 0xFF3A4A9C);
        box.addView(refresh, new LinearLayout.LayoutParams(-1, dp(46))); refresh.setOnClickListener(v -> loadList());
        listStatus = new TextView(this); listStatus.setTextSize(13); listStatus.setTextColor(0xFFBAC6FF);
        listStatus.setPadding(dp(4), dp(10), dp(4), dp(6)); box.addView(listStatus);
        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        box.addView(listBox, new LinearLayout.LayoutParams(-1, -2));

        setContentView(root);
        MoonCosmos.decorate(this, root);
        loadList();
    }

    private void pick() {
        if (uploading) { toast("正在上传，请稍候"); return; }
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("*/*");
        it.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/*", "video/*"});
        it.addCategory(Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(Intent.createChooser(it, "选择音频或视频"), REQ_PICK); }
        catch (Throwable t) { toast("没有可用的文件选择器"); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_PICK && res == RESULT_OK && data != null && data.getData() != null) upload(data.getData());
    }

    /** init → 逐片上传 → complete；任一步失败就 abort 并提示。 */
    private void upload(final Uri uri) {
        final String[] meta = nameAndSize(uri);
        final String name = meta[0];
        final long size = Long.parseLong(meta[1]);
        String mime = getContentResolver().getType(uri);
        if (mime == null || mime.isEmpty()) mime = guessMime(name);
        if (!mime.startsWith("audio/") && !mime.startsWith("video/")) { toast("只能上传音频或视频"); return; }
        final String fMime = mime;
        String t = etTitle.getText().toString().trim();
        final String title = t.isEmpty() ? name.replaceAll("\\.[^.]+$", "") : t;
        final String cid = cid();
        uploading = true; btnPick.setEnabled(false);
        resultBox.removeAllViews();
        status.setText("正在准备上传：" + name);
        new Thread(() -> {
            String uploadId = null;
            try {
                JSONObject init = sync(cb -> CosmosApi.mediaInit(cid, name, fMime, size, title, cb));
                uploadId = init.optString("uploadId", "");
                if (uploadId.isEmpty()) throw new RuntimeException("服务器没有返回上传编号");
                int chunk = init.optInt("chunkSize", DEFAULT_CHUNK);
                if (chunk <= 0) chunk = DEFAULT_CHUNK;
                long sent = 0; int idx = 0;
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new RuntimeException("无法读取文件");
                    byte[] buf = new byte[chunk];
                    while (true) {
                        int n = readFully(in, buf);
                        if (n <= 0) break;
                        byte[] part = n == buf.length ? buf.clone() : java.util.Arrays.copyOf(buf, n);
                        final String id = uploadId; final int i = idx;
                        sync(cb -> CosmosApi.mediaChunk(id, i, part, cb));
                        sent += n; idx++;
                        final long s = sent;
                        runOnUiThread(() -> status.setText("正在上传 " + pct(s, size) + "（" + (s / 1024) + " KB）"));
                        if (n < buf.length) break;
                    }
                }
                final String id = uploadId;
                JSONObject done = sync(cb -> CosmosApi.mediaComplete(id, cid, cb));
                final JSONObject item = done.optJSONObject("item") != null ? done.optJSONObject("item") : done;
                runOnUiThread(() -> {
                    uploading = false; btnPick.setEnabled(true);
                    status.setText("上传完成：" + title);
                    A11y.name(status, "上传完成 " + title);
                    showResult(item, title);
                    loadList();
                });
            } catch (final Throwable e) {
                if (uploadId != null && !uploadId.isEmpty()) CosmosApi.mediaAbort(uploadId, (ok, o, er) -> {});
                runOnUiThread(() -> {
                    uploading = false; btnPick.setEnabled(true);
                    status.setText("上传失败：" + (e.getMessage() == null ? e.toString() : e.getMessage()));
                    toast("上传失败");
                });
            }
        }, "medialink-upload").start();
    }

    private void showResult(JSONObject item, String title) {
        resultBox.removeAllViews();
        LinearLayout card = card();
        card.addView(text(title, 15, 0xFFEAF1F8));
        final String play = CosmosApi.mediaPlayUrl(item.optString("playPath", ""));
        final String stream = CosmosApi.mediaStreamUrl(item.optString("streamPath", ""));
        TextView links = text("播放网址：" + play + "\n原始直链：" + stream, 12, 0xFFBAC6FF);
        links.setTextIsSelectable(true); card.addView(links);
        card.addView(actionRow(play, stream, null));
        resultBox.addView(card);
    }

    private void loadList() {
        listStatus.setText("加载中…");
        CosmosApi.mediaList(cid(), (ok, o, e) -> {
            if (isFinishing()) return;
            if (!ok || o == null || !o.optBoolean("ok", !o.has("error"))) {
                listStatus.setText("加载失败：" + (o != null && o.has("error") ? o.optString("error") : e));
                return;
            }
            listBox.removeAllViews();
            JSONArray items = o.optJSONArray("items");
            int n = items == null ? 0 : items.length();
            listStatus.setText(n == 0 ? "还没有上传过" : "共 " + n + " 条直链");
            if (items == null) return;
            for (int i = 0; i < n; i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                final String id = it.optString("id", "");
                LinearLayout card = card();
                String line = it.optString("title", "媒体") + " · " + it.optString("mime", "") + " · "
                        + (it.optLong("size") / 1024) + " KB · 播放 " + it.optInt("plays") + " 次";
                card.addView(text(line, 13, 0xFFEAF1F8));
                card.addView(actionRow(CosmosApi.mediaPlayUrl(it.optString("playPath", "")),
                        CosmosApi.mediaStreamUrl(it.optString("streamPath", "")), () -> confirmDelete(id, it.optString("title", "媒体"))));
                listBox.addView(card);
            }
        });
    }

    private LinearLayout actionRow(String play, String stream, Runnable onDelete) {
        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, dp(44), 1); bp.setMargins(dp(2), dp(6), dp(2), 0);
        Button bPlay = smallBtn("复制播放网址", 0xFF2A3663), bStream = smallBtn("复制原始直链", 0xFF0E7490), bOpen = smallBtn("打开播放页", 0xFF16A34A);
        bPlay.setOnClickListener(v -> copy(play, "播放网址"));
        bStream.setOnClickListener(v -> copy(stream, "原始直链"));
        bOpen.setOnClickListener(v -> {
            try { Intent i = new Intent(this, InnerBrowserActivity.class); i.putExtra("url", play); startActivity(i); }
            catch (Throwable t) { toast("无法打开播放页"); }
        });
        bar.addView(bPlay, bp); bar.addView(bStream, bp); bar.addView(bOpen, bp);
        if (onDelete != null) { Button bDel = smallBtn("删除", 0xFF7A2233); bDel.setOnClickListener(v -> onDelete.run()); bar.addView(bDel, bp); }
        return bar;
    }

    private void confirmDelete(String id, String title) {
        new AlertDialog.Builder(this).setTitle("删除直链").setMessage("确定删除「" + title + "」？删除后链接立即失效。")
                .setPositiveButton("删除", (d, w) -> CosmosApi.mediaDelete(id, cid(), "", (ok, o, e) -> {
                    if (!ok || o == null || !o.optBoolean("ok", !o.has("error"))) { toast("删除失败：" + (o != null && o.has("error") ? o.optString("error") : e)); return; }
                    toast("已删除"); loadList();
                })).setNegativeButton("取消", null).show();
    }

    /**
     * Runs one CosmosApi call from the upload thread and waits for its main-thread callback.
     * A transport failure, or a reply with ok:false, becomes an exception.
     */
    private JSONObject sync(Consumer<CosmosApi.Callback<JSONObject>> call) throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        final Object[] r = new Object[2];
        call.accept((ok, o, e) -> { r[0] = ok ? o : null; r[1] = e; latch.countDown(); });
        if (!latch.await(180, TimeUnit.SECONDS)) throw new RuntimeException("请求超时");
        JSONObject o = (JSONObject) r[0];
        if (o == null) throw new RuntimeException(r[1] == null ? "网络错误" : (String) r[1]);
        if (!o.optBoolean("ok", !o.has("error"))) throw new RuntimeException(o.optString("error", "操作失败"));
        return o;
    }

    private static int readFully(InputStream in, byte[] buf) throws Exception {
        int off = 0;
        while (off < buf.length) { int n = in.read(buf, off, buf.length - off); if (n < 0) break; off += n; }
        return off;
    }

    private String[] nameAndSize(Uri uri) {
        String name = uri.getLastPathSegment() == null ? "media" : uri.getLastPathSegment();
        long size = -1;
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME), si = c.getColumnIndex(OpenableColumns.SIZE);
                if (ni >= 0 && c.getString(ni) != null) name = c.getString(ni);
                if (si >= 0 && !c.isNull(si)) size = c.getLong(si);
            }
        } catch (Throwable ignored) {}
        if (size < 0 && "file".equals(uri.getScheme()) && uri.getPath() != null) size = new java.io.File(uri.getPath()).length();
        return new String[]{name, String.valueOf(Math.max(0, size))};
    }

    private static String guessMime(String name) {
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT) : "";
        String m = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return m == null ? "" : m;
    }

    private static String pct(long sent, long size) { return size <= 0 ? "…" : Math.min(100, sent * 100 / size) + "%"; }

    private void copy(String text, String tip) {
        try {
            ClipboardWatcher.copy(this, tip, text);
            toast("已复制" + tip);
        } catch (Throwable t) { toast("复制失败"); }
    }

    private String cid() { try { return new LocalMessageStore(this).getClientId(); } catch (Throwable t) { return "medialink_user"; } }
    private TextView label(String s) { TextView t = text(s, 15, 0xFF7DD3FC); t.setPadding(dp(2), dp(14), dp(2), dp(6)); return t; }
    private TextView text(String s, int sp, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t; }
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(roundBg(0xFF161F3A, 10)); c.setPadding(dp(12), dp(12), dp(12), dp(12));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.topMargin = dp(10); c.setLayoutParams(cp); return c;
    }
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    private void toast(final String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    private GradientDrawable roundBg(int color, int radiusDp) { GradientDrawable gd = new GradientDrawable(); gd.setColor(color); gd.setCornerRadius(dp(radiusDp)); return gd; }
    private Button makeButton(String text, int color) { Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(14); b.setTextColor(0xFFFFFFFF); b.setBackground(roundBg(color, 8)); b.setMinHeight(dp(44)); A11y.name(b, text); return b; }
    private Button smallBtn(String text, int color) { Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(11); b.setTextColor(0xFFFFFFFF); b.setBackground(roundBg(color, 8)); b.setMinHeight(dp(44)); b.setPadding(dp(2), 0, dp(2), 0); A11y.name(b, text); return b; }
}
