/*
 * A process-wide singleton that turns phone shakes into push-to-talk voice clips for the intercom
 * room. attach reads the client id and nick and registers activity lifecycle callbacks once.
 * Lifecycle events and setEnabled then call applySensor, which registers the accelerometer on the
 * main thread only while the preference is on, an activity is started and the intercom service is
 * not running. onSensorChanged throttles samples, computes a shake speed and, once the chosen
 * threshold and cooldown are met, toggles between startTalk (MediaRecorder into a cache .3gp file)
 * and stopTalkAndSend (upload through IntercomApi.sendRoom, then delete). Failures are caught and
 * shown as banners.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.io.File;

/**
 * 「摇一摇说话」: 手机摇一摇 = 远程对讲室说话(开始录音 → 再摇一次 / 60 秒 → 发送)。
 *
 * 设计要点:
 *  · 受偏好开关控制, 默认不开启(不影响常规用户);
 *  · 摇一摇息屏时丢弃(防口袋暗录); 对讲服务运行中不监听;
 *  · 抽样间隔≥90ms、灵敏度三档可选; 再摇一次/60 秒自动发送;
 *  · 发送走 IntercomApi.sendRoom;
 *  · 极端容错: 任何分支都 catch, 不抛出。
 */
public final class ShakeToTalk implements SensorEventListener, Application.ActivityLifecycleCallbacks {

    /**
     * Eagerly created single instance; all listener, recorder and sampling state lives on it.
     */
    private static final ShakeToTalk INSTANCE = new ShakeToTalk();
    public static ShakeToTalk get() { return INSTANCE; }

    private ShakeToTalk() {}

    private static final String PREF = "ym_shake_talk_prefs";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_LEVEL = "level";
    private static final long SHAKE_COOLDOWN_MS = 1200L;   // 摇动去抖
    private static final long SAMPLE_MIN_MS = 90L;         // 加速度抽样间隔
    private static final long REC_MIN_MS = 1000L;          // 录音至少 1 秒, 再摇才停
    private static final long REC_MAX_MS = 60000L;         // 自动停并发送
    // 三轴加速度和的变化速度阈值(delta/dt*10000), 按灵敏度三档。
    private static final float[] LEVEL_THRESHOLD = new float[]{ 650f, 1000f, 1500f };
    // 三档标签, 下标即写入偏好的值(0=低/1=中/2=高)。
    public static final CharSequence[] LEVEL_LABELS = new CharSequence[]{
            "低力度 · 轻摇即触发（灵敏，可能误触）",
            "中力度 · 正常摇晃（推荐）",
            "高力度 · 需要明显用力摇（最不易误触）"
    };

    /**
     * Sensor events are delivered on this handler (registerListener passes it), and applySensor,
     * autoStop and send results are posted to it, so most state changes run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Context app;
    private SensorManager sensorMgr;
    private Sensor accel;
    private SharedPreferences sp;
    private boolean listening = false;
    private boolean attached = false;
    private volatile boolean foreground = false;          // 仅前台(应用内)生效, 退到后台解绑传感器
    /**
     * Number of activities started and not yet stopped; foreground is derived from it.
     */
    private int startedCount = 0;
    private String cid = "", nick = "";
    /**
     * lastSampleMs advances only for samples that pass the 90 ms gate. lastShakeMs advances only
     * when a shake actually toggles talking.
     */
    private long lastSampleMs = 0, lastShakeMs = 0;
    private float lastX = 0, lastY = 0, lastZ = 0;
    /**
     * When false, the next sample only seeds the baseline. It is reset on unregister so that a
     * reading from before a pause is never compared.
     */
    private boolean hasLast = false;

    private volatile boolean recording = false;           // 录音中: 再摇一次收尾
    private long recStartMs = 0;
    private MediaRecorder rec;
    private File recFile;
    private final Runnable autoStop = new Runnable() { public void run(){ stopTalkAndSend(); } };

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
    public static boolean isEnabled(Context c) { try { return prefs(c).getBoolean(KEY_ENABLED, false); } catch (Throwable t) { return false; } }
    public static void setEnabled(Context c, boolean on) {
        try { prefs(c).edit().putBoolean(KEY_ENABLED, on).commit(); } catch (Throwable t) {}
        try { ShakeToTalk.get().applySensor(c.getApplicationContext()); } catch (Throwable t) {}
    }
    /**
     * Stored values are clamped into 0..2 so they can index LEVEL_THRESHOLD and LEVEL_LABELS; the
     * default is 1, the middle level.
     */
    public static int level(Context c) { try { int l = prefs(c).getInt(KEY_LEVEL, 1); return l < 0 ? 0 : (l > 2 ? 2 : l); } catch (Throwable t) { return 1; } }
    public static void setLevel(Context c, int lv) { try { prefs(c).edit().putInt(KEY_LEVEL, lv < 0 ? 0 : (lv > 2 ? 2 : lv)).commit(); } catch (Throwable t) {} }
    /** 摘要: 已开启·<当前档> / 已关闭。 */
    public static String statusText(Context c) {
        if (!isEnabled(c)) return "已关闭（默认）";
        // Splitting on " · " keeps the label's first part, so level 1 yields "已开启 · 中力度".
        return "已开启 · " + LEVEL_LABELS[level(c)].toString().split(" · ")[0];
    }

