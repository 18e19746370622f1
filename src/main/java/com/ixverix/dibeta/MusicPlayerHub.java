/*
 * Coordinates music playback for the whole process through one shared instance: it keeps the track
 * queue and current index, drives a PlaybackEngine and relays the engine's callbacks to registered
 * listeners. init must run before anything else, because until then the context, engine and sleep
 * timer are null and most methods quietly do nothing. Playing starts the playback service and
 * pausing stops it, while settings such as volume, speed, equalizer, mode and the sleep deadline
 * are saved in PlayerPrefs as they change. When a track completes, advance picks the next one
 * according to the play mode.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Process-wide music controller. */
public final class MusicPlayerHub implements PlaybackEngine.Callback {
    /**
     * Receives state changes, user-facing messages, playback progress and sleep-timer ticks. By
     * default, a tick is handled as a plain state change.
     */
    public interface Listener {
        void onState();
        void onMessage(String text);
        void onProgress(int positionMs, int durationMs);
        default void onSleepTick(long remainingMs) { onState(); }
    }

    private static final MusicPlayerHub INSTANCE = new MusicPlayerHub();
    public static MusicPlayerHub get() { return INSTANCE; }

    /**
     * Bound to the main looper so that posted work, such as the first state push in addListener,
     * runs on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private final Random random = new Random();

    private Context app;
    private PlaybackEngine engine;
    private SleepTimer sleepTimer;
    /**
     * Copied on every set and every read, so callers never share this list; index points into it
     * and is -1 when nothing is selected.
     */
    private List<MusicTrack> queue = new ArrayList<>();
    private List<MusicTrack> all = new ArrayList<>();
    private int index = -1;
    private int mode = PlayerPrefs.MODE_SEQUENCE;
    private boolean initialized = false;

    private MusicPlayerHub() {}

    public synchronized void init(Context context) {
        // Only the first call takes effect, so the engine, its settings and the timer are built
        // once however many components call init.
        if (initialized) return;
        initialized = true;
        app = context.getApplicationContext();
        mode = PlayerPrefs.mode(app);
        // Uses the ExoPlayer-backed engine when it is available and otherwise falls back to the
        // system engine.
        engine = ExoPlaybackEngine.available() ? new ExoPlaybackEngine() : new SystemPlaybackEngine();
        engine.attach(app, this);
        // Volume is stored as a percent and the engine takes a fraction, so a saved 80 becomes
        // 0.8f.
        engine.setVolume(PlayerPrefs.volume(app) / 100f);
        engine.setSpeed(PlayerPrefs.speedFloat(app));
        engine.setEqualizer(PlayerPrefs.eqOn(app), PlayerPrefs.eqPreset(app));
        try {
            // Any failure while applying the graphic equalizer is swallowed, so the sleep timer
            // below is still set up.
            engine.setGraphicEq(PlayerPrefs.graphicEqOn(app), PlayerPrefs.eqCurve(app), PlayerPrefs.eqBass(app), PlayerPrefs.eqReverb(app));
        } catch (Throwable ignored) {}
        sleepTimer = new SleepTimer();
        sleepTimer.setListener(new SleepTimer.Listener() {
            @Override public void onTick(long remainingMs) { notifySleepTick(remainingMs); }
            // When the timer fires, playback pauses, the saved deadline is cleared so it is not
            // restored on the next start, and the service is stopped.
            @Override public void onFired() {
                MusicPlayerHub.this.pause();
                PlayerPrefs.setSleepUntil(app, 0L);
                notifyMessage("定时到了，已经停止播放");
                stopService();
            }
        });
        long until = PlayerPrefs.sleepUntil(app);
        // A deadline saved by an earlier run is restored only if it is still in the future; an
        // expired one is ignored.
        if (until > System.currentTimeMillis()) sleepTimer.restore(until);
    }

    public void addListener(Listener listener) {
        if (listener == null) return;
        synchronized (listeners) { if (!listeners.contains(listener)) listeners.add(listener); }
        // Posted rather than called directly so the new listener gets a state update on the main
        // thread after it has been added.
        main.post(new Runnable() { @Override public void run() { notifyState(); } });
    }

    public void removeListener(Listener listener) { synchronized (listeners) { listeners.remove(listener); } }

