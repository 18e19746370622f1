/*
 * Imports one audio or video file into app-private storage, lets the user pick start and end
 * times, builds a list of segments with keep or drop flags, and exports the kept segments with
 * FFmpeg (through FFmpegKit) into a public export folder. Times can come from minute and second
 * dialogs, typed fields, a coarse seek bar, quick-split presets, or the live playback position of
 * a built-in player, which also supports fixed-step jumps and an A/B loop. The fields srcPath,
 * isVideo, durationMs, startMs, endMs and segments carry data from import through time selection
 * to export. Import, preview and export run on their own threads and post UI changes back through
 * runOnUiThread. On export each kept segment is cut to a temporary file, then merged or copied one
 * per file, optionally mixed with background music when it is audio, and registered with the media
 * index.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaSplitActivity extends Activity {

    /**
     * Request code passed to startActivityForResult in pick and checked in onActivityResult, so
     * results from any other request are ignored.
     */
    private static final int REQ_PICK = 4301;
    private static final String PUBLIC_DIR = "星河导出/音视频分割";

    /**
     * One time range in milliseconds from the start of the source file; keep is flipped from the
     * segment list, and export uses only segments with keep set and endMs greater than startMs.
     */
    private static final class Segment { long startMs; long endMs; boolean keep = true; Segment(long startMs, long endMs){this.startMs=startMs;this.endMs=endMs;} }

    private LinearLayout root;
    private String srcPath = "";
    private String srcName = "";
    private boolean isVideo = false;
    /**
     * Records which chooser was opened; isVideo is updated only when a result arrives, so
     * cancelling the chooser leaves the current file's type unchanged.
     */
    private boolean pickVideo = false;
    /**
     * Zero means the length is unknown; most clamps below apply only when this is above zero.
     */
    private long durationMs = 0L;
    /**
     * The current range; syncTimeViews mirrors it into the labels and the four minute/second
     * fields.
     */
    private long startMs = 0L;
    private long endMs = 0L;
    /**
     * Read and changed only on the UI thread; doExport copies the kept entries into a separate
     * list before its worker thread starts.
     */
    private final List<Segment> segments = new ArrayList<>();

    // UI
    private TextView tvFile, tvDuration, tvStart, tvEnd, tvStatus, tvSeek;
    private EditText etStartM, etStartS, etEndM, etEndS;
    private SeekBar seek;
    // 边听边切控件
    private TextView tvListenTime, tvAb;
    private SeekBar listenSeek;
    private Button btnStep, btnExportMode;
    private LinearLayout segBox, videoListenBox;
    private EditText etBgm;

    private MediaPlayer previewPlayer;     // 裁切后的预览片段
    private File lastPreview;              // 上一次的预览片段文件
    private MediaPlayer listenPlayer;      // 音频整首试听
    private VideoView listenVideo;         // 视频整首试听
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * the ticker posted here runs on the UI thread and may touch views directly.
     */
    private final android.os.Handler listenHandler = new android.os.Handler();
    private Runnable listenTicker;
    /**
     * While true, the ticker neither overwrites the drag position nor lets the A/B loop pull
     * playback back.
     */
    private boolean listenSeekDragging = false;

    // 进度条快进步长（秒）
    private int seekStepSec = 10;
    // A/B 循环
    private long abA = -1L;
    private long abB = -1L;
    private boolean abEnabled = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
            // Any failure while installing the crash handler is swallowed so the screen is still
            // built.
            try { com.ixverix.dibeta.CrashHandler.getInstance(this).install(); } catch (Throwable t) {}
