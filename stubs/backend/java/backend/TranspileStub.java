package backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;

/**
 * Stand-in backend: the script transpiler of transpile.example (LxMusicApi
 * /api/music/transpile {codeB64} → {ok, codeB64}). It rewrites the newer syntax that Rhino
 * (ES6 level, interpreted) rejects - optional chaining on plain names (a?.b) and nullish
 * coalescing (a ?? b) - into older forms, then compiles the result with Rhino itself; code that
 * still does not compile is refused with Rhino's message.
 */
final class TranspileStub {
    private static final int MAX = 2 * 1024 * 1024;
    private static final Pattern OPT_CHAIN = Pattern.compile("(?<![\\w$.])([A-Za-z_$][\\w$]*(?:\\.[A-Za-z_$][\\w$]*)*)\\?\\.([A-Za-z_$][\\w$]*)");
    private static final Pattern NULLISH = Pattern.compile("(?<![\\w$.])([A-Za-z_$][\\w$]*(?:\\.[A-Za-z_$][\\w$]*)*)\\s*\\?\\?\\s*([\\w$.]+|'[^'\\n]*'|\"[^\"\\n]*\")");

    private TranspileStub() {}

    static void register(StubBackend b) {
        b.route("transpile.example", "POST", "/api/music/transpile", r -> {
            JsonObject in = r.json();
            String code;
            try { code = new String(Base64.getMimeDecoder().decode(Json.str(in, "codeB64")), StandardCharsets.UTF_8); }
            catch (Exception e) { throw new ApiError(400, "codeB64 不是有效的 Base64"); }
            if (code.trim().isEmpty()) throw new ApiError(400, "脚本为空");
            if (code.length() > MAX) throw new ApiError(413, "脚本超过 2MB");
            String out = rewrite(code);
            String err = compileError(out);
            if (err != null) return Json.map("ok", false, "error", "转译后仍无法编译：" + err);
            return Json.map("ok", true, "changed", !out.equals(code),
                    "codeB64", Base64.getEncoder().encodeToString(out.getBytes(StandardCharsets.UTF_8)));
        });
    }

    static String rewrite(String code) {
        String cur = code, prev;
        do {
            prev = cur;
            Matcher m = OPT_CHAIN.matcher(cur);
            cur = m.replaceFirst(mr -> Matcher.quoteReplacement("(" + mr.group(1) + "==null?void 0:" + mr.group(1) + "." + mr.group(2) + ")"));
        } while (!cur.equals(prev));
        do {
            prev = cur;
            Matcher m = NULLISH.matcher(cur);
            cur = m.replaceFirst(mr -> Matcher.quoteReplacement("(" + mr.group(1) + "!=null?" + mr.group(1) + ":" + mr.group(2) + ")"));
        } while (!cur.equals(prev));
        return cur;
    }

    /** Rhino's compile error for the code (ES6, interpreted, as the app runs it), or null. */
    private static String compileError(String code) {
        Context cx = Context.enter();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.setOptimizationLevel(-1);
            cx.compileString(code, "source.js", 1, null);
            return null;
        } catch (Exception e) {
            return e.getMessage();
        } finally {
            Context.exit();
        }
    }
}
