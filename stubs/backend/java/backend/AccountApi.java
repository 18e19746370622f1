/*
 * Stand-in backend: the cloud account (cloud.example /api/account/*, CloudAccountApi) and the
 * access gate's status (gate.example /api/gate/status, AccessGate).
 */
package backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

final class AccountApi {
    private static final String CLOUD = "cloud.example";
    private static final int MAX_BACKUP_BYTES = 2 * 1024 * 1024;

    private AccountApi() {}

    static void register(StubBackend b) {
        Store s = b.store;
        b.route(CLOUD, "POST", "/api/account/register", r -> { synchronized (s) { return registerAcc(s, r.json()); } });
        b.route(CLOUD, "POST", "/api/account/login", r -> { synchronized (s) { return login(s, r.json()); } });
        b.route(CLOUD, "POST", "/api/account/logout", r -> {
            synchronized (s) {
                s.tokens.remove(Json.str(r.json(), "token"));
                return Json.map("ok", true);
            }
        });
        b.route(CLOUD, "POST", "/api/account/me", r -> {
            synchronized (s) {
                Store.Account a = s.requireAccount(Json.str(r.json(), "token"));
                return Json.map("ok", true, "account", s.accountJson(a));
            }
        });
        b.route(CLOUD, "POST", "/api/account/quota", r -> { synchronized (s) { return quota(s, r.json()); } });
        b.route(CLOUD, "POST", "/api/account/backup", r -> { synchronized (s) { return backup(s, r.json()); } });
        b.route(CLOUD, "POST", "/api/account/restore", r -> {
            synchronized (s) {
                Store.Account a = s.requireAccount(Json.str(r.json(), "token"));
                if (a.backup == null) throw new ApiError(404, "云端还没有备份");
                return Json.map("ok", true, "payload", a.backup, "updatedAt", a.backupAt,
                        "size", a.backup.getBytes(StandardCharsets.UTF_8).length);
            }
        });
        b.route(CLOUD, "POST", "/api/account/uid", r -> { synchronized (s) { return setUid(s, r.json()); } });
        b.route(CLOUD, "POST", "/api/account/recovery/set", r -> {
            synchronized (s) {
                JsonObject o = r.json();
                Store.Account a = s.requireAccount(Json.str(o, "token"));
                String q = Json.str(o, "question").trim(), ans = normAnswer(Json.str(o, "answer"));
                if (q.isEmpty() || ans.isEmpty()) throw new ApiError(400, "密保问题和答案都不能为空");
                if (q.length() > 100 || ans.length() > 100) throw new ApiError(400, "密保问题和答案不能超过 100 个字");
                String[] h = s.hashSecret(ans);
                a.recQuestion = q; a.recSalt = h[0]; a.recHash = h[1];
                return Json.map("ok", true);
            }
        });
        b.route(CLOUD, "POST", "/api/account/recovery/question", r -> {
            synchronized (s) {
                Store.Account a = recoveryAccount(s, Json.str(r.json(), "username"));
                return Json.map("ok", true, "question", a.recQuestion, "uid", a.uid);
            }
        });
        b.route(CLOUD, "POST", "/api/account/recovery/reset", r -> {
            synchronized (s) {
                JsonObject o = r.json();
                Store.Account a = recoveryAccount(s, Json.str(o, "username"));
                if (!Store.checkSecret(normAnswer(Json.str(o, "answer")), a.recSalt, a.recHash)) {
                    throw new ApiError(403, "密保答案不正确");
                }
                setPassword(s, a, Json.str(o, "newPassword"));
                s.dropSessions(a);
                return Json.map("ok", true);
            }
        });
        b.route("gate.example backend.example admin-backend.example", "GET", "/api/gate/status", r -> {
            synchronized (s) { return gateStatus(s, r.query("acct")); }
        });
    }

    /** unlocked and role come from the account the token names; only admin and developer unlock. */
    static Map<String, Object> gateStatus(Store s, String acct) {
        Store.Account a = s.accountByToken(acct);
        boolean unlocked = a != null && !a.disabled && Store.isStaffRole(a.role);
        return Json.map("ok", true, "unlocked", unlocked, "role", unlocked ? a.role : "",
                "springFestival", s.springFestivalEnabled);
    }

