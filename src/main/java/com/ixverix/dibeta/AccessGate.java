package com.ixverix.dibeta;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * 权限分发 SDK：查询云端账号当前授权状态；任意 Activity 可订阅变化。
 * - 启动/回前台：异步查询，成功后缓存；授权变更时回调 onGateChanged
 * - 拉起授权页：用 InnerBrowserActivity 打开 auth 域名
 */
public final class AccessGate implements Application.ActivityLifecycleCallbacks {

    private static final String PREF = "ym_access_gate_prefs";
    private static final long CACHE_TTL_MS = 12L * 60L * 60L * 1000L;
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 10000;

    private static final AccessGate INSTANCE = new AccessGate();
    public static AccessGate get() { return INSTANCE; }
    private AccessGate() {}

    public interface GateAware { void onGateChanged(); }

    private final java.util.concurrent.ExecutorService POOL = java.util.concurrent.Executors.newSingleThreadExecutor();
    private final android.os.Handler MAIN = new android.os.Handler(android.os.Looper.getMainLooper());
    private SharedPreferences sp;
    private CloudAccountStore cloudStore;
    private String cid = "";
    private volatile boolean unlocked;
    private volatile String role = "";
    private volatile boolean springFestival = false;
    private volatile Activity current; // 当前前台 Activity
    private volatile boolean started;
    private volatile long lastQueryAt;
    private volatile long cacheAt;
    private volatile boolean forceNext = true;
    private volatile String lastAcct = null;

    public synchronized void start(Context ctx) {
        if (started) return;
        started = true;
        try {
            Context app = ctx.getApplicationContext();
            sp = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            cid = new LocalMessageStore(app).getClientId();
            cloudStore = new CloudAccountStore(app);
            unlocked = sp.getBoolean("unlocked", false);
            role = sp.getString("role", "");
            springFestival = sp.getBoolean("springFestival", false);
            cacheAt = sp.getLong("cacheAt", 0L);
            if (System.currentTimeMillis() - cacheAt > CACHE_TTL_MS) { unlocked = false; role = ""; }
            ((Application)app).registerActivityLifecycleCallbacks(this);
            refresh();
        } catch (Throwable ignore) {}
    }

    public boolean isUnlocked() { return unlocked; }
    public boolean isDeveloper() { return unlocked && "developer".equals(role); }
    public boolean isSpringFestivalOn() { return springFestival; }
    public String role() { return role; }
    public String cid() { return cid; }

    public String authUrl() {
        return "https://gate.example/gate.html?sharecode=YOUR_SHARE_CODE&cid=" + encode(cid);
    }

