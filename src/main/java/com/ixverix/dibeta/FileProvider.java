package com.ixverix.dibeta;

/**
 * The app's file provider (authority {@code <package>.fileprovider}, paths in {@code res/xml/file_paths.xml}).
 * Screens share exported files through it with {@code FileProvider.getUriForFile(...)}.
 */
public class FileProvider extends androidx.core.content.FileProvider {
}
