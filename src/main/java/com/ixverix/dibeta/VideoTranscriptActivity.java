/*
 * Turns a short-video share link, or a picked local video or audio file, into an audio file and
 * opens SpeechToTextActivity with it. The link path runs on a worker thread: VideoParser resolves
 * the link, download saves the video under outDir, extractAudio converts it to M4A with
 * MediaEngine, and openTranscribe then runs on the UI thread. The local path copies the picked
 * document into outDir with copyToOut and skips extraction when the name ends in a known audio
 * extension. Worker threads change the UI only through postStatus, postFail or runOnUiThread, and
 * every file-writing step shares the outDir set in onCreate.
 */
package com.ixverix.dibeta;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 短视频转文字页：粘贴抖音/快手/小红书/B站等分享链接，自动解析下载并抽出声音，
 * 交给听写转文字功能；也可直接导入本地视频或音频。
 */
public class VideoTranscriptActivity extends BaseActivity {

    /**
     * Request code given to the document picker and checked in onActivityResult to recognise its
     * result.
     */
    private static final int REQ_PICK_LOCAL = 7810;

    private EditText linkInput;
    private TextView status;
    private ProgressBar loading;
    /**
     * Folder under external storage that holds copies, downloads and extracted tracks; it is set
     * in onCreate, before any button can start a worker.
     */
    private File outDir;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setActionBarTitle("短视频转文字");
        LinearLayout root = getContentContainer();

        TextView tip = new TextView(this);
        tip.setText("粘贴抖音 / 快手 / 小红书 / B站等分享链接，自动解析下载并抽出声音，再转成文字；"
            + "也可以直接导入本地视频或音频。");
        tip.setTextSize(14);
        tip.setTextColor(textSecColor());
        tip.setLineSpacing(dp(2), 1f);
        A11y.name(tip, "使用说明，粘贴短视频分享链接解析出声音再转文字，也可导入本地文件");
        root.addView(tip, margins(0, 0, 0, 10));

        linkInput = new EditText(this);
        linkInput.setHint("粘贴分享链接，或用「复制链接」后的整段文字");
        linkInput.setHintTextColor(hintColor());
        linkInput.setTextColor(textPriColor());
        linkInput.setPadding(dp(12), dp(10), dp(12), dp(10));
        A11y.name(linkInput, "短视频分享链接输入框");
        setViewBg(linkInput, makeRoundBg(cardBgColor(), 10));
        root.addView(linkInput, margins(0, 0, 0, 8));

        TextView parseBtn = btn("解析并提取音频", 0xFF0284C7);
        parseBtn.setOnClickListener(v -> doParseLink());
        root.addView(parseBtn, margins(0, 0, 0, 8));

        TextView localBtn = btn("导入本地视频 / 音频", 0xFF334155);
        localBtn.setOnClickListener(v -> pickLocal());
        root.addView(localBtn, margins(0, 0, 0, 10));

        loading = new ProgressBar(this);
        loading.setIndeterminate(true);
        loading.setVisibility(View.GONE);
        root.addView(loading, margins(0, 2, 0, 4));

        status = new TextView(this);
        status.setTextSize(13);
        status.setTextColor(textSecColor());
        status.setContentDescription("处理状态");
        root.addView(status, margins(0, 0, 0, 8));

