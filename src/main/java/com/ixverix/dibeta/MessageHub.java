package com.ixverix.dibeta;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * 消息中心：应用内全局横幅（浮在当前页面顶部，点一下执行对应动作，几秒后自动收起）。
 * 当前页面由 attachAny/detachAny 登记；没有页面时，横幅留到下一个页面出现再弹。
 * 自己发出的消息用 markOwn 记下，不再当成新消息提醒自己。
 */
public final class MessageHub {

    private static final MessageHub INSTANCE = new MessageHub();
    public static MessageHub get() { return INSTANCE; }

    /** 横幅停留时长。 */
    private static final long SHOW_MS = 4500L;
    /** 记住的自己消息 id 上限（先进先出）。 */
    private static final int OWN_MAX = 200;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final LinkedHashSet<Long> own = new LinkedHashSet<>();
    private WeakReference<Activity> host = new WeakReference<>(null);
    private View banner;
    /** 没有页面时请求的横幅：title, text, onTap, 请求时刻。 */
    private String pendTitle, pendText;
    private Runnable pendTap;
    private long pendAt;

    private MessageHub() {}

    /** 记下自己发出的消息（评论）id。 */
    public synchronized void markOwn(long msgId) {
        if (msgId <= 0) return;
        own.remove(msgId);
        own.add(msgId);
        // The oldest ids go first once the set is full.
        while (own.size() > OWN_MAX) { Iterator<Long> it = own.iterator(); it.next(); it.remove(); }
    }

    /** 登记当前在前台的页面；有等待中的横幅就弹出来。 */
    public void attachAny(final Activity a) {
        if (a == null) return;
        runOnMain(() -> {
            host = new WeakReference<>(a);
            // A banner asked for while no page was shown is kept only for one show period.
            if (pendTitle != null && SystemClock.uptimeMillis() - pendAt <= SHOW_MS) {
                String t = pendTitle, x = pendText; Runnable r = pendTap;
                pendTitle = null; pendText = null; pendTap = null;
                show(a, t, x, r);
            }
        });
    }

    /** 页面离开前台：收起它上面的横幅并解除登记。 */
    public void detachAny(final Activity a) {
        if (a == null) return;
        runOnMain(() -> {
            if (host.get() != a) return;
            removeBanner();
            host = new WeakReference<>(null);
        });
    }

    /** 在当前页面顶部弹一条横幅；onTapOrNull 为点击横幅时执行的动作（可为 null）。 */
    public void showAnyBanner(final String title, final String text, final Runnable onTapOrNull) {
        runOnMain(() -> {
            Activity a = host.get();
            if (a == null || a.isFinishing()) {
                pendTitle = title == null ? "" : title; pendText = text; pendTap = onTapOrNull;
                pendAt = SystemClock.uptimeMillis();
                return;
            }
            show(a, title, text, onTapOrNull);
        });
    }

    private void show(Activity a, String title, String text, final Runnable onTap) {
        ViewGroup content;
        try { content = a.findViewById(android.R.id.content); } catch (Throwable t) { return; }
        if (content == null) return;
        // Only one banner at a time: a new one replaces the one on screen.
        removeBanner();
        float d = a.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF2182635); bg.setCornerRadius(14 * d); bg.setStroke(Math.max(1, (int) d), 0x6638BDF8);
        box.setBackground(bg);
        box.setPadding((int) (16 * d), (int) (12 * d), (int) (16 * d), (int) (12 * d));
        box.setElevation(8 * d);
        TextView tv1 = new TextView(a);
        tv1.setText(title == null ? "" : title);
        tv1.setTextSize(15); tv1.setTextColor(0xFFEAF1F8); tv1.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(tv1);
        if (text != null && text.length() > 0) {
            TextView tv2 = new TextView(a);
            tv2.setText(text);
            tv2.setTextSize(13); tv2.setTextColor(0xFFA9BDD0);
            tv2.setPadding(0, (int) (3 * d), 0, 0);
            box.addView(tv2);
        }
        String spoken = (title == null ? "" : title) + (text == null || text.isEmpty() ? "" : "。" + text);
        box.setContentDescription(spoken + (onTap != null ? "。双击打开" : ""));
        box.setClickable(true);
        box.setOnClickListener(v -> {
            removeBanner();
            if (onTap != null) { try { onTap.run(); } catch (Throwable ignored) {} }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        lp.setMargins((int) (12 * d), (int) (28 * d), (int) (12 * d), 0);
        try { content.addView(box, lp); } catch (Throwable t) { return; }
        banner = box;
        try { box.announceForAccessibility(spoken); } catch (Throwable ignored) {}
        final View shown = box;
        main.postDelayed(() -> { if (banner == shown) removeBanner(); }, SHOW_MS);
    }

    private void removeBanner() {
        View b = banner;
        banner = null;
        if (b == null) return;
        try { ViewGroup p = (ViewGroup) b.getParent(); if (p != null) p.removeView(b); } catch (Throwable ignored) {}
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else main.post(r);
    }
}
