/*
 * Maps an account role string and an unlocked flag to an int bitmask of feature permissions, and
 * tests or renders such masks. maskOfUnlocked picks the mask, can applies it to an AccessGate, has
 * tests bits, and describe turns a mask into a space-separated label string. The masks nest: the
 * user mask is inside the admin mask, which is inside the developer mask, so a higher role never
 * loses a bit. All values are compile-time constants, and no state changes at runtime.
 */
package com.ixverix.dibeta;

/**
 * 功能权限：把"账号角色"映射为"可用功能权限位"（int 位掩码）。
 *
 * 角色（见 AccessGate.role()）：
 *   user      普通用户 —— 仅基础权限位
 *   admin     管理员   —— 在基础权限上多出消息、直链、账号、访问地址、对讲接收
 *   developer 开发者   —— 全部功能
 *
 * 未解锁（AccessGate.isUnlocked()==false）时，不论角色一律只给普通用户的权限位。
 *
 * 用法：
 *   权限位集合 int m = RolePerms.maskOfUnlocked(gate.isUnlocked(), gate.role());
 *   boolean ok = RolePerms.has(m, RolePerms.P_APPOINT);     // 任免管理员
 *
 * 仅工具类，不发起任何网络调用。
 */
public final class RolePerms {
    private RolePerms() {}

    // ── 权限位（各功能独立；分配给角色的映射见下方权限掩码）──
    public static final int P_MESSAGE    = 1;   // 消息 / 会话 / 板块管理
    /**
     * Each constant is a distinct power of two, from 1<<0 through 1<<13, so permissions combine
     * with | and are tested with &; the next free bit would be 16384.
     */
    public static final int P_SHARE      = 2;   // 直链审核、文件快传
    public static final int P_ACCOUNT    = 4;   // 查看账号 / 额度
    public static final int P_APPOINT    = 8;   // 任免管理员（仅开发者）
    public static final int P_SYSTEM     = 16;  // 系统设置 / 密钥 / 公告
    public static final int P_PLAYER     = 32;  // 本地音乐播放器
    public static final int P_VIDEO      = 64;  // 本地视频播放器
    public static final int P_STORAGE    = 128; // 存储管理
    public static final int P_GUIDE      = 256; // 功能说明教程
    public static final int P_ENDPOINT   = 512; // 访问地址（查看 / 切换 / 自定义）
    public static final int P_BACKEND    = 1024; // 后台绑定（能力接入统一后台）
    public static final int P_INTERCOM   = 2048; // 远程对讲接收范围管理
    public static final int P_FINDPWD    = 4096; // 找回密码（自助 + 为指定用户找回）
    public static final int P_ROOM       = 8192; // 对讲个人频道 / 管理员放行

    // 各权限位中文名（与 1<<n 位序一一对应），供「权限管理」UI 逐项勾选与展示。
    public static final String[] MODULE_NAMES = {
            "\u6d88\u606f / \u4f1a\u8bdd / \u677f\u5757\u7ba1\u7406",        // P_MESSAGE
            "\u76f4\u94fe\u5ba1\u6838 / \u6587\u4ef6\u5feb\u4f20",            // P_SHARE
            "\u8d26\u53f7\u67e5\u770b / \u989d\u5ea6",                // P_ACCOUNT
            "\u4efb\u514d\u7ba1\u7406\u5458 / \u5f00\u53d1\u8005",            // P_APPOINT
            "\u7cfb\u7edf\u8bbe\u7f6e / \u5bc6\u94a5 / \u516c\u544a",         // P_SYSTEM
            "\u672c\u5730\u97f3\u4e50\u64ad\u653e\u5668",                // P_PLAYER
            "\u672c\u5730\u89c6\u9891\u64ad\u653e\u5668 / \u7f16\u8f91",          // P_VIDEO
            "\u5b58\u50a8\u4e0e\u7f13\u5b58\u7ba1\u7406 / \u6e05\u6570\u636e",        // P_STORAGE
            "\u529f\u80fd\u8bf4\u660e\u4e0e\u4f7f\u7528\u6559\u7a0b",            // P_GUIDE
            "\u540e\u53f0\u8bbf\u95ee\u5730\u5740\uff08\u67e5\u770b / \u5207\u6362 / \u81ea\u5b9a\u4e49\uff09", // P_ENDPOINT
            "\u540e\u53f0\u7ed1\u5b9a\uff08\u80fd\u529b\u63a5\u5165\u7edf\u4e00\u540e\u53f0\uff09",     // P_BACKEND
            "\u8fdc\u7a0b\u5bf9\u8bb2\u63a5\u6536\u8303\u56f4\u7ba1\u7406", // P_INTERCOM
            "\u627e\u56de\u5bc6\u7801\uff08\u81ea\u52a9 + \u4e3a\u6307\u5b9a\u7528\u6237\u627e\u56de\uff09", // P_FINDPWD
            "\u5bf9\u8bb2\u4e2a\u4eba\u9891\u9053 / \u7ba1\u7406\u5458\u653e\u884c",        // P_ROOM
    };
    // 与 MODULE_NAMES 下标一一对应的权限位（1<<0 .. 1<<13）。
    public static final int[] MODULE_PERMS = {P_MESSAGE, P_SHARE, P_ACCOUNT, P_APPOINT, P_SYSTEM, P_PLAYER, P_VIDEO, P_STORAGE, P_GUIDE, P_ENDPOINT, P_BACKEND, P_INTERCOM, P_FINDPWD, P_ROOM};