        outDir = new File(Environment.getExternalStorageDirectory(), "星河导出/短视频转文字");
        if (!outDir.exists()) outDir.mkdirs();
    }

    /**
     * Sets both the visible text and the content description, so screen readers announce the same
     * status that is shown.
     */
    private void setStatus(String text) {
        if (status != null) { status.setText(text); status.setContentDescription(text); }
    }

    // ===================== 链接解析流程 =====================

    private void doParseLink() {
        // Trimmed so that a link made only of whitespace counts as empty and stops here with a
        // toast.
        String link = linkInput.getText().toString().trim();
        if (TextUtils.isEmpty(link)) { toast("先粘贴分享链接"); return; }
        setStatus("正在解析链接…");
        loading.setVisibility(View.VISIBLE);

        // Parsing, network access and media conversion all block, so they run on a named worker
        // thread instead of the UI thread.
        new Thread(() -> {
            try {
                OkHttpClient http = new OkHttpClient.Builder().build();
                VideoParser parser = new VideoParser(http);
                // With nothing saved, the server is an empty string and the type is "parsevideo";
                // both go to parse, with null as the last argument.
                String defaultServer = prefs.getString("video_parse_server", "");
                String defaultType = prefs.getString("video_parse_server_type", "parsevideo");
                VideoParser.Result res = parser.parse(link, defaultServer, defaultType, null);
                // A result without videoUrl fails here even if downloadUrl or streamUrl is set,
                // because videoUrl is the last fallback below.
                if (res == null || TextUtils.isEmpty(res.videoUrl)) {
                    postFail("解析失败，没能拿到视频直链，可试试「音视频解析」页换解析源");
                    return;
                }
                // 下载源优先级：downloadUrl > streamUrl > videoUrl
                String downUrl = !TextUtils.isEmpty(res.downloadUrl) ? res.downloadUrl
                        : (!TextUtils.isEmpty(res.streamUrl) ? res.streamUrl : res.videoUrl);
                postStatus("正在下载视频…");
                // Passes on the referer and user agent from the parse result; download sets
                // Referer only when it is non-empty and falls back to a fixed mobile browser
                // User-Agent.
                File video = download(downUrl, res.referer, res.userAgent);
                if (video == null || !video.isFile()) {
                    postFail("视频下载失败"); return;
                }
                postStatus("正在抽取音频…");
                File audio = extractAudio(video);
                if (audio == null || !audio.isFile()) {
                    postFail("音频抽取失败，视频可能没有声音轨道"); return;
                }
                // An empty title becomes a generic label, so both the status line and the
                // transcription screen always receive a title.
                final String title = TextUtils.isEmpty(res.title) ? "短视频" : res.title;
                runOnUiThread(() -> {
                    loading.setVisibility(View.GONE);
                    setStatus("已提取音频：" + audio.getName() + "（" + title + "）");
                    openTranscribe(audio.getAbsolutePath(), title);
                });
            } catch (Exception e) {
                // Any exception, network or file, ends the worker through postFail, which hides
                // the spinner and shows the message.
                postFail("处理失败：" + e.getMessage());
            }
        }, "video-transcript").start();
    }

    // ===================== 本地导入流程 =====================

    private void pickLocal() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*", "audio/*"});
        startActivityForResult(i, REQ_PICK_LOCAL);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, cancelled picks and results without a URI are ignored, and the
        // status is left unchanged.
        if (requestCode == REQ_PICK_LOCAL && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            setStatus("正在处理本地文件…");
            loading.setVisibility(View.VISIBLE);
            new Thread(() -> {
                try {
                    File local = copyToOut(uri);
                    if (local == null) { postFail("读取本地文件失败"); return; }
                    // 音频文件直接用，其他走 extractAudio 抽音频
                    String lower = local.getName().toLowerCase();
                    File audio;
                    if (lower.endsWith(".mp3") || lower.endsWith(".m4a") || lower.endsWith(".wav")
                            || lower.endsWith(".aac") || lower.endsWith(".flac") || lower.endsWith(".ogg")) {
                        audio = local;
                    } else {
                        audio = extractAudio(local);
                    }
                    if (audio == null || !audio.isFile()) { postFail("音频抽取失败"); return; }
                    final String audioPath = audio.getAbsolutePath();
                    runOnUiThread(() -> {
                        loading.setVisibility(View.GONE);
                        setStatus("音频已就绪：" + audio.getName());
                        openTranscribe(audioPath, "本地文件");
                    });
                } catch (Exception e) {
                    postFail("处理失败：" + e.getMessage());
                }
            }, "local-transcript").start();
        }
    }

    // ===================== 进转文字 =====================

    private void openTranscribe(String audioPath, String title) {
        // The audio path and the title are sent as string extras under these two keys.
        Intent intent = new Intent(this, SpeechToTextActivity.class);
        intent.putExtra("speech_play_audio_path", audioPath);
        intent.putExtra("transcript_title", title);
        startActivity(intent);
        toast("音频已外放载入，点「开始听写」跟读即可转文字");
    }

    // ===================== 工具：复制 / 下载 / 抽音频 =====================

    private File copyToOut(Uri uri) throws Exception {
        // Fallback name built from a millisecond timestamp, used when the provider gives no
        // display name; it carries no extension.
        String name = "本地音频_" + System.currentTimeMillis();
        // 试着拿真实文件名
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String n = c.getString(idx);
                    // 去掉路径分隔符，防止写到导出目录之外
                    if (!TextUtils.isEmpty(n)) name = n.replace('/', '_');
                }
            }
        } catch (Exception ignored) {}
        // FileOutputStream overwrites any file already in outDir with the same display name.
        File out = new File(outDir, name);
        try (InputStream is = getContentResolver().openInputStream(uri);
             FileOutputStream os = new FileOutputStream(out)) {
            // Copies in 8 KB chunks until read returns no more bytes, so a large video is never
            // held whole in memory.
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
        }
        return out;
    }

    /**
     * Returns null on a non-success response or a missing body; network and file exceptions
     * propagate to the caller's catch.
     */
    private File download(String url, String referer, String ua) throws Exception {
        OkHttpClient http = new OkHttpClient.Builder().build();
        Request.Builder rb = new Request.Builder().url(url);
        if (!TextUtils.isEmpty(referer)) rb.header("Referer", referer);
        rb.header("User-Agent", TextUtils.isEmpty(ua)
                ? "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36" : ua);
        try (Response resp = http.newCall(rb.build()).execute()) {
            if (!resp.isSuccessful()) return null;
            ResponseBody body = resp.body();
            if (body == null) return null;
            // Named with the current millisecond time and an .mp4 suffix, whatever the URL points
            // to.
            File out = new File(outDir, "视频_" + System.currentTimeMillis() + ".mp4");
            try (InputStream is = body.byteStream();
                 FileOutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
            }
            return out;
        }
    }

    /** 用 MediaEngine 把视频里的音轨转成 M4A；引擎不可用或失败时返回 null。 */
    private File extractAudio(File video) {
        if (!MediaEngine.available()) return null;
        File out = new File(outDir, "音轨_" + System.currentTimeMillis() + ".m4a");
        // Passes zeros for the two numeric options, a progress callback that does nothing, and a
        // cancel check that always answers false, so the conversion is never stopped from here.
        MediaEngine.Result r = MediaEngine.toAudio(video.getAbsolutePath(), out.getAbsolutePath(),
                "M4A", 0, 0, (p, m) -> {}, () -> false);
        // Success needs both the engine's ok flag and an output file that actually exists.
        return (r != null && r.ok && out.isFile()) ? out : null;
    }

    // ===================== UI 工具 =====================

    private void postStatus(String s) { runOnUiThread(() -> setStatus(s)); }
    /**
     * Every failure path uses this: it hides the spinner, sets the status and shows a toast, all
     * on the UI thread, so worker threads can call it.
     */
    private void postFail(String s) {
        runOnUiThread(() -> { loading.setVisibility(View.GONE); setStatus(s); toast(s); });
    }

    /**
     * Builds a rounded, filled button from a TextView with a 44dp minimum height and an accessible
     * name ending in "按钮".
     */
    private TextView btn(String text, int color) {
        TextView b = new TextView(this);
        b.setText(text); b.setTextSize(15); b.setTextColor(0xFFFFFFFF);
        b.setGravity(Gravity.CENTER); b.setPadding(dp(10), dp(12), dp(10), dp(12));
        b.setClickable(true); b.setFocusable(true); b.setMinHeight(dp(44));
        setViewBg(b, makeRoundBg(color, 10));
        A11y.name(b, text + " 按钮");
        return b;
    }

    /**
     * Full-width, wrap-height params whose four margins are given in dp; for example, margins(0,
     * 0, 0, 8) gives a bottom margin of dp(8) and no other margin.
     */
    private LinearLayout.LayoutParams margins(int l, int t, int r, int bot) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.leftMargin = dp(l); p.topMargin = dp(t);
        p.rightMargin = dp(r); p.bottomMargin = dp(bot);
        return p;
    }
}
