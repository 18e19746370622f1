package com.ixverix.dibeta;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Offers to parse a video share link found in the clipboard. Text the app copied itself is marked
 * with {@link #markSelfCopy} and never offered; a link already offered is not offered again.
 */
public final class ClipboardWatcher {

    private static String selfCopied;
    private static String lastAsked;

    private ClipboardWatcher() {}

    /** Marks text that the app itself put into the clipboard. */
    public static synchronized void markSelfCopy(String text) {
        selfCopied = text == null ? null : text.trim();
    }

    /** Puts text into the clipboard as the app's own copy, which {@link #checkAndAsk} never offers. */
    public static void copy(Context ctx, String label, String text) {
        markSelfCopy(text);
        ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /** Marks the clipboard's current text as the app's own copy. */
    public static void markSelfCopyFromClipboard(Context ctx) {
        markSelfCopy(read(ctx));
    }

    /** Asks whether to parse the clipboard's share link, unless it is the app's own or already asked. */
    public static void checkAndAsk(VideoParseActivity a) {
        String text = read(a);
        if (text == null) return;
        text = text.trim();
        synchronized (ClipboardWatcher.class) {
            if (text.isEmpty() || text.equals(selfCopied) || text.equals(lastAsked)) return;
            lastAsked = text;
        }
        String url = VideoParser.extractUrl(text);
        if (!url.startsWith("http")) return;
        String platform = VideoParser.detectPlatform(url);
        if ("other".equals(platform)) return;
        final String clip = text;
        new AlertDialog.Builder(a)
                .setTitle("检测到" + VideoParser.platformLabel(platform) + "链接")
                .setMessage(url)
                .setPositiveButton("解析", (d, w) -> a.acceptClipboardText(clip))
                .setNegativeButton("忽略", null)
                .show();
    }

    private static String read(Context ctx) {
        try {
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null || !cm.hasPrimaryClip()) return null;
            ClipData clip = cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return null;
            CharSequence t = clip.getItemAt(0).coerceToText(ctx);
            return t == null ? null : t.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
