/*
 * Client for the channel (room) endpoints. Each public method builds a JSON body and hands the
 * work to a two-thread pool. The task POSTs it with the share code added to the query string,
 * parses the JSON reply into plain data holders, and delivers the outcome to a Callback on the
 * Android main thread. Most calls go through action, which treats a reply without ok:true as a
 * failure and returns the parsed room; list and dissolve run their own tasks with different reply
 * handling. The pool and the main-thread handler are the only state shared between calls.
 */
package com.ixverix.dibeta;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 对讲个人频道：调用后台 /api/room/*（自动带 sharecode）。
 *   创建频道 / 列表 / 加入 / 详情 / 心跳 / 静音麦 / 退出 / 转让 / 重命名 / 解散 / 管理员。
 */
public final class RoomApi {
    private RoomApi() {}

    private static final String BASE_URL  = "https://rooms.example";
    private static final String SHARE_CODE = "YOUR_SHARE_CODE";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS    = 12000;
    /**
     * At most two requests run at once; further calls queue in submission order, so a slow request
     * can delay pings queued behind it.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    /**
     * Bound to the main looper, so every callback runs on the UI thread whichever pool thread
     * finished the request.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * These defaults match the fallbacks in parseRoom, so a member missing a field reads as mic
     * on, not muted and not owner.
     */
    public static final class Member {
        public String cid = "", nick = "";
        public boolean micOn = true, muted = false, isOwner = false;
        public long joinedAt = 0;
    }
    /**
     * capacity defaults to 10 here and in parseRoom, so a reply without capacity still reports 10;
     * only parseRoom appends to members.
     */
    public static final class Room {
        public String no = "", name = "", ownerCid = "", ownerNick = "";
        public int capacity = 10, memberCount = 0;
        public boolean unlimited = false, shakeDefault = true;
        public long createdAt = 0;
        public List<Member> members = new ArrayList<Member>();
    }
    public static final class RoomBrief {
        public String no = "", name = "", ownerNick = "";
        public int memberCount = 0, capacity = 10;
        public boolean unlimited = false;
        public long createdAt = 0;
    }
    public static final class RoomList { public List<RoomBrief> rooms = new ArrayList<RoomBrief>(); }
    public static final class ResetResult { public String tempPassword = ""; }

    /**
     * On success error is null, and on failure data is null, so check ok before reading data.
     */
    public interface Callback<T> { void onResult(boolean ok, T data, String error); }

    /**
     * Chooses '?' or '&' by whether path already has a query; for example "/api/room/list" becomes
     * BASE_URL + "/api/room/list?sharecode=" + SHARE_CODE.
     */
    private static String url(String path) {
        StringBuilder sb = new StringBuilder(BASE_URL).append(path);
        sb.append(path.indexOf('?') >= 0 ? '&' : '?');
        sb.append("sharecode=").append(SHARE_CODE);
        return sb.toString();
    }

    private static String post(String path, JSONObject body) throws Exception {
        HttpURLConnection conn = null;
        // The body is encoded before connecting so the exact UTF-8 byte count, not the character
        // count, is passed to fixed-length streaming mode; the written length has to match it.
        byte[] reqBytes = body.toString().getBytes(UTF8);
        try {
            conn = (HttpURLConnection) new URL(url(path)).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setFixedLengthStreamingMode(reqBytes.length);
            OutputStream os = conn.getOutputStream();
            os.write(reqBytes);
            os.flush();
            try { os.close(); } catch (Exception ignored) {}
            int code = conn.getResponseCode();
            // HttpURLConnection throws from getInputStream for 4xx and 5xx, so the error stream is
            // read instead; it may be null, which readAll turns into an empty string.
            InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            String text = readAll(is);
            // Any status outside 200–299 that reaches here becomes an exception, so callers only
            // ever get a body on success.
            if (code < 200 || code >= 300) {
                // 错误响应体说明原因（如 {"ok":false,"error":"…"}），尽量取出人类可读的 error。
                String msg = text;
                try { msg = new JSONObject(text).optString("error", text); } catch (Exception ignored) {}
                throw new RuntimeException("HTTP " + code + "\uff1a" + msg);
            }
            return text;
        } finally {
            // Disconnect runs on every exit, including the thrown HTTP error.
            if (conn != null) { try { conn.disconnect(); } catch (Exception ignored) {} }
        }
    }