    // ── 权限掩码 ──
    // 基础权限（本地播放器 / 本地视频 / 存储管理 / 功能教程 / 找回密码 / 对讲频道）—— 普通用户、管理员、开发者都有。
    private static final int BASE_MASK =
            P_PLAYER | P_VIDEO | P_STORAGE | P_GUIDE | P_FINDPWD | P_ROOM;
    // 管理员：基础权限 + 消息、直链、账号、访问地址、对讲接收（不含任免、系统设置、后台绑定）。
    private static final int ADMIN_MASK = BASE_MASK | P_MESSAGE | P_SHARE | P_ACCOUNT | P_ENDPOINT | P_INTERCOM;
    /**
     * Worked values: BASE_MASK is 32+64+128+256+4096+8192 = 12768, ADMIN_MASK adds 1+2+4+512+2048
     * for 15335, and DEV_MASK adds 8+16+1024 for 16383, which sets all 14 defined bits.
     */
    private static final int DEV_MASK   = ADMIN_MASK | P_APPOINT | P_SYSTEM | P_BACKEND;          // 全部权限
    /**
     * This is the fallback for null gates, locked gates and unrecognised roles; it equals
     * BASE_MASK, so those cases get exactly the base bits.
     */
    private static final int USER_MASK  = BASE_MASK;

    /** 角色 role（user/admin/developer）→ 其功能权限掩码。 */
    public static int maskOf(String role) {
        // Matching is exact and case-sensitive, and equals is called on the literal, so a null
        // role matches nothing; "Developer", "" and null all fall through to USER_MASK.
        if ("developer".equals(role)) return DEV_MASK;
        if ("admin".equals(role))     return ADMIN_MASK;
        return USER_MASK;   // 默认（普通用户）
    }

    /**
     * 按「是否已解锁」决定实际生效的权限掩码：
     *   已解锁 → 按身份给 USER/ADMIN/DEV 权限；
     *   未解锁 → 一律只给基础权限（无任免、无查看账号）。
     */
    public static int maskOfUnlocked(boolean unlocked, String role) {
        // When locked, role is not consulted at all, so a developer role still yields 12768.
        return unlocked ? maskOf(role) : USER_MASK;
    }

    /**
     * 判断 gate 对应的账号是否拥有某功能权限位。
     *   gate=null → 仅基础权限；
     *   已解锁    → 按 gate.role() 给用户/管理员/开发者权限；
     *   未解锁    → 仅基础权限。
     */
    public static boolean can(AccessGate gate, int perm) {
        // A null gate is handled like a locked one: can(null, P_APPOINT) is false because 12768 &
        // 8 is 0.
        if (gate == null) return has(USER_MASK, perm);
        return has(maskOfUnlocked(gate.isUnlocked(), gate.role()), perm);
    }

    /** 把权限位集合展示为中文摘要。 */
    public static String describe(int perms) {
        // Labels are appended in fixed bit order from P_MESSAGE up to P_ROOM, each followed by a
        // space that the final trim removes. Bits outside the 14 defined ones are ignored, and a
        // mask of 0 gives an empty string.
        StringBuilder sb = new StringBuilder();
        if (has(perms, P_MESSAGE))    sb.append("\u6d88\u606f ");
        if (has(perms, P_SHARE))      sb.append("\u76f4\u94fe ");
        if (has(perms, P_ACCOUNT))    sb.append("\u8d26\u53f7 ");
        if (has(perms, P_APPOINT))    sb.append("\u4efb\u514d ");
        if (has(perms, P_SYSTEM))     sb.append("\u7cfb\u7edf\u8bbe\u7f6e ");
        if (has(perms, P_PLAYER))     sb.append("\u672c\u5730\u64ad\u653e\u5668 ");
        if (has(perms, P_VIDEO))      sb.append("\u672c\u5730\u89c6\u9891 ");
        if (has(perms, P_STORAGE))    sb.append("\u5b58\u50a8\u7ba1\u7406 ");
        if (has(perms, P_GUIDE))      sb.append("\u529f\u80fd\u6559\u7a0b ");
        if (has(perms, P_ENDPOINT))   sb.append("\u8bbf\u95ee\u5730\u5740 ");
        if (has(perms, P_BACKEND))    sb.append("\u540e\u53f0\u7ed1\u5b9a ");
        if (has(perms, P_INTERCOM))   sb.append("\u5bf9\u8bb2\u63a5\u6536 ");
        if (has(perms, P_FINDPWD))    sb.append("\u627e\u56de\u5bc6\u7801 ");
        if (has(perms, P_ROOM))       sb.append("\u5bf9\u8bb2\u9891\u9053 ");
        return sb.toString().trim();
    }

    /**
     * Returns true if any bit of perm is set in mask, so a combined value such as P_SHARE |
     * P_SYSTEM asks "either", not "both", and perm 0 is always false. Example: has(15335,
     * P_SYSTEM) computes 15335 & 16 = 0, so admins get false for system settings.
     */
    public static boolean has(int mask, int perm) {
        return (mask & perm) != 0;
    }
}
