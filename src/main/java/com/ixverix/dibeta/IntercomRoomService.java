/*
 * Runs a foreground service that turns device shakes into push-to-talk voice clips for the current
 * room and plays clips that others post there. onStartCommand starts everything: the foreground
 * notification, a partial wake lock, the accelerometer listener, a poll loop every 2 s and a
 * presence ping every 30 s. A STOP intent from the notification's action ends the service instead.
 * A shake switches between startTalk and stopTalkAndSend, which uploads the recorded file. doPoll
 * advances a shared cursor and hands new clips to enqueueAndPlay. Timers, sensor callbacks and
 * posted results all run on the main looper, and onDestroy undoes each step and clears the static
 * RUNNING flag.
 */
package com.ixverix.dibeta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;

/**
 * 「对讲房」前台服务：
 *  1) 摇一摇 → 录一段自己的语音；再摇一下停止并发到当前房间。
 *  2) 后台轮询房间新消息 → 自动播放别人刚发来的语音。
 * 前台服务持有 NOTIFY_ID，通知里有「关闭对讲」操作，点通知进入对讲页；唤醒锁保证息屏仍能录/播。
 */
public class IntercomRoomService extends Service implements SensorEventListener {
    private static final int NOTIFY_ID = 20261201;
    private static final String CHANNEL = "ym_room_talk";
    /**
     * The next poll round is scheduled only after doPoll returns, so rounds never stack on the
     * handler. The polling flag also skips a round while the previous request is still unanswered.
     */
    private static final long POLL_MS = 2000L;
    private static final long PING_MS = 30000L;
    /**
     * Hard cap on one recording: startTalk posts autoStop this far ahead, so a clip is sent after
     * 60 s even without a second shake.
     */
    private static final long REC_MAX_MS = 60000L;
    /**
     * A shake within the first second of recording is ignored rather than ending the clip.
     */
    private static final long REC_MIN_MS = 1000L;

    /**
     * Middle entry of the thresholds array in onSensorChanged; index 1 is also the default
     * shakeLevel.
     */
    private static final float SHAKE_THRESHOLD = 1000f; // 加速度变化速率阈值（默认档）
    private static final long SHAKE_COOLDOWN_MS = 1200L;
    /**
     * Samples closer than 90 ms to the last accepted one are dropped, so dt in the speed formula
     * is always at least 90.
     */
    private static final long SAMPLE_MIN_MS = 90L;

    private Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wakeLock;

    private SensorManager sensorMgr;
    private Sensor accel;
    private boolean listening = false;

    private String cid = "";
    private String nick = "";

    /**
     * True only from a successful startTalk until stopTalkAndSend; rec and recFile hold the active
     * recorder and its output file during that span.
     */
    private volatile boolean recording = false;
    private MediaRecorder rec;
    private File recFile;
    private long recStartMs = 0;
    private long lastSampleMs = 0;
    private long lastShakeMs = 0;
    private float lastX = 0f, lastY = 0f, lastZ = 0f;
    /**
     * Set by the first accepted sample, which only seeds lastX/Y/Z, so speed is never computed
     * against the initial zeros.
     */
    private boolean hasLast = false;
    /**
     * Sensitivity index read once in onCreate; it stays 1 if ShakeToTalk.level throws and is
     * clamped to 0..2 at use.
     */
    private int shakeLevel = 1;

    private MediaPlayer player;
    /**
     * Single-playback gate: set before prepareAsync and cleared by the completion or error
     * listener.
     */
    private boolean playing = false;
    private final ArrayDeque<IntercomApi.Clip> pending = new ArrayDeque<>();
    private volatile boolean polling = false;
    /**
     * Watermark passed to sinceRoom; it only moves forward through Math.max, so an older page can
     * never rewind it.
     */
    private long cursor = 0L;
    /**
     * Reset on every start command so that the first successful poll only records the cursor and
     * does not replay clips already in the room.
     */
    private boolean baselineDone = false;

    /**
     * Static so other components can call isRunning() without binding. It is set in onStartCommand
     * and cleared first in onDestroy, so pending runnables and sensor callbacks return early.
     */
    private static volatile boolean RUNNING = false;

