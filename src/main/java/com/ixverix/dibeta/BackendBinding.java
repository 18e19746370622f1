package com.ixverix.dibeta;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 后台绑定登记：软件里接进后台的每项能力，登记它在本地版后台的分区、在网页版里的归属页面，
 * 以及本机此刻的状态。后台管理页按这份登记列清单，gated 的能力只对已放行账号展示。
 */
public final class BackendBinding {

    public static final class Cap {
        public final String name;
        /** 本地版（后台管理页）分区。 */
        final String pane;
        /** 网页版归属页面（BackendUrls 清单里的路径）。 */
        final String web;
        /** 管理员专属能力。 */
        public final boolean gated;
        /** 本机状态（登记时读出）；没有本机状态的能力为 null。 */
        final String state;

        Cap(String name, String pane, String web, boolean gated, String state) {
            this.name = name; this.pane = pane; this.web = web; this.gated = gated; this.state = state;
        }
    }

    private BackendBinding() {}

    public static List<Cap> all(Context ctx) {
        String account = accountState(ctx);
        List<Cap> l = new ArrayList<>();
        l.add(new Cap("消息 / 会话 / 板块", "② 消息中心管理、⑧ 会话附件与社交板块", "/console、/admin.html", true, null));
        l.add(new Cap("直链审核 / 文件中转", "③ 直链审核", "/share-admin.html、/share.html", true, null));
        l.add(new Cap("云端账号与额度", "⑤ 云端账号与权限", "/console、/my.html", true, account));
        l.add(new Cap("系统设置 / 密钥 / 公告", "⑥ 系统设置", "/console", true, null));
        l.add(new Cap("官网与安装包", "⑦ 官网与安装包、⑨ 指令与安装包下载", "/、/ixverix-latest.apk", true, null));
        l.add(new Cap("音视频在线直链", "⑪ 音视频在线直链管理", "/console", true, null));
        l.add(new Cap("我的账号 / 云备份", "—", "/my.html", false, account));
        l.add(new Cap("赞赏名单", "—", "/sponsor-admin", false, null));
        l.add(new Cap("网址收藏", "—", "/bookmark-admin", false, null));
        l.add(new Cap("LX 音源", "—", "/lx-admin", false, lxState(ctx)));
        l.add(new Cap("后台访问地址", "⑨ 后台访问地址", "/gate.html", false, "当前地址集：" + BackendUrls.setName(ctx)));
        return l;
    }

    /** 一行：能力 → 本地版分区｜网页版归属｜本机状态。 */
    public static String line(Cap c) {
        StringBuilder sb = new StringBuilder("· ").append(c.name)
                .append("\n    本地版：").append(c.pane)
                .append("｜网页版：").append(c.web);
        if (c.state != null) sb.append("｜本机：").append(c.state);
        return sb.toString();
    }

    private static String accountState(Context ctx) {
        try {
            CloudAccountStore s = new CloudAccountStore(ctx);
            if (!s.isLoggedIn()) return "未登录云端账号";
            return "已登录 " + s.getUsername() + "（" + s.getRole() + "）";
        } catch (Throwable t) { return "读取失败"; }
    }

    private static String lxState(Context ctx) {
        try {
            List<LxSourceStore.Item> items = new LxSourceStore(ctx).list();
            int on = 0;
            for (LxSourceStore.Item it : items) if (it.enabled) on++;
            return "已导入 " + items.size() + " 个，启用 " + on + " 个";
        } catch (Throwable t) { return "读取失败"; }
    }
}
