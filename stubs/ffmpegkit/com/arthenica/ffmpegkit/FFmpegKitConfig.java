/*
 * Stand-in for ffmpeg-kit's com.arthenica.ffmpegkit.FFmpegKitConfig (the library is not served here).
 * The library hands ffmpeg a "saf:" descriptor; the ffmpeg binary here runs as its own process, so
 * a file: Uri gives its path and any other Uri is read through the ContentResolver into a cache
 * file whose path is returned. Null when the Uri cannot be read.
 */
package com.arthenica.ffmpegkit;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FFmpegKitConfig {
    private FFmpegKitConfig() {}

    public static String getSafParameterForRead(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        File f = new File(context.getCacheDir(), "saf_" + System.nanoTime());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(f)) {
            if (in != null) {
                in.transferTo(out);
                f.deleteOnExit();
                return f.getAbsolutePath();
            }
        } catch (Exception ignored) {
        }
        f.delete();
        return null;
    }
}
