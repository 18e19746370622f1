/*
 * Sorts an Android package into one of three filing states, FILED, NOT_FILED or UNKNOWN. It does
 * so by matching the package against fixed tables of installer store names, exact package names,
 * package-name prefixes and manifest meta-data keys. checkInstalledApp queries the PackageManager
 * for an installed package and runs a fixed sequence of tests, returning at the first one that
 * decides. checkApkFile applies only the package-name tests. The static tables are built once at
 * class load and only read afterwards, and no method keeps state between calls. The remaining
 * methods turn a state into a label, a description or an ARGB color for display.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Static-only helper: it declares no instance fields or constructors, and every public method is
 * called on the class itself.
 */
public class IcpFilingChecker {

    /**
     * Each constant carries a fixed Chinese display label, which getLabel returns and
     * getStatusLabel forwards.
     */
    public enum IcpStatus {
        FILED("已备案"),
        NOT_FILED("未备案"),
        UNKNOWN("未知");

        private final String label;

        IcpStatus(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Exact installer package names that make checkInstalledApp return FILED for a non-system app.
     * The test is HashSet.contains, so the name must match in full and in the same case. This set
     * is checked before FOREIGN_APP_STORES, so an installer listed in both gives FILED.
     */
    private static final Set<String> CHINESE_APP_STORES = new HashSet<>(Arrays.asList(
            "com.huawei.appmarket",
            "com.xiaomi.market",
            "com.oppo.market",
            "com.vivo.appstore",
            "com.bbk.appstore",
            "com.heytap.market",
            "com.meizu.mstore",
            "com.zte.mhy",
            "com.lenovo.leos.appstore",
            "com.coolapk.market",
            "com.wandoujia.phoenix2",
            "com.tencent.android.qqdownloader",
            "com.baidu.appsearch",
            "com.qihoo.appstore",
            "com.pp.assistant",
            "com.hiapk.marketpho",
            "cn.goapk.market",
            "com.yingyonghui.market",
            "com.dragon.android.pandaspace",
            "com.samsung.android.app.galaxy.store"
    ));

    /**
     * Exact installer package names that give NOT_FILED for a non-system app, consulted only after
     * CHINESE_APP_STORES missed. An installer found in neither set, or a null installer, leaves
     * the decision to the name, meta-data and resource tests that follow.
     */
    private static final Set<String> FOREIGN_APP_STORES = new HashSet<>(Arrays.asList(
            "com.android.vending",
            "com.amazon.venezia",
            "com.sec.android.app.samsungapps",
            "com.apkpure.aegon",
            "com.aurora.store",
            "org.fdroid.fdroid",
            "com.apkpure.appshare"
    ));

    /**
     * Exact package names counted as FILED. Matching is whole-string equality, so a variant with
     * an added suffix such as ".debug" is not found here, though it may still match an entry in
     * CHINESE_DEV_PREFIXES.
     */
    private static final Set<String> KNOWN_CHINESE_APPS = new HashSet<>(Arrays.asList(
            "com.tencent.mm",
            "com.tencent.mobileqq",
            "com.tencent.tim",
            "com.tencent.qqlite",
            "com.sina.weibo",
            "com.zhihu.android",
            "com.douban.frodo",
            "com.xingin.xhs",
            "com.tencent.wework",
            "com.alibaba.android.rimet",
            "com.bytedance.lark",
            "com.bytedance.feishu",
            "com.eg.android.AlipayGphone",
            "com.tencent.wxpay",
            "com.jd.jrapp",
            "com.antfortune.wealth",
            "com.chinamworld.boc",
            "com.icbc.elife",
            "com.ccb.longjiLife",
            "com.chinamworld.main",
            "com.hexin.plat.android",
            "com.eastmoney.android.berlin",
            "com.xueqiu.android",
            "com.unionpay",
            "com.taobao.taobao",
            "com.jingdong.app.mall",
            "com.xunmeng.pinduoduo",
            "com.sankuai.meituan",
            "com.alibaba.xianyu",
            "com.alibaba.idlefish",
            "com.alibaba.1688",
            "com.alibaba.fliggy",
            "com.sdu.didi.psnger",
            "com.ctrip.android.view",
            "com.smile.gifmaker",
            "com.ss.android.ugc.aweme",
            "com.youku.phone",
            "com.qiyi.video",
            "com.tencent.qqlive",
            "com.hunantv.imgo.activity",
            "com.sohu.sohuvideo",
            "tv.danmaku.bili",
            "com.tencent.wetv",
            "com.netease.cloudmusic",
            "com.kugou.android",
            "com.tencent.qqmusic",
            "com.tencent.karaoke",
            "com.tencent.news",
            "com.ss.android.article.news",
            "com.ss.android.article.lite",
            "com.ss.android.article.video",
            "com.tencent.weread",
            "com.chaozh.iReaderFree",
            "com.jingdong.app.reader",
            "com.ximalaya.ting.android",
            "com.lizhi.fm",
            "com.qingting.fm",
            "com.UCMobile",
            "com.tencent.mtt",
            "com.baidu.BaiduMap",
            "com.autonavi.minimap",
            "com.tencent.map",
            "com.cmcc.onex",
            "com.sinovatech.unicom.ui",
            "com.ct.client",
            "cn.wps.moffice_eng",
            "com.tencent.wemeet.app",
            "com.tencent.doc",
            "com.tencent.qqpimsecure",
            "com.qihoo360.mobilesafe",
            "com.tencent.qqsecure",
            "com.cleanmaster.mguard",
            "com.iflytek.inputmethod",
            "com.baidu.input",
            "com.sohu.inputmethod.sogou",
            "com.xunlei.downloadprovider",
            "com.xunlei.download",
            "com.tencent.jkchess",
            "com.tencent.tmgp.sgame",
            "com.tencent.tmgp.pubgmhd",
            "com.tencent.ig",
            "com.tencent.lolm",
            "com.tencent.tmgp.cf",
            "com.tencent.tmgp.cod",
            "com.tencent.tmgp.speedmobile",
            "com.tencent.tmgp.qqx5",
            "com.tencent.tmgp.qqdancer",
            "com.netease.hyxd",
            "com.netease.l10",
            "com.netease.mkey",
            "com.netease.dwrg",
            "com.miHoYo.cloudgames.ys",
            "com.miHoYo.bh3",
            "com.hypergryph.arknights",
            "com.shangyoo.newworld",
            "com.tencent.qgame",
            "com.tencent.tmgp.wegame",
            "com.tencent.edu",
            "com.tencent.abcmouse",
            "com.luojilab.player",
            "com.tencent.qcloud",
            "com.aliyun.wstudio",
            "com.baidu.netdisk",
            "com.tencent.weiyun",
            "com.tencent.qqpim",
            "com.tencent.qqmail",
            "com.tencent.androidqqmail",
            "com.tencent.weishi",
            "com.tencent.qqgame",
            "com.tencent.portfolio",
            "com.tencent.wifihelper",
            "com.bytedance.capcut",
            "com.bytedance.jianying",
            "com.bytedance.fanqie",
            "com.bytedance.gauth",
            "com.tencent.yyb",
            "com.tencent.zc",
            "com.tencent.hunyuan",
            "com.tencent.ai",
            "com.tencent.wecast",
            "com.tencent.voov",
            "com.tencent.ecology",
            "com.bytedance.douyin",
            "com.bytedance.toutiao",
            "com.bytedance.xigua",
            "com.bytedance.volcano",
            "com.bytedance.wake",
            "com.bytedance.faceu",
            "com.bytedance.qingyan",
            "com.bytedance.ulike",
            "com.alibaba.youku",
            "com.alibaba.ailabs",
            "com.alibaba.ailabs.tmallgenie",
            "com.alibaba.ailabs.tg",
            "com.alibaba.seller",
            "com.alibaba.qianniu",
            "com.alibaba.etao",
            "com.alibaba.taobao.lite",
            "com.alibaba.taobao.special",
            "com.alibaba.taoquan",
            "com.alibaba.aliexpress",
            "com.alibaba.lazada",
            "com.alibaba.daraz",
            "com.alibaba.icbu",
            "com.alibaba.intl",
            "com.alibaba.mobile",
            "com.alibaba.otter",
            "com.alibaba.wangpu",
            "com.alibaba.work",
            "com.alibaba.dingtalk",
            "com.tencent.tmgp.dnf",
            "com.tencent.tmgp.pubg",
            "com.tencent.tmgp.wepop",
            "com.tencent.tmgp.nba2k",
            "com.tencent.tmgp.fifa",
            "com.tencent.tmgp.bns",
            "com.tencent.tmgp.tlbb",
            "com.tencent.tmgp.dragon",
            "com.tencent.tmgp.mrzh",
            "com.tencent.tmgp.xycq",
            "com.tencent.tmgp.dhxy",
            "com.tencent.tmgp.xxsy",
            "com.tencent.tmgp.mhxy",
            "com.tencent.tmgp.qqhx",
            "com.tencent.tmgp.qqzy",
            "com.tencent.tmgp.qqsg",
            "com.tencent.tmgp.qqxx",
            "com.tencent.tmgp.qqwd",
            "com.tencent.tmgp.qqdt",
            "com.tencent.tmgp.dfm",
            "com.tencent.tmgp.supercell.clashofclans",
            "com.tencent.tmgp.supercell.clashroyale",
            "com.tencent.tmgp.supercell.brawlstars",
            "com.tencent.tmgp.wec",
            "com.tencent.tmgp.projectg",
            "com.tencent.tmgp.codm",
            "com.tencent.tmgp.speedm",
            "com.tencent.tmgp.qqmusic",
            "com.tencent.tmgp.qqgame",
            "com.leiting.sdk",
            "com.easy.abroad",
            "com.tencent.qqmusiclite",
            "com.tencent.qqmusicpad",
            "com.tencent.wecard",
            "com.tencent.wxcloud",
            "com.tencent.cloud",
            "com.tencent.qt.qq",
            "com.tencent.jooxtv",
            "com.tencent.ig",
            "com.tencent.lolm",
            "com.tencent.wekaraoke",
            "com.tencent.qqpinyin",
            "com.bytedance.pico",
            "com.bytedance.helios",
            "com.bytedance.ee",
            "com.bytedance.syl",
            "com.bytedance.ugc",
            "com.tencent.ibg.joox",
            "com.netease.hyxd.yuanshen",
            "com.dianping.v1",
            "com.suning.mobile.ebuy",
            "com.baidu.tieba",
            "com.baidu.wenku",
            "com.baidu.homework",
            "com.baidu.translate",
            "com.baidu.searchbox",
            "com.baidu.browser",
            "com.baidu.video",
            "com.baidu.music",
            "com.baidu.nuomi",
            "com.mt.mtxx.mtxx",
            "com.meitu.meiyancamera",
            "com.netease.newsreader.activity",
            "com.sina.news",
            "com.sohu.news",
            "com.sohu.newsclient",
            "com.tmall.wireless",
            "me.ele.android",
            "com.tmri.app.main",
            "com.MobileTicket",
            "com.youdao.dict",
            "com.youdao.note",
            "com.qunar",
            "com.immomo.momo",
            "com.soulapp.android",
            "com.gotokeep.keep",
            "com.boohee.main",
            "com.xiaomi.hm.health",
            "com.huawei.vmall",
            "cn.kuwo.player",
            "com.dangdang.buy2",
            "com.achievo.vipshop",
            "com.mogujie",
            "com.smzdm.client.android",
            "com.tianyancha.skyeye",
            "com.qcc.job",
            "com.kuaishou.nebula",
            "com.ss.android.ugc.aweme.lite",
            "com.p1.mobile.putong",
            "com.tantanapp",
            "com.cleanmaster.mguard_cn",
            "com.cmcc.cmphone",
            "com.tencent.qqgame.hall",
            "com.tencent.qqinternational",
            "com.tencent.qqreader",
            "com.tencent.qqdownload",
            "com.tencent.qqsports",
            "com.tencent.qqlauncher",
            "com.tencent.qqwifi",
            "com.tencent.qqpay",
            "com.tencent.qqradio",
            "com.tencent.qqweather",
            "com.tencent.qqcalendar",
            "com.tencent.qqtravel",
            "com.tencent.qqstock",
            "com.tencent.qqpet",
            "com.tencent.qqfarm",
            "com.tencent.qqranch",
            "com.tencent.qqfish",
            "com.tencent.qqcafe",
            "com.tencent.qqfriend",
            "com.tencent.qqgroup",
            "com.tencent.qqblog",
            "com.tencent.qqshuo",
            "com.tencent.qqxiangce",
            "com.taobao.taobao.live",
            "com.taobao.idlefish",
            "com.alibaba.wireless",
            "com.netease.mail",
            "com.netease.qiye",
            "com.netease.lofter",
            "com.netease.yanxuan",
            "com.netease.open",
            "com.netease.study"
    ));

    /**
     * Prefixes treated as a Chinese developer, scanned with String.startsWith. Most end in a dot
     * so they match whole name segments only: "com.jd." matches "com.jd.jrapp" but not "com.jdx".
     * An entry without a trailing dot, such as "com.UCMobile", matches any name that begins with
     * those letters. The bare "cn." entry claims every package under the cn root. Matching is
     * case-sensitive.
     */
    private static final String[] CHINESE_DEV_PREFIXES = {
            "com.tencent.",
            "com.alibaba.",
            "com.baidu.",
            "com.bytedance.",
            "com.netease.",
            "com.xiaomi.",
            "com.huawei.",
            "com.oppo.",
            "com.vivo.",
            "com.meizu.",
            "com.qihoo.",
            "com.sina.",
            "com.sohu.",
            "com.zhihu.",
            "com.douban.",
            "com.bilibili.",
            "com.taobao.",
            "com.jd.",
            "com.pinduoduo.",
            "com.meituan.",
            "com.didi.",
            "com.ctrip.",
            "com.kuaishou.",
            "com.xunlei.",
            "com.duowan.",
            "com.sankuai.",
            "com.eg.android.",
            "com.ss.android.",
            "com.xingin.",
            "com.autonavi.",
            "com.achievo.",
            "cn.",
            "com.unionpay.",
            "com.icbc.",
            "com.ccb.",
            "com.abchina.",
            "com.bankcomm.",
            "com.cmbc.",
            "com.spdb.",
            "com.cib.",
            "com.cebbank.",
            "com.pingan.",
            "com.miHoYo.",
            "com.hypergryph.",
            "com.shangyoo.",
            "com.leiting.",
            "com.cmcc.",
            "com.iflytek.",
            "com.ximalaya.",
            "com.qingting.",
            "com.hexin.",
            "com.eastmoney.",
            "com.xueqiu.",
            "com.cleanmaster.",
            "com.smile.",
            "com.youku.",
            "com.qiyi.",
            "com.hunantv.",
            "com.UCMobile",
            "com.kugou.",
            "com.lizhi.",
            "com.chaozh.",
            "com.luojilab.",
            "com.antfortune.",
            "com.sinovatech.",
            "com.chinamworld.",
            "tv.danmaku.",
            "com.qq.",
            "com.dianping.",
            "com.suning.",
            "com.wandoujia.",
            "com.tmall.",
            "com.qunar.",
            "com.immomo.",
            "com.youdao.",
            "com.dangdang.",
            "com.smzdm.",
            "com.tianyancha.",
            "com.MobileTicket.",
            "com.gotokeep.",
            "me.ele.",
            "cn.kuwo.",
            "com.tmri.",
            "com.qcc.",
            "com.mogujie.",
            "com.immomo.momo.",
            "com.soulapp.",
            "com.boohee.",
            "com.huawei.vmall.",
            "com.dangdang.",
            "com.vipshop.",
            "com.xiaomi.hm.",
            "com.huawei.health.",
            "com.baidu.homework.",
            "com.baidu.tieba.",
            "com.mt.mtxx.",
            "com.meitu.",
            "com.netease.snailread.",
            "com.tantanapp.",
            "com.xt.retweet."
    };

    /**
     * Prefixes treated as a foreign developer; the two-letter roots "jp.", "kr." and "tw." cover
     * whole top-level namespaces. When a name fits both prefix lists, every caller tests the
     * Chinese list first, so the Chinese match wins.
     */
    private static final String[] FOREIGN_DEV_PREFIXES = {
            "com.google.",
            "com.facebook.",
            "com.twitter.",
            "com.instagram.",
            "com.whatsapp.",
            "com.spotify.",
            "com.netflix.",
            "com.amazon.",
            "com.microsoft.",
            "com.dropbox.",
            "com.skype.",
            "com.uber.",
            "com.airbnb.",
            "com.tinder.",
            "com.reddit.",
            "com.pinterest.",
            "com.linkedin.",
            "com.snapchat.",
            "com.discord.",
            "com.telegram.",
            "org.telegram.",
            "org.mozilla.",
            "org.videolan.",
            "org.signal.",
            "org.thoughtcrime.",
            "com.adobe.",
            "com.samsung.",
            "com.sec.android.",
            "com.lge.",
            "com.sony.",
            "com.nvidia.",
            "com.intel.",
            "com.qualcomm.",
            "jp.",
            "kr.",
            "tw."
    };

    /**
     * Returns at the first test that decides: null or empty input, then system apps, which never
     * get UNKNOWN, then the installer store, Chinese then foreign prefixes, the known set,
     * meta-data keys and finally Chinese-translated resources. Example: a non-system
     * "com.samsung.x" installed by "com.android.vending" gets NOT_FILED from the installer test.
     * Installed from an unlisted source, it misses every Chinese prefix, matches "com.samsung."
     * and still gets NOT_FILED.
     */
    public static IcpStatus checkInstalledApp(Context context, String packageName) {
        // Without a Context there is no PackageManager, and an empty name identifies no package,
        // so both return UNKNOWN instead of throwing.
        if (context == null || packageName == null || packageName.isEmpty()) {
            return IcpStatus.UNKNOWN;
        }

        try {
            PackageManager pm = context.getPackageManager();
            // GET_META_DATA makes applicationInfo carry its manifest meta-data Bundle, which
            // hasChineseMetadata reads; without that flag metaData stays null and that test always
            // fails.
            PackageInfo pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA
                    | PackageManager.GET_CONFIGURATIONS);
            if (pkgInfo == null || pkgInfo.applicationInfo == null) {
                return IcpStatus.UNKNOWN;
            }
            ApplicationInfo appInfo = pkgInfo.applicationInfo;

            // Bit test of FLAG_SYSTEM. Apps on the system image take this branch and skip the
            // installer lookup entirely.
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                // For system apps, a Chinese prefix or an exact known name decides first, and a
                // foreign prefix second.
                if (isChineseDevPackage(packageName) || isKnownChineseApp(packageName)) {
                    return IcpStatus.FILED;
                }
                if (isForeignDevPackage(packageName)) {
                    return IcpStatus.NOT_FILED;
                }
                // A system app that fits neither prefix list nor the known set defaults to FILED,
                // so this branch only ever ends in FILED or NOT_FILED.
                return IcpStatus.FILED;
            }

            // 检查安装来源
            try {
                // Can be null, for example for a package pushed over adb, and throws
                // IllegalArgumentException for an unknown package. The inner catch turns any
                // failure here into a fall-through to the name tests instead of an early UNKNOWN.
                String installerPackage = pm.getInstallerPackageName(packageName);
                if (installerPackage != null && !installerPackage.isEmpty()) {
                    if (CHINESE_APP_STORES.contains(installerPackage)) {
                        return IcpStatus.FILED;
                    }
                    if (FOREIGN_APP_STORES.contains(installerPackage)) {
                        return IcpStatus.NOT_FILED;
                    }
                }
            } catch (Exception ignored) {
            }

            // Order for non-system apps is Chinese prefixes, foreign prefixes, then the exact
            // known set. checkApkFile tests the known set before foreign prefixes instead. A
            // listed name that also fits a foreign prefix therefore gets NOT_FILED here and FILED
            // there.
            if (isChineseDevPackage(packageName)) {
                return IcpStatus.FILED;
            }
            if (isForeignDevPackage(packageName)) {
                return IcpStatus.NOT_FILED;
            }
            if (isKnownChineseApp(packageName)) {
                return IcpStatus.FILED;
            }

            // 检查应用元数据
            if (hasChineseMetadata(appInfo)) {
                // One listed manifest meta-data key is enough for FILED, whatever its value.
                return IcpStatus.FILED;
            }

            // 检查应用资源是否包含中文语言
            if (hasChineseResources(context, pkgInfo)) {
                // The last positive test. It loads the other package's resources, so it is the
                // costliest step and runs only after every cheaper test missed.
                return IcpStatus.FILED;
            }

            // Reached, for example, by a non-system app with an unlisted installer, an unlisted
            // name, no listed meta-data key and no label translated into Chinese.
            return IcpStatus.UNKNOWN;
        } catch (PackageManager.NameNotFoundException e) {
            // getPackageInfo throws this when no package of that name is installed or visible to
            // this app.
            return IcpStatus.UNKNOWN;
        } catch (Exception e) {
            // Any other Exception also maps to UNKNOWN, so none escapes to the caller.
            return IcpStatus.UNKNOWN;
        }
    }

