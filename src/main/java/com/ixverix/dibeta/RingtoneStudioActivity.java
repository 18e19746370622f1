/*
 * Builds a scrollable ringtone-making screen in code and drives a cloud text-to-speech service
 * from it. The user picks or edits a script, a voice, optional background music and lead/outro
 * timings, then doGenerate posts them for synthesis and keeps the returned server path in
 * lastPath. Playback, MP3 export and MP4 video export all start from lastPath, so a successful
 * generation must come first. Network work runs on plain threads and posts its UI updates back
 * with runOnUiThread. Picker screens return voice, music and cover choices through
 * onActivityResult, which updates the selection fields the next request reads, while the busy flag
 * keeps synthesis and video export from overlapping.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 彩铃制作：选文案模板/自定义 → 挑云端音色 → 可加背景音乐 → 合成 MP3，
 * 可试听、可导出分享（分享/保存 MP3 设为来电铃声）。
 */
public class RingtoneStudioActivity extends Activity {

    /**
     * Request codes that onActivityResult uses to tell the four picker results apart; each must
     * stay distinct from the others.
     */
    private static final int REQ_VOICE = 20801; // 音色二级选择页返回
    private static final int REQ_BGM = 20802;   // 背景音乐本地选择

    private LinearLayout root;
    private EditText etScript;
    private TextView tvStatus;
    private TextView tvVoiceEntry;
    private LinearLayout resultBox; // 结果区
    // 背景音乐：在线推荐 + 本地导入
    private TextView tvPresetBgmState;
    private LinearLayout presetBgmBox;       // 在线背景乐入口
    /**
     * Replaced on the UI thread by loadCaps when the capabilities reply lists presets;
     * renderPresetBgms only shows its size.
     */
    private List<TtsApi.BgmPreset> bgmPresets = new ArrayList<>();
    /**
     * Id returned by the music picker; when non-empty it wins over the local token and the direct
     * link in doGenerate, and choosing it clears localBgmToken.
     */
    private String selectedPresetBgm = "";   // 选中的在线背景乐 id
    /**
     * Kept apart from the ringtone player so stopAll can stop and release both independently.
     */
    private android.media.MediaPlayer bgmPreviewPlayer;
    // 时间控制：音乐提前 / 结束延续（秒，用户可自定义）
    private TextView tvLeadState;
    /**
     * Read through readSec at generation time, clamped to 0..5 seconds and sent in milliseconds.
     */
    private EditText etLeadSec;   // 提前（音乐先响，语音后入，默认 2.5）
    /**
     * Read through readSec at generation time, clamped to 0..6 seconds and sent as seconds.
     */
    private EditText etOutroSec;  // 延续（语音完后，音乐再响，默认 2.5）

    /**
     * Starts empty and is swapped in by loadCaps; while it is empty, doGenerate sends no voice
     * field at all.
     */
    private java.util.List<TtsApi.Voice> voices = new java.util.ArrayList<TtsApi.Voice>();
    /**
     * Index into voices, pulled back into range by loadCaps, renderVoiceEntry and onActivityResult
     * whenever the list or the choice changes.
     */
    private int voiceIdx = 0;
    /**
     * Set from a boolean in the capabilities reply; doGenerate refuses to run while it is false.
     */
    private boolean cloudOk = false;
    /**
     * Blocks a second synthesis or video export while one is running; cleared on the UI thread
     * when the worker finishes or fails.
     */
    private boolean busy = false;
    // 背景音乐：本地导入得到的 token + 上次合成结果
    private String localBgmToken = "";
    private TextView tvBgmState;
    /**
     * Server path of the latest successful synthesis; empty until then, which makes playLast,
     * downloadAndShare and exportVideo stop with a hint.
     */
    private String lastPath = "";
    // 视频彩铃（选做）：背景主题 / 封面图 / 上次视频路径 / 主题选择展示
    private static final String[][] VIDEO_THEMES = {
            {"moon_blue", "月明蓝"}, {"spring_red", "新春红"}, {"mint_green", "薄荷绿"},
            {"violet", "紫韵星空"}, {"gold", "金玉满堂"}
    };
    /**
     * Theme key sent with every video export; choosing a theme button also clears coverImage.
     */
    private String coverTheme = "moon_blue";
    private String coverImage = "";   // 上传封面返回的路径，非空则优先用
    /**
     * Server path of the last exported video, filled from the cover-video reply.
     */
    private String videoPath = "";
    private TextView tvVideoState;
    private TextView tvThemeState;
    private static final int REQ_COVER = 20803; // 封面图片选择

    private static final int REQ_BGM_PICK = 20804; // 背景音乐选择页返回
    /**
     * Player for the generated ringtone, streamed from the server; released and nulled by stopAll.
     */
    private android.media.MediaPlayer player;

    // 提前预设（ms）及其标签
    private static final int[] LEAD_OPTS = {0, 2000, 2500, 3000};
    private static final String[] LEAD_LABELS = {"不提前", "提前 2 秒", "提前 2.5 秒", "提前 3 秒"};
    private int leadIdx = 2; // 默认 2.5 秒

