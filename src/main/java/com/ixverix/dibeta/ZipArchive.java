/*
 * Builds ZIP archives from local files with optional ZipCrypto or AES-256 encryption, reports how
 * an existing archive is encrypted, checks a password, and extracts archives, all through zip4j.
 * The file-list creation overloads wrap their arguments and pass them to one core createZip, while
 * createZipWithNames builds its own archive with per-entry names. Outcomes come back as Result
 * values that carry a success flag, the encryption used and an ErrorType, rather than as thrown
 * exceptions. extract first probes the archive for encryption, then either stops with
 * NEED_PASSWORD or opens it with the password, and classifyExtractError maps zip4j failures to
 * ErrorType. The class keeps no state between calls; each method opens its own ZipFile and closes
 * it before returning.
 */
package com.ixverix.dibeta;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * 可嵌入式 ZIP 工具类（支持「无加密」/「ZipCrypto(传统密码)」/「AES」）。
 *
 * <p>注意：</p>
 * <ul>
 *   <li>本类依赖 {@code zip4j}（net.lingala.zip4j）。</li>
 *   <li>所有方法均为静态方法。</li>
 * </ul>
 */
public final class ZipArchive {

    /**
     * Private constructor so the class, which has only static methods, is never instantiated.
     */
    private ZipArchive() {}

    /**
     * Encryption kinds reported by getEncryptionType and carried in Result.encryptionType.
     */
    public enum EncryptionType {
        NONE,        // 无加密
        ZIP_CRYPTO,  // ZipCrypto（传统密码）
        AES,         // AES 加密
        UNKNOWN      // 无法判断（如文件不存在 / 非 zip / 解析失败）
    }

    /**
     * Failure categories carried in Result.errorType, with NONE meaning success.
     */
    public enum ErrorType {
        NONE,
        NEED_PASSWORD,      // zip 被加密但未提供密码
        WRONG_PASSWORD,     // 提供了密码但不正确
        IO_ERROR,           // 读写失败
        ZIP_ERROR,          // zip 内部错误（包括 zip4j 抛出的 ZipException）
        NOT_A_ZIP,          // 不是一个有效的 zip 文件
        INVALID_PARAM,      // 参数不合法
        UNKNOWN
    }

    /**
     * Immutable outcome of a create or extract call; callers check success first, then errorType
     * and message for the reason.
     */
    public static final class Result {
        public final boolean success;
        public final boolean encrypted;
        public final EncryptionType encryptionType;
        public final ErrorType errorType;
        /**
         * The output zip for creation, the destination directory for extraction, or the input zip
         * when the archive itself could not be read.
         */
        public final File target;
        public final String message;

        public Result(boolean success, boolean encrypted, EncryptionType encryptionType,
                      ErrorType errorType, File target, String message) {
            this.success = success;
            this.encrypted = encrypted;
            this.encryptionType = encryptionType;
            this.errorType = errorType;
            this.target = target;
            this.message = message;
        }

        @Override
        public String toString() {
            return "Result{" +
                    "success=" + success +
                    ", encrypted=" + encrypted +
                    ", encryptionType=" + encryptionType +
                    ", errorType=" + errorType +
                    ", target=" + target +
                    ", message=" + message +
                    '}';
        }
    }

    // ===================== 重载 1：压缩（无密码 / 无加密） =====================
    public static Result createZip(File outputZip, File[] files) {
        // A null array stays null, so the core method rejects it with INVALID_PARAM; -1 selects
        // NORMAL compression through the default branch of mapCompressionLevel.
        return createZip(outputZip, files == null ? null : java.util.Arrays.asList(files), null, false, -1);
    }

    // ===================== 重载 1b：压缩单文件（无/有密码，默认 ZipCrypto） =====================
    public static Result createZip(File outputZip, File file, char[] password) {
        if (file == null) return fail(ErrorType.INVALID_PARAM, "null file", outputZip);
        // The null check is needed here because Arrays.asList would wrap a null element, which the
        // core method would report as "null file in list".
        return createZip(outputZip, Arrays.asList(file), password, false, -1);
    }

