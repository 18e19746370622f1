/*
 * Collects device, system, app and log diagnostics into UTF-8 text files under a staging folder in
 * the cache directory, zips that folder into the app's files "日志" folder, and returns the archive.
 * The static build methods create a one-shot instance whose buildInternal sets the root field
 * first, because every collector writes through writeFile and copyFile relative to it. Collectors
 * run in a fixed order, and each section catches its own failures so the other files are still
 * written. Shell commands (getprop, logcat) go through execCapture, which combines a reader thread
 * with a process timeout, and stream reads go through readStream with byte and time limits. After
 * zipping, the staging folder is deleted and only the newest archives are kept. Any exception that
 * escapes is logged and turns into a null result.
 */
package com.ixverix.dibeta;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 诊断信息收集打包器
 * 将设备诊断信息与各功能模块的日志整理并压缩为 ZIP 文件，方便排查定位问题。
 *
 * 目录结构（压缩包内）：
 *   README_先读我.txt
 *   01_设备基础信息/   —— 品牌、型号、系统、版本等常用基础信息
 *   02_设备详细信息/   —— 硬件、系统、CPU、屏幕、存储、电池、网络、语言、应用信息
 *   03_诊断底层信息/   —— 系统属性(getprop)、内存、磁盘分区、进程、特性、传感器
 *   04_基础日志/       —— 精简运行日志、logcat 最近日志
 *   05_完整日志/       —— 全量运行日志、滚动日志、完整 logcat
 *   06_各页面日志/     —— 按功能模块归档
 *   07_崩溃日志/       —— 崩溃信息、crash 缓冲区
 *
 * 打包文件保存到外部 files/日志/ 目录（不可用时为内部 files/日志/）。
 */
public final class DiagnosticPackager {

    /** 只保留最近 N 个打包文件 */
    private static final int KEEP_ZIP = 3;

    /** 文本内容最大保留字节，防止包过大（8MB） */
    private static final long MAX_TEXT_BYTES = 8L * 1024 * 1024;

    /** 进度回调状态 */
    public interface Progress {
        /**
         * Called synchronously on the thread running build, once per stage label; an exception it
         * throws is swallowed by stage() and does not stop packaging.
         */
        void onStage(String stage);
    }

    /**
     * Holds the application context rather than the caller's context, so a packager never keeps an
     * Activity reachable while it runs.
     */
    private final Context ctx;
    private final Progress cb;

    /**
     * Null until buildInternal sets it; writeFile and copyFile resolve every relative path against
     * this folder, so they must not run before that assignment.
     */
    private File root;          // 打包临时目录

    /**
     * Private because each instance serves exactly one build; callers go through the static build
     * methods.
     */
    private DiagnosticPackager(Context ctx, Progress cb) {
        this.ctx = ctx.getApplicationContext();
        this.cb = cb;
    }

    /** 构建诊断包，返回 zip 文件；失败返回 null */
    public static File build(Context ctx) {
        // Same as the two-argument form with no progress reporting; stage() checks for the null
        // callback.
        return build(ctx, null);
    }

    /** 构建诊断包（带进度回调），返回 zip 文件；失败返回 null */
    public static File build(Context ctx, Progress cb) {
        // Catching Throwable here makes the whole operation report failure as null, including the
        // RuntimeException that zipDirectory throws when compression fails.
        try {
            return new DiagnosticPackager(ctx, cb).buildInternal();
        } catch (Throwable t) {
            // Logging is wrapped again so that a failure inside the logger cannot escape from
            // build.
            try { CrashHandler.logError("DiagPack", "诊断包构建失败", t); } catch (Throwable ignored) {}
            return null;
        }
    }

    /**
     * Null-safe progress helper; a callback that throws is ignored so UI problems never abort
     * collection.
     */
    private void stage(String s) {
        if (cb != null) try { cb.onStage(s); } catch (Throwable ignored) {}
    }

    private File buildInternal() {
        // Fixed staging path under the cache directory, so a second build reuses and wipes the
        // same folder.
        root = new File(ctx.getCacheDir(), "diag_bundle");
        // Removes leftovers from an earlier interrupted build; otherwise stale files would be
        // zipped into the new archive.
        deleteQuietly(root);
        root.mkdirs();

        // Human-readable timestamp shared by the text files and README; the zip name uses a
        // separate filesystem-friendly format below.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String ts = sdf.format(new Date());
        // safe() replaces a null brand or model with a placeholder, so the README device line
        // never reads "null".
        String dev = safe(Build.BRAND) + "_" + safe(Build.MODEL);

        // Collectors run before the README and before zipping; collectLowLevel and collectLogcat
        // may each block for several seconds while shell commands time out.
        stage("正在收集设备基础信息");
        collectBasic(ts);
        stage("正在收集设备详细信息");
        collectDetailed(ts);
        stage("正在收集底层诊断信息");
        collectLowLevel(ts);
        stage("正在整理运行日志");
        collectLogs();
        stage("正在抓取系统日志");
        collectLogcat();
        writeReadme(ts, dev);

        stage("正在压缩打包");
        // Created on demand because on first use neither the external nor the internal "日志" folder
        // may exist yet.
        File shareDir = shareDir();
        if (!shareDir.exists()) shareDir.mkdirs();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String ts2 = fmt.format(new Date());
        // Replaces any character that is not an ASCII letter, digit, underscore or CJK ideograph
        // with an underscore, e.g. "Pixel 7 Pro" becomes "Pixel_7_Pro", so the model can be used
        // in a file name.
        String modelClean = safe(Build.MODEL).replaceAll("[^a-zA-Z0-9_\\u4e00-\\u9fa5]", "_");
        String brandClean = safe(Build.BRAND).replaceAll("[^a-zA-Z0-9_\\u4e00-\\u9fa5]", "_");
        // The release string is not sanitised, so characters such as spaces in it pass straight
        // into the file name.
        String osTag = "Android" + safe(Build.VERSION.RELEASE);
        // The name prefix and ".zip" suffix must stay in step with the filter in keepRecent, or
        // old archives will no longer be pruned.
        File zip = new File(shareDir, "晨光导出诊断_" + brandClean + "_" + modelClean
                + "_" + osTag + "_" + ts2 + ".zip");
        // Throws a RuntimeException on failure, which skips the cleanup below and ends in build's
        // catch returning null.
        zipDirectory(root, zip);
        // The staging copy is no longer needed once its contents are inside the zip.
        deleteQuietly(root);
        // Pruning runs after the new archive exists, so the new file is counted and, having the
        // newest modification time, is kept.
        keepRecent(shareDir, KEEP_ZIP);
        stage("完成");
        // Guards against returning a path when no file ended up on disk.
        return zip.exists() ? zip : null;
    }

    /**
     * 分享目录：优先外部 files/日志/；外部目录不可用时回落到内部 files/日志/。
     */
    private File shareDir() {
        // External app-specific storage is preferred; getExternalFilesDir may return null when
        // shared storage is unavailable, and that null falls back to internal files.
        File base = null;
        // Any exception from the external lookup is treated the same as a null result.
        try { base = ctx.getExternalFilesDir(null); } catch (Exception ignored) {}
        if (base == null) base = ctx.getFilesDir();
        return new File(base, "日志");
    }

    // ===================== 第1部分：基础设备信息 =====================

