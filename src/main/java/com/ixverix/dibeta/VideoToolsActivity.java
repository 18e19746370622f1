package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Surface;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoToolsActivity extends Activity {

    private static final String TAG = "VideoTools";

    /**
     * Shorthand for layout params; addCard and makeResultBtn use MATCH for width and WRAP for
     * height so cards and buttons span the column.
     */
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;

    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;

    // 请求码:选单个视频
    private static final int REQ_PICK_VIDEO_1 = 9101;
    /**
     * Request codes must stay distinct because onActivityResult compares reqCode against each one
     * in turn; REQ_PICK_VIDEO_1, declared just above, is launched by two different home cards and
     * both lead to the same askVideoAction dialog.
     */
    private static final int REQ_PICK_VIDEO_N = 9102;       // 多选视频拼接

    /**
     * Starts a two-step flow: the audio result only stores pendingAudioUri and then asks where the
     * cover comes from, so the job may not start until a second picker returns.
     */
    private static final int REQ_PICK_AUDIO = 9103;      // 选音频生成视频

    /**
     * Only launched from the cover dialog inside the REQ_PICK_AUDIO branch; its result reuses the
     * pendingAudioUri stored on the earlier round trip.
     */
    private static final int REQ_PICK_IMAGE = 9104;   // 音频封面图
    private static final int REQ_PICK_VIDEO_MUTE = 9105;   // 选视频去原声保留画面
    /**
     * Video and audio boost use separate codes only so onActivityResult can pass the right isVideo
     * flag to runBoostVolume; everything after that is shared.
     */
    private static final int REQ_PICK_VIDEO_BOOST = 9106;   // 选视频增大音量
    private static final int REQ_PICK_AUDIO_BOOST = 9107;   // 选音频增大音量
    private static final int REQ_PICK_VIDEO_NOVIDEO = 9108; // 选视频去画面只留音频
    /**
     * One code serves both video and audio silence jobs: askSilenceSource only changes the MIME
     * filter, and the result always goes to askSilenceAction.
     */
    private static final int REQ_PICK_MEDIA_SILENCE = 9109; // 选视频/音频做静音加/删

    // ===== 状态 =====
    private final Handler handler = new Handler(Looper.getMainLooper());
    // 多视频合并：待合并的 URI 列表
    private final List<Uri> concatUris = new ArrayList<>();
    /**
     * Kept in a field because it must survive the cover dialog and a possible image-picker round
     * trip; runAudioToVideo reads it on the worker thread and refuses to start when it is null.
     */
    private Uri pendingAudioUri;    // 音频→视频 的源音频

    /**
     * Null means no picked image; the FFmpeg path then passes a null cover path and loadCover
     * draws its built-in default. It is cleared explicitly when the default is chosen, because a
     * value left from an earlier run would otherwise be reused.
     */
    private Uri pendingCoverUri;    // 音频→视频 的封面图
    /**
     * Out-parameter for the fallback extractor: runVideoToAudioAs sets it to null,
     * extractAudioTrack sets it when it writes a WAV instead of the requested file, and the same
     * worker thread reads it right after, so no cross-thread visibility is needed.
     */
    private File renamedOut;    // 抽音轨时实际输出的 WAV 文件
    /**
     * The progress views below are recreated by every showProgress call and are touched only
     * inside handler posts, so they always point at the newest dialog.
     */
    private ProgressBar progressBar;
    private TextView progressPct; // 百分比
    private TextView progressMsg; // 阶段文案
    /**
     * Checked with isShowing in reportProgress so late progress posts from a finished or cancelled
     * worker do nothing.
     */
    private AlertDialog progressDialog;
    /**
     * Volatile because the cancel button writes it on the main thread while worker loops and the
     * MediaEngine cancel suppliers read it on other threads; showProgress resets it to false at
     * the start of each task.
     */
    private volatile boolean taskCancelled = false;
    /**
     * Index into the ratio list of askTranscodeOptions, stored before the fill dialog appears;
     * fillMode is stored the same way just before runTranscode is called.
     */
    private int ratioMode = 0;     // 目标分辨率比例
    // 转码弹窗选项
    private int fillMode = 0;      // 画面填充

    /**
     * Holds the last announced tens bucket (pct / 10), not a percent; -1 makes sure the first
     * report of each task is announced.
     */
    private int lastAnnouncedPct = -1;

    /**
     * Progress callback for the fallback MediaCodec paths, which report only a percent; the engine
     * calls instead take a (pct, stage) lambda.
     */
    private interface ProgressCb {
        void progress(int pct);
    }

    /**
     * Builds the UI first so a dialog raised from the intent has a window to attach to.
     */
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        buildUi();
        try {
            // An "open_boost" boolean extra jumps straight to the boost-source dialog; any failure
            // reading the intent is swallowed so the screen still opens normally.
            if (getIntent() != null && getIntent().getBooleanExtra("open_boost", false)) {
                // Posted with a 200 ms delay rather than called directly, so the dialog is shown
                // after onCreate has returned and the content view is in place.
                handler.postDelayed(() -> askBoostSource(), 200);
            }
        } catch (Throwable ignored) {
        }
    }

    // ============ 主界面 ============
    private void buildUi() {
        // Builds a vertical dark column with a back bar, a title, a hidden subtitle and eight tool
        // cards; each card's Runnable either opens a picker or shows a choice dialog, and all
        // results come back through onActivityResult.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // dp(16) gives the side and bottom padding; the top uses 20 dp.
        int p = dp(16);
        root.setPadding(p, dp(20), p, dp(16));
        root.setBackgroundColor(0xFF0F1115);
        BackBar.add(this, root);

        TextView title = new TextView(this);
        title.setText("");
        title.setTextSize(20);
        title.setTextColor(0xFFFFFFFF);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        title.setContentDescription("");
        root.addView(title);
        TextView sub = new TextView(this);
        // The subtitle view is added but stays GONE, so it takes no space in the layout.
        sub.setVisibility(android.view.View.GONE);
        root.addView(sub);

        // Cards are shown in this order; the first and fourth both open the single-video picker
        // with REQ_PICK_VIDEO_1, so they share the same follow-up dialog.
        addCard(root, "",
                "抽音轨导出 MP3/M4A/WAV/FLAC/AAC/OGG/OPUS，产物可继续再转其他格式",
                () -> pickOneVideo(REQ_PICK_VIDEO_1));
        addCard(root, "",
                "", () -> startAudioToVideo());
        addCard(root, "",
                "按选择顺序拼接，最多 10 段；不同参数自动重编码统一，几秒短视频也支持",
                () -> pickVideosForConcat());
        addCard(root, "",
                "", () -> pickOneVideo(REQ_PICK_VIDEO_1));
        addCard(root, "⑤ 视频去原声",
                "导入一段视频，去除画面里的原声，只保留画面渲染，导出无声 MP4；先视频流无损保留，不兼容时自动重编码",
                () -> pickOneVideo(REQ_PICK_VIDEO_MUTE));
        // Goes through askBoostSource, which first asks whether the file is a video or an audio
        // file, instead of opening a picker directly.
        addCard(root, "",
                "导入视频或音频，把声音按 2/3/4 倍放大，画面原样保留（视频不重编码），解决录制的视频声音太小听不清",
                () -> askBoostSource());
        addCard(root, "⑦ 去画面留原声",
                "", () -> pickOneVideo(REQ_PICK_VIDEO_NOVIDEO));
        // Like the boost card, this asks for the media type first; the picked file then goes to
        // askSilenceAction.
        addCard(root, "",
                "给视频或音频开头/结尾添加一段静音，或自动剪掉连续静音段（录音前后的大段空白）",
                () -> askSilenceSource());
        setContentView(root);
        // Called after setContentView so the root is attached; any Throwable is ignored so layout
        // still shows if the call fails.
        try {
            A11y.avoidStatusBar(this, root);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Creates one rounded, translucent card with a bold title and a smaller description, then
     * appends it to parent with 8 dp vertical margins.
     */
    private void addCard(LinearLayout parent, String title, String desc, Runnable onClick) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x1AFFFFFF);
        bg.setCornerRadius(dp(16));
        card.setBackground(bg);
        // 56 dp minimum height keeps each card a comfortable touch target even when the
        // description is short.
        card.setMinimumHeight(dp(56));
        card.setClickable(true);
        card.setFocusable(true);
        // The content description joins title and description so a screen reader reads both as one
        // item.
        card.setContentDescription(title + "" + desc);
        // Every tap gives a short vibration before the action runs, so feedback happens even if
        // the action only opens a picker.
        card.setOnClickListener(v -> {
            vibrate();
            onClick.run();
        });
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextSize(16);
        t.setTextColor(0xFFFFFFFF);
        t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        card.addView(t);
        TextView d = new TextView(this);
        d.setText(desc);
        d.setTextSize(12);
        d.setTextColor(0xFFB0BEC5);
        d.setPadding(0, dp(4), 0, 0);
        card.addView(d);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lp.setMargins(0, dp(8), 0, dp(8));
        card.setLayoutParams(lp);
        parent.addView(card);
    }

    // ============ 触发工具 ============
    private void pickOneVideo(int reqCode) {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns a content Uri that can be opened as
        // a stream; the caller's request code decides which onActivityResult branch handles it.
        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        it.addCategory(Intent.CATEGORY_OPENABLE);
        it.setType("video/*");
        startActivityForResult(it, reqCode);
    }

    /**
     * Same picker as pickOneVideo but with EXTRA_ALLOW_MULTIPLE; depending on the picker, the
     * selection comes back as ClipData or as a single data Uri, and onActivityResult handles both.
     */
    private void pickVideosForConcat() {
        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        it.addCategory(Intent.CATEGORY_OPENABLE);
        it.setType("video/*");
        it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(it, REQ_PICK_VIDEO_N);
    }

    /**
     * Audio-only picker whose result starts the audio-to-video flow under REQ_PICK_AUDIO.
     */
    private void startAudioToVideo() {
        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        it.addCategory(Intent.CATEGORY_OPENABLE);
        it.setType("audio/*");
        startActivityForResult(it, REQ_PICK_AUDIO);
    }

    /**
     * Converts dp to pixels by truncating; for example, at density 2.75 dp(16) is 44 px.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    /**
     * A cancelled picker or missing data returns silently; any exception during dispatch is shown
     * as a toast with its message.
     */
    @Override
    protected void onActivityResult(int reqCode, int result, Intent data) {
        super.onActivityResult(reqCode, result, data);
        if (result != RESULT_OK || data == null) return;
        try {
            if (reqCode == REQ_PICK_VIDEO_1) {
                Uri uri = data.getData();
                if (uri != null) askVideoAction(uri);
            } else if (reqCode == REQ_PICK_VIDEO_N) {
                // Cleared on every result so a previous selection never leaks into the new concat
                // job.
                concatUris.clear();
                if (data.getClipData() != null) {
                    // Keeps at most 10 items in picker order; for example, if 13 clips are picked,
                    // only the first 10 are joined.
                    for (int i = 0; i < data.getClipData().getItemCount() && concatUris.size() < 10; i++)
                        concatUris.add(data.getClipData().getItemAt(i).getUri());
                } else if (data.getData() != null) concatUris.add(data.getData());
                // Neither ClipData nor a single Uri came back, so the confirm dialog is skipped.
                if (concatUris.isEmpty()) {
                    toast("");
                    return;
                }
                confirmConcat();
            } else if (reqCode == REQ_PICK_AUDIO) {
                // May be null if the picker returned no data; runAudioToVideo checks for that and
                // stops with a toast.
                pendingAudioUri = data.getData();
                // Item 0 uses the built-in cover and starts at once; item 1 opens the image
                // picker, and the job starts only when REQ_PICK_IMAGE returns.
                new AlertDialog.Builder(this).setTitle("").setItems(new String[]{"用默认月亮图", "从相册选一张"},
                        (dlg, w) -> {
                            if (w == 0) {
                                pendingCoverUri = null;
                                runAudioToVideo();
                            } else {
                                Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                it.addCategory(Intent.CATEGORY_OPENABLE);
                                it.setType("image/*");
                                startActivityForResult(it, REQ_PICK_IMAGE);
                            }
                        }).setNegativeButton("", null).show();
            } else if (reqCode == REQ_PICK_IMAGE) {
                // A null data Uri is allowed here; both the engine path and loadCover then fall
                // back to no cover or the default image.
                pendingCoverUri = data.getData();
                runAudioToVideo();
            } else if (reqCode == REQ_PICK_VIDEO_MUTE) {
                Uri uri = data.getData();
                if (uri != null) runRemoveAudio(uri);
            } else if (reqCode == REQ_PICK_VIDEO_BOOST) {
                Uri uri = data.getData();
                if (uri != null) runBoostVolume(uri, true);
            } else if (reqCode == REQ_PICK_AUDIO_BOOST) {
                Uri uri = data.getData();
                if (uri != null) runBoostVolume(uri, false);
            } else if (reqCode == REQ_PICK_VIDEO_NOVIDEO) {
                Uri uri = data.getData();
                if (uri != null) runRemoveVideoKeepAudio(uri);
            } else if (reqCode == REQ_PICK_MEDIA_SILENCE) {
                Uri uri = data.getData();
                if (uri != null) askSilenceAction(uri);
            }
        } catch (Exception e) {
            // Only the exception message is shown; the flow simply ends, and no progress dialog
            // has been opened yet at this point.
            toast("" + e.getMessage());
        }
    }

    // ============ 视频原声：去除 / 增大 ============
    private void runRemoveAudio(Uri uri) {
        // Checked on the main thread before any dialog, so an unsupported device only sees a toast
        // and no worker thread starts.
        if (!VideoEditEngine.available()) {
            toast("当前设备暂不支持去原声：FFmpeg 引擎不可用");
            return;
        }
        showProgress("正在去除原声，保留画面…", 100);
        // Worker flow shared by most tools: copy the Uri into the cache, pick the output folder,
        // build a timestamped name, then run the blocking engine call on this thread.
        new Thread(() -> {
            try {
                File in = copyOnWorker(uri, "无法读取视频");
                // copyOnWorker has already dismissed the progress dialog and shown the error, so
                // the thread only needs to end.
                if (in == null) return;
                File outDir = ensureOutDir("");
                // The millisecond timestamp in the name stops repeated runs on the same source
                // from overwriting each other.
                File out = new File(outDir, baseName(in.getName()) + "" + System.currentTimeMillis() + "");
                // The engine calls the lambda from its own thread; reportProgress and
                // setProgressStage both post to the handler themselves, so no extra hop is needed
                // here.
                VideoEditEngine.Result r = VideoEditEngine.removeAudio(in.getAbsolutePath(), out.getAbsolutePath(), (pct, st) -> {
                    reportProgress(pct);
                    setProgressStage(st);
                });
                // The result is handled on the main thread because toasts, the progress dialog and
                // the result dialog must be used there.
                handler.post(() -> {
                    dismissProgress();
                    if (r.ok) {
                        toast("已去除原声：" + out.getName());
                        // A failure in the check-in marker is swallowed so it can never block the
                        // result dialog.
                        try {
                            com.ixverix.dibeta.CheckinEvent.mark(this, "video");
                        } catch (Throwable ignored) {
                        }
                        showResultDialog(Collections.singletonList(out), outDir);
                    } else {
                        toast("去原声失败：" + r.message);
                    }
                });
            } catch (Exception e) {
                // Thrown exceptions also dismiss the dialog; otherwise the non-cancelable progress
                // dialog would stay on screen.
                handler.post(() -> {
                    dismissProgress();
                    toast("" + e.getMessage());
                });
            }
        }, "video-mute").start();
    }

    private void runRemoveVideoKeepAudio(Uri uri) {
        // The engine check runs before the format dialog, so an unsupported device never sees the
        // choice.
        if (!VideoEditEngine.available()) {
            toast("当前设备暂不支持：FFmpeg 引擎不可用");
            return;
        }
        // opts and exts are parallel arrays: the tapped index w picks the label and the output
        // extension.
        String[] opts = {"", "", "", ""};
        String[] exts = {"", "", "", ""};
        new AlertDialog.Builder(this).setTitle("只保留声音，导出成哪种音频？").setItems(opts, (dlg, w) -> {
            // The progress dialog and worker start only after a format is chosen; dismissing the
            // chooser starts nothing.
            showProgress("正在去掉画面、只保留声音…", 100);
            new Thread(() -> {
                try {
                    File in = copyOnWorker(uri, "无法读取视频");
                    if (in == null) return;
                    File outDir = ensureOutDir("去画面留原声");
                    // The extension appended to the name is the one paired with the chosen label
                    // in exts.
                    File out = new File(outDir, baseName(in.getName()) + "" + System.currentTimeMillis() + exts[w]);
                    VideoEditEngine.Result r = VideoEditEngine.removeVideoKeepAudio(in.getAbsolutePath(), out.getAbsolutePath(), (pct, st) -> {
                        reportProgress(pct);
                        setProgressStage(st);
                    });
                    handler.post(() -> {
                        dismissProgress();
                        if (r.ok) {
                            toast("已去掉画面，只保留声音：" + out.getName());
                            try {
                                com.ixverix.dibeta.CheckinEvent.mark(this, "video");
                            } catch (Throwable ignored) {
                            }
                            showResultDialog(Collections.singletonList(out), outDir);
                        } else {
                            toast("" + r.message);
                        }
                    });
                } catch (Exception e) {
                    handler.post(() -> {
                        dismissProgress();
                        toast("" + e.getMessage());
                    });
                }
            }, "video-novideo").start();
        }).setNegativeButton("", null).show();
    }

    // ============ 静音：加静音 / 消除静音 ============
    private void askSilenceSource() {
        // Item 0 filters the picker to video and any other item to audio; both use
        // REQ_PICK_MEDIA_SILENCE, so the next step is the same either way.
        new AlertDialog.Builder(this).setTitle("要给哪种文件处理静音？").setItems(new String[]{"", ""}, (dlg, w) -> {
            Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            it.addCategory(Intent.CATEGORY_OPENABLE);
            it.setType(w == 0 ? "video/*" : "audio/*");
            startActivityForResult(it, REQ_PICK_MEDIA_SILENCE);
        }).setNegativeButton("", null).show();
    }

    private void askSilenceAction(Uri uri) {
        // Items 0 and 1 are passed on as the add-silence mode (start or end); item 2 switches to
        // the trim flow with its own threshold dialog.
        new AlertDialog.Builder(this).setTitle("要怎么处理静音？").setItems(new String[]{"在开头加一段静音", "在结尾加一段静音", ""}, (dlg, w) -> {
            if (w == 2) askSilenceThreshold(uri);
            else askSilenceSeconds(uri, w);
        }).setNegativeButton("", null).show();
    }

    private void askSilenceSeconds(Uri uri, int mode) {
        // o and secs are parallel: tapping index 3, for example, adds 5 seconds. The -35 and 0.5
        // arguments reach doSilence, which forwards threshold and minimum length only to
        // removeSilence.
        String[] o = {"", "", "", "", ""};
        int[] secs = {1, 2, 3, 5, 10};
        new AlertDialog.Builder(this)
                .setTitle(mode == 0 ? "开头加多长的静音？" : "结尾加多长的静音？")
                .setItems(o, (dlg, w) -> doSilence(uri, mode, secs[w], -35, 0.5))
                .setNegativeButton("", null).show();
    }

    private void askSilenceThreshold(Uri uri) {
        String[] o = {"", "", ""};
        // Three parallel choices pair a dB threshold with a minimum silent length: index 0 gives
        // -35 dB and 0.5 s, index 1 gives -30 dB and 0.4 s, index 2 gives -40 dB and 0.8 s.
        int[] thr = {-35, -30, -40};
        new AlertDialog.Builder(this)
                .setTitle("消除静音的力度？")
                .setItems(o, (dlg, w) -> doSilence(uri, 2, 0, thr[w],
                        new double[]{0.5, 0.4, 0.8}[w]))
                .setNegativeButton("", null).show();
    }

    /**
     * Mode 2 trims silence using thrDb and minSec; modes 0 and 1 add secs of silence at the start
     * or end. The engine check is repeated here because this is the first point where work starts.
     */
    private void doSilence(Uri uri, int mode, int secs, int thrDb, double minSec) {
        if (!VideoEditEngine.available()) {
            toast("当前设备暂不支持：FFmpeg 引擎不可用");
            return;
        }
        showProgress(mode == 2 ? "正在消除静音段…" : "正在添加静音…", 100);
        new Thread(() -> {
            try {
                File in = copyOnWorker(uri, "无法读取文件");
                if (in == null) return;
                File outDir = ensureOutDir("");
                // The mode decides which name fragment goes between the base name and the
                // timestamp, so add and trim results are told apart.
                File out = new File(outDir, baseName(in.getName()) + (mode == 2 ? "" : "") + System.currentTimeMillis() + "");
                VideoEditEngine.Result r;
                // Only one engine call runs per job; both get the same progress and stage lambda.
                if (mode == 2)
                    r = VideoEditEngine.removeSilence(in.getAbsolutePath(), out.getAbsolutePath(), thrDb, minSec, (pct, st) -> {
                        reportProgress(pct);
                        setProgressStage(st);
                    });
                else
                    r = VideoEditEngine.addSilence(in.getAbsolutePath(), out.getAbsolutePath(), mode, secs, (pct, st) -> {
                        reportProgress(pct);
                        setProgressStage(st);
                    });
                handler.post(() -> {
                    dismissProgress();
                    if (r.ok) {
                        toast("" + out.getName());
                        try {
                            com.ixverix.dibeta.CheckinEvent.mark(this, "video");
                        } catch (Throwable ignored) {
                        }
                        showResultDialog(Collections.singletonList(out), outDir);
                    } else toast("" + r.message);
                });
            } catch (Exception e) {
                handler.post(() -> {
                    dismissProgress();
                    toast("" + e.getMessage());
                });
            }
        }, "media-silence").start();
    }

    // ============ 音频音量大小调整 ============
    private void askBoostSource() {
        // A video goes through pickOneVideo with the video boost code; an audio file needs its own
        // picker because pickOneVideo always filters to video.
        new AlertDialog.Builder(this).setTitle("要给哪种文件增大音量？").setItems(new String[]{"视频（画面不变，只放大声音）", "音频（放大声音）"}, (dlg, w) -> {
            if (w == 0) pickOneVideo(REQ_PICK_VIDEO_BOOST);
            else {
                Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                it.addCategory(Intent.CATEGORY_OPENABLE);
                it.setType("audio/*");
                startActivityForResult(it, REQ_PICK_AUDIO_BOOST);
            }
        }).setNegativeButton("", null).show();
    }

    private void runBoostVolume(Uri uri, boolean isVideo) {
        // The engine check comes before the factor dialog, so doBoost itself does not check it
        // again.
        if (!VideoEditEngine.available()) {
            toast("当前设备暂不支持增大音量：FFmpeg 引擎不可用");
            return;
        }
        String[] o = {"", "", "", ""};
        // f is parallel to o; the tapped index gives the gain factor, for example index 3 gives
        // 1.5.
        double[] f = {2.0, 3.0, 4.0, 1.5};
        new AlertDialog.Builder(this).setTitle("把声音放大多少？").setItems(o, (dlg, w) -> doBoost(uri, isVideo, f[w])).setNegativeButton("", null).show();
    }

    /**
     * Runs either the video boost, which the card text describes as leaving the picture as is, or
     * the audio-only boost, writing into a folder named for the media type.
     */
    private void doBoost(Uri uri, boolean isVideo, double factor) {
        showProgress("正在增大音量…", 100);
        new Thread(() -> {
            try {
                File in = copyOnWorker(uri, "无法读取文件");
                if (in == null) return;
                File outDir = ensureOutDir(isVideo ? "视频增大音量" : "音频增大音量");
                File out;
                VideoEditEngine.Result r;
                String base = baseName(in.getName());
                // Video and audio take different engine calls and naming, so out and r are
                // assigned inside the branches.
                if (isVideo) {
                    out = new File(outDir, base + "" + System.currentTimeMillis() + "");
                    r = VideoEditEngine.boostVideoAudio(in.getAbsolutePath(), out.getAbsolutePath(), factor, (pct, st) -> {
                        reportProgress(pct);
                        setProgressStage(st);
                    });
                } else {
                    String ext = "";
                    String bl = in.getName().toLowerCase();
                    if (bl.endsWith("") || bl.endsWith("")) ext = "";
                    else if (bl.endsWith(".wav")) ext = "wav";
                    else if (bl.endsWith(".flac")) ext = "flac";
                    else if (bl.endsWith(".ogg")) ext = "ogg";
                    else if (bl.endsWith(".opus")) ext = "opus";
                    out = new File(outDir, base + "" + System.currentTimeMillis() + "." + ext);
                    r = VideoEditEngine.boostAudio(in.getAbsolutePath(), out.getAbsolutePath(), factor, (pct, st) -> {
                        reportProgress(pct);
                        setProgressStage(st);
                    });
                }
                // out and r are assigned in branches and so are not effectively final; these
                // copies let the main-thread lambda capture them.
                final VideoEditEngine.Result rr = r;
                final File fo = out;
                handler.post(() -> {
                    dismissProgress();
                    if (rr.ok) {
                        toast("已增大音量：" + fo.getName());
                        try {
                            com.ixverix.dibeta.CheckinEvent.mark(this, "video");
                        } catch (Throwable ignored) {
                        }
                        showResultDialog(Collections.singletonList(fo), outDir);
                    } else toast("增大音量失败：" + rr.message);
                });
            } catch (Exception e) {
                handler.post(() -> {
                    dismissProgress();
                    toast("增大音量失败: " + e.getMessage());
                });
            }
        }, "audio-boost").start();
    }

    // ============ 视频 → 转音频 ============
    private void askVideoAction(Uri uri) {
        // Three follow-up actions for a picked video: index 0 extracts audio, index 1 extracts and
        // boosts, any other index goes to the transcode options.
        new AlertDialog.Builder(this).setTitle("这个视频要做什么？").setItems(new String[]{"", "", ""}, (dlg, w) -> {
            if (w == 0) runVideoToAudio(uri);
            else if (w == 1) runVideoToAudioBoosted(uri);
            else askTranscodeOptions(uri);
        }).setNegativeButton("", null).show();
    }

    /**
     * Two chained dialogs store ratioMode and then fillMode before runTranscode is called; backing
     * out of the second dialog still leaves the new ratioMode in place.
     */
    private void askTranscodeOptions(Uri uri) {
        String[] ratios = {"", "16:9", "9:16", "1:1", "4:3"};
        String[] fills = {"", "", ""};
        new AlertDialog.Builder(this).setTitle("").setItems(ratios, (dlg, w1) -> {
            ratioMode = w1;
            new AlertDialog.Builder(this).setTitle("").setItems(fills, (dlg2, w2) -> {
                fillMode = w2;
                runTranscode(uri);
            }).setNegativeButton("", null).show();
        }).setNegativeButton("", null).show();
    }

    private void runVideoToAudio(Uri uri) {
        // fmts and names are parallel; the chosen fmts entry is passed on as the format token for
        // MediaEngine.
        String[] fmts = {"", "", "WAV", "FLAC", "", "OGG", "OPUS"};
        String[] names = {"", "", "", "", "", "", ""};
        new AlertDialog.Builder(this).setTitle("").setItems(names, (dlg, w) -> runVideoToAudioAs(uri, fmts[w])).setNegativeButton("", null).show();
    }

    /**
     * Uses MediaEngine when it is available and otherwise the MediaExtractor fallback. Result
     * codes: 0 success, 5 engine failure with its own message, anything else is mapped through
     * describeFail.
     */
    private void runVideoToAudioAs(Uri uri, final String fmt) {
        // The extension comes from MediaEngine.extOf, and extractAudioTrack later compares the
        // output name against ".m4a" to choose between remuxing and WAV decoding.
        final String ext = MediaEngine.extOf(fmt);
        showProgress("正在抽取音轨 -> " + fmt + "...", 100);
        new Thread(() -> {
            try {
                File in = copyOnWorker(uri, "无法读取视频");
                if (in == null) return;
                File outDir = ensureOutDir("");
                File out = new File(outDir, baseName(in.getName()) + "" + System.currentTimeMillis() + "." + ext);
                // Starts at 3 so any path that never sets a code reports "damaged or empty"; for
                // example, an exception in the fallback leaves 3, and its detail text is not shown
                // because detail is displayed only for code 5.
                int fail = 3;
                String detail = "";
                File finalOut = out;
                if (MediaEngine.available()) {
                    // 优先 FFmpeg：把视频的音频流抽成对应格式
                    MediaEngine.Result r = MediaEngine.toAudio(
                            in.getAbsolutePath(), out.getAbsolutePath(), fmt, 0, 0,
                            (pct, st) -> reportProgress(pct), () -> taskCancelled);
                    int code = r.ok ? 0 : 5;
                    detail = r.message;
                    // 引擎报成功但没有产出文件时按输出为空处理
                    if (!r.ok || out.exists()) fail = code;
                } else {
                    // Cleared before the fallback runs so a WAV path from an earlier job is never
                    // reported as this job's output.
                    renamedOut = null;
                    try {
                        fail = extractAudioTrack(in, out, pct -> reportProgress(pct));
                    } catch (Exception e) {
                        detail = String.valueOf(e.getMessage());
                    }
                    // When the fallback wrote a WAV under a different name, that file, not the
                    // planned out, is what gets shown and shared.
                    finalOut = renamedOut != null ? renamedOut : out;
                }
                // Copies into effectively final locals, since fail, finalOut and detail are
                // reassigned above.
                int fFail = fail;
                File fOut = finalOut;
                String fDetail = detail;
                handler.post(() -> {
                    dismissProgress();
                    if (fFail == 0) {
                        toast("" + fOut.getName());
                        CheckinEvent.mark(this, "video");
                        showResultDialog(Collections.singletonList(fOut), outDir);
                    } else if (fFail == 5) toast("" + (fDetail.isEmpty() ? "" : fDetail));
                    else toast("" + describeFail(fFail));
                });
            } catch (Exception e) {
                handler.post(() -> {
                    dismissProgress();
                    toast("" + e.getMessage());
                });
            }
        }).start();
    }

    // 从视频抽出声音并放大，导出音频文件（boostAudio）
    private void runVideoToAudioBoosted(Uri uri) {
        // f is parallel to o as in runBoostVolume; here the engine check runs only after a factor
        // is chosen.
        String[] o = {"", "", "", ""};
        double[] f = {2.0, 3.0, 4.0, 1.5};
        new AlertDialog.Builder(this).setTitle("抽出来的声音放大多少倍？").setItems(o, (dlg, w) -> {
            if (!VideoEditEngine.available()) {
                toast("");
                return;
            }
            final double factor = f[w];
            showProgress("正在抽取并放大音量…", 100);
            new Thread(() -> {
                try {
                    File in = copyOnWorker(uri, "无法读取视频");
                    if (in == null) return;
                    File outDir = ensureOutDir("");
                    File out = new File(outDir, baseName(in.getName()) + "_提取音频_放大_" + System.currentTimeMillis() + "");
                    // The copied video file itself is passed to boostAudio as the input; there is
                    // no separate extraction step in this method.
                    VideoEditEngine.Result r = VideoEditEngine.boostAudio(in.getAbsolutePath(), out.getAbsolutePath(), factor, (pct, st) -> {
                        reportProgress(pct);
                        setProgressStage(st);
                    });
                    handler.post(() -> {
                        dismissProgress();
                        if (r.ok) {
                            toast("" + out.getName());
                            try {
                                com.ixverix.dibeta.CheckinEvent.mark(this, "video");
                            } catch (Throwable ignored) {
                            }
                            showResultDialog(Collections.singletonList(out), outDir);
                        } else toast("" + r.message);
                    });
                } catch (Exception e) {
                    handler.post(() -> {
                        dismissProgress();
                        toast("" + e.getMessage());
                    });
                }
            }, "video-audio-boost").start();
        }).setNegativeButton("", null).show();
    }

    // 从视频容器中抽取音频轨道为独立文件（要 M4A 且源为 AAC 时直接封装，其余解码为 WAV）
    private int extractAudioTrack(File inFile, File outFile, ProgressCb cb) throws Exception {
        // Picks the first track whose MIME starts with "audio/", returning 1 when none exists. An
        // AAC track written to an .m4a name is copied as-is into an MP4 muxer; every other case is
        // decoded to WAV, the WAV file is stored in renamedOut, and 0 is returned.
        android.media.MediaExtractor ext = new android.media.MediaExtractor();
        try {
            ext.setDataSource(inFile.getAbsolutePath());
            int audioTrack = -1;
            android.media.MediaFormat fmt = null;
            for (int i = 0; i < ext.getTrackCount(); i++) {
                android.media.MediaFormat f = ext.getTrackFormat(i);
                String mime = f.getString(android.media.MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    audioTrack = i;
                    fmt = f;
                    break;
                }
            }
            if (audioTrack < 0) return 1;
            String mime = fmt.getString(android.media.MediaFormat.KEY_MIME);
            // The exact MIME and the output name must both match; an AAC source asked for any
            // other extension goes the decode route.
            if ("audio/mp4a-latm".equals(mime) && outFile.getName().endsWith(".m4a")) {
                ext.selectTrack(audioTrack);
                android.media.MediaMuxer mux = new android.media.MediaMuxer(
                        outFile.getAbsolutePath(), android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                try {
                    // The muxer needs every track added before start, and here there is only the
                    // one copied audio track.
                    int newTrack = mux.addTrack(fmt);
                    mux.start();
                    android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
                    // Without a duration in the track format, dur is 0 and progress is never
                    // reported during the copy.
                    long dur = fmt.containsKey(android.media.MediaFormat.KEY_DURATION) ? fmt.getLong(android.media.MediaFormat.KEY_DURATION) : 0;
                    ByteBuffer buf = ByteBuffer.allocate(1024 * 1024);
                    int sz;
                    while ((sz = ext.readSampleData(buf, 0)) >= 0) {
                        info.offset = 0;
                        info.size = sz;
                        info.presentationTimeUs = ext.getSampleTime();
                        info.flags = ext.getSampleFlags();
                        mux.writeSampleData(newTrack, buf, info);
                        ext.advance();
                        // Progress uses the time of the next sample; for example, 30,000,000 us
                        // into a 60,000,000 us track gives 50. Past the end the sample time is -1,
                        // which yields 0 or less, and reportProgress clamps that.
                        if (dur > 0 && cb != null) cb.progress((int) (ext.getSampleTime() * 100 / dur));
                    }
                    // stop writes the MP4 index; the finally still releases the muxer if a write
                    // throws.
                    mux.stop();
                    return 0;
                } finally {
                    mux.release();
                }
            } else {
                // 改为 WAV 格式（解码为 PCM）
                ext.release();
                File tmpWav = new File(outFile.getParentFile(), outFile.getName().replaceAll("", ".wav"));
                // decodeAudioToWav opens its own extractor on the same input file, so the
                // extractor of this method is not needed on this path.
                decodeAudioToWav(inFile, tmpWav);
                // 记录实际输出的 WAV 文件
                renamedOut = tmpWav;
                return 0;
            }
        } finally {
            ext.release();
        }
    }

    // 解码音频轨道并保存为 WAV (PCM)
    private void decodeAudioToWav(File inFile, File outFile) throws Exception {
        // Decodes the first audio track with MediaCodec, streams the raw PCM into a temporary
        // cache file, then has writeWav wrap it with a header using the sample rate and channel
        // count the decoder actually reports.
        android.media.MediaExtractor ext = new android.media.MediaExtractor();
        ext.setDataSource(inFile.getAbsolutePath());
        int audioTrack = -1;
        android.media.MediaFormat fmt = null;
        for (int i = 0; i < ext.getTrackCount(); i++) {
            android.media.MediaFormat f = ext.getTrackFormat(i);
            String mime = f.getString(android.media.MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                audioTrack = i;
                fmt = f;
                break;
            }
        }
        if (audioTrack < 0) {
            ext.release();
            throw new Exception("");
        }
        // The container values are used only if the decoder never sends
        // INFO_OUTPUT_FORMAT_CHANGED; 44100 Hz and 2 channels apply only when the container also
        // lacks them.
        int sampleRate = fmt.containsKey(android.media.MediaFormat.KEY_SAMPLE_RATE) ?
                fmt.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE) : 44100;
        int channelCount = fmt.containsKey(android.media.MediaFormat.KEY_CHANNEL_COUNT) ?
                fmt.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT) : 2;

        android.media.MediaCodec codec = android.media.MediaCodec.createDecoderByType(fmt.getString(android.media.MediaFormat.KEY_MIME));
        codec.configure(fmt, null, null, 0);
        codec.start();
        ext.selectTrack(audioTrack);

        // PCM goes to disk rather than memory while decoding, so long tracks don't build up a
        // large in-memory buffer during the loop.
        java.io.File tmpPcm = new java.io.File(getCacheDir(), "av_pcm_" + System.currentTimeMillis() + ".raw");
        java.io.FileOutputStream fos = new java.io.FileOutputStream(tmpPcm);
        android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
        boolean inputDone = false, outputDone = false;

        // Each pass feeds at most one input buffer until input ends, then drains one output
        // buffer; the loop ends only when an output buffer carries the end-of-stream flag.
        while (!outputDone) {
            if (!inputDone) {
                // Timeouts are in microseconds, so 10000 is a 10 ms wait; a negative index just
                // means no buffer was free this pass.
                int inIdx = codec.dequeueInputBuffer(10000);
                if (inIdx >= 0) {
                    int sz = ext.readSampleData(codec.getInputBuffer(inIdx), 0);
                    if (sz < 0) {
                        // An empty buffer with the end-of-stream flag tells the decoder to flush
                        // its remaining frames, which later come out with the same flag.
                        codec.queueInputBuffer(inIdx, 0, 0, 0, android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        // The sample time is passed along so the decoder keeps timing, though only
                        // the PCM bytes are written.
                        codec.queueInputBuffer(inIdx, 0, sz, ext.getSampleTime(), 0);
                        ext.advance();
                    }
                }
            }
            int outIdx = codec.dequeueOutputBuffer(info, 10000);
            if (outIdx == android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // 解码器实际输出的采样率/声道数（HE-AAC、单声道 AAC 等与容器所记不同）
                sampleRate = codec.getOutputFormat().getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE);
                channelCount = codec.getOutputFormat().getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT);
            } else if (outIdx >= 0) {
                if (info.size > 0) {
                    ByteBuffer buf = codec.getOutputBuffer(outIdx);
                    byte[] data = new byte[info.size];
                    buf.get(data);
                    buf.position(0);
                    fos.write(data);
                }
                // Every dequeued output buffer must be given back, or the decoder runs out of
                // buffers and the loop stalls.
                codec.releaseOutputBuffer(outIdx, false);
                if ((info.flags & android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputDone = true;
                }
            }
        }
        // The PCM stream is closed before writeWav reads its length and content, and the temporary
        // file is deleted only after the WAV is written.
        fos.flush();
        fos.close();
        codec.stop();
        codec.release();
        ext.release();

        // 写入 WAV 头
        writeWav(tmpPcm, outFile, sampleRate, channelCount);
        tmpPcm.delete();
    }

    private void writeWav(File pcm, File wavOut, int sampleRate, int chans) throws Exception {
        // The whole PCM file is read into one array, so its length must fit in an int and in
        // memory.
        int pcmSz = (int) pcm.length();
        byte[] pcmData = new byte[pcmSz];
        FileInputStream fis = new FileInputStream(pcm);
        // read can return fewer bytes than asked, so it loops until the array is full or the
        // stream ends.
        for (int off = 0; off < pcmSz; ) {
            int rd = fis.read(pcmData, off, pcmSz - off);
            if (rd < 0) break;
            off += rd;
        }
        fis.close();
        // Assumes 16-bit samples; for 44100 Hz stereo, byteRate = 44100 × 2 × 2 = 176400 and
        // blockAlign = 4.
        int byteRate = sampleRate * chans * 16 / 8;
        int blockAlign = chans * 16 / 8;
        // The RIFF size field counts everything after its own 8-byte prefix: the 36 remaining
        // header bytes plus the PCM data.
        int wavSz = pcmSz + 36;
        FileOutputStream fos = new FileOutputStream(wavOut);
        fos.write(new byte[]{});
        // Little-endian by shifting: a size of 0x00012345 is written as bytes 45 23 01 00.
        fos.write(new byte[]{(byte) wavSz, (byte) (wavSz >> 8), (byte) (wavSz >> 16), (byte) (wavSz >> 24)});
        fos.write(new byte[]{});
        fos.write(new byte[]{});
        fos.write(new byte[]{});
        // Two-byte little-endian channel count; the high byte is 0 because the count fits in one
        // byte.
        fos.write(new byte[]{(byte) chans, 0});
        fos.write(new byte[]{(byte) sampleRate, (byte) (sampleRate >> 8), (byte) (sampleRate >> 16), (byte) (sampleRate >> 24)});
        fos.write(new byte[]{(byte) byteRate, (byte) (byteRate >> 8), (byte) (byteRate >> 16), (byte) (byteRate >> 24)});
        fos.write(new byte[]{(byte) blockAlign, 0});
        fos.write(new byte[]{});
        fos.write(new byte[]{});
        // Data chunk length, which is the PCM size alone with no header bytes.
        fos.write(new byte[]{(byte) pcmSz, (byte) (pcmSz >> 8), (byte) (pcmSz >> 16), (byte) (pcmSz >> 24)});
        fos.write(pcmData);
        fos.flush();
        fos.close();
    }

    private void runAudioToVideo() {
        // Set by the REQ_PICK_AUDIO result; null if that picker returned no data.
        if (pendingAudioUri == null) {
            toast("");
            return;
        }
        showProgress("正在生成静态帧视频...", 100);
        new Thread(() -> {
            try {
                // The audio is read through the field, so a new pick made while this job runs
                // would change what later steps see.
                File in = copyOnWorker(pendingAudioUri, "无法读取音频");
                if (in == null) return;
                File outDir = ensureOutDir("");
                File out = new File(outDir, baseName(in.getName()) + "" + System.currentTimeMillis() + "");
                int fail;
                String detail = "";
                if (MediaEngine.available()) {
                    // 优先 FFmpeg：音频+封面生成视频
                    String cover = null;
                    if (pendingCoverUri != null) {
                        // MediaEngine takes a file path, so the cover Uri is copied into the cache
                        // first; if the copy fails, cover stays null and the engine gets no image.
                        File cf = uriToTempFile(pendingCoverUri);
                        if (cf != null && cf.exists()) cover = cf.getAbsolutePath();
                    }
                    MediaEngine.Result r = MediaEngine.audioToVideo(
                            in.getAbsolutePath(), cover, out.getAbsolutePath(),
                            (pct, st) -> {
                                reportProgress(pct);
                                setProgressStage(st);
                            }, () -> taskCancelled);
                    fail = r.ok ? 0 : 5;
                    detail = r.message;
                } else {
                    // 兜底：MediaCodec 编码静态帧 + MediaMuxer
                    try {
                        // The fallback gets the cover Uri directly and decodes it itself in
                        // loadCover.
                        fail = audioToStaticVideo(in, pendingCoverUri, out, pct -> reportProgress(pct));
                    } catch (Exception e) {
                        // The detail text is kept but shown only for code 5, so this failure shows
                        // the describeFail message for 3.
                        fail = 3;
                        detail = String.valueOf(e.getMessage());
                    }
                }
                int f = fail;
                String d = detail;
                handler.post(() -> {
                    dismissProgress();
                    if (f == 0) {
                        toast("" + out.getName() + "（静态帧，时长跟音频）");
                        showResultDialog(Collections.singletonList(out), outDir);
                    } else if (f == 5) toast("" + (d.isEmpty() ? "" : d));
                    else toast("" + describeFail(f));
                });
            } catch (Exception e) {
                handler.post(() -> {
                    dismissProgress();
                    toast("" + e.getMessage());
                });
            }
        }).start();
    }

    // MediaCodec Surface 生成静态帧视频 + MediaMuxer 混合音频
    private int audioToStaticVideo(File audioFile, Uri coverUri, File outFile, ProgressCb cb) throws Exception {
        // 1. 获取音频时长（MP4 只能直接放 AAC 音轨，没有 AAC 音轨按找不到轨道处理）
        android.media.MediaExtractor audioExt = new android.media.MediaExtractor();
        // Only AAC counts here, since that track is copied into MP4 without re-encoding. Returns 1
        // when there is no AAC track and 3 when the duration is unknown or the output ends up 100
        // bytes or smaller.
        audioExt.setDataSource(audioFile.getAbsolutePath());
        int audioTrack = -1;
        android.media.MediaFormat audioFmt = null;
        for (int i = 0; i < audioExt.getTrackCount(); i++) {
            android.media.MediaFormat f = audioExt.getTrackFormat(i);
            String mime = f.getString(android.media.MediaFormat.KEY_MIME);
            if (android.media.MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) {
                audioTrack = i;
                audioFmt = f;
                break;
            }
        }
        if (audioTrack < 0) {
            audioExt.release();
            return 1;
        }
        // The duration sets how many one-second frames are drawn; a missing key gives 0 and the
        // method returns 3.
        long durationUs = audioFmt.containsKey(android.media.MediaFormat.KEY_DURATION)
                ? audioFmt.getLong(android.media.MediaFormat.KEY_DURATION) : 0;
        audioExt.release();
        if (durationUs <= 0) return 3;

        // 2. 准备封面图
        Bitmap cover = loadCover(coverUri);

        // 3. MediaCodec 编码器（H.264 Surface 输入）
        android.media.MediaCodec encoder = android.media.MediaCodec.createEncoderByType("video/avc");
        // The output is always 1280×720; drawBitmapToSurface fits any cover inside that frame.
        int W = 1280, H = 720;
        android.media.MediaFormat fmt = android.media.MediaFormat.createVideoFormat("video/avc", W, H);
        fmt.setInteger(android.media.MediaFormat.KEY_COLOR_FORMAT,
                android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // 2,764,800 bits per second, equal to 1280 × 720 × 3.
        fmt.setInteger(android.media.MediaFormat.KEY_BIT_RATE, 2_764_800);
        // One frame per second with a one-second key-frame interval, so each still frame is also a
        // key frame.
        fmt.setInteger(android.media.MediaFormat.KEY_FRAME_RATE, 1);
        fmt.setInteger(android.media.MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder.configure(fmt, null, null, android.media.MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires the input surface to be created after configure and before start.
        Surface surface = encoder.createInputSurface();
        encoder.start();

        android.media.MediaMuxer mux = new android.media.MediaMuxer(
                outFile.getAbsolutePath(), android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Track indexes stay -1 until the encoder reports its output format, because muxer tracks
        // need the codec-specific data that arrives with it.
        int vTrack = -1, aTrack = -1;
        boolean muxStarted = false;

        // 4. 画封面 + 编码循环
        long totalFrames = (durationUs / 1_000_000) + 1;
        // The first frame is drawn before the loop, so the encoder has input right away.
        drawBitmapToSurface(surface, cover, W, H); // 第一帧
        long frame = 0;
        android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
        int encoded = 0;

        try {
            // Each pass drains at most one encoded buffer and then draws the next frame or signals
            // end of input; the loop stops on the encoder's end-of-stream buffer or when the task
            // is cancelled.
            while (!taskCancelled) {
                int outIdx = encoder.dequeueOutputBuffer(info, 10000);
                if (outIdx == android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Both tracks are added here because the muxer accepts no new tracks after
                    // start, and the audio track format is available at any time.
                    vTrack = mux.addTrack(encoder.getOutputFormat());
                    aTrack = addAudioTrackCopy(audioFile, mux);
                    mux.start();
                    muxStarted = true;
                } else if (outIdx >= 0) {
                    ByteBuffer buf = encoder.getOutputBuffer(outIdx);
                    // 画布帧按提交时刻打戳、挨在一起：按帧率 1 重排，一帧一秒
                    if ((info.flags & android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
                        info.presentationTimeUs = encoded++ * 1_000_000L;
                    // Buffers that arrive before the muxer starts are dropped, not queued.
                    if (muxStarted && buf != null)
                        mux.writeSampleData(vTrack, buf, info);
                    encoder.releaseOutputBuffer(outIdx, false);
                    // encoded counts frames written, so for 186 frames the 93rd gives 50%.
                    if (cb != null && totalFrames > 0)
                        cb.progress((int) (encoded * 100L / totalFrames));
                    if ((info.flags & android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
                // frame counts loop passes, not encoded frames: for 3.5 s, passes 0 to 2 draw
                // frames, pass 3 signals end of input, and with the pre-loop frame that makes 4
                // frames, matching totalFrames.
                if (frame < (durationUs / 1_000_000))
                    drawBitmapToSurface(surface, cover, W, H);
                else if (frame == (durationUs / 1_000_000))
                    encoder.signalEndOfInputStream();
                frame++;
            }
            // 复制音频采样
            copyAudioSamples(audioFile, mux, aTrack);
        } finally {
            encoder.stop();
            encoder.release();
            surface.release();
            // stop is skipped on a muxer that never started, since MediaMuxer throws
            // IllegalStateException when stopped without start.
            if (muxStarted) mux.stop();
            mux.release();
        }
        // A file of 100 bytes or less is treated as an empty output.
        return outFile.exists() && outFile.length() > 100 ? 0 : 3;
    }

    private Bitmap loadCover(Uri coverUri) {
        // A picked image is decoded through the ContentResolver; a decode failure or a null bitmap
        // falls through to the built-in cover.
        if (coverUri != null) {
            try {
                InputStream in = getContentResolver().openInputStream(coverUri);
                Bitmap bmp = BitmapFactory.decodeStream(in);
                if (in != null) in.close();
                if (bmp != null) return bmp;
            } catch (Exception ignored) {
            }
        }
        // 默认：深色背景 + 月亮
        Bitmap bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // The default cover is a 720×1280 portrait: a dark fill with a light disc of radius 220 at
        // its center.
        Canvas g = new Canvas(bmp);
        g.drawColor(0xFF101526);
        android.graphics.Paint p = new android.graphics.Paint();
        p.setColor(0xFFFFF8E1);
        g.drawCircle(360, 640, 220, p);
        return bmp;
    }

    private void drawBitmapToSurface(Surface surface, Bitmap bmp, int w, int h) {
        // lockCanvas may return null, in which case this frame is simply not drawn.
        Canvas g = surface.lockCanvas(new android.graphics.Rect(0, 0, w, h));
        if (g != null) {
            // The background is repainted each frame so the areas outside a letterboxed cover stay
            // dark.
            g.drawColor(0xFF101526);
            if (bmp != null) {
                // 居中缩放
                float scale = Math.min((float) w / bmp.getWidth(), (float) h / bmp.getHeight());
                int dw = (int) (bmp.getWidth() * scale), dh = (int) (bmp.getHeight() * scale);
                android.graphics.Matrix m = new android.graphics.Matrix();
                m.postScale(scale, scale);
                m.postTranslate((w - dw) / 2f, (h - dh) / 2f);
                g.drawBitmap(bmp, m, null);
            }
            surface.unlockCanvasAndPost(g);
        }
    }

    /**
     * Adds the first AAC track of audioFile to the muxer and returns its index; it must run before
     * mux.start, and it returns -1 when there is no AAC track or opening fails.
     */
    private int addAudioTrackCopy(File audioFile, android.media.MediaMuxer mux) {
        try {
            android.media.MediaExtractor ext = new android.media.MediaExtractor();
            ext.setDataSource(audioFile.getAbsolutePath());
            for (int i = 0; i < ext.getTrackCount(); i++) {
                android.media.MediaFormat f = ext.getTrackFormat(i);
                String mime = f.getString(android.media.MediaFormat.KEY_MIME);
                if (android.media.MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) {
                    int track = mux.addTrack(f);
                    ext.release();
                    return track;
                }
            }
            ext.release();
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * Reopens the audio file and copies every AAC sample unchanged into track aTrack; it does
     * nothing for -1, and any exception ends the copy quietly, which can leave audio partly
     * written.
     */
    private void copyAudioSamples(File audioFile, android.media.MediaMuxer mux, int aTrack) {
        if (aTrack < 0) return;
        try {
            android.media.MediaExtractor ext = new android.media.MediaExtractor();
            ext.setDataSource(audioFile.getAbsolutePath());
            int ai = -1;
            for (int i = 0; i < ext.getTrackCount(); i++) {
                android.media.MediaFormat f = ext.getTrackFormat(i);
                if (android.media.MediaFormat.MIMETYPE_AUDIO_AAC.equals(f.getString(android.media.MediaFormat.KEY_MIME))) {
                    ai = i;
                    break;
                }
            }
            if (ai < 0) {
                ext.release();
                return;
            }
            ext.selectTrack(ai);
            android.media.MediaCodec.BufferInfo finfo = new android.media.MediaCodec.BufferInfo();
            // 256 KiB per sample read; the same buffer is reused for each sample because the muxer
            // has written the sample before the next read.
            ByteBuffer buf = ByteBuffer.allocate(256 * 1024);
            int sz;
            while ((sz = ext.readSampleData(buf, 0)) >= 0) {
                finfo.offset = 0;
                finfo.size = sz;
                finfo.presentationTimeUs = ext.getSampleTime();
                finfo.flags = ext.getSampleFlags();
                mux.writeSampleData(aTrack, buf, finfo);
                ext.advance();
            }
            ext.release();
        } catch (Exception ignored) {
        }
    }

    // ============ 多视频拼接 ============
    private void confirmConcat() {
        // Lists the display names in concatUris order, which is also the join order; only the
        // positive button starts runConcat.
        String list = "";
        for (Uri u : concatUris) list += "" + displayName(u) + "\n";
        new AlertDialog.Builder(this).setTitle("" + concatUris.size() + "").setMessage(list +
                "\n按选择顺序拼接。不同编码/分辨率/帧率/码率、有无音轨、几秒短视频都支持——参数不一致时自动统一规格重编码，不再报错。").setPositiveButton("", (d, w) -> runConcat()).setNegativeButton("", null).show();
    }

    /**
     * Copies every selected Uri into the cache before any joining; a single unreadable item aborts
     * the whole job. MediaEngine gets the cache directory for its work, and without it concatRemux
     * does a stream copy.
     */
    private void runConcat() {
        showProgress("", 100);
        new Thread(() -> {
            try {
                File outDir = ensureOutDir("");
                File out = new File(outDir, "" + System.currentTimeMillis() + "");
                List<File> ins = new ArrayList<>();
                for (Uri u : concatUris) {
                    File f = uriToTempFile(u);
                    if (f == null) {
                        handler.post(() -> {
                            dismissProgress();
                            toast("有视频读不到");
                        });
                        return;
                    }
                    ins.add(f);
                }
                int fail = 0;
                String detail = "";
                if (MediaEngine.available()) {
                    // 优先 FFmpeg concat
                    taskCancelled = false;
                    List<String> paths = new ArrayList<>();
                    for (File f : ins) paths.add(f.getAbsolutePath());
                    MediaEngine.Result r = MediaEngine.concat(paths, out.getAbsolutePath(),
                            getCacheDir(),
                            (pct, st) -> {
                                reportProgress(pct);
                                setProgressStage(st);
                            }, () -> taskCancelled);
                    fail = r.ok ? 0 : 5;
                    detail = r.message;
                } else {
                    // concatRemux can throw from the extractor or muxer; that lands in the catch
                    // below and is shown as a toast.
                    fail = concatRemux(ins, out, pct -> reportProgress(pct));
                }
                int fFail = fail;
                String fDetail = detail;
                handler.post(() -> {
                    dismissProgress();
                    if (fFail == 0) {
                        toast("" + out.getName());
                        showResultDialog(Collections.singletonList(out), outDir);
                    } else if (fFail == 5) toast("" + (fDetail.isEmpty() ? "" : fDetail));
                    else toast("" + describeFail(fFail));
                });
            } catch (Exception e) {
                handler.post(() -> {
                    dismissProgress();
                    toast("" + e.getMessage());
                });
            }
        }).start();
    }

    // 纯流拷贝兜底（无 FFmpeg）：参数不一致 → code 2
    private int concatRemux(List<File> ins, File out, ProgressCb cb) throws Exception {
        // A single clip returns 3, so the fallback never writes a one-part join.
        if (ins.size() < 2) return 3;
        MediaFormat firstVideo = null, firstAudio = null;
        // The first pass only reads formats: the first file's video and audio formats become the
        // template, and any later file whose video differs in MIME or size returns 2 before the
        // muxer is created.
        for (File f : ins) {
            android.media.MediaExtractor e = new android.media.MediaExtractor();
            e.setDataSource(f.getAbsolutePath());
            MediaFormat vf = null, af = null;
            for (int i = 0; i < e.getTrackCount(); i++) {
                MediaFormat fmt = e.getTrackFormat(i);
                String mime = fmt.getString(MediaFormat.KEY_MIME);
                // When a file has several tracks of the same kind, the last one found wins in this
                // scan and again in the copy pass.
                if (mime != null && mime.startsWith("video/")) vf = fmt;
                else if (mime != null && mime.startsWith("audio/")) af = fmt;
            }
            e.release();
            if (firstVideo == null) {
                firstVideo = vf;
                firstAudio = af;
            } else if (!sameFormat(firstVideo, vf)) return 2;
            // Audio comes from the first file that has any; for example, a silent first clip and a
            // second clip with sound take the second clip's audio format.
            if (firstAudio == null) firstAudio = af;
        }
        android.media.MediaMuxer mux = new android.media.MediaMuxer(out.getAbsolutePath(), android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int vTrack = mux.addTrack(firstVideo);
        int aTrack = firstAudio != null ? mux.addTrack(firstAudio) : -1;
        mux.start();
        // Offsets move each clip after the previous one: if clip 1's last video sample is at
        // 9,966,666 us, clip 2's first sample is written at 9,966,667 us.
        long videoOffset = 0, audioOffset = 0;
        for (int fi = 0; fi < ins.size() && !taskCancelled; fi++) {
            File f = ins.get(fi);
            android.media.MediaExtractor e = new android.media.MediaExtractor();
            e.setDataSource(f.getAbsolutePath());
            int vt = -1, at = -1;
            for (int i = 0; i < e.getTrackCount(); i++) {
                String mime = e.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) vt = i;
                else if (mime != null && mime.startsWith("audio/")) at = i;
            }
            e.selectTrack(vt);
            android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
            ByteBuffer buf = ByteBuffer.allocate(1024 * 1024);
            int sz;
            long vLast = 0;
            while ((sz = e.readSampleData(buf, 0)) >= 0) {
                info.offset = 0;
                info.size = sz;
                info.presentationTimeUs = e.getSampleTime() + videoOffset;
                info.flags = e.getSampleFlags();
                mux.writeSampleData(vTrack, buf, info);
                if (e.getSampleTime() > vLast) vLast = e.getSampleTime();
                e.advance();
            }
            // The offset adds 1 us beyond the last sample time so the next clip's first sample
            // never shares a timestamp with it.
            videoOffset += vLast + 1;
            // The video track is unselected and the extractor is rewound so the audio pass starts
            // from the clip's beginning.
            if (at >= 0) {
                e.unselectTrack(vt);
                e.selectTrack(at);
                e.seekTo(0, android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            long aLast = at >= 0 ? 0 : vLast; // 无音轨的片段在音轨上留出同样长的空档
            if (at >= 0) {
                while ((sz = e.readSampleData(buf, 0)) >= 0) {
                    info.offset = 0;
                    info.size = sz;
                    info.presentationTimeUs = e.getSampleTime() + audioOffset;
                    info.flags = e.getSampleFlags();
                    mux.writeSampleData(aTrack, buf, info);
                    if (e.getSampleTime() > aLast) aLast = e.getSampleTime();
                    e.advance();
                }
            }
            // For a clip without audio, aLast equals vLast, so the audio offset advances by the
            // same amount as the video.
            audioOffset += aLast + 1;
            e.release();
            // Progress moves per whole clip: three clips report 33, 66 and 100.
            if (cb != null) cb.progress((int) ((fi + 1) * 100L / ins.size()));
        }
        mux.stop();
        mux.release();
        return out.exists() && out.length() > 100 ? 0 : 3;
    }

    /**
     * Two nulls count as the same and one null does not; otherwise it compares only MIME, width
     * and height, and a missing width or height key throws and is treated as a mismatch.
     */
    private boolean sameFormat(MediaFormat a, MediaFormat b) {
        if (a == null || b == null) return a == b;
        try {
            if (!a.getString(MediaFormat.KEY_MIME).equals(b.getString(MediaFormat.KEY_MIME)))
                return false;
            int aw = a.getInteger(MediaFormat.KEY_WIDTH), ah = a.getInteger(MediaFormat.KEY_HEIGHT);
            int bw = b.getInteger(MediaFormat.KEY_WIDTH), bh = b.getInteger(MediaFormat.KEY_HEIGHT);
            return aw == bw && ah == bh;
        } catch (Exception e) {
            return false;
        }
    }

    // ============ 视频转格式 ============
    private void runTranscode(Uri uri) {
        // The tapped label is passed as the extension; runTranscodeAs lowercases it for the file
        // name and the engine format.
        String[] opts = {"", "", "", "", "", "", ""};
        new AlertDialog.Builder(this).setTitle("").setItems(opts, (d, w) -> runTranscodeAs(uri, opts[w])).setNegativeButton("", null).show();
    }

    private void runTranscodeAs(Uri uri, final String ext) {
        // The lowercase form is used for both the output extension and the format given to
        // MediaEngine.toVideo.
        final String fmt = ext.toLowerCase();
        showProgress("" + ext + "...", 100);
        new Thread(() -> {
            try {
                File in = copyOnWorker(uri, "无法读取视频");
                if (in == null) return;
                File outDir = ensureOutDir("");
                File out = new File(outDir, baseName(in.getName()) + "" + System.currentTimeMillis() + "." + fmt);
                int fail;
                String detail = "";
                if (MediaEngine.available()) {
                    // 优先 FFmpeg 转格式
                    MediaEngine.Result r = MediaEngine.toVideo(
                            in.getAbsolutePath(), out.getAbsolutePath(), fmt,
                            (pct, st) -> {
                                reportProgress(pct);
                                setProgressStage(st);
                            }, () -> taskCancelled);
                    fail = r.ok ? 0 : 5;
                    detail = r.message;
                } else {
                    // 兜底：MediaMuxer 流拷贝（仅 H.264 视频）
                    try {
                        // The fallback writes an MP4 stream copy whatever extension was chosen;
                        // its own exceptions become code 3 here.
                        fail = transcodeVideo(in, out, pct -> reportProgress(pct));
                    } catch (Exception e) {
                        fail = 3;
                        detail = String.valueOf(e.getMessage());
                    }
                }
                int f = fail;
                String d = detail;
                handler.post(() -> {
                    dismissProgress();
                    if (f == 0) {
                        toast("" + out.getName());
                        showResultDialog(Collections.singletonList(out), outDir);
                    } else if (f == 5) toast("" + (d.isEmpty() ? "" : d));
                    else toast("" + describeFail(f));
                });
            } catch (Exception e) {
                handler.post(() -> {
                    dismissProgress();
                    toast("" + e.getMessage());
                });
            }
        }).start();
    }

    // 无 FFmpeg 时的兜底：H.264 视频流 + AAC 音频直接重新封装
    private int transcodeVideo(File inFile, File outFile, ProgressCb cb) {
        // Stream-copies into MP4: returns 1 with no video track, 4 when the video is not H.264, 3
        // on any exception or an output of 100 bytes or less; audio is copied only when it is AAC.
        try {
            android.media.MediaExtractor ext = new android.media.MediaExtractor();
            ext.setDataSource(inFile.getAbsolutePath());
            int vTrack = -1, aTrack = -1;
            android.media.MediaFormat vFmt = null, aFmt = null;
            for (int i = 0; i < ext.getTrackCount(); i++) {
                android.media.MediaFormat f = ext.getTrackFormat(i);
                String mime = f.getString(android.media.MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    vTrack = i;
                    vFmt = f;
                } else if (mime != null && mime.startsWith("audio/")) {
                    aTrack = i;
                    aFmt = f;
                }
            }
            if (vTrack < 0) {
                ext.release();
                return 1;
            }
            // 只处理 H.264 视频
            String mime = vFmt.getString(android.media.MediaFormat.KEY_MIME);
            if (!android.media.MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
                ext.release();
                return 4; // 非 H.264 源不支持
            }
            android.media.MediaMuxer mux = new android.media.MediaMuxer(outFile.getAbsolutePath(), android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Both tracks are added before start because the muxer accepts no tracks afterwards.
            int outV = mux.addTrack(vFmt);
            // 音频：仅 AAC 直接拷贝
            int outA = -1;
            if (aFmt != null && android.media.MediaFormat.MIMETYPE_AUDIO_AAC.equals(aFmt.getString(android.media.MediaFormat.KEY_MIME))) {
                outA = mux.addTrack(aFmt);
            }
            mux.start();
            ext.selectTrack(vTrack);
            ByteBuffer buf = ByteBuffer.allocate(1024 * 1024);
            android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
            // A missing duration becomes 1, so the percent jumps straight to the clamped 100
            // instead of dividing by zero.
            long dur = vFmt.containsKey(android.media.MediaFormat.KEY_DURATION) ? vFmt.getLong(android.media.MediaFormat.KEY_DURATION) : 1;
            int sz;
            while ((sz = ext.readSampleData(buf, 0)) >= 0) {
                info.offset = 0;
                info.size = sz;
                info.presentationTimeUs = ext.getSampleTime();
                info.flags = ext.getSampleFlags();
                mux.writeSampleData(outV, buf, info);
                // For example, a sample at 5,000,000 us in a 20,000,000 us track reports 25.
                if (cb != null && dur > 0) cb.progress((int) (ext.getSampleTime() * 100 / dur));
                ext.advance();
            }
            // 复制音频
            if (outA >= 0) {
                // Audio is read in a second pass over the same extractor, after the whole video
                // track.
                ext.unselectTrack(vTrack);
                ext.selectTrack(aTrack);
                while ((sz = ext.readSampleData(buf, 0)) >= 0) {
                    info.offset = 0;
                    info.size = sz;
                    info.presentationTimeUs = ext.getSampleTime();
                    info.flags = ext.getSampleFlags();
                    mux.writeSampleData(outA, buf, info);
                    ext.advance();
                }
            }
            ext.release();
            mux.stop();
            mux.release();
            return outFile.exists() && outFile.length() > 100 ? 0 : 3;
        } catch (Exception e) {
            return 3;
        }
    }

    // ============ 结果 ============
    private void showResultDialog(List<File> files, File outDir) {
        // Shows the output folder and four actions: the first only toasts the folder path, then
        // direct share, ZIP share, and continue converting in AudioConvertActivity.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(20), dp(16), dp(20), dp(16));
        TextView t = new TextView(this);
        t.setText("");
        t.setTextSize(18);
        t.setTextColor(0xFFFFFFFF);
        t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        box.addView(t);
        TextView p = new TextView(this);
        p.setText("" + outDir.getAbsolutePath());
        p.setTextSize(12);
        p.setTextColor(0xFFB0BEC5);
        p.setPadding(0, dp(8), 0, dp(12));
        box.addView(p);
        box.addView(makeResultBtn("保存到相册/本地", "文件已在输出目录", () -> toast("文件已保存到:\n" + outDir.getAbsolutePath())));
        box.addView(makeResultBtn("", "分享生成的文件", () -> shareFilesDirect(files)));
        box.addView(makeResultBtn("", "", () -> shareFilesZip(files, outDir)));
        box.addView(makeResultBtn("", "把生成的文件再转成其他音频格式", () -> continueConvert(files)));
        new AlertDialog.Builder(this).setView(box).setNegativeButton("", null).show();
    }

    private void continueConvert(List<File> files) {
        ArrayList<String> preset = new ArrayList<>();
        // Skips null, missing and empty files and then keeps only names that pass the suffix
        // check.
        for (File f : files) {
            if (f == null || !f.exists() || f.length() <= 0) continue;
            String lc = f.getName().toLowerCase();
            if (lc.endsWith("") || lc.endsWith("") || lc.endsWith(".wav")
                    || lc.endsWith(".flac") || lc.endsWith("") || lc.endsWith(".ogg")
                    || lc.endsWith(".opus") || lc.endsWith("") || lc.endsWith(".mkv")
                    || lc.endsWith("") || lc.endsWith("")) preset.add(f.getAbsolutePath());
        }
        if (preset.isEmpty()) {
            toast("没有可继续转换的媒体文件");
            return;
        }
        Intent it = new Intent(this, AudioConvertActivity.class);
        // Paths are passed as absolute strings under "preset_files", so the receiving activity
        // reads the files from disk, not through a content Uri.
        it.putStringArrayListExtra("preset_files", preset);
        startActivity(it);
    }

    /**
     * Result button: full-width blue rounded label, 48 dp minimum height, desc as the
     * screen-reader text, and a vibration before the action runs.
     */
    private TextView makeResultBtn(String text, String desc, Runnable act) {
        TextView b = new TextView(this);
        b.setText(text);
        b.setTextSize(15);
        b.setTextColor(0xFFFFFFFF);
        b.setGravity(android.view.Gravity.CENTER);
        b.setMinHeight(dp(48));
        b.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF3B82F6);
        bg.setCornerRadius(dp(8));
        b.setBackground(bg);
        b.setClickable(true);
        b.setFocusable(true);
        b.setContentDescription(desc);
        b.setOnClickListener(v -> {
            vibrate();
            act.run();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lp.setMargins(0, dp(6), 0, dp(6));
        b.setLayoutParams(lp);
        return b;
    }

    // 直接分享
    private void shareFilesDirect(List<File> files) {
        // Only existing, non-empty, readable files are offered; one file goes through ACTION_SEND
        // and several through ACTION_SEND_MULTIPLE.
        List<File> valid = new ArrayList<>();
        for (File f : files) if (f != null && f.exists() && f.length() > 0 && f.canRead()) valid.add(f);
        if (valid.isEmpty()) {
            toast("没有可分享的文件");
            return;
        }
        try {
            if (valid.size() == 1) {
                // The authority must match a FileProvider declared for this package, and the
                // read-grant flag lets the receiving app open the content Uri.
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", valid.get(0));
                Intent it = new Intent(Intent.ACTION_SEND);
                it.setType("video/mp4");
                it.putExtra(Intent.EXTRA_STREAM, uri);
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(it, "" + valid.get(0).getName()));
            } else {
                ArrayList<Uri> uris = new ArrayList<>();
                for (File f : valid)
                    uris.add(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f));
                Intent it = new Intent(Intent.ACTION_SEND_MULTIPLE);
                it.setType("video/*");
                it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(it, "" + valid.size() + ""));
            }
        } catch (Exception e) {
            toast("" + e.getMessage());
        }
    }

    // ZIP 分享
    private void shareFilesZip(List<File> files, File outDir) {
        // Zipping runs on a worker thread into the cache directory; only the final share intent is
        // posted to the main thread.
        new Thread(() -> {
            try {
                File zipFile = new File(getCacheDir(), "video_out_" + System.currentTimeMillis() + ".zip");
                java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zipFile));
                byte[] buf = new byte[65536];
                for (File f : files) {
                    // Missing, empty or unreadable files are skipped, so the archive may hold
                    // fewer entries than the list.
                    if (!f.exists() || f.length() == 0 || !f.canRead()) continue;
                    // Entries use bare file names; two files with the same name make putNextEntry
                    // throw, and the catch below shows it as a toast.
                    zos.putNextEntry(new java.util.zip.ZipEntry(f.getName()));
                    java.io.FileInputStream fis = new java.io.FileInputStream(f);
                    int len;
                    while ((len = fis.read(buf)) > 0) zos.write(buf, 0, len);
                    fis.close();
                    zos.closeEntry();
                }
                zos.close();
                handler.post(() -> {
                    try {
                        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", zipFile);
                        Intent it = new Intent(Intent.ACTION_SEND);
                        it.setType("application/zip");
                        it.putExtra(Intent.EXTRA_STREAM, uri);
                        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(it, ""));
                    } catch (Exception e) {
                        toast("" + e.getMessage());
                    }
                });
            } catch (Exception e) {
                handler.post(() -> toast("" + e.getMessage()));
            }
        }).start();
    }

    // ============ 进度条 ============
    private void showProgress(String msg, int total) {
        // Each new task starts uncancelled and with no announced progress. The dialog is not
        // cancelable, so the cancel label is the only way to close it early.
        taskCancelled = false;
        lastAnnouncedPct = -1;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(24), dp(20), dp(24), dp(16));
        TextView t = new TextView(this);
        t.setText(msg);
        t.setTextSize(15);
        t.setTextColor(0xFFFFFFFF);
        t.setPadding(0, 0, 0, dp(12));
        box.addView(t);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A total of 0 or less falls back to 100, which matches the percent range from
        // reportProgress.
        progressBar.setMax(total > 0 ? total : 100);
        box.addView(progressBar);
        progressMsg = new TextView(this);
        progressMsg.setText("");
        progressMsg.setTextSize(12);
        progressMsg.setTextColor(0xFFB0BEC5);
        box.addView(progressMsg);
        progressPct = new TextView(this);
        progressPct.setText("0%");
        progressPct.setGravity(android.view.Gravity.END);
        box.addView(progressPct);
        TextView cancel = new TextView(this);
        cancel.setText("");
        cancel.setTextColor(0xFFEF4444);
        cancel.setMinHeight(dp(48));
        cancel.setGravity(android.view.Gravity.CENTER);
        cancel.setPadding(dp(24), dp(10), dp(24), dp(10));
        cancel.setClickable(true);
        cancel.setFocusable(true);
        cancel.setContentDescription("取消当前任务");
        // Cancel only sets the flag and closes the dialog; the worker stops when it next reads
        // taskCancelled, and the VideoEditEngine calls here are not given that flag.
        cancel.setOnClickListener(v -> {
            taskCancelled = true;
            dismissProgress();
        });
        box.addView(cancel);
        progressDialog = new AlertDialog.Builder(this).setView(box).setCancelable(false).show();
    }

    // 把底层阶段文案同步到进度弹窗副标题
    private void setProgressStage(String stage) {
        // Null or empty stage text is ignored, so the last real stage stays on screen.
        if (stage == null || stage.isEmpty()) return;
        handler.post(() -> {
            if (progressMsg != null) {
                progressMsg.setText(stage);
                // Each new stage is also spoken, so screen-reader users hear phase changes.
                progressMsg.announceForAccessibility(stage);
            }
        });
    }

    private void reportProgress(int pct) {
        // Clamps to 0 to 100 before posting, so negative values from sample time -1 or overshoot
        // can't reach the bar.
        if (pct < 0) pct = 0;
        if (pct > 100) pct = 100;
        final int p = pct;
        handler.post(() -> {
            // Posts that arrive after dismissal or cancel find the dialog not showing and do
            // nothing.
            if (progressDialog != null && progressDialog.isShowing()) {
                if (progressBar != null) progressBar.setProgress(p);
                if (progressPct != null) progressPct.setText(p + "%");
                // Speaks only when the tens bucket changes: 9 then 10 announces "10%", while 37
                // after 31 stays silent.
                int thr = p / 10;
                if (thr != lastAnnouncedPct) {
                    lastAnnouncedPct = thr;
                    if (progressBar != null) progressBar.announceForAccessibility(p + "%");
                }
            }
        });
    }

    private void dismissProgress() {
        // Posted even when called on the main thread, so it runs after the current runnable; a
        // failing dismiss is ignored.
        handler.post(() -> {
            try {
                if (progressDialog != null) progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Maps the fallback result codes 1 to 4 to messages; 0 never reaches here because callers
     * handle success first.
     */
    private String describeFail(int code) {
        switch (code) {
            case 1:
                return "文件里没有找到对应轨道";
            case 2:
                return "参数不一致（已启用自动重编码，请重试）";
            case 3:
                return "文件损坏或输出为空";
            case 4:
                return "视频编码不是 H.264，本机 MediaCodec 不支持该编码转码";
            case 5:
                return "";
        }
        return "";
    }

    // ============ 工具 ============
    private File ensureOutDir(String name) {
        // Tries a folder on shared external storage first; if it is not writable, it uses the
        // app's own external files directory.
        File dir = new File(Environment.getExternalStorageDirectory(), "" + name);
        if (!dir.exists()) dir.mkdirs();
        if (dir.canWrite()) return dir;
        dir = new File(getExternalFilesDir(null), name);
        dir.mkdirs();
        return dir;
    }

    // 把 SAF Uri 拷到 cache 方便 MediaExtractor 用文件路径
    // 在工作线程里把选中的文件复制进缓存；读不到时收起进度框、提示并返回 null
    private File copyOnWorker(Uri uri, String failMsg) {
        // Callers must return at once on null, since the dialog is already closed and the error
        // already shown.
        File in = uriToTempFile(uri);
        if (in != null && in.exists()) return in;
        handler.post(() -> {
            dismissProgress();
            toast(failMsg);
        });
        return null;
    }

    private File uriToTempFile(Uri uri) {
        try {
            // Streams the content in 64 KiB chunks into the cache; any failure returns null, and a
            // nanoTime prefix keeps same-named picks apart.
            InputStream in = getContentResolver().openInputStream(uri);
            // 显示名来自外部提供方，去掉路径分隔符，防止写出 cache 目录
            String name = displayName(uri).replace('/', '_');
            File out = new File(getCacheDir(), "" + System.nanoTime() + "_" + name);
            FileOutputStream os = new FileOutputStream(out);
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            os.close();
            in.close();
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    private String displayName(Uri uri) {
        // Falls back to "media" when the provider returns no row or the query throws.
        String name = "media";
        try {
            android.database.Cursor c = getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) name = c.getString(0);
                } finally {
                    c.close();
                }
            }
        } catch (Exception ignored) {
        }
        return name;
    }

    private String baseName(String n) {
        // Cuts at the last dot only when it is not the first character: "clip.final.mp4" gives
        // "clip.final", while ".hidden" and "noext" stay unchanged.
        int d = n.lastIndexOf('.');
        return d > 0 ? n.substring(0, d) : n;
    }

    private void toast(String s) {
        // Must run on the main thread; worker code reaches it only through handler posts.
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    private void vibrate() {
        try {
            // An 8 ms pulse at amplitude 40 on API 26 and later, duration-only below that; any
            // failure, such as a missing vibrate permission, is ignored.
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                v.vibrate(VibrationEffect.createOneShot(8, 40));
            else v.vibrate(8);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is called explicitly after the default back handling.
        finish();
    }
}
