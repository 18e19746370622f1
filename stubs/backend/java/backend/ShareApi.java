/*
 * Stand-in backend: the file share (cloudshare.example, CloudShareApi / AccountBackupCloud):
 * limits, whole and chunked upload, list, rename, delete, public links /s/&lt;token&gt; (also on
 * files.example, the host ShareLinkDoctor gives bare /s/ links), and its review on cloud.example.
 * Limits are the server's settings and the uploader's account: free users get freeUserShareMB per
 * file and freeUserDailyUploads a day; admin, developer, patron and unlimited accounts (or a valid
 * admin key) get maxShareFileMB (or the account's own upload limit) and no daily count.
 */
package backend;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

final class ShareApi {
    private static final String SHARE = "cloudshare.example";
    private static final int CHUNK_SIZE = 4 * 1024 * 1024;
    /** The daily count reported for uploaders that have none. */
    private static final int NO_DAILY_LIMIT = 100000;

    private ShareApi() {}

    /** Who uploads, and the limits that follow. */
    private static final class Uploader {
        Store.Account account;
        boolean privileged;
        long maxBytes;
        int daily;           // -1 = not counted
        String countKey;
    }

    private static final class Session {
        String id, name, mime, clientId, owner;
        int days, chunks, chunkSize;
        long size;
        boolean privileged;
        final BitSet received = new BitSet();
        File file;
    }
    private static final Map<String, Session> SESSIONS = new HashMap<>();

    static void register(StubBackend b) {
        Store s = b.store;
        b.route(SHARE, "GET", "/api/share/limits", r -> {
            synchronized (s) { return limits(s, uploader(s, r.header("X-Share-Token"), "", "")); }
        });
        b.route(SHARE, "POST", "/api/share/upload", r -> uploadWhole(s, r));
        b.route(SHARE, "POST", "/api/share/upload/init", r -> { synchronized (s) { return init(s, r.json()); } });
        b.route(SHARE, "POST", "/api/share/upload/chunk", r -> chunk(s, r));
        b.route(SHARE, "POST", "/api/share/upload/complete", r -> {
            synchronized (s) { return complete(s, Json.str(r.json(), "uploadId")); }
        });
        b.route(SHARE, "GET", "/api/share/list", r -> { synchronized (s) { return list(s, r.query("cid")); } });
        b.route(SHARE, "POST", "/api/share/rename", r -> {
            synchronized (s) {
                JsonObject o = r.json();
                Store.Share sh = owned(s, o);
                String name = Store.clip(Json.str(o, "name"), 120);
                if (name.isEmpty()) throw new ApiError(400, "文件名不能为空");
                sh.name = name;
                return Json.map("ok", true, "name", name);
            }
        });
        b.route(SHARE, "POST", "/api/share/delete", r -> {
            synchronized (s) {
                Store.Share sh = owned(s, r.json());
                remove(sh, "");
                return Json.map("ok", true);
            }
        });
        b.route(SHARE + " files.example", "GET", "/s/*", r -> {
            synchronized (s) { return download(s, r.path.substring(3)); }
        });

        // review on the admin console
        b.route("cloud.example", "POST", "/api/share/admin/list", r -> {
            synchronized (s) {
                s.requireCred(r.credential());
                List<Object> items = new ArrayList<>();
                long now = System.currentTimeMillis();
                List<Store.Share> all = new ArrayList<>(s.shares.values());
                for (int i = all.size() - 1; i >= 0; i--) {
                    Store.Share sh = all.get(i);
                    if ("deleted".equals(sh.status)) continue;
                    Map<String, Object> m = item(sh, now);
                    m.put("status", expired(sh, now) && "active".equals(sh.status) ? "expired" : sh.status);
                    m.put("owner", sh.owner == null ? "" : sh.owner);
                    items.add(m);
                }
                return Json.map("ok", true, "total", items.size(), "items", items);
            }
        });
        b.route("cloud.example", "POST", "/api/share/admin/review", r -> {
            synchronized (s) {
                s.requireCred(r.credential());
                JsonObject o = r.json();
                Store.Share sh = s.shares.get(Json.str(o, "token"));
                if (sh == null || "deleted".equals(sh.status)) throw new ApiError(404, "文件不存在或已删除");
                String action = Json.str(o, "action"), reason = Store.clip(Json.str(o, "reason"), 200);
                switch (action) {
                    case "reject":
                        if (reason.isEmpty()) throw new ApiError(400, "请填写打回原因");
                        sh.status = "rejected"; sh.reviewNote = reason; break;
                    case "restore": sh.status = "active"; sh.reviewNote = ""; break;
                    case "delete":
                        if (reason.isEmpty()) throw new ApiError(400, "请填写删除原因");
                        remove(sh, reason); break;
                    default: throw new ApiError(400, "未知操作：" + action);
                }
                return Json.map("ok", true, "status", sh.status);
            }
        });
        b.route("cloud.example", "POST", "/api/share/admin/ban", r -> {
            synchronized (s) {
                s.requireCred(r.credential());
                JsonObject o = r.json();
                String cid = Json.str(o, "cid").trim(), action = Json.str(o, "action");
                if (cid.isEmpty()) throw new ApiError(400, "请填写上传者 ID");
                if ("ban".equals(action)) {
                    String reason = Store.clip(Json.str(o, "reason"), 200);
                    if (reason.isEmpty()) throw new ApiError(400, "请填写禁用原因");
                    s.bans.put(cid, reason);
                } else if ("unban".equals(action)) {
                    if (s.bans.remove(cid) == null) throw new ApiError(404, "该上传者没有被禁用");
                } else {
                    throw new ApiError(400, "未知操作：" + action);
                }
                return Json.map("ok", true, "banned", s.bans.containsKey(cid));
            }
        });
    }

