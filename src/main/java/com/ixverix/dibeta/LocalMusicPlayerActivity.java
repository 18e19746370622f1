/*
 * Builds the whole local music player screen in code and turns every tap into a call on the shared
 * MusicPlayerHub, which holds the library, the queue and the playback state. Scans run through
 * MusicLibrary. Their progress and results are posted to the main thread, handed to the hub as
 * both library and queue, and then drawn by renderList. Hub callbacks arrive through the Listener
 * interface, are posted to the main thread, and redraw the card, the bottom bar and the list. The
 * list rebuild is skipped while its fingerprint is unchanged, and file operations clear that
 * fingerprint and rescan so the rows follow the new paths.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class LocalMusicPlayerActivity extends Activity implements MusicPlayerHub.Listener {
    /**
     * Palette used by every view helper below; values are ARGB ints passed straight to setColor
     * and setTextColor.
     */
    private static final int BG = 0xFF0E1621;
    private static final int CARD = 0xFF182635;
    private static final int CARD_HI = 0xFF22384C;
    private static final int TEXT = 0xFFEAF1F8;
    private static final int TEXT_SUB = 0xFFA9BDD0;
    private static final int ACCENT = 0xFF38BDF8;
    private static final int OK = 0xFF34D399;
    private static final int WARN = 0xFFFBBF24;
    private static final int BORDER = 0x334F6B8A;

    /**
     * Bound to the main looper. Scan and hub callbacks post their view updates through it, so the
     * updates run on the UI thread whatever thread calls back.
     */
    private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Process-wide player obtained in onCreate; every control and refresh reads and writes
     * playback state only through it.
     */
    private MusicPlayerHub hub;

    private LinearLayout root, listBox, bottomBar;
    private TextView tvTitle, tvArtist, tvTime, tvCount, tvMessage, tvSleep, tvStatus, bottomTitle;
    private Button btnPlay, btnMode, bottomPlay;
    private SeekBar seek;
    private EditText etSearch;
    /**
     * Filtered list that is currently drawn. A row's position indexes this list, not hub.all(),
     * which is why the click handler looks up the real index.
     */
    private List<MusicTrack> shown = new ArrayList<>();
    /**
     * True from onStartTrackingTouch to onStopTrackingTouch. While set, progress callbacks and
     * refreshAll leave the seek thumb and time label alone so they do not fight the finger.
     */
    private boolean userDragging = false;
    /**
     * Fingerprint of the last rendered list state. File operations set it to -1 so the next
     * renderList does not return early.
     */
    private int lastShownHash = -1;
    /**
     * Folder picker page currently on screen; replaced whenever another page is opened.
     */
    private AlertDialog folderDlg;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Crash handler and glass setup are best effort; any throwable is swallowed so the player
        // screen still opens.
        try { CrashHandler.getInstance(this).install(); } catch (Throwable ig) {}
        CheckinEvent.mark(this, "listen");
        try {
            GlassMode.init(this);
            GlassApplier.install(getApplication());
        } catch (Throwable ig) {}
        // The hub gets the application context rather than the activity, so it is not tied to this
        // screen's lifetime.
        hub = MusicPlayerHub.get();
        hub.init(getApplicationContext());
        // Views must exist before the listener is added, because every callback writes to tvTime,
        // seek, tvSleep and the other fields.
        buildUi();
        hub.addListener(this);
        handleExternal();
        // Pulls the current hub state once, so a track already playing from an earlier visit shows
        // up immediately.
        refreshAll();
    }

    @Override protected void onDestroy() {
        // Unregisters so the hub stops calling into this destroyed instance; failures are ignored
        // so super.onDestroy always runs.
        try { hub.removeListener(this); } catch (Throwable ig) {}
        super.onDestroy();
    }

    /**
     * setIntent comes first so that handleExternal reads the new intent and not the one the
     * activity was first started with.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); handleExternal(); }

    private void handleExternal() {
        // Only updates the message line. A missing intent or a missing extra (default false) shows
        // nothing.
        if (getIntent() != null && getIntent().getBooleanExtra("from_external", false)) {
            message("已从文件管理器打开音频，正在播放");
        }
    }

    private void buildUi() {
        // Root is vertical: header, then a scroll area weighted to fill the middle, then the mini
        // bar pinned at the bottom.
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG); root.setPadding(dp(16), dp(14), dp(16), dp(16));

        android.widget.ScrollView scroll = new android.widget.ScrollView(this); scroll.setFillViewport(true);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);

        // 头部：返回 + 标题 + 截图
        LinearLayout head = hrow();
        Button back = smallBtn("返回", "返回", new Runnable() { public void run() { finish(); } });
        back.setMinimumHeight(dp(48)); head.addView(back);
        TextView ht = label("本地音乐播放器", 21, TEXT, true); ht.setPadding(dp(10), 0, 0, 0);
        head.addView(ht, new LinearLayout.LayoutParams(0, dp(48), 1));
        Button shot = smallBtn("截图", "截取当前页面保存到相册", new Runnable() { public void run() {
            // The capture helper returns a status string, which is shown on the message line.
            message(ScreenCaptureUtil.capture(LocalMusicPlayerActivity.this, root, "本地音乐播放器"));
        } });
        shot.setMinimumHeight(dp(48)); head.addView(shot);
        root.addView(head, new LinearLayout.LayoutParams(-1, -2));

        // 当前播放卡片
        LinearLayout player = card(CARD_HI, dp(16)); player.setPadding(dp(16), dp(14), dp(16), dp(14));
        tvTitle = label("还没有播放的曲目", 18, TEXT, true); tvTitle.setContentDescription("当前曲目：还没有播放的曲目");
        player.addView(tvTitle);
        tvArtist = label("从下面四项里选一个开始", 13, TEXT_SUB, false); tvArtist.setPadding(0, dp(4), 0, dp(10));
        player.addView(tvArtist);
        // Progress is in thousandths of the duration. With a 200000 ms track, progress 250 means
        // 50000 ms.
        seek = new SeekBar(this); seek.setMax(1000); seek.setContentDescription("播放进度，可拖动");
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // Only the time label is previewed while dragging; the actual seek waits for the
                // finger to lift.
                if (fromUser && userDragging) {
                    int dur = hub.duration();
                    // The long cast keeps p * dur from overflowing: for a 3,000,000 ms track at
                    // progress 1000 the product is 3e9, which is beyond the int range.
                    if (dur > 0) tvTime.setText(MusicTrack.formatTime((long) p * dur / 1000) + " / " + MusicTrack.formatTime(dur));
                }
            }
            public void onStartTrackingTouch(SeekBar s) { userDragging = true; }
            public void onStopTrackingTouch(SeekBar s) {
                userDragging = false;
                // Seeks once on release. With no known duration (0 or less) the drag is ignored.
                int dur = hub.duration(); if (dur > 0) hub.seekTo((int) ((long) dur * s.getProgress() / 1000));
            }
        });
        player.addView(seek, new LinearLayout.LayoutParams(-1, -2));
        ViewCompat.addAccessibilityAction(seek, "快退15秒", (v, args) -> {
            // Clamped at 0, so rewinding 15 s at 0:08 lands on 0:00. The message is shown even
            // when there is no duration and nothing moved.
            if (hub.duration() > 0) hub.seekTo(Math.max(0, hub.position() - 15000)); message("已快退15秒"); return true;
        });
        ViewCompat.addAccessibilityAction(seek, "快进15秒", (v, args) -> {
            // Clamped at the duration, so skipping forward near the end stops exactly at the end.
            int dur = hub.duration(); if (dur > 0) hub.seekTo(Math.min(dur, hub.position() + 15000)); message("已快进15秒"); return true;
        });

        LinearLayout ttrow = hrow();
        tvTime = label("00:00 / 00:00", 12, TEXT_SUB, false); ttrow.addView(tvTime);
        tvSleep = label("未设置定时", 12, WARN, false); tvSleep.setGravity(Gravity.END);
        ttrow.addView(tvSleep, new LinearLayout.LayoutParams(0, -2, 1));
        player.addView(ttrow);

        LinearLayout ctrl = hrow(); ctrl.setPadding(0, dp(10), 0, 0);
        ctrl.addView(ctrlBtn("⏮ 上一首", "上一首", new Runnable() { public void run() { hub.prev(); } }));
        btnPlay = ctrlBtn("▶ 播放", "播放或暂停", new Runnable() { public void run() { hub.toggle(); } });
        ctrl.addView(btnPlay);
        ctrl.addView(ctrlBtn("⏭ 下一首", "下一首", new Runnable() { public void run() { hub.next(true); } }));
        // Stop goes through hub.shutdown, not a pause, so the hub tears playback down.
        ctrl.addView(ctrlBtn("⏹ 停止", "停止播放并收起通知栏", new Runnable() { public void run() { hub.shutdown(); } }));
        player.addView(ctrl);
        body.addView(player, marginTop(dp(4)));

        // 播放模式按钮：显示当前模式，点开进设置
        btnMode = smallBtn("播放模式：顺序播放", "播放模式设置", new Runnable() { public void run() { showPlayerSettings(); } });
        btnMode.setTextColor(ACCENT); body.addView(btnMode, marginTop(dp(8)));

        // 四个入口
        body.addView(section("怎么找歌（四项）"));
        body.addView(bigEntry("① 搜索所有文件", "扫描手机里所有能播放的音频：MP3、WAV、FLAC、OGG、OPUS、M4A、AAC、AMR 等", "扫描所有文件", new Runnable() { public void run() { doScanAll(); } }));
        body.addView(bigEntry("② 选择指定文件夹", "自己挑一个文件夹，只播这个文件夹里的曲目（含子文件夹）", "选择指定文件夹", new Runnable() { public void run() { showFolderPicker(); } }));
        body.addView(bigEntry("③ 上次的文件夹", "一键回到上次选过的文件夹，直接接着听", "上次的文件夹", new Runnable() { public void run() { doScanLast(); } }));
        body.addView(bigEntry("④ 播放器设置", "单曲播放 / 随机播放 / 重复播放 / 定时播放（最多 24 小时），还有音量、倍速、音效、排序", "播放器设置", new Runnable() { public void run() { showPlayerSettings(); } }));
        body.addView(section("音质与音效"));
        body.addView(bigEntry("⑤ 音效均衡器（十段可调）", "十段图形均衡器 + 十种预设 + 低音增强 + 混响，边听边调这首歌的音质", "音效均衡器", new Runnable() { public void run() {
            startActivity(new Intent(LocalMusicPlayerActivity.this, EqualizerActivity.class));
        } }));

        // 曲目列表（带搜索）
        body.addView(section("曲目列表"));
        etSearch = new EditText(this); etSearch.setHint("搜歌名 / 歌手 / 专辑 / 格式");
        etSearch.setContentDescription("搜索曲目，输入歌名歌手专辑或格式");
        etSearch.setTextColor(TEXT); etSearch.setHintTextColor(TEXT_SUB); etSearch.setSingleLine(true);
        etSearch.setBackground(roundBg(CARD, dp(12))); etSearch.setPadding(dp(14), dp(12), dp(14), dp(12));
        // Every keystroke calls renderList. The query is part of the list fingerprint, so each
        // change in text forces a rebuild.
        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int c, int d) { renderList(); }
            public void afterTextChanged(Editable s) {}
        });
        body.addView(etSearch, marginTop(dp(4)));

        LinearLayout cntRow = hrow();
        tvCount = label("共 0 首", 13, TEXT_SUB, false); cntRow.addView(tvCount);
        Button sortBtn = smallBtn("排序", "选择曲目排序方式", new Runnable() { public void run() { showSortDialog(); } });
        sortBtn.setTextColor(ACCENT); cntRow.addView(sortBtn);
        body.addView(cntRow, marginTop(dp(6)));

        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);

        // Single status line; each message() call overwrites the previous text.
        tvMessage = label("", 13, OK, false); tvMessage.setPadding(dp(4), dp(6), dp(4), dp(6));
        body.addView(tvMessage);

        body.addView(smallBtn("关于与开源许可（解码器与参考仓库）", "查看本地播放器用到的解码器与开源仓库",
                new Runnable() { public void run() { showAbout(); } }));
        tvStatus = label("", 11, TEXT_SUB, false); tvStatus.setPadding(dp(4), dp(8), dp(4), dp(20));
        body.addView(tvStatus);

        scroll.addView(body, new android.widget.FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the scroll take whatever space the header and the bottom bar
        // leave.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // 底部迷你控制条：有歌时显示
        bottomBar = new LinearLayout(this); bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL); bottomBar.setBackgroundColor(CARD_HI);
        // Hidden until refreshAll finds a current track.
        bottomBar.setPadding(dp(10), dp(8), dp(10), dp(8)); bottomBar.setVisibility(View.GONE);
        bottomTitle = label("正在播放", 13, TEXT, true); bottomTitle.setSingleLine(true);
        bottomTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
        bottomBar.addView(bottomTitle, new LinearLayout.LayoutParams(0, dp(48), 1));
        bottomBar.addView(ctrlBtn("⏮", "上一首", new Runnable() { public void run() { hub.prev(); } }));
        bottomPlay = ctrlBtn("▶", "播放或暂停", new Runnable() { public void run() { hub.toggle(); } });
        bottomBar.addView(bottomPlay);
        bottomBar.addView(ctrlBtn("⏭", "下一首", new Runnable() { public void run() { hub.next(true); } }));
        root.addView(bottomBar, new LinearLayout.LayoutParams(-1, -2));

        A11y.avoidStatusBar(this, root);
        setContentView(root);
    }

    /* ===== 扫描 ===== */

    private void doScanAll() {
        // Only one scan at a time: a second request while scanning just shows a wait message.
        if (MusicLibrary.isScanning()) { message("正在扫描中，稍等一下…"); return; }
        message("正在扫描手机里所有音频文件…");
        MusicLibrary.scanAll(this, new MusicLibrary.Callback() {
            public void onProgress(final int f) { LocalMusicPlayerActivity.this.ui.post(new Runnable() { public void run() { message("已经找到 " + f + " 首，还在继续找…"); } }); }
            // Results are posted to the UI thread and labelled as a whole-device scan in the final
            // message.
            public void onDone(final List<MusicTrack> list) { LocalMusicPlayerActivity.this.ui.post(new Runnable() { public void run() { onScanDone(list, "全机扫描"); } }); }
        });
    }

    private void doScanLast() {
        final String folder = PlayerPrefs.folder(this);
        // A blank saved path, or one that is no longer a directory, falls back to the picker
        // instead of scanning.
        if (folder.length() == 0 || !new File(folder).isDirectory()) {
            message("还没选过文件夹，先点第 ② 项「选择指定文件夹」挑一个");
            showFolderPicker(); return;
        }
        message("正在打开上次的文件夹：" + folder);
        scanFolderInternal(folder);
    }

    private void scanFolderInternal(final String folder) {
        // Same single-scan guard as doScanAll. The picker's confirm button and doScanLast both
        // funnel through here.
        if (MusicLibrary.isScanning()) { message("正在扫描中，稍等一下…"); return; }
        MusicLibrary.scanFolder(this, folder, new MusicLibrary.Callback() {
            public void onProgress(final int f) { LocalMusicPlayerActivity.this.ui.post(new Runnable() { public void run() { message("这个文件夹里已经找到 " + f + " 首…"); } }); }
            public void onDone(final List<MusicTrack> list) {
                // Runs on the callback's thread before posting. The folder is saved even when the
                // list is null, in which case the count is stored as 0.
                PlayerPrefs.setFolder(LocalMusicPlayerActivity.this, folder); PlayerPrefs.setLastCount(LocalMusicPlayerActivity.this, list == null ? 0 : list.size());
                LocalMusicPlayerActivity.this.ui.post(new Runnable() { public void run() { onScanDone(list, folder); } });
            }
        });
    }

    private void onScanDone(List<MusicTrack> list, String src) {
        // A null result is treated as an empty scan so the hub and the list still get replaced.
        if (list == null) list = new ArrayList<>();
        // The library and the play queue are set to the same list, so a new scan always replaces
        // whatever queue was there before.
        hub.setAll(list); hub.setQueue(list);
        lastShownHash = -1;
        renderList();
        if (list.isEmpty()) message(src + " 没找到能播放的音频。可以点第 ② 项换个文件夹，或确认已给存储权限。");
        else message(src + " 找到 " + list.size() + " 首，点列表里的任意一首就能播放");
    }

    /**
     * 代码实现的文件夹选择器，从上次选过的文件夹开始。
     */
    private void showFolderPicker() {
        String last = PlayerPrefs.folder(this);
        // The start folder is chosen in order: last saved folder if it still exists, then external
        // storage, then the filesystem root.
        File start = (last.length() > 0 && new File(last).isDirectory()) ? new File(last) : null;
        if (start == null) {
            try { start = Environment.getExternalStorageDirectory(); } catch (Throwable ig) { start = null; }
        }
        if (start == null) start = new File("/");
        showFolderPage(start);
    }

    /**
     * Each folder row opens a new dialog for its target. Confirming any dialog scans the folder
     * that dialog was built for.
     */
    private void showFolderPage(final File cur) {
        List<File> dirs = new ArrayList<>();
        File[] ls = cur.listFiles();
        // listFiles returns null for unreadable folders, which leaves no subfolders; hidden
        // folders are skipped.
        if (ls != null) for (File f : ls) { if (f.isDirectory() && !f.isHidden()) dirs.add(f); }
        // Case-insensitive name order, so "music" and "Music" sort next to each other.
        Collections.sort(dirs, new Comparator<File>() { public int compare(File a, File b) { return a.getName().compareToIgnoreCase(b.getName()); } });

        LinearLayout pv = new LinearLayout(this); pv.setOrientation(LinearLayout.VERTICAL);
        pv.setPadding(dp(18), dp(10), dp(18), dp(6));
        TextView path = label("当前文件夹：" + cur.getAbsolutePath(), 14, TEXT, true);
        path.setPadding(0, 0, 0, dp(10)); pv.addView(path);
        TextView hint = label("点文件夹名进入下一级；点底部「就播这个文件夹」确认。", 12, TEXT_SUB, false);
        hint.setPadding(0, 0, 0, dp(8)); pv.addView(hint);

        // 当前文件夹下的音频统计
        int audioCount = 0;
        // Counted synchronously while the dialog is built; a failure during the walk leaves the
        // count at 0.
        try { audioCount = countAudio(cur, 0); } catch (Throwable ig) {}
        TextView cntv = label("这个文件夹（含子文件夹）约有 " + audioCount + " 首音频", 13, OK, false);
        cntv.setPadding(0, 0, 0, dp(10)); pv.addView(cntv);

        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        // 上一级
        if (cur.getParentFile() != null) {
            box.addView(folderRow("⬆ 返回上一级", cur.getParentFile().getAbsolutePath(), cur.getParentFile(), true));
        }
        for (final File f : dirs) {
            box.addView(folderRow("📁 " + f.getName(), f.getAbsolutePath(), f, false));
        }
        // The empty note appears only at the root with no subfolders; elsewhere the up row keeps
        // the box from being empty.
        if (dirs.isEmpty() && cur.getParentFile() == null) {
            box.addView(label("（没有可读的子文件夹）", 13, TEXT_SUB, false));
        }
        sv.addView(box);
        // Fixed 320dp height so a long folder list scrolls inside the dialog instead of pushing
        // the buttons off screen.
        pv.addView(sv, new LinearLayout.LayoutParams(-1, dp(320)));

        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle("选择指定文件夹")
                .setView(pv)
                .setPositiveButton("就播这个文件夹", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface d, int w) { scanFolderInternal(cur.getAbsolutePath()); }
                })
                .setNegativeButton("取消", null)
                .create();
        if (folderDlg != null) folderDlg.dismiss();
        folderDlg = dlg;
        dlg.show();
        // Styled after show() because AlertDialog creates its buttons only when shown; before that
        // getButton returns null.
        styleDialogButtons(dlg);
    }

    private View folderRow(String title, String path, final File target, boolean isUp) {
        TextView row = label(title, 15, TEXT, false);
        row.setPadding(dp(12), dp(14), dp(12), dp(14)); row.setMinimumHeight(dp(48));
        row.setBackground(roundBg(CARD_HI, dp(10)));
        // The isUp flag changes only the spoken suffix; clicking either kind of row just opens
        // that folder's page.
        row.setContentDescription(path + (isUp ? "，上一级文件夹" : "，进入这个文件夹"));
        row.setClickable(true); row.setFocusable(true);
        row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { showFolderPage(target); } catch (Throwable ig) {} } });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = dp(6);
        row.setLayoutParams(lp);
        return row;
    }

    private int countAudio(File dir, int depth) {
        // Depth starts at 0 for the chosen folder, so folders nested deeper than six levels below
        // it add nothing.
        if (dir == null || depth > 6) return 0;
        File[] ls = dir.listFiles(); if (ls == null) return 0;
        int n = 0;
        for (File f : ls) {
            if (f.isDirectory()) n += countAudio(f, depth + 1);
            else {
                // The file name is lower-cased before matching, so "Song.MP3" is tested as
                // "song.mp3". Each file counts once thanks to the break.
                String nm = f.getName().toLowerCase(Locale.CHINA);
                for (String e : MusicLibrary.AUDIO_EXT) { if (nm.endsWith("." + e)) { n++; break; } }
            }
        }
        return n;
    }

    /* ===== 播放器设置（模式 / 定时 / 音量倍速 / 音效 / 通知） ===== */

    private void showPlayerSettings() {
        // Every control in this dialog applies immediately through the hub or PlayerPrefs; the
        // "完成" button only closes it.
        LinearLayout pv = new LinearLayout(this); pv.setOrientation(LinearLayout.VERTICAL);
        pv.setPadding(dp(18), dp(10), dp(18), dp(8));
        pv.addView(setTitle("播放模式"));
        // The rows share one array captured by their click handlers, so a click can redraw all
        // mode rows, not just the one clicked.
        final TextView[] modeBtns = new TextView[PlayerPrefs.MODE_NAMES.length];
        for (int i = 0; i < modeBtns.length; i++) {
            final int idx = i;
            TextView mb = optionRow();
            mb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // The mode is set first, then the rows are redrawn from hub.mode(), so the check
                // mark follows what the hub actually holds.
                hub.setMode(idx); refreshModePanel(modeBtns);
                message("播放模式已设为：" + PlayerPrefs.MODE_NAMES[idx] + "。" + PlayerPrefs.MODE_DESC[idx]);
            } });
            modeBtns[i] = mb; pv.addView(mb);
        }
        refreshModePanel(modeBtns);

        pv.addView(setTitle("定时播放（最多 24 小时）"));
        final TextView sleepTv = label("到点自动停止播放。当前：" + hub.sleepTimer().remainingText() + "。也可以自己输入分钟数（1 ~ 1440）。", 13, TEXT_SUB, false);
        sleepTv.setPadding(0, 0, 0, dp(8)); pv.addView(sleepTv);
        LinearLayout pl = new LinearLayout(this); pl.setOrientation(LinearLayout.VERTICAL);
        for (int pi = 0; pi < SleepTimer.PRESETS.length; pi++) {
            // Copied into a final local per iteration so each preset row starts its own minute
            // value.
            final int min = SleepTimer.PRESETS[pi];
            TextView pb = optionRow(); pb.setText("○ " + SleepTimer.PRESET_NAMES[pi]);
            A11y.name(pb, SleepTimer.PRESET_NAMES[pi] + "后停止播放");
            pb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // The dialog's timer text is refreshed here, and refreshAll updates tvSleep on the
                // main card.
                hub.startSleep(min); sleepTv.setText("到点自动停止播放。当前：" + hub.sleepTimer().remainingText());
                refreshAll();
            } });
            pl.addView(pb);
        }
        pv.addView(pl);
        LinearLayout cu = hrow();
        final EditText cm = new EditText(this); cm.setHint("自定义分钟（1~1440）");
        cm.setContentDescription("自定义定时分钟数，最大 1440 分钟也就是 24 小时");
        cm.setInputType(InputType.TYPE_CLASS_NUMBER); cm.setTextColor(TEXT); cm.setHintTextColor(TEXT_SUB);
        cm.setBackground(roundBg(CARD_HI, dp(10))); cm.setPadding(dp(12), dp(10), dp(12), dp(10));
        cu.addView(cm, new LinearLayout.LayoutParams(0, -2, 1));
        cu.addView(smallBtn("设置", "按输入的分钟数设置定时", new Runnable() { public void run() {
            try {
                // Empty or non-numeric input throws and lands in the catch with a range hint. For
                // example, "90" sets 90 minutes and "2000" is capped to 1440.
                int v = Integer.parseInt(cm.getText().toString().trim());
                if (v > 1440) { message("定时最多 24 小时（1440 分钟），已经按 24 小时设置"); v = 1440; }
                hub.startSleep(v); refreshAll();
            } catch (Exception e) { message("请输入 1 到 1440 之间的分钟数"); }
        } }));
        pv.addView(cu, marginTop(dp(6)));
        pv.addView(smallBtn("取消定时", "取消定时播放", new Runnable() { public void run() { hub.cancelSleep(); refreshAll(); } }));

        pv.addView(setTitle("音量与倍速"));
        final TextView volTv = label("音量 " + PlayerPrefs.volume(this) + "%", 13, TEXT_SUB, false);
        pv.addView(volTv);
        // Volume is a 0 to 100 percent value shared with PlayerPrefs.
        SeekBar vol = new SeekBar(this); vol.setMax(100); vol.setProgress(PlayerPrefs.volume(this));
        vol.setContentDescription("音量滑块");
        vol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The label always follows the thumb, but only user drags (u true) reach the hub, so
            // the initial setProgress does not re-send the volume.
            public void onProgressChanged(SeekBar s, int p, boolean u) { volTv.setText("音量 " + p + "%"); if (u) hub.setVolume(p); }
            public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {}
        });
        pv.addView(vol);
        final TextView spdTv = label("倍速 " + String.format(Locale.CHINA, "%.1f", PlayerPrefs.speedFloat(this)) + "x", 13, TEXT_SUB, false);
        pv.addView(spdTv);
        // Speed is stored as a percent from 50 to 200 and the bar runs 0 to 150, so the bar is
        // offset by 50: progress 100 gives 150, shown as 1.5x.
        SeekBar spd = new SeekBar(this); spd.setMax(150); spd.setProgress(PlayerPrefs.speed(this) - 50);
        spd.setContentDescription("播放倍速滑块，0.5 倍到 2.0 倍");
        spd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) {
                int v = p + 50; spdTv.setText("倍速 " + String.format(Locale.CHINA, "%.1f", v / 100f) + "x");
                if (u) hub.setSpeed(v);
            }
            public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {}
        });
        pv.addView(spd);

        pv.addView(setTitle("音效"));
        final TextView eqBtn = optionRow();
        eqBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The new state is the opposite of the stored flag. refreshEqBtn reads PlayerPrefs
            // again, so its label shows whatever hub.setEqualizer left there.
            boolean on = !PlayerPrefs.eqOn(LocalMusicPlayerActivity.this);
            hub.setEqualizer(on, PlayerPrefs.eqPreset(LocalMusicPlayerActivity.this));
            refreshEqBtn(eqBtn);
            message(on ? "音效已开启（系统均衡器 + 低音增强 + 大厅混响）"
                       : "音效已关闭");
        } });
        refreshEqBtn(eqBtn); pv.addView(eqBtn);
        pv.addView(label("音效档位：切换预设（流行 / 摇滚 / 古典…由系统提供）", 12, TEXT_SUB, false));
        LinearLayout row = hrow();
        // Five buttons map to preset indexes 0, 2, 4, 6 and 8 (button number minus one, times
        // two). The current on/off state is kept.
        for (int i = 0; i < 5; i++) {
            final int preset = i;
            row.addView(smallBtn("档 " + (i + 1), "音效预设第 " + (i + 1) + " 档", new Runnable() { public void run() {
                hub.setEqualizer(PlayerPrefs.eqOn(LocalMusicPlayerActivity.this), preset * 2);
                message("已切到音效预设第 " + (preset + 1) + " 档");
            } }));
        }
        pv.addView(row);

        pv.addView(setTitle("其它"));
        final TextView notifyBtn = optionRow();
        notifyBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The notification toggle is written straight to PlayerPrefs; the hub is not called
            // here.
            boolean on = !PlayerPrefs.notifyOn(LocalMusicPlayerActivity.this);
            PlayerPrefs.setNotifyOn(LocalMusicPlayerActivity.this, on);
            refreshNotifyBtn(notifyBtn);
            message(on ? "通知栏播放控制已开启" : "通知栏播放控制已关闭");
        } });
        refreshNotifyBtn(notifyBtn); pv.addView(notifyBtn);


        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(pv, new android.widget.FrameLayout.LayoutParams(-1, -2));
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle("播放器设置").setView(sv)
                .setPositiveButton("完成", null).create();
        dlg.show();
        styleDialogButtons(dlg);
    }

    private void refreshModePanel(TextView[] modeBtns) {
        // hub.mode() is used as an index into MODE_NAMES and MODE_DESC; exactly the matching row
        // gets the check mark and the OK color.
        int sel = hub.mode();
        for (int i = 0; i < modeBtns.length; i++) {
            boolean on = (i == sel);
            String txt = (on ? "✓ 已选  " : "○  ") + PlayerPrefs.MODE_NAMES[i] + " — " + PlayerPrefs.MODE_DESC[i];
            modeBtns[i].setText(txt);
            A11y.selected(modeBtns[i], PlayerPrefs.MODE_NAMES[i] + "，" + PlayerPrefs.MODE_DESC[i], on);
            modeBtns[i].setTextColor(on ? OK : TEXT);
        }
    }
    private void refreshEqBtn(TextView b) {
        // The label is rebuilt from prefs each time instead of being flipped locally, so it cannot
        // drift from the stored flag.
        boolean on = PlayerPrefs.eqOn(LocalMusicPlayerActivity.this);
        b.setText(on ? "✓ 音效：已开启（点这里关闭）" : "○ 音效：已关闭（点这里开启）");
        A11y.onOff(b, "音效", on);
        b.setTextColor(on ? OK : TEXT);
    }
    private void refreshNotifyBtn(TextView b) {
        boolean on = PlayerPrefs.notifyOn(LocalMusicPlayerActivity.this);
        b.setText(on ? "✓ 通知栏播放控制：已开启" : "○ 通知栏播放控制：已关闭");
        A11y.onOff(b, "通知栏播放控制", on);
        b.setTextColor(on ? OK : TEXT);
    }

    /* ===== 单曲文件操作 ===== */

    private void showTrackActions(final MusicTrack t) {
        if (t == null) return;
        // The item order defines the switch cases below. "取消" at index 7 has no case, so choosing
        // it just closes the list.
        String[] items = {"分享这首", "移动到…", "剪切到…", "复制到…", "重命名", "删除", "文件详情", "取消"};
        new AlertDialog.Builder(this).setTitle("曲目操作：" + t.title)
            .setItems(items, new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface d, int w) {
                    switch (w) {
                        case 0: message(MusicFileActions.share(LocalMusicPlayerActivity.this, t)); break;
                        case 1: case 2: case 3: {
                            // Indexes 1 to 3 share one flow: copy (3) keeps the source file, while
                            // move (1) and cut (2) both pass del = true.
                            final String verb = (w == 3) ? "复制到" : (w == 2 ? "剪切到" : "移动到");
                            final boolean del = (w != 3);
                            MusicFileActions.pickFolder(LocalMusicPlayerActivity.this, verb, new MusicFileActions.FolderCallback() {
                                public void onFolder(File dir) {
                                    message(MusicFileActions.move(t, dir, del));
                                    // Paths changed on disk, so the fingerprint is cleared and the
                                    // whole device is rescanned, not just the last folder.
                                    lastShownHash = -1; doScanAll();   // 文件路径变了，列表要刷新
                                }
                            });
                            break;
                        }
                        case 4: showRenameDialog(t); break;
                        case 5:
                            new AlertDialog.Builder(LocalMusicPlayerActivity.this).setTitle("确认删除")
                                .setMessage("真的要删除「" + t.title + "」吗？删掉就找不回来了。")
                                .setPositiveButton("删除", new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(android.content.DialogInterface d2, int w2) {
                                        message(MusicFileActions.delete(t));
                                        // Same forced rebuild and full rescan after deleting, so
                                        // the removed file's row disappears.
                                        lastShownHash = -1; doScanAll(); }
                                }).setNegativeButton("取消", null).show();
                            break;
                        case 6:
                            new AlertDialog.Builder(LocalMusicPlayerActivity.this).setTitle("文件详情")
                                .setMessage(MusicFileActions.details(t)).setPositiveButton("知道了", null).show();
                            break;
                    }
                }
            }).show();
    }

    private void showRenameDialog(final MusicTrack t) {
        // Prefilled with the current title so small edits are easy.
        final EditText in = new EditText(this); in.setText(t.title); in.setContentDescription("输入新的曲名");
        in.setTextColor(TEXT); in.setSingleLine(true); in.setPadding(dp(16), dp(12), dp(16), dp(12));
        new AlertDialog.Builder(this).setTitle("重命名（扩展名会自动保留）").setView(in)
            .setPositiveButton("改名", new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface d, int w) {
                    message(MusicFileActions.rename(t, in.getText().toString()));
                    // Rescans after renaming because each row is matched by the track's playable
                    // path, which has now changed.
                    lastShownHash = -1; doScanAll(); }
            }).setNegativeButton("取消", null).show();
    }

    /* ===== 排序 / 关于 / 列表渲染 ===== */

    private void showSortDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("曲目排序方式");
        final String[] names = MusicLibrary.SORT_NAMES;
        // Identity table from dialog position to sort mode; the bounds check below guards
        // positions outside it.
        final int[] modes = { 0, 1, 2, 3, 4, 5 };
        b.setItems(names, new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface d, int w) {
                if (w < 0 || w >= modes.length) return;
                // Sorts a new copy of the library, then installs it as both library and queue.
                List<MusicTrack> l = new ArrayList<>(hub.all());
                MusicLibrary.sort(l, modes[w]);
                hub.setAll(l); hub.setQueue(l); lastShownHash = -1; renderList();
                message("已按「" + MusicLibrary.SORT_NAMES[w] + "」排序");
            }
        });
        b.setNegativeButton("取消", null); b.show();
    }

    private void showAbout() {
        LinearLayout pv = new LinearLayout(this); pv.setOrientation(LinearLayout.VERTICAL);
        pv.setPadding(dp(20), dp(12), dp(20), dp(8));
        // The body text comes entirely from OpenSourceRefs; this dialog adds only the engine line
        // and a note.
        TextView body = label(OpenSourceRefs.fullText(), 14, TEXT, false); body.setLineSpacing(1.3f, 1.3f);
        pv.addView(body);
        // 当前生效的播放引擎说明
        TextView eng = label("\n当前播放引擎：" + hub.engineName(), 13, ACCENT, true);
        eng.setPadding(0, dp(12), 0, dp(4)); pv.addView(eng);
        pv.addView(label("所有入口、后台、认证与权限这几版的做法都保留了；本地播放器是纯新增功能，不影响原有任何页面。", 12, TEXT_SUB, false));
        android.widget.ScrollView sv = new android.widget.ScrollView(this); sv.addView(pv, new android.widget.FrameLayout.LayoutParams(-1, -2));
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle("关于与开源许可").setView(sv)
                .setPositiveButton("知道了", null).create();
        dlg.show();
        styleDialogButtons(dlg);
    }

    private void renderList() {
        // Called from the search watcher and refreshAll, which can fire before the list views
        // exist.
        if (listBox == null) return;
        String q = etSearch == null ? "" : etSearch.getText().toString();
        MusicTrack cur0 = hub.current(); String curKey = cur0 == null ? "" : cur0.playable();
        // Fingerprint of library size, query and current track key, built with int arithmetic that
        // may wrap. Reordering alone does not change it.
        int h = (hub.size() * 31 + (q == null ? 0 : q.hashCode())) * 31 + curKey.hashCode();
        if (h == lastShownHash) return;
        lastShownHash = h;
        List<MusicTrack> src = hub.all();
        // Filtering always starts from the full library, so clearing the query brings every track
        // back.
        shown = MusicLibrary.filter(src, q);
        listBox.removeAllViews();
        tvCount.setText("共 " + shown.size() + " 首" + (q.trim().length() > 0 ? "（已筛选）" : ""));
        tvCount.setContentDescription("曲目列表共 " + shown.size() + " 首");
        List<MusicTrack> view = shown;
        hub.index();
        MusicTrack cur = hub.current();
        // At most 150 rows are built. For example, 400 matches draw 150 rows plus a note saying
        // 250 more are hidden.
        int limit = Math.min(view.size(), 150);
        for (int i = 0; i < limit; i++) {
            final MusicTrack t = view.get(i);
            final int pos = i;
            // The current track is found by its playable key, not its position, so it stays
            // highlighted under any filter.
            boolean isCur = (cur != null) && t.playable().equals(cur.playable());
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(14), dp(11), dp(14), dp(11));
            row.setBackground(roundBg(isCur ? CARD_HI : CARD, dp(12)));
            row.setClickable(true); row.setFocusable(true);

            String head = (isCur ? "▶ " : "") + (i + 1) + ". " + t.title;
            TextView title = label(head, isCur ? 16 : 15, isCur ? OK : TEXT, isCur);
            // The spoken text gets the row's position and the count of the filtered list, not of
            // the whole library.
            title.setContentDescription(t.spoken(i, view.size()));
            row.addView(title);
            TextView sub = label(t.subtitle(), 12, TEXT_SUB, false);
            sub.setPadding(0, dp(3), 0, 0); row.addView(sub);
            A11y.name(row, t.spoken(i, view.size()) + "，长按打开文件操作菜单");


            row.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) {
                showTrackActions(t); return true; } });

            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // 找这首歌在完整列表里的真实位置再播，避免搜索后位置错位
                List<MusicTrack> all = hub.all();
                int real = -1;
                for (int k = 0; k < all.size(); k++) {
                    // Example: with a filter active, row 0 may be library entry 37; the lookup
                    // finds 37 and plays that entry.
                    if (all.get(k).playable().equals(t.playable())) { real = k; break; }
                }
                // If the key is not found, the row's filtered position is used as it is.
                if (real < 0) real = pos;
                if (real >= 0 && real < all.size()) {
                    hub.playAt(real, 0);
                    message("正在播放：" + t.title);
                }
            } });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = dp(6);
            listBox.addView(row, lp);
        }
        if (shown.size() > limit) {
            TextView more = label("还有 " + (shown.size() - limit) + " 首未列出，用上面的搜索框缩小范围", 12, WARN, false);
            more.setPadding(dp(6), dp(8), dp(6), dp(8)); listBox.addView(more);
        }
        if (shown.isEmpty()) {
            TextView empty = label("还没有曲目", 14, TEXT_SUB, false);
            empty.setPadding(dp(6), dp(16), dp(6), dp(16)); listBox.addView(empty);
        }
    }

    private void refreshAll() {
        // Rebuilds the card, the buttons, the bottom bar and the timer from hub state alone. It is
        // cheap enough to run on every state change because renderList skips unchanged lists.
        MusicTrack cur = hub.current();
        tvTitle.setText(cur == null ? "还没有播放的曲目" : cur.title);
        tvTitle.setContentDescription("当前曲目：" + (cur == null ? "还没有播放的曲目" : cur.title));
        tvArtist.setText(cur == null ? "从下面四项里选一个开始" : cur.subtitle());
        tvArtist.setContentDescription(cur == null ? "从下面四项里选一个开始" : cur.subtitle());
        boolean playing = hub.isPlaying();
        btnPlay.setText(playing ? "⏸ 暂停" : "▶ 播放");
        btnPlay.setTextColor(playing ? OK : ACCENT);
        A11y.name(btnPlay, playing ? "暂停播放" : "开始播放");
        // 底部迷你控制条：有歌就显示，按播放状态换按钮
        if (bottomBar != null) {
            // The bar is shown only while the hub has a current track; the play button text is
            // updated either way.
            bottomBar.setVisibility(cur == null ? View.GONE : View.VISIBLE);
            if (cur != null) {
                bottomTitle.setText((playing ? "▶ " : "⏸ ") + cur.title);
                A11y.name(bottomTitle, "当前曲目 " + cur.title);
            }
            bottomPlay.setText(playing ? "⏸" : "▶"); bottomPlay.setTextColor(playing ? OK : ACCENT);
            A11y.name(bottomPlay, playing ? "暂停播放" : "开始播放");
        }
        btnMode.setText("播放模式：" + PlayerPrefs.MODE_NAMES[hub.mode()] + "（点这里进设置）");
        A11y.name(btnMode, "播放模式：" + PlayerPrefs.MODE_NAMES[hub.mode()]);
        // A null timer is shown as "not set"; otherwise the timer supplies its own remaining-time
        // text.
        tvSleep.setText(hub.sleepTimer() == null ? "未设置定时" : hub.sleepTimer().remainingText());
        tvSleep.setContentDescription(hub.sleepTimer() == null ? "未设置定时" : hub.sleepTimer().remainingText());
        int dur = hub.duration(), pos = hub.position();
        tvTime.setText(MusicTrack.formatTime(pos) + " / " + MusicTrack.formatTime(dur));
        // Per-mille progress in long arithmetic: position 90000 of 180000 ms gives 500. The thumb
        // is left alone during a drag or when the duration is unknown.
        if (!userDragging && dur > 0) seek.setProgress((int) (pos * 1000L / dur));
        tvStatus.setText("曲库 " + hub.size() + " 首");
        renderList();
    }

    /**
     * Every Listener callback posts to the UI handler before touching views.
     */
    @Override public void onState() { ui.post(new Runnable() { public void run() { refreshAll(); } }); }
    @Override public void onMessage(final String m) { ui.post(new Runnable() { public void run() { message(m); } }); }
    @Override public void onProgress(final int p, final int d) {
        ui.post(new Runnable() { public void run() {
            // Ticks during a drag are dropped so the preview text from onProgressChanged stays on
            // screen.
            if (!userDragging) {
                tvTime.setText(MusicTrack.formatTime(p) + " / " + MusicTrack.formatTime(d));
                if (d > 0) seek.setProgress((int) (p * 1000L / d));
            }
        } });
    }
    @Override public void onSleepTick(final long rem) {
        ui.post(new Runnable() { public void run() {
            // The text is always read from hub.sleepTimer(), the same way refreshAll builds it.
            if (tvSleep != null) tvSleep.setText(hub.sleepTimer() == null ? "未设置定时" : hub.sleepTimer().remainingText());
        } });
    }

    private void message(String m) {
        // Messages that arrive before buildUi has created the label are dropped.
        if (tvMessage == null) return;
        tvMessage.setText(m);
        tvMessage.setContentDescription("状态：" + m);
    }

    /* ===== UI 积木 ===== */
    private int dp(int dp) { return (int) (dp * getResources().getDisplayMetrics().density); }
    private LinearLayout hrow() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    private TextView label(String t, int sp, int c, boolean bold) {
        TextView tv = new TextView(this); tv.setText(t); tv.setTextSize(sp); tv.setTextColor(c);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        // Every label is focusable and speaks its own text, so screen readers stop on plain text
        // too. Callers override the description where needed.
        tv.setFocusable(true); tv.setContentDescription(t); return tv;
    }
    private GradientDrawable roundBg(int color, int r) {
        GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(r);
        // The border is at least one pixel, so it stays visible on low-density screens where dp(1)
        // would truncate to 0.
        g.setStroke(Math.max(1, dp(1)), BORDER); return g;
    }
    private LinearLayout card(int bg, int r) { LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setBackground(roundBg(bg, r)); return c; }
    private LinearLayout.LayoutParams marginTop(int top) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = top; return lp; }
    private TextView section(String t) { TextView tv = label(t, 16, ACCENT, true); tv.setPadding(0, dp(18), 0, dp(8)); tv.setContentDescription(t); tv.setLayoutParams(marginTop(dp(4))); return tv; }
    private Button smallBtn(String text, String desc, final Runnable r) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(ACCENT);
        // The spoken name is the description when one is given, otherwise the visible text.
        A11y.name(b, desc == null ? text : desc);
        b.setBackground(roundBg(CARD, dp(10))); b.setMinimumHeight(dp(48));
        b.setPadding(dp(12), dp(8), dp(12), dp(8));
        // Any throwable from the action is swallowed, so a failing action leaves the screen open
        // but does nothing visible.
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { r.run(); } catch (Throwable ig) {} } });
        return b;
    }
    private Button ctrlBtn(String text, String desc, Runnable r) {
        Button b = smallBtn(text, desc, r); b.setTextSize(13);
        // Zero width with weight 1 makes the buttons in a control row share its width equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); lp.setMargins(dp(2), 0, dp(2), 0); b.setLayoutParams(lp);
        return b;
    }
    private View bigEntry(String title, String desc, String cls, final Runnable r) {
        LinearLayout c = card(CARD, dp(14)); c.setPadding(dp(16), dp(13), dp(16), dp(13));
        c.setClickable(true); c.setFocusable(true);
        TextView t = label(title, 16, TEXT, true); t.setTextColor(ACCENT); c.addView(t);
        TextView d = label(desc, 13, TEXT_SUB, false); d.setPadding(0, dp(5), 0, 0); c.addView(d);
        // The spoken name joins the short action name, the title and the description, so one focus
        // stop reads the whole card.
        A11y.name(c, cls + "。" + title + "。" + desc);
        c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { try { r.run(); } catch (Throwable ig) {} } });
        c.setLayoutParams(marginTop(dp(8)));
        return c;
    }

    private TextView setTitle(String t) { TextView tv = label(t, 15, ACCENT, true); tv.setPadding(0, dp(16), 0, dp(6)); return tv; }
    private TextView optionRow() {
        // Starts empty; the refresh methods or the caller fill in text, color and accessibility
        // state.
        TextView b = label("", 14, TEXT, false); b.setPadding(dp(12), dp(12), dp(12), dp(12));
        b.setMinimumHeight(dp(48)); b.setBackground(roundBg(CARD_HI, dp(10)));
        b.setClickable(true); b.setFocusable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = dp(5);
        b.setLayoutParams(lp); return b;
    }
    private void styleDialogButtons(AlertDialog dlg) {
        try {
            // Either button may be absent, for example the settings dialog has no negative button,
            // hence the null checks.
            Button pos = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            Button neg = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (pos != null) { pos.setTextColor(ACCENT); pos.setAllCaps(false); pos.setMinHeight(dp(48)); }
            if (neg != null) { neg.setTextColor(TEXT_SUB); neg.setAllCaps(false); neg.setMinHeight(dp(48)); }
        } catch (Throwable ig) {}
    }
}
