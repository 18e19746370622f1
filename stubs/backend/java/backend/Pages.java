/*
 * Stand-in backend: the web pages the app opens (BackendUrls on backend.example,
 * CloudAdminActivity on admin-backend.example, AccessGate's gate.html, the message and share
 * pages), built from the server's state. Admin pages ask for the credential (?key=).
 */
package backend;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

final class Pages {
    private static final String WEB = "backend.example admin-backend.example";

    private Pages() {}

    static void register(StubBackend b) {
        Store s = b.store;
        b.route(WEB, "GET", "/", r -> { synchronized (s) { return home(s, r); } });
        b.route(WEB, "GET", "/index.html", r -> { synchronized (s) { return home(s, r); } });
        b.route(WEB + " gate.example", "GET", "/gate.html", r -> { synchronized (s) { return gate(s, r); } });
        b.route(WEB, "GET", "/console", r -> { synchronized (s) { return console(s, r); } });
        b.route(WEB, "GET", "/admin.html", r -> { synchronized (s) { return adminMessages(s, r); } });
        b.route(WEB, "GET", "/share-admin.html", r -> { synchronized (s) { return shareAdmin(s, r); } });
        b.route(WEB, null, "/my.html", r -> { synchronized (s) { return my(s, r); } });
        b.route(WEB, null, "/my", r -> { synchronized (s) { return my(s, r); } });
        b.route(WEB, "GET", "/share.html", r -> { synchronized (s) { return share(s, r); } });
        b.route("cloudshare.example", "GET", "/share", r -> { synchronized (s) { return share(s, r); } });
        b.route(WEB, "GET", "/messages.html", r -> { synchronized (s) { return messages(s); } });
        b.route("messages.example", "GET", "/messages", r -> { synchronized (s) { return messages(s); } });
        b.route(WEB, "GET", "/sponsor-admin", r -> { synchronized (s) { return toolAdmin(s, r, "赞赏名单后台"); } });
        b.route(WEB, "GET", "/bookmark-admin", r -> { synchronized (s) { return toolAdmin(s, r, "网址收藏后台"); } });
        b.route(WEB, "GET", "/lx-admin", r -> { synchronized (s) { return toolAdmin(s, r, "音源管理后台"); } });
        // Installers and other files the operator put into the data folder's site/.
        b.route(WEB, "GET", "/*", r -> {
            synchronized (s) {
                File f = AdminApi.siteFile(s, r.path.substring(1));
                if (f == null || f.getName().endsWith(".html")) throw new ApiError(404, "页面或文件不存在：" + r.path);
                return Res.file(f, AdminApi.mimeOf(f.getName()), f.getName(), f.getName().endsWith(".apk"));
            }
        });
    }

