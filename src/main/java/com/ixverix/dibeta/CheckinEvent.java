package com.ixverix.dibeta;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Daily feature-use log: {@code mark} records that a feature (convert, chat, video, ...) was used
 * today, with a running count per day and feature.
 */
public final class CheckinEvent {

    public static final String PREFS = "ym_checkin_events";

    private CheckinEvent() {}

    public static void mark(Context ctx, String featureKey) {
        if (ctx == null || featureKey == null) return;
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = day + "/" + featureKey;
        sp.edit().putInt(key, sp.getInt(key, 0) + 1).putString("last_day", day).apply();
    }
}