    static boolean expired(Store.Share sh, long now) {
        return sh.expiresAt > 0 && now >= sh.expiresAt;
    }

    private static Uploader uploader(Store s, String token, String adminKey, String clientId) {
        Uploader u = new Uploader();
        u.account = s.accountByToken(token);
        if (u.account != null && u.account.disabled) throw new ApiError(403, "账号已被禁用，请联系管理员");
        u.privileged = Store.isPrivileged(u.account) || s.credOrNull(adminKey) != null;
        long own = u.account == null ? 0 : u.account.uploadLimitMB * Store.MB;
        if (u.privileged) {
            u.maxBytes = Math.max(s.maxShareFileMB * Store.MB, own);
            u.daily = -1;
        } else {
            u.maxBytes = own > 0 ? own : s.freeUserShareMB * Store.MB;
            u.daily = s.freeUserDailyUploads;
        }
        u.countKey = u.account != null ? "acct:" + u.account.username.toLowerCase() : "cid:" + clientId;
        return u;
    }

    private static Object limits(Store s, Uploader u) {
        Store.Account a = u.account;
        return Json.map("ok", true,
                "freeUserShareBytes", s.freeUserShareMB * Store.MB,
                "freeUserDailyUploads", s.freeUserDailyUploads,
                "effectiveShareBytes", u.maxBytes,
                "effectiveDailyUploads", u.daily < 0 ? NO_DAILY_LIMIT : u.daily,
                "effectiveShareMB", u.maxBytes / Store.MB,
                "usedToday", a == null ? 0 : used(s, u),
                "unlimited", a != null && a.unlimited,
                "staff", a != null && Store.isStaffRole(a.role),
                "patron", a != null && "patron".equals(a.role),
                "role", a == null ? "" : a.role);
    }

    private static int used(Store s, Uploader u) {
        String[] c = s.uploadCounts.get(u.countKey);
        return c == null || !c[0].equals(Store.today()) ? 0 : Integer.parseInt(c[1]);
    }

    /** The server's rules for one upload of size bytes; refused with the text the user sees. */
    private static void check(Store s, Uploader u, String clientId, long size) {
        String ban = s.bans.get(clientId);
        if (ban != null) throw new ApiError(403, "上传权限已被管理员禁用：" + ban);
        if (size <= 0) throw new ApiError(400, "文件不存在或为空");
        if (size > u.maxBytes) {
            throw new ApiError(413, "文件超过单文件上限 " + (u.maxBytes / Store.MB) + " MB，无法上传");
        }
        if (u.daily >= 0 && used(s, u) >= u.daily) {
            throw new ApiError(429, "今日上传次数已用完（每日 " + u.daily + " 次），明天自动重置");
        }
        long total = 0;
        for (Store.Share sh : s.shares.values()) if (!"deleted".equals(sh.status)) total += sh.size;
        if (total + size > s.maxShareTotalMB * Store.MB) throw new ApiError(507, "直链总配额已满，请联系管理员清理或扩容");
    }

    private static int days(long d) {
        return d == 0 || d == 3 || d == 7 || d == 30 || d == 365 ? (int) d : 7;
    }

