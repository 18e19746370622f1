/*
 * Supplies OkHttp clients that all share one connection pool and one DNS resolver. Resolution
 * tries the system resolver first and falls back to DNS-over-HTTPS when that throws or returns
 * nothing. In the fallback, dohResolve checks an in-memory cache and then queries each endpoint in
 * turn. parseDohJson keeps only IPv4 literals from the JSON answer, and non-empty results are
 * cached for five minutes. optimizedClient wires the pool and resolver into every client it
 * builds, and clearDnsCache empties the shared cache.
 */
package com.ixverix.dibeta;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Dns;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 单例级网络优化：DNS 智能解析 + OkHttp 连接池共享。
 *
 * DNS 策略：
 * 1) 优先使用系统 DNS（getaddrinfo）
 * 2) 解析失败时走 DoH（DNS-over-HTTPS）兜底：依次尝试
 *    - 阿里云 https://dns.alidns.com/resolve
 *    - 腾讯云 https://doh.pub/dns-query
 * 3) DoH 结果内存缓存，TTL 5 分钟，避免重复请求
 *
 * 连接池策略：
 * - keep-alive 32 条，5 分钟存活
 * - 通过 optimizedClient 创建的 OkHttpClient 共享同一个连接池
 *
 * 使用方式：把原来 new OkHttpClient.Builder() 换成 NetworkOptimizer.optimizedClient(...)
 */
public final class NetworkOptimizer {

    private static final String TAG = "NetworkOptimizer";
    /**
     * Shared by every client built here, so clients with different timeouts can still reuse one
     * another's connections to the same host; up to 32 idle connections are kept, each for at most
     * five minutes.
     */
    private static final ConnectionPool POOL = new ConnectionPool(32, 5, TimeUnit.MINUTES);

    /** 全项目统一的 User-Agent */
    public static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36";

