package com.ixverix.dibeta;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 远程对讲：按住说话、松开发送（可选「时光语音」延时投递）；页面在前台时轮询新语音并自动播放，
 * 同时推进全局收件游标，离开本页后不会重播已经听过的语音。
 * 另含接收范围与「摇一摇说话」设置，以及进入对讲频道的入口。
 */
public final class IntercomActivity extends CardPageActivity {
    private static final int REQ_MIC = 23101;
    private static final long POLL_MS = 2000L;
    private static final long PING_MS = 15000L;
    private static final long REC_MIN_MS = 600L;
    private static final long REC_MAX_MS = 60000L;
    /** 时光语音：立即 / 1 分钟 / 10 分钟 / 1 小时 / 1 天后送达。 */
    private static final long[] DELAY_MS = {0L, 60_000L, 600_000L, 3_600_000L, 86_400_000L};
    private static final String[] DELAY_NAMES = {"立即送达", "1 分钟后", "10 分钟后", "1 小时后", "明天此时"};
    private static final int MAX_ROWS = 30;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private String cid = "", nick = "";
    private long cursor = 0L;
    private boolean baselineDone = true;
    private boolean resumed = false;
    private volatile boolean polling = false;
    private int delayIdx = 0;

    private MediaRecorder rec;
    private File recFile;
    private long recStartMs = 0;
    private boolean recording = false;

