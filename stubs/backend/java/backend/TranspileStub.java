/*
 * Stand-in backend: the script transpiler of transpile.example (LxMusicApi
 * /api/music/transpile {codeB64} → {ok, codeB64}). It rewrites the newer syntax that Rhino
 * (ES6 level, interpreted) rejects - optional chaining on plain names (a?.b) and nullish
 * coalescing (a ?? b) - into older forms, then compiles the result with Rhino itself; code that
 * still does not compile is refused with Rhino's message.
 */
package backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;

final class TranspileStub {
    private static final int MAX = 2 * 1024 * 1024;
    private static final String NAME = "[A-Za-z_$][\\w$]*";
    /** A name followed by member steps, at least one of them optional (a.b?.c.d). */
    private static final Pattern OPT_CHAIN = Pattern.compile("(?<![\\w$.])(" + NAME + ")((?:\\??\\." + NAME + ")*\\?\\." + NAME + "(?:\\??\\." + NAME + ")*)");
    private static final Pattern NULLISH = Pattern.compile("(?<![\\w$.])(" + NAME + "(?:\\??\\." + NAME + ")*)\\s*\\?\\?\\s*([\\w$.]+|'[^'\\n]*'|\"[^\"\\n]*\")");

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
        // a ?? b first (its left side may still hold ?.), then every optional chain.
        String cur = replaceAll(code, NULLISH, m -> "(" + m.group(1) + "!=null?" + m.group(1) + ":" + m.group(2) + ")");
        return replaceAll(cur, OPT_CHAIN, m -> {
            String acc = m.group(1);
            Matcher step = Pattern.compile("(\\??)\\.(" + NAME + ")").matcher(m.group(2));
            while (step.find()) {
                acc = step.group(1).isEmpty() ? acc + "." + step.group(2) : "(" + acc + "==null?void 0:" + acc + "." + step.group(2) + ")";
            }
            return acc;
        });
    }

    private interface Rewrite { String of(Matcher m); }

    private static String replaceAll(String s, Pattern p, Rewrite w) {
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(w.of(m)));
        m.appendTail(sb);
        return sb.toString();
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
