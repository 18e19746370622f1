/*
 * Builds the admin console screen entirely in code and feeds every section from backend calls that
 * run only when a button is tapped. render() asks the access gate whether to show a locked card or
 * the full page, and it runs again whenever the gate reports a change. Each pane made by addPane
 * owns a tagged list container: a loader empties it with resetList, posts to a path with the
 * shared credential, and fills it with setList on success. Actions go through actSimple, which
 * reruns the pane's loader after a success. announce() writes all status text to the one
 * statusText view.
 */
package com.ixverix.dibeta;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 后台管理（本地版）。各分区数据只在点「加载 / 刷新」或操作成功后拉取，不自动刷新。
 * 凭证默认用云端账号令牌，也可改用填入的开发者密钥。
 */
public class CloudAdminActivity extends BaseActivity implements AccessGate.GateAware {

    /**
     * Supplies the stored account token that seeds credential in onCreate, that loadIdentity uses
     * to look up the signed-in account, and that useTokenCred switches back to.
     */
    private CloudAccountStore store;
    /**
     * Each pane is the card returned by addPane, not its list, and loaders find the list inside it
     * through TAG_LIST. These fields stay null until buildPage runs, and listOf then returns null,
     * so resetList and setList do nothing for a pane that was never built.
     */
    private LinearLayout paneOverview, paneMsg, paneShare, paneDl, paneAcc, paneSet, paneSite, paneFiles;
    private LinearLayout paneSocial, paneMedia;
    private TextView statusText;
    private TextView tvIdentity;
    private EditText etCred, etAccSearch;
    /**
     * Sent with every admin request and built into the export and download URLs, so whatever it
     * holds at tap time is what the server checks. An empty value makes needCred stop an action
     * before any request is made.
     */
    private String credential = "";      // 实际使用的凭证（云端账号令牌 或 开发者密钥）
    private String credLabel = "云端账号令牌";
    /**
     * Only the loadIdentity callback sets this, so it stays "user" until that call succeeds. The
     * developer-only role rows in the account list read it while the list is being built, so they
     * show up only on a list loaded after the identity arrived.
     */
    private String myRole = "user";
    private String myUid = "";

