/*
 * Static helpers used by the chat screens to build avatars, rounded backgrounds, labels and short
 * time strings from LocalMessageApi messages and comments, and to pad views around system bars and
 * the keyboard. Every method is static and stateless except applyEdgeInsets, which keeps the
 * original paddings in its listener. Names are normalised through displayName and initial.
 * Messages are summarised by preview and lastActivity, whose time can then be formatted by
 * shortTime or fullTime.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Shared chat UI helpers: inset handling, avatars, and chat labels. */
public final class ChatUi {
    /**
     * Palette indexed by avatarColor; its length sets the modulus there.
     */
    private static final int[] AVATAR_COLORS = {
        0xFF5B8DEF, 0xFF7C6BD6, 0xFF2E9E8F, 0xFFD97757,
        0xFFC2578A, 0xFF3E8FB0, 0xFF8A7A3C, 0xFF6B6FCF,
        0xFF4E9C6A, 0xFFB0663C, 0xFF4D7FA8, 0xFF9A5BA8
    };

    /**
     * Private constructor so the helper class is never instantiated.
     */
    private ChatUi() {}

    /**
     * Converts dp to pixels by the display density, truncating toward zero.
     */
    public static int dp(Context ctx, int value) {
        return (int) (value * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Pads the top content by the top system-bar inset and the root's bottom by the
     * larger of the bottom system-bar and IME insets.
     */
    public static void applyEdgeInsets(final View root, final View topContent) {
        // Does nothing when either view is null.
        if (root == null || topContent == null) return;
        if (root.getContext() instanceof Activity) {
            // Turning off decor fitting lets content draw behind the system bars, so the listener
            // below receives the bar insets to pad with.
            WindowCompat.setDecorFitsSystemWindows(((Activity) root.getContext()).getWindow(), false);
        }
        // Paddings are captured once, before any insets arrive. Each callback computes from these
        // bases, so repeated dispatches replace the extra padding instead of stacking it.
        final int baseLeft = topContent.getPaddingLeft();
        final int baseTop = topContent.getPaddingTop();
        final int baseRight = topContent.getPaddingRight();
        final int baseBottom = topContent.getPaddingBottom();
        final int rootLeft = root.getPaddingLeft();
        final int rootTop = root.getPaddingTop();
        final int rootRight = root.getPaddingRight();
        final int rootBottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding takes the larger inset. With the keyboard open, a 900px IME inset
            // beats a 48px navigation bar, so the bars are not counted twice.
            int imeExtra = Math.max(bars.bottom, ime.bottom);
            int nextTop = baseTop + bars.top;
            // Padding is only reset when it changes, which avoids a relayout on every identical
            // inset dispatch.
            if (topContent.getPaddingTop() != nextTop) {
                topContent.setPadding(baseLeft, nextTop, baseRight, baseBottom);
            }
            int nextBottom = rootBottom + imeExtra;
            if (v.getPaddingBottom() != nextBottom) {
                v.setPadding(rootLeft, rootTop, rootRight, nextBottom);
            }
            // Returning CONSUMED stops the insets reaching child views, so they do not add the
            // same padding again.
            return WindowInsetsCompat.CONSUMED;
        });
        // Asks for an inset pass at once so that padding applies without waiting for the next
        // system change.
        ViewCompat.requestApplyInsets(root);
    }

    /** Stable colour from a nickname. */
    public static int avatarColor(String name) {
        // Null or blank names all share the first colour.
        if (name == null || name.trim().length() == 0) return AVATAR_COLORS[0];
        int hash = name.trim().hashCode();
        // hashCode can be negative, so the remainder can be too. A hash of -5 gives -5 % 12 = -5,
        // which the next line shifts to 7.
        int index = hash % AVATAR_COLORS.length;
        return AVATAR_COLORS[index < 0 ? index + AVATAR_COLORS.length : index];
    }

    /**
     * Picks the avatar's letter. The official and developer badges override the name, a missing
     * name gives "匿", ASCII letters and digits are upper-cased, and any other character in the
     * Basic Multilingual Plane is kept as it is.
     */
    public static String initial(String name, boolean isDeveloper, boolean isOfficial) {
        if (isOfficial) return "官";
        if (isDeveloper) return "开";
        if (name == null) return "匿";
        String trimmed = name.trim();
        if (trimmed.length() == 0) return "匿";
        int first = trimmed.codePointAt(0);
        if ((first >= 'A' && first <= 'Z') || (first >= 'a' && first <= 'z')
                || (first >= '0' && first <= '9')) {
            return String.valueOf(Character.toUpperCase((char) first));
        }
        // Characters outside the Basic Multilingual Plane, or text starting with a surrogate, show
        // "·".
        if (first > 0xFFFF || Character.isSurrogate(trimmed.charAt(0))) return "·";
        return new String(Character.toChars(first));
    }