    private void notifyState() {
        List<Listener> copy;
        // Listeners are copied under the lock and called outside it, so a callback may add or
        // remove listeners, and an exception from one listener does not stop the rest.
        synchronized (listeners) { copy = new ArrayList<>(listeners); }
        for (Listener l : copy) try { l.onState(); } catch (Throwable ignored) {}
    }

    private void notifySleepTick(long ms) {
        List<Listener> copy;
        synchronized (listeners) { copy = new ArrayList<>(listeners); }
        for (Listener l : copy) try { l.onSleepTick(ms); } catch (Throwable ignored) {}
    }

    private void notifyMessage(String text) {
        List<Listener> copy;
        synchronized (listeners) { copy = new ArrayList<>(listeners); }
        for (Listener l : copy) try { l.onMessage(text); } catch (Throwable ignored) {}
    }

    public synchronized List<MusicTrack> all() { return all; }
    /**
     * Replaces the full track list with a copy, or an empty list for null. Unlike setQueue, it
     * sends no notification.
     */
    public synchronized void setAll(List<MusicTrack> tracks) { all = tracks == null ? new ArrayList<>() : new ArrayList<>(tracks); }

    public synchronized List<MusicTrack> queue() { return new ArrayList<>(queue); }
    public synchronized void setQueue(List<MusicTrack> tracks) {
        queue = tracks == null ? new ArrayList<>() : new ArrayList<>(tracks);
        // Resetting the index means current() returns null until playAt picks a track.
        index = -1;
        notifyState();
    }

    public synchronized int size() { return queue.size(); }
    public synchronized MusicTrack current() { return index >= 0 && index < queue.size() ? queue.get(index) : null; }
    public synchronized int index() { return index; }

    public void playAt(int requested) { playAt(requested, 0); }

    public synchronized void playAt(int requested, int seekMs) {
        if (queue.isEmpty()) { notifyMessage("先扫描或选一个文件夹，才有歌可以放"); return; }
        // An index outside the queue falls back to the first track; with 5 tracks, a request for 7
        // or -1 plays index 0.
        int target = requested >= 0 && requested < queue.size() ? requested : 0;
        index = target;
        MusicTrack track = queue.get(target);
        // The playable form (uri, or the path when there is no uri) is saved as the last track.
        PlayerPrefs.setLastTrack(app, track.playable());
        if (engine != null) engine.play(track, seekMs);
        notifyState();
        startService();
    }

    public void toggle() {
        if (engine == null) return;
        // The service is tied to playing: pausing stops it and resuming starts it again.
        if (engine.isPlaying()) { engine.pause(); stopService(); }
        else { engine.resume(); startService(); }
        notifyState();
    }

    public void pause() { if (engine != null) engine.pause(); notifyState(); }
    public void next(boolean manual) { advance(1, manual); }
    public void prev() { advance(-1, true); }

    // Modes: 1 repeat list, 2 repeat current, 3 stop after current, 4 shuffle; anything else plays the list once.
    private synchronized void advance(int direction, boolean manual) {
        // Automatic advances (manual == false, coming from track completion) follow the mode,
        // while manual next/prev skip the repeat-one and single rules.
        if (queue.isEmpty()) return;
        // After setQueue, index is -1, so a repeat-one completion reaches playAt(-1), which falls
        // back to track 0.
        if (!manual && mode == PlayerPrefs.MODE_REPEAT_ONE) { playAt(index, 0); return; }
        if (!manual && mode == PlayerPrefs.MODE_SINGLE) { pause(); notifyMessage("单曲播放：这一首放完了"); return; }

        if (mode == PlayerPrefs.MODE_SHUFFLE && queue.size() > 1) {
            int next;
            // Redraws until it gets a different index; the size > 1 check guarantees this loop
            // ends.
            do { next = random.nextInt(queue.size()); } while (next == index);
            playAt(next, 0);
            return;
        }

        int next = index + direction;
        // Example: at index 4 of 5 going forward, next is 5. It wraps to 0 when repeating the list
        // or on a manual skip; otherwise playback pauses at the end of the list.
        if (next < 0 || next >= queue.size()) {
            if (mode == PlayerPrefs.MODE_REPEAT_ALL || manual) {
                next = direction > 0 ? 0 : queue.size() - 1;
            } else {
                pause();
                notifyMessage("顺序播放：整个列表放完了");
                return;
            }
        }
        playAt(next, 0);
    }

