package com.ixverix.dibeta;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The "返回" bar that screens building their own page put at the top of their root column. */
public final class BackBar {

    private BackBar() {}

    /** Inserts a back bar as the first child of {@code root}; a tap finishes the activity. */
    public static void add(Activity a, LinearLayout root) {
        float d = a.getResources().getDisplayMetrics().density;
        TextView back = new TextView(a);
        back.setText("‹ 返回");
        back.setTextSize(16);
        back.setTextColor(0xFF1E63C8);
        back.setGravity(Gravity.CENTER_VERTICAL);
        back.setMinimumHeight((int) (48 * d));
        back.setPadding((int) (4 * d), 0, (int) (16 * d), 0);
        back.setContentDescription("返回");
        back.setOnClickListener(v -> a.finish());
        root.addView(back, 0, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