    // 最多保留 256 条，超出时淘汰最早插入的条目
    private static final Map<String, CacheEntry> DOH_CACHE = Collections.synchronizedMap(
            new LinkedHashMap<String, CacheEntry>() {
                // The map is in insertion order, so the entry dropped is the first one put, and
                // overwriting an existing host does not move it. For example, adding a 257th
                // distinct host makes size() 257 and evicts the oldest.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
                    return size() > 256;
                }
            });
    /**
     * Five minutes in milliseconds (300000), added to the current time to give an entry's absolute
     * expiry.
     */
    private static final long DOH_TTL = 5 * 60 * 1000L;

    /**
     * The hostname replaces %s. Both endpoints ask for A records only, so only IPv4 addresses come
     * back, and they are tried in array order.
     */
    private static final String[] DOH_ENDPOINTS = {
            "https://dns.alidns.com/resolve?name=%s&type=A",
            "https://doh.pub/dns-query?name=%s&type=A",
    };

    /**
     * Any Throwable from the system lookup is swallowed, so the DoH fallback gets a chance to run.
     */
    private static final Dns SMART_DNS = hostname -> {
        List<InetAddress> result = null;
        try {
            if (hostname == null || hostname.isEmpty()) return Dns.SYSTEM.lookup(hostname);
            result = Dns.SYSTEM.lookup(hostname);
        } catch (Throwable ignored) {
            // 系统解析失败，兜底走 DoH
        }
        if (result == null || result.isEmpty()) {
            List<InetAddress> fromDoh = dohResolve(hostname);
            if (fromDoh != null && !fromDoh.isEmpty()) return fromDoh;
            // Only a lookup that threw, leaving result null, becomes UnknownHostException. A
            // system lookup that returned an empty list, with no DoH answer either, falls through
            // and the empty list is returned.
            if (result == null) {
                throw new UnknownHostException("UnknownHostException: " + hostname);
            }
        }
        return result;
    };

    /** 所有 OkHttpClient 共用的 DNS：系统优先，失败走 DoH */
    public static Dns smartDns() {
        return SMART_DNS;
    }

    /** 所有 OkHttpClient 共用的连接池 */
    public static ConnectionPool sharedPool() {
        return POOL;
    }

    /** DoH 解析：缓存命中直接返回，否则依次尝试多个端点 */
    private static List<InetAddress> dohResolve(String hostname) {
        CacheEntry cached = DOH_CACHE.get(hostname);
        // A hit needs an entry that is both unexpired and non-empty. Expired entries stay in the
        // map until the next successful query overwrites them. Callers get a copy, not the cached
        // list.
        if (cached != null && cached.expireAt > System.currentTimeMillis() && !cached.ips.isEmpty()) {
            return new java.util.ArrayList<>(cached.ips);
        }
        for (String endpointFormat : DOH_ENDPOINTS) {
            HttpURLConnection conn = null;
            try {
                String endpoint = String.format(endpointFormat, hostname);
                conn = (HttpURLConnection) new URL(endpoint).openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(4000);
                conn.setRequestProperty("User-Agent", UA);
                conn.setRequestProperty("Accept", "application/dns-json");
                // An error status moves on to the next endpoint without reading a body.
                if (conn.getResponseCode() >= 400) { conn.disconnect(); continue; }
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                try {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                } finally {
                    try { br.close(); } finally { conn.disconnect(); }
                }
                List<InetAddress> ips = parseDohJson(sb.toString());
                // An empty parse, from no A records or bad JSON, is not cached, and the next
                // endpoint is tried.
                if (!ips.isEmpty()) {
                    DOH_CACHE.put(hostname, new CacheEntry(System.currentTimeMillis() + DOH_TTL, ips));
                    return ips;
                }
            } catch (Throwable e) {
                Log.d(TAG, "DoH fail " + hostname + " via " + endpointFormat + ": " + e.getMessage());
            }
        }
        return new java.util.ArrayList<>();
    }

    private static List<InetAddress> parseDohJson(String json) {
        List<InetAddress> out = new java.util.ArrayList<>();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray answers = root.optJSONArray("Answer");
            if (answers == null) return out;
            for (int i = 0; i < answers.length(); i++) {
                JSONObject a = answers.optJSONObject(i);
                if (a == null) continue;
                String data = a.optString("data", "");
                // Only dotted-quad strings pass, so CNAME targets and other record data are
                // skipped. Any exception ends the loop and returns the addresses gathered so far.
                if (data.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
                    out.add(java.net.InetAddress.getByName(data));
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** 配置好 DoH + 连接池 + 超时的 OkHttpClient */
    public static OkHttpClient optimizedClient(long connectMs, long readMs, long writeMs) {
        // Each call builds a new client, but all of them use the same POOL and SMART_DNS, so
        // connections and cached DoH answers are shared. Timeouts are in milliseconds.
        return new OkHttpClient.Builder()
                .connectTimeout(connectMs, TimeUnit.MILLISECONDS)
                .readTimeout(readMs, TimeUnit.MILLISECONDS)
                .writeTimeout(writeMs, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .connectionPool(POOL)
                .dns(SMART_DNS)
                .build();
    }

    /** 以秒为单位；写超时与读超时相同 */
    public static OkHttpClient optimizedClient(int connectSec, int readSec) {
        // Multiplying by 1000L keeps the math in long. For example, (10, 30) gives 10000 ms to
        // connect and 30000 ms for both read and write.
        return optimizedClient(connectSec * 1000L, readSec * 1000L, readSec * 1000L);
    }

    private static final class CacheEntry {
        final long expireAt;
        final List<InetAddress> ips;
        CacheEntry(long expireAt, List<InetAddress> ips) {
            this.expireAt = expireAt;
            this.ips = ips;
        }
    }

    /** 清空 DoH 缓存 */
    public static void clearDnsCache() {
        // Only the DoH cache is emptied; pooled connections are untouched, and the next fallback
        // for any host queries the endpoints again.
        DOH_CACHE.clear();
    }
}
