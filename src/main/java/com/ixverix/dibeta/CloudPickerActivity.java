package com.ixverix.dibeta;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The ringtone studio's cloud pickers (VoicePickerActivity, BgmPickerActivity): their page (back
 * bar, title, hint, status line and list), the preview player, and the small view builders they
 * share with the studio's look.
 */
abstract class CloudPickerActivity extends Activity {

    LinearLayout listBox;
    TextView tvStatus;
    MediaPlayer player;

    /** Builds the page; the rows go into {@link #listBox} through {@link #addRow}. */
    void buildPage(String title, String hint, String loading) {
        try { getWindow().setStatusBarColor(0xFF0B1020); } catch (Throwable t) {}
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0B1020);
        root.setPadding(dp(18), dp(18), dp(18), dp(28));
        scroll.addView(root);
        BackBar.add(this, root);

        TextView head = text(title, 22, 0xFFF2F6FF);
        head.setTypeface(head.getTypeface(), android.graphics.Typeface.BOLD);
        A11y.name(head, title);
        root.addView(head);
        root.addView(text(hint, 13, 0xFF9FB0E0));
        tvStatus = text(loading, 13, 0xFF9FB0E0);
        root.addView(tvStatus);
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(listBox);
        setContentView(scroll);
        A11y.avoidStatusBar(this, root);
    }

    void addRow(LinearLayout row) {
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2); rp.topMargin = dp(6);
        listBox.addView(row, rp);
    }

    void stopPlayer() {
        if (player != null) { try { player.stop(); } catch (Throwable ignored) {} try { player.release(); } catch (Throwable ignored) {} player = null; }
    }

    @Override protected void onDestroy() { super.onDestroy(); stopPlayer(); }

    // ===== UI 小工具（与彩铃页一致）=====
    void setStatus(String s) { tvStatus.setText(s); A11y.name(tvStatus, s); }
    TextView text(String s, int sp, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t; }
    LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); return l; }
    LinearLayout.LayoutParams lp(float w) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w); p.setMargins(dp(2), 0, dp(2), 0); return p; }
    TextView action(String label, int bgColor, Runnable onClick) {
        TextView btn = new TextView(this);
        btn.setText(label); btn.setTextSize(13); btn.setTextColor(0xFFFFFFFF);
        btn.setBackgroundColor(bgColor); btn.setPadding(dp(12), dp(12), dp(12), dp(12));
        btn.setClickable(true); btn.setFocusable(true);
        btn.setMinimumHeight(dp(44));
        btn.setOnClickListener(v -> { try { onClick.run(); } catch (Throwable t) {} });
        return btn;
    }
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    void toast(String s) { try { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); } catch (Throwable t) {} }
}
