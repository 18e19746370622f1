/*
 * Takes pasted or shared text, parses it into a media result on a background worker, and shows
 * that result as a card of actions. From the card the user can save a video, an image set,
 * background music or an MP3 made from the video. All network, parse and file work is queued on
 * the single-thread executor io, so these steps run one at a time. Each step reports back through
 * runOnUiThread into shared helpers: setBusy, setStatus and setStatusText for the status line, and
 * beginDownload, onProgress, dlDiag, finishDownload and failDownload for the progress dialog.
 * Parsing is gated by a daily quota, read from the cloud account when a token exists and otherwise
 * from the local ParseQuota counter at 40 per day. The latest result and raw input are kept in
 * current and lastInput, so a download that yields invalid content can re-parse through another
 * provider and redraw the card.
 */
package com.ixverix.dibeta;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 音视频解析。
 *
 * 无障碍：
 *  - 状态文字显式说出（contentDescription + announce），不依赖颜色。
 *  - 输入框 / 按钮都有明确的文字描述与 contentDescription。
 *  - 状态文字始终可见、支持多行、可朗读。
 *
 * 功能：
 *  - 粘贴分享文字 -> 解析 -> 预览 / 下载无水印视频
 *  - 图集全部图片下载
 *  - 视频转 MP3 音频版
 *  - 背景音乐下载
 */
public class VideoParseActivity extends BaseActivity {

    /**
     * Upper bound shared by two loops: the number of parse attempts in doParse and the number of
     * download-then-reparse rounds in downloadVideoWithRetry.
     */
    private static final int MAX_DOWNLOAD_RETRY = 3;
    /**
     * Preference keys read on every parse and re-parse and written by showServerDialog; the server
     * type falls back to "parsevideo" when nothing is stored.
     */
    private static final String KEY_SERVER = "video_parse_server";
    private static final String KEY_SERVER_TYPE = "video_parse_server_type";
    /**
     * Request code that onRequestPermissionsResult matches before running the stored
     * pendingDownload.
     */
    private static final int REQ_STORAGE = 100;

    private EditText inputEdit;
    /**
     * Enabled and disabled by the quota refreshes, setBusy, beginDownload, finishDownload and
     * failDownload, so its state is whatever the last of those set.
     */
    private TextView parseBtn;
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView quotaText;
    private LinearLayout resultHolder;

    /**
     * Built with the short-timeout client below, while downloader gets the long-timeout one.
     */
    private VideoParser parser;
    /**
     * One worker thread: a download tapped while a parse or another download is still running
     * waits in the queue behind it, and quota lookups queue the same way.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private VideoDownloader downloader;
    private ParseQuota quota;
    // 当前解析结果
    private VideoParser.Result current;
    // 用户原始输入（包括分享的口令/整段文本），产物失效重试时重新解析
    private String lastInput = "";

    /**
     * Download client, also handed to BiliFirstConnect and BiliDownloader in the bilibili branch.
     */
    private OkHttpClient http;
    private CloudAccountStore cloudAccount;
    /**
     * Holds at most one action deferred until the storage permission answer arrives; a second
     * request before that answer replaces it.
     */
    private Runnable pendingDownload;

    // 当前下载的进度对话框；null 表示当前没有进行中的下载
    private DownloadProgressDialog dlDialog;
    // 当前下载内容的标签（如"视频" / "图片" / "音频版"），用于弹层标题与成功播报
    private String dlWhat = "文件";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 安装崩溃捕获
        try { CrashHandler.getInstance(this).install(); } catch (Throwable ignored) {}

        // Parsing client: short connect and read timeouts plus a 20 s callTimeout cap each request
        // as a whole, so a stalled provider fails quickly and doParse can move on to its next
        // attempt.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .dns(NetworkOptimizer.smartDns())
                .connectionPool(NetworkOptimizer.sharedPool())
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
        // Download client: no callTimeout, which OkHttp treats as no overall limit, and a 60 s
        // read timeout, so a large file is bounded only by gaps between reads, not by total
        // duration. Both clients share NetworkOptimizer's DNS and connection pool.
        this.http = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .dns(NetworkOptimizer.smartDns())
                .connectionPool(NetworkOptimizer.sharedPool())
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
        parser = new VideoParser(client);
        downloader = new VideoDownloader(http);
        quota = new ParseQuota(this);
        cloudAccount = new CloudAccountStore(this);
        setActionBarTitle("音视频解析");

        LinearLayout root = getContentContainer();
        root.setPadding(dp(14), dp(12), dp(14), dp(24));

        // 解析额度（置顶提醒）
        quotaText = new TextView(this);
        quotaText.setFocusable(true);
        quotaText.setTextSize(14);
        quotaText.setPadding(dp(12), dp(10), dp(12), dp(10));
        quotaText.setGravity(Gravity.CENTER);
        setViewBg(quotaText, GlassPanel.panelSoft(this, 14));
        // parseBtn is still null at this point; refreshQuota checks for that and only updates the
        // text, so the button keeps its default enabled state until a later check.
        refreshQuota();
        root.addView(quotaText);
        // 已登录云端账号时刷新一次云端额度展示（失败则仍按本机显示）
        refreshCloudQuota();

