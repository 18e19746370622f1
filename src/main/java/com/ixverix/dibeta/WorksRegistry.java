package com.ixverix.dibeta;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "我的作品": the files the user made with the tools (path, label, mime, time), newest first.
 * Adding a path that is already there moves it to the top; deleting a file drops its entry.
 */
public final class WorksRegistry {

    public static final String PREFS = "ym_works";
    private static final String KEY = "items";

    private WorksRegistry() {}

    public static synchronized void add(Context ctx, String path, String label, String mime) {
        if (ctx == null || path == null) return;
        try {
            JSONArray old = load(ctx);
            JSONArray out = new JSONArray();
            out.put(new JSONObject().put("path", path).put("label", label == null ? "" : label)
                    .put("mime", mime == null ? "" : mime).put("time", System.currentTimeMillis()));
            for (int i = 0; i < old.length(); i++) {
                JSONObject o = old.optJSONObject(i);
                if (o != null && !path.equals(o.optString("path"))) out.put(o);
            }
            save(ctx, out);
        } catch (Exception ignored) {}
    }

    public static synchronized void remove(Context ctx, String path) {
        if (ctx == null || path == null) return;
        JSONArray old = load(ctx);
        JSONArray out = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject o = old.optJSONObject(i);
            if (o != null && !path.equals(o.optString("path"))) out.put(o);
        }
        save(ctx, out);
    }

    private static JSONArray load(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            return new JSONArray(sp.getString(KEY, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static void save(Context ctx, JSONArray arr) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply();
    }
}
