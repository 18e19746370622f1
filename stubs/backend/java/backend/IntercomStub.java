/*
 * Stand-in backend: the voice intercom of intercom-api.example (IntercomApi /api/intercom/*:
 * send a clip to a room or the public channel, optionally delivered later; poll for new clips;
 * presence) and the rooms of rooms.example (RoomApi /api/room/*: create, join, members, mic
 * state, owner transfer, rename, dissolve, admin capacity).
 */
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class IntercomStub {
    private static final int MAX_CLIP = 2 * 1024 * 1024;
    private static final long ONLINE_MS = 60_000, MEMBER_IDLE_MS = 120_000, MAX_DELAY_MS = 7L * 24 * 3600 * 1000;

    static final class Clip {
        long id, time, deliverAt;
        String from, nick, mime, room;
        byte[] data;
    }

    static final class Member {
        String cid, nick;
        boolean micOn = true, muted;
        long joinedAt, seen;
    }

    static final class Room {
        String no, name, ownerCid;
        int capacity = 10;
        boolean unlimited, shakeDefault = true;
        long createdAt;
        final Map<String, Member> members = new LinkedHashMap<>();
    }

    private static final Object LOCK = new Object();
    private static final List<Clip> CLIPS = new ArrayList<>();
    private static final List<Clip> PENDING = new ArrayList<>();
    private static final Map<String, Object[]> ONLINE = new LinkedHashMap<>();   // cid -> {nick, time}
    private static final Map<String, Room> ROOMS = new LinkedHashMap<>();
    private static long nextId = 1, nextTicket = 1;
    private static final Random RND = new Random();

    private IntercomStub() {}

    static void register(StubBackend b) {
        Store s = b.store;
        b.route("intercom-api.example", "POST", "/api/intercom/send", IntercomStub::send);
        b.route("intercom-api.example", "GET", "/api/intercom/since", r -> {
            synchronized (LOCK) {
                String cid = r.query("cid");
                long since;
                try { since = Long.parseLong(r.query("since").isEmpty() ? "0" : r.query("since")); }
                catch (NumberFormatException e) { throw new ApiError(400, "since 参数无效"); }
                if (!cid.isEmpty()) seen(cid, null);
                return page(since, cid, r.query("room"));
            }
        });
        b.route("intercom-api.example", "POST", "/api/intercom/ping", r -> {
            JsonObject in = r.json();
            synchronized (LOCK) {
                String cid = Json.str(in, "cid");
                if (cid.isEmpty()) throw new ApiError(400, "缺少客户端标识");
                seen(cid, Json.str(in, "nick"));
                return page(Long.MAX_VALUE, cid, "");
            }
        });

        String R = "rooms.example";
        b.route(R, "POST", "/api/room/create", r -> {
            JsonObject in = r.json();
            synchronized (LOCK) {
                String cid = need(in, "cid");
                String no = Json.str(in, "no").trim();
                if (no.isEmpty()) do { no = String.valueOf(100000 + RND.nextInt(900000)); } while (ROOMS.containsKey(no));
                if (!no.matches("\\d{4,8}")) throw new ApiError(400, "房间号需为 4-8 位数字");
                if (ROOMS.containsKey(no)) throw new ApiError(409, "房间号已被占用");
                Room room = new Room();
                room.no = no;
                room.name = Json.str(in, "name").trim().isEmpty() ? "对讲房 " + no : Store.clip(Json.str(in, "name"), 30);
                room.ownerCid = cid;
                room.createdAt = System.currentTimeMillis();
                ROOMS.put(no, room);
                join(room, cid, Json.str(in, "nick"));
                return ok(room);
            }
        });
        b.route(R, "POST", "/api/room/list", r -> {
            synchronized (LOCK) {
                List<Object> l = new ArrayList<>();
                for (Room room : ROOMS.values()) {
                    prune(room);
                    l.add(Json.map("no", room.no, "name", room.name, "ownerNick", ownerNick(room), "memberCount", room.members.size(),
                            "capacity", room.capacity, "unlimited", room.unlimited, "createdAt", room.createdAt));
                }
                return Json.map("ok", true, "rooms", l);
            }
        });
        b.route(R, "POST", "/api/room/join", r -> {
            JsonObject in = r.json();
            synchronized (LOCK) {
                Room room = room(in);
                join(room, need(in, "cid"), Json.str(in, "nick"));
                return ok(room);
            }
        });
        b.route(R, "POST", "/api/room/info", r -> {
            synchronized (LOCK) { Room room = room(r.json()); prune(room); return ok(room); }
        });
        b.route(R, "POST", "/api/room/ping", r -> {
            JsonObject in = r.json();
            synchronized (LOCK) {
                Room room = room(in);
                Member m = member(room, in);
                m.seen = System.currentTimeMillis();
                if (!Json.str(in, "nick").isEmpty()) m.nick = Store.clip(Json.str(in, "nick"), 20);
                if (in.has("micOn")) m.micOn = Json.bool(in, "micOn");
                if (in.has("muted")) m.muted = Json.bool(in, "muted");
                prune(room);
                return ok(room);
            }
        });
        b.route(R, "POST", "/api/room/mic", r -> {
            JsonObject in = r.json();
            synchronized (LOCK) {
                Room room = room(in);
                Member m = member(room, in);
                m.micOn = Json.bool(in, "micOn");
                m.muted = Json.bool(in, "muted");
                return ok(room);
            }
        });
        b.route(R, "POST", "/api/room/leave", r -> {
            JsonObject in = r.json();
            synchronized (LOCK) {
                Room room = room(in);
                member(room, in);
                room.members.remove(Json.str(in, "cid"));
                if (room.members.isEmpty()) ROOMS.remove(room.no);
                else if (room.ownerCid.equals(Json.str(in, "cid"))) room.ownerCid = room.members.keySet().iterator().next();
                return ok(room);
            }
        });
        b.route(R, "POST", "/api/room/transfer", r -> {
            JsonObject in = r.json();
            synchronized (LOCK) {
                Room room = owned(in);
                String to = Json.str(in, "toCid");
                if (!room.members.containsKey(to)) throw new ApiError(400, "对方不在房间里");
                room.ownerCid = to;
                return ok(room);
            }
        });
        b.route(R, "POST", "/api/room/rename", r -> {
            JsonObject in = r.json();
            synchronized (LOCK) {
                Room room = owned(in);
                String name = Json.str(in, "name").trim(), newNo = Json.str(in, "newNo").trim();
                if (!newNo.isEmpty() && !newNo.equals(room.no)) {
                    if (!newNo.matches("\\d{4,8}")) throw new ApiError(400, "房间号需为 4-8 位数字");
                    if (ROOMS.containsKey(newNo)) throw new ApiError(409, "房间号已被占用");
                    ROOMS.remove(room.no);
                    for (Clip c : CLIPS) if (room.no.equals(c.room)) c.room = newNo;
                    room.no = newNo;
                    ROOMS.put(newNo, room);
                }
                if (!name.isEmpty()) room.name = Store.clip(name, 30);
                return ok(room);
            }
        });
        b.route(R, "POST", "/api/room/dissolve", r -> {
            JsonObject in = r.json();
            synchronized (LOCK) {
                Room room = owned(in);
                ROOMS.remove(room.no);
                return Json.map("ok", true);
            }
        });
        b.route(R, "POST", "/api/room/admin", r -> {
            JsonObject in = r.json();
            String key = Json.str(in, "key");
            synchronized (s) {
                if (key.isEmpty()) throw new ApiError(401, "缺少管理密钥");
                if (s.credOrNull(key) == null) throw new ApiError(403, "管理密钥无效或已失效");
            }
            synchronized (LOCK) {
                Room room = room(in);
                long cap = Json.lng(in, "capacity", room.capacity);
                if (cap < 2 || cap > 500) throw new ApiError(400, "容量需在 2-500 之间");
                room.capacity = (int) cap;
                room.unlimited = Json.bool(in, "unlimited");
                return ok(room);
            }
        });
    }

    // ------------------------------------------------------------------ intercom

    private static Object send(Req r) throws Exception {
        String cid = r.header("X-Intercom-Client").trim();
        if (cid.isEmpty()) throw new ApiError(400, "缺少客户端标识");
        byte[] data = r.body();
        if (data.length == 0) throw new ApiError(400, "语音内容为空");
        if (data.length > MAX_CLIP) throw new ApiError(413, "语音过长（超过 2MB）");
        long delay;
        try { delay = r.header("X-Intercom-Delay").isEmpty() ? 0 : Long.parseLong(r.header("X-Intercom-Delay").trim()); }
        catch (NumberFormatException e) { throw new ApiError(400, "延迟投递时间无效"); }
        if (delay < 0 || delay > MAX_DELAY_MS) throw new ApiError(400, "延迟投递最长 7 天");
        Clip c = new Clip();
        c.from = cid;
        c.nick = Store.clip(Req.decode(r.header("X-Intercom-Nick")), 20);
        if (c.nick.isEmpty()) c.nick = "匿名用户";
        c.mime = r.header("X-Intercom-Mime").isEmpty() ? "audio/3gpp" : r.header("X-Intercom-Mime");
        c.room = r.header("X-Intercom-Room").trim();
        c.data = data;
        c.time = System.currentTimeMillis();
        c.deliverAt = c.time + delay;
        synchronized (LOCK) {
            if (!c.room.isEmpty() && !ROOMS.containsKey(c.room)) throw new ApiError(404, "房间不存在或已解散");
            seen(cid, c.nick);
            if (delay > 0) {
                c.id = nextTicket++;
                PENDING.add(c);
                return Json.map("ok", true, "id", c.id, "deliverAt", c.deliverAt, "delayed", true);
            }
            c.id = nextId++;
            CLIPS.add(c);
            return Json.map("ok", true, "id", c.id);
        }
    }

    /** Clips after since in a room (others' clips; delayed ones once due), with the cursor and who is online. */
    private static Map<String, Object> page(long since, String cid, String room) {
        long now = System.currentTimeMillis();
        for (Iterator<Clip> it = PENDING.iterator(); it.hasNext(); ) {
            Clip c = it.next();
            if (c.deliverAt <= now) { it.remove(); c.id = nextId++; c.time = now; CLIPS.add(c); }
        }
        List<Object> items = new ArrayList<>();
        for (Clip c : CLIPS) {
            if (c.id <= since || !room.equals(c.room) || c.from.equals(cid)) continue;
            items.add(Json.map("id", c.id, "time", c.time, "from", c.from, "nick", c.nick, "size", c.data.length,
                    "mime", c.mime, "data", Base64.getEncoder().encodeToString(c.data)));
        }
        List<Object> online = new ArrayList<>();
        for (Iterator<Map.Entry<String, Object[]>> it = ONLINE.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object[]> e = it.next();
            long t = (Long) e.getValue()[1];
            if (now - t > ONLINE_MS) { it.remove(); continue; }
            online.add(Json.map("cid", e.getKey(), "nick", e.getValue()[0], "time", t));
        }
        return Json.map("ok", true, "cursor", nextId - 1, "items", items, "online", online);
    }

    private static void seen(String cid, String nick) {
        Object[] o = ONLINE.get(cid);
        String n = nick != null && !nick.trim().isEmpty() ? Store.clip(nick, 20) : o != null ? (String) o[0] : "匿名用户";
        ONLINE.put(cid, new Object[] { n, System.currentTimeMillis() });
    }

    // ------------------------------------------------------------------ rooms

    private static String need(JsonObject in, String k) {
        String v = Json.str(in, k).trim();
        if (v.isEmpty()) throw new ApiError(400, "缺少 " + k);
        return v;
    }

    private static Room room(JsonObject in) {
        Room room = ROOMS.get(Json.str(in, "no").trim());
        if (room == null) throw new ApiError(404, "房间不存在或已解散");
        return room;
    }

    private static Member member(Room room, JsonObject in) {
        Member m = room.members.get(Json.str(in, "cid"));
        if (m == null) throw new ApiError(403, "你不在该房间，请先加入");
        return m;
    }

    private static Room owned(JsonObject in) {
        Room room = room(in);
        if (!room.ownerCid.equals(Json.str(in, "cid"))) throw new ApiError(403, "只有房主可以这样做");
        return room;
    }

    private static void join(Room room, String cid, String nick) {
        prune(room);
        Member m = room.members.get(cid);
        if (m == null) {
            if (!room.unlimited && room.members.size() >= room.capacity) throw new ApiError(403, "房间已满（" + room.capacity + " 人）");
            m = new Member();
            m.cid = cid;
            m.joinedAt = System.currentTimeMillis();
            room.members.put(cid, m);
        }
        m.nick = nick == null || nick.trim().isEmpty() ? "匿名用户" : Store.clip(nick, 20);
        m.seen = System.currentTimeMillis();
    }

    /** Members silent for two minutes leave; the owner's seat passes to the next member. */
    private static void prune(Room room) {
        long now = System.currentTimeMillis();
        room.members.values().removeIf(m -> now - m.seen > MEMBER_IDLE_MS);
        if (!room.members.isEmpty() && !room.members.containsKey(room.ownerCid)) room.ownerCid = room.members.keySet().iterator().next();
    }

    private static String ownerNick(Room room) {
        Member m = room.members.get(room.ownerCid);
        return m == null ? "" : m.nick;
    }

    private static Map<String, Object> ok(Room room) {
        List<Object> ms = new ArrayList<>();
        for (Member m : room.members.values()) {
            ms.add(Json.map("cid", m.cid, "nick", m.nick, "micOn", m.micOn, "muted", m.muted,
                    "isOwner", m.cid.equals(room.ownerCid), "joinedAt", m.joinedAt));
        }
        return Json.map("ok", true, "room", Json.map("no", room.no, "name", room.name, "ownerCid", room.ownerCid,
                "ownerNick", ownerNick(room), "capacity", room.capacity, "memberCount", room.members.size(),
                "unlimited", room.unlimited, "shakeDefault", room.shakeDefault, "createdAt", room.createdAt, "members", ms));
    }
}