    public static boolean isRunning() { return RUNNING; }

    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        app = getApplicationContext();
        // If the store fails, the service still runs with an empty client id and the anonymous
        // nickname.
        try { LocalMessageStore s = new LocalMessageStore(app); cid = s.getClientId(); nick = s.displayNick(); } catch (Throwable ignored) { cid = ""; nick = "匿名用户"; }
        try { shakeLevel = ShakeToTalk.level(app); } catch (Throwable ignored) {}
        try { sensorMgr = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE); if (sensorMgr != null) accel = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); } catch (Throwable ignored) {}
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's close action delivers this intent. stopSelf leads to onDestroy, and
        // START_NOT_STICKY keeps the system from restarting the service for this command.
        if (intent != null && "STOP".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        startForeground(NOTIFY_ID, buildNotification("对讲已开启 · 摇一摇说话"));
        RUNNING = true;
        acquireWakeLock();
        registerSensor();
        // Removing before posting keeps repeated start commands from running a second poll or ping
        // loop. The first poll waits 400 ms; the first ping goes out at once.
        main.removeCallbacks(pollTask); main.postDelayed(pollTask, 400);
        main.removeCallbacks(pingTask); main.post(pingTask);
        try { ShakeToTalk.get().applySensor(app); } catch (Throwable ignored) {} // 同步摇一摇监听
        try { IntercomApi.setCurrentRoom(RoomPrefs.roomNo(app)); } catch (Throwable ignored) {} // 记下当前房间
        baselineDone = false;
        // START_STICKY lets the system restart the service with a null intent, which takes this
        // normal start path.
        return START_STICKY;
    }

    private Notification buildNotification(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The low-importance channel has sound and vibration off,
        // so the frequent status updates stay silent.
        if (Build.VERSION.SDK_INT >= 26 && nm != null) {
            NotificationChannel c = new NotificationChannel(CHANNEL, "对讲频道", NotificationManager.IMPORTANCE_LOW);
            c.setSound(null, null); c.enableVibration(false);
            nm.createNotificationChannel(c);
        }
        Intent open = new Intent(this, IntercomRoomActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 1 and 2 keep the open and close PendingIntents from overwriting each other
        // under FLAG_UPDATE_CURRENT.
        PendingIntent openPi = PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent close = new Intent(this, IntercomRoomService.class);
        close.setAction("STOP");
        PendingIntent closePi = PendingIntent.getService(this, 2, close,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        return b.setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("月明导出 · 对讲频道")
                .setContentText(text)
                .setContentIntent(openPi)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_pause, "关闭对讲", closePi)
                .build();
    }

    /**
     * Posts under NOTIFY_ID, so it replaces the foreground notification's text in place.
     */
    private void updateNotification(String text) {
        try { NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFY_ID, buildNotification(text)); } catch (Throwable ignored) {}
    }

    private void acquireWakeLock() {
        try { PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off, so recording, polling
            // and playback continue. It has no timeout and is released in onDestroy.
            if (pm != null && (wakeLock == null || !wakeLock.isHeld())) { wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ym:room_talk"); wakeLock.setReferenceCounted(false); wakeLock.acquire(); } } catch (Throwable ignored) {}
    }

    private void registerSensor() {
        // Passing the main handler delivers sensor events on the main thread, the same thread as
        // the runnables that change recording state. The listening flag prevents double
        // registration.
        try { if (sensorMgr != null && accel != null && !listening) { sensorMgr.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI, main); listening = true; } } catch (Throwable ignored) {}
    }

    @Override public void onSensorChanged(SensorEvent e) {
        try {
            if (!RUNNING || e == null || e.values == null || e.values.length < 3) return;
            if (!RoomPrefs.shakeEnabled(app) || !RoomPrefs.inRoom(app)) return;
            // 麦克风关闭或静音时不触发
            if (!RoomPrefs.micOn(app) || RoomPrefs.muted(app)) return;
            long now = System.currentTimeMillis();
            // dt is taken before lastSampleMs is overwritten, so it measures the gap to the
            // previous accepted sample.
            if (now - lastSampleMs < SAMPLE_MIN_MS) return; long dt = now - lastSampleMs; lastSampleMs = now;
            float x = e.values[0], y = e.values[1], z = e.values[2];
            if (!hasLast) { lastX = x; lastY = y; lastZ = z; hasLast = true; return; }
            if (dt == 0) dt = 1;
            // Measures how fast the summed acceleration changes. For example, a jump of 8 between
            // samples 100 ms apart gives 8 / 100 * 10000 = 800, which passes level 0 (650) but not
            // level 1 (1000).
            float speed = (Math.abs(x + y + z - lastX - lastY - lastZ) / dt) * 10000f;
            lastX = x; lastY = y; lastZ = z;
            float[] thresholds = {650f, SHAKE_THRESHOLD, 1500f};
            float threshold = thresholds[shakeLevel < 0 ? 0 : shakeLevel > 2 ? 2 : shakeLevel]; // 灵敏度档位 0-2
            if (speed < threshold) return;
            // After a toggle, further shakes are ignored for 1.2 s, so one physical shake cannot
            // start and then immediately stop.
            if (now - lastShakeMs < SHAKE_COOLDOWN_MS) return;
            // Only the stop direction has a minimum length. lastShakeMs is not updated here, so
            // the next strong shake after one second can still stop the recording.
            if (recording && (now - recStartMs) < REC_MIN_MS) return; // 录得太短不切换
            lastShakeMs = now;
            toggleTalk();
        } catch (Throwable ignored) {}
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}

    private void toggleTalk() {
        if (recording) stopTalkAndSend(); else startTalk();
    }

    private boolean hasRecordPermission() {
        // Any failure counts as not granted, so startTalk then does nothing.
        try { return app.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED; } catch (Throwable ignored) {}
        return false;
    }

    private void startTalk() {
        if (recording || !hasRecordPermission()) return;
        File file = null;
        MediaRecorder recorder = null;
        try {
            file = new File(app.getCacheDir(), "room_talk_" + System.currentTimeMillis() + ".3gp");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getAbsolutePath());
            // The fields are set only after start succeeds, so a failure leaves recording false
            // and the notification unchanged.
            recorder.prepare(); recorder.start();
            rec = recorder; recFile = file;
            recording = true; recStartMs = System.currentTimeMillis();
            // The file is leased to TempRecycler for ten minutes; stopTalkAndSend releases the
            // lease on every exit path.
            try { TempRecycler.get().lease(file, 10 * 60 * 1000L); } catch (Throwable ignored) {}
            try { MessageTone.talkStart(app); } catch (Throwable ignored) {}
            main.removeCallbacks(autoStop); main.postDelayed(autoStop, REC_MAX_MS);
            updateNotification("正在说话 · 再摇一下发送");
        } catch (Throwable t) {
            if (recorder != null && recorder != rec) { try { recorder.release(); } catch (Throwable ignored) {} try { if (file != null) file.delete(); } catch (Throwable ignored) {} }
            releaseRecorder();
        }
    }

    private void stopTalkAndSend() {
        if (!recording) return;
        // Cleared first, so an autoStop or shake arriving during the stop sees no active
        // recording.
        recording = false;
        main.removeCallbacks(autoStop);
        // stop can throw if nothing usable was captured; the file-size check below then decides
        // whether anything is sent.
        try { if (rec != null) rec.stop(); } catch (Throwable ignored) {}
        releaseRecorder();
        // Moving recFile into a final local lets the async callback delete exactly this clip,
        // while a new recording may already be using recFile.
        final File f = recFile; recFile = null;
        if (f == null || !f.exists() || f.length() <= 0) {
            try { TempRecycler.get().release(f); } catch (Throwable ignored) {}
            updateNotification("对讲已开启 · 摇一摇说话"); return;
        }
        // The room is read at send time, so a clip goes to whatever room is current when recording
        // stops.
        final String roomNo = RoomPrefs.roomNo(app);
        updateNotification("正在发送…");
        try {
            IntercomApi.sendRoom(f, cid, nick, roomNo, new IntercomApi.Callback<Long>() {
                @Override public void onResult(boolean ok, Long sid, String err) {
                    // Moves to the main looper before touching the notification and the file,
                    // whatever thread delivers the result.
                    main.post(new Runnable() { @Override public void run() {
                        updateNotification(ok ? "对讲已开启 · 摇一摇说话" : "发送失败 · 重试");
                        try { TempRecycler.get().release(f); } catch (Throwable ignored) {}
                        try { if (f.exists()) f.delete(); } catch (Throwable ignored) {}
                    } });
                }
            });
        } catch (Throwable t) {
            try { TempRecycler.get().release(f); } catch (Throwable ignored) {}
            try { if (f.exists()) f.delete(); } catch (Throwable ignored) {}
        }
    }

    private void releaseRecorder() {
        // reset comes before release, and rec is nulled so a second call is a no-op.
        if (rec != null) { try { rec.reset(); } catch (Throwable ignored) {} try { rec.release(); } catch (Throwable ignored) {} rec = null; }
    }

    private final Runnable autoStop = new Runnable() { @Override public void run() { stopTalkAndSend(); } };

    private final Runnable pollTask = new Runnable() { @Override public void run() {
        if (!RUNNING) return;
        doPoll();
        main.postDelayed(this, POLL_MS);
    } };

    /**
     * Reschedules itself every 30 s while RUNNING and reports the current mic and mute state for
     * the room.
     */
    private final Runnable pingTask = new Runnable() { @Override public void run() {
        if (!RUNNING) return;
        String roomNo = RoomPrefs.roomNo(app);
        if (roomNo.length() > 0) { try { RoomApi.ping(roomNo, cid, nick, RoomPrefs.micOn(app), RoomPrefs.muted(app), null); } catch (Throwable ignored) {} }
        main.postDelayed(this, PING_MS);
    } };

    /**
     * Asks for clips newer than cursor in the current room. The result callback updates cursor
     * and, after the baseline round, plays each clip.
     */
    private void doPoll() {
        if (polling) return;
        final String roomNo = RoomPrefs.roomNo(app);
        // Nothing is requested while muted or outside a room, and cursor stays where it was.
        if (roomNo.length() == 0 || RoomPrefs.muted(app)) return;
        polling = true;
        try {
            IntercomApi.sinceRoom(cursor, cid, roomNo, new IntercomApi.Callback<IntercomApi.Page>() {
                @Override public void onResult(boolean ok, IntercomApi.Page p, String err) {
                    // Cleared before any early return, so a failed or empty result never blocks
                    // later rounds.
                    polling = false;
                    if (!RUNNING) return;
                    if (!ok || p == null) return;
                    // For example, with cursor 40 and page cursor 55 the watermark becomes 55; a
                    // page reporting 30 would leave it at 40.
                    cursor = Math.max(cursor, p.cursor);
                    if (!baselineDone) { baselineDone = true; return; } // 首次只记水位，不回放历史
                    if (p.items == null || p.items.isEmpty()) return;
                    for (IntercomApi.Clip c : p.items) enqueueAndPlay(c);
                }
            });
        } catch (Throwable t) { polling = false; }
    }

    /**
     * Decodes the Base64 clip into a cache file named by the clip id and starts playback when
     * nothing else is playing; otherwise the clip waits in pending until the current one ends.
     */
    private void enqueueAndPlay(IntercomApi.Clip c) {
        try {
            // When a clip is already playing, the new one is queued, not yet written to disk.
            if (playing) { pending.add(c); return; } // 正在播就排队
            if (c == null || c.data == null || c.data.length() == 0) return;
            byte[] bytes = Base64.decode(c.data, Base64.DEFAULT);
            if (bytes.length <= 0) return;
            final File f = new File(app.getCacheDir(), "room_play_" + c.id + ".3gp");
            FileOutputStream o = new FileOutputStream(f); try { o.write(bytes); o.flush(); } finally { o.close(); }
            try { MessageTone.talkIn(app); } catch (Throwable ignored) {}
            player = new MediaPlayer();
            player.setDataSource(f.getAbsolutePath());
            // Playback starts only once asynchronous preparation finishes, keeping file I/O and
            // decoding setup off the main thread's critical path.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { @Override public void onPrepared(MediaPlayer mp) { try { mp.start(); } catch (Throwable ignored) {} } });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { @Override public void onCompletion(MediaPlayer mp) { clipEnded(mp, f); } });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() { @Override public boolean onError(MediaPlayer mp, int w, int ex) { clipEnded(mp, f); return true; } });
            // Set before prepareAsync, so later clips in the same page already see a playback in
            // progress.
            playing = true;
            player.prepareAsync();
            updateNotification("正在播放收到的语音…");
        } catch (Throwable t) { if (player != null) { try { player.release(); } catch (Throwable ignored) {} player = null; } playing = false; }
    }

    /** A clip finished or failed: its player and cache file go, and the next queued clip starts. */
    private void clipEnded(MediaPlayer mp, File f) {
        try { mp.release(); } catch (Throwable ignored) {} player = null; playing = false; try { f.delete(); } catch (Throwable ignored) {}
        updateNotification("对讲已开启 · 摇一摇说话"); playPending();
    }

    private void playPending() { IntercomApi.Clip c; while (!playing && (c = pending.poll()) != null) enqueueAndPlay(c); }

    @Override public void onDestroy() {
        // Cleared first, so any runnable or sensor event still in flight returns immediately.
        RUNNING = false;
        // A null token removes every pending poll, ping and autoStop callback at once.
        try { main.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
        // An active recording is stopped before the recorder is released; its file is not sent.
        if (recording) { try { if (rec != null) rec.stop(); } catch (Throwable ignored) {} }
        releaseRecorder();
        try { if (sensorMgr != null && listening) sensorMgr.unregisterListener(this); } catch (Throwable ignored) {}
        listening = false;
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Throwable ignored) {}
        if (player != null) { try { player.release(); } catch (Throwable ignored) {} player = null; }
        // 对讲服务停了 → 重新同步摇一摇监听
        try { ShakeToTalk.get().applySensor(app); } catch (Throwable ignored) {}
        // 清掉当前房间
        try { IntercomApi.setCurrentRoom(""); } catch (Throwable ignored) {}
        super.onDestroy();
    }
}
