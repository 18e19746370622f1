/*
 * Resolves the full address of each entry in a fixed list of backend pages, files and endpoints,
 * according to a mode stored in the app's shared preferences. currentSet and setSet read and write
 * that mode, and customBase and setCustomBase read and write the custom root. full combines the
 * current mode, the root and an entry's path, and openable and line build on it. Every preference
 * access goes through the application context and swallows any failure, falling back to online
 * mode or an empty root.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.content.SharedPreferences;

public final class BackendUrls {

    private static final String PREF = "moonlight_prefs";
    /**
     * 后台切换模式：
     *   0 = 线上（默认）
     *   1 = 本地清单
     *   2 = 自定义（按用户填写的服务器地址）
     * 其余值一律按线上处理。
     */
    private static final String KEY_SET = "backend_url_set";
    /**
     * These are the stored mode values; reads and writes in this class turn any other integer into
     * SET_ONLINE.
     */
    public static final int SET_LOCAL = 1, SET_ONLINE = 0, SET_CUSTOM = 2;

    /** 公网服务地址。 */
    public static final String ONLINE_BASE = "https://backend.example";

    /**
     * 自定义服务器地址键（仅 SET_CUSTOM 档用）：填写远端服务器根地址，
     * 其余路径均沿此根自动拼接。
     */
    private static final String KEY_CUSTOM = "backend_url_custom";

    /** 分享码：作为 sharecode 参数拼到各页地址后。 */
    public static final String SHARE_CODE = "YOUR_SHARE_CODE";

    /**
     * One immutable list entry: full reads its path and name, and line also reads desc.
     */
    public static final class Addr {
        /** 清单项名称。 */
        public final String name;
        /** 路径（仅路径；完整地址按后台开关由 full() 取用）。 */
        public final String path;
        /** 一句话功能介绍（清单/复制内容里展示）。 */
        public final String desc;
        /** 是否为需认证的管理端页面；false=公开页。 */
        public final boolean gated;

        Addr(String name, String path, String desc, boolean gated) {
            this.name = name; this.path = path; this.desc = desc; this.gated = gated;
        }
    }

    /** 完整统一清单。 */
    public static final Addr[] ALL = new Addr[] {
        new Addr("官网首页", "/",
            "软件介绍、最新版下载、更新日志、联系方式", false),
        new Addr("唯一认证网页", "/gate.html",
            "按账号认证，一次认证处处解锁", false),
        new Addr("统一后台（网页版）", "/console",
            "消息 / 会话 / 板块 / 账号 / 密钥 / 公告总后台", true),
        new Addr("消息中心管理端", "/admin.html",
            "留言 / 会话 / 板块的网页管理端", true),
        new Addr("直链审核后台", "/share-admin.html",
            "直链打回审核、禁用、删除、配额管理", true),
        new Addr("我的账号（网页版）", "/my.html",
            "账号信息、云备份恢复、额度", false),
        new Addr("文件中转（直链）", "/share.html",
            "上传文件、生成 3/7/30 天直链", false),
        new Addr("消息中心（网页版）", "/messages.html",
            "公开留言板与广场", false),
        new Addr("门禁状态接口", "/api/gate/status",
            "按账号查询认证态（接口，非页面）", true),
        new Addr("赞赏名单后台", "/sponsor-admin",
            "编辑赞赏/致谢名单，保存后 App 进入赞赏页实时同步（用管理员/开发者密钥登录）", false),
        new Addr("网址收藏后台", "/bookmark-admin",
            "添加常用站点到官方推荐，保存后 App 进入网址收藏页实时同步（用管理员/开发者密钥登录）", false),
        new Addr("最新版安装包", "/ixverix-latest.apk",
            "始终指向最新签名 APK", false),
        new Addr("上一版 20261128 固定包", "/ixverix-20261128-player-video.apk",
            "播放器延伸与本地视频播放器版", false),
        new Addr("本版 20261129 固定包", "/ixverix-20261129-storage-guide.apk",
            "缓存管理与全功能教程版", false),
    };

    private BackendUrls() { }

    /** 当前模式。非法值或异常时按默认（线上）。 */
    public static int currentSet(Context ctx) {
        // A missing key gives SET_ONLINE, and so does a stored 5 or -1. Any exception, such as one
        // from a null context, also ends in SET_ONLINE.
        try {
            SharedPreferences sp = ctx.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE);
            int s = sp.getInt(KEY_SET, SET_ONLINE);
            if (!(s == SET_LOCAL || s == SET_CUSTOM)) s = SET_ONLINE;
            return s;
        } catch (Throwable ignored) { return SET_ONLINE; }
    }
    public static void setSet(Context ctx, int set) {
        try {
            // This normalises the same way as currentSet, so a request for 7 stores 0.
            ctx.getApplicationContext()
               .getSharedPreferences(PREF, Context.MODE_PRIVATE)
               .edit().putInt(KEY_SET, (set == SET_LOCAL || set == SET_CUSTOM) ? set : SET_ONLINE).apply();
        } catch (Throwable ignored) { }
    }

    /** 取已保存的自定义服务器根地址（去末尾斜杠；未设置为""）。 */
    public static String customBase(Context ctx) {
        try {
            String v = ctx.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString(KEY_CUSTOM, "");
            // A null or blank value becomes empty. Trimming happens before trailing slashes are
            // stripped, so "host/ " ends up as "host".
            if (v == null) v = ""; v = v.trim();
            while (v.endsWith("/")) v = v.substring(0, v.length() - 1);
            return v;
        } catch (Throwable ignored) { return ""; }
    }
    /** 保存自定义服务器根地址（去尾斜杠/空白，落盘）。 */
    public static void setCustomBase(Context ctx, String base) {
        try {
            // The root is normalised on write too, and a null argument stores an empty root, which
            // openable treats as unset.
            String v = base == null ? "" : base.trim();
            while (v.endsWith("/")) v = v.substring(0, v.length() - 1);
            ctx.getApplicationContext()
               .getSharedPreferences(PREF, Context.MODE_PRIVATE)
               .edit().putString(KEY_CUSTOM, v).apply();
        } catch (Throwable ignored) { }
    }

    /** 当前后台名称（用于界面状态提示）。 */
    public static String setName(Context ctx) {
        // The name follows currentSet, so an invalid stored mode shows as online.
        int s = currentSet(ctx);
        if (s == SET_LOCAL) return "本地清单";
        if (s == SET_CUSTOM) return "自定义服务器";
        return "线上";
    }

    /**
     * 取某清单项的完整地址。
     * 后台为「线上」或「自定义」时补齐根地址并追加 sharecode 参数；为「本地」时仅返回路径与名称。
     */
    public static String full(Context ctx, Addr a) {
        String path = a.path;
        // 已带 ? 时用 & 接，否则用 ?
        String qSep = path.indexOf('?') >= 0 ? "&" : "?";
        int s = currentSet(ctx);
        // In local mode the result is not a URL but the bare path plus a note carrying the entry
        // name.
        if (s == SET_LOCAL) return path + "（本地清单 · " + a.name + "）";
        String base = ONLINE_BASE;
        if (s == SET_CUSTOM) {
            String c = customBase(ctx);
            // An empty custom root keeps the online base, so custom mode without a root still
            // yields an online address.
            if (!c.isEmpty()) base = c;
        }
        // 自定义档留空 base 时显式回退线上
        if (base == null || base.isEmpty()) base = ONLINE_BASE;
        // For example, online mode and path "/gate.html" give ONLINE_BASE +
        // "/gate.html?sharecode=" + SHARE_CODE. A path already containing "?" would get
        // "&sharecode=" instead.
        return base + path + qSep + "sharecode=" + SHARE_CODE;
    }

    /** 当前是否可拼出可打开的地址（自定义档未设根地址时为 false）。 */
    public static boolean openable(Context ctx) {
        int s = currentSet(ctx);
        // Only custom mode with an empty root reports false. full still returns an online-based
        // address in that case, so this is the only way to tell the two apart.
        if (s != SET_CUSTOM) return true;
        return !customBase(ctx).isEmpty();
    }

    /** 单项展示：名称 + 描述 + 完整地址（用于对话框清单）。 */
    public static String line(Context ctx, Addr a) {
        // The result is two lines: a bullet, the name, a full-width colon and the description,
        // then a newline and four spaces before the address from full.
        return "· " + a.name + "：" + a.desc + "\n    " + full(ctx, a);
    }
}
