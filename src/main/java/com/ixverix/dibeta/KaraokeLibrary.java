/*
 * Keeps three newest-first lists of Item records (favorites, recently played and mine) in one
 * private SharedPreferences file. Each list is stored as a JSON array string under its own key.
 * Every public operation reloads the list with load, changes it in memory and writes the whole
 * array back, so nothing is cached between calls. fromTrack converts API results into Items.
 * toggleFav, touchRecent, addMine and addMineQuiet stamp addedAt on new entries and trim their
 * list to 200, 30, 200 and 200 entries.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Karaoke 本地持久化（SharedPreferences + JSON）：
 *   favorites=收藏 / recent=最近播放 / mine=我的。
 */
public final class KaraokeLibrary {

    private static final String PREF = "karaoke_library_r40";
    private static final String K_FAV = "favorites", K_RECENT = "recent", K_MINE = "mine";

    private KaraokeLibrary() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** 资源项（跨列表通用，含可选下载字段）。 */
    public static final class Item {
        public String id = "", title = "", author = "", platform = "", platformLabel = "";
        public String cover = "", duration = "", pageUrl = "", previewUrl = "", downloadUrl = "";
        public String localPath = "", sourceLabel = "", bvid = "";
        public long addedAt = 0L;
    }

    /**
     * Serialises all fields under their own names; fromJson reads the same keys back.
     */
    private static JSONObject toJson(Item it) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", it.id); o.put("title", it.title); o.put("author", it.author);
            o.put("platform", it.platform); o.put("platformLabel", it.platformLabel);
            o.put("cover", it.cover); o.put("duration", it.duration);
            o.put("pageUrl", it.pageUrl); o.put("previewUrl", it.previewUrl);
            o.put("downloadUrl", it.downloadUrl); o.put("localPath", it.localPath);
            o.put("sourceLabel", it.sourceLabel); o.put("bvid", it.bvid); o.put("addedAt", it.addedAt);
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * Missing keys default to "" or 0, so records saved with fewer fields still load.
     */
    private static Item fromJson(JSONObject o) {
        Item it = new Item();
        it.id = o.optString("id", ""); it.title = o.optString("title", "");
        it.author = o.optString("author", ""); it.platform = o.optString("platform", "");
        it.platformLabel = o.optString("platformLabel", ""); it.cover = o.optString("cover", "");
        it.duration = o.optString("duration", ""); it.pageUrl = o.optString("pageUrl", "");
        it.previewUrl = o.optString("previewUrl", ""); it.downloadUrl = o.optString("downloadUrl", "");
        it.localPath = o.optString("localPath", ""); it.sourceLabel = o.optString("sourceLabel", "");
        it.bvid = o.optString("bvid", ""); it.addedAt = o.optLong("addedAt", 0L);
        return it;
    }

    /**
     * localPath is not carried over and stays empty. addedAt is stamped with the current time.
     */
    public static Item fromTrack(KaraokeApi.Track t) {
        Item it = new Item();
        it.id = t.id; it.title = t.title; it.author = t.author; it.platform = t.platform;
        it.platformLabel = t.platformLabel; it.cover = t.cover; it.duration = t.duration;
        it.pageUrl = t.pageUrl; it.previewUrl = t.previewUrl; it.downloadUrl = t.downloadUrl;
        it.sourceLabel = t.sourceLabel; it.bvid = t.bvid; it.addedAt = System.currentTimeMillis();
        return it;
    }

    private static List<Item> load(Context c, String key) {
        List<Item> out = new ArrayList<>();
        // An absent key reads as an empty array.
        String raw = sp(c).getString(key, "[]");
        // If the stored text is not a JSON array, the list comes back empty instead of throwing.
        try {
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) out.add(fromJson(o));
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static void save(Context c, String key, List<Item> list) {
        JSONArray a = new JSONArray();
        for (Item it : list) a.put(toJson(it));
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        sp(c).edit().putString(key, a.toString()).apply();
    }

    public static List<Item> favorites(Context c) { return load(c, K_FAV); }
    public static List<Item> recent(Context c) { return load(c, K_RECENT); }
    public static List<Item> mine(Context c) { return load(c, K_MINE); }

    public static boolean isFav(Context c, String id) {
        // Matches on id only; a null id matches nothing.
        for (Item it : load(c, K_FAV)) if (it.id.equals(id)) return true;
        return false;
    }

    /** 收藏切换，返回切换后状态。 */
    public static boolean toggleFav(Context c, Item it) {
        List<Item> list = load(c, K_FAV);
        for (int i = 0; i < list.size(); i++) {
            // An existing favorite is removed and false is returned. Only the first matching entry
            // is removed.
            if (list.get(i).id.equals(it.id)) { list.remove(i); save(c, K_FAV, list); return false; }
        }
        // The passed Item is changed in place: its addedAt becomes the current time.
        it.addedAt = System.currentTimeMillis();
        list.add(0, it);
        // New favorites go to the front, so trimming to 200 drops the oldest. subList is copied
        // because it is only a view of the old list.
        if (list.size() > 200) list = new ArrayList<>(list.subList(0, 200));
        save(c, K_FAV, list);
        return true;
    }

    public static void touchRecent(Context c, Item it) {
        List<Item> list = load(c, K_RECENT);
        // Removing an earlier copy before inserting at the front moves a replayed item to the top
        // instead of duplicating it. On the 31st distinct item, the oldest falls off.
        for (int i = 0; i < list.size(); i++) if (list.get(i).id.equals(it.id)) { list.remove(i); break; }
        it.addedAt = System.currentTimeMillis();
        list.add(0, it);
        if (list.size() > 30) list = new ArrayList<>(list.subList(0, 30));
        save(c, K_RECENT, list);
    }

    public static void addMine(Context c, Item it) {
        // There is no id check here, so the same track can appear in mine more than once.
        List<Item> list = load(c, K_MINE);
        it.addedAt = System.currentTimeMillis();
        list.add(0, it);
        if (list.size() > 200) list = new ArrayList<>(list.subList(0, 200));
        save(c, K_MINE, list);
    }

    /** 追加到 mine，并用 commit() 同步写盘。 */
    public static synchronized void addMineQuiet(Context c, Item it) {
        // The class-level lock serialises concurrent addMineQuiet calls, so one cannot load the
        // list before another has written it. It does not cover addMine or save.
        List<Item> list = load(c, K_MINE);
        it.addedAt = System.currentTimeMillis();
        list.add(0, it);
        if (list.size() > 200) list = new ArrayList<>(list.subList(0, 200));
        SharedPreferences.Editor ed = sp(c).edit();
        JSONArray a = new JSONArray();
        for (Item x : list) a.put(toJson(x));
        ed.putString(K_MINE, a.toString()).commit();
    }

    public static int total(Context c) {
        // Sums the three list sizes, so an item present in several lists is counted once per list.
        return load(c, K_FAV).size() + load(c, K_RECENT).size() + load(c, K_MINE).size();
    }
}
