package dev.updatekit;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** 应用内更新专用 Provider：只允许只读访问缓存目录 update-kit 下的 APK。 */
public final class UpdateFileProvider extends ContentProvider {
    /**
     * Set in attachInfo; file(uri) compares every incoming authority against it.
     */
    private String authority;

    @Override public void attachInfo(Context context, ProviderInfo info) {
        if (info.exported || !info.grantUriPermissions)
            throw new SecurityException("Invalid update provider permissions");
        authority = info.authority;
        super.attachInfo(context, info);
    }

    /**
     * The pattern allows only letters, digits, underscore and hyphen before ".apk", so "/" or ".."
     * can never appear; e.g. "v42.apk" passes if cache/update-kit/v42.apk exists, "../x.apk"
     * fails. Comparing canonical paths also rejects a symlink that resolves outside the directory.
     */
    static File checkedFile(File cacheRoot, String name) throws IOException {
        if (!name.matches("[a-zA-Z0-9_-]+\\.apk"))
            throw new IOException("Invalid APK name");
        File root = new File(cacheRoot, "update-kit").getCanonicalFile();
        File file = new File(root, name).getCanonicalFile();
        if (!root.equals(file.getParentFile()) || !file.isFile())
            throw new IOException("APK outside update cache");
        return file;
    }

    /**
     * Compares canonical files, so a same-named APK stored anywhere other than the update cache is
     * refused.
     */
    static Uri getUriForFile(Context context, String authority, File file) throws IOException {
        if (!checkedFile(context.getCacheDir(), file.getName()).equals(file.getCanonicalFile()))
            throw new IOException("APK outside update cache");
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
            .appendPath("updates").appendPath(file.getName()).build();
    }

    private File file(Uri uri) throws FileNotFoundException {
        try {
            // Exactly two path segments, "updates" then the name, and no query or fragment are
            // accepted.
            if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !authority.equals(uri.getAuthority())
                || uri.getPathSegments().size() != 2
                || !"updates".equals(uri.getPathSegments().get(0))
                || uri.getQuery() != null || uri.getFragment() != null)
                throw new IOException("Invalid update URI");
            return checkedFile(getContext().getCacheDir(), uri.getPathSegments().get(1));
        } catch (IOException e) {
            // Converted because openFile and query can only signal a missing file as
            // FileNotFoundException.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is refused.
        if (!"r".equals(mode)) throw new SecurityException("Read-only update file");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            File file = file(uri);
            // A null projection yields the two standard openable columns, name and size.
            if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            MatrixCursor cursor = new MatrixCursor(projection, 1);
            Object[] row = new Object[projection.length];
            // Columns other than name and size stay null in the single row.
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
                if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException e) {
            // query cannot throw checked exceptions, so a bad URI becomes
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read-only"); }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) { throw new UnsupportedOperationException("Read-only"); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException("Read-only"); }
    /**
     * Returns true because there is nothing to set up; checks run in attachInfo.
     */
    @Override public boolean onCreate() { return true; }
}
