/*
 * Lets the user import one song, pick a pitch shift in semitones and cents, a voice/accompaniment
 * treatment and an output format, then preview or export the processed audio. Importing copies the
 * picked document into a private work directory on a background thread. Preview and export each
 * hand that copy and a snapshot of the current settings to PitchEngine.process on their own
 * thread, and progress and results come back through the main-thread Handler. The shared busy flag
 * stops a second job from starting, and cancelled is polled by the engine. Temporary files are
 * leased to TempRecycler and released on failure, on playback end or on destroy, and the chosen
 * song and settings survive activity recreation through the saved-state Bundle.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * 歌曲变调与人声伴奏处理 · 独立页面。
 * 把一首歌（原唱/伴奏均可）调整升降半音/音分，
 * 并改变人声伴奏处理方式，
 * 最后导出整首处理后的成品。内置试听（支持试听前 20 秒或全曲）。
 */
public class PitchStudioActivity extends Activity {

    /**
     * Clip length that the long press on the preview button switches to, so previewSec only ever
     * holds 0 or this value.
     */
    private static final int PREVIEW_SEC = 20;    // 试听前 N 秒

    // 当前工作文件（导入并拷贝到工作目录）
    private volatile String srcPath = "";
    /**
     * Display name reported by the content provider, written by copyToWork on the import thread
     * once the copy has succeeded; that cross-thread write is why it is volatile.
     */
    private volatile String srcName = "";
    /**
     * The picked document Uri, kept so that restoreState can copy the song again when the work
     * copy no longer exists.
     */
    private volatile Uri srcUri = null;

    // —— 参数状态 ——
    private int semitones = 0;      // 半音
    /**
     * Range is -100 to +100 because the cents slider runs 0..200 and stores progress minus 100;
     * semitones likewise runs -12 to +12 from a 0..24 slider minus 12.
     */
    private int cents = 0;          // 音分（正负 100）
    /**
     * Index into PitchEngine.PRESET_LABELS and PRESET_SEMITONES; it becomes -1 once the semitone
     * slider is dragged by hand, which switches highlighting to matching by value.
     */
    private int presetIndex = 8;    // 当前预设
    /**
     * One index shared by MIX_LABELS, MIX_MODES and MIX_STRENGTH, so those arrays are read in
     * parallel; every reader bounds-checks it and falls back to a default.
     */
    private int mixIndex = 0;       // 伴奏处理
    /**
     * One index shared by OUTPUT_FORMATS and OUTPUT_EXTS; out-of-range values fall back to MP3 /
     * mp3.
     */
    private int fmtIndex = 0;       // 输出格式

    // UI
    private LinearLayout root;
    private TextView tvFile, tvEngine, tvSummary, tvStatus;
    private TextView tvSemis, tvCents;
    private SeekBar sbSemis, sbCents;
    /**
     * Same length and order as PitchEngine.PRESET_LABELS; filled by presetRow.
     */
    private TextView[] presetBtns;
    private TextView[] mixBtns;     // 互斥单选组
    private TextView[] fmtBtns;     // 互斥单选组
    private TextView btnPreview, btnExport;

    /**
     * Holds the imported copy (always named pitch_in plus the source extension) and the
     * timestamped preview files.
     */
    private File workDir;
    /**
     * Written only through setStatus and the job-completion posts; while true, doPreview and
     * doExport return immediately. Import also sets it, so neither job can start during a copy.
     */
    private volatile boolean busy = false;
    /**
     * Polled by PitchEngine through CancelCheck from the worker thread. Each job resets it to
     * false before starting, and onDestroy sets it to true.
     */
    private volatile boolean cancelled = false;
    /**
     * At most one player exists; stopPreview releases it before any new one is created.
     */
    private MediaPlayer previewPlayer;
    /** 上一次的试听片段文件，下一次试听或离开页面时删除 */
    private File lastPreview;
    /**
     * Only the long-press handler changes it at runtime. Export ignores it and always passes 0.
     */
    private volatile int previewSec = 0;   // 实际使用的试听秒数（0 = 全曲）
    /**
     * Worker threads must not touch views, so every status or result update they produce is posted
     * through this Handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Matched in onActivityResult to recognise the document picker's reply.
     */
    private static final int REQ_PICK_AUDIO = 20401;
    /**
     * Tells a chipGrid click handler which field to write: mixIndex for GROUP_MIX, fmtIndex for
     * anything else.
     */
    private static final int GROUP_MIX = 0, GROUP_FMT = 1;

    // ===================== 生命周期 =====================
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Window styling failures are swallowed so that the page still gets built.
        try {
            Window w = getWindow();
            w.setStatusBarColor(0x00000000);
            w.setNavigationBarColor(0xFF0F1115);
            w.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } catch (Throwable ignore) {}