    private static String readAll(InputStream is) throws Exception {
        if (is == null) return "";
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tmp = new byte[4096];
        int r;
        while ((r = is.read(tmp)) > 0) buf.write(tmp, 0, r);
        try { is.close(); } catch (Exception ignored) {}
        return new String(buf.toByteArray(), UTF8);
    }

    private static <T> void ok(final Callback<T> cb, final T data) {
        // The null check runs on the main thread; with a null callback the result is simply
        // dropped.
        MAIN.post(new Runnable() { public void run() { if (cb != null) cb.onResult(true, data, null); } });
    }
    private static <T> void fail(final Callback<T> cb, final Exception e) {
        // Uses the exception message, falls back to toString when there is none, and uses a fixed
        // text when e is null. The text is built on the worker thread before posting.
        final String msg = e == null ? "\u672a\u77e5\u9519\u8bef" : (e.getMessage() == null ? e.toString() : e.getMessage());
        MAIN.post(new Runnable() { public void run() { if (cb != null) cb.onResult(false, null, msg); } });
    }

    /**
     * Reads kv as key/value pairs: kv[0] with kv[1], kv[2] with kv[3], and so on, and the i + 1 <
     * kv.length bound drops an odd trailing key. It writes into body when one is given, changing
     * the caller's object. With org.json a null value leaves that key out rather than storing
     * null.
     */
    private static JSONObject obj(JSONObject body, String... kv) {
        JSONObject o = body == null ? new JSONObject() : body;
        for (int i = 0; i + 1 < kv.length; i += 2) {
            try { o.put(kv[i], kv[i + 1]); } catch (Exception ignored) {}
        }
        return o;
    }

    /**
     * Every field falls back to the same default as the Room and Member initialisers. So a null
     * room object or missing keys give a default Room rather than an error, and members entries
     * that are not objects are skipped.
     */
    private static Room parseRoom(JSONObject r) {
        Room room = new Room();
        if (r == null) return room;
        room.no = r.optString("no", "");
        room.name = r.optString("name", "");
        room.ownerCid = r.optString("ownerCid", "");
        room.ownerNick = r.optString("ownerNick", "");
        room.capacity = r.optInt("capacity", 10);
        room.memberCount = r.optInt("memberCount", 0);
        room.unlimited = r.optBoolean("unlimited", false);
        room.shakeDefault = r.optBoolean("shakeDefault", true);
        room.createdAt = r.optLong("createdAt", 0);
        JSONArray ma = r.optJSONArray("members");
        if (ma != null) {
            for (int i = 0; i < ma.length(); i++) {
                JSONObject m = ma.optJSONObject(i);
                if (m == null) continue;
                Member mem = new Member();
                mem.cid = m.optString("cid", "");
                mem.nick = m.optString("nick", "");
                mem.micOn = m.optBoolean("micOn", true);
                mem.muted = m.optBoolean("muted", false);
                mem.isOwner = m.optBoolean("isOwner", false);
                mem.joinedAt = m.optLong("joinedAt", 0);
                room.members.add(mem);
            }
        }
        return room;
    }

    /**
     * Uses the same defaulting as parseRoom for each brief: entries that are not objects are
     * skipped, and a missing rooms array gives an empty list.
     */
    private static RoomList parseList(JSONObject r) {
        RoomList list = new RoomList();
        if (r == null) return list;
        JSONArray ra = r.optJSONArray("rooms");
        if (ra != null) {
            for (int i = 0; i < ra.length(); i++) {
                JSONObject x = ra.optJSONObject(i);
                if (x == null) continue;
                RoomBrief b = new RoomBrief();
                b.no = x.optString("no", "");
                b.name = x.optString("name", "");
                b.ownerNick = x.optString("ownerNick", "");
                b.memberCount = x.optInt("memberCount", 0);
                b.capacity = x.optInt("capacity", 10);
                b.unlimited = x.optBoolean("unlimited", false);
                b.createdAt = x.optLong("createdAt", 0);
                list.rooms.add(b);
            }
        }
        return list;
    }

