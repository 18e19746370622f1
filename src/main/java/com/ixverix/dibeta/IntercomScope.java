/*
 * Stores in private shared preferences whether incoming room voice clips are received only in the
 * talk window or on every page. Every read and write is normalised to one of the two levels.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 远程对讲接收范围开关：
 *   0 = 仅在对讲窗口接收并播放别人最新语音
 *   1 = 软件所有页面都能听到别人最新语音
 * 默认 0。
 */
public final class IntercomScope {
    private static final String PREF = "ym_intercom_scope_prefs";
    private static final String KEY = "receive_scope";

    public static final int WINDOW_ONLY = 0;
    public static final int ALL_PAGES = 1;

    private IntercomScope() {}

    private static SharedPreferences sp(Context c) {
        // The application context is used, so any Context may be passed.
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static int get(Context c) {
        // Any stored value other than 1, including a missing key, reads as WINDOW_ONLY.
        return sp(c).getInt(KEY, WINDOW_ONLY) == ALL_PAGES ? ALL_PAGES : WINDOW_ONLY;
    }

    public static void set(Context c, int level) {
        // Unknown levels are stored as WINDOW_ONLY.
        sp(c).edit().putInt(KEY, level == ALL_PAGES ? ALL_PAGES : WINDOW_ONLY).apply();
    }

    /** 作用域为所有页面时返回 true */
    public static boolean allowGlobal(Context c) {
        return get(c) == ALL_PAGES;
    }

    /**
     * Indexed by level 0 or 1, so NAMES and DESC must stay in the same order as the constants.
     */
    public static final String[] NAMES = {
            "仅在这个窗口接收（默认）",
            "在软件内所有页面接收"
    };

    public static final String[] DESC = {
            "只有打开「远程对讲」这个窗口时，才接收并播放别人新发来的语音。停在别的页面时不弹提示、不响铃、不自动播放，退回来也不会突然补播一堆旧语音。",
            "停在软件任意一个页面都能收到别人的语音：叮咚提示音、当前页面悬浮窗、系统通知，并自动播放；点一下悬浮窗就能进对讲页回话（20261122 的做法）。"
    };

    public static String statusText(Context c) {
        return allowGlobal(c) ? "所有页面接收" : "仅窗口接收";
    }
}
