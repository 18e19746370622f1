/*
 * Wraps commons-compress SevenZFile to detect, password-test, list and extract 7z archives. Each
 * reader-based method opens its own SevenZFile, passing the password only when it is non-null,
 * walks entries in archive order with getNextEntry, and closes the reader in a finally block, so
 * no reader state is shared between calls. Entry names are normalized to forward slashes before
 * they are compared or returned. testPassword and extractSingle turn any failure into false or
 * null, while list and extractAll let I/O errors propagate to the caller.
 */
package com.ixverix.dibeta;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/**
 * 7-Zip 工具 (commons-compress):
 *   - testPassword(file,pwd)  : 测试密码是否正确
 *   - list(file,pwd)          : 列出条目
 *   - extractSingle(file,pwdCC,entryName,out) : 仅解出指定条目 -> out
 *   - extractAll(file,pwd,destDir)            : 解压全部
 */
public final class SevenZHelper {

    private SevenZHelper() {}

    /** 判断是否为7z文件: 头6字节 37 7A BC AF 27 1C */
    public static boolean is7z(File f) {
        // A single read fills the header. An empty file gives -1 and a file shorter than six bytes
        // gives n < 6, and both are rejected; any I/O error, including a missing file, falls
        // through to false.
        try {
            byte[] head = new byte[6];
            InputStream in = new FileInputStream(f);
            int n = in.read(head); in.close();
            if (n < 6) return false;
            return (head[0]&0xFF)==0x37 && (head[1]&0xFF)==0x7A
                && (head[2]&0xFF)==0xBC && (head[3]&0xFF)==0xAF
                && (head[4]&0xFF)==0x27 && (head[5]&0xFF)==0x1C;
        } catch (Throwable t) { return false; }
    }

    /**
     * Plain result record built by list: the name is never null and uses '/' separators, and the
     * size is never negative.
     */
    public static class Entry {
        public String name;  // 统一用 / 作分隔
        public long size;
        public boolean directory;
    }

    /** 测试密码: pwd=null 表示未加密 */
    public static boolean testPassword(File sevenZ, char[] pwd) {
        SevenZFile s = null;
        try {
            // Opening with a wrong password, or decoding the first entry header, may throw, and
            // any throwable maps to false. A readable archive with zero entries also returns
            // false.
            s = (pwd == null) ? new SevenZFile(sevenZ) : new SevenZFile(sevenZ, pwd);
            SevenZArchiveEntry e = s.getNextEntry();
            return e != null; // 能读出首条即认为密码正确
        } catch (Throwable t) {
            return false;
        } finally {
            if (s != null) try { s.close(); } catch (Throwable ig) {}
        }
    }

    public static List<Entry> list(File sevenZ, char[] pwd) throws IOException {
        List<Entry> out = new ArrayList<Entry>();
        SevenZFile s = null;
        try {
            s = (pwd == null) ? new SevenZFile(sevenZ) : new SevenZFile(sevenZ, pwd);
            SevenZArchiveEntry e;
            while ((e = s.getNextEntry()) != null) {
                Entry it = new Entry();
                // A null name becomes empty, and backslashes become '/', so "a\\b.txt" is listed
                // as "a/b.txt". An unknown (negative) size is reported as 0.
                it.name = (e.getName() == null) ? "" : e.getName().replace('\\', '/');
                it.size = e.getSize() >= 0 ? e.getSize() : 0;
                it.directory = e.isDirectory();
                out.add(it);
            }
        } finally {
            if (s != null) try { s.close(); } catch (Throwable ig) {}
        }
        return out;
    }

    /** 只解出条目名等于 entryName 的文件, 写入 outFile; 返回 outFile (失败返回 null) */
    public static File extractSingle(File sevenZ, char[] pwd, String entryName, File outFile) {
        SevenZFile s = null;
        OutputStream fos = null;
        try {
            s = (pwd == null) ? new SevenZFile(sevenZ) : new SevenZFile(sevenZ, pwd);
            SevenZArchiveEntry e;
            // SevenZFile.read returns data of the entry last returned by getNextEntry, so the copy
            // loop consumes only the matching entry. Only the first match is written; if no entry
            // matches, or anything fails, the method returns null.
            while ((e = s.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                String nm = (e.getName() == null) ? "" : e.getName().replace('\\', '/');
                if (!nm.equals(entryName)) continue;
                fos = new FileOutputStream(outFile);
                byte[] buf = new byte[16384];
                int n;
                while ((n = s.read(buf)) > 0) fos.write(buf, 0, n);
                fos.flush();
                return outFile;
            }
            return null;
        } catch (Throwable t) {
            return null;
        } finally {
            if (fos != null) try { fos.close(); } catch (Throwable ig) {}
            if (s != null) try { s.close(); } catch (Throwable ig) {}
        }
    }

    /** 解出全部(带路径穿越防护, 防 ../ 逃逸), 返回成功解出的文件数 */
    public static int extractAll(File sevenZ, char[] pwd, File destDir) throws IOException {
        if (!destDir.exists()) destDir.mkdirs();
        SevenZFile s = null;
        int count = 0;
        // The trailing separator stops sibling directories from passing the prefix test: with
        // destDir "/d", the path "/d-x/f" does not start with "/d/".
        String rootCan = destDir.getCanonicalPath() + File.separator;
        try {
            s = (pwd == null) ? new SevenZFile(sevenZ) : new SevenZFile(sevenZ, pwd);
            SevenZArchiveEntry e;
            byte[] buf = new byte[32768];
            while ((e = s.getNextEntry()) != null) {
                String nm = (e.getName() == null) ? "" : e.getName().replace('\\', '/');
                while (nm.startsWith("/")) nm = nm.substring(1);
                if (nm.isEmpty()) continue;
                File out = new File(destDir, nm);
                String outCan = out.getCanonicalPath();
                // The canonical path resolves "..": "../x" under "/d" becomes "/x", which fails
                // the prefix test, so the entry is silently skipped and not counted.
                if (!outCan.startsWith(rootCan)) continue; // 防路径穿越
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null) parent.mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int n;
                    while ((n = s.read(buf)) > 0) os.write(buf, 0, n);
                } finally {
                    os.close();
                }
                // Only written files are counted; directories and skipped entries are not.
                count++;
            }
        } finally {
            if (s != null) try { s.close(); } catch (Throwable ig) {}
        }
        return count;
    }
}
