/*
 * Keeps the cloud login session in a private SharedPreferences file opened through the application
 * context. saveSession stores the token and username, while the role and unlimited flag have their
 * own setters. Being logged in simply means a non-empty token, and isStaff combines the stored
 * role with the flag.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 「云端登录账号」本地会话存储。
 *
 * 保存 token、用户名、角色与无限制标记。
 */
public final class CloudAccountStore {

    private static final String PREF = "ymdc_cloud_account";
    private static final String K_TOKEN = "token";
    private static final String K_USERNAME = "username";
    private static final String K_ROLE = "role";
    private static final String K_UNLIMITED = "unlimited";

    private final SharedPreferences sp;

    public CloudAccountStore(Context ctx) {
        // Using the application context means the store holds no reference to an Activity.
        this.sp = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public String getToken() { return sp.getString(K_TOKEN, ""); }
    public String getUsername() { return sp.getString(K_USERNAME, ""); }
    /**
     * A null token is saved as "", so logged-in means any non-empty stored token.
     */
    public boolean isLoggedIn() { return !getToken().isEmpty(); }

    /** 登录/注册成功后写入会话。 */
    public void saveSession(String token, String username) {
        // apply writes to disk asynchronously, but later getters see the new values right away.
        sp.edit()
          .putString(K_TOKEN, token == null ? "" : token)
          .putString(K_USERNAME, username == null ? "" : username)
          .apply();
    }

    /**
     * A null role is stored as "user", the same value getRole returns when nothing is stored.
     */
    public void saveRole(String role) { sp.edit().putString(K_ROLE, role == null ? "user" : role).apply(); }
    public String getRole() { return sp.getString(K_ROLE, "user"); }
    public void saveUnlimited(boolean u) { sp.edit().putBoolean(K_UNLIMITED, u).apply(); }
    public boolean isUnlimited() { return sp.getBoolean(K_UNLIMITED, false); }
    /** admin / developer / patron 角色或被标记为无限制 → 享受无限制体验。 */
    public boolean isStaff() {
        String r = getRole();
        // True for the roles admin, developer or patron, or whenever the stored unlimited flag is
        // set, whatever the role.
        return "admin".equals(r) || "developer".equals(r) || "patron".equals(r) || isUnlimited();
    }

    /** 退出登录：清空会话。 */
    public void clear() { sp.edit().remove(K_TOKEN).remove(K_USERNAME).remove(K_ROLE).remove(K_UNLIMITED).apply(); }
}
