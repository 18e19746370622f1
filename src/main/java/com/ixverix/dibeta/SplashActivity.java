/*
 * Full-screen splash built in code: it installs the crash handler, stacks a background image and a
 * title in a FrameLayout, and fades both in. After a 120 ms timer or a tap anywhere, it starts
 * MainActivity and finishes itself; the skipped flag makes sure only the first of those two
 * triggers does this.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class SplashActivity extends Activity {

    /**
     * Shorter than the 260 ms fade, so the main screen is requested before the fade-in completes.
     */
    private static final long SPLASH_DURATION_MS = 120L;

    /**
     * Created on the main thread during construction, so posted callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set by the first skipToMain call, so the timer and a tap can't both launch MainActivity.
     */
    private boolean skipped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash-handler setup is wrapped so that any failure there can't stop the splash from
        // showing.
        try {
            CrashHandler ch = CrashHandler.getInstance(this);
            ch.install();
            CrashHandler.log("STARTUP", "SplashActivity-onCreate", "android9-crash-guard");
        } catch (Throwable t) {}

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        ImageView bg = new ImageView(this);
        try {
            bg.setImageResource(R.drawable.splash_clean);
        } catch (Throwable e) {
            // Solid colour used only when loading the image throws.
            bg.setBackgroundColor(0xFF0B1E3C);
        }
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bg.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The image is decorative, so screen readers skip it and reach only the title.
        bg.setContentDescription(null);
        bg.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(bg);

        TextView title = new TextView(this);
        title.setText("\u6708\u660e\u5bfc\u51fa");
        title.setTextSize(28);
        title.setTextColor(0xFFFFFFFF);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(10, 0, 2, 0x66000000);
        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        titleLp.gravity = Gravity.CENTER;
        // Centre gravity plus this top margin pushes the title below the middle; at density 2.0
        // that is 320 px.
        titleLp.topMargin = dp(160);
        root.addView(title, titleLp);

        root.setOnClickListener(v -> skipToMain());

        setContentView(root);

        AlphaAnimation fi = new AlphaAnimation(0.0f, 1.0f);
        fi.setDuration(260);
        root.startAnimation(fi);
        AlphaAnimation ti = new AlphaAnimation(0.0f, 1.0f);
        ti.setDuration(240);
        // Starting 20 ms late with a 240 ms duration, the title ends at 260 ms, together with the
        // root fade.
        ti.setStartOffset(20);
        title.startAnimation(ti);

        handler.postDelayed(this::skipToMain, SPLASH_DURATION_MS);
    }

    private void skipToMain() {
        if (skipped) return;
        skipped = true;
        // Drops the pending timer after a tap, so the handler no longer holds this activity.
        handler.removeCallbacksAndMessages(null);
        try {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } catch (Exception e) {}
        // Runs even if startActivity threw, so the splash never stays on screen.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the delayed post if the activity is destroyed before the timer fires.
        handler.removeCallbacksAndMessages(null);
    }

    private int dp(int v) {
        // The cast truncates: 160 dp at density 2.75 gives 440 px, and fractions are dropped.
        return (int) (v * getResources().getDisplayMetrics().density);
    }
}
