/*
 * Lets the user collect two or more audio or video files, copies each into private storage, and
 * turns them into one output file. Audio goes through FFmpeg and is either joined end to end or
 * mixed together; video goes through MediaEngine.concat. Picks come from the system chooser
 * through onActivityResult or from LocalMediaPicker, and both paths end in importUris, which
 * copies on a worker thread and then appends to paths on the UI thread. startJoin takes a snapshot
 * of paths and runs the chosen job on another worker thread, guarded by busy. On success it writes
 * the file to the export directory, scans and registers it, and shows playback buttons. Every item
 * in one list has the same kind, held in joinVideo, and the mode, slider values and name mode are
 * read by the job when it runs.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.MediaInformation;
import com.arthenica.ffmpegkit.MediaInformationSession;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 「音视频拼歌」无缝拼接工作台。
 *
 * <p>两种方式都提供：</p>
 * <ul>
 *   <li><b>无缝拼接</b>（concat）：把 A 和 B 前后接成一首完整的歌——总时长＝两段之和，
 *       中间不会两首同时响。</li>
 *   <li><b>混音合成</b>（amix）：把几段一起叠加同时播。</li>
 * </ul>
 *
 * <p>视频：两个视频同样可以无缝接起来（走 {@link MediaEngine#concat}）。</p>
 */
public class MusicJoinActivity extends Activity {

    /**
     * Request code for the system chooser; onActivityResult ignores any result that carries
     * another code.
     */
    private static final int REQ_PICK = 5501;
    private static final String PUBLIC_DIR = "晨星导出/音视频拼歌";

    /**
     * Values of mode. startJoin and buildOutputName treat any value other than MODE_JOIN as
     * mixing.
     */
    private static final int MODE_JOIN = 0;   // 无缝拼接（concat）
    private static final int MODE_MIX  = 1;   // 混音合成（amix）

    private LinearLayout root;
    private LinearLayout listBox, resultBox;
    private TextView tvList, tvMode, tvCross, tvMixGain, tvNameMode, tvStatus;

    /**
     * Absolute paths of the private copies made by importUris, in the order they are joined or
     * mixed; the code changes this list only on the UI thread.
     */
    private final List<String> paths = new ArrayList<>();
    // 副本路径 → 原始文件名，供「保留第一个素材原名」使用
    private final Map<String, String> origNames = new ConcurrentHashMap<>();
    private int mode = MODE_JOIN;
    /**
     * Whether the current list holds video. pick and pickLocal refuse the other kind while paths
     * is non-empty, and removing the last row sets this back to false.
     */
    private boolean joinVideo = false;
    // 接缝平滑毫秒（默认 0＝直接接起来、不减时长）。只在 >0 时才在各段首尾做极短淡化。
    private int crossMs = 0;
    // 混音时每条轨音量百分比（默认 100＝原音）
    private int mixGain = 100;
    // 输出命名方式：0=保留第一个素材原名（推荐），1=按序号 001、002…，2=兼容旧的「名+时间戳」
    private int nameMode = 0;
    /**
     * Key in the "join" preferences under which nameMode is kept between launches; onCreate reads
     * it with 0 as the default.
     */
    private static final String PREF_NAME_MODE = "join_name_mode";

