/*
 * Manages per-account cloud backups. It builds a folder id from the logged-in username and wraps
 * the CloudShareApi upload, list, rename and delete calls, forwarding each result to the caller's
 * Callback. download fetches the zip itself on a background pool and posts its result to the main
 * thread. upload, listHistory, rename and delete first call clientId and stop with a failure
 * callback when it is empty. listHistory also queries the legacy id and merges both answers
 * through state shared by the concurrent callbacks.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 云端备份：每个账号对应一个云盘子目录(cid = ymdc_bak_<用户名UTF-8的HEX>)，
 * 支持上传、列出、重命名、删除和下载备份文件。
 */
public final class AccountBackupCloud {

    /**
     * Prefix of every folder id built here, in both the hex form and the legacy form.
     */
    private static final String CID_PREFIX = "ymdc_bak_";
    /**
     * Start of each uploaded file name; upload appends an underscore, a yyyyMMdd_HHmmss timestamp
     * and .zip.
     */
    private static final String BACKUP_NAME_PREFIX = "月明导出_设置备份";

    /**
     * Two worker threads serve download, so at most two downloads run at once and further calls
     * wait in the queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    /**
     * Handler on the main looper; download posts both its success and failure callbacks through
     * it, so callers receive them on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AccountBackupCloud() {}

    /** 当前登录账号对应的云盘 cid；未登录返回 ""。username 做 HEX(UTF-8) 保证 /? 等字符也安全。 */
    public static String clientId(Context ctx) {
        CloudAccountStore store = new CloudAccountStore(ctx);
        // An empty result is the not-logged-in signal that each caller in this class checks with
        // isEmpty().
        if (!store.isLoggedIn()) return "";
        String u = store.getUsername();
        // A logged-in account with a null or blank username still gets a usable id: the prefix
        // plus "default".
        if (u == null || u.trim().isEmpty()) return CID_PREFIX + "default";
        // The name is trimmed, then hex-encoded, e.g. "ab" has bytes 0x61 0x62 and gives
        // "ymdc_bak_6162".
        return CID_PREFIX + hexUtf8(u.trim());
    }

    /** UTF-8 字节每个用 2 位小写 16 进制（仅 0-9a-f，cid 里完全安全）。 */
    private static String hexUtf8(String s) {
        try {
            // getBytes with a charset name declares a checked exception, which is why the catch
            // below exists.
            byte[] b = s.getBytes("UTF-8");
            char[] hex = new char[b.length * 2];
            final char[] d = "0123456789abcdef".toCharArray();
            for (int i = 0; i < b.length; i++) {
                // Masking turns a signed byte such as -26 into 230; 230>>>4 is 14 ('e') and
                // 230&0x0f is 6 ('6'), giving "e6" instead of a negative index.
                int v = b[i] & 0xff;
                hex[i * 2] = d[v >>> 4];
                hex[i * 2 + 1] = d[v & 0x0f];
            }
            return new String(hex);
        } catch (Exception e) {
            // The fallback id is the hex of String.hashCode, which does not match the byte-by-byte
            // form.
            return Integer.toHexString(s.hashCode());
        }
    }

