/*
 * Plays short notification tones from raw resources, keeping at most one MediaPlayer alive and
 * dropping calls that arrive within 220 ms of the last accepted one. The four named entry points
 * each pass a resource id to play, which runs under the class lock. The completion and error
 * listeners release their own player and clear the shared reference only if it still points at
 * that player. release lets the owner free whatever is still playing.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * 消息提示音播放器。
 *
 * <ul>
 *   <li>{@link #in(Context)}： 收到新消息时</li>
 *   <li>{@link #out(Context)}：我发送消息时</li>
 * </ul>
 * 内部节流 + 单实例 MediaPlayer，新的播放会先释放上一个播放器。
 */
public final class MessageTone {

    /**
     * Wall-clock time of the last accepted call; it is set before the null-context check, so even
     * a silent call starts a new 220 ms window.
     */
    private static long lastPlayMs;
    /**
     * Player owned by this class, or null; reads and writes go through the class lock.
     */
    private static MediaPlayer current;

    private MessageTone() {}

    /** 收到新消息：播放 snd_msg_in。 */
    public static void in(Context ctx) {
        play(ctx, R.raw.snd_msg_in);
    }

    /** 我发出一条消息：播放 snd_msg_out。 */
    public static void out(Context ctx) {
        play(ctx, R.raw.snd_msg_out);
    }

    /** 对讲开始：播放 snd_talk_start。 */
    public static void talkStart(Context ctx) {
        play(ctx, R.raw.snd_talk_start);
    }

    /** 对讲传入：播放 snd_talk_in。 */
    public static void talkIn(Context ctx) {
        play(ctx, R.raw.snd_talk_in);
    }

    /** 播放指定 raw 资源；距上次播放不足 220ms 的调用被忽略。 */
    public static synchronized void play(Context ctx, int resId) {
        try {
            long now = System.currentTimeMillis();
            // Example: calls at 1000 ms and 1150 ms give 150 < 220, so the second returns
            // silently. If the clock steps backward the difference is negative, and calls are
            // dropped until it passes lastPlayMs + 220.
            if (now - lastPlayMs < 220) return;
            lastPlayMs = now;
            if (current != null) {
                // Releasing the previous player first cuts a tone that is still playing short, so
                // only the newest tone sounds.
                try { current.release(); } catch (Throwable ignore) {}
                current = null;
            }
            if (ctx == null) return;
            // Built from the application context so the player does not keep the caller's context,
            // such as an activity, alive.
            MediaPlayer mp = MediaPlayer.create(ctx.getApplicationContext(), resId);
            if (mp == null) return;
            current = mp;
            mp.setOnCompletionListener(m -> {
                try { m.release(); } catch (Throwable ignore) {}
                synchronized (MessageTone.class) {
                    // The identity check stops a finished, superseded player from clearing the
                    // reference to a newer one.
                    if (current == m) current = null;
                }
            });
            mp.setOnErrorListener((m, what, extra) -> {
                try { m.release(); } catch (Throwable ignore) {}
                synchronized (MessageTone.class) {
                    if (current == m) current = null;
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            mp.start();
        } catch (Throwable ignore) { /* tone best-effort */ }
    }

    /** 释放资源。可在 Activity.onDestroy 调用。 */
    public static synchronized void release() {
        if (current != null) {
            try { current.release(); } catch (Throwable ignore) {}
            current = null;
        }
    }
}
