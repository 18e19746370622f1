/*
 * Keeps the device's current channel membership and its local talk preferences in one private
 * SharedPreferences file, behind static getters and setters. Every read catches Throwable and
 * returns that key's default, and every write is a synchronous commit that gives up silently on
 * failure. enter and leave write the number, name and owner flag together, so the three stay
 * consistent.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 个人频道/对讲 的本地状态（SharedPreferences "ym_room_prefs" 持久化）。
 *
 *   - 当前所在频道号（room_no）：进房间时写入、退房间时清空；空串 = 不在频道。
 *   - 摇一摇（shake_enabled，默认开）。
 *   - 锁屏可通话（lockscreen_talk，默认开）。
 *   - 麦克 / 静音麦（mic_on / muted，默认开麦不静音）。
 *
 * 这里只存"本机偏好 + 当前频道号"。
 */
public final class RoomPrefs {
    private RoomPrefs() {}

    private static final String PREF = "ym_room_prefs";
    private static final String K_ROOM_NO       = "room_no";
    private static final String K_ROOM_NAME     = "room_name";
    private static final String K_IS_OWNER      = "is_owner";
    private static final String K_SHAKE         = "shake_enabled";
    private static final String K_LOCKSCREEN    = "lockscreen_talk";
    private static final String K_MIC_ON        = "mic_on";
    private static final String K_MUTED         = "muted";

    private static SharedPreferences sp(Context c) {
        // Going through the application context means any Context, including a short-lived
        // Activity, reaches the same file.
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    // ── 当前所在频道 ──
    /** 当前所在频道号，空串 = 不在频道。 */
    public static String roomNo(Context c) {
        // Falls back to "" on any failure, which inRoom then reads as not in a channel.
        try { return sp(c).getString(K_ROOM_NO, ""); } catch (Throwable t) { return ""; }
    }
    public static String roomName(Context c) {
        try { return sp(c).getString(K_ROOM_NAME, ""); } catch (Throwable t) { return ""; }
    }
    /** 是否已在某频道中（频道号非空）。 */
    public static boolean inRoom(Context c) {
        String no = roomNo(c);
        // Any non-empty stored number counts as in a channel; it is not checked against the
        // server.
        return no != null && no.length() > 0;
    }
    public static boolean isOwner(Context c) {
        try { return sp(c).getBoolean(K_IS_OWNER, false); } catch (Throwable t) { return false; }
    }
    /**
     * Writes all three keys in one commit and maps a null number or name to "". So enter(c, null,
     * name, true) leaves inRoom false.
     */
    public static void enter(Context c, String no, String name, boolean owner) {
        try { sp(c).edit()
                .putString(K_ROOM_NO, no == null ? "" : no)
                .putString(K_ROOM_NAME, name == null ? "" : name)
                .putBoolean(K_IS_OWNER, owner)
                .commit(); } catch (Throwable t) {}
    }
    public static void leave(Context c) {
        // Resets the same three keys that enter writes, in one commit; the shake, lock-screen and
        // audio preferences are left untouched.
        try { sp(c).edit()
                .putString(K_ROOM_NO, "")
                .putString(K_ROOM_NAME, "")
                .putBoolean(K_IS_OWNER, false)
                .commit(); } catch (Throwable t) {}
    }

    // ── 摇一摇（默认开）──
    public static boolean shakeEnabled(Context c) {
        try { return sp(c).getBoolean(K_SHAKE, true); } catch (Throwable t) { return true; }
    }
    public static void setShakeEnabled(Context c, boolean on) {
        try { sp(c).edit().putBoolean(K_SHAKE, on).commit(); } catch (Throwable t) {}
    }

    // ── 锁屏可通话（默认开）──
    public static boolean lockscreenTalk(Context c) {
        try { return sp(c).getBoolean(K_LOCKSCREEN, true); } catch (Throwable t) { return true; }
    }
    public static void setLockscreenTalk(Context c, boolean on) {
        try { sp(c).edit().putBoolean(K_LOCKSCREEN, on).commit(); } catch (Throwable t) {}
    }

    // ── 麦克 / 静音麦（默认开麦不静音）──
    public static boolean micOn(Context c) {
        try { return sp(c).getBoolean(K_MIC_ON, true); } catch (Throwable t) { return true; }
    }
    public static boolean muted(Context c) {
        try { return sp(c).getBoolean(K_MUTED, false); } catch (Throwable t) { return false; }
    }
    public static void setAudioState(Context c, boolean micOn, boolean muted) {
        // Both flags go in one commit, so both values from a call are stored together.
        try { sp(c).edit()
                .putBoolean(K_MIC_ON, micOn)
                .putBoolean(K_MUTED, muted)
                .commit(); } catch (Throwable t) {}
    }
}
