/*
 * Receives VIEW, SEND and SEND_MULTIPLE intents from other apps, turns each incoming uri into a
 * MusicTrack and, if any survive, gives the list to the MusicPlayerHub singleton as both library
 * and queue, starts playback at the first track and brings LocalMusicPlayerActivity forward.
 * collect gathers uris by action, build resolves a name, size and, where possible, a real path for
 * each, and isAudio drops non-audio entries. Paths inside the app's own data directory are never
 * kept as file paths. The activity draws nothing and finishes itself on every path, including
 * errors and empty input.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 外部文件投递接盘人：接住别人"打开方式 / 分享"过来的 Intent，整理成 MusicTrack 列表，
 * 塞进 {@link MusicPlayerHub} 队列，再直接拉到 LocalMusicPlayerActivity。
 *
 * Activity 本身不画 UI——接住数据，留队列，主动拉播放器页面，finish 自己滚。
 */
public final class MusicIntentRouterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The hub is initialised with the application context, which outlives this activity,
            // before any queue call.
            MusicPlayerHub.get().init(this.getApplicationContext());
            List<MusicTrack> tracks = collect(getIntent());
            if (!tracks.isEmpty()) {
                MusicPlayerHub h = MusicPlayerHub.get();
                h.setAll(tracks);
                h.setQueue(tracks);
                h.playAt(0, 0);
                Intent it = new Intent(this, LocalMusicPlayerActivity.class);
                it.putExtra("from_external", true);
                // CLEAR_TOP with SINGLE_TOP brings an existing player instance to the front and
                // reuses it instead of stacking a new one.
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(it);
            }
        } catch (Throwable ignored) {
            // 接不住就直接结束，不弹提示
        }
        // Reached whether or not tracks were found or an exception was caught.
        finish();
    }

    private List<MusicTrack> collect(Intent in) {
        List<MusicTrack> out = new ArrayList<MusicTrack>();
        if (in == null) return out;
        String action = in.getAction();
        List<Uri> uris = new ArrayList<Uri>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            try {
                // A malformed extra can throw when read; catching it leaves the uri list empty
                // instead of aborting.
                ArrayList<Uri> us = in.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (us != null) uris.addAll(us);
            } catch (Throwable ignored) {}
        } else if (Intent.ACTION_SEND.equals(action)) {
            try {
                Uri u = in.getParcelableExtra(Intent.EXTRA_STREAM);
                if (u != null) uris.add(u);
            } catch (Throwable ignored) {}
        } else {
            // VIEW / OPEN 类
            Uri u = in.getData();
            if (u != null) uris.add(u);
        }
        // The single intent type is applied to every uri; a missing type becomes "", so isAudio
        // falls back to file extensions.
        String mime = in.getType() == null ? "" : in.getType().toLowerCase(Locale.CHINA);
        for (Uri u : uris) {
            MusicTrack t = build(u, mime);
            if (t != null) out.add(t);
        }
        return out;
    }

    private MusicTrack build(Uri u, String mime) {
        try {
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.CHINA);
            String name = "";
            String path = "";
            long size = 0L;
            if ("file".equals(scheme)) {
                path = u.getPath() == null ? "" : u.getPath();
                name = new File(path).getName();
                // File.length gives 0 for a missing file, so size stays 0.
                try { size = new File(path).length(); } catch (Throwable ignored) {}
            } else if ("content".equals(scheme)) {
                // 先取显示名和大小，再试着取真实文件路径
                ContentResolver cr = getContentResolver();
                Cursor c = null;
                try {
                    // All columns are requested; columns a provider lacks give index -1 and are
                    // skipped.
                    c = cr.query(u, null, null, null, null);
                    if (c != null && c.moveToFirst()) {
                        int i;
                        i = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                        if (i >= 0 && c.getString(i) != null) name = c.getString(i);
                        i = c.getColumnIndex(android.provider.OpenableColumns.SIZE);
                        if (i >= 0 && !c.isNull(i)) size = c.getLong(i);
                    }
                } finally { if (c != null) try { c.close(); } catch (Throwable ignored) {} }
                try {
                    // Many providers lack the DATA column or throw for it; either way the failure
                    // is swallowed and path stays "".
                    Cursor c2 = cr.query(u, new String[]{android.provider.MediaStore.MediaColumns.DATA}, null, null, null);
                    if (c2 != null) {
                        try {
                            if (c2.moveToFirst()) {
                                int i = c2.getColumnIndex(android.provider.MediaStore.MediaColumns.DATA);
                                if (i >= 0 && c2.getString(i) != null) path = c2.getString(i);
                            }
                        } finally { try { c2.close(); } catch (Throwable ignored) {} }
                    }
                } catch (Throwable ignored) {}
                // 指向本应用私有目录的路径不当真实文件用，只留 uri
                if (isInAppDataDir(path)) path = "";
            }
            // A file uri pointing into the app's data directory is rejected outright, while a
            // content uri there only loses its path.
            if ("file".equals(scheme) && isInAppDataDir(path)) return null;
            // Without a display name, the last uri segment is used, or a generic label if there is
            // none.
            if (name.length() == 0) name = u.getLastPathSegment() == null ? "音频文件" : u.getLastPathSegment();

            // 只接音频：mime 是 audio/* 直接过，否则看文件名（或路径）的后缀
            if (!isAudio(name, path, mime)) return null;

            // file 方案只留路径，其他方案留 uri
            String uri = "file".equals(scheme) ? path : u.toString();
            // File tracks carry only the path with an empty uri; other schemes carry the uri
            // string plus a path when one was resolved.
            return new MusicTrack(path, "file".equals(scheme)?"":uri, name, 0L, size, "", "", "");
        } catch (Throwable t) { return null; }
    }

    private boolean isInAppDataDir(String path) {
        if (path == null || path.length() == 0) return false;
        try {
            String p = new File(path).getCanonicalPath();
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // Appending the separator stops a sibling such as base+"2" from matching; canonical
            // paths resolve ".." and symlinks first.
            return p.equals(base) || p.startsWith(base + File.separator);
        } catch (IOException e) {
            // When canonicalisation fails, the path is treated as inside the app directory.
            return true;
        }
    }

    /**
     * A mime type starting with audio/ is accepted without looking at any extension.
     */
    static boolean isAudio(String name, String path, String mime) {
        // The name is used when non-empty, otherwise the path. No dot, or a trailing dot, means
        // not audio.
        if (mime != null && mime.startsWith("audio/")) return true;
        String source = name.length() > 0 ? name : (path == null ? "" : path);
        int p = source.lastIndexOf('.');
        // "song" and "song." both return false here.
        if (p < 0 || p == source.length() - 1) return false;
        String e = source.substring(p + 1).toLowerCase(Locale.CHINA);
        // 后缀只保留开头连续的小写字母和数字
        int end = e.length();
        for (int i = 0; i < e.length(); i++) {
            char c = e.charAt(i);
            // The extension is cut at the first character that is not a-z or 0-9, so
            // "song.mp3?x=1" yields "mp3".
            if (c < 'a' || c > 'z') if (c < '0' || c > '9') { end = i; break; }
        }
        e = e.substring(0, end);
        // The cleaned extension must exactly equal an entry of MusicLibrary.AUDIO_EXT.
        for (String t : MusicLibrary.AUDIO_EXT) if (t.equals(e)) return true;
        return false;
    }
}
