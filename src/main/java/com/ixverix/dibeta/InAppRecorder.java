package com.ixverix.dibeta;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 软件内录制：不跳出本应用，直接用麦克风（录音）或相机 + 麦克风（录像）录一段素材。
 *
 * <p>录制界面实时显示计时、音量与文件大小；点「停止录制并导入」后把文件交给 {@link Cb#onDone}，
 * 点「取消」则丢弃。缺少权限时先向系统申请，页面须把 onRequestPermissionsResult 转给本类。</p>
 */
@SuppressWarnings("deprecation") // android.hardware.Camera：MediaRecorder.setCamera 只接受旧相机接口
public final class InAppRecorder {

    public interface Cb {
        void onDone(File out, boolean isVideo);
        void onError(String message);
    }

    private static final int REQ_PERM = 20511;

    /** 等待权限结果的那次 start。 */
    private static Activity pendingActivity;
    private static boolean pendingVideo;
    private static Cb pendingCb;

    private InAppRecorder() {}

    public static void start(Activity a, boolean video, Cb cb) {
        List<String> missing = new ArrayList<>();
        missing.add(Manifest.permission.RECORD_AUDIO);
        if (video) missing.add(Manifest.permission.CAMERA);
        for (int i = missing.size() - 1; i >= 0; i--) {
            if (a.checkSelfPermission(missing.get(i)) == PackageManager.PERMISSION_GRANTED) missing.remove(i);
        }
        if (!missing.isEmpty()) {
            pendingActivity = a; pendingVideo = video; pendingCb = cb;
            a.requestPermissions(missing.toArray(new String[0]), REQ_PERM);
            return;
        }
        new Session(a, video, cb).open();
    }

    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != REQ_PERM || pendingCb == null) return;
        Activity a = pendingActivity; boolean video = pendingVideo; Cb cb = pendingCb;
        pendingActivity = null; pendingCb = null;
        // An empty result means the request was interrupted, which counts as not granted.
        boolean ok = grantResults != null && grantResults.length > 0;
        if (ok) for (int g : grantResults) if (g != PackageManager.PERMISSION_GRANTED) ok = false;
        if (!ok) {
            cb.onError(video ? "未获得相机或麦克风权限" : "未获得麦克风权限");
            return;
        }
        if (a.isFinishing()) return;
        new Session(a, video, cb).open();
    }

    /** 一次录制：录制对话框 + MediaRecorder（录像时还有相机）。 */
    private static final class Session implements SurfaceHolder.Callback {
        final Activity a;
        final boolean video;
        final Cb cb;
        final File out;
        final Handler ui = new Handler(Looper.getMainLooper());
        MediaRecorder rec;
        Camera cam;
        AlertDialog dlg;
        TextView tvTime, tvSize;
        ProgressBar level;
        long startedAt;
        boolean finished;

        Session(Activity a, boolean video, Cb cb) {
            this.a = a; this.video = video; this.cb = cb;
            File dir = new File(a.getCacheDir(), "inapp_record");
            dir.mkdirs();
            out = new File(dir, "rec_" + System.currentTimeMillis() + (video ? ".mp4" : ".m4a"));
        }

        int dp(int v) { return (int) (v * a.getResources().getDisplayMetrics().density + 0.5f); }

        void open() {
            LinearLayout box = new LinearLayout(a);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(dp(20), dp(12), dp(20), dp(8));
            SurfaceView preview = null;
            if (video) {
                preview = new SurfaceView(a);
                preview.setContentDescription("相机取景画面");
                box.addView(preview, new LinearLayout.LayoutParams(-1, dp(260)));
            }
            tvTime = new TextView(a);
            tvTime.setTextSize(28);
            tvTime.setTypeface(Typeface.DEFAULT_BOLD);
            tvTime.setGravity(Gravity.CENTER);
            tvTime.setText("00:00");
            box.addView(tvTime);
            level = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
            level.setMax(32767);
            level.setContentDescription("实时音量");
            box.addView(level, new LinearLayout.LayoutParams(-1, dp(12)));
            tvSize = new TextView(a);
            tvSize.setGravity(Gravity.CENTER);
            tvSize.setText("文件大小：0 KB");
            box.addView(tvSize);

            dlg = new AlertDialog.Builder(a)
                    .setTitle(video ? "软件内录像" : "软件内录音")
                    .setView(box)
                    .setCancelable(false)
                    .setPositiveButton("停止录制并导入", (d, w) -> stop(true))
                    .setNegativeButton("取消", (d, w) -> stop(false))
                    .create();
            dlg.show();
            if (video) preview.getHolder().addCallback(this);
            else begin(null);
        }

        @Override public void surfaceCreated(SurfaceHolder h) { if (rec == null && !finished) begin(h); }
        @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) { }
        @Override public void surfaceDestroyed(SurfaceHolder h) { if (!finished) stop(false); }

        void begin(SurfaceHolder holder) {
            try {
                rec = new MediaRecorder();
                if (video) {
                    cam = Camera.open();
                    if (cam == null) throw new IllegalStateException("没有可用的相机");
                    cam.setDisplayOrientation(90);
                    cam.setPreviewDisplay(holder);
                    cam.startPreview();
                    cam.unlock();
                    rec.setCamera(cam);
                    rec.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                    rec.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                    rec.setProfile(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)
                            ? CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH)
                            : CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
                    rec.setOrientationHint(90);
                    rec.setPreviewDisplay(holder.getSurface());
                } else {
                    rec.setAudioSource(MediaRecorder.AudioSource.MIC);
                    rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    rec.setAudioEncodingBitRate(128000);
                    rec.setAudioSamplingRate(44100);
                }
                rec.setOutputFile(out.getAbsolutePath());
                rec.prepare();
                rec.start();
                startedAt = SystemClock.elapsedRealtime();
                ui.post(tick);
            } catch (Throwable t) {
                finished = true;
                release();
                out.delete();
                dismiss();
                cb.onError(t.getMessage() != null ? t.getMessage() : t.toString());
            }
        }

        final Runnable tick = new Runnable() {
            @Override public void run() {
                if (finished || rec == null) return;
                long sec = (SystemClock.elapsedRealtime() - startedAt) / 1000;
                String time = String.format(Locale.CHINA, "%02d:%02d", sec / 60, sec % 60);
                tvTime.setText(time);
                tvTime.setContentDescription("已录制 " + sec + " 秒");
                try { level.setProgress(rec.getMaxAmplitude()); } catch (Throwable ignored) { }
                tvSize.setText("文件大小：" + Math.max(0, out.length() / 1024) + " KB");
                ui.postDelayed(this, 200);
            }
        };

        void stop(boolean keep) {
            if (finished) return;
            finished = true;
            ui.removeCallbacks(tick);
            String err = null;
            if (rec != null) {
                // stop() throws when nothing usable was recorded (for example a tap right after
                // the start); the file is then unusable.
                try { rec.stop(); } catch (RuntimeException e) { err = "录制时间太短，没有录到内容"; }
            }
            release();
            dismiss();
            if (!keep) { out.delete(); return; }
            if (err == null && out.length() <= 0) err = "录制文件为空";
            if (err != null) { out.delete(); cb.onError(err); return; }
            cb.onDone(out, video);
        }

        void release() {
            if (rec != null) { try { rec.release(); } catch (Throwable ignored) { } rec = null; }
            if (cam != null) {
                try { cam.lock(); } catch (Throwable ignored) { }
                try { cam.stopPreview(); } catch (Throwable ignored) { }
                try { cam.release(); } catch (Throwable ignored) { }
                cam = null;
            }
        }

        void dismiss() {
            try { if (dlg != null && dlg.isShowing()) dlg.dismiss(); } catch (Throwable ignored) { }
        }
    }
}
