/*
 * Runs a user-supplied music-source script in Rhino's interpreter and lets the app call the
 * request handler the script registers. load reads @-tagged header fields into Meta, enters a
 * Context behind a class shutter, builds the script's lx object from LxHost and LxUtils through a
 * small JavaScript wrapper, adds browser-style polyfills, runs the script, and turns the sources
 * declared through the inited event into SourceInfo entries. callRaw, and call which wraps it,
 * re-enter a Context on the kept scope, invoke the stored handler and pass its settled value to a
 * Callback through ResultBridge. load must succeed before any call, and both are synchronized on
 * the engine instance.
 */
package com.ixverix.dibeta;

import android.util.Log;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;

/**
 * LX 自定义音源脚本引擎：在 Rhino（解释模式）中执行脚本，并向脚本提供 lx 宿主对象。
 */
public class LxEngine {

    /**
     * Filled by parseHeader and parseInited; the engine keeps one instance and load returns it,
     * and sources is never cleared, so a second load on the same engine appends to the list.
     */
    public static class Meta {
        public String name;
        public String description;
        public String version;
        public String author;
        public String homepage;
        public String rawScript;
        public final List<SourceInfo> sources = new ArrayList<>();
    }

    /**
     * One entry per key of the inited payload's sources object; type starts as "music" and
     * parseInited also falls back to it when the key is absent.
     */
    public static class SourceInfo {
        public String key;
        public String name;
        public String type = "music";
        public final List<String> actions = new ArrayList<>();
        public final List<String> qualitys = new ArrayList<>();
    }

    /**
     * Given data on success and err on failure; after callRaw's wait times out, both arguments are
     * null.
     */
    public interface Callback { void onResult(String data, String err); }

    /** Host bridge，暴露给 JS 的 lx 对象 */
    public static class LxHost {
        /**
         * Set by load to the engine's global scope; used to publish __lx_handler and as the scope
         * and this-object when request invokes its callback.
         */
        Scriptable scope;
        Context ctx;

        public final Events EVENT_NAMES = new Events();
        public final String env = "mobile";
        public final int version = 1;

        /**
         * Set by on("request"); callRaw and hasRequestHandler refuse to run without it.
         */
        Function requestHandler;
        /**
         * Holds the payload of the most recent send("inited"); load builds a default payload when
         * the script never sends one.
         */
        Object initedData;
        public LxUtils utils;
        public Object currentScriptInfo;

        /**
         * Only the "request" event is acted on, and other names are ignored. The handler is also
         * stored as the global __lx_handler, because the lx-call snippet in callRaw invokes it by
         * that name. A later registration replaces the earlier one.
         */
        public void on(String event, Function fn) {
            if ("request".equals(event)) {
                requestHandler = fn;
                if (scope != null) {
                    scope.put("__lx_handler", scope, fn);
                }
            }
        }

        /**
         * Later inited sends overwrite earlier ones; every other event name is dropped.
         */
        public void send(String event, Object payload) {
            if ("inited".equals(event)) initedData = payload;
        }

