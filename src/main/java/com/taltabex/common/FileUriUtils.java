package com.taltabex.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns content and file URIs into file paths.
 */
public class FileUriUtils {

    /**
     * The file path behind the URI, or null when it has none that can be read directly.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return null;
        if (DocumentsContract.isDocumentUri(context, uri) && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if (split.length == 2 && "primary".equalsIgnoreCase(split[0]))
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).canRead()) return path;
            }
        } catch (RuntimeException e) {
            // The provider has no data column.
        }
        return null;
    }

    /**
     * Copies the content into the cache folder under its display name and returns the copy's
     * path, or null on failure.
     */
    public static String copyUriToCache(Context context, Uri uri) {
        String name = FileUtils.GetDisplayName(context, uri);
        if (name == null) return null;
        File dest = new File(context.getCacheDir(), FileUtils.getFileNameWithoutPath(name));
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            return in != null && FileUtils.Copy(in, dest) ? dest.getAbsolutePath() : null;
        } catch (IOException | SecurityException e) {
            dest.delete();
            return null;
        }
    }
}
