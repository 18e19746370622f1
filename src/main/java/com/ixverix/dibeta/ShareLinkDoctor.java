/*
 * Checks a pasted share link and builds a repaired version of it. repair normalises the text and
 * appends the fixed sharecode, tokenOf extracts and validates the 24-character id, and isComplete
 * and diagnose combine these checks. diagnose runs its checks in a fixed order (token, host,
 * sharecode, trailing slash) and stops at the first failure, so the Report text describes only
 * that problem. fixedUrl is set from repair in every case. All methods are static and share no
 * state.
 */
package com.ixverix.dibeta;

/**
 * 直链体检医生。
 *
 * 链接缺少 ?sharecode=xxx 访问凭据时，网关会直接返回
 *   「链接不完整 / 链接缺少必要信息」
 * 这个提示页。这里按标识、域名、凭据、尾斜杠逐项检查粘贴的链接，
 * 给出原因、修复后的链接和下一步建议。
 */
public final class ShareLinkDoctor {
    public static final String HOST = "files.example";
    public static final String SHARE_CODE = "SHARE_CODE_PLACEHOLDER";

    private ShareLinkDoctor() {
    }

    public static final class Report {
        /** 链接主体是否识别出 24 位链接标识。 */
        public boolean tokenOk;
        /** 链接标识（24 位）。未识别为空串。 */
        public String token = "";
        /** 链接域名/格式是否指向本服务。 */
        public boolean hostOk;
        /** 链接是否完整：有标识、域名正确、含 sharecode 且无尾斜杠。 */
        public boolean complete;
        /** 修复后的链接（输入为空时为空串）。 */
        public String fixedUrl = "";
        /** 一句话结论。 */
        public String title = "";
        /** 解释：为何打不开。 */
        public String detail = "";
        /** 给用户的下一步。 */
        public String advice = "";
    }

    /** 去掉 http 前的多余文字和尾部斜杠，给 /s/ 相对路径补上域名，并补上 sharecode。 */
    public static String repair(String pasted) {
        if (pasted == null) return "";
        String value = pasted.trim();
        if (value.isEmpty()) return "";

        int httpIndex = value.indexOf("http");
        if (httpIndex > 0) {
            value = value.substring(httpIndex);
        }
        // Slashes are stripped before the sharecode is appended, so "…/s/abc/" becomes
        // "…/s/abc?sharecode=…" rather than "…/abc/?sharecode=…".
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        if (value.startsWith("/s/")) {
            value = "https://" + HOST + value;
        } else if (value.startsWith(HOST + "/")) {
            value = "https://" + value;
        }
        // Text that still doesn't start with "http" gets no sharecode. The separator is "&" when a
        // query string already exists.
        if (value.startsWith("http") && !value.contains("sharecode=")) {
            value = value + (value.contains("?") ? "&" : "?") + "sharecode=" + SHARE_CODE;
        }
        return value;
    }

    /** 是否是可直接复制分享的「完整」直链（含标识、含 sharecode、无尾斜杠）。 */
    public static boolean isComplete(String pasted) {
        if (pasted == null) return false;
        String value = pasted.trim();
        return value.startsWith("http")
                && value.contains("sharecode=")
                && tokenOf(value) != null
                && !value.endsWith("/");
    }

    /** 取 /s/ 后面的 24 位小写十六进制标识，无效时返回 null。 */
    public static String tokenOf(String pasted) {
        if (pasted == null) return null;
        int idx = pasted.indexOf("/s/");
        if (idx < 0) return null;
        String tail = pasted.substring(idx + 3);
        int end = 0;
        while (end < tail.length() && Character.isLetterOrDigit(tail.charAt(end))) end++;
        String token = tail.substring(0, end);
        return token.length() == 24 && token.matches("[a-f0-9]{24}") ? token : null;
    }

    /** 体检并给出原因、修复后的链接与建议。 */
    public static Report diagnose(String pasted) {
        Report report = new Report();
        String fixed = repair(pasted);
        report.fixedUrl = fixed;
        String raw = pasted == null ? "" : pasted.trim();

        // diagnose inspects the trimmed raw input, not the repaired link, so the report describes
        // what the user actually pasted.
        report.token = tokenOf(raw) != null ? tokenOf(raw) : "";
        report.tokenOk = !report.token.isEmpty();
        // The host may appear anywhere in the text. A bare "/s/" path also passes, because repair
        // adds the domain to it.
        report.hostOk = raw.contains(HOST) || raw.startsWith("/s/");
        boolean hasShare = raw.contains("sharecode=");
        report.complete = report.tokenOk && report.hostOk && hasShare && !raw.endsWith("/");

        if (!report.tokenOk) {
            report.title = "这不是一条有效的文件直链";
            report.detail = "没有识别到 24 位链接标识。常见原因：复制时被截断、只复制了前半段，"
                + "或复制的是应用分享页地址而不是文件直链。";
            report.advice = "请回到「文件中转 / 直链平台」重新点「复制链接」，或让分享者发送完整链接。";
            return report;
        }

        if (!report.hostOk) {
            report.title = "链接域名不匹配";
            report.detail = "这条链接不是本服务的直链地址，网关无法识别。";
            report.advice = "请确认使用的是本应用生成的直链，不要手动改动域名。";
            return report;
        }

        if (!hasShare) {
            // 缺少 sharecode 访问凭据
            report.title = "链接不完整：缺少访问凭据（最常见的根因）";
            report.detail = "链接里没有 ?sharecode= 访问凭据。公网网关强制校验它，缺失时会直接返回"
                + "「链接不完整 / 链接缺少必要信息」的提示页，和域名解析、链接太长、所在地区都无关；"
                + "同一条链接在补全凭据的手机上就能正常下载。";
            report.advice = "点下方「一键修复并复制」，我会自动补上 sharecode 生成完整链接，再发给对方即可。";
            return report;
        }

        // This is reached only once a sharecode is present, for example with "…?sharecode=x/".
        if (raw.endsWith("/")) {
            report.title = "链接末尾多了一个斜杠";
            report.detail = "部分聊天软件粘贴时会自动补 /，网关会把它当成另一条不完整地址。";
            report.advice = "点「一键修复并复制」去掉尾部斜杠。";
            return report;
        }

        report.title = "链接格式完整";
        report.detail = "已含 24 位标识与 sharecode 访问凭据。若仍打不开，通常是文件已到期被回收、"
            + "被管理员下架，或网络临时不通，可点「云端体检」进一步确认。";
        report.advice = "可直接复制发给别人；也可用系统浏览器打开验证是否能弹出下载。";
        return report;
    }
}