    private TextView tvStatus, tvOnline, btnTalk, tvDelay, tvScope, tvShake, tvEmpty;
    private LinearLayout clipBox;
    private final List<IntercomApi.Clip> heard = new ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        try { LocalMessageStore s = new LocalMessageStore(this); cid = s.getClientId(); nick = s.displayNick(); } catch (Throwable ignored) { nick = "匿名用户"; }
        // Continue from the app-wide cursor so clips already heard elsewhere are not replayed. With
        // no cursor yet, the first answer only sets it.
        cursor = GlobalInbox.get().voiceCursor();
        baselineDone = cursor > 0;
        buildUi();
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        ui.removeCallbacks(pollTask); ui.post(pollTask);
        ui.removeCallbacks(pingTask); ui.post(pingTask);
        refreshSettings();
    }

    @Override protected void onPause() {
        resumed = false;
        ui.removeCallbacks(pollTask); ui.removeCallbacks(pingTask);
        // Leaving the page ends a recording in progress without sending it.
        if (recording) cancelRecording();
        super.onPause();
    }

    private final Runnable pollTask = new Runnable() { @Override public void run() {
        if (!resumed) return;
        poll();
        ui.postDelayed(this, POLL_MS);
    } };

    private final Runnable pingTask = new Runnable() { @Override public void run() {
        if (!resumed) return;
        IntercomApi.ping(cid, nick, (ok, page, err) -> { if (ok && page != null) showOnline(page.online); });
        ui.postDelayed(this, PING_MS);
    } };

    /** 拉取游标之后的新语音：自动播放别人的语音，并推进全局游标。 */
    private void poll() {
        if (polling) return;
        polling = true;
        IntercomApi.sinceRoom(cursor, cid, IntercomApi.currentRoom(), (ok, page, err) -> {
            polling = false;
            if (isFinishing()) return;
            if (!ok || page == null) { setStatus("连接对讲服务失败：" + err, WARN); return; }
            cursor = Math.max(cursor, page.cursor);
            GlobalInbox.get().advanceVoiceCursor(cursor);
            showOnline(page.online);
            if (!baselineDone) { baselineDone = true; setStatus("已连接，按住下方按钮说话", OK); return; }
            List<IntercomApi.Clip> fresh = new ArrayList<>();
            for (IntercomApi.Clip c : page.items) {
                // Own clips come back from the server too; they are listed but not played to the sender.
                if (c == null) continue;
                heard.add(0, c);
                if (!cid.equals(c.from) && c.data != null && c.data.length() > 0) fresh.add(c);
            }
            while (heard.size() > MAX_ROWS) heard.remove(heard.size() - 1);
            if (!page.items.isEmpty()) renderClips();
            if (!fresh.isEmpty()) {
                VoicePlayer.get().enqueue(this, fresh);
                setStatus("收到 " + fresh.size() + " 段新语音，正在播放", OK);
            } else if (tvStatus.getCurrentTextColor() == WARN) setStatus("已连接，按住下方按钮说话", OK);
        });
    }

    // ===== 按住说话 =====
    private boolean hasMic() { return checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED; }

    private void startRecording() {
        if (recording) return;
        if (!hasMic()) { requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQ_MIC); return; }
        try {
            File f = new File(getCacheDir(), "intercom_" + System.currentTimeMillis() + ".3gp");
            MediaRecorder mr = rec = new MediaRecorder();
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mr.setOutputFile(f.getAbsolutePath());
            mr.prepare(); mr.start();
            rec = mr; recFile = f; recording = true; recStartMs = System.currentTimeMillis();
            try { TempRecycler.get().lease(f, 10 * 60 * 1000L); } catch (Throwable ignored) {}
            try { MessageTone.talkStart(this); } catch (Throwable ignored) {}
            ui.removeCallbacks(autoStop); ui.postDelayed(autoStop, REC_MAX_MS);
            btnTalk.setText("松开 发送"); btnTalk.setBackground(roundBg(0xFF1E3A5F, dp(60)));
            setStatus("正在录音…（最长 60 秒）", ACCENT);
        } catch (Throwable t) {
            releaseRecorder();
            setStatus("无法开始录音：" + (t.getMessage() == null ? "麦克风可能被占用" : t.getMessage()), WARN);
        }
    }

    private final Runnable autoStop = this::stopAndSend;

    private void stopAndSend() {
        if (!recording) return;
        recording = false;
        ui.removeCallbacks(autoStop);
        resetTalkButton();
        long len = System.currentTimeMillis() - recStartMs;
        try { if (rec != null) rec.stop(); } catch (Throwable ignored) {}
        releaseRecorder();
        final File f = recFile; recFile = null;
        if (len < REC_MIN_MS || f == null || !f.exists() || f.length() <= 0) {
            drop(f);
            setStatus("录音太短，没有发送", WARN);
            return;
        }
        final long delay = DELAY_MS[delayIdx];
        setStatus(delay > 0 ? "正在投递时光语音（" + DELAY_NAMES[delayIdx] + "送达）…" : "正在发送…", ACCENT);
        IntercomApi.Callback<Long> cb = (ok, id, err) -> {
            drop(f);
            if (ok) { try { MessageTone.out(this); } catch (Throwable ignored) {} setStatus(delay > 0 ? "时光语音已投递，" + DELAY_NAMES[delayIdx] + "送达" : "已发送", OK); }
            else setStatus("发送失败：" + err, WARN);
        };
        if (delay > 0) IntercomApi.sendRoomDelay(f, cid, nick, IntercomApi.currentRoom(), delay, cb);
        else IntercomApi.sendRoom(f, cid, nick, IntercomApi.currentRoom(), cb);
    }

    private void cancelRecording() {
        recording = false;
        ui.removeCallbacks(autoStop);
        try { if (rec != null) rec.stop(); } catch (Throwable ignored) {}
        releaseRecorder();
        drop(recFile); recFile = null;
        resetTalkButton();
    }

    private void releaseRecorder() {
        if (rec != null) { try { rec.reset(); } catch (Throwable ignored) {} try { rec.release(); } catch (Throwable ignored) {} rec = null; }
    }

    private void drop(File f) {
        try { TempRecycler.get().release(f); } catch (Throwable ignored) {}
        try { if (f != null && f.exists()) f.delete(); } catch (Throwable ignored) {}
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req != REQ_MIC) return;
        boolean granted = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
        setStatus(granted ? "已允许麦克风，按住按钮说话；其他页面也能摇一摇说话了" : "没有麦克风权限，无法发送语音", granted ? OK : WARN);
        // The shake listener checks the permission only when it starts a recording.
        try { ShakeToTalk.get().applySensor(getApplicationContext()); } catch (Throwable ignored) {}
    }

    // ===== 界面 =====
    private void buildUi() {
        LinearLayout root = pageRoot();
        ScrollView scroll = new ScrollView(this);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);

        body.addView(head("远程对讲"));

        tvStatus = label("正在连接对讲服务…", 13, TEXT_SUB, false); tvStatus.setPadding(0, dp(10), 0, 0);
        body.addView(tvStatus);
        tvOnline = label("在线：—", 13, TEXT_SUB, false); tvOnline.setPadding(0, dp(4), 0, 0);
        body.addView(tvOnline);

        btnTalk = label("按住 说话", 20, TEXT, true);
        btnTalk.setGravity(Gravity.CENTER); btnTalk.setMinHeight(dp(120));
        btnTalk.setBackground(roundBg(CARD_HI, dp(60))); btnTalk.setClickable(true);
        A11y.name(btnTalk, "按住说话，松开发送");
        btnTalk.setOnTouchListener((v, e) -> {
            int a = e.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) { startRecording(); return true; }
            if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) { stopAndSend(); v.performClick(); return true; }
            return false;
        });
        body.addView(btnTalk, marginTop(dp(16)));

        tvDelay = optionRow();
        tvDelay.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("时光语音：送达时间")
                .setSingleChoiceItems(DELAY_NAMES, delayIdx, (d, w) -> { delayIdx = w; refreshSettings(); d.dismiss(); })
                .setNegativeButton("取消", null).show());
        body.addView(tvDelay, marginTop(dp(10)));

        body.addView(section("最近语音（点一下重播）"));
        tvEmpty = label("还没有收到语音", 13, TEXT_SUB, false);
        body.addView(tvEmpty);
        clipBox = new LinearLayout(this); clipBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(clipBox);

        body.addView(section("设置"));
        tvScope = optionRow();
        tvScope.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("在哪里接收别人的语音")
                .setSingleChoiceItems(IntercomScope.NAMES, IntercomScope.get(this), (d, w) -> {
                    IntercomScope.set(this, w); refreshSettings(); d.dismiss();
                    setStatus(IntercomScope.DESC[w], TEXT_SUB);
                }).setNegativeButton("取消", null).show());
        body.addView(tvScope, marginTop(dp(4)));
        tvShake = optionRow();
        tvShake.setOnClickListener(v -> showShakeDialog());
        body.addView(tvShake, marginTop(dp(6)));
        View rooms = bigEntry("对讲频道", "建一个私密频道或加入别人的频道，只有同频道的人能听到；息屏也能摇一摇说话", () ->
                startActivity(new Intent(this, IntercomRoomActivity.class)));
        body.addView(rooms, marginTop(dp(10)));

        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        A11y.avoidStatusBar(this, root);
        refreshSettings();
    }

    private void showShakeDialog() {
        final boolean on = ShakeToTalk.isEnabled(this);
        String[] items = new String[ShakeToTalk.LEVEL_LABELS.length + 1];
        items[0] = on ? "关闭摇一摇说话" : "开启摇一摇说话";
        for (int i = 0; i < ShakeToTalk.LEVEL_LABELS.length; i++) items[i + 1] = ShakeToTalk.LEVEL_LABELS[i].toString();
        new AlertDialog.Builder(this).setTitle("摇一摇说话（在软件任意页面）").setItems(items, (d, w) -> {
            if (w == 0) {
                ShakeToTalk.setEnabled(this, !on);
                if (!on && !hasMic()) requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            } else {
                ShakeToTalk.setLevel(this, w - 1);
            }
            refreshSettings();
        }).setNegativeButton("取消", null).show();
    }

    private void refreshSettings() {
        if (tvScope == null) return;
        tvDelay.setText("送达时间：" + DELAY_NAMES[delayIdx] + (delayIdx > 0 ? "（时光语音）" : "") + " · 点此更改");
        A11y.state(tvDelay, "送达时间", DELAY_NAMES[delayIdx]);
        tvScope.setText("接收范围：" + IntercomScope.NAMES[IntercomScope.get(this)]);
        A11y.state(tvScope, "接收范围", IntercomScope.statusText(this));
        tvShake.setText("摇一摇说话：" + ShakeToTalk.statusText(this));
        A11y.state(tvShake, "摇一摇说话", ShakeToTalk.statusText(this));
    }

    private void renderClips() {
        clipBox.removeAllViews();
        tvEmpty.setVisibility(heard.isEmpty() ? View.VISIBLE : View.GONE);
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
        for (final IntercomApi.Clip c : heard) {
            boolean mine = cid.equals(c.from);
            String who = mine ? "我" : (c.nick == null || c.nick.isEmpty() ? "在线用户" : c.nick);
            String line = who + " · " + (c.time > 0 ? fmt.format(new Date(c.time)) : "") + " · " + Math.max(1, c.size / 1024) + " KB";
            TextView row = optionRow(); row.setText("▶ " + line); row.setTextColor(mine ? TEXT_SUB : TEXT);
            A11y.name(row, "重播 " + line);
            row.setOnClickListener(v -> VoicePlayer.get().enqueue(this, Collections.singletonList(c)));
            clipBox.addView(row, marginTop(dp(4)));
        }
    }

    private void showOnline(List<IntercomApi.Online> online) {
        if (online == null || tvOnline == null) return;
        StringBuilder sb = new StringBuilder();
        for (IntercomApi.Online o : online) {
            if (sb.length() > 0) sb.append("、");
            sb.append(cid.equals(o.cid) ? "我" : (o.nick == null || o.nick.isEmpty() ? "在线用户" : o.nick));
        }
        tvOnline.setText("在线 " + online.size() + " 人" + (sb.length() > 0 ? "：" + sb : ""));
        tvOnline.setContentDescription(tvOnline.getText());
    }

    private void setStatus(String s, int color) { tvStatus.setText(s); tvStatus.setTextColor(color); tvStatus.setContentDescription(s); }
    private void resetTalkButton() { btnTalk.setText("按住 说话"); btnTalk.setBackground(roundBg(CARD_HI, dp(60))); }

    private View bigEntry(String title, String desc, final Runnable r) {
        LinearLayout c = card(CARD, dp(14));
        c.setPadding(dp(16), dp(13), dp(16), dp(13)); c.setClickable(true); c.setFocusable(true);
        TextView t = label(title, 16, ACCENT, true); c.addView(t);
        TextView d = label(desc, 13, TEXT_SUB, false); d.setPadding(0, dp(5), 0, 0); c.addView(d);
        A11y.name(c, title + "。" + desc);
        c.setOnClickListener(v -> { try { r.run(); } catch (Throwable ig) {} });
        return c;
    }
}
