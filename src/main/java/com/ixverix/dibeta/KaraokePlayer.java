/*
 * Shows a bottom preview bar for karaoke tracks and drives one MediaPlayer from it. The host must
 * call buildBar first, because it creates the views that play later writes to and starts the 500
 * ms ticker. play(track) then picks a URL, discards the old player and prepares a new one
 * asynchronously. The prepared and playing flags, set by the player's listeners, gate toggle,
 * seeking and the ticker. stop hides the bar, and release also ends the ticker; all of this runs
 * on the main thread.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * 卡拉OK 试听播放条：用系统 MediaPlayer 播放条目的试听直链。
 * 按钮带 contentDescription，播放状态变化时通过无障碍朗读提示。
 */
public final class KaraokePlayer {

    // 下载回调：宿主注入，让在线试听栏也能一键下载当前条目。
    public interface DownloadCb { void onDownload(KaraokeApi.Track t); }

    private final Activity act;
    /**
     * The only player. play replaces it, and releaseMp sets it back to null.
     */
    private MediaPlayer mp;
    /**
     * Bound to the main looper so the ticker may update views directly.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private LinearLayout bar;
    private TextView btnPlay, tvName, tvTime, tvSrc;
    private SeekBar seek;
    private DownloadCb downloadCb;

    /**
     * Set true only in the prepared callback. Until then toggle, seeking and the ticker leave the
     * player alone.
     */
    private boolean prepared = false;
    private boolean playing = false;
    /**
     * The track last accepted by play. stop does not clear it, so the download button still has a
     * target if play shows the bar again.
     */
    private KaraokeApi.Track current;

    public KaraokePlayer(Activity act) { this.act = act; }

    public void setDownloadCallback(DownloadCb cb) { this.downloadCb = cb; }

    /** 构建一个底部播放条（给宿主塞进 LinearLayout）。按钮≥48dp、高对比底。 */
    public LinearLayout buildBar() {
        bar = new LinearLayout(act);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackgroundColor(0xFF182635);  // 深底
        bar.setPadding(dp(12), dp(8), dp(12), dp(8));
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xFF182635);
        gd.setCornerRadius(dp(10));
        gd.setStroke(1, 0xFF2A3644);
        // This rounded drawable replaces the plain color set a few lines above.
        bar.setBackground(gd);
        // The bar starts hidden. play makes it visible and stop hides it again.
        bar.setVisibility(View.GONE);