    // 文案模板（名称, 文案）
    private static final String[][] TEMPLATES = {
            {"理疗/按摩师·从业介绍", "您好，欢迎致电。我是本店理疗师，从业多年，擅长颈肩腰腿痛调理与中医推拿，累计服务上千位顾客。稍后为您接通，请稍候。"},
            {"门店通用·优惠宣传", "您好，欢迎致电本店。新顾客首次到店可享专属优惠，环境舒适、服务贴心。我们正在为您接通，请稍候。"},
            {"个人趣味·礼貌回铃", "您好，您的电话正在接通中，请稍候。忙完后我会第一时间回复您，谢谢！"},
            {"企业前台·专业形象", "您好，欢迎致电。这里是大美生活服务，专业团队为您提供贴心服务，正在为您转接，请稍候。"},
            {"春节拜年·喜庆祝福", "新春快乐！祝您身体健康、阖家幸福、万事如意、财源滚滚来！您的电话正在接通，请稍候。"},
            {"开业庆典·邀请", "您好，欢迎致电！本店新装开业，全场优惠酬宾，诚邀您到店体验。我们马上为您接通，请稍候。"},
            {"生日祝福·温馨", "您好！祝您生日快乐，天天开心，好运常伴！稍后为您接通，请稍候。"},
            {"升学/毕业·祝贺", "恭喜金榜题名！愿新的征程前程似锦、一路繁花。您的电话正在接通，请稍候。"},
            {"婚礼喜讯·祝福", "恭喜恭喜！祝新婚快乐、百年好合、永结同心。稍后为您接通，请稍候。"},
            {"致歉/请假·礼貌", "您好，非常抱歉给您带来不便，我这边稍忙完就第一时间回复您，敬请谅解，谢谢！"},
            {"招聘/求职·介绍", "您好，欢迎致电。我是一名有经验的求职者，期待与您进一步沟通，稍后请稍候。"},
            {"快递/外卖·联系", "您好，您的包裹正在配送途中，稍后会与您联系，请保持电话畅通，谢谢！"},
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The status bar colour is cosmetic, so any failure setting it is swallowed.
        try {
            getWindow().setStatusBarColor(0xFF0B1020);
        } catch (Throwable t) {}
        // 外层 try/catch 兜底：任何初始化错误都不让页面闪退
        try {
            // If building the screen throws, a plain message screen replaces it and the method
            // returns, so loadCaps never starts.
            buildUi();
        } catch (Throwable t) {
            LinearLayout safe = new LinearLayout(this);
            safe.setBackgroundColor(0xFF0B1020);
            TextView tv = new TextView(this);
            tv.setText("彩铃制作页初始化遇到问题，请返回重试。");
            tv.setTextColor(0xFFDCE7FA);
            safe.addView(tv);
            this.setContentView(safe);
            return;
        }
        // Runs after buildUi so the views its callbacks update already exist.
        loadCaps();
    }