    /**
     * Decides from the package name alone, in the order Chinese prefixes, known set, foreign
     * prefixes. A null or empty name gives UNKNOWN.
     */
    public static IcpStatus checkApkFile(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return IcpStatus.UNKNOWN;
        }

        // 仅根据包名判断
        if (isChineseDevPackage(packageName)) {
            return IcpStatus.FILED;
        }
        if (isKnownChineseApp(packageName)) {
            return IcpStatus.FILED;
        }
        if (isForeignDevPackage(packageName)) {
            return IcpStatus.NOT_FILED;
        }
        // A name in none of the three tables stays UNKNOWN. Without a PackageManager lookup, no
        // installer, meta-data or resource evidence can raise it.
        return IcpStatus.UNKNOWN;
    }

    /**
     * Maps a state to a longer Chinese sentence for display. Switching on a null enum throws
     * NullPointerException, so status must be non-null.
     */
    public static String getStatusDescription(IcpStatus status) {
        switch (status) {
            case FILED:
                return "已完成ICP备案（中国大陆应用商店上架）";
            case NOT_FILED:
                return "未完成ICP备案（境外应用商店或未备案）";
            case UNKNOWN:
                return "ICP备案状态未知（无法确定）";
            default:
                return "";
        }
    }

    /**
     * Returns the same label as status.getLabel(); a null status throws NullPointerException.
     */
    public static String getStatusLabel(IcpStatus status) {
        return status.getLabel();
    }

    /**
     * Returns a packed ARGB int whose top byte is 0xFF, so every color is fully opaque, in the int
     * form Android color setters take. A null status throws NullPointerException from the switch.
     */
    public static int getStatusColor(IcpStatus status) {
        switch (status) {
            case FILED:
                return 0xFF22C55E;
            case NOT_FILED:
                return 0xFFEF4444;
            case UNKNOWN:
                return 0xFFF59E0B;
            default:
                return 0xFF9CA3AF;
        }
    }

    /**
     * Linear scan that returns at the first matching prefix. Entry order changes only how soon the
     * loop stops, never the result. packageName must be non-null, and each caller checks that
     * first.
     */
    private static boolean isChineseDevPackage(String packageName) {
        for (String prefix : CHINESE_DEV_PREFIXES) {
            if (packageName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan over FOREIGN_DEV_PREFIXES; for example, "jp.example.app" stops at "jp.".
     */
    private static boolean isForeignDevPackage(String packageName) {
        for (String prefix : FOREIGN_DEV_PREFIXES) {
            if (packageName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive membership test; prefixes play no part here.
     */
    private static boolean isKnownChineseApp(String packageName) {
        return KNOWN_CHINESE_APPS.contains(packageName);
    }

    /**
     * True when the manifest meta-data Bundle holds any listed key. Only presence is tested, so a
     * key declared with an empty value still counts.
     */
    private static boolean hasChineseMetadata(ApplicationInfo appInfo) {
        if (appInfo == null || appInfo.metaData == null) {
            return false;
        }
        Bundle metaData = appInfo.metaData;
        // Rebuilt on every call. Bundle.containsKey matches keys exactly, so a key written in
        // different case is missed.
        String[] chineseMetaKeys = {
                "UMENG_CHANNEL",
                "UMENG_APPKEY",
                "XIAOMI_APP_ID",
                "XIAOMI_APP_KEY",
                "HUAWEI_APP_ID",
                "OPPO_APP_ID",
                "VIVO_APP_ID",
                "MEIZU_APP_ID",
                "CHANNEL",
                "APPKEY_ANDROID",
                "JPUSH_APPKEY",
                "JPUSH_CHANNEL",
                "GETUI_APP_ID",
                "GETUI_APP_KEY",
                "GETUI_APP_SECRET",
                "BUGLY_APPID",
                "BUGLY_APP_CHANNEL",
                "TENCENT_APPID",
                "WX_APPID",
                "QQ_APPID",
                "ALIPAY_APPID",
                "BAIDU_APPID",
                "BAIDU_MOBSTAT_APPKEY",
                "SINA_WEIBO_APP_KEY",
                "ZHIHU_APP_KEY",
                "DOUBAN_APIKEY",
                "BILIBILI_APP_KEY",
                "YINGYONGBAO_APPID",
                "360_APPID",
                "WANDOUJIA_APPKEY",
                "COOLAPK_APPKEY",
                "CHANNEL_ID",
                "APP_CHANNEL",
                "PACKAGE_CHANNEL",
                "TD_CHANNEL_ID",
                "MTA_APPKEY",
                "MTA_CHANNEL",
                "BEHAVOX_APP_ID",
                "TINGYUN_APP_KEY",
                "APUS_APP_ID",
                "SHARE_SDK_APPKEY",
                "MOB_APPKEY",
                "MOB_APP_SECRET",
                "SMSSDK_APPKEY",
                "AMAP_APPKEY",
                "BAIDUMAP_APPKEY",
                "TENCENTMAP_APPKEY",
                "PUSH_APPID",
                "VIVO_PUSH_APPID",
                "OPPO_PUSH_APPID",
                "XIAOMI_PUSH_APPID",
                "HUAWEI_PUSH_APPID",
                "MEIZU_PUSH_APPID",
                "HONOR_PUSH_APPID",
                "HW_APPID",
                "MI_APP_ID",
                "PUSH_APP_KEY",
                "PUSH_SECRET",
                "JPUSH_PKGNAME",
                "JPUSH_APPKEY",
                "BUGLY_APP_CHANNEL",
                "EASEMOB_APPKEY",
                "RONGCLOUD_APP_KEY",
                "QINIU_ACCESS_KEY",
                "QINIU_SECRET_KEY",
        };
        // Stops at the first key found.
        for (String key : chineseMetaKeys) {
            if (metaData.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * On API 24 and later, returns true when a Chinese locale, listed by the assets or set in the
     * returned Resources' configuration, gives the app's label a translation of its own. Before
     * API 24, returns true when the configuration has a Chinese locale. Any exception, such as
     * failing to load the app's resources, counts as false.
     */
    private static boolean hasChineseResources(Context context, PackageInfo pkgInfo) {
        // Needed because hasOwnLabelFor reads applicationInfo.labelRes without a null check of its
        // own.
        if (pkgInfo == null || pkgInfo.applicationInfo == null) {
            return false;
        }
        try {
            // Loads the target package's Resources. A package removed in the meantime throws
            // NameNotFoundException, which the catch below turns into false.
            Resources res = context.getPackageManager().getResourcesForApplication(pkgInfo.applicationInfo);
            if (res == null || res.getAssets() == null) {
                return false;
            }
            // AssetManager.getLocales and Configuration.getLocales both require API 24, hence the
            // version split.
            if (Build.VERSION.SDK_INT >= 24) {
                // A Chinese locale in this list is not enough by itself; hasOwnLabelFor must also
                // find a label that differs from the default.
                String[] locales = res.getAssets().getLocales();
                if (locales != null) {
                    for (String locale : locales) {
                        if (locale != null && !locale.isEmpty()) {
                            // A prefix test, so any locale string whose first two letters are
                            // "zh", such as "zh-CN", is a candidate.
                            if (locale.startsWith("zh")
                                    && hasOwnLabelFor(context, pkgInfo, Locale.forLanguageTag(locale))) {
                                return true;
                            }
                        }
                    }
                }
                // Second source of candidates: the locales of the Resources' configuration go
                // through the same translated-label test.
                Configuration config = res.getConfiguration();
                if (config != null) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        LocaleList localeList = config.getLocales();
                        for (int i = 0; i < localeList.size(); i++) {
                            Locale locale = localeList.get(i);
                            if (locale != null && "zh".equals(locale.getLanguage())
                                    && hasOwnLabelFor(context, pkgInfo, locale)) {
                                return true;
                            }
                        }
                    } else {
                        Locale locale = config.locale;
                        if (locale != null && "zh".equals(locale.getLanguage())) {
                            return true;
                        }
                    }
                }
            } else {
                // Example: with config.locale zh_CN, getLanguage() is "zh" and true is returned
                // without any label comparison.
                Configuration config = res.getConfiguration();
                if (config != null) {
                    Locale locale = config.locale;
                    if (locale != null && "zh".equals(locale.getLanguage())) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when no locale qualified, or when an exception above was swallowed.
        return false;
    }

    /**
     * Resolves the label string resource under locale and under Locale.ROOT, whose empty language
     * selects the unqualified default resources, and returns true when the two differ. Example:
     * "Notes" in values plus a translation in values-zh gives two different strings, so true. With
     * no values-zh entry, both lookups fall back to "Notes", so false. Exceptions from creating
     * contexts or from missing resources propagate to the caller.
     */
    private static boolean hasOwnLabelFor(Context context, PackageInfo pkgInfo, Locale locale)
            throws Exception {
        int labelRes = pkgInfo.applicationInfo.labelRes;
        // A labelRes of 0 means the label is not a string resource, so there is nothing to
        // localize.
        if (labelRes == 0) {
            return false;
        }
        // A context for the target package is needed so that createConfigurationContext rebuilds
        // that package's resources rather than this app's. Flags 0 load no code.
        Context pkgContext = context.createPackageContext(pkgInfo.packageName, 0);
        Configuration base = pkgContext.getResources().getConfiguration();
        // Both configurations copy the package's base configuration, so only the locale differs
        // between the two lookups. Density, orientation and other qualifiers cannot cause a
        // difference.
        Configuration localized = new Configuration(base);
        localized.setLocale(locale);
        Configuration root = new Configuration(base);
        root.setLocale(Locale.ROOT);
        String localizedLabel = pkgContext.createConfigurationContext(localized).getResources()
                .getString(labelRes);
        String rootLabel = pkgContext.createConfigurationContext(root).getResources()
                .getString(labelRes);
        // Equal strings mean the locale has no translation of its own, including when it falls
        // back to the default entry.
        return !localizedLabel.equals(rootLabel);
    }
}