    /** 初始化: 读取开关并应用监听(幂等, 多次调用只注册一次 activity 回调)。 */
    public synchronized void attach(final Context ctx) {
        // A repeat call only re-evaluates the listener, so the lifecycle callbacks are never
        // registered twice.
        if (attached) { applySensor(ctx.getApplicationContext()); return; }
        try {
            app = ctx.getApplicationContext();
            sp = prefs(app);
            cid = new LocalMessageStore(app).getClientId();
            nick = new LocalMessageStore(app).displayNick();
            sensorMgr = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            if (sensorMgr != null) accel = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            ((Application) app).registerActivityLifecycleCallbacks(ShakeToTalk.this);
            attached = true;
            applySensor(app);
        } catch (Throwable t) { /* 容错: 不影响 IM */ }
    }

    /** 按 开关(启用) 与 前台 状态 决定是否注册加速度监听(省电: 后台/关闭即注销)。 */
    public void applySensor(final Context ctx) {
        // Posting runs the check and the register/unregister on the main thread, where listening
        // is read and written, so concurrent callers cannot double-register.
        main.post(new Runnable() { public void run() {
            boolean calling = false;
            try { calling = IntercomRoomService.isRunning(); } catch (Throwable t) {}
            try {
                boolean wantOn = isEnabled(ctx) && foreground && !calling && accel != null && sensorMgr != null;
                if (wantOn && !listening) {
                    sensorMgr.registerListener(ShakeToTalk.this, accel, SensorManager.SENSOR_DELAY_UI, main);
                    listening = true;
                } else if (!wantOn && listening) {
                    sensorMgr.unregisterListener(ShakeToTalk.this);
                    listening = false;
                    hasLast = false;
                }
            } catch (Throwable t) {}
        }});
    }

    @Override public void onSensorChanged(SensorEvent event) {
        try {
            if (event == null || event.values == null || event.values.length < 3) return;
            if (app == null || !isEnabled(app)) return;
            if (!screenInteractive()) return;             // 息屏(含口袋): 丢弃防暗录触发
            long now = System.currentTimeMillis();
            // Worked example: if the sum of the three axes changes by 9 over dt = 100 ms, speed =
            // 9 / 100 * 10000 = 900. That passes the low threshold of 650 but not the middle one
            // of 1000.
            if (now - lastSampleMs < SAMPLE_MIN_MS) return;
            float x = event.values[0], y = event.values[1], z = event.values[2];
            long dt = now - lastSampleMs; lastSampleMs = now;
            if (!hasLast) { lastX = x; lastY = y; lastZ = z; hasLast = true; return; }
            float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / (float) (dt == 0 ? 1 : dt) * 10000f;
            lastX = x; lastY = y; lastZ = z;
            if (speed < LEVEL_THRESHOLD[level(app)]) return;
            // Shakes within 1200 ms of the last trigger are ignored, so one vigorous shake
            // spanning several samples toggles only once.
            if (now - lastShakeMs < SHAKE_COOLDOWN_MS) return;
            // A shake during the first second of recording is dropped without touching
            // lastShakeMs, so a later shake can still stop the recording.
            if (recording && now - recStartMs < REC_MIN_MS) return;   // 录音不足 1 秒, 再摇不响应
            lastShakeMs = now;
            toggleTalk();
        } catch (Throwable t) { /* 容错 */ }
    }

    @Override public void onAccuracyChanged(Sensor s, int acc) {}

    private boolean screenInteractive() {
        try {
            PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager, or an error, counts as interactive, so shakes are not
            // dropped in that case.
            return pm == null || pm.isInteractive();
        } catch (Throwable t) { return true; }
    }

    // ===== 一摇切换: 第一摇开始录音, 再摇一次停并发送(或 60 秒自动收尾) =====
    private void toggleTalk() {
        if (recording) stopTalkAndSend(); else startTalk();
    }

    /** 麦克风权限是否已授予(没授予则提示进入远程对讲页授权)。 */
    private boolean hasRecordPermission() {
        if (app == null) return false;
        try { return app.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED; }
        catch (Throwable t) { return false; }
    }

