/*
 * Imports a file named by a content Uri, either handing its existing path to the listener or first
 * copying its bytes into the app's cache folder. ImportUri and OnIntentImport first resolve the
 * Uri to a file path, then call DoImportUri on the main thread. DoImportUri picks a route: files
 * already under the storage or cache folder open in place, ".sng" files ask the user, and anything
 * else goes through ImportFileCopy. ImportFileCopy copies on a worker thread and posts the
 * listener call back to the main looper. listener and theActivity must be set before any import,
 * and separateStemsMode is passed unchanged to every listener call.
 */
package com.taltabex.studio;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taltabex.common.AnalyticsTracker;
import com.taltabex.common.FileUriUtils;
import com.taltabex.common.FileUtils;
import com.taltabex.common.FilebrowserFragment;
import com.taltabex.common.NativeUtility;
import com.taltabex.common.QuickAlert;
import com.taltabex.common.nString;
import com.taltabex.diapason.DiapasonApp;
import com.taltabex.songtree.RecorderHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileImporter {

    /**
     * Receives each file to import; when the file is a fresh cache copy, returning false makes the
     * importer delete that copy.
     */
    public interface Listener {
        boolean ImportFile(File theFile, FilebrowserFragment.SeparateStemsMode separateStemsMode);
    }

    public Listener listener;
    FilebrowserFragment.SeparateStemsMode separateStemsMode = FilebrowserFragment.SeparateStemsMode.None;
    /**
     * Its application context is cast to DiapasonApp for the storage and cache paths; it also
     * supplies the content resolver and hosts the dialog.
     */
    public Context theActivity;

    /**
     * Always appends a counter, starting at 1, even if the plain name is free. For example,
     * "/x/take.wav" into "/cache" tries "/cache/take1.wav", then "/cache/take2.wav", and so on,
     * returning the first that does not exist, or null once 1000 names are taken.
     */
    public static String ComposeNewFilenameAndCheckExists(String destinationfolder, String originalFilename){
        final String baseName = new File(originalFilename).getName();
        final String extension = getExtension(baseName);
        final String noExtension = getFilenameNoExtension(baseName);
        for(int i=0; i<1000; i++){
            String newFilename = destinationfolder + "/" + noExtension + Integer.toString(i+1) + extension;
            File f = new File(newFilename);
            if(!f.exists()){
                return newFilename;
            }
        }
        return null;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. On any failure the partial file is removed
     * and the error is rethrown unchecked, so ImportFileCopy's catch runs its fallback.
     */
    final void InputStreamToFile(InputStream inputStream, String newFilename)
    {
        try (OutputStream outputStream = new FileOutputStream(new File(newFilename))) {
            int read = 0;
            byte[] bytes = new byte[1024];

            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
        }
        catch (Exception e){
            Log.e("MainActivity", "InputStreamToFile exception: " + e.getMessage());
            // A copy that broke off is not imported: the caller falls back to the path or reports it.
            new File(newFilename).delete();
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes the text from the last dot, dot included: "a.b.wav" gives ".wav", and a name with no
     * dot gives "".
     */
    public static String getExtension(String fileName) {
        String extension = "";
        if (fileName.contains(".")) {
            extension = fileName.substring(fileName.lastIndexOf("."));
        }
        return extension;
    }

    /**
     * Cuts at the last dot, so "a.b.wav" gives "a.b"; a name with no dot comes back whole.
     */
    public static String getFilenameNoExtension(String fileName) {
        String noExtension = fileName;
        if (fileName.contains(".")) {
            noExtension = fileName.substring(0, fileName.lastIndexOf("."));
        }
        return noExtension;
    }

    /**
     * Any exception from path resolution is swallowed and reported as false, leaving the holder's
     * previous value in place.
     */
    boolean CheckConvertUriToString(Uri theUri, StringHolder ret) {
        try {
            ret.theString = FileUriUtils.getPath(theActivity, theUri);
            return true;
        }
        catch (Exception e){

        }
        return false;
    }

    boolean CheckUriIsInsideFolder(String filePath, String folderPath)
    {
        // A substring test, not a prefix test, so the folder string may appear anywhere in the
        // path.
        return filePath.contains(folderPath);
    }

    /**
     * A mutable box, so the path resolved on a worker thread or startup task can reach DoImportUri
     * on the main thread.
     */
    class StringHolder
    {
        public String theString;
    }

    /**
     * Must run on the main thread, because the ".sng" branch builds and shows an AlertDialog.
     */
    void DoImportUri(Uri theUri, String fileShortDescription, StringHolder holder)
    {
        String path = holder.theString;
        String storagePath = ((DiapasonApp)theActivity.getApplicationContext()).GetStoragePath();
        if(path != null && (CheckUriIsInsideFolder(path, storagePath) || CheckUriIsInsideFolder(path, ((DiapasonApp)theActivity.getApplicationContext()).GetCachePath())))
        {
            ImportFileCurrentLocation(path, fileShortDescription);
        }
        else
        {
            boolean ok = false;
            if(path == null)
            {
                // With no resolved path, the Uri's own path is used; a null Uri ends the import
                // with no message.
                if(theUri == null)
                    return;
                path = theUri.getPath();
            }

            File f = new File(path);

            final String pathFixedF;

            if(f.exists()) {
                ok = true;
                pathFixedF = path;
            }
            else
            {
                // try to fix by adding the nTrack sdcard path
                final String fixTime = "/device_storage/nTrack";
                // A missing file whose path starts with the fixed prefix is retried under the
                // storage path: prefix + "/s.sng" becomes storagePath + "/s.sng".
                if(path.startsWith(fixTime)) {
                    pathFixedF = path.replace(fixTime, storagePath);
                    File fNew = new File(pathFixedF);
                    if (fNew.exists())
                        ok = true;
                }
                else
                {
                    pathFixedF = path;
                }
            }

            // ok is true only when the original path or its rewritten form exists on disk.
            if (ok)
            {
                if(FileUtils.getExtension(pathFixedF).toLowerCase().equals("sng"))
                {
                    // The copy button passes the unrewritten path as the fallback, while the open
                    // button uses the rewritten one.
                    final String uriPathF = path;
                    final String shortDescriptionF = fileShortDescription;
                    final Uri uriF = theUri;
                    AlertDialog.Builder builder = new AlertDialog.Builder(theActivity);
                    builder.setMessage("Do you want to open the file in file's location or copy it to the n-Track folder?");
                    {
                        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ImportFileCurrentLocation(pathFixedF, shortDescriptionF);
                            }
                        };
                        builder.setPositiveButton("Open in current location", l);
                    }

                    {
                        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ImportFileCopy(uriF, uriPathF, shortDescriptionF);
                            }
                        };
                        builder.setNeutralButton("Copy to n-Track folder", l);
                    }

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else
                {
                    ImportFileCopy(theUri, pathFixedF, fileShortDescription);
                }
            }
            else
            {
                // Even with no file on disk, the Uri stream may still be readable, so a copy is
                // attempted with the raw path as the fallback.
                ImportFileCopy(theUri, path, fileShortDescription);
            }
        }
    }

    /**
     * fileURI serves only analytics and the fallback path. The copy's name comes from
     * fileShortDescription, so that description must end in an extension listed by
     * RecorderHelper.GetAllowedExtensions for the copy to happen.
     */
    void ImportFileCopy(final Uri fileUri, final String fileURI, final String fileShortDescription)
    {
        final String cachePath = ((DiapasonApp)theActivity.getApplicationContext()).GetCachePath();
        AnalyticsTracker.SendEvent("ActivityImport", "Import", "URI: "+fileURI+" Name: "+fileShortDescription);
        final ContentResolver cr = theActivity.getContentResolver();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(fileUri == null)
                        return;
                    InputStream inputStream = cr.openInputStream(fileUri);
                    final String newFilename = ComposeNewFilenameAndCheckExists(cachePath, fileShortDescription);
                    // Returns silently when all 1000 numbered names are taken.
                    if(newFilename == null)
                        return;
                    final String newFilenameExtension = FileUtils.getExtension(newFilename.toLowerCase());
                    if(!RecorderHelper.GetAllowedExtensions().contains(newFilenameExtension)){
                        // A disallowed extension is turned into an exception so that control jumps
                        // to the open-the-path fallback.
                        throw new Exception();
                    }

                    InputStreamToFile(inputStream, newFilename);

                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                File newFile = new File(newFilename);
                                // If the listener rejects the copy, it is deleted from the cache;
                                // an exception shows the error toast instead.
                                boolean ok = listener.ImportFile(newFile, separateStemsMode);
                                if(!ok)
                                    newFile.delete();
                            } catch (Exception e) {
                                QuickAlert.Toast(nString.get(40387));
                            }
                        }
                    };
                    mainHandler.post(myRunnable);
                }
                catch (Exception e){
                    // try to open the path anyway
                    try {
                        // If the given path exists, it is imported directly on the main thread and
                        // the listener's result is ignored; otherwise the error toast is shown.
                        final File file = new File(fileURI);
                        if (file.exists()) {
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(()->{
                                listener.ImportFile(file, separateStemsMode);
                            });
                            return;
                        }
                    }
                    catch (Exception e2){
                    }
                    QuickAlert.Toast(nString.get(40387));
                }
            }
        }).start();

    }

    void ImportFileCurrentLocation(final String fileURI, String fileShortDescription)
    {
        // Runs synchronously on the calling thread and makes no copy.
        AnalyticsTracker.SendEvent("ActivityImport", "ImportOwnFolder", "URI: "+fileURI+" Name: "+fileShortDescription);
        File newFile = new File(fileURI);
        listener.ImportFile(newFile, this.separateStemsMode);
    }

    /**
     * Path resolution runs on a new thread; the display name and DoImportUri are then handled on
     * the main looper.
     */
    public void ImportUri(Uri theUri){
        final StringHolder stringHolder = new StringHolder();
        new Thread(()-> {
            CheckConvertUriToString(theUri, stringHolder);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(()->{
                DoImportUri(theUri, FileUtils.GetDisplayName(theActivity, theUri), stringHolder);
            });
        }).start();
    }

    public void OnIntentImport(final Uri importUri, final String sharedText)
    {
        // try to get file path
        final StringHolder stringHolder = new StringHolder();
        stringHolder.theString = null;

        // Here resolution runs synchronously and DoImportUri runs only if it succeeded; otherwise
        // resolution is queued as a startup task, and its callback calls DoImportUri whatever the
        // result r was.
        if(DiapasonApp.IsTunerStatic()) {
            if (CheckConvertUriToString(importUri, stringHolder)) {
                DoImportUri(importUri, sharedText, stringHolder);
            }
        }
        else
        {
            NativeUtility.EnqueAsyncStartupTask(()->{
               return CheckConvertUriToString(importUri, stringHolder);
            }, (r)->{
                DoImportUri(importUri, sharedText, stringHolder);
            },-3100);
        }
    }


}