    public void setMode(int newMode) {
        // Clamps any value into the range from MODE_SEQUENCE to MODE_SHUFFLE, so an out-of-range
        // value becomes the nearest end.
        mode = Math.max(PlayerPrefs.MODE_SEQUENCE, Math.min(PlayerPrefs.MODE_SHUFFLE, newMode));
        if (app != null) PlayerPrefs.setMode(app, mode);
        notifyState();
    }

    public int mode() { return mode; }
    public void seekTo(int ms) { if (engine != null) engine.seekTo(ms); }
    public int position() { return engine == null ? 0 : engine.position(); }
    public int duration() { return engine == null ? 0 : engine.duration(); }
    public boolean isPlaying() { return engine != null && engine.isPlaying(); }

    public void setVolume(int percent) {
        if (app != null) PlayerPrefs.setVolume(app, percent);
        if (engine != null) engine.setVolume(percent / 100f);
    }

    public void setSpeed(int speed) {
        if (app != null) PlayerPrefs.setSpeed(app, speed);
        // Speed is passed in hundredths; 125 becomes 1.25f.
        if (engine != null) engine.setSpeed(speed / 100f);
    }

    public void setEqualizer(boolean enabled, int preset) {
        if (app != null) {
            PlayerPrefs.setEqOn(app, enabled);
            PlayerPrefs.setEqPreset(app, preset);
        }
        if (engine != null) engine.setEqualizer(enabled, preset);
    }

    public int eqBandCount() { return engine == null ? 0 : engine.eqBandCount(); }
    public int[] eqBandFreqs() { return engine == null ? new int[0] : engine.eqBandFreqs(); }
    /**
     * Without an engine, a fixed default range of -1500 to 1500 is returned.
     */
    public short[] eqBandRange() { return engine == null ? new short[]{-1500, 1500} : engine.eqBandRange(); }
    public void setGraphicEq(boolean enabled, short[] levels, int bassPercent, int reverbPreset) {
        if (engine != null) engine.setGraphicEq(enabled, levels, bassPercent, reverbPreset);
    }

    public String engineName() { return engine == null ? "未初始化" : engine.engineName(); }

    public SleepTimer sleepTimer() { return sleepTimer; }

    public void startSleep(int minutes) {
        // Clamps minutes into 0..MAX_MINUTES; 0 or a negative value cancels the timer, and the
        // saved deadline is then set to 0.
        int safe = Math.min(SleepTimer.MAX_MINUTES, Math.max(0, minutes));
        if (sleepTimer == null) return;
        sleepTimer.start(safe);
        if (app != null) PlayerPrefs.setSleepUntil(app, safe <= 0 ? 0L : sleepTimer.until());
        notifyMessage(safe <= 0 ? "定时播放已取消" : "定时播放已设置：" + sleepTimer.remainingText());
        notifyState();
    }

    public void cancelSleep() { startSleep(0); }

    private void startService() {
        if (app == null) return;
        try {
            Intent intent = new Intent(app, MusicPlaybackService.class);
            intent.setAction("com.ixverix.ymdc.music.SHOW");
            // API 26 and newer require startForegroundService to start a service that runs while
            // the app is in the background.
            if (Build.VERSION.SDK_INT >= 26) app.startForegroundService(intent);
            else app.startService(intent);
        } catch (Throwable ignored) {}
    }

    private void stopService() {
        if (app == null) return;
        try { app.stopService(new Intent(app, MusicPlaybackService.class)); } catch (Throwable ignored) {}
    }

    public void shutdown() {
        // The initialized flag is left set, so a later init call will not rebuild the engine or
        // timer.
        if (engine != null) engine.stop();
        if (sleepTimer != null) sleepTimer.cancel();
        stopService();
        notifyState();
    }

    @Override public void onPrepared(MusicTrack track, int seek) { notifyState(); }
    /**
     * Completion is treated as an automatic advance, so the repeat-one, single and end-of-list
     * rules in advance apply.
     */
    @Override public void onCompletion(MusicTrack track) { advance(1, false); }
    @Override public void onError(MusicTrack track, String reason) { notifyMessage(reason); notifyState(); }
    @Override public void onProgress(int positionMs, int durationMs) {
        List<Listener> copy;
        synchronized (listeners) { copy = new ArrayList<>(listeners); }
        for (Listener l : copy) try { l.onProgress(positionMs, durationMs); } catch (Throwable ignored) {}
    }
    @Override public void onPlayingChanged(boolean playing) { notifyState(); }
    @Override public void onMessage(String text) { notifyMessage(text); }
}
