/*
 * Reads the signing certificates of an installed package from PackageManager and turns each one
 * into a Signer with fingerprints, shortened subject and issuer names, serial, validity dates and
 * algorithms. inspect asks for signing certificates on API 28+ and for legacy signatures below
 * that, parses each DER blob as X.509, and fills in a Result. fingerprint, dn and fmt each derive
 * one field, and a field that fails stays empty instead of aborting. A certificate that fails to
 * parse ends the whole call in the generic error branch; errors reach the caller through
 * Result.error with ok false rather than as exceptions.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 读取已安装应用的签名证书。
 *
 * 不读 APK 原始字节 —— 直接用 PackageManager 拿系统提供的签名。
 *
 * 这意味着：目标必须**已安装在本机**。未装时给出提示。
 *
 * 输出字段：
 *   MD5 / SHA‑1 / SHA‑256 指纹 + 证书 Subject + Issuer + 序列号 + 有效期 + 签名算法 + 公钥算法 + 版本号。
 */
public final class SignatureInspector {

    private SignatureInspector() {}

    /**
     * Fields start as "" or 0, so a failed extraction leaves an empty value instead of null.
     */
    public static final class Signer {
        public String md5       = "";
        public String sha1      = "";
        public String sha256    = "";
        public String subject   = "";
        public String issuer    = "";
        public String serial    = "";
        public String validFrom = "";
        public String validTo   = "";
        public String sigAlg    = "";
        public String pubKeyAlg = "";
        public int    version   = 0;
        /**
         * Copied unchanged into every signer from SigningInfo; it stays false when the legacy
         * signatures path is taken.
         */
        public boolean hasPastCertificate = false;
    }

    /**
     * ok becomes true only when at least one signer was parsed; error then stays empty.
     */
    public static final class Result {
        public boolean ok = false;
        public String  error = "";
        public final List<Signer> signers = new ArrayList<>();
    }

    @SuppressWarnings("deprecation")
    public static Result inspect(Context ctx, String packageName) {
        Result r = new Result();
        if (ctx == null || packageName == null || packageName.length() == 0) {
            r.error = "包名无效"; return r;
        }
        try {
            PackageManager pm = ctx.getPackageManager();
            // Build 较新时走 SIGNING_CERTIFICATES 标志读 SigningInfo；低版本走 GET_SIGNATURES。
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            // An uninstalled package throws NameNotFoundException, which maps to the "not
            // installed" message below.
            PackageInfo pi = pm.getPackageInfo(packageName, flags);
            if (pi == null) { r.error = "找不到应用"; return r; }
            List<byte[]> certBytes = new ArrayList<>();
            boolean hasPastCerts = false;
            // getApkContentsSigners returns the current signers only; earlier certificates from
            // rotation appear only as the hasPastCerts flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && pi.signingInfo != null) {
                SigningInfo si = pi.signingInfo;
                hasPastCerts = si.hasPastSigningCertificates();
                Signature[] sigs = si.getApkContentsSigners();
                if (sigs != null) {
                    for (Signature s : sigs) if (s != null) certBytes.add(s.toByteArray());
                }
            } else if (pi.signatures != null) {
                for (Signature s : pi.signatures) if (s != null) certBytes.add(s.toByteArray());
            }

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (byte[] der : certBytes) {
                Certificate cert = cf.generateCertificate(new ByteArrayInputStream(der));
                // Anything that is not X.509 is skipped, so it adds no signer.
                if (!(cert instanceof X509Certificate)) continue;
                X509Certificate c = (X509Certificate) cert;
                Signer s = new Signer();
                // All three hashes are taken over the certificate's DER bytes, not over the APK.
                try { s.md5    = fingerprint(der, "MD5"); } catch (Exception ignore) {}
                try { s.sha1   = fingerprint(der, "SHA-1"); } catch (Exception ignore) {}
                try { s.sha256 = fingerprint(der, "SHA-256"); } catch (Exception ignore) {}
                s.subject = dn(c.getSubjectX500Principal().getName());
                s.issuer  = dn(c.getIssuerX500Principal().getName());
                // BigInteger.toString(16) drops leading zeros, so the serial can have an odd
                // number of hex digits.
                try { s.serial = c.getSerialNumber().toString(16).toUpperCase(Locale.US); } catch (Exception ignore) {}
                try { s.validFrom = fmt(c.getNotBefore().getTime()); } catch (Exception ignore) {}
                try { s.validTo   = fmt(c.getNotAfter().getTime()); } catch (Exception ignore) {}
                try { s.sigAlg = c.getSigAlgName(); } catch (Exception ignore) {}
                try { s.pubKeyAlg = c.getPublicKey().getAlgorithm(); } catch (Exception ignore) {}
                // getVersion returns the X.509 version number, for example 3 for a v3 certificate.
                s.version = c.getVersion();
                s.hasPastCertificate = hasPastCerts;
                r.signers.add(s);
            }
            // Also reached when every certificate was skipped as non-X.509.
            if (r.signers.isEmpty()) {
                r.error = "该应用没有可读取的签名证书";
            } else {
                r.ok = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            r.error = "应用未安装";
        } catch (Throwable t) {
            // Falls back to the exception's class name when it has no message.
            r.error = "读取签名失败：" + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
        }
        return r;
    }

    private static String fingerprint(byte[] der, String algo) throws Exception {
        MessageDigest md = MessageDigest.getInstance(algo);
        byte[] h = md.digest(der);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < h.length; i++) {
            if (i > 0) sb.append(':');
            // Masking with 0xff stops negative bytes from printing sign-extended; bytes 0x0A, 0xFF
            // become "0A:FF". MD5 gives 16 pairs and SHA-256 gives 32.
            sb.append(String.format("%02X", h[i] & 0xff));
        }
        return sb.toString();
    }

    private static String dn(String raw) {
        if (raw == null) return "";
        try {
            // 仅保留常看的 CN/O/OU，其他字段太长难阅读。
            StringBuilder sb = new StringBuilder();
            // Example: "CN=Foo,OU=Dev,O=Org,C=US" becomes "CN=Foo, OU=Dev, O=Org"; if no CN, O or
            // OU part is found, the raw name is returned.
            for (String part : raw.split(",")) {
                String t = part.trim();
                String up = t.toUpperCase(Locale.US);
                if (up.startsWith("CN=") || up.startsWith("O=") || up.startsWith("OU=")) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(t);
                }
            }
            return sb.length() > 0 ? sb.toString() : raw;
        } catch (Exception ignored) {
            return raw;
        }
    }

    private static String fmt(long ms) {
        // Date only, in the device's default time zone; Locale.US keeps the digits ASCII.
        try { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(ms)); }
        catch (Exception e) { return ""; }
    }
}