    /**
     * Converts dp to pixels with rounding to nearest; for example 18 dp at density 1.75 gives 31.5
     * + 0.5 = 32.0, which casts to 32.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Builds the whole screen top to bottom inside one ScrollView and stores the views other
     * methods later update.
     */
    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0B1020);
        root.setPadding(dp(18), dp(18), dp(18), dp(28));
        scroll.addView(root);
        // Added before anything else so the back bar sits at the top of the scrolled content.
        BackBar.add(this, root); // 顶部返回栏

        TextView title = new TextView(this);
        title.setText("彩铃制作");
        title.setTextSize(22);
        title.setTextColor(0xFFF2F6FF);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        A11y.name(title, "彩铃制作");
        root.addView(title);
        root.addView(sub("别人打过来听到的那种回铃音：文案 + 配音 + 背景乐，合成 MP3。选好文案和音色，点生成就能听到专属彩铃啦～"));

        // 服务范围说明：把成品设为运营商彩铃的限制讲清楚，避免小白误以为一键生效
        root.addView(note("说明：制作音频本页全搞定；把成品设为运营商彩铃需你自己在运营商渠道开通（需实名审核，任何 App 都无法代开）。也可设为微信/本地来电铃声。"));

        // 1 文案模板（一键套用，也可手改）
        root.addView(section("1 选文案模板"));
        // Template buttons are laid out two per row: tc counts buttons in the current row and a
        // fresh row starts after every second one, so the 12 templates give 6 full rows.
        LinearLayout tplBox = row();
        int tc = 0;
        for (final String[] t : TEMPLATES) {
            // Clicking a template replaces the whole script text, discarding any edits.
            TextView tb = action(t[0], 0xFF1E2A55, () -> {
                etScript.setText(t[1]);
                setStatus("已套用模板：" + t[0] + "，可直接编辑", false);
                announce("已套用模板 " + t[0]);
            });
            A11y.name(tb, "套用文案模板 " + t[0]);
            tplBox.addView(tb, lp(1));
            if (++tc == 2) { root.addView(tplBox); tplBox = row(); tc = 0; }
        }
        // Adds the half-filled last row when the template count is odd.
        if (tc > 0) root.addView(tplBox);

        // 2 文案（可编辑）
        root.addView(section("2 彩铃文案（可直接编辑，建议 30-60 秒，约 80-160 字）"));
        etScript = new EditText(this);
        etScript.setHint("输入来电彩铃文案，例如从业年限、专长、问候语…");
        // Prefilled with the first template so generation works without typing anything.
        etScript.setText(TEMPLATES[0][1]);
        etScript.setTextSize(14);
        etScript.setTextColor(0xFFDCE7FA);
        etScript.setHintTextColor(0xFF6B7A99);
        etScript.setBackgroundColor(0xFF141C3A);
        etScript.setPadding(dp(12), dp(12), dp(12), dp(12));
        etScript.setMinLines(5);
        etScript.setGravity(Gravity.TOP);
        A11y.name(etScript, "彩铃文案编辑框");
        root.addView(etScript);

        // 3 音色：摘要，点击打开二级选择页
        root.addView(section("3 音色"));
        // Shows the current voice summary until loadCaps delivers voices; clicking opens the
        // picker, whose answer comes back as REQ_VOICE.
        tvVoiceEntry = action("当前音色：加载中…（点击展开）", 0xFF1E2A55, () -> {
            // 必须用实时字段 voiceIdx（用户在二级页选后会变），不能把初始值写死成 0
            try {
                Intent it = new Intent(RingtoneStudioActivity.this, VoicePickerActivity.class);
                it.putExtra("voiceIndex", voiceIdx);
                startActivityForResult(it, REQ_VOICE);
            } catch (Throwable t) { toast("打开音色列表失败"); }
        });
        A11y.name(tvVoiceEntry, "音色选择，点击进入二级列表");
        root.addView(tvVoiceEntry);

        // 4 背景音乐（可选）：在线推荐（点击展开试听选用）+ 本地导入 / 直链
        root.addView(section("4 背景音乐（可选）"));
        root.addView(text("在线推荐背景乐（点击试听并选用；音乐先响、语音晚点进，说话时伴奏只轻微压低，说完音乐再渐隐几秒）：", 12, 0xFF7C8AA8));
        tvPresetBgmState = text("在线背景：未选用", 12, 0xFF9FB0E0);
        A11y.state(tvPresetBgmState, "在线背景音乐", "未选用");
        root.addView(tvPresetBgmState);
        // Empty until loadCaps delivers presets and renderPresetBgms fills it with a single entry
        // button.
        presetBgmBox = row();
        root.addView(presetBgmBox);
        // 本地导入 / 直链
        root.addView(text("或用下面的本地导入 / 直链：", 12, 0xFF7C8AA8));
        // Final local so the generate button's lambda can read its text at click time; doGenerate
        // only sends it when it starts with http.
        final EditText etBgm = new EditText(this);
        etBgm.setHint("背景音乐直链（http/https mp3，可留空）");
        etBgm.setTextSize(13);
        etBgm.setTextColor(0xFFDCE7FA);
        etBgm.setHintTextColor(0xFF6B7A99);
        etBgm.setBackgroundColor(0xFF141C3A);
        etBgm.setPadding(dp(10), dp(12), dp(10), dp(12));
        A11y.name(etBgm, "背景音乐直链输入框");
        root.addView(etBgm);
        LinearLayout brow = row();
        TextView bImport = action("导入本地音乐", 0xFF0E7490, () -> {
            try {
                // The picked audio comes back as a content Uri under REQ_BGM, where
                // onActivityResult copies it to cache and uploads it.
                Intent it = new Intent(Intent.ACTION_GET_CONTENT);
                it.setType("audio/*");
                it.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(it, "选择背景音乐"), REQ_BGM);
            } catch (Throwable t) { toast("打开文件选择器失败"); }
        });
        A11y.name(bImport, "从本地导入背景音乐");
        brow.addView(bImport, lp(1));
        // Resets both the uploaded token and the preset; the direct-link field keeps its text, so
        // doGenerate can still send a link typed there.
        TextView bClear = action("清除背景乐", 0xFF475569, () -> {
            localBgmToken = ""; selectedPresetBgm = "";
            if (tvBgmState != null) { tvBgmState.setText("背景乐：无"); A11y.state(tvBgmState, "背景音乐来源", "无"); }
            if (tvPresetBgmState != null) { tvPresetBgmState.setText("在线背景：未选用"); A11y.state(tvPresetBgmState, "在线背景音乐", "未选用"); }
        });
        A11y.name(bClear, "清除背景音乐");
        brow.addView(bClear, lp(1));
        root.addView(brow);
        tvBgmState = text("背景乐：无（可填直链或本地导入）", 12, 0xFF9FB0E0);
        A11y.state(tvBgmState, "背景音乐来源", "无");
        root.addView(tvBgmState);

        // 5 时间控制：音乐提前 / 结束延续（快捷预设 + 可手动输入秒数）
        root.addView(section("5 时间控制（音乐提前 / 结束延续，可自定义秒数）"));
        root.addView(text("提前：音乐先响几秒，语音才出现（0~5 秒）。延续：语音说完后音乐再响几秒并淡出（0~6 秒）。", 12, 0xFF7C8AA8));
        // 提前行（数值框：可输入任意秒数，支持小数）
        LinearLayout leadRow = row();
        tvLeadState = text("提前", 13, 0xFF9FB0E0);
        // Both timing fields start at 2.5 seconds, matching the fallback readSec uses when the
        // text cannot be parsed.
        etLeadSec = numField("2.5");
        leadRow.addView(tvLeadState, lp(1));
        leadRow.addView(etLeadSec, lp(1));
        root.addView(leadRow);
        // 延续行
        LinearLayout outroRow = row();
        TextView tvOutroLabel = text("延续", 13, 0xFF9FB0E0);
        etOutroSec = numField("2.5");
        outroRow.addView(tvOutroLabel, lp(1));
        outroRow.addView(etOutroSec, lp(1));
        root.addView(outroRow);
        root.addView(text("快捷：点下面的秒数直接填入「提前」；延续可手动输入小数。", 12, 0xFF7C8AA8));
        LinearLayout leadPresets = row();
        // Chips only fill the lead field; the value still goes through readSec at generation, so
        // every chip here lies within the 0..5 second range.
        String[] secChips = {"0", "2", "2.5", "3", "5"};
        for (String s : secChips) {
            final String sc = s;
            TextView ch = action(s + "秒", 0xFF1E3A5F, () -> {
                etLeadSec.setText(sc);
                announce("音乐提前已设为 " + sc + " 秒");
                setStatus("音乐提前 " + sc + " 秒，生成彩铃后生效", false);
            });
            A11y.name(ch, "音乐提前 " + s + " 秒");
            leadPresets.addView(ch, lp(1));
        }
        root.addView(leadPresets);

        // 6 视频彩铃（选做）：主题 / 封面 → 合成带背景图的 MP4 分享
        root.addView(section("6 视频彩铃画面（可选，做出带图的 MP4）"));
        root.addView(text("想把彩铃做成带画面的短视频？选背景主题，或插入你自己的图片，导出时点「视频彩铃 MP4」即可。不设就用默认月明蓝主题。", 12, 0xFF7C8AA8));
        tvThemeState = text("背景主题：月明蓝（点击下面主题切换；自定义图片优先）", 13, 0xFF9FB0E0);
        A11y.state(tvThemeState, "视频背景主题", "月明蓝");
        root.addView(tvThemeState);
        LinearLayout themeRow = row();
        // Theme buttons wrap after the third one (ti == 2), so the five themes form a row of three
        // and a row of two; the final addView adds that second row.
        for (int ti = 0; ti < VIDEO_THEMES.length; ti++) {
            final String tk = VIDEO_THEMES[ti][0], tn = VIDEO_THEMES[ti][1];
            TextView tt = action(tn, 0xFF1E3A5F, () -> {
                coverTheme = tk; coverImage = ""; // 选主题即清自定义图
                if (tvThemeState != null) { tvThemeState.setText("背景主题：" + tn); A11y.state(tvThemeState, "视频背景主题", tn); }
                announce("视频背景主题已设为 " + tn);
            });
            A11y.name(tt, "选择背景主题 " + tn);
            themeRow.addView(tt, lp(1));
            if (ti == 2) { root.addView(themeRow); themeRow = row(); }
        }
        root.addView(themeRow);
        LinearLayout coverRow = row();
        TextView bCover = action("插入我的图片作封面", 0xFF0E7490, () -> {
            try {
                Intent it = new Intent(Intent.ACTION_GET_CONTENT);
                it.setType("image/*");
                it.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(it, "选择封面图片"), REQ_COVER);
            } catch (Throwable t) { toast("打开图片选择器失败"); }
        });
        A11y.name(bCover, "插入自定义封面图片");
        coverRow.addView(bCover, lp(1));
        // Only drops the uploaded image; coverTheme keeps its last value, so the next export uses
        // that theme.
        TextView bCoverClear = action("用回主题图", 0xFF475569, () -> {
            coverImage = ""; if (tvThemeState != null) tvThemeState.setText("背景主题：已切回主题图");
            toast("已切回默认主题图");
        });
        A11y.name(bCoverClear, "清除自定义封面，使用主题图");
        coverRow.addView(bCoverClear, lp(1));
        root.addView(coverRow);
        tvVideoState = text("视频彩铃：尚未生成", 12, 0xFF9FB0E0);
        A11y.state(tvVideoState, "视频彩铃状态", "尚未生成");
        root.addView(tvVideoState);

        // 7 生成 / 试听 / 导出
        root.addView(section("7 生成与试听"));
        LinearLayout act = row();
        // Reads and trims the direct-link text at the moment of the click, then lets doGenerate
        // decide whether to send it.
        TextView bGen = action("生成彩铃", 0xFF16A34A, () -> doGenerate(etBgm.getText().toString().trim()));
        A11y.name(bGen, "生成彩铃");
        act.addView(bGen, lp(1));
        TextView bPlay = action("试听", 0xFF7C3AED, () -> playLast());
        A11y.name(bPlay, "试听彩铃");
        act.addView(bPlay, lp(1));
        TextView bStop = action("停止", 0xFFDC2626, () -> stopAll());
        A11y.name(bStop, "停止播放");
        act.addView(bStop, lp(1));
        root.addView(act);

        LinearLayout act2 = row();
        TextView bDl = action("导出 MP3 并分享", 0xFF2563EB, () -> downloadAndShare());
        A11y.name(bDl, "导出彩铃MP3并分享");
        act2.addView(bDl, lp(1));
        TextView bVideo = action("视频彩铃 MP4", 0xFF7C3AED, () -> exportVideo());
        A11y.name(bVideo, "导出带画面的视频彩铃MP4");
        act2.addView(bVideo, lp(1));
        root.addView(act2);

        tvStatus = text("准备就绪", 13, 0xFF9FB0E0);
        root.addView(tvStatus);

        // Empty vertical container placed below the status line.
        resultBox = new LinearLayout(this);
        resultBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(resultBox);

        // 功能推荐（接在最下方）
        FeatureRecommend.attach(this, root, "ringtone");

        // The content view is set only after every view is built; A11y.avoidStatusBar then adjusts
        // the root.
        setContentView(scroll);
        A11y.avoidStatusBar(this, root);
    }

    // ===== 云端：音色与背景乐 =====
    private void loadCaps() {
        // Fetches service capabilities on a worker thread; voices and bgmPresets are assigned only
        // inside runOnUiThread, where click handlers also read them.
        new Thread(() -> {
            try {
                final JSONObject c = TtsApi.caps();
                cloudOk = c.optBoolean("edgeTts", false);
                final java.util.List<TtsApi.Voice> vs = TtsApi.parseVoices(c);
                final java.util.List<TtsApi.BgmPreset> ps = TtsApi.parseBgmPresets(c);
                // An empty or missing voice list keeps the previous list and just refreshes the
                // summary, which then shows the system-default text.
                if (vs != null && !vs.isEmpty()) {
                    runOnUiThread(() -> {
                        voices = vs;
                        // Pulls the selection back to the first voice when the new list is shorter
                        // than the old index.
                        if (voiceIdx >= voices.size()) voiceIdx = 0;
                        renderVoiceEntry();
                    });
                } else {
                    runOnUiThread(this::renderVoiceEntry);
                }
                if (ps != null && !ps.isEmpty()) {
                    runOnUiThread(() -> { bgmPresets = ps; renderPresetBgms(); });
                }
                runOnUiThread(() -> setStatus(
                        cloudOk ? "云端配音引擎就绪（微软 Edge + 百度 + 有道 + 开源 Piper），可生成彩铃" : "云端未就绪，彩铃合成可能失败", false));
            } catch (Throwable t) {
                // On any failure the voice summary is still rendered so it stops showing the
                // loading text, and the error message goes to the status line.
                runOnUiThread(() -> { renderVoiceEntry(); setStatus("云端不可用：" + t.getMessage(), false); });
            }
        }, "ringtone-caps").start();
    }
    /** 刷新当前音色摘要 */
    private void renderVoiceEntry() {
        // Returns early when the view was never built, since loadCaps can call this after buildUi
        // failed.
        if (tvVoiceEntry == null) return;
        if (voices == null || voices.isEmpty()) {
            tvVoiceEntry.setText("当前音色：系统默认（点击展开）");
            A11y.selected(tvVoiceEntry, "音色选择，系统默认", true);
            return;
        }
        // Guards against an index left over from a longer list; for 4 voices and voiceIdx 6 it
        // falls back to voice 0.
        if (voiceIdx < 0 || voiceIdx >= voices.size()) voiceIdx = 0;
        TtsApi.Voice v = voices.get(voiceIdx);
        tvVoiceEntry.setText("当前音色：" + v.name + "（" + v.tag + "）· 点击展开");
        A11y.selected(tvVoiceEntry, "音色选择，当前 " + v.name, true);
    }

    /**
     * Rebuilds the box from scratch each time so repeated calls never stack entry buttons; the
     * count shown is 0 when the list is null.
     */
    private void renderPresetBgms() {
        if (presetBgmBox == null) return;
        presetBgmBox.removeAllViews();
        int n = bgmPresets == null ? 0 : bgmPresets.size();
        TextView entry = action("🎵 在线背景音乐（" + n + " 首，点击进入选择）", 0xFF1E3A5F, () -> {
            try {
                Intent it = new Intent(RingtoneStudioActivity.this, BgmPickerActivity.class);
                // Passes the current preset id so the picker can mark it; the chosen id and name
                // come back under REQ_BGM_PICK.
                it.putExtra("bgmId", selectedPresetBgm);
                startActivityForResult(it, REQ_BGM_PICK);
            } catch (Exception e) { toast("打开背景音乐列表失败：" + e.getMessage()); }
        });
        A11y.name(entry, "在线背景音乐选择,点击展开,可试听和设为当前");
        presetBgmBox.addView(entry, lp(1));
    }

    /** 点击在线背景乐：下载到缓存后播放可试听 */
    private void previewPresetBgm(final TtsApi.BgmPreset p) {
        // Downloads the preview to a timestamp-named cache file on a worker thread, then plays it
        // from disk on the UI thread.
        new Thread(() -> {
            try {
                String url = TtsApi.abs(p.preview);
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                c.setConnectTimeout(12000); c.setReadTimeout(20000);
                java.io.InputStream is = c.getInputStream();
                java.io.File tmp = new java.io.File(getCacheDir(), "preset_bgm_" + System.currentTimeMillis() + ".mp3");
                java.io.OutputStream os = new java.io.FileOutputStream(tmp);
                byte[] buf = new byte[16384]; int n;
                while ((n = is.read(buf)) != -1) os.write(buf, 0, n);
                os.flush(); os.close(); is.close(); c.disconnect();
                runOnUiThread(() -> {
                    try {
                        // stop can throw in some player states, so it is wrapped on its own and
                        // release still runs before a new player replaces the old one.
                        if (bgmPreviewPlayer != null) { try { bgmPreviewPlayer.stop(); } catch (Throwable ig) {} bgmPreviewPlayer.release(); }
                        bgmPreviewPlayer = new android.media.MediaPlayer();
                        bgmPreviewPlayer.setDataSource(tmp.getAbsolutePath());
                        bgmPreviewPlayer.prepare();
                        bgmPreviewPlayer.start();
                        // The listener only updates the status line when playback ends; it does
                        // not change selectedPresetBgm.
                        bgmPreviewPlayer.setOnCompletionListener(mp -> setStatus("背景乐「" + p.name + "」试听完毕，已选用", false));
                        setStatus("正在试听背景乐「" + p.name + "」", false);
                    } catch (Throwable t) { toast("试听失败：" + t.getMessage()); }
                });
            } catch (Throwable e) { runOnUiThread(() -> toast("下载背景乐失败：" + e.getMessage())); }
        }, "bgm-preview").start();
    }

    // ===== 合成 =====
    private void doGenerate(String bgmUrlText) {
        // Checks run in order: empty script, then cloud readiness, then busy, each stopping before
        // any request is built.
        String script = etScript.getText() == null ? "" : etScript.getText().toString().trim();
        if (script.isEmpty()) { toast("请先填写彩铃文案"); return; }
        if (!cloudOk) { toast("云端配音引擎未就绪"); return; }
        // A second tap while busy returns silently, without a toast.
        if (busy) return;
        busy = true;
        setStatus("正在合成彩铃，请稍候…", true);
        final String say = script;
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("text", say);
                // Math.min keeps the index inside the list; for 10 voices and voiceIdx 12 it would
                // send voice 9.
                if (voices != null && !voices.isEmpty()) body.put("voice", voices.get(Math.min(voiceIdx, voices.size() - 1)).id);
                body.put("rate", "+0%");
                body.put("pitch", "+0Hz");
                body.put("volume", "+0%");
                // 时间控制：提前(ms，0~5 秒) + 结束延续(s，0~6 秒)
                body.put("bgmLeadMs", (int) Math.round(readSec(etLeadSec, 2.5, 5.0) * 1000));
                // Kept in seconds, clamped to 6; text 7 is sent as 6.0.
                body.put("bgmOutroSec", readSec(etOutroSec, 2.5, 6.0));
                // 背景音乐优先级：在线预设 > 本地导入 token > 直链
                if (selectedPresetBgm != null && !selectedPresetBgm.isEmpty()) body.put("bgm", selectedPresetBgm);
                else if (localBgmToken != null && !localBgmToken.isEmpty()) body.put("bgm", localBgmToken);
                else if (bgmUrlText.startsWith("http")) body.put("bgm", bgmUrlText);
                // The timestamp gives each request a distinct name.
                body.put("name", "彩铃_" + System.currentTimeMillis());
                // Blocking network call, which is why it runs on this worker thread.
                final JSONObject res = TtsApi.synthesize(body.toString());
                runOnUiThread(() -> {
                    // busy is cleared before the reply is inspected, so both a failed and a
                    // successful reply allow a new attempt.
                    busy = false;
                    if (!res.optBoolean("ok", false)) {
                        setStatus("合成失败：" + res.optString("error", "未知错误"), false);
                        toast("合成失败");
                        return;
                    }
                    // lastPath changes only on success, so a failed attempt leaves the previous
                    // ringtone playable and exportable.
                    lastPath = res.optString("path", "");
                    // Integer division by 1024: a reply of 523000 bytes shows as 510 KB.
                    setStatus("彩铃已生成（" + res.optInt("bytes", 0) / 1024 + " KB），可试听或导出", false);
                    announce("彩铃生成成功");
                    // Recorded only after a successful synthesis.
                    com.ixverix.dibeta.CheckinEvent.mark(RingtoneStudioActivity.this, "ringtone");
                });
            } catch (final Throwable t) {
                runOnUiThread(() -> { busy = false; setStatus("合成失败：" + t.getMessage(), false); toast("合成失败"); });
            }
        }, "ringtone-gen").start();
    }

    /**
     * Streams from the URL built from lastPath; stopAll runs first so only one player exists, and
     * prepareAsync keeps the UI thread free while it buffers.
     */
    private void playLast() {
        if (lastPath == null || lastPath.isEmpty()) { toast("请先生成彩铃"); return; }
        try {
            stopAll();
            player = new android.media.MediaPlayer();
            player.setDataSource(TtsApi.abs(lastPath));
            player.setOnPreparedListener(mp -> { mp.start(); setStatus("正在试听彩铃", false); });
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener.
            player.setOnErrorListener((mp, what, extra) -> { toast("试听失败：" + what); return true; });
            player.prepareAsync();
        } catch (Throwable t) { toast("试听失败：" + t.getMessage()); }
    }

    /**
     * Stops, releases and nulls both players; each stop is wrapped separately so release still
     * runs when stop throws, and the method is also called from onDestroy.
     */
    private void stopAll() {
        try { if (player != null) { try { player.stop(); } catch (Throwable t) {} player.release(); player = null; } } catch (Throwable t) {}
        try { if (bgmPreviewPlayer != null) { try { bgmPreviewPlayer.stop(); } catch (Throwable t) {} bgmPreviewPlayer.release(); bgmPreviewPlayer = null; } } catch (Throwable t) {}
    }

    /** 视频彩铃：把已生成的音频 + 封面主题/图片 合成带背景图的 MP4，下载分享 */
    private void exportVideo() {
        // Needs a generated ringtone because the server builds the video from the audio at
        // lastPath.
        if (lastPath == null || lastPath.isEmpty()) { toast("请先生成彩铃，再导出视频"); return; }
        if (busy) { toast("正在处理，请稍候"); return; }
        // Shares the busy flag with doGenerate, so synthesis and video export never run together.
        busy = true;
        if (tvVideoState != null) tvVideoState.setText("视频彩铃：正在合成 MP4…");
        setStatus("正在生成视频彩铃 MP4，请稍候…", true);
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("audio", lastPath);
                body.put("theme", coverTheme);
                body.put("name", "视频彩铃_" + System.currentTimeMillis());
                // The image field is sent only when an uploaded cover exists; otherwise the
                // request carries just the theme.
                if (coverImage != null && !coverImage.isEmpty()) body.put("image", coverImage);
                // postJson blocks for up to two minutes of reading, so it stays on this worker
                // thread.
                JSONObject res = postJson(TtsApi.abs("/api/tts/cover-video"), body.toString());
                runOnUiThread(() -> {
                    busy = false;
                    if (!res.optBoolean("ok", false)) {
                        if (tvVideoState != null) tvVideoState.setText("视频彩铃：合成失败");
                        setStatus("视频合成失败：" + res.optString("error", "未知"), false);
                        toast("视频彩铃合成失败");
                        return;
                    }
                    videoPath = res.optString("path", "");
                    if (tvVideoState != null) {
                        tvVideoState.setText("视频彩铃：已生成（" + res.optInt("bytes", 0) / 1024 + " KB）");
                        A11y.state(tvVideoState, "视频彩铃状态", "已生成");
                    }
                    setStatus("视频彩铃已生成，可点「视频彩铃 MP4」再次导出分享", false);
                    announce("视频彩铃生成成功");
                    // 直接下载并分享视频
                    shareFileUrl(videoPath, res.optString("name", "视频彩铃"), "video/mp4");
                });
            } catch (Throwable t) {
                runOnUiThread(() -> { busy = false; setStatus("视频合成失败：" + t.getMessage(), false); toast("视频彩铃合成失败"); });
            }
        }, "ringtone-video").start();
    }

    /** 下载云端文件（mp3/mp4）到本地后分享，并登记「我的作品」 */
    private void shareFileUrl(final String relUrl, final String niceName, final String mime) {
        // Downloads the server file into a public Movies subfolder, registers it, then opens the
        // share sheet from the UI thread.
        new Thread(() -> {
            try {
                String absUrl = TtsApi.abs(relUrl);
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(absUrl).openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(60000);
                java.io.InputStream is = c.getInputStream();
                java.io.File dir = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES), "月明导出彩铃");
                if (!dir.exists()) dir.mkdirs();
                // The extension follows the MIME type: only video/mp4 gives .mp4, anything else
                // gives .mp3.
                String ext = "video/mp4".equals(mime) ? ".mp4" : ".mp3";
                java.io.File out = new java.io.File(dir, niceName + ext);
                // try-with-resources closes both streams even when copying fails, and the finally
                // block always disconnects.
                try (java.io.InputStream in = is; java.io.OutputStream os = new java.io.FileOutputStream(out)) {
                    byte[] buf = new byte[16384]; int n;
                    while ((n = in.read(buf)) != -1) os.write(buf, 0, n);
                    os.flush();
                } finally { c.disconnect(); }
                // Registration errors are swallowed so the share sheet still opens.
                try { WorksRegistry.add(RingtoneStudioActivity.this, out.getAbsolutePath(), "视频彩铃", mime); } catch (Throwable tt) {}
                runOnUiThread(() -> {
                    setStatus("已导出：" + out.getAbsolutePath(), false);
                    try {
                        // The Uri authority is the package name plus .fileprovider; if the file
                        // cannot be mapped, the catch only tells the user where it was saved.
                        android.net.Uri share = FileProvider.getUriForFile(RingtoneStudioActivity.this, getPackageName() + ".fileprovider", out);
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType(mime);
                        send.putExtra(Intent.EXTRA_STREAM, share);
                        // The read grant lets the receiving app open the content Uri.
                        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(send, "分享" + (mime.startsWith("video") ? "视频" : "") + "彩铃"));
                    } catch (Throwable t) { toast("已保存到 视频/月明导出彩铃"); }
                });
            } catch (Throwable t) { runOnUiThread(() -> toast("导出失败：" + t.getMessage())); }
        }, "ringtone-video-dl").start();
    }

    /** JSON POST 小工具（无外部依赖） */
    private static JSONObject postJson(String urlStr, String body) throws Exception {
        // Sends the body as UTF-8 JSON and parses the whole reply; an HTTP error status makes
        // getInputStream throw, and the caller catches that.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(urlStr).openConnection();
        c.setConnectTimeout(20000); c.setReadTimeout(120000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        java.io.OutputStream os = c.getOutputStream();
        os.write(body.getBytes("UTF-8"));
        os.flush(); os.close();
        String r = TtsApi.readAll(c.getInputStream());
        c.disconnect();
        return new JSONObject(r);
    }

    /** 导出 MP3：下载为文件并打开系统分享（可发微信设为来电铃声） */
    private void downloadAndShare() {
        // Same download-and-share sequence as shareFileUrl, but into the public Music folder with
        // a timestamped MP3 name so exports never overwrite each other.
        if (lastPath == null || lastPath.isEmpty()) { toast("请先生成彩铃"); return; }
        new Thread(() -> {
            try {
                String url = TtsApi.abs(lastPath);
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(60000);
                java.io.InputStream is = c.getInputStream();
                java.io.File dir = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MUSIC), "月明导出彩铃");
                if (!dir.exists()) dir.mkdirs();
                java.io.File out = new java.io.File(dir, "彩铃_" + System.currentTimeMillis() + ".mp3");
                try (java.io.InputStream in = is; java.io.OutputStream os = new java.io.FileOutputStream(out)) {
                    byte[] buf = new byte[16384]; int n;
                    while ((n = in.read(buf)) != -1) os.write(buf, 0, n);
                    os.flush();
                } finally { c.disconnect(); }
                // 登记「我的作品」：成品彩铃 MP3
                try { WorksRegistry.add(RingtoneStudioActivity.this, out.getAbsolutePath(), "彩铃制作", "audio/mpeg"); } catch (Throwable tt) {}
                runOnUiThread(() -> {
                    setStatus("已导出：" + out.getAbsolutePath() + "（可在「我的作品」找到）", false);
                    try {
                        Uri uri = FileProvider.getUriForFile(RingtoneStudioActivity.this, getPackageName() + ".fileprovider", out);
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("audio/mpeg");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(share, "分享彩铃 MP3（可发微信设为来电铃声）"));
                    } catch (Throwable t) { toast("已保存，可在「音乐/月明导出彩铃」找到"); }
                });
            } catch (final Throwable t) { runOnUiThread(() -> toast("导出失败：" + t.getMessage())); }
        }, "ringtone-dl").start();
    }

    // 各选择页返回的结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data are ignored for every request code.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQ_BGM_PICK) {        // 背景音乐选择页返回 → 设为当前在线背景乐
            String id = data.getStringExtra("bgmId");
            String name = data.getStringExtra("bgmName");
            // An empty or missing id leaves the current selection unchanged.
            if (id != null && !id.isEmpty()) {
                selectedPresetBgm = id;
                // A picked preset drops any uploaded token so only one music source is active.
                localBgmToken = "";
                if (tvBgmState != null) { tvBgmState.setText("背景乐：在线「" + name + "」"); A11y.state(tvBgmState, "背景音乐来源", "在线 " + name); }
                if (tvPresetBgmState != null) { tvPresetBgmState.setText("在线背景：已选「" + name + "」"); A11y.state(tvPresetBgmState, "在线背景音乐", "已选 " + name); }
                announce("已设为当前背景音乐 " + name);
            }
        } else if (requestCode == REQ_VOICE) {    // 音色二级页返回 → 更新当前音色
            // Falls back to the current index when the extra is absent, then clamps it; 15 with 8
            // voices becomes 7.
            int idx = data.getIntExtra("voiceIndex", voiceIdx);
            if (voices != null && !voices.isEmpty()) {
                voiceIdx = Math.max(0, Math.min(idx, voices.size() - 1));
                renderVoiceEntry();
                announce("已选中音色 " + voices.get(voiceIdx).name);
            }
        } else if (requestCode == REQ_COVER && data.getData() != null) {   // 封面图 → 上传拿路径
            uploadCover(data.getData());
        } else if (requestCode == REQ_BGM && data.getData() != null) {   // 背景音乐文件 → 上传拿 token
            // The picked audio is copied to a cache file first, since uploadBgm reads from a plain
            // File.
            final Uri uri = data.getData();
            new Thread(() -> {
                try {
                    java.io.File tmp = new java.io.File(getCacheDir(), "rb_" + System.currentTimeMillis() + ".mp3");
                    try (java.io.InputStream is = getContentResolver().openInputStream(uri)) {
                        if (is == null) { runOnUiThread(() -> toast("无法读取音乐")); return; }
                        try (java.io.OutputStream os = new java.io.FileOutputStream(tmp)) {
                            // Copying stops once the running total passes 30 MiB (31457280 bytes);
                            // the chunk that crosses the limit is not written, so the file holds
                            // at most that many bytes.
                            byte[] buf = new byte[16384]; int n; long total = 0, max = 30L * 1024 * 1024;
                            while ((n = is.read(buf)) != -1) { total += n; if (total > max) break; os.write(buf, 0, n); }
                            os.flush();
                        }
                    }
                    // uploadBgm is called on the UI thread because it sets the status label before
                    // starting its own thread.
                    runOnUiThread(() -> uploadBgm(tmp));
                } catch (Throwable t) { runOnUiThread(() -> toast("导入音乐失败：" + t.getMessage())); }
            }, "ringtone-bgm-copy").start();
        }
    }

    /** 把封面图发到云端（POST 原始图片字节）→ 返回服务端路径，后续视频彩铃用作背景图 */
    private void uploadCover(final android.net.Uri uri) {
        // Reads the image into memory, capped at 12 MiB (12582912 bytes) in the same way as the
        // music copy, posts the raw bytes, and stores the returned server path in coverImage.
        new Thread(() -> {
            try {
                java.io.InputStream is = getContentResolver().openInputStream(uri);
                if (is == null) { runOnUiThread(() -> toast("无法读取图片")); return; }
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[16384]; int n; long total = 0, max = 12L * 1024 * 1024;
                while ((n = is.read(buf)) != -1) { total += n; if (total > max) break; bos.write(buf, 0, n); }
                is.close();
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(TtsApi.abs("/api/tts/cover-image")).openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(60000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                // The Content-Type header is image/jpeg whatever format was picked.
                c.setRequestProperty("Content-Type", "image/jpeg");
                java.io.OutputStream os = c.getOutputStream();
                os.write(bos.toByteArray()); os.flush(); os.close();
                JSONObject o = new JSONObject(TtsApi.readAll(c.getInputStream()));
                c.disconnect();
                // An empty image path in the reply counts as a failed upload and leaves coverImage
                // unchanged.
                final String img = o.optString("image", "");
                runOnUiThread(() -> {
                    if (img.isEmpty()) { toast("封面上传失败"); return; }
                    coverImage = img;
                    if (tvThemeState != null) { tvThemeState.setText("背景主题：自定义图片（已上传）"); A11y.state(tvThemeState, "视频背景主题", "自定义图片"); }
                    announce("自定义封面已上传");
                    setStatus("封面已上传，导出视频彩铃时将使用你的图片", false);
                });
            } catch (final Throwable t) { runOnUiThread(() -> toast("封面上传失败：" + t.getMessage())); }
        }, "ringtone-cover").start();
    }

    /** 把本地音乐文件发到云端，返回 token 供合成使用 */
    private void uploadBgm(final java.io.File file) {
        // Runs on the UI thread, so the label changes before the upload starts.
        if (tvBgmState != null) tvBgmState.setText("背景乐：正在上传…");
        new Thread(() -> {
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(TtsApi.abs("/api/tts/bgm")).openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(60000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/octet-stream");
                java.io.OutputStream os = c.getOutputStream();
                try (java.io.InputStream fis = new java.io.FileInputStream(file)) {
                    byte[] buf = new byte[16384]; int n;
                    while ((n = fis.read(buf)) != -1) os.write(buf, 0, n);
                }
                os.flush(); os.close();
                // For status 400 and above the error stream is read instead, so the server's JSON
                // error can be parsed and its message shown in the toast.
                int code = c.getResponseCode();
                String resp = TtsApi.readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
                c.disconnect();
                JSONObject o = new JSONObject(resp);
                if (!o.optBoolean("ok", false)) throw new Exception(o.optString("error", "上传失败"));
                final String token = o.optString("bgm", "");
                // Falls back to the local file size when the reply has no byte count.
                final long kb = o.optLong("bytes", file.length());
                runOnUiThread(() -> {
                    // The new token replaces any preset choice, keeping a single music source.
                    localBgmToken = token; selectedPresetBgm = "";
                    if (tvPresetBgmState != null) { tvPresetBgmState.setText("在线背景：未选用"); A11y.state(tvPresetBgmState, "在线背景音乐", "未选用"); }
                    if (tvBgmState != null) { tvBgmState.setText("背景乐：本地导入成功（" + kb / 1024 + " KB）"); A11y.state(tvBgmState, "背景音乐来源", "本地导入成功"); }
                    announce("本地背景音乐导入成功");
                });
            } catch (final Throwable t) {
                runOnUiThread(() -> {
                    if (tvBgmState != null) tvBgmState.setText("背景乐：上传失败，可改用直链");
                    toast("背景乐上传失败：" + t.getMessage());
                });
            }
        }, "ringtone-bgm").start();
    }

    /**
     * Releases both players so nothing keeps playing after the screen closes.
     */
    @Override
    protected void onDestroy() { super.onDestroy(); stopAll(); }

    // ===== UI 小工具 =====
    private TextView sub(String s) { return text(s, 13, 0xFF9FB0E0); }
    /**
     * Amber notice text with vertical padding.
     */
    private TextView note(String s) { TextView t = text(s, 12, 0xFFFBBF24); t.setPadding(0, dp(6), 0, dp(6)); return t; }
    /**
     * Bold section heading with extra space above it to separate the steps.
     */
    private TextView section(String s) { TextView t = text(s, 15, 0xFF7DD3FC); t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD); t.setPadding(0, dp(14), 0, dp(6)); return t; }
    private TextView text(String s, int sp, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t; }
    private LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); return l; }
    /**
     * Zero width plus a weight makes the children of a row share its width in proportion; every
     * caller passes 1, which gives equal widths.
     */
    private LinearLayout.LayoutParams lp(float w) { return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w); }
    /**
     * Builds a TextView styled as a button; any exception from the click handler is swallowed so a
     * failing action cannot crash the screen.
     */
    private TextView action(String label, int bgColor, Runnable onClick) {
        TextView btn = new TextView(this);
        btn.setText(label); btn.setTextSize(13); btn.setTextColor(0xFFFFFFFF);
        btn.setBackgroundColor(bgColor); btn.setPadding(dp(12), dp(12), dp(12), dp(12));
        btn.setClickable(true); btn.setFocusable(true);
        btn.setMinimumHeight(dp(44)); // 最小 44dp 触控目标，便于点击
        btn.setOnClickListener(v -> { try { onClick.run(); } catch (Throwable t) {} });
        return btn;
    }

    /**
     * The null check lets worker callbacks call this even when buildUi failed.
     */
    private void setStatus(String s, boolean busy) {
        if (tvStatus != null) tvStatus.setText(s);
    }
    /** 读一个数值输入框（秒）→ 有限范围内的浮点数 */
    private double readSec(EditText et, double def) { return readSec(et, def, 5.0); }
    /**
     * Parses the trimmed text and clamps it to 0..max; a parse failure (empty text, a lone dot)
     * returns def as given. Example: -1 gives 0, and 9.5 with max 6 gives 6.0.
     */
    private double readSec(EditText et, double def, double max) {
        try {
            double v = Double.parseDouble(et.getText().toString().trim());
            if (v < 0) v = 0;
            if (v > max) v = max;
            return v;
        } catch (Throwable t) { return def; }
    }
    /** 构造数值输入框（秒，可输小数） */
    private EditText numField(String initial) {
        EditText et = new EditText(this);
        et.setText(initial);
        et.setTextSize(14);
        et.setTextColor(0xFFDCE7FA);
        et.setBackgroundColor(0xFF141C3A);
        et.setPadding(dp(10), dp(9), dp(10), dp(9));
        // Numeric keyboard with a decimal point; readSec still clamps whatever text ends up in the
        // field.
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setSingleLine(true);
        A11y.name(et, "输入秒数");
        return et;
    }
    /**
     * Spoken feedback for screen-reader users; failures are ignored.
     */
    private void announce(String s) { try { getWindow().getDecorView().announceForAccessibility(s); } catch (Throwable t) {} }
    private void toast(String s) { try { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); } catch (Throwable t) {} }
}