    /** 拉起授权页：app 内 InnerBrowserActivity 打开 gate（带 cid）。 */
    public void openAuth(Activity a) {
        try {
            if (cid == null || cid.length() == 0) start(a.getApplicationContext());
            // 用户主动点击授权入口：下次 refresh 忽略节流
            forceNext = true;
            Intent i = new Intent(a, InnerBrowserActivity.class);
            i.putExtra("url", authUrl());
            a.startActivity(i);
        } catch (Throwable e) {
            try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl()))); } catch (Throwable ignore) {}
        }
    }

    /** 给外部 URL 注入 cid。 */
    public String decorate(String url) {
        try {
            if (url == null || cid == null || cid.length() == 0) return url;
            if (url.indexOf("cid=") >= 0) return url;
            return url + (url.indexOf('?') >= 0 ? "&" : "?") + "cid=" + encode(cid);
        } catch (Throwable e) { return url; }
    }

    /** 异步查询云端权限；省调用：既无 cid 也无账号时不查 */
    public void refresh() {
        String acct = "";
        try { acct = cloudStore != null ? cloudStore.getToken() : ""; } catch (Throwable ignore) {}
        if (acct == null) acct = "";
        // 账号变更时强制重查，否则会被 1.2s 节流跳过，权限一直停在账号切换前
        if (lastAcct == null || !lastAcct.equals(acct)) { forceNext = true; lastAcct = acct; }
        long now = System.currentTimeMillis();
        if (!forceNext && now - lastQueryAt < MIN_INTERVAL_MS) return;
        forceNext = false;
        lastQueryAt = now;
        final String c = cid;
        if ((c == null || c.length() == 0) && acct.length() == 0) return;
        final String a = acct;
        POOL.execute(new Runnable() { public void run() {
            HttpURLConnection conn = null;
            boolean ok = false; boolean u = false; String r = ""; boolean sf = false;
            try {
                String url = "https://gate.example/api/gate/status?cid=" + encode(c)
                        + (a.length() > 0 ? "&acct=" + encode(a) : "")
                        + "&sharecode=YOUR_SHARE_CODE";
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Accept", "application/json");
                int code = conn.getResponseCode();
                String body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
                ok = code >= 200 && code < 300;
                if (ok) {
                    JSONObject o = new JSONObject(body);
                    ok = o.optBoolean("ok", false);
                    u = ok && o.optBoolean("unlocked", false);
                    r = u ? o.optString("role", "") : "";
                    sf = ok && o.optBoolean("springFestival", false);
                }
            } catch (Throwable e) { ok = false; }
            finally { if (conn != null) try { conn.disconnect(); } catch (Throwable ignore) {} }
            if (!ok) return;
            final boolean NU = u; final String NR = r; final boolean NSF = sf;
            MAIN.post(new Runnable() { public void run() {
                boolean changed = NU != unlocked || !NR.equals(role) || NSF != springFestival;
                unlocked = NU; role = NR; springFestival = NSF;
                cacheAt = System.currentTimeMillis();
                if (sp != null) sp.edit().putBoolean("unlocked", NU).putString("role", NR).putBoolean("springFestival", NSF).putLong("cacheAt", cacheAt).apply();
                if (changed) notifyCurrent();
            }});
        }});
    }

    private void notifyCurrent() {
        Activity a = current;
        if (a != null && !a.isFinishing() && a instanceof GateAware) {
            try { ((GateAware) a).onGateChanged(); } catch (Throwable ignore) {}
        }
    }

    private static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[4096]; int n;
        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        try { in.close(); } catch (Exception ignore) {}
        return new String(bo.toByteArray(), UTF8);
    }
    private static String encode(String s) { try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; } }
    private static final Charset UTF8 = java.nio.charset.Charset.forName("UTF-8");

    // ===== Lifecycle =====
    @Override public void onActivityResumed(Activity a) { current = a; refresh(); if (a instanceof GateAware) { try { ((GateAware) a).onGateChanged(); } catch (Throwable ignore) {} } }
    @Override public void onActivityPaused(Activity a) { if (current == a) current = null; }
    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityDestroyed(Activity a) { if (current == a) current = null; }

    // ===== 统一可见性绑定器，免每页写重复代码 =====
    /** 收集 secure/plain/dev 三类 View，apply() 按当前权限一次性设置可见性。 */
    public static final class Binder {
        private final java.util.ArrayList<View> secure = new java.util.ArrayList<View>();
        private final java.util.ArrayList<View> plain = new java.util.ArrayList<View>();
        private final java.util.ArrayList<View> dev = new java.util.ArrayList<View>();
        public Binder secure(View... vs) { add(secure, vs); return this; }
        public Binder plain(View... vs) { add(plain, vs); return this; }
        public Binder dev(View... vs) { add(dev, vs); return this; }
        private static void add(java.util.ArrayList<View> dst, View[] vs) {
            if (vs == null) return;
            for (View v : vs) if (v != null && !dst.contains(v)) dst.add(v);
        }
        public void apply() {
            boolean u = AccessGate.get().isUnlocked();
            boolean d = AccessGate.get().isDeveloper();
            for (View v : secure) v.setVisibility(u ? View.VISIBLE : View.GONE);
            for (View v : plain) v.setVisibility(u ? View.GONE : View.VISIBLE);
            for (View v : dev) v.setVisibility(d ? View.VISIBLE : View.GONE);
        }
    }

    // 1.2s 节流：合并频繁的 refresh，避免连续发包
    private static final long MIN_INTERVAL_MS = 1200L;
}
