/*
 * Keeps a per-day, per-channel upload counter in private SharedPreferences and checks each file
 * against a size cap, while staff and patron accounts skip both checks. Callers ask canUpload or
 * blockedReason before an upload and call consume only after it succeeds, so a failed upload costs
 * no count. Each read or increment first runs rollover, which zeroes the counters when the stored
 * date differs from today. The daily count and byte cap come from CloudShareApi on every call.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 上传额度的<b>本地粗计数</b>：按通道（云端 / 本地）按日计次，并校验单文件体积上限。
 * 管理员 / 开发者 / 赞助者不受限制。
 */
public final class UploadQuota {

    public static final String CHANNEL_CLOUD = "cloud";
    public static final String CHANNEL_LOCAL = "local";

    /** 默认值：未赞助每日上传次数与单文件上限。 */
    public static final int FREE_DAILY = 20;
    /**
     * 100 × 1024 × 1024 = 104857600 bytes.
     */
    public static final long FREE_MAX_BYTES = 100L * 1024L * 1024L;

    /** 未赞助每日上传次数（取自 CloudShareApi）。 */
    public static int freeDaily(Context context) {
        return CloudShareApi.freeDaily(context);
    }

    /** 未赞助单文件上限（字节，取自 CloudShareApi）。 */
    public static long freeMaxBytes(Context context) {
        return CloudShareApi.freeMaxBytes(context);
    }

    private static final String PREF = "ymdc_upload_quota_v1";
    private static final String K_DATE = "date";

    private UploadQuota() {
    }

    private static SharedPreferences sp(Context c) {
        // The application context is used, so every caller's context reaches the same preferences
        // file.
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static String today() {
        // Builds a date string in the device's default locale and time zone, so the count resets
        // at local midnight.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    /** 管理员/开发者/赞助：不计次数、不限大小（仅客户端语义）。 */
    public static boolean isStaff(Context c) {
        // Each source sits in its own try block, so a throw from one falls through to the next
        // check instead of failing the whole call.
        try {
            if (new CloudAccountStore(c).isStaff()) return true;
        } catch (Throwable ignored) {
        }
        try {
            if (new LocalMessageStore(c).isAdmin()) return true;
        } catch (Throwable ignored) {
        }
        try {
            if (CloudShareApi.limitsSayUnlimited(c)) return true;
        } catch (Throwable ignored) {
        }
        // 赞助者：免计次数/体积
        try {
            if (CloudShareApi.limitsSayPatron(c)) return true;
        } catch (Throwable ignored) {
        }
        try {
            if ("patron".equals(new CloudAccountStore(c).getRole())) return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /** 跨日重置。 */
    private static void rollover(SharedPreferences sp) {
        String d = sp.getString(K_DATE, "");
        String t = today();
        // On first run the stored date is the empty default, which never matches, so both counters
        // start at zero.
        if (!t.equals(d)) {
            sp.edit()
                    .putString(K_DATE, t)
                    .putInt("used_cloud", 0)
                    .putInt("used_local", 0)
                    .apply();
        }
    }

    public static int used(Context c, String channel) {
        SharedPreferences sp = sp(c);
        rollover(sp);
        return sp.getInt("used_" + channel, 0);
    }

    public static int remaining(Context c, String channel) {
        if (isStaff(c)) return -1; // -1 = 无限
        // Clamped so an over-used count reports 0, for example a limit of 20 with 23 used gives 0
        // rather than -3.
        return Math.max(0, freeDaily(c) - used(c, channel));
    }

    /**
     * @return 是否允许上传
     */
    public static boolean canUpload(Context c, String channel, long sizeBytes) {
        if (isStaff(c)) return true;
        // The comparison is strict, so a file exactly at the cap (104857600 bytes for a 100 MB
        // cap) is allowed.
        if (sizeBytes > freeMaxBytes(c)) return false;
        return used(c, channel) < freeDaily(c);
    }

    /**
     * 不可传原因：size / count / null(可传)
     */
    public static String blockedReason(Context c, String channel, long sizeBytes) {
        if (isStaff(c)) return null;
        if (sizeBytes > freeMaxBytes(c)) return "size";
        // Size is checked before count, so an oversized file reports "size" even when no uploads
        // remain today.
        if (used(c, channel) >= freeDaily(c)) return "count";
        return null;
    }

    /** 成功上传一次后 +1。 */
    public static void consume(Context c, String channel) {
        if (isStaff(c)) return;
        SharedPreferences sp = sp(c);
        // Rolling over before reading keeps yesterday's count from being incremented into today.
        rollover(sp);
        int u = sp.getInt("used_" + channel, 0) + 1;
        sp.edit().putInt("used_" + channel, u).apply();
    }

    /** 面板展示用一句话。 */
    public static String summary(Context c, String channel) {
        // 赞助者：面板优先展示为无限功能权益
        try {
            // This is checked before isStaff, because isStaff is also true for patrons and would
            // show the staff message instead.
            if (CloudShareApi.limitsSayPatron(c)
                    || "patron".equals(new CloudAccountStore(c).getRole())) {
                return "您已赞赏，已开通赞赏角色：文件传输不受次数与体积限制，可使用无限制上传功能。";
            }
        } catch (Throwable ignored) {
        }
        if (isStaff(c)) {
            return "当前为管理员 / 开发者账号，文件传输不受次数与体积限制。";
        }
        int max = freeDaily(c);
        // Integer division truncates, so a cap of 1.5 MB is shown as 1.
        long mb = freeMaxBytes(c) / (1024L * 1024L);
        int rem = remaining(c, channel);
        return "当前为普通账号：未赞助时每天可上传 " + max + " 次，单文件上限 " + mb
                + " MB（数据实时取自云端）。如需上传更大文件，可在侧滑抽屉「赞助中心」扫码随缘支付后，联系管理员或开发放行限制。"
                + "当前" + (CHANNEL_CLOUD.equals(channel) ? "云端" : "本地") + "通道今日剩余 " + rem + " 次。";
    }
}
