/*
 * Builds the sponsorship page: a tappable QR image that can be written to the public Pictures
 * folder, a button that launches the app with package com.tencent.mm, a collapsible donor list and
 * a thanks card. onCreate first fills the donor list from SponsorApi.cachedOrLocal. A background
 * thread then calls SponsorApi.fetch and posts the result back to the UI thread, where applyResult
 * redraws the list and the thanks text. donorList, donorCount and thanksTextWrap are assigned
 * during onCreate and read by renderDonors and applyResult, which return early or skip their work
 * while those fields are null.
 */
package com.ixverix.dibeta;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Activity that assembles its whole layout in code inside the inherited content container, using
 * inherited helpers for colors, dp conversion, rounded backgrounds, card shadows and toasts.
 */
public class SponsorActivity extends BaseActivity {

    // 「特别致谢」的默认文案；联网结果里 thanks 为空时使用。
    private static final String DEFAULT_THANKS =
            "好友 阿林。从第一个版本陪我测到现在，每一次新功能的思路，都有你的一份；很多技术也是大家一起多人协作，才有了今天的悦鸣导出。真心感谢。\n\n"
            + "特别感谢 好追开发者 晨风 提供公告接入、在线更新方案思路与服务器支持。\n\n"
            + "特别感谢 远山 提供的无障碍全程指导和 AI 实战经验，一步步教我怎么用、怎么去做软件，真心感谢。";
    /**
     * Vertical holder with one TextView per donor; each renderDonors call clears and rebuilds it,
     * and the collapsible header shows or hides it.
     */
    private LinearLayout donorList;
    /**
     * Summary line above the list; renderDonors rewrites its text and accessible name with the
     * number of entries it actually drew.
     */
    private TextView donorCount;
    /**
     * Holds the thanks paragraph; applyResult empties and refills it, so fetched text replaces the
     * default instead of being added after it.
     */
    private LinearLayout thanksTextWrap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash handling is installed before any view is built, and one stored preference switches
        // both the runtime log and the crash log.
        CrashHandler h = CrashHandler.getInstance(this);
        h.install();
        boolean on = CrashHandler.readEnabledFromPrefs(this);
        CrashHandler.setRuntimeLogEnabled(on);
        CrashHandler.setCrashLogEnabled(on);
        CrashHandler.logPage("SponsorActivity.onCreate");

        setActionBarTitle("赞赏支持 · 悦鸣导出");

        LinearLayout c = getContentContainer();
        // Decoration is optional: any Throwable from it is swallowed so the rest of the page still
        // renders.
        try { com.ixverix.dibeta.MoonCosmos.decorate(this, c); } catch (Throwable ignored) {}
        c.setPadding(dp(24), dp(24), dp(24), dp(24));

        // ===== 标题 =====
        TextView tTitle = new TextView(this);
        tTitle.setText("赞赏支持");
        tTitle.setTextSize(20);
        tTitle.setTextColor(varAccentColor());
        tTitle.setTypeface(tTitle.getTypeface(), Typeface.BOLD);
        tTitle.setFocusable(true);
        A11y.name(tTitle, "赞赏支持");
        c.addView(tTitle);

        // ===== 简介 =====
        addText(c, "感谢使用悦鸣导出！如果这款软件帮到了你，期待你的赞赏支持，帮助我持续维护。"
                + "让我们一起把软件做得更好、更加好用，你的鼓励是我前进最大的动力！");

        // ===== 二维码 + 保存 + 打开微信 =====
        LinearLayout qrCard = new LinearLayout(this);
        qrCard.setOrientation(LinearLayout.VERTICAL);
        qrCard.setPadding(dp(16), dp(16), dp(16), dp(16));
        setViewBg(qrCard, makeRoundBg(cardBgColor(), 10));
        applyCardShadow(qrCard);