    /** 开始录音(防闪退: 任何异常降级为提示, 绝不 crash)。 */
    private void startTalk() {
        if (recording) return;
        if (!hasRecordPermission()) {
            MessageHub.get().showAnyBanner("摇一摇 · 需要麦克风权限",
                    "点此进入远程对讲页，允许麦克风后即可在任意页面摇一摇说话",
                    new Runnable() { public void run() { openIntercom(); } });
            return;
        }
        try {
            File f = new File(app.getCacheDir(), "shake_talk_" + System.currentTimeMillis() + ".3gp");
            // rec is assigned before setup, so releaseRecorder in the catch frees a recorder that
            // failed during prepare or start.
            MediaRecorder mr = rec = new MediaRecorder();
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
            mr.setOutputFile(f.getAbsolutePath());
            mr.prepare();
            mr.start();
            // The recording state is set only after start succeeds, so a failed start leaves the
            // next shake trying startTalk again.
            rec = mr; recFile = f; recording = true; recStartMs = System.currentTimeMillis();
            // Leases the clip for ten minutes, presumably so the recycler keeps it until upload;
            // it is released explicitly after sending.
            try { TempRecycler.get().lease(f, 10 * 60 * 1000L); } catch (Throwable ig) {}
            try { MessageTone.talkStart(app); } catch (Throwable ig) {}
            vibrate();
            // Clearing before posting leaves at most one pending autoStop.
            main.removeCallbacks(autoStop);
            main.postDelayed(autoStop, REC_MAX_MS);
            MessageHub.get().showAnyBanner("摇一摇 · 正在说话",
                    "再摇一次即停止并发送（或 60 秒自动发送）；在频道里只有同房的人能听到",
                    new Runnable() { public void run() { openIntercom(); } });
        } catch (Throwable t) {
            releaseRecorder();
            MessageHub.get().showAnyBanner("摇一摇 · 无法开始录音",
                    "麦克风可能被占用：" + (t.getMessage() == null ? "请稍后再摇" : t.getMessage()), null);
        }
    }

    /** 停止录音并发往远程对讲室(防闪退: 任何异常都不抛出)。 */
    private void stopTalkAndSend() {
        if (!recording) return;
        // Clearing the flag first makes a second call, from a shake or from autoStop, return early
        // instead of sending twice.
        recording = false;
        main.removeCallbacks(autoStop);
        // stop throws for very short recordings. The error is swallowed so that release and the
        // file-length check below still run.
        try { if (rec != null) rec.stop(); } catch (Throwable t) { /* 过短抛错, 丢弃 */ }
        releaseRecorder();
        final File f = recFile; recFile = null;
        // A missing or zero-length file is treated as too short: the clip is released and nothing
        // is sent.
        if (f == null || !f.exists() || f.length() <= 0) {
            try { TempRecycler.get().release(f); } catch (Throwable ig) {}
            MessageHub.get().showAnyBanner("摇一摇 · 录音太短", "请说话后再摇一次停止发送", null);
            return;
        }
        vibrate();
        MessageHub.get().showAnyBanner("摇一摇 · 正在发送", "正在把这段语音发给所有在线用户…", null);
        String room = "";
        // An empty room is passed if the lookup fails.
        try { room = IntercomApi.currentRoom(); } catch (Throwable t) {}
        try {
            IntercomApi.sendRoom(f, cid, nick, room, new IntercomApi.Callback<Long>() {
                public void onResult(final boolean ok, final Long v, final String err) {
                    // The result is reposted to the main handler. Whether the send succeeds or
                    // fails, the clip is then released and deleted there.
                    main.post(new Runnable() { public void run() {
                        try {
                            if (ok) {
                                try { MessageTone.out(app); } catch (Throwable ig) {}
                                MessageHub.get().showAnyBanner("摇一摇 · 语音已发送",
                                        "在线用户都能收到，点此进入远程对讲",
                                        new Runnable() { public void run() { openIntercom(); } });
                            } else {
                                MessageHub.get().showAnyBanner("摇一摇 · 发送失败",
                                        err == null ? "网络异常，请稍后重试" : err, null);
                            }
                        } catch (Throwable ig) {}
                        try { TempRecycler.get().release(f); } catch (Throwable ig) {}
                        try { if (f.exists()) f.delete(); } catch (Throwable ig) {}
                    }});
                }
            });
        } catch (Throwable t) {
            // If sendRoom itself throws, no callback is expected, so the clip is cleaned up here.
            try { TempRecycler.get().release(f); } catch (Throwable ig) {}
            try { if (f.exists()) f.delete(); } catch (Throwable ig) {}
        }
    }

    private void releaseRecorder() {
        // Each step is guarded separately, so a failing reset still lets release run and rec is
        // always cleared.
        if (rec != null) { try { rec.reset(); } catch (Throwable t) {} try { rec.release(); } catch (Throwable t) {} rec = null; }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
     * context rather than from an Activity.
     */
    private void openIntercom() { try { if (app != null) { Intent iv = new Intent(app, IntercomActivity.class); iv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); app.startActivity(iv); } } catch (Throwable t) {} }

    private void vibrate() { // 震一下提示已触发
        try { Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            // VibrationEffect exists from API 26; older devices use the deprecated duration
            // overload.
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE));
            else v.vibrate(60);
        } catch (Throwable t) {}
    }

    /**
     * Resume sets foreground and stop clears it once no started activity remains; applySensor
     * then registers or unregisters the listener.
     */
    @Override public void onActivityResumed(Activity a) { foreground = true; try { applySensor(app); } catch (Throwable t) {} }
    /**
     * The zero guard keeps the counter from going negative if a stop arrives without a counted
     * start, for example for an activity started before attach registered the callbacks.
     */
    @Override public void onActivityStopped(Activity a) { if (startedCount > 0) startedCount--; foreground = startedCount > 0; try { applySensor(app); } catch (Throwable t) {} }
    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) { startedCount++; }
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}
    @Override public void onActivityDestroyed(Activity a) {}
}
