/*
 * Plays audio through AndroidX Media3 ExoPlayer entirely by reflection, so this class compiles and
 * loads even when that library is absent. When the library is missing, play reports an error
 * instead of playing. attach builds the player, hooks a proxy Player.Listener and starts a
 * half-second progress ticker on the main looper. play loads a track, and the control methods
 * forward to the player by method name. Volume and speed are kept in fields and applied again on
 * every play. release stops the ticker and drops the player, so later calls do nothing until
 * attach runs again.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 可选播放引擎：AndroidX Media3 / ExoPlayer（官方开源）。
 *
 *   - 所有类一律按名反射，编译期零依赖；物料没编入时 {@link #available()} 为 false，
 *     播放时明确报错提示，而不是静默换引擎。
 */
public final class ExoPlaybackEngine implements PlaybackEngine {

    private static final String CLS_PLAYER  = "androidx.media3.exoplayer.ExoPlayer";
    private static final String CLS_BUILDER = "androidx.media3.exoplayer.ExoPlayer$Builder";
    private static final String CLS_ITEM    = "androidx.media3.common.MediaItem";
    private static final String CLS_URI     = "android.net.Uri";

    /** 反射是否能定位到 ExoPlayer（即物料是否已编入本版） */
    public static boolean available() {
        // Only the player class is checked here; the builder, MediaItem and listener classes are
        // loaded later inside the try blocks of attach and play.
        try { Class.forName(CLS_PLAYER); return true; } catch (Throwable t) { return false; }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private Context app;
    private Callback cb;

    private Object player;          // androidx.media3.exoplayer.ExoPlayer
    private MusicTrack current;
    private boolean playing = false;

    private float volume = 1.0f;
    private float speed  = 1.0f;

    // 本引擎不支持均衡器
    @Override public void setEqualizer(boolean on, int preset) { }

    /**
     * Posts itself again every 500 ms whether or not anything is playing. It reports progress only
     * while playing is true and a callback is set, and only release removes it for good.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (playing && cb != null) cb.onProgress(position(), duration());
            main.postDelayed(this, 500L);
        }
    };

    @Override public String engineName() {
        return available()
                ? "AndroidX Media3 / ExoPlayer（官方开源引擎）"
                : "AndroidX Media3 / ExoPlayer（物料已随包，未编入本版）";
    }

    @Override
    public void attach(Context ctx, Callback callback) {
        this.app = ctx.getApplicationContext();
        this.cb = callback;
        // The context and callback are kept even when Media3 is missing, so play can still report
        // the error through cb.
        if (!available()) return;               // 引擎不可用
        try {
            Class<?> cPlayer = Class.forName(CLS_PLAYER);
            Class<?> cBuilder = Class.forName(CLS_BUILDER);
            Object builder = cBuilder.getConstructor(Context.class).newInstance(app);
            player = cBuilder.getMethod("build").invoke(builder);        // Builder.build()
            // 监听播放状态（反射挂载 Player.Listener，关键状态变化通过它回调）
            try {
                Class<?> listenerIface = Class.forName("androidx.media3.common.Player$Listener");
                // A dynamic proxy stands in for Player.Listener because the interface cannot be
                // implemented at compile time; every listener method the player calls lands in
                // this handler.
                Object listener = Proxy.newProxyInstance(listenerIface.getClassLoader(),
                        new Class<?>[]{listenerIface}, new InvocationHandler() {
                            @Override public Object invoke(Object p, Method method, Object[] args) {
                                String name = method.getName();
                                if ("onIsPlayingChanged".equals(name) && args != null && args.length > 0) {
                                    // The flag and callback are updated through the main handler,
                                    // the same thread the ticker runs on.
                                    final boolean on = Boolean.TRUE.equals(args[0]);
                                    main.post(new Runnable() { @Override public void run() {
                                        playing = on;
                                        if (cb != null) cb.onPlayingChanged(on);
                                    }});
                                } else if ("onPlaybackStateChanged".equals(name) && args != null && args.length > 0) {
                                    int state = args[0] instanceof Integer ? (Integer) args[0] : -1;
                                    // 4 is Media3's STATE_ENDED; other states such as buffering or
                                    // idle are ignored.
                                    if (state == 4 /* STATE_ENDED */) {
                                        main.post(new Runnable() { @Override public void run() {
                                            if (cb != null) cb.onCompletion(current);
                                        }});
                                    }
                                }
                                // A proxy method with a primitive return type cannot return null
                                // without throwing, so a zero or false of the right type is
                                // returned for every method not handled above.
                                return defaultValue(method.getReturnType());
                            }
                        });
                cPlayer.getMethod("addListener", listenerIface).invoke(player, listener);
            } catch (Throwable ignore) {}
            // If the listener could not be attached, the player still works, but the natural end
            // of a track and play-state changes made inside the player are not reported.
            startTicker();
        } catch (Throwable t) {
            // Any failure leaves player null, which play treats the same as a missing library.
            player = null;                      // 初始化失败
        }
    }

    @Override
    public void play(MusicTrack track, int startPositionMs) {
        if (track == null || app == null) return;
        current = track;
        if (!available() || player == null) {
            // 引擎不可用/初始化失败：报错并提示改用系统引擎
            if (cb != null) cb.onError(track, "Media3 引擎未编入本版，请用系统引擎");
            return;
        }
        try {
            Class<?> cItem = Class.forName(CLS_ITEM);
            Class<?> cUri = Class.forName(CLS_URI);
            Uri uri = track.playable().startsWith("content:") ? Uri.parse(track.playable())
                    : Uri.fromFile(new File(track.playable()));
            Object item = cItem.getMethod("fromUri", cUri).invoke(null, uri);

            Class<?> cPlayer = Class.forName(CLS_PLAYER);
            cPlayer.getMethod("setMediaItem", cItem).invoke(player, item);
            // A start of 0 or less skips the seek. The seek is issued before prepare, so loading
            // begins at that position.
            if (startPositionMs > 0)
                cPlayer.getMethod("seekTo", long.class).invoke(player, (long) startPositionMs);
            cPlayer.getMethod("setVolume", float.class).invoke(player, volume);
            cPlayer.getMethod("prepare").invoke(player);
            cPlayer.getMethod("play").invoke(player);
            // Speed comes from the stored field, so a speed chosen before this track carries over
            // to it.
            applySpeed();

            playing = true;
            // duration() can still be 0 here, because a negative (unknown) duration from the
            // player maps to 0.
            if (cb != null) { cb.onPrepared(track, duration()); cb.onPlayingChanged(true); }
        } catch (Throwable t) {
            if (cb != null) cb.onError(track, "Media3 播放失败：" + safe(t));
        }
    }

    @Override
    public void pause() {
        // The flag and callback change even when player is null, without waiting for the
        // listener's onIsPlayingChanged.
        invoke("pause"); playing = false;
        if (cb != null) cb.onPlayingChanged(false);
    }

    @Override
    public void resume() {
        invoke("play"); playing = true;
        if (cb != null) cb.onPlayingChanged(true);
    }

    @Override
    public void stop() {
        invoke("stop"); playing = false;
        if (cb != null) cb.onPlayingChanged(false);
    }

    @Override
    public void seekTo(int positionMs) {
        if (player == null) return;
        try { Class.forName(CLS_PLAYER).getMethod("seekTo", long.class).invoke(player, (long) positionMs); }
        catch (Throwable ignored) {}
    }

    /**
     * callLong gives 0 on failure or with no player; negatives clamp to 0, and the long is
     * narrowed to int milliseconds.
     */
    @Override public int position() { return (int) Math.max(0, callLong("getCurrentPosition")); }
    @Override public int duration() { long d = callLong("getDuration"); return d < 0 ? 0 : (int) d; }
    @Override public boolean isPlaying() { return playing; }

    @Override
    public void setVolume(float v) {
        // Clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0. The value is stored so play can
        // apply it to a new item.
        volume = Math.max(0f, Math.min(1f, v));
        if (player == null) return;
        try { Class.forName(CLS_PLAYER).getMethod("setVolume", float.class).invoke(player, volume); }
        catch (Throwable ignored) {}
    }

    @Override
    public void setSpeed(float s) {
        // Clamped to 0.5..2.0, so 3.0 becomes 2.0. The value is stored even without a player, so
        // the next play applies it.
        speed = Math.max(0.5f, Math.min(2.0f, s));
        applySpeed();
    }

    /** 倍速：通过 PlaybackParameters 反射设置 */
    private void applySpeed() {
        if (player == null) return;
        try {
            Class<?> cPlayer = Class.forName(CLS_PLAYER);
            Class<?> cParams = Class.forName("androidx.media3.common.PlaybackParameters");
            Object params = cParams.getConstructor(float.class).newInstance(speed);
            cPlayer.getMethod("setPlaybackParameters", cParams).invoke(player, params);
        } catch (Throwable ignored) {}
    }

    @Override
    public void release() {
        try {
            if (player != null) Class.forName(CLS_PLAYER).getMethod("release").invoke(player);
        } catch (Throwable ignored) {}
        // Player is nulled even if release threw, so no later call reaches the released instance.
        player = null;
        main.removeCallbacks(ticker);
    }

    private void invoke(String method) {
        if (player == null) return;
        try { Class.forName(CLS_PLAYER).getMethod(method).invoke(player); } catch (Throwable ignored) {}
    }

    private long callLong(String method) {
        if (player == null) return 0L;
        try {
            Object v = Class.forName(CLS_PLAYER).getMethod(method).invoke(player);
            if (v instanceof Number) return ((Number) v).longValue();
        } catch (Throwable ignored) {}
        return 0L;
    }

    /**
     * Removing first keeps a repeated attach from running two tickers at once.
     */
    private void startTicker() { main.removeCallbacks(ticker); main.postDelayed(ticker, 500); }

    /**
     * Maps each primitive return type to its zero value; reference types get null.
     */
    private static Object defaultValue(Class<?> t) {
        if (!t.isPrimitive()) return null;
        if (t == boolean.class) return Boolean.FALSE;
        if (t == int.class) return 0; if (t == long.class) return 0L;
        if (t == float.class) return 0f; if (t == double.class) return 0d;
        if (t == short.class) return (short) 0; if (t == byte.class) return (byte) 0;
        if (t == char.class) return (char) 0;
        return null;
    }

    private static String safe(Throwable t) {
        String m = t == null ? "" : t.getMessage();
        return (m == null || m.length() == 0) ? "未知原因" : m;
    }
}