    private void collectBasic(String ts) {
        // Short summary meant to be read first; it writes to 01_设备基础信息 and repeats a few fields
        // that also appear in 02.
        StringBuilder sb = new StringBuilder();
        sb.append("===== 晨光导出 诊断包 · 设备基础信息 =====\n\n");
        sb.append("采集时间: ").append(ts).append("\n");
        sb.append("品牌(Brand): ").append(Build.BRAND).append("\n");
        sb.append("制造商(Manufacturer): ").append(Build.MANUFACTURER).append("\n");
        sb.append("型号(Model): ").append(Build.MODEL).append("\n");
        sb.append("设备名(Device): ").append(Build.DEVICE).append("\n");
        sb.append("产品名(Product): ").append(Build.PRODUCT).append("\n");
        sb.append("主板(Board): ").append(Build.BOARD).append("\n");
        sb.append("硬件(Hardware): ").append(Build.HARDWARE).append("\n");
        sb.append("Android 版本: ").append(Build.VERSION.RELEASE).append("\n");
        sb.append("API 级别(SDK): ").append(Build.VERSION.SDK_INT).append("\n");
        sb.append("固件版本号(DISPLAY): ").append(Build.DISPLAY).append("\n");
        sb.append("构建 ID: ").append(Build.ID).append("\n");
        sb.append("应用包名: ").append(ctx.getPackageName()).append("\n");
        try {
            // Flag 0 asks only for the basic PackageInfo, which is enough for the version name and
            // code.
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            sb.append("应用版本名: ").append(pi.versionName).append("\n");
            // Uses the int versionCode field; the failure branch below records the exception
            // message instead of aborting the section.
            sb.append("应用版本号: ").append(pi.versionCode).append("\n");
        } catch (Exception e) {
            sb.append("应用版本: 获取失败 ").append(e.getMessage()).append("\n");
        }
        sb.append("\n说明: 详细硬件/系统/底层信息见 02、03 文件夹，日志见 04-07 文件夹。\n");
        // A write failure here produces a "采集失败_" marker file at the staging root rather than an
        // exception.
        writeFile("01_设备基础信息/基础信息.txt", sb.toString());
    }

    // ===================== 第2部分：详细设备信息 =====================

    private void collectDetailed(String ts) {
        // 1) 硬件（Build 反射全量）
        StringBuilder hw = new StringBuilder();
        // Dumps every public static field of Build and Build.VERSION via reflection, so fields
        // added by newer platform releases appear without code changes.
        hw.append("===== 硬件信息（Build 全字段）=====\n\n");
        // Keys come back in reflection order with a "Build." or "VERSION." prefix, as assembled in
        // allBuildFields.
        Map<String, String> fields = allBuildFields();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            hw.append(e.getKey()).append(" = ").append(e.getValue()).append("\n");
        }
        writeFile("02_设备详细信息/硬件信息.txt", hw.toString());

        // 2) 系统信息
        StringBuilder sys = new StringBuilder();
        sys.append("===== 系统信息 =====\n\n");
        // Hand-picked version and build identifiers; some duplicate the reflective dump above but
        // are grouped here for quick reading.
        sys.append("Android Release: ").append(Build.VERSION.RELEASE).append("\n");
        sys.append("SDK_INT: ").append(Build.VERSION.SDK_INT).append("\n");
        sys.append("INCREMENTAL: ").append(Build.VERSION.INCREMENTAL).append("\n");
        sys.append("ID: ").append(Build.ID).append("\n");
        sys.append("DISPLAY: ").append(Build.DISPLAY).append("\n");
        sys.append("FINGERPRINT: ").append(Build.FINGERPRINT).append("\n");
        sys.append("TYPE: ").append(Build.TYPE).append("\n");
        sys.append("TAGS: ").append(Build.TAGS).append("\n");
        sys.append("BOOTLOADER: ").append(Build.BOOTLOADER).append("\n");
        sys.append("SECURITY_PATCH: ").append(Build.VERSION.SECURITY_PATCH).append("\n");
        sys.append("BASE_OS: ").append(Build.VERSION.BASE_OS).append("\n");
        sys.append("PREVIEW_SDK: ").append(Build.VERSION.PREVIEW_SDK_INT).append("\n");
        sys.append("HOST: ").append(Build.HOST).append("\n");
        sys.append("USER: ").append(Build.USER).append("\n");
        sys.append("TIME: ").append(Build.TIME).append("\n");
        sys.append("DATE: ").append("\n");
        sys.append("RadioVersion: ").append(Build.getRadioVersion()).append("\n");
        sys.append("系统当前时间: ").append(ts).append("\n");
        // elapsedRealtime counts milliseconds since boot including deep sleep, e.g. 3600000 means
        // the device has been up for one hour.
        sys.append("开机至今(ms): ").append(SystemClock.elapsedRealtime()).append("\n");
        writeFile("02_设备详细信息/系统信息.txt", sys.toString());

        // 3) CPU 信息
        StringBuilder cpu = new StringBuilder();
        cpu.append("===== CPU 与架构 =====\n\n");
        // The legacy single-ABI fields are printed next to the SUPPORTED_* arrays so both older
        // and newer reporting can be compared.
        cpu.append("CPU_ABI: ").append(Build.CPU_ABI).append("\n");
        cpu.append("CPU_ABI2: ").append(Build.CPU_ABI2).append("\n");
        cpu.append("SUPPORTED_ABIS: ").append(java.util.Arrays.toString(Build.SUPPORTED_ABIS)).append("\n");
        cpu.append("32位 ABIS: ").append(java.util.Arrays.toString(Build.SUPPORTED_32_BIT_ABIS)).append("\n");
        cpu.append("64位 ABIS: ").append(java.util.Arrays.toString(Build.SUPPORTED_64_BIT_ABIS)).append("\n");
        // The number of processors currently available to the VM, which can be lower than the
        // physical core count when cores are offline.
        cpu.append("可用 CPU 核心数(Runtime): ").append(Runtime.getRuntime().availableProcessors()).append("\n");
        // Each getProp call spawns a separate getprop process; a failure yields "N/A" and the
        // other lines are still written.
        cpu.append("ro.hardware: ").append(getProp("ro.hardware")).append("\n");
        cpu.append("ro.board.platform: ").append(getProp("ro.board.platform")).append("\n");
        cpu.append("ro.arch: ").append(getProp("ro.arch")).append("\n");
        cpu.append("dalvik.vm.isa.arm.variant: ").append(getProp("dalvik.vm.isa.arm.variant")).append("\n");
        // /proc/cpuinfo is read with readSysFile's 256 KB and 3-second limits; a missing or
        // unreadable file is noted inline.
        cpu.append("CPU 频率/核心(可读部分):\n").append(readSysFile("/proc/cpuinfo"));
        writeFile("02_设备详细信息/CPU与架构.txt", cpu.toString());

