package com.taltabex.common;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * File helpers: names, folder listings, copies and downloaded bitmaps.
 */
public class FileUtils {

    /**
     * Told on the UI thread with the path of the finished copy.
     */
    public interface CopyListener {
        void OnFileCopied(String path);
    }

    public static File getFile(String path) {
        return new File(path);
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /**
     * "a/b/song.sng" gives "song.sng".
     */
    public static String getFileNameWithoutPath(String path) {
        if (path == null) return "";
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The text after the last dot of the name, without the dot; "" when there is none.
     */
    public static String getExtension(String path) {
        String name = getFileNameWithoutPath(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The folder's subfolders, then (unless dirsOnly) its files whose extension is in extensions
     * (every file when extensions is empty), each sorted by name. Hidden entries are left out; a
     * folder that can't be read gives an empty list.
     */
    public static List<File> getFileList(String dir, List<String> extensions, boolean dirsOnly) {
        List<File> dirs = new ArrayList<>();
        List<File> files = new ArrayList<>();
        File[] entries = new File(dir).listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (entry.getName().startsWith(".")) continue;
                if (entry.isDirectory())
                    dirs.add(entry);
                else if (!dirsOnly && extensions != null && (extensions.isEmpty() || extensions.contains(getExtension(entry.getName()).toLowerCase(Locale.ROOT))))
                    files.add(entry);
            }
        }
        Collections.sort(dirs, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        Collections.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        dirs.addAll(files);
        return dirs;
    }

    /**
     * Downloads and decodes an image drawn for the given screen density; null on failure.
     */
    public static Bitmap getBitmapFromURL(String url, int dpi) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDensity = dpi;
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static boolean SaveBitmapAsPng(Bitmap bitmap, String path) {
        if (bitmap == null) return false;   // a download that failed
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    static void CopyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }

    /**
     * Closes in; a failed copy leaves no dest behind.
     */
    static boolean Copy(InputStream in, File dest) {
        try (InputStream input = in; OutputStream out = new FileOutputStream(dest)) {
            CopyStream(input, out);
            return true;
        } catch (IOException e) {
            dest.delete();
            return false;
        }
    }

    private static void CopyInBackground(final Activity activity, final InputStreamSource source, final File dest, final CopyListener listener) {
        new Thread(() -> {
            dest.getParentFile().mkdirs();
            boolean ok;
            try {
                ok = Copy(source.Open(), dest);
            } catch (IOException | SecurityException e) {
                ok = false;
            }
            final boolean copied = ok;
            activity.runOnUiThread(() -> {
                if (!copied)
                    QuickAlert.Toast("Could not copy " + dest.getName());
                else if (listener != null)
                    listener.OnFileCopied(dest.getAbsolutePath());
            });
        }, "FileCopy").start();
    }

    private interface InputStreamSource {
        InputStream Open() throws IOException;
    }

    /**
     * Copies sourcePath to destFolder/destName on a worker thread.
     */
    public static void CopyFileAsync(final String sourcePath, String destFolder, String destName, Activity activity, CopyListener listener) {
        File dest = new File(destFolder, destName);
        // A file copied onto itself would be emptied before it is read: it is already in place.
        if (dest.getAbsoluteFile().equals(new File(sourcePath).getAbsoluteFile())) {
            if (listener != null)
                activity.runOnUiThread(() -> listener.OnFileCopied(dest.getAbsolutePath()));
            return;
        }
        CopyInBackground(activity, () -> new FileInputStream(sourcePath), dest, listener);
    }

    /**
     * The content's display name, else the URI's last path segment (null when it has none).
     */
    public static String GetDisplayName(Context context, Uri uri) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (RuntimeException e) {
            // No display name: the last path segment is used.
        }
        return name != null ? name : uri.getLastPathSegment();
    }

    /**
     * Copies the content at uri into destFolder, under its display name, on a worker thread.
     */
    public static void CopyFileToAppDir(final Uri uri, String destFolder, final Activity activity, CopyListener listener) {
        String name = GetDisplayName(activity, uri);
        CopyInBackground(activity, () -> activity.getContentResolver().openInputStream(uri), new File(destFolder, getFileNameWithoutPath(name)), listener);
    }
}
