package com.ixverix.dibeta;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The dark card pages in the local player's look (EqualizerActivity, IntercomActivity,
 * IntercomRoomActivity): their colours, the page head (back button and title) and the small view
 * builders they are made of.
 */
abstract class CardPageActivity extends Activity {
    static final int BG = 0xFF0E1621;
    static final int CARD = 0xFF182635;
    static final int CARD_HI = 0xFF22384C;
    static final int TEXT = 0xFFEAF1F8;
    static final int TEXT_SUB = 0xFFA9BDD0;
    static final int ACCENT = 0xFF38BDF8;
    static final int OK = 0xFF34D399;
    static final int WARN = 0xFFFBBF24;
    static final int BORDER = 0x334F6B8A;

    /** The page's root column on the page background. */
    LinearLayout pageRoot() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG); root.setPadding(dp(16), dp(14), dp(16), dp(16));
        return root;
    }

    /** The head row: a back button that finishes the page, then the title. */
    LinearLayout head(String title) {
        LinearLayout head = hrow();
        Button back = smallBtn("← 返回", null, this::finish); A11y.back(back);
        head.addView(back);
        TextView t = label(title, 20, TEXT, true); t.setPadding(dp(12), 0, 0, 0);
        head.addView(t);
        return head;
    }

    int dp(int dp) { return (int) (dp * getResources().getDisplayMetrics().density); }
    LinearLayout hrow() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    TextView label(String t, int sp, int c, boolean bold) {
        TextView tv = new TextView(this); tv.setText(t); tv.setTextSize(sp); tv.setTextColor(c);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setFocusable(true); tv.setContentDescription(t); return tv;
    }
    GradientDrawable roundBg(int color, int r) {
        GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(r);
        g.setStroke(Math.max(1, dp(1)), BORDER); return g;
    }
    LinearLayout card(int bg, int r) { LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setBackground(roundBg(bg, r)); return c; }
    LinearLayout.LayoutParams marginTop(int top) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = top; return lp; }
    TextView section(String t) { TextView tv = label(t, 16, ACCENT, true); tv.setPadding(0, dp(18), 0, dp(8)); return tv; }
    Button smallBtn(String text, String desc, final Runnable r) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(ACCENT);
        A11y.name(b, desc == null ? text : desc);
        b.setBackground(roundBg(CARD, dp(10))); b.setMinimumHeight(dp(48));
        b.setPadding(dp(12), dp(8), dp(12), dp(8));
        b.setOnClickListener(v -> { try { r.run(); } catch (Throwable ig) {} });
        return b;
    }
    /** A tappable row on the lighter card colour; the caller sets its text and click. */
    TextView optionRow() {
        TextView b = label("", 14, TEXT, false); b.setPadding(dp(12), dp(12), dp(12), dp(12));
        b.setMinimumHeight(dp(48)); b.setBackground(roundBg(CARD_HI, dp(10)));
        b.setClickable(true); b.setFocusable(true);
        return b;
    }
}