buildUi();
    }

    /**
     * Adds every section directly to root while recording child indices around three sections,
     * then folds those ranges into collapsible groups at the end, so views must be added in
     * display order before the folding runs.
     */
    private void buildUi() {
            LinearLayout __page = new LinearLayout(this);
            __page.setOrientation(LinearLayout.VERTICAL);
            __page.setBackgroundColor(0xFF0B1020);
            __page.addView(A11y.topBar(this, "音视频精确分割"), new LinearLayout.LayoutParams(-1, -2));
            root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(14), dp(14), dp(14), dp(26));
            ScrollView __sv = new ScrollView(this);
            __sv.addView(root);
            // Zero height with weight 1 lets the scroll area fill the space left below the top
            // bar.
            __page.addView(__sv, new LinearLayout.LayoutParams(-1, 0, 1));
            setContentView(__page);
            try { A11y.avoidStatusBar(this, __page); } catch (Throwable t) {}


        root.addView(title("音视频精确分割工作台", 21));
        root.addView(sub("不会填时间也能切：边播放边快进快退，听到位置直接切；高手也可按分秒精确切分"));

        // 使用说明
        root.addView(noteCard("怎么用（两种方法二选一）",
            "方法一（最简单，推荐）：选文件 → 点「★ 边听边切」里的播放 → 快退/快进找位置（可反复听，用 AB 循环）"
            + " → 点「这里设为起点/终点」或「一刀切成两首」→ 导出，全程不用填时间。\n"
            + "方法二（精确到分秒）：用「设置起点/设置终点」逐级选分钟、秒钟，或直接在输入框填分和秒"
            + " → 点快捷模式或「添加当前区间」→ 逐条勾选要保留的段 → 导出。"));

        LinearLayout pick = new LinearLayout(this);
        pick.setOrientation(LinearLayout.HORIZONTAL);
        pick.addView(btn("选择音频", 0xFF2563EB, () -> pick(false)));
        pick.addView(btn("选择视频", 0xFF7C3AED, () -> pick(true)));
        root.addView(pick, new LinearLayout.LayoutParams(-1, -2));
        root.addView(sub("找不到文件时，用下面「从本机选」——直接列出星河导出等文件夹里的音视频"));
        LinearLayout lp = new LinearLayout(this);
        lp.setOrientation(LinearLayout.HORIZONTAL);
        lp.addView(btn("从本机选音频", 0xFF16A34A, () -> pickLocal(false)));
        lp.addView(btn("从本机选视频", 0xFF0891B2, () -> pickLocal(true)));
        root.addView(lp, new LinearLayout.LayoutParams(-1, -2));

        tvFile = label("尚未选择文件", 14, 0xFFE8EDFF);
        root.addView(tvFile);
        tvDuration = label("时长：未知", 13, 0xFF9FB0E0);
        root.addView(tvDuration);

        // ===== 第一节：精确时间点 =====
        int __sec1Start = root.getChildCount();
        // The child count recorded just above marks where section one begins; the count taken
        // after its seek bar marks the end, exclusive.
        root.addView(title("1 · 精确时间点（分 : 秒）", 16));
        LinearLayout tp = new LinearLayout(this);
        tp.setOrientation(LinearLayout.HORIZONTAL);
        tp.setGravity(Gravity.CENTER_VERTICAL);
        tp.addView(btn("设置起点", 0xFF0891B2, () -> pickTime(true)));
        tp.addView(btn("设置终点", 0xFFB45309, () -> pickTime(false)));
        root.addView(tp, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout s1 = new LinearLayout(this); s1.setOrientation(LinearLayout.HORIZONTAL); s1.setGravity(Gravity.CENTER_VERTICAL);
        s1.addView(smallLabel("起点"));
        etStartM = numEdit("分"); s1.addView(etStartM);
        s1.addView(smallLabel("分"));
        etStartS = numEdit("秒"); s1.addView(etStartS);
        s1.addView(smallLabel("秒"));
        root.addView(s1, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout s2 = new LinearLayout(this); s2.setOrientation(LinearLayout.HORIZONTAL); s2.setGravity(Gravity.CENTER_VERTICAL);
        s2.addView(smallLabel("终点"));
        etEndM = numEdit("分"); s2.addView(etEndM);
        s2.addView(smallLabel("分"));
        etEndS = numEdit("秒"); s2.addView(etEndS);
        s2.addView(smallLabel("秒"));
        root.addView(s2, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout ap = new LinearLayout(this); ap.setOrientation(LinearLayout.HORIZONTAL);
        ap.addView(btn("应用输入的分秒", 0xFF16A34A, () -> applyTypedTime()));
        ap.addView(btn("把进度条位置设为起点", 0xFF334155, () -> setFromSeek(true)));
        ap.addView(btn("把进度条位置设为终点", 0xFF334155, () -> setFromSeek(false)));
        root.addView(ap, new LinearLayout.LayoutParams(-1, -2));

        tvStart = label("起点 00:00", 13, 0xFF7DD3FC);
        tvEnd = label("终点 00:00", 13, 0xFFFCD34D);
        root.addView(tvStart); root.addView(tvEnd);
        root.addView(title("2 · 进度条辅助定位", 16));
        tvSeek = label("当前定位 00:00", 13, 0xFF86EFAC);
        root.addView(tvSeek);
        seek = new SeekBar(this);
        // Range 0 to 100, so each step is one percent of the duration; for example, 200000 ms at
        // progress 37 gives 200000 * 37 / 100 = 74000 ms, shown as 01:14.
        seek.setMax(100);
        A11y.name(seek, "时间进度条");
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // Multiplying before dividing keeps precision in long arithmetic; when the
                // duration is unknown every position reads 00:00.
                long pos = durationMs * p / 100L;
                String s = "当前定位 " + fmt(pos);
                tvSeek.setText(s);
                A11y.name(tvSeek, s);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        root.addView(seek, new LinearLayout.LayoutParams(-1, -2));
            int __sec1End = root.getChildCount();

        // ===== 「★ 边听边切」—— 不会填时间也能切的核心面板 =====
        int __sec2Start = root.getChildCount();
        root.addView(title("★ 边听边切（最简单：不用填时间，听着定位直接切）", 16));
        root.addView(noteCard("给不会填时间的朋友",
            "选好文件后点「▶ 播放」，用快退 / 快进找到你要的位置，边听边挪；想反复听某一小段，"
            + "就在那段的开头点「设 A 点」、结尾点「设 B 点」，再开「AB 循环」，它会来回播这一小段。"
            + "听到满意的位置，直接点「这里设为起点 / 终点」，或点「在此一刀切成两首」，不用手动填任何分秒。"));
        tvListenTime = label("播放位置 00:00 / 00:00", 13, 0xFFFDE68A);
        tvListenTime.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(tvListenTime);
        // 整首试听的可拖进度条（拖到哪快进到哪）
        listenSeek = new SeekBar(this);
        // Finer range than the positioning bar: each step is a tenth of a percent, so 180000 ms at
        // progress 250 gives 45000 ms, shown as 00:45.
        listenSeek.setMax(1000);
        A11y.name(listenSeek, "播放进度条，可左右滑动快进快退定位");
        listenSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // Only user drags refresh the label here; the ticker moves this bar
                // programmatically, and seekListen writes the label after a real seek.
                if (fromUser) {
                    String s = "播放位置 " + fmt(durationMs * p / 1000L) + " / " + fmt(durationMs);
                    tvListenTime.setText(s);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar sb) { listenSeekDragging = true; }
            @Override public void onStopTrackingTouch(SeekBar sb) {
                // The seek is applied once, on release, rather than on every change during the
                // drag.
                listenSeekDragging = false;
                // 拖到哪快进到哪；拖动时会接管定位，自动关闭 AB 循环以免把位置拉回去
                if (abEnabled) {
                    abEnabled = false;
                    renderAb();
                    setStatus("已自动关闭 AB 循环，方便你定位");
                }
                // Converts the released progress back to milliseconds with the same 1000-step
                // scale the ticker uses to set it.
                seekListen(durationMs * sb.getProgress() / 1000L);
            }
        });
        root.addView(listenSeek, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout lt = new LinearLayout(this); lt.setOrientation(LinearLayout.HORIZONTAL);
        lt.addView(btn("▶ 播放", 0xFF16A34A, () -> listenPlay()));
        lt.addView(btn("⏸ 暂停", 0xFFCA8A04, () -> listenPause()));
        lt.addView(btn("■ 停止", 0xFF475569, () -> listenStop()));
        root.addView(lt, new LinearLayout.LayoutParams(-1, -2));
        // 快退 / 快进
        LinearLayout lj = new LinearLayout(this); lj.setOrientation(LinearLayout.HORIZONTAL);
        lj.addView(btn("⏪ 快退", 0xFF2563EB, () -> listenJump(false)));
        // Kept in a field so cycleStep and adoptUri can relabel it.
        btnStep = btn("步长 10 秒（点我改）", 0xFF334155, () -> cycleStep());
        lj.addView(btnStep);
        lj.addView(btn("快进 ⏩", 0xFF2563EB, () -> listenJump(true)));
        root.addView(lj, new LinearLayout.LayoutParams(-1, -2));
        // 开口报一下当前位置
        root.addView(btn("🔊 报一下当前位置", 0xFF0E7490, () -> {
            announce("播放位置 " + fmt(listenPos()) + "，总共 " + fmt(durationMs));
        }));
        // 用当前听到的位置写起点/终点（不用填分秒）
        LinearLayout lpos = new LinearLayout(this); lpos.setOrientation(LinearLayout.HORIZONTAL);
        lpos.addView(btn("这里设为起点", 0xFF0891B2, () -> posToTime(true)));
        lpos.addView(btn("这里设为终点", 0xFF0891B2, () -> posToTime(false)));
        root.addView(lpos, new LinearLayout.LayoutParams(-1, -2));
        root.addView(btn("✂ 在此一刀切成两首（前后各一段）", 0xFFDC2626, () -> cutHereTwo()));
        // A/B 循环
        root.addView(sub("—— 下面是高级功能：反复听某一小段的 AB 循环 ——"));
        LinearLayout ab1 = new LinearLayout(this); ab1.setOrientation(LinearLayout.HORIZONTAL);
        ab1.addView(btn("设 A 点", 0xFF0F766E, () -> setAbPoint(true)));
        ab1.addView(btn("设 B 点", 0xFFB45309, () -> setAbPoint(false)));
        root.addView(ab1, new LinearLayout.LayoutParams(-1, -2));
        tvAb = label("AB 循环：未设置", 12, 0xFF9FB0E0);
        root.addView(tvAb);
        LinearLayout ab2 = new LinearLayout(this); ab2.setOrientation(LinearLayout.HORIZONTAL);
        ab2.addView(btn("开/关 AB 循环", 0xFF7C3AED, () -> toggleAb()));
        ab2.addView(btn("清除 AB", 0xFF475569, () -> clearAb()));
        root.addView(ab2, new LinearLayout.LayoutParams(-1, -2));

        // 视频试听盒（试听视频时放入画面）
        videoListenBox = new LinearLayout(this);
        videoListenBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(videoListenBox, new LinearLayout.LayoutParams(-1, -2));

        root.addView(btn("▶ 预览此段（应用后效果）", 0xFF0891B2, () -> previewSegment()));
            int __sec2End = root.getChildCount();


        // ===== 第三节：快捷分割模式 =====
        int __sec3Start = root.getChildCount();
        root.addView(title("3 · 快捷分割模式", 16));
        LinearLayout qa = new LinearLayout(this); qa.setOrientation(LinearLayout.HORIZONTAL);
        qa.addView(btn("只要前段", 0xFF0F766E, () -> quick(0)));
        qa.addView(btn("只要中间做铃声", 0xFFB45309, () -> quick(1)));
        root.addView(qa, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout qb = new LinearLayout(this); qb.setOrientation(LinearLayout.HORIZONTAL);
        qb.addView(btn("砍掉后段", 0xFF0F766E, () -> quick(2)));
        qb.addView(btn("剔除中间", 0xFFDC2626, () -> quick(3)));
        qb.addView(btn("只要后段", 0xFF7C3AED, () -> quick(4)));
        root.addView(qb, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout q2 = new LinearLayout(this); q2.setOrientation(LinearLayout.HORIZONTAL);
        q2.addView(btn("添加当前区间", 0xFF2563EB, () -> addCurrent()));
        // Clears every segment, kept or not, and redraws the placeholder.
        q2.addView(btn("清空分段", 0xFF475569, () -> { segments.clear(); renderSegments(); }));
        root.addView(q2, new LinearLayout.LayoutParams(-1, -2));
            int __sec3End = root.getChildCount();

        root.addView(title("4 · 分段清单（逐条点可切换保留 / 剔除）", 16));
        segBox = new LinearLayout(this);
        segBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(segBox, new LinearLayout.LayoutParams(-1, -2));

        // ===== 背景音轨（仅音频导出混入）=====
        root.addView(title("5 · 背景音轨（可选）", 16));
        // Built with the numeric-field helper for its styling, then switched to plain text input
        // so paths and links can be typed.
        etBgm = numEdit("背景音乐本地路径或 http(s) 直链，留空则不加");
        etBgm.setInputType(InputType.TYPE_CLASS_TEXT);
        A11y.name(etBgm, "背景音轨输入框，输入本地路径或网络直链");
        root.addView(etBgm);
        root.addView(sub("音频导出会把背景音乐压低后混入人声；视频导出暂不支持叠加音轨，会保留原视频声音。"));

        // ===== 导出方式（切歌请保持默认「每段各存一个」）=====
        root.addView(title("6 · 导出方式（切歌请保持默认）", 16));
        btnExportMode = btn("导出方式：每段各存一个文件（点此改为合并成一个）", 0xFF0F766E,
            () -> toggleExportMode());
        root.addView(btnExportMode);
        root.addView(sub("默认「每段各存一个文件」：切两段就得到两首歌，各自独立、不会合并失败。只有你用了「剔除中间」想首尾接回去时，才点上面按钮切到「合并成一个」。"));
                A11y.name(btnExportMode, "导出方式：每段各存一个文件，点此改为合并成一个");
root.addView(btn("导出保留的片段", 0xFF16A34A, () -> doExport()));
        tvStatus = label("选好文件后开始", 13, 0xFF9FB0E0);
        root.addView(tvStatus);

        // 从后往前折叠，前面各节的下标才不会变
        // ── 第三节折叠：方式三 · 快捷分割模式 ──
        foldRange(__sec3Start, __sec3End, "方式三 · 快捷分割模式", false);
        // ── 第二节折叠：方式一 · 边听边切（默认展开） ──
        foldRange(__sec2Start, __sec2End, "★ 方式一 · 边听边切（推荐）", true);
        // ── 第一节折叠：方式二 · 精确分秒切分 ──
        foldRange(__sec1Start, __sec1End, "方式二 · 精确分秒切分", false);

        // Draws the empty-list placeholder, since no segments exist when the screen is first
        // built.
        renderSegments();
    }

    // 把 [start,end) 区间的控件折叠成一层可点击收放的折叠条（标题带▶/▼）
    private void foldRange(int start, int end, String title, boolean expanded) {
        // An empty or out-of-range span is ignored and its views stay where they are.
        if (end <= start || start < 0 || end > root.getChildCount()) return;
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        // Walks backward and inserts each view at the front of body, which keeps the original
        // order; with start 3 and end 6 it removes 5, 4 and 3 in turn, leaving body ordered 3, 4,
        // 5.
        for (int i = end - 1; i >= start; i--) { View v = root.getChildAt(i); root.removeViewAt(i); body.addView(v, 0); }
        TextView head = new TextView(this);
        head.setText((expanded ? "▼ " : "▶ ") + title);
        head.setTextSize(15);
        head.setTextColor(0xFF7DD3FC);
        head.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        head.setBackgroundColor(0xFF141C3A);
        head.setPadding(dp(10), dp(12), dp(10), dp(12));
        A11y.expandable(head, title, expanded);
        body.setVisibility(expanded ? View.VISIBLE : View.GONE);
        // A one-element array lets the click lambda flip the open state, which a captured local
        // could not hold.
        final boolean[] open = {expanded};
        head.setOnClickListener(v -> {
            open[0] = !open[0];
            body.setVisibility(open[0] ? View.VISIBLE : View.GONE);
            head.setText((open[0] ? "▼ " : "▶ ") + title);
            A11y.expandable(head, title, open[0]);
            announce(open[0] ? "已展开" : "已收起");
        });
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(head, new LinearLayout.LayoutParams(-1, -2));
        col.addView(body, new LinearLayout.LayoutParams(-1, -2));
        // Inserting at start puts the group where the section was, so root loses end - start - 1
        // children and indices before start are unchanged.
        root.addView(col, start);
    }
    private TextView title(String s, int sp) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setTextColor(0xFFE8EDFF);
        t.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        t.setPadding(0, dp(12), 0, dp(4));
        A11y.name(t, s); return t;
    }
    private TextView sub(String s) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(12.5f); t.setTextColor(0xFF9FB0E0); t.setPadding(0, 0, 0, dp(8));
        A11y.name(t, s); return t;
    }
    private TextView label(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setPadding(0, dp(3), 0, dp(3));
        A11y.name(t, s); return t;
    }
    private TextView smallLabel(String s) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(13); t.setTextColor(0xFFBCD0FF); t.setPadding(dp(4), 0, dp(4), 0);
        A11y.name(t, s); return t;
    }
    private EditText numEdit(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint); e.setInputType(InputType.TYPE_CLASS_NUMBER);
        e.setTextColor(0xFFEAF1F8); e.setHintTextColor(0xFF7A89A8); e.setTextSize(14);
        e.setWidth(dp(58));
        A11y.name(e, "时间数值输入框，" + hint);
        return e;
    }
    private android.view.View noteCard(String title, String body) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
        d.setColor(0xFF141C3A); d.setCornerRadius(dp(10)); d.setStroke(1, 0xFF26315C);
        c.setBackground(d); c.setPadding(dp(12), dp(10), dp(12), dp(10));
        TextView tt = new TextView(this);
        tt.setText(title); tt.setTextSize(14); tt.setTextColor(0xFF7DD3FC);
        tt.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        A11y.name(tt, title); c.addView(tt);
        TextView bb = new TextView(this);
        bb.setText(body); bb.setTextSize(12.5f); bb.setTextColor(0xFFB9C6E8);
        A11y.name(bb, body); c.addView(bb);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(6), 0, dp(10)); c.setLayoutParams(lp);
        return c;
    }
    /**
     * Buttons wrap their content and run the given Runnable on click; the rounded background is
     * filled with the given color.
     */
    private Button btn(String text, int color, Runnable r) {
        Button b = new Button(this);
        b.setText(text); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(0xFFFFFFFF);
        b.setMinHeight(dp(44));
        A11y.name(b, text);
        GradientDrawable d = new GradientDrawable();
        d.setColor(color); d.setCornerRadius(dp(8));
        b.setBackground(d);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        b.setLayoutParams(lp);
        b.setOnClickListener(v -> r.run());
        return b;
    }
    /**
     * Full-width, left-aligned row button whose fill and border colors show whether the segment is
     * kept.
     */
    private Button segBtn(String text, boolean keep, Runnable r) {
        Button b = new Button(this);
        b.setText(text); b.setAllCaps(false); b.setTextSize(13.5f); b.setTextColor(0xFFEAF1F8);
        b.setMinHeight(dp(48)); b.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        A11y.name(b, text);
        GradientDrawable d = new GradientDrawable();
        d.setColor(keep ? 0xFF14352C : 0xFF3B1D1D); d.setCornerRadius(dp(8));
        d.setStroke(1, keep ? 0xFF1F6B4F : 0xFF7A3535);
        b.setBackground(d); b.setPadding(dp(12), dp(8), dp(12), dp(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(5), 0, 0); b.setLayoutParams(lp);
        b.setOnClickListener(v -> r.run());
        return b;
    }

    // ===== 选择文件：系统文件选择器 =====
    private void pick(boolean video) {
        pickVideo = video;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType(video ? "video/*" : "audio/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // If no activity can handle the chooser, the exception text is shown instead of crashing.
        try { startActivityForResult(Intent.createChooser(i, video ? "选一个视频" : "选一个音频"), REQ_PICK); }
        catch (Exception e) { setStatus("打不开文件选择器：" + e.getMessage()); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_PICK || res != RESULT_OK || data == null || data.getData() == null) return;
        // The type is taken from the chooser that was opened, before adoptUri, because extOf reads
        // isVideo to pick a default extension.
        isVideo = pickVideo;
        adoptUri(data.getData());
    }

    // ===== 本机媒体选择器：列出导出文件夹等处的音视频 =====
    private void pickLocal(boolean video) {
        setStatus("正在读取本机媒体库…");
        LocalMediaPicker.show(this, video, false, paths -> {
            if (paths != null && !paths.isEmpty()) { isVideo = video; adoptUri(paths.get(0)); }
            else setStatus("没有选中文件");
        });
    }

    // ===== 统一的文件导入：拷进私有目录（后台线程）=====
    private void adoptUri(final Uri uri) {
        setStatus("正在导入文件…");
        new Thread(() -> {
            try {
                srcName = "素材";
                // For file Uris the name is the last path segment; for others it comes from the
                // content provider's display name, keeping the default when that is null or empty.
                if ("file".equalsIgnoreCase(uri.getScheme()) && uri.getPath() != null) {
                    srcName = new File(uri.getPath()).getName();
                } else {
                    String n = displayName(uri); if (n != null && !n.isEmpty()) srcName = n;
                }
                java.io.File dstDir = new java.io.File(getFilesDir(), "split_src");
                if (!dstDir.exists()) dstDir.mkdirs();
                // The copy name joins a millisecond timestamp with the original extension, so
                // repeated imports of the same file do not collide.
                java.io.File src = new java.io.File(dstDir, "src_" + System.currentTimeMillis() + extOf(srcName));
                copy(uri, src);
                // 登记为临时文件，24 小时后过期
                try { com.ixverix.dibeta.TempRecycler.get().lease(src, 24L*60*60*1000); } catch (Throwable ig){}
                srcPath = src.getAbsolutePath();
                // 时长：先用引擎探测
                long dur = 0;
                try {
                    MediaEngine.MediaInfo mi = MediaEngine.probe(srcPath);
                    if (mi != null) dur = mi.durationMs;
                } catch (Throwable ig) {}
                if (dur <= 0) {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        mmr.setDataSource(srcPath);
                        String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (d != null) dur = Long.parseLong(d);
                    } catch (Throwable ig) {}
                    // The retriever is released even when reading metadata fails.
                    try { mmr.release(); } catch (Throwable ig) {}
                }
                durationMs = dur;
                final long fDur = dur;
                // The duration is captured in a final local so the UI lambda can use it.
                runOnUiThread(() -> {
                    // 切换素材后清掉上一段的试听与 A/B
                    stopListenFull(); abEnabled = false; abA = -1; abB = -1; renderAb();
                    seekStepSec = 10; if (btnStep != null) { btnStep.setText("步长 10 秒（点我改）"); A11y.name(btnStep, "步长 10 秒（点我改）"); }
                    tvFile.setText("已导入：" + srcName + (isVideo ? "（视频）" : "（音频）"));
                    A11y.name(tvFile, tvFile.getText().toString());
                    tvDuration.setText("时长：" + (fDur > 0 ? fmt(fDur) : "读取失败，仍可手动填分秒"));
                    A11y.name(tvDuration, tvDuration.getText().toString());
                    // The range resets to the whole file, or to 0..0 when the duration is unknown.
                    startMs = 0; endMs = fDur > 0 ? fDur : 0;
                    syncTimeViews();
                    segments.clear();
                    renderSegments();
                    announce("文件已就位，往下找到边听边切，点播放，用快退快进找位置");
                    setStatus("文件已就位。往下找到「★ 边听边切」，点播放后用快退/快进找位置，听到满意处直接切，不用填时间。");
                });
            } catch (Exception e) {
                runOnUiThread(() -> setStatus("导入失败：" + e.getMessage()));
            }
        }, "split-import").start();
    }

    /**
     * Queries the content provider for OpenableColumns.DISPLAY_NAME; the default name is returned
     * on a null cursor, a missing column, an empty value or any exception.
     */
    private String displayName(Uri uri) {
        String name = "素材";
        try {
            Cursor c = getContentResolver().query(uri, null, null, null, null);
            // The cursor is closed in finally even if reading the column throws.
            if (c != null) { try { if (c.moveToFirst()) { int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (idx >= 0) { String n = c.getString(idx); if (n != null && !n.isEmpty()) name = n; } } } finally { c.close(); } }
        } catch (Throwable ig) {}
        return name;
    }

    /**
     * Uses everything from the last dot when the dot is not the first character, so "song.m4a"
     * gives ".m4a"; ".hidden" and "noext" fall back to .mp4 or .mp3 according to isVideo.
     */
    private String extOf(String n) {
        int i = n.lastIndexOf('.');
        if (i > 0) return n.substring(i);
        return isVideo ? ".mp4" : ".mp3";
    }

    /**
     * The input stream is opened before the try and closed in finally; a null stream from the
     * resolver is reported as an exception, after the empty target file has already been created.
     */
    private void copy(Uri uri, java.io.File dst) throws Exception {
        java.io.InputStream in;
        if ("file".equalsIgnoreCase(uri.getScheme()) && uri.getPath() != null) {
            in = new java.io.FileInputStream(uri.getPath());
        } else {
            in = getContentResolver().openInputStream(uri);
        }
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(dst)) {
            if (in == null) throw new Exception("读不到文件内容");
            // Copies in 64 KiB chunks until read returns -1.
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        } finally { if (in != null) in.close(); }
    }

    // ===== 精确时间点选取：先选分钟，再选秒 =====
    private void pickTime(boolean isStart) {
        if (durationMs <= 0) { setStatus("请先导入文件，或直接在输入框里填分秒"); return; }
        // Minutes are rounded down; 185000 ms gives 3, so the list offers 0 to 3 minutes.
        int maxMin = (int)(durationMs / 60000L);
        if (maxMin < 0) maxMin = 0;
        final int mMax = maxMin;
        String[] mins = new String[mMax + 1];
        for (int i = 0; i <= mMax; i++) mins[i] = i + " 分";
        new AlertDialog.Builder(this)
            .setTitle(isStart ? "选择起点的分钟" : "选择终点的分钟")
            .setItems(mins, (d, wMin) -> pickSecond(isStart, wMin))
            .setNegativeButton("取消", null)
            .show();
    }

    private void pickSecond(final boolean isStart, final int wMin) {
        String[] secs = new String[60];
        for (int i = 0; i < 60; i++) secs[i] = i + " 秒";
        new AlertDialog.Builder(this)
            .setTitle("已选 " + wMin + " 分，接着选秒")
            .setItems(secs, (d, wSec) -> {
                // With 3 minutes and 50 seconds chosen, t = (180 + 50) * 1000 = 230000 ms; against
                // a 185000 ms file it is clamped to 185000.
                long t = (wMin * 60L + wSec) * 1000L;
                if (durationMs > 0 && t > durationMs) t = durationMs;
                if (isStart) startMs = t; else endMs = t;
                syncTimeViews();
                setStatus((isStart ? "起点" : "终点") + "已设为 " + fmt(t));
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * Blank or non-numeric fields count as 0, and an end of 0 means the whole file; for example,
     * start 1 min 30 s with a blank end on a 240000 ms file gives the range 90000 to 240000.
     */
    private void applyTypedTime() {
        long s = typedMs(etStartM, etStartS);
        long e = typedMs(etEndM, etEndS);
        if (durationMs > 0) { s = Math.min(s, durationMs); e = Math.min(e, durationMs); }
        if (e <= 0) e = durationMs;
        // When the duration is unknown and the end is blank, e stays 0 and the range is rejected
        // here.
        if (e <= s) { setStatus("终点要比起点晚，检查一下分秒"); return; }
        startMs = s; endMs = e;
        syncTimeViews();
        setStatus("时间点已应用：起点 " + fmt(s) + "，终点 " + fmt(e));
    }

    /**
     * Seconds are not limited to 0–59: 1 minute and 75 seconds gives (60 + 75) * 1000 = 135000 ms.
     */
    private long typedMs(EditText m, EditText s) {
        return (parseLong(m) * 60L + parseLong(s)) * 1000L;
    }
    private long parseLong(EditText e) {
        try { return Long.parseLong(e.getText().toString().trim()); } catch (Exception ig) { return 0; }
    }

    /**
     * Uses the percentage bar, not the listening position, and does not check that the end comes
     * after the start.
     */
    private void setFromSeek(boolean isStart) {
        long pos = durationMs * seek.getProgress() / 100L;
        if (isStart) startMs = pos; else endMs = pos;
        syncTimeViews();
        setStatus((isStart ? "起点" : "终点") + "已用进度条设为 " + fmt(pos));
    }

    /**
     * Writes the stored range back into the input fields, so typed values are normalised; 135000
     * ms becomes 2 minutes and 15 seconds.
     */
    private void syncTimeViews() {
        String sStart = "起点 " + fmt(startMs), sEnd = "终点 " + fmt(endMs);
        tvStart.setText(sStart); A11y.name(tvStart, sStart);
        tvEnd.setText(sEnd); A11y.name(tvEnd, sEnd);
        etStartM.setText(String.valueOf(startMs / 60000L));
        etStartS.setText(String.valueOf((startMs / 1000L) % 60L));
        etEndM.setText(String.valueOf(endMs / 60000L));
        etEndS.setText(String.valueOf((endMs / 1000L) % 60L));
    }

    // ===== 快捷分割模式：一键生成分段 =====
    private void quick(int mode) {
        if (srcPath.isEmpty()) { setStatus("请先选择音频或视频文件"); return; }
        // Without a known duration, the file end is taken as the later of endMs and startMs +
        // 1000, which gives the presets a positive length to work with.
        long D = durationMs > 0 ? durationMs : Math.max(endMs, startMs + 1000);
        // Clamps the range into 0..D and treats a missing or inverted end as the file end; with D
        // 200000, start 30000 and end 0, e becomes 200000.
        long s = Math.max(0, Math.min(startMs, D));
        long e = endMs > 0 ? Math.min(endMs, D) : D;
        if (e <= s) e = D;
        segments.clear();
        switch (mode) {
            case 0: // 只要前段
                if (e > 0) segments.add(new Segment(0, e));
                setStatus("已生成「只要前段」：保留 00:00 到 " + fmt(e));
                break;
            case 1: // 只要中间做铃声
                segments.add(new Segment(s, e));
                setStatus("已生成铃声片段：只保留 " + fmt(s) + " 到 " + fmt(e) + "，前后都砍掉");
                break;
            case 2: // 砍掉后段
                // A start of 0 would leave nothing to keep here, so no segment is added.
                if (s > 0) segments.add(new Segment(0, s));
                setStatus("已生成「砍掉后段」：只保留 00:00 到 " + fmt(s) + "，后面全部去掉");
                break;
            case 3: // 剔除中间
                // With s 30000, e 60000 and D 200000 this yields [0, 30000] and [60000, 200000];
                // either side is skipped when it would be empty.
                if (s > 0) segments.add(new Segment(0, s));
                if (e < D) segments.add(new Segment(e, D));
                setStatus("已生成「剔除中间」：保留首尾两段，中间 " + fmt(s) + " 到 " + fmt(e) + " 被剔除，导出时自动拼接");
                break;
            case 4: // 只要后段
                segments.add(new Segment(s, D));
                setStatus("已生成「只要后段」：保留 " + fmt(s) + " 到片尾 " + fmt(D));
                break;
        }
        renderSegments();
    }

    /**
     * Appends the current range as a new kept segment; an identical range already in the list is
     * added again.
     */
    private void addCurrent() {
        if (srcPath.isEmpty()) { setStatus("请先选择文件"); return; }
        // An end of 0 means the whole file, so with an unknown duration the range is rejected.
        long s = Math.max(0, startMs), e = endMs > 0 ? endMs : durationMs;
        if (e <= s) { setStatus("终点要比起点晚"); return; }
        segments.add(new Segment(s, e));
        renderSegments();
        setStatus("已添加区间 " + fmt(s) + " 到 " + fmt(e) + "，共 " + segments.size() + " 段");
    }

    /**
     * Rebuilds every row from scratch after each change; each click handler captures its row index
     * and reads the segment from the list when clicked.
     */
    private void renderSegments() {
        if (segBox == null) return;
        segBox.removeAllViews();
        if (segments.isEmpty()) {
            TextView t = label("（还没有分段，用快捷模式或「添加当前区间」生成）", 13, 0xFF7A89A8);
            segBox.addView(t);
            return;
        }
        for (int i = 0; i < segments.size(); i++) {
            final int wi = i;
            Segment g = segments.get(i);
            String text = "第 " + (i + 1) + " 段　" + fmt(g.startMs) + " → " + fmt(g.endMs)
                + "　" + (g.keep ? "【保留】点一下改为剔除" : "【剔除】点一下改为保留");
            // Toggling redraws the whole list so the row's color and text match the new flag.
            segBox.addView(segBtn(text, g.keep, () -> {
                Segment sg = segments.get(wi);
                sg.keep = !sg.keep;
                renderSegments();
                setStatus("第 " + (wi + 1) + " 段已改为" + (sg.keep ? "保留" : "剔除"));
            }));
        }
    }

    // ===== 预览当前区间：裁到临时文件后播放 =====
    private void previewSegment() {
        if (srcPath.isEmpty()) { setStatus("请先选择文件"); return; }
        if (endMs <= startMs) { setStatus("请先设置有效的起点与终点"); return; }
        // Stops any earlier preview first so two preview players never play at once.
        stopPreview();
        setStatus("正在生成预览片段…");
        new Thread(() -> {
            try {
                File tmp = new File(getCacheDir(), "split_preview_" + System.currentTimeMillis() + (isVideo ? ".mp4" : ".mp3"));
                String err = cut(srcPath, tmp.getAbsolutePath(), startMs, endMs, isVideo);
                // A missing or zero-length output counts as failure even when cut reports none,
                // and the partial file is removed.
                if (err != null || !tmp.exists() || tmp.length() <= 0) {
                    tmp.delete();
                    runOnUiThread(() -> setStatus("预览生成失败：" + (err == null ? "未知错误" : err)));
                    return;
                }
                runOnUiThread(() -> {
                    try {
                        // Only the most recent preview file is kept; onDestroy deletes the last
                        // one.
                        if (lastPreview != null && !lastPreview.equals(tmp)) lastPreview.delete();
                        lastPreview = tmp;
                        if (isVideo) {
                            showVideoPreview(tmp.getAbsolutePath());
                            setStatus("已用内置播放器打开预览片段（" + sec(startMs) + " ~ " + sec(endMs) + "）");
                        } else {
                            // A fresh player is created per preview; stopPreview releases it
                            // before the next one or when listening starts.
                            previewPlayer = new MediaPlayer();
                            previewPlayer.setDataSource(tmp.getAbsolutePath());
                            previewPlayer.prepare();
                            previewPlayer.start();
                            previewPlayer.setOnCompletionListener(mp -> setStatus("预览播放完毕"));
                            setStatus("正在预览这一段（" + sec(startMs) + " ~ " + sec(endMs) + "）");
                        }
                    } catch (Throwable ex) {
                        setStatus("预览播放失败：" + ex.getMessage());
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> setStatus("预览异常：" + e.getMessage()));
            }
        }, "split-preview").start();
    }

    // 视频片段用内置播放器（VideoView + MediaController）预览
    private void showVideoPreview(String path) {
        try {
            File f = new File(path);
            if (!f.exists() || f.length() <= 0) {
                setStatus("预览失败：片段文件不存在");
                return;
            }
            final android.widget.LinearLayout box = new android.widget.LinearLayout(this);
            box.setOrientation(android.widget.LinearLayout.VERTICAL);
            box.setBackgroundColor(0xFF05070E);
            final android.widget.VideoView vv = new android.widget.VideoView(this);
            android.widget.MediaController mc = new android.widget.MediaController(this);
            mc.setAnchorView(vv);
            vv.setMediaController(mc);
            vv.setVideoPath(path);
            box.addView(vv, new android.widget.LinearLayout.LayoutParams(-1, dp(260)));
            TextView tip = label("内置播放器 · 点画面调出播放/进度控制条", 12, 0xFF9FB0E0);
            tip.setPadding(dp(12), dp(8), dp(12), dp(4));
            box.addView(tip);
            AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("视频片段预览")
                .setView(box)
                .setPositiveButton("关闭", null)
                .create();
            dlg.setOnDismissListener(d -> {
                try { vv.stopPlayback(); } catch (Throwable ig) {}
            });
            vv.setOnPreparedListener(mp -> {
                try { vv.start(); } catch (Throwable ig) {}
            });
            vv.setOnErrorListener((mp, what, extra) -> {
                setStatus("内置播放器无法解码此片段（" + what + "/" + extra + "），可导出后到视频播放器查看");
                // Returning true marks the error as handled, so only the status text reports it.
                return true;
            });
            dlg.show();
        } catch (Throwable e) {
            setStatus("打开内置播放器失败：" + e.getMessage());
        }
    }
    /**
     * Each call is wrapped so a player in an illegal state cannot stop the release.
     */
    private void stopPreview() {
        if (previewPlayer != null) { try { previewPlayer.stop(); } catch (Throwable ig) {} try { previewPlayer.release(); } catch (Throwable ig) {} previewPlayer = null; }
    }

    // =========================================================
    // 「★ 边听边切」—— 直接听着定位，不用填时间就能切
    // =========================================================

    // 当前试听位置（毫秒）
    private long listenPos() {
        try {
            if (isVideo && listenVideo != null) return listenVideo.getCurrentPosition();
            if (!isVideo && listenPlayer != null) return listenPlayer.getCurrentPosition();
        } catch (Throwable ig) {}
        return 0;
    }

    /**
     * Checks only the player that matches the current file type.
     */
    private boolean listenPlaying() {
        try {
            if (isVideo) return listenVideo != null && listenVideo.isPlaying();
            return listenPlayer != null && listenPlayer.isPlaying();
        } catch (Throwable ig) { return false; }
    }

    /**
     * Creates the player lazily and reuses it on later presses, so resuming after a pause keeps
     * the position.
     */
    private void listenPlay() {
        if (srcPath.isEmpty()) { setStatus("请先选择音频或视频文件"); return; }
        // 素材文件已不存在时直接提示失效
        if (!new java.io.File(srcPath).exists()) {
            setStatus("素材已失效，请重新选择文件"); return;
        }
        stopPreview();
        try {
            if (isVideo) {
                if (listenVideo == null) {
                    listenVideo = new VideoView(this);
                    listenVideo.setVideoPath(srcPath);
                    listenVideo.setOnErrorListener((mp, w, ex) -> { setStatus("视频无法解码，可导出后用别的播放器打开"); return true; });
                    videoListenBox.removeAllViews();
                    // The video surface is placed into the box at 240dp tall, replacing anything
                    // shown there before.
                    videoListenBox.addView(listenVideo, new LinearLayout.LayoutParams(-1, dp(240)));
                }
                if (!listenVideo.isPlaying()) listenVideo.start();
            } else {
                if (listenPlayer == null) {
                    listenPlayer = new MediaPlayer();
                    listenPlayer.setDataSource(srcPath);
                    // Prepared synchronously because the source is a local file.
                    listenPlayer.prepare();
                    listenPlayer.setOnCompletionListener(mp -> setStatus("播放完毕"));
                }
                if (!listenPlayer.isPlaying()) listenPlayer.start();
            }
            startListenTicker();
            setStatus("正在播放，快退/快进找位置，听到满意处点「这里设为起点/终点」或「一刀切成两首」");
        } catch (Throwable t) { setStatus("播放失败：" + t.getMessage()); }
    }

    /**
     * Pauses without stopping the ticker, so the progress bar and the A/B check keep running.
     */
    private void listenPause() {
        try {
            if (isVideo && listenVideo != null && listenVideo.isPlaying()) listenVideo.pause();
            if (!isVideo && listenPlayer != null && listenPlayer.isPlaying()) listenPlayer.pause();
            setStatus("已暂停在 " + fmt(listenPos()));
        } catch (Throwable ig) {}
    }

    /**
     * Pauses rather than stops, keeping the player and its position so a cut can still be made at
     * this point.
     */
    private void listenStop() {
        try {
            if (isVideo && listenVideo != null) listenVideo.pause();
            if (!isVideo && listenPlayer != null) listenPlayer.pause();
        } catch (Throwable ig) {}
        stopListenTicker();  // 只停进度刷新，不销毁播放器（切歌要保留）
        setStatus("已停止，位置 " + fmt(listenPos()));
    }

    // 静默快进到指定位置（不改提示文字，给 A/B 循环、拖动用）
    private void seekListenSilent(long ms) {
        if (ms < 0) ms = 0;
        if (durationMs > 0 && ms > durationMs) ms = durationMs;
        try {
            if (isVideo && listenVideo != null) listenVideo.seekTo((int) ms);
            else if (!isVideo && listenPlayer != null) listenPlayer.seekTo((int) ms);
        } catch (Throwable ig) {}
    }

    // 快进/快退到指定位置（手动拖动 / 快退快进按钮用，会改提示）
    private void seekListen(long ms) {
        if (ms < 0) ms = 0;
        if (durationMs > 0 && ms > durationMs) ms = durationMs;
        seekListenSilent(ms);
        String s = "播放位置 " + fmt(ms) + " / " + fmt(durationMs);
        tvListenTime.setText(s);
    }

    // 快退 / 快进固定步长
    private void listenJump(boolean forward) {
        if (!listenPlaying() && listenPos() <= 0) { setStatus("请先点「播放」，再快进快退"); return; }
        // 用户手动定位，自动关闭 AB 循环，免得它把位置拉回 A 点
        boolean wasAb = abEnabled;
        if (abEnabled) { abEnabled = false; renderAb(); }
        // At 95000 ms a 30-second jump back gives 65000; at 12000 ms it gives -18000, which
        // seekListen clamps to 0.
        long p = listenPos() + (forward ? seekStepSec : -seekStepSec) * 1000L;
        seekListen(p);
        String prefix = forward ? "已快进 " : "已快退 ";
        String msg = prefix + seekStepSec + " 秒，现在 " + fmt(listenPos());
        setStatus(wasAb ? msg + "，已自动关闭 AB 循环" : msg);
        announce("播放位置 " + fmt(listenPos()));
    }

    // 点一下循环切换快进步长
    private void cycleStep() {
        int[] steps = {5, 10, 15, 30, 60};
        int idx = 0;
        for (int i = 0; i < steps.length; i++) if (steps[i] == seekStepSec) { idx = i; break; }
        idx = (idx + 1) % steps.length;
        seekStepSec = steps[idx];
        String btnText = "步长 " + seekStepSec + " 秒（点我改）";
        btnStep.setText(btnText); A11y.name(btnStep, btnText);
        setStatus("快进快退步长已改为 " + seekStepSec + " 秒");
    }

    // ----- A/B 循环 -----
    private void setAbPoint(boolean isA) {
        long p = listenPos();
        if (isA) abA = p; else abB = p;
        // A>=B 时循环永远不会触发，立刻提示让用户重设
        if (abB > 0 && abA >= abB) {
            setStatus("提醒：B 点 " + fmt(abB) + " 比 A 点 " + fmt(abA) + " 早，循环不会生效，请重新设置");
        } else {
            setStatus((isA ? "A 点" : "B 点") + "已设为 " + fmt(p));
        }
        renderAb();
    }
    /**
     * Enabling does not start playback; the ticker jumps back only while the player is running.
     */
    private void toggleAb() {
        if (abA < 0 || abB <= abA) { setStatus("请先设 A 点和 B 点，且 B 点要在 A 点之后"); return; }
        abEnabled = !abEnabled;
        renderAb();
        setStatus("AB 循环已" + (abEnabled ? ("开启，会在 " + fmt(abA) + " 到 " + fmt(abB) + " 之间反复播放") : "关闭"));
    }
    private void clearAb() {
        abA = -1; abB = -1; abEnabled = false; renderAb();
        setStatus("AB 循环已清除");
    }
    /**
     * Guarded because tvAb does not exist until its section is built.
     */
    private void renderAb() {
        if (tvAb == null) return;
        String s = "AB 循环：" + (abEnabled ? "开启中" : "未开启")
            + "　A=" + (abA >= 0 ? fmt(abA) : "未设") + "　B=" + (abB >= 0 ? fmt(abB) : "未设");
        tvAb.setText(s); A11y.name(tvAb, s);
    }

    // 用当前听到的位置写时间点（不用填分秒）
    private void posToTime(boolean isStart) {
        long p = listenPos();
        if (p <= 0 && !listenPlaying()) { setStatus("请先播放，听到位置后再点"); return; }
        if (durationMs > 0 && p > durationMs) p = durationMs;
        if (isStart) startMs = p; else endMs = p;
        syncTimeViews();
        setStatus((isStart ? "起点" : "终点") + "已设为播放位置 " + fmt(p));
        announce((isStart ? "起点" : "终点") + " " + fmt(p));
    }

    // 在当前位置一刀切成两首（前段、后段各一段）
    private void cutHereTwo() {
        if (srcPath.isEmpty()) { setStatus("请先选择文件"); return; }
        long p = listenPos();
        long D = durationMs;
        // Probes the file if the duration is unknown; the result is used only for this split and
        // is not stored in durationMs.
        if (D <= 0) {
            try { MediaEngine.MediaInfo mi = MediaEngine.probe(srcPath); if (mi != null) D = mi.durationMs; }
            catch (Throwable ig) {}
        }
        if (p <= 0 && !listenPlaying()) { setStatus("请先播放，听到要切的位置再点「一刀切成两首」"); return; }
        // The cut point must fall strictly inside the file, so positions at the very start or end
        // are refused.
        if (D <= 0 || p <= 0 || p >= D) { setStatus("切点要在歌曲中间，当前位置不适合，请先快进/快退到中间再切"); return; }
        startMs = p; endMs = D;
        segments.clear();
        segments.add(new Segment(0, p));
        segments.add(new Segment(p, D));
        syncTimeViews();
        renderSegments();
        setStatus("已在 " + fmt(p) + " 一刀切成两首：前段 " + fmt(0) + "→" + fmt(p)
            + "，后段 " + fmt(p) + "→" + fmt(D) + "，可逐段试听、逐段导出");
        announce("已切成两首");
    }

    /**
     * Refreshes the listening bar and enforces the A/B loop every 250 ms on the UI thread until
     * stopped.
     */
    private void startListenTicker() {
        stopListenTicker();
        listenTicker = new Runnable() {
            @Override public void run() {
                long p = listenPos();
                if (!listenSeekDragging && durationMs > 0) {
                    // Scaled to the 1000-step bar: 60000 ms of a 240000 ms file gives 250.
                    listenSeek.setProgress((int) (1000L * p / durationMs));
                }
                // A/B 循环：走到 B 且处于播放中就跳回 A
                if (abEnabled && abA >= 0 && abB > abA && listenPlaying() && !listenSeekDragging) {
                    // Because checks are 250 ms apart, playback can run up to that long past B
                    // before jumping back to A.
                    if (p >= abB) seekListenSilent(abA);
                }
                // Re-posts itself; stopListenTicker removes the pending post and clears the
                // reference.
                listenHandler.postDelayed(this, 250);
            }
        };
        listenHandler.post(listenTicker);
    }
    private void stopListenTicker() {
        if (listenTicker != null) { try { listenHandler.removeCallbacks(listenTicker); } catch (Throwable ig) {} listenTicker = null; }
    }
    /**
     * Stops and releases both players and removes the video surface, so the next play builds new
     * players from srcPath.
     */
    private void stopListenFull() {
        stopListenTicker();
        if (listenPlayer != null) { try { listenPlayer.stop(); } catch (Throwable ig) {} try { listenPlayer.release(); } catch (Throwable ig) {} listenPlayer = null; }
        try { if (listenVideo != null) { listenVideo.stopPlayback(); listenVideo = null; } } catch (Throwable ig) {}
        try { if (videoListenBox != null) videoListenBox.removeAllViews(); } catch (Throwable ig) {}
    }

    
    /**
     * Releases both players and removes the last preview file before the activity goes away.
     */
    @Override protected void onDestroy() { stopListenFull(); stopPreview(); if (lastPreview != null) lastPreview.delete(); super.onDestroy(); }


    // ===== 5.1 背景音乐混入：人声（0:a）+ 背景音乐（1:a）=====
    // 仅音频导出生效。
    private String mixBgm(String voicePath, String bgmPath) {
        if (bgmPath == null || bgmPath.trim().isEmpty()) return "";
        java.util.List<String> args = new java.util.ArrayList<String>();
        args.add("-y"); args.add("-hide_banner"); args.add("-loglevel"); args.add("error"); args.add("-nostdin");
        args.add("-i"); args.add(voicePath);
        // The music source is passed straight to FFmpeg as an input, so it can be a local path or
        // a network URL that FFmpeg can open.
        args.add("-i"); args.add(bgmPath.trim());
        // [1:a] 背景音乐压到 0.28、循环铺满；[0:a] 人声过侧链压缩背景（人声响背景自动压低）；amix 合成
        String fc = "[1:a]volume=0.28,aloop=loop=-1:size=2e9[bg];[0:a]asplit=2[voice][key];"
            + "[bg][key]sidechaincompress=threshold=0.03:ratio=6:attack=20:release=300[bgd];"
            + "[voice][bgd]amix=inputs=2:duration=first:dropout_transition=2[a]";
        args.add("-filter_complex"); args.add(fc);
        args.add("-map"); args.add("[a]");
        args.add("-c:a"); args.add("libmp3lame");
        args.add("-q:a"); args.add("4");
        // The mix is written beside the voice file; for "/x/a.mp3" the temporary output is
        // "/x/a_bgm.mp3".
        String out = voicePath.replace(".mp3", "_bgm.mp3");
        args.add(out);
        String err = exec(args);
        // 混合成功后，用带背景的版本覆盖原文件，方便统一收尾
        if (err == null && new File(out).exists()) {
            // On success the mix replaces the voice file in place, so the exported name stays the
            // same. If this copy throws, its error is returned and the temporary mix is still
            // deleted.
            try { copyFile(new File(out), new File(voicePath)); } catch (Exception e) { err = "覆盖原文件失败：" + e.getMessage(); }
            // The temporary mix is removed once it has been copied over.
            new File(out).delete();
        }
        return err;
    }

    // ===== 5.2 导出方式开关：每段各存一个文件 / 合并成一个文件 =====
    private boolean exportMerge = false;
    /**
     * Volatile because the export thread clears it while the UI thread reads it to block a second
     * export.
     */
    private volatile boolean exporting = false;
    private void toggleExportMode() {
        exportMerge = !exportMerge;
        String text = exportMerge
            ? "导出方式：合并成一个文件（点此改为每段各存一个）"
            : "导出方式：每段各存一个文件（点此改为合并成一个）";
        if (btnExportMode != null) {
            btnExportMode.setText(text);
            A11y.name(btnExportMode, text);
        }
        setStatus(exportMerge
            ? "已切到「合并成一个」：仅「剔除中间」首尾接回时需要；切歌请切回每段单独"
            : "已切到「每段各存一个文件」：切两段得两首歌，不合并、不会失败");
    }

    // ===== 5.3 导出：按「每段各存一个文件 / 合并成一个文件」+ 可选背景音轨 =====
    private void doExport() {
        if (exporting) { setStatus("上一次导出还在进行中，请稍候"); return; }
        if (srcPath.isEmpty()) { setStatus("请先选择文件"); return; }
        if (!new File(srcPath).exists()) {
            setStatus("素材文件已失效，请重新选择文件后再导出");
            announce("素材已失效，请重新选择");
            return;
        }
        final List<Segment> kept = new ArrayList<>();
        // Zero-length and inverted segments are skipped even when kept.
        for (Segment g : segments) if (g.keep && g.endMs > g.startMs) kept.add(g);
        if (kept.isEmpty()) { setStatus("没有勾选任何要保留的片段"); return; }
        exporting = true;
        final boolean merge = exportMerge;
        setStatus("正在导出 " + kept.size() + " 段" + (merge ? "（合并成一个文件）" : "（每段各存一个文件）") + "，请稍候…");
        new Thread(() -> {
            List<String> outPaths = new ArrayList<>();
            String resultError = "";
            File tmpDir = null;
            try {
                File outDir = publicMediaDir();
                // The stamp includes milliseconds, so two exports in the same second still get
                // different names.
                String stamp = "分割_" + new java.text.SimpleDateFormat("yyyyMMdd_HHmmss_SSS", java.util.Locale.CHINA).format(new java.util.Date());
                String ext = isVideo ? ".mp4" : ".mp3";
                // Timestamp plus a random number keeps each export's temporary folder separate.
                tmpDir = new File(getCacheDir(), "split_tmp_" + System.currentTimeMillis() + "_" + (int) (Math.random() * 100000));
                tmpDir.mkdirs();
                // 逐段裁切
                List<String> segParts = new ArrayList<>();
                // Stops at the first failed cut; the error then skips saving entirely, and the
                // temporary parts are deleted in finally.
                for (int i = 0; i < kept.size(); i++) {
                    File part = new File(tmpDir, "seg" + i + ext);
                    String err = cut(srcPath, part.getAbsolutePath(), kept.get(i).startMs, kept.get(i).endMs, isVideo);
                    if (err != null || !part.exists() || part.length() <= 0) {
                        resultError = "第 " + (i + 1) + " 段裁切失败：" + (err == null ? "无有效输出" : err);
                        break;
                    }
                    segParts.add(part.getAbsolutePath());
                    final int n = i + 1, total = kept.size();
                    runOnUiThread(() -> setStatus("正在裁切，已完成 " + n + " / " + total + " 段"));
                }
                if (resultError.isEmpty() && segParts.isEmpty()) resultError = "没有生成任何片段";
                if (resultError.isEmpty()) {
                    // 合并模式：把段拼成一个文件
                    // 拼接失败时自动改为「每段各存一个文件」保底
                    if (merge && segParts.size() > 1) {
                        File merged = new File(outDir, stamp + ext);
                        String cErr = concatRobust(segParts, merged.getAbsolutePath(), tmpDir);
                        boolean merged_ok = (cErr == null) && merged.exists() && merged.length() > 0;
                        if (merged_ok) {
                            // Music is mixed into the merged file after concatenation, so it runs
                            // under the joined result as one track.
                            if (!isVideo) maybeMixBgm(merged);
                            registerOut(merged);
                            outPaths.add(merged.getAbsolutePath());
                        } else {
                            runOnUiThread(() -> setStatus("合并失败，已自动改为每段各存一个文件"));
                            for (int i = 0; i < segParts.size(); i++) {
                                // If merging fails the parts are saved one per file with a segment
                                // number in the name.
                                File f = new File(outDir, stamp + "_第" + (i + 1) + "段" + ext);
                                copyFile(new File(segParts.get(i)), f);
                                if (!isVideo) maybeMixBgm(f);
                                registerOut(f);
                                outPaths.add(f.getAbsolutePath());
                            }
                        }
                    } else {
                        // 每段各存一个（只有一段也用稳定名；多段用 第N段 编号）
                        for (int i = 0; i < segParts.size(); i++) {
                            // One part is saved as stamp + extension; with three parts the second
                            // becomes stamp_第2段 plus the extension.
                            String name = (segParts.size() == 1) ? (stamp + ext) : (stamp + "_第" + (i + 1) + "段" + ext);
                            File f = new File(outDir, name);
                            try {
                                copyFile(new File(segParts.get(i)), f);
                            } catch (Exception ie) {
                                // 记下失败，继续保存后面的段
                                resultError = "第 " + (i + 1) + " 段保存失败：" + ie.getMessage();
                                continue;
                            }
                            if (!isVideo) maybeMixBgm(f);
                            registerOut(f);
                            outPaths.add(f.getAbsolutePath());
                            final int n = i + 1, total = segParts.size();
                            runOnUiThread(() -> setStatus("已保存第 " + n + " / " + total + " 段"));
                        }
                    }
                }
            } catch (Exception e) {
                resultError = e.getMessage() == null ? "导出异常" : e.getMessage();
            } finally {
                // Runs even after an exception, so the temporary folder is removed and exporting
                // is cleared for the next export.
                if (tmpDir != null) deleteDir(tmpDir);
                exporting = false;
            }
            final List<String> fOutPaths = outPaths;
            final String fError = resultError;
            runOnUiThread(() -> {
                if (!fOutPaths.isEmpty()) {
                    // The folder is looked up again on the UI thread only to show its path in the
                    // status.
                    File dirFile = publicMediaDir();
                    String dirPath = dirFile.getAbsolutePath();
                    setStatus("分割完成，共保存 " + fOutPaths.size() + " 个文件到「" + dirPath + "」："
                        + new File(fOutPaths.get(0)).getName() + (fOutPaths.size() > 1 ? " 等" : ""));
                    announce("分割完成，共保存 " + fOutPaths.size() + " 个文件");
                } else {
                    String tip = "导出失败：" + (fError.isEmpty() ? "未知原因" : fError);
                    setStatus(tip);
                    announce(tip);
                }
            });
        }, "split-export").start();
    }

    // 音频导出：把背景音轨混入（人声 + 压低的背景音乐，人声响时背景自动压低，不盖住说话）
    private void maybeMixBgm(File voice) {
        if (isVideo || etBgm == null || etBgm.getText() == null) return;
        String bgm = etBgm.getText().toString();
        if (bgm != null && !bgm.trim().isEmpty()) {
            String mixErr = mixBgm(voice.getAbsolutePath(), bgm);
            if (mixErr != null) runOnUiThread(() -> setStatus("背景音轨混入失败：" + mixErr));
        }
    }

    /**
     * Indexes the saved file, records the split event, and adds it to the works registry, ignoring
     * any failure from the registry.
     */
    private void registerOut(File f) {
        scanIntoMediaStore(f, isVideo);
        CheckinEvent.mark(this, "split");
        try { com.ixverix.dibeta.WorksRegistry.add(this, f.getAbsolutePath(),
            isVideo ? "视频分割" : "音频分割", isVideo ? "video/mp4" : "audio/mpeg"); } catch (Throwable ig) {}
    }

    // 公开导出目录：ExportDirs 给出的「音视频分割」任务目录
    private File publicMediaDir() {
        return ExportDirs.taskDir(this, "音视频分割");
    }

    /**
     * The MIME type follows the file type chosen at import; any scanning failure is ignored.
     */
    private void scanIntoMediaStore(File f, boolean video) {
        try {
            String mime = video ? "video/mp4" : "audio/mpeg";
            // The written file is scanned so the existing file is indexed in place.
            android.media.MediaScannerConnection.scanFile(this, new String[]{ f.getAbsolutePath() }, new String[]{ mime }, null);
        } catch (Throwable ig) {}
    }

    /**
     * Deletes only the plain files directly inside the folder, then the folder itself; the
     * temporary export folder holds only files.
     */
    private static void deleteDir(File d) {
        try {
            if (d == null || !d.isDirectory()) return;
            File[] fs = d.listFiles();
            if (fs != null) for (File x : fs) if (x.isFile()) x.delete();
            d.delete();
        } catch (Throwable ig) {}
    }

    /** 裁切一段：先重编码，失败再用流复制兜底；成功返回 null，否则返回错误信息 */
    private String cut(String in, String out, long startMs, long endMs, boolean video) {
        // Lengths are at least 1 ms, so an empty range still produces a valid -t value.
        long len = Math.max(1, endMs - startMs);
        File outF = new File(out);
        if (video) {
            // 第一级：重编码为 H.264
            java.util.List<String> args = baseCut(in, startMs, len);
            // Width and height are rounded down to even numbers, which yuv420p H.264 needs;
            // 1081x721 becomes 1080x720.
            args.add("-vf"); args.add("scale=trunc(iw/2)*2:trunc(ih/2)*2");
            args.add("-c:v"); args.add("libx264");
            args.add("-preset"); args.add("veryfast");
            args.add("-crf"); args.add("23");
            args.add("-pix_fmt"); args.add("yuv420p");
            args.add("-c:a"); args.add("aac");
            args.add("-b:a"); args.add("128k");
            // Moves the index to the front of the MP4 so playback can start before the whole file
            // is read.
            args.add("-movflags"); args.add("+faststart");
            args.add(out);
            String err = exec(args);
            if (err == null && outF.exists() && outF.length() > 0) return null;
            // Removes a partial output from the failed encode before the stream-copy attempt
            // writes to the same path.
            if (outF.exists()) outF.delete();
            // 第二级：流复制兜底
            java.util.List<String> copyArgs = baseCut(in, startMs, len);
            copyArgs.add("-c"); copyArgs.add("copy");
            copyArgs.add("-avoid_negative_ts"); copyArgs.add("make_zero");
            copyArgs.add(out);
            String err2 = exec(copyArgs);
            if (err2 == null && outF.exists() && outF.length() > 0) return null;
            // Joins both error messages so the status shows why each attempt failed.
            return (err != null ? err : "") + "；流复制兜底：" + (err2 != null ? err2 : "无有效输出");
        }
        // 音频：第一级重编码为 MP3
        java.util.List<String> args = baseCut(in, startMs, len);
        // Drops video and cover-art streams so only audio is encoded into the MP3.
        args.add("-vn");
        args.add("-c:a"); args.add("libmp3lame");
        args.add("-b:a"); args.add("192k");
        args.add(out);
        String err = exec(args);
        if (err == null && outF.exists() && outF.length() > 0) return null;
        if (outF.exists()) outF.delete();
        // 第二级：流复制兜底
        java.util.List<String> copyArgs = baseCut(in, startMs, len);
        // The stream copy keeps the source audio codec while the output still uses the .mp3
        // extension.
        copyArgs.add("-vn");
        copyArgs.add("-c:a"); copyArgs.add("copy");
        copyArgs.add(out);
        String err2 = exec(copyArgs);
        if (err2 == null && outF.exists() && outF.length() > 0) return null;
        return (err != null ? err : "") + "；流复制兜底：" + (err2 != null ? err2 : "无有效输出");
    }
    /**
     * Shared argument prefix; -ss placed before -i makes FFmpeg seek the input, and start 95000
     * with length 145000 gives "-ss 95.000 -t 145.000".
     */
    private java.util.List<String> baseCut(String in, long startMs, long len) {
        java.util.List<String> args = new java.util.ArrayList<String>();
        args.add("-y"); args.add("-hide_banner"); args.add("-loglevel"); args.add("error"); args.add("-nostdin");
        args.add("-ss"); args.add(sec(startMs));
        args.add("-i"); args.add(in);
        args.add("-t"); args.add(sec(Math.max(1, len)));
        return args;
    }

    /**
     * Writes a concat-demuxer list, one quoted path per line, and joins the parts by stream copy;
     * -safe 0 permits the absolute paths in the list.
     */
    private String concat(java.util.List<String> parts, String out, File tmpDir) {
        try {
            File list = new File(tmpDir, "list.txt");
            try (java.io.OutputStreamWriter w = new java.io.OutputStreamWriter(new java.io.FileOutputStream(list), "UTF-8")) {
                for (String p : parts) {
                    // Quotes are escaped the concat-list way, so the path a'b is written as
                    // 'a'\''b'.
                    String safe = p.replace("'", "'\\''");
                    w.write("file '" + safe + "'\n");
                }
            }
            java.util.List<String> args = new java.util.ArrayList<String>();
            args.add("-y"); args.add("-hide_banner"); args.add("-loglevel"); args.add("error"); args.add("-nostdin");
            args.add("-f"); args.add("concat"); args.add("-safe"); args.add("0");
            args.add("-i"); args.add(list.getAbsolutePath());
            args.add("-c"); args.add("copy");
            args.add(out);
            String err = exec(args);
            if (err == null && new File(out).exists() && new File(out).length() > 0) return null;
            return err != null ? err : "拼接无有效输出";
        } catch (Exception e) {
            return "拼接列表写入失败：" + e.getMessage();
        }
    }

    /**
     * 稳健合并：先用 concat 流复制拼接，不成功再改为重编码拼接。
     * 返回 null 表示成功，否则为错误信息。
     */
    private String concatRobust(java.util.List<String> parts, String out, File tmpDir) {
        String e1 = concat(parts, out, tmpDir);
        if (e1 == null && new File(out).exists() && new File(out).length() > 0) return null;
        // 原样拼接失败 → 删除输出后重编码拼接
        File bad = new File(out);
        // A partial output from the stream-copy attempt is removed before the re-encode writes to
        // the same path.
        if (bad.exists()) bad.delete();
        try {
            java.util.List<String> args = new java.util.ArrayList<String>();
            args.add("-y"); args.add("-hide_banner"); args.add("-loglevel"); args.add("error"); args.add("-nostdin");
            for (String p : parts) { args.add("-i"); args.add(p); }
            StringBuilder fc = new StringBuilder();
            if (isVideo) {
                // For three video parts the graph reads
                // [0:v:0][0:a:0][1:v:0][1:a:0][2:v:0][2:a:0]concat=n=3:v=1:a=1[v][a].
                for (int i = 0; i < parts.size(); i++) fc.append("[").append(i).append(":v:0][").append(i).append(":a:0]");
                fc.append("concat=n=").append(parts.size()).append(":v=1:a=1[v][a]");
                args.add("-filter_complex"); args.add(fc.toString());
                args.add("-map"); args.add("[v]");
                args.add("-map"); args.add("[a]");
                args.add("-c:v"); args.add("libx264");
                args.add("-preset"); args.add("veryfast");
                args.add("-crf"); args.add("23");
                args.add("-pix_fmt"); args.add("yuv420p");
                args.add("-c:a"); args.add("aac");
                args.add("-b:a"); args.add("128k");
                args.add("-movflags"); args.add("+faststart");
            } else {
                // For three audio parts it reads [0:a:0][1:a:0][2:a:0]concat=n=3:v=0:a=1[a].
                for (int i = 0; i < parts.size(); i++) fc.append("[").append(i).append(":a:0]");
                fc.append("concat=n=").append(parts.size()).append(":v=0:a=1[a]");
                args.add("-filter_complex"); args.add(fc.toString());
                args.add("-map"); args.add("[a]");
                args.add("-c:a"); args.add("libmp3lame");
                args.add("-b:a"); args.add("192k");
            }
            args.add(out);
            String e2 = exec(args);
            if (e2 == null && new File(out).exists() && new File(out).length() > 0) return null;
            return "普通拼接失败（" + (e1 == null ? "无输出" : e1) + "）；重编码拼接失败（" + (e2 == null ? "无输出" : e2) + "）";
        } catch (Throwable t) {
            return "合并异常：" + (t.getMessage() == null ? "未知" : t.getMessage());
        }
    }

    // 执行 FFmpeg：成功返回 null，失败返回从日志里挑出的错误信息
    private String exec(java.util.List<String> args) {
        try {
            com.arthenica.ffmpegkit.FFmpegSession s = com.arthenica.ffmpegkit.FFmpegKit.executeWithArguments(args.toArray(new String[0]));
            com.arthenica.ffmpegkit.ReturnCode rc = s == null ? null : s.getReturnCode();
            if (rc != null && com.arthenica.ffmpegkit.ReturnCode.isSuccess(rc)) {
                return null;
            }
            String logs = "";
            if (s != null) {
                // If reading the full log fails, the plainer log accessor is tried before giving
                // up.
                try { logs = String.valueOf(s.getAllLogsAsString()); }
                catch (Throwable ig) { try { logs = String.valueOf(s.getLogsAsString()); } catch (Throwable z) {} }
            }
            String key = pickFfmpegError(logs);
            // With no usable log text, the message falls back to the return code, or to "空" when
            // there is none.
            if (key.isEmpty()) key = "FFmpeg 返回 " + (rc == null ? "空" : rc.toString());
            return key.length() > 260 ? key.substring(key.length() - 260) : key;
        } catch (Throwable ex) {
            return ex.getMessage() == null ? "引擎异常" : ex.getMessage();
        }
    }

    // 从 FFmpeg 日志里挑出第一行含错误关键词的内容；没有就取最后一行非空日志
    private static String pickFfmpegError(String logs) {
        if (logs == null || logs.isEmpty()) return "";
        String[] lines = logs.split("\\r?\\n");
        String best = "";
        for (String l : lines) {
            String t = l == null ? "" : l.trim();
            if (t.isEmpty()) continue;
            String u = t.toLowerCase(java.util.Locale.US);
            if (u.contains("error") || u.contains("invalid") || u.contains("no such") || u.contains("failed")
                || u.contains("cannot") || u.contains("unable") || u.contains("not found")
                || u.contains("permission denied") || u.contains("codec") || u.contains("unknown")) {
                return t.length() > 240 ? t.substring(t.length() - 240) : t;
            }
            best = t;
        }
        return best.length() > 200 ? best.substring(best.length() - 200) : best;
    }

/**
 * Overwrites the target if it exists; both streams are closed by try-with-resources.
 */
private static void copyFile(File from, File to) throws Exception {
        try (java.io.InputStream in = new java.io.FileInputStream(from);
             java.io.FileOutputStream out = new java.io.FileOutputStream(to)) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        }
    }

    /**
     * Seconds with three decimals for FFmpeg, so 95500 ms gives "95.500".
     */
    private static String sec(long ms) { return String.format(java.util.Locale.CHINA, "%.3f", ms / 1000.0); }
    /**
     * Minutes do not wrap into hours: 3725000 ms gives 3725 s, shown as "62:05"; negative input
     * shows 00:00.
     */
    private static String fmt(long ms) {
        long t = Math.max(0, ms) / 1000L;
        return String.format(java.util.Locale.CHINA, "%02d:%02d", t / 60L, t % 60L);
    }

    /**
     * Touches views, so worker threads call it only through runOnUiThread.
     */
    private void setStatus(String s) { tvStatus.setText(s); A11y.name(tvStatus, s); }
    /**
     * Sends the text to accessibility services and also shows it as a long toast, ignoring
     * failures from either.
     */
    private void announce(String text) {
        try { getWindow().getDecorView().announceForAccessibility(text); } catch (Throwable ig) {}
        try { android.widget.Toast.makeText(this, text, android.widget.Toast.LENGTH_LONG).show(); } catch (Throwable ig) {}
    }
    /**
     * Rounds to the nearest pixel: at density 2.75, 14dp gives 38.5 + 0.5 = 39 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
}