    // ===================== 重载 1c：压缩单文件（可选 AES / 压缩等级） =====================
    public static Result createZip(File outputZip, File file, char[] password, boolean aes, int compressionLevel) {
        if (file == null) return fail(ErrorType.INVALID_PARAM, "null file", outputZip);
        return createZip(outputZip, Arrays.asList(file), password, aes, compressionLevel);
    }

    // ===================== 重载 2：压缩多个文件（可选密码，默认 ZipCrypto） =====================
    public static Result createZip(File outputZip, List<File> files, char[] password) {
        // Passing aes=false means any non-empty password produces ZipCrypto entries.
        return createZip(outputZip, files, password, false, -1);
    }

    /**
     * Create zip with explicit entry names.
     *
     * @param outputZip output zip file
     * @param fileToEntryName map of real file -> entry name in zip
     * @param password optional password (ZipCrypto when provided)
     * @return Result
     */
    public static Result createZipWithNames(File outputZip, Map<File, String> fileToEntryName, char[] password) {
        // Unlike the core createZip, this method checks files while adding them and does not
        // validate them first.
        if (outputZip == null) return fail(ErrorType.INVALID_PARAM, "null target", null);
        if (fileToEntryName == null || fileToEntryName.isEmpty()) {
            return fail(ErrorType.INVALID_PARAM, "empty file map", outputZip);
        }

        // An empty password array counts as no password, so the archive is written unencrypted.
        boolean encrypted = password != null && password.length > 0;

        // The old file is deleted first, because zip4j would otherwise add entries to the existing
        // archive.
        if (outputZip.exists()) {
            outputZip.delete();
        }
        File parent = outputZip.getParentFile();
        if (parent != null && !parent.exists()) {
            // The return value of mkdirs is ignored here; if the directory cannot be created, the
            // later zip4j write fails and is reported as ZIP_ERROR.
            parent.mkdirs();
        }

        ZipFile zf = null;
        try {
            zf = new ZipFile(outputZip);
            if (encrypted) {
                zf.setPassword(password);
            }

            for (Map.Entry<File, String> e : fileToEntryName.entrySet()) {
                File f = e.getKey();
                // Null, missing or non-regular files are skipped without error, so a map whose
                // files are all missing still returns success.
                if (f == null || !f.exists() || !f.isFile()) continue;

                ZipParameters zp = new ZipParameters();
                zp.setCompressionMethod(CompressionMethod.DEFLATE);
                // The map value becomes the entry's path inside the archive, which lets callers
                // rename files or place them in folders.
                zp.setFileNameInZip(e.getValue());
                if (encrypted) {
                    zp.setEncryptFiles(true);
                    zp.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
                }
                zf.addFile(f, zp);
            }
            zf.close();

            return new Result(true, encrypted,
                    encrypted ? EncryptionType.ZIP_CRYPTO : EncryptionType.NONE,
                    ErrorType.NONE, outputZip, "ok");

        } catch (Exception e) {
            // Every exception, including I/O failures, is reported as ZIP_ERROR, and the message
            // may be null.
            return new Result(false, encrypted,
                    encrypted ? EncryptionType.ZIP_CRYPTO : EncryptionType.NONE,
                    ErrorType.ZIP_ERROR, outputZip, e.getMessage());
        }
    }

