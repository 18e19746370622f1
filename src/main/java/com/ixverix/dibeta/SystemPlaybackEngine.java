/*
 * Plays one MusicTrack at a time through a MediaPlayer. Tracks whose extension is in COLD_EXT, and
 * any file the system player rejects, are first transcoded to a cached WAV on a background thread
 * and then fed back through the same startPlayer path. play bumps a volatile token, and each async
 * step compares its captured copy before acting, so a later play, stop or release makes earlier
 * transcode results be dropped. Equalizer, bass boost and reverb are rebuilt on the player's audio
 * session at prepare time and on every settings change, using values kept in fields so they carry
 * across tracks. attach must run before play, which returns early while there is no context.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 系统音频引擎：MediaPlayer + PlaybackParams 变速 + 系统 Equalizer/BassBoost/PresetReverb。
 * 冷门格式（APE/WMA/ALAC/AC3 等）由 FFmpegKit MediaEngine 解码后交给系统播放。
 */
public final class SystemPlaybackEngine implements PlaybackEngine {
    /**
     * Worker results and user-facing messages are posted here, so callbacks from background
     * transcodes reach the callback on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs transcodes one at a time in submission order, so a superseded transcode
     * still finishes (and fills the cache) before the next one starts.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private Context appContext;
    private PlaybackEngine.Callback callback;
    private MediaPlayer mediaPlayer;
    private android.media.audiofx.Equalizer equalizer;
    private android.media.audiofx.BassBoost bassBoost;
    private android.media.audiofx.PresetReverb reverb;
    private PowerManager.WakeLock wakeLock;
    private AudioManager.OnAudioFocusChangeListener afListener;
    private AudioManager audioManager;
    private MusicTrack current;
    private boolean playing = false;
    private boolean released = false;
    /**
     * Start offset for the current play request; the cold-format path reads this field when its
     * posted runnable runs, not when the task was queued.
     */
    private int pendingStartMs = 0;
    /**
     * Incremented by play, stop and release; volatile because pool threads read it to decide
     * whether their result is still wanted.
     */
    private volatile long token = 0;
    private boolean eqOn = false;
    private int eqPreset = 0;
    private boolean graphicOn = false;
    private short[] graphicBands = null;
    private int bassStrength = 0;
    private int reverbIndex = 0;
    /**
     * Device equalizer capabilities, probed once; cachedBandCount of 0 means not probed yet.
     */
    private int[] cachedFreqs = null;
    private short[] cachedRange = null;
    private short cachedBandCount = 0;
    private float volume = 1f;
    private float speed = 1f;

    /**
     * Lower-case extensions that skip the system player and go straight to transcoding.
     */
    private static final java.util.Set<String> COLD_EXT = new java.util.HashSet<>();
    static {
        String[] ce = {"ape","wv","tta","dsf","dff","ac3","eac3","dts","mlp","truehd",
                "wma","asf","vox","gsm","ra","ram","caf","mp1","mp2","mpga","alac",
                "spx","dct","snd","mka","mkv"};
        for (String e : ce) COLD_EXT.add(e);
    }

