/*
 * Stand-in backend: the sponsor list of admin-backend.example (GET /api/sponsor/list, for SponsorApi):
 * {ok, sponsors:[{name,message}], thanks, updatedAt}. The operator keeps the list in the data
 * folder as sponsors.json ({sponsors, thanks}); updatedAt is that file's time. Without the file
 * the list is empty.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class SponsorStub {
    private SponsorStub() {}

    static void register(StubBackend b) {
        b.route("admin-backend.example", "GET", "/api/sponsor/list", r -> {
            File f = new File(Loopback.dataDir(), "sponsors.json");
            List<Object> list = new ArrayList<>();
            String thanks = "", updated = "";
            if (f.isFile()) {
                JsonObject o;
                try { o = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject(); }
                catch (Exception e) { throw new ApiError(500, "赞赏名单文件损坏"); }
                if (o.has("sponsors") && o.get("sponsors").isJsonArray()) {
                    for (JsonElement e : o.getAsJsonArray("sponsors")) {
                        if (!e.isJsonObject()) continue;
                        String name = Store.clip(Json.str(e.getAsJsonObject(), "name"), 30);
                        if (!name.isEmpty()) list.add(Json.map("name", name, "message", Store.clip(Json.str(e.getAsJsonObject(), "message"), 100)));
                    }
                }
                thanks = Json.str(o, "thanks");
                updated = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA).format(new java.util.Date(f.lastModified()));
            }
            return Json.map("ok", true, "sponsors", list, "thanks", thanks, "updatedAt", updated, "count", list.size());
        });
    }
}
