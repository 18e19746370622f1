/*
 * Turns the visible views of activities and dialogs into glass by replacing their backgrounds with
 * drawables built by GlassLayer, and detach undoes it. install hooks activity creation and resume
 * and posts attach to the decor view. attach, attachDialog and applyTree share walk and
 * walkChildren, which thread one counter through the recursion and stop after MAX_GLASS_VIEWS
 * stylings or beyond depth 24. applyStyle records each view's first non-glass background in a weak
 * map, which clearTree reads to restore it.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.WeakHashMap;

/**
 * 大面积覆盖：递归遍历 Window 的 View 树，把玻璃 drawable 注入
 * 合适的背景。长列表/图标类跳过，保证列表滚动性能。
 *
 * <p>还原靠 {@link #sOriginalBg} 保存的原始背景。
 */
public final class GlassApplier {

    /** 单次注入 View 数上限 */
    public static final int MAX_GLASS_VIEWS = 24;
    /** 噪点最小尺寸（dp），小按钮/图标跳过 */
    private static final int MIN_SIZE_DP = 24;

    /**
     * Maps each styled view to the GlassSpec version in force when it was styled; views are held
     * weakly.
     */
    private static final WeakHashMap<View, Integer> sApplied = new WeakHashMap<View, Integer>();
    /** 保存被玻璃替换前的"原始真背景"，移除时恢复（避免恢复成玻璃嵌套） */
    private static final WeakHashMap<View, Drawable> sOriginalBg =
            new WeakHashMap<View, Drawable>();

    private GlassApplier() {}

    private static boolean sInstalled = false;

