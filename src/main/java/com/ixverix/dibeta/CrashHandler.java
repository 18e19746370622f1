/*
 * Collects diagnostic lines in one shared in-memory buffer and, on a single background thread,
 * appends only the part not yet saved to logs/runtime.log. When that file passes 1 MiB it is
 * rolled into numbered copies. On an uncaught exception it writes the whole buffer to
 * crash_last.log and copies the tail to the clipboard, then hands the exception to the handler
 * that was default before. Every helper ends in the static log(), which schedules a save at most
 * once per 10 seconds and only after getInstance has created the singleton. install() is meant to
 * run once after getInstance: it hooks the handler, applies the saved switch, reloads earlier
 * files into the buffer and records a device snapshot.
 */
package com.ixverix.dibeta;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局日志收集器（Application 级别）
 *
 * 日志记录内容：
 *  - 设备信息、系统版本
 *  - 用户动作、页面进入
 *  - 关键节点耗时与结果
 *  - 异常堆栈
 *
 * 流程：
 *  1. 启动时记录“日志体系版本” LOG_VERSION。
 *  2. 根据日志开关决定是否继续记录日志；
 *  3. 未崩溃时：写入内存；周期性增量写入 logs/runtime.log（按大小滚动保留）。
 *  4. 发生崩溃时：写入 logs/crash_last.log，并复制到剪贴板。
 *
 * 性能：
 *  - 周期性落盘走后台单线程。
 *  - 日志写入是增量的 + 单文件大小触发滚动 + 滚动保留份数。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /** 日志体系版本 */
    public static final String LOG_VERSION = "20261027";

    /** 滚动保留份数 */
    private static final int MAX_ROLL_COUNT = 3;

    /**
     * Runtime switch: log() drops every line while this is false, except lines tagged "CRASH". It
     * is volatile so a setter called on one thread is seen by loggers on others.
     */
    private static volatile boolean mRuntimeLogEnabled = true;
    /**
     * Set inside the class lock in install(), so only the first install() call does the setup
     * work.
     */
    private static volatile boolean mIsInstalled;

    /**
     * Crash switch: uncaughtException checks it first, and when it is false it passes straight to
     * the previous handler without writing any file.
     */
    private static volatile boolean mCrashLogEnabled = true;

    /**
     * Older preference key. readEnabledFromPrefs reads it only when the new key is absent, and
     * setCollectionEnabled writes both keys so they always agree afterward.
     */
    private static final String PREF_KEY_COMPAT_LEGACY = "crash_log_enabled";
    /**
     * Shared log text. This object is also the lock for itself and for mLastPersistedLength, so
     * every read or change of either one synchronizes on it.
     */
    private static final StringBuilder mLogBuffer = new StringBuilder();

    /** 写后台的单线程，保证顺序 + 不抢主线程 */
    private static final ExecutorService mFileExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "diag-log-io");
        // As a daemon, this thread does not keep the process alive, so saves still queued when the
        // process ends are not waited for.
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    /** 上次写入文件的偏移，做到增量落盘 */
    private static long mLastPersistedLength = 0L;
    /**
     * Minimum gap between scheduled saves; lines logged in between wait in memory for the next
     * save.
     */
    private static final long PERSIST_INTERVAL_MS = 10_000L;
    /**
     * Read and written only inside the mLogBuffer lock in log(). It starts at 0, so the first line
     * logged once an instance exists schedules a save right away.
     */
    private static long mLastPersistTime = 0L;

    /**
     * Singleton; it stays null until getInstance runs. The static methods that touch files check
     * it first and do nothing without it.
     */
    private static CrashHandler mInstance;
    private Context mContext;
    /**
     * Captured when the singleton is built, not in install(), so it is whichever handler was
     * default at the first getInstance call.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    // ============ 配置 ============
    /** 共享偏好名 */
    private static final String PREFS_NAME = "moonlight_prefs";
    /** 日志开关键 */
    public static final String PREF_KEY = "log_collection_enabled";

    /** 单文件大小上限：达到则先滚动 */
    private static final long MAX_FILE_BYTES = 1024 * 1024;

    /** 最大日志大小 4MB（内存缓冲） */
    private static final int MAX_LOG_SIZE = 4 * 1024 * 1024;

    private CrashHandler(Context context) {
        // Keeps the application context so the long-lived singleton never holds a shorter-lived
        // context.
        this.mContext = context.getApplicationContext();
        this.mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Synchronized so two first calls cannot both build an instance; later calls ignore their
     * context argument.
     */
    public static synchronized CrashHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CrashHandler(context);
        }
        return mInstance;
    }

    /**
     * 读取开关。优先用新键；若不存在则 fallback 到老键，兼容旧版本用户。
     * 不存在时默认 true（默认收集）。
     */
    public static boolean readEnabledFromPrefs(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The new key wins whenever it exists; for example, new=false and legacy=true returns
            // false. Any exception from the preferences falls through to the default of true.
            if (prefs.contains(PREF_KEY)) {
                return prefs.getBoolean(PREF_KEY, true);
            }
            // 兼容老键
            if (prefs.contains(PREF_KEY_COMPAT_LEGACY)) {
                return prefs.getBoolean(PREF_KEY_COMPAT_LEGACY, true);
            }
        } catch (Exception ignored) {}
        return true;
    }

    public static void setCollectionEnabled(Context context, boolean enabled) {
        // Both switches change at once, before the preferences write, so lines logged from this
        // point already follow the new value.
        mRuntimeLogEnabled = enabled;
        mCrashLogEnabled = enabled;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                    .putBoolean(PREF_KEY, enabled)
                    .putBoolean(PREF_KEY_COMPAT_LEGACY, enabled)
                    .apply();
        } catch (Exception ignored) {}
        // On disable, the memory buffer is emptied. Only runtime.log is deleted; rolled
        // runtime.log.N files and crash_last.log stay. The offset is not reset here, but
        // persistLog notices that the buffer is shorter and starts over from 0.
        if (!enabled) {
            synchronized (mLogBuffer) {
                mLogBuffer.setLength(0);
            }
            if (mInstance != null) {
                // The delete goes through the file thread so that it runs after any save already
                // queued there, instead of racing with it.
                mFileExecutor.execute(() -> {
                    try {
                        File f = mInstance.runtimeLogFile();
                        if (f.exists()) f.delete();
                    } catch (Exception ignored) {}
                });
            }
        }
    }

    /**
     * 初始化全局异常捕获（只生效一次）。
     */
    public void install() {
        // The class lock makes the check and the set of mIsInstalled a single atomic step.
        synchronized (CrashHandler.class) {
            if (mIsInstalled) return;
            mIsInstalled = true;
        }
        // Hooked before loading history, so an exception during the rest of setup already reaches
        // this handler.
        Thread.setDefaultUncaughtExceptionHandler(this);
        boolean enabled = readEnabledFromPrefs(mContext);
        mRuntimeLogEnabled = enabled;
        mCrashLogEnabled = enabled;
        // 加载历史日志（runtime.log 续着写）
        loadPersistedLog();
        log("INFO", "CrashHandler", "诊断日志捕获器已安装，日志体系版本: " + LOG_VERSION + "，日志记录: " + (enabled ? "已开启" : "已关闭"));
        log("INFO", "Device", "设备: " + Build.MANUFACTURER + " " + Build.MODEL);
        log("INFO", "Device", "系统: Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        log("INFO", "Device", "品牌: " + Build.BRAND + ", 型号: " + Build.MODEL + ", 固件: " + Build.DISPLAY);

        // 360度查看完整的设备系统状态
        logFullSystemSnapshot(mContext);
        // 异步清理历史遗留的公共目录日志（不阻塞）
        mFileExecutor.execute(() -> purgeLegacyPublicLogs(mContext));
    }

    // ============ 文件落盘 ============

    /** logs 目录：优先外部私有目录，不可用时退回内部私有目录 */
    private File logsDir() {
        File base = null;
        // getExternalFilesDir can return null when external storage is unavailable; the internal
        // files directory is then used instead.
        try { base = mContext.getExternalFilesDir(null); } catch (Exception ignored) {}
        if (base == null) base = mContext.getFilesDir();
        File dir = new File(base, "logs");
        // Every path helper goes through here, so the logs directory is recreated on demand if it
        // was deleted.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** 运行时主日志文件 */
    private File runtimeLogFile() {
        return new File(logsDir(), "runtime.log");
    }

    /** 滚动序号文件（从1开始） */
    private File rollFile(int idx) {
        // Index 1 is the most recently rolled file, and MAX_ROLL_COUNT (3) is the oldest kept.
        return new File(logsDir(), "runtime.log." + idx);
    }

    /** 最近一次崩溃日志文件 */
    private File crashFile() {
        return new File(logsDir(), "crash_last.log");
    }

    /** 获取 logs 目录（静态版本） */
    public static File getLogsDir(Context context) {
        // Same lookup as logsDir(), but usable without an instance.
        File base = null;
        try { base = context.getExternalFilesDir(null); } catch (Exception ignored) {}
        if (base == null) base = context.getFilesDir();
        File dir = new File(base, "logs");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * 加载历史日志到内存缓冲（旧新顺序：runtime.log.N ... runtime.log.1, runtime.log）
     */
    private void loadPersistedLog() {
        try {
            StringBuilder combined = new StringBuilder();
            // 从最旧的滚动文件读起
            for (int i = MAX_ROLL_COUNT; i >= 1; i--) {
                File f = rollFile(i);
                if (f.exists()) {
                    combined.append(readFileText(f));
                }
            }
            File main = runtimeLogFile();
            if (main.exists()) {
                combined.append(readFileText(main));
            }
            if (combined.length() == 0) return;
            String text = combined.toString();
            // Keeps the newest MAX_LOG_SIZE characters. For example, 5,000,000 characters of
            // history lose their first 805,696 and keep 4,194,304, with a marker line in front.
            if (text.length() > MAX_LOG_SIZE) {
                text = "[...历史日志已截断...]\n" + text.substring(text.length() - MAX_LOG_SIZE);
            }
            synchronized (mLogBuffer) {
                // 只在没有手动log之前填充，避免覆盖最新的
                if (mLogBuffer.length() == 0) {
                    mLogBuffer.append(text);
                    // Marks the whole reloaded history as already saved, so the next persist
                    // appends only lines logged after it and does not copy old files into
                    // runtime.log again.
                    mLastPersistedLength = mLogBuffer.length();
                }
            }
        } catch (Exception e) {
            Log.w("CrashHandler", "加载历史日志失败: " + e.getMessage());
        }
    }

    /**
     * Reads at most MAX_LOG_SIZE bytes from the start of the file, decodes them as UTF-8 and
     * returns "" on any error.
     */
    private String readFileText(File f) {
        try {
            long len = f.length();
            FileInputStream fis = new FileInputStream(f);
            try {
                byte[] data = new byte[(int) Math.min(len, MAX_LOG_SIZE)];
                int read = fis.read(data);
                if (read <= 0) return "";
                String text = new String(data, 0, read, "UTF-8");
                // 过滤文件头（===== 月明导出 ... ===== 及空行），只取日志正文
                int pos = text.indexOf("================================\n\n");
                if (pos >= 0) text = text.substring(pos + "================================\n\n".length());
                return text;
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 增量落盘到 runtime.log（带滚动保留）。
     * 只写“自上次落盘以来新增的内容”。
     */
    private synchronized void persistLog() {
        // Runs only on the single file thread and is also synchronized, so two saves never write
        // runtime.log at the same time.
        try {
            File main = runtimeLogFile();
            String full;
            long snapLen;
            // The buffer and the offset are read together under one lock, giving a consistent
            // snapshot while other threads keep logging.
            synchronized (mLogBuffer) {
                full = mLogBuffer.toString();
                snapLen = full.length();
                // 防护：缓冲被清空 / 替换后，重置偏移再全量写入，否则偏移越界会丢失新日志
                if (full.length() < mLastPersistedLength) {
                    mLastPersistedLength = 0;
                }
                // For example, with an offset of 1,200 and a 1,500-character buffer, only the last
                // 300 characters are appended.
                if (mLastPersistedLength > 0) {
                    if (full.length() >= mLastPersistedLength) {
                        full = full.substring((int) mLastPersistedLength);
                    }
                }
            }

            // A missing or empty file gets the version header before the new text.
            boolean isNewFile = !main.exists() || main.length() == 0;
            // 大小触发滚动：主文件到达上限则先滚动
            if (main.exists() && main.length() >= MAX_FILE_BYTES && full.length() > 0) {
                rollLogs();
                mLastPersistedLength = 0;
                isNewFile = true;
            }

            // Opened in append mode, so each save adds only the new slice after what is already in
            // the file.
            FileOutputStream fos = new FileOutputStream(main, true);
            try {
                if (isNewFile) {
                    // 新文件：写入日志体系版本头部
                    String header = "===== 月明导出 日志（日志体系版本 " + LOG_VERSION + "）=====\n"
                            + "更新时间: "
                            + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date())
                            + "\n================================\n\n";
                    // This header ends with the separator that readFileText strips when history is
                    // reloaded.
                    fos.write(header.getBytes("UTF-8"));
                }
                fos.write(full.getBytes("UTF-8"));
            } finally {
                fos.close();
            }
            synchronized (mLogBuffer) {
                // This takes the buffer length that was snapshotted above, so lines logged during
                // the write are left for the next persist.
                mLastPersistedLength = snapLen;
            }
        } catch (Exception ignored) {
            // 落盘失败不影响业务，偏移保持不变，下次重试未写入的增量
        }
    }

    /** 滚动：runtime.log -> runtime.log.1 -> ... */
    private void rollLogs() {
        // Order matters: deleting the oldest first and shifting from high to low index keeps each
        // rename target free. With 3 files: .3 is deleted, .2 becomes .3, .1 becomes .2, and
        // runtime.log becomes .1. The results of renameTo are not checked.
        try {
            // 移除最旧的
            File oldest = rollFile(MAX_ROLL_COUNT);
            if (oldest.exists()) oldest.delete();
            // 1..N-1 -> 2..N
            for (int i = MAX_ROLL_COUNT - 1; i >= 1; i--) {
                File src = rollFile(i);
                if (src.exists()) src.renameTo(rollFile(i + 1));
            }
            // 主日志 -> .1
            File main = runtimeLogFile();
            if (main.exists()) main.renameTo(rollFile(1));
        } catch (Exception ignored) {}
    }

    /**
     * 静态清理：删除历史遗留在外部存储公共目录下的日志文件。
     * 只做最佳努力清理。
     */
    public static void purgeLegacyPublicLogs(Context context) {
        try {
            // Looks in a folder at the root of shared external storage, not in the app's private
            // directories.
            File legacyDir = new File(Environment.getExternalStorageDirectory(),
                    "月明导出/日志收集");
            if (!legacyDir.exists() || !legacyDir.isDirectory()) return;
            File[] files = legacyDir.listFiles();
            // listFiles returns null when the directory cannot be read, so nothing is done in that
            // case.
            if (files == null) return;
            int deleted = 0;
            for (File f : files) {
                try {
                    String n = f.getName();
                    // Only plain files with this prefix and the .txt suffix are deleted; other
                    // files and subfolders stay.
                    if (f.isFile() && n.startsWith("moonlight_log_") && n.endsWith(".txt")) {
                        if (f.delete()) deleted++;
                    }
                } catch (Exception ignored) {}
            }
            if (deleted > 0) {
                Log.i("CrashHandler", "已清理历史遗留自动日志 " + deleted + " 个");
            }
        } catch (Exception ignored) {}
    }

    /** 设置崩溃日志开关 */
    public static void setCrashLogEnabled(boolean enabled) {
        // Changes only the in-memory switch and saves nothing, so the next install() or
        // setCollectionEnabled call replaces it with the stored value.
        mCrashLogEnabled = enabled;
    }

    public static boolean isCrashLogEnabled() {
        return mCrashLogEnabled;
    }

    /** 设置运行日志开关 */
    public static void setRuntimeLogEnabled(boolean enabled) {
        // Also in memory only; unlike setCollectionEnabled, it neither clears the buffer nor
        // deletes files.
        mRuntimeLogEnabled = enabled;
    }

    public static boolean isRuntimeLogEnabled() {
        return mRuntimeLogEnabled;
    }

    /**
     * 写入运行时日志（核心入口，全局调用）。
     * 开关开启时才记录；写入内存缓冲，并周期性落盘到文件。
     */
    public static void log(String level, String tag, String message) {
        // The "CRASH" exception lets uncaughtException still record its lines when only the crash
        // switch is on.
        if (!mRuntimeLogEnabled && !"CRASH".equals(tag)) return;
        // 时间戳
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                .format(new Date());
        boolean shouldPersist = false;
        synchronized (mLogBuffer) {
            // 内存硬上限保护：超过则截断旧内容（保留最近的）
            if (mLogBuffer.length() > MAX_LOG_SIZE) {
                // This keeps only the newest MAX_LOG_SIZE / 2 characters, not MAX_LOG_SIZE. For
                // example, a 4,194,400-char buffer loses its first 2,097,248 chars and keeps
                // 2,097,152, plus the marker. The saved offset is shifted to match, so persistLog
                // still appends only new lines.
                int removed = mLogBuffer.length() - MAX_LOG_SIZE / 2;
                mLogBuffer.delete(0, removed);
                String marker = "[...日志已截断...]\n";
                mLogBuffer.insert(0, marker);
                mLastPersistedLength = Math.max(0L, mLastPersistedLength - removed) + marker.length();
            }
            // Each entry is "[time] [LEVEL] [tag] message" plus a newline. Multi-line messages
            // such as stack traces carry the prefix only on their first line.
            mLogBuffer.append("[").append(timestamp).append("] ")
                    .append("[").append(level).append("] ")
                    .append("[").append(tag).append("] ")
                    .append(message).append("\n");
            long now = System.currentTimeMillis();
            // At most one save is scheduled every 10 seconds, and only once an instance exists.
            // Lines logged during a quiet spell stay in memory until a later call schedules a
            // save, which then writes everything new.
            if (now - mLastPersistTime > PERSIST_INTERVAL_MS && mInstance != null) {
                mLastPersistTime = now;
                shouldPersist = true;
            }
        }
        // 在锁外写文件，走后台单线程，不卡UI
        if (shouldPersist) {
            // mInstance is read here, after the lock is released, and bound into the task.
            mFileExecutor.execute(mInstance::persistLog);
        }
    }

    /** 简化入口：记录用户动作 */
    public static void logAction(String actionName) {
        log("ACTION", "User", actionName);
    }

    /** 简化入口：记录带详情的用户动作 */
    public static void logAction(String actionName, String detail) {
        // A null or empty detail leaves just the action name; for example, ("play", "id=7")
        // becomes "play | id=7".
        String msg = actionName + (detail != null && detail.length() > 0 ? " | " + detail : "");
        log("ACTION", "User", msg);
    }

    /** 简化入口：记录关键节点耗时 */
    public static void logTiming(String tag, String label, long elapsedMs) {
        // For example, ("Net", "connect", 250) logs "connect 耗时 250ms" at TIMING level under the
        // tag Net.
        log("TIMING", tag, label + " 耗时 " + elapsedMs + "ms");
    }

    /** 简化入口：记录关键节点及成败 */
    public static void logResult(String tag, String step, boolean success, String info) {
        // A failed step is logged at ERROR level, so a search for ERROR also finds failed steps
        // next to real exceptions.
        log(success ? "RESULT" : "ERROR", tag, step + " => "
                + (success ? "成功" : "失败") + (info != null && info.length() > 0 ? " | " + info : ""));
    }

    /** 当前毫秒时间，供 logTiming 计时 */
    public static long now() {
        // Wall-clock time, so a change to the system clock during a measured interval shows up in
        // the difference.
        return System.currentTimeMillis();
    }

    /**
     * 获取运行时主日志文件；未初始化时返回 null。
     */
    public static File getRuntimeLogFile() {
        // Before getInstance this returns null, and callers must allow for that.
        if (mInstance == null) return null;
        return mInstance.runtimeLogFile();
    }

    /**
     * 获取所有运行时日志文件（滚动文件从旧到新 + 主日志），只列存在的文件。
     */
    public static java.util.List<File> getAllRuntimeLogFiles() {
        // Same oldest-to-newest order as loadPersistedLog, and only files that exist. The list is
        // empty before getInstance.
        java.util.List<File> out = new java.util.ArrayList<>();
        if (mInstance == null) return out;
        // 滚动文件（从旧到新）
        for (int i = MAX_ROLL_COUNT; i >= 1; i--) {
            File f = mInstance.rollFile(i);
            if (f.exists()) out.add(f);
        }
        File main = mInstance.runtimeLogFile();
        if (main.exists()) out.add(main);
        return out;
    }

    /** 记录异常信息及堆栈 */
    public static void logError(String tag, String errorMsg, Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // With a null throwable, the message is logged followed by an empty line.
        if (throwable != null) throwable.printStackTrace(pw);
        String stackTrace = sw.toString();
        log("ERROR", tag, errorMsg + "\n" + stackTrace);
    }

    // ============ 客户端关键诊断信息记录 ============

    /** 记录页面导航 */
    public static void logPage(String pageName) {
        log("PAGE", "Nav", "进入页面: " + pageName);
    }

    /** 记录完整的设备与系统状态快照 */
    public static void logFullSystemSnapshot(Context context) {
        // A null context logs nothing at all, not even the start marker.
        if (context == null) return;
        log("INFO", "Snapshot", "========== 开始360度系统状态快照 ==========");
        // 1/ 硬件基础信息
        log("INFO", "Device.Hardware", "制造商: " + Build.MANUFACTURER + ", 品牌: " + Build.BRAND + ", 型号: " + Build.MODEL);
        log("INFO", "Device.Hardware", "产品名: " + Build.PRODUCT + ", 设备代号: " + Build.DEVICE);
        log("INFO", "Device.Hardware", "硬件平台: " + Build.HARDWARE + ", 主板: " + Build.BOARD);
        log("INFO", "Device.Hardware", "Bootloader: " + Build.BOOTLOADER + ", Radio: " + Build.getRadioVersion());
        // 2/ 系统版本信息
        log("INFO", "Device.System", "Android版本: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        log("INFO", "Device.System", "构建ID: " + Build.ID + ", 构建显示: " + Build.DISPLAY);
        log("INFO", "Device.System", "构建指纹: " + Build.FINGERPRINT);
        log("INFO", "Device.System", "构建类型: " + Build.TYPE + ", 构建标签: " + Build.TAGS);
        log("INFO", "Device.System", "安全补丁级别: " + (Build.VERSION.SECURITY_PATCH));
        log("INFO", "Device.System", "基础OS: " + (Build.VERSION.BASE_OS != null ? Build.VERSION.BASE_OS : "N/A"));
        // 3/ CPU架构 (所有支持的ABI)
        log("INFO", "Device.CPU", "CPU_ABI: " + Build.CPU_ABI + ", CPU_ABI2: " + Build.CPU_ABI2);
        String[] abis = Build.SUPPORTED_ABIS;
        StringBuilder abiSb = new StringBuilder();
        for (String abi : abis) { if (abiSb.length() > 0) abiSb.append(", "); abiSb.append(abi); }
        log("INFO", "Device.CPU", "支持的ABI: [" + abiSb.toString() + "]");
        String[] _32 = Build.SUPPORTED_32_BIT_ABIS;
        String[] _64 = Build.SUPPORTED_64_BIT_ABIS;
        if (_32 != null && _32.length > 0) log("INFO", "Device.CPU", "32位ABI: " + Arrays.toString(_32));
        if (_64 != null && _64.length > 0) log("INFO", "Device.CPU", "64位ABI: " + Arrays.toString(_64));
        // 4/ 内存信息
        try {
            // Each section below has its own try, so one failed system query is logged at WARN
            // level and the remaining sections still run.
            android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Bytes are converted to whole megabytes by integer division, so fractions are
            // dropped.
            log("INFO", "Device.Memory", "总内存: " + (mi.totalMem / (1024*1024)) + "MB");
            log("INFO", "Device.Memory", "可用内存: " + (mi.availMem / (1024*1024)) + "MB");
            log("INFO", "Device.Memory", "低内存状态: " + mi.lowMemory + ", 阈值: " + (mi.threshold/(1024*1024)) + "MB");
        } catch (Exception e) { log("WARN", "Device.Memory", "无法获取内存信息: " + e.getMessage()); }
        // 5/ 内部存储信息
        try {
            File dataDir = Environment.getDataDirectory();
            StatFs stat = new StatFs(dataDir.getAbsolutePath());
            // Gigabytes are computed as unrounded doubles.
            log("INFO", "Device.Storage", "内部存储总量: " + (stat.getTotalBytes()/(1024.0*1024*1024)) + "GB, 可用: " + (stat.getAvailableBytes()/(1024.0*1024*1024)) + "GB");
        } catch (Exception e) { log("WARN", "Device.Storage", "无法获取内部存储信息: " + e.getMessage()); }
        // 6/ 外部存储信息
        try {
            File extDir = context.getExternalFilesDir(null);
            if (extDir != null) {
                StatFs stat = new StatFs(extDir.getAbsolutePath());
                log("INFO", "Device.Storage", "外部存储总量: " + (stat.getTotalBytes()/(1024.0*1024*1024)) + "GB, 可用: " + (stat.getAvailableBytes()/(1024.0*1024*1024)) + "GB");
            }
        } catch (Exception e) { log("WARN", "Device.Storage", "无法获取外部存储信息: " + e.getMessage()); }
        // 7/ 电池信息
        try {
            // Registering a null receiver only returns the sticky battery broadcast; no receiver
            // is left registered.
            Intent batteryInt = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryInt != null) {
                int level = batteryInt.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryInt.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int battery_status = batteryInt.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                int plug = batteryInt.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                int temp = batteryInt.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                int volt = batteryInt.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                String statusStr = (battery_status == BatteryManager.BATTERY_STATUS_CHARGING ? "充电中" :
                    battery_status == BatteryManager.BATTERY_STATUS_DISCHARGING ? "放电中" :
                    battery_status == BatteryManager.BATTERY_STATUS_FULL ? "已充满" : "未知");
                String plugStr = (plug == BatteryManager.BATTERY_PLUGGED_AC ? "AC" :
                    plug == BatteryManager.BATTERY_PLUGGED_USB ? "USB" :
                    plug == BatteryManager.BATTERY_PLUGGED_WIRELESS ? "无线" : "电池");
                // Level is scaled to a percentage, e.g. level 45 on scale 50 gives 90. Temperature
                // is in tenths of a degree (312 gives 31.2), and voltage is in millivolts (3850
                // gives 3.85).
                log("INFO", "Device.Battery", "电量: " + (level*100/scale) + "%, 状态: " + statusStr + ", 充电方式: " + plugStr + ", 温度: " + (temp/10.0) + "°C, 电压: " + (volt/1000.0) + "V");
            }
        } catch (Exception e) { log("WARN", "Device.Battery", "无法获取电池信息: " + e.getMessage()); }
        // 8/ 网络状态和网络信息
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                android.net.NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null) {
                    log("INFO", "Device.Network", "活跃网络: " + netInfo.getTypeName() + ", 状态: " + netInfo.getState() + ", 详细状态: " + netInfo.getDetailedState());
                } else { log("INFO", "Device.Network", "无活跃网络连接"); }
            }
            // Taken from the application context, whichever context was passed in.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo wi = wm.getConnectionInfo();
                if (wi != null) log("INFO", "Device.Network", "WiFi SSID: " + wi.getSSID() + ", BSSID: " + wi.getBSSID() + ", 信号强度: " + wi.getRssi() + "dBm, 速度: " + wi.getLinkSpeed() + "Mbps");
            }
        } catch (Exception e) { log("WARN", "Device.Network", "无法获取网络信息: " + e.getMessage()); }
        // 9/ 屏幕分辨率与尺寸
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                android.view.Display display = wm.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                log("INFO", "Device.Display", "屏幕分辨率: " + metrics.widthPixels + "x" + metrics.heightPixels + ", 密度: " + metrics.densityDpi + "dpi, 缩放: " + metrics.density);
                // Size per axis is pixels divided by that axis's dpi, e.g. 1080 px at 420 dpi
                // gives about 2.57.
                log("INFO", "Device.Display", "屏幕尺寸: " + (metrics.widthPixels/metrics.xdpi) + "x" + (metrics.heightPixels/metrics.ydpi) + "英寸");
                android.graphics.Point realSize = new android.graphics.Point();
                display.getRealSize(realSize);
                log("INFO", "Device.Display", "真实分辨率: " + realSize.x + "x" + realSize.y);
            }
        } catch (Exception e) { log("WARN", "Device.Display", "无法获取屏幕信息: " + e.getMessage()); }
        // 10/ 时区和语言
        log("INFO", "Device.Locale", "时区: " + TimeZone.getDefault().getID());
        Locale loc = context.getResources().getConfiguration().locale;
        log("INFO", "Device.Locale", "语言: " + loc.getLanguage() + "_" + loc.getCountry() + ", 显示: " + loc.getDisplayName());
        // 11/ 运行中的进程列表（最多列出10个）
        try {
            android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<android.app.ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
            if (procs != null) {
                log("INFO", "Device.Process", "运行中进程数: " + procs.size());
                int count = 0;
                for (android.app.ActivityManager.RunningAppProcessInfo p : procs) {
                    // The post-increment test stops the listing after exactly 10 entries; the line
                    // after the loop reports how many were left out.
                    if (count++ >= 10) break;
                    log("INFO", "Device.Process", "  " + p.processName + " (PID:" + p.pid + ", 重要性:" + p.importance + ")");
                }
                if (procs.size() > 10) log("INFO", "Device.Process", "  ... 还有 " + (procs.size()-10) + " 个进程未列出");
            }
        } catch (Exception e) { log("WARN", "Device.Process", "无法获取运行进程: " + e.getMessage()); }
        // 12/ 应用版本信息
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            log("INFO", "Device.App", "应用版本: " + pkgInfo.versionName + " (code:" + pkgInfo.versionCode + ")");
            // This formatter uses the default locale because none is passed.
            log("INFO", "Device.App", "首次安装时间: " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(pkgInfo.firstInstallTime)));
            log("INFO", "Device.App", "最后更新时间: " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(pkgInfo.lastUpdateTime)));
            // ApplicationInfo.minSdkVersion exists only from API 24, so older systems skip this
            // line.
            if (Build.VERSION.SDK_INT >= 24) {
                log("INFO", "Device.App", "最低SDK版本: " + pkgInfo.applicationInfo.minSdkVersion + ", 目标SDK: " + pkgInfo.applicationInfo.targetSdkVersion);
            }
        } catch (Exception e) { log("WARN", "Device.App", "无法获取应用信息: " + e.getMessage()); }
        log("INFO", "Snapshot", "========== 360度系统状态快照结束 ==========");
    }

    // ============ 获取/操作 ============

    /** 获取当前日志内容（内存缓冲） */
    public static String getLogContent() {
        // Returns a copy made under the lock, so callers never see a half-appended entry.
        synchronized (mLogBuffer) {
            return mLogBuffer.toString();
        }
    }

    /** 清空日志（需传入Context以清理历史公共目录日志） */
    public static void clearLog(Context context) {
        // The buffer and the offset are reset together so a save cannot pair the cleared buffer
        // with the old offset.
        synchronized (mLogBuffer) {
            mLogBuffer.setLength(0);
            mLastPersistedLength = 0;
        }
        try {
            if (mInstance != null) {
                // runtime.log and crash_last.log are deleted right away on the caller's thread;
                // the rolled runtime.log.N files and exports are kept.
                File f = mInstance.runtimeLogFile();
                if (f.exists()) f.delete();
                File cf = mInstance.crashFile();
                if (cf.exists()) cf.delete();
            }
        } catch (Exception ignored) {}
        // 同时尝试清理历史公共目录日志（后台线程，不阻塞）
        if (context != null) mFileExecutor.execute(() -> purgeLegacyPublicLogs(context));
        // This line starts the fresh buffer. Because the saved offset was reset, the next
        // persist writes it out in full.
        log("INFO", "CrashHandler", "日志已清空");
    }

    /** 使用实例自身 Context 的清空 */
    public void clearLog() {
        clearLog(mContext);
    }

    /** 保存日志到 logs/export 目录（仅保留最近5份，避免堆积） */
    public File saveLogToFile() {
        try {
            // Exports go to their own subfolder, so cleaning it up never touches the runtime or
            // crash files.
            File dir = new File(logsDir(), "export");
            if (!dir.exists()) dir.mkdirs();

            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            File logFile = new File(dir, "runtime_" + timestamp + ".txt");

            // A new timestamped file is written each time; two exports within the same second
            // share a name, and the later one replaces the earlier.
            FileOutputStream fos = new FileOutputStream(logFile, false);
            try {
                // 文件头：日志体系版本 + 生成时间 + 设备信息
                String header = "===== 月明导出 日志（日志体系版本 " + LOG_VERSION + "）=====\n"
                        + "生成时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) + "\n"
                        + "设备: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                        + "系统版本: Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                        + "================================\n\n";
                fos.write(header.getBytes("UTF-8"));
                // This is the memory buffer, so any history reloaded at install is part of the
                // export.
                String content = getLogContent();
                if (content.isEmpty()) content = "(暂无日志记录)\n";
                fos.write(content.getBytes("UTF-8"));
            } finally {
                fos.close();
            }

            // 清理：仅保留最近5份导出日志
            try {
                File[] all = dir.listFiles();
                if (all != null && all.length > 5) {
                    // Sorted newest first by modification time, then everything from index 5 on is
                    // deleted; with 7 exports, the 2 oldest are removed.
                    java.util.Arrays.sort(all, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
                    for (int i = 5; i < all.length; i++) all[i].delete();
                }
            } catch (Exception ignored) {}

            return logFile;
        } catch (Exception e) {
            Log.e("CrashHandler", "保存日志失败", e);
            return null;
        }
    }

    /** 复制日志到剪贴板 */
    private void copyLogToClipboard(String log) {
        try {
            ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                ClipData clip = ClipData.newPlainText("月明导出崩溃日志", log);
                cm.setPrimaryClip(clip);
                // Failures of this call are swallowed so the clipboard copy still counts as done.
                try { ClipboardWatcher.markSelfCopy(log); } catch (Exception ignored) {}
                Log.i("CrashHandler", "崩溃日志已复制到剪贴板");
            }
        } catch (Exception e) {
            Log.e("CrashHandler", "复制日志到剪贴板失败", e);
        }
    }

    // ============ 崩溃捕获 ============

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // With the crash switch off, the previous handler gets the exception unchanged and no file
        // or clipboard work happens.
        if (!mCrashLogEnabled) {
            if (mDefaultHandler != null) mDefaultHandler.uncaughtException(thread, ex);
            return;
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        String stackTrace = sw.toString();

        // 记录崩溃日志
        log("ERROR", "CRASH", "========== 应用发生崩溃 ==========");
        log("ERROR", "CRASH", "线程: " + thread.getName());
        log("ERROR", "CRASH", "异常类型: " + ex.getClass().getName());
        log("ERROR", "CRASH", "异常信息: " + ex.getMessage());
        log("ERROR", "CRASH", "堆栈跟踪:\n" + stackTrace);
        log("ERROR", "CRASH", "--- 崩溃时设备状态 ---");
        log("ERROR", "CRASH", "设备: " + Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL);
        log("ERROR", "CRASH", "系统: Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        log("ERROR", "CRASH", "固件版本: " + Build.DISPLAY);
        log("ERROR", "CRASH", "构建ID: " + Build.ID);
        log("ERROR", "CRASH", "安全补丁: " + Build.VERSION.SECURITY_PATCH);
        // 记录异常链（最多10层）
        Throwable cause = ex.getCause();
        int depth = 0;
        // The cause chain is logged for at most 10 levels, and each level also gets its full stack
        // trace.
        while (cause != null && depth < 10) {
            StringWriter csw = new StringWriter();
            cause.printStackTrace(new PrintWriter(csw));
            log("ERROR", "CRASH", "Cause[" + depth + "]: " + cause.getClass().getName() + ": " + cause.getMessage());
            log("ERROR", "CRASH", "Cause堆栈:\n" + csw.toString());
            cause = cause.getCause();
            depth++;
        }
        log("ERROR", "CRASH", "========== 崩溃日志结束 ==========");
        // 持久化最近崩溃日志到 crash_last.log（独立文件，不滚动）
        try {
            File crashFile = crashFile();
            // Opened without append, so each crash replaces the previous crash file. It holds a
            // header plus the whole buffer, not just the crash lines. runtime.log is not written
            // on this path.
            FileOutputStream fos = new FileOutputStream(crashFile, false);
            try {
                String crashHeader = "===== 月明导出 崩溃日志 =====\n"
                        + "时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) + "\n"
                        + "设备: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                        + "系统: Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                        + "================================\n\n";
                fos.write((crashHeader + getLogContent()).getBytes("UTF-8"));
            } finally { fos.close(); }
        } catch (Exception e) { Log.e("CrashHandler", "保存崩溃日志失败", e); }
        // 复制日志到剪贴板（最多最近50000字符）
        try {
            String full = getLogContent();
            // Only the last 50,000 characters are copied; for example, an 80,000-character buffer
            // is copied from character 30,000 to the end.
            String toCopy = full.length() > 50000 ? full.substring(full.length() - 50000) : full;
            copyLogToClipboard(toCopy);
        } catch (Exception e) { Log.e("CrashHandler", "复制崩溃日志到剪贴板失败", e); }

        // The previous handler runs last, so anything it does, such as ending the process, happens
        // only after the file and clipboard steps.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