        // 4) 屏幕显示
        StringBuilder scr = new StringBuilder();
        scr.append("===== 屏幕显示 =====\n\n");
        // One try covers the whole display block, so the first exception stops the remaining
        // screen lines and appends a single failure note.
        try {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display d = wm.getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                // getMetrics fills size and density for the app's usable area; the real panel size
                // is read separately with getRealSize below.
                d.getMetrics(dm);
                scr.append("widthPixels: ").append(dm.widthPixels).append("\n");
                scr.append("heightPixels: ").append(dm.heightPixels).append("\n");
                scr.append("densityDpi: ").append(dm.densityDpi).append("\n");
                scr.append("density: ").append(dm.density).append("\n");
                scr.append("scaledDensity: ").append(dm.scaledDensity).append("\n");
                scr.append("xdpi: ").append(dm.xdpi).append("\n");
                scr.append("ydpi: ").append(dm.ydpi).append("\n");
                // Physical size is estimated as pixels divided by dpi per axis, e.g. 1080 px / 400
                // xdpi gives 2.7 inches wide.
                scr.append("屏幕尺寸(寸): ").append(
                        dm.widthPixels / dm.xdpi).append(" x ").append(
                        dm.heightPixels / dm.ydpi).append("\n");
                Point real = new Point();
                // getRealSize includes areas such as system bars that getMetrics may leave out, so
                // the two resolutions can differ.
                d.getRealSize(real);
                scr.append("真实分辨率: ").append(real.x).append("x").append(real.y).append("\n");
                Display.Mode mode = d.getMode();
                scr.append("当前模式: ").append(mode.getPhysicalWidth())
                        .append("x").append(mode.getPhysicalHeight())
                        .append("@").append(mode.getRefreshRate()).append("Hz\n");
                Display.Mode[] modes = d.getSupportedModes();
                if (modes != null) scr.append("支持模式数: ").append(modes.length).append("\n");
                // Rotation is printed as the raw Surface constant, 0 to 3 for 0, 90, 180 and 270
                // degrees.
                scr.append("屏幕旋转: ").append(d.getRotation()).append("\n");
            }
        } catch (Exception e) {
            scr.append("屏幕信息采集失败: ").append(e.getMessage()).append("\n");
        }
        writeFile("02_设备详细信息/屏幕显示.txt", scr.toString());

        // 5) 存储信息
        StringBuilder st = new StringBuilder();
        st.append("===== 存储信息 =====\n\n");
        // appendStatFs silently skips a null path and writes a "读取失败" line if StatFs throws.
        appendStatFs(st, "内部数据 /data", Environment.getDataDirectory());
        appendStatFs(st, "应用内部 filesDir", ctx.getFilesDir());
        appendStatFs(st, "应用内部 cacheDir", ctx.getCacheDir());
        // The external directories can be null when shared storage is unmounted, which is why they
        // are checked before use.
        File extFiles = ctx.getExternalFilesDir(null);
        if (extFiles != null) appendStatFs(st, "外部 files(Android/data)", extFiles);
        File extCache = ctx.getExternalCacheDir();
        if (extCache != null) appendStatFs(st, "外部 cache", extCache);
        // The shared storage root is queried even when the app-specific external directories are
        // unavailable; a failure just adds a failure line.
        appendStatFs(st, "外部存储根", Environment.getExternalStorageDirectory());
        writeFile("02_设备详细信息/存储信息.txt", st.toString());

        // 6) 电池信息
        StringBuilder bat = new StringBuilder();
        bat.append("===== 电池信息 =====\n\n");
        try {
            // Passing a null receiver returns the current sticky battery broadcast without
            // registering anything, so nothing has to be unregistered.
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent bi = ctx.registerReceiver(null, ifilter);
            if (bi != null) {
                // -1 marks an extra that was absent from the broadcast.
                int level = bi.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = bi.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int status = bi.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                int plugged = bi.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                int temp = bi.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                int volt = bi.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                int health = bi.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
                String tech = bi.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                // Percentage is level scaled to 100 with integer division, e.g. level 45 of scale
                // 50 gives 90; a missing or zero scale prints -1.
                bat.append("电量: ").append(scale > 0 ? (level * 100 / scale) : -1).append("%\n");
                bat.append("状态码: ").append(status).append("\n");
                bat.append("充电方式: ").append(plugged).append("\n");
                // The temperature extra is in tenths of a degree, e.g. 312 becomes 31.2°C.
                bat.append("温度: ").append(temp / 10.0).append("°C\n");
                // The voltage extra is in millivolts, e.g. 4200 becomes 4.2V.
                bat.append("电压: ").append(volt / 1000.0).append("V\n");
                bat.append("健康状态码: ").append(health).append("\n");
                bat.append("电池技术: ").append(tech).append("\n");
                // The BatteryManager property queries sit behind their own try, so a failure there
                // keeps the broadcast values already appended.
                if (Build.VERSION.SDK_INT >= 26) {
                    try {
                        BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
                        // Devices without a current sensor report a sentinel value instead of
                        // throwing, so odd numbers here are device-reported, not computed.
                        bat.append("瞬时电流(μA): ").append(bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)).append("\n");
                        bat.append("平均电流(μA): ").append(bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE)).append("\n");
                        bat.append("剩余电量(μAh): ").append(bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)).append("\n");
                        bat.append("剩余容量(纳瓦时): ").append(bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER)).append("\n");
                        bat.append("容量(%): ").append(bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)).append("\n");
                    } catch (Exception e) {
                        bat.append("BatteryManager 属性获取失败: ").append(e.getMessage()).append("\n");
                    }
                }
            }
        } catch (Exception e) {
            bat.append("电池信息采集失败: ").append(e.getMessage()).append("\n");
        }
        writeFile("02_设备详细信息/电池信息.txt", bat.toString());

        // 7) 网络信息
        StringBuilder net = new StringBuilder();
        net.append("===== 网络信息 =====\n\n");
        try {
            // Uses the NetworkInfo API to read type, subtype and state of the single active
            // network.
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Null means no default network is active, which is written out explicitly.
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null) {
                    net.append("活跃网络类型: ").append(ni.getTypeName()).append("\n");
                    net.append("子类型: ").append(ni.getSubtypeName()).append("\n");
                    net.append("状态: ").append(ni.getState()).append("\n");
                    net.append("详细状态: ").append(ni.getDetailedState()).append("\n");
                    net.append("是否漫游: ").append(ni.isRoaming()).append("\n");
                    net.append("是否可用: ").append(ni.isAvailable()).append("\n");
                    net.append("是否连接: ").append(ni.isConnected()).append("\n");
                } else {
                    net.append("无活跃网络\n");
                }
            }
            // WiFi
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo wi = wm.getConnectionInfo();
                if (wi != null) {
                    net.append("WiFi SSID: ").append(wi.getSSID()).append("\n");
                    net.append("BSSID: ").append(wi.getBSSID()).append("\n");
                    net.append("RSSI: ").append(wi.getRssi()).append("dBm\n");
                    net.append("LinkSpeed: ").append(wi.getLinkSpeed()).append("Mbps\n");
                    // The IP address comes back as an int and is converted to dotted form by
                    // intToIp.
                    net.append("IP: ").append(intToIp(wi.getIpAddress())).append("\n");
                }
            }
        } catch (Exception e) {
            net.append("网络信息采集失败: ").append(e.getMessage()).append("\n");
        }
        writeFile("02_设备详细信息/网络信息.txt", net.toString());

        // 8) 语言与时区
        StringBuilder lang = new StringBuilder();
        lang.append("===== 语言与时区 =====\n\n");
        // Uses the first locale of the resource configuration, which reflects the app's current UI
        // language.
        Locale loc = ctx.getResources().getConfiguration().locale;
        // The JVM default time zone, which follows the device setting.
        lang.append("默认时区: ").append(TimeZone.getDefault().getID()).append("\n");
        lang.append("时区显示名: ").append(TimeZone.getDefault().getDisplayName()).append("\n");
        lang.append("语言: ").append(loc.getLanguage()).append("\n");
        lang.append("国家: ").append(loc.getCountry()).append("\n");
        lang.append("Locale: ").append(loc.toString()).append("\n");
        lang.append("显示名: ").append(loc.getDisplayName()).append("\n");
        writeFile("02_设备详细信息/语言与时区.txt", lang.toString());

        // 9) 应用自身信息
        StringBuilder app = new StringBuilder();
        app.append("===== 应用自身信息 =====\n\n");
        try {
            // Collects package details again here because this section also needs install times,
            // paths and SDK levels.
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            app.append("包名: ").append(pi.packageName).append("\n");
            app.append("版本名: ").append(pi.versionName).append("\n");
            app.append("版本号: ").append(pi.versionCode).append("\n");
            // Timestamps are formatted in the device's default time zone from epoch milliseconds.
            app.append("首次安装: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(new Date(pi.firstInstallTime))).append("\n");
            app.append("最后更新: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(new Date(pi.lastUpdateTime))).append("\n");
            app.append("sourceDir: ").append(pi.applicationInfo.sourceDir).append("\n");
            app.append("dataDir: ").append(pi.applicationInfo.dataDir).append("\n");
            app.append("nativeLibraryDir: ").append(pi.applicationInfo.nativeLibraryDir).append("\n");
            // currentProcessName falls back to the package name when the running-process lookup
            // fails.
            app.append("processName: ").append(currentProcessName()).append("\n");
            // minSdkVersion on ApplicationInfo only exists from API 24 (N), hence the guard;
            // targetSdk is printed inside the same branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                app.append("minSdk: ").append(pi.applicationInfo.minSdkVersion).append("\n");
                app.append("targetSdk: ").append(pi.applicationInfo.targetSdkVersion).append("\n");
            }
            app.append("flags: ").append(pi.applicationInfo.flags).append("\n");
            // Tests the FLAG_LARGE_HEAP bit of the flags value printed on the line above.
            app.append("largeHeap: ").append(
                    (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0).append("\n");
        } catch (Exception e) {
            app.append("应用信息采集失败: ").append(e.getMessage()).append("\n");
        }
        writeFile("02_设备详细信息/应用信息.txt", app.toString());
    }

    // ===================== 第3部分：底层诊断信息 =====================

    private void collectLowLevel(String ts) {
        // getprop can take several seconds on some devices, so the progress label is updated
        // before it runs.
        stage("正在读取系统属性");
        // 1) 系统属性 getprop 全量
        String propOut = execCapture(new String[]{"getprop"}, 12000);
        writeFile("03_诊断底层信息/系统属性_getprop全量.txt", "===== getprop 全量系统属性（采集时间 " + ts + "）=====\n\n" + propOut);

        // 按前缀分类
        writeFile("03_诊断底层信息/系统属性_ro只读.txt", filterProps(propOut, "ro."));
        writeFile("03_诊断底层信息/系统属性_persist持久.txt", filterProps(propOut, "persist."));
        writeFile("03_诊断底层信息/系统属性_dalvik虚拟机.txt", filterProps(propOut, "dalvik."));
        writeFile("03_诊断底层信息/系统属性_sys运行时.txt", filterProps(propOut, "sys."));

        // 2) 内存与 VM
        StringBuilder mem = new StringBuilder();
        mem.append("===== 内存与 VM 运行时 =====\n\n");
        Runtime rt = Runtime.getRuntime();
        // JVM heap figures for this process only: maxMemory is the heap ceiling, totalMemory the
        // currently reserved heap, freeMemory the unused part of it.
        long max = rt.maxMemory();
        long total = rt.totalMemory();
        long free = rt.freeMemory();
        // Integer division truncates to whole MB, e.g. 268435456 bytes shows as 256 MB and
        // anything under 1 MB shows as 0.
        mem.append("Runtime.maxMemory: ").append(max / (1024 * 1024)).append(" MB\n");
        mem.append("Runtime.totalMemory: ").append(total / (1024 * 1024)).append(" MB\n");
        mem.append("Runtime.freeMemory: ").append(free / (1024 * 1024)).append(" MB\n");
        mem.append("已用(Java堆): ").append((total - free) / (1024 * 1024)).append(" MB\n");
        mem.append("可用处理器: ").append(rt.availableProcessors()).append("\n");
        mem.append("Java version: ").append(System.getProperty("java.version")).append("\n");
        mem.append("Java VM: ").append(System.getProperty("java.vm.name"))
                .append(" ").append(System.getProperty("java.vm.version")).append("\n");
        mem.append("OS name: ").append(System.getProperty("os.name")).append("\n");
        mem.append("OS arch: ").append(System.getProperty("os.arch")).append("\n");
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // System-wide RAM figures; lowMemory turns true once availMem drops to the reported
            // threshold.
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            mem.append("\n--- 系统物理内存 ---\n");
            mem.append("总内存: ").append(mi.totalMem / (1024 * 1024)).append(" MB\n");
            mem.append("可用内存: ").append(mi.availMem / (1024 * 1024)).append(" MB\n");
            mem.append("已用(估算): ").append((mi.totalMem - mi.availMem) / (1024 * 1024)).append(" MB\n");
            mem.append("低内存阈值: ").append(mi.threshold / (1024 * 1024)).append(" MB\n");
            mem.append("是否低内存: ").append(mi.lowMemory).append("\n");
            // Per-app heap class limits in MB; the large class applies only when the manifest
            // requests a large heap.
            int largeHeap = am.getLargeMemoryClass();
            int normalHeap = am.getMemoryClass();
            mem.append("应用内存等级 normal: ").append(normalHeap).append(" MB, large: ").append(largeHeap).append(" MB\n");
            // Debug.MemoryInfo values are already in KB, so they are printed without conversion.
            Debug.MemoryInfo dmi = new Debug.MemoryInfo();
            Debug.getMemoryInfo(dmi);
            mem.append("\n--- Debug.MemoryInfo ---\n");
            mem.append("Native PSS: ").append(dmi.nativePss).append(" KB\n");
            mem.append("Dalvik PSS: ").append(dmi.dalvikPss).append(" KB\n");
            mem.append("Total PSS: ").append(dmi.getTotalPss()).append(" KB\n");
            mem.append("Total Private Dirty: ").append(dmi.getTotalPrivateDirty()).append(" KB\n");
            mem.append("Total Shared Dirty: ").append(dmi.getTotalSharedDirty()).append(" KB\n");
        } catch (Exception e) {
            mem.append("系统内存获取失败: ").append(e.getMessage()).append("\n");
        }
        // The raw /proc/meminfo text is appended after the computed summary, inside the same file.
        writeFile("03_诊断底层信息/内存与VM详情.txt", mem.toString() + "\n/proc/meminfo:\n" + readSysFile("/proc/meminfo"));

        // 3) 磁盘分区
        StringBuilder disk = new StringBuilder();
        disk.append("===== 磁盘分区 =====\n\n");
        // The mount table lists every mounted filesystem with its type and options; it is read
        // under readSysFile's size and time limits.
        String mounts = readSysFile("/proc/mounts");
        disk.append("--- /proc/mounts ---\n").append(mounts).append("\n");
        // Each path is measured separately because these locations can live on different
        // partitions.
        appendStatFs(disk, "/data", new File("/data"));
        appendStatFs(disk, "/sdcard", Environment.getExternalStorageDirectory());
        appendStatFs(disk, "/cache", Environment.getDownloadCacheDirectory());
        appendStatFs(disk, "/system", Environment.getRootDirectory());
        writeFile("03_诊断底层信息/磁盘分区.txt", disk.toString());

        // 4) 运行中的进程与服务
        StringBuilder procs = new StringBuilder();
        procs.append("===== 运行进程 =====\n\n");
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // The returned list can be null, which is checked before iterating.
            List<ActivityManager.RunningAppProcessInfo> ps = am.getRunningAppProcesses();
            if (ps != null) {
                procs.append("进程数: ").append(ps.size()).append("\n\n");
                for (ActivityManager.RunningAppProcessInfo p : ps) {
                    procs.append("PID=").append(p.pid)
                            .append(" importance=").append(p.importance)
                            .append(" reason=").append(p.importanceReasonCode)
                            .append(" name=").append(p.processName).append("\n");
                }
            }
            // Requests at most 200 running services.
            List<ActivityManager.RunningServiceInfo> svc = am.getRunningServices(200);
            for (ActivityManager.RunningServiceInfo s : svc) {
                procs.append("SERVICE ").append(s.process)
                        .append(" pid=").append(s.pid)
                        .append(" ").append(s.service.getClassName())
                        .append(" foreground=").append(s.foreground).append("\n");
            }
        } catch (Exception e) {
            procs.append("进程信息采集失败: ").append(e.getMessage()).append("\n");
        }
        writeFile("03_诊断底层信息/运行进程与服务.txt", procs.toString());

        // 5) 特性列表
        StringBuilder feat = new StringBuilder();
        feat.append("===== 设备支持特性（system features）=====\n\n");
        try {
            PackageManager pm = ctx.getPackageManager();
            // Every system feature the device declares; entries with a null name are skipped
            // below.
            FeatureInfo[] fis = pm.getSystemAvailableFeatures();
            List<String> names = new ArrayList<>();
            for (FeatureInfo fi : fis) {
                if (fi.name != null) {
                    // Only entries carrying an OpenGL ES requirement get the version suffix; a
                    // zero reqGlEsVersion means none.
                    names.add(fi.name + (fi.reqGlEsVersion != 0 ? "  (GLES " + hexVersion(fi.reqGlEsVersion) + ")" : ""));
                }
            }
            // Alphabetical order makes two devices' feature lists easy to compare side by side.
            Collections.sort(names);
            for (String n : names) feat.append(n).append("\n");
        } catch (Exception e) {
            feat.append("特性采集失败: ").append(e.getMessage()).append("\n");
        }
        writeFile("03_诊断底层信息/设备支持特性.txt", feat.toString());

        // 6) 传感器列表
        StringBuilder sen = new StringBuilder();
        sen.append("===== 传感器列表 =====\n\n");
        try {
            SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            if (sm != null) {
                // TYPE_ALL returns every sensor, including several per type from different
                // vendors.
                List<Sensor> sensors = sm.getSensorList(Sensor.TYPE_ALL);
                sen.append("传感器数量: ").append(sensors.size()).append("\n\n");
                for (Sensor s : sensors) {
                    sen.append("TYPE=").append(s.getType())
                            .append(" name=").append(s.getName())
                            .append(" vendor=").append(s.getVendor())
                            .append(" version=").append(s.getVersion())
                            .append(" maxRange=").append(s.getMaximumRange())
                            .append(" resolution=").append(s.getResolution())
                            .append(" power=").append(s.getPower()).append("mA\n");
                }
            }
        } catch (Exception e) {
            sen.append("传感器采集失败: ").append(e.getMessage()).append("\n");
        }
        writeFile("03_诊断底层信息/传感器.txt", sen.toString());
    }

    // ===================== 第4,5,6,7部分：日志 =====================

    private void collectLogs() {
        // 1) 完整运行日志（应用内存中保留的日志）
        String fullLog = CrashHandler.getLogContent();
        // A null or empty log is replaced by a placeholder line, so the split and filters below
        // always get at least one line.
        if (fullLog == null || fullLog.isEmpty()) fullLog = "(暂无运行日志记录)\n";
        writeFile("05_完整日志/完整运行日志.log", fullLog);

        // 1b) 磁盘上的环形滚动日志文件，逐个复制并附说明
        try {
            // Rotating log files are copied byte for byte, without the text size cap that applies
            // to captured output.
            List<File> rotated = CrashHandler.getAllRuntimeLogFiles();
            if (rotated != null) {
                for (File f : rotated) {
                    // Each copy keeps the source file name behind a prefix, so the rotation
                    // suffixes .1, .2 and .3 survive inside the archive.
                    copyFile(f, "05_完整日志/滚动日志_" + f.getName());
                }
                // The explanation file is written only when the list is non-null, even if it is
                // empty.
                writeFile("05_完整日志/滚动日志说明.txt",
                        "===== 环形滚动日志说明（日志体系版本 20261027）=====\n\n"
                        + "滚动日志_runtime.log 为最新写入的文件（增量追加）；\n"
                        + "滚动日志_runtime.log.1 为最近一次滚动归档，.2、.3 依次更早；\n"
                        + "时间从旧到新：.3 → .2 → .1 → runtime.log。\n"
                        + "每个文件约 1MB，全部合计约 4MB，随诊断包一并提供，便于排查更长时间段的问题。\n"
                        + "「完整运行日志.log」为应用内存中保留的最近约 4MB 实时拼接结果，与滚动文件内容互补。\n");
            }
        } catch (Exception e) {
            // A failure is recorded as its own text file so the archive still shows that this step
            // was attempted.
            writeFile("05_完整日志/滚动日志收集失败.txt", "收集滚动日志失败: " + e);
        }

        // 2) 精简基础运行日志（只保留操作/页面/错误/警告/崩溃）
        StringBuilder basic = new StringBuilder();
        // The same line array feeds the condensed log, the per-module split and the crash extract,
        // so the in-memory log is split only once.
        String[] lines = fullLog.split("\n");
        List<String> keep = new ArrayList<>();
        for (String line : lines) {
            // A line is kept when it contains any of the five bracketed tags anywhere, not only at
            // the start.
            if (line.contains("[ACTION]") || line.contains("[PAGE]")
                    || line.contains("[ERROR]") || line.contains("[WARN]")
                    || line.contains("[CRASH]")) {
                keep.add(line);
            }
        }
        // 最多保留最近 6000 行精简日志
        int maxLines = 6000;
        // Keeps only the newest lines, e.g. 7500 matches give start = 1500 and exactly 6000 lines;
        // with fewer matches start stays 0.
        int start = Math.max(0, keep.size() - maxLines);
        basic.append("===== 基础运行日志（仅操作/页面/错误/警告，最近 ").append(keep.size() - start).append(" 条）=====\n\n");
        for (int i = start; i < keep.size(); i++) basic.append(keep.get(i)).append("\n");
        writeFile("04_基础日志/基础运行日志.log", basic.toString());

        // 3) 按功能模块拆分日志
        Map<String, List<String>> pageLogs = new LinkedHashMap<>();
        // 预定义各模块
        String[] modules = {
                "MainActivity", "AboutActivity", "InnerBrowserActivity", "SplashActivity",
                "音频与铃声", "备份与恢复", "安装与导出", "分享", "局域网传输",
                "缓存与清理", "更新检查", "权限", "快捷方式", "批量操作",
                "搜索与筛选", "对话框与界面", "设备信息"
        };
        // Pre-creating every module in this order means each module gets a file even with zero
        // lines, and classifyPage may only return names listed here or get() returns null.
        for (String m : modules) pageLogs.put(m, new ArrayList<String>());
        List<String> other = new ArrayList<>();
        for (String line : lines) {
            // Blank lines are dropped here but still pass through the crash and tag scans, where
            // they never match.
            if (line.isEmpty()) continue;
            // One module per line: the first matching rule in classifyPage wins, and lines that
            // match nothing go to the "other" file.
            String m = classifyPage(line);
            if (m != null) pageLogs.get(m).add(line); else other.add(line);
        }
        // LinkedHashMap keeps file writing in the order of the modules array, and each file header
        // shows its line count.
        for (Map.Entry<String, List<String>> e : pageLogs.entrySet()) {
            StringBuilder sb = new StringBuilder();
            sb.append("===== ").append(e.getKey()).append(" 相关日志（")
                    .append(e.getValue().size()).append(" 条）=====\n\n");
            for (String l : e.getValue()) sb.append(l).append("\n");
            writeFile("06_各页面日志/" + e.getKey() + ".log", sb.toString());
        }
        StringBuilder oth = new StringBuilder();
        // Collects every non-empty line that no module rule claimed.
        oth.append("===== 其他模块日志（").append(other.size()).append(" 条）=====\n\n");
        for (String l : other) oth.append(l).append("\n");
        writeFile("06_各页面日志/其他模块.log", oth.toString());

        // 4) 崩溃日志
        StringBuilder crash = new StringBuilder();
        crash.append("===== 崩溃记录（从运行日志提取）=====\n\n");
        // Plain substring tests, so any line mentioning Exception or Error is included even when
        // it is not from a crash.
        for (String line : lines) {
            if (line.contains("CRASH") || line.contains("应用发生崩溃")
                    || line.contains("Exception") || line.contains("Error")
                    || line.contains("FATAL")) {
                crash.append(line).append("\n");
            }
        }
        try {
            // The most recent full crash dump sits in the log folder that CrashHandler reports; it
            // is appended only if the file exists.
            File lastCrash = new File(CrashHandler.getLogsDir(ctx), "crash_last.log");
            if (lastCrash.exists()) {
                crash.append("\n\n===== crash_last.log（最近一次崩溃完整记录）=====\n");
                crash.append(readFile(lastCrash));
            }
        } catch (Exception ignored) {}
        // Written even when nothing matched, leaving only the header line.
        writeFile("07_崩溃日志/崩溃记录.log", crash.toString());
    }

    // ===================== logcat =====================

    private void collectLogcat() {
        // 4) logcat 最近日志（-t 4000）
        String logcatRecent = execCapture(new String[]{"logcat", "-d", "-t", "4000", "-v", "threadtime"}, 15000);
        writeFile("04_基础日志/logcat_最近日志.log", "===== logcat 最近日志（本应用可读范围，-t 4000）=====\n\n" + logcatRecent);

        // 5) logcat 完整日志（main+system）
        String logcatFull = execCapture(new String[]{"logcat", "-d", "-b", "main", "-b", "system", "-v", "threadtime"}, 20000);
        writeFile("05_完整日志/logcat_完整日志.log", "===== logcat 完整日志（main+system，本应用可读范围）=====\n"
                + "提示：Android 4.1 起普通应用仅能读取本应用进程产生的 logcat；如需系统级日志需 READ_LOGS 权限。\n\n"
                + logcatFull);

        // 7) logcat crash 缓冲区
        String logcatCrash = execCapture(new String[]{"logcat", "-d", "-b", "crash", "-v", "threadtime"}, 12000);
        writeFile("07_崩溃日志/logcat_崩溃缓冲区.log", "===== logcat crash 缓冲区 =====\n\n" + logcatCrash);
    }

    // ===================== 页面归类 =====================

    private String classifyPage(String line) {
        // Order matters because many lines match several rules; for example a line with both "备份"
        // and "分享" is filed under 备份与恢复 because that rule comes first.
        if (line.contains("AboutActivity") || line.contains("日志收集") || line.contains("诊断包")) return "AboutActivity";
        if (line.contains("InnerBrowser") || line.contains("浏览器")) return "InnerBrowserActivity";
        if (line.contains("Splash") || line.contains("启动页") || line.contains("[Startup]")) return "SplashActivity";
        if (line.contains("[Lan]") || line.contains("局域网")) return "局域网传输";
        if (line.contains("[Audio]") || line.contains("[Ringtone]") || line.contains("[MusicPack]")
                || line.contains("铃声") || line.contains("试听") || line.contains("音频")
                || line.contains("音乐打包") || line.contains("资源提取")) return "音频与铃声";
        if (line.contains("[Backup]") || line.contains("备份") || line.contains("恢复")) return "备份与恢复";
        if (line.contains("[Share]") || line.contains("分享")) return "分享";
        if (line.contains("[Install]") || line.contains("InstallBridge") || line.contains("安装")
                || line.contains("导出") || line.contains("APK") || line.contains("压缩包") || line.contains("ZIP")
                || line.contains("命名马甲")) return "安装与导出";
        if (line.contains("[Cache]") || line.contains("缓存") || line.contains("清理")) return "缓存与清理";
        if (line.contains("[Update]") || line.contains("更新") || line.contains("updatekit")) return "更新检查";
        if (line.contains("[Perm]") || line.contains("权限") || line.contains("电池优化")) return "权限";
        if (line.contains("[Shortcut]") || line.contains("快捷方式") || line.contains("快捷")) return "快捷方式";
        if (line.contains("[Batch]") || line.contains("批量")) return "批量操作";
        if (line.contains("[Search]") || line.contains("[Filter]") || line.contains("搜索") || line.contains("筛选")) return "搜索与筛选";
        if (line.contains("[Dialog]") || line.contains("[UI]") || line.contains("[Nav]")
                || line.contains("对话框") || line.contains("页面跳转") || line.contains("控制面板")) return "对话框与界面";
        // The broad "设备" match sits near the end so that more specific modules above claim their
        // lines first.
        if (line.contains("Device.") || line.contains("[Snapshot]") || line.contains("设备")) return "设备信息";
        // Lifecycle words like onCreate and onResume are checked last, so they only claim lines no
        // other module matched.
        if (line.contains("MainActivity") || line.contains("[Refresh]") || line.contains("首页")
                || line.contains("onCreate") || line.contains("onResume")) return "MainActivity";
        // Null tells collectLogs to file the line under the other-modules log.
        return null;
    }

    // ===================== README =====================

    private void writeReadme(String ts, String dev) {
        // Written after all collectors, so it sits at the archive root next to the numbered
        // folders; the version lookup failing just omits that line.
        StringBuilder sb = new StringBuilder();
        sb.append("晨光导出 · 诊断信息压缩包\n");
        sb.append("========================\n\n");
        sb.append("生成时间: ").append(ts).append("\n");
        sb.append("设备: ").append(dev).append("\n");
        sb.append("系统: Android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("固件: ").append(Build.DISPLAY).append("\n");
        sb.append("日志体系版本: 20261027\n");
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            sb.append("应用版本: ").append(pi.versionName).append(" (").append(pi.versionCode).append(")\n");
        } catch (Exception ignored) {}
        sb.append("\n目录说明:\n");
        sb.append("  01_设备基础信息/  品牌、型号、系统、版本等基础信息（先看这个）\n");
        sb.append("  02_设备详细信息/  硬件、系统、CPU、屏幕、存储、电池、网络、语言、应用信息\n");
        sb.append("  03_诊断底层信息/  getprop 系统属性、内存与 VM、磁盘分区、运行进程、设备特性、传感器\n");
        sb.append("  04_基础日志/      精简运行日志（操作/页面/错误）+ logcat 最近日志\n");
        sb.append("  05_完整日志/      全量运行日志（约4MB）+ 环形滚动日志 runtime.log/.1/.2/.3（约4MB）+ logcat 完整日志\n");
        // The module count and names in this text are static, and must be changed by hand when the
        // modules array in collectLogs changes.
        sb.append("  06_各页面日志/    按 17 个功能模块拆分：首页/关于/浏览器/启动页/音频铃声/备份恢复/安装导出/分享/局域网/缓存清理/更新/权限/快捷方式/批量/搜索筛选/对话框界面/设备\n");
        sb.append("  07_崩溃日志/      崩溃记录 + logcat crash 缓冲区\n");
        sb.append("\n说明:\n");
        sb.append("  - 所有文件均为 UTF-8 文本，可直接用记事本/文本编辑器打开。\n");
        sb.append("  - 普通应用权限下 logcat 仅能采集本应用进程日志，属系统安全限制。\n");
        sb.append("  - 某项采集失败会在对应文件内注明，不影响其它信息。\n");
        writeFile("README_先读我.txt", sb.toString());
    }

    // ===================== 系统信息收集辅助 =====================

    /** 反射读取 android.os.Build 与 android.os.Build.VERSION 全部字段 */
    private Map<String, String> allBuildFields() {
        // Insertion order is kept, so Build fields come before VERSION fields in the output.
        Map<String, String> m = new LinkedHashMap<>();
        Class<?>[] classes = {Build.class, Build.VERSION.class};
        for (Class<?> c : classes) {
            // getFields returns only public fields, including inherited ones; f.get(null) works
            // because these are static.
            for (Field f : c.getFields()) {
                try {
                    f.setAccessible(true);
                    Object v = f.get(null);
                    if (v != null && v.getClass().isArray()) {
                        // Object arrays such as SUPPORTED_ABIS become readable lists like
                        // "[arm64-v8a, armeabi-v7a]" instead of an array identity string.
                        v = Arrays.toString((Object[]) v);
                    }
                    // Any field that throws while being read is recorded as "<unreadable>" instead
                    // of stopping the dump.
                    m.put(c.getSimpleName() + "." + f.getName(), String.valueOf(v));
                } catch (Exception e) {
                    m.put(c.getSimpleName() + "." + f.getName(), "<unreadable>");
                }
            }
        }
        return m;
    }

    private void appendStatFs(StringBuilder sb, String label, File path) {
        // A null path adds nothing, not even a label line.
        if (path == null) return;
        try {
            // StatFs reports on the filesystem that contains the path, not on the folder's own
            // contents.
            StatFs s = new StatFs(path.getAbsolutePath());
            long total = s.getTotalBytes();
            long avail = s.getAvailableBytes();
            long free = s.getFreeBytes();
            sb.append(label).append("  ").append(path.getAbsolutePath()).append("\n");
            // Byte counts are divided into GB as doubles, e.g. 64424509440 bytes prints as 60.0
            // GB; available excludes blocks reserved for root, free does not.
            sb.append("  总量: ").append(total / (1024.0 * 1024 * 1024)).append(" GB")
                    .append("  可用: ").append(avail / (1024.0 * 1024 * 1024)).append(" GB")
                    .append("  空闲: ").append(free / (1024.0 * 1024 * 1024)).append(" GB\n");
        } catch (Exception e) {
            sb.append(label).append(": 读取失败 ").append(e.getMessage()).append("\n");
        }
    }

    private String getProp(String key) {
        try {
            // stderr is merged into stdout, so an error message from getprop would be returned as
            // the value.
            Process p = new ProcessBuilder("getprop", key).redirectErrorStream(true).start();
            // At most 64 KB and about 4 seconds of output are read, then trimmed, so an unset key
            // gives an empty string.
            String out = readStream(p.getInputStream(), 65536, 4000).trim();
            // Output is read before waitFor so the child never blocks on a full pipe.
            p.waitFor();
            return out;
        } catch (Exception e) {
            return "N/A";
        }
    }

    /** 从 getprop 全量输出中过滤指定前缀的属性行 */
    private String filterProps(String propOut, String prefix) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String line : propOut.split("\n")) {
            String trimmed = line.trim();
            // getprop 格式: [key]: [value]
            if (trimmed.startsWith("[" + prefix)) {
                sb.append(line).append("\n");
                count++;
            }
        }
        // Zero matches produce an explanatory line instead of an empty file.
        if (count == 0) return "（没有以 " + prefix + " 开头的可读属性）\n";
        return "===== " + prefix + "* 共 " + count + " 项 =====\n\n" + sb.toString();
    }

    /** 读取 /proc 下的系统文件 */
    private String readSysFile(String path) {
        try {
            File f = new File(path);
            // A missing file is reported as text rather than as an exception.
            if (!f.exists()) return "（不存在 " + path + "）\n";
            try (FileInputStream in = new FileInputStream(f)) {
                // Capped at 256 KB and roughly 3 seconds, which bounds reading of /proc files that
                // are generated on each read.
                return readStream(in, 262144, 3000);
            }
        } catch (Exception e) {
            return "（读取失败 " + path + ": " + e.getMessage() + "）\n";
        }
    }

    /** 执行系统命令并捕获输出（带超时，防阻塞） */
    private String execCapture(String[] cmd, long timeoutMs) {
        Process p = null;
        try {
            // stderr is merged, so permission errors from the command appear in the captured text.
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            final StringBuilder out = new StringBuilder();
            final Process pp = p;
            // readStream takes an int timeout, so the reader's own time limit is capped at 30
            // seconds.
            final int limit = (int) Math.min(timeoutMs, 30000);
            // Reading on a separate thread lets the calling thread enforce the timeout with
            // waitFor while the pipe keeps draining.
            Thread reader = new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        out.append(readStream(pp.getInputStream(), MAX_TEXT_BYTES, limit));
                    } catch (Exception ignored) {}
                }
            });
            // Daemon status means a reader stuck on a blocked pipe cannot keep the process alive.
            reader.setDaemon(true);
            reader.start();
            // Waits up to timeoutMs; false means the command was still running.
            boolean done = p.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
            if (!done) {
                // Killing the child closes its output, which lets the reader's blocking read end.
                p.destroyForcibly();
                reader.join(1000);
                // Returns whatever was read before the timeout, with a note that the output is
                // partial.
                return cap(out.toString()) + "\n\n[注意：命令执行超时，已截断，以上为已采集部分]";
            }
            reader.join(1000);
            String r = out.toString();
            // Output that is blank after trimming becomes a placeholder noting it may be a
            // permission limit; other output is returned untrimmed through cap().
            return r.trim().isEmpty() ? "（无输出，或当前权限无法读取该缓冲区）" : cap(r);
        } catch (Exception e) {
            return "（采集失败: " + e.getMessage() + "）";
        } finally {
            // Runs on every path and is harmless when the process already exited.
            if (p != null) try { p.destroy(); } catch (Exception ignored) {}
        }
    }

    private String cap(String s) {
        if (s == null) return "";
        // The size test uses the UTF-8 byte length, matching how the text will be written to disk.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (b.length > MAX_TEXT_BYTES) {
            // Keeps the trailing MAX_TEXT_BYTES/2 characters (4194304 chars) after a marker, so
            // the newest log lines survive; the cut is counted in chars, not bytes.
            return "[...前文已截断，保留最新部分...]\n" + s.substring(s.length() - (int) (MAX_TEXT_BYTES / 2));
        }
        return s;
    }

    // ===================== IO 辅助 =====================

    private String readStream(InputStream in, long maxBytes, int timeoutMs) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n; long total = 0;
        // The time limit is only checked between chunks, so one blocking read can run past the
        // deadline.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while ((n = in.read(buf)) != -1) {
            // Writes only the bytes that fit, e.g. maxBytes 65536 with 61440 read and an 8192-byte
            // chunk keeps 4096 bytes, then stops.
            if (total + n > maxBytes) {
                int keep = (int) Math.max(0, maxBytes - total);
                if (keep > 0) out.write(buf, 0, keep);
                break;
            }
            out.write(buf, 0, n);
            total += n;
            // Stops once the deadline passes even if more data is available, returning what was
            // read so far.
            if (System.currentTimeMillis() > deadline) break;
        }
        // Decodes as UTF-8; a multi-byte character split at the byte limit decodes as a
        // replacement character.
        return out.toString("UTF-8");
    }

    private String readFile(File f) {
        try {
            try (FileInputStream in = new FileInputStream(f)) {
                // Uses the same 8 MB cap as captured command output, with a 5-second read window.
                return readStream(in, MAX_TEXT_BYTES, 5000);
            }
        } catch (Exception e) {
            return "（读取失败 " + e.getMessage() + "）";
        }
    }

    private void writeFile(String relPath, String content) {
        // relPath uses '/' separators, which File resolves under root, creating one folder per
        // numbered section.
        File f = new File(root, relPath);
        File parent = f.getParentFile();
        // Parent folders are created on demand, so collectors never need to create their own
        // directories.
        if (parent != null && !parent.exists()) parent.mkdirs();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            fos.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            try {
                // On failure a marker file is written at the staging root, with slashes flattened,
                // e.g. "04_基础日志/x.log" becomes "采集失败_04_基础日志_x.log.txt".
                File err = new File(root, "采集失败_" + relPath.replace('/', '_') + ".txt");
                fos = new FileOutputStream(err);
                fos.write(("文件 " + relPath + " 写入失败: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {}
        } finally {
            if (fos != null) try { fos.close(); } catch (Exception ignored) {}
        }
    }

    /** 直接复制文件到打包目录（用于环形滚动日志文件） */
    private void copyFile(File src, String relPath) {
        // Errors are ignored here, so an unreadable source leaves an empty or partial destination
        // file.
        File dst = new File(root, relPath);
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        java.io.FileInputStream fis = null;
        java.io.FileOutputStream fos = null;
        try {
            fis = new java.io.FileInputStream(src);
            fos = new java.io.FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int n;
            while ((n = fis.read(buf)) > 0) fos.write(buf, 0, n);
        } catch (Exception ignored) {
        } finally {
            if (fis != null) try { fis.close(); } catch (Exception ignored) {}
            if (fos != null) try { fos.close(); } catch (Exception ignored) {}
        }
    }

    private void zipDirectory(File srcDir, File out) {
        ZipOutputStream zos = null;
        try {
            // Entry names are encoded as UTF-8, which keeps the Chinese folder and file names
            // readable in the archive.
            zos = new ZipOutputStream(new FileOutputStream(out),
                    java.nio.charset.StandardCharsets.UTF_8);
            // Level 6 is the middle of Deflater's 0–9 range.
            zos.setLevel(6);
            List<File> files = new ArrayList<>();
            collectFiles(srcDir, files);
            // 按绝对路径排序，使压缩包内条目顺序稳定
            Collections.sort(files, new Comparator<File>() {
                // Sorting by absolute path groups each numbered folder's files together, and the
                // root README sorts before them.
                @Override public int compare(File a, File b) {
                    return a.getAbsolutePath().compareTo(b.getAbsolutePath());
                }
            });
            byte[] buf = new byte[16384];
            for (File f : files) {
                // Relativizing the file URI against the folder URI yields a '/'-separated entry
                // name such as "01_设备基础信息/基础信息.txt".
                String entry = srcDir.toURI().relativize(f.toURI()).getPath();
                // collectFiles adds only regular files, so this check only matters if the list
                // ever contains directories.
                if (f.isDirectory()) continue;
                // Only file entries are written, with no explicit directory entries; their paths
                // imply the folders.
                zos.putNextEntry(new ZipEntry(entry));
                try (FileInputStream fis = new FileInputStream(f)) {
                    int n;
                    while ((n = fis.read(buf)) != -1) zos.write(buf, 0, n);
                }
                zos.closeEntry();
            }
            // finish writes the central directory; the archive is unreadable without it.
            zos.finish();
        } catch (Exception e) {
            // Wrapping in a RuntimeException lets the failure propagate to build(), which logs it
            // and returns null.
            throw new RuntimeException("打包失败: " + e.getMessage(), e);
        } finally {
            if (zos != null) try { zos.close(); } catch (Exception ignored) {}
        }
    }

    private void collectFiles(File dir, List<File> out) {
        // Recursive walk that adds only files; an unreadable folder returns null from listFiles
        // and is skipped.
        File[] fs = dir.listFiles();
        if (fs == null) return;
        for (File f : fs) {
            if (f.isDirectory()) collectFiles(f, out);
            else out.add(f);
        }
    }

    /** 保留最近 keep 个诊断包，删除更旧的 */
    private void keepRecent(File dir, int keep) {
        try {
            // Only archives produced by buildInternal are considered, so other files in the folder
            // are never deleted.
            File[] files = dir.listFiles(new java.io.FilenameFilter() {
                @Override public boolean accept(File d, String n) {
                    return n.startsWith("晨光导出诊断_") && n.endsWith(".zip");
                }
            });
            // Nothing to prune when the folder is unreadable or holds no more than keep archives.
            if (files == null || files.length <= keep) return;
            Arrays.sort(files, new Comparator<File>() {
                @Override public int compare(File a, File b) {
                    // Newest first by modification time, so indexes 0 to keep-1 are the archives
                    // to keep.
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            // E.g. five archives with keep 3 delete indexes 3 and 4, the two oldest.
            for (int i = keep; i < files.length; i++) {
                //noinspection ResultOfMethodCallIgnored
                files[i].delete();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Children are deleted before their parent because File.delete fails on a non-empty directory;
     * failures are ignored.
     */
    private static void deleteQuietly(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] fs = f.listFiles();
            if (fs != null) for (File c : fs) deleteQuietly(c);
        }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    /**
     * Null-to-placeholder helper used for the zip name and the README device line.
     */
    private static String safe(String s) { return s == null ? "未知" : s; }

    private static String intToIp(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    /**
     * The upper 16 bits hold the major and the lower 16 bits the minor version, e.g. 0x00030002
     * becomes "3.2".
     */
    private static String hexVersion(int v) {
        return ((v >> 16) & 0xffff) + "." + (v & 0xffff);
    }

    /**
     * Finds this process by matching its pid in the running-process list.
     */
    private String currentProcessName() {
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            int pid = android.os.Process.myPid();
            // A null list throws inside the try and ends in the package-name fallback.
            for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                if (p.pid == pid) return p.processName;
            }
        } catch (Exception ignored) {}
        // The package name is returned when no entry matches or the lookup throws.
        return ctx.getPackageName();
    }
}