    // ── 通用：调用一个返回 {ok,room} 的成员接口 ──
    public static void action(final String path, final JSONObject body, final Callback<Room> cb) {
        // Every failure ends in fail: network errors, HTTP status, unparsable JSON and ok:false.
        // The callback therefore gets one result per call.
        POOL.execute(new Runnable() { public void run() {
            try {
                JSONObject r = new JSONObject(post(path, body == null ? new JSONObject() : body));
                // A 2xx reply still fails when ok is missing or false, carrying the server's error
                // text or a fixed fallback. When the reply has no room object, the call succeeds
                // with a default Room.
                if (!r.optBoolean("ok", false)) throw new RuntimeException(r.optString("error", "\u64cd\u4f5c\u5931\u8d25"));
                ok(cb, parseRoom(r.optJSONObject("room")));
            } catch (Exception e) { fail(cb, e); }
        }});
    }

    public static void create(String no, String name, String cid, String nick, Callback<Room> cb) {
        // Unlike the other calls, create maps null arguments to empty strings, so all four keys
        // are always sent.
        action("/api/room/create", obj(null, "no", no == null ? "" : no, "name", name == null ? "" : name,
                "cid", cid == null ? "" : cid, "nick", nick == null ? "" : nick), cb);
    }
    public static void list(final Callback<RoomList> cb) {
        POOL.execute(new Runnable() { public void run() {
            // The ok field is not checked here: any 2xx JSON reply is reported as success, with an
            // empty list when rooms is absent.
            try { JSONObject r = new JSONObject(post("/api/room/list", new JSONObject())); ok(cb, parseList(r)); }
            catch (Exception e) { fail(cb, e); }
        }});
    }
    public static void join(String no, String cid, String nick, Callback<Room> cb) {
        action("/api/room/join", obj(null, "no", no, "cid", cid, "nick", nick), cb);
    }
    public static void info(String no, String cid, Callback<Room> cb) {
        action("/api/room/info", obj(null, "no", no, "cid", cid), cb);
    }
    public static void ping(String no, String cid, String nick, boolean micOn, boolean muted, Callback<Room> cb) {
        JSONObject body = new JSONObject();
        // Built with put rather than obj, because obj stores only strings, so micOn and muted go
        // out as JSON booleans.
        try { body.put("no", no).put("cid", cid).put("nick", nick).put("micOn", micOn).put("muted", muted); } catch (Exception ignored) {}
        action("/api/room/ping", body, cb);
    }
    public static void mic(String no, String cid, boolean micOn, boolean muted, Callback<Room> cb) {
        JSONObject body = new JSONObject();
        try { body.put("no", no).put("cid", cid).put("micOn", micOn).put("muted", muted); } catch (Exception ignored) {}
        action("/api/room/mic", body, cb);
    }
    public static void leave(String no, String cid, Callback<Room> cb) {
        action("/api/room/leave", obj(null, "no", no, "cid", cid), cb);
    }
    public static void transfer(String no, String cid, String toCid, Callback<Room> cb) {
        action("/api/room/transfer", obj(null, "no", no, "cid", cid, "toCid", toCid), cb);
    }
    public static void rename(String no, String cid, String name, String newNo, Callback<Room> cb) {
        action("/api/room/rename", obj(null, "no", no, "cid", cid, "name", name, "newNo", newNo), cb);
    }
    /** 解散频道。 */
    public static void dissolve(final String no, final String cid, final Callback<Boolean> cb) {
        POOL.execute(new Runnable() { public void run() {
            try {
                JSONObject r = new JSONObject(post("/api/room/dissolve", obj(null, "no", no, "cid", cid)));
                // Any 2xx JSON reply is reported as success, and the server's ok flag is carried
                // as data. A refused dissolve therefore arrives as ok=true with data false.
                ok(cb, r.optBoolean("ok", false));
            } catch (Exception e) { fail(cb, e); }
        }});
    }

    // ── 管理员 ──
    /** 管理员设置：unlimited + capacity。 */
    public static void admin(String no, String key, boolean unlimited, int capacity, Callback<Room> cb) {
        JSONObject body = new JSONObject();
        // capacity is sent as a JSON number, and the reply goes through action like the other
        // member calls.
        try { body.put("no", no).put("key", key).put("unlimited", unlimited).put("capacity", capacity); } catch (Exception ignored) {}
        action("/api/room/admin", body, cb);
    }
}