    /**
     * Keeps the application context rather than the one passed in, and builds the focus listener
     * once so requestFocus and abandonFocus always use the same instance.
     */
    @Override public void attach(Context context, Callback callback) {
        this.appContext = context.getApplicationContext();
        this.callback = callback;
        try { this.audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE); } catch (Throwable ignored) {}
        setupFocusListener();
    }

    @Override public String engineName() { return "系统 MediaPlayer / MediaCodec + FFmpegKit full-gpl 8.1.7 软解兜底"; }

    @SuppressWarnings("deprecation")
    @Override public void play(final MusicTrack t, int startMs) {
        if (t == null || appContext == null) return;
        // Any transcode still in flight from an earlier play holds an older token and will discard
        // its result.
        final long myToken = ++token;
        current = t;
        pendingStartMs = Math.max(0, startMs);
        // Drops the previous player, its effects and the progress ticker before anything new is
        // started.
        releasePlayer();
        acquireWakeLock();
        requestFocus();
        // Extension is lower-cased before lookup, so "APE" and "ape" both take the transcode path;
        // t.ext must be non-null.
        if (COLD_EXT.contains(t.ext.toLowerCase(java.util.Locale.CHINA))) {
            message("这个格式系统不直接支持，正在用 FFmpeg 解码，稍等一下…");
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    final java.io.File wav = transcodeToWav(t);
                    // Checked again after the slow transcode: if the engine was released or
                    // another play or stop came in meanwhile, nothing is posted, though the WAV
                    // stays cached for a later request.
                    if (released || myToken != token) return;
                    if (wav == null || !wav.isFile() || wav.length() <= 0L) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                fail(t, "这个格式解不出来，换成 MP3 / WAV / FLAC 再试试");
                            }
                        });
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Re-checks the token on the main thread because a play or stop
                                // may arrive between the post and this run.
                                if (myToken==token) startPlayer(t, wav.getAbsolutePath(), pendingStartMs, true);
                            }
                        });
                    }
                }
            });
        } else {
            // Everything else is opened directly; an error there falls back to transcoding through
            // fallbackAsync.
            startPlayer(t, t.playable(), pendingStartMs, false);
        }
    }

    @SuppressWarnings("deprecation")
    private void startPlayer(final MusicTrack t, String path, final int startMs, final boolean alreadyTranscoded) {
        try {
            MediaPlayer old = mediaPlayer;
            // Any player still referenced is released here as well, since fallback and cold-format
            // paths reach this method without going through releasePlayer.
            if (old != null) { try { old.release(); } catch (Throwable ignored) {} }
            mediaPlayer = new MediaPlayer();
            setAudioAttributes(mediaPlayer);
            // content: and file: strings are parsed as URIs and opened through the context;
            // anything else is treated as a plain file path.
            if (path.startsWith("content:")) {
                mediaPlayer.setDataSource(appContext, android.net.Uri.parse(path));
            } else if (path.startsWith("file:")) {
                mediaPlayer.setDataSource(appContext, android.net.Uri.parse(path));
            } else {
                mediaPlayer.setDataSource(path);
            }
            // New players start at the stored volume, so volume set while no track was loaded
            // still takes effect.
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @SuppressWarnings("deprecation")
                @Override public void onPrepared(MediaPlayer mp) {
                    try {
                        // Seeking before start makes playback begin at the requested offset;
                        // startMs of 0 skips the seek.
                        if (startMs > 0) mp.seekTo(startMs);
                        applySpeed(mp);
                        // Each new player has its own audio session, so effects are attached again
                        // here with the current settings.
                        attachEffects(mp.getAudioSessionId());
                        mp.start();
                        playing = true;
                        int dur = mp.getDuration();
                        // A positive duration is written back onto the current track; zero or
                        // negative values are reported as 0.
                        if (dur > 0 && current != null) current.durationMs = dur;
                        if (callback != null) {
                            callback.onPrepared(current, dur > 0 ? dur : 0);
                            callback.onPlayingChanged(true);
                        }
                        if (alreadyTranscoded) message("FFmpeg 解码完成，正在播放");
                        startProgressTicker();
                    } catch (Throwable e) { fail(t, "播放启动失败：" + safe(e)); }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    playing = false;
                    if (callback != null) {
                        callback.onPlayingChanged(false);
                        callback.onCompletion(current);
                    }
                }
            });
            // Returning true marks the error as handled, so MediaPlayer does not also fire
            // onCompletion for the failed track.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    playing = false;
                    if (!alreadyTranscoded) {
                        fallbackAsync(t, startMs);
                        return true;
                    }
                    fail(t, "这个文件播不了（" + what + "/" + extra + "）");
                    return true;
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Throwable e) {
            // Synchronous failures from setDataSource or prepareAsync follow the same rule as
            // async errors: retry via transcode once, otherwise report.
            if (!alreadyTranscoded) fallbackAsync(t, startMs);
            else fail(t, "文件打不开：" + safe(e));
        }
    }

    @SuppressWarnings("deprecation")
    private void setAudioAttributes(MediaPlayer mp) {
        try {
            AudioAttributes.Builder b = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            mp.setAudioAttributes(b.build());
        } catch (Throwable ignored) {}
    }

    /**
     * Captures the current token without incrementing it, so the fallback only proceeds if no
     * newer play, stop or release happens while it decodes.
     */
    private void fallbackAsync(final MusicTrack t, final int startMs) {
        final long myToken = token;
        message("系统播放器读不了，换 FFmpeg 解码试试…");
        pool.execute(new Runnable() {
            @Override
            public void run() {
                final java.io.File wav = transcodeToWav(t);
                if (released || myToken != token) return;
                if (wav == null || !wav.isFile() || wav.length() <= 0L) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fail(t, "解不出来，可能文件损坏或格式太冷门");
                        }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (myToken==token) startPlayer(t, wav.getAbsolutePath(), startMs, true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns a WAV in the music_decode cache folder or null on any failure. The name comes from a
     * hex hash of playable path, size and name, so the same source reuses the same file; a cached
     * file of 44 bytes or less is treated as empty and decoded again.
     */
    private java.io.File transcodeToWav(MusicTrack t) {
        try {
            java.io.File cacheDir = new java.io.File(appContext.getCacheDir(), "music_decode");
            if (!cacheDir.exists()) cacheDir.mkdirs();
            String key = Integer.toHexString((t.playable() + "|" + t.size + "|" + t.name).hashCode());
            java.io.File cached = new java.io.File(cacheDir, "ym_" + key + ".wav");
            if (cached.isFile() && cached.length() > 44) return cached;
            java.io.File tmpIn = null;
            String inPath = t.path;
            // The decoder is given a file path, so content URIs, or tracks with an empty path, are
            // copied into the cache folder first under a name built from the same key and the
            // track's extension ("bin" if none).
            if (t.playable().startsWith("content:") || inPath.length() == 0) {
                tmpIn = new java.io.File(cacheDir, "ym_src_" + key + "." + (t.ext.length() > 0 ? t.ext : "bin"));
                if (!copyUri(t.playable(), tmpIn)) return null;
                inPath = tmpIn.getAbsolutePath();
            }
            if (!new java.io.File(inPath).isFile()) return null;
            MediaEngine.Result r = MediaEngine.toAudio(inPath, cached.getAbsolutePath(), "wav", 44100, 2, null, null);
            // The temporary source copy is removed whether or not decoding succeeded.
            if (tmpIn != null) try { tmpIn.delete(); } catch (Throwable ignored) {}
            // A failed or too-short output is deleted so it can never be picked up later as a
            // cache hit.
            if (r == null || !r.ok || !cached.isFile() || cached.length() <= 44) {
                cached.delete();
                return null;
            }
            return cached;
        } catch (Throwable e) { return null; }
    }

    /**
     * Streams the URI into out in 8 KiB chunks and returns true only if the copy finishes with a
     * non-empty file. Copying stops and returns false once more than 300 * 1024 * 1024 bytes have
     * been read; both streams are closed in every case.
     */
    private boolean copyUri(String uri, java.io.File out) {
        java.io.InputStream in = null; java.io.FileOutputStream fo = null;
        try {
            in = appContext.getContentResolver().openInputStream(android.net.Uri.parse(uri));
            if (in == null) return false;
            fo = new java.io.FileOutputStream(out);
            byte[] buf = new byte[8192]; int n; long total = 0;
            while ((n = in.read(buf)) > 0) { fo.write(buf, 0, n); total += n; if (total > 300 * 1024 * 1024) return false; }
            fo.flush();
            return out.length() > 0;
        } catch (Throwable e) { return false; }
        finally { try { if (in != null) in.close(); } catch (Throwable ignored) {} try { if (fo != null) fo.close(); } catch (Throwable ignored) {} }
    }

    /**
     * Keeps the player and audio focus so resume can continue at the same position; only the wake
     * lock is dropped, and the ticker stops reporting because playing is false.
     */
    @Override public void pause() {
        try { if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause(); } catch (Throwable ignored) {}
        playing = false;
        releaseWakeLock();
        if (callback != null) callback.onPlayingChanged(false);
    }

    @SuppressWarnings("deprecation")
    @Override public void resume() {
        try {
            if (mediaPlayer != null) {
                acquireWakeLock();
                requestFocus();
                mediaPlayer.start();
                applySpeed(mediaPlayer);
                playing = true;
                if (callback != null) callback.onPlayingChanged(true);
                startProgressTicker();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Incrementing the token cancels any pending transcode before the player is torn down.
     */
    @Override public void stop() {
        token++;
        playing = false;
        releasePlayer();
        releaseWakeLock();
        abandonFocus();
        if (callback != null) callback.onPlayingChanged(false);
    }

    @Override public void seekTo(int ms) { try { if (mediaPlayer != null) mediaPlayer.seekTo(Math.max(0, ms)); } catch (Throwable ignored) {} }
    @Override public int position() { try { return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition(); } catch (Throwable e) { return 0; } }
    @Override public int duration() { try { return mediaPlayer == null ? 0 : mediaPlayer.getDuration(); } catch (Throwable e) { return 0; } }
    @Override public boolean isPlaying() { return playing; }

    @Override public void setVolume(float v) {
        volume = Math.max(0f, Math.min(1f, v));
        try { if (mediaPlayer != null) mediaPlayer.setVolume(volume, volume); } catch (Throwable ignored) {}
    }

    @SuppressWarnings("deprecation")
    @Override public void setSpeed(float s) {
        // Clamped to 0.5–2.0; while not playing the value is only stored and is applied at the
        // next prepare or resume.
        speed = Math.max(0.5f, Math.min(2.0f, s));
        try { if (mediaPlayer != null && playing) applySpeed(mediaPlayer); } catch (Throwable ignored) {}
    }

    @SuppressWarnings("deprecation")
    private void applySpeed(MediaPlayer mp) {
        try {
            PlaybackParams pp = mp.getPlaybackParams();
            pp.setSpeed(speed);
            mp.setPlaybackParams(pp);
        } catch (Throwable ignored) {}
    }

    @Override public void setEqualizer(boolean on, int preset) {
        eqOn = on;
        // Clamped to 0–9 here and later reduced modulo the device's preset count, so preset 9 on a
        // device with 5 presets uses preset 4.
        eqPreset = Math.max(0, Math.min(9, preset));
        try { if (mediaPlayer != null) attachEffects(mediaPlayer.getAudioSessionId()); } catch (Throwable ignored) {}
    }

    @SuppressWarnings("deprecation")
    private void probeEqCapabilities() {
        if (cachedBandCount > 0) return;
        android.media.audiofx.Equalizer eq = null;
        try {
            eq = new android.media.audiofx.Equalizer(0, 0);
            cachedBandCount = eq.getNumberOfBands();
            cachedRange = eq.getBandLevelRange();
            cachedFreqs = new int[cachedBandCount];
            for (short i = 0; i < cachedBandCount; i++) cachedFreqs[i] = eq.getCenterFreq(i);
        } catch (Throwable e) {
            cachedBandCount = 5;
            cachedRange = new short[]{-1500, 1500};
            cachedFreqs = new int[]{60000, 230000, 910000, 3600000, 14000000};
        } finally { try { if (eq != null) eq.release(); } catch (Throwable ignored) {} }
    }
    @Override public int eqBandCount() { probeEqCapabilities(); return cachedBandCount; }
    /**
     * Copies are returned so callers cannot change the cached arrays.
     */
    @Override public int[] eqBandFreqs() { probeEqCapabilities(); return cachedFreqs == null ? new int[0] : cachedFreqs.clone(); }
    @Override public short[] eqBandRange() { probeEqCapabilities(); return cachedRange == null ? new short[]{-1500, 1500} : cachedRange.clone(); }

    @SuppressWarnings("deprecation")
    @Override public void setGraphicEq(boolean enabled, short[] userBands15, int bass01000, int reverb06) {
        graphicOn = enabled;
        bassStrength = Math.max(0, Math.min(1000, bass01000));
        reverbIndex = Math.max(0, Math.min(5, reverb06));
        graphicBands = null;
        if (enabled && userBands15 != null && userBands15.length > 0) {
            graphicBands = EqPresets.mapToSystemBands(eqBandFreqs(), eqBandRange(), userBands15, -1);
        }
        try { if (mediaPlayer != null) attachEffects(mediaPlayer.getAudioSessionId()); } catch (Throwable ignored) {}
    }

    /**
     * Always detaches first, then attaches nothing unless preset EQ or graphic EQ is on and the
     * session id is positive. Each of the three effects is created in its own try, so a device
     * lacking one effect still gets the others.
     */
    private void attachEffects(int sessionId) {
        detachEffects();
        boolean hasGraphic = graphicOn && graphicBands != null && graphicBands.length > 0;
        if ((!eqOn && !hasGraphic) || sessionId <= 0) return;
        try {
            equalizer = new android.media.audiofx.Equalizer(0, sessionId);
            if (hasGraphic) {
                short n = equalizer.getNumberOfBands();
                short[] rg = equalizer.getBandLevelRange();
                for (short i = 0; i < n; i++) {
                    // Device bands beyond the mapped array get level 0, and every level is clamped
                    // into the device's reported range before it is set.
                    short g = i < graphicBands.length ? graphicBands[i] : 0;
                    if (g < rg[0]) g = rg[0];
                    if (g > rg[1]) g = rg[1];
                    try { equalizer.setBandLevel(i, g); } catch (Throwable ignored) {}
                }
            } else {
                short presets = equalizer.getNumberOfPresets();
                if (presets > 0) equalizer.usePreset((short) (eqPreset % presets));
            }
            equalizer.setEnabled(true);
        } catch (Throwable e) { try { equalizer.release(); } catch (Throwable ignored) {} equalizer = null; }
        try {
            bassBoost = new android.media.audiofx.BassBoost(0, sessionId);
            // In graphic mode the user's strength is used; otherwise it follows the preset as 200
            // + preset * 80, so preset 0 gives 200 and preset 9 gives 920.
            bassBoost.setStrength((short) Math.max(0, Math.min(1000, hasGraphic ? bassStrength : 200 + eqPreset * 80)));
            bassBoost.setEnabled(true);
        } catch (Throwable e) { bassBoost = null; }
        try {
            reverb = new android.media.audiofx.PresetReverb(0, sessionId);
            // Graphic mode picks the reverb by reverbIndex from PRESETS; preset mode always uses
            // the large-hall reverb.
            reverb.setPreset(hasGraphic ? PRESETS[reverbIndex] : android.media.audiofx.PresetReverb.PRESET_LARGEHALL);
            reverb.setEnabled(true);
        } catch (Throwable e) { reverb = null; }
    }

    /**
     * Indexed by reverbIndex, whose 0–5 clamp matches the six entries.
     */
    private static final short[] PRESETS = {
            android.media.audiofx.PresetReverb.PRESET_NONE,
            android.media.audiofx.PresetReverb.PRESET_SMALLROOM,
            android.media.audiofx.PresetReverb.PRESET_MEDIUMROOM,
            android.media.audiofx.PresetReverb.PRESET_LARGEROOM,
            android.media.audiofx.PresetReverb.PRESET_MEDIUMHALL,
            android.media.audiofx.PresetReverb.PRESET_LARGEHALL
    };

    /**
     * Fields are cleared even if disabling or releasing throws, so a later attach never touches an
     * old effect.
     */
    private void detachEffects() {
        try { if (equalizer != null) { equalizer.setEnabled(false); equalizer.release(); } } catch (Throwable ignored) {}
        try { if (bassBoost != null) { bassBoost.setEnabled(false); bassBoost.release(); } } catch (Throwable ignored) {}
        try { if (reverb != null) { reverb.setEnabled(false); reverb.release(); } } catch (Throwable ignored) {}
        equalizer = null; bassBoost = null; reverb = null;
    }

    private void setupFocusListener() {
        // Permanent or transient loss pauses playback, ducking cuts output to 30% of the stored
        // volume, and regaining focus restores the volume only; it does not resume after a pause.
        afListener = new AudioManager.OnAudioFocusChangeListener() {
            @SuppressWarnings("deprecation")
            @Override public void onAudioFocusChange(int f) {
                try {
                    if (f == AudioManager.AUDIOFOCUS_LOSS || f == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        pause();
                    } else if (f == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        if (mediaPlayer != null) mediaPlayer.setVolume(volume * 0.3f, volume * 0.3f);
                    } else if (f == AudioManager.AUDIOFOCUS_GAIN) {
                        if (mediaPlayer != null) mediaPlayer.setVolume(volume, volume);
                    }
                } catch (Throwable ignored) {}
            }
        };
    }

    @SuppressWarnings("deprecation")
    private void requestFocus() {
        try {
            if (audioManager == null || afListener == null) return;
            // Requests focus on the music stream; the result is ignored, so playback starts even
            // if the request is refused.
            audioManager.requestAudioFocus(afListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } catch (Throwable ignored) {}
    }

    private void abandonFocus() {
        try {
            if (audioManager == null || afListener == null) return;
            audioManager.abandonAudioFocus(afListener);
        } catch (Throwable ignored) {}
    }

    @SuppressWarnings("deprecation")
    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            if (wakeLock == null) wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ymdc:musicPlayback");
            wakeLock.setReferenceCounted(false);
            if (!wakeLock.isHeld()) wakeLock.acquire();
        } catch (Throwable ignored) {}
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Throwable ignored) {}
    }

    private void startProgressTicker() {
        // Removing before posting keeps a single ticker chain running, however often playback is
        // started or resumed.
        mainHandler.removeCallbacks(ticker);
        mainHandler.postDelayed(ticker, 500L);
    }

    /**
     * Re-posts itself every 500 ms until releasePlayer removes it, and calls onProgress only while
     * a player exists and playing is true.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            try {
                if (playing && mediaPlayer != null && callback != null)
                    callback.onProgress(position(), duration());
            } catch (Throwable ignored) {}
            mainHandler.postDelayed(this, 500L);
        }
    };

    private void message(final String text) {
        if (callback == null) return;
        // Messages can come from pool threads, so they are always posted to the main thread.
        mainHandler.post(new Runnable() { @Override public void run() { callback.onMessage(text); } });
    }

    private void fail(final MusicTrack t, final String reason) {
        // playing is cleared at once, while the callbacks are posted so they run on the main
        // thread in order.
        playing = false;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                if (callback != null) { callback.onPlayingChanged(false); callback.onError(t, reason); }
            }
        });
    }

    private static String safe(Throwable e) {
        String m = e == null ? "" : e.getMessage();
        // Falls back to a fixed text when the throwable has no message or an empty one.
        return m == null || m.length() == 0 ? "未知原因" : m;
    }

    @Override public void release() {
        // released is set before stop so pool tasks that finish afterwards see it and post
        // nothing; shutdownNow then interrupts any running transcode.
        released = true;
        token++;
        stop();
        detachEffects();
        try { pool.shutdownNow(); } catch (Throwable ignored) {}
    }

    /**
     * reset before release stops the old player at once, and removing the ticker prevents progress
     * reports for a player that no longer exists.
     */
    private void releasePlayer() {
        detachEffects();
        try {
            MediaPlayer mp = mediaPlayer;
            if (mp != null) { mp.reset(); mp.release(); }
        } catch (Throwable ignored) {}
        mediaPlayer = null;
        mainHandler.removeCallbacks(ticker);
    }
}