    // ===================== 核心：压缩多个文件（可选 AES / 压缩等级） =====================
    public static Result createZip(File outputZip, List<File> files, char[] password, boolean aes, int compressionLevel) {
        if (outputZip == null) return fail(ErrorType.INVALID_PARAM, "null target", null);
        // An empty list is rejected before anything on disk is touched.
        if (files == null || files.size() == 0) return fail(ErrorType.INVALID_PARAM, "empty file list", outputZip);

        // Every file is checked before the output is deleted, so one bad entry fails the whole
        // call and leaves any existing archive in place.
        List<File> validFiles = new ArrayList<File>();
        for (File f : files) {
            if (f == null) return fail(ErrorType.INVALID_PARAM, "null file in list", outputZip);
            if (!f.exists() || !f.isFile()) return fail(ErrorType.INVALID_PARAM, "missing file: " + f.getName(), outputZip);
            validFiles.add(f);
        }

        boolean encrypted = password != null && password.length > 0;

        // Removing any previous archive makes the result contain only this call's files, not
        // entries appended to the old ones.
        if (outputZip.exists()) {
            outputZip.delete();
        }
        File parent = outputZip.getParentFile();
        if (parent != null && !parent.exists()) {
            // Unlike createZipWithNames, a parent directory that cannot be created stops the call
            // early with IO_ERROR.
            if (!parent.mkdirs()) return fail(ErrorType.IO_ERROR, "cannot create parent dir", outputZip);
        }

        ZipFile zf = null;
        try {
            zf = new ZipFile(outputZip);

            // One parameter set is shared by all files, so every entry gets the same compression
            // and encryption.
            ZipParameters zp = new ZipParameters();
            zp.setCompressionMethod(CompressionMethod.DEFLATE);
            zp.setCompressionLevel(mapCompressionLevel(compressionLevel));

            if (encrypted) {
                zp.setEncryptFiles(true);
                if (aes) {
                    zp.setEncryptionMethod(EncryptionMethod.AES);
                    // AES is always written with 256-bit keys; no other key strength is offered.
                    zp.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                } else {
                    // ZipCrypto (Standard)
                    zp.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
                }
                // The password is set on the ZipFile, while the ZipParameters choose which method
                // uses it.
                zf.setPassword(password);
            }

            zf.addFiles(validFiles, zp);
            zf.close();

            // Worked example: a password "abc" with aes=false gives ZIP_CRYPTO; an empty password
            // with aes=true gives NONE, because encryption depends only on the password.
            return new Result(true, encrypted,
                    encrypted ? (aes ? EncryptionType.AES : EncryptionType.ZIP_CRYPTO) : EncryptionType.NONE,
                    ErrorType.NONE, outputZip, "ok");
        } catch (ZipException e) {
            return new Result(false, encrypted,
                    encrypted ? (aes ? EncryptionType.AES : EncryptionType.ZIP_CRYPTO) : EncryptionType.NONE,
                    ErrorType.ZIP_ERROR, outputZip, safeMsg(e));
        } catch (IOException e) {
            return new Result(false, encrypted,
                    encrypted ? (aes ? EncryptionType.AES : EncryptionType.ZIP_CRYPTO) : EncryptionType.NONE,
                    ErrorType.IO_ERROR, outputZip, safeMsg(e));
        } catch (RuntimeException e) {
            return new Result(false, encrypted,
                    encrypted ? (aes ? EncryptionType.AES : EncryptionType.ZIP_CRYPTO) : EncryptionType.NONE,
                    ErrorType.UNKNOWN, outputZip, safeMsg(e));
        } finally {
            // The finally block closes the archive on failure paths, where the close inside the
            // try was never reached.
            if (zf != null) {
                try { zf.close(); } catch (IOException ignored) {}
            }
        }
    }

    // ===================== 工具方法：判断是否加密 =====================
    public static boolean isEncrypted(File zipFile) {
        // Any result other than NONE counts as encrypted, including UNKNOWN, so a missing or
        // unreadable file returns true.
        return getEncryptionType(zipFile) != EncryptionType.NONE;
    }

    // ===================== 工具方法 1：返回「压缩包加密方式」 =====================
    public static EncryptionType getEncryptionType(File zipFile) {
        // UNKNOWN is returned without opening anything when the path is null, does not exist or is
        // not a regular file.
        if (zipFile == null || !zipFile.exists() || !zipFile.isFile()) {
            return EncryptionType.UNKNOWN;
        }

        ZipFile zf = null;
        try {
            zf = new ZipFile(zipFile);
            List<FileHeader> headers = zf.getFileHeaders();
            // An archive with no entries has nothing encrypted, so it reports NONE.
            if (headers == null || headers.size() == 0) {
                return EncryptionType.NONE;
            }

            boolean hasZipCrypto = false;
            for (FileHeader h : headers) {
                if (h == null) continue;
                EncryptionMethod m = h.getEncryptionMethod();
                // A single AES entry decides the result at once; a mixed archive with AES and
                // ZipCrypto entries reports AES.
                if (m == EncryptionMethod.AES) return EncryptionType.AES;
                // Both ZipCrypto variants count as ZIP_CRYPTO, and the loop keeps scanning in case
                // a later entry is AES.
                if (m == EncryptionMethod.ZIP_STANDARD || m == EncryptionMethod.ZIP_STANDARD_VARIANT_STRONG) {
                    hasZipCrypto = true;
                }
            }
            return hasZipCrypto ? EncryptionType.ZIP_CRYPTO : EncryptionType.NONE;
        } catch (ZipException e) {
            return EncryptionType.UNKNOWN;
        } catch (RuntimeException e) {
            return EncryptionType.UNKNOWN;
        } finally {
            if (zf != null) {
                try { zf.close(); } catch (IOException ignored) {}
            }
        }
    }