    private static Object uploadWhole(Store s, Req r) throws IOException {
        // The body is taken first and whole: the client reads the answer only after sending it.
        File tmp = r.bodyToFile(s.blobDir);
        try {
            if ("gzip".equalsIgnoreCase(r.header("X-Share-Encoding"))) {
                File plain = File.createTempFile("upload", ".part", s.blobDir);
                try (InputStream in = new GZIPInputStream(new FileInputStream(tmp)); OutputStream out = new FileOutputStream(plain)) {
                    StubBackend.copy(in, out);
                } catch (IOException e) {
                    plain.delete();
                    throw new ApiError(400, "gzip 内容无法解压");
                }
                tmp.delete();
                tmp = plain;
            }
            synchronized (s) {
                String clientId = r.header("X-Share-Client");
                Uploader u = uploader(s, r.header("X-Share-Token"), r.header("X-Share-AdminKey"), clientId);
                check(s, u, clientId, tmp.length());
                String name = Store.clip(Req.decode(r.header("X-Share-Name")), 120);
                long d;
                try { d = Long.parseLong(r.header("X-Share-Days").trim()); } catch (Exception e) { d = 7; }
                Store.Share sh = create(s, u, tmp, name, r.header("X-Share-Mime"), days(d), clientId);
                tmp = null;
                return shareJson(sh);
            }
        } finally {
            if (tmp != null) tmp.delete();
        }
    }

    private static Store.Share create(Store s, Uploader u, File file, String name, String mime, int days, String clientId) {
        Store.Share sh = new Store.Share();
        do { sh.token = s.hex(12); } while (s.shares.containsKey(sh.token));
        sh.delToken = s.hex(16);
        sh.name = name.isEmpty() ? "file" : name;
        sh.mime = mime == null || mime.trim().isEmpty() ? "application/octet-stream" : mime.trim();
        sh.days = days;
        sh.createdAt = System.currentTimeMillis();
        sh.expiresAt = days == 0 ? 0 : sh.createdAt + days * 86400000L;
        sh.clientId = clientId == null ? "" : clientId;
        sh.owner = u.account == null ? "" : u.account.username;
        File dest = new File(s.blobDir, "share_" + sh.token);
        if (!file.renameTo(dest)) throw new ApiError(500, "保存文件失败");
        sh.file = dest;
        sh.size = dest.length();
        s.shares.put(sh.token, sh);
        if (u.daily >= 0 || u.account != null) {
            int n = used(s, u) + 1;
            s.uploadCounts.put(u.countKey, new String[] { Store.today(), String.valueOf(n) });
        }
        return sh;
    }

    private static Map<String, Object> shareJson(Store.Share sh) {
        return Json.map("ok", true, "token", sh.token, "link", "/s/" + sh.token, "name", sh.name, "size", sh.size,
                "mime", sh.mime, "days", sh.days, "createdAt", sh.createdAt, "expiresAt", sh.expiresAt,
                "delToken", sh.delToken);
    }

    private static Map<String, Object> item(Store.Share sh, long now) {
        return Json.map("token", sh.token, "name", sh.name, "size", sh.size, "mime", sh.mime, "days", sh.days,
                "createdAt", sh.createdAt, "expiresAt", sh.expiresAt,
                "remainMs", sh.expiresAt == 0 ? -1 : Math.max(0, sh.expiresAt - now),
                "downloads", sh.downloads, "delToken", sh.delToken, "clientId", sh.clientId,
                "status", sh.status, "reviewNote", sh.reviewNote);
    }

    // ------------------------------------------------------------------ chunked

    private static Object init(Store s, JsonObject o) throws IOException {
        String clientId = Json.str(o, "clientId");
        Uploader u = uploader(s, Json.str(o, "token"), Json.str(o, "adminKey"), clientId);
        long size = Json.lng(o, "size", 0);
        String resume = Json.str(o, "uploadId");
        Session old = SESSIONS.get(resume);
        if (old != null && old.size == size && old.clientId.equals(clientId)) {
            return sessionJson(old);
        }
        check(s, u, clientId, size);
        Session ss = new Session();
        ss.id = "up_" + s.hex(12);
        ss.name = Store.clip(Req.decode(Json.str(o, "name")), 120);
        ss.mime = Json.str(o, "mime");
        ss.clientId = clientId;
        ss.owner = u.account == null ? "" : u.account.username;
        ss.privileged = u.privileged;
        ss.days = days(Json.lng(o, "days", 7));
        ss.size = size;
        ss.chunkSize = CHUNK_SIZE;
        ss.chunks = (int) ((size + CHUNK_SIZE - 1) / CHUNK_SIZE);
        ss.file = File.createTempFile("chunks", ".part", s.blobDir);
        try (RandomAccessFile raf = new RandomAccessFile(ss.file, "rw")) { raf.setLength(size); }
        SESSIONS.put(ss.id, ss);
        return sessionJson(ss);
    }