        // Private app storage, so no permission is needed for the imported copy or the preview
        // files.
        workDir = new File(getFilesDir(), "media_studio/pitch");
        // A failed mkdirs is ignored here; copyToWork checks the directory again and returns null
        // if it is still missing.
        if (!workDir.exists()) { try { workDir.mkdirs(); } catch (Throwable ignore) {} }
        // Must run before restoreState, because restoring pushes values into the views this
        // creates.
        buildUi();
        if (s != null) restoreState(s);
        // Runs after restoreState so the button label reflects a restored previewSec; it also
        // overwrites the label syncUiFromState set.
        applyPreviewToggle();
    }

    // —— 选择状态持久化：配置变更 / 系统回收后不丢歌曲、不丢滑块位置 ——
    private void saveSourceUri(Bundle out) {
        // Only a non-null Uri is written; restoreState treats a missing key as "nothing to
        // re-import".
        try { if (srcUri != null) out.putString("srcUri", srcUri.toString()); } catch (Throwable ignore) {}
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saved as a plain path; on restore it is accepted only if the file still exists.
        out.putString("srcPath", srcPath);
        out.putString("srcName", srcName);
        out.putInt("semitones", semitones);
        out.putInt("cents", cents);
        out.putInt("presetIndex", presetIndex);
        out.putInt("mixIndex", mixIndex);
        out.putInt("fmtIndex", fmtIndex);
        out.putInt("previewSec", previewSec);
        saveSourceUri(out);
    }

    private void restoreState(Bundle s) {
        try {
            String sp = s.getString("srcPath", "");
            // A stale path, for example one whose file was cleaned up by TempRecycler, is dropped
            // and srcPath stays empty.
            if (sp != null && !sp.isEmpty() && new File(sp).exists()) srcPath = sp;
            String sn = s.getString("srcName", "");
            if (sn != null) srcName = sn;
            // Missing keys fall back to the current field values, so a partial Bundle keeps the
            // defaults.
            semitones = s.getInt("semitones", semitones);
            cents = s.getInt("cents", cents);
            presetIndex = s.getInt("presetIndex", presetIndex);
            mixIndex = s.getInt("mixIndex", mixIndex);
            fmtIndex = s.getInt("fmtIndex", fmtIndex);
            previewSec = s.getInt("previewSec", previewSec);
            // Second chance when the work copy is gone: re-read the song from its document Uri,
            // which needs the persistable grant taken at import time.
            if (srcPath == null || srcPath.isEmpty() || !new File(srcPath).exists()) {
                String u = s.getString("srcUri", null);
                if (u != null) {
                    try {
                        final Uri uri = Uri.parse(u);
                        // Throws if no persisted grant exists for this Uri; the catch below then
                        // leaves srcPath empty and the page shows no song.
                        getContentResolver().takePersistableUriPermission(uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The copy runs on a background thread and sets srcName again from the
                        // provider; the UI is synced once path and name are both current.
                        setStatus("正在导入歌曲…", true);
                        srcUri = uri;
                        new Thread(new Runnable() {
                            @Override public void run() {
                                final File f = copyToWork(uri);
                                ui.post(new Runnable() {
                                    @Override public void run() {
                                        if (f != null && f.exists()) {
                                            srcPath = f.getAbsolutePath();
                                            syncUiFromState();
                                            setStatus("已恢复上次的歌曲与调节：" + srcName, false);
                                        } else setStatus("", false);
                                    }
                                });
                            }
                        }, "pitch-restore").start();
                    } catch (Throwable ignore) {}
                }
            }
            syncUiFromState();
            // The message appears only when a song was actually recovered, either through the
            // saved path or through the re-copy.
            if (!srcPath.isEmpty()) setStatus("已恢复上次的歌曲与调节：" + srcName, false);
        } catch (Throwable ignore) {}
    }

    private void syncUiFromState() {
        try {
            if (tvFile != null && !srcPath.isEmpty()) tvFile.setText("已导入：" + srcName);
            // Inverse of the slider listener: semitones -3 gives progress 9. A programmatic
            // setProgress reports fromUser false, so the listener returns early and presetIndex is
            // not reset to -1.
            if (sbSemis != null) sbSemis.setProgress(semitones + 12);
            if (sbCents != null) sbCents.setProgress(cents + 100);
            // The label is set here without the long-press hint; applyPreviewToggle replaces it
            // straight afterwards in onCreate.
            if (btnPreview != null) btnPreview.setText(previewSec > 0
                    ? "试听前 " + previewSec + " 秒" : "试听全曲");
            // Each group lights the entry whose position equals its stored index; a preset index
            // of -1 lights presets by matching semitone value.
            refreshPresetHighlight();
            refreshGroup(mixBtns, mixIndex);
            refreshGroup(fmtBtns, fmtIndex);
        } catch (Throwable ignore) {}
    }

    private int dp(int v) {
        // Converts density-independent units to pixels, rounding to the nearest pixel: dp(16) at
        // density 2.75 gives 44.0 + 0.5, which truncates to 44.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    // ===================== UI 构建 =====================
    private void buildUi() {
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0xFF0F1115);
        // Lets the content stretch to the full screen height when it is shorter than the screen.
        sv.setFillViewport(true);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        root.setPadding(pad, dp(48), pad, dp(24));
        root.setClipToPadding(false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height grows with content so
        // the ScrollView can scroll.
        sv.addView(root, new FrameLayout.LayoutParams(-1, -2));
        setContentView(sv);
        try { A11y.avoidStatusBar(this, sv); } catch (Throwable ignore) {}
        // Added before any section, so the back bar is the first child of root.
        BackBar.add(this, root);    // 返回栏

        // —— 标题区 ——
        root.addView(title("歌曲变调 · 人声伴奏"));
        // Created and added but kept hidden, so tvEngine is never null for code that writes to it.
        tvEngine = sub("");   // 引擎说明（隐藏）
        tvEngine.setVisibility(View.GONE);
        root.addView(tvEngine);

        // —— 1. 源文件 ——
        root.addView(songCard());

        // —— 2. 调节预设 ——
        root.addView(section("① 升降调档位（预设）"));
        // The preset click handlers use sbSemis, which is assigned only below; this works because
        // those handlers run only on a tap, after buildUi has finished.
        root.addView(presetRow());

        // —— 3. 精细调节 ——
        root.addView(section("② 精细调节"));
        tvSemis = valueLine("半音档位", "0（原调）");
        root.addView(tvSemis);
        // Range 0..24 starting at 12, which maps to 0 semitones; progress 17 means +5.
        sbSemis = seekBar(24, 12, semiListener());
        root.addView(sbSemis);

        tvCents = valueLine("音分微调", "0 音分（100 音分 = 1 半音）");
        root.addView(tvCents);
        // Range 0..200 starting at 100, which is 0 cents; progress 150 means +50 cents.
        sbCents = seekBar(200, 100, new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int v, boolean b) {
                // Skips programmatic updates such as restores, so only real drags change cents.
                if (!b) return;
                cents = v - 100;
                updateSummary();
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {
                announce("音分微调 " + cents + " 音分，已选中");
            }
        });
        root.addView(sbCents);

        // —— 4. 人声伴奏处理 ——
        root.addView(section("③ 人声 / 伴奏处理"));
        // chipGrid adds its grid to root by itself, so the section heading must be added first,
        // and the returned array is only kept for highlighting.
        mixBtns = chipGrid(PitchEngine.MIX_LABELS, GROUP_MIX, mixIndex, new Runnable() {
            @Override public void run() { updateSummary(); }
        });

        // —— 5. 输出格式 ——
        root.addView(section("④ 输出格式"));
        fmtBtns = chipGrid(PitchEngine.OUTPUT_FORMATS, GROUP_FMT, fmtIndex, new Runnable() {
            @Override public void run() { updateSummary(); }
        });

        // —— 摘要 + 状态 ——
        tvSummary = new TextView(this);
        tvSummary.setTextSize(14);
        tvSummary.setTextColor(0xFFE8ECF2);
        tvSummary.setPadding(dp(12), dp(12), dp(12), dp(4));
        tvSummary.setContentDescription("当前设置摘要");
        root.addView(tvSummary);

        tvStatus = new TextView(this);
        tvStatus.setTextSize(13);
        tvStatus.setTextColor(0xFF9AA0A6);
        tvStatus.setPadding(dp(12), dp(4), dp(12), dp(12));
        root.addView(tvStatus);

        // —— 底部按钮：试听 + 导出 ——
        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setPadding(0, dp(8), 0, dp(8));
        // The initial label is temporary; applyPreviewToggle replaces it with one that mentions
        // the long press.
        btnPreview = action("试听全曲", 0xFF334155, new Runnable() {
            @Override public void run() { doPreview(); } });
        btnExport = action("导出成品", 0xFF2563EB, new Runnable() {
            @Override public void run() { doExport(); } });
        // Width 0 with weight 1 on both buttons splits the row into two equal halves.
        LinearLayout.LayoutParams lpP = new LinearLayout.LayoutParams(0, -2, 1f);
        lpP.setMargins(0, 0, dp(8), 0);
        btnRow.addView(btnPreview, lpP);
        LinearLayout.LayoutParams lpE = new LinearLayout.LayoutParams(0, -2, 1f);
        lpE.setMargins(dp(8), 0, 0, 0);
        btnRow.addView(btnExport, lpE);
        root.addView(btnRow);

        // Fills the summary and the value lines once, from the default or soon-to-be-restored
        // state.
        updateSummary();
    }

    // ===================== 控件构建辅助 =====================
    private TextView title(String t) {
        TextView tv = new TextView(this);
        tv.setText(t);
        tv.setTextSize(21);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        // Screen readers hear the title followed by the word for page.
        tv.setContentDescription(t + "页面");
        tv.setPadding(0, 0, 0, dp(4));
        return tv;
    }

    private TextView sub(String t) {
        TextView tv = new TextView(this);
        tv.setText(t);
        tv.setTextSize(12);
        tv.setTextColor(0xFF9AA0A6);
        tv.setPadding(0, dp(4), 0, dp(10));
        tv.setContentDescription(t);
        return tv;
    }

    private TextView section(String t) {
        TextView tv = new TextView(this);
        tv.setText(t);
        tv.setTextSize(16);
        tv.setTextColor(0xFFE8ECF2);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(0, dp(14), 0, dp(6));
        tv.setContentDescription(t);
        return tv;
    }

    private TextView valueLine(String k, String v) {
        TextView tv = new TextView(this);
        // updateSummary later rewrites this text with the live value, so v is only the initial
        // wording.
        tv.setText(k + "：" + v);
        tv.setTextSize(14);
        tv.setTextColor(0xFFB0BEC5);
        tv.setPadding(0, dp(6), 0, dp(2));
        tv.setContentDescription(k + "，" + v);
        return tv;
    }

    private LinearLayout songCard() {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(16), dp(14), dp(16), dp(14));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x1AFFFFFF);
        bg.setCornerRadius(dp(16));
        wrap.setBackground(bg);

        tvFile = new TextView(this);
        tvFile.setText("尚未导入歌曲");
        tvFile.setTextSize(16);
        tvFile.setTextColor(0xFFFFFFFF);
        tvFile.setTypeface(Typeface.DEFAULT_BOLD);
        tvFile.setContentDescription("尚未导入歌曲");
        wrap.addView(tvFile);

        TextView hint = new TextView(this);
        hint.setText("导入一首歌（原唱、伴奏均可），支持 MP3 / M4A / WAV / FLAC / OGG 等常见格式");
        hint.setTextSize(12);
        hint.setTextColor(0xFFB0BEC5);
        hint.setPadding(0, dp(4), 0, dp(10));
        hint.setContentDescription("导入一首歌，原唱、伴奏均可，支持常见音频格式");
        wrap.addView(hint);

        TextView imp = new TextView(this);
        imp.setText("导入歌曲");
        imp.setTextSize(15);
        imp.setTextColor(0xFFFFFFFF);
        imp.setGravity(Gravity.CENTER);
        imp.setMinHeight(dp(48));
        GradientDrawable ib = new GradientDrawable();
        ib.setColor(0xFF2563EB);
        ib.setCornerRadius(dp(10));
        imp.setBackground(ib);
        imp.setClickable(true);
        imp.setFocusable(true);
        // Goes through A11y.name rather than a plain content description, unlike the static texts
        // above.
        A11y.name(imp, "导入歌曲");
        imp.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pickAudio(); }
        });
        wrap.addView(imp);

        // The margin is stored on the card's own layout params, which root.addView keeps because
        // no other params are passed.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(8), 0, dp(8));
        wrap.setLayoutParams(lp);
        return wrap;
    }

    private View presetRow() {
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // PRESET_SEMITONES is indexed with the same positions, so it must be at least as long as
        // PRESET_LABELS.
        presetBtns = new TextView[PitchEngine.PRESET_LABELS.length];
        for (int i = 0; i < PitchEngine.PRESET_LABELS.length; i++) {
            TextView b = chip(PitchEngine.PRESET_LABELS[i], false);
            final int idx = i;
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    presetIndex = idx;
                    // A preset sets only semitones; cents keep their current value.
                    semitones = PitchEngine.PRESET_SEMITONES[idx];
                    // 同步滑块（关闭监听避免回调重复）
                    sbSemis.setOnSeekBarChangeListener(null);
                    sbSemis.setProgress(semitones + 12);
                    sbSemis.setOnSeekBarChangeListener(semiListener());
                    refreshPresetHighlight();
                    updateSummary();
                    announce("已选档位：" + PitchEngine.PRESET_LABELS[idx]);
                }
            });
            presetBtns[i] = b;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(48));
            lp.setMargins(dp(4), dp(4), dp(4), dp(4));
            row.addView(b, lp);
        }
        hs.addView(row);
        // Initial highlight comes from presetIndex, which is 8 until a state restore changes it.
        refreshPresetHighlight();
        return hs;
    }

    /**
     * Returns a new listener on every call, so presetRow can detach and reattach it freely.
     */
    private SeekBar.OnSeekBarChangeListener semiListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int v, boolean b) {
                if (!b) return;
                // Progress 9 becomes -3 semitones.
                semitones = v - 12;
                presetIndex = -1;   // 手动拖动，不再算预设档位
                refreshPresetHighlight();
                updateSummary();
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {
                announce("半音档位 " + semitones + "，已选中");
            }
        };
    }

    private void refreshPresetHighlight() {
        if (presetBtns == null) return;
        for (int i = 0; i < presetBtns.length; i++) {
            // After a manual drag every preset whose semitone value equals the current one lights
            // up, so several chips can be lit at once; for example, dragging back to 0 lights
            // every 0-semitone preset.
            boolean on = (presetIndex == i) || (presetIndex < 0
                    && PitchEngine.PRESET_SEMITONES[i] == semitones);
            styleChip(presetBtns[i], on);
        }
    }

    private TextView[] chipGrid(String[] labels, final int group, int init,
                                final Runnable onChange) {
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        final TextView[] arr = new TextView[labels.length];
        // Three chips per row: seven labels give rows of 3, 3 and 1. Index 0 always creates the
        // first row, so rowLayout is never null when a chip is added.
        int per = 3;
        LinearLayout rowLayout = null;
        for (int i = 0; i < labels.length; i++) {
            if (i % per == 0) {
                rowLayout = new LinearLayout(this);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(rowLayout, new LinearLayout.LayoutParams(-1, -2));
            }
            final int idx = i;
            TextView b = chip(labels[i], false);
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Writes only the index field; the caller's onChange, here updateSummary,
                    // refreshes the text.
                    if (group == GROUP_MIX) mixIndex = idx;
                    else fmtIndex = idx;
                    // Re-styles the whole group so exactly one chip is on, making the group behave
                    // as a single-choice control.
                    refreshGroup(arr, idx);
                    if (onChange != null) onChange.run();
                    announce("已选：" + labels[idx]);
                }
            });
            arr[i] = b;
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(0, dp(48), 1f);
            lp.setMargins(dp(4), dp(4), dp(4), dp(4));
            rowLayout.addView(b, lp);
        }
        root.addView(grid);
        // An init outside the array leaves every chip unselected.
        refreshGroup(arr, init);
        return arr;
    }

    private void refreshGroup(TextView[] arr, int on) {
        if (arr == null) return;
        // Passing -1 switches all chips off.
        for (int i = 0; i < arr.length; i++) styleChip(arr[i], i == on);
    }

    private TextView chip(String t, boolean on) {
        TextView tv = new TextView(this);
        tv.setText(t);
        tv.setTextSize(13);
        tv.setGravity(Gravity.CENTER);
        tv.setMinHeight(dp(48));
        tv.setPadding(dp(10), dp(8), dp(10), dp(8));
        tv.setClickable(true);
        tv.setFocusable(true);
        tv.setContentDescription(t + "，选项");
        styleChip(tv, on);
        return tv;
    }

    private void styleChip(TextView tv, boolean on) {
        // A fresh drawable per call, so chips never share background state.
        GradientDrawable d = new GradientDrawable();
        d.setColor(on ? 0xFF2563EB : 0x22FFFFFF);
        d.setCornerRadius(dp(10));
        d.setStroke(dp(1), on ? 0xFF60A5FA : 0x33FFFFFF);
        tv.setBackground(d);
        tv.setTextColor(on ? 0xFFFFFFFF : 0xFFD8E2F0);
        // Sets the selected state and, through A11y.selected, a spoken selected or unselected cue.
        tv.setSelected(on);
        // 语音朗读“已选中/未选中”，视障友好
        A11y.selected(tv, String.valueOf(tv.getText()), on);
    }

    private SeekBar seekBar(int max, int init, SeekBar.OnSeekBarChangeListener l) {
        SeekBar sb = new SeekBar(this);
        sb.setMax(max);
        sb.setProgress(init);
        sb.setMinimumHeight(dp(48));
        sb.setPadding(dp(8), dp(8), dp(8), dp(8));
        sb.setOnSeekBarChangeListener(l);
        // Both sliders get this same description.
        sb.setContentDescription("半音与音分调节滑杆，也可使用上方预设档位");
        return sb;
    }

    private TextView action(String t, int color, final Runnable on) {
        TextView tv = new TextView(this);
        tv.setText(t);
        tv.setTextSize(15);
        tv.setTextColor(0xFFFFFFFF);
        tv.setGravity(Gravity.CENTER);
        tv.setMinHeight(dp(52));
        tv.setPadding(dp(10), dp(12), dp(10), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(10));
        tv.setBackground(bg);
        tv.setClickable(true);
        tv.setFocusable(true);
        A11y.name(tv, t);
        tv.setOnClickListener(new View.OnClickListener() {
            // A null runnable makes the button inert instead of throwing.
            @Override public void onClick(View v) { if (on != null) on.run(); }
        });
        return tv;
    }

    // ===================== 摘要与提示 =====================
    private void updateSummary() {
        if (tvSummary == null) return;
        String sem;
        // Builds the pitch phrase from sign and magnitude: semitones -2 with cents 30 reads 降 2 半音
        // 加 30 音分.
        if (semitones == 0 && cents == 0) sem = "原调";
        else {
            sem = (semitones > 0 ? "升 " : "降 ") + Math.abs(semitones) + " 半音"
                    + (cents == 0 ? "" : (cents > 0 ? " 加 " : " 减 ") + Math.abs(cents) + " 音分");
        }
        // An out-of-range mixIndex shows a fixed fallback label instead of throwing.
        String mix = (mixIndex >= 0 && mixIndex < PitchEngine.MIX_LABELS.length)
                ? PitchEngine.MIX_LABELS[mixIndex] : "原声";
        String out = "当前设置：" + sem + " · " + mix + " · 输出 "
                + ((fmtIndex >= 0 && fmtIndex < PitchEngine.OUTPUT_FORMATS.length)
                ? PitchEngine.OUTPUT_FORMATS[fmtIndex] : "MP3");
        tvSummary.setText(out);
        tvSummary.setContentDescription(out);
        if (tvSemis != null) {
            tvSemis.setText("半音档位：" + semitones
                    + (semitones == 0 ? "（原调）" : ""));
            // The spoken form omits the suffix and reads just the number.
            tvSemis.setContentDescription("半音档位，" + semitones);
        }
        if (tvCents != null) {
            tvCents.setText("音分微调：" + cents + " 音分（100 音分 = 1 半音）");
            tvCents.setContentDescription("音分微调，" + cents + " 音分");
        }
    }

    private void announce(String t) {
        // Failures are ignored, for example if root has not been built yet.
        try { root.announceForAccessibility(t); } catch (Throwable ignore) {}
    }

    private void toast(final String m) {
        Toast.makeText(this, m, Toast.LENGTH_SHORT).show();
    }

    // ===================== 文件选择 =====================
    // 用 OPEN_DOCUMENT 选取音频，并请求可持久化的读权限
    private void pickAudio() {
        if (busy) return;
        try {
            // OPEN_DOCUMENT returns a document Uri on which a persistable grant can be taken.
            Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            it.addCategory(Intent.CATEGORY_OPENABLE);
            it.setType("audio/*");
            // The list narrows the picker; application/octet-stream also lets through files whose
            // provider reports no audio type.
            it.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "audio/mpeg", "audio/mp4", "audio/x-m4a", "audio/wav",
                    "audio/x-wav", "audio/flac", "audio/ogg", "audio/aac",
                    "audio/3gpp", "application/ogg", "application/octet-stream"});
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Without this flag, the takePersistableUriPermission call in onActivityResult and
            // restoreState would fail.
            it.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(it, REQ_PICK_AUDIO);
        } catch (Throwable t) {
            toast("无法打开文件选择器：" + t.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int code, int resultCode, Intent data) {
        super.onActivityResult(code, resultCode, data);
        if (code == REQ_PICK_AUDIO && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            final Uri uri = data.getData();
            // 保留持久读权限
            try {
                // A failure is ignored; the import still proceeds with the one-time grant from the
                // result Intent.
                getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Throwable ignore) {}
            // Marks the page busy so preview and export are refused while the copy runs.
            setStatus("正在导入歌曲…", true);
            new Thread(new Runnable() {
                @Override public void run() {
                    // Copying and probing run off the main thread because large files would
                    // otherwise freeze the UI.
                    final File f = copyToWork(uri);
                    String info = null;
                    // info stays null only when the copy failed or produced an empty file; a null
                    // probe result gives an empty string instead, so null alone signals failure.
                    if (f != null && f.exists() && f.length() > 0) {
                        // 探测媒体信息，附在文件名后展示
                        MediaEngine.MediaInfo mi = MediaEngine.probe(f.getAbsolutePath());
                        info = (mi != null) ? (" · " + mi.describe()) : "";
                    }
                    final String fi = info;
                    ui.post(new Runnable() {
                        @Override public void run() {
                            if (fi == null) {
                                setStatus("导入失败，请换一个文件重试", false);
                                toast("导入失败：文件无法读取");
                                return;
                            }
                            // srcPath changes only here on the UI thread, and only after a
                            // successful copy, so jobs never see a half-written path.
                            srcPath = f.getAbsolutePath();
                            srcUri = data.getData();
                            // 登记到全局临时回收，租期 24 小时
                            TempRecycler.get().lease(f, 24L * 60 * 60 * 1000L);
                            // srcName was set by copyToWork on the import thread.
                            tvFile.setText("已导入：" + srcName + fi);
                            tvFile.setContentDescription("已导入歌曲 " + srcName + fi);
                            setStatus("导入完成，可调档位后试听或导出", false);
                            announce("已导入歌曲 " + srcName);
                        }
                    });
                }
            }, "pitch-import").start();
        }
    }

    /** 把选中的歌曲 URI 拷贝到工作目录，返回本地文件。支持 OPEN_DOCUMENT 的 Uri。 */
    private File copyToWork(Uri uri) {
        Cursor cursor = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // Used when the provider reports no display name.
            String name = "song";

            // 1）取文件名
            cursor = getContentResolver().query(uri,
                    new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(
                        android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0 && cursor.getString(idx) != null) name = cursor.getString(idx);
            }
            // The cursor is closed and nulled right away so that the finally block does not close
            // it a second time.
            if (cursor != null) cursor.close(); cursor = null;

            // Replaces path separators and characters that are reserved in file names: a/b:c.mp3
            // becomes a_b_c.mp3.
            String safe = name.replaceAll("[/\\\\:\"*?<>|]", "_");
            int dot = safe.lastIndexOf('.');
            // Requires dot > 0, so track.flac keeps .flac, while .mp3 or a name without a dot gets
            // .audio.
            String ext = (dot > 0) ? safe.substring(dot) : ".audio";

            // 再次确认工作目录存在（getFilesDir/media_studio/pitch）
            if (!workDir.exists()) { try { workDir.mkdirs(); } catch (Throwable ignore) {} }
            if (!workDir.exists() || !workDir.isDirectory()) return null;

            // Fixed base name, so each import overwrites an earlier copy that has the same
            // extension.
            File dst = new File(workDir, "pitch_in" + ext);
            File part = new File(workDir, "pitch_in" + ext + ".part");

            // 2）先用 openInputStream，再失败用 AFD 兜底
            try {
                in = getContentResolver().openInputStream(uri);
            } catch (Throwable e1) {
                try { CrashHandler.log("W", "PitchImport", "openInputStream 失败，尝试 AFD: " + e1); } catch (Throwable ig) {}
                in = null;
            }
            // Fallback: read the raw descriptor when openInputStream threw.
            if (in == null) {
                try {
                    AssetFileDescriptor afd =
                            getContentResolver().openAssetFileDescriptor(uri, "r");
                    if (afd != null) in = afd.createInputStream();
                } catch (Throwable ignore) {}
            }
            // Neither open path worked, so the caller reports the import as failed.
            if (in == null) return null;

            // 3）写盘（同步刷盘，保证完整落盘后再交引擎探测）
            out = new FileOutputStream(part);
            // Copies in 64 KiB chunks.
            byte[] buf = new byte[65536];
            int r;
            while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
            out.flush();
            // Forces the bytes onto storage before MediaEngine.probe and the engine read the file.
            try { out.getFD().sync(); } catch (Throwable ignore) {}
            out.close();
            if (!part.renameTo(dst)) return null;
            srcName = name;
            return dst;
        } catch (Throwable e) {
            try { CrashHandler.log("E", "PitchImport", "copyToWork 失败: " + e); } catch (Throwable ig) {}
            // Every failure returns null; onActivityResult treats that as an unreadable file.
            return null;
        } finally {
            try { if (cursor != null) cursor.close(); } catch (Throwable ignore) {}
            try { if (in != null) in.close(); } catch (Throwable ignore) {}
            try { if (out != null) out.close(); } catch (Throwable ignore) {}
        }
    }

    // ===================== 状态/按钮 =====================
    private void setStatus(String t, boolean busyState) {
        // Every status update sets busy, so engine progress posts keep it true and the final posts
        // clear it.
        busy = busyState;
        if (tvStatus != null) {
            tvStatus.setText(t);
            tvStatus.setContentDescription(t);
        }
        // Only busy messages are spoken automatically; final messages rely on toasts or explicit
        // announce calls.
        if (busyState) announce(t);
    }

    /** 给“试听”按钮一个长按，切换“前 20 秒 / 全曲”两种试听。 */
    private void applyPreviewToggle() {
        try {
            if (btnPreview == null) return;
            btnPreview.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    // Toggles between whole song (0) and PREVIEW_SEC; a running preview job keeps
                    // the value it read when it called the engine.
                    previewSec = (previewSec > 0) ? 0 : PREVIEW_SEC;
                    btnPreview.setText(previewSec > 0 ? ("试听前 " + PREVIEW_SEC + " 秒（长按切全曲）")
                            : "试听全曲（长按切前20秒）");
                    // Keeps the spoken name in step with the new label.
                    A11y.name(btnPreview, btnPreview.getText().toString());
                    toast(previewSec > 0 ? "已切换：试听前 " + PREVIEW_SEC + " 秒"
                            : "已切换：试听全曲");
                    announce(previewSec > 0 ? "试听前 " + PREVIEW_SEC + " 秒" : "试听全曲");
                    return true;
                }
            });
            // 默认显示当前模式
            btnPreview.setText(previewSec > 0 ? ("试听前 " + PREVIEW_SEC + " 秒（长按切全曲）")
                    : "试听全曲（长按切前20秒）");
        } catch (Throwable ignore) {}
    }

    private boolean needSource() {
        // Returns true when no usable source exists, so callers return early on true.
        if (srcPath == null || srcPath.isEmpty() || !new File(srcPath).exists()) {
            toast("请先导入一首歌曲");
            announce("请先导入一首歌曲");
            return true;
        }
        return false;
    }

    private int mixMode() {
        // Out of range falls back to mode 0.
        return (mixIndex >= 0 && mixIndex < PitchEngine.MIX_MODES.length)
                ? PitchEngine.MIX_MODES[mixIndex] : 0;
    }

    private float mixStrength() {
        // Out of range falls back to strength 0.
        return (mixIndex >= 0 && mixIndex < PitchEngine.MIX_STRENGTH.length)
                ? PitchEngine.MIX_STRENGTH[mixIndex] : 0f;
    }

    private String outFmt() {
        // Display name of the format passed to the engine; outExt supplies the matching extension.
        return (fmtIndex >= 0 && fmtIndex < PitchEngine.OUTPUT_FORMATS.length)
                ? PitchEngine.OUTPUT_FORMATS[fmtIndex] : "MP3";
    }

    private String outExt() {
        return (fmtIndex >= 0 && fmtIndex < PitchEngine.OUTPUT_EXTS.length)
                ? PitchEngine.OUTPUT_EXTS[fmtIndex] : "mp3";
    }

    // ===================== 试听 =====================
    private void doPreview() {
        // Ignored while another job runs or when no song is loaded.
        if (busy || needSource()) return;

        // Stops any playing clip so two previews never sound at once.
        stopPreview();
        cancelled = false;
        final String fmt = outFmt();
        // A timestamped name keeps back-to-back previews from overwriting a clip that may still be
        // playing.
        final File out = new File(workDir,
                "preview_" + System.currentTimeMillis() + "." + outExt());
        // 登记到全局临时回收：试听临时文件租期 30 分钟
        TempRecycler.get().lease(out, 30L * 60 * 1000L);
        // Settings are captured now, so moving the controls during processing does not change this
        // job.
        final int st = semitones, ct = cents, mm = mixMode();
        final float ms = mixStrength();
        setStatus("正在生成试听片段（" + (previewSec > 0 ? "前 " + previewSec + " 秒" : "全曲") + "）…", true);

        new Thread(new Runnable() {
            @Override public void run() {
                // previewSec is read at call time on the worker: 20 renders only the first 20
                // seconds, 0 renders the whole song.
                final PitchEngine.Result r = PitchEngine.process(
                        srcPath, out.getAbsolutePath(), st, ct, mm, ms, fmt, previewSec,
                        new PitchEngine.ProgressCb() {
                            // Called on the worker thread, so each update is posted to the UI
                            // thread.
                            @Override public void on(int p, final String stage) {
                                ui.post(new Runnable() {
                                    @Override public void run() {
                                        setStatus(stage + " " + p + "%", true);
                                    }
                                });
                            }
                        },
                        new PitchEngine.CancelCheck() {
                            @Override public boolean cancelled() { return cancelled; }
                        });
                ui.post(new Runnable() {
                    @Override public void run() {
                        // Cleared before setStatus; both paths also pass false, which clears it
                        // again.
                        busy = false;
                        if (r.ok) {
                            setStatus("试听片段已生成，正在播放", false);
                            playPreview(out);
                        } else {
                            // 失败时释放临时文件的回收登记
                            TempRecycler.get().release(out);
                            setStatus("试听生成失败：" + r.message, false);
                            toast("试听失败：" + r.message);
                        }
                    }
                });
            }
        }, "pitch-preview").start();
    }

    private void playPreview(final File f) {
        try {
            // Releases any earlier player before a new one is created.
            stopPreview();
            if (lastPreview != null && !lastPreview.equals(f)) lastPreview.delete();
            lastPreview = f;
            previewPlayer = new MediaPlayer();
            previewPlayer.setDataSource(f.getAbsolutePath());
            previewPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                // Playback begins only once asynchronous preparation completes.
                @Override public void onPrepared(MediaPlayer mp) { try { mp.start(); } catch (Throwable ignore) {} }
            });
            previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    // Releases the player first, then drops the lease and deletes the clip, so a
                    // finished preview leaves no file behind.
                    stopPreview();
                    // 播放完毕即释放回收登记并删除试听文件
                    TempRecycler.get().release(f);
                    try { f.delete(); } catch (Throwable ignore) {}
                    setStatus("试听播放完毕，可继续调档或导出", false);
                }
            });
            previewPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int w, int e) {
                    stopPreview();
                    TempRecycler.get().release(f);   // 播放失败也释放
                    setStatus("试听播放失败", false);
                    // Returning true marks the error as handled, so the completion listener does
                    // not run after it.
                    return true;
                }
            });
            // Prepares off the main thread; onPrepared then starts playback.
            previewPlayer.prepareAsync();
        } catch (Throwable t) {
            stopPreview();
            TempRecycler.get().release(f);   // 异常路径同样释放
            setStatus("试听播放失败：" + t.getMessage(), false);
        }
    }

    private void stopPreview() {
        if (previewPlayer != null) {
            try { previewPlayer.release(); } catch (Throwable ignore) {}
            previewPlayer = null;
        }
    }

    // ===================== 导出 =====================
    private void doExport() {
        // Same guard as preview: no export while busy or without a song.
        if (busy || needSource()) return;
        cancelled = false;
        final String fmt = outFmt();
        final String ext = outExt();
        // The name is derived by the engine from the song name and the chosen pitch, mix mode and
        // extension.
        final String outName = PitchEngine.outputName(srcName,
                semitones, cents, mixMode(), ext);
        // Null means no writable folder was found at all; the export is refused with a hint about
        // storage permission.
        final File dir = exportDir();
        if (dir == null) {
            toast("无法写入导出目录，请在设置里授予存储权限");
            return;
        }
        // Adds a numeric suffix instead of overwriting an earlier export.
        final File out = new File(dir, uniqueName(dir, outName));
        setStatus("正在导出整首歌曲…", true);

        final int st = semitones, ct = cents, mm = mixMode();
        final float ms = mixStrength();
        new Thread(new Runnable() {
            @Override public void run() {
                final PitchEngine.Result r = PitchEngine.process(
                        srcPath, out.getAbsolutePath(), st, ct, mm, ms, fmt, 0,
                        new PitchEngine.ProgressCb() {
                            @Override public void on(int p, final String stage) {
                                ui.post(new Runnable() {
                                    @Override public void run() {
                                        setStatus(stage + " " + p + "%", true);
                                    }
                                });
                            }
                        },
                        new PitchEngine.CancelCheck() {
                            @Override public boolean cancelled() { return cancelled; }
                        });
                ui.post(new Runnable() {
                    @Override public void run() {
                        busy = false;
                        // Success needs a non-empty output file as well as r.ok.
                        if (r.ok && out.exists() && out.length() > 0) {
                            // Integer division rounds down: 1,536,000 bytes shows as 1500 KB.
                            setStatus("导出完成：" + out.getName() + "（"
                                    + (out.length() / 1024) + " KB）", false);
                            // usedFallback only selects which engine sentence the dialog shows.
                            showResult(out, r.usedFallback);
                        } else {
                            setStatus("导出失败：" + r.message, false);
                            toast("导出失败：" + r.message);
                        }
                    }
                });
            }
        }, "pitch-export").start();
    }

    private File exportDir() {
        try {
            // Reads the export_path preference set in settings.
            android.content.SharedPreferences sp = getSharedPreferences("moonlight_prefs", MODE_PRIVATE);
            String p = sp.getString("export_path", "");
            File dir;
            if (p == null || p.isEmpty() || p.startsWith("content://")) {
                dir = new File(Environment.getExternalStorageDirectory(), "月明导出");
            } else {
                dir = new File(p);
            }
            // If the folder cannot be created, switch to the app-specific external files folder.
            if (!dir.exists()) { if (!dir.mkdirs()) dir = new File(getExternalFilesDir(null), "月明导出"); }
            // Gives up only when even that folder cannot be created.
            if (!dir.exists() && !dir.mkdirs()) return null;
            // Creating and deleting a probe file proves the folder is writable; on failure the
            // app-specific folder is used, without a second test.
            File t = new File(dir, ".write_test");
            try { new FileOutputStream(t).close(); t.delete(); } catch (Exception ex) {
                dir = new File(getExternalFilesDir(null), "月明导出");
                if (!dir.exists()) dir.mkdirs();
            }
            return dir;
        } catch (Throwable ignore) { return null; }
    }

    private String uniqueName(File dir, String name) {
        File f = new File(dir, name);
        // The name is returned unchanged when nothing by that name exists yet.
        if (!f.exists()) return name;
        int dot = name.lastIndexOf('.');
        // Splits at the last dot, so a suffix goes before the extension: if x.mp3 and x_1.mp3
        // exist, the result is x_2.mp3. Without a dot it is appended at the end.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        int i = 1;
        while (new File(dir, base + "_" + i + ext).exists()) i++;
        return base + "_" + i + ext;
    }

    private void showResult(final File out, boolean fallback) {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(dp(20), dp(16), dp(20), dp(8));
        TextView msg = new TextView(this);
        msg.setText("导出完成");
        msg.setTextSize(18);
        msg.setTextColor(0xFFFFFFFF);
        msg.setTypeface(Typeface.DEFAULT_BOLD);
        ll.addView(msg);

        TextView detail = new TextView(this);
        detail.setText(out.getName() + "\n" + (out.length() / 1024) + " KB\n"
                + (fallback ? "（已自动使用兼容引擎，效果一致）" : "（Rubber Band 高质量引擎）")
                + "\n位置：" + out.getAbsolutePath());
        detail.setTextSize(13);
        detail.setTextColor(0xFFB0BEC5);
        detail.setPadding(0, dp(8), 0, dp(12));
        ll.addView(detail);

        // A one-element array lets button callbacks, which are built before the dialog exists,
        // dismiss it later.
        final AlertDialog[] holder = new AlertDialog[1];
        ll.addView(resultBtn("分享成品", new Runnable() {
            @Override public void run() {
                try { if (holder[0] != null) holder[0].dismiss(); } catch (Throwable ignore) {}
                // The dialog is dismissed before sharing, so the chooser appears on top of the
                // page.
                shareOutput(out);
            }
        }));
        ll.addView(resultBtn("继续调档再导出", new Runnable() {
            // Only closes the dialog; all settings stay as they were for another export.
            @Override public void run() { try { if (holder[0] != null) holder[0].dismiss(); } catch (Throwable ignore) {} }
        }));
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setView(ll)
                .setNegativeButton("关闭", null)
                .create();
        // Filled in just before show, so the buttons can never be tapped while holder is still
        // empty.
        holder[0] = dlg;
        dlg.show();
        announce("导出完成，文件 " + out.getName());
    }

    private TextView resultBtn(String t, final Runnable on) {
        TextView tv = new TextView(this);
        tv.setText(t);
        tv.setTextSize(15);
        tv.setTextColor(0xFFFFFFFF);
        tv.setGravity(Gravity.CENTER);
        tv.setMinHeight(dp(48));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF2563EB);
        bg.setCornerRadius(dp(10));
        tv.setBackground(bg);
        tv.setClickable(true);
        tv.setFocusable(true);
        A11y.name(tv, t);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { if (on != null) on.run(); }
        });
        // Full width, with vertical margins that space the stacked buttons apart.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(6), 0, dp(6));
        tv.setLayoutParams(lp);
        return tv;
    }

    // ===================== 分享输出 =====================
    // 先经 ShareVault 转储，再按需用 FileProvider 或 file:// URI 分享
    private void shareOutput(File out) {
        try {
            // Shares a staged copy from ShareVault rather than the export file itself; a null or
            // missing result stops the share.
            File feed = ShareVault.stage(this, out.getName(), out);
            if (feed == null || !feed.exists()) {
                toast("分享准备失败，请重试");
                return;
            }
            ShareVault.markActive(this);
            // The staged copy is leased for six hours so the receiving app has time to read it.
            TempRecycler.get().lease(feed, 6L * 60 * 60 * 1000L);
            // Uses a content Uri from FileProvider when ShareVault.needsProvider says so,
            // otherwise a plain file Uri.
            Uri uri = ShareVault.needsProvider()
                    ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", feed)
                    : Uri.fromFile(feed);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mimeOf(out.getName()));
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, "分享处理后的歌曲");
            try {
                // Grants read access to every app that can handle the send Intent, in addition to
                // the flag on the Intent; failures per app are ignored.
                for (ResolveInfo ri : getPackageManager().queryIntentActivities(send, 0x10000)) {
                    try { grantUriPermission(ri.activityInfo.packageName, uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Throwable ig) {}
                }
            } catch (Throwable ignore) {}
            startActivity(chooser);
        } catch (Throwable t) {
            toast("分享失败：" + t.getMessage());
        }
    }

    private String mimeOf(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".m4a")) return "audio/mp4";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".flac")) return "audio/flac";
        return "audio/*";
    }

    @Override
    protected void onDestroy() {
        // Lets a running engine job stop through CancelCheck; its result post may still arrive
        // afterwards.
        cancelled = true;
        stopPreview();
        if (lastPreview != null) lastPreview.delete();
        // 释放导入源文件的临时回收登记
        if (srcPath != null && !srcPath.isEmpty()) TempRecycler.get().release(new File(srcPath));
        super.onDestroy();
    }
}
