/*
 * Stand-in backend: the service desk of service-desk.example (ServiceDeskActivity /api/ops/*):
 * announcements and the app's release notes (kept by the operator in the data folder as
 * ops/announcements.json and ops/releases.json, newest first), and the app-publishing tool:
 * create an app, bump its version (build numbers count up) with a scaffold of integration files,
 * list apps, check for updates.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ServiceDeskStub {
    private static final String HOST = "service-desk.example";

    static final class App {
        String id, name, packageName;
        long createdAt;
        final List<Map<String, Object>> versions = new ArrayList<>();
    }

    private static final Map<String, App> APPS = new LinkedHashMap<>();

    private ServiceDeskStub() {}

    static void register(StubBackend b) {
        b.route(HOST, "GET", "/api/ops/announcement/list", r -> {
            JsonArray all = opsFile("announcements.json");
            int n = 10;
            try { n = Math.max(1, Math.min(50, Integer.parseInt(r.query("n")))); } catch (Exception ignored) {}
            JsonArray out = new JsonArray();
            for (int i = 0; i < all.size() && i < n; i++) out.add(all.get(i));
            return Json.map("ok", true, "announcements", out);
        });
        b.route(HOST, "GET", "/api/ops/release/latest", r -> {
            String channel = r.query("channel").isEmpty() ? "stable" : r.query("channel");
            JsonArray list = new JsonArray();
            for (JsonElement e : opsFile("releases.json")) {
                JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : null;
                if (o != null && (Json.str(o, "channel").isEmpty() || Json.str(o, "channel").equals(channel))) list.add(o);
            }
            return Json.map("ok", true, "channel", channel, "latest", list.size() > 0 ? list.get(0) : null, "changelog", list);
        });
        b.route(HOST, "POST", "/api/ops/app/create", r -> {
            JsonObject in = r.json();
            String name = Store.clip(Json.str(in, "name"), 40), pkg = Json.str(in, "packageName").trim();
            if (name.isEmpty()) throw new ApiError(400, "应用名称必填");
            if (!pkg.isEmpty() && !pkg.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")) throw new ApiError(400, "包名格式不对，应类似 com.example.app");
            synchronized (APPS) {
                if (!pkg.isEmpty()) for (App a : APPS.values()) if (pkg.equals(a.packageName)) throw new ApiError(409, "该包名已创建过：" + a.id);
                App a = new App();
                a.id = "app_" + Long.toString(System.nanoTime() % 2176782336L, 36);
                a.name = name;
                a.packageName = pkg;
                a.createdAt = System.currentTimeMillis();
                APPS.put(a.id, a);
                return Json.map("ok", true, "app", json(a));
            }
        });
        b.route(HOST, "POST", "/api/ops/app/version/bump", r -> {
            JsonObject in = r.json();
            synchronized (APPS) {
                App a = APPS.get(Json.str(in, "id"));
                if (a == null) throw new ApiError(404, "应用不存在");
                String vn = Json.str(in, "versionName").trim().isEmpty() ? "1.0.0" : Store.clip(Json.str(in, "versionName"), 32);
                long code = a.versions.isEmpty() ? 1 : ((Number) a.versions.get(a.versions.size() - 1).get("versionCode")).longValue() + 1;
                List<String> plats = new ArrayList<>();
                if (in.has("platforms") && in.get("platforms").isJsonArray()) for (JsonElement e : in.getAsJsonArray("platforms")) plats.add(e.getAsString());
                if (plats.isEmpty()) plats.add("android");
                Map<String, Object> v = Json.map("versionName", vn, "versionCode", code, "changelog", Store.clip(Json.str(in, "changelog"), 2000),
                        "platforms", plats, "time", System.currentTimeMillis());
                a.versions.add(v);
                return Json.map("ok", true, "app", json(a), "version", v, "scaffold", Json.map("files", scaffold(a, v, plats)));
            }
        });
        b.route(HOST, "GET", "/api/ops/app/list", r -> {
            synchronized (APPS) {
                List<Object> l = new ArrayList<>();
                for (App a : APPS.values()) l.add(json(a));
                return Json.map("ok", true, "apps", l);
            }
        });
        b.route(HOST, "GET", "/api/ops/app/check-update", r -> {
            long current;
            try { current = Long.parseLong(r.query("current").trim()); } catch (Exception e) { throw new ApiError(400, "current 需为构建号（数字）"); }
            synchronized (APPS) {
                App a = APPS.get(r.query("id").trim());
                if (a == null) return Json.map("ok", false, "hasUpdate", false, "error", "应用不存在");
                Map<String, Object> latest = a.versions.isEmpty() ? null : a.versions.get(a.versions.size() - 1);
                boolean has = latest != null && ((Number) latest.get("versionCode")).longValue() > current;
                return Json.map("ok", true, "hasUpdate", has, "current", current, "latest", latest);
            }
        });
    }

    private static JsonArray opsFile(String name) {
        File f = new File(new File(Loopback.dataDir(), "ops"), name);
        if (!f.isFile()) return new JsonArray();
        try {
            JsonElement e = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        } catch (Exception e) {
            throw new ApiError(500, "运营数据文件损坏：" + name);
        }
    }

    private static Map<String, Object> json(App a) {
        Map<String, Object> latest = a.versions.isEmpty() ? null : a.versions.get(a.versions.size() - 1);
        return Json.map("id", a.id, "name", a.name, "packageName", a.packageName, "createdAt", a.createdAt,
                "versionCount", a.versions.size(), "latest", latest);
    }

    /** The integration files handed out with a version: config, README and a checker per platform. */
    private static List<Object> scaffold(App a, Map<String, Object> v, List<String> plats) {
        String url = "https://" + HOST + "/api/ops/app/check-update?id=" + a.id + "&current=";
        List<Object> files = new ArrayList<>();
        files.add(Json.map("path", "update-config.json", "content", Json.GSON.toJson(Json.map("appId", a.id, "name", a.name,
                "packageName", a.packageName, "versionName", v.get("versionName"), "versionCode", v.get("versionCode"),
                "checkUrl", url + "{versionCode}"))));
        files.add(Json.map("path", "README.md", "content", "# " + a.name + " 检查更新接入\n\n应用ID：" + a.id + "\n当前构建号："
                + v.get("versionCode") + "（" + v.get("versionName") + "）\n\n请求 `GET " + url + "<当前构建号>`，返回 JSON：\n"
                + "`hasUpdate` 为 true 时，`latest` 里有新版本的 versionName、versionCode 和 changelog。\n"));
        if (plats.contains("android")) {
            files.add(Json.map("path", "android/UpdateChecker.java", "content",
                    "import java.io.InputStream;\nimport java.net.HttpURLConnection;\nimport java.net.URL;\nimport org.json.JSONObject;\n\n"
                    + "/** 检查 " + a.name + " 是否有新版本（请在后台线程调用）。 */\npublic final class UpdateChecker {\n"
                    + "    public static JSONObject check(long currentVersionCode) throws Exception {\n"
                    + "        HttpURLConnection c = (HttpURLConnection) new URL(\"" + url + "\" + currentVersionCode).openConnection();\n"
                    + "        try (InputStream in = c.getInputStream()) {\n"
                    + "            return new JSONObject(new String(in.readAllBytes(), \"UTF-8\"));\n"
                    + "        } finally { c.disconnect(); }\n    }\n}\n"));
        }
        if (plats.contains("desktop")) {
            files.add(Json.map("path", "desktop/check_update.py", "content",
                    "import json, urllib.request\n\n\ndef check(current_version_code):\n"
                    + "    with urllib.request.urlopen(\"" + url + "\" + str(current_version_code)) as r:\n"
                    + "        return json.load(r)\n\n\nif __name__ == \"__main__\":\n    print(check(" + v.get("versionCode") + "))\n"));
        }
        return files;
    }
}
