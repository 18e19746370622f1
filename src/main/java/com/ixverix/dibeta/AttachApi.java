/*
 * Client for a server's attachment and message-board HTTP API on Android. Each public call runs on
 * a two-thread pool. It builds its URL through url(), which always adds the sharecode query
 * parameter, and sends either JSON through request() or raw bytes in upload(). Replies are parsed
 * into Attach, Item or Page objects and handed to a Callback on the main thread through ok() or
 * fail(). The upload path reads a content URI with a size cap and re-encodes images as JPEG before
 * posting. Board listing is cursor-based: boardStat() gives a cursor, and listBoard() with that
 * cursor as since fetches newer items.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holder of static calls only; the private constructor blocks instances, and the pool and
 * main-thread handler are the only shared state.
 */
public final class AttachApi {
    private static final String BASE = "https://app.example";
    private static final String SHARE_CODE = "YOUR_SHARE_CODE";

    /**
     * Metadata for one uploaded file. The strings default to empty rather than null. link may be
     * relative, so pass it through fullLink() before opening it.
     */
    public static final class Attach {
        public long size;
        public String token = "";
        public String name = "";
        public String mime = "";
        public String kind = "file";
        public String link = "";
    }

    /**
     * One board post; attach stays null when the reply has no attach object or an empty one.
     */
    public static final class Item {
        public long id;
        public String board = "forum";
        public String nick = "";
        public String text = "";
        public String clientId = "";
        public long time;
        public boolean mine;
        public Attach attach;
    }

    /**
     * Shared result type: boardStat fills only ok and cursor, while listBoard also fills hasMore
     * and items.
     */
    public static final class Page {
        public boolean ok;
        public long cursor;
        public boolean hasMore;
        public List<Item> items = new ArrayList<Item>();
    }

    public static final class Sent {
        public long id;
        public Attach attach;
    }

    /**
     * On success ok is true, value is set and error is null; on failure ok is false, value is null
     * and error holds a message. Calls always arrive on the main thread.
     */
    public interface Callback<T> {
        void onResult(boolean ok, T value, String error);
    }

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 20000;
    /**
     * 10 MiB, which is 10485760 bytes. It is checked while reading the source and again after
     * image re-encoding.
     */
    private static final long MAX_BYTES = 10L * 1024L * 1024L;
    /**
     * Longest edge the decoded image should reach at most; it drives the power-of-two sample size
     * in compressImage.
     */
    private static final int IMAGE_MAX_EDGE = 1600;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * With two workers, at most two requests run at once and later calls queue in order.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    /**
     * Posts callbacks to the main looper so callers can touch views directly in onResult.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AttachApi() {
    }

    /**
     * Chooses the separator from whether path already has a query. For example,
     * "/api/board/stat?board=x" gets "&sharecode=…", while "/api/attach/d/abc" gets
     * "?sharecode=…".
     */
    private static String url(String path) {
        StringBuilder sb = new StringBuilder();
        sb.append(BASE).append(path);
        sb.append(path.indexOf('?') >= 0 ? '&' : '?');
        sb.append("sharecode=").append(SHARE_CODE);
        return sb.toString();
    }

    /**
     * Absolute http or https links are returned unchanged, without a sharecode. Relative ones get
     * a leading slash and the sharecode, so "api/attach/d/t1" becomes BASE +
     * "/api/attach/d/t1?sharecode=…". Null or empty input gives "".
     */
    public static String fullLink(String link) {
        if (link == null || link.length() == 0) {
            return "";
        }
        if (link.startsWith("http://") || link.startsWith("https://")) {
            return link;
        }
        String path = link.startsWith("/") ? link : "/" + link;
        return url(path);
    }