    /** 旧版 cid：把 username 的 UTF-8 字节逐个当作字符拼出的「乱码」串，用于兼容查找旧 cid 下的备份。 */
    private static String legacyMojibakeCid(Context ctx) {
        CloudAccountStore store = new CloudAccountStore(ctx);
        if (!store.isLoggedIn()) return "";
        String u = store.getUsername();
        // Unlike clientId, a blank username gives no legacy id, so listHistory then queries only
        // the current id.
        if (u == null || u.trim().isEmpty()) return "";
        try {
            byte[] b = u.trim().getBytes("UTF-8");
            StringBuilder sb = new StringBuilder(CID_PREFIX);
            // Each byte becomes one char with the same 0-255 code, e.g. byte 0xE6 becomes U+00E6;
            // a pure ASCII name comes out as the prefix plus the name unchanged.
            for (byte x : b) sb.append((char) (x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean loggedIn(Context ctx) {
        return new CloudAccountStore(ctx).isLoggedIn();
    }

    /** 上传一个备份文件到该账号专属云盘子目录。必须登录；文件必须存在。 */
    public static void upload(Context ctx, File file, CloudShareApi.Progress progress,
                              final Callback<CloudShareApi.ShareLink> cb) {
        String cid = clientId(ctx);
        if (cid.isEmpty()) {
            if (cb != null) cb.onResult(false, null, "请先登录云端账号");
            return;
        }
        if (file == null || !file.exists()) {
            if (cb != null) cb.onResult(false, null, "备份文件不存在，请先做一次本地备份");
            return;
        }
        // The account token and the verified key from LocalMessageStore are read at call time and
        // handed straight to CloudShareApi.upload.
        String token = new CloudAccountStore(ctx).getToken();
        String hex = new LocalMessageStore(ctx).getVerifiedKey();
        // The name is built from the current time to the second, so two uploads within the same
        // second produce the same name.
        String name = BACKUP_NAME_PREFIX + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".zip";
        CloudShareApi.upload(file, name, 0, cid, "application/zip", token, hex, progress,
                new CloudShareApi.Callback<CloudShareApi.ShareLink>() {
                    // Adapts CloudShareApi's callback to this class's Callback and passes ok, data
                    // and error through unchanged, on whatever thread CloudShareApi uses.
                    @Override public void onResult(boolean ok, CloudShareApi.ShareLink data, String error) {
                        if (cb != null) cb.onResult(ok, data, error);
                    }
                });
    }

    /** 列出该账号专属云盘子目录下的备份条目；用于恢复 / 续传前挑选。
     *  同时查一次旧版乱码 cid，把两边结果按 token 去重聚合，按创建时间从新到旧排序。 */
    public static void listHistory(Context ctx, final Callback<List<CloudShareApi.LinkItem>> cb) {
        String cid = clientId(ctx);
        if (cid.isEmpty()) {
            if (cb != null) cb.onResult(false, null, "请先登录云端账号");
            return;
        }
        String legacy = legacyMojibakeCid(ctx);
        final List<String> cids = new ArrayList<>();
        cids.add(cid);
        // The legacy id is queried only when it exists and differs from the current one, so cids
        // holds one or two entries.
        if (legacy != null && !legacy.isEmpty() && !legacy.equals(cid)) cids.add(legacy);

        final List<CloudShareApi.LinkItem> agg = new ArrayList<>();
        // One-element arrays let the anonymous callbacks change shared counters; pending starts at
        // the number of queries, and the callback that brings it to zero reports the result.
        final int[] pending = {cids.size()};
        final boolean[] anyFail = {false};
        final String[] lastErr = {null};
        for (final String q : cids) {
            CloudShareApi.list(q, new CloudShareApi.Callback<List<CloudShareApi.LinkItem>>() {
                @Override public void onResult(boolean ok, List<CloudShareApi.LinkItem> data, String error) {
                    // Every list callback locks on agg, so merging, counting down and the final
                    // sort never interleave, even if the answers arrive on different threads.
                    synchronized (agg) {
                        if (ok && data != null) {
                            for (CloudShareApi.LinkItem it : data) {
                                boolean dup = false;
                                for (CloudShareApi.LinkItem e : agg) {
                                    // Duplicates are judged by token against items already kept,
                                    // so an item returned under both ids, or twice in one answer,
                                    // is added once; items with a null token never count as
                                    // duplicates.
                                    if (e.token != null && e.token.equals(it.token)) { dup = true; break; }
                                }
                                // 只留备份 zip：按 name 或 mime 识别
                                boolean isBak = (it.name != null && it.name.toLowerCase(Locale.CHINA).endsWith(".zip"))
                                        || (it.mime != null && it.mime.toLowerCase(Locale.CHINA).contains("zip"));
                                if (!dup && isBak) agg.add(it);
                            }
                        } else if (!ok) {
                            // A failed query sets anyFail, and lastErr keeps the most recent
                            // non-null message; ok with null data counts neither as a failure nor
                            // as items.
                            anyFail[0] = true;
                            if (error != null) lastErr[0] = error;
                        }
                        pending[0]--;
                        // Earlier callbacks return here; only the one that drops pending to 0 goes
                        // on to report.
                        if (pending[0] > 0) return;
                        // 全部完成：有失败但另一边有结果算成功；都空才回 false
                        if (agg.isEmpty() && anyFail[0]) {
                            if (cb != null) cb.onResult(false, null, lastErr[0]);
                            return;
                        }
                        Collections.sort(agg, new Comparator<CloudShareApi.LinkItem>() {
                            @Override public int compare(CloudShareApi.LinkItem a, CloudShareApi.LinkItem b) {
                                // Sorts newest first by createdAt; Collections.sort is stable, so
                                // equal times keep their merge order.
                                return a.createdAt > b.createdAt ? -1 : (a.createdAt < b.createdAt ? 1 : 0);
                            }
                        });
                        // The list handed over is agg itself, not a copy.
                        if (cb != null) cb.onResult(true, agg, null);
                    }
                }
            });
        }
    }

    /** 重命名某条备份（token + del_token）。 */
    public static void rename(Context ctx, CloudShareApi.LinkItem item, String newName,
                              final Callback<String> cb) {
        String cid = clientId(ctx);
        if (cid.isEmpty()) {
            if (cb != null) cb.onResult(false, null, "请先登录云端账号");
            return;
        }
        // Only the token is required; delToken is forwarded as-is, even when it is null.
        if (item == null || item.token == null || item.token.isEmpty()) {
            if (cb != null) cb.onResult(false, null, "备份记录无效");
            return;
        }
        CloudShareApi.rename(item.token, cid, item.delToken, newName,
                new CloudShareApi.Callback<String>() {
                    @Override public void onResult(boolean ok, String data, String error) {
                        if (cb != null) cb.onResult(ok, data, error);
                    }
                });
    }

    /** 删除某条云端备份（token + del_token）。 */
    public static void delete(Context ctx, CloudShareApi.LinkItem item, final Callback<Boolean> cb) {
        String cid = clientId(ctx);
        if (cid.isEmpty()) {
            if (cb != null) cb.onResult(false, null, "请先登录云端账号");
            return;
        }
        if (item == null || item.token == null || item.token.isEmpty()) {
            if (cb != null) cb.onResult(false, null, "备份记录无效");
            return;
        }
        CloudShareApi.delete(item.token, cid, item.delToken, new CloudShareApi.Callback<Boolean>() {
            @Override public void onResult(boolean ok, Boolean data, String error) {
                if (cb != null) cb.onResult(ok, data, error);
            }
        });
    }

    /** 下载一条备份 zip 到导出根目录下的「云备份恢复」目录。 */
    public static void download(final Context ctx, CloudShareApi.LinkItem item,
                                final Callback<File> cb) {
        // Runs on POOL. Unlike the other operations, it neither checks login nor calls clientId,
        // so it needs only the item's URL.
        POOL.execute(() -> {
            HttpURLConnection conn = null;
            FileOutputStream out = null;
            InputStream in = null;
            try {
                // 优先取完整 URL，取不到则用条目自带的 fullUrl
                String resolved = CloudShareApi.ensureComplete(item.fullUrl);
                // The ensureComplete result is used only when non-empty; otherwise the raw fullUrl
                // is tried.
                String url = (resolved == null || resolved.isEmpty()) ? item.fullUrl : resolved;
                URL u = new URL(url);
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
                // Allows 12 s to connect and 60 s per read; redirects are followed and caches
                // bypassed.
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(60000);
                conn.setInstanceFollowRedirects(true);
                conn.setUseCaches(false);
                int code = conn.getResponseCode();
                // Any non-2xx status aborts before a file is created, and the message carries the
                // code.
                if (code < 200 || code >= 300) throw new RuntimeException("下载失败 HTTP " + code);
                File dir = new File(ExportDirs.root(ctx), "云备份恢复");
                // If the directory cannot be made, the FileOutputStream below throws and the outer
                // catch reports it.
                if (!dir.exists()) dir.mkdirs();
                // 只取文件名部分，防止名字里的路径分隔符写到目录之外
                String fn = item.name != null && item.name.endsWith(".zip") ? new File(item.name).getName()
                        : "云端备份_" + System.currentTimeMillis() + ".zip";
                // getName strips directories, e.g. "a/b/x.zip" becomes "x.zip"; a null name or one
                // not ending in lowercase ".zip" gets a millisecond-timestamp name, and an
                // existing file with the same name is overwritten.
                File f = new File(dir, fn);
                in = conn.getInputStream();
                out = new FileOutputStream(f);
                try {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    // read returns -1 at end of stream, which ends the loop; an empty body is
                    // still treated as a failure.
                    if (f.length() <= 0) throw new RuntimeException("下载文件为空");
                } catch (Exception e) {
                    // On any failure during the copy, the partial file is closed and deleted
                    // before the exception is rethrown to the outer catch.
                    try { out.close(); } catch (Exception ignored) {}
                    f.delete();
                    throw e;
                }
                MAIN.post(() -> { if (cb != null) cb.onResult(true, f, null); });
            } catch (Exception e) {
                // A null or empty message falls back to toString, so the caller always gets some
                // text, at least the exception class name.
                final String msg = e.getMessage() == null || e.getMessage().isEmpty() ? e.toString() : e.getMessage();
                MAIN.post(() -> { if (cb != null) cb.onResult(false, null, msg); });
            } finally {
                // Closes everything whether or not the copy succeeded; out may already be closed
                // by the inner catch, and any error from a second close is swallowed.
                try { if (out != null) out.close(); } catch (Exception ignored) {}
                try { if (in != null) in.close(); } catch (Exception ignored) {}
                try { if (conn != null) conn.disconnect(); } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Shared result shape; failures raised in this class pass null data together with a message.
     */
    public interface Callback<T> { void onResult(boolean ok, T data, String error); }
}