        // 输入卡片
        LinearLayout inputCard = card();
        TextView t1 = label("视频链接", varAccentColor(), 15, true);
        inputCard.addView(t1);
        inputEdit = new EditText(this);
        inputEdit.setHint("粘贴抖音、快手、小红书、B站的分享链接或整段口令");
        inputEdit.setTextSize(14);
        inputEdit.setTextColor(textPriColor());
        inputEdit.setHintTextColor(hintColor());
        inputEdit.setMinLines(2);
        inputEdit.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputEdit.setPadding(dp(12), dp(10), dp(12), dp(10));
        inputEdit.setContentDescription("视频链接输入框，粘贴分享链接");
        setViewBg(inputEdit, GlassPanel.panelSoft(this, 14));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2);
        ip.topMargin = dp(8);
        inputCard.addView(inputEdit, ip);

        LinearLayout row1 = row();
        TextView pasteBtn = smallButton("粘贴链接", 0xFF0284C7, v -> pasteFromClipboard());
        TextView clearBtn = smallButton("清空", 0xFF6B7280, v -> {
            inputEdit.setText("");
            inputEdit.requestFocus();
        });
        // Hidden at start because the field is empty; the watcher below toggles it after every
        // text change, including setText calls from paste, share and clear.
        clearBtn.setVisibility(View.GONE);
        // 输入框有内容时才显示“清空”
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                clearBtn.setVisibility((s != null && s.length() > 0) ? View.VISIBLE : View.GONE);
            }
        });
        row1.addView(pasteBtn, weightLp());
        row1.addView(clearBtn, weightLp());
        inputCard.addView(row1, topMargin(dp(8)));

        parseBtn = bigButton("开始解析", 0xFF0284C7);
        parseBtn.setOnClickListener(v -> doParse());
        inputCard.addView(parseBtn, topMargin(dp(8)));

        // 网页嗅探：解析失败时的兜底入口，把输入框里的链接交给网页嗅探页
        TextView snifferBtn = bigButton("网页嗅探（解析失败兜底）", 0xFF0EA5E9);
        snifferBtn.setOnClickListener(v -> openSniffer());
        inputCard.addView(snifferBtn, topMargin(dp(8)));

        root.addView(inputCard, topMargin(dp(10)));

        // 状态区
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setContentDescription("解析或下载进度");
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar, topMargin(dp(10)));

        statusText = label("", textSecColor(), 13, false);
        // Starts outside the accessibility tree so an empty line is never announced; setStatusText
        // switches focus and importance on as soon as there is text.
        statusText.setFocusable(false); // 由 setStatusText 按有无内容切换可聚焦
        statusText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        statusText.setMinHeight(dp(40));
        root.addView(statusText, topMargin(dp(4)));

        resultHolder = new LinearLayout(this);
        resultHolder.setOrientation(LinearLayout.VERTICAL);
        root.addView(resultHolder);

        // 说明卡片
        LinearLayout infoCard = card();
        infoCard.addView(label("支持平台与说明", varAccentColor(), 15, true));
        TextView info = body(
                "· 支持抖音、快手、小红书、B站，以及微博、西瓜、皮皮虾、知乎等常见平台。\n"
              + "· 直链有时效，请尽快下载回来保存。\n"
              + "· 仅供个人备份与学习使用，遵守版权规范，请勿公开传播或二次商业转售。");
        infoCard.addView(info);
        root.addView(infoCard, topMargin(dp(12)));

        // 接收分享（Share To）的文本或传入的剪贴板内容
        handleShareIntent(getIntent());
        String intentClip = getIntent().getStringExtra("clip_text");
        if (intentClip != null && !intentClip.trim().isEmpty()) {
            acceptClipboardText(intentClip);
        }
    }

    /** 接收外部传入的剪贴板文字，填入输入框后自动解析。 */
    public void acceptClipboardText(String text) {
        // Trims the text, puts the cursor at the end, and posts the parse to the main queue so it
        // runs after the current call, such as onCreate, returns.
        if (text == null) return;
        inputEdit.setText(text.trim());
        inputEdit.setSelection(inputEdit.getText().length());
        inputEdit.post(this::doParse);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Runs on every regain of window focus, so returning to the screen hands control to
            // ClipboardWatcher again.
            ClipboardWatcher.checkAndAsk(this);
        }
    }

    /**
     * Reads and trims the field and checks the local quota on the UI thread, then queues the cloud
     * check, the parse attempts and the quota accounting on io; results come back through
     * runOnUiThread.
     */
    private void doParse() {
        String input = inputEdit.getText().toString().trim();
        if (input.isEmpty()) {
            setStatus("请先粘贴视频链接", false, 0);
            inputEdit.requestFocus();
            return;
        }

        // 解析额度限制：登录云端账号则用服务端统一额度（管理员放行不限次），
        // 未登录则走本机 40 次/日。
        String token = cloudAccount == null ? "" : cloudAccount.getToken();
        // First local check, done on the UI thread so an exhausted device is stopped without
        // queuing any work; logged-in users skip it because their limit is checked on the worker.
        if (token.isEmpty() && quota.getUsed() >= 40) {
            String msg = "今天的40次解析已经用完了，明天再来吧，计数会自动重置";
            setStatus(msg, false, 0);
            statusText.announceForAccessibility(msg);
            parseBtn.setEnabled(false);
            return;
        }
        // Re-enables the button in case an earlier check disabled it.
        parseBtn.setEnabled(true);

        lastInput = input; // 记录原始输入，产物失效重试时用来重新解析
        setBusy(true, "正在解析，请稍候…");
        final String tokenCopy = token;
        io.execute(() -> {
            // 云端账号已登录 -> 先问服务端额度；超了直接拦。
            // 云端额度查询失败时回退到本机 40 次/日额度。
            boolean cloudMode = !tokenCopy.isEmpty();
            if (cloudMode) {
                try {
                    // An empty action string only reads the quota; "consume" is sent only after a
                    // successful parse further down.
                    CloudAccountApi.QuotaResult qr = CloudAccountApi.quotaSync(tokenCopy, "");
                    if (!qr.quota.allowed) {
                        runOnUiThread(() -> {
                            String deny = "今天的解析次数已用完（云端账号），明天自动重置";
                            setBusy(false, deny);
                            statusText.announceForAccessibility(deny);
                            showCloudQuota(qr.quota, qr.account);
                        });
                        return;
                    }
                } catch (Exception qe) {
                    // 令牌失效 401 -> 清掉，提示重新登录，本次回退到本机额度
                    if (qe instanceof CloudAccountApi.ApiException
                            && ((CloudAccountApi.ApiException) qe).code == 401) {
                        // Clearing the token makes every later parse and refresh go straight to
                        // local mode.
                        cloudAccount.clear();
                        runOnUiThread(() -> toast("云端账号登录已失效，本次按本机次数计算，请到「云端账号」重新登录"));
                    }
                    cloudMode = false; // 走兜底：本机 40 次/日
                }
            }
            // Second local check, repeating the UI-thread one for a user who fell back from cloud
            // mode just above.
            if (!cloudMode && quota.getUsed() >= 40) {
                runOnUiThread(() -> {
                    String msg2 = "今天的40次解析已经用完了，明天再来吧，计数会自动重置";
                    setBusy(false, msg2);
                    statusText.announceForAccessibility(msg2);
                    parseBtn.setEnabled(false);
                });
                return;
            }

            // Server settings are re-read for each parse, so a change saved in showServerDialog
            // applies without reopening the screen.
            final String serverUrl = prefs.getString(KEY_SERVER, "");
            final String serverTypePref = prefs.getString(KEY_SERVER_TYPE, "parsevideo");
            // ===== 解析重试：拿到视频直链或图集才算成功 =====
            VideoParser.Result r = null;
            Exception lastErr = null;
            // Three attempts with linear backoff: 700 ms after attempt 1, 1400 ms after attempt 2,
            // none after the last, so at most 2.1 s of waiting. An attempt counts only if it
            // yields a video URL or at least one image; an empty result is retried like an
            // exception but leaves lastErr unchanged.
            for (int attempt = 1; attempt <= MAX_DOWNLOAD_RETRY; attempt++) {
                final int a = attempt;
                runOnUiThread(() -> setStatus(a == 1 ? "正在解析，请稍候…"
                        : "第 " + a + " 次尝试，正在切换通道重试…", true, 0));
                try {
                    VideoParser.Result pr = parser.parse(input, serverUrl, serverTypePref, null);
                    if (pr != null && (!pr.videoUrl.isEmpty() || !pr.imageUrls.isEmpty())) {
                        r = pr;
                        break;
                    }
                } catch (Exception e) { lastErr = e; }
                if (attempt < MAX_DOWNLOAD_RETRY) {
                    // Restores the interrupt flag that the sleep cleared.
                    try { Thread.sleep(700L * attempt); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                }
            }
            if (r != null) {
                // The local count grows only on success in local mode; -1 marks cloud mode and can
                // never equal the 39 checked below.
                final int recorded = cloudMode ? -1 : quota.increment(); // 本机兜底才记本机次数
                // 云端模式：成功后向服务端 consume 一次并取回最新额度
                CloudAccountApi.QuotaResult afterConsume = null;
                if (cloudMode) {
                    try { afterConsume = CloudAccountApi.quotaSync(tokenCopy, "consume"); }
                    catch (Exception ignore) { /* consume 失败不影响已解析出的结果 */ }
                }
                final CloudAccountApi.QuotaResult fAfter = afterConsume;
                // consumed is false both in local mode and when the consume call failed; either
                // way the local quota text is the one refreshed.
                final boolean consumed = afterConsume != null;
                final VideoParser.Result fr = r;
                runOnUiThread(() -> {
                    toast("解析完成，可预览或下载");
                    if (consumed) {
                        setBusy(false, "解析完成，可预览或下载");
                        showCloudQuota(fAfter.quota, fAfter.account);
                    } else {
                        refreshQuota();
                        setBusy(false, "解析完成，可预览或下载");
                    }
                    // current is set on the UI thread right before rendering, so the card's
                    // buttons and openDownloadChannels refer to the same result.
                    current = fr;
                    renderResult(fr);
                    // Example: increment returns 39, so a one-parse-left toast and announcement
                    // follow, matching the used == 39 hint in refreshQuota.
                    if (!consumed && recorded == 39) {
                        toast("今日仅剩1次解析机会，请谨慎使用");
                        statusText.announceForAccessibility("今日仅剩1次解析机会，请谨慎使用");
                    }
                });
            } else {
                final Exception fLast = lastErr;
                final boolean fCloud2 = cloudMode;
                runOnUiThread(() -> {
                    // Example text: "解析失败，已自动重试3次：" followed by the last exception message, or a
                    // fixed expired-link hint when every attempt returned an empty result without
                    // throwing.
                    String m = "解析失败，已自动重试" + MAX_DOWNLOAD_RETRY + "次："
                            + (fLast == null ? "链接可能已失效" : msg(fLast));
                    setBusy(false, m);
                    resultHolder.removeAllViews();
                    // 失败不计入额度；刷新一次额度显示
                    if (fCloud2) refreshCloudQuota(); else refreshQuota();
                });
            }
        });
    }

    /** 取一次云端额度并刷新额度文案（静默，仅 401 时提示）。 */
    private void refreshCloudQuota() {
        // Does nothing without a token, leaving the local figures on screen.
        String token = cloudAccount == null ? "" : cloudAccount.getToken();
        if (token.isEmpty()) return;
        final String tokenCopy = token;
        io.execute(() -> {
            try {
                CloudAccountApi.QuotaResult qr = CloudAccountApi.quotaSync(tokenCopy, "");
                runOnUiThread(() -> showCloudQuota(qr.quota, qr.account));
            } catch (Exception e) {
                // A 401 clears the stored token and switches the display to local figures; any
                // other error also falls back to the local display without a toast.
                if (e instanceof CloudAccountApi.ApiException
                        && ((CloudAccountApi.ApiException) e).code == 401) {
                    cloudAccount.clear();
                    runOnUiThread(() -> { toast("云端账号登录已失效，解析暂按本机次数计算，请到「云端账号」重新登录"); refreshQuota(); });
                } else {
                    runOnUiThread(this::refreshQuota);
                }
            }
        });
    }

    /** 用云端额度刷新额度文案与按钮状态。 */
    private void showCloudQuota(CloudAccountApi.Quota q, CloudAccountApi.Account acc) {
        // Called from several queued tasks, so it tolerates a missing view or quota object by
        // doing nothing.
        if (quotaText == null || q == null) return;
        String who = acc == null ? "" : acc.username;
        String hint;
        if (q.unlimited) {
            hint = "云端账号 " + who + "：解析不限次数（管理员已放行）";
        } else {
            // Example: used 12, dailyLimit 50, remaining 38 gives "今日已用 12 次，每日 50 次，剩余 38 次"; a
            // negative remaining is shown as 0.
            hint = "云端账号 " + who + "：今日已用 " + q.used + " 次，每日 " + q.dailyLimit
                    + " 次，剩余 " + Math.max(0, q.remaining) + " 次";
            if (!q.allowed) hint += "；今天已用完，明天自动重置";
        }
        quotaText.setText(hint);
        quotaText.setContentDescription(hint);
        // The button follows the server's allowed flag, so an unlimited account stays enabled as
        // long as allowed is true.
        if (parseBtn != null) parseBtn.setEnabled(q.allowed);
    }

    /** 刷新本机额度显示 + 按钮禁用状态。 */
    private void refreshQuota() {
        // Example: used 38 shows 2 remaining; used 39 adds the one-left hint; used 40 adds the
        // reset hint and disables parseBtn.
        int used = quota.getUsed();
        String hint = "今日已用 " + used + " 次，共 40 次，剩余 " + (40 - used) + " 次";
        if (used >= 40) hint += "；今天已用完，明天自动重置";
        else if (used == 39) hint += "；仅剩1次，请谨慎使用";
        quotaText.setText(hint);
        quotaText.setContentDescription(hint);
        if (parseBtn != null) parseBtn.setEnabled(used < 40);
    }

    /** 把解析结果渲染为可操作卡片。 */
    private void renderResult(VideoParser.Result res) {
        // Each render replaces the previous card, including redraws after a re-parse during
        // download.
        resultHolder.removeAllViews();

        LinearLayout rc = card();
        // 封面图
        if (!res.coverUrl.isEmpty()) {
            ImageView cover = new ImageView(this);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setContentDescription("视频封面：" + res.title);
            String coverUrl = res.coverUrl.startsWith("http") ? res.coverUrl : "https:" + res.coverUrl;
            try { Glide.with(this).load(coverUrl).into(cover); } catch (Exception ignored) {}
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, dp(180));
            cp.bottomMargin = dp(10);
            rc.addView(cover, cp);
        }
        rc.addView(label(safe(res.platformLabel), varAccentColor(), 13, true));

        // 标题 + 作者
        TextView titleV = label("标题：" + safe(res.title), textPriColor(), 15, true);
        rc.addView(titleV);
        if (!res.author.isEmpty()) {
            rc.addView(body("作者：" + res.author));
        }

        // isImageSet picks the layout: image sets get copy, share and download-all buttons;
        // otherwise the card offers preview, link actions, video download and MP3 conversion.
        if (res.isImageSet()) {
            // ===== 图集 =====
            rc.addView(body("这是一个图集，共 " + res.imageUrls.size() + " 张图片。"));
            LinearLayout r1 = row();
            TextView copyImgs = smallButton("复制图片链接", 0xFF0284C7,
                    v -> copyText(buildImageLinks(res), "图片链接"));
            TextView shareImgs = smallButton("分享图片链接", 0xFF0EA5E9,
                    v -> shareText("图片链接：" + res.title + "\n" + buildImageLinks(res)));
            r1.addView(copyImgs, weightLp());
            r1.addView(shareImgs, weightLp());
            rc.addView(r1, topMargin(dp(10)));

            TextView dlImgs = bigButton("下载全部图片（" + res.imageUrls.size() + "张）", 0xFF16A34A);
            // Every download button goes through ensureStorageThen, so on older Android versions
            // the action may only run later from onRequestPermissionsResult.
            dlImgs.setOnClickListener(v -> ensureStorageThen(() -> downloadImages(res)));
            rc.addView(dlImgs, topMargin(dp(8)));
        } else {
            // ===== 视频 =====
            LinearLayout r1 = row();
            TextView preview = smallButton("预览视频", 0xFF0284C7, v -> previewVideo(res));
            TextView copyLink = smallButton("复制直链", 0xFF0EA5E9,
                    v -> copyText(res.videoUrl, "视频直链"));
            TextView shareLink = smallButton("分享直链", 0xFF6366F1,
                    v -> shareText("视频直链：" + res.title + "\n" + res.videoUrl));
            r1.addView(preview, weightLp());
            r1.addView(copyLink, weightLp());
            r1.addView(shareLink, weightLp());
            rc.addView(r1, topMargin(dp(10)));

            TextView dlVideo = bigButton("下载无水印视频", 0xFF16A34A);
            dlVideo.setOnClickListener(v -> ensureStorageThen(() -> downloadVideoWithRetry(res)));
            rc.addView(dlVideo, topMargin(dp(8)));

            TextView dlAudio = bigButton("下载音频版（转成 MP3）", 0xFF7C3AED);
            dlAudio.setContentDescription("下载音频版，把这个视频转成 MP3 音频保存到音乐目录");
            dlAudio.setOnClickListener(v -> ensureStorageThen(() -> downloadAudioVersion(res)));
            rc.addView(dlAudio, topMargin(dp(8)));
        }

        // The music button appears only when the result carries a music URL, for both image sets
        // and videos.
        if (!res.musicUrl.isEmpty()) {
            TextView dlMusic = smallButton("下载背景音乐", 0xFF9333EA,
                    v -> ensureStorageThen(() -> downloadMusic(res)));
            rc.addView(dlMusic, topMargin(dp(8)));
        }

        // 切换下载源
        TextView changeChannel = smallButton("切换下载源", 0xFFB45309,
                v -> openDownloadChannelsWith(res));
        rc.addView(changeChannel, topMargin(dp(8)));

        // 时长与背景音乐信息
        StringBuilder st = new StringBuilder();
        if (!res.duration.isEmpty()) st.append("时长：").append(res.duration).append("；");
        if (!res.musicTitle.isEmpty()) st.append("背景音乐：《").append(res.musicTitle).append("》");
        if (!res.musicAuthor.isEmpty()) st.append(" - ").append(res.musicAuthor);
        if (st.length() > 0) rc.addView(body(st.toString()));

        // 复制全部候选直链
        if (res.videoCandidates != null && res.videoCandidates.size() > 1) {
            TextView copyAll = smallButton("复制全部候选直链", 0xFF0EA5E9,
                    v -> copyText(buildCandidateLinks(res), "全部候选直链"));
            rc.addView(copyAll, topMargin(dp(8)));
        }

        resultHolder.addView(rc, topMargin(dp(12)));
        // 解析成功后焦点移到标题，并朗读结果
        rc.setFocusable(false); // 避免卡片本身抢焦点干扰逐项浏览
        rc.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        // Posted so focus and the announcement happen after the card is attached and laid out.
        titleV.post(() -> {
            titleV.requestFocus();
            titleV.announceForAccessibility("解析成功，" + res.platformLabel + "，" + res.title
                    + "。下方有预览视频、下载视频等按钮，可继续向下逐个浏览并点击");
        });
    }

    /** 下载视频。B 站先对各通道做首连测试再逐条分块下载；其他平台按所选下载通道下载，
     *  产物无效时换解析通道重新解析后再下载。 */
    private void downloadVideoWithRetry(VideoParser.Result res) {
        // The progress dialog and bar are opened on the UI thread before the work is queued, so
        // the user sees feedback even while io is busy with earlier work.
        beginDownload("正在下载视频…");
        io.execute(() -> {
            // 多次重解析后，始终用最新解析结果下载
            VideoParser.Result best = res;
            // ---- B 站：候选通道首连测试 → 按可用通道逐条分块下载 → 全失败则回退默认通道 ----
            if ("bilibili".equals(best.platform)) {
                // Four sources, any of which may be empty: the stored cloud URL, a fetch URL when
                // a recordId exists, a proxy URL when a video URL exists, and the first candidate
                // containing "bilivideo.".
                String vpCloud = best.downloadUrl;
                String fetchCloud = best.recordId.isEmpty() ? "" : CosmosApi.videoParseFetchUrl(best.recordId, "video", true);
                String proxyCloud = best.videoUrl.isEmpty() ? "" : CosmosApi.videoParseProxyUrl(best.videoUrl, true);
                String cdnDirect = "";
                if (best.videoCandidates != null) {
                    for (String c : best.videoCandidates) {
                        if (c != null && c.contains("bilivideo.")) { cdnDirect = c; break; }
                    }
                }
                String[][] cands = {
                    {vpCloud,   "云端转存 /vp/"},
                    {fetchCloud, "云端自动降级 fetch"},
                    {cdnDirect, "B站官方 CDN 直链"},
                    {proxyCloud, "云端代理 proxy"},
                };
                BiliFirstConnect firstConnect = new BiliFirstConnect(http, this::dlDiag);
                BiliFirstConnect.Race race = firstConnect.race(cands, best.referer, best.userAgent);
                // 首连可用的通道在前，最后追加 proxy / fetch 兜底
                List<String[]> ordered = new ArrayList<>();
                if (race.hasWinner()) {
                    for (BiliFirstConnect.Channel ok : race.usable) ordered.add(new String[]{ok.url, ok.label});
                }
                if (!proxyCloud.isEmpty()) ordered.add(new String[]{proxyCloud, "云端代理（兜底）"});
                if (!fetchCloud.isEmpty()) ordered.add(new String[]{fetchCloud, "云端降级（兜底）"});
                // 逐条尝试，任一成功即结束
                String savedFile = null;
                String labelUsed = "";
                // labelUsed is assigned before the empty check, so after a successful break it
                // names the channel that worked.
                for (int ci = 0; ci < ordered.size(); ci++) {
                    String cand = ordered.get(ci)[0];
                    labelUsed = ordered.get(ci)[1];
                    if (cand == null || cand.isEmpty()) continue;
                    dlDiag(ci > 0 ? ("③ 自动切换下一条通道：" + labelUsed)
                            : "③ 开始 4 段并发分块下载（主通道 " + labelUsed + "）…");
                    try {
                        // Fallback URL for BiliDownloader: for any channel other than proxy it is
                        // proxy when proxy exists; for proxy, or when proxy is empty, it is fetch,
                        // unless the candidate is fetch or fetch is empty, in which case it is the
                        // stored cloud URL. Example: CDN candidate with proxy present gives proxy;
                        // proxy candidate with fetch present gives fetch.
                        String fb = cand.equals(proxyCloud) || proxyCloud.isEmpty()
                                ? (cand.equals(fetchCloud) || fetchCloud.isEmpty() ? vpCloud : fetchCloud)
                                : proxyCloud;
                        savedFile = new BiliDownloader(http).downloadBili(this,
                                cand, fb, best.referer, best.userAgent,
                                best.platformLabel + "_" + best.title, this::onProgress);
                        break; // 成功立即收尾
                    } catch (Exception eb) {
                        dlDiag("  · " + labelUsed + " 下载失败（" + msg(eb) + "），继续尝试下一条");
                        CrashHandler.log("ACTION", "VideoParse", "B站通道失败换下一条: " + labelUsed + " " + msg(eb));
                        savedFile = null;
                    }
                }
                if (savedFile != null) {
                    finishDownload("视频已保存到：" + savedFile + "（B站首连择优通道：" + labelUsed + "）");
                    return;
                }
                // 分块通道全部失败 → 回退默认下载通道
                dlDiag("④ 分块通道均不可用，自动回退默认下载通道…");
                try {
                    // One last whole-file attempt through VideoDownloader: the fetch URL when a
                    // recordId exists, otherwise the proxy URL of the source video.
                    String dlUrl = best.recordId.isEmpty()
                            ? CosmosApi.videoParseProxyUrl(best.videoUrl, true)
                            : CosmosApi.videoParseFetchUrl(best.recordId, "video", true);
                    String saved = downloader.downloadVideo(this, dlUrl, best.referer,
                            best.userAgent, best.platformLabel + "_" + best.title, this::onProgress);
                    finishDownload("视频已保存到：" + saved + "（已回退默认下载通道）");
                } catch (Exception e) {
                    failDownload("B站下载失败：" + msg(e));
                }
                return;
            }
            // Non-bilibili path: each round picks a URL from the "download_channel" preference and
            // downloads it. The round then finishes, re-parses on invalid content, or tries the
            // proxy once on any other error.
            for (int attempt = 1; attempt <= MAX_DOWNLOAD_RETRY; attempt++) {
                try {
                    // 每次重试都按用户选择的下载通道取最新直链
                    String selectedChannel = prefs.getString("download_channel", "auto_fetch");
                    String dlUrl = "";

                    // The channel choice applies only when a recordId exists; without one dlUrl
                    // stays empty and the fallback below decides.
                    if (!best.recordId.isEmpty()) {
                        switch (selectedChannel) {
                            case "cloud_proxy":
                                dlUrl = CosmosApi.videoParseProxyUrl(best.videoUrl, true);
                                break;
                            case "cloud_store":
                                dlUrl = best.downloadUrl;
                                break;
                            case "direct_raw":
                                dlUrl = best.videoUrl;
                                break;
                            case "auto_fetch":
                            default:
                                dlUrl = CosmosApi.videoParseFetchUrl(best.recordId, "video", true);
                                break;
                        }
                    }
                    // 通道没有给出直链时，用云端转存或云端代理
                    if (dlUrl.isEmpty()) {
                        if (best.hasCloudStream() && !best.downloadUrl.isEmpty()) {
                            dlUrl = best.downloadUrl;
                        } else {
                            dlUrl = CosmosApi.videoParseProxyUrl(best.videoUrl, true);
                        }
                    }

                    String saved = downloader.downloadVideo(this, dlUrl, best.referer,
                            best.userAgent, best.platformLabel + "_" + best.title, this::onProgress);
                    finishDownload("视频已保存到：" + saved);
                    return;
                } catch (VideoDownloader.InvalidContentException ice) {
                    // 下载到的不是有效视频，视为解析失效，换解析通道重新解析
                    final String why = ice.getMessage();
                    final int attemptNo = attempt;
                    runOnUiThread(() -> {
                        String m = "下载内容无效：" + why + "。正在切换解析通道重试（" + attemptNo + "/" + MAX_DOWNLOAD_RETRY + "）…";
                        setStatus(m, true, 0);
                        statusText.announceForAccessibility(m);
                    });
                    CrashHandler.log("ACTION", "VideoParse",
                            "产物无效，换通道重试 " + attemptNo + " 旧通道=" + best.providerName);
                    // The provider that produced the bad file is passed as the one to avoid, so
                    // the parser is asked to pick a different one.
                    String avoid = best.providerName;
                    VideoParser.Result nr = null;
                    try {
                        nr = parser.parse(lastInput,
                                prefs.getString(KEY_SERVER, ""),
                                prefs.getString(KEY_SERVER_TYPE, "parsevideo"), avoid);
                    } catch (Exception e) {
                        CrashHandler.log("ERROR", "VideoParse", "换通道重解析失败: " + msg(e));
                    }
                    // 重新解析没拿到视频直链则放弃
                    if (nr == null || nr.videoUrl.isEmpty()) break;
                    best = nr;
                    final VideoParser.Result fb = best;
                    // The card is redrawn with the new result so later taps use the fresh links.
                    runOnUiThread(() -> { current = fb; renderResult(fb); });
                } catch (Exception e) {
                    // 其他异常（网络失败等）：改用云端代理兜底下载一次
                    if (!"cloud_proxy".equals(prefs.getString("download_channel", "auto_fetch"))
                            && !best.videoUrl.isEmpty()) {
                        try {
                            String backupUrl = CosmosApi.videoParseProxyUrl(best.videoUrl, true);
                            String saved = downloader.downloadVideo(this, backupUrl, best.referer,
                                    best.userAgent, best.platformLabel + "_" + best.title, this::onProgress);
                            finishDownload("视频已保存到：" + saved + "（已自动切换下载通道）");
                            return;
                        } catch (Exception backupE) {
                            // 备用链路也失败，按原始异常报错
                        }
                    }
                    failDownload("视频下载失败：" + msg(e));
                    return;
                }
            }
            // Reached after three invalid-content rounds or an early break out of the loop.
            failDownload("多次重试后仍未拿到完整有效视频，直链可能已失效，请稍后再试");
        });
    }

    /**
     * 视频转 MP3：按所选下载通道拿直链 → 下载到缓存临时文件 →
     * MediaEngine.toAudio 转码 → 发布到音乐目录 → 删除临时文件。
     */
    private void downloadAudioVersion(VideoParser.Result res) {
        beginDownload("正在下载音频版（视频转 MP3）…");
        io.execute(() -> {
            File tempVideo = null;
            File tempAudio = null;
            try {
                // Checked before any network use, so nothing is downloaded when transcoding cannot
                // run.
                if (!MediaEngine.available()) {
                    failDownload("音频转码引擎不可用，无法转成 MP3");
                    return;
                }
                // 1) 拿直链（按用户选的下载源；无 recordId 时回退云端）
                String selectedChannel = prefs.getString("download_channel", "auto_fetch");
                String videoUrl = "";
                if (!res.recordId.isEmpty()) {
                    switch (selectedChannel) {
                        case "cloud_proxy": videoUrl = CosmosApi.videoParseProxyUrl(res.videoUrl, true); break;
                        case "cloud_store": videoUrl = res.downloadUrl; break;
                        case "direct_raw":  videoUrl = res.videoUrl; break;
                        case "auto_fetch":
                        default:
                            videoUrl = CosmosApi.videoParseFetchUrl(res.recordId, "video", true);
                            break;
                    }
                }
                if (videoUrl.isEmpty()) {
                    if (res.hasCloudStream() && !res.downloadUrl.isEmpty()) videoUrl = res.downloadUrl;
                    else videoUrl = CosmosApi.videoParseProxyUrl(res.videoUrl, true);
                }

                // 2) 下载视频到缓存（占总进度 70%）
                tempVideo = downloader.downloadToTemp(this, videoUrl, res.referer, res.userAgent,
                        (done, total, pct) -> onProgress(done, total, (int) (pct * 0.7)));

                // 3) 转码到缓存临时文件（占总进度 30%）
                tempAudio = new File(getCacheDir(), "ym_audio_out_" + System.currentTimeMillis() + ".mp3");
                // MP3 at 44100 Hz with 2 channels; transcode progress maps into 70–100, so 50%
                // shows as 85%.
                MediaEngine.Result ar = MediaEngine.toAudio(
                        tempVideo.getAbsolutePath(), tempAudio.getAbsolutePath(),
                        "mp3", 44100, 2,
                        (pct, st) -> onProgress(0, 0, 70 + (int)(pct * 0.3)),
                        null);

                // Output under 1024 bytes counts as a failure even when the engine reports ok.
                if (ar == null || !ar.ok || !tempAudio.exists() || tempAudio.length() < 1024) {
                    tempAudio.delete();
                    failDownload("视频转 MP3 失败：" + (ar == null ? "未知原因" : ar.message));
                    return;
                }
                // 4) 发布到音乐目录
                String baseName = sanitizeForName(res.platformLabel + "_" + res.title) + "_音频版";
                String savedMusic = downloader.publishAudioFile(this, tempAudio, baseName);
                tempAudio.delete();
                finishDownload("音频版已保存到：" + savedMusic + "（由视频转成 MP3）");
            } catch (Exception e) {
                failDownload("下载音频版失败：" + msg(e));
            } finally {
                // 5) 清理视频临时文件
                if (tempVideo != null && tempVideo.exists()) tempVideo.delete();
                if (tempAudio != null && tempAudio.exists()) tempAudio.delete();
            }
        });
    }

    /** 把标题清洗成安全文件名（去掉 / \ : * ? " < > | 与换行），最长 60 字。 */
    private static String sanitizeForName(String s) {
        // Each forbidden character becomes an underscore, so "Title: x/y?" becomes "Title_ x_y_".
        // Only empty or whitespace-only input falls back to "音频", and the cut at 60 counts UTF-16
        // chars.
        String x = (s == null ? "" : s).replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_").trim();
        if (x.isEmpty()) x = "音频";
        if (x.length() > 60) x = x.substring(0, 60);
        return x;
    }

    /** 下载背景音乐。 */
    private void downloadMusic(VideoParser.Result res) {
        beginDownload("正在下载背景音乐…");
        io.execute(() -> {
            try {
                // 通过云端代理下载背景音乐
                String musicUrl = CosmosApi.videoParseProxyUrl(res.musicUrl, true);
                String saved = downloader.downloadMusic(this, musicUrl, res.referer, res.userAgent,
                        res.platformLabel + "_" + res.title, this::onProgress);
                finishDownload("音乐已保存到：" + saved);
            } catch (Exception e) {
                failDownload("音乐下载失败：" + msg(e));
            }
        });
    }

    /** 逐张经云端代理下载图集全部图片，并刷新进度。 */
    private void downloadImages(VideoParser.Result res) {
        beginDownload("正在下载图片 0/" + res.imageUrls.size() + "…");
        io.execute(() -> {
            int ok = 0;
            String lastPath = "";
            try {
                for (int i = 0; i < res.imageUrls.size(); i++) {
                    final int idx = i;
                    String img = res.imageUrls.get(i);
                    // 根据 URL 推断扩展名
                    String ext = img.toLowerCase().contains(".png") ? ".png"
                            : img.toLowerCase().contains(".webp") ? ".webp" : ".jpg";
                    String dlUrl = CosmosApi.videoParseProxyUrl(img, true, "image_" + (i + 1) + ext);
                    lastPath = downloader.downloadImage(this, dlUrl, res.referer, res.userAgent,
                            res.platformLabel + "_" + res.title + "_" + (i + 1),
                            (done, total, pct) -> onProgress(done, total, (idx * 100 + pct) * 100 / (res.imageUrls.size() * 100)));
                    ok++;
                    final int fok = ok;
                    final int ftotal = res.imageUrls.size();
                    final String flast = lastPath;
                    // Status after each finished image: 2 of 4 done gives 50%.
                    runOnUiThread(() -> setStatus("已下载 " + fok + "/" + ftotal + "：" + flast, true, fok * 100 / ftotal));
                }
                // The loop stops at the first image that throws; earlier images remain saved and
                // only the last saved path is reported here.
                finishDownload("图片全部下载完成，共 " + ok + " 张，保存到：" + lastPath);
            } catch (Exception e) {
                // ok + 1 is the 1-based number of the image that threw.
                failDownload("图片下载到第 " + (ok + 1) + " 张时失败：" + msg(e));
            }
        });
    }

    private void openDownloadChannels() {
        // Passes the last rendered result, which may be null before any parse.
        openDownloadChannelsWith(current);
    }

    /** 打开下载通道页，并传入当前解析结果的 recordId 和 title。 */
    private void openDownloadChannelsWith(VideoParser.Result res) {
        // With a null result the page opens without extras.
        try {
            Intent it = new Intent(this, DownloadChannelActivity.class);
            if (res != null) {
                it.putExtra("recordId", res.recordId);
                it.putExtra("title", res.title);
            }
            startActivity(it);
        } catch (Exception e) {
            toast("无法打开下载通道：" + msg(e));
        }
    }

    /** 应用内预览视频（弹窗播放器）。 */
    private void previewVideo(VideoParser.Result res) {
        try {
            FrameLayout container = new FrameLayout(this);
            container.setBackgroundColor(android.graphics.Color.BLACK);

            VideoView videoView = new VideoView(this);
            // Uses the cloud stream URL when there is one; otherwise the source video is wrapped
            // by the proxy with false as its second argument, where the download paths pass true.
            videoView.setVideoPath(res.hasCloudStream() ? res.streamUrl
                    : CosmosApi.videoParseProxyUrl(res.hasCloudStream() ? res.streamUrl : res.videoUrl, false));
            MediaController mc = new MediaController(this);
            mc.setAnchorView(videoView);
            videoView.setMediaController(mc);
            videoView.setContentDescription("视频播放器：" + res.title);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            lp.gravity = Gravity.CENTER;
            container.addView(videoView, lp);

            // 播放出错时要关闭对话框，先用数组持有引用
            final AlertDialog[] dlgHolder = new AlertDialog[1];
            videoView.setOnErrorListener((mp, what, extra) -> {
                toast("该直链无法在线预览（可能需要特定来源），可直接下载");
                if (dlgHolder[0] != null) dlgHolder[0].dismiss();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                return true;
            });
            // Playback starts only once prepared, and the controls stay visible for 8 s.
            videoView.setOnPreparedListener(mp -> { videoView.start(); mc.show(8000); });

            dlgHolder[0] = new MaterialAlertDialogBuilder(this)
                    .setTitle("预览：" + res.platformLabel)
                    .setView(container)
                    .setPositiveButton("关闭", (d, w) -> videoView.stopPlayback())
                    .setOnDismissListener(d -> videoView.stopPlayback())
                    .create();
            dlgHolder[0].show();
        } catch (Exception e) {
            toast("无法预览：" + msg(e));
        }
    }

    private void onProgress(long done, long total, int pct) {
        // Called from worker threads by the downloaders and converters, so all view changes are
        // posted.
        runOnUiThread(() -> {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(pct);
            setStatusText("下载中 " + pct + "%");
            if (dlDialog != null) {
                // The size part appears only when the total is known; for example, 1572864 of
                // 5242880 bytes gives "（1.5 MB / 5.0 MB）".
                String size = total > 0
                        ? "（" + fmtSize(done) + " / " + fmtSize(total) + "）"
                        : "";
                dlDialog.progress(pct, "正在下载 " + pct + "% " + size);
            }
        });
    }

    /** 字节数转可读文案（B/KB/MB），用于弹层进度描述。 */
    private static String fmtSize(long b) {
        // Examples: 0 gives "0 B", 512 gives "512 B", 1536 gives "1.5 KB", 5242880 gives "5.0 MB";
        // Locale.US fixes the decimal point.
        if (b <= 0) return "0 B";
        if (b < 1024) return b + " B";
        if (b < 1024 * 1024) return String.format(Locale.US, "%.1f KB", b / 1024.0);
        return String.format(Locale.US, "%.1f MB", b / (1024.0 * 1024));
    }

    /** 把一条下载诊断信息推到主线程的进度弹层。 */
    private void dlDiag(String msg) {
        // Callable from any thread; the message is dropped when no dialog is open.
        runOnUiThread(() -> { if (dlDialog != null) dlDialog.diag(msg); });
    }

    // ===== 下载状态：状态文字 + 进度弹层 =====
    private void beginDownload(String initialMsg) {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
            parseBtn.setEnabled(false);
            setStatusText(initialMsg);
            // 记录当前下载的内容标签（供弹层标题与成功播报），并打开弹层
            String w = initialMsg.replace("正在下载", "").replace("…", "").trim();
            dlWhat = w.isEmpty() ? "文件" : w;
            if (dlDialog != null) {
                // 旧弹层立即关闭
                dlDialog.dismissNow();
                dlDialog = null;
            }
            dlDialog = new DownloadProgressDialog(this);
            dlDialog.show("正在下载：" + dlWhat);
            // 用户取消时记录日志
            dlDialog.setCancelCallback(() -> {
                try { CrashHandler.log("ACTION", "VideoParse", "用户取消下载"); }
                catch (Throwable ignored) {}
            });
        });
    }

    private void finishDownload(String msg) {
        runOnUiThread(() -> {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(100);
            // The bar stays at 100% for 800 ms before it hides.
            progressBar.postDelayed(() -> progressBar.setVisibility(View.GONE), 800);
            parseBtn.setEnabled(true);
            // 成功播报带上保存路径
            String kind = dlKindLabel(dlWhat);
            // The path is pulled from the same message the caller built, so the announced notice
            // uses the real saved location.
            String path = dlExtractPath(msg);
            String notice = DownloadNotice.build(kind, path);
            setStatusText(notice);
            if (dlDialog != null) dlDialog.done(notice);
            DownloadNotice.announce(this, notice);
        });
    }

    /** 按本次下载内容标签选播报用词（图片→“该图集”、音频→“该音频”、视频→“该视频”、其余→“该文件”）。 */
    private static String dlKindLabel(String w) {
        if (w == null) w = "";
        if (w.contains("图片") || w.contains("图集")) return "该图集";
        if (w.contains("音乐") || w.contains("音频") || w.contains("背景")) return "该音频";
        if (w.contains("视频")) return "该视频";
        return "该文件";
    }

    /** 从成功消息里抽出“保存到：”后的路径部分。 */
    private static String dlExtractPath(String msg) {
        if (msg == null) return "";
        // Example: "视频已保存到：/a/b.mp4（已回退默认下载通道）" gives "/a/b.mp4". The offsets 4 and 3 are the
        // lengths of the two markers; a message with neither marker is only cut at its first
        // bracket.
        int i = msg.indexOf("保存到：");
        if (i >= 0) msg = msg.substring(i + 4);
        else {
            int j = msg.indexOf("保存至");
            if (j >= 0) msg = msg.substring(j + 3);
        }
        int k = msg.indexOf("（");
        if (k >= 0) msg = msg.substring(0, k);
        int l = msg.indexOf("(");
        if (l >= 0) msg = msg.substring(0, l);
        return msg.trim();
    }

    private void failDownload(String msg) {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            parseBtn.setEnabled(true);
            setStatusText(msg);
            // Announced and toasted as well as shown, so a failure is reported even when the
            // dialog is closed.
            statusText.announceForAccessibility(msg);
            toast(msg);
            if (dlDialog != null) dlDialog.fail(msg);
        });
    }

    /** 写入公共目录需要运行时权限（Android 10 以下）。 */
    private void ensureStorageThen(Runnable action) {
        // API 29 and later skip the runtime check and run the action at once.
        if (Build.VERSION.SDK_INT >= 29) {
            action.run();
            return;
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            action.run();
        } else {
            pendingDownload = action;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_STORAGE) {
            // A denial, or an empty result array from a cancelled request, only updates the
            // status; the pending action is dropped in both cases.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingDownload != null) pendingDownload.run();
            } else {
                setStatus("没有存储权限，无法下载，请在系统设置里授权", false, 0);
            }
            pendingDownload = null;
        }
    }

    /** 自建解析服务器地址 + 服务端类型选择。 */
    private void showServerDialog() {
        EditText ed = new EditText(this);
        ed.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        ed.setText(prefs.getString(KEY_SERVER, ""));
        ed.setHint("例如 http://你的服务器IP:8080/");
        ed.setContentDescription("自建解析服务器地址");

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20), dp(12), dp(20), 0);
        panel.addView(ed);

        // 服务端类型选择
        String[] typeNames = {"parse-video (Go/MIT，多平台)", "DouyinTikTok API (Apache-2.0)"};
        String[] typeValues = {"parsevideo", "dytiktok"};
        String currentType = prefs.getString(KEY_SERVER_TYPE, "parsevideo");
        // One-slot array so the choice listener can change it; a stored type matching neither
        // value leaves index 0 selected.
        final int[] selectedIndex = {0};
        for (int i = 0; i < typeValues.length; i++) {
            if (typeValues[i].equals(currentType)) {
                selectedIndex[0] = i;
            }
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle("解析服务器设置")
                .setMessage("填写你自己部署的开源解析服务根地址，抖音/快手/小红书会优先走它。"
                        + "留空则只用公共解析。\n"
                        + "可选开源项目：wujunwei928/parse-video（MIT）、"
                        + "Evil0ctal/Douyin_TikTok_Download_API（Apache-2.0），均免费、无需密钥。")
                .setSingleChoiceItems(typeNames, selectedIndex[0], (d, i) -> selectedIndex[0] = i)
                .setView(panel)
                .setPositiveButton("保存", (d, w) -> {
                    String v = ed.getText().toString().trim();
                    prefs.edit().putString(KEY_SERVER, v).apply();
                    // The address and the type are saved through two separate apply calls.
                    prefs.edit().putString(KEY_SERVER_TYPE, typeValues[selectedIndex[0]]).apply();
                    toast(v.isEmpty() ? "已清空，使用公共解析"
                            : "已保存服务器地址（" + typeNames[selectedIndex[0]] + "）");
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 接收系统分享（Share To）过来的文本。 */
    private void handleShareIntent(Intent intent) {
        if (intent == null) return;
        // Only plain-text ACTION_SEND intents are used; the text is not trimmed here, but doParse
        // trims it.
        if (Intent.ACTION_SEND.equals(intent.getAction())
                && "text/plain".equals(intent.getType())) {
            String shared = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (shared != null && !shared.isEmpty()) {
                inputEdit.setText(shared);
                inputEdit.post(this::doParse);
            }
        }
    }

    /** 启动网页嗅探，把当前输入框里提取出的链接交给嗅探页。 */
    private void openSniffer() {
        try {
            Intent it = new Intent(this, WebSnifferActivity.class);
            // The extracted link is passed only if it starts with "http"; otherwise the sniffer
            // opens without a URL.
            String url = VideoParser.extractUrl(inputEdit.getText().toString().trim());
            if (url != null && url.startsWith("http")) {
                it.putExtra("url", url);
            }
            startActivity(it);
        } catch (Exception e) {
            toast("无法打开网页嗅探：" + msg(e));
        }
    }

    private void pasteFromClipboard() {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null && cm.hasPrimaryClip()) {
                // Only the first clip item is read, and no parse starts automatically, unlike
                // shared or passed-in text.
                ClipData.Item it = cm.getPrimaryClip().getItemAt(0);
                if (it != null && it.getText() != null) {
                    inputEdit.setText(it.getText().toString());
                    setStatus("已粘贴，点击开始解析", false, 0);
                    return;
                }
            }
            toast("剪贴板里没有文字");
        } catch (Exception e) {
            toast("读取剪贴板失败");
        }
    }

    private void copyText(String text, String tag) {
        if (text == null || text.isEmpty()) {
            toast("没有可复制的链接");
            return;
        }
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText(tag, text));
            // Failures inside ClipboardWatcher are ignored, so the copy is still reported as done.
            try { ClipboardWatcher.markSelfCopyFromClipboard(this); } catch (Exception ignored) {}
            String msg = tag + "已复制到剪贴板";
            toast(msg);
            statusText.announceForAccessibility(msg);
        } catch (Exception e) {
            toast("复制失败：" + msg(e));
        }
    }

    private void shareText(String text) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, text);
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(share, "分享直链到"));
        } catch (Exception e) {
            toast("调起分享失败：" + msg(e));
        }
    }

    private String buildCandidateLinks(VideoParser.Result res) {
        StringBuilder sb = new StringBuilder();
        // A null list gives the video URL alone, or an empty string; an empty list also falls back
        // to the video URL.
        if (res.videoCandidates == null) return res.videoUrl == null ? "" : res.videoUrl;
        for (int i = 0; i < res.videoCandidates.size(); i++) {
            if (i > 0) sb.append("\n");
            // Example: two candidates give "1. url1\n2. url2".
            sb.append(i + 1).append(". ").append(res.videoCandidates.get(i));
        }
        if (sb.length() == 0 && res.videoUrl != null) sb.append(res.videoUrl);
        return sb.toString();
    }

    /**
     * 展示云端原始返回数据。
     * @param raw true=展示各接口的原始响应（rawProvidersJson），false=只展示融合后的全部字段（allFieldsJson）
     */
    private void showRawData(VideoParser.Result res, boolean raw) {
        StringBuilder sb = new StringBuilder();
        // The raw section appears only in raw mode; the merged-field section is added in both
        // modes whenever it is present.
        if (raw && !res.rawProvidersJson.isEmpty()) {
            sb.append("===== 本次请求到的全部接口及原始返回 =====\n\n");
            try {
                // Each entry is expected to be an object with name, ok, skipped, ms, reason, error
                // and raw; entries that are not objects are skipped.
                JSONArray arr = new JSONArray(res.rawProvidersJson);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject p = arr.optJSONObject(i);
                    if (p == null) continue;
                    sb.append("【").append(i + 1).append("】").append(p.optString("name"));
                    if (p.optBoolean("ok")) sb.append("  ✔ 成功");
                    else if (p.optBoolean("skipped")) sb.append("  ⊘ 跳过");
                    else sb.append("  ✘ 失败");
                    sb.append("  ").append(p.optLong("ms")).append("ms\n");
                    if (!p.optString("reason").isEmpty()) sb.append("  原因：").append(p.optString("reason")).append("\n");
                    if (!p.optString("error").isEmpty()) sb.append("  错误：").append(p.optString("error")).append("\n");
                    String rawBody = p.optString("raw");
                    if (!rawBody.isEmpty()) sb.append("  原始返回：\n").append(rawBody).append("\n");
                    sb.append("\n");
                }
            } catch (Exception e) {
                // 原始数据本身不是合法 JSON 数组时，直接原样展示
                sb.append(res.rawProvidersJson).append("\n");
            }
        }
        if (!res.allFieldsJson.isEmpty()) {
            sb.append("===== 融合后的全部字段（封面/标题/作者/背景音乐/图集/所有直链）=====\n");
            sb.append(formatJsonPretty(res.allFieldsJson));
        }
        if (sb.length() == 0) sb.append("本次解析没有云端原始返回数据（可能走了纯本地通道，请重新解析一次）");
        String content = sb.toString();

        TextView tv = new TextView(this);
        tv.setText(content);
        tv.setTextSize(11);
        tv.setTextColor(textPriColor());
        // Selectable so parts can be copied by hand, in addition to the copy-all button.
        tv.setTextIsSelectable(true);
        tv.setPadding(dp(16), dp(12), dp(16), dp(12));
        ScrollView sv = new ScrollView(this);
        sv.addView(tv);
        new MaterialAlertDialogBuilder(this)
                .setTitle(raw ? "全部接口原始返回数据" : "融合后的全部字段")
                .setView(sv)
                .setPositiveButton("复制全部", (di, which) -> copyText(content, "接口原始数据"))
                .setNeutralButton("分享", (di, which) -> shareText(content))
                .setNegativeButton("关闭", null)
                .show();
    }

    /** 简易 JSON 美化：按缩进换行，便于阅读（非严格校验，容错处理）。 */
    private static String formatJsonPretty(String json) {
        // Example: {"a":[1,2]} becomes "{", then "  \"a\": [", then "    1," and "    2" on their
        // own lines, then "  ]" and "}".
        StringBuilder out = new StringBuilder();
        int indent = 0;
        boolean inStr = false;
        boolean esc = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            // Inside a string every char is copied verbatim; escapes are tracked so an escaped
            // quote does not end the string.
            if (inStr) {
                out.append(c);
                if (esc) { esc = false; }
                else if (c == '\\') esc = true;
                else if (c == '"') inStr = false;
                continue;
            }
            switch (c) {
                case '"': out.append(c); inStr = true; break;
                case '{': case '[':
                    out.append(c); indent++;
                    out.append('\n'); out.append(spaces(indent)); break;
                case '}': case ']':
                    indent--;
                    out.append('\n'); out.append(spaces(indent)); out.append(c); break;
                case ',':
                    out.append(c); out.append('\n'); out.append(spaces(indent)); break;
                case ':':
                    out.append(": "); break;
                // Whitespace outside strings is copied as-is, so input that is already indented
                // gets extra spacing.
                default:
                    out.append(c); break;
            }
        }
        return out.toString();
    }
    /**
     * Two spaces per indent level; zero or a negative count yields no indent.
     */
    private static String spaces(int n) { StringBuilder b = new StringBuilder(); for (int i = 0; i < n; i++) b.append("  "); return b.toString(); }

    private String buildImageLinks(VideoParser.Result res) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < res.imageUrls.size(); i++) {
            if (i > 0) sb.append("\n");
            sb.append(i + 1).append(". ").append(res.imageUrls.get(i));
        }
        return sb.toString();
    }

    // ===== 状态文本：单一入口，始终可见可朗读 =====
    /**
     * 设置状态文字：空文本时不可聚焦、不被 TalkBack 朗读；有内容时可聚焦并朗读。
     */
    private void setStatusText(String s) {
        if (statusText == null) return;
        String text = s == null ? "" : s;
        statusText.setText(text);
        // Whitespace-only text counts as empty.
        boolean has = !text.trim().isEmpty();
        statusText.setFocusable(has);
        statusText.setImportantForAccessibility(has
                ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        statusText.setContentDescription(has ? text : "");
    }

    /**
     * Used for parse state: busy shows an indeterminate bar and disables parsing, and not busy
     * hides the bar.
     */
    private void setBusy(boolean busy, String msg) {
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        progressBar.setIndeterminate(busy);
        parseBtn.setEnabled(!busy);
        setStatusText(msg);
    }

    /**
     * Unlike setBusy, this never hides the bar or touches the button; with showProgress false the
     * bar is left as it was.
     */
    private void setStatus(String msg, boolean showProgress, int pct) {
        setStatusText(msg);
        if (showProgress) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(false);
            progressBar.setProgress(pct);
        }
    }

    // ===== UI helpers =====
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(14), dp(14), dp(14), dp(14));
        setViewBg(c, GlassPanel.panel(this, GlassPanel.RADIUS_CARD));
        applyCardShadow(c);
        return c;
    }

    private LinearLayout row() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.HORIZONTAL);
        return l;
    }

    private TextView label(String text, int color, float sizeSp, boolean bold) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(sizeSp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        // 空文本不可聚焦，也不参与无障碍朗读
        boolean empty = text == null || text.trim().isEmpty();
        // Empty labels, like the initial status line, stay out of focus order so navigation does
        // not stop on blank text.
        t.setFocusable(!empty);
        if (empty) t.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return t;
    }

    private TextView body(String text) {
        TextView t = label(text, textPriColor(), 13, false);
        t.setLineSpacing(dp(2), 1.2f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(6);
        t.setLayoutParams(lp);
        return t;
    }

    private TextView bigButton(String label, int bgColor) {
        TextView b = new TextView(this);
        b.setText(label);
        b.setTextSize(15);
        b.setTextColor(whiteColor());
        b.setGravity(Gravity.CENTER);
        b.setClickable(true);
        b.setFocusable(true);
        b.setMinimumHeight(dp(48));
        b.setContentDescription(label);
        setViewBg(b, GlassPanel.accentButton(this, GlassPanel.RADIUS_BUTTON));
        return b;
    }

    private TextView smallButton(String label, int bgColor, View.OnClickListener l) {
        TextView b = new TextView(this);
        b.setText(label);
        b.setTextSize(13);
        b.setTextColor(whiteColor());
        b.setGravity(Gravity.CENTER);
        b.setClickable(true);
        b.setFocusable(true);
        b.setMinimumHeight(dp(44));
        b.setContentDescription(label);
        setViewBg(b, GlassPanel.pillButton(this, GlassPanel.RADIUS_PILL));
        b.setOnClickListener(l);
        return b;
    }

    private LinearLayout.LayoutParams weightLp() {
        // Zero width with weight 1 gives every child in a row an equal share, with 4 dp on each
        // side.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.setMargins(dp(4), 0, dp(4), 0);
        return lp;
    }

    private LinearLayout.LayoutParams topMargin(int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = top;
        return lp;
    }

    private static String safe(String s) { return s == null ? "" : s; }
    /**
     * Falls back to the simple class name, for example "SocketTimeoutException", when there is no
     * message.
     */
    private static String msg(Exception e) {
        String m = e.getMessage();
        return m == null || m.isEmpty() ? e.getClass().getSimpleName() : m;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the running task and drops any queued ones.
        io.shutdownNow();
    }
}
