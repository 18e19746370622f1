package com.ixverix.dibeta;

import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;

/* 无障碍（TalkBack）工具：所有 Activity 一行调用
 * - name(view, "名称")：setContentDescription，自动剔除装饰图标/状态词
 * - checked/state/onOff：角色+状态分开播报，TalkBack 不读图标
 * - back(view)：统一读作"返回"
 * - avoidStatusBar：顶部区域不被状态栏遮挡
 */
public final class A11y {
    private A11y() {}

    public static void back(View v) {
        if (v == null) return;
        v.setContentDescription("返回");
    }

    public static void name(View v, String label) {
        if (v == null) return;
        v.setContentDescription(strip(label));
    }

    /* 剔除常见装饰图标/状态词，避免 TalkBack 读出"向右三角"等 */
    public static String strip(String s) {
        if (s == null) return "";
        return s.replaceAll("[▸▾✓○●▲▼←→⬆⬇⏮⏭⏹▶💡🎤📖💾🧹☁😀-🙏🌀✦✧★☆·•]", "")
                .replaceAll("[✓✔✗✘✂✚✜✛⏩⏪⏫⏬⏰⏳⌛⌨⌛➕➖➗♫♪♩♬🔔🔕🎵🎶🎧🎤🎬🎨🎯🚀⭐🌟🔥❤💚💙💜❗❓❕❣‼⁉™©®№°※‾‸]", "")
                .replaceAll("[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{2B00}-\\x{2BFF}\\x{FE0F}\\x{200D}]", "")
                .replaceAll("，按钮", "").replaceAll("按钮，", "")
                .replaceAll("，按钮$", "").replaceAll("按钮$", "").replaceAll("^按钮", "")
                .replaceAll("，开关", "").replaceAll("，复选框", "")
                .replaceAll("，?点击(可)?展开(详细教程)?", "")
                .replaceAll("，?点击(可)?收起", "")
                .replaceAll("，?点击切换", "")
                .replaceAll("[ \\t]{2,}", " ")
                .trim().replaceAll("^[,，、\\s]+", "").replaceAll("[,，、\\s]+$", "");
    }

    /* 通用状态描述：baseLabel + state，分开播报 */
    public static void state(View v, String baseLabel, String state) {
        if (v == null) return;
        String name = strip(baseLabel);
        if (Build.VERSION.SDK_INT >= 30) {
            v.setContentDescription(name);
            try { View.class.getMethod("setStateDescription", CharSequence.class).invoke(v, state); return; }
            catch (Throwable ignore) {}
        }
        v.setContentDescription(name + "，" + state);
    }

    /* 可勾选：stateDescription（角色+勾选状态） */
    public static void checked(View v, String label, boolean on) {
        if (v == null) return;
        if (v instanceof CompoundButton) { try { ((CompoundButton) v).setChecked(on); } catch (Throwable ignore) {} }
        state(v, label, on ? "已勾选" : "未勾选");
    }

    /* 开关：stateDescription（开/关），不读图标 */
    public static void onOff(View v, String label, boolean on) { state(v, label, on ? "已开启" : "已关闭"); }

    /* 可展开区域：stateDescription（展开状态） */
    public static void expandable(View v, String label, boolean expanded) { state(v, label, expanded ? "已展开" : "已收起"); }

    /* 选中 tab：stateDescription（选中状态） */
    public static void selected(View v, String label, boolean selected) { state(v, label, selected ? "已选中" : "未选中"); }

    /* 状态栏不遮挡：设置状态栏颜色，并给顶部区域加上状态栏高度的内边距 */
    public static void avoidStatusBar(android.app.Activity a, View topRow) {
        if (a == null || topRow == null) return;
        try {
            a.getWindow().setStatusBarColor(0xFF0E1621);
            int h = statusBarHeight(a);
            if (h > 0) topRow.setPadding(topRow.getPaddingLeft(), topRow.getPaddingTop() + h,
                    topRow.getPaddingRight(), topRow.getPaddingBottom());
        } catch (Throwable ignore) {}
    }

    private static int statusBarHeight(android.app.Activity a) {
        try {
            int id = a.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) return a.getResources().getDimensionPixelSize(id);
        } catch (Throwable ignore) {}
        return 0;
    }

    private static int dp(android.app.Activity a, int v) { return (int)(v * a.getResources().getDisplayMetrics().density + 0.5f); }

    /* 统一"页面顶部栏"：返回按钮（左侧） + 可无障碍的标题文本 */
    public static android.widget.LinearLayout topBar(final android.app.Activity a, String title) {
        android.widget.LinearLayout bar = new android.widget.LinearLayout(a);
        bar.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFF182635);
        bar.setPadding(dp(a,8), dp(a,8), dp(a,8), dp(a,8));

        android.widget.Button back = new android.widget.Button(a);
        back.setText("← 返回");
        back.setAllCaps(false); back.setTextSize(15); back.setTextColor(0xFFEAF1F8);
        back.setBackground(roundBg(0xFF2A3644, 8));
        back.setMinimumHeight(dp(a,44));
        back(back);
        back.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) { try { a.finish(); } catch (Throwable ignore) {} } });
        bar.addView(back, new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, dp(a,44)));

        android.widget.TextView tv = new android.widget.TextView(a);
        tv.setText(title);
        tv.setTextSize(17); tv.setTextColor(0xFFEAF1F8); tv.setGravity(android.view.Gravity.CENTER);
        name(tv, title);
        bar.addView(tv, new android.widget.LinearLayout.LayoutParams(0, dp(a,44), 1));
        return bar;
    }

    private static android.graphics.drawable.GradientDrawable roundBg(int color, int radiusDp) {
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setColor(color); g.setCornerRadius(dpInt(radiusDp)); return g;
    }
    private static int dpInt(int v) { return v; }
}
