/*
 * Polls the remote intercom every few seconds on a background thread and keeps a persisted cursor
 * of the newest voice seen. When a page brings new clips while the intercom screen is not in front
 * and the scope allows it, it plays a tone, shows an in-app banner and a system notification, then
 * queues the clips for playback. As an activity lifecycle callback it tracks the resumed activity
 * and whether that is IntercomActivity. start must succeed once before polling begins. The cursor
 * is shared by the poll callback and advanceVoiceCursor under the instance lock.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 全局（跨页面）入站投递：始终轮询远程对讲的新语音，有人说话即自动播放，并弹消息中心横幅与系统通知。
 *
 * <p>对讲页在前台时只推进游标，不播放、不提醒。</p>
 */
public final class GlobalInbox implements Application.ActivityLifecycleCallbacks {

    /**
     * Single process-wide instance, so the cursor, flags and lifecycle registration exist exactly
     * once.
     */
    private static final GlobalInbox INSTANCE = new GlobalInbox();
    public static GlobalInbox get() { return INSTANCE; }

    /**
     * Interval between the end of one tick and the start of the next; the first tick waits 1.5 s
     * after start.
     */
    private static final long POLL_MS = 3000L;
    private static final String PREF = "ym_global_inbox_prefs";
    private static final String KEY_CURSOR = "voice_cursor";
    private static final int NOTIF_ID = 1920;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Context app;
    private String cid = "";
    /**
     * -1 means no baseline yet; any value of 0 or more is the last voice position already handled.
     */
    private long cursor = -1L;
    private boolean baselineDone = false;
    private boolean started = false;
    /**
     * Set while a request is in flight, so a scheduled tick skips instead of sending a second
     * overlapping request.
     */
    private volatile boolean polling = false;
    /** 对讲页是否在前台：前台时全局不播放、不提醒。 */
    private volatile boolean intercomForeground = false;
    /**
     * Weak so the singleton does not keep the last resumed activity alive after it is destroyed.
     */
    private volatile WeakReference<Activity> cur = new WeakReference<>(null);
    private SharedPreferences sp;

    private GlobalInbox() {}

    /** 幂等启动。 */
    public synchronized void start(Context c) {
        // started becomes true only after setup succeeds, so if anything throws earlier (for
        // example the Application cast), a later call retries the whole setup.
        if (started) return;
        try {
            app = c.getApplicationContext();
            sp = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            cid = new LocalMessageStore(app).getClientId();
            cursor = sp.getLong(KEY_CURSOR, -1L);
            // A stored cursor means history was already skipped once, so the next page is treated
            // as new voice rather than a baseline.
            baselineDone = cursor >= 0;
            ((Application) app).registerActivityLifecycleCallbacks(this);
            // 摇一摇按住讲话（失败不影响启动）
            try { ShakeToTalk.get().attach(app); } catch (Throwable ignore) {}
            started = true;
            // Exceptions are swallowed inside run because an uncaught one would cancel all later
            // runs of a scheduled executor.
            Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(new Runnable() {
                @Override public void run() { try { tickVoice(); } catch (Throwable ignore) {} }
            }, 1500L, POLL_MS, TimeUnit.MILLISECONDS);
        } catch (Throwable ignore) {}
    }

    /** 当前语音游标（尚未建立时为 0）。 */
    public long voiceCursor() { return cursor < 0 ? 0 : cursor; }
    /** 对讲页是否在前台。 */
    public boolean isIntercomForeground() { return intercomForeground; }
    /** 仅向前推进游标并持久化。 */
    public synchronized void advanceVoiceCursor(long c) {
        // Forward only: with cursor 50, a call with 40 is ignored, while 60 saves 60 and ends the
        // baseline phase.
        if (c > cursor) { cursor = c; baselineDone = true; saveCursor(); }
    }
    private void saveCursor() { try { sp.edit().putLong(KEY_CURSOR, cursor).apply(); } catch (Throwable ignore) {} }

