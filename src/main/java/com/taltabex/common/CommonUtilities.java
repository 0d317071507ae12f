/*
 * Derives the app edition from substring tests on the lowercased build flavor. It also picks,
 * creates and checks the folder songs are stored in. An instance caches the storage path and
 * state. Changing the legacy preference or the storage root clears the path, so the next
 * GetStoragePath or GetStorageState call runs ExternalStorageSetup again.
 */
package com.taltabex.common;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.taltabex.diapason.DiapasonApp;
import com.taltabex.studio.BuildConfig;

import java.io.File;
import java.util.Locale;

/**
 * The app edition (from the build flavor), the language and the storage folders.
 */
public class CommonUtilities {

    public enum StorageState { AVAILABLE, NOT_FOUND, CREATION_FAILED, READ_ONLY }

    private static final String PREF_LEGACY_STORAGE = "legacystorage";
    private static final String LEGACY_FOLDER = "Tunewave";

    /**
     * Read when the class loads, and read again by SetupPackage.
     */
    private static String flavor = BuildConfig.FLAVOR.toLowerCase(Locale.ROOT);

    private String externalStorageRoot;
    private String storagePath;
    private StorageState storageState = StorageState.NOT_FOUND;

    public static void SetupPackage(Context context) {
        flavor = BuildConfig.FLAVOR.toLowerCase(Locale.ROOT);
    }

    /**
     * "tuner" also matches "tunerpro", so this is true for both tuner editions.
     */
    public static boolean IsTunerStatic() { return flavor.contains("tuner"); }
    public static boolean IsTunerProStatic() { return flavor.contains("tunerpro"); }
    public static boolean IsTunerFreeStatic() { return IsTunerStatic() && !IsTunerProStatic(); }
    /**
     * Studio is any flavor without "tuner" or "songtree". A flavor "studiodemo" is the demo, and
     * "studio" is pro.
     */
    public static boolean IsStudioStatic() { return !IsTunerStatic() && !IsSongtree(); }
    public static boolean IsStudioDemoStatic() { return IsStudioStatic() && flavor.contains("demo"); }
    public static boolean IsStudioProStatic() { return IsStudioStatic() && !IsStudioDemoStatic(); }
    public static boolean IsSongtree() { return flavor.contains("songtree"); }
    public static boolean IsBeta() { return flavor.contains("beta"); }

    /**
     * The paid editions of the app.
     */
    public static boolean IsPro() { return IsStudioProStatic() || IsTunerProStatic(); }

    public boolean IsStudio() { return IsStudioStatic(); }
    public boolean IsStudioPro() { return IsStudioProStatic(); }
    public boolean IsStudioDemo() { return IsStudioDemoStatic(); }
    public boolean IsTuner() { return IsTunerStatic(); }
    public boolean IsTest() { return flavor.contains("test"); }

    public static boolean IsCpu64bit() {
        // A non-empty list means the device can run 64-bit code.
        return Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    /**
     * The language override chosen in the settings, else the system's, as ISO 639-2.
     */
    public static String GetLanguageIso3() {
        String languageOverride = PrefManager.LoadString("LanguageOverride");
        if (languageOverride.length() > 0) return languageOverride;
        // For example, "eng" for an English system locale.
        return Locale.getDefault().getISO3Language();
    }

    public static String legacyStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + LEGACY_FOLDER;
    }

    /**
     * 1 keeps the songs in the legacy shared folder; 0 uses the app's own storage.
     */
    public static int GetLegacyStoragePreference() {
        return PrefManager.LoadInt(PREF_LEGACY_STORAGE, 0);
    }

    public void SetLegacyStoragePreference(int value) {
        PrefManager.SaveInt(PREF_LEGACY_STORAGE, value);
        // Clearing the path makes the next lookup redo the setup with the new preference.
        storagePath = null;
    }

    public void SetExternalStorageRoot(String path) {
        externalStorageRoot = path;
        storagePath = null;
    }

    public String GetStoragePath(Context context) {
        if (storagePath == null) ExternalStorageSetup(context);
        return storagePath;
    }

    public String GetAppDataPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public String GetCachePath(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    public void ResetStoragePath(Context context) {
        storagePath = null;
        ExternalStorageSetup(context);
    }

    public StorageState GetStorageState() {
        if (storagePath == null) ExternalStorageSetup(DiapasonApp.getCurrentApp());
        return storageState;
    }

    /**
     * Picks the storage folder, creates it when missing and records its state.
     */
    public void ExternalStorageSetup(Context context) {
        File folder;
        // Precedence is the legacy shared folder, then a root set with SetExternalStorageRoot,
        // then the app's external files folder. The internal files folder is used when external
        // storage is unavailable and getExternalFilesDir returns null.
        if (GetLegacyStoragePreference() == 1)
            folder = new File(legacyStoragePath());
        else if (externalStorageRoot != null)
            folder = new File(externalStorageRoot);
        else {
            folder = context.getExternalFilesDir(null);
            if (folder == null) folder = context.getFilesDir();
        }
        // The path is recorded even when the folder can't be created, so callers always get a path
        // together with a state.
        storagePath = folder.getAbsolutePath();
        // A failed mkdirs gives CREATION_FAILED when the parent exists and NOT_FOUND otherwise.
        // For example, a legacy folder whose storage root is missing gives NOT_FOUND. An existing
        // folder is then checked for write access.
        if (!folder.exists() && !folder.mkdirs())
            storageState = folder.getParentFile() != null && folder.getParentFile().exists() ? StorageState.CREATION_FAILED : StorageState.NOT_FOUND;
        else if (!folder.canWrite())
            storageState = StorageState.READ_ONLY;
        else
            storageState = StorageState.AVAILABLE;
    }
}
