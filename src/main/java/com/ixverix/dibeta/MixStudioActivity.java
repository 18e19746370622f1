/*
 * Builds a mixing screen in code where the user imports audio or video, picks scene, reverb and
 * voice presets, sets wet/dry, strength and eight fine parameters, and then previews or exports
 * through MixEngine.processPro. Every source (file picker, system recorder or camera, in-app
 * recording) ends in importUri, which copies the media into a private work directory on a
 * background thread and records it in the volatile srcPath, srcName, isVideo and srcUri fields.
 * render reads those fields plus a snapshot of the preset values, runs the engine on a worker
 * thread, and posts progress and results back through the main-thread Handler. Slider and dropdown
 * callbacks write the shared settings and call refreshSummary to keep the labels in step. Settings
 * survive recreation through onSaveInstanceState and restoreState, and restoreState must run after
 * buildUi because it drives the created widgets.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 专业混音工作台：
 *  - 用户导入音频/视频（视频保留画面只重建音轨），也可现场录音 / 拍摄后直接导入
 *  - 下拉选择场景方案、混响空间与音色预设，拖动条调节干湿比、混响强度与 8 项专业参数
 *  - 试听（全曲或前 20 秒）或导出（完整成品）
 *  - 滤镜链：MixEngine
 */
public class MixStudioActivity extends Activity {

    private LinearLayout root;
    private TextView btnPick, btnPreview, btnExport, btnShare, tvFile, tvStatus;
    private Spinner spScene, spReverb, spVoice;   // 场景方案 / 混响 / 音色 下拉
    private SeekBar sbWet, sbStrength;
    private TextView tvWet, tvStrength, tvScene;

    /**
     * Absolute path of the working copy of the current material; the empty string means nothing is
     * imported, which render checks before starting. Written on the import thread and read on the
     * UI thread, hence volatile.
     */
    private volatile String srcPath = "";
    private volatile String srcName = "";
    /**
     * Kind of the imported material, set from the import call. It decides whether an export keeps
     * the picture (mp4) and which fallback extension a restore copy gets.
     */
    private volatile boolean isVideo = false;

    /**
     * Currently chosen import tab, separate from isVideo: it sets the picker MIME type and tells
     * onActivityResult whether a REQ_PICK result is a video. A finished import overwrites it with
     * the imported kind.
     */
    private volatile boolean tabVideo = false;

    /**
     * Indices into MixPresets.REVERBS and MixPresets.VOICES. refreshSummary indexes those arrays
     * directly, so both must stay within range; applyScene clamps before assigning.
     */
    private int reverbIdx = 0;
    private int voiceIdx = 0;

    /**
     * Wet share in percent (0–100); the dry share shown is 100 minus this, so the default 35
     * displays as 65 / 35.
     */
    private int wetPct = 35;
    private int strengthPct = 60;
    /**
     * Raised only while applyScene sets spinner selections, so the shared spinner listener ignores
     * those selections instead of treating them as user picks.
     */
    private boolean applyingScene = false;
    /**
     * The scene spinner reports its initial selection once without any user action; this flag
     * swallows that first call so opening the screen does not apply scene 0 over the default
     * settings.
     */
    private boolean sceneSpinnerPrimed = false;

    /**
     * busy blocks a second render until the current one posts its result. cancelled is polled by
     * the engine through the supplier passed in render and is set in onDestroy.
     */
    private volatile boolean busy = false;
    private volatile boolean cancelled = false;

    // 导入来源的外部 URI，重建时用于重新拷贝素材
    private volatile Uri srcUri = null;

    /**
     * Request codes for startActivityForResult; onActivityResult maps them to the video flag and
     * the status label of the import.
     */
    private static final int REQ_PICK = 20501;
    // 录完直接加效果：从系统录音机 / 系统相机录制后走同一条导入管线
    private static final int REQ_RECORD = 20502;
    private static final int REQ_CAPTURE = 20503;

    /** 试听片段秒数。可通过「长按试听」开关在全曲/片段之间切换 */
    private static final int PREVIEW_SEC = 20;
    /**
     * Preview length in seconds passed to the engine; 0 means the whole track. A long press on the
     * preview button toggles it between 0 and PREVIEW_SEC.
     */
    private volatile int previewSec = 0;

    private File  workDir;
    private File  exportDirPath;
    private File  lastOut;

    /**
     * One mutable parameter object shared by the eight sliders, resetPro and every render call;
     * sliders write it, it is never replaced.
     */
    private final MixPresets.ProParams pro = new MixPresets.ProParams();
    private SeekBar[] proSeeks;
    private TextView[] proLabels;
    private String[] proNames;

    /**
     * Holds at most one player and the file it played, so each new preview releases the old player
     * and deletes the old preview file.
     */
    private MediaPlayer previewPlayer;
    private File lastPreview;   // 上一次的试听片段文件
    private final Handler ui = new Handler(Looper.getMainLooper());

    private TextView[] tabBtns;
    /**
     * Start as empty arrays so the highlight loops in refreshSummary run zero times while no chip
     * buttons are stored in them.
     */
    private TextView[] reverbBtns = new TextView[0];
    private TextView[] voiceBtns  = new TextView[0];
    private TextView[] sceneBtns  = new TextView[0];

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Window styling is wrapped in try because failures here are cosmetic and must not stop
        // the screen from opening.
        try {
            Window w = getWindow();
            w.setStatusBarColor(0x00000000);
            w.setNavigationBarColor(0xFF0F1115);
            w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } catch (Throwable ignore) {}

        // Private work directory for imported copies and preview renders; created before buildUi
        // so later imports can write into it.
        workDir = new File(getFilesDir(), "media_studio/mix");
        if (!workDir.exists()) try { workDir.mkdirs(); } catch (Throwable ignore) {}

