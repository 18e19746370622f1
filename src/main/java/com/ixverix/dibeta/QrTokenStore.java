/*
 * Issues random hex tokens for QR codes, records each one's issue time, expiry, URL and SSID, and
 * later checks whether a presented token is known and unexpired. Every public method reads the
 * whole list from a JSON file in the app's files directory through load and works on that fresh
 * copy. The mutating methods write the full list back with save, and nothing is cached between
 * calls. All public methods are static and synchronized on the class, so the read-modify-write in
 * createToken or removeRecord runs as one step for callers in this process.
 */
package com.ixverix.dibeta;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * 二维码 token 仓库。
 *
 * 每次签发生成一个 32 位十六进制的随机 token。
 * 签发时记录：
 *   - 签发时间 issuedAt（毫秒时间戳）
 *   - 到期时间 expiresAt（0 表示永久）
 *   - 当时的 LAN URL 和 SSID
 *
 * 校验时检查：
 *   - token 是否存在于仓库
 *   - 当前时间是否小于 expiresAt（永久则直接通过）
 *
 * 持久化到 app 内部存储的 files 目录：lan_qr_tokens.json
 */
public final class QrTokenStore {
    private static final String FILE_NAME = "lan_qr_tokens.json";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** 单条 token 记录。 */
    public static class Record {
        public String token;
        public String url;
        public String ssid;
        public long issuedAt;
        public long expiresAt; // 0 = 永久
        public int validityDays; // 0 = 永久

        /**
         * A non-positive expiresAt never expires; otherwise the record counts as expired from the
         * exact millisecond expiresAt is reached, since equality already fails.
         */
        public boolean isExpired() {
            if (expiresAt <= 0) return false;
            return System.currentTimeMillis() >= expiresAt;
        }
    }

    private QrTokenStore() {
    }