    private void tickVoice() {
        if (polling || app == null) return;
        polling = true;
        // Before a baseline exists it asks from 0, and that first answer only sets the cursor.
        final long since = cursor < 0 ? 0 : cursor;
        try {
            IntercomApi.sinceRoom(since, cid, IntercomApi.currentRoom(), new IntercomApi.Callback<IntercomApi.Page>() {
                @Override public void onResult(boolean ok, IntercomApi.Page page, String err) {
                    polling = false;
                    if (!ok || page == null) return;
                    try {
                        synchronized (GlobalInbox.this) {
                            // max keeps a cursor already advanced elsewhere, e.g. cursor 120 and
                            // page.cursor 100 leaves 120.
                            cursor = Math.max(cursor >= 0 ? cursor : 0, page.cursor);
                            saveCursor();
                        }
                        // Runs after the cursor is saved, so the first page after a fresh install
                        // records the position but replays nothing.
                        if (!baselineDone) { baselineDone = true; return; }   // 基线：建立游标、不回放旧历史
                        if (page.items == null || page.items.isEmpty()) return;
                        if (intercomForeground) return;                       // 对讲页在前台时不播放
                        if (!IntercomScope.allowGlobal(app)) return;          // 作用域不允许全局时不播不弹
                        // Copied before posting, so the main thread works on its own list.
                        final List<IntercomApi.Clip> items = new ArrayList<>(page.items);
                        MAIN.post(new Runnable() { @Override public void run() { onNewVoice(items); } });
                    } catch (Throwable ignore) {}
                }
            });
        } catch (Throwable t) { polling = false; }
    }

    private void onNewVoice(List<IntercomApi.Clip> items) {
        // Runs on the main thread via MAIN.post.
        if (items == null || items.isEmpty() || app == null) return;   // 先判空
        String peer = "";
        int voiceCount = 0;
        // Counts only clips with data, and peer ends up as the last non-empty nick; e.g. three
        // clips with one empty gives a count of 2 and the multi-voice title.
        for (IntercomApi.Clip clip : items) {
            if (clip == null || clip.data == null || clip.data.length() == 0) continue;
            voiceCount++;
            if (clip.nick != null && clip.nick.length() > 0) peer = clip.nick;
        }
        if (voiceCount == 0) return;
        if (peer.length() == 0) peer = "在线用户";
        String title = voiceCount > 1 ? ("远程对讲 · " + voiceCount + " 条新语音") : (peer + " 发来一段语音");
        // 先提示音，再弹横幅和系统通知，最后自动播放
        try { MessageTone.in(app); } catch (Throwable ignore) {}
        final Context a = app;
        try {
            // Tapping the banner opens the intercom from whichever activity is still current at
            // tap time; nothing happens if it is gone.
            MessageHub.get().showAnyBanner(title, "正在播放，点此进入远程对讲", new Runnable() {
                @Override public void run() {
                    try {
                        Activity act = cur.get();
                        if (act != null) act.startActivity(new android.content.Intent(act, IntercomActivity.class));
                    } catch (Throwable ignore) {}
                }
            });
        } catch (Throwable ignore) {}
        // The full items list is queued for playback, including clips skipped in the count.
        try { notifySystem(title, peer + "：" + (voiceCount > 1 ? (voiceCount + " 条语音") : "一段语音")); } catch (Throwable ignore) {}
        // 将新语音交给播放器自动播放
        try { VoicePlayer.get().enqueue(a, items); } catch (Throwable ignore) {}
    }

    /** 系统通知，点击进入远程对讲。 */
    private void notifySystem(String title, String text) {
        if (app == null) return;
        // From API 33 posting needs the runtime permission; without it only the system
        // notification is dropped.
        if (android.os.Build.VERSION.SDK_INT >= 33 && app.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel("ym_msg_hub", "消息中心新动态", NotificationManager.IMPORTANCE_DEFAULT);
            // Sound and vibration are off here because MessageTone already played the alert.
            ch.setSound(null, null); ch.enableVibration(false);   // 声音震动由 MessageTone 负责
            nm.createNotificationChannel(ch);
        }
        android.content.Intent open = new android.content.Intent(app, IntercomActivity.class);
        // NEW_TASK is required because the activity is started from the application context.
        open.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | (android.os.Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pi = PendingIntent.getActivity(app, 1, open, piFlags);
        // A fixed id makes each new voice replace the previous notification instead of stacking.
        nm.notify(NOTIF_ID, new NotificationCompat.Builder(app, "ym_msg_hub")
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(text)
                .setContentIntent(pi).setAutoCancel(true).setOnlyAlertOnce(true).setPriority(NotificationCompat.PRIORITY_DEFAULT).build());
    }

    @Override public void onActivityResumed(Activity a) {
        cur = new WeakReference<>(a);
        // Every resume overwrites the flag, so moving to any other screen turns global playback
        // back on.
        intercomForeground = (a instanceof IntercomActivity);
        try { MessageHub.get().attachAny(a); } catch (Throwable ignore) {}
    }
    @Override public void onActivityPaused(Activity a) {
        if (a instanceof IntercomActivity) intercomForeground = false;
        // Detaches only if the paused activity is still the current one.
        if (cur.get() == a) { try { MessageHub.get().detachAny(a); } catch (Throwable ignore) {} }
    }
    @Override public void onActivityCreated(Activity a, Bundle s) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}
    @Override public void onActivityDestroyed(Activity a) {}
}
