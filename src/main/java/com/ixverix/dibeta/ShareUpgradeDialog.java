/*
 * Shows a dialog that explains why a share was blocked, either because one file is over the free
 * size limit or because the day's free upload count is used up, and offers a button that opens
 * SponsorActivity. The limits shown are read from CloudShareApi.freeMaxBytes and freeDaily each
 * time the dialog is built. show tries an AppCompat AlertDialog first, then the platform
 * AlertDialog, then a long Toast, and afterwards announces the body for accessibility.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * 统一的"分享受阻 → 引导赞助"弹窗。
 *
 * 触发点：
 *  - 分享大文件被单文件上限拦截
 *  - 普通用户当日免费额度用完
 *
 * 弹窗说清楚"为什么没法分享 + 怎么解除"，文案引导到"赞助中心"
 * （SponsorActivity）：赞助支持后联系管理员/开发者，报上账号 ID 开通放行即可突破限制。
 *
 * 无障碍：正文写入 contentDescription，并通过 announceForAccessibility 朗读。
 */
public final class ShareUpgradeDialog {

    private ShareUpgradeDialog() {
    }

    /**
     * 弹出限制说明。
     * @param fileOverLimit true=单文件超限（用 oversizedBytes 作大小）；false=当日额度用完
     * @param oversizedBytes 超限文件字节数（仅 fileOverLimit=true 有效）
     */
    public static void show(Activity act, boolean fileOverLimit, long oversizedBytes) {
        // Nothing is shown for a null or finishing Activity, which avoids attaching a dialog to a
        // closing window.
        if (act == null || act.isFinishing()) return;
        // Integer division truncates to whole MB, so a 104,857,600-byte limit shows as 100.
        long maxMB = CloudShareApi.freeMaxBytes(act) / (1024L * 1024L);
        String body;
        String title;
        if (fileOverLimit) {
            title = "文件超过普通账号上限";
            // oversizedBytes is used only in this branch; the quota branch ignores it.
            body = "当前文件 " + fmtSize(oversizedBytes)
                    + "，已超过普通用户单文件上限 " + maxMB + " MB。\n\n"
                    + sponsorGuide(act);
        } else {
            title = "今日免费额度已用完";
            body = "普通用户每日免费上传 " + CloudShareApi.freeDaily(act)
                    + " 次，今日额度已用完。\n\n"
                    + sponsorGuide(act);
        }

        // 正文用 TextView 承载，保证 TalkBack 朗读完整文案。
        LinearLayout panel = new LinearLayout(act);
        panel.setOrientation(LinearLayout.VERTICAL);
        TextView msg = new TextView(act);
        msg.setText(body);
        msg.setTextSize(14);
        msg.setTextColor(Color.parseColor("#1B1D21"));
        int pad = ChatUi.dp(act, 20);
        msg.setPadding(pad, ChatUi.dp(act, 8), pad, ChatUi.dp(act, 4));
        msg.setContentDescription(body);
        panel.addView(msg);

        try {
            // If building or showing the AppCompat dialog throws, the catch rebuilds the same
            // content with the platform dialog and plain setMessage.
            new AlertDialog.Builder(act)
                    .setTitle(title)
                    .setView(panel)
                    .setPositiveButton("前往赞助支持", (d, w) -> {
                        // 跳转赞助页。
                        try {
                            act.startActivity(new Intent(act, SponsorActivity.class));
                        } catch (Throwable t) {
                            Toast.makeText(act, "打开赞助页失败", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNeutralButton("知道了", null)
                    .show();
        } catch (Throwable t) {
            // 退回系统 Dialog，再失败则用 Toast 提示。
            try {
                new android.app.AlertDialog.Builder(act)
                        .setTitle(title)
                        .setMessage(body)
                        .setPositiveButton("前往赞助支持", (d, w) -> {
                            try {
                                // In the fallback dialog a failed launch is swallowed silently,
                                // with no toast.
                                act.startActivity(new Intent(act, SponsorActivity.class));
                            } catch (Throwable ignore) {
                            }
                        })
                        .setNegativeButton("知道了", null)
                        .show();
            } catch (Throwable t2) {
                // As a last resort the whole body text is shown as a long Toast.
                Toast.makeText(act, body, Toast.LENGTH_LONG).show();
            }
        }
        // Runs after whichever display path succeeded, so TalkBack also hears the text when only
        // the Toast appeared.
        announce(act, body);
    }

    private static void announce(Activity act, String text) {
        try {
            // If the window is null, nothing is announced.
            View decor = act.getWindow() == null ? null : act.getWindow().getDecorView();
            if (decor != null) decor.announceForAccessibility(text);
        } catch (Throwable ignore) {
        }
    }

    private static String fmtSize(long b) {
        // Has no special zero case, so 0 gives "0 B"; 3,500,000 bytes gives "3.3 MB".
        if (b < 1024) return b + " B";
        if (b < 1024L * 1024) return String.format("%.1f KB", b / 1024.0);
        if (b < 1024L * 1024 * 1024) return String.format("%.1f MB", b / (1024.0 * 1024));
        return String.format("%.2f GB", b / (1024.0 * 1024 * 1024));
    }

    /**
     * 引导话术：说明"赞助后如何开通放行"，数字取自 CloudShareApi。
     */
    private static String sponsorGuide(Context app) {
        // Fetches the limits again with the same division, so the guide repeats the numbers shown
        // in the first paragraph.
        long maxMB = CloudShareApi.freeMaxBytes(app) / (1024L * 1024L);
        return "当前为普通账号，未赞助时每天可上传 "
                + CloudShareApi.freeDaily(app) + " 次、单文件上限 " + maxMB
                + " MB（实时取自云端）。\n\n"
                + "如需上传更大文件，请在侧滑抽屉「赞助中心」入口扫码随缘支付后，"
                + "联系管理员或开发，报上您的账号 ID 开通放行文件工具的限制即可。";
    }
}