    /**
     * 签发一个新 token。
     * @param validityDays 有效期天数，<=0 表示永久
     * @param url 当前签发时的 LAN URL
     * @param ssid 当前签发时的 SSID
     * @return 新 token 字符串
     */
    public static synchronized String createToken(Context ctx, int validityDays, String url, String ssid) {
        if (ctx == null) return null;
        // 16 random bytes give a 32-character hex token; a byte like 0x0a yields "a" from
        // toHexString, so the zero pad keeps it as "0a" and the length fixed.
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xff);
            if (hex.length() < 2) sb.append('0');
            sb.append(hex);
        }
        String token = sb.toString();

        Record record = new Record();
        record.token = token;
        // Null url or ssid is stored as an empty string so save never writes a null into a quoted
        // field.
        record.url = url == null ? "" : url;
        record.ssid = ssid == null ? "" : ssid;
        record.issuedAt = System.currentTimeMillis();
        if (validityDays <= 0) {
            record.expiresAt = 0;
            record.validityDays = 0;
        } else {
            // The long factors keep the product from overflowing int: 30 days is 2,592,000,000 ms,
            // above Integer.MAX_VALUE, while 7 days adds 604,800,000 ms.
            record.expiresAt = record.issuedAt + validityDays * 24L * 60L * 60L * 1000L;
            record.validityDays = validityDays;
        }

        // The list is reloaded from disk here rather than kept in memory, so the new record joins
        // whatever the file holds now.
        List<Record> records = load(ctx);
        // 新 token 插到最前
        records.add(0, record);
        save(ctx, records);
        CrashHandler.log("ACTION", "Qr", "签发二维码 token: " + mask(token) + " 有效期=" + (validityDays <= 0 ? "永久" : (validityDays + "天")) + " 到期=" + record.expiresAt);
        return token;
    }

    /**
     * 根据 token 获取记录（不校验过期）。
     */
    public static synchronized Record getRecord(Context ctx, String token) {
        // Returns the first match; because createToken inserts at index 0, the newest record wins
        // if a token ever appears twice.
        if (ctx == null || token == null || token.isEmpty()) return null;
        List<Record> records = load(ctx);
        for (Record r : records) {
            if (token.equals(r.token)) return r;
        }
        return null;
    }

    /**
     * 校验 token 是否存在且未过期。
     */
    public static synchronized boolean isValid(Context ctx, String token) {
        // Reuses getRecord, so expiry is judged by Record.isExpired against the current clock at
        // call time.
        Record r = getRecord(ctx, token);
        boolean ok = r != null && !r.isExpired();
        if (!ok) {
            CrashHandler.log("ACTION", "Qr", "token 校验失败: " + (r == null ? "不存在" : "已过期") + " token=" + mask(token));
        }
        return ok;
    }

    /** 返回全部 token 记录（最新优先）。 */
    public static synchronized List<Record> getHistory(Context ctx) {
        if (ctx == null) return new ArrayList<Record>();
        return load(ctx);
    }

    /** 删除指定 token 记录。 */
    public static synchronized void removeRecord(Context ctx, String token) {
        if (ctx == null || token == null) return;
        List<Record> records = load(ctx);
        // Walking backwards lets remove(i) shift only already-visited entries, so every matching
        // record is deleted, not just the first.
        for (int i = records.size() - 1; i >= 0; i--) {
            if (token.equals(records.get(i).token)) {
                records.remove(i);
            }
        }
        // The list is saved even when nothing matched, rewriting the file unchanged.
        save(ctx, records);
    }

    /** 日志中只保留 token 的前几位。 */
    private static String mask(String token) {
        if (token == null) return "null";
        // Keeps the first four characters, e.g. "ab12cd" becomes "ab12****"; shorter tokens are
        // fully hidden.
        if (token.length() <= 4) return "****";
        return token.substring(0, 4) + "****";
    }

    private static synchronized List<Record> load(Context ctx) {
        List<Record> list = new ArrayList<Record>();
        try {
            File f = new File(ctx.getFilesDir(), FILE_NAME);
            if (!f.exists()) return list;
            FileInputStream fis = new FileInputStream(f);
            // At most 1 MiB is read in a single call; Math.max below turns a -1 result from an
            // empty file into an empty string.
            byte[] b = new byte[(int) Math.min(f.length(), 1024L * 1024L)];
            int n = fis.read(b);
            fis.close();
            String json = new String(b, 0, Math.max(0, n), "UTF-8").trim();
            // Each record is the text from one '{' to the next '}' outside a quoted value. This works
            // only because save writes flat objects with no nested braces.
            int idx = json.indexOf('[');
            // With no '[' the loop never runs and an empty list is returned; each pass jumps to
            // the next '{' after the previous object's closing brace.
            while (idx >= 0) {
                int start = json.indexOf('{', idx);
                int end = objectEnd(json, start);
                if (start < 0 || end < 0) break;
                String obj = json.substring(start, end + 1);
                Record r = parseObject(obj);
                // Any exception in this block returns the records parsed so far instead of failing
                // the caller.
                if (r != null && r.token != null) {
                    list.add(r);
                }
                idx = json.indexOf('{', end);
            }
        } catch (Exception e) {
            // ignore
        }
        return list;
    }

    private static Record parseObject(String obj) {
        try {
            Record r = new Record();
            r.token = field(obj, "token");
            r.url = field(obj, "url");
            r.ssid = field(obj, "ssid");
            r.issuedAt = parseLong(field(obj, "issuedAt"), 0);
            // A missing or unreadable expiresAt falls back to 0, which isExpired treats as
            // permanent.
            r.expiresAt = parseLong(field(obj, "expiresAt"), 0);
            r.validityDays = (int) parseLong(field(obj, "validityDays"), 0);
            // Objects without a token are dropped so every loaded record can be matched by
            // getRecord.
            if (r.token == null || r.token.isEmpty()) return null;
            return r;
        } catch (Exception e) {
            return null;
        }
    }

    private static String field(String obj, String name) {
        String key = "\"" + name + "\":";
        int idx = obj.indexOf(key);
        if (idx < 0) return null;
        int start = idx + key.length();
        // Quoted values are decoded by readString; bare numbers run to the earlier of the next ','
        // or '}', e.g. "validityDays":7} yields "7" because the last field has no comma.
        if (start < obj.length() && obj.charAt(start) == '"') return readString(obj, start + 1);
        int end = obj.indexOf(',', start);
        int brace = obj.indexOf('}', start);
        if (brace >= 0 && (end < 0 || brace < end)) end = brace;
        String raw = obj.substring(start, end < 0 ? obj.length() : end).trim();
        if (raw.startsWith("\"") && raw.endsWith("\"")) {
            raw = raw.substring(1, raw.length() - 1);
        }
        return raw;
    }

    private static int objectEnd(String s, int start) {
        if (start < 0) return -1;
        // Characters inside quotes are skipped, and a backslash skips the following character, so
        // an escaped quote in a URL does not end the string early.
        boolean inStr = false;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inStr) {
                if (c == '\\') i++;
                else if (c == '"') inStr = false;
            } else if (c == '"') {
                inStr = true;
            } else if (c == '}') {
                return i;
            }
        }
        return -1;
    }

    private static String readString(String s, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') break;
            // A backslash takes the next character literally, undoing esc, so \" becomes " and \\
            // becomes \.
            if (c == '\\' && i + 1 < s.length()) c = s.charAt(++i);
            sb.append(c);
        }
        return sb.toString();
    }

    private static long parseLong(String s, long fallback) {
        if (s == null || s.isEmpty()) return fallback;
        // Bad numbers return the fallback rather than throwing, keeping one damaged field from
        // losing the whole record.
        try { return Long.parseLong(s); } catch (Exception e) { return fallback; }
    }

    private static synchronized void save(Context ctx, List<Record> list) {
        try {
            File f = new File(ctx.getFilesDir(), FILE_NAME);
            StringBuilder sb = new StringBuilder(512);
            sb.append('[');
            for (int i = 0; i < list.size(); i++) {
                Record r = list.get(i);
                if (i > 0) sb.append(',');
                // Objects are written flat and in a fixed key order with strings escaped by esc;
                // load, field and readString rely on this exact layout.
                sb.append("{\"token\":\"").append(esc(r.token)).append('\"');
                sb.append(",\"url\":\"").append(esc(r.url)).append('\"');
                sb.append(",\"ssid\":\"").append(esc(r.ssid)).append('\"');
                sb.append(",\"issuedAt\":").append(r.issuedAt);
                sb.append(",\"expiresAt\":").append(r.expiresAt);
                sb.append(",\"validityDays\":").append(r.validityDays);
                sb.append('}');
            }
            sb.append(']');
            // The file is overwritten in full; if writing fails the exception is swallowed and the
            // in-memory change is lost without notice.
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(sb.toString().getBytes("UTF-8"));
            fos.flush();
            fos.close();
        } catch (Exception e) {
            // ignore persistence failure
        }
    }

    private static String esc(String v) {
        if (v == null) return "";
        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // added in front of a quote would be doubled too.
        return v.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