    // ------------------------------------------------------------------ frame

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private static String time(long t) {
        return t <= 0 ? "—" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(t));
    }

    static String frame(String title, String body) {
        return "<!doctype html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;max-width:860px;margin:16px auto;padding:0 12px;line-height:1.6}"
                + "table{border-collapse:collapse;width:100%}td,th{border:1px solid #ccc;padding:4px 6px;text-align:left}"
                + ".muted{color:#666}</style></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    static String errorPage(String message) {
        return frame("无法打开", "<p>" + esc(message) + "</p>");
    }

    private static String sc(Req r) { return "sharecode=" + enc(r.query("sharecode")); }

    /** An admin page: with a valid ?key= its content, otherwise a form asking for the key. */
    private static Object gated(Store s, Req r, String title, String content) {
        Store.Cred c = s.credOrNull(r.query("key"));
        if (c == null) {
            String msg = r.query("key").isEmpty() ? "这是管理端页面，请填写管理员登录令牌或开发者密钥。" : "凭证无效或没有权限（需管理员或开发者）。";
            return Res.html(r.query("key").isEmpty() ? 401 : 403, frame(title, "<p>" + msg + "</p>"
                    + "<form method=\"get\"><input type=\"hidden\" name=\"sharecode\" value=\"" + esc(r.query("sharecode")) + "\">"
                    + "<input type=\"password\" name=\"key\" placeholder=\"令牌或密钥\"> <button>进入</button></form>"));
        }
        return Res.html(200, frame(title, "<p class=\"muted\">身份：" + esc(c.account == null ? "开发者密钥" : c.account.username + "（" + c.role + "）") + "</p>" + content));
    }

    // ------------------------------------------------------------------ pages

    private static Object home(Store s, Req r) {
        StringBuilder b = new StringBuilder("<p>软件的云端服务：账号、云备份、消息中心、文件中转与管理后台。</p><ul>");
        String[][] links = { { "/gate.html", "唯一认证网页" }, { "/my.html", "我的账号" }, { "/share.html", "文件中转（直链）" },
                { "/messages.html", "消息中心" }, { "/console", "统一后台" }, { "/admin.html", "消息中心管理端" },
                { "/share-admin.html", "直链审核后台" } };
        for (String[] l : links) b.append("<li><a href=\"").append(l[0]).append('?').append(sc(r)).append("\">").append(l[1]).append("</a></li>");
        b.append("</ul><h2>安装包</h2>");
        int n = 0;
        for (File f : AdminApi.siteFiles(s)) {
            if (!f.getName().endsWith(".apk")) continue;
            n++;
            String name = AdminApi.rel(s, f);
            b.append("<p><a href=\"/").append(esc(name)).append('?').append(sc(r)).append("\">").append(esc(name)).append("</a> ")
                    .append(f.length()).append(" 字节，更新于 ").append(time(f.lastModified())).append("</p>");
        }
        if (n == 0) b.append("<p class=\"muted\">服务端还没有放置安装包。</p>");
        return Res.html(200, frame("官网首页", b.toString()));
    }

    private static Object gate(Store s, Req r) {
        Map<String, Object> st = AccountApi.gateStatus(s, r.query("acct"));
        boolean unlocked = Boolean.TRUE.equals(st.get("unlocked"));
        String body = "<p>设备编号：" + esc(r.query("cid").isEmpty() ? "（未提供）" : r.query("cid")) + "</p>"
                + "<p>认证状态：" + (unlocked ? "已放行，身份 " + esc((String) st.get("role")) : "未放行") + "</p>"
                + "<p class=\"muted\">按账号认证：在软件里登录云端账号，账号被开发者设为管理员或开发者后即自动放行；"
                + "本页不发放任何身份。</p>";
        return Res.html(200, frame("唯一认证网页", body));
    }

    private static Object console(Store s, Req r) {
        StringBuilder b = new StringBuilder("<table><tr><th>账号</th><th>账号 ID</th><th>身份</th><th>状态</th><th>注册</th></tr>");
        for (Store.Account a : s.accounts.values()) {
            b.append("<tr><td>").append(esc(a.username)).append("</td><td>").append(esc(a.uid)).append("</td><td>")
                    .append(esc(a.role)).append(a.unlimited ? "，无限放行" : "").append("</td><td>").append(a.disabled ? "已禁用" : "正常")
                    .append("</td><td>").append(time(a.createdAt)).append("</td></tr>");
        }
        b.append("</table><p>留言 ").append(s.messages.size()).append(" 条，直链 ").append(s.shares.size())
                .append(" 个，板块发言 ").append(s.boardItems.size()).append(" 条，附件 ").append(s.attachments.size()).append(" 个。</p>");
        return gated(s, r, "统一后台", b.toString());
    }

    private static Object adminMessages(Store s, Req r) {
        StringBuilder b = new StringBuilder("<table><tr><th>编号</th><th>作者</th><th>内容</th><th>状态</th><th>评论</th></tr>");
        for (Store.Msg m : s.messages) {
            b.append("<tr><td>").append(m.id).append("</td><td>").append(esc(m.nick)).append("</td><td>").append(esc(m.text))
                    .append("</td><td>").append(m.hidden ? "已隐藏" : "公开").append(m.isSystem ? "，官方" : "").append("</td><td>")
                    .append(m.comments.size()).append("</td></tr>");
        }
        return gated(s, r, "消息中心管理端", b.append("</table>").toString());
    }

    private static Object shareAdmin(Store s, Req r) {
        StringBuilder b = new StringBuilder("<table><tr><th>文件</th><th>大小</th><th>状态</th><th>下载</th><th>上传者</th><th>时间</th></tr>");
        for (Store.Share sh : s.shares.values()) {
            b.append("<tr><td>").append(esc(sh.name)).append("</td><td>").append(sh.size).append("</td><td>").append(esc(sh.status))
                    .append(sh.reviewNote.isEmpty() ? "" : "：" + esc(sh.reviewNote)).append("</td><td>").append(sh.downloads)
                    .append("</td><td>").append(esc(sh.clientId)).append("</td><td>").append(time(sh.createdAt)).append("</td></tr>");
        }
        return gated(s, r, "直链审核后台", b.append("</table>").toString());
    }

    private static Object my(Store s, Req r) throws Exception {
        String form = "<form method=\"post\" action=\"?" + esc(sc(r)) + "\"><input name=\"username\" placeholder=\"用户名\"> "
                + "<input type=\"password\" name=\"password\" placeholder=\"密码\"> <button>登录查看</button></form>";
        if (!"POST".equals(r.method)) return Res.html(200, frame("我的账号", "<p>登录云端账号，查看账号信息、云备份与额度。</p>" + form));
        Map<String, String> f = r.form();
        Store.Account a = s.accounts.get(f.getOrDefault("username", "").trim().toLowerCase(Locale.ROOT));
        if (a == null || !Store.checkSecret(f.getOrDefault("password", ""), a.pwSalt, a.pwHash)) {
            return Res.html(401, frame("我的账号", "<p>用户名或密码错误</p>" + form));
        }
        Map<String, Object> q = s.quotaJson(a);
        String body = "<p>账号：" + esc(a.username) + "，账号 ID " + esc(a.uid.isEmpty() ? "—" : a.uid) + "，身份 " + esc(a.role)
                + (a.disabled ? "（已禁用）" : "") + "</p><p>今日解析：已用 " + q.get("used") + " 次，每日 " + q.get("dailyLimit")
                + " 次" + (Boolean.TRUE.equals(q.get("unlimited")) ? "（不限次）" : "") + "</p><p>云备份："
                + (a.backup == null ? "无" : "有，更新于 " + time(a.backupAt)) + "</p>";
        return Res.html(200, frame("我的账号", body));
    }

    private static Object share(Store s, Req r) {
        String cid = r.query("cid");
        StringBuilder b = new StringBuilder("<p>用软件上传文件，生成 3 / 7 / 30 / 365 天或永久有效的直链。</p>");
        if (cid.isEmpty()) {
            b.append("<form method=\"get\"><input type=\"hidden\" name=\"sharecode\" value=\"").append(esc(r.query("sharecode")))
                    .append("\"><input name=\"cid\" placeholder=\"上传者 ID\"> <button>查看我的直链</button></form>");
        } else {
            long now = System.currentTimeMillis();
            int n = 0;
            for (Store.Share sh : s.shares.values()) {
                if (!cid.equals(sh.clientId) || "deleted".equals(sh.status) || ShareApi.expired(sh, now)) continue;
                n++;
                b.append("<p><a href=\"/s/").append(sh.token).append('?').append(sc(r)).append("\">").append(esc(sh.name))
                        .append("</a> ").append(sh.size).append(" 字节，下载 ").append(sh.downloads).append(" 次，")
                        .append(sh.expiresAt == 0 ? "永久有效" : "到期 " + time(sh.expiresAt)).append("</p>");
            }
            if (n == 0) b.append("<p class=\"muted\">没有有效的直链。</p>");
        }
        return Res.html(200, frame("文件中转", b.toString()));
    }

    private static Object messages(Store s) {
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (int i = s.messages.size() - 1; i >= 0; i--) {
            Store.Msg m = s.messages.get(i);
            if (m.hidden) continue;
            n++;
            b.append("<h3>").append(m.isSystem ? "【官方】" : "").append(esc(m.nick)).append(" <span class=\"muted\">")
                    .append(time(m.time)).append("</span></h3><p>").append(esc(m.text)).append("</p><ul>");
            for (Store.Comment c : m.comments) {
                b.append("<li>").append(esc(c.nick)).append(c.byDev ? "（开发者）" : "").append("：")
                        .append(esc(c.text.isEmpty() && c.attachToken != null ? "［附件］" : c.text)).append("</li>");
            }
            b.append("</ul>");
        }
        if (n == 0) b.append("<p class=\"muted\">还没有留言。</p>");
        return Res.html(200, frame("消息中心", b.toString()));
    }

    private static Object toolAdmin(Store s, Req r, String title) {
        return gated(s, r, title, "<p class=\"muted\">这里的条目由对应的服务维护，目前没有记录。</p>");
    }
}