    /**
     * Builds a circular, non-focusable avatar of dpSize dp, coloured and labelled by the same
     * official/developer/name priority as initial.
     */
    public static TextView makeAvatar(Context ctx, String name,
            boolean isDeveloper, boolean isOfficial, int dpSize) {
        TextView avatar = new TextView(ctx);
        int size = dp(ctx, dpSize);
        avatar.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        // Official and developer accounts get fixed colours; everyone else gets the hashed palette
        // colour.
        bg.setColor(isOfficial ? 0xFFB45309 : isDeveloper ? 0xFF2563EB : avatarColor(name));
        avatar.setBackground(bg);
        avatar.setText(initial(name, isDeveloper, isOfficial));
        avatar.setTextColor(0xFFFFFFFF);
        // Avatars of 50dp and larger get 20sp text, and smaller ones get 17sp.
        avatar.setTextSize(TypedValue.COMPLEX_UNIT_SP, dpSize >= 50 ? 20 : 17);
        avatar.setTypeface(Typeface.DEFAULT_BOLD);
        avatar.setGravity(Gravity.CENTER);
        avatar.setIncludeFontPadding(false);
        // Hidden from accessibility services, since the avatar only repeats the name shown
        // elsewhere.
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return avatar;
    }

    public static GradientDrawable rounded(Context ctx, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(ctx, radiusDp));
        return drawable;
    }

    public static GradientDrawable rounded(Context ctx, int fill, int radiusDp,
            int stroke, int strokeDp) {
        GradientDrawable drawable = rounded(ctx, fill, radiusDp);
        // The stroke width is passed straight to setStroke, which takes pixels.
        drawable.setStroke(strokeDp, stroke);
        return drawable;
    }

    /**
     * Official messages always use the announcement label; otherwise a blank nickname becomes
     * "匿名用户" and others are trimmed.
     */
    public static String displayName(String nick, boolean isOfficial) {
        if (isOfficial) return "官方公告";
        if (nick == null || nick.trim().length() == 0) return "匿名用户";
        return nick.trim();
    }

    /** Preview line: the last comment with its author, else the message text. */
    public static String preview(LocalMessageApi.Msg msg) {
        if (msg == null) return "";
        // A locally stored full text, when present, wins over the message's own text.
        String source = msg.localFullText != null ? msg.localFullText : msg.text;
        // When there are comments, only the last one is shown, prefixed with "开发者" or the
        // commenter's name.
        if (msg.comments != null && msg.comments.size() > 0) {
            LocalMessageApi.Comment comment = msg.comments.get(msg.comments.size() - 1);
            return (comment.byDev ? "开发者" : displayName(comment.nick, false))
                    + "：" + oneLine(comment.text);
        }
        return oneLine(source);
    }

    private static String oneLine(String value) {
        if (value == null) return "";
        return value.replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * Returns the later of the message time and its last comment's time, or 0 for a null message.
     * Only the last comment in the list is checked.
     */
    public static long lastActivity(LocalMessageApi.Msg msg) {
        if (msg == null) return 0L;
        long latest = msg.time;
        if (msg.comments != null && msg.comments.size() > 0) {
            LocalMessageApi.Comment last = msg.comments.get(msg.comments.size() - 1);
            if (last.time > latest) latest = last.time;
        }
        return latest;
    }

    /**
     * Times on today's calendar date in the default time zone show as HH:mm, and earlier or later
     * dates show as MM-dd. Zero or negative input gives an empty string.
     */
    public static String shortTime(long epochMillis) {
        if (epochMillis <= 0) return "";
        try {
            SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.CHINA);
            SimpleDateFormat dateFmt = new SimpleDateFormat("MM-dd", Locale.CHINA);
            long now = System.currentTimeMillis();
            Calendar today = Calendar.getInstance();
            Calendar target = Calendar.getInstance();
            today.setTimeInMillis(now);
            target.setTimeInMillis(epochMillis);
            // Both year and day-of-year must match. Comparing only the day would treat the same
            // date from last year as today.
            boolean sameDay = today.get(Calendar.YEAR) == target.get(Calendar.YEAR)
                    && today.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR);
            if (sameDay) return timeFmt.format(new Date(epochMillis));
            return dateFmt.format(new Date(epochMillis));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Always formats month, day and time. Unset times (zero or negative) show "未知时间".
     */
    public static String fullTime(long epochMillis) {
        if (epochMillis <= 0) return "未知时间";
        try {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
                .format(new Date(epochMillis));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Priority is official, then developer, then own message, then the default. Each case has a
     * dark-mode and a light-mode colour.
     */
    public static int bubbleBg(boolean mine, boolean dev, boolean off, boolean dark) {
        if (off) return dark ? 0xFF4A3410 : 0xFFFFF1D6;
        if (dev) return dark ? 0xFF1D3A78 : 0xFFDCE8FF;
        if (mine) return dark ? 0xFF075E9E : 0xFFD6ECFF;
        return dark ? 0xFF1B2436 : 0xFFFFFFFF;
    }

    /**
     * Text colour follows the same priority without a developer case, so developer bubbles use the
     * "mine" or default text colour.
     */
    public static int bubbleText(boolean mine, boolean off, boolean dark) {
        if (off) return dark ? 0xFFFFE2AE : 0xFF7A4B08;
        if (mine) return dark ? 0xFFBFDBFF : 0xFF1D4ED8;
        return dark ? 0xFFE8ECF2 : 0xFF111827;
    }
}