    private static Object sessionJson(Session ss) {
        List<Integer> rec = new ArrayList<>();
        for (int i = ss.received.nextSetBit(0); i >= 0; i = ss.received.nextSetBit(i + 1)) rec.add(i);
        return Json.map("ok", true, "uploadId", ss.id, "chunkSize", ss.chunkSize, "chunks", ss.chunks, "received", rec);
    }

    private static Object chunk(Store s, Req r) throws IOException {
        byte[] data = r.body();
        synchronized (s) {
            Session ss = SESSIONS.get(r.header("X-Upload-Id"));
            if (ss == null) throw new ApiError(404, "上传会话不存在或已过期");
            int idx;
            try { idx = Integer.parseInt(r.header("X-Chunk-Index").trim()); } catch (Exception e) { idx = -1; }
            if (idx < 0 || idx >= ss.chunks) throw new ApiError(400, "分片序号无效");
            long off = (long) idx * ss.chunkSize;
            long want = Math.min(ss.chunkSize, ss.size - off);
            if (data.length != want) throw new ApiError(400, "分片大小不符：应为 " + want + " 字节，收到 " + data.length);
            try (RandomAccessFile raf = new RandomAccessFile(ss.file, "rw")) {
                raf.seek(off);
                raf.write(data);
            }
            ss.received.set(idx);
            return Json.map("ok", true, "index", idx, "received", ss.received.cardinality());
        }
    }

    private static Object complete(Store s, String uploadId) {
        Session ss = SESSIONS.get(uploadId);
        if (ss == null) throw new ApiError(404, "上传会话不存在或已过期");
        int missing = ss.chunks - ss.received.cardinality();
        if (missing > 0) throw new ApiError(400, "还有 " + missing + " 个分片未上传");
        Uploader u = new Uploader();
        u.account = s.accounts.get(ss.owner.toLowerCase());
        u.privileged = ss.privileged;
        u.daily = ss.privileged ? -1 : s.freeUserDailyUploads;
        u.countKey = u.account != null ? "acct:" + ss.owner.toLowerCase() : "cid:" + ss.clientId;
        if (u.daily >= 0 && used(s, u) >= u.daily) {
            throw new ApiError(429, "今日上传次数已用完（每日 " + u.daily + " 次），明天自动重置");
        }
        SESSIONS.remove(uploadId);
        return shareJson(create(s, u, ss.file, ss.name, ss.mime, ss.days, ss.clientId));
    }

    // ------------------------------------------------------------------ list, owner actions, links

    private static Object list(Store s, String cid) {
        List<Object> items = new ArrayList<>();
        long now = System.currentTimeMillis();
        if (!cid.isEmpty()) {
            List<Store.Share> all = new ArrayList<>(s.shares.values());
            for (int i = all.size() - 1; i >= 0; i--) {
                Store.Share sh = all.get(i);
                if (cid.equals(sh.clientId) && !"deleted".equals(sh.status) && !expired(sh, now)) items.add(item(sh, now));
            }
        }
        return Json.map("ok", true, "total", items.size(), "items", items);
    }

    private static Store.Share owned(Store s, JsonObject o) {
        Store.Share sh = s.shares.get(Json.str(o, "token"));
        if (sh == null || "deleted".equals(sh.status)) throw new ApiError(404, "文件不存在或已删除");
        if (!sh.delToken.equals(Json.str(o, "delToken"))) throw new ApiError(403, "删除凭证不匹配，无权操作这个文件");
        return sh;
    }

    private static void remove(Store.Share sh, String note) {
        sh.status = "deleted";
        sh.reviewNote = note;
        if (sh.file != null) sh.file.delete();
    }

    private static Object download(Store s, String token) {
        Store.Share sh = s.shares.get(token);
        if (sh == null || "deleted".equals(sh.status)) throw new ApiError(404, "文件不存在或已被删除");
        if (expired(sh, System.currentTimeMillis())) throw new ApiError(410, "这个文件已过期，已被回收");
        if ("rejected".equals(sh.status)) throw new ApiError(403, "这个文件已被管理员打回：" + sh.reviewNote);
        sh.downloads++;
        return Res.file(sh.file, sh.mime, sh.name, true);
    }
}