    private static Object registerAcc(Store s, JsonObject o) {
        String username = Json.str(o, "username").trim();
        String password = Json.str(o, "password");
        if (username.isEmpty()) throw new ApiError(400, "用户名不能为空");
        if (username.length() < 2 || username.length() > 32) throw new ApiError(400, "用户名长度需为 2-32 个字符");
        for (int i = 0; i < username.length(); i++) {
            char c = username.charAt(i);
            if (Character.isWhitespace(c) || Character.isISOControl(c)) throw new ApiError(400, "用户名不能包含空格或控制字符");
        }
        String key = username.toLowerCase(Locale.ROOT);
        if (s.accounts.containsKey(key) || s.accountByIdent(username) != null) throw new ApiError(409, "用户名已被注册");
        Store.Account a = new Store.Account();
        a.username = username;
        setPassword(s, a, password);
        a.createdAt = a.lastLoginAt = System.currentTimeMillis();
        a.dailyLimit = s.defaultDailyLimit;
        s.accounts.put(key, a);
        return session(s, a);
    }

    private static Object login(Store s, JsonObject o) {
        String username = Json.str(o, "username").trim();
        String password = Json.str(o, "password");
        if (username.isEmpty() || password.isEmpty()) throw new ApiError(400, "请填写用户名和密码");
        Store.Account a = s.accounts.get(username.toLowerCase(Locale.ROOT));
        // 403 rather than 401: a JDK HttpURLConnection drops the body of a 401 to a streamed POST.
        if (a == null || !Store.checkSecret(password, a.pwSalt, a.pwHash)) throw new ApiError(403, "用户名或密码错误");
        if (a.disabled) throw new ApiError(403, "账号已被禁用，请联系管理员");
        a.lastLoginAt = System.currentTimeMillis();
        return session(s, a);
    }

    private static Object session(Store s, Store.Account a) {
        String token = Store.TOKEN_PREFIX + s.hex(20);
        s.tokens.put(token, a.username.toLowerCase(Locale.ROOT));
        return Json.map("ok", true, "token", token, "account", s.accountJson(a));
    }

    static void setPassword(Store s, Store.Account a, String password) {
        if (password == null || password.length() < 6 || password.length() > 64) throw new ApiError(400, "密码长度需为 6-64 位");
        String[] h = s.hashSecret(password);
        a.pwSalt = h[0];
        a.pwHash = h[1];
    }

    private static Object quota(Store s, JsonObject o) {
        Store.Account a = s.requireAccount(Json.str(o, "token"));
        String action = Json.str(o, "action");
        s.rollQuota(a);
        if ("consume".equals(action)) {
            if (!Store.isPrivileged(a) && a.quotaUsed >= a.dailyLimit) {
                throw new ApiError(429, "今天的解析次数已用完（每日 " + a.dailyLimit + " 次），明天自动重置");
            }
            a.quotaUsed++;
        } else if (!action.isEmpty()) {
            throw new ApiError(400, "未知操作：" + action);
        }
        return Json.map("ok", true, "quota", s.quotaJson(a), "account", s.accountJson(a));
    }

    private static Object backup(Store s, JsonObject o) {
        Store.Account a = s.requireAccount(Json.str(o, "token"));
        String payload = Json.str(o, "payload");
        int size = payload.getBytes(StandardCharsets.UTF_8).length;
        if (size == 0) throw new ApiError(400, "备份内容为空");
        if (size > MAX_BACKUP_BYTES) throw new ApiError(413, "备份内容超过 2 MB");
        a.backup = payload;
        a.backupAt = System.currentTimeMillis();
        return Json.map("ok", true, "updatedAt", a.backupAt, "size", size);
    }

    private static Object setUid(Store s, JsonObject o) {
        Store.Account a = s.requireAccount(Json.str(o, "token"));
        String uid = Json.str(o, "uid").trim();
        if (!uid.matches("[A-Za-z0-9_-]{3,20}")) throw new ApiError(400, "账号 ID 需为 3-20 位字母、数字、下划线或短横线");
        Store.Account other = s.accountByIdent(uid);
        if (other != null && other != a) throw new ApiError(409, "该账号 ID 已被占用");
        a.uid = uid;
        return Json.map("ok", true, "account", s.accountJson(a));
    }

    private static Store.Account recoveryAccount(Store s, String username) {
        Store.Account a = s.accountByIdent(username);
        if (a == null) throw new ApiError(404, "账号不存在");
        if (a.recHash == null) throw new ApiError(404, "该账号没有设置密保问题");
        return a;
    }

    private static String normAnswer(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}
