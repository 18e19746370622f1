/*
 * Opens a store details page for a package name, preferring the Xiaomi market app. open builds six
 * VIEW intents, ordered from most to least specific. It first tries each one pinned to the Xiaomi
 * market package, then tries the same list unpinned so any handler may take it. A toast reports
 * when every attempt fails.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** 尽量用 com.xiaomi.market 打开商店详情。 */
public final class XiaomiStore {

    /**
     * Pinned intents target this package, and the first pass rejects any resolved activity outside
     * it.
     */
    public static final String MI_MARKET_PKG = "com.xiaomi.market";

    private XiaomiStore() {}

    public static boolean isXiaomiPkg(String pkg) {
        return MI_MARKET_PKG.equals(pkg);
    }

    /**
     * 按优先级尝试多种 Intent；
     * 1) mimarket/https + pinned 到小米商店包名
     * 2) 其它响应方（若无小米商店，可能落到 Google Play 等，容错）
     */
    public static boolean open(Context ctx, String packageName) {
        // A null or blank name returns false without showing a toast.
        if (packageName == null || packageName.trim().isEmpty()) return false;
        final String pkg = packageName.trim();
        PackageManager pm = ctx.getPackageManager();

        List<Intent> tries = new ArrayList<>();
        // The name is URL-encoded, so characters such as & or spaces cannot break the query
        // string.
        tries.add(view("mimarket://details?detailStyle=1&id=" + enc(pkg)));
        tries.add(view("mimarket://search?keywords=" + enc(pkg)));
        tries.add(view("https://app.market.xiaomi.com/details?id=" + enc(pkg)));
        tries.add(view("https://app.xiaomi.com/details?id=" + enc(pkg)));
        tries.add(view("https://app.xiaomi.com/home?keywords=" + enc(pkg)));
        tries.add(view("https://play.google.com/store/apps/details?id=" + enc(pkg)));

        for (Intent base : tries) {
            if (tryStart(ctx, pm, pinned(base), true)) return true;
        }
        // The second pass accepts any resolver, so the https links may open in a browser or
        // another store.
        for (Intent base : tries) {
            if (tryStart(ctx, pm, base, false)) return true;
        }
        toast(ctx, "无法打开应用商店");
        return false;
    }

    private static Intent view(String uriStr) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
    }

    private static Intent pinned(Intent base) {
        // Copying keeps the list entries unpinned for the second pass.
        Intent i = new Intent(base);
        i.setPackage(MI_MARKET_PKG);
        return i;
    }

    private static boolean tryStart(Context ctx, PackageManager pm, Intent intent, boolean requireXiaomi) {
        try {
            ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // A null result means nothing handles the intent, so startActivity is never reached.
            if (ri == null || ri.activityInfo == null) return false;
            if (requireXiaomi
                    && !MI_MARKET_PKG.equals(ri.activityInfo.packageName)) {
                return false;
            }
            Intent start = new Intent(intent);
            // NEW_TASK lets a non-Activity context start the activity.
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(start);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Throwable ignored) {
            // If encoding throws, the raw string is used unchanged.
            return s;
        }
    }

    private static void toast(Context ctx, String msg) {
        try {
            Toast.makeText(ctx.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {}
    }
}
