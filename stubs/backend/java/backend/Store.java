/*
 * Stand-in backend: the server's whole state (accounts, sessions, settings, messages, boards,
 * attachments, shares) and the rules they share. Every handler works under {@code synchronized
 * (store)}; uploaded bytes live as files in the data folder.
 */
package backend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class Store {
    static final long MB = 1024L * 1024L;

    final File dataDir;
    final File blobDir;
    final File siteDir;
    /** The operator's developer key: full rights on every admin endpoint. */
    final String devKey;
    private final SecureRandom rnd = new SecureRandom();

    // ---- accounts
    static final class Account {
        String username, uid = "", role = "user", note = "";
        String pwSalt, pwHash;
        long createdAt, lastLoginAt, backupAt;
        boolean disabled, unlimited;
        int dailyLimit, uploadLimitMB;
        String backup;
        String recQuestion = "", recSalt, recHash;
        String quotaDate = "";
        int quotaUsed;
    }
    final Map<String, Account> accounts = new LinkedHashMap<>();   // by lower-case username
    final Map<String, String> tokens = new HashMap<>();             // token -> lower-case username
    static final String TOKEN_PREFIX = "tk_";

    // ---- settings (admin system settings)
    int maxShareFileMB = 100, maxShareTotalMB = 2048, defaultDailyLimit = 40, freeUserShareMB = 100, freeUserDailyUploads = 20;
    boolean springFestivalEnabled;
    String lastRestartReason = "";
    long lastRestartAt;

    // ---- messages
    static final class Comment {
        long id, time;
        String nick, text, clientId;
        boolean byDev;
        String attachToken;
    }
    static final class Msg {
        long id, time;
        String nick, text, clientId;
        boolean isSystem, hidden;
        final List<Comment> comments = new ArrayList<>();
    }
    final List<Msg> messages = new ArrayList<>();
    /** Copies of deleted messages and comments, kept for the export ("删除前备份"). */
    final List<Map<String, Object>> deleted = new ArrayList<>();

    // ---- attachments and boards
    static final class Attach {
        String token, name, mime, kind, cid, scope, refId;
        long size, createdAt;
        boolean linked;
        File file;
    }
    final Map<String, Attach> attachments = new LinkedHashMap<>();
    static final class BoardItem {
        long id, time;
        String board, nick, text, clientId, attachToken;
        boolean hidden;
    }
    final List<BoardItem> boardItems = new ArrayList<>();

    // ---- shares
    static final class Share {
        String token, name, mime, delToken, clientId, owner, status = "active", reviewNote = "";
        long size, createdAt, expiresAt;
        int days, downloads;
        File file;
    }
    final Map<String, Share> shares = new LinkedHashMap<>();
    final Map<String, String> bans = new LinkedHashMap<>();          // uploader cid -> reason
    final Map<String, String[]> uploadCounts = new HashMap<>();      // uploader -> {date, count}

    long nextId = 1;

    Store(File dataDir, String devKey) {
        this.dataDir = dataDir;
        this.blobDir = new File(dataDir, "blobs");
        this.siteDir = new File(dataDir, "site");
        blobDir.mkdirs();
        siteDir.mkdirs();
        this.devKey = devKey == null || devKey.trim().isEmpty() ? "dk_" + hex(16) : devKey.trim();
    }

    long newId() { return nextId++; }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return sb.toString();
    }

    static String today() { return LocalDate.now().toString(); }

    // ------------------------------------------------------------------ passwords

    String[] hashSecret(String secret) {
        String salt = hex(16);
        return new String[] { salt, pbkdf2(secret, salt) };
    }

    static boolean checkSecret(String secret, String salt, String hash) {
        if (salt == null || hash == null) return false;
        return MessageDigest.isEqual(pbkdf2(secret, salt).getBytes(StandardCharsets.UTF_8), hash.getBytes(StandardCharsets.UTF_8));
    }

    private static String pbkdf2(String secret, String salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 20000, 256);
            byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            StringBuilder sb = new StringBuilder();
            for (byte x : h) sb.append(String.format(Locale.ROOT, "%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ accounts and credentials

    Account accountByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        String u = tokens.get(token);
        return u == null ? null : accounts.get(u);
    }

    /** Account for a session token, refused with 401/403 as the clients expect. */
    Account requireAccount(String token) {
        Account a = accountByToken(token);
        if (a == null) throw new ApiError(401, "登录已失效，请重新登录");
        if (a.disabled) throw new ApiError(403, "账号已被禁用，请联系管理员");
        return a;
    }

    /** Account by username or account ID. */
    Account accountByIdent(String ident) {
        if (ident == null || ident.trim().isEmpty()) return null;
        String id = ident.trim();
        Account a = accounts.get(id.toLowerCase(Locale.ROOT));
        if (a != null) return a;
        for (Account x : accounts.values()) if (!x.uid.isEmpty() && x.uid.equalsIgnoreCase(id)) return x;
        return null;
    }

    void dropSessions(Account a) {
        String key = a.username.toLowerCase(Locale.ROOT);
        tokens.values().removeIf(u -> u.equals(key));
    }

    static boolean isStaffRole(String role) { return "admin".equals(role) || "developer".equals(role); }

    /** Roles and the unlimited flag that lift parse and upload limits. */
    static boolean isPrivileged(Account a) {
        return a != null && (a.unlimited || isStaffRole(a.role) || "patron".equals(a.role));
    }

    /** Who holds an admin credential: the developer key, or an admin/developer account's token. */
    static final class Cred {
        final String role;
        final Account account;
        Cred(String role, Account account) { this.role = role; this.account = account; }
        boolean developer() { return "developer".equals(role); }
    }

    /** The credential's holder, or null when the key is empty or names nobody with rights. */
    Cred credOrNull(String key) {
        if (key == null || key.isEmpty()) return null;
        if (MessageDigest.isEqual(key.getBytes(StandardCharsets.UTF_8), devKey.getBytes(StandardCharsets.UTF_8))) {
            return new Cred("developer", null);
        }
        Account a = accountByToken(key);
        if (a == null || a.disabled || !isStaffRole(a.role)) return null;
        return new Cred(a.role, a);
    }

    /** An admin credential is required: missing 401, unknown 401, known but without rights 403. */
    Cred requireCred(String key) {
        if (key == null || key.isEmpty()) throw new ApiError(401, "缺少管理凭证：请登录管理员账号或填写开发者密钥");
        Cred c = credOrNull(key);
        if (c != null) return c;
        Account a = accountByToken(key);
        if (a == null && key.startsWith(TOKEN_PREFIX)) throw new ApiError(401, "登录已失效，请重新登录");
        if (a == null) throw new ApiError(403, "开发者密钥无效或已失效");
        if (a.disabled) throw new ApiError(403, "账号已被禁用");
        throw new ApiError(403, "当前账号不是管理员或开发者");
    }

    Cred requireDeveloper(String key) {
        Cred c = requireCred(key);
        if (!c.developer()) throw new ApiError(403, "此操作仅开发者可用");
        return c;
    }

    // ------------------------------------------------------------------ parse quota

    void rollQuota(Account a) {
        String t = today();
        if (!t.equals(a.quotaDate)) { a.quotaDate = t; a.quotaUsed = 0; }
    }

    Map<String, Object> quotaJson(Account a) {
        rollQuota(a);
        boolean unl = isPrivileged(a);
        boolean allowed = unl || a.quotaUsed < a.dailyLimit;
        int remaining = unl ? -1 : Math.max(0, a.dailyLimit - a.quotaUsed);
        return Json.map("unlimited", unl, "allowed", allowed, "dailyLimit", a.dailyLimit,
                "used", a.quotaUsed, "remaining", remaining, "date", a.quotaDate);
    }

    Map<String, Object> accountJson(Account a) {
        Map<String, Object> m = Json.map("username", a.username, "uid", a.uid, "role", a.role,
                "createdAt", a.createdAt, "lastLoginAt", a.lastLoginAt,
                "disabled", a.disabled, "unlimited", a.unlimited,
                "hasBackup", a.backup != null, "backupAt", a.backupAt,
                "dailyLimit", a.dailyLimit, "note", a.note, "uploadLimitMB", a.uploadLimitMB,
                "hasRecovery", a.recHash != null, "quota", quotaJson(a));
        // No account ID yet: no "uid" key (the admin list then addresses the account by username).
        if (a.uid.isEmpty()) m.remove("uid");
        return m;
    }

    // ------------------------------------------------------------------ settings

    Map<String, Object> settingsJson() {
        return Json.map("maxShareFileMB", maxShareFileMB, "maxShareTotalMB", maxShareTotalMB,
                "defaultDailyLimit", defaultDailyLimit, "freeUserShareMB", freeUserShareMB,
                "freeUserDailyUploads", freeUserDailyUploads, "springFestivalEnabled", springFestivalEnabled);
    }

    // ------------------------------------------------------------------ texts

    /** Trimmed text cut to max code points. */
    static String clip(String s, int max) {
        s = s == null ? "" : s.trim();
        if (s.codePointCount(0, s.length()) <= max) return s;
        return s.substring(0, s.offsetByCodePoints(0, max));
    }
}
