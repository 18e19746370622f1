package com.ixverix.dibeta;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 赞赏名单：由「赞赏名单后台」（/sponsor-admin）编辑，App 进入赞赏页时拉取。
 * GET /api/sponsor/list?sharecode=… → {ok, sponsors:[{name,message}], thanks, updatedAt}。
 * 拉取成功的原文缓存在 prefs「ym_sponsor」，下次先显示缓存；从未拉到过时是空名单。
 */
public final class SponsorApi {

    private static final String BASE = "https://admin-backend.example";
    private static final String SHARE_CODE = "YOUR_SHARE_CODE";
    private static final String PREFS = "ym_sponsor";
    private static final String KEY_CACHE = "cache_json";

    private SponsorApi() {}

    public static final class Sponsor {
        public String name;
        public String message;
    }

    public static final class Result {
        /** 不为 null。 */
        public List<Sponsor> sponsors = new ArrayList<>();
        public String thanks;
        public String updatedAt;
        /** true 表示这次刚从云端拉到。 */
        public boolean fromCloud;
    }

    /** 同步、不联网：上次拉到的缓存，没有缓存时为空名单。 */
    public static Result cachedOrLocal(Context ctx) {
        String cached = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CACHE, null);
        if (cached != null) {
            try { return parse(new JSONObject(cached), false); } catch (Exception ignored) {}
        }
        return new Result();
    }

    /** 阻塞联网（后台线程调用）；失败返回 null。成功时写入缓存。 */
    public static Result fetch(Context ctx) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(BASE + "/api/sponsor/list?sharecode=" + SHARE_CODE).openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(8000); c.setReadTimeout(15000); c.setUseCaches(false);
            c.setRequestProperty("Accept", "application/json");
            int code = c.getResponseCode();
            if (code >= 400) return null;
            String txt = TtsApi.readAll(c.getInputStream());
            JSONObject j = new JSONObject(txt.isEmpty() ? "{}" : txt);
            if (!j.optBoolean("ok", false)) return null;
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_CACHE, j.toString()).apply();
            return parse(j, true);
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) try { c.disconnect(); } catch (Exception ignored) {}
        }
    }

    private static Result parse(JSONObject j, boolean fromCloud) {
        Result r = new Result();
        JSONArray arr = j.optJSONArray("sponsors");
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Sponsor s = new Sponsor();
            s.name = o.optString("name", "");
            s.message = o.optString("message", "");
            r.sponsors.add(s);
        }
        r.thanks = j.optString("thanks", "");
        r.updatedAt = j.optString("updatedAt", "");
        r.fromCloud = fromCloud;
        return r;
    }
}
