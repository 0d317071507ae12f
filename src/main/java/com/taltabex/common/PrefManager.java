/*
 * Wraps one SharedPreferences file behind static typed load and save calls. SetCommonPreferences
 * must run first; until then every load returns its default and every save is silently dropped.
 * Writes use apply, so they reach storage asynchronously. Arbitrary objects are stored as Base64
 * text of Java serialization, and engine settings are read through DiapasonApp unless the native
 * libraries failed to load.
 */
package com.taltabex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.taltabex.diapason.DiapasonApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's common preferences, plus the native engine's own settings.
 */
public class PrefManager {
    private static SharedPreferences commonPreferences;

    public static void SetCommonPreferences(Context context) {
        // This matches the name Android uses for an app's default shared preferences file.
        commonPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferences GetCommonPreferences() {
        return commonPreferences;
    }

    public static boolean LoadBool(String key, boolean defValue) {
        // The null check, repeated in each accessor, is what makes calls before
        // SetCommonPreferences fall back to the default.
        return commonPreferences == null ? defValue : commonPreferences.getBoolean(key, defValue);
    }

    public static void SaveBool(String key, boolean value) {
        if (commonPreferences != null) commonPreferences.edit().putBoolean(key, value).apply();
    }

    public static int LoadInt(String key, int defValue) {
        return commonPreferences == null ? defValue : commonPreferences.getInt(key, defValue);
    }

    public static void SaveInt(String key, int value) {
        if (commonPreferences != null) commonPreferences.edit().putInt(key, value).apply();
    }

    /**
     * Returns "" when the key is absent.
     */
    public static String LoadString(String key) {
        return LoadString(key, "");
    }

    public static String LoadString(String key, String defValue) {
        return commonPreferences == null ? defValue : commonPreferences.getString(key, defValue);
    }

    public static void SaveString(String key, String value) {
        if (commonPreferences != null) commonPreferences.edit().putString(key, value).apply();
    }

    /**
     * Never null: an absent key gives an empty set.
     */
    public static Set<String> LoadStringSet(String key) {
        Set<String> set = commonPreferences == null ? null : commonPreferences.getStringSet(key, null);
        // Copied into a new HashSet because the set getStringSet returns must not be modified;
        // callers may change the result freely.
        return set == null ? new HashSet<String>() : new HashSet<String>(set);
    }

    public static void SaveStringSet(String key, Set<String> value) {
        if (commonPreferences != null) commonPreferences.edit().putStringSet(key, value).apply();
    }

    /**
     * The object is stored serialized, as a Base64 string. Returns null when absent or unreadable.
     */
    public static Object LoadObject(String key) {
        String data = LoadString(key);
        // An absent key comes back as "" from LoadString, so it yields null without attempting to
        // decode.
        if (data.isEmpty()) return null;
        // Any failure, such as invalid Base64 or a stored class that cannot be found, is caught
        // below and gives null.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT)))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public static void SaveObject(Object value, String key) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            // Closing flushes the object stream's buffered data into bytes; toByteArray before
            // this could return incomplete data.
            out.close();
            // The value must be Serializable; otherwise writeObject throws and the failure is only
            // logged, leaving any earlier value under the key.
            SaveString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
        } catch (Exception e) {
            android.util.Log.e("PrefManager", "SaveObject failed for " + key + ": " + e);
        }
    }

    public static boolean KeyExists(String key) {
        // Also false before SetCommonPreferences, so a key then reads as absent even if stored.
        return commonPreferences != null && commonPreferences.contains(key);
    }

    public static void DeleteKey(String key) {
        if (commonPreferences != null) commonPreferences.edit().remove(key).apply();
    }

    /**
     * Never null: a setting the engine doesn't know gives "".
     */
    public static String GetNativeSetting(String key) {
        // When the native libraries failed to load, the engine is not asked at all and the result
        // is "".
        String value = NativeLibraries.libraryLoadingError ? null : DiapasonApp.GetNativeSetting(key);
        return value == null ? "" : value;
    }

    public static boolean DefaultGraphicsAccelleration() {
        return true;
    }

    public static native void LoadNativePreferences();
    public static native void SaveNativePreferences();
}
