/*
 * Stand-in backend: MediaLink of cosmos-api.example (CosmosApi /api/medialink/*) - audio and video
 * uploaded in chunks, listed per client and for admins, served back as a play page (/m/ID) and
 * as the raw stream (/api/medialink/stream/ID, with Range).
 */
package backend;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class MediaLinkStub {
    private static final String HOST = "cosmos-api.example";
    static final int CHUNK = 2 * 1024 * 1024;
    static final long MAX_SIZE = 200L * 1024 * 1024;

    static final class Upload {
        String id, cid, name, mime, title;
        long size;
        final TreeMap<Integer, File> parts = new TreeMap<>();
    }

    static final class Item {
        String id, cid, name, mime, title;
        long size, time;
        int plays;
        File file;
    }

    private static final Map<String, Upload> UPLOADS = new LinkedHashMap<>();
    private static final Map<String, Item> ITEMS = new LinkedHashMap<>();
    private static long seq;

    private MediaLinkStub() {}

    private static File dir() {
        File d = new File(Loopback.dataDir(), "medialink");
        d.mkdirs();
        return d;
    }

    static void register(StubBackend b) {
        Store s = b.store;
        b.route(HOST, "POST", "/api/medialink/upload/init", r -> init(r.json()));
        b.route(HOST, "POST", "/api/medialink/upload/chunk", MediaLinkStub::chunk);
        b.route(HOST, "POST", "/api/medialink/upload/complete", r -> complete(r.json()));
        b.route(HOST, "POST", "/api/medialink/upload/abort", r -> {
            synchronized (UPLOADS) {
                Upload u = UPLOADS.remove(Json.str(r.json(), "uploadId"));
                if (u != null) for (File f : u.parts.values()) f.delete();
                return Json.map("ok", true);
            }
        });
        b.route(HOST, "POST", "/api/medialink/list", r -> {
            String cid = Json.str(r.json(), "cid");
            if (cid.isEmpty()) throw new ApiError(400, "缺少客户端标识");
            synchronized (UPLOADS) {
                List<Object> l = new ArrayList<>();
                for (Item it : ITEMS.values()) if (cid.equals(it.cid)) l.add(0, json(it));
                return Json.map("ok", true, "items", l);
            }
        });
        b.route(HOST, "POST", "/api/medialink/info", r -> {
            synchronized (UPLOADS) { return Json.map("ok", true, "item", json(item(Json.str(r.json(), "id")))); }
        });
        b.route(HOST, "POST", "/api/medialink/delete", r -> {
            JsonObject in = r.json();
            boolean admin = isAdmin(s, Json.str(in, "adminKey"));
            synchronized (UPLOADS) {
                Item it = item(Json.str(in, "id"));
                if (!admin && !it.cid.equals(Json.str(in, "cid"))) throw new ApiError(403, "只能删除自己上传的媒体");
                drop(it);
                return Json.map("ok", true);
            }
        });
        b.route(HOST, "POST", "/api/medialink/admin/list", r -> {
            requireAdmin(s, Json.str(r.json(), "adminKey"));
            synchronized (UPLOADS) {
                List<Object> l = new ArrayList<>();
                long bytes = 0;
                for (Item it : ITEMS.values()) { l.add(0, json(it)); bytes += it.size; }
                return Json.map("ok", true, "items", l, "bytes", bytes);
            }
        });
        b.route(HOST, "POST", "/api/medialink/admin/delete", r -> {
            JsonObject in = r.json();
            requireAdmin(s, Json.str(in, "adminKey"));
            synchronized (UPLOADS) {
                drop(item(Json.str(in, "id")));
                return Json.map("ok", true);
            }
        });
        b.route(HOST, "GET", "/api/medialink/stream/*", r -> {
            Item it;
            synchronized (UPLOADS) { it = item(r.path.substring("/api/medialink/stream/".length())); }
            return MediaFiles.serve(r, it.file, it.mime, it.name, false);
        });
        b.route(HOST, "GET", "/m/*", r -> {
            Item it;
            synchronized (UPLOADS) {
                it = item(r.path.substring(3));
                it.plays++;
            }
            String src = "/api/medialink/stream/" + it.id + "?sharecode=" + Pages.esc(r.query("sharecode"));
            String tag = it.mime.startsWith("audio/") ? "audio" : "video";
            return Res.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                    + "<title>" + Pages.esc(it.title) + "</title></head><body style=\"background:#0b1026;color:#eaf1f8\"><h3>"
                    + Pages.esc(it.title) + "</h3><" + tag + " controls src=\"" + src + "\" style=\"width:100%\"></" + tag
                    + "><p>播放 " + it.plays + " 次</p></body></html>");
        });
    }

    private static boolean isAdmin(Store s, String key) {
        synchronized (s) { return !key.isEmpty() && s.credOrNull(key) != null; }
    }

    private static void requireAdmin(Store s, String key) {
        if (key.isEmpty()) throw new ApiError(401, "缺少管理密钥");
        if (!isAdmin(s, key)) throw new ApiError(403, "管理密钥无效或已失效");
    }

    private static Item item(String id) {
        Item it = ITEMS.get(id == null ? "" : id);
        if (it == null) throw new ApiError(404, "媒体不存在或已删除");
        return it;
    }

    private static void drop(Item it) {
        ITEMS.remove(it.id);
        it.file.delete();
    }

    private static Map<String, Object> json(Item it) {
        return Json.map("id", it.id, "cid", it.cid, "name", it.name, "title", it.title, "mime", it.mime,
                "size", it.size, "time", it.time, "plays", it.plays,
                "playPath", "/m/" + it.id, "streamPath", "/api/medialink/stream/" + it.id);
    }

    private static Object init(JsonObject in) {
        String cid = Json.str(in, "cid"), name = Store.clip(Json.str(in, "name"), 120), mime = Json.str(in, "mime");
        long size = Json.lng(in, "size", -1);
        if (cid.isEmpty()) throw new ApiError(400, "缺少客户端标识");
        if (name.isEmpty()) throw new ApiError(400, "缺少文件名");
        if (!mime.startsWith("audio/") && !mime.startsWith("video/")) throw new ApiError(415, "只支持音频或视频文件");
        if (size <= 0) throw new ApiError(400, "文件大小无效");
        if (size > MAX_SIZE) throw new ApiError(413, "文件超过 " + (MAX_SIZE >> 20) + " MB 上限");
        Upload u = new Upload();
        u.cid = cid; u.name = name; u.mime = mime; u.size = size;
        u.title = Store.clip(Json.str(in, "title"), 80);
        if (u.title.isEmpty()) u.title = name;
        synchronized (UPLOADS) {
            u.id = "up" + System.nanoTime() % 1000000000L + (++seq);
            UPLOADS.put(u.id, u);
        }
        return Json.map("ok", true, "uploadId", u.id, "chunkSize", CHUNK, "chunks", (size + CHUNK - 1) / CHUNK);
    }

    private static Object chunk(Req r) throws Exception {
        Upload u;
        int idx;
        try { idx = Integer.parseInt(r.query("idx")); } catch (Exception e) { throw new ApiError(400, "分片序号无效"); }
        synchronized (UPLOADS) {
            u = UPLOADS.get(r.query("uploadId"));
            if (u == null) throw new ApiError(404, "上传任务不存在或已取消");
        }
        long chunks = (u.size + CHUNK - 1) / CHUNK;
        if (idx < 0 || idx >= chunks) throw new ApiError(400, "分片序号超出范围");
        File part = new File(dir(), u.id + "." + idx + ".part");
        long n;
        try (InputStream in = r.bodyStream(); OutputStream out = new FileOutputStream(part)) {
            n = StubBackend.copy(in, out);
        }
        long expect = idx == chunks - 1 ? u.size - (long) idx * CHUNK : CHUNK;
        if (n != expect) {
            part.delete();
            throw new ApiError(400, "分片大小不符：应为 " + expect + " 字节，收到 " + n);
        }
        synchronized (UPLOADS) { u.parts.put(idx, part); }
        return Json.map("ok", true, "idx", idx, "received", n);
    }

    private static Object complete(JsonObject in) throws Exception {
        Upload u;
        synchronized (UPLOADS) {
            u = UPLOADS.get(Json.str(in, "uploadId"));
            if (u == null) throw new ApiError(404, "上传任务不存在或已取消");
            if (!u.cid.equals(Json.str(in, "cid"))) throw new ApiError(403, "不是该上传任务的发起者");
            long chunks = (u.size + CHUNK - 1) / CHUNK;
            if (u.parts.size() != chunks) throw new ApiError(409, "还缺 " + (chunks - u.parts.size()) + " 个分片");
            UPLOADS.remove(u.id);
        }
        Item it = new Item();
        it.id = "m" + Long.toString(System.nanoTime() % 100000000000L, 36);
        it.file = new File(dir(), it.id + ".bin");
        try (OutputStream out = new FileOutputStream(it.file)) {
            for (File p : u.parts.values()) { Files.copy(p.toPath(), out); p.delete(); }
        }
        it.cid = u.cid; it.name = u.name; it.mime = u.mime; it.title = u.title;
        it.size = it.file.length(); it.time = System.currentTimeMillis();
        synchronized (UPLOADS) { ITEMS.put(it.id, it); }
        Map<String, Object> out = json(it);
        return Json.map("ok", true, "item", out, "id", it.id, "playPath", out.get("playPath"), "streamPath", out.get("streamPath"));
    }
}
