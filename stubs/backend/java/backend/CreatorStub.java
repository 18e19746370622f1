/*
 * Stand-in backend: the "creator" service of creator.example (questionnaires, sites and pages;
 * CreatorApi): POST /api/creator/{list,create,save,status,results,delete}, GET
 * /api/creator/get?id=, POST /api/creator/upload?name= (raw bytes, gives a file URL), the public
 * page /creator-view?id= that shows a work and takes answers (POST /creator-view/submit), and
 * /creator-admin; the links it hands out carry the creator's sharecode, which the gateway asks
 * for. A creator key owns its works; each work's editKey guards its changes.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CreatorStub {
    private static final String HOST = "creator.example";
    private static final long MAX_UPLOAD = 10L * 1024 * 1024;

    static final class Work {
        String id, key, editKey, type, status = "open", sharecode;
        long createdAt, updatedAt;
        JsonObject body = new JsonObject();
        final List<Map<String, Object>> submissions = new ArrayList<>();
    }

    private static final Map<String, Work> WORKS = new LinkedHashMap<>();
    private static long seq;

    private CreatorStub() {}

    static void register(StubBackend b) {
        Store s = b.store;
        b.route(HOST, "POST", "/api/creator/list", r -> {
            String key = need(r.json(), "key");
            synchronized (WORKS) {
                List<Object> l = new ArrayList<>();
                for (Work w : WORKS.values()) {
                    if (!key.equals(w.key)) continue;
                    Map<String, Object> m = brief(w);
                    m.put("editKey", w.editKey);
                    l.add(0, m);
                }
                return Json.map("ok", true, "items", l);
            }
        });
        b.route(HOST, "POST", "/api/creator/create", r -> {
            JsonObject in = r.json();
            String key = need(in, "key"), type = Json.str(in, "type");
            if (!type.equals("form") && !type.equals("site") && !type.equals("page")) throw new ApiError(400, "类型只能是 form、site 或 page");
            String title = Store.clip(Json.str(in, "title"), 60);
            if (title.isEmpty()) throw new ApiError(400, "标题不能为空");
            Work w = new Work();
            synchronized (WORKS) {
                w.id = "c" + Long.toString(System.currentTimeMillis(), 36) + (++seq);
                w.key = key; w.type = type; w.sharecode = r.query("sharecode");
                synchronized (s) { w.editKey = s.hex(8); }
                w.createdAt = w.updatedAt = System.currentTimeMillis();
                w.body.addProperty("title", title);
                w.body.addProperty("desc", "");
                w.body.add("sections", new JsonArray());
                WORKS.put(w.id, w);
            }
            return Json.map("ok", true, "id", w.id, "editKey", w.editKey, "viewLink", viewLink(w), "adminLink", adminLink(w));
        });
        b.route(HOST, "GET", "/api/creator/get", r -> {
            synchronized (WORKS) {
                Work w = work(r.query("id"));
                return Json.map("ok", true, "item", item(w));
            }
        });
        b.route(HOST, "POST", "/api/creator/save", r -> {
            JsonObject in = r.json();
            synchronized (WORKS) {
                Work w = edit(in);
                for (String k : new String[] { "title", "desc", "cover", "header", "footer", "sections" }) {
                    if (in.has(k)) w.body.add(k, in.get(k));
                }
                if (Json.str(w.body, "title").trim().isEmpty()) throw new ApiError(400, "标题不能为空");
                w.updatedAt = System.currentTimeMillis();
                return Json.map("ok", true, "item", item(w));
            }
        });
        b.route(HOST, "POST", "/api/creator/status", r -> {
            JsonObject in = r.json();
            synchronized (WORKS) {
                Work w = edit(in);
                String st = Json.str(in, "status");
                if (!st.equals("open") && !st.equals("closed")) throw new ApiError(400, "状态只能是 open 或 closed");
                w.status = st;
                return Json.map("ok", true, "status", st);
            }
        });
        b.route(HOST, "POST", "/api/creator/results", r -> {
            JsonObject in = r.json();
            synchronized (WORKS) {
                Work w = edit(in);
                return Json.map("ok", true, "total", w.submissions.size(), "submissions", new ArrayList<>(w.submissions));
            }
        });
        b.route(HOST, "POST", "/api/creator/delete", r -> {
            JsonObject in = r.json();
            synchronized (WORKS) {
                Work w = edit(in);
                WORKS.remove(w.id);
                return Json.map("ok", true);
            }
        });
        b.route(HOST, "POST", "/api/creator/upload", r -> {
            byte[] data = r.body();
            if (data.length == 0) throw new ApiError(400, "文件为空");
            if (data.length > MAX_UPLOAD) throw new ApiError(413, "文件超过 10MB 上限");
            String name = Store.clip(r.query("name"), 80).replaceAll("[^A-Za-z0-9._-]", "_");
            File dir = new File(Loopback.dataDir(), "creator");
            dir.mkdirs();
            String id;
            synchronized (s) { id = s.hex(8); }
            Files.write(new File(dir, id).toPath(), data);
            return Json.map("ok", true, "url", "https://" + HOST + "/api/creator/file/" + id + "/" + (name.isEmpty() ? "file" : name)
                    + "?sharecode=" + r.query("sharecode"));
        });
        b.route(HOST, "GET", "/api/creator/file/*", r -> {
            String[] p = r.path.substring("/api/creator/file/".length()).split("/");
            File f = new File(new File(Loopback.dataDir(), "creator"), p[0].replaceAll("[^0-9a-f]", ""));
            if (!f.isFile()) throw new ApiError(404, "文件不存在");
            String name = p.length > 1 ? p[1] : "file";
            return MediaFiles.serve(r, f, MediaFiles.mimeOf(name), name, false);
        });
        b.route(HOST, "GET", "/creator-view", r -> {
            synchronized (WORKS) { return Res.html(200, view(work(r.query("id")), r.query("sharecode"), "")); }
        });
        b.route(HOST, "POST", "/creator-view/submit", r -> {
            Map<String, String> form = r.form();
            synchronized (WORKS) {
                Work w = work(form.getOrDefault("id", ""));
                if (!w.status.equals("open")) return Res.html(403, view(w, r.query("sharecode"), "该问卷已停止收集"));
                Map<String, Object> answers = new LinkedHashMap<>();
                for (JsonObject q : questions(w)) {
                    String qid = Json.str(q, "id");
                    String v = form.getOrDefault("q_" + qid, "").trim();
                    if (Json.bool(q, "required") && v.isEmpty()) return Res.html(400, view(w, r.query("sharecode"), "请回答：" + Json.str(q, "title")));
                    answers.put(qid, v);
                }
                w.submissions.add(Json.map("time", System.currentTimeMillis(), "answers", answers));
                return Res.html(200, view(w, r.query("sharecode"), "提交成功，谢谢！"));
            }
        });
        b.route(HOST, "GET", "/creator-admin", r -> Res.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>创作后台</title></head>"
                + "<body><h3>创作后台</h3><p>在应用内的「创作」里管理作品；单个作品的管理链接带有它的编辑密钥（k=）。</p></body></html>"));
    }

    private static String need(JsonObject in, String k) {
        String v = Json.str(in, k).trim();
        if (v.isEmpty()) throw new ApiError(401, "缺少创作密钥");
        return v;
    }

    private static Work work(String id) {
        Work w = WORKS.get(id == null ? "" : id.trim());
        if (w == null) throw new ApiError(404, "作品不存在或已删除");
        return w;
    }

    private static Work edit(JsonObject in) {
        Work w = work(Json.str(in, "id"));
        if (!w.editKey.equals(Json.str(in, "editKey"))) throw new ApiError(403, "编辑密钥不对，无权修改该作品");
        return w;
    }

    private static String viewLink(Work w) { return "https://" + HOST + "/creator-view?id=" + w.id + "&sharecode=" + w.sharecode; }

    private static String adminLink(Work w) { return "https://" + HOST + "/creator-admin?id=" + w.id + "&sharecode=" + w.sharecode + "&k=" + w.editKey; }

    private static Map<String, Object> brief(Work w) {
        return Json.map("id", w.id, "type", w.type, "title", Json.str(w.body, "title"), "status", w.status,
                "submissions", w.submissions.size(), "viewLink", viewLink(w), "adminLink", adminLink(w),
                "createdAt", w.createdAt, "updatedAt", w.updatedAt);
    }

    private static JsonObject item(Work w) {
        JsonObject o = w.body.deepCopy();
        o.addProperty("id", w.id);
        o.addProperty("type", w.type);
        o.addProperty("status", w.status);
        o.addProperty("viewLink", viewLink(w));
        o.addProperty("adminLink", adminLink(w));
        o.addProperty("submissions", w.submissions.size());
        return o;
    }

    private static List<JsonObject> questions(Work w) {
        List<JsonObject> l = new ArrayList<>();
        JsonElement secs = w.body.get("sections");
        if (secs == null || !secs.isJsonArray()) return l;
        for (JsonElement s : secs.getAsJsonArray()) {
            if (!s.isJsonObject() || !s.getAsJsonObject().has("questions") || !s.getAsJsonObject().get("questions").isJsonArray()) continue;
            for (JsonElement q : s.getAsJsonObject().getAsJsonArray("questions")) if (q.isJsonObject()) l.add(q.getAsJsonObject());
        }
        return l;
    }

    private static String view(Work w, String sharecode, String notice) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>")
                .append(Pages.esc(Json.str(w.body, "title"))).append("</title></head><body><h2>").append(Pages.esc(Json.str(w.body, "title"))).append("</h2>");
        if (!notice.isEmpty()) sb.append("<p><b>").append(Pages.esc(notice)).append("</b></p>");
        sb.append("<p>").append(Pages.esc(Json.str(w.body, "desc"))).append("</p>");
        boolean form = w.type.equals("form");
        if (form) sb.append("<form method=\"post\" action=\"/creator-view/submit?sharecode=").append(Pages.esc(sharecode))
                .append("\"><input type=\"hidden\" name=\"id\" value=\"").append(w.id).append("\">");
        JsonElement secs = w.body.get("sections");
        if (secs != null && secs.isJsonArray()) for (JsonElement se : secs.getAsJsonArray()) {
            if (!se.isJsonObject()) continue;
            JsonObject sec = se.getAsJsonObject();
            sb.append("<h3>").append(Pages.esc(Json.str(sec, "title"))).append("</h3>");
            if (sec.has("blocks") && sec.get("blocks").isJsonArray()) for (JsonElement be : sec.getAsJsonArray("blocks")) {
                if (!be.isJsonObject()) continue;
                JsonObject bl = be.getAsJsonObject();
                String kind = Json.str(bl, "kind"), content = Pages.esc(Json.str(bl, "content")), url = Pages.esc(Json.str(bl, "url"));
                switch (kind) {
                    case "heading": sb.append("<h4>").append(content).append("</h4>"); break;
                    case "image": sb.append("<img style=\"max-width:100%\" src=\"").append(url).append("\">"); break;
                    case "file": case "button": sb.append("<p><a href=\"").append(url).append("\">").append(content).append("</a></p>"); break;
                    case "quote": sb.append("<blockquote>").append(content).append("</blockquote>"); break;
                    case "divider": sb.append("<hr>"); break;
                    default: sb.append("<p>").append(content).append("</p>");
                }
            }
            if (form && sec.has("questions") && sec.get("questions").isJsonArray()) for (JsonElement qe : sec.getAsJsonArray("questions")) {
                if (!qe.isJsonObject()) continue;
                JsonObject q = qe.getAsJsonObject();
                String name = "q_" + Pages.esc(Json.str(q, "id")), type = Json.str(q, "type");
                sb.append("<p>").append(Pages.esc(Json.str(q, "title"))).append(Json.bool(q, "required") ? " *" : "").append("<br>");
                if ((type.equals("radio") || type.equals("checkbox")) && q.has("options") && q.get("options").isJsonArray()) {
                    for (JsonElement oe : q.getAsJsonArray("options")) {
                        if (!oe.isJsonObject()) continue;
                        JsonObject o = oe.getAsJsonObject();
                        sb.append("<label><input type=\"").append(type).append("\" name=\"").append(name).append("\" value=\"")
                                .append(Pages.esc(Json.str(o, "key"))).append("\"> ").append(Pages.esc(Json.str(o, "key"))).append(". ")
                                .append(Pages.esc(Json.str(o, "text"))).append("</label><br>");
                    }
                } else if (type.equals("textarea")) {
                    sb.append("<textarea name=\"").append(name).append("\"></textarea>");
                } else {
                    sb.append("<input name=\"").append(name).append("\">");
                }
                sb.append("</p>");
            }
        }
        if (form) sb.append(w.status.equals("open") ? "<button type=\"submit\">提交</button>" : "<p>已停止收集</p>").append("</form>");
        return sb.append("</body></html>").toString();
    }
}