        exportDirPath = exportDir();
        // Order matters: buildUi creates the widgets, refreshSummary fills their labels,
        // restoreState then overwrites fields and widget state, and applyPreviewToggle runs last
        // so the preview button text matches the restored previewSec.
        buildUi();
        refreshSummary();
        if (b != null) restoreState(b);
        applyPreviewToggle();
    }

    /** 旋转屏幕 / 进程被回收前保存所有用户调节，字段不丢失 */
    @Override
    protected void onSaveInstanceState(Bundle out) {
        // Saves the source, tab and preset choices, the wet and strength percentages and the
        // preview length. The pro parameters are not written here and return to their defaults
        // after recreation.
        super.onSaveInstanceState(out);
        out.putString("srcPath", srcPath);
        out.putString("srcName", srcName);
        out.putBoolean("isVideo", isVideo);
        out.putBoolean("tabVideo", tabVideo);
        out.putInt("reverbIdx", reverbIdx);
        out.putInt("voiceIdx", voiceIdx);
        out.putInt("wetPct", wetPct);
        out.putInt("strengthPct", strengthPct);
        out.putInt("previewSec", previewSec);
        try {
            // The URI is kept as a string so restoreState can re-copy the media when the saved
            // working copy is gone.
            if (srcUri != null) out.putString("srcUri", srcUri.toString());
        } catch (Throwable ignore) {}
    }

    /**
     * Restores the saved fields, then pushes them into the spinners, labels and preview button.
     * The whole body is inside try, so a bad bundle leaves whatever state was already applied.
     */
    private void restoreState(Bundle b) {
        try {
            String p = b.getString("srcPath", "");
            // The saved path is accepted only if the file still exists; otherwise srcPath stays
            // empty and the URI fallback below may supply a new copy.
            if (p != null && !p.isEmpty() && new File(p).exists()) srcPath = p;
            String n = b.getString("srcName", ""); if (n != null) srcName = n;
            isVideo = b.getBoolean("isVideo", isVideo);
            tabVideo = b.getBoolean("tabVideo", tabVideo);
            reverbIdx = b.getInt("reverbIdx", reverbIdx);
            voiceIdx  = b.getInt("voiceIdx",  voiceIdx);
            wetPct     = b.getInt("wetPct", wetPct);
            strengthPct = b.getInt("strengthPct", strengthPct);
            previewSec  = b.getInt("previewSec", previewSec);
            // Fallback for a missing working copy: re-take read permission on the saved URI and
            // copy it again. If taking permission or copying throws, the material simply stays
            // unloaded.
            if ((srcPath == null || srcPath.isEmpty() || !new File(srcPath).exists())) {
                String su = b.getString("srcUri", null);
                if (su != null) {
                    try {
                        Uri u = Uri.parse(su);
                        getContentResolver().takePersistableUriPermission(u,
                                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Fallback extension when the display name gives none: ".mp4" for video,
                        // ".audio" otherwise.
                        File cp = copyUriToWork(u, isVideo ? ".mp4" : ".audio");
                        if (cp != null && cp.exists()) {
                            srcPath = cp.getAbsolutePath(); srcUri = u;
                        }
                    } catch (Throwable ignore) {}
                }
            }
            refreshFileLabel();
            refreshSummary();
            // setSelection on the spinners triggers their listener; the equality guards in the
            // reverb and voice callbacks make a reselection of the current index a no-op.
            if (spReverb != null) spReverb.setSelection(reverbIdx);
            if (spVoice != null) spVoice.setSelection(voiceIdx);
            if (btnPreview != null) btnPreview.setText(previewSec > 0
                    ? "试听前 " + previewSec + " 秒" : "试听全曲");
            if (!srcPath.isEmpty()) setStatus("已恢复上次的素材与调节：" + srcName, false);
        } catch (Throwable ignore) {}
    }

    /**
     * Builds the whole view tree in code: a fixed back bar above a scroll view whose content
     * column is the root field that every section is appended to in on-screen order.
     */
    private void buildUi() {
        int bg = 0xFF0B1020;
        int accent = 0xFF0891B2;
        int warn   = 0xFFEA580C;
        int muted  = 0xFF9FB0E0;
        int btnBg  = 0xFF2563EB;

        LinearLayout outer = new LinearLayout(this);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setBackgroundColor(bg);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(bg);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(18);
        root.setPadding(pad, dp(12), pad, dp(40));

        scroll.addView(root, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        outer.addView(backBar(), new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the scroll view take all space left under the back bar.
        outer.addView(scroll, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(outer);
        try { A11y.avoidStatusBar(this, outer); } catch (Throwable ignore) {}

        root.addView(text("导入视频或音频，调混响空间、干湿声与音色，试听或导出", 13, muted));

        // 录完直接加效果：录音 / 拍摄视频 两个入口，各自再选系统录制或软件内录制
        root.addView(section("现场采集（录完直接加效果）"));
        root.addView(text("点击后弹出两个真实可选的录制方案：「用系统录制」与「用软件内录制」。软件内录制直接调用本应用自身的麦克风与相机能力，录制界面实时显示计时、音量、文件大小；录完自动导入为本页素材。原有的本地「选择文件」与系统录制均完整保留，不会去除。", 12, muted));
        LinearLayout recRow1 = row();
        TextView btnRecAudio = action("开始录音", 0xFFDB2777, new Runnable(){
            public void run(){ startRecord(); }});
        TextView btnRecVideo = action("拍摄视频", accent, new Runnable(){
            public void run(){ startCapture(); }});
        recRow1.addView(btnRecAudio, lp(1));
        recRow1.addView(btnRecVideo, lp(1));
        root.addView(recRow1);

        root.addView(section("1 选择素材类型"));
        LinearLayout tabRow = row();
        tabBtns = new TextView[2];
        tabBtns[0] = chip("导入音频", new Runnable(){public void run(){setTab(false);}});
        tabBtns[1] = chip("导入视频", new Runnable(){public void run(){setTab(true);}});
        tabBtns[0].setContentDescription("导入音频");
        tabBtns[1].setContentDescription("导入视频");
        tabRow.addView(tabBtns[0], lp(1));
        tabRow.addView(tabBtns[1], lp(1));
        root.addView(tabRow);

        btnPick = action("选择文件", btnBg, new Runnable(){public void run(){pickFile();}});
        root.addView(btnPick);
        tvFile = text("未导入文件", 13, muted);
        root.addView(tvFile);

        // ===== 一键场景方案 =====
        root.addView(section("一键场景方案（" + MixPresets.sceneCount() + " 套，选一个即配好全部参数）"));
        root.addView(text("从下拉菜单选择场景，选完仍可继续微调下面每一项", 12, muted));
        int sceneCount = MixPresets.sceneCount();
        // Spinner labels come from the preset tables in index order, so the position the spinner
        // reports is the preset index used by applyScene and the callbacks.
        String[] sceneLabels = new String[sceneCount];
        for (int i=0;i<sceneCount;i++) sceneLabels[i] = MixPresets.SCENES[i].name;
        spScene = spinner(sceneLabels, new IdxRun(){public void run(int i){
            // Ignores only the very first callback of the scene spinner; later picks, including a
            // repick of the first scene, apply the scene.
            if (!sceneSpinnerPrimed) { sceneSpinnerPrimed = true; return; }
            applyScene(i);}}, "场景方案");
        root.addView(spScene);
        tvScene = text("当前方案：自定义（未选场景预设）", 13, 0xFFFCD34D);
        root.addView(tvScene);

        // ===== 2 混响选择（下拉）=====
        root.addView(section("2 混响空间（" + MixPresets.reverbCount() + " 种，下拉选择）"));
        int reverbCount = MixPresets.reverbCount();
        String[] reverbLabels = new String[reverbCount];
        for (int i=0;i<reverbCount;i++) reverbLabels[i] = MixPresets.REVERBS[i].name;
        // Returning when the index is unchanged avoids redundant refreshes when a selection is set
        // to the value already held.
        spReverb = spinner(reverbLabels, new IdxRun(){public void run(int i){if (i==reverbIdx) return; reverbIdx=i; refreshSummary();}}, "混响空间");
        root.addView(spReverb);
        root.addView(text("干声 / 湿声比例（湿声越大空间感越强）", 13, 0xFFBCD0FF));
        tvWet = text("", 13, 0xFF86EFAC); root.addView(tvWet);
        // Slider callbacks write the field and refresh labels; the seek helper calls them on every
        // progress change, including programmatic ones from applyScene.
        sbWet = seek(100, wetPct, new IntCb(){public void on(int v){wetPct=v;refreshSummary();}}, "干湿比");
        root.addView(sbWet);
        root.addView(text("混响强度（多层叠加的反射能量）", 13, 0xFFBCD0FF));
        tvStrength = text("", 13, 0xFF86EFAC); root.addView(tvStrength);
        sbStrength = seek(100, strengthPct, new IntCb(){public void on(int v){strengthPct=v;refreshSummary();}}, "混响强度");
        root.addView(sbStrength);

        // ===== 3 音色选择（下拉）=====
        root.addView(section("3 音色预设（" + MixPresets.voiceCount() + " 种，下拉选择）"));
        int voiceCount = MixPresets.voiceCount();
        String[] voiceLabels = new String[voiceCount];
        for (int i=0;i<voiceCount;i++) voiceLabels[i] = MixPresets.VOICES[i].name;
        spVoice = spinner(voiceLabels, new IdxRun(){public void run(int i){if (i==voiceIdx) return; voiceIdx=i; refreshSummary();}}, "音色预设");
        root.addView(spVoice);

        // ===== 4 专业音乐调节 =====
        root.addView(section("4 专业音乐调节（8 项细粒度参数，全走原生滤镜）"));
        root.addView(text("在场景预设 / 混响 / 音色之上继续精修：三段 EQ、动态压缩、房间尺寸、阻尼、预延迟、输出增益。全部为默认时与旧版完全一致。", 12, muted));
        // The three EQ sliders and the gain slider run 0–24 with a default of 12, which
        // setProValue maps to 0 dB; the others are raw percentages or milliseconds. These defaults
        // must match the array used in resetPro.
        proNames = new String[]{"低频 60Hz","中频 1kHz","高频 8kHz","动态压缩","房间尺寸","阻尼（暖度）","混响预延迟","输出增益"};
        int[] proMax = {24,24,24,100,100,100,200,24};
        int[] proDefaults = {12,12,12,0,50,60,0,12};
        proSeeks = new SeekBar[8];
        proLabels = new TextView[8];
        for (int i=0;i<8;i++){
            // Copy of the loop index for the anonymous callback, which needs an effectively final
            // value.
            final int fi = i;
            proLabels[i] = text(proNames[i] + "：" + proValueText(i), 12, 0xFF86EFAC);
            root.addView(proLabels[i]);
            proSeeks[i] = seek(proMax[i], proDefaults[i], new IntCb(){
                public void on(int v){
                    // Each move updates the parameter object first, then rebuilds the label from
                    // it so the text shows the mapped value (dB, %, ms) instead of the raw slider
                    // position.
                    setProValue(fi, v, proMax[fi]);
                    proLabels[fi].setText(proNames[fi] + "：" + proValueText(fi));
                    proLabels[fi].setContentDescription(proNames[fi] + "，" + proValueText(fi));
                }
            }, proNames[i]);
            root.addView(proSeeks[i]);
        }
        TextView btnResetPro = action("重置专业参数", 0xFF475569, new Runnable(){public void run(){resetPro();}});
        root.addView(btnResetPro);

        // ===== 5 预览/导出 =====
        root.addView(section("5 试听与导出"));
        LinearLayout actionRow = row();
        // A tap renders with the current previewSec; a long press handler installed by
        // applyPreviewToggle switches the preview length.
        btnPreview = action("试听全曲", 0xFF7C3AED, new Runnable(){public void run(){render(true);}});
        btnExport  = action("导出成品", 0xFF16A34A, new Runnable(){public void run(){render(false);}});
        actionRow.addView(btnPreview, lp(1));
        actionRow.addView(btnExport, lp(1));
        root.addView(actionRow);
        // Sharing works only on the file stored in lastOut by the most recent successful export.
        btnShare = action("分享最近一次导出", accent, new Runnable(){public void run(){
            if (lastOut!=null && lastOut.exists()) shareOutput(lastOut); else toast("请先导出成品"); }});
        root.addView(btnShare);
        // Runs the same export path as the export button; the current scene and pro settings are
        // already in the fields that render reads.
        TextView apply = action("一键套用当前方案并导出", warn, new Runnable(){public void run(){
            render(false);
        }});
        apply.setContentDescription("一键套用当前场景预设与专业参数并直接导出成品");
        root.addView(apply);

        tvStatus = text("就绪：请先导入素材", 13, 0xFFFCD34D);
        root.addView(tvStatus);
        root.addView(text("提示：视频导入时画面原样保留，只重建音轨；试听统一输出音频片段，便于快速对比不同混响与音色。大文件渲染请在页面内等待完成。", 12, muted));

        // Called last because setTab writes to btnPick, which must already exist; it also makes
        // audio the starting tab.
        setTab(false);
    }

    /** 通用下拉器：下拉选项加大字号、可读配色；选中触发回调；无障碍播报 */
    private Spinner spinner(String[] labels, final IdxRun onPick, final String desc){
        // Dropdown rows get their colour and size from getDropDownView; the collapsed view keeps
        // the platform layout.
        final Spinner sp = new Spinner(this);
        ArrayAdapter<String> ad = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels){
            @Override public View getDropDownView(int pos, View cv, ViewGroup parent){
                View v = super.getDropDownView(pos, cv, parent);
                if (v instanceof TextView) {
                    TextView tv = (TextView) v;
                    tv.setTextColor(0xFFE6EAFF);
                    tv.setTextSize(15);
                }
                return v;
            }
        };
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(ad);
        sp.setContentDescription(desc + "，共 " + labels.length + " 项，点开选择");
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id){
                // Selections made while applyScene is syncing spinners are dropped, so neither the
                // callback nor the spoken message runs for them.
                if (applyingScene) return;
                onPick.run(pos);
                announce("已选择" + desc + "：" + labels[pos]);
            }
            @Override public void onNothingSelected(AdapterView<?> p){ }
        });
        return sp;
    }

    private interface IdxRun { void run(int i); }
    private interface IdxFn<T> { T get(int i); }

    /** 把若干项整理成固定列数的表格行 */
    private LinearLayout grid(TextView[] out, IdxFn<String> label, IdxFn<String> speak, IdxRun onPick, int cols) {
        // Lays out chips in rows of cols items. Index 0 always starts a row, so cur is set before
        // the first chip is added.
        LinearLayout wrap = col();
        LinearLayout cur = null;
        for (int i=0;i<out.length;i++){
            if (i%cols==0){ cur = row(); wrap.addView(cur); }
            final int fi = i;
            TextView c = chip(label.get(i), new Runnable(){public void run(){onPick.run(fi);}});
            c.setContentDescription(label.get(i) + "，" + speak.get(i));
            out[i]=c; cur.addView(c, lp(1));
        }
        // Pads a short last row with empty views so its chips keep the same width as the full
        // rows. Example: 7 items in 3 columns gives rows of 3, 3 and 1, and fill = 3 − 1 = 2
        // placeholders.
        if (cur != null && out.length % cols != 0) {
            int fill = cols - (out.length % cols);
            for (int i=0;i<fill;i++){ TextView ph = new TextView(this); ph.setText(""); cur.addView(ph, lp(1)); }
        }
        return wrap;
    }

    private void setTab(boolean video){
        // Only the tab state changes here; already imported material and isVideo are left as they
        // are.
        tabVideo = video;
        int off = 0xFF1E2A55, on = 0xFF16A34A;
        tabBtns[0].setBackgroundColor(video?off:on);
        tabBtns[1].setBackgroundColor(video?on:off);
        tabBtns[0].setText("导入音频");
        tabBtns[1].setText("导入视频");
        A11y.selected(tabBtns[0], "导入音频", !video);
        A11y.selected(tabBtns[1], "导入视频", video);
        btnPick.setText(video?"选择一个视频文件":"选择一个音频文件");
        btnPick.setContentDescription(video?"选择视频文件，混音后保留画面":"选择音频文件进行混音");
        announce(video?"已选中导入视频":"已选中导入音频");
    }

    /** 套用场景预设：同步混响、音色、干湿比与强度，并更新滑块和下拉 */
    private void applyScene(int i){
        MixPresets.Scene s = MixPresets.SCENES[i];
        // 钳到有效范围，避免数组越界
        reverbIdx = Math.max(0, Math.min(MixPresets.reverbCount()-1, s.reverb));
        voiceIdx  = Math.max(0, Math.min(MixPresets.voiceCount()-1, s.voice));
        wetPct = s.wet; strengthPct = s.strength;
        // setProgress triggers the slider callbacks, which write the same values back and refresh
        // the labels.
        if (sbWet != null) sbWet.setProgress(wetPct);
        if (sbStrength != null) sbStrength.setProgress(strengthPct);
        // Set around the programmatic spinner selections and cleared in finally, so an exception
        // cannot leave the spinners ignoring user input.
        applyingScene = true;
        try {
            if (spReverb != null) spReverb.setSelection(reverbIdx);
            if (spVoice  != null) spVoice.setSelection(voiceIdx);
        } finally { applyingScene = false; }
        // refreshSummary always switches the scene label to the custom text, so it runs before the
        // scene's own description is written below; in the opposite order the name would be
        // overwritten at once.
        refreshSummary();
        String summary = "当前方案：" + s.name + "（" + s.desc + "）";
        if (tvScene != null) { tvScene.setText(summary); tvScene.setContentDescription(summary); }
        announce("已应用场景方案 " + s.name);
    }

    private LinearLayout backBar(){
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFF182635); bar.setPadding(dp(8),dp(6),dp(8),dp(6));
        Button back = new Button(this); back.setText("返回"); back.setAllCaps(false);
        back.setTextSize(15); back.setTextColor(0xFFEAF1F8); back.setMinHeight(dp(48));
        GradientDrawable bb = new GradientDrawable(); bb.setColor(0xFF2A3644); bb.setCornerRadius(dp(8));
        back.setBackground(bb);
        A11y.back(back);
        // finish is wrapped so a failure while closing is ignored instead of crashing.
        back.setOnClickListener(new View.OnClickListener(){public void onClick(View v){try{finish();}catch(Throwable ig){}}});
        bar.addView(back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)));
        TextView title = new TextView(this); title.setText("专业混音工作台");
        title.setTextSize(16); title.setTextColor(0xFFEAF1F8); title.setGravity(Gravity.CENTER);
        A11y.name(title, "专业混音工作台");
        bar.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        return bar;
    }

    /**
     * Shows the imported name with a tag for video or audio, or the empty-state text when srcPath
     * is empty.
     */
    private void refreshFileLabel(){
        if (tvFile == null) return;
        if (srcPath!=null && !srcPath.isEmpty()){
            String t = "已导入：" + srcName + (isVideo ? "（视频·保留画面）" : "（音频）");
            tvFile.setText(t); tvFile.setContentDescription(t); tvFile.setTextColor(0xFF86EFAC);
        } else {
            tvFile.setText("未导入文件"); tvFile.setContentDescription("未导入文件"); tvFile.setTextColor(0xFF9FB0E0);
        }
    }

    /**
     * Rebuilds every summary label from the current fields. It returns early until buildUi has
     * created tvWet, which covers the first call path.
     */
    private void refreshSummary(){
        if (tvWet==null) return;
        tvWet.setText("干 / 湿 = " + (100-wetPct) + " / " + wetPct + "%");
        tvStrength.setText("混响强度 " + strengthPct + "%");
        // 选中胶囊高亮（混响 / 音色）
        for (int i=0;i<reverbBtns.length;i++) if (reverbBtns[i]!=null)
            reverbBtns[i].setBackgroundColor(i==reverbIdx?0xFF7C3AED:0xFF1E2A55);
        for (int i=0;i<voiceBtns.length;i++) if (voiceBtns[i]!=null)
            voiceBtns[i].setBackgroundColor(i==voiceIdx?0xFF2563EB:0xFF1E2A55);
        refreshFileLabel();
        // Indexes the preset tables directly, so reverbIdx and voiceIdx must be valid here.
        String summary = "当前：混响「" + MixPresets.REVERBS[reverbIdx].name
                       + "」· 音色「" + MixPresets.VOICES[voiceIdx].name
                       + "」· 干湿 " + (100-wetPct) + "/" + wetPct
                       + " · 强度 " + strengthPct + "%";
        // While a render runs, the status line shows engine progress, so the summary does not
        // replace it.
        if (tvStatus!=null && !busy) { tvStatus.setText(summary); tvStatus.setContentDescription(summary); }
        // 同步刷新场景 label
        if (sceneBtns != null) for (int i=0;i<sceneBtns.length;i++){
            if (sceneBtns[i]!=null) sceneBtns[i].setBackgroundColor(0xFF1E2A55);
        }
        // Any settings change marks the scene as custom; applyScene writes the scene description
        // after its own refreshSummary call.
        if (tvScene!=null){
            tvScene.setText("当前方案：自定义（手动微调中）");
            tvScene.setContentDescription("当前方案：自定义（手动微调中）");
        }
    }

    // ===== 选文件（ACTION_OPEN_DOCUMENT）=====
    private void pickFile(){
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // The MIME filter follows the selected tab, and onActivityResult reads the same tab to
            // decide whether the result is a video.
            i.setType(tabVideo ? "video/*" : "audio/*");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(i, REQ_PICK);
        } catch (Exception e){
            toast("无法打开文件选择器：" + e.getMessage());
        }
    }

    // ===== 录完直接加效果：录制后走同一条导入管线 =====
    private void startRecord(){ chooseCapture(false); }
    private void startCapture(){ chooseCapture(true); }

    /** 弹出「系统录制 / 软件内录制」二选。系统录制调起本机录音机或相机；软件内录制直接用应用权限录制无需跳系统。 */
    private void chooseCapture(final boolean video){
        // Builds a two-option dialog; each option dismisses the dialog before starting its capture
        // path so the dialog is gone when the recorder or camera opens.
        final String kind = video ? "视频" : "音频";
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(24, 12, 24, 8);

        TextView sys = optionButton("用系统" + (video ? "相机" : "录音机") + "录制", 0xFF1A6FD4);
        A11y.name(sys, "用系统" + (video ? "相机" : "录音机") + "录制，跳转到本机系统录制应用，录完自动导入本页素材");
        box.addView(sys, optionLp());

        TextView inapp = optionButton("用软件内录制（" + (video ? "本应用相机与麦克风" : "本应用麦克风") + "）", 0xFF16A34A);
        A11y.name(inapp, "用软件内录制，不跳出本应用，录制界面实时显示计时、音量与文件大小，停止后自动导入本页素材");
        box.addView(inapp, optionLp());

        TextView tip = new TextView(this);
        tip.setText("两种方式都会真实启动录制：系统录制调用本机" + (video ? "相机" : "录音机") + "；软件内录制直接用本应用的" + (video ? "Camera 与麦克风" : "麦克风") + "采集，录制界面显示实时计时、音量与文件大小，点「停止录制并导入」后自动成为本页素材。原有的本地「选择文件」导入也完整保留。");
        tip.setTextSize(12); tip.setTextColor(0xFF9FB0E0);
        tip.setPadding(4, 8, 4, 4);
        A11y.name(tip, tip.getText().toString());
        box.addView(tip);

        final AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle("选择" + kind + "录制方式").setView(box)
            .setNegativeButton("取消", null).create();
        sys.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            try { dlg.dismiss(); } catch (Throwable ig) {}
            systemCapture(video); }});
        inapp.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            try { dlg.dismiss(); } catch (Throwable ig) {}
            inAppCapture(video); }});
        dlg.show();
    }

    private TextView optionButton(String text, int color){
        TextView b = new TextView(this);
        b.setText(text); b.setTextSize(16); b.setTextColor(0xFFFFFFFF);
        b.setTypeface(null, Typeface.BOLD); b.setGravity(Gravity.CENTER);
        b.setPadding(14, 20, 14, 20);
        GradientDrawable bb = new GradientDrawable(); bb.setColor(color); bb.setCornerRadius(14);
        b.setBackground(bb); b.setFocusable(true); b.setClickable(true);
        return b;
    }

    private LinearLayout.LayoutParams optionLp(){
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, 10, 0, 10);
        return lp;
    }

    /**
     * Starts the platform recording or capture action; its result arrives in onActivityResult
     * under REQ_RECORD or REQ_CAPTURE. If no app handles the action, the thrown exception is shown
     * to the user.
     */
    private void systemCapture(boolean video){
        try {
            Intent it;
            if (video) it = new Intent("android.media.action.VIDEO_CAPTURE");
            else       it = new Intent("android.provider.MediaStore.RECORD_SOUND");
            startActivityForResult(it, video ? REQ_CAPTURE : REQ_RECORD);
        } catch (Exception e) {
            toast("本机没有可用的" + (video ? "相机录像" : "录音") + "应用，可改用软件内录制或选择文件：" + e.getMessage());
        }
    }

    /** 软件内录制：用本应用 InAppRecorder 直接用麦克风 / 相机录制，无需跳出本应用 */
    private void inAppCapture(boolean video){
        // The recorder reports a finished file through onDone, which is passed to importUri as a
        // file URI so in-app recordings follow the same copy and label path as picked files.
        InAppRecorder.start(this, video, new InAppRecorder.Cb(){
            @Override
            public void onDone(File out, boolean isVideo){
                // 统一走导入管线
                importUri(Uri.fromFile(out), isVideo, isVideo ? "软件内录像" : "软件内录音");
            }
            @Override
            public void onError(String message){
                toast("软件内录制失败：" + message + "，可改用系统录制或选择本地文件");
            }
        });
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results arrive at the activity, so they are handed on to InAppRecorder along
        // with the request code.
        InAppRecorder.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override protected void onActivityResult(int req, int res, Intent data){
        super.onActivityResult(req, res, data);
        // Cancelled or failed results are ignored; a success without a data URI gets a hint to use
        // the file picker instead.
        if (res != RESULT_OK) return;
        Uri uri = data == null ? null : data.getData();
        if (uri == null) { toast("未获取到录制文件，可改用下方「选择文件」导入本地素材"); return; }
        // Capture results are always video, sound recordings always audio, and picked files take
        // their kind from the tab that was active when the picker opened.
        boolean video = (req == REQ_CAPTURE) || (req == REQ_PICK && tabVideo);
        importUri(uri, video, req==REQ_RECORD ? "录音" : req==REQ_CAPTURE ? "拍摄视频" : "本地文件");
    }

    /**
     * 通用导入：把传入的音/视频 Uri 拷入工作目录作为本页当前素材。
     * 录音/录像/软件内录制/本地文件导入全部走这里。
     */
    private void importUri(final Uri uri, final boolean video, final String label){
        setStatus("正在导入" + label + "…", true);
        new Thread(new Runnable(){public void run(){
            String name = queryName(uri);
            // Extension comes from the last dot of the display name when there is one, for example
            // "take.wav" gives ".wav"; otherwise ".mp4" or ".m4a" by kind.
            String ext = video ? ".mp4" : ".m4a";
            if (name!=null && name.contains(".")) {
                int dot = name.lastIndexOf('.'); ext = name.substring(dot);
            }
            // Timestamped file names keep each import separate from earlier copies and from
            // restore copies.
            File dest = new File(workDir, "src" + System.currentTimeMillis() + ext);
            try {
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(dest)) {
                    // openInputStream can return null; that case is turned into an exception so it
                    // reaches the failure branch with a readable message.
                    if (in == null) throw new Exception("无法读取所选文件");
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                    out.flush();
                }
                // Fields are set only after the whole copy is written and the streams are closed,
                // so a failed import leaves the previous material in place.
                srcPath = dest.getAbsolutePath();
                srcUri = uri; // 供重建时重新拷贝素材
                // Without a display name, the shown name is built from the label, a timestamp and
                // the chosen extension.
                srcName = (name!=null? name : label + "_" + System.currentTimeMillis() + ext);
                isVideo = video; tabVideo = video;
                ui.post(new Runnable(){public void run(){
                    refreshFileLabel();
                    setStatus(label + "已导入：" + srcName + "。选一个场景预设或直接点「一键套用当前方案并导出」即可加效果", false);
                    refreshSummary();
                    announce("已导入 " + label + " " + srcName + "，可套用场景预设后导出"); }});
            } catch (final Exception e){
                ui.post(new Runnable(){public void run(){
                    setStatus("导入失败：" + e.getMessage(), false);
                    toast("导入失败：" + e.getMessage()); }});
            }
        }}, "mix-import").start();
    }

    /** 旋转/重建后：根据保存的 srcUri 重新拷贝到工作目录，恢复当前素材。 */
    private File copyUriToWork(Uri uri, String fallbackExt){
        if (uri==null) return null;
        try {
            if (!workDir.exists()) workDir.mkdirs();
            String name = queryName(uri);
            String ext = fallbackExt;
            if (name!=null) {
                int dot = name.lastIndexOf('.');
                // The extension is taken only when the dot is not the first character, so a name
                // like ".hidden" keeps the fallback extension.
                if (dot > 0) ext = name.substring(dot);
            }
            File dest = new File(workDir, "src_restore_" + System.currentTimeMillis() + ext);
            InputStream in = null; OutputStream outS = null;
            try {
                in = getContentResolver().openInputStream(uri);
                if (in == null) return null;
                outS = new FileOutputStream(dest);
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf))>0) outS.write(buf, 0, n);
                outS.flush();
            } catch (Throwable ig) {
                try { if (outS!=null) outS.close(); } catch (Throwable x){}
                try { if (in!=null) in.close(); } catch (Throwable x){}
                return null;
            } finally {
                try { if (in!=null) in.close(); } catch (Throwable x){}
                try { if (outS!=null) outS.close(); } catch (Throwable x){}
            }
            return dest;
        } catch (Throwable ig) { return null; }
    }

    /**
     * Reads DISPLAY_NAME from the resolver's first row. Returns null when there is no row, no such
     * column or the query throws, and both copy paths then use their fallback names.
     */
    private String queryName(Uri uri){
        try {
            Cursor c = getContentResolver().query(uri, null, null, null, null);
            try {
                if (c!=null && c.moveToFirst()){
                    int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (i>=0) return c.getString(i);
                }
            } finally { if (c!=null) c.close(); }
        } catch (Throwable ignore){}
        return null;
    }

    /** 长按「试听」在全曲 / 前 20 秒之间切换，并刷新按钮文案与 previewSec 保持一致 */
    private void applyPreviewToggle(){
        try {
            if (btnPreview != null) {
                btnPreview.setOnLongClickListener(new View.OnLongClickListener(){
                    public boolean onLongClick(View v){
                        // Toggles between full track (0) and the fixed PREVIEW_SEC clip; the
                        // return value true consumes the long press so no click follows.
                        previewSec = previewSec > 0 ? 0 : PREVIEW_SEC;
                        btnPreview.setText(previewSec > 0 ? "试听前 " + PREVIEW_SEC + " 秒（长按切全曲）" : "试听全曲（长按切前" + PREVIEW_SEC + "秒）");
                        toast(previewSec > 0 ? "已切换：试听前 " + PREVIEW_SEC + " 秒" : "已切换：试听全曲");
                        return true;
                    }
                });
                btnPreview.setText(previewSec > 0 ? "试听前 " + PREVIEW_SEC + " 秒（长按切全曲）" : "试听全曲（长按切前" + PREVIEW_SEC + "秒）");
            }
        } catch (Throwable ignore) {}
    }

    // ===== 渲染 =====
    private void render(final boolean preview){
        if (busy) { toast("正在渲染，请稍候"); return; }
        // Both an empty path and a deleted working copy stop the render before busy is set.
        if (srcPath.isEmpty() || !new File(srcPath).exists()) { toast("请先导入素材"); return; }
        busy = true; cancelled = false;
        setStatus(preview ? "正在渲染试听片段（" + (previewSec>0?("前 "+previewSec+" 秒"):"全曲") + "）…" : "正在导出完整成品…", true);
        // Preset values are copied into final locals on the UI thread, so moving sliders during a
        // render does not change what this render uses.
        final int ri = reverbIdx, vi = voiceIdx, wp = wetPct, sp = strengthPct;
        // Previews are always audio-only mp3 even for video material; only an export of video
        // material keeps the picture in an mp4.
        final boolean makeVideo = isVideo && !preview;
        final String ext = makeVideo ? ".mp4" : ".mp3";
        new Thread(new Runnable(){public void run(){
            File out;
            if (preview) out = new File(workDir, "preview_" + System.currentTimeMillis() + ".mp3");
            else out = new File(exportDir()!=null? exportDir() : workDir,
                MixEngine.outputName(srcName, ri, vi, wp, ext));
            final MixEngine.Result r = MixEngine.processPro(
                srcPath, out.getAbsolutePath(),
                makeVideo, ri, vi, wp, sp, preview ? previewSec : 0,
                (p, m) -> ui.post(() -> setStatus(m + " " + p + "%", true)),
                () -> cancelled,
                pro);
            final File deliver = out;
            ui.post(new Runnable(){public void run(){
                // busy is cleared on the UI thread before the result is checked, so a failed
                // render also allows the next one.
                busy = false;
                if (!r.ok){ setStatus((preview?"试听失败：":"导出失败：") + r.message, false); toast(r.message); return; }
                if (preview){
                    playPreview(deliver);
                    setStatus("试听片段已生成，正在播放（" + (previewSec>0?("前 "+previewSec+" 秒"):"全曲") + "）", false);
                } else {
                    // Remembered for the share button; a failed export leaves the previous value.
                    lastOut = deliver;
                    setStatus("导出完成：" + deliver.getName() + "（" + (deliver.length()/1024)+" KB）", false);
                    announce("导出完成，文件 " + deliver.getName());
                    showExportDone(deliver);
                }
            }});
        }}, "mix-render").start();
    }

    private void playPreview(File f){
        try {
            // Releases the previous player and deletes the previous preview file unless it is the
            // same file, so at most one preview stays on disk.
            if (previewPlayer!=null) { previewPlayer.release(); previewPlayer=null; }
            if (lastPreview!=null && !lastPreview.equals(f)) lastPreview.delete();
            lastPreview = f;
            previewPlayer = new MediaPlayer();
            previewPlayer.setDataSource(f.getAbsolutePath());
            previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                public void onCompletion(MediaPlayer mp){ setStatus("试听播放完毕，可继续调档或导出", false); }
            });
            // prepare is synchronous on the calling thread; a failure reports that the file exists
            // but cannot be played.
            previewPlayer.prepare(); previewPlayer.start();
        } catch (Exception e){ setStatus("试听文件已生成但无法播放：" + e.getMessage(), false); }
    }

    private void showExportDone(File f){
        // 通知媒体库扫描导出文件
        try {
            // Asks the media scanner to index the export, with the MIME type chosen by extension:
            // ".mp4" as video/mp4, anything else as audio/mpeg.
            MediaScannerConnection.scanFile(this, new String[]{ f.getAbsolutePath() },
                new String[]{ f.getName().endsWith(".mp4") ? "video/mp4" : "audio/mpeg" }, null);
        } catch (Throwable ignore){}
        toast("已保存到：" + f.getAbsolutePath());
    }

    private void shareOutput(File f){
        try {
            // Shares a staged copy rather than the export itself. The copy is leased for 6 h = 6 ×
            // 60 × 60 × 1000 = 21,600,000 ms.
            File share = ShareVault.stage(this, f.getName(), f);
            CheckinEvent.mark(this, "mix");
            if (share == null || !share.exists()) { toast("分享准备失败，请重试"); return; }
            ShareVault.markActive(this);
            // 分享副本登记 6 小时租约，到期回收
            TempRecycler.get().lease(share, 6L * 60 * 60 * 1000);
            Uri uri;
            // A content URI from FileProvider is used when ShareVault.needsProvider says so,
            // otherwise a plain file URI.
            if (ShareVault.needsProvider()) {
                uri = FileProvider.getUriForFile(this, getPackageName()+".fileprovider", share);
            } else {
                uri = Uri.fromFile(share);
            }
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType(f.getName().endsWith(".mp4")? "video/mp4" : "audio/mpeg");
            it.putExtra(Intent.EXTRA_STREAM, uri);
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(it, "分享混音成品");
            // 启动前授予候选分享应用读权限，授予失败忽略
            try {
                // The read flag on the inner intent does not reach the apps the chooser lists, so
                // every app that can handle the send intent is granted read access explicitly;
                // each failed grant is skipped.
                List<ResolveInfo> apps = getPackageManager().queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo info : apps) {
                    try { grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Throwable ig) {}
                }
            } catch (Throwable ig) {}
            startActivity(chooser);
        } catch (Throwable e){ toast("分享失败：" + e.getMessage()); }
    }

    /**
     * Picks the export directory in order: a public folder on external storage, the same folder
     * name under the app's external files directory, that directory's root, and the cache
     * directory if anything throws.
     */
    private File exportDir(){
        // 优先公共外部目录，不可写时退回应用专属目录
        try {
            File pub = new File(Environment.getExternalStorageDirectory(), "晨星导出");
            if (!pub.exists() && !pub.mkdirs()) pub = new File(getExternalFilesDir(null), "晨星导出");
            if (!pub.exists() && !pub.mkdirs()) return new File(getExternalFilesDir(null), "");
            // Creating and deleting a probe file checks that the folder can really be written; if
            // writing fails, the app's external files directory is used instead.
            File probe = new File(pub, ".write_test");
            try { new FileOutputStream(probe).close(); probe.delete(); return pub; }
            catch (Exception ig) { return new File(getExternalFilesDir(null), ""); }
        } catch (Throwable ig){ return new File(getCacheDir(), ""); }
    }

    // ===== 专业参数 =====
    private void setProValue(int fi, int v, int max) {
        switch (fi) {
            case 0: pro.bassDb = v - 12; break;
            case 1: pro.midDb = v - 12; break;
            case 2: pro.trebleDb = v - 12; break;
            case 3: pro.compress = v; break;
            case 4: pro.roomSize = v; break;
            case 5: pro.damping = v; break;
            case 6: pro.preDelayMs = v; break;
            case 7: pro.gainDb = v - 12; break;
        }
    }

    private String proValueText(int fi) {
        switch (fi) {
            // Positive values get a leading plus; zero shows as "0 dB" and negatives carry their
            // own minus sign.
            case 0: return (pro.bassDb>0?"+":"") + pro.bassDb + " dB";
            case 1: return (pro.midDb>0?"+":"") + pro.midDb + " dB";
            case 2: return (pro.trebleDb>0?"+":"") + pro.trebleDb + " dB";
            case 3: return pro.compress + "%";
            case 4: return pro.roomSize + "%";
            case 5: return pro.damping + "%";
            case 6: return pro.preDelayMs + " ms";
            case 7: return (pro.gainDb>0?"+":"") + pro.gainDb + " dB";
        }
        return "";
    }

    private void resetPro() {
        // Writes the default parameter values directly, then moves the sliders to the matching
        // positions, whose callbacks write the same values again.
        pro.bassDb = 0; pro.midDb = 0; pro.trebleDb = 0;
        pro.compress = 0; pro.roomSize = 50; pro.damping = 60;
        pro.preDelayMs = 0; pro.gainDb = 0;
        if (proSeeks != null) {
            // Slider positions for the defaults; they must stay equal to proDefaults in buildUi,
            // where 12 stands for 0 dB.
            int[] def = {12,12,12,0,50,60,0,12};
            for (int i=0;i<proSeeks.length;i++) if (proSeeks[i]!=null) proSeeks[i].setProgress(def[i]);
        }
        if (proLabels != null) for (int i=0;i<proLabels.length;i++) if (proLabels[i]!=null) proLabels[i].setText(proNames[i] + "：" + proValueText(i));
        setStatus("专业参数已重置为默认（与旧版滤镜链一致）", false);
        announce("专业音乐调节参数已重置");
    }

    @Override protected void onDestroy(){
        // Signals a running render to stop through the cancel supplier, then frees the player and
        // the last preview file.
        cancelled = true;
        try { if (previewPlayer!=null){ previewPlayer.release(); previewPlayer=null; } } catch (Throwable ig){}
        if (lastPreview!=null) lastPreview.delete();
        super.onDestroy();
    }

    /**
     * Yellow marks work in progress, green a finished or idle state; each status is also spoken
     * for accessibility.
     */
    private void setStatus(String s, boolean busyColor){
        if (tvStatus==null) return;
        tvStatus.setText(s);
        tvStatus.setTextColor(busyColor ? 0xFFFCD34D : 0xFF86EFAC);
        tvStatus.setContentDescription(s);
        announce(s);
    }
    private void announce(String s){
        try { getWindow().getDecorView().announceForAccessibility(s); } catch (Throwable ignore){}
    }
    private void toast(String s){ Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // ===== 视图工具 =====
    private TextView text(String s, int sp, int color){ return text(s, sp, color, false); }
    private TextView text(String s, int sp, int color, boolean bold){
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        t.setPadding(0, dp(6), 0, dp(6));
        t.setContentDescription(s);
        return t;
    }
    private TextView section(String s){
        TextView t = text(s, 16, 0xFF7DD3FC, true);
        t.setPadding(0, dp(16), 0, dp(4)); return t;
    }
    private LinearLayout card(String title, String desc){
        LinearLayout c = col();
        GradientDrawable bg = new GradientDrawable(); bg.setColor(0xFF141C3A); bg.setCornerRadius(dp(12));
        bg.setStroke(1, 0xFF26315C); c.setBackground(bg); c.setPadding(dp(14), dp(12), dp(14), dp(12));
        c.addView(text(title, 14, 0xFFC4B5FD, true));
        c.addView(text(desc, 12, 0xFF9FB0E0));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(10), 0, dp(6)); c.setLayoutParams(lp); return c;
    }
    private LinearLayout col(){ LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL); return r; }
    private LinearLayout row(){ LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setPadding(0, dp(4), 0, dp(4)); return r; }
    private LinearLayout.LayoutParams lp(float w){ return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, w); }

    private TextView chip(String label, final Runnable cb){
        TextView t = new TextView(this); t.setText(label); t.setTextSize(12);
        t.setTextColor(0xFFE8EDFF); t.setGravity(Gravity.CENTER);
        t.setMinHeight(dp(48));
        t.setPadding(dp(6), dp(10), dp(6), dp(10));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(0xFF1E2A55); bg.setCornerRadius(dp(9));
        bg.setStroke(1, 0xFF34509C); t.setBackground(bg);
        LinearLayout.LayoutParams lp = lp(1); lp.setMargins(dp(3), dp(3), dp(3), dp(3)); t.setLayoutParams(lp);
        t.setContentDescription(label);
        t.setOnClickListener(new View.OnClickListener(){public void onClick(View v){cb.run();}}); return t;
    }
    private TextView action(String label, int bgColor, final Runnable cb){
        TextView t = new TextView(this); t.setText(label); t.setTextSize(15); t.setTextColor(0xFFFFFFFF);
        t.setGravity(Gravity.CENTER); t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        t.setMinHeight(dp(48));
        t.setPadding(dp(10), dp(12), dp(10), dp(12));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(bgColor); bg.setCornerRadius(dp(10));
        t.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(6), dp(6), dp(6)); t.setLayoutParams(lp);
        t.setContentDescription(label);
        t.setOnClickListener(new View.OnClickListener(){public void onClick(View v){cb.run();}}); return t;
    }
    private SeekBar seek(int max, int progress, final IntCb cb, String name){
        SeekBar sb = new SeekBar(this); sb.setMax(max); sb.setProgress(progress);
        sb.setMinHeight(dp(48));
        // The description is fixed at creation and shows the starting value with a percent sign,
        // whatever the unit of the slider.
        sb.setContentDescription(name + "，当前 " + progress + "%，可左右调节");
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            // fromUser is ignored, so programmatic setProgress calls also run the callback.
            public void onProgressChanged(SeekBar s, int prog, boolean fromUser){ cb.on(prog); }
            public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){}
        }); return sb;
    }
    private interface IntCb { void on(int v); }
    /**
     * Converts dp to pixels with rounding; for example density 2.75 gives dp(18) = 49.5 + 0.5 → 50
     * px.
     */
    private int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density + 0.5f); }
}