        // 顶行：曲名 + 播放/停止 + 下载（全部 ≥48dp 触控区）
        LinearLayout top = new LinearLayout(act);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);

        tvName = new TextView(act);
        tvName.setText("未播放");
        tvName.setTextSize(14);
        tvName.setTextColor(0xFFEAF1F8);
        tvName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tvName.setSingleLine(true);
        tvName.setContentDescription("当前播放曲目：未播放");
        // Zero width with weight 1 gives the title the leftover width, which pushes the buttons to
        // the right edge.
        top.addView(tvName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        btnPlay = smallBtn("播放", "播放或暂停");
        btnPlay.setOnClickListener(v -> toggle());
        top.addView(btnPlay);

        TextView btnStop = smallBtn("停止", "停止播放");
        btnStop.setOnClickListener(v -> stop());
        top.addView(btnStop);

        TextView btnDl = smallBtn("下载", "下载当前伴奏");
        btnDl.setOnClickListener(v -> {
            // Reads current at click time, so it always downloads whatever play accepted last.
            if (current == null || downloadCb == null) {
                Toast.makeText(act, "当前没有可下载的曲目", Toast.LENGTH_SHORT).show();
                return;
            }
            downloadCb.onDownload(current);
        });
        top.addView(btnDl);
        bar.addView(top, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 中段：进度条
        seek = new SeekBar(act);
        seek.setMax(100);
        seek.setProgress(0);
        seek.setContentDescription("播放进度");
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // After the first tick the max equals the duration, so p is in milliseconds.
                // Before that the max is still 100, so a drag seeks to at most 100 ms.
                if (fromUser && mp != null && prepared) try {
                    mp.seekTo(p);
                } catch (Throwable ignore) {}
            }
            @Override
            public void onStartTrackingTouch(SeekBar s) {}
            @Override
            public void onStopTrackingTouch(SeekBar s) {}
        });
        bar.addView(seek, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 底行：来源 / 时间
        LinearLayout bot = new LinearLayout(act);
        bot.setOrientation(LinearLayout.HORIZONTAL);

        tvSrc = new TextView(act);
        tvSrc.setText("来源：—");
        tvSrc.setTextSize(11);
        tvSrc.setTextColor(0xFF9FB0E0);
        tvSrc.setContentDescription("来源：未知");
        bot.addView(tvSrc, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        tvTime = new TextView(act);
        tvTime.setText("00:00 / 00:00");
        tvTime.setTextSize(11);
        tvTime.setTextColor(0xFF9FB0E0);
        tvTime.setContentDescription("播放时间");
        bot.addView(tvTime);

        bar.addView(bot, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 定时器：刷新进度/时间
        ui.postDelayed(ticker, 500);

        return bar;
    }

    private TextView smallBtn(String t, String cd) {
        TextView b = new TextView(act);
        b.setText(t); b.setTextSize(20); b.setTextColor(0xFF7DD3FC);
        b.setGravity(Gravity.CENTER);
        // The 48 dp minimum keeps each touch target large. The 4 dp left margin below separates
        // neighbouring buttons.
        b.setMinWidth(dp(48)); b.setMinHeight(dp(48));
        b.setContentDescription(cd);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xFF2A3644); gd.setCornerRadius(dp(8));
        b.setBackground(gd);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(4), 0, 0, 0);
        b.setLayoutParams(lp);
        return b;
    }

    /** 播放一条伴奏的试听直链；无直链时提示。 */
    public void play(KaraokeApi.Track t) {
        if (t == null) return;
        // 选择可播放源：优先 previewUrl，其次 downloadUrl；都没有则提示
        String url = !t.previewUrl.isEmpty() ? t.previewUrl
                    : (!t.downloadUrl.isEmpty() ? t.downloadUrl : "");
        if (url.isEmpty()) {
            Toast.makeText(act, "该条目没有可试听的直链（官方入口请在原平台打开）",
                    Toast.LENGTH_LONG).show();
            return;
        }
        current = t;
        if (bar != null) bar.setVisibility(View.VISIBLE);
        tvName.setText(t.title.isEmpty() ? "伴奏试听" : t.title);
        tvName.setContentDescription("当前播放：" + (t.title.isEmpty() ? "伴奏试听" : t.title));
        // An empty source label falls back to the platform label.
        tvSrc.setText(t.sourceLabel.isEmpty() ? t.platformLabel : t.sourceLabel);
        tvSrc.setContentDescription(t.sourceLabel.isEmpty() ? t.platformLabel : t.sourceLabel);
        tvTime.setText("正在连接试听通道…");
        tvTime.setContentDescription("正在连接试听通道，首次连接已做加速，稍候即可播放");
        announce("正在连接试听通道，首次连接已加速");
        // The old player is released before the new one is built. The flags are reset so the UI
        // ignores the new player until it reports prepared.
        releaseMp();
        prepared = false; playing = false;
        // The button shows pause while connecting, even though nothing plays yet.
        btnPlay.setText("暂停");
        try {
            mp = new MediaPlayer();
            mp.setDataSource(url);
            mp.setOnPreparedListener(p -> {
                prepared = true; playing = true;
                // Starts playback inside the callback because prepareAsync only returns once
                // preparation has begun.
                p.start();
                btnPlay.setText("暂停");
                btnPlay.setContentDescription("暂停");
                announce("开始试听 " + t.title);
            });
            mp.setOnCompletionListener(p -> {
                playing = false;
                btnPlay.setText("播放");
                btnPlay.setContentDescription("播放");
                tvTime.setText("播放完毕");
            });
            // Returning true marks the error as handled, so the completion listener is not called.
            // prepared keeps its current value.
            mp.setOnErrorListener((p, what, extra) -> {
                tvTime.setText("该直链无法在线试听，可长按下载");
                Toast.makeText(act, "在线试听失败（可能需要来源校验），可尝试长按下载",
                        Toast.LENGTH_LONG).show();
                playing = false;
                return true;
            });
            // Callbacks arrive on the main looper, which created the player, so they may touch
            // views.
            mp.prepareAsync();
        } catch (Exception e) {
            tvTime.setText("试听失败：" + e.getMessage());
            Toast.makeText(act, "试听失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // 记录为最近播放
        try { KaraokeLibrary.touchRecent(act, KaraokeLibrary.fromTrack(t)); } catch (Throwable ignore) {}
    }

    public void toggle() {
        // Taps before preparation, or with no player, do nothing.
        if (mp == null || !prepared) return;
        try {
            if (playing) { mp.pause(); playing = false; btnPlay.setText("播放"); btnPlay.setContentDescription("播放"); }
            else { mp.start(); playing = true; btnPlay.setText("暂停"); btnPlay.setContentDescription("暂停"); }
        } catch (Throwable ignore) {}
    }

    /**
     * Leaves the ticker running and current set, so a later play restores the bar without calling
     * buildBar again.
     */
    public void stop() {
        releaseMp();
        prepared = false; playing = false;
        if (bar != null) bar.setVisibility(View.GONE);
        if (btnPlay != null) btnPlay.setText("播放");
    }

    /**
     * Meant for host teardown. Without removeCallbacks, the ticker would keep reposting and keep
     * this object alive.
     */
    public void release() {
        releaseMp();
        ui.removeCallbacks(ticker);
    }

    private void releaseMp() {
        if (mp != null) {
            // Each step is guarded separately, so a failed reset still lets release run.
            try { mp.reset(); } catch (Throwable ignore) {}
            try { mp.release(); } catch (Throwable ignore) {}
            mp = null;
        }
    }

    public KaraokeApi.Track current() { return current; }

    /**
     * Sets the seek bar max to the duration in ms, so progress and seekTo share one unit.
     */
    private final Runnable ticker = new Runnable() { @Override public void run() {
        try {
            if (mp != null && prepared && playing) {
                int dur = mp.getDuration();
                int pos = mp.getCurrentPosition();
                // Skips streams that report no positive duration, so the bar is not set to a max
                // of zero or less.
                if (dur > 0) {
                    seek.setMax(dur);
                    seek.setProgress(pos);
                    tvTime.setText(fmt(pos) + " / " + fmt(dur));
                    seek.setContentDescription("播放进度 " + fmt(pos) + " / " + fmt(dur));
                }
            }
        } catch (Throwable ignore) {}
        // Sits outside the try block, so an exception never stops the ticker from rescheduling.
        ui.postDelayed(this, 500);
    }};

    private static String fmt(int ms) {
        // Example: 125000 ms gives 125 s, shown as "02:05". Minutes are not capped, so 3725000 ms
        // shows "62:05".
        int s = Math.max(0, ms / 1000);
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    private void announce(String msg) {
        try {
            // Announces through the decor view so screen readers speak state changes that have no
            // focused view.
            View root = act.getWindow().getDecorView();
            root.announceForAccessibility(msg);
        } catch (Throwable ignore) {}
    }

    /**
     * Rounds half up. At density 2.75, 48 dp gives 132.5 + 0.5, which truncates to 133 px.
     */
    private int dp(int v) { return (int) (v * act.getResources().getDisplayMetrics().density + 0.5f); }
}
