/*
 * Keeps a map of string keys to password strings in one file, with the reserved key KEY_DEFAULT
 * acting as a fallback password. Every query calls load, which rereads the whole file into a fresh
 * LinkedHashMap. Every change loads the map, edits it and calls store, which rewrites the whole
 * file through a temporary file that is then renamed or copied into place. Each line holds a key
 * and a value, each XORed with XOR_KEY and Base64-encoded, joined by a colon. listAll gives out
 * only masked values through Entry.
 */
package com.ixverix.dibeta;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ZipPasswordStore {
    public static final String FILE_NAME = "zip_pwd_store";
    public static final String KEY_DEFAULT = "__default__";
    private static final String SEP = ":";
    private static final String CHARSET = "UTF-8";

    /**
     * Applied by xor on both load and store, cycling by byte index; changing it makes existing
     * files decode to different strings, which load keeps without error.
     */
    private static final byte[] XOR_KEY = new byte[] {
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    private final File storeFile;

    public ZipPasswordStore(File filesDir) {
        this(filesDir, FILE_NAME);
    }

    public ZipPasswordStore(File filesDir, String fileName) {
        if (filesDir == null) {
            throw new IllegalArgumentException("filesDir must not be null");
        }
        this.storeFile = new File(filesDir, fileName);
    }

    public File getStoreFile() {
        return storeFile;
    }

    /**
     * A null or missing key falls back to the default, so this returns null only when neither
     * exists.
     */
    public String getPassword(String key) {
        String exact = getPasswordExact(key);
        if (exact != null) return exact;
        return getDefaultPassword();
    }

    public String getPasswordExact(String key) {
        if (key == null) return null;
        Map<String, String> data = load();
        return data.get(key);
    }

    public String getDefaultPassword() {
        Map<String, String> data = load();
        return data.get(KEY_DEFAULT);
    }

    public boolean hasDefaultPassword() {
        String v = getDefaultPassword();
        return v != null && v.length() > 0;
    }

    public boolean hasEntry(String key) {
        if (key == null) return false;
        Map<String, String> data = load();
        return data.containsKey(key);
    }

    /**
     * The default entry is put first whatever its place in the file, followed by the other keys in
     * file order.
     */
    public List<Entry> listAll() {
        Map<String, String> data = load();
        List<Entry> result = new ArrayList<Entry>();
        String defaultPwd = data.get(KEY_DEFAULT);
        if (defaultPwd != null && defaultPwd.length() > 0) {
            result.add(new Entry(KEY_DEFAULT, mask(defaultPwd), true));
        }
        for (Map.Entry<String, String> e : data.entrySet()) {
            String key = e.getKey();
            if (KEY_DEFAULT.equals(key)) continue;
            result.add(new Entry(key, mask(e.getValue()), false));
        }
        return result;
    }

    /**
     * Counts the default entry as well, since it lives in the same map.
     */
    public int size() {
        Map<String, String> data = load();
        return data.size();
    }

    /**
     * A null or empty password removes the key instead of storing an empty value, so the file
     * never holds empty values from here. Passing KEY_DEFAULT makes the value the default. The
     * caller's char array is copied into a String and left untouched.
     */
    public synchronized boolean savePassword(String key, char[] password) {
        if (key == null || key.length() == 0) return false;
        Map<String, String> data = load();
        if (password == null || password.length == 0) {
            data.remove(key);
        } else {
            data.put(key, new String(password));
        }
        return store(data);
    }

    public boolean savePassword(String key, String password) {
        return savePassword(key, password == null ? null : password.toCharArray());
    }

    /**
     * Same edit as savePassword(KEY_DEFAULT, password): empty or null removes the default.
     */
    public boolean setDefaultPassword(char[] password) {
        Map<String, String> data = load();
        if (password == null || password.length == 0) {
            data.remove(KEY_DEFAULT);
        } else {
            data.put(KEY_DEFAULT, new String(password));
        }
        return store(data);
    }

    public boolean setDefaultPassword(String password) {
        return setDefaultPassword(password == null ? null : password.toCharArray());
    }

    public boolean clearDefaultPassword() {
        return setDefaultPassword((char[]) null);
    }

    /**
     * Returns false without rewriting the file when the key is absent.
     */
    public boolean deletePassword(String key) {
        if (key == null) return false;
        Map<String, String> data = load();
        if (!data.containsKey(key)) return false;
        data.remove(key);
        return store(data);
    }

    /**
     * Later loads find no file and return an empty map; the result of delete is not checked.
     */
    public void clearAll() {
        if (storeFile != null && storeFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            storeFile.delete();
        }
    }

    /**
     * A missing file or a directory at the path yields an empty map. When a key appears on several
     * lines, the last one wins. An IOException partway through returns the entries read so far.
     */
    private synchronized Map<String, String> load() {
        Map<String, String> data = new LinkedHashMap<String, String>();
        if (storeFile == null || !storeFile.exists() || !storeFile.isFile()) {
            return data;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(storeFile), CHARSET));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0) continue;
                int idx = line.indexOf(SEP);
                // Skips lines with no colon, or with the colon first or last; for example "abc:"
                // has idx 3 equal to length - 1, so it is dropped.
                if (idx <= 0 || idx >= line.length() - 1) continue;
                String k = line.substring(0, idx);
                String v = line.substring(idx + 1);
                try {
                    // Base64.decode throws IllegalArgumentException on empty input or a bad
                    // character, which the catch below turns into skipping that line.
                    String key = new String(xor(Base64.decode(k), XOR_KEY), CHARSET);
                    String val = new String(xor(Base64.decode(v), XOR_KEY), CHARSET);
                    data.put(key, val);
                } catch (RuntimeException ignored) {
                    // 跳过损坏项
                }
            }
        } catch (IOException ignored) {
            // 读取失败返回当前累计的 data（可能为空）
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException ignored) {}
            }
        }
        return data;
    }

    /**
     * Returns false if parent directories cannot be made or on any IOException. Entries with a
     * null key or value are not written.
     */
    private synchronized boolean store(Map<String, String> data) {
        if (storeFile == null) return false;
        File parent = storeFile.getParentFile();
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs()) return false;
        }
        File tmp = new File(storeFile.getAbsolutePath() + ".tmp");
        BufferedWriter writer = null;
        boolean ok = false;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp), CHARSET));
            for (Map.Entry<String, String> e : data.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) continue;
                String k = Base64.encode(xor(e.getKey().getBytes(CHARSET), XOR_KEY));
                String v = Base64.encode(xor(e.getValue().getBytes(CHARSET), XOR_KEY));
                writer.write(k);
                writer.write(SEP);
                writer.write(v);
                writer.newLine();
            }
            writer.flush();
            // Closing before the rename makes sure all buffered bytes are in the temporary file;
            // setting writer to null keeps finally from closing it again.
            writer.close();
            writer = null;
            if (!tmp.renameTo(storeFile)) {
                // When rename fails, the same bytes are copied over the existing file instead.
                copy(tmp, storeFile);
            }
            ok = true;
        } catch (IOException ignored) {
            ok = false;
        } finally {
            if (writer != null) {
                try { writer.close(); } catch (IOException ignored) {}
            }
            // After a rename the temporary file is gone; this removes it after the copy fallback
            // or after a failed write.
            if (tmp.exists()) tmp.delete();
        }
        return ok;
    }

    /**
     * Streams the file in 4096-byte chunks, truncating and overwriting dst.
     */
    private static void copy(File src, File dst) throws IOException {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.flush();
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) {}
            if (out != null) try { out.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Output has the same length as data, and byte i uses key[i % key.length]; with the 16-byte
     * key, byte 17 uses key[1]. The same call both encodes and decodes.
     */
    private static byte[] xor(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }

    /**
     * Returns six asterisks for any non-empty value, so the length of the password is not shown.
     */
    public static String mask(String plain) {
        if (plain == null || plain.length() == 0) return "";
        return "******";
    }

    public static final class Entry {
        public final String key;
        public final String maskedPassword;
        public final boolean isDefault;

        public Entry(String key, String maskedPassword, boolean isDefault) {
            this.key = key;
            this.maskedPassword = maskedPassword;
            this.isDefault = isDefault;
        }
    }

    /**
     * Local codec using the standard Base64 alphabet with '=' padding.
     */
    static final class Base64 {
        private static final char[] STD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

        private Base64() {}

        /**
         * Each group of up to three bytes becomes four characters, and missing bytes are marked -1
         * to emit '='. For example, the single byte 0x4D gives 19 ('T'), then (0x4D & 3) << 4 = 16
         * ('Q'), then "==", so the result is "TQ==".
         */
        static String encode(byte[] input) {
            StringBuilder sb = new StringBuilder(((input.length + 2) / 3) * 4);
            int i = 0;
            while (i < input.length) {
                int b0 = input[i++] & 0xFF;
                int b1 = i < input.length ? input[i++] & 0xFF : -1;
                int b2 = i < input.length ? input[i++] & 0xFF : -1;
                sb.append(STD[b0 >> 2]);
                int v1 = ((b0 & 0x03) << 4) | (b1 < 0 ? 0 : (b1 >> 4));
                sb.append(STD[v1]);
                sb.append(b1 < 0 ? '=' : STD[((b1 & 0x0F) << 2) | (b2 < 0 ? 0 : (b2 >> 6))]);
                sb.append(b2 < 0 ? '=' : STD[b2 & 0x3F]);
            }
            return sb.toString();
        }

        /**
         * Strips trailing '=' and takes 6 bits per character, emitting a byte whenever 8 bits are
         * available; leftover bits are dropped. For "TQ", acc is 19 << 6 | 16 = 1232 with 12 bits,
         * and 1232 >> 4 = 77 (0x4D). Only the low bits of acc are read, so acc overflowing int on
         * long input does not change the result.
         */
        static byte[] decode(String s) {
            if (s == null || s.length() == 0) throw new IllegalArgumentException("empty base64");
            int len = s.length();
            while (len > 0 && s.charAt(len - 1) == '=') {
                len--;
            }
            // An input made only of '=' decodes to an empty array.
            if (len == 0) return new byte[0];
            int outLen = (len * 3) / 4;
            byte[] out = new byte[outLen];
            int acc = 0, bits = 0, oi = 0;
            for (int i = 0; i < len; i++) {
                int v = b64Val(s.charAt(i));
                // A '=' in the middle or any character outside the alphabet is rejected.
                if (v < 0) throw new IllegalArgumentException("bad base64 char");
                acc = (acc << 6) | v;
                bits += 6;
                if (bits >= 8) {
                    bits -= 8;
                    out[oi++] = (byte) ((acc >> bits) & 0xFF);
                }
            }
            return out;
        }

        private static int b64Val(char c) {
            if (c >= 'A' && c <= 'Z') return c - 'A';
            if (c >= 'a' && c <= 'z') return c - 'a' + 26;
            if (c >= '0' && c <= '9') return c - '0' + 52;
            if (c == '+') return 62;
            if (c == '/') return 63;
            return -1;
        }
    }
}
