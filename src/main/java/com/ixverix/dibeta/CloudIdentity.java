/*
 * Derives an immutable account tier from the locally stored role and login state plus limit
 * lookups in CloudShareApi, then exposes it as a Level, an unlimited flag, tier checks and prompt
 * texts. The only way to build one is of(Context), which tries patron or staff first, then the
 * unlimited flags, then the account upload limit, and otherwise falls back to FREE. Each
 * CloudShareApi lookup sits in its own catch, so a lookup that throws counts as a negative answer
 * rather than aborting the decision.
 */
package com.ixverix.dibeta;

import android.content.Context;

/** 云端账号身份：管理员 / 赞赏会员 / 专属额度账号 / 普通账号，决定额度与权限。 */
public final class CloudIdentity {

    public enum Level { STAFF, PATRON, RELEASED, FREE }

    public final Level level;
    public final String role;
    public final String username;
    public final boolean loggedIn;
    /**
     * Set by of() to true for STAFF, PATRON and RELEASED, and false only for FREE.
     */
    public final boolean unlimited;

    private CloudIdentity(Level level, String username, String role, boolean loggedIn, boolean unlimited) {
        this.level = level;
        // Null becomes empty so hint() can call isEmpty() without a null check.
        this.username = username == null ? "" : username;
        this.role = role == null ? "user" : role;
        this.loggedIn = loggedIn;
        this.unlimited = unlimited;
    }

    public static CloudIdentity of(Context ctx) {
        CloudAccountStore acc = new CloudAccountStore(ctx);
        String role = acc.getRole();
        String username = acc.getUsername();
        boolean loggedIn = acc.isLoggedIn();
        // Either of the two role strings marks the account as admin, independent of the backend
        // flags.
        boolean admin = "admin".equals(role) || "developer".equals(role);
        // 后端限额信息也可判定管理员身份。
        boolean apiStaff = false;
        try { apiStaff = CloudShareApi.limitsSayStaff(ctx); } catch (Throwable ignored) {}
        boolean staff = admin || apiStaff;
        boolean apiUnlimitedFlag = false;
        try { apiUnlimitedFlag = CloudShareApi.limitsSayUnlimited(ctx); } catch (Throwable ignored) {}
        boolean apiPatron = false;
        try { apiPatron = CloudShareApi.limitsSayPatron(ctx); } catch (Throwable ignored) {}
        // Local flag from the account store; it counts the same as the backend unlimited flag
        // below.
        boolean releasedFlag = acc.isUnlimited();
        boolean patron = "patron".equals(role) || apiPatron;

        // 赞赏优先于管理员；赞赏身份的 role 固定记为 patron。
        if (patron || staff) {
            // Example: role "admin" with apiPatron true yields PATRON with role "patron", not
            // STAFF.
            Level lvl = patron ? Level.PATRON : Level.STAFF;
            return new CloudIdentity(lvl, username, patron ? "patron" : role, loggedIn, true);
        }

        if (apiUnlimitedFlag || releasedFlag) {
            return new CloudIdentity(Level.RELEASED, username, role, loggedIn, true);
        }

        // 额外检测：账号上传额度大于 0 → 专属额度账号，不受上传额度限制
        boolean patronByLimit = false;
        try {
            // A limit of 0 or below, or a throw, leaves the account FREE; any positive limit makes
            // it RELEASED.
            long mb = CloudShareApi.accountUploadLimitMB(ctx);
            if (mb > 0) patronByLimit = true;
        } catch (Throwable ignored) {}
        if (patronByLimit) {
            return new CloudIdentity(Level.RELEASED, username, role, loggedIn, true);
        }

        return new CloudIdentity(Level.FREE, username, role, loggedIn, false);
    }

    public boolean isStaff() { return level == Level.STAFF; }
    public boolean isPatron() { return level == Level.PATRON; }
    /** 专属额度账号，不受上传额度限制。 */
    public boolean isReleased() { return level == Level.RELEASED; }
    public boolean isFree() { return level == Level.FREE; }
    /** 管理员 / 赞赏 / 专属额度账号均无上传额度限制。 */
    public boolean bypassQuota() {
        // Same as !isFree(), and matches the unlimited flag for instances built by of().
        return level == Level.STAFF || level == Level.PATRON || level == Level.RELEASED;
    }

    /** 身份描述文字。 */
    public String hint() {
        switch (level) {
            case STAFF:
                // The username is appended in full-width parentheses only when it is non-empty;
                // FREE also tells logged-in from logged-out accounts.
                return "您是管理员" + (username.isEmpty() ? "" : "（" + username + "）")
                        + "，解析与上传不受普通用户额度限制";
            case PATRON:
                return "您已赞赏" + (username.isEmpty() ? "" : "（" + username + "）")
                        + "，正在校验云端账号信息：已开通赞赏角色，文件传输不受次数与体积限制，可使用无限制上传功能";
            case RELEASED:
                return "账号" + (username.isEmpty() ? "" : " " + username + " ")
                        + "已开通专属额度，正在校验，可继续上传";
            case FREE:
            default:
                if (loggedIn) {
                    return "当前为普通账号" + (username.isEmpty() ? "" : " " + username);
                }
                return "当前未登录云端账号";
        }
    }

    /** 验证弹窗标题。 */
    public String verifyTitle() {
        // Unlike hint(), this title ignores username and login state.
        switch (level) {
            case STAFF: return "您是管理员";
            case PATRON: return "您已赞赏，正在校验";
            case RELEASED: return "专属额度账号，正在校验";
            case FREE:
            default: return "普通账号校验完成";
        }
    }
}
