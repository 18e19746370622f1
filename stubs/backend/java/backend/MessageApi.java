/*
 * Stand-in backend: the message centre (messages.example, LocalMessageApi / ChatActivity; its admin
 * paths also on cloud.example for CloudAdminActivity), attachments and the public boards
 * (app.example, AttachApi / BoardActivity) and their admin lists on cloud.example. Posts and
 * comments made with a valid admin credential ("devKey") are official / developer replies.
 */
package backend;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class MessageApi {
    private static final String MSG_HOSTS = "messages.example cloud.example";
    private static final String APP = "app.example";
    private static final int MAX_TEXT = 2000;
    private static final long MAX_ATTACH = 10L * 1024 * 1024;
    private static final int PAGE = 200;

    private MessageApi() {}

    static void register(StubBackend b) {
        Store s = b.store;
        b.route(MSG_HOSTS, "GET", "/api/messages", r -> {
            synchronized (s) {
                List<Object> out = new ArrayList<>();
                for (int i = s.messages.size() - 1; i >= 0; i--) {
                    Store.Msg m = s.messages.get(i);
                    if (!m.hidden) out.add(msgJson(s, m));
                }
                return Json.map("ok", true, "serverTime", System.currentTimeMillis(), "total", out.size(), "messages", out);
            }
        });
        b.route(MSG_HOSTS, "POST", "/api/messages", r -> { synchronized (s) { return postMessage(s, r.json()); } });
        b.route(MSG_HOSTS, "POST", "/api/comment", r -> { synchronized (s) { return postComment(s, r.json()); } });
        b.route(MSG_HOSTS, "POST", "/api/comment/recall", r -> {
            synchronized (s) {
                JsonObject o = r.json();
                Store.Msg m = msg(s, Json.lng(o, "msgId", -1));
                Store.Comment c = comment(m, Json.lng(o, "commentId", -1));
                String cid = Json.str(o, "clientId");
                if (cid.isEmpty() || !cid.equals(c.clientId)) throw new ApiError(403, "只能撤回自己发送的消息");
                m.comments.remove(c);
                return Json.map("ok", true);
            }
        });
        b.route(MSG_HOSTS, "POST", "/api/admin/hide", r -> { synchronized (s) { return setHidden(s, r, true); } });
        b.route(MSG_HOSTS, "POST", "/api/admin/unhide", r -> { synchronized (s) { return setHidden(s, r, false); } });
        b.route(MSG_HOSTS, "GET", "/api/admin/hidden", r -> {
            synchronized (s) {
                s.requireCred(r.query("key"));
                List<Object> out = new ArrayList<>();
                for (Store.Msg m : s.messages) if (m.hidden) out.add(msgJson(s, m));
                return Json.map("ok", true, "messages", out);
            }
        });
        b.route(MSG_HOSTS, "POST", "/api/admin/delete", r -> { synchronized (s) { return delete(s, r); } });
        b.route(MSG_HOSTS + " admin-backend.example backend.example", "GET", "/api/export", r -> {
            synchronized (s) {
                s.requireCred(r.query("key"));
                List<Object> msgs = new ArrayList<>();
                for (Store.Msg m : s.messages) msgs.add(msgJson(s, m));
                List<Object> board = new ArrayList<>();
                for (Store.BoardItem it : s.boardItems) board.add(boardJson(s, it, ""));
                return Res.json(200, Json.map("ok", true, "exportedAt", System.currentTimeMillis(),
                        "messages", msgs, "boards", board, "deleted", s.deleted))
                        .header("Content-Disposition", "attachment; filename=\"messages-backup-" + Store.today() + ".json\"");
            }
        });
        b.route("cloud.example", "POST", "/api/console/messages", r -> {
            synchronized (s) {
                s.requireCred(r.credential());
                List<Object> out = new ArrayList<>();
                for (int i = s.messages.size() - 1; i >= 0; i--) out.add(msgJson(s, s.messages.get(i)));
                return Json.map("ok", true, "total", out.size(), "items", out);
            }
        });

        // attachments and boards
        b.route(APP, "POST", "/api/attach/upload", r -> upload(s, r));
        b.route(APP + " cloud.example", "GET", "/api/attach/d/*", r -> {
            synchronized (s) {
                Store.Attach a = s.attachments.get(r.path.substring("/api/attach/d/".length()));
                if (a == null) throw new ApiError(404, "附件不存在或已删除");
                return Res.file(a.file, a.mime, a.name, !"image".equals(a.kind));
            }
        });
        b.route(APP, "POST", "/api/attach/send", r -> { synchronized (s) { return sendAttach(s, r.json()); } });
        b.route(APP, "POST", "/api/board/post", r -> { synchronized (s) { return postBoard(s, r.json()); } });
        b.route(APP, "GET", "/api/board/stat", r -> {
            synchronized (s) {
                String board = board(r.query("board"));
                long cursor = 0;
                for (Store.BoardItem it : s.boardItems) if (it.board.equals(board) && !it.hidden) cursor = Math.max(cursor, it.id);
                return Json.map("ok", true, "board", board, "cursor", cursor);
            }
        });
        b.route(APP, "GET", "/api/board/list", r -> { synchronized (s) { return listBoard(s, r); } });
        b.route("cloud.example", "GET", "/api/attach/admin/list", r -> {
            synchronized (s) {
                s.requireCred(r.query("key"));
                List<Object> out = new ArrayList<>();
                List<Store.Attach> all = new ArrayList<>(s.attachments.values());
                for (int i = all.size() - 1; i >= 0; i--) {
                    Store.Attach a = all.get(i);
                    Map<String, Object> m = attachJson(a);
                    m.put("scope", a.scope); m.put("refId", a.refId); m.put("cid", a.cid);
                    m.put("linked", a.linked); m.put("createdAt", a.createdAt);
                    out.add(m);
                }
                return Json.map("ok", true, "total", out.size(), "items", out);
            }
        });
        b.route("cloud.example", "POST", "/api/attach/admin/delete", r -> {
            synchronized (s) {
                s.requireCred(r.credential());
                Store.Attach a = s.attachments.remove(Json.str(r.json(), "token"));
                if (a == null) throw new ApiError(404, "附件不存在或已删除");
                if (a.file != null) a.file.delete();
                // The attachment mark goes; the posts' text stays.
                for (Store.Msg m : s.messages) for (Store.Comment c : m.comments) if (a.token.equals(c.attachToken)) c.attachToken = null;
                for (Store.BoardItem it : s.boardItems) if (a.token.equals(it.attachToken)) it.attachToken = null;
                return Json.map("ok", true);
            }
        });
        b.route("cloud.example", "GET", "/api/board/admin/list", r -> {
            synchronized (s) {
                s.requireCred(r.query("key"));
                List<Object> out = new ArrayList<>();
                for (int i = s.boardItems.size() - 1; i >= 0; i--) {
                    Store.BoardItem it = s.boardItems.get(i);
                    Map<String, Object> m = boardJson(s, it, "");
                    m.put("hidden", it.hidden);
                    out.add(m);
                }
                return Json.map("ok", true, "total", out.size(), "items", out);
            }
        });
        b.route("cloud.example", "POST", "/api/board/admin/set", r -> {
            synchronized (s) {
                s.requireCred(r.credential());
                JsonObject o = r.json();
                long id = Json.lng(o, "id", -1);
                String board = Json.str(o, "board"), op = Json.str(o, "op");
                Store.BoardItem found = null;
                for (Store.BoardItem it : s.boardItems) if (it.id == id && it.board.equals(board)) found = it;
                if (found == null) throw new ApiError(404, "发言不存在");
                switch (op) {
                    case "hide": found.hidden = true; break;
                    case "unhide": found.hidden = false; break;
                    case "delete": s.boardItems.remove(found); break;
                    default: throw new ApiError(400, "未知操作：" + op);
                }
                return Json.map("ok", true);
            }
        });
    }

    // ------------------------------------------------------------------ messages

    static Map<String, Object> msgJson(Store s, Store.Msg m) {
        List<Object> cs = new ArrayList<>();
        for (Store.Comment c : m.comments) cs.add(commentJson(s, c));
        return Json.map("id", m.id, "nick", m.nick, "text", m.text, "time", m.time, "isSystem", m.isSystem,
                "hidden", m.hidden, "clientId", m.clientId, "comments", cs);
    }

    private static Map<String, Object> commentJson(Store s, Store.Comment c) {
        Map<String, Object> m = Json.map("id", c.id, "nick", c.nick, "text", c.text, "time", c.time,
                "byDev", c.byDev, "clientId", c.clientId);
        Store.Attach a = c.attachToken == null ? null : s.attachments.get(c.attachToken);
        if (a != null) m.put("attach", attachJson(a));
        return m;
    }

    private static Store.Msg msg(Store s, long id) {
        for (Store.Msg m : s.messages) if (m.id == id) return m;
        throw new ApiError(404, "留言不存在或已被删除");
    }

    private static Store.Comment comment(Store.Msg m, long id) {
        for (Store.Comment c : m.comments) if (c.id == id) return c;
        throw new ApiError(404, "消息不存在或已被删除");
    }

    /** A devKey, when sent, must be valid; it makes the post official. */
    private static boolean asDev(Store s, JsonObject o) {
        String k = Json.str(o, "devKey");
        if (k.isEmpty()) k = Json.str(o, "key");
        if (k.isEmpty()) return false;
        if (s.credOrNull(k) == null) throw new ApiError(403, "开发者密钥无效或已失效");
        return true;
    }

    private static String nick(JsonObject o, boolean dev, String devNick) {
        String n = Store.clip(Json.str(o, "nick"), 24);
        return n.isEmpty() ? (dev ? devNick : "匿名用户") : n;
    }

    private static Object postMessage(Store s, JsonObject o) {
        boolean dev = asDev(s, o);
        String text = Store.clip(Json.str(o, "text"), MAX_TEXT);
        if (text.isEmpty()) throw new ApiError(400, "内容不能为空");
        Store.Msg m = new Store.Msg();
        m.id = s.newId();
        m.time = System.currentTimeMillis();
        m.nick = nick(o, dev, "官方");
        m.text = text;
        m.clientId = Json.str(o, "clientId");
        m.isSystem = dev;
        s.messages.add(m);
        return Json.map("ok", true, "message", msgJson(s, m));
    }

    private static Store.Msg openMsg(Store s, long id, boolean dev) {
        Store.Msg m = msg(s, id);
        if (m.hidden && !dev) throw new ApiError(404, "会话不存在或已被隐藏");
        return m;
    }

    private static Object postComment(Store s, JsonObject o) {
        boolean dev = asDev(s, o);
        Store.Msg m = openMsg(s, Json.lng(o, "msgId", -1), dev);
        String text = Store.clip(Json.str(o, "text"), MAX_TEXT);
        if (text.isEmpty()) throw new ApiError(400, "内容不能为空");
        Store.Comment c = newComment(s, o, dev);
        c.text = text;
        m.comments.add(c);
        return Json.map("ok", true, "comment", commentJson(s, c));
    }

    private static Store.Comment newComment(Store s, JsonObject o, boolean dev) {
        Store.Comment c = new Store.Comment();
        c.id = s.newId();
        c.time = System.currentTimeMillis();
        c.nick = nick(o, dev, "开发者");
        c.clientId = Json.str(o, "clientId");
        c.byDev = dev;
        return c;
    }

    private static Object setHidden(Store s, Req r, boolean hidden) throws Exception {
        s.requireCred(r.credential());
        msg(s, Json.lng(r.json(), "msgId", -1)).hidden = hidden;
        return Json.map("ok", true);
    }

    private static Object delete(Store s, Req r) throws Exception {
        s.requireCred(r.credential());
        JsonObject o = r.json();
        Store.Msg m = msg(s, Json.lng(o, "msgId", -1));
        String kind = Json.str(o, "kind");
        if ("message".equals(kind)) {
            s.deleted.add(Json.map("kind", "message", "deletedAt", System.currentTimeMillis(), "message", msgJson(s, m)));
            s.messages.remove(m);
        } else if ("comment".equals(kind)) {
            Store.Comment c = comment(m, Json.lng(o, "commentId", -1));
            s.deleted.add(Json.map("kind", "comment", "deletedAt", System.currentTimeMillis(), "msgId", m.id,
                    "comment", commentJson(s, c)));
            m.comments.remove(c);
        } else {
            throw new ApiError(400, "未知删除类型：" + kind);
        }
        return Json.map("ok", true);
    }

    // ------------------------------------------------------------------ attachments

    static Map<String, Object> attachJson(Store.Attach a) {
        return Json.map("token", a.token, "name", a.name, "size", a.size, "mime", a.mime, "kind", a.kind,
                "link", "/api/attach/d/" + a.token);
    }

    private static Object upload(Store s, Req r) throws Exception {
        File tmp = r.bodyToFile(s.blobDir);
        try {
            synchronized (s) {
                String scope = r.query("scope");
                if (!"conv".equals(scope) && !"board".equals(scope)) throw new ApiError(400, "附件范围无效");
                if (tmp.length() == 0) throw new ApiError(400, "文件内容为空");
                if (tmp.length() > MAX_ATTACH) throw new ApiError(413, "文件超过 10 MB，请换一个小一点的文件");
                Store.Attach a = new Store.Attach();
                do { a.token = s.hex(10); } while (s.attachments.containsKey(a.token));
                a.name = Store.clip(r.query("name"), 120);
                if (a.name.isEmpty()) a.name = "file.bin";
                a.mime = r.query("mime").isEmpty() ? "application/octet-stream" : r.query("mime");
                a.kind = "image".equals(r.query("kind")) ? "image" : "file";
                a.cid = r.query("cid");
                a.scope = scope;
                a.refId = r.query("refId");
                a.createdAt = System.currentTimeMillis();
                File dest = new File(s.blobDir, "attach_" + a.token);
                if (!tmp.renameTo(dest)) throw new ApiError(500, "保存附件失败");
                tmp = null;
                a.file = dest;
                a.size = dest.length();
                s.attachments.put(a.token, a);
                Map<String, Object> out = attachJson(a);
                out.put("ok", true);
                return out;
            }
        } finally {
            if (tmp != null) tmp.delete();
        }
    }

    private static Object sendAttach(Store s, JsonObject o) {
        boolean dev = asDev(s, o);
        Store.Msg m = openMsg(s, Json.lng(o, "msgId", -1), dev);
        Store.Attach a = s.attachments.get(Json.str(o, "token"));
        if (a == null) throw new ApiError(404, "附件不存在或已过期");
        if (!"conv".equals(a.scope) || !String.valueOf(m.id).equals(a.refId)) throw new ApiError(400, "附件不属于这个会话");
        Store.Comment c = newComment(s, o, dev);
        c.text = "";
        c.attachToken = a.token;
        a.linked = true;
        m.comments.add(c);
        return Json.map("ok", true, "comment", commentJson(s, c));
    }

    // ------------------------------------------------------------------ boards

    private static String board(String b) {
        if (!"forum".equals(b) && !"feedback".equals(b)) throw new ApiError(400, "未知板块：" + b);
        return b;
    }

    private static Map<String, Object> boardJson(Store s, Store.BoardItem it, String cid) {
        Map<String, Object> m = Json.map("id", it.id, "board", it.board, "nick", it.nick, "text", it.text,
                "time", it.time, "mine", !cid.isEmpty() && cid.equals(it.clientId), "clientId", it.clientId);
        Store.Attach a = it.attachToken == null ? null : s.attachments.get(it.attachToken);
        if (a != null) m.put("attach", attachJson(a));
        return m;
    }

    private static Object postBoard(Store s, JsonObject o) {
        String board = board(Json.str(o, "board"));
        String text = Store.clip(Json.str(o, "text"), MAX_TEXT);
        String token = Json.str(o, "token");
        Store.Attach a = null;
        if (!token.isEmpty()) {
            a = s.attachments.get(token);
            if (a == null) throw new ApiError(404, "附件不存在或已过期");
            if (!"board".equals(a.scope) || !board.equals(a.refId)) throw new ApiError(400, "附件不属于这个板块");
        }
        if (text.isEmpty() && a == null) throw new ApiError(400, "内容不能为空");
        Store.BoardItem it = new Store.BoardItem();
        it.id = s.newId();
        it.time = System.currentTimeMillis();
        it.board = board;
        it.nick = nick(o, false, "");
        it.text = text;
        it.clientId = Json.str(o, "clientId");
        if (a != null) { it.attachToken = a.token; a.linked = true; }
        s.boardItems.add(it);
        return Json.map("ok", true, "item", boardJson(s, it, it.clientId));
    }

    /** Items after the cursor, oldest first, at most one page; cursor = the last id handed out. */
    private static Object listBoard(Store s, Req r) {
        String board = board(r.query("board"));
        long since;
        try { since = Long.parseLong(r.query("since").trim()); } catch (Exception e) { since = 0; }
        String cid = r.query("cid");
        List<Object> items = new ArrayList<>();
        long cursor = since;
        boolean more = false;
        for (Iterator<Store.BoardItem> itr = s.boardItems.iterator(); itr.hasNext(); ) {
            Store.BoardItem it = itr.next();
            if (!it.board.equals(board) || it.hidden || it.id <= since) continue;
            if (items.size() == PAGE) { more = true; break; }
            items.add(boardJson(s, it, cid));
            cursor = it.id;
        }
        return Json.map("ok", true, "cursor", cursor, "hasMore", more, "items", items);
    }
}