    /**
     * A null stream, which getErrorStream can return for a bodiless error, yields "". Bytes are
     * decoded as UTF-8 after all are collected, so multi-byte characters split across reads stay
     * intact.
     */
    private static String readAll(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bos.write(buffer, 0, n);
        }
        try {
            in.close();
        } catch (Exception ignored) {
        }
        return new String(bos.toByteArray(), UTF8);
    }

    /**
     * Sends an optional JSON body and returns the reply text only for 2xx codes. For any other
     * code it throws "HTTP <code>：" plus the reply's "error" field when the body is JSON with one,
     * or the raw body otherwise.
     */
    private static String request(String path, String method, String body) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url(path)).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Accept", "application/json");
            // A null body means no output stream is opened, which is how the GET calls are made.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = body.getBytes(UTF8);
                // The fixed length must equal the UTF-8 byte count, not the character count, or
                // the connection rejects the write.
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream os = conn.getOutputStream();
                os.write(bytes);
                os.flush();
                try {
                    os.close();
                } catch (Exception ignored) {
                }
            }
            int code = conn.getResponseCode();
            // For codes of 400 and above getInputStream throws, so the error stream is read to
            // recover the server's message.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = readAll(in);
            // Redirects are followed where the platform can, so any 1xx or 3xx code still left
            // here is treated as a failure like 4xx and 5xx.
            if (code < 200 || code >= 300) {
                try {
                    JSONObject err = new JSONObject(text);
                    text = err.optString("error", text);
                } catch (Exception ignored) {
                }
                throw new RuntimeException("HTTP " + code + "：" + text);
            }
            return text;
        } finally {
            // Runs on success and on throw, so the connection is released either way.
            try {
                if (conn != null) conn.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A null callback silently drops the result, but the post to the main thread still happens.
     */
    private static <T> void ok(final Callback<T> cb, final T value) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (cb != null) {
                    cb.onResult(true, value, null);
                }
            }
        });
    }

    private static <T> void fail(final Callback<T> cb, Exception e) {
        // The message is resolved on the worker thread: a null exception gives the default text,
        // and a null message falls back to toString(), which names the exception class.
        final String message = e == null ? "未知错误" : (e.getMessage() == null ? e.toString() : e.getMessage());
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (cb != null) {
                    cb.onResult(false, null, message);
                }
            }
        });
    }

    /**
     * Returns null for a missing or empty object, which is what leaves Item.attach null. When link
     * is absent but token is set, the download path is derived, so token "abc" gives
     * "/api/attach/d/abc".
     */
    private static Attach parseAttach(JSONObject object) {
        if (object == null || object.length() == 0) {
            return null;
        }
        Attach attach = new Attach();
        attach.token = object.optString("token", "");
        attach.name = object.optString("name", "");
        attach.size = object.optLong("size", 0L);
        attach.mime = object.optString("mime", "");
        attach.kind = object.optString("kind", "file");
        attach.link = object.optString("link", "");
        if (attach.link.length() == 0 && attach.token.length() > 0) {
            attach.link = "/api/attach/d/" + attach.token;
        }
        return attach;
    }

    /**
     * A null object yields a default Item with id 0 and board "forum". optLong without a default
     * also gives 0 for a missing id or time.
     */
    private static Item parseItem(JSONObject object) {
        Item item = new Item();
        if (object == null) {
            return item;
        }
        item.id = object.optLong("id");
        item.board = object.optString("board", "forum");
        item.nick = object.optString("nick", "");
        item.text = object.optString("text", "");
        item.time = object.optLong("time");
        item.mine = object.optBoolean("mine", false);
        item.clientId = object.optString("clientId", "");
        item.attach = parseAttach(object.optJSONObject("attach"));
        return item;
    }

    /**
     * Takes DISPLAY_NAME from the content resolver and ignores any query failure. It falls back to
     * the last path segment or "file.bin", then replaces slash, backslash, CR, LF and tab with
     * "_", so "a/b\tc.txt" becomes "a_b_c.txt".
     */
    private static String displayName(Context ctx, Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    name = cursor.getString(idx);
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (cursor != null) cursor.close();
            } catch (Exception ignored) {
            }
        }
        if (name == null || name.trim().length() == 0) {
            String last = uri.getLastPathSegment();
            name = last == null ? "file.bin" : last;
        }
        name = name.replaceAll("[/\\\\\\r\\n\\t]", "_");
        return name;
    }

    /**
     * Counts bytes as they arrive and aborts once the total passes MAX_BYTES, so an oversized file
     * is never fully buffered. The message divides the cap down to whole MB, which gives 10.
     */
    private static byte[] readBytes(Context ctx, Uri uri) throws Exception {
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new RuntimeException("无法读取该文件");
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) > 0) {
            total += n;
            if (total > MAX_BYTES) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
                throw new RuntimeException("文件超过 " + (MAX_BYTES / 1024 / 1024) + " MB，请换一个小一点的文件");
            }
            bos.write(buffer, 0, n);
        }
        try {
            in.close();
        } catch (Exception ignored) {
        }
        return bos.toByteArray();
    }

    private static final class Picked {
        String name = "file.bin";
        String mime = "application/octet-stream";
        byte[] data;
    }

    /**
     * The first decode reads only the dimensions. The sample size then doubles until the longest
     * edge over the sample is at most 1600: for 4000x3000, 4000 at 1 and 2000 at 2 are too big,
     * 1000 at 4 stops, so about 1000x750 is decoded. RGB_565 halves pixel memory and drops alpha.
     * Any Throwable, an out-of-memory error included, or any failed decode or encode returns the
     * original bytes unchanged.
     */
    private static byte[] compressImage(byte[] source) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
            int width = bounds.outWidth;
            int height = bounds.outHeight;
            if (width <= 0 || height <= 0) return source;
            int sample = 1;
            int max = Math.max(width, height);
            while (max / sample > IMAGE_MAX_EDGE) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, opts);
            if (bitmap == null) return source;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            boolean jpeg = bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            bitmap.recycle();
            if (!jpeg) return source;
            byte[] result = out.toByteArray();
            return result.length > 0 ? result : source;
        } catch (Throwable ignored) {
            return source;
        }
    }

    /**
     * Public entry to the same parsing for JSON obtained elsewhere, with the same rule that null
     * or empty gives null.
     */
    public static Attach attachFromJson(JSONObject object) {
        return parseAttach(object);
    }

    /**
     * Worker steps: resolve name and MIME, read the bytes under the cap, and re-encode if kind is
     * "image". Then POST the raw bytes with the metadata in the query. Success needs a 2xx code,
     * "ok": true and a non-empty token; everything else reaches fail(). The connection is
     * disconnected in finally.
     */
    public static void upload(final Context ctx, final Uri uri, final String kind, final String clientId,
                              final String scope, final String scopeId, final Callback<Attach> cb) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    final boolean image = "image".equals(kind);
                    String name = displayName(ctx, uri);
                    String mime = ctx.getContentResolver().getType(uri);
                    // A missing type falls back to image/jpeg for images and
                    // application/octet-stream otherwise.
                    if (mime == null || mime.length() == 0) mime = image ? "image/jpeg" : "application/octet-stream";
                    byte[] data = readBytes(ctx, uri);
                    if (image) {
                        // 图片先在本地缩放并重新压缩为 JPEG 再上传
                        data = compressImage(data);
                        // Swaps the extension to match the JPEG re-encode: "photo.png" becomes
                        // "photo.jpg", "notes" becomes "notes.jpg", and ".hidden" keeps its
                        // leading dot to give ".hidden.jpg".
                        String base = name;
                        int dot = base.lastIndexOf('.');
                        if (dot > 0) base = base.substring(0, dot);
                        name = base + ".jpg";
                        mime = "image/jpeg";
                    }
                    // Checked after compression because the data may have changed. An empty source
                    // is rejected here rather than sent as a zero-length upload.
                    if (data.length == 0) throw new RuntimeException("文件内容为空");
                    if (data.length > MAX_BYTES) throw new RuntimeException("文件超过 10 MB");
                    StringBuilder path = new StringBuilder();
                    // Every value but the fixed kind is URL-encoded, and url() adds the sharecode
                    // after an "&" because this path already has a query.
                    path.append("/api/attach/upload?name=").append(encode(name))
                            .append("&mime=").append(encode(mime))
                            .append("&kind=").append(image ? "image" : "file")
                            .append("&cid=").append(encode(clientId))
                            .append("&scope=").append(encode(scope))
                            .append("&refId=").append(encode(scopeId));
                    conn = (HttpURLConnection) new URL(url(path.toString())).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    conn.setReadTimeout(READ_TIMEOUT_MS);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setFixedLengthStreamingMode(data.length);
                    // The body is always sent as octet-stream; the real type travels in the mime
                    // query parameter.
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    OutputStream os = conn.getOutputStream();
                    os.write(data);
                    os.flush();
                    try {
                        os.close();
                    } catch (Exception ignored) {
                    }
                    int code = conn.getResponseCode();
                    InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    String text = readAll(in);
                    if (code < 200 || code >= 300) {
                        try {
                            JSONObject err = new JSONObject(text);
                            text = err.optString("error", text);
                        } catch (Exception ignored) {
                        }
                        throw new RuntimeException("HTTP " + code + "：" + text);
                    }
                    JSONObject object = new JSONObject(text);
                    // A 2xx reply can still report failure through ok false, and its error text
                    // becomes the callback message.
                    if (!object.optBoolean("ok", false)) {
                        throw new RuntimeException(object.optString("error", "上传失败"));
                    }
                    // Attachment fields are read from the top level of the upload reply, not from
                    // a nested object.
                    Attach attach = parseAttach(object);
                    if (attach == null || attach.token.length() == 0) {
                        throw new RuntimeException("上传失败：服务端未返回附件编号");
                    }
                    ok(cb, attach);
                } catch (Exception e) {
                    fail(cb, e);
                } finally {
                    try {
                        if (conn != null) conn.disconnect();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * Links an uploaded token to message msgId. Null strings are sent as "", and devKey is left
     * out when empty. The callback receives the new comment id, or 0 when the reply has no
     * comment.
     */
    public static void sendToConversation(final long msgId, final String token, final String nick,
                                          final String clientId, final String devKey, final Callback<Long> cb) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("msgId", msgId);
                    body.put("token", token == null ? "" : token);
                    body.put("nick", nick == null ? "" : nick);
                    body.put("clientId", clientId == null ? "" : clientId);
                    if (devKey != null && devKey.length() > 0) {
                        body.put("devKey", devKey);
                    }
                    JSONObject response = new JSONObject(request("/api/attach/send", "POST", body.toString()));
                    if (!response.optBoolean("ok", false)) {
                        throw new RuntimeException(response.optString("error", "发送失败"));
                    }
                    JSONObject comment = response.optJSONObject("comment");
                    long id = comment == null ? 0 : comment.optLong("id", 0L);
                    ok(cb, id);
                } catch (Exception e) {
                    fail(cb, e);
                }
            }
        });
    }

    /**
     * Posts to a board. A non-empty token attaches a previously uploaded file. The callback gets
     * the parsed item, or a default Item when the reply has no "item".
     */
    public static void postBoard(final String board, final String nick, final String text, final String clientId,
                                 final String token, final Callback<Item> cb) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("board", board);
                    body.put("nick", nick == null ? "" : nick);
                    body.put("text", text == null ? "" : text);
                    body.put("clientId", clientId == null ? "" : clientId);
                    if (token != null && token.length() > 0) {
                        body.put("token", token);
                    }
                    JSONObject response = new JSONObject(request("/api/board/post", "POST", body.toString()));
                    if (!response.optBoolean("ok", false)) {
                        throw new RuntimeException(response.optString("error", "发送失败"));
                    }
                    ok(cb, parseItem(response.optJSONObject("item")));
                } catch (Exception e) {
                    fail(cb, e);
                }
            }
        });
    }

    /**
     * A reply with ok false still reaches the callback as a success, with page.ok false, so
     * callers must check it. Only cursor is taken from the reply.
     */
    public static void boardStat(final String board, final Callback<Page> cb) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject response = new JSONObject(request("/api/board/stat?board=" + encode(board), "GET", null));
                    Page page = new Page();
                    page.ok = response.optBoolean("ok", false);
                    page.cursor = response.optLong("cursor", 0);
                    ok(cb, page);
                } catch (Exception e) {
                    fail(cb, e);
                }
            }
        });
    }

    /**
     * since is the cursor from boardStat or the previous page. cursor falls back to since when
     * absent, so a polling loop does not restart from zero. cid lets the server set each item's
     * mine flag, and null array entries become default items.
     */
    public static void listBoard(final String board, final long since, final String ownClientId,
                                 final Callback<Page> cb) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = "/api/board/list?board=" + encode(board) + "&since=" + since
                            + "&cid=" + encode(ownClientId);
                    JSONObject response = new JSONObject(request(path, "GET", null));
                    Page page = new Page();
                    page.ok = response.optBoolean("ok", false);
                    page.cursor = response.optLong("cursor", since);
                    page.hasMore = response.optBoolean("hasMore", false);
                    JSONArray array = response.optJSONArray("items");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            page.items.add(parseItem(array.optJSONObject(i)));
                        }
                    }
                    ok(cb, page);
                } catch (Exception e) {
                    fail(cb, e);
                }
            }
        });
    }

    /**
     * Null becomes "", and URLEncoder uses form encoding, so a space becomes "+" and "/" becomes
     * "%2F".
     */
    private static String encode(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }
}