    // ===================== 工具方法 2：验证压缩包密码是否正确 =====================
    public static boolean testPassword(File zipFile, char[] password) {
        // A missing or empty password gives false, even for an archive that is not encrypted.
        if (zipFile == null || !zipFile.exists() || password == null || password.length == 0) {
            return false;
        }

        ZipFile zf = null;
        // A unique scratch directory is built from the current time plus a random number between 0
        // and 99999, so concurrent probes do not share a folder.
        File tempDir = new File(System.getProperty("java.io.tmpdir"),
                "zip_probe_" + System.currentTimeMillis() + "_" + (int)(Math.random() * 100000));

        try {
            zf = new ZipFile(zipFile, password);

            List<FileHeader> headers = zf.getFileHeaders();
            if (headers == null || headers.isEmpty()) {
                return false;
            }

            // 目录条目无法用来验证密码
            FileHeader first = null;
            // Only the first regular file is extracted, which keeps the check to one entry instead
            // of the whole archive.
            for (FileHeader h : headers) {
                if (h != null && !h.isDirectory()) { first = h; break; }
            }
            if (first == null) {
                return false;
            }

            // mkdirs returns false if the directory already exists, so a name collision makes the
            // check fail rather than reuse another probe's folder.
            if (!tempDir.mkdirs()) {
                return false;
            }

            // A successful extraction is taken as proof that the password is correct; a wrong
            // password makes zip4j throw.
            zf.extractFile(first, tempDir.getAbsolutePath());
            return true;

        } catch (Throwable e) {
            return false;
        } finally {
            try { if (zf != null) zf.close(); } catch (IOException ignored) {}
            // The scratch directory is removed whether or not extraction succeeded.
            deleteQuietly(tempDir);
        }
    }