        /**
         * Runs the HTTP call synchronously on the calling thread and invokes the callback
         * Node-style, as (err, resp), before returning, so the script already has its result when
         * request returns.
         */
        public Object request(String url, Object options, Function callback) {
            // Marks that the success callback ran, so an exception thrown by the callback itself
            // is not reported to it a second time as a request error.
            boolean delivered = false;
            try {
                NativeObject opts = options instanceof NativeObject ? (NativeObject) options : new NativeObject();
                // Upper-cased so a script may pass "post" or "Post".
                String method = str(opts, "method", "GET").toUpperCase(Locale.US);
                // One value serves as the connect, read and write timeout; text that
                // Integer.parseInt rejects keeps the 15000 ms default.
                int timeout = 15000;
                try { timeout = Integer.parseInt(str(opts, "timeout", "15000")); } catch (Exception ignored) {}

                // A client is built for each request so its timeouts apply; DNS and the connection
                // pool come from NetworkOptimizer.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                        .readTimeout(timeout, TimeUnit.MILLISECONDS)
                        .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                        .retryOnConnectionFailure(true)
                        .dns(NetworkOptimizer.smartDns())
                        .connectionPool(NetworkOptimizer.sharedPool())
                        .build();

                Request.Builder rb = new Request.Builder().url(url);
                Object hdrs = opts.get("headers", opts);
                // Header values that are null or undefined are skipped; rb.header replaces any
                // earlier value of the same name.
                if (hdrs instanceof ScriptableObject) {
                    ScriptableObject h = (ScriptableObject) hdrs;
                    for (Object k : h.getIds()) {
                        String ks = String.valueOf(k);
                        Object v = h.get(ks, h);
                        if (v != null && !(v instanceof Undefined))
                            rb.header(ks, String.valueOf(v));
                    }
                }
                RequestBody body = null;
                Object bodyObj = opts.get("body", opts);
                // When body is set, it is sent as text with a JSON content type, unless some
                // header key matches content-type case-insensitively, in which case that header's
                // value is used instead.
                if (bodyObj != null && !(bodyObj instanceof Undefined)) {
                    MediaType mt = MediaType.parse("application/json; charset=utf-8");
                    if (hdrs instanceof ScriptableObject) {
                        ScriptableObject h = (ScriptableObject) hdrs;
                        for (Object k : h.getIds()) {
                            if ("content-type".equalsIgnoreCase(String.valueOf(k)) || "Content-Type".equals(String.valueOf(k))) {
                                mt = MediaType.parse(String.valueOf(h.get(String.valueOf(k), h)));
                            }
                        }
                    }
                    // The body is converted with String.valueOf rather than JSON-encoded, so
                    // scripts should pass already-serialized text.
                    body = RequestBody.create(String.valueOf(bodyObj), mt);
                } else {
                    // Only when body is null or undefined are "form" and then "formData" tried;
                    // their fields are sent url-encoded through FormBody.
                    Object form = opts.get("form", opts);
                    if (form == null || form instanceof Undefined)
                        form = opts.get("formData", opts);
                    if (form instanceof ScriptableObject) {
                        FormBody.Builder fb = new FormBody.Builder();
                        ScriptableObject f = (ScriptableObject) form;
                        for (Object k : f.getIds()) {
                            Object v = f.get(String.valueOf(k), f);
                            if (v != null && !(v instanceof Undefined)) {
                                fb.add(String.valueOf(k), String.valueOf(v));
                            }
                        }
                        body = fb.build();
                    }
                }
                // OkHttp's method check throws for a body-less POST or a GET with a body; that
                // exception lands in the catch below and reaches the callback as err.
                rb.method(method, body);

                // The full response body is read into memory; an empty string stands in when
                // OkHttp reports no body.
                Response resp = client.newCall(rb.build()).execute();
                String bodyStr = resp.body() == null ? "" : resp.body().string();
                // The response goes back as {body, status}; non-2xx statuses are still delivered
                // as success, with a null err.
                NativeObject result = new NativeObject();
                put(result, "body", bodyStr);
                put(result, "status", resp.code());
                if (callback != null) { delivered = true; callback.call(ctx, scope, scope, new Object[]{null, result}); }
            } catch (Throwable e) {
                Log.e(TAG, "lx.request error", e);
                // The error string is the exception message, or its toString when the message is
                // null.
                if (callback != null && !delivered) callback.call(ctx, scope, scope, new Object[]{
                        e.getMessage() == null ? e.toString() : e.getMessage(), null});
            }
            // Scripts receive a wrapped Java object with a cancel() method; by this point the
            // request has already completed.
            return (Scriptable) Context.javaToJS(new Object() {
                @SuppressWarnings("unused")
                public void cancel() { Call c = null; if (c != null) c.cancel(); }
            }, scope);
        }
    }

    /**
     * Each field's value equals its name, so lx.EVENT_NAMES.request yields "request", the string
     * that on and send compare against.
     */
    public static class Events {
        public final String inited = "inited";
        public final String request = "request";
        public final String updateAlert = "updateAlert";
    }

