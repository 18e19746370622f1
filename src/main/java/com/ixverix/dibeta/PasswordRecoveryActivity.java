/*
 * Builds a password-recovery screen entirely in code, with a fixed top bar, a status line, two
 * tabs and a scrolling content area that each tab clears and refills. The user tab saves a
 * recovery question and answer with the stored login token, then fetches the question by username
 * and resets the password with the answer. The admin tab posts a reset request for any user using
 * a credential typed on screen. Each network call reports its outcome only through status(), which
 * writes the shared status line.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * 找回密码统一入口。
 *
 * 两类角色，两件事：
 *   1. 用户自助忘记密码：登录后预先设置密保（问题+答案）；
 *      之后忘了密码，取回密保问题、答案正确即可重置。
 *   2. 管理员/开发者给用户找回密码：用管理员凭证，不知道用户当前密码也能重置该指定用户。
 */
public class PasswordRecoveryActivity extends Activity {
    /**
     * ARGB colour constants for the dark theme; all widgets below take their colours from these.
     */
    private static final int BG = 0xFF0E1621, CARD = 0xFF182635, CARD_HI = 0xFF22384C;
    private static final int TEXT = 0xFFEAF1F8, SUB = 0xFFA9BDD0;
    private static final int ACCENT = 0xFF38BDF8, OK = 0xFF34D399, WARN = 0xFFFBBF24;