    /**
     * Deletes depth-first, so each directory is empty before its own delete; all errors are
     * swallowed.
     */
    private static void deleteQuietly(File dir) {
        if (dir == null || !dir.isDirectory()) return;
        try {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) deleteQuietly(f); else f.delete();
                }
            }
            dir.delete();
        } catch (Throwable ignored) {
            // ignore
        }
    }

    // ===================== 重载 3：解压（可选密码，自动识别加密） =====================
    public static Result extract(File zipFile, File targetDir, char[] password) {
        // INVALID_PARAM reports zipFile as the target, which may itself be null.
        if (zipFile == null || targetDir == null) {
            return fail(ErrorType.INVALID_PARAM, "null arg", zipFile);
        }
        if (!zipFile.exists() || !zipFile.isFile()) {
            return fail(ErrorType.NOT_A_ZIP, "zip file not found", zipFile);
        }

        // The destination is created before the archive is probed, so a bad archive can still
        // leave an empty directory behind.
        if (!targetDir.exists()) {
            if (!targetDir.mkdirs()) {
                return fail(ErrorType.IO_ERROR, "cannot create dest dir", targetDir);
            }
        }

        // A separate probe open reads the encryption flag without a password, so a missing
        // password can be reported as NEED_PASSWORD before extraction starts.
        boolean encrypted;
        try {
            ZipFile probe = new ZipFile(zipFile);
            try {
                encrypted = probe.isEncrypted();
            } finally {
                probe.close();
            }
        } catch (ZipException e) {
            return new Result(false, false, EncryptionType.UNKNOWN, ErrorType.NOT_A_ZIP, zipFile,
                    "not a zip: " + safeMsg(e));
        } catch (IOException e) {
            return fail(ErrorType.IO_ERROR, safeMsg(e), zipFile);
        } catch (RuntimeException e) {
            return new Result(false, false, EncryptionType.UNKNOWN, ErrorType.UNKNOWN, zipFile, safeMsg(e));
        }

        // The archive is opened a second time to tell AES from ZipCrypto, and only when it is
        // encrypted.
        EncryptionType et = encrypted ? getEncryptionType(zipFile) : EncryptionType.NONE;

        // NEED_PASSWORD reports encrypted=true and the detected type, so callers can prompt for a
        // password and call again.
        if (encrypted && (password == null || password.length == 0)) {
            return new Result(false, true, et, ErrorType.NEED_PASSWORD, targetDir,
                    "zip is encrypted, password required");
        }

        ZipFile zf = null;
        try {
            // The password is used only for encrypted archives; for a plain archive any password
            // given is ignored.
            if (encrypted) {
                zf = new ZipFile(zipFile, password);
            } else {
                zf = new ZipFile(zipFile);
            }

            // extractAll writes every entry under the absolute destination path, overwriting files
            // that share a name.
            zf.extractAll(targetDir.getAbsolutePath());
            zf.close();

            return new Result(true, encrypted, et, ErrorType.NONE, targetDir, "ok");

        } catch (ZipException e) {
            // For encrypted archives, zip4j's error is inspected to separate a wrong password from
            // other zip errors.
            ErrorType errType = classifyExtractError(e, encrypted);
            return new Result(false, encrypted, et, errType, targetDir, safeMsg(e));

        } catch (IOException e) {
            return new Result(false, encrypted, et, ErrorType.IO_ERROR, targetDir, safeMsg(e));

        } catch (RuntimeException e) {
            return new Result(false, encrypted, et, ErrorType.UNKNOWN, targetDir, safeMsg(e));

        } finally {
            if (zf != null) {
                try { zf.close(); } catch (IOException ignored) {}
            }
        }
    }

    private static ErrorType classifyExtractError(ZipException e, boolean encrypted) {
        // Without encryption a password cannot be the cause, so every ZipException is a ZIP_ERROR.
        if (!encrypted) return ErrorType.ZIP_ERROR;

        ZipException.Type type = e.getType();
        if (type == ZipException.Type.WRONG_PASSWORD) return ErrorType.WRONG_PASSWORD;

        // A checksum mismatch on an encrypted archive is also treated as a wrong password, since
        // wrongly decrypted data fails its checksum.
        if (type == ZipException.Type.CHECKSUM_MISMATCH) {
            return ErrorType.WRONG_PASSWORD;
        }

        // As a last resort the message is searched; any text containing "password" counts as a
        // wrong password.
        String msg = e.getMessage();
        if (msg != null) {
            String lower = msg.toLowerCase();
            if (lower.contains("wrong password") || lower.contains("password")) {
                return ErrorType.WRONG_PASSWORD;
            }
        }
        return ErrorType.ZIP_ERROR;
    }

    /**
     * Levels 0–4 and 6–9 map directly; 5, negative values such as -1, and anything above 9 fall to
     * NORMAL.
     */
    private static CompressionLevel mapCompressionLevel(int level) {
        switch (level) {
            case 0: return CompressionLevel.NO_COMPRESSION;
            case 1: return CompressionLevel.FASTEST;
            case 2: return CompressionLevel.FASTER;
            case 3: return CompressionLevel.FAST;
            case 4: return CompressionLevel.MEDIUM_FAST;
            case 9: return CompressionLevel.ULTRA;
            case 7: return CompressionLevel.MAXIMUM;
            case 8: return CompressionLevel.PRE_ULTRA;
            case 6: return CompressionLevel.HIGHER;
            default: return CompressionLevel.NORMAL;
        }
    }

    /**
     * Always reports encrypted=false and NONE, because every caller fails before the archive's
     * encryption is known.
     */
    private static Result fail(ErrorType type, String msg, File target) {
        return new Result(false, false, EncryptionType.NONE, type, target, msg);
    }

    /**
     * Guarantees non-empty text; for example, an exception with a null message yields its simple
     * class name, such as "NullPointerException".
     */
    private static String safeMsg(Exception e) {
        if (e == null) return "unknown";
        String m = e.getMessage();
        if (m == null || m.length() == 0) {
            return e.getClass().getSimpleName();
        }
        return m;
    }
}