    /**
     * The list container inside each pane carries this tag, and listOf finds it by a tag search
     * over the pane card. No other view in a pane may carry the same tag, or a search could return
     * that view instead.
     */
    private static final String TAG_LIST = "cloud_admin_pane_list";
    /** Said by the spring-zone toggle and status buttons before the system settings are loaded. */
    private static final String SPRING_UNKNOWN = "新春喜庆专区状态尚未读取，请先点「加载 / 刷新系统设置」";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // store has to exist before credential is read from it, and credential has to be set
        // before render() builds the buttons whose click handlers read it.
        super.onCreate(savedInstanceState);
        // 安装全局崩溃兜底，失败不影响本页。
        try { CrashHandler.getInstance(this).install(); } catch (Throwable ignored) {}
        store = new CloudAccountStore(this);
        setActionBarTitle("后台管理（本地版）");
        credential = store.getToken();
        // 启动权限网关，决定本页显示完整后台还是锁定提示。
        try { AccessGate.get().start(getApplicationContext()); } catch (Throwable ignored) {}
        render();
    }

    /** 依权限网关结果渲染:放行则显示完整后台,否则显示锁定提示。 */
    private void render() {
        // Either branch begins with prepareRoot, which clears the whole scroll container. Any pane
        // data loaded before a re-render is therefore lost, and the user has to load it again.
        if (!AccessGate.get().isUnlocked()) {
            buildLockedPage();
        } else {
            buildPage();
            // Runs after buildPage because its callback writes into tvIdentity, which buildPage
            // creates.
            loadIdentity();
        }
    }

    /**
     * The gate calls this when its state changes. It rebuilds the page, so a user who unlocks
     * through the auth page gets the full console without restarting the activity.
     */
    @Override public void onGateChanged() { render(); }

    /** 锁定占位:该账号未放行,显示锁定提示而非完整后台。 */
    private void buildLockedPage() {
        // prepareRoot creates a fresh statusText, so the locked card also has a status line that
        // announce() can write to.
        LinearLayout root = prepareRoot();
        if (statusText != null) {
            statusText.setText("管理功能仅对已放行的账号开放；也可以点下方「验证身份」进认证网页。");
            statusText.setContentDescription(statusText.getText());
        }
        LinearLayout perm = card();
        perm.addView(label("管理功能", varAccentColor(), 16, true));
        perm.addView(body("这里是管理功能，普通用户用不到。您是普通用户，正常使用软件就好；需要管理协助，可联系开发者。"));
        perm.addView(smallButton("验证身份", 0xFF16A34A, v -> AccessGate.get().openAuth(this)), topMargin(dp(8)));
        root.addView(perm);
    }

    /** 取得滚动区域的主容器并清空，供页面构建 / 锁定占位复用。 */
    private LinearLayout prepareRoot() {
        // Clears every view and replaces statusText with a new TextView. Later announce() calls
        // write to the new view, and the old one is dropped along with the previous page.
        LinearLayout content = getContentContainer();
        content.removeAllViews();
        content.setPadding(dp(14), dp(12), dp(14), dp(24));
        statusText = new TextView(this);
        statusText.setText("准备就绪。所有数据需手动点「加载 / 刷新」，本页不会自动刷新。");
        statusText.setTextSize(13);
        statusText.setTextColor(textSecColor());
        statusText.setFocusable(true);
        statusText.setPadding(dp(4), dp(2), dp(4), dp(10));
        statusText.setContentDescription("操作状态：" + statusText.getText());
        content.addView(statusText);
        return content;
    }

    private void buildPage() {
        // The identity card id is made first but attached to content only after the permission and
        // capability cards, so on screen it comes third, below both of them.
        LinearLayout content = prepareRoot();

        // ---- 身份与凭证（带开发者密钥输入） ----
        LinearLayout id = card();
        id.addView(label("身份与凭证", varAccentColor(), 16, true));
        tvIdentity = body("正在读取身份…");
        id.addView(tvIdentity);
        id.addView(body("这里集中处理消息、文件、账号等管理事项。用不了时，请先验证身份。"));
        // 按模块列出当前身份的管理权限（只反映结果，不授权）。
        LinearLayout perm = card();
        perm.addView(label("我的管理权限（按模块分开）", varAccentColor(), 16, true));
        // The mask comes from the gate's unlock state and role. Each module is then tested against
        // it, reading MODULE_PERMS and MODULE_NAMES at the same index, so the two arrays are
        // walked in step.
        int uMask = RolePerms.maskOfUnlocked(AccessGate.get().isUnlocked(), AccessGate.get().role());
        StringBuilder psb = new StringBuilder();
        psb.append("当前身份：").append(AccessGate.get().isUnlocked() ? AccessGate.get().role() : "普通用户").append("。可用模块：");
        for (int i = 0; i < RolePerms.MODULE_PERMS.length; i++) {
            boolean ok = RolePerms.has(uMask, RolePerms.MODULE_PERMS[i]);
            psb.append("\n").append(ok ? "✓ " : "— ").append(RolePerms.MODULE_NAMES[i]).append(ok ? "（可用）" : "（无权）");
        }
        TextView ptv = body(psb.toString());
        ptv.setContentDescription(psb.toString());
        perm.addView(ptv, topMargin(dp(6)));
        content.addView(perm, topMargin(dp(12)));

        // ---- 已绑定 / 可绑定后台的能力清单 ----
        LinearLayout bindCard = card();
        bindCard.addView(label("已绑定 / 可绑定后台的能力", varAccentColor(), 16, true));
        bindCard.addView(body("软件里越来越多能力可以接进后台看、管。这张清单把已绑定的分区、"
                + "双网页版归属、以及本机当前状态集中列出来，后续各种版本共用这份登记。"));
        StringBuilder bsb = new StringBuilder();
        for (BackendBinding.Cap cap : BackendBinding.all(this)) {
            // Capabilities flagged gated are left out of the text while the gate is locked. The
            // same rule is used for the gated addresses further down.
            if (cap.gated && !AccessGate.get().isUnlocked()) continue; // 管理员专属能力不对未放行账号展示
            bsb.append(BackendBinding.line(cap)).append("\n");
        }
        TextView btv = body(bsb.toString());
        btv.setContentDescription("已绑定后台能力清单：" + bsb.toString());
        bindCard.addView(btv, topMargin(dp(6)));
        content.addView(bindCard, topMargin(dp(12)));

        // 开发者密钥（手动输入，仅作替代凭证。不填则自动用云端账号令牌）
        etCred = input("验证用的密钥（可选）", "一般留空即可", true); // true = 密码样式
        // etCred is only read when "改用填入的密钥" is tapped. Typing a key does not change credential
        // until that button is pressed.
        id.addView(etCred, topMargin(dp(8)));
        LinearLayout credRow = row();
        credRow.addView(smallButton("改用填入的密钥", 0xFF6B7280, v -> useTypedCred()), weightLp());
        credRow.addView(smallButton("恢复用账号令牌", 0xFF1A6FD4, v -> useTokenCred()), weightLp());
        id.addView(credRow, topMargin(dp(8)));
        content.addView(id);

        // 分区标题
        content.addView(sectionTitle("后台分区（点各分区的「加载 / 刷新」才更新，无自动刷新）"), topMargin(dp(14)));

        // ---- ① 总览统计 ----
        paneOverview = addPane(content, "① 总览统计",
                "一次拉取留言、直链、账号、下载次数、管理员、安装包等汇总数据。",
                "加载 / 刷新总览", v -> loadOverview());

        // ---- ② 消息中心管理 ----
        paneMsg = addPane(content, "② 消息中心管理",
                "查看全部留言与评论（含已隐藏），可隐藏 / 恢复、彻底删除、以开发者身份回复、发布官方消息。",
                "加载 / 刷新留言", v -> loadMessages());
        // Extra buttons are appended to the pane card after its list container, so they always
        // appear below the loaded list rather than above it.
        addExtraButtons(paneMsg,
                new Btn("发布官方消息", 0xFF0284C7, v -> promptOfficial()),
                new Btn("以开发者回复某条", 0xFF0F766E, v -> promptDevReply()));
        // 完整导出留言备份（JSON 文件）
        addExtraButtons(paneMsg, new Btn("导出完整备份", 0xFF6B7280, v -> {
            // Builds the export URL with the credential as a URL-encoded query value. Because the
            // path already contains '?', openWeb joins its own sharecode parameter with '&'.
            if (needCred()) return;
            openWeb("/api/export?key=" + URLEncoder.encode(credential));
            announce("已在新窗口导出完整留言备份（JSON 文件）");
        }), new Btn("加载 / 刷新附件与板块", 0xFF7C3AED, v -> loadSocial()));

        // ---- ③ 直链审核 ----
        paneShare = addPane(content, "③ 直链审核",
                "查看全部上传文件，可打回 / 恢复 / 删除并填写原因（用户会看到），也可禁用或解禁上传者。",
                "加载 / 刷新文件", v -> loadShares());
        addExtraButtons(paneShare,
                new Btn("按上传者 ID 禁用", 0xFFB45309, v -> promptBan(true)),
                new Btn("按上传者 ID 解禁", 0xFF6B7280, v -> promptBan(false)));

        // ---- ④ 下载次数明细 ----
        paneDl = addPane(content, "④ 下载次数明细",
                "按上传者汇总文件数、被下载次数、占用空间与最近上传时间（数据来自总览）。",
                "加载 / 刷新下载统计", v -> loadOverview());

        // ---- ⑤ 云端账号与权限 ----
        paneAcc = addPane(content, "⑤ 云端账号与权限",
                "查看全部注册账号，按用户名 / 账号 ID / 备注搜索；可调整解析次数、上传大小、账号状态与备注。",
                "加载 / 刷新账号", v -> loadAccounts());
        // Added to the card after the list container, so the search box sits below the account
        // list. loadAccounts reads and trims it on every load.
        etAccSearch = input("搜索账号", "输入用户名 / 账号 ID / 备注关键字，留空显示全部", false);
        paneAcc.addView(etAccSearch, topMargin(dp(8)));
        addExtraButtons(paneAcc, new Btn("按关键字搜索", 0xFF1A6FD4, v -> loadAccounts()));

        // ---- ⑥ 系统设置（含账号发放配额设置）----
        paneSet = addPane(content, "⑥ 系统设置",
                "修改单文件上传上限、直链总配额、普通用户单文件上限与每日上传次数、新账号默认解析次数、新春专区开关；改完立即生效。账号页可为赞助用户单独放行无限 / 增加上限。",
                "加载 / 刷新系统设置", v -> loadSettings());
        // Each setting button passes its own key and allowed range to promptSetting. For example,
        // "改单文件上传上限(MB)" accepts only 1 to 2048, and promptNumber rejects anything outside that
        // range before a request is sent.
        addExtraButtons(paneSet,
                new Btn("改单文件上传上限(MB)", 0xFF0284C7, v -> promptSetting("maxShareFileMB", "单文件上传上限（MB）", 1, 2048)),
                new Btn("改总配额(MB)", 0xFF0F766E, v -> promptSetting("maxShareTotalMB", "直链总配额（MB）", 64, 16384)),
                new Btn("改新账号默认次数", 0xFFB45309, v -> promptSetting("defaultDailyLimit", "新账号默认每日解析次数", 0, 100000)),
                // 普通用户直链额度单独设置，不影响特权角色配额；赞助/放行用户在账号页单独设定。
                new Btn("改普通用户单文件上限(MB)", 0xFF7C3AED, v -> promptSetting("freeUserShareMB", "普通用户单文件上限（MB）", 1, 16384)),
                new Btn("改普通用户每日上传次数", 0xFF0D9488, v -> promptSetting("freeUserDailyUploads", "普通用户每日上传次数", 0, 100000)),
                new Btn("开启/关闭新春专区", 0xFFDB2777, v -> toggleSpring()),
                new Btn("查看新春专区当前状态", 0xFF6B7280, v -> announce(!springKnown ? SPRING_UNKNOWN :
                "新春喜庆专区当前" + (curSpring ? "已开启：客户端抽屉可见入口" : "已关闭：客户端抽屉隐藏入口"))),
                new Btn("立即重启服务器", 0xFFDC2626, v -> promptRestartServer()));

        // ---- ⑦ 官网与安装包 ----
        paneSite = addPane(content, "⑦ 官网与安装包",
                "当前服务端已放置的安装包（数据来自总览）。",
                "加载 / 刷新安装包", v -> loadOverview());

        // ---- ⑨ 服务端文件入口（指令与安装包下载）----
        // 列出服务端可下载文件，在软件内直接查看 / 下载。
        paneFiles = addPane(content, "⑨ 指令与安装包下载（仅管理员/开发者）",
                "列出服务端根目录所有可下载文件：官网安装包、服务端指令/模块 JS、后台网页、数据配置与脚本；点选即下载查看。需要本页顶部的管理员令牌或开发者密钥。",
                "加载 / 刷新文件清单", v -> loadFiles());

        // ---- ⑧ 会话附件与社交板块 ----
        // 附件（会话内的图片/文件）与发言（社交论坛 + 问题反馈）。
        paneSocial = addPane(content, "⑧ 会话附件与社交板块",
                "查看会话内的文件/图片附件与社交论坛、问题反馈的发言，可删除附件、隐藏/恢复/删除发言（与网页端同一份数据）。",
                "加载 / 刷新附件与板块", v -> loadSocial());

        // ---- ⑪ 音视频在线直链管理 ----
        paneMedia = addPane(content, "⑪ 音视频在线直链管理",
                "查看所有用户生成的音视频在线直链（播放页 /ml/ 与媒体流 /mls/），可复制播放网址、打开、删除。凭证用本页顶部的管理员令牌或开发者密钥。",
                "加载 / 刷新音视频直链", v -> loadMediaLinks());

        // ---- 管理功能入口 ----
        LinearLayout wb = card();
        wb.addView(label("🛠 管理功能入口（管理员/开发者）", varAccentColor(), 16, true));
        wb.addView(body("管理员访问权限类入口集中在此：打包后台管理（查看所有用户生成的网页应用）、验证身份（管理员/开发者认证）。音视频在线直链属于普通功能，已放回抽屉「文件快传」分组。"));
        LinearLayout wbRow0 = row();
        wbRow0.addView(smallButton("打包后台管理", 0xFF1A6FD4, v -> {
            try { startActivity(new Intent(this, WebApkAdminActivity.class)); } catch (Throwable t) { announce("打开打包后台管理失败"); }
        }), weightLp());
        wb.addView(wbRow0, topMargin(dp(8)));
        LinearLayout wbRow = row();
        wbRow.addView(smallButton("验证身份", 0xFF16A34A, v -> AccessGate.get().openAuth(this)), weightLp());
        wbRow.addView(smallButton("赞赏名单后台", 0xFF7C3AED, v -> { try { openWeb("/sponsor-admin"); } catch (Throwable t) { announce("打开赞赏名单后台失败"); } }), weightLp());
        wb.addView(wbRow, topMargin(dp(8)));
        LinearLayout wbRow2 = row();
        // 网址收藏后台
        wbRow2.addView(smallButton("网址收藏后台", 0xFF0E7490, v -> { try { openWeb("/bookmark-admin"); } catch (Throwable t) { announce("打开网址收藏后台失败"); } }), weightLp());
        // 音源管理后台
        wbRow2.addView(smallButton("音源管理后台", 0xFF7C3AED, v -> { try { openWeb("/lx-admin"); } catch (Throwable t) { announce("打开音源管理后台失败"); } }), weightLp());
        wb.addView(wbRow2, topMargin(dp(8)));
        // 影视仓源管理：把当前凭证带过去。
        LinearLayout wbRow3 = row();
        wbRow3.addView(smallButton("影视仓源管理", 0xFF0891B2, v -> {
            try {
                // Hands the credential to the next activity under the extra "key", using its value
                // at tap time. A key that is typed and applied later is not seen by an activity
                // that is already open.
                Intent ip = new Intent(this, IptvAdminActivity.class);
                ip.putExtra("key", credential);
                startActivity(ip);
            } catch (Throwable t) { announce("打开影视仓源管理失败"); }
        }), weightLp());
        wb.addView(wbRow3, topMargin(dp(8)));
        content.addView(wb, topMargin(dp(12)));

        // ---- ⑨ 网页端入口（内置浏览器打开）----
        LinearLayout web = card();
        web.addView(label("⑨ 网页端入口（在内置浏览器打开）", varAccentColor(), 15, true));
        web.addView(body("本地版与网页端共用同一份数据；需要更细的表格视图时可打开对应网页。"));
        LinearLayout wr1 = row();
        wr1.addView(smallButton("统一后台", 0xFF1A6FD4, v -> openWeb("/console")), weightLp());
        // 直链审核：在网页端审核用户上传的直链文件。
        wr1.addView(smallButton("直链审核", 0xFF1A6FD4, v -> openWeb("/share-admin.html")), weightLp());
        web.addView(wr1, topMargin(dp(8)));
        LinearLayout wr2 = row();
        wr2.addView(smallButton("消息中心管理端", 0xFF6B7280, v -> openWeb("/admin.html")), weightLp());
        wr2.addView(smallButton("官网首页", 0xFF6B7280, v -> openWeb("/")), weightLp());
        web.addView(wr2, topMargin(dp(8)));
        LinearLayout wr3 = row();
        wr3.addView(smallButton("我的账号", 0xFF6B7280, v -> openWeb("/my")), weightLp());
        wr3.addView(smallButton("文件中转", 0xFF6B7280, v -> openWeb("/share.html")), weightLp());
        web.addView(wr3, topMargin(dp(8)));
        content.addView(web, topMargin(dp(12)));

        // ---- 找回密码（账号中心）----
        LinearLayout recv = card();
        recv.addView(label("⑩ 找回密码（账号中心）", varAccentColor(), 15, true));
        recv.addView(body("打开找回密码页：用户可凭密保自助找回，管理员 / 开发者可为任意一个用户单独重置密码。"));
        LinearLayout wrec = row();
        wrec.addView(smallButton("打开找回密码", 0xFF1A6FD4, v -> {
            try { startActivity(new Intent(this, PasswordRecoveryActivity.class)); } catch (Throwable ignored) {}
        }), weightLp());
        recv.addView(wrec, topMargin(dp(8)));
        content.addView(recv, topMargin(dp(12)));

        // ---- ⑨ 后台访问地址（线上 / 本地 / 自定义）----
        LinearLayout addr = card();
        addr.addView(label("⑨ 后台访问地址（线上 / 本地 / 自定义）", varAccentColor(), 15, true));
        addr.addView(body("这里集中列出官网、统一后台、认证页、消息中心管理端、直链审核、我的账号、文件中转、门禁接口、各版本安装包等全部访问地址。可复制、可在内置浏览器打开，并在三套地址集之间切换；本地清单把常用地址整理在一起，方便离线查看与管理。"));
        TextView addrTv = body("");
        addr.addView(addrTv, topMargin(dp(6)));
        // 按当前地址集渲染全部地址，gated 项仅在放行后显示。
        final Runnable refreshAddr = new Runnable() { @Override public void run() {
            // The runnable is built once and reused by the set-switch buttons and the
            // custom-server dialog. It rewrites addrTv from the current address set and skips
            // gated entries while the gate is locked.
            StringBuilder sb = new StringBuilder("当前地址集：").append(BackendUrls.setName(CloudAdminActivity.this)).append("\n");
            for (BackendUrls.Addr a : BackendUrls.ALL) {
                if (a.gated && !AccessGate.get().isUnlocked()) continue;
                sb.append(BackendUrls.line(CloudAdminActivity.this, a)).append("\n");
            }
            String s = sb.toString();
            addrTv.setText(s);
            addrTv.setContentDescription("后台访问地址列表：" + s);
        }};
        refreshAddr.run();

        LinearLayout arow1 = row();
        // Set index 1 is used here for the local list and 0 for online, and showCustomBaseDialog
        // uses 2 for the custom base. The text is refreshed right after each switch so it matches
        // the newly chosen set.
        arow1.addView(smallButton("切到本地清单", 0xFF6B7280, v -> { BackendUrls.setSet(this, 1); refreshAddr.run(); announce("已切到本地地址清单"); }), weightLp());
        arow1.addView(smallButton("切到线上", 0xFF1A6FD4, v -> { BackendUrls.setSet(this, 0); refreshAddr.run(); announce("已切到线上地址"); }), weightLp());
        addr.addView(arow1, topMargin(dp(8)));
        LinearLayout arow2 = row();
        arow2.addView(smallButton("自定义服务器", 0xFF6B7280, v -> showCustomBaseDialog(refreshAddr)), weightLp());
        arow2.addView(smallButton("复制全部地址", 0xFF16A34A, v -> {
            StringBuilder all = new StringBuilder();
            // Rebuilds the address list with the same gated filter instead of reading addrTv, so
            // the copied text has no "当前地址集" header line.
            for (BackendUrls.Addr a : BackendUrls.ALL) { if (a.gated && !AccessGate.get().isUnlocked()) continue; all.append(BackendUrls.line(this, a)).append("\n"); }
            copy(all.toString(), "全部后台访问地址");
        }), weightLp());
        addr.addView(arow2, topMargin(dp(8)));
        LinearLayout arow3 = row();
        arow3.addView(smallButton("打开统一后台", 0xFF1A6FD4, v -> openWeb("/console")), weightLp());
        arow3.addView(smallButton("打开认证页", 0xFF16A34A, v -> openWeb("/gate.html")), weightLp());
        addr.addView(arow3, topMargin(dp(8)));
        content.addView(addr, topMargin(dp(12)));
    }

    // ---------- 自定义服务器 ----------

    /** 弹出"填自己的服务器地址"对话框，保存后立即启用并刷新地址列表。 */
    private void showCustomBaseDialog(Runnable refresh) {
        // Prefills the field with the saved custom base, so the dialog also works for editing an
        // existing address.
        android.widget.EditText et = new android.widget.EditText(this);
        et.setHint("例如 http://192.168.1.5:8080 或 https://你的域名");
        et.setText(BackendUrls.customBase(this));
        et.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_URI | android.text.InputType.TYPE_CLASS_TEXT);
        et.setPadding(dp(16), dp(12), dp(16), dp(12));
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("自定义后台服务器")
                .setMessage("填自己的服务器基址，所有后台访问地址会自动基于它生成；留空则自动回退线上，保证可用。")
                .setView(et)
                .setPositiveButton("保存并启用", (d, w) -> {
                    // Saves the text first and then switches to set 2, so the refresh that follows
                    // builds every address from the new base.
                    BackendUrls.setCustomBase(this, et.getText().toString());
                    BackendUrls.setSet(this, 2);
                    if (refresh != null) refresh.run();
                    announce("已保存自定义服务器并启用");
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ---------- 构造 ----------

    /** 一个按钮的描述（文字 / 颜色 / 点击动作），供 addExtraButtons 两两排成一行。 */
    private static final class Btn {
        /**
         * Holds the text, color and listener that addExtraButtons passes to smallButton for one
         * button.
         */
        final String text; final int color; final View.OnClickListener click;
        Btn(String t, int c, View.OnClickListener l) { text = t; color = c; click = l; }
    }

    /** 把额外按钮追加到某个分区面板，每两个排成一行，避免手机上过度横向拥挤。 */
    private void addExtraButtons(LinearLayout pane, Btn... btns) {
        // Walks the buttons in pairs, one row per pair. With three buttons, the first row holds
        // buttons 0 and 1, and the second holds button 2 plus a spacer so that it is not stretched
        // to full width.
        for (int i = 0; i < btns.length; i += 2) {
            LinearLayout r = row();
            r.addView(smallButton(btns[i].text, btns[i].color, btns[i].click), weightLp());
            if (i + 1 < btns.length) {
                r.addView(smallButton(btns[i + 1].text, btns[i + 1].color, btns[i + 1].click), weightLp());
            } else { r.addView(spacer(), weightLp()); }
            pane.addView(r, topMargin(dp(6)));
        }
    }

    /**
     * Returns the card and not the list inside it, because callers add extra buttons to the card
     * and loaders find the list again through listOf. The list starts with a "not loaded yet" hint
     * until a loader replaces it.
     */
    private LinearLayout addPane(LinearLayout parent, String title, String desc, String btnText, View.OnClickListener cb) {
        LinearLayout p = card();
        p.addView(label(title, varAccentColor(), 15, true));
        p.addView(body(desc));
        p.addView(smallButton(btnText, 0xFF1A6FD4, cb), topMargin(dp(8)));
        // 列表所在子容器（每个面板各自独立刷新，互不影响）
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setTag(TAG_LIST);
        list.addView(emptyHint("尚未加载，点上方按钮后显示。"));
        p.addView(list, topMargin(dp(6)));
        parent.addView(p, topMargin(dp(12)));
        return p;
    }

    /** 分区小标题。 */
    private TextView sectionTitle(String text) {
        TextView t = label(text, textSecColor(), 13, false);
        return t;
    }

    /** 占位提示（次要文字色）。 */
    private TextView emptyHint(String text) {
        TextView t = body(text);
        t.setTextColor(textSecColor());
        return t;
    }

    /** 拿到面板里的列表子容器。 */
    private LinearLayout listOf(LinearLayout pane) {
        if (pane == null) return null;
        // findViewWithTag also checks the card itself and then its children. The instanceof check
        // returns null if the tagged view is not a LinearLayout.
        View v = pane.findViewWithTag(TAG_LIST);
        return (v instanceof LinearLayout) ? (LinearLayout) v : null;
    }

    /** 清空并替换面板列表为单条提示。 */
    private void resetList(LinearLayout pane) {
        // Shows a loading hint while a request is in flight. Loaders call this before posting, and
        // on failure only announce() is called, so the list keeps this hint until a later load
        // succeeds.
        LinearLayout l = listOf(pane);
        if (l == null) return;
        l.removeAllViews();
        l.addView(emptyHint("正在加载…"));
    }

    /** 用构建好的内容替换面板列表。 */
    private void setList(LinearLayout pane, LinearLayout content) {
        // Replaces everything in the list with a single content view that the caller built in full
        // beforehand.
        LinearLayout l = listOf(pane);
        if (l == null) return;
        l.removeAllViews();
        l.addView(content);
    }

    // ---------- 身份 ----------

    private void loadIdentity() {
        // Uses the stored account token and not credential, so the identity line always describes
        // the signed-in account, even while a typed developer key is the active credential.
        String token = store.getToken();
        if (token.isEmpty()) {
            tvIdentity.setText("未登录云端账号。可填开发者密钥使用本页，或先到「云端账号」登录。");
            tvIdentity.setContentDescription(tvIdentity.getText());
            return;
        }
        CloudAccountApi.me(token, (ok, acc, message) -> {
            // The activity may be finishing when the response arrives; returning here keeps the
            // callback from writing into a screen that is going away.
            if (isFinishing()) return;
            if (!ok) {
                tvIdentity.setText("读取账号身份失败：" + message);
                tvIdentity.setContentDescription(tvIdentity.getText());
                return;
            }
            // Null role and uid from the server fall back to "user" and "", so the role checks
            // below and later refreshIdentityLine calls never see null.
            myRole = (acc.role == null) ? "user" : acc.role;
            myUid = (acc.uid == null) ? "" : acc.uid;
            // Maps role codes to display names: developer, admin and patron get their own names,
            // and any other value, including "user", shows as a normal user. refreshIdentityLine
            // and loadAccounts use the same mapping.
            String rl = "developer".equals(myRole) ? "开发者" : ("admin".equals(myRole) ? "管理员" : ("patron".equals(myRole) ? "赞赏用户" : "普通用户"));
            String line = "当前账号：" + acc.username + "，账号 ID " + (myUid.isEmpty() ? "—" : myUid)
                    + "，身份：" + rl + "，凭证：" + credLabel;
            tvIdentity.setText(line);
            tvIdentity.setContentDescription(line);
            // Only a warning: nothing here is disabled for a plain user, and the server decides
            // whether each later request is allowed.
            if (!"developer".equals(myRole) && !"admin".equals(myRole)) {
                announce("提示：本账号目前是普通用户，后台操作会被服务端拒绝。请先认证为开发者或被设为管理员。");
            }
        });
    }

    private void useTypedCred() {
        // The key is trimmed, and an input made only of spaces counts as empty, so credential does
        // not change.
        String v = etCred.getText().toString().trim();
        if (v.isEmpty()) { announce("请先填写开发者密钥"); etCred.requestFocus(); return; }
        credential = v;
        credLabel = "手填开发者密钥";
        announce("已改用填入的开发者密钥");
        // Only the local identity line is redrawn, with the cached role. The server is not asked
        // what the typed key allows.
        refreshIdentityLine();
    }

    private void useTokenCred() {
        // Reads the token again instead of keeping the one from onCreate, so a login made since
        // the screen opened is picked up. If there is still no login, credential becomes empty and
        // needCred will block the next action.
        credential = store.getToken();
        credLabel = "云端账号令牌";
        etCred.setText("");
        announce(credential.isEmpty() ? "还没有登录云端账号，请先在云端账号页登录" : "已恢复用云端账号令牌作为凭证");
        refreshIdentityLine();
    }

    /**
     * Writes a shorter line than loadIdentity, without username or uid, because only the
     * credential label has changed and the cached role is reused.
     */
    private void refreshIdentityLine() {
        if (tvIdentity == null) return;
        String rl = "developer".equals(myRole) ? "开发者" : ("admin".equals(myRole) ? "管理员" : ("patron".equals(myRole) ? "赞赏用户" : "普通用户"));
        String line = "当前身份：" + rl + "，凭证：" + credLabel;
        tvIdentity.setText(line);
        tvIdentity.setContentDescription(line);
    }

    /** 后台接口需要凭证。没有任何凭证时直接明确提示。 */
    private boolean needCred() {
        // Every loader and actSimple calls this first. A null or empty credential stops the action
        // with a message and sends no request.
        if (credential != null && !credential.isEmpty()) return false;
        announce("还没有后台凭证：请先登录云端账号，或在上方填入开发者密钥");
        return true;
    }

    // ---------- ⑨ 指令与安装包下载（服务端管理员/开发者接口） ----------

    /**
     * 拉取服务端可下载文件清单,按分类渲染为可点选条目。
     * 点选即在内置浏览器用密钥直链下载;长按复制下载链接。
     */
    private void loadFiles() {
        if (needCred()) return;
        announce("正在加载文件清单…");
        resetList(paneFiles);
        JSONObject b = new JSONObject();
        // Sends an empty JSON body; the credential passed alongside is what the endpoint uses to
        // check access.
        CloudAdminApi.post("/api/admin/files", credential, b, (ok, r, m, code) -> {
            if (isFinishing()) return;
            if (!ok) { onFail("加载文件清单", m, code); return; }
            renderFiles(r);
            announce("文件清单已更新，共 " + r.optInt("total") + " 个文件，点选即下载");
        });
    }

    private void renderFiles(JSONObject d) {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        JSONArray cats = d.optJSONArray("categories");
        // The header count reads "total" from the response rather than counting the rendered
        // items, so it can differ from the entries listed below it.
        l.addView(body("共 " + d.optInt("total", 0) + " 个可下载文件（仅管理员/开发者可见）。点选在浏览器下载；长按复制下载链接。"));
        if (cats == null || cats.length() == 0) {
            l.addView(emptyHint("暂无可下载文件。"));
        } else {
            for (int i = 0; i < cats.length(); i++) {
                JSONObject cat = cats.optJSONObject(i);
                if (cat == null) continue;
                int n = cat.optInt("count");
                // Skips a category whose "count" is 0 or missing, even if it has items. A positive
                // count with a null "items" array still gets a heading but no entries.
                if (n <= 0) continue; // 分类为空则不显示
                l.addView(sectionTitle(cat.optString("label") + "（" + n + "）"));
                JSONArray items = cat.optJSONArray("items");
                if (items == null) continue;
                for (int j = 0; j < items.length(); j++) {
                    JSONObject f = items.optJSONObject(j);
                    if (f == null) continue;
                    String name = f.optString("name");
                    // 下载链接带上凭证 key，供服务端识别权限。
                    String path = "/api/admin/files/download?name=" + URLEncoder.encode(name)
                            + "&key=" + URLEncoder.encode(credential == null ? "" : credential);
                    String full = "https://admin-backend.example" + path + "&sharecode=YOUR_SHARE_CODE";
                    TextView t = itemText(name + "  ·  " + fmtSize(f.optLong("size")) + "  ·  " + fmt(f.optLong("mtime")),
                            "下载 " + name + "，大小 " + fmtSize(f.optLong("size")) + "，长按复制下载链接");
                    t.setFocusable(true); t.setClickable(true);
                    t.setOnClickListener(v -> { announce("正在下载 " + name); openWeb(path); });
                    t.setOnLongClickListener(v -> { copy(full, "下载链接"); return true; });
                    l.addView(t);
                }
            }
        }
        setList(paneFiles, l);
    }

    // ---------- ① 总览 ----------

    private void loadOverview() {
        // One request fills three panes, so all three are reset together. If the request fails,
        // all three keep the loading hint.
        if (needCred()) return;
        announce("正在加载总览…");
        resetList(paneOverview);
        resetList(paneDl);
        resetList(paneSite);
        JSONObject b = new JSONObject();
        CloudAdminApi.post("/api/console/overview", credential, b, (ok, r, m, code) -> {
            if (isFinishing()) return;
            if (!ok) { onFail("加载总览", m, code); return; }
            // The three renderers each read their own part of the same response and each replace
            // only their own pane's list.
            renderOverview(r);
            renderDownloadUsers(r);
            renderApks(r);
            announce("总览、下载统计、安装包列表已更新");
        });
    }

    private void renderOverview(JSONObject r) {
        JSONObject msgs = r.optJSONObject("messages");
        JSONObject shares = r.optJSONObject("shares");
        JSONObject accounts = r.optJSONObject("accounts");
        JSONObject settings = r.optJSONObject("settings");
        StringBuilder sb = new StringBuilder();
        // A missing section prints 0 for every count it holds. A present section with a missing
        // key also prints 0, because optInt defaults to 0.
        sb.append("留言：共 ").append(msgs == null ? 0 : msgs.optInt("total")).append(" 条，公开 ").append(msgs == null ? 0 : msgs.optInt("visible"))
                .append(" 条，已隐藏 ").append(msgs == null ? 0 : msgs.optInt("hidden")).append(" 条，评论 ").append(msgs == null ? 0 : msgs.optInt("comments")).append(" 条\n");
        sb.append("直链：共 ").append(shares == null ? 0 : shares.optInt("total")).append(" 个，正常 ").append(shares == null ? 0 : shares.optInt("active"))
                .append(" 个，累计被下载 ").append(shares == null ? 0 : shares.optInt("downloads")).append(" 次，占用 ").append(fmtSize(shares == null ? 0 : shares.optLong("usedBytes"))).append("\n");
        sb.append("账号：共 ").append(accounts == null ? 0 : accounts.optInt("total"))
                .append(" 个，开发者 ").append(accounts == null ? 0 : accounts.optInt("developers"))
                .append(" 个，管理员 ").append(accounts == null ? 0 : accounts.optInt("admins"))
                .append(" 个，赞赏用户 ").append(accounts == null ? 0 : accounts.optInt("patrons"))
                .append(" 个，无限放行 ").append(accounts == null ? 0 : accounts.optInt("unlimited")).append(" 个\n");
        // A missing settings object prints 100, 2048, 40, 100 and 20. If the object exists but
        // lacks a key, the first three fall to optInt's 0, while the two free-user values keep
        // their explicit defaults of 100 and 20.
        sb.append("系统设置：单文件上传上限 ").append(settings == null ? 100 : settings.optInt("maxShareFileMB")).append(" MB，总配额 ").append(settings == null ? 2048 : settings.optInt("maxShareTotalMB")).append(" MB，")
                .append("新账号默认每日 ").append(settings == null ? 40 : settings.optInt("defaultDailyLimit")).append(" 次\n");
        sb.append("普通用户直链：单文件 ").append(settings == null ? 100 : settings.optInt("freeUserShareMB", 100)).append(" MB，每日上传 ")
                .append(settings == null ? 20 : settings.optInt("freeUserDailyUploads", 20)).append(" 次");

        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        TextView t = body(sb.toString());
        l.addView(t);
        setList(paneOverview, l);
    }

    private void renderDownloadUsers(JSONObject r) {
        JSONArray users = r.optJSONArray("shareUsers");
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        if (users == null || users.length() == 0) {
            l.addView(emptyHint("暂无上传记录。"));
        } else {
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.optJSONObject(i);
                if (u == null) continue;
                // A missing "cid" shows as "（无 ID）". fmt turns a missing or zero "lastAt" into a
                // dash.
                String s = "上传者 " + u.optString("cid", "（无 ID）")
                        + "：文件 " + u.optInt("files") + " 个，被下载 " + u.optInt("downloads")
                        + " 次，占用 " + fmtSize(u.optLong("bytes"))
                        + "，最近上传 " + fmt(u.optLong("lastAt"));
                l.addView(itemText(s, s));
            }
        }
        setList(paneDl, l);
    }

    private void renderApks(JSONObject r) {
        JSONArray apks = r.optJSONArray("apks");
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        if (apks == null || apks.length() == 0) {
            l.addView(emptyHint("暂无安装包记录。"));
        } else {
            for (int i = 0; i < apks.length(); i++) {
                JSONObject a = apks.optJSONObject(i);
                if (a == null) continue;
                String s = a.optString("name", "安装包") + " · " + fmtSize(a.optLong("size"))
                        + " · 更新于 " + fmt(a.optLong("mtime"));
                l.addView(itemText(s, s));
            }
        }
        setList(paneSite, l);
    }

    // ---------- ② 留言管理 ----------

    private void loadMessages() {
        if (needCred()) return;
        announce("正在加载留言…");
        resetList(paneMsg);
        JSONObject b = new JSONObject();
        CloudAdminApi.post("/api/console/messages", credential, b, (ok, r, m, code) -> {
            if (isFinishing()) return;
            if (!ok) { onFail("加载留言", m, code); return; }
            JSONArray items = r.optJSONArray("items");
            LinearLayout l = new LinearLayout(this);
            l.setOrientation(LinearLayout.VERTICAL);
            if (items == null || items.length() == 0) {
                l.addView(emptyHint("暂无留言。"));
            } else {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject x = items.optJSONObject(i);
                    if (x == null) continue;
                    // A message without an id gets -1. That value is still shown and sent by the
                    // hide, delete and reply actions built for this row.
                    long msgId = x.optLong("id", -1);
                    String mainLine = (x.optBoolean("hidden", false) ? "【已隐藏】" : "")
                            + (x.optBoolean("isSystem", false) ? "【官方】" : "")
                            + x.optString("nick", "匿名") + "：" + x.optString("text", "")
                            + "（" + fmt(x.optLong("time")) + "，编号 " + msgId + "）";
                    l.addView(itemText(mainLine, mainLine));
                    // 整条动作行
                    LinearLayout row = row();
                    // The action is fixed from the hidden flag at render time. The button sends
                    // hide or unhide according to the state shown until the list reloads.
                    final String hiddenAction = x.optBoolean("hidden", false) ? "unhide" : "hide";
                    row.addView(smallButton(x.optBoolean("hidden", false) ? "恢复显示" : "隐藏", 0xFF6B7280,
                            v -> actSimple("/api/admin/" + hiddenAction,
                                    newBody().put("msgId", msgId), "留言操作", paneMsg, this::loadMessages)), weightLp());
                    row.addView(smallButton("删除整条", 0xFFB45309,
                            v -> confirmDelete(msgId, -1, false)), weightLp());
                    l.addView(row, topMargin(dp(4)));
                    // 评论动作行
                    JSONArray cmts = x.optJSONArray("comments");
                    if (cmts != null) {
                        for (int j = 0; j < cmts.length(); j++) {
                            JSONObject c = cmts.optJSONObject(j);
                            if (c == null) continue;
                            // Comment ids default to -1 like message ids. Both ids are captured in
                            // this row's delete and reply handlers.
                            long cid = c.optLong("id", -1);
                            String cLine = "　评论 " + c.optString("nick", "匿名") + "：" + c.optString("text", "")
                                    + (c.optBoolean("byDev") ? "（开发者回复）" : "");
                            l.addView(itemText(cLine, cLine));
                            LinearLayout crow = row();
                            // Opens the reply dialog with this comment's parent message id already
                            // filled in; the reply is posted to the message, not to the comment.
                            crow.addView(smallButton("回复这条", 0xFF0F766E, v -> promptDevReplyTo(msgId)), weightLp());
                            crow.addView(smallButton("删除评论", 0xFFB45309,
                                    v -> confirmDelete(msgId, cid, true)), weightLp());
                            l.addView(crow, topMargin(dp(4)));
                        }
                    }
                }
            }
            setList(paneMsg, l);
            announce("留言已更新，共 " + (items == null ? 0 : items.length()) + " 条");
        });
    }

    /** isComment: false=删整条 true=删评论。 */
    private void confirmDelete(long msgId, long commentId, boolean isComment) {
        // Both kinds call the same delete endpoint with msgId. "kind" tells them apart, and a
        // comment delete adds commentId.
        String what = isComment ? "这条评论" : "整条留言（含全部评论）";
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("确认删除")
                .setMessage("确定彻底删除" + what + "吗？删除不可撤销，服务端会自动留一份删除前备份。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认删除", (d, w) -> {
                    JObj b = newBody().put("msgId", msgId);
                    if (isComment) { b.put("kind", "comment"); b.put("commentId", commentId); }
                    else { b.put("kind", "message"); }
                    actSimple("/api/admin/delete", b, "删除", paneMsg, this::loadMessages);
                }).show();
    }

    private void promptOfficial() {
        promptText("发布官方消息", "输入要发布的内容（所有用户可见）", "", text -> {
            if (text.isEmpty()) { announce("内容不能为空"); return; }
            // Empty text is rejected here because promptText trims the input, so a text of only
            // spaces also counts as empty.
            actSimple("/api/messages", newBody().put("text", text), "发布官方消息", paneMsg, this::loadMessages);
        });
    }

    /**
     * Passes -1 so that the id field starts blank.
     */
    private void promptDevReply() { promptDevReplyTo(-1); }

    private void promptDevReplyTo(long msgId) {
        // 两个输入框：编号 + 回复内容
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(10), dp(20), 0);

        EditText etId = input("留言编号", "填要回复的留言编号", false);
        // Only ids above zero are prefilled, so both -1 and 0 leave the field for the user to fill
        // in.
        if (msgId > 0) etId.setText(String.valueOf(msgId));
        EditText etTxt = input("回复内容", "输入以开发者身份回复的内容", false);
        form.addView(etId);
        form.addView(etTxt);

        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("以开发者身份回复")
                .setView(form)
                .setNegativeButton("取消", null)
                .setPositiveButton("发送", (d, w) -> {
                    String idStr = etId.getText().toString().trim();
                    String txt = etTxt.getText().toString().trim();
                    if (idStr.isEmpty() || txt.isEmpty()) { announce("编号和内容都要填"); return; }
                    long mid;
                    // A non-numeric id, or one too large for a long, is rejected before any
                    // request is made.
                    try { mid = Long.parseLong(idStr); } catch (Exception e) { announce("编号要填数字"); return; }
                    actSimple("/api/comment", newBody().put("msgId", mid).put("nick", "开发者").put("text", txt),
                            "开发者回复", paneMsg, this::loadMessages);
                }).show();
    }

    // ---------- ⑪ 音视频在线直链管理（管理员接口） ----------

    /**
     * 列出所有用户生成的音视频在线直链（管理员/开发者令牌）。
     * 每条给出：播放页直链（复制/打开）、原始媒体流直链（复制）、删除。
     */
    private void loadMediaLinks() {
        // Uses CosmosApi instead of CloudAdminApi. Its callback gives no status code, so failures
        // are reported with code 0, and the extra 401/403 hint in onFail is never shown here.
        if (needCred()) return;
        announce("正在加载音视频直链…");
        resetList(paneMedia);
        CosmosApi.mediaAdminList(credential, (ok, r, msg) -> {
            if (isFinishing()) return;
            if (!ok || r == null) { onFail("加载音视频直链", msg, 0); return; }
            org.json.JSONArray items = r.optJSONArray("items");
            LinearLayout l = new LinearLayout(this);
            l.setOrientation(LinearLayout.VERTICAL);
            int n = items == null ? 0 : items.length();
            // Integer division rounds down to whole megabytes: 5,500,000 bytes divided by
            // 1,048,576 shows as 5 MB.
            l.addView(itemText("所有用户共 " + n + " 条，占用 " + (r.optLong("bytes", 0) / (1024 * 1024)) + " MB",
                    "音视频直链统计"));
            // With no items array, the pane still shows the header with a count of 0 and then
            // returns early.
            if (items == null) { setList(paneMedia, l); return; }
            for (int i = 0; i < n; i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                String id = it.optString("id", "");
                // Play and stream URLs are built once per row from the item's paths and captured
                // by the copy and open buttons below.
                String play = CosmosApi.mediaPlayUrl(it.optString("playPath", ""));
                String stream = CosmosApi.mediaStreamUrl(it.optString("streamPath", ""));
                String line = it.optString("title", "媒体") + " · " + it.optString("mime", "")
                        + " · " + fmtSize(it.optLong("size")) + " · 用户 " + it.optString("cid", "")
                        + " · 播放 " + it.optInt("plays") + " 次";
                l.addView(itemText(line, line));
                // 动作行：复制播放网址 / 复制原始流直链
                LinearLayout row = row();
                row.addView(smallButton("复制播放网址", 0xFF2A3663, v -> copy(play, "播放网址")), weightLp());
                row.addView(smallButton("复制原始直链", 0xFF0E7490, v -> copy(stream, "原始直链")), weightLp());
                l.addView(row, topMargin(dp(4)));
                LinearLayout row2 = row();
                row2.addView(smallButton("打开播放页", 0xFF16A34A, v -> {
                    try {
                        Intent intent = new Intent(CloudAdminActivity.this, InnerBrowserActivity.class);
                        intent.putExtra("url", play);
                        startActivity(intent);
                    } catch (Throwable t) { announce("无法打开播放页"); }
                }), weightLp());
                // Deletion has no confirmation dialog. The result shows as a toast instead of in
                // statusText, and the list reloads only after a successful delete.
                row2.addView(smallButton("删除", 0xFFB45309,
                        v -> CosmosApi.mediaAdminDelete(credential, id, (dok, rr, dm) -> {
                            toast(dok ? "已删除" : ("失败：" + dm));
                            if (dok) loadMediaLinks();
                        })), weightLp());
                l.addView(row2, topMargin(dp(4)));
            }
            setList(paneMedia, l);
            announce("音视频直链已更新，共 " + n + " 条");
        });
    }

    // ---------- ③ 直链审核 ----------

    private void loadShares() {
        if (needCred()) return;
        announce("正在加载直链文件…");
        resetList(paneShare);
        JSONObject b = new JSONObject();
        CloudAdminApi.post("/api/share/admin/list", credential, b, (ok, r, m, code) -> {
            if (isFinishing()) return;
            if (!ok) { onFail("加载文件", m, code); return; }
            JSONArray items = r.optJSONArray("items");
            LinearLayout l = new LinearLayout(this);
            l.setOrientation(LinearLayout.VERTICAL);
            if (items == null || items.length() == 0) {
                l.addView(emptyHint("暂无上传文件。"));
            } else {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject x = items.optJSONObject(i);
                    if (x == null) continue;
                    String token = x.optString("token", "");
                    String cid = x.optString("clientId", "");
                    // A missing status is treated as "active". statusName shows any value other
                    // than rejected or deleted as normal.
                    String status = x.optString("status", "active");
                    String line = x.optString("name", "文件") + " · " + fmtSize(x.optLong("size"))
                            + " · 状态 " + statusName(status)
                            + " · 已下载 " + x.optInt("downloads") + " 次"
                            + " · 上传者 " + (cid.isEmpty() ? "未知" : cid)
                            + " · " + fmt(x.optLong("createdAt"));
                    // The review note is appended only when it is non-empty, so rows never show an
                    // empty reason.
                    if (!x.optString("reviewNote", "").isEmpty()) line += " · 原因：" + x.optString("reviewNote", "");
                    l.addView(itemText(line, line));
                    // 审核动作行
                    LinearLayout row = row();
                    // Reject and delete go through promptReview, which requires a reason the
                    // uploader will see. Restore posts straight away with no reason.
                    row.addView(smallButton("打回", 0xFFB45309, v -> promptReview(token, "reject")), weightLp());
                    row.addView(smallButton("恢复", 0xFF0F766E, v ->
                            actSimple("/api/share/admin/review", newBody().put("token", token).put("action", "restore"),
                                    "恢复文件", paneShare, this::loadShares)), weightLp());
                    row.addView(smallButton("删除", 0xFFB45309, v -> promptReview(token, "delete")), weightLp());
                    l.addView(row, topMargin(dp(4)));
                    // 禁用该上传者动作行
                    LinearLayout brow = row();
                    // When the clientId is missing, cid is "", and copy reports that the value is
                    // empty instead of putting anything on the clipboard.
                    brow.addView(smallButton("复制上传者ID", 0xFF6B7280, v -> copy(cid, "上传者 ID")), weightLp());
                    brow.addView(smallButton("禁用该用户上传", 0xFFB45309, v -> promptBanCid(cid, true)), weightLp());
                    l.addView(brow, topMargin(dp(4)));
                }
            }
            setList(paneShare, l);
            announce("文件已更新，共 " + (items == null ? 0 : items.length()) + " 条");
        });
    }

    private void promptReview(String token, String action) {
        String tip = "delete".equals(action) ? "删除文件并注明原因" : "打回文件并注明原因";
        promptText(tip, "原因会展示给上传者，请填写", "", reason -> {
            if (reason.isEmpty()) { announce("必须填写原因"); return; }
            actSimple("/api/share/admin/review",
                    newBody().put("token", token).put("action", action).put("reason", reason),
                    "审核操作", paneShare, this::loadShares);
        });
    }

    /**
     * Opens the ban dialog with an empty ID field, for use from the pane buttons that are not tied
     * to a listed file.
     */
    private void promptBan(boolean doBan) { promptBanCid("", doBan); }

    /** 弹出输入上传者 ID（可预填）的禁用/解禁框。 */
    private void promptBanCid(String preCid, boolean doBan) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(10), dp(20), 0);
        EditText etCid = input("上传者 ID", "填要处理的上传者 ID", false);
        if (preCid != null && !preCid.isEmpty()) etCid.setText(preCid);
        form.addView(etCid);
        // Banning asks for both an ID and a reason, while unbanning asks only for the ID. Both
        // send the same endpoint, and "action" tells them apart.
        if (doBan) {
            EditText etReason = input("禁用原因", "用户上传时会看到这条原因", false);
            form.addView(etReason);
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                    .setTitle("禁用上传权限").setView(form).setNegativeButton("取消", null)
                    .setPositiveButton("禁用", (d, w) -> {
                        String cid = etCid.getText().toString().trim();
                        String reason = etReason.getText().toString().trim();
                        if (cid.isEmpty() || reason.isEmpty()) { announce("ID 和原因都要填"); return; }
                        actSimple("/api/share/admin/ban", newBody().put("cid", cid).put("action", "ban").put("reason", reason),
                                "禁用上传", paneShare, this::loadShares);
                    }).show();
        } else {
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                    .setTitle("解除禁用上传").setView(form).setNegativeButton("取消", null)
                    .setPositiveButton("解禁", (d, w) -> {
                        String cid = etCid.getText().toString().trim();
                        if (cid.isEmpty()) { announce("请填上传者 ID"); return; }
                        actSimple("/api/share/admin/ban", newBody().put("cid", cid).put("action", "unban"), "解禁",
                                paneShare, this::loadShares);
                    }).show();
        }
    }

    // ---------- ⑤ 账号与权限 ----------

    private void loadAccounts() {
        if (needCred()) return;
        announce("正在加载账号…");
        resetList(paneAcc);
        // Reads the search box on every load, so the refresh after each account action also keeps
        // the current keyword.
        String kw = (etAccSearch == null) ? "" : etAccSearch.getText().toString().trim();
        JObj b = newBody().put("keyword", kw);
        CloudAdminApi.post("/api/admin/accounts", credential, b, (ok, r, m, code) -> {
            if (isFinishing()) return;
            if (!ok) { onFail("加载账号", m, code); return; }
            JSONArray items = r.optJSONArray("items");
            LinearLayout l = new LinearLayout(this);
            l.setOrientation(LinearLayout.VERTICAL);
            if (items == null || items.length() == 0) {
                l.addView(emptyHint("没有匹配的账号。"));
            } else {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject acc = items.optJSONObject(i);
                    if (acc == null) continue;
                    // Prefers uid and falls back to username. This ident is what every account
                    // action for the row sends and what "复制 ID" copies.
                    String ident = acc.optString("uid", acc.optString("username", ""));
                    String role = acc.optString("role", "user");
                    String rl = "developer".equals(role) ? "开发者" : ("admin".equals(role) ? "管理员" : ("patron".equals(role) ? "赞赏用户" : "普通用户"));
                    JSONObject q = acc.optJSONObject("quota");
                    // If quota.unlimited is true, the text is "无限放行". Otherwise it reads
                    // dailyLimit (default 40) and used (default 0), for example "每日 40 次，今日已用 3
                    // 次".
                    String quota = (q != null && q.optBoolean("unlimited", false))
                            ? "无限放行"
                            : ("每日 " + (q == null ? 40 : q.optInt("dailyLimit", 40)) + " 次，今日已用 "
                                + (q == null ? 0 : q.optInt("used", 0)) + " 次");
                    // 0 or a missing value means the account follows the global upload limit. Only
                    // positive values are shown as an individual limit.
                    int uplMB = acc.optInt("uploadLimitMB", 0);     // 0=跟随全局
                    String line = acc.optString("username", "")
                            + " · ID " + acc.optString("uid", "—")
                            + " · " + rl + (acc.optBoolean("disabled", false) ? "（已禁用）" : "")
                            + "\n" + quota
                            + " · 上传上限 " + (uplMB > 0 ? (uplMB + " MB（单独设置）") : "跟随全局")
                            + " · 云备份 " + (acc.optBoolean("hasBackup", false) ? "有" : "无")
                            + " · 注册 " + fmt(acc.optLong("createdAt"));
                    if (!acc.optString("note", "").isEmpty()) line += "\n备注：" + acc.optString("note", "");
                    l.addView(itemText(line, line.replace("\n", "，")));

                    // 角色管理行，只对开发者身份显示。
                    if ("developer".equals(myRole)) {
                        LinearLayout trow = row();
                        trow.addView(smallButton("developer".equals(role) ? "取消开发者" : "设为开发者", 0xFFB45309,
                                v -> confirmRole(ident, "developer".equals(role) ? "unsetdeveloper" : "setdeveloper")), weightLp());
                        trow.addView(smallButton("admin".equals(role) ? "取消管理员" : "设为管理员", 0xFFB45309,
                                v -> confirmRole(ident, "admin".equals(role) ? "unsetadmin" : "setadmin")), weightLp());
                        l.addView(trow, topMargin(dp(4)));
                        // 赞赏角色：接口不受限，但没有后台管理入口（确认弹窗里写明）。
                        LinearLayout patronRow = row();
                        patronRow.addView(smallButton("patron".equals(role) ? "取消赞赏角色" : "设为赞赏角色", 0xFF7C3AED,
                                v -> confirmRole(ident, "patron".equals(role) ? "unsetpatron" : "setpatron")), weightLp());
                        l.addView(patronRow, topMargin(dp(4)));
                    }

                    // 第一行：放行无限 / 设为每日上限
                    boolean unlimited = acc.optBoolean("unlimited", false);
                    LinearLayout row1 = row();
                    row1.addView(smallButton(unlimited ? "取消放行" : "放行无限", unlimited ? 0xFFB45309 : 0xFF0F766E,
                            v -> actSimple("/api/admin/account/set",
                                    newBody().put("ident", ident).put("action", unlimited ? "unlimit" : "unlimited"),
                                    unlimited ? "取消放行" : "放行无限", paneAcc, this::loadAccounts)), weightLp());
                    // Values are limited to 0 to 100000 before sending, and the dialog starts with
                    // 40 rather than the account's current limit.
                    row1.addView(smallButton("设每日次数", 0xFF6B7280,
                            v -> promptNumber("设定每日解析次数", "填 0 表示不允许解析，默认 40", "40", 0, 100000,
                                    n -> actSimple("/api/admin/account/set",
                                            newBody().put("ident", ident).put("action", "limit").put("dailyLimit", n),
                                            "设定每日次数", paneAcc, this::loadAccounts))), weightLp());
                    l.addView(row1, topMargin(dp(4)));

                    // 第二行：单独设上传上限 / 禁用启用
                    LinearLayout row1b = row();
                    row1b.addView(smallButton("设上传上限", 0xFF6B7280,
                            v -> promptNumber("设定文件上传上限(MB)", "0 表示跟随全局，1~2048 单独生效", "0", 0, 2048,
                                    n -> actSimple("/api/admin/account/set",
                                            newBody().put("ident", ident).put("action", "uploadlimit").put("uploadLimitMB", n),
                                            "设定上传上限", paneAcc, this::loadAccounts))), weightLp());
                    row1b.addView(smallButton(acc.optBoolean("disabled", false) ? "启用账号" : "禁用账号", 0xFF6B7280,
                            v -> actSimple("/api/admin/account/set",
                                    newBody().put("ident", ident).put("action", acc.optBoolean("disabled", false) ? "enable" : "disable"),
                                    "账号状态", paneAcc, this::loadAccounts)), weightLp());
                    l.addView(row1b, topMargin(dp(4)));
                    // 取消单独上限（恢复跟随全局）,仅当有单独上限时显示
                    if (acc.optInt("uploadLimitMB", 0) > 0) {
                        LinearLayout row1c = row();
                        row1c.addView(smallButton("取消上传上限（跟随全局）", 0xFFB45309,
                                v -> actSimple("/api/admin/account/set",
                                        newBody().put("ident", ident).put("action", "clearuploadlimit"),
                                        "取消上传上限", paneAcc, this::loadAccounts)), weightLp());
                        l.addView(row1c, topMargin(dp(4)));
                    }

                    // 第三行：备注 / 复制ID / 删除
                    LinearLayout row2 = row();
                    row2.addView(smallButton("写备注", 0xFF6B7280, v -> promptNote(ident)), weightLp());
                    row2.addView(smallButton("复制 ID", 0xFF6B7280, v -> copy(ident, "账号 ID")), weightLp());
                    row2.addView(smallButton("删除账号", 0xFFB45309, v -> confirmDelAcc(ident)), weightLp());
                    l.addView(row2, topMargin(dp(4)));
                }
            }
            setList(paneAcc, l);
            announce("账号已更新，共 " + (items == null ? 0 : items.length()) + " 个");
        });
    }

    private void confirmRole(String ident, String action) {
        // Maps each action code to its title, and any code not matched earlier gets the last
        // title, "取消赞赏角色". The same title becomes the dialog heading and the name used in status
        // messages.
        String title = "setdeveloper".equals(action) ? "设为开发者"
                : "unsetdeveloper".equals(action) ? "取消开发者"
                : "setadmin".equals(action) ? "设为管理员"
                : "unsetadmin".equals(action) ? "取消管理员"
                : "setpatron".equals(action) ? "设为赞赏角色" : "取消赞赏角色";
        String msg = "只有开发者或开发者密钥能任免角色。确定对账号 " + ident + " 执行「" + title + "」吗？";
        if ("setpatron".equals(action)) {
            msg += "\n\n赞赏角色等同管理员：所有接口无限制，但没有后台管理入口。";
        }
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("确认" + title)
                .setMessage(msg)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认", (d, w) -> actSimple("/api/admin/account/set",
                        newBody().put("ident", ident).put("action", action),
                        title, paneAcc, this::loadAccounts)).show();
    }

    private void promptNote(String ident) {
        // Unlike the other text prompts, an empty note is not rejected and is sent to the server
        // as is.
        promptText("写备注", "仅后台可见，方便记录该账号的处理情况", "", note ->
                actSimple("/api/admin/account/set",
                        newBody().put("ident", ident).put("action", "note").put("note", note), "写备注",
                        paneAcc, this::loadAccounts));
    }

    private void confirmDelAcc(String ident) {
        // Nothing happens until the dialog is confirmed. Then the delete action goes through
        // actSimple, which reloads the account list after a success.
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("确认删除账号")
                .setMessage("会连同账号的云备份一起删除，不可恢复。确定删除账号 " + ident + " 吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认删除", (d, w) -> actSimple("/api/admin/account/set",
                        newBody().put("ident", ident).put("action", "delete"), "删除账号",
                        paneAcc, this::loadAccounts)).show();
    }

    // ---------- ⑥ 系统设置 ----------

    /** 缓存当前值，用于在弹窗里显示。 */
    private int curMaxFile = 100, curMaxTotal = 2048, curDefaultLimit = 40,
            curFreeUserMB = 100, curFreeUserUploads = 20; private boolean curSpring = false, springKnown = false;

    private void loadSettings() {
        if (needCred()) return;
        announce("正在加载系统设置…");
        resetList(paneSet);
        JSONObject b = new JSONObject();
        CloudAdminApi.post("/api/admin/settings", credential, b, (ok, r, m, code) -> {
            if (isFinishing()) return;
            if (!ok) { onFail("加载系统设置", m, code); return; }
            JSONObject s = r.optJSONObject("settings");
            // If the settings object is missing, an empty one is used, so every cached value below
            // falls back to its default.
            if (s == null) s = new JSONObject();
            curMaxFile = s.optInt("maxShareFileMB", 100);
            curMaxTotal = s.optInt("maxShareTotalMB", 2048);
            curDefaultLimit = s.optInt("defaultDailyLimit", 40);
            curFreeUserMB = s.optInt("freeUserShareMB", 100);
            curFreeUserUploads = s.optInt("freeUserDailyUploads", 20);
            curSpring = s.optBoolean("springFestivalEnabled", false);
            // Marks the spring flag as read from the server. This is the only place that sets it,
            // so the toggle and status buttons stay blocked until a settings load succeeds.
            springKnown = true;
            StringBuilder sb = new StringBuilder();
            sb.append("特权角色（管理/开发/赞赏/放行）单文件上传上限：").append(curMaxFile).append(" MB\n");
            sb.append("普通用户单文件上限：").append(curFreeUserMB).append(" MB\n");
            sb.append("普通用户每日上传次数：").append(curFreeUserUploads).append(" 次\n");
            sb.append("直链总配额：").append(curMaxTotal).append(" MB\n");
            sb.append("新注册账号默认每日解析次数：").append(curDefaultLimit).append(" 次\n");
            sb.append("新春喜庆专区：").append(curSpring ? "已开启（客户端抽屉可见入口）" : "已关闭（客户端抽屉隐藏入口）");
            sb.append("\n（各角色额度互相独立，改普通用户不影响特权角色；改完立即生效）");
            LinearLayout l = new LinearLayout(this);
            l.setOrientation(LinearLayout.VERTICAL);
            TextView t = body(sb.toString());
            l.addView(t);
            setList(paneSet, l);
            announce("系统设置已更新");
        });
    }

    private void promptSetting(String key, String title, int min, int max) {
        if (needCred()) return;
        // The dialog starts with the cached value. Before any settings load that is the field
        // default, for example 100 for maxShareFileMB.
        int cur = currentSettingValue(key);
        promptNumber(title, "可填 " + min + " ~ " + max, String.valueOf(cur), min, max, n ->
                actSimple("/api/admin/settings/set", newBody().put(key, n), "修改系统设置",
                        paneSet, this::loadSettings));
    }

    private int currentSettingValue(String key) {
        // Covers the five numeric keys used by the setting buttons. Any other key starts the
        // dialog at 0.
        if ("maxShareFileMB".equals(key)) return curMaxFile;
        if ("maxShareTotalMB".equals(key)) return curMaxTotal;
        if ("defaultDailyLimit".equals(key)) return curDefaultLimit;
        if ("freeUserShareMB".equals(key)) return curFreeUserMB;
        if ("freeUserDailyUploads".equals(key)) return curFreeUserUploads;
        return 0;
    }

    /** 开启/关闭「新春喜庆专区」：写服务器设置，客户端下次进入生效。 */
    private void toggleSpring() {
        if (needCred()) return;
        // The next state comes from the value cached by the last loadSettings. Before any settings
        // load the state is unknown, so the toggle asks for a load instead of sending a request.
        if (!springKnown) { announce(SPRING_UNKNOWN); return; }
        // The new state is the opposite of the cached one. If the cache is stale, the request can
        // set the state the server already has.
        boolean next = !curSpring; // 当前开→关,当前关→开
        actSimple("/api/admin/settings/set", newBody().put("springFestivalEnabled", next),
                next ? "开启新春专区" : "关闭新春专区", paneSet, () -> {
                    // The cache is updated before loadSettings runs, so the value is correct even
                    // if that reload fails.
                    curSpring = next; // 成功后同步缓存
                    announce("新春喜庆专区已" + (next ? "开启" : "关闭") + "，客户端下次进入生效");
                    loadSettings();
                });
    }

    // ---------- ⑧ 会话附件与社交板块 ----------

    /**
     * 加载会话附件清单 + 社交论坛/问题反馈发言,渲染进 paneSocial。
     * 两个接口依次请求，任一失败即提示失败。
     */
    private void loadSocial() {
        // The board request starts only after the attachment request succeeds, and the pane is
        // filled only when both have answered. A failure at either step leaves the loading hint.
        if (needCred()) return;
        announce("正在加载附件与板块…");
        resetList(paneSocial);
        // 1) 附件清单。
        com.ixverix.dibeta.CloudAdminApi.get("/api/attach/admin/list", credential, (ok, r, msg, code) -> {
            if (isFinishing()) return;
            if (!ok) { onFail("加载附件列表", msg, code); return; }
            org.json.JSONArray attachItems = r.optJSONArray("items");
            // 2) 再拉发言清单（社交论坛 + 问题反馈）。
            com.ixverix.dibeta.CloudAdminApi.get("/api/board/admin/list", credential, (ok2, r2, msg2, code2) -> {
                if (isFinishing()) return;
                if (!ok2) { onFail("加载板块发言", msg2, code2); return; }
                org.json.JSONArray postItems = r2.optJSONArray("items");
                LinearLayout col = new LinearLayout(this);
                col.setOrientation(LinearLayout.VERTICAL);

                // —— 附件区 ——
                col.addView(label("会话附件（含板块图片）", varAccentColor(), 14, true));
                // A missing items array counts as zero, so the empty hint is shown and the loop
                // does not run.
                int aCount = attachItems == null ? 0 : attachItems.length();
                if (aCount == 0) col.addView(emptyHint("暂无附件。"));
                for (int i = 0; i < aCount; i++) {
                    JSONObject a = attachItems.optJSONObject(i);
                    if (a == null) continue;
                    String name = a.optString("name", "未命名");
                    long size = a.optLong("size", 0);
                    String scope = a.optString("scope", "conv");
                    String token = a.optString("token", "");
                    // The spoken description has the exact byte count, scope and link state, while
                    // the visible text shows only the name and a rounded size from fmtBytes.
                    String line = "附件 " + name + "，" + size + " 字节，范围 " + scope
                            + (a.optBoolean("linked", false) ? "，已关联会话" : "，未关联");
                    col.addView(itemText(name + "（" + fmtBytes(size) + "）", line));
                    LinearLayout row = row();
                    row.addView(smallButton("打开 / 下载", 0xFF1A6FD4,
                            v -> openWeb(a.optString("link", "/"))), weightLp());
                    row.addView(smallButton("删除附件", 0xFFB91C1C,
                            v -> confirmDeleteAttach(token)), weightLp());
                    col.addView(row, topMargin(dp(2)));
                }

                // —— 发言区（社交论坛 + 问题反馈）——
                col.addView(label("社交论坛 / 问题反馈发言", varAccentColor(), 14, true), topMargin(dp(10)));
                int pCount = postItems == null ? 0 : postItems.length();
                if (pCount == 0) col.addView(emptyHint("暂无发言。"));
                for (int i = 0; i < pCount; i++) {
                    JSONObject p = postItems.optJSONObject(i);
                    if (p == null) continue;
                    String board = p.optString("board", "forum");
                    // The post id is read as an int, unlike message ids, which are read as longs.
                    // A missing id becomes -1 and is still sent by this row's buttons.
                    int id = p.optInt("id", -1);
                    String nick = p.optString("nick", "匿名");
                    String text = p.optString("text", "");
                    boolean hidden = p.optBoolean("hidden", false);
                    String line = (hidden ? "已隐藏，" : "") + "板块 " + board + "，" + nick + "：" + text;
                    // The visible text trims long posts to 80 characters, while the content
                    // description keeps the full text.
                    col.addView(itemText((hidden ? "【已隐藏】" : "") + nick + "：" + clip(text, 80), line));
                    LinearLayout row = row();
                    // 隐藏/恢复 + 删除发言，按板块与 id 操作。
                    row.addView(smallButton(hidden ? "恢复显示" : "隐藏", 0xFF6B7280,
                            v -> boardOp(board, id, hidden ? "unhide" : "hide")), weightLp());
                    row.addView(smallButton("删除发言", 0xFFB91C1C,
                            v -> boardOp(board, id, "delete")), weightLp());
                    col.addView(row, topMargin(dp(2)));
                }
                setList(paneSocial, col);
                announce("附件与板块已加载：" + aCount + " 个附件、" + pCount + " 条发言");
            });
        });
    }

    /** 截断长发言摘要,避免面板被大段正文撑爆。 */
    private String clip(String s, int n) {
        if (s == null) return "";
        // Counts UTF-16 units: a 100-character post becomes its first 80 characters plus "…", and
        // text of 80 characters or fewer is returned unchanged.
        return s.length() <= n ? s : s.substring(0, n) + "…";
    }

    private String fmtBytes(long b) {
        // Rounds down to whole units, unlike fmtSize: 1536 bytes shows as "1 KB", and 1,572,864
        // bytes shows as "1 MB".
        if (b < 1024) return b + " B";
        if (b < 1024 * 1024) return (b / 1024) + " KB";
        return (b / (1024 * 1024)) + " MB";
    }

    /** 二次确认后删除一个附件。 */
    private void confirmDeleteAttach(String token) {
        // The actual delete happens only when the dialog's delete button is pressed; then the
        // attachment and board lists load again.
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("删除附件")
                .setMessage("确定删除这个附件吗？会同时从关联会话里摘掉附件标记，正文保留。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (d, w) -> actSimple("/api/attach/admin/delete",
                        newBody().put("token", token), "删除附件", paneSocial, this::loadSocial))
                .show();
    }

    /** 对板块里的某条发言做 hide/unhide/delete。 */
    private void boardOp(String board, int id, String op) {
        // Any op other than hide or unhide is labeled as a delete. The server receives the op
        // string unchanged, together with the board and id.
        String title = "hide".equals(op) ? "隐藏" : "unhide".equals(op) ? "恢复" : "删除";
        actSimple("/api/board/admin/set",
                newBody().put("board", board).put("id", id).put("op", op),
                title + "发言", paneSocial, this::loadSocial);
    }

    /**
     * Action bodies come from here. JObj's put returns the object, so fields can be chained inline
     * when a request is built.
     */
    private static JObj newBody() { return new JObj(); }

    // ---------- 立即重启服务器 ----------

    /** 收集原因、给出估计恢复时长，确认后才真正下发。 */
    private void promptRestartServer() {
        if (needCred()) return;
        // 上次重启记录（用于提示）
        final String[] lastNote = { "暂无历史记录" };
        SharedPreferences prefs = getSharedPreferences("cloud_admin_restart", MODE_PRIVATE);
        String lastReason = prefs.getString("last_reason", "");
        // -1 means no countdown has ever finished. The duration is stored only when
        // startRestartCountdown reaches zero.
        long lastActual = prefs.getLong("last_actual_seconds", -1);
        // The stored value is a whole number of seconds, so %.1f always shows ".0"; for example, 4
        // becomes "4.0".
        if (lastActual >= 0) lastNote[0] = "上次重启耗时约 " + String.format("%.1f", (double) lastActual) + " 秒"
                + (lastReason != null && !lastReason.isEmpty() ? "，原因：" + lastReason : "");

        // 弹原因对话框
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(8), dp(20), 0);
        TextView tip = body("预计约 3 秒恢复；期间直链/账号/管理接口短暂中断。\n" + lastNote[0] + "\n\n请填写本次重启原因（用户端维护提示会显示）：");
        tip.setTextColor(textSecColor());
        form.addView(tip);
        EditText etReason = input("重启原因", "例如：修复上传接口 / 系统维护 / 更新影视源", false);
        etReason.setSingleLine(true);
        form.addView(etReason);

        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("立即重启服务器")
                .setView(form)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认重启", (d, w) -> {
                    String reason = etReason.getText().toString().trim();
                    announce("正在下发重启指令，预计 3 秒恢复…");
                    JSONObject rb = new JSONObject();
                    // An empty reason is replaced by "后台手动重启", so the server always receives a
                    // non-empty reason.
                    try { rb.put("reason", reason.isEmpty() ? "后台手动重启" : reason); } catch (Throwable ignored) {}
                    CloudAdminApi.post("/api/admin/restart", credential, rb, (ok, r, m, code) -> {
                        if (isFinishing()) return;
                        if (!ok) { onFail("重启服务器", m, code); return; }
                        // Uses the server's estimatedSeconds when it is present, and 3 otherwise,
                        // including when the response is null.
                        int est = 3;
                        if (r != null) est = r.optInt("estimatedSeconds", 3);
                        // 记录原因与下发时间，供下次提示用
                        String usedReason = reason.isEmpty() ? "后台手动重启" : reason;
                        // Stores the start time for the countdown to measure from, along with the
                        // reason shown in the next restart dialog.
                        getSharedPreferences("cloud_admin_restart", MODE_PRIVATE)
                                .edit().putString("last_reason", usedReason)
                                .putLong("restart_started_at", System.currentTimeMillis())
                                .putInt("last_estimate", est).apply();
                        announce("重启指令已下发（原因：" + usedReason + "），预计 " + est + " 秒恢复，请稍候重新加载");
                        startRestartCountdown(est);
                    });
                })
                .show();
    }

    /** 每秒播报一次剩余时间（文本提示，不阻塞）。 */
    private void startRestartCountdown(int seconds) {
        // Counts down from at least 1, so an estimate of 0 still produces one announcement. The
        // array lets the runnable change the count.
        final int[] remain = { Math.max(1, seconds) };
        android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
        Runnable tick = new Runnable() { @Override public void run() {
            if (isFinishing()) return;
            // With 3 seconds, it announces 3, 2 and 1 at about 0, 1 and 2 seconds. The pass about
            // one second later finds zero and records the elapsed time.
            if (remain[0] > 0) {
                announce("服务器重启中，预计 " + remain[0] + " 秒后恢复…");
                remain[0]--;
                h.postDelayed(this, 1000);
            } else {
                // 记录从「下发重启」到「倒计时归零」的秒数，供下次提示
                long started = getSharedPreferences("cloud_admin_restart", MODE_PRIVATE)
                        .getLong("restart_started_at", System.currentTimeMillis());
                // The elapsed seconds are cut to a whole number when stored; for example, 3.8 is
                // saved as 3.
                double actual = (System.currentTimeMillis() - started) / 1000.0;
                getSharedPreferences("cloud_admin_restart", MODE_PRIVATE)
                        .edit().putLong("last_actual_seconds", (long) actual).apply();
                announce("服务器应已恢复，可点各分区的「加载/刷新」重新读取数据");
            }
        }};
        // The first tick is posted at once, so the first announcement does not wait a second.
        h.post(tick);
    }

    // ---------- 通用操作 ----------

    /**
     * 执行一个无需额外输入的动作接口，成功/失败都给出明确反馈，
     * 成功后执行 refresh 回调（可为空）。
     */
    private void actSimple(String path, JSONObject body, String name, LinearLayout pane, Refresh refresh) {
        // Checks the credential again, because callers reach this from dialogs and buttons that
        // may run after the credential was cleared.
        if (needCred()) return;
        announce("正在执行：" + name + "…");
        CloudAdminApi.post(path, credential, body, (ok, r, m, code) -> {
            if (isFinishing()) return;
            // On failure, refresh is skipped, so the pane keeps what it showed before the action.
            if (!ok) { onFail(name, m, code); return; }
            announce(name + "成功");
            if (refresh != null) refresh.run();
        });
    }

    private void onFail(String name, String reason, int code) {
        // The status code and the raw message both go to friendlyError, which builds the text
        // shown after "失败：".
        announce(name + "失败：" + CloudAdminApi.friendlyError(code, reason));
        // Only auth-style codes get the extra toast about roles and developer keys. Other failures
        // get the status line alone.
        if (code == 401 || code == 403) {
            toast("若用云端账号进入，请确认已被设为管理员或开发者；也可改为填入开发者密钥");
        }
    }

    /**
     * Small callback types let lambdas and method references like this::loadMessages be passed to
     * the prompt and action helpers.
     */
    private interface Refresh { void run(); }
    private interface TextCb { void on(String v); }
    private interface NumCb { void on(int v); }

    private void promptText(String title, String hint, String pre, TextCb cb) {
        // Builds a multi-line dialog and passes the trimmed text to the callback. Whether empty
        // text is allowed is up to each caller.
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(10), dp(20), 0);
        EditText et = input(title, hint, false);
        et.setSingleLine(false);
        et.setMinLines(2);
        if (pre != null) et.setText(pre);
        form.addView(et);
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle(title).setView(form).setNegativeButton("取消", null)
                .setPositiveButton("确定", (d, w) -> cb.on(et.getText().toString().trim())).show();
    }

    private void promptNumber(String title, String hint, String pre, int min, int max, NumCb cb) {
        // Integer.parseInt rejects non-numbers and values beyond the int range, such as
        // "99999999999", with "请填数字". A value like 3000 against a maximum of 2048 gets the range
        // message instead. Both cases keep the callback from running.
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(10), dp(20), 0);
        EditText et = input(title, hint, false);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (pre != null) et.setText(pre);
        form.addView(et);
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle(title).setView(form).setNegativeButton("取消", null)
                .setPositiveButton("保存", (d, w) -> {
                    String s = et.getText().toString().trim();
                    int n;
                    try { n = Integer.parseInt(s); } catch (Exception e) { announce("请填数字"); return; }
                    if (n < min || n > max) { announce("请填 " + min + " 到 " + max + " 之间的数字"); return; }
                    cb.on(n);
                }).show();
    }

    private void copy(String text, String tip) {
        // A null or empty value is reported, not copied, which covers missing IDs and links from
        // the server.
        if (text == null || text.isEmpty()) { announce(tip + "为空，无法复制"); return; }
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // On success, the copied text itself is read out in the status line, so its value is
            // both visible and announced.
            if (cm != null) { cm.setPrimaryClip(ClipData.newPlainText(tip, text)); announce(tip + " " + text + " 已复制"); }
            else announce("复制失败，请手动记录：" + text);
        } catch (Exception e) { announce("复制失败：" + msg(e)); }
    }

    private void openWeb(String path) {
        try {
            Intent i = new Intent(this, InnerBrowserActivity.class);
            // 在路径后附加 sharecode 参数
            String sep = (path.indexOf('?') >= 0) ? "&" : "?";
            String url = "https://admin-backend.example" + path + sep + "sharecode=YOUR_SHARE_CODE";
            // The full URL goes through the access gate's decorate before it is handed to the
            // in-app browser.
            i.putExtra("url", AccessGate.get().decorate(url));
            startActivity(i);
        } catch (Exception e) { announce("打开网页失败：" + msg(e)); }
    }

    /** 显著的操作状态反馈（无障碍：焦点 + 播报）。 */
    private void announce(String msgText) {
        // Updating the text, the content description and the accessibility announcement together
        // makes each status change both visible and spoken.
        if (statusText != null) {
            statusText.setText(msgText);
            statusText.setContentDescription("操作状态：" + msgText);
            statusText.announceForAccessibility(msgText);
        } else {
            // A toast is used only when no statusText exists yet, which is before prepareRoot has
            // run.
            Toast.makeText(this, msgText, Toast.LENGTH_SHORT).show();
        }
    }

    // ---------- 格式化 ----------

    private TextView itemText(String msg, String desc) {
        // List entries share one look: soft panel background, padding and a top margin. The
        // content description is set separately so that the spoken text can carry more than the
        // visible text.
        TextView t = label(msg, textPriColor(), 13, false);
        t.setLineSpacing(dp(2), 1.2f);
        t.setPadding(dp(10), dp(8), dp(10), dp(8));
        t.setContentDescription(desc);
        setViewBg(t, GlassPanel.panelSoft(this, 14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        t.setLayoutParams(lp);
        return t;
    }

    private static String statusName(String s) {
        // Only "rejected" and "deleted" get their own labels, and every other status, including
        // unknown ones, shows as normal.
        if ("rejected".equals(s)) return "已打回";
        if ("deleted".equals(s)) return "已删除";
        return "正常";
    }

    private static String fmt(long ms) {
        // Zero or negative timestamps show as a dash. Other values are formatted in the device's
        // default time zone.
        if (ms <= 0) return "—";
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(new java.util.Date(ms));
    }

    private static String fmtSize(long b) {
        // Gives decimals, unlike fmtBytes: 1536 bytes becomes "1.5 KB", and 1,048,576 bytes
        // becomes "1.00 MB".
        if (b < 1024) return b + " B";
        if (b < 1024 * 1024) return String.format(java.util.Locale.US, "%.1f KB", b / 1024.0);
        return String.format(java.util.Locale.US, "%.2f MB", b / 1048576.0);
    }

    private static String msg(Throwable e) {
        // Falls back to the exception's simple class name when the message is null or empty, so
        // error text is never blank.
        String m = e.getMessage();
        return (m == null || m.isEmpty()) ? e.getClass().getSimpleName() : m;
    }

    // ---------- 组件（玻璃风格）----------

    private EditText input(String name, String hint, boolean password) {
        // Single-line by default; promptText turns this off afterwards. The name is used only in
        // the content description, where it is joined with the hint.
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setTextSize(14);
        et.setTextColor(textPriColor());
        et.setHintTextColor(hintColor());
        et.setSingleLine(true);
        et.setPadding(dp(12), dp(10), dp(12), dp(10));
        et.setContentDescription(name + "，" + hint);
        // The password variation hides the developer key as it is typed. Other fields use plain
        // text, and promptNumber and the URL dialog replace the type later.
        et.setInputType(password ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) : InputType.TYPE_CLASS_TEXT);
        setViewBg(et, GlassPanel.panelSoft(this, 14));
        return et;
    }

    private LinearLayout card() {
        // Sections and panes all use this vertical glass card with a shadow.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        setViewBg(card, GlassPanel.panel(this, GlassPanel.RADIUS_CARD));
        applyCardShadow(card);
        return card;
    }

    private LinearLayout row() {
        // A bare horizontal row. Children given weightLp share its width equally.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    private TextView label(String text, int color, float sp, boolean bold) {
        // Every label is focusable so that screen readers stop on it, including body text and list
        // entries built from it.
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setFocusable(true);
        return tv;
    }

    private TextView body(String text) {
        // Full-width body text with an 8dp top margin set on its own layout params. A caller
        // passing topMargin to addView replaces them.
        TextView tv = label(text, textPriColor(), 13, false);
        tv.setLineSpacing(dp(2), 1.2f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        tv.setLayoutParams(lp);
        return tv;
    }

    private TextView smallButton(String text, int bg, View.OnClickListener click) {
        TextView btn = new TextView(this);
        btn.setText(text);
        btn.setTextSize(13);
        btn.setTextColor(whiteColor());
        btn.setGravity(Gravity.CENTER);
        btn.setClickable(true);
        btn.setFocusable(true);
        // 按钮最小高度 44dp，保证触控热区充足。
        btn.setMinimumHeight(dp(44));
        // The content description repeats the button text, because the button is a TextView and
        // not a Button.
        btn.setContentDescription(text);
        setViewBg(btn, GlassPanel.pillButton(this, GlassPanel.RADIUS_PILL));
        btn.setOnClickListener(click);
        return btn;
    }

    private LinearLayout.LayoutParams weightLp() {
        // A zero width with weight 1 shares the row equally among buttons and spacers, with 4dp
        // gaps on each side.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(dp(4), 0, dp(4), 0);
        return lp;
    }

    private LinearLayout.LayoutParams topMargin(int px) {
        // Full-width layout params used to stack cards, rows and lists with a given gap above each
        // one.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = px;
        return lp;
    }

    /** 占位空白（保持两两一行对齐）。 */
    private TextView spacer() {
        TextView t = new TextView(this);
        // 占位占一个按钮的最小高度,与带文字按钮保持同一行高。
        t.setMinimumHeight(dp(44));
        // Hidden from accessibility so that screen readers skip the empty slot after an odd last
        // button.
        t.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return t;
    }
}