    private LinearLayout content;
    private TextView tvStatus;
    /**
     * Stays empty when reading the stored token throws; only the save-recovery action checks it.
     */
    private String token = "";

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The token is read once here and never again, so a login made after this screen opens is
        // not seen until the activity is recreated.
        try { token = new CloudAccountStore(this).getToken(); } catch (Throwable ignored) {}
        // buildChrome must run first because it creates content and tvStatus, which showUserPanel
        // writes into.
        buildChrome();
        showUserPanel();
    }

    /**
     * Stacks the top bar, status line, tab row and a ScrollView vertically; the ScrollView takes
     * the remaining height, and both Back and Close simply finish the activity.
     */
    private void buildChrome() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(CARD); top.setPadding(dp(8), dp(8), dp(8), dp(8));
        Button back = new Button(this); back.setText("← 返回"); back.setAllCaps(false); back.setTextSize(15); back.setTextColor(TEXT);
        A11y.back(back); back.setBackground(roundBg(0xFF2A3644, 8)); back.setMinimumHeight(dp(44));
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
        top.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
        TextView title = new TextView(this); title.setText("找回密码"); title.setTextSize(18); title.setTextColor(TEXT);
        title.setGravity(Gravity.CENTER); A11y.name(title, "找回密码");
        top.addView(title, new LinearLayout.LayoutParams(0, dp(44), 1));
        Button close = new Button(this); close.setText("关闭"); close.setAllCaps(false); close.setTextSize(15); close.setTextColor(TEXT);
        A11y.name(close, "关闭"); close.setBackground(roundBg(0xFF2A3644, 8)); close.setMinimumHeight(dp(44));
        close.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
        top.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
        root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Every message, success or failure, is shown in the same WARN colour.
        tvStatus = new TextView(this); tvStatus.setTextSize(13); tvStatus.setTextColor(WARN);
        tvStatus.setPadding(dp(14), dp(8), dp(14), dp(2)); root.addView(tvStatus);

        LinearLayout tabs = new LinearLayout(this); tabs.setOrientation(LinearLayout.HORIZONTAL); tabs.setPadding(dp(12), dp(4), dp(12), dp(4));
        Button tabUser = tabBtn("我是用户 · 自助找回", new Runnable() { @Override public void run() { showUserPanel(); } });
        Button tabAdmin = tabBtn("我是管理员 · 为用户找回", new Runnable() { @Override public void run() { showAdminPanel(); } });
        // One LayoutParams instance serves both tabs; weight 1 with width 0 splits the row evenly.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, dp(46), 1);
        tp.setMargins(dp(3), 0, dp(3), 0); tabs.addView(tabUser, tp); tabs.addView(tabAdmin, tp);
        root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(12), dp(6), dp(12), dp(16));
        ScrollView sv = new ScrollView(this); sv.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        A11y.avoidStatusBar(this, root);
        setContentView(root);
    }

    /**
     * Sets the text, gives it as the accessibility name and announces it; the null guard covers
     * calls made before buildChrome has run.
     */
    private void status(String s) {
        if (tvStatus == null) return; tvStatus.setText(s); A11y.name(tvStatus, s);
        try { tvStatus.announceForAccessibility(s); } catch (Throwable ignored) {}
    }

    // ===================== 用户自助 =====================
    private void showUserPanel() {
        // Rebuilding from scratch discards anything typed in either panel when switching tabs.
        content.removeAllViews();
        content.addView(label("用户自助找回密码", 17, ACCENT, true));
        TextView note = label("先在登录后「设置密保」；以后忘记密码，用「取回密保问题」+ 答案即可重置。" +
                "密保答案服务端加密保存，任何人（包括管理员）都看不到明文。", 13, SUB);
        note.setPadding(0, 0, 0, dp(10)); content.addView(note);

        // 设置密保
        TextView h1 = label("第一步 · 设置密保（已登录时做一次即可）", 15, ACCENT, true);
        h1.setPadding(0, dp(8), 0, dp(4)); content.addView(h1);
        final EditText etQ = edit("密保问题，例如：我最喜欢的店？"); content.addView(etQ, cardLp());
        final EditText etA = edit("密保答案"); content.addView(etA, cardLp());
        Button save = actionBtn("保存密保", OK, new Runnable() { @Override public void run() {
            // Only saving a question needs the login token; the retrieve and reset steps below
            // work without it.
            if (token.isEmpty()) { status("请先在云端账号页登录后再设置密保"); return; }
            String q = etQ.getText().toString().trim(), a = etA.getText().toString().trim();
            // Both fields are trimmed, then the question needs at least 2 characters and the
            // answer at least 1.
            if (q.length() < 2 || a.isEmpty()) { status("请填好密保问题和答案"); return; }
            status("正在保存密保…");
            // The fields are left filled after the call, whether it succeeds or fails.
            CloudAccountApi.setRecovery(token, q, a, new CloudAccountApi.Callback<Boolean>() {
                @Override public void onResult(boolean ok, Boolean d, String err) {
                    status(ok ? "密保已保存，以后可用它找回密码" : "保存失败：" + err);
                }
            });
        }});
        content.addView(save, cardLp());

        // 忘记密码 → 取回 → 重置
        TextView h2 = label("第二步 · 忘记密码时找回", 15, ACCENT, true);
        h2.setPadding(0, dp(14), 0, dp(4)); content.addView(h2);
        final EditText etU = edit("你的用户名"); content.addView(etU, cardLp());
        final TextView tvQ = label("（点下方按钮取回密保问题）", 13, WARN); tvQ.setPadding(0, dp(4), 0, dp(4)); content.addView(tvQ);
        // Created here so the ask handler can see it, but added after the ask button so it appears
        // below the retrieved question.
        final EditText etAns = edit("密保答案"); // 紧跟取回之后填
        Button ask = actionBtn("取回密保问题", 0xFF2E6B52, new Runnable() { @Override public void run() {
            String u = etU.getText().toString().trim();
            if (u.isEmpty()) { status("请先填用户名"); return; }
            status("正在查询…");
            CloudAccountApi.recoveryQuestion(u, new CloudAccountApi.Callback<CloudAccountApi.RecoveryQuestion>() {
                @Override public void onResult(boolean ok, CloudAccountApi.RecoveryQuestion d, String err) {
                    if (!ok) { status("查询失败：" + err); return; }
                    // The returned question and account ID replace the placeholder text; d is read
                    // only when ok is true.
                    tvQ.setText("密保问题：" + d.question + "（账号 ID " + d.uid + "）");
                    A11y.name(tvQ, "密保问题 " + d.question);
                    status("已取回密保问题，请填写答案与新密码");
                }
            });
        }});
        content.addView(ask, cardLp());
        content.addView(etAns, cardLp());
        final EditText etNew = edit("新密码（6-64 位）"); etNew.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        content.addView(etNew, cardLp());
        Button reset = actionBtn("重置密码", ACCENT, new Runnable() { @Override public void run() {
            String u = etU.getText().toString().trim(), a = etAns.getText().toString().trim(), np = etNew.getText().toString();
            // Retrieving the question first is not required; the answer is trimmed but the new
            // password is not, and only its minimum length of 6 is checked here.
            if (u.isEmpty() || a.isEmpty() || np.length() < 6) { status("请填全用户名、答案和新密码"); return; }
            status("正在重置…");
            CloudAccountApi.recoveryReset(u, a, np, new CloudAccountApi.Callback<Boolean>() {
                @Override public void onResult(boolean ok, Boolean d, String err) {
                    status(ok ? "密码已重置，请用新密码登录" : "重置失败：" + err);
                }
            });
        }});
        content.addView(reset, cardLp());
    }

    // ===================== 管理员/开发者 =====================
    private void showAdminPanel() {
        // Replaces the user panel; nothing here reads the login token, as the credential comes
        // from the etKey field.
        content.removeAllViews();
        content.addView(label("管理员 / 开发者 · 为指定用户找回密码", 17, ACCENT, true));
        TextView note = label("输入要找回密码的用户名或账号 ID，以及你的管理员凭证，即可单独为这一个用户重置密码。" +
                "留空新密码时系统会生成临时密码，请转达给用户。", 13, SUB);
        note.setPadding(0, 0, 0, dp(10)); content.addView(note);

        final EditText etIdent = edit("用户名或账号 ID"); content.addView(etIdent, cardLp());
        final EditText etKey = edit("管理员凭证（密钥或管理员登录令牌）");
        etKey.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        content.addView(etKey, cardLp());
        final EditText etNew = edit("新密码（留空则生成临时密码）"); content.addView(etNew, cardLp());
        Button reset = actionBtn("为该用户重置密码", ACCENT, new Runnable() { @Override public void run() {
            String ident = etIdent.getText().toString().trim(), key = etKey.getText().toString().trim();
            // The new password is sent untrimmed and may be empty; the note above tells the admin
            // that an empty value yields a temporary password.
            String np = etNew.getText().toString();
            if (ident.isEmpty() || key.isEmpty()) { status("请填全用户标识和管理员凭证"); return; }
            status("正在重置…");
            try {
                JSONObject body = new JSONObject();
                body.put("ident", ident); body.put("action", "resetpwd"); body.put("newPassword", np);
                // The callback's int parameter is named status, but Java resolves method calls
                // separately from variables, so status("…") inside still calls the activity's
                // method.
                CloudAdminApi.post("/api/admin/account/set", key, body, new CloudAdminApi.Callback() {
                    @Override public void onResult(boolean ok, JSONObject data, String err, int status) {
                        if (!ok) { status("重置失败：" + err); return; }
                        // A null body or a missing tempPassword key gives the plain success
                        // message instead of showing a temporary password.
                        String temp = data == null ? "" : data.optString("tempPassword", "");
                        status("重置成功" + (temp.isEmpty() ? "，用户可用新密码登录" : "，临时密码：" + temp + "（请转达）"));
                    }
                });
            } catch (Throwable t) { status("参数错误"); }
        }});
        content.addView(reset, cardLp());
    }

    // ===================== 帮助 =====================
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    private GradientDrawable roundBg(int color, int radiusDp) { GradientDrawable gd = new GradientDrawable(); gd.setColor(color); gd.setCornerRadius(dp(radiusDp)); return gd; }

    private TextView label(String text, float sp, int color) { return label(text, sp, color, false); }
    /**
     * Bold is faked with a paint flag instead of a typeface; the text doubles as the accessibility
     * name.
     */
    private TextView label(String text, float sp, int color, boolean bold) {
        TextView tv = new TextView(this); tv.setText(text); tv.setTextSize(sp); tv.setTextColor(color);
        if (bold) tv.setPaintFlags(tv.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        A11y.name(tv, text); return tv;
    }

    /**
     * Single-line input whose hint is also its accessibility name.
     */
    private EditText edit(String hint) {
        EditText et = new EditText(this); et.setHint(hint); et.setTextColor(TEXT); et.setHintTextColor(SUB);
        et.setBackgroundColor(CARD_HI); et.setPadding(dp(12), dp(10), dp(12), dp(10));
        et.setSingleLine(true); A11y.name(et, hint);
        return et;
    }

    private Button tabBtn(String text, final Runnable r) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(TEXT);
        b.setBackground(roundBg(CARD_HI, 8)); A11y.name(b, text);
        b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { r.run(); } });
        return b;
    }

    /**
     * Any exception thrown by onTap is swallowed, so a failing handler leaves the status line
     * unchanged and the screen stays open.
     */
    private Button actionBtn(String text, int bgColor, final Runnable onTap) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(15); b.setTextColor(TEXT);
        b.setBackground(roundBg(bgColor, 10)); b.setMinHeight(dp(48));
        A11y.name(b, text);
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { try { onTap.run(); } catch (Throwable ignored) {} }
        });
        return b;
    }

    /**
     * Returns a new instance on each call, giving full width and an 8 dp top margin.
     */
    private LinearLayout.LayoutParams cardLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8); return lp;
    }
}