    /**
     * 挂生命周期回调：每个 Activity 在 onCreate/onResume 时排队注入玻璃。
     * 调多次只装一次。
     */
    public static void install(android.app.Application app) {
        if (app == null || sInstalled) return;
        sInstalled = true;
        // Both create and resume schedule an attach, so a resumed activity is walked again;
        // existing glass is only restyled when GlassLayer reports it needs a refresh.
        app.registerActivityLifecycleCallbacks(
                new android.app.Application.ActivityLifecycleCallbacks() {
                    @Override public void onActivityCreated(Activity a, Bundle s) { schedule(a); }
                    @Override public void onActivityResumed(Activity a) { schedule(a); }
                    @Override public void onActivityPaused(Activity a) {}
                    @Override public void onActivityStarted(Activity a) {}
                    @Override public void onActivityStopped(Activity a) {}
                    @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}
                    @Override public void onActivityDestroyed(Activity a) {}
                });
    }

    private static void schedule(final Activity a) {
        if (a == null || !GlassSpec.isEnabled()) return;
        try {
            // Posting defers the walk until after the current lifecycle call. Views still at zero
            // size are passed over this time and can be styled on a later resume.
            a.getWindow().getDecorView().post(new Runnable() {
                @Override public void run() {
                    try {
                        attach(a);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * 递归注入整个 Activity（幂等，可多次调用）。
     */
    public static void attach(Activity act) {
        if (act == null || !GlassSpec.isEnabled()) return;
        try {
            View root = act.getWindow().getDecorView();
            // A one-element array serves as a counter shared by every level of the recursion.
            int[] count = new int[]{0};
            if (root instanceof ViewGroup) {
                // The decor view itself is never styled here; only its descendants are walked.
                walkChildren((ViewGroup) root, count, 0);
            } else {
                walk(root, count, 0);
            }
            // 给整个窗口背景挂模糊
            GlassBlur.windowBackground(act.getWindow(), GlassSpec.blurPx());
        } catch (Throwable ignored) {
        }
    }

    /** 注入一个 Dialog 的内容。 */
    public static void attachDialog(Dialog dialog) {
        if (dialog == null || !GlassSpec.isEnabled()) return;
        try {
            Window win = dialog.getWindow();
            if (win == null) return;
            // 弹窗优先走跨窗口模糊；设备不支持跨窗口模糊时退回静态路线
            boolean blurApplied = GlassBlur.windowBehind(win, GlassSpec.blurPx());
            // blurApplied ends true only if windowBehind returned true and cross-window blur is
            // enabled for the dialog's context.
            if (!GlassBlur.isCrossWindowBlurEnabled(dialog.getContext())) {
                blurApplied = false;
            }

            // In the fallback branch the decor view itself gets the dialog style with a solid
            // underlayer, unlike attach, which leaves the decor view alone.
            View v = win.getDecorView();
            if (blurApplied) {
                // 真模糊模式：弹窗窗口设透明底让位给模糊
                GlassBlur.setTranslucent(win);
            } else {
                // 不可模糊场景：弹窗按 20dp 样式静态注入（带兜底填充）
                applyStyle(v, GlassLayer.DIALOG, GlassLayer.R_DIALOG, true);
            }
            // 再递归遍历子树注入
            if (v instanceof ViewGroup) walkChildren((ViewGroup) v, new int[]{0}, 0);
        } catch (Throwable ignored) {
        }
    }

    /** 给 View 挂渐变托底背景（已是托底则不重复挂）。 */
    private static void ensureBackdrop(View content) {
        try {
            // The class check prevents a new backdrop from replacing an existing one on repeated
            // calls.
            if (content != null && !(content.getBackground() instanceof BackdropDrawable)) {
                content.setBackground(new BackdropDrawable(GlassSpec.isDark()));
            }
        } catch (Throwable ignored) {
        }
    }

    // ------------------------------------------------------------
    // 递归遍历
    // ------------------------------------------------------------

    private static void walk(View v, int[] count, int depth) {
        // Depth counts the levels below the walk root, so views more than 24 levels down are
        // neither styled nor searched.
        if (v == null || depth > 24) return;
        if (count[0] >= MAX_GLASS_VIEWS) return;
        // An invisible or gone view cuts off its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;

        // 跳过噪点类：滚动容器/列表/图标按钮/系统老控件
        if (shouldSkip(v)) {
            // A skipped view is not styled itself, but its children are still walked, e.g. a card
            // inside a ScrollView.
            if (v instanceof ViewGroup) {
                walkChildren((ViewGroup) v, count, depth);
            }
            return;
        }

        // 判定是否需要注入：已是玻璃则只确认；否则按容器特征决定
        Drawable bg = v.getBackground();
        // Views with no background, or with the backdrop, are not styled, though their children
        // are still walked.
        if (bg != null && !(bg instanceof BackdropDrawable)) {
            if (GlassLayer.isGlass(bg)) {
                // 仅当玻璃需要刷新时才重配
                if (GlassLayer.needsRefresh(bg)) {
                    // Restyling keeps the style stored in the drawable and counts toward the cap
                    // like a new styling.
                    GlassLayer.GlassDrawable gd = (GlassLayer.GlassDrawable) bg;
                    applyStyle(v, gd.style, radiusFor(gd.style), false);
                    count[0]++;
                }
            } else {
                // 只对满足最小尺寸的 View 注入，避免噪点
                if (v.getWidth() >= minSize(v) && v.getHeight() >= minSize(v)) {
                    // Reached only after the size test; before layout, width and height are 0, so
                    // the view is passed over.
                    int style = styleFor(v);
                    applyStyle(v, style, radiusFor(style), false);
                    count[0]++;
                }
            }
        }

        if (v instanceof ViewGroup) {
            walkChildren((ViewGroup) v, count, depth);
        }
    }

    private static void walkChildren(ViewGroup vg, int[] count, int depth) {
        int n = vg.getChildCount();
        for (int i = 0; i < n; i++) {
            // Checked before each child, so the walk ends as soon as the cap is hit and leaves
            // later siblings untouched.
            if (count[0] >= MAX_GLASS_VIEWS) return;
            walk(vg.getChildAt(i), count, depth + 1);
        }
    }

    /** 列表/图标/滚动区跳过，保证性能与观感 */
    private static boolean shouldSkip(View v) {
        if (v instanceof ScrollView || v instanceof HorizontalScrollView) return true;
        if (v instanceof AbsListView) return true; // ListView/GridView
        if (v instanceof ImageButton) return true; // 图标（搜索/关闭）
        if (v instanceof CompoundButton) return true; // CheckBox/Radio/Switch
        if (v instanceof ProgressBar) return true; // 转圈指示
        if (v instanceof Spinner) return true; // 下拉框
        // Button and EditText extend TextView and are excluded from this rule; a clickable plain
        // TextView is not skipped and gets the row style.
        if (v instanceof TextView && !(v instanceof Button) && !(v instanceof EditText)) {
            // 纯文字不可点击 → 跳过
            if (!v.isClickable()) return true;
        }
        // RecyclerView/ViewPager 类（按名判断避免硬依赖）
        String cn = v.getClass().getName();
        // Only the runtime class name is tested, so a subclass whose own name lacks these words is
        // walked like any other view.
        if (cn.contains("RecyclerView") || cn.contains("ViewPager")) return true;
        return false;
    }

    private static int styleFor(View v) {
        // Order matters: EditText and Button are TextView subclasses and must match before the
        // TextView case.
        if (v instanceof EditText) return GlassLayer.INPUT;
        if (v instanceof Button) return GlassLayer.BUTTON;
        if (v instanceof TextView) return GlassLayer.ROW;
        if (v instanceof ViewGroup) return GlassLayer.CARD; // 容器（非列表）
        return GlassLayer.CARD;
    }

    /** 噪点最小尺寸（24dp） */
    private static int minSize(View v) {
        float density = v.getContext().getResources().getDisplayMetrics().density;
        // Example: density 2.75 gives (int)(24 × 2.75) = 66 px per side.
        return (int) (MIN_SIZE_DP * density);
    }

    private static void applyStyle(View v, int style, int radiusDp, boolean fallbackSolid) {
        try {
            Drawable orig = v.getBackground();
            // Only the first non-glass background is stored, so restyling a view that already
            // holds glass keeps the true original for clearTree.
            if (orig != null && !GlassLayer.isGlass(orig)) {
                synchronized (sOriginalBg) {
                    if (!sOriginalBg.containsKey(v)) sOriginalBg.put(v, orig);
                }
            }
            Drawable glass = GlassLayer.build(v.getContext(), style, radiusDp);
            if (fallbackSolid) {
                GradientDrawable gd = new GradientDrawable();
                float density = v.getContext().getResources().getDisplayMetrics().density;
                // A radius at or above R_PILL is used as a raw pixel value; smaller radii are
                // scaled from dp, e.g. 20 dp at density 3 gives 60 px.
                gd.setCornerRadius(radiusDp >= GlassLayer.R_PILL ? GlassLayer.R_PILL : radiusDp * density);
                gd.setColor(GlassSpec.fallbackFillArgb());
                // 下层兜底填充，上层玻璃
                glass = new LayerDrawable(new Drawable[]{gd, glass});
            }
            // Any exception aborts the remaining steps silently, so a failure before this line
            // leaves the background untouched.
            v.setBackground(glass);
            synchronized (sApplied) {
                sApplied.put(v, GlassSpec.version());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 把玻璃注入一棵指定的 View 子树（用于 Window 上下文以外的容器）。幂等。
     */
    public static void applyTree(View root) {
        if (root == null || !GlassSpec.isEnabled()) return;
        try {
            int[] count = new int[]{0};
            // Uses the same counter and cap as attach, but a root that is not a ViewGroup is
            // walked and may be styled itself.
            if (root instanceof ViewGroup) {
                walkChildren((ViewGroup) root, count, 0);
            } else {
                walk(root, count, 0);
            }
        } catch (Throwable ignored) {
        }
    }

    /** 刷新全部注入。 */
    public static void refresh(Activity act) {
        // 简单策略：再 attach 一次
        attach(act);
    }

    /**
     * 撤回：把注入的背景还原成原始真背景，并摘掉窗口模糊。
     */
    public static void detach(Activity act) {
        if (act == null) return;
        try {
            // clearTree has no view cap and visits everything down to depth 24, including views
            // styled across several passes.
            clearTree(act.getWindow().getDecorView(), 0);
            // 摘掉窗口背景模糊
            GlassBlur.clearWindowBackground(act.getWindow());
            GlassBlur.clearWindowBehind(act.getWindow()); // 摘掉跨窗口模糊背景
        } catch (Throwable ignored) {
        }
    }

    private static void clearTree(View v, int depth) {
        if (v == null || depth > 24) return;
        Drawable bg = v.getBackground();
        // Backdrop backgrounds are reverted too, so a view given one by ensureBackdrop returns to
        // its recorded original, or to none.
        boolean isOurGlass = GlassLayer.isGlass(bg) || bg instanceof BackdropDrawable;
        if (isOurGlass) {
            Drawable orig;
            synchronized (sOriginalBg) {
                // Removing the entry lets a later applyStyle record the then-current background
                // afresh.
                orig = sOriginalBg.remove(v);
            }
            try {
                // 还原原始背景（无记录时清空）
                v.setBackground(orig);
            } catch (Throwable ignored) {
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                clearTree(vg.getChildAt(i), depth + 1);
            }
        }
    }

    /** 各风格圆角映射（dp，999 为全圆） */
    private static int radiusFor(int style) {
        switch (style) {
            case GlassLayer.CARD: return GlassLayer.R_CARD;
            case GlassLayer.BUTTON: return GlassLayer.R_BUTTON;
            case GlassLayer.PILL: return GlassLayer.R_PILL;
            case GlassLayer.INPUT:
            // Input and row share a literal 14 dp radius.
            case GlassLayer.ROW: return 14;
            case GlassLayer.DIALOG: return GlassLayer.R_DIALOG;
            case GlassLayer.BAR: return GlassLayer.R_BAR;
            default: return GlassLayer.R_LARGE;
        }
    }

    /** 渐变托底背景：深色/浅色主题各一组四色对角渐变。 */
    private static final class BackdropDrawable extends GradientDrawable {
        BackdropDrawable(boolean dark) {
            setOrientation(GradientDrawable.Orientation.TL_BR);
            if (dark) {
                setColors(new int[]{-16118246, -15392188, -14017722, -16111046});
                // The return keeps the light colour set from overwriting the dark one.
                return;
            }
            setColors(new int[]{-1117448, -2299401, -793872, -2100754});
        }
    }
}
