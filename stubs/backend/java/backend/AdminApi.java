/*
 * Stand-in backend: the admin console on cloud.example (CloudAdminApi / CloudAdminActivity,
 * PasswordRecoveryActivity): overview, accounts and roles, system settings, restart, server files.
 * The credential is the developer key or the token of an admin/developer account; roles are given
 * only here, by a developer.
 */
package backend;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class AdminApi {
    private static final String CLOUD = "cloud.example";

    private AdminApi() {}

    static void register(StubBackend b) {
        Store s = b.store;
        b.route(CLOUD, "POST", "/api/console/overview", r -> {
            synchronized (s) { s.requireCred(r.credential()); return overview(s); }
        });
        b.route(CLOUD, "POST", "/api/admin/accounts", r -> {
            synchronized (s) {
                s.requireCred(r.credential());
                String kw = Json.str(r.json(), "keyword").trim().toLowerCase(Locale.ROOT);
                List<Object> items = new ArrayList<>();
                for (Store.Account a : s.accounts.values()) {
                    if (kw.isEmpty() || a.username.toLowerCase(Locale.ROOT).contains(kw)
                            || a.uid.toLowerCase(Locale.ROOT).contains(kw) || a.note.toLowerCase(Locale.ROOT).contains(kw)) {
                        items.add(s.accountJson(a));
                    }
                }
                return Json.map("ok", true, "total", items.size(), "items", items);
            }
        });
        b.route(CLOUD, "POST", "/api/admin/account/set", r -> {
            synchronized (s) { return accountSet(s, s.requireCred(r.credential()), r.json()); }
        });
        b.route(CLOUD, "POST", "/api/admin/settings", r -> {
            synchronized (s) { s.requireCred(r.credential()); return Json.map("ok", true, "settings", s.settingsJson()); }
        });
        b.route(CLOUD, "POST", "/api/admin/settings/set", r -> {
            synchronized (s) { s.requireDeveloper(r.credential()); return settingsSet(s, r.json()); }
        });
        b.route(CLOUD, "POST", "/api/admin/restart", r -> {
            synchronized (s) {
                s.requireDeveloper(r.credential());
                String reason = Store.clip(Json.str(r.json(), "reason"), 200);
                s.lastRestartReason = reason.isEmpty() ? "后台手动重启" : reason;
                s.lastRestartAt = System.currentTimeMillis();
                // Nothing is lost in a restart of this stand-in: its state stays in memory.
                return Json.map("ok", true, "estimatedSeconds", 3, "reason", s.lastRestartReason);
            }
        });
        b.route(CLOUD, "POST", "/api/admin/files", r -> {
            synchronized (s) { s.requireCred(r.credential()); return files(s); }
        });
        b.route(CLOUD + " admin-backend.example backend.example", "GET", "/api/admin/files/download", r -> {
            synchronized (s) {
                s.requireCred(r.query("key"));
                File f = siteFile(s, r.query("name"));
                if (f == null) throw new ApiError(404, "文件不存在");
                return Res.file(f, mimeOf(f.getName()), f.getName(), true);
            }
        });
    }

    // ------------------------------------------------------------------ overview

    private static Object overview(Store s) {
        int total = 0, hidden = 0, comments = 0;
        for (Store.Msg m : s.messages) { total++; if (m.hidden) hidden++; comments += m.comments.size(); }
        int shTotal = 0, shActive = 0, downloads = 0;
        long used = 0;
        Map<String, Map<String, Object>> users = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        for (Store.Share sh : s.shares.values()) {
            if ("deleted".equals(sh.status)) continue;
            shTotal++;
            if ("active".equals(sh.status) && !ShareApi.expired(sh, now)) shActive++;
            downloads += sh.downloads;
            used += sh.size;
            Map<String, Object> u = users.computeIfAbsent(sh.clientId, k -> Json.map("cid", k, "files", 0, "downloads", 0, "bytes", 0L, "lastAt", 0L));
            u.put("files", (Integer) u.get("files") + 1);
            u.put("downloads", (Integer) u.get("downloads") + sh.downloads);
            u.put("bytes", (Long) u.get("bytes") + sh.size);
            u.put("lastAt", Math.max((Long) u.get("lastAt"), sh.createdAt));
        }
        int accTotal = 0, devs = 0, admins = 0, patrons = 0, unl = 0;
        for (Store.Account a : s.accounts.values()) {
            accTotal++;
            if ("developer".equals(a.role)) devs++;
            if ("admin".equals(a.role)) admins++;
            if ("patron".equals(a.role)) patrons++;
            if (a.unlimited) unl++;
        }
        List<Object> apks = new ArrayList<>();
        for (File f : siteFiles(s)) {
            if (f.getName().toLowerCase(Locale.ROOT).endsWith(".apk")) {
                apks.add(Json.map("name", rel(s, f), "size", f.length(), "mtime", f.lastModified()));
            }
        }
        return Json.map("ok", true,
                "messages", Json.map("total", total, "visible", total - hidden, "hidden", hidden, "comments", comments),
                "shares", Json.map("total", shTotal, "active", shActive, "downloads", downloads, "usedBytes", used),
                "accounts", Json.map("total", accTotal, "developers", devs, "admins", admins, "patrons", patrons, "unlimited", unl),
                "settings", s.settingsJson(),
                "shareUsers", new ArrayList<>(users.values()),
                "apks", apks);
    }

    // ------------------------------------------------------------------ accounts

    private static Object accountSet(Store s, Store.Cred c, JsonObject o) {
        String action = Json.str(o, "action");
        Store.Account a = s.accountByIdent(Json.str(o, "ident"));
        if (a == null) throw new ApiError(404, "账号不存在");
        boolean roleAction = action.matches("(un)?set(developer|admin|patron)");
        // Roles are given and taken by a developer only; a developer's account is a developer's business.
        if ((roleAction || "developer".equals(a.role)) && !c.developer()) throw new ApiError(403, "只有开发者或开发者密钥能任免角色或处理开发者账号");
        Map<String, Object> out = Json.map("ok", true);
        switch (action) {
            case "setdeveloper": a.role = "developer"; break;
            case "setadmin": a.role = "admin"; break;
            case "setpatron": a.role = "patron"; break;
            case "unsetdeveloper": case "unsetadmin": case "unsetpatron":
                if (a.role.equals(action.substring(5))) a.role = "user";
                break;
            case "unlimited": a.unlimited = true; break;
            case "unlimit": a.unlimited = false; break;
            case "limit": {
                long n = Json.lng(o, "dailyLimit", -1);
                if (n < 0 || n > 100000) throw new ApiError(400, "每日次数需在 0 到 100000 之间");
                a.dailyLimit = (int) n;
                break;
            }
            case "uploadlimit": {
                long n = Json.lng(o, "uploadLimitMB", -1);
                if (n < 0 || n > 2048) throw new ApiError(400, "上传上限需在 0 到 2048 MB 之间");
                a.uploadLimitMB = (int) n;
                break;
            }
            case "clearuploadlimit": a.uploadLimitMB = 0; break;
            case "enable": a.disabled = false; break;
            case "disable":
                if (c.account == a) throw new ApiError(400, "不能禁用自己正在使用的账号");
                a.disabled = true;
                break;
            case "note": a.note = Store.clip(Json.str(o, "note"), 500); break;
            case "delete":
                if (c.account == a) throw new ApiError(400, "不能删除自己正在使用的账号");
                s.dropSessions(a);
                s.accounts.values().remove(a);
                return out;
            case "resetpwd": {
                String np = Json.str(o, "newPassword");
                if (np.isEmpty()) {
                    np = s.hex(5);
                    out.put("tempPassword", np);
                }
                AccountApi.setPassword(s, a, np);
                s.dropSessions(a);
                break;
            }
            default: throw new ApiError(400, "未知操作：" + action);
        }
        out.put("account", s.accountJson(a));
        return out;
    }

    // ------------------------------------------------------------------ settings

    private static Object settingsSet(Store s, JsonObject o) {
        int changed = 0;
        if (Json.has(o, "maxShareFileMB")) { s.maxShareFileMB = range(o, "maxShareFileMB", 1, 2048); changed++; }
        if (Json.has(o, "maxShareTotalMB")) { s.maxShareTotalMB = range(o, "maxShareTotalMB", 64, 16384); changed++; }
        if (Json.has(o, "defaultDailyLimit")) { s.defaultDailyLimit = range(o, "defaultDailyLimit", 0, 100000); changed++; }
        if (Json.has(o, "freeUserShareMB")) { s.freeUserShareMB = range(o, "freeUserShareMB", 1, 16384); changed++; }
        if (Json.has(o, "freeUserDailyUploads")) { s.freeUserDailyUploads = range(o, "freeUserDailyUploads", 0, 100000); changed++; }
        if (Json.has(o, "springFestivalEnabled")) { s.springFestivalEnabled = Json.bool(o, "springFestivalEnabled"); changed++; }
        if (changed == 0) throw new ApiError(400, "没有要修改的设置项");
        return Json.map("ok", true, "settings", s.settingsJson());
    }

    private static int range(JsonObject o, String k, int min, int max) {
        long v = Json.lng(o, k, Long.MIN_VALUE);
        if (v < min || v > max) throw new ApiError(400, k + " 需在 " + min + " 到 " + max + " 之间");
        return (int) v;
    }

    // ------------------------------------------------------------------ server files (the data folder's site/)

    static List<File> siteFiles(Store s) {
        List<File> out = new ArrayList<>();
        walk(s.siteDir, out);
        out.sort(Comparator.comparing(f -> rel(s, f)));
        return out;
    }

    private static void walk(File dir, List<File> out) {
        File[] fs = dir.listFiles();
        if (fs == null) return;
        for (File f : fs) {
            if (f.isDirectory()) walk(f, out);
            else if (f.isFile() && !f.getName().startsWith(".")) out.add(f);
        }
    }

    static String rel(Store s, File f) {
        return s.siteDir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** A file under site/ by its relative name; null when absent or outside the folder. */
    static File siteFile(Store s, String name) {
        if (name == null || name.isEmpty() || name.startsWith("/") || name.contains("..") || name.contains("\\")) return null;
        File f = new File(s.siteDir, name);
        return f.isFile() ? f : null;
    }

    private static Object files(Store s) {
        String[][] cats = {
                { "安装包", ".apk" },
                { "后台网页", ".html .htm .css" },
                { "服务端指令 / 模块 JS", ".js .mjs .cjs" },
                { "数据配置", ".json .txt .yml .yaml .conf .ini .xml" },
                { "脚本", ".sh .py .bat" } };
        Map<String, List<Object>> byCat = new LinkedHashMap<>();
        for (String[] c : cats) byCat.put(c[0], new ArrayList<>());
        byCat.put("其它", new ArrayList<>());
        List<File> all = siteFiles(s);
        for (File f : all) {
            String n = f.getName().toLowerCase(Locale.ROOT);
            String ext = n.lastIndexOf('.') >= 0 ? n.substring(n.lastIndexOf('.')) : "";
            String cat = "其它";
            for (String[] c : cats) if (!ext.isEmpty() && (" " + c[1] + " ").contains(" " + ext + " ")) { cat = c[0]; break; }
            byCat.get(cat).add(Json.map("name", rel(s, f), "size", f.length(), "mtime", f.lastModified()));
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : byCat.entrySet()) {
            out.add(Json.map("label", e.getKey(), "count", e.getValue().size(), "items", e.getValue()));
        }
        return Json.map("ok", true, "total", all.size(), "categories", out);
    }

    static String mimeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".js") || n.endsWith(".mjs")) return "text/javascript; charset=utf-8";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".css")) return "text/css; charset=utf-8";
        if (n.endsWith(".txt") || n.endsWith(".sh") || n.endsWith(".py")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }
}
