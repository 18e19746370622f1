/*
 * Keeps local music playback in the foreground with a media notification, and turns notification
 * button taps back into player commands. Playback lives in the shared MusicPlayerHub singleton.
 * onCreate initialises the hub and registers this service as a listener, and each state change
 * rebuilds the notification. Each button sends an Intent carrying one ACTION constant back to
 * onStartCommand, which forwards it to the hub. STOP shuts the hub down and ends the service;
 * every other action, or a null restart intent, goes on to startForegroundCompat.
 */
package com.ixverix.dibeta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * 后台播放前台服务：通知栏可上一首/播放暂停/下一首/停止。
 * 音频在 MusicPlayerHub 里，
 * 本服务只负责：持有前台 + 弹通知 + 响应通知动作。
 */
public final class MusicPlaybackService extends Service implements MusicPlayerHub.Listener {

    /**
     * One fixed id, so each startForeground call replaces the same notification instead of adding
     * another.
     */
    private static final int    NOTIF_ID = 1931;
    private static final String CHANNEL  = "ymdc_music_playback";

    public static final String ACTION_PREV   = "com.ixverix.ymdc.music.PREV";
    public static final String ACTION_TOGGLE = "com.ixverix.ymdc.music.TOGGLE";
    public static final String ACTION_NEXT   = "com.ixverix.ymdc.music.NEXT";
    public static final String ACTION_STOP   = "com.ixverix.ymdc.music.STOP";
    /**
     * Any action not matched in onStartCommand, this one included, only refreshes the
     * notification.
     */
    public static final String ACTION_SHOW   = "com.ixverix.ymdc.music.SHOW";   // 只刷通知

    @Override public void onCreate() {
        super.onCreate();
        try {
            // The system calls onCreate before any onStartCommand, so the hub is initialised and
            // this listener registered before the first command is forwarded.
            MusicPlayerHub.get().init(getApplicationContext());
            MusicPlayerHub.get().addListener(this);
            createChannel();
        } catch (Throwable t) { }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent, as delivered when the system restarts a sticky service, is handled as
            // SHOW.
            String act = intent == null ? ACTION_SHOW : intent.getAction();
            MusicPlayerHub hub = MusicPlayerHub.get();
            // STOP releases the hub, removes the notification and stops the service, returning
            // START_NOT_STICKY so it is not recreated. Other commands fall through to a refresh
            // and START_STICKY.
            if (ACTION_PREV.equals(act)) { hub.prev(); }
            else if (ACTION_TOGGLE.equals(act)) { hub.toggle(); }
            else if (ACTION_NEXT.equals(act)) { hub.next(true); }
            else if (ACTION_STOP.equals(act)) { hub.shutdown(); stopForegroundCompat(); stopSelf(); return START_NOT_STICKY; }
            // SHOW / 未知：更新通知
            startForegroundCompat();
        } catch (Throwable t) { }
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // Unregisters so the hub stops calling back into a destroyed service.
        try { MusicPlayerHub.get().removeListener(this); } catch (Throwable t) { }
        super.onDestroy();
    }

    // Listener 回调：状态变更时刷新通知
    @Override public void onState()                 { try { startForegroundCompat(); } catch (Throwable t) { } }
    /**
     * Progress ticks are ignored, so the notification is rebuilt only on state changes.
     */
    @Override public void onProgress(int p, int d)  { /* 通知上不刷进度，只在状态变更时更一次 */ }
    @Override public void onMessage(String msg)     { /* 忽略 */ }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            // An existing channel is left as it is, so settings the user changed on it are kept.
            if (nm.getNotificationChannel(CHANNEL) != null) return;
            NotificationChannel ch = new NotificationChannel(CHANNEL, "本地音乐播放",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("显示正在播放的曲目与控制按钮");
            // Low importance with no sound or vibration keeps each rebuild silent.
            ch.setSound(null, null);
            ch.setVibrationPattern(null);
            nm.createNotificationChannel(ch);
        } catch (Throwable t) { }
    }

    @SuppressWarnings("deprecation")
    private void startForegroundCompat() {
        try {
            // When the notification preference is off, this returns before startForeground, so
            // nothing is posted or updated.
            if (!PlayerPrefs.notifyOn(this)) return;
            Notification n = buildNotification();
            if (n == null) return;
            // From API 29 the media-playback foreground service type is passed as well.
            if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTIF_ID, n);
        } catch (Throwable t) { }
    }

    private void stopForegroundCompat() {
        try { stopForeground(true); } catch (Throwable ignore) { }
    }

    private Notification buildNotification() {
        MusicPlayerHub hub = MusicPlayerHub.get();
        MusicTrack cur = hub.current();
        // Without a current track, fixed placeholder text is shown.
        String title = cur == null ? "本地音乐播放器" : cur.title;
        String sub = cur == null ? "点击打开播放器" : cur.subtitle();

        Intent openIntent = new Intent(this, LocalMusicPlayerActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1 here and 2–5 for the four actions keep each PendingIntent distinct.
        // FLAG_IMMUTABLE states the mutability that newer Android versions require.
        PendingIntent openPi = PendingIntent.getActivity(this, 1, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = new Notification.Builder(this, CHANNEL);
        else b = new Notification.Builder(this);
        // The notification is marked ongoing only while playing. setOnlyAlertOnce keeps repeated
        // rebuilds from alerting again.
        b.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(sub)
                .setContentIntent(openPi)
                .setOngoing(hub.isPlaying())
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        // 动作按钮：上一首 / 播放暂停 / 下一首 / 停止
        b.addAction(icon(android.R.drawable.ic_media_previous), "上一首", action(ACTION_PREV, 2));
        // The middle button's icon and label follow the play state: pause while playing, play
        // otherwise.
        b.addAction(icon(hub.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play),
                hub.isPlaying() ? "暂停" : "播放", action(ACTION_TOGGLE, 3));
        b.addAction(icon(android.R.drawable.ic_media_next), "下一首", action(ACTION_NEXT, 4));
        b.addAction(icon(android.R.drawable.ic_menu_close_clear_cancel), "停止", action(ACTION_STOP, 5));

        try {
            Notification.MediaStyle ms = new Notification.MediaStyle();
            // The compact view shows action indices 0, 1 and 2 (previous, play/pause and next),
            // leaving stop to the expanded view.
            ms.setShowActionsInCompactView(0, 1, 2);
            b.setStyle(ms);
        } catch (Throwable ignore) { }
        // A failed build returns null, which startForegroundCompat treats as nothing to show.
        try { return b.build(); } catch (Throwable t) { return null; }
    }

    /**
     * Each button targets this service, so taps arrive in onStartCommand with the given action.
     */
    private PendingIntent action(String action, int req) {
        Intent i = new Intent(this, MusicPlaybackService.class);
        i.setAction(action);
        return PendingIntent.getService(this, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private int icon(int r) { return r; }
}