        TextView tHint = new TextView(this);
        tHint.setText("作者赞赏码，点击保存到相册");
        tHint.setTextSize(13);
        tHint.setTextColor(textPriColor());
        tHint.setPadding(0, 0, 0, dp(8));
        tHint.setFocusable(false);
        tHint.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);  // 对无障碍服务隐藏
        qrCard.addView(tHint);

        final ImageView qrImg = new ImageView(this);
        qrImg.setImageResource(R.drawable.donate_wechat);
        qrImg.setAdjustViewBounds(true);
        qrImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qrImg.setFocusable(true);
        qrImg.setClickable(true);
        qrImg.setLongClickable(true);
        // TalkBack：描述这是赞赏码并说明可点/长按保存
        A11y.name(qrImg, "作者微信赞赏码，点击或长按保存到相册，再打开微信扫一扫识别");
        // Tap and long press share this action; the spoken confirmation happens only when the save
        // reports success, because saveQrToGallery shows its own toast either way.
        View.OnClickListener saveAction = v -> {
            if (saveQrToGallery()) qrImg.announceForAccessibility("赞赏码已保存到相册");
        };
        qrImg.setOnClickListener(saveAction);
        // Returning true consumes the long press, so the click listener does not also fire on
        // release and save a second copy.
        qrImg.setOnLongClickListener(v -> {
            saveAction.onClick(v);
            return true;
        });
        // 二维码占满卡片宽
        qrCard.addView(qrImg, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // 二维码下的说明：先保存二维码，再点钮打开微信扫一扫
        addText(qrCard, "先点赞赏码保存到相册，再点下方按钮打开微信，进扫一扫、点相册就能识别。");

        TextView btnOpen = new TextView(this);
        btnOpen.setText("打开微信去扫一扫");
        btnOpen.setTextSize(14);
        btnOpen.setTextColor(whiteColor());
        btnOpen.setGravity(Gravity.CENTER);
        btnOpen.setPadding(dp(16), dp(12), dp(16), dp(12));
        btnOpen.setClickable(true);
        btnOpen.setFocusable(true);
        btnOpen.setMinimumHeight(dp(48));
        // TalkBack：明确按钮用途
        A11y.name(btnOpen, "打开微信，进入扫一扫");
        setViewBg(btnOpen, makeRoundBg(0xFF07C160, 8));
        btnOpen.setOnClickListener(v -> openWechat());
        LinearLayout.LayoutParams obl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        obl.topMargin = dp(8);
        qrCard.addView(btnOpen, obl);

        LinearLayout.LayoutParams qcl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        qcl.topMargin = dp(16);
        c.addView(qrCard, qcl);

        // ===== 赞赏名单（支持可折叠）=====
        LinearLayout donorCard = new LinearLayout(this);
        donorCard.setOrientation(LinearLayout.VERTICAL);
        donorCard.setPadding(dp(16), dp(14), dp(16), dp(14));
        setViewBg(donorCard, makeRoundBg(cardBgColor(), 10));
        applyCardShadow(donorCard);

        TextView tDonor = new TextView(this);
        tDonor.setText("赞赏名单");
        tDonor.setTextSize(15);
        tDonor.setTextColor(varAccentColor());
        tDonor.setTypeface(tDonor.getTypeface(), Typeface.BOLD);
        tDonor.setPadding(0, 0, 0, dp(6));
        tDonor.setFocusable(true);
        A11y.name(tDonor, "赞赏名单");
        donorCard.addView(tDonor);

        addText(donorCard, "感谢以下朋友对悦鸣导出的支持！赞赏完全自愿，不影响任何功能。");

        donorCount = new TextView(this);
        donorCount.setTextSize(13);
        donorCount.setTextColor(textPriColor());
        donorCount.setTypeface(donorCount.getTypeface(), Typeface.BOLD);
        donorCount.setPadding(0, dp(4), 0, dp(4));
        donorCard.addView(donorCount);

        donorList = new LinearLayout(this);
        donorList.setOrientation(LinearLayout.VERTICAL);
        // 先用缓存/本地填充，联网拉取到后再刷新一次
        renderDonors(SponsorApi.cachedOrLocal(this));
        // 名单明细可折叠，默认收起
        donorCard.addView(makeCollapsible("赞赏名单明细", "赞赏名单明细，展开查看每位赞赏者", donorList, false));

        LinearLayout.LayoutParams dcl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dcl.topMargin = dp(16);
        c.addView(donorCard, dcl);

        // ===== 特别致谢 =====
        LinearLayout thanksCard = new LinearLayout(this);
        thanksCard.setOrientation(LinearLayout.VERTICAL);
        thanksCard.setPadding(dp(16), dp(14), dp(16), dp(14));
        setViewBg(thanksCard, makeRoundBg(cardBgColor(), 10));
        applyCardShadow(thanksCard);

        TextView tThanks = new TextView(this);
        tThanks.setText("特别致谢");
        tThanks.setTextSize(15);
        tThanks.setTextColor(varAccentColor());
        tThanks.setTypeface(tThanks.getTypeface(), Typeface.BOLD);
        tThanks.setPadding(0, 0, 0, dp(6));
        tThanks.setFocusable(true);
        A11y.name(tThanks, "特别致谢");
        thanksCard.addView(tThanks);

        // 默认文案，联网结果带 thanks 时会被替换
        thanksTextWrap = new LinearLayout(this);
        thanksTextWrap.setOrientation(LinearLayout.VERTICAL);
        addText(thanksTextWrap, DEFAULT_THANKS);
        thanksCard.addView(thanksTextWrap);

        LinearLayout.LayoutParams tcl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tcl.topMargin = dp(16);
        c.addView(thanksCard, tcl);

        // The bold flag renders this closing line in bold, and the leading newline adds a blank
        // line above it.
        addText(c, "\n最后，感谢每一个正在使用悦鸣导出的你。我们继续把功能做得越来越好用。", true);

        // 联网拉取赞赏名单（异步，不阻塞 UI）
        new Thread(() -> {
            // Runs on the "sponsor-sync" thread; the result, which may be null, is handed to the
            // UI thread because views may only be changed there.
            SponsorApi.Result r = SponsorApi.fetch(this);
            runOnUiThread(() -> applyResult(r));
        }, "sponsor-sync").start();
    }

    // 用联网结果刷新界面（名单/特别致谢）
    private void applyResult(SponsorApi.Result r) {
        // With a null result, the cached or local rendering from onCreate stays as it is.
        if (r == null) return;
        renderDonors(r);
        if (thanksTextWrap != null) {
            thanksTextWrap.removeAllViews();
            // Null, empty or whitespace-only thanks falls back to DEFAULT_THANKS; otherwise the
            // fetched text is shown untrimmed.
            String thanks = (r.thanks == null || r.thanks.trim().isEmpty()) ? DEFAULT_THANKS : r.thanks;
            addText(thanksTextWrap, thanks);
        }
    }

    /** 渲染名单列表（统计 + 每位），每位带无障碍描述。 */
    private void renderDonors(SponsorApi.Result r) {
        // If either the list view or the result is missing, the method does nothing, so calling it
        // before the fields are assigned is harmless.
        if (donorList == null || r == null) return;
        donorList.removeAllViews();
        int total = 0;
        for (SponsorApi.Sponsor s : r.sponsors) {
            // Entries with a null or blank name are skipped and not counted, so total can be lower
            // than the list size; for example, three sponsors where one name is "  " give "共 2
            // 位赞赏者".
            if (s == null || s.name == null || s.name.trim().isEmpty()) continue;
            total++;
            String nm = s.name.trim();
            String msg = s.message == null ? "" : s.message.trim();
            TextView item = new TextView(this);
            // The visible text joins name and message with a long dash, while the accessible name
            // below joins them with a Chinese comma; with no message, both use only the trimmed
            // name.
            item.setText(msg.isEmpty() ? nm : (nm + " —— " + msg));
            item.setTextSize(13);
            item.setTextColor(textPriColor());
            item.setPadding(0, dp(4), 0, dp(4));
            item.setFocusable(true);
            A11y.name(item, msg.isEmpty() ? nm : (nm + "，" + msg));
            donorList.addView(item);
        }
        if (donorCount != null) {
            String upd = r.updatedAt == null ? "" : r.updatedAt;
            // The summary has three parts: the count, the update time in parentheses when
            // updatedAt is non-empty, and a cloud-synced suffix when fromCloud is set; for
            // example, total 5 with empty updatedAt and fromCloud true gives "共 5 位赞赏者 · 已同步云端".
            donorCount.setText("共 " + total + " 位赞赏者"
                    + (upd.isEmpty() ? "" : "（更新于 " + upd + "）")
                    + (r.fromCloud ? " · 已同步云端" : ""));
            // The accessible name is copied from the final text, so TalkBack reads exactly the
            // shown summary.
            A11y.name(donorCount, donorCount.getText().toString());
        }
    }

    /**
     * Shared body for paragraph text: 13sp, primary text color, extra line spacing (dp(2) added
     * plus a 1.2 multiplier), and focusable so screen readers can step through each paragraph.
     */
    private void addText(LinearLayout c, String text, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(13);
        tv.setTextColor(textPriColor());
        if (bold) tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setLineSpacing(dp(2), 1.2f);
        tv.setPadding(0, dp(4), 0, dp(4));
        tv.setFocusable(true);
        c.addView(tv);
    }

    private void addText(LinearLayout c, String text) {
        addText(c, text, false);
    }

    /**
     * 可折叠区块：点"标题"展开/收起"内容"视图；TalkBack 用按钮+展开状态读。
     * @param title    标题文字（读出）
     * @param desc     无障碍补充说明
     * @param content  要折叠的内容视图
     * @param initialExpanded 初始是否展开
     * @return          包含标题+内容的外层容器（直接 addView 到父布局）
     */
    private View makeCollapsible(final String title, String desc, final View content, boolean initialExpanded) {
        final LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        final TextView head = new TextView(this);
        head.setText(title + (initialExpanded ? "，已展开" : "，已收起"));
        head.setTextSize(13);
        head.setTextColor(varAccentColor());
        head.setTypeface(head.getTypeface(), Typeface.BOLD);
        head.setPadding(0, dp(8), 0, dp(8));
        head.setClickable(true);
        head.setFocusable(true);
        head.setMinimumHeight(dp(48));
        wrap.addView(head);
        content.setVisibility(initialExpanded ? View.VISIBLE : View.GONE);
        wrap.addView(content);
        // A one-element array holds the expanded flag because the lambda can capture only
        // effectively final locals; each click flips it.
        final boolean[] exp = {initialExpanded};
        // A click toggles between VISIBLE and GONE, so a collapsed section takes no space. It then
        // updates the header text, announces the new state and refreshes the accessibility state
        // through A11y.expandable.
        head.setOnClickListener(v -> {
            exp[0] = !exp[0];
            content.setVisibility(exp[0] ? View.VISIBLE : View.GONE);
            head.setText(title + (exp[0] ? "，已展开" : "，已收起"));
            head.announceForAccessibility(title + (exp[0] ? "已展开" : "已收起"));
            A11y.expandable(head, desc, exp[0]);
        });
        // Sets the starting accessibility state to match the initial visibility before any click.
        A11y.expandable(head, desc, initialExpanded);
        return wrap;
    }

    /**
     * 把赞赏码保存到系统相册，方便用户在微信扫一扫里从相册识别。
     */
    private boolean saveQrToGallery() {
        try {
            // The drawable is decoded again on every save rather than taken from the ImageView.
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.donate_wechat);
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!dir.exists()) dir.mkdirs();
            // The millisecond timestamp in the name gives each save a new file, so repeated taps
            // keep earlier copies instead of overwriting them.
            File f = new File(dir, "ixverix_donate_" + System.currentTimeMillis() + ".png");
            FileOutputStream fos = new FileOutputStream(f);
            try {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } catch (Exception e) {
                try { fos.close(); } catch (Exception ignored) {}
                f.delete();
                throw e;
            }
            fos.close();
            // 通知媒体库扫描，好叫用户在相册里能找到
            try {
                // Registers the new file with the media scanner as image/png so gallery apps list
                // it; a failure here is ignored and the save still counts as successful.
                MediaScannerConnection.scanFile(this, new String[]{f.getAbsolutePath()}, new String[]{"image/png"}, null);
            } catch (Exception ignored) {}
            toast("赞赏码已保存到相册，可在微信扫一扫里点相册选取");
            return true;
        } catch (Exception e) {
            toast("保存失败，请确认已允许存储权限后重试");
            return false;
        }
    }

    /** 用 launch intent 直接启动微信（com.tencent.mm）到其默认页。 */
    private void openWechat() {
        try {
            PackageManager pm = getPackageManager();
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity; that case, and any exception, falls through to the not-installed
            // toast.
            Intent it = pm.getLaunchIntentForPackage("com.tencent.mm");
            if (it != null) {
                // FLAG_ACTIVITY_NEW_TASK starts the other app in its own task rather than in this
                // activity's task.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
                toast("已打开微信，点右上角加号，扫一扫，再点相册选取刚保存的赞赏码");
                return;
            }
        } catch (Exception ignored) {}
        toast("未检测到微信，请先安装微信");
    }
}