    private MediaPlayer resultPlayer;
    private VideoView resultVideo;
    /**
     * Path of the latest successful output, set on the UI thread once a job finishes.
     */
    private String lastResult = "";
    /**
     * startJoin sets this on the UI thread and the worker's finally block clears it, so volatile
     * makes the clearing visible to the next click; while it is true a second job is refused.
     */
    private volatile boolean busy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The crash handler install and the preference read are each guarded, so a failure in
        // either still leaves the screen built with defaults.
        try { CrashHandler.getInstance(this).install(); } catch (Throwable ignored) {}
        try { nameMode = getSharedPreferences("join", MODE_PRIVATE).getInt(PREF_NAME_MODE, 0); }
        catch (Throwable ignored) {}
        buildUi();
    }

    /**
     * Builds the whole screen in code: a fixed top bar over a ScrollView whose vertical column
     * holds the numbered sections, the run button, the result area and the status line. The views
     * kept in fields are the ones that later methods rewrite.
     */
    private void buildUi() {
        LinearLayout host = new LinearLayout(this);
        host.setOrientation(LinearLayout.VERTICAL);
        host.setBackgroundColor(0xFF0B1020);

        host.addView(A11y.topBar(this, "音乐拼歌 · 无缝拼接"),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = dp(14);
        root.setPadding(p, p, p, dp(26));

        ScrollView sc = new ScrollView(this);
        sc.addView(root);
        // Height 0 with weight 1 lets the scroll view fill all the space left under the top bar.
        host.addView(sc, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1.0f));
        setContentView(host);
        try { A11y.avoidStatusBar(this, host); } catch (Throwable ignored) {}

        root.addView(title("音乐拼歌 · 无缝拼接工作台", 21));
        root.addView(sub("两段音乐拼一块儿听不出缝隙；也能几轨混音合成；视频同样能无缝拼接"));
        root.addView(noteCard(
                "怎么用",
                "① 添加两个或更多音频（或视频）→ ② 选「无缝拼接」或「混音合成」→ ③ 直接点「开始合成」→ ④ 试听、到「我的作品」查看。\n"
                        + "R60 无缝拼接说明：现在是「直接接起来」——总时长＝两段之和，一点不会少，中间也不会两首歌同时响。"
                        + "只有接缝处偶尔有轻微「咔哒」时，才把「接缝平滑」调到 10～30 毫秒，它只在接缝首尾做极短淡化，不会减少歌曲长度。"));

        // ---- 1 添加素材 ----
        root.addView(title("1 · 添加素材（至少两个）", 16));
        root.addView(sub("推荐用「从本机选」——直接列出晨星导出等文件夹里的歌，系统文件选择器在某些手机上会漏文件。R153 起每个来源都多了「单个选」：一次只选一个、逐个追加，想按什么顺序拼就按什么顺序一个一个加。"));
        LinearLayout rowLocal = new LinearLayout(this);
        rowLocal.setOrientation(LinearLayout.HORIZONTAL);
        rowLocal.addView(btn("从本机选音频（可多选）", 0xFF16A34A, () -> pickLocal(false, true)));
        rowLocal.addView(btn("从本机选视频（可多选）", 0xFF0891B2, () -> pickLocal(true, true)));
        // The -1 and -2 arguments are MATCH_PARENT and WRAP_CONTENT, as used throughout this
        // screen.
        root.addView(rowLocal, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout rowLocalSingle = new LinearLayout(this);
        rowLocalSingle.setOrientation(LinearLayout.HORIZONTAL);
        rowLocalSingle.addView(btn("从本机选一个音频（逐个加）", 0xFF65A30D, () -> pickLocal(false, false)));
        rowLocalSingle.addView(btn("从本机选一个视频（逐个加）", 0xFF0E7490, () -> pickLocal(true, false)));
        root.addView(rowLocalSingle, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout rowSystem = new LinearLayout(this);
        rowSystem.setOrientation(LinearLayout.HORIZONTAL);
        rowSystem.addView(btn("系统文件选择器·音频（可多选）", 0xFF2563EB, () -> pick(false, true)));
        rowSystem.addView(btn("系统文件选择器·视频（可多选）", 0xFF7C3AED, () -> pick(true, true)));
        root.addView(rowSystem, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout rowSystemSingle = new LinearLayout(this);
        rowSystemSingle.setOrientation(LinearLayout.HORIZONTAL);
        rowSystemSingle.addView(btn("系统选择器·单个音频（逐个加）", 0xFF4F46E5, () -> pick(false, false)));
        rowSystemSingle.addView(btn("系统选择器·单个视频（逐个加）", 0xFF9333EA, () -> pick(true, false)));
        root.addView(rowSystemSingle, new LinearLayout.LayoutParams(-1, -2));
        tvList = label("还没有素材", 13, 0xFF9FB0E0);
        root.addView(tvList);
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(listBox, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout rowClear = new LinearLayout(this);
        rowClear.setOrientation(LinearLayout.HORIZONTAL);
        // Clearing empties only paths. origNames keeps its entries, and the copies stay on disk
        // under their TempRecycler lease.
        rowClear.addView(btn("清空素材", 0xFF475569, () -> {
            paths.clear(); renderList(); setStatus("已清空素材");
        }));
        root.addView(rowClear, new LinearLayout.LayoutParams(-1, -2));

        // ---- 2 选择模式 ----
        root.addView(title("2 · 选择模式", 16));
        tvMode = label("当前模式：无缝拼接", 13, 0xFF7DD3FC);
        root.addView(tvMode);
        LinearLayout rowMode = new LinearLayout(this);
        rowMode.setOrientation(LinearLayout.HORIZONTAL);
        rowMode.addView(btn("无缝拼接（前后接起来）", 0xFF0F766E, () -> setMode(MODE_JOIN)));
        rowMode.addView(btn("混音合成（同时响）", 0xFFB45309, () -> setMode(MODE_MIX)));
        root.addView(rowMode, new LinearLayout.LayoutParams(-1, -2));

        // ---- 3 参数 ----
        root.addView(title("3 · 参数调节", 16));
        tvCross = label(crossLabel(0), 13, 0xFFFCD34D);
        root.addView(tvCross);
        SeekBar sbCross = new SeekBar(this);
        // The slider runs from 0 to 120, and its value is taken directly as crossMs in
        // milliseconds.
        sbCross.setMax(120);
        sbCross.setProgress(crossMs);
        A11y.name(sbCross,
                "接缝平滑，0 到 120 毫秒。0 是直接接起来，不减时长；只有接缝有咔哒声时才调大");
        sbCross.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int pr, boolean u) {
                // Only user drags are stored, so the setProgress calls made while building the
                // screen do not overwrite the field.
                if (!u) return; crossMs = pr;
                String txt = crossLabel(pr);
                tvCross.setText(txt); A11y.name(tvCross, txt);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        root.addView(sbCross, new LinearLayout.LayoutParams(-1, -2));

        tvMixGain = label("混音每轨音量：100%（仅在混音模式生效）", 13, 0xFF86EFAC);
        root.addView(tvMixGain);
        SeekBar sbGain = new SeekBar(this);
        // The range is 0 to 150 percent; at 0, mixAudio writes volume=0.00 for every track.
        sbGain.setMax(150);
        sbGain.setProgress(mixGain);
        A11y.name(sbGain, "混音每轨音量百分比，0 到 150");
        sbGain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int pr, boolean u) {
                if (!u) return; mixGain = pr;
                String txt = "混音每轨音量：" + pr + "%（仅在混音模式生效）";
                tvMixGain.setText(txt); A11y.name(tvMixGain, txt);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        root.addView(sbGain, new LinearLayout.LayoutParams(-1, -2));

        // ---- 输出命名方式 ----
        tvNameMode = label(nameModeLabel(), 13, 0xFFF0ABFC);
        root.addView(tvNameMode);
        root.addView(btn("切换输出命名方式（点一下换一种）", 0xFF9333EA, () -> {
            // Cycles 0 → 1 → 2 → 0, saves the new value at once with apply, and updates both
            // labels.
            nameMode = (nameMode + 1) % 3;
            try { getSharedPreferences("join", MODE_PRIVATE).edit().putInt(PREF_NAME_MODE, nameMode).apply(); }
            catch (Throwable ignored) {}
            String t = nameModeLabel();
            tvNameMode.setText(t); A11y.name(tvNameMode, t);
            setStatus("输出命名：" + nameModeLabel());
        }));

        // ---- 执行 ----
        root.addView(btn("★ 开始合成", 0xFF16A34A, this::startJoin));

        // ---- 4 试听 ----
        root.addView(title("4 · 试听结果", 16));
        resultBox = new LinearLayout(this);
        resultBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(resultBox, new LinearLayout.LayoutParams(-1, -2));
        tvStatus = label("添加至少两个素材后开始", 13, 0xFF9FB0E0);
        root.addView(tvStatus);

        // Fills the list header and the mode label from the current fields after all views exist.
        renderList();
        renderMode();
    }

    /**
     * Each text helper also sets the accessibility name to the shown text through A11y.name.
     */
    private TextView title(String s, int sp) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp);
        t.setTextColor(0xFFE8EDFF); t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        t.setPadding(0, dp(12), 0, dp(4)); A11y.name(t, s); return t;
    }
    private TextView sub(String s) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(12.5f);
        t.setTextColor(0xFF9FB0E0); t.setPadding(0, 0, 0, dp(8));
        A11y.name(t, s); return t;
    }
    private TextView label(String s, int sp, int color) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setPadding(0, dp(3), 0, dp(3)); A11y.name(t, s); return t;
    }

    /** 一段常驻的说明卡片：用最直白的话讲清"无缝拼接到底是怎么回事"。 */
    private View noteCard(String heading, String body) {
        // A rounded, outlined GradientDrawable frames the card. The margins are set on the box
        // itself, so adding it without params keeps them.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF141C3A); bg.setCornerRadius(dp(10));
        bg.setStroke(1, 0xFF26315C);
        box.setBackground(bg);
        box.setPadding(dp(12), dp(10), dp(12), dp(10));
        TextView h = new TextView(this); h.setText(heading); h.setTextSize(14);
        h.setTextColor(0xFF7DD3FC); h.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        A11y.name(h, heading); box.addView(h);
        TextView b = new TextView(this); b.setText(body); b.setTextSize(12.5f);
        b.setTextColor(0xFFB9C6E8); A11y.name(b, body); box.addView(b);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(6), 0, dp(10));
        box.setLayoutParams(lp);
        return box;
    }

    /**
     * Wraps a Runnable as the click action, so callers pass lambdas or method references such as
     * this::startJoin.
     */
    private Button btn(String text, int bg, Runnable action) {
        Button b = new Button(this);
        b.setText(text); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(0xFFFFFFFF);
        b.setMinHeight(dp(44)); A11y.name(b, text);
        GradientDrawable d = new GradientDrawable(); d.setColor(bg); d.setCornerRadius(dp(8));
        b.setBackground(d);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        b.setLayoutParams(lp);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /** 列表项按钮：靠左对齐显示文件名，点自身可移除。 */
    private Button itemBtn(String text, Runnable action) {
        Button b = new Button(this);
        b.setText(text); b.setAllCaps(false); b.setTextSize(13.5f);
        b.setTextColor(0xFFEAF1F8); b.setMinHeight(dp(46));
        // Left and vertically centred text keeps long file names readable across the full-width
        // row.
        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        A11y.name(b, text);
        GradientDrawable d = new GradientDrawable(); d.setColor(0xFF14335C); d.setCornerRadius(dp(8));
        d.setStroke(1, 0xFF2A4E86); b.setBackground(d);
        b.setPadding(dp(12), dp(8), dp(12), dp(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(5), 0, 0);
        b.setLayoutParams(lp);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    // ---------- 选素材 ----------
    private void pick(boolean video) {
        pick(video, true);
    }

    /**
     * Asks any app for openable content of one kind through ACTION_GET_CONTENT.
     * EXTRA_ALLOW_MULTIPLE decides whether onActivityResult gets ClipData or a single data Uri.
     * This method does not set joinVideo; onActivityResult decides the kind.
     */
    private void pick(boolean video, boolean multipleItems) {
        // The kind guard applies only when items already exist, so the first pick of an empty list
        // may be either kind.
        if (!paths.isEmpty() && this.joinVideo != video) {
            setStatus("当前素材是" + (this.joinVideo ? "视频" : "音频") + "，请先清空再加另一种");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(video ? "video/*" : "audio/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multipleItems);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String title = video
                ? (multipleItems ? "选视频（可多选）" : "选一个视频（逐个加）")
                : (multipleItems ? "选音频（可多选）" : "选一个音频（逐个加）");
        try {
            // A failure to start the chooser, for example when no app handles the intent, is
            // reported in the status line.
            startActivityForResult(Intent.createChooser(intent, title), REQ_PICK);
        } catch (Exception e) {
            setStatus("打不开文件选择器：" + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled picks, other request codes and a null result are ignored.
        if (req != REQ_PICK || res != RESULT_OK || data == null) return;
        List<Uri> uris = new ArrayList<>();
        // ClipData is used whenever it is present; otherwise the single data Uri is taken.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) return;
        // When items already exist the batch is imported under their kind, so isVideo always
        // equals joinVideo in that case. Only for an empty list is the kind read from the first
        // uri.
        boolean forceVideo = !paths.isEmpty() && joinVideo;
        boolean firstIsVideo = false;
        // 第一次加素材：用第一个 uri 判断种类
        if (paths.isEmpty()) {
            String type = getContentResolver().getType(uris.get(0));
            // A video MIME type, or a lowercased name ending in one of the listed extensions,
            // marks the batch as video. For example, "clip.MKV" becomes "clip.mkv" and matches
            // even when the type is null.
            firstIsVideo = type != null && type.startsWith("video");
            String n = displayName(uris.get(0)).toLowerCase(Locale.US);
            if (n.matches(".*\\.(mp4|mkv|mov|avi|webm|ts)$")) firstIsVideo = true;
        }
        boolean isVideo = forceVideo ? true : firstIsVideo;
        importUris(uris, isVideo);
    }

    /** 从本机媒体库选择，避免某些手机系统选择器漏文件。 */
    private void pickLocal(boolean video) {
        pickLocal(video, true);
    }

    /**
     * Applies the same kind guard as pick, then hands the choice to LocalMediaPicker. Its callback
     * fixes joinVideo to the requested kind before importing, so importUris' own check passes.
     */
    private void pickLocal(boolean video, boolean multipleItems) {
        if (!paths.isEmpty() && this.joinVideo != video) {
            setStatus("当前素材是" + (this.joinVideo ? "视频" : "音频") + "，请先清空再加另一种");
            return;
        }
        setStatus("正在读取本机媒体库…");
        LocalMediaPicker.show(this, video, multipleItems, uris -> {
            if (uris == null || uris.isEmpty()) { setStatus("没有选中文件"); return; }
            this.joinVideo = video;
            importUris(uris, video);
        });
    }

    /**
     * Rejects a batch whose kind differs from a non-empty list. Each uri is then copied into
     * files/join_src under a fresh name that keeps the source extension. The original display name
     * is recorded in origNames, keyed by the copy's absolute path, which buildOutputName reads
     * later. A uri that throws during copying is skipped silently, so the added count can be lower
     * than uris.size().
     */
    private void importUris(List<Uri> uris, boolean isVideo) {
        if (uris == null || uris.isEmpty()) return;
        if (!paths.isEmpty() && this.joinVideo != isVideo) {
            setStatus("当前素材是" + (this.joinVideo ? "视频" : "音频") + "，不能混加");
            return;
        }
        this.joinVideo = isVideo;
        setStatus("正在导入 " + uris.size() + " 个素材…");
        // The copies run on a worker thread. paths, the list view and status are updated only
        // once, after the whole batch, on the UI thread.
        new Thread(() -> {
            int added = 0;
            List<String> got = new ArrayList<>();
            for (Uri uri : uris) {
                try {
                    String name = displayName(uri);
                    // For file uris the name comes from the path itself instead of the resolver
                    // query.
                    if ("file".equalsIgnoreCase(uri.getScheme()) && uri.getPath() != null)
                        name = new File(uri.getPath()).getName();
                    File dir = new File(getFilesDir(), "join_src");
                    if (!dir.exists()) dir.mkdirs();
                    // Time in milliseconds plus a random number below 100000 keeps copies of the
                    // same source apart; "song.flac" becomes something like
                    // src_<millis>_4821.flac.
                    File dst = new File(dir, "src_" + System.currentTimeMillis() + "_"
                            + (int) (Math.random() * 100000) + extOf(name, isVideo));
                    copy(uri, dst);
                    // 登记到临时文件回收，租期 24 小时
                    try { TempRecycler.get().lease(dst, 86400000L); } catch (Throwable ignored) {}
                    // origNames is a ConcurrentHashMap because this worker thread writes it while
                    // the UI thread may read it.
                    origNames.put(dst.getAbsolutePath(), name);
                    got.add(dst.getAbsolutePath());
                    added++;
                } catch (Exception ignored) {}
            }
            final int fAdded = added;
            runOnUiThread(() -> {
                paths.addAll(got);
                renderList();
                setStatus("已添加 " + fAdded + " 个素材，共 " + paths.size() + " 个");
            });
        }, "join-import").start();
    }

    /**
     * Reads DISPLAY_NAME from the first row of a resolver query. Any exception, a missing column
     * or an empty value leaves the default name, so callers always get a non-null string.
     */
    private String displayName(Uri uri) {
        String nm = "素材";
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) { String s = c.getString(idx); if (s != null && !s.isEmpty()) nm = s; }
            }
        } catch (Throwable ignored) {}
        return nm;
    }

    /**
     * Keeps everything from the last dot, so "song.flac" gives ".flac". A name with no dot, or
     * with its only dot first as in ".tmp", gets .mp4 for video or .mp3 for audio.
     */
    private String extOf(String name, boolean video) {
        int dot = name.lastIndexOf('.');
        if (dot > 0) return name.substring(dot);
        return video ? ".mp4" : ".mp3";
    }

    /**
     * Streams the source into dst in 64 KiB blocks. File uris are opened directly by path; any
     * other uri is opened through the content resolver. The input is closed in finally, and any
     * exception goes up to importUris, which then skips that uri.
     */
    private void copy(Uri uri, File dst) throws Exception {
        InputStream in = null;
        try {
            if ("file".equalsIgnoreCase(uri.getScheme()) && uri.getPath() != null)
                in = new FileInputStream(uri.getPath());
            else in = getContentResolver().openInputStream(uri);
            try (FileOutputStream out = new FileOutputStream(dst)) {
                if (in == null) throw new Exception("读不到文件内容");
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            }
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Rebuilds every row from paths. Each row removes its own index and then rerenders, so after
     * any change all rows carry fresh indexes. It returns early if called before buildUi has
     * created listBox.
     */
    private void renderList() {
        if (listBox == null) return;
        listBox.removeAllViews();
        String head = "素材清单（" + paths.size() + " 个，" + (joinVideo ? "视频" : "音频") + "）";
        tvList.setText(head); A11y.name(tvList, head);
        for (int i = 0; i < paths.size(); i++) {
            final int idx = i;
            File f = new File(paths.get(i));
            String label = "第 " + (i + 1) + " 个：" + f.getName() + "　（点此项可移除）";
            listBox.addView(itemBtn(label, () -> {
                paths.remove(idx);
                // Emptying the list by removal frees the kind, so the next pick may switch between
                // audio and video.
                if (paths.isEmpty()) joinVideo = false;
                renderList();
                setStatus("已移除第 " + (idx + 1) + " 个素材");
            }));
        }
    }

    /**
     * Zero gets the direct-join wording; any other value gets the short-fade wording.
     */
    private String crossLabel(int ms) {
        return "接缝平滑：" + ms + " 毫秒"
                + (ms == 0 ? "（直接接起来，不减时长，推荐）"
                        : "（仅接缝首尾极短淡化，不减时长）");
    }

    /** 命名方式说明文案 */
    private String nameModeLabel() {
        if (nameMode == 0) return "输出命名：保留第一个素材原名（推荐，适合小说连拼）";
        if (nameMode == 1) return "输出命名：按序号 001、002…（不带其他文字）";
        return "输出命名：默认名+时间戳（旧行为）";
    }

    /** 根据当前命名方式生成输出文件名（含扩展名）。 */
    private String buildOutputName(List<String> srcs, String stamp, boolean isVideo) {
        // The extension depends only on the kind, and the same kind decides the encoder used by
        // the job.
        String ext = isVideo ? ".mp4" : ".mp3";
        // Mode 0 uses no time in the name, so every run whose first source has the same original
        // name gets the same file name. With an empty srcs it falls through to the later branches.
        if (nameMode == 0 && !srcs.isEmpty()) {
            // The sources are the copies made by importUris, so the base is the original name
            // recorded for the first copy, falling back to the copy's own name.
            String orig = origNames.get(srcs.get(0));
            String base = orig != null ? orig : new File(srcs.get(0)).getName();
            int dot = base.lastIndexOf('.');
            if (dot > 0) base = base.substring(0, dot);
            // 去掉文件名里不安全的字符
            base = base.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
            // Example: "A/B: live.mp3" loses its extension, becomes "A_B_ live", and is returned
            // as "A_B_ live.mp3". A base that is empty after trimming gets the fixed fallback
            // name.
            if (base.isEmpty()) base = "合并";
            return base + ext;
        }
        // This mode yields the first free number (001, 002…) plus the extension in the output
        // directory.
        if (nameMode == 1) {
            File dir = publicDir();
            // Only names with the same extension are checked, so 001.mp4 does not block 001.mp3.
            // With 001.mp3 and 002.mp3 present, the result is 003.mp3.
            int n = 1;
            while (new File(dir, String.format(Locale.CHINA, "%03d", n) + ext).exists()) n++;
            return String.format(Locale.CHINA, "%03d", n) + ext;
        }
        // nameMode == 2 或保底：旧的「名+时间戳」
        String pre = isVideo ? "视频无缝拼接_"
                : (mode == MODE_JOIN ? "音乐无缝拼接_" : "音乐混音_");
        // The prefix depends on kind and mode, and the millisecond stamp from startJoin follows
        // it.
        return pre + stamp + ext;
    }

    // ---------- 模式切换 ----------
    private void setMode(int m) {
        // Only the label and status change here; the mode takes effect at the next startJoin.
        mode = m; renderMode();
        setStatus(m == MODE_JOIN ? "已选无缝拼接：前后直接接起来，不减时长、中间不会两首同时响"
                : "已选混音合成：几段同时播放叠加");
    }
    private void renderMode() {
        String t = "当前模式：" + (mode == MODE_JOIN ? "无缝拼接" : "混音合成")
                + (joinVideo ? "（视频将用无停顿拼接）" : "");
        tvMode.setText(t); A11y.name(tvMode, t);
    }

    // ---------- 执行 ----------
    private void startJoin() {
        // Refuses a run while busy is set or while fewer than two items are listed.
        if (busy) { setStatus("上一次合成还在进行中，请稍候"); return; }
        if (paths.size() < 2) { setStatus("请至少添加两个素材"); return; }
        // 校验文件还在
        List<String> srcs = new ArrayList<>();
        // srcs is a snapshot of the paths whose copies still exist, so list edits made during the
        // job do not reach the worker. Missing copies are dropped without notice as long as at
        // least two remain.
        for (String p : paths) if (new File(p).exists()) srcs.add(p);
        if (srcs.size() < 2) { setStatus("素材文件已失效，请重新添加"); return; }

        // busy is set before the dialog and the thread start, so a quick second click is already
        // refused.
        busy = true;
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(joinVideo ? "正在无缝拼接视频，请稍候…" : "正在合成音频，请稍候…");
        // The dialog is indeterminate and cannot be cancelled; it covers the screen until the
        // worker posts its result.
        pd.setIndeterminate(true); pd.setCancelable(false); pd.show();
        setStatus("开始合成 " + srcs.size() + " 个素材…");

        new Thread(() -> {
            String outPath = "";
            String err = "";
            try {
                File outDir = publicDir();
                // The stamp carries milliseconds and is used only by name mode 2 or the fallback.
                String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA).format(new Date());
                String outName = buildOutputName(srcs, stamp, joinVideo);
                File dst = new File(outDir, outName);

                if (joinVideo) {
                    // 视频无缝拼接：走 MediaEngine.concat
                    File work = new File(getCacheDir(), "join_work_" + System.currentTimeMillis());
                    // Scratch directory under the cache for the concat engine, deleted right after
                    // the call whether or not the engine succeeded.
                    work.mkdirs();
                    MediaEngine.Result r = MediaEngine.concat(srcs, dst.getAbsolutePath(), work, null, null);
                    deleteDir(work);
                    // Video success comes from the engine's ok flag; otherwise the engine's
                    // message becomes the error text.
                    if (r != null && r.ok) outPath = dst.getAbsolutePath();
                    else err = r == null ? "拼接引擎无返回" : r.message;
                } else if (mode == MODE_JOIN) {
                    // Audio counts as successful only when exec returned null and the output file
                    // exists with a non-zero length.
                    err = joinAudio(srcs, dst.getAbsolutePath(), crossMs);
                    if (err == null && dst.exists() && dst.length() > 0) outPath = dst.getAbsolutePath();
                } else {
                    err = mixAudio(srcs, dst.getAbsolutePath(), mixGain);
                    if (err == null && dst.exists() && dst.length() > 0) outPath = dst.getAbsolutePath();
                }

                // Only when a file was produced is it scanned into the media store, marked as a
                // "join" check-in event, and registered as a work with a label and MIME type that
                // match its kind.
                if (!outPath.isEmpty()) {
                    scanIntoMediaStore(dst, joinVideo);
                    CheckinEvent.mark(this, "join");
                    WorksRegistry.add(this, outPath,
                            joinVideo ? "视频拼接" : (mode == MODE_JOIN ? "音乐拼接" : "音乐混音"),
                            joinVideo ? "video/mp4" : "audio/mpeg");
                }
            } catch (Exception e) {
                err = e.getMessage() == null ? "合成异常" : e.getMessage();
            } finally {
                // busy is cleared here, before the UI callback runs, so a new job can be accepted
                // while the dialog is still being closed.
                busy = false;
            }
            final String fOut = outPath, fErr = err;
            runOnUiThread(() -> {
                // Dismissal is guarded so that a failure there does not stop the result or the
                // error from being shown.
                try { if (pd.isShowing()) pd.dismiss(); } catch (Throwable ignored) {}
                if (!fOut.isEmpty()) {
                    lastResult = fOut;
                    setStatus("合成完成，已保存到「音乐/晨星导出/音视频拼歌」：" + fOut);
                    announce("合成完成");
                    renderResult(fOut);
                } else {
                    setStatus("合成失败：" + fErr);
                    announce("合成失败");
                }
            });
        }, "join-run").start();
    }

    /** 无缝拼接音频：filter_complex：各段先经 aresample 矫正时间戳，
     *  可选在首尾做极短淡化（afade），最后 concat 串起来，编码 mp3。成功返回 null，失败返回原因。 */
    private String joinAudio(List<String> srcs, String outPath, int crossMs) {
        // Builds one ffmpeg argument list: every source as an input, one filter chain per input
        // labelled [a0], [a1]…, and a concat of all labels into [out], encoded as 256k stereo MP3
        // at 44.1 kHz. With two inputs and crossMs 0 the graph is
        // [0:a]aresample=async=1:first_pts=0[a0];[1:a]aresample=async=1:first_pts=0[a1];[a0][a1]concat=n=2:v=0:a=1[out].
        // The total length is the sum of the parts.
        List<String> cmd = new ArrayList<>();
        cmd.add("-y"); cmd.add("-hide_banner");
        cmd.add("-loglevel"); cmd.add("error");
        // -nostdin：不让 ffmpeg 读取 stdin
        cmd.add("-nostdin");
        // Input index i in the filter graph is element i of srcs, so list order is playback order.
        for (String s : srcs) { cmd.add("-i"); cmd.add(s); }

        StringBuilder fc = new StringBuilder();
        double cf = crossMs / 1000.0;
        for (int i = 0; i < srcs.size(); i++) {
            // Chains are separated by semicolons, and none is written before the first chain.
            if (i > 0) fc.append(";");
            fc.append("[").append(i).append(":a]")
              // async=1 矫正时间戳，first_pts=0 让每段从 0 起计
              .append("aresample=async=1:first_pts=0");
            // 可选接缝平滑（仅 >0 时才做）：只在每段首尾做一点极短渐变，把拼接点那一下
            // 「咔哒」抹平——它只改首尾的音量包络，不改时长。crossMs=0 时整段不加 afade，
            // 就是「直接接起来」。
            if (crossMs > 0) {
                // Each source is probed only when fading is on. A failed probe returns 0, and then
                // the fade-out below is skipped.
                long dur = probeDurationMs(srcs.get(i));
                // 段头淡入
                String di = String.format(Locale.US, "%.3f", cf);
                fc.append(",afade=t=in:st=0:d=").append(di);
                // 段尾淡出（仅在测得的时长够长时做）
                if (dur > (long)(cf * 1000) + 50) {
                    // The fade-out starts cf seconds before the measured end: a 180000 ms track
                    // gives st=179.980. It is added only when dur exceeds cf in milliseconds plus
                    // 50, which is 70 ms in this example.
                    String ds = String.format(Locale.US, "%.3f", dur / 1000.0 - cf);
                    fc.append(",afade=t=out:st=").append(ds).append(":d=").append(di);
                }
            }
            fc.append("[a").append(i).append("]");
        }
        // After all chains, the labels are listed in order as concat inputs. n must equal the
        // number of inputs, and v=0:a=1 asks for an audio-only output.
        fc.append(";");
        for (int i = 0; i < srcs.size(); i++) fc.append("[a").append(i).append("]");
        fc.append("concat=n=").append(srcs.size()).append(":v=0:a=1[out]");

        cmd.add("-filter_complex"); cmd.add(fc.toString());
        cmd.add("-map"); cmd.add("[out]");
        // The bit rate, 44.1 kHz sample rate and two channels are forced, so sources with
        // different formats come out as one uniform MP3.
        cmd.add("-c:a"); cmd.add("libmp3lame"); cmd.add("-b:a"); cmd.add("256k");
        cmd.add("-ar"); cmd.add("44100"); cmd.add("-ac"); cmd.add("2");
        cmd.add(outPath);
        return exec(cmd);
    }

    /** 用 ffprobe 取一段音频的实测时长（毫秒）。失败返回 0（0 时调用方会跳过末端 afade）。 */
    private static long probeDurationMs(String path) {
        // Parses ffprobe's duration string as seconds and converts it to milliseconds, so "183.45"
        // gives 183450. A null session, info or duration, or any parse error, gives 0.
        try {
            MediaInformationSession s = FFprobeKit.getMediaInformation(path);
            MediaInformation info = s == null ? null : s.getMediaInformation();
            String d = info == null ? null : info.getDuration();
            if (d == null) return 0;
            return (long)(Double.parseDouble(d) * 1000);
        } catch (Throwable t) {
            return 0;
        }
    }

    /** 混音合成：filter_complex：amix 把各段叠加同时播，每轨音量可调，最后 alimiter 防削顶。
     *  duration=longest：按最长那段收尾，不会被短的截掉。最长输出 600 秒。 */
    private String mixAudio(List<String> srcs, String outPath, int gainPct) {
        // Each input passes through volume into [g0], [g1]…, and all labels go into amix with
        // duration=longest and dropout_transition=0, then alimiter, into [mix]. With gain 80 and
        // two inputs the graph is
        // [0:a]volume=0.80[g0];[1:a]volume=0.80[g1];[g0][g1]amix=inputs=2:duration=longest:dropout_transition=0,alimiter[mix].
        // Output is 192k stereo MP3 at 44.1 kHz, cut at 600 seconds by -t.
        List<String> cmd = new ArrayList<>();
        cmd.add("-y"); cmd.add("-hide_banner");
        cmd.add("-loglevel"); cmd.add("error");
        cmd.add("-nostdin");
        for (String s : srcs) { cmd.add("-i"); cmd.add(s); }
        // 每轨音量：100%=原音，低于100会变轻，高于100会变响；amix 后 alimiter 兜底防削顶。
        double vol = gainPct / 100.0;
        // The percent becomes a factor with two decimals: 150 gives 1.50 and 0 gives 0.00.
        StringBuilder fc = new StringBuilder();
        for (int i = 0; i < srcs.size(); i++) {
            fc.append("[").append(i).append(":a]volume=")
              .append(String.format(Locale.US, "%.2f", vol))
              .append("[g").append(i).append("]");
            // No semicolon is written after the last chain here; the one before the amix stage is
            // added right after the loop.
            if (i < srcs.size() - 1) fc.append(";");
        }
        fc.append(";");
        for (int i = 0; i < srcs.size(); i++) fc.append("[g").append(i).append("]");
        fc.append("amix=inputs=").append(srcs.size())
          .append(":duration=longest:dropout_transition=0,alimiter[mix]");
        cmd.add("-filter_complex"); cmd.add(fc.toString());
        cmd.add("-map"); cmd.add("[mix]");
        cmd.add("-c:a"); cmd.add("libmp3lame"); cmd.add("-b:a"); cmd.add("192k");
        cmd.add("-ar"); cmd.add("44100"); cmd.add("-ac"); cmd.add("2");
        // 限定最大 10 分钟保护
        cmd.add("-t"); cmd.add("600");
        cmd.add(outPath);
        return exec(cmd);
    }

    /** 执行一条 ffmpeg；成功返回 null，失败返回原因。 */
    private String exec(List<String> cmd) {
        // Runs ffmpeg synchronously on the calling thread, which is the job's worker thread in
        // startJoin. Only the return code decides success. On failure it reads the full log, or
        // the plain log if that call throws, and picks the most telling line. If none is found it
        // uses the return code text, then keeps at most the last 260 characters. Any throw becomes
        // its message.
        try {
            FFmpegSession s = FFmpegKit.executeWithArguments(cmd.toArray(new String[0]));
            ReturnCode rc = s == null ? null : s.getReturnCode();
            if (rc != null && ReturnCode.isSuccess(rc)) return null;
            String log = "";
            try { if (s != null) log = String.valueOf(s.getAllLogsAsString()); } catch (Throwable ignored) {
                try { if (s != null) log = String.valueOf(s.getLogsAsString()); } catch (Throwable ignored2) {}
            }
            // 优先截取 ffmpeg 自己的错误行
            String msg = pickFfmpegError(log);
            if (msg.isEmpty()) msg = "FFmpeg 返回 " + (rc == null ? "空" : rc.toString());
            return msg.length() > 260 ? msg.substring(msg.length() - 260) : msg;
        } catch (Throwable t) {
            return t.getMessage() == null ? "引擎异常" : t.getMessage();
        }
    }

    /**
     * Returns the first non-empty line that contains any keyword, ignoring case and cut to its
     * last 240 characters. If no line matches, it returns the last non-empty line, cut to its last
     * 200. A null or empty log gives "". For example, a line reading "Invalid data found when
     * processing input" is picked through "invalid".
     */
    private static String pickFfmpegError(String log) {
        if (log == null || log.isEmpty()) return "";
        String[] lines = log.split("\\r?\\n");
        String tail = "";
        for (String line : lines) {
            String v = line == null ? "" : line.trim();
            if (v.isEmpty()) continue;
            String low = v.toLowerCase(Locale.US);
            if (low.contains("error") || low.contains("invalid") || low.contains("no such")
                    || low.contains("failed") || low.contains("cannot") || low.contains("unable")
                    || low.contains("not found") || low.contains("codec") || low.contains("unknown")) {
                return v.length() > 240 ? v.substring(v.length() - 240) : v;
            }
            tail = v;
        }
        return tail.length() > 200 ? tail.substring(tail.length() - 200) : tail;
    }

    // ---------- 试听 ----------
    private void stopResult() {
        // Stops and releases the audio player and nulls its field, then stops the video view. Each
        // step is guarded, so a player in a bad state does not block the rest.
        if (resultPlayer != null) { try { resultPlayer.stop(); } catch (Throwable ignored) {} try { resultPlayer.release(); } catch (Throwable ignored) {} resultPlayer = null; }
        try { if (resultVideo != null) { resultVideo.stopPlayback(); resultVideo = null; } } catch (Throwable ignored) {}
    }
    /**
     * Replaces the result area with two buttons. Play stops any earlier playback, then either adds
     * a VideoView below the buttons that starts once prepared, or prepares a MediaPlayer on the UI
     * thread and starts it. Stop tears playback down and rebuilds the two buttons, which also
     * removes any VideoView. The kind is read from joinVideo when the button is clicked.
     */
    private void renderResult(String path) {
        resultBox.removeAllViews();
        resultBox.addView(btn("▶ 试听 / 观看合成结果", 0xFF0891B2, () -> {
            stopResult();
            try {
                if (joinVideo) {
                    resultVideo = new VideoView(this);
                    MediaController mc = new MediaController(this);
                    // The controller is anchored to the video view so its controls appear over it.
                    mc.setAnchorView(resultVideo);
                    resultVideo.setMediaController(mc);
                    resultVideo.setVideoPath(path);
                    resultBox.addView(resultVideo, new LinearLayout.LayoutParams(-1, dp(220)));
                    resultVideo.setOnPreparedListener(mp -> { try { resultVideo.start(); } catch (Throwable ignored) {} });
                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog of its own.
                    resultVideo.setOnErrorListener((mp, w, e) -> { setStatus("视频无法解码"); return true; });
                } else {
                    resultPlayer = new MediaPlayer();
                    resultPlayer.setDataSource(path);
                    // prepare is the synchronous call, so the UI thread waits here until the file
                    // is ready to play.
                    resultPlayer.prepare();
                    resultPlayer.start();
                    resultPlayer.setOnCompletionListener(mp -> setStatus("试听完毕"));
                    setStatus("正在试听合成结果");
                }
            } catch (Throwable t) {
                setStatus("试听失败：" + t.getMessage());
            }
        }));
        resultBox.addView(btn("■ 停止试听", 0xFF475569, () -> { stopResult(); resultBox.removeAllViews(); renderResult(path); setStatus("已停止试听"); }));
    }

    // ---------- 公共目录 ----------
    /** 成果的输出目录，由 ExportDirs 按任务名「音乐拼歌」给出。 */
    private File publicDir() {
        // This one directory serves both as the output location and as the folder scanned by the
        // numbering loop in buildOutputName.
        return ExportDirs.taskDir(this, "音乐拼歌");
    }
    /**
     * The MIME type is fixed by kind, no completion callback is passed, and any exception is
     * swallowed.
     */
    private void scanIntoMediaStore(File f, boolean isVideo) {
        try {
            String mime = isVideo ? "video/mp4" : "audio/mpeg";
            // The written file is scanned so the existing file is indexed in place.
            MediaScannerConnection.scanFile(this,
                    new String[]{f.getAbsolutePath()}, new String[]{mime}, null);
        } catch (Throwable ignored) {}
    }

    /**
     * Deletes only the plain files directly inside d, then d itself; subfolders are not entered,
     * and File.delete on a non-empty folder just returns false.
     */
    private static void deleteDir(File d) {
        try { if (d != null && d.isDirectory()) { File[] fs = d.listFiles();
            if (fs != null) for (File f : fs) if (f.isFile()) f.delete(); d.delete(); } } catch (Throwable ignored) {}
    }

    // ---------- 反馈 ----------
    private void setStatus(String s) { tvStatus.setText(s); A11y.name(tvStatus, s); }
    /**
     * Speaks the text through accessibility and also shows a long toast, each guarded on its own.
     */
    private void announce(String s) {
        try { getWindow().getDecorView().announceForAccessibility(s); } catch (Throwable ignored) {}
        try { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
    }
    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(14) = 14 × 2.75 + 0.5 = 39.0, which
     * gives 39.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Releases any preview player along with the activity; a job still running on its worker
     * thread is not stopped here.
     */
    @Override
    protected void onDestroy() { stopResult(); super.onDestroy(); }
}
