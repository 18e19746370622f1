/*
 * Keeps a single process-wide queue that plays received voice clips one after another. enqueue
 * decodes each base64 clip into a file under the cache directory, leases it from TempRecycler for
 * ten minutes, appends it and calls playNext. playNext starts one MediaPlayer with asynchronous
 * preparation; its completion or error listener calls finishOne, which releases the player, drops
 * the file and moves to the next clip. All queue and player state is guarded by the instance
 * monitor.
 */
package com.ixverix.dibeta;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 语音接收方播放队列。
 * 把收到的语音解 base64 → 写到缓存 → MediaPlayer 一段段排队播放。
 * 每个文件交给 TempRecycler 租用 10 分钟，播放后删除。
 */
public final class VoicePlayer {
    private static final VoicePlayer INSTANCE = new VoicePlayer();
    public static VoicePlayer get() { return INSTANCE; }

    private final List<File> queue = new ArrayList<>();
    private MediaPlayer player;
    private boolean playing = false;
    private Context app;

    private VoicePlayer() {}

    /**
     * The application context is stored before clips is checked, so even a null list refreshes it.
     * Empty, undecodable or unwritable clips are skipped silently. A repeated clip id reuses the
     * same file name.
     */
    public synchronized void enqueue(Context ctx, List<IntercomApi.Clip> clips) {
        if (ctx == null) return;
        this.app = ctx.getApplicationContext();
        if (clips == null) return;
        File dir = new File(app.getCacheDir(), "voice_inbox");
        if (!dir.exists()) try { dir.mkdirs(); } catch (Throwable ignored) {}
        for (IntercomApi.Clip c : clips) {
            if (c == null || c.data == null || c.data.length() == 0) continue;
            try {
                byte[] bytes = Base64.decode(c.data, Base64.DEFAULT);
                if (bytes.length <= 0) continue;
                // A mime containing "mp4" gets .m4a, and anything else, including null, gets .3gp.
                String ext = (c.mime != null && c.mime.contains("mp4")) ? ".m4a" : ".3gp";
                File out = new File(dir, "gv_" + c.id + ext);
                FileOutputStream fos = new FileOutputStream(out);
                try { fos.write(bytes); fos.flush(); } finally { fos.close(); }
                TempRecycler.get().lease(out, 10L * 60L * 1000L);
                queue.add(out);
            } catch (Throwable ignored) {}
        }
        playNext();
    }

    private synchronized void playNext() {
        // The playing flag allows only one clip at a time; missing or empty files are released and
        // skipped recursively.
        if (playing || queue.isEmpty() || app == null) return;
        final File f = queue.remove(0);
        if (f == null || !f.exists() || f.length() <= 0) {
            TempRecycler.get().release(f);
            playNext();
            return;
        }
        try { MessageTone.talkIn(app); } catch (Throwable ignored) {}
        try {
            MediaPlayer mp = new MediaPlayer();
            player = mp;
            mp.setDataSource(f.getAbsolutePath());
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer p) { try { p.start(); } catch (Throwable ignored) {} }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer p) { finishOne(p, f); }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer p, int w, int e) { finishOne(p, f); return true; }
            });
            // Set before prepareAsync so an enqueue during preparation queues behind this clip
            // instead of starting a second player.
            playing = true;
            mp.prepareAsync();
        } catch (Throwable ignored) {
            // If player setup fails, the player is released, the file is dropped and the next clip
            // is tried, so one bad file never stalls the queue.
            playing = false;
            try { if (player != null) player.release(); } catch (Throwable ignored2) {}
            player = null;
            drop(f);
            playNext();
        }
    }

    private synchronized void finishOne(MediaPlayer p, File f) {
        try { p.release(); } catch (Throwable ignored) {}
        player = null;
        playing = false;
        drop(f);
        playNext();
    }

    /**
     * Ends the lease and deletes the file; it also tolerates null or already-deleted files.
     */
    private void drop(File f) {
        TempRecycler.get().release(f);
        try { if (f != null && f.exists()) f.delete(); } catch (Throwable ignored) {}
    }
}
