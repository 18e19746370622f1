package com.ixverix.dibeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Page frame of the tool screens: a top bar (back button and title) above a scrolling content
 * column that the subclass fills through {@link #getContentContainer()}, plus the shared colours,
 * the parse settings ({@link #prefs}) and a main-thread {@link #handler}.
 */
public class BaseActivity extends Activity {

    /** The parse settings file; DownloadChannelActivity writes its choice here. */
    public static final String PREFS_NAME = "ym_parse";

    protected SharedPreferences prefs;
    protected final Handler handler = new Handler(Looper.getMainLooper());

    private TextView titleView;
    private LinearLayout contentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(pageBgColor());

        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(4), dp(4), dp(12), dp(4));
        bar.setBackgroundColor(barBgColor());

        TextView back = new TextView(this);
        back.setText("返回");
        back.setTextSize(16);
        back.setTextColor(whiteColor());
        back.setGravity(Gravity.CENTER);
        back.setMinimumHeight(dp(48));
        back.setMinimumWidth(dp(48));
        back.setPadding(dp(12), 0, dp(12), 0);
        back.setContentDescription("返回");
        back.setOnClickListener(v -> finish());
        bar.addView(back);

        titleView = new TextView(this);
        titleView.setTextSize(18);
        titleView.setTextColor(whiteColor());
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setSingleLine(true);
        titleView.setText(getTitle());
        bar.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        contentContainer = new LinearLayout(this);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(contentContainer, new ScrollView.LayoutParams(
                ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    public void setActionBarTitle(String title) {
        setTitle(title);
        if (titleView != null) titleView.setText(title);
    }

    public LinearLayout getContentContainer() {
        return contentContainer;
    }

    public int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    public void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    protected int pageBgColor() { return GlassPanel.isDark() ? 0xFF101826 : 0xFFF4F6FA; }
    protected int barBgColor() { return GlassPanel.isDark() ? 0xFF0B1220 : 0xFF3F51B5; }
    public int textPriColor() { return GlassPanel.isDark() ? 0xFFF1F5F9 : 0xFF1A1A1A; }
    public int textSecColor() { return GlassPanel.isDark() ? 0xFFCBD5E1 : 0xFF555B66; }
    public int textTerColor() { return GlassPanel.isDark() ? 0xFF94A3B8 : 0xFF7A808A; }
    public int hintColor() { return GlassPanel.isDark() ? 0xFF7C8799 : 0xFF9AA0A6; }
    public int cardBgColor() { return GlassPanel.isDark() ? 0xFF1E293B : 0xFFFFFFFF; }
    public int accentColor() { return 0xFF3F51B5; }
    public int varAccentColor() { return GlassPanel.isDark() ? 0xFF7DD3FC : 0xFF1E63C8; }
    public int whiteColor() { return Color.WHITE; }

    public void setViewBg(View v, Drawable d) {
        v.setBackground(d);
    }

    public Drawable makeRoundBg(int color, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(radiusDp));
        return g;
    }

    public void applyCardShadow(View v) {
        v.setElevation(dp(3));
    }

    public void showScrollableOptionsDialog(String title, String message, String[] items,
                                            DialogInterface.OnClickListener listener, String negText) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        if (message != null && !message.isEmpty()) {
            TextView m = new TextView(this);
            m.setText(message);
            m.setTextColor(textSecColor());
            m.setPadding(dp(20), dp(8), dp(20), dp(8));
            box.addView(m);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        box.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(360)));
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle(title).setView(box)
                .setNegativeButton(negText, null).create();
        list.setOnItemClickListener((p, v, pos, id) -> {
            dlg.dismiss();
            if (listener != null) listener.onClick(dlg, pos);
        });
        dlg.show();
    }
}