    /**
     * Reached from JavaScript as __host.utils and wrapped by the __lxCrypto and __lxBuffer objects
     * in load.
     */
    public static class LxUtils {
        public final LxCrypto crypto = new LxCrypto();
        public final LxBuffer buffer = new LxBuffer();
    }

    public static class LxCrypto {
        /**
         * Returns the 32-character lowercase hex digest of the UTF-8 bytes; any exception yields
         * an empty string.
         */
        public String md5(String data) {
            try {
                MessageDigest m = MessageDigest.getInstance("MD5");
                byte[] b = m.digest(data.getBytes("UTF-8"));
                StringBuilder sb = new StringBuilder();
                for (byte x : b) sb.append(String.format("%02x", x & 0xff));
                return sb.toString();
            } catch (Exception e) { return ""; }
        }
        /**
         * Returns hex text, not a buffer: n = 16 gives 32 characters. A negative n throws out to
         * the script.
         */
        public String randomBytes(int n) {
            byte[] buf = new byte[n];
            new SecureRandom().nextBytes(buf);
            StringBuilder sb = new StringBuilder();
            for (byte b : buf) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        }
        /**
         * data, key and iv may each be an LxBuf, a byte[] or a String, converted through toBytes.
         * Any mode containing "ecb" uses ECB and every other mode uses CBC. The key length alone
         * selects the AES variant, so "aes-256-cbc" with a 16-byte key runs AES-128.
         */
        public Object aesEncrypt(Object buf, String mode, Object key, Object iv) {
            try {
                byte[] data = toBytes(buf);
                byte[] k = toBytes(key);
                byte[] vi = iv == null ? new byte[16] : toBytes(iv);
                String m = (mode == null ? "aes-128-cbc" : mode.toLowerCase(Locale.US));
                Cipher c;
                if (m.contains("ecb")) {
                    c = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
                } else {
                    c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    // The IV is forced to 16 bytes: longer IVs are truncated and shorter ones are
                    // zero-padded, so an 8-byte IV gets 8 zero bytes appended; a null IV is 16
                    // zeros.
                    IvParameterSpec spec = new IvParameterSpec(vi.length >= 16 ? Arrays.copyOf(vi, 16) : pad16(vi));
                    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), spec);
                }
                // Failures return an empty LxBuf instead of throwing, so scripts see a length of
                // 0.
                return new LxBuf(c.doFinal(data));
            } catch (Exception e) { Log.e(TAG, "aesEncrypt error", e); return new LxBuf(new byte[0]); }
        }
        /**
         * pem may be an LxBuf of PEM text or any value whose string form is PEM. The armour lines
         * and all whitespace are stripped and the Base64 is decoded as an X.509 public key. With
         * PKCS#1 v1.5 padding, the data must fit the key size minus 11 bytes, for example 245
         * bytes for a 2048-bit key.
         */
        public Object rsaEncrypt(Object buf, Object pem) {
            try {
                byte[] data = toBytes(buf);
                String p = pem instanceof LxBuf ? new String(((LxBuf) pem).data, "UTF-8") : String.valueOf(pem);
                p = p.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
                byte[] keyBytes = Base64.getDecoder().decode(p);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(keyBytes));
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.ENCRYPT_MODE, pub);
                return new LxBuf(c.doFinal(data));
            } catch (Exception e) { Log.e(TAG, "rsaEncrypt error", e); return new LxBuf(new byte[0]); }
        }
        /**
         * Zero-fills to 16 bytes; only called for IVs shorter than 16.
         */
        private static byte[] pad16(byte[] b) { byte[] out = new byte[16]; System.arraycopy(b, 0, out, 0, Math.min(b.length, 16)); return out; }
    }

    /**
     * Wraps the given array without copying it. Scripts read the size by calling length() as a
     * method.
     */
    public static class LxBuf {
        public final byte[] data;
        public LxBuf(byte[] d) { this.data = d; }
        public int length() { return data.length; }
    }

    public static class LxBuffer {
        /**
         * Only "base64" and "hex" are recognised, and any other encoding name is read as UTF-8.
         * Hex reads pairs, so an odd trailing character is dropped: "abc" gives the single byte
         * 0xab. Malformed input gives an empty buffer.
         */
        public Object from(String s, String enc) {
            try {
                String e = enc == null ? "utf8" : enc.toLowerCase(Locale.US);
                byte[] d;
                if (e.equals("base64")) d = Base64.getDecoder().decode(s);
                else if (e.equals("hex")) {
                    d = new byte[s.length() / 2];
                    for (int i = 0; i < d.length; i++) d[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
                } else d = s.getBytes("UTF-8");
                return new LxBuf(d);
            } catch (Exception e) { return new LxBuf(new byte[0]); }
        }
        /**
         * Mirrors from(): base64, lowercase hex, or UTF-8 decoding. Inputs that toBytes does not
         * know become empty bytes, so the result is "".
         */
        public String bufToString(Object b, String enc) {
            try {
                byte[] d = toBytes(b);
                String e = enc == null ? "utf8" : enc.toLowerCase(Locale.US);
                if (e.equals("base64")) return Base64.getEncoder().encodeToString(d);
                if (e.equals("hex")) {
                    StringBuilder sb = new StringBuilder();
                    for (byte x : d) sb.append(String.format("%02x", x & 0xff));
                    return sb.toString();
                }
                return new String(d, "UTF-8");
            } catch (Exception e) { return ""; }
        }
    }

    /** 暴露给 JS 的结果桥：把 ok/err 转交给 BiCallback */
    public static class ResultBridge {
        private final Context c;
        private final Scriptable s;
        private final BiCallback cb;
        public ResultBridge(Context c, Scriptable s, BiCallback cb) { this.c = c; this.s = s; this.cb = cb; }
        @SuppressWarnings("unused")
        public void ok(Object v) { cb.on(v == null ? null : String.valueOf(v), null); }
        @SuppressWarnings("unused")
        public void err(Object e) { cb.on(null, String.valueOf(e)); }

        interface BiCallback {
            void on(String data, String err);
        }
    }

    /**
     * Created by load and kept after Context.exit, so the globals the script defined, including
     * __lx_handler, survive into later callRaw invocations.
     */
    private Scriptable scope;
    private Context ctx;
    private LxHost host;
    private final Meta meta = new Meta();
    /**
     * Set only at the end of a fully successful load.
     */
    private boolean loaded = false;

    /**
     * Parses the header, runs the wrapper, polyfill and script in one Context, then requires the
     * script to have sent inited or registered a request handler. Any failure surfaces as an
     * Exception with a message.
     */
    public synchronized Meta load(String script) throws Exception {
        if (script == null || script.trim().isEmpty())
            throw new Exception("脚本内容为空");
        // The raw text and header fields are stored before evaluation, so meta carries them even
        // when execution later fails.
        meta.rawScript = script;
        parseHeader(script);

        ctx = Context.enter();
        try {
            ctx.setLanguageVersion(Context.VERSION_ES6);
            // Level -1 selects Rhino's interpreter, which Android needs because it cannot load JVM
            // bytecode generated at run time.
            ctx.setOptimizationLevel(-1);
            // The shutter is installed before any script runs, so neither the wrapper nor the user
            // script can reach other Java classes.
            restrictJavaAccess(ctx);

            scope = ctx.initStandardObjects();
            // Lets scripts reach the global object by that name.
            scope.put("globalThis", scope, scope);

            host = new LxHost();
            host.ctx = ctx;
            host.scope = scope;
            host.utils = new LxUtils();

            // Snapshot of the header fields exposed to the script as lx.currentScriptInfo.
            NativeObject si = new NativeObject();
            put(si, "name", meta.name);
            put(si, "description", meta.description);
            put(si, "version", meta.version);
            put(si, "author", meta.author);
            put(si, "homepage", meta.homepage);
            put(si, "rawScript", meta.rawScript);
            host.currentScriptInfo = si;

            try {
                // The host is exposed as __host, and lx is built as plain JavaScript functions
                // that forward to it, so scripts call lx.on and the others as ordinary JS
                // functions.
                scope.put("__host", scope, Context.javaToJS(host, scope));
                ctx.evaluateString(scope,
                        "var __lxu=__host.utils;" +
                        "var __lxCrypto={md5:function(s){return __lxu.crypto.md5(s);},randomBytes:function(n){return __lxu.crypto.randomBytes(n);}," +
                        "aesEncrypt:function(b,m,k,i){return __lxu.crypto.aesEncrypt(b,m,k,i);},rsaEncrypt:function(b,k){return __lxu.crypto.rsaEncrypt(b,k);}};" +
                        "var __lxBuffer={from:function(s,e){return __lxu.buffer.from(s,e);},bufToString:function(b,e){return __lxu.buffer.bufToString(b,e);}};" +
                        "var lx={EVENT_NAMES:__host.EVENT_NAMES,env:__host.env,version:__host.version,currentScriptInfo:__host.currentScriptInfo," +
                        "utils:{crypto:__lxCrypto,buffer:__lxBuffer}," +
                        "on:function(e,h){__host.on(e,h);},send:function(e,d){__host.send(e,d);},request:function(u,o,c){return __host.request(u,o,c);}};",
                        "lx-wrap", 1, null);
            } catch (RuntimeException e) {
                throw new Exception("音源环境初始化失败：" + (e.getMessage() == null ? e.toString() : e.getMessage()));
            }

            // ES5 polyfill
            try {
                // console does nothing, setTimeout runs fn at once and swallows its error, and
                // setInterval never fires. atob and btoa work on binary strings, the two storages
                // live only in this scope, and fetch wraps lx.request in a Promise whose ok is
                // true for statuses 200 to 299, with 200 used when status is missing or 0.
                ctx.evaluateString(scope,
                    "var console={log:function(){},warn:function(){},error:function(){},info:function(){},debug:function(){}};" +
                    "var setTimeout=function(fn,ms){ try{fn();}catch(e){} return 0; };" +
                    "var clearTimeout=function(){};" +
                    "var setInterval=function(){return 0;}; var clearInterval=function(){};" +
                    "var atob=function(s){var d='ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/';s=String(s).replace(/=+$/,'');" +
                    "var o='',bc=0,bs=0,i;for(i=0;i<s.length;i++){var v=d.indexOf(s.charAt(i));if(v<0)continue;bc=(bc<<6)|v;bs+=6;" +
                    "if(bs>=8){bs-=8;o+=String.fromCharCode((bc>>bs)&255);}}return o;};" +
                    "var btoa=function(s){var d='ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/';s=String(s);" +
                    "var o='',i,b1,b2,b3;for(i=0;i<s.length;i+=3){b1=s.charCodeAt(i);b2=s.charCodeAt(i+1);b3=s.charCodeAt(i+2);" +
                    "o+=d.charAt(b1>>2)+d.charAt(((b1&3)<<4)|((b2||0)>>4));o+=(isNaN(b2)?'=':d.charAt(((b2&15)<<2)|((b3||0)>>6)));" +
                    "o+=(isNaN(b3)?'=':d.charAt(b3&63));}return o;};" +
                    "function _mkStore(){var m={};return{getItem:function(k){return k in m?m[k]:null;}," +
                    "setItem:function(k,v){m[k]=String(v);},removeItem:function(k){delete m[k];},clear:function(){m={};}," +
                    "key:function(i){return Object.keys(m)[i]||null;},get length(){return Object.keys(m).length;}};};" +
                    "var localStorage=_mkStore(),sessionStorage=_mkStore();" +
                    "function URLSearchParams(q){var self=this;self._m={};String(q||'').replace(/^\\?/,'').split('&').forEach(function(p){" +
                    "if(!p)return;var kv=p.split('=');self._m[decodeURIComponent(kv[0])]=decodeURIComponent((kv[1]||'').replace(/\\+/g,' '));});" +
                    "self.get=function(k){return k in self._m?self._m[k]:null;};self.set=function(k,v){self._m[k]=String(v);};" +
                    "self.has=function(k){return k in self._m;};self.toString=function(){var a=[];for(var k in self._m)a.push(encodeURIComponent(k)+'='+encodeURIComponent(self._m[k]));return a.join('&');};};" +
                    "var fetch=function(u,o){return new Promise(function(res,rej){lx.request(u,o||{},function(err,resp){if(err){rej(err);return;}" +
                    "var body=(resp&&resp.body)||'';var st=(resp&&resp.status)||200;res({ok:st>=200&&st<300,status:st," +
                    "text:function(){return Promise.resolve(body);},json:function(){try{return Promise.resolve(JSON.parse(body));}catch(e){return Promise.reject(e);}}});});});};",
                    "polyfill", 1, null);
            } catch (Throwable e) {
                // A failing polyfill is only logged, and loading continues without whatever it
                // failed to define.
                Log.w(TAG, "polyfill partial fail: " + e.getMessage());
            }

            try {
                // Runs the user script; it is expected to call lx.on("request", ...) and/or
                // lx.send("inited", ...) during this evaluation.
                ctx.evaluateString(scope, script, "lx-source", 1, null);
            } catch (RuntimeException e) {
                throw new Exception("脚本执行失败：" + (e.getMessage() == null ? "语法/API 不兼容" : e.getMessage()));
            }

            if (host.initedData == null && host.requestHandler == null) {
                throw new Exception("脚本既未发送 inited 事件，也未注册 request 处理器");
            }
            // Default payload: a single source keyed "custom" with type music and the actions
            // search and musicUrl, named from the header or a fixed label.
            if (host.initedData == null) {
                NativeObject result = new NativeObject();
                NativeObject sources = new NativeObject();
                NativeObject lxBase = new NativeObject();
                put(lxBase, "name", meta.name == null || meta.name.isEmpty() ? "自定义音源" : meta.name);
                put(lxBase, "type", "music");
                NativeArray acts = new NativeArray(2);
                acts.put(0, acts, "search"); acts.put(1, acts, "musicUrl");
                put(lxBase, "actions", acts);
                put(sources, "custom", lxBase);
                put(result, "sources", sources);
                host.initedData = result;
            }
            // Turns the payload into SourceInfo entries on meta.sources.
            parseInited(host.initedData);

            loaded = true;
            return meta;
        } finally {
            // Leaves the Context but keeps scope and host; host still holds the Context reference
            // it was given.
            Context.exit();
            ctx = null;
            // scope 保留，供后续 call 复用
        }
    }

    /** 拉取：callback(data,err) */
    public synchronized void call(String source, final String action, final String quality,
                         final NativeObject musicInfo, final Callback callback) {
        // Builds the info object {type: quality, musicInfo}; null arguments are left out instead
        // of being set to null.
        NativeObject info = new NativeObject();
        if (quality != null) put(info, "type", quality);
        if (musicInfo != null) put(info, "musicInfo", musicInfo);
        callRaw(source, action, info, callback);
    }

    /**
     * 底层入口：自行构造 action info。
     * 同步执行，最多等待 1.5 秒取回 request 处理器的结果。
     */
    public synchronized void callRaw(String source, final String action, final NativeObject rawInfo,
                                     final Callback callback) {
        // Reports an error through the callback instead of throwing when load has not succeeded or
        // no handler exists.
        if (!loaded || host == null || host.requestHandler == null) {
            if (callback != null) callback.onResult(null, "源未初始化或未注册 request 处理器");
            return;
        }
        // Each call enters its own Context and repeats load's interpreter and shutter settings
        // before touching the shared scope.
        Context c = Context.enter();
        try {
            c.setLanguageVersion(Context.VERSION_ES6);
            c.setOptimizationLevel(-1);
            restrictJavaAccess(c);

            NativeObject arg = new NativeObject();
            put(arg, "source", source);
            put(arg, "action", action);
            put(arg, "info", rawInfo == null ? new NativeObject() : rawInfo);
            // The argument {source, action, info} is stored as a global for the lx-call snippet
            // and overwritten on each call; a null rawInfo becomes an empty object.
            scope.put("__lx_arg", scope, arg);

            // Slot 0 holds the result and slot 1 the error; both stay null until the bridge
            // reports.
            final String[] out = new String[2]; // result, err
            final Object lock = new Object();
            // Records both slots, then wakes any thread waiting on lock.
            ResultBridge bridge = new ResultBridge(c, scope, new ResultBridge.BiCallback() {
                public void on(String data, String err) {
                    out[0] = data; out[1] = err;
                    synchronized (lock) { lock.notifyAll(); }
                }
            });
            // Expose fixed-form callbacks on the global so the JS wrapper can invoke.
            scope.put("__lx_bridge", scope, Context.javaToJS(bridge, scope));

            // The handler's return value must have a then method; otherwise the snippet throws and
            // the catch below reports the error. Non-string results are JSON-encoded, so {url:"x"}
            // arrives as {"url":"x"}.
            c.evaluateString(scope,
                "__lx_handler(__lx_arg).then(" +
                "function(v){ __lx_bridge.ok(typeof v==='string'?v:JSON.stringify(v)); }," +
                "function(e){ __lx_bridge.err(String(e)); });",
                "lx-call", 1, null);
            // Wait up to 1.5s for the handler to report back through the bridge.
            synchronized (lock) {
                // If the bridge already answered during evaluation, no wait happens; otherwise
                // this thread waits at most 1500 ms, still holding the engine's monitor.
                if (out[0] == null && out[1] == null) {
                    try { lock.wait(1500); } catch (InterruptedException ignore) { Thread.currentThread().interrupt(); }
                }
            }
            // After a timeout, both arguments are null.
            if (callback != null) callback.onResult(out[0], out[1]);
        } catch (Throwable e) {
            Log.e(TAG, "call error", e);
            // Also catches an exception thrown by the callback itself, which then receives a
            // second, error-only invocation.
            if (callback != null) callback.onResult(null, e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            // Balances the enter above; scope is left intact for the next call.
            Context.exit();
        }
    }

    /**
     * Returns the live object that later loads keep changing.
     */
    public Meta getMeta() { return meta; }
    public boolean hasRequestHandler() { return loaded && host != null && host.requestHandler != null; }

    /**
     * Byte views for script values; null and any other type become an empty array.
     */
    private static byte[] toBytes(Object o) {
        if (o instanceof LxBuf) return ((LxBuf) o).data;
        if (o instanceof byte[]) return (byte[]) o;
        if (o instanceof String) try { return ((String) o).getBytes("UTF-8"); } catch (Exception e) {}
        return new byte[0];
    }
    /**
     * Only null and Undefined values fall back to def; everything else is stringified.
     */
    private static String str(NativeObject o, String k, String def) {
        Object v = o.get(k, o);
        return (v == null || v instanceof Undefined) ? def : String.valueOf(v);
    }
    private static void put(NativeObject o, String k, Object v) { o.put(k, o, v); }

    /**
     * String and boxed primitives stay visible so Rhino can handle Java values of these types for
     * scripts.
     */
    private static final List<String> SCRIPT_VALUE_CLASSES = Arrays.asList(
            "java.lang.String", "java.lang.Boolean", "java.lang.Character", "java.lang.Byte",
            "java.lang.Short", "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double");

    /** 脚本只能访问宿主桥接类及基本值类型，不能经 Packages/反射触达其他 Java 类 */
    private static void restrictJavaAccess(Context c) {
        // Nested Context.enter on one thread returns the same Context, which already has a
        // shutter, and Rhino refuses to replace an existing ClassShutter (SecurityException), so
        // the shutter already set stays.
        try {
            // Allows only classes named with the LxEngine prefix followed by "$", meaning its
            // nested and anonymous classes such as the cancel holder in request, plus the listed
            // value types.
            c.setClassShutter(new ClassShutter() {
                public boolean visibleToScripts(String fullClassName) {
                    return fullClassName.startsWith(LxEngine.class.getName() + "$")
                            || SCRIPT_VALUE_CLASSES.contains(fullClassName);
                }
            });
        } catch (SecurityException alreadySet) {
            // the enclosing enter already restricted this Context
        }
    }

    private static final String TAG = "LxEngine";

    /**
     * Receives one parsed header value for parseHeader's setters.
     */
    private interface Sink { void accept(String v); }

    /**
     * Reads the name, description, version, author and homepage tags; an absent tag leaves that
     * field as it was.
     */
    private void parseHeader(String script) {
        set("name", "@name", script, new Sink() { public void accept(String v) { meta.name = v; } });
        set("description", "@description", script, new Sink() { public void accept(String v) { meta.description = v; } });
        set("version", "@version", script, new Sink() { public void accept(String v) { meta.version = v; } });
        set("author", "@author", script, new Sink() { public void accept(String v) { meta.author = v; } });
        set("homepage", "@homepage", script, new Sink() { public void accept(String v) { meta.homepage = v; } });
    }
    private void set(String k, String marker, String script, Sink s) {
        Matcher m = Pattern.compile(marker + "\\s+([^\\r\\n*]+)").matcher(script);
        // Only the first occurrence counts, and it is trimmed.
        if (m.find()) s.accept(m.group(1).trim());
    }

    /**
     * Expects {sources: {key: {name, type, actions, qualitys}}}. A payload of any other shape
     * throws and is only logged, and entries added before the throw stay in meta.sources.
     */
    private void parseInited(Object data) {
        try {
            ScriptableObject s = (ScriptableObject) data;
            Object sourcesObj = s.get("sources", s);
            // A payload without a sources object adds nothing.
            if (!(sourcesObj instanceof ScriptableObject)) return;
            ScriptableObject sources = (ScriptableObject) sourcesObj;
            for (Object key : sources.getIds()) {
                String k = String.valueOf(key);
                Object sv = sources.get(k, sources);
                if (!(sv instanceof ScriptableObject)) continue;
                ScriptableObject def = (ScriptableObject) sv;
                SourceInfo info = new SourceInfo();
                info.key = k;
                Object n = def.get("name", def);
                // A missing name falls back to the source key, and a missing type falls back to
                // "music".
                info.name = n == null || n instanceof UniqueTag ? k : String.valueOf(n);
                Object t = def.get("type", def);
                info.type = t == null || t instanceof UniqueTag ? "music" : String.valueOf(t);
                readList(def, "actions", info.actions);
                readList(def, "qualitys", info.qualitys);
                meta.sources.add(info);
            }
        } catch (Throwable e) { Log.e(TAG, "parseInited error", e); }
    }
    /**
     * Walks the property ids of an array or array-like object, using indexed reads for integer
     * ids.
     */
    private static void readList(ScriptableObject o, String key, List<String> out) {
        Object a = o.get(key, o);
        if (!(a instanceof ScriptableObject)) return;
        ScriptableObject ao = (ScriptableObject) a;
        for (Object i : ao.getIds()) {
            // Values that are undefined, NOT_FOUND tags or nested objects are skipped; numbers and
            // other values are converted with String.valueOf.
            Object v = i instanceof Integer ? ao.get((Integer) i, ao) : ao.get(String.valueOf(i), ao);
            if (v == null || v instanceof Undefined) continue;
            String s;
            if (v instanceof String) s = (String) v;
            else if (v instanceof Number) s = String.valueOf(v);
            else if (v instanceof UniqueTag) continue;
            else if (v instanceof ScriptableObject) continue;
            else s = String.valueOf(v);
            // Empty strings and any text containing "NOT_FOUND" are dropped.
            if (s != null && !s.isEmpty() && !s.contains("NOT_FOUND")) out.add(s);
        }
    }

    /** 工具：构造 MusicInfo */
    public static NativeObject musicInfo(String id, String name, String artist, String album, String songmid, String songmidV) {
        // songmid falls back to id when null, and songId and musicId repeat id, so handlers that
        // read any of these names get a value.
        NativeObject m = new NativeObject();
        put(m, "id", id); put(m, "name", name); put(m, "artist", artist); put(m, "album", album);
        put(m, "songmid", songmid == null ? id : songmid);
        put(m, "songmid_v", songmidV); put(m, "songId", id); put(m, "musicId", id);
        return m;
    }
}
