/*
 * Static helpers over Android SharedPreferences. One shared file is named by FILE_NAME, and
 * separate per-account files are named by whatever string is passed in; in the shown code, callers
 * pass an email. Overloads that take accountId use the per-account file when that argument is
 * non-empty and the shared file otherwise. Objects and lists are stored as Gson JSON strings.
 * Writes use the asynchronous apply, except the two clear methods, which use the blocking commit.
 */
package com.pelmezo.android.fullcloud.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pelmezo.android.fullcloud.Mailtime;

import java.lang.reflect.Type;
import java.util.List;

public class SharedPreferencesManager {

    private static final String FILE_NAME = "mailtime_preference";

    private static SharedPreferences getSharedPreferences() {
        return Mailtime.getInstance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The argument becomes the file name, so each distinct string gets its own preference file.
     */
    private static SharedPreferences getUserSharedPreferences(String accountId) {
        return Mailtime.getInstance().getSharedPreferences(accountId, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor() {
        return getSharedPreferences().edit();
    }

    /**
     * Uses commit so that the per-account file is already empty when the caller continues.
     */
    public static void clearUserSharedPreferences(String accountId) {
        Mailtime.getInstance().getSharedPreferences(accountId, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * The object is stored as a JSON string under the key in the shared file.
     */
    public static void putObject(String key, Object obj) {
        Gson gson = new Gson();
        String objString = gson.toJson(obj);
        getSharedPreferences().edit().putString(key, objString).apply();
    }

    /**
     * Returns null when the key is missing or holds an empty string; otherwise the caller casts
     * the result to clazz.
     */
    public static Object getObject(String key, Class<?> clazz) {
        Gson gson = new Gson();
        String objString = getSharedPreferences().getString(key, "");
        if (TextUtils.isEmpty(objString)) {
            return null;
        }
        return gson.fromJson(objString, clazz);
    }

    /**
     * The Type argument, such as one from a Gson TypeToken, keeps the element type so getList can
     * rebuild the generic list.
     */
    public static void putList(String key, List<?> list, Type type) {
        Gson gson = new Gson();
        String listString = gson.toJson(list, type);
        getSharedPreferences().edit().putString(key, listString).apply();
    }

    /**
     * Returns null for a missing or empty value; the same Type used by putList should be passed
     * here.
     */
    public static List<?> getList(String key, Type type) {
        Gson gson = new Gson();
        String listString = getSharedPreferences().getString(key, "");
        if (TextUtils.isEmpty(listString)) {
            return null;
        }
        return gson.fromJson(listString, type);
    }

    public static void putBoolean(String key, boolean value) {
        putBoolean(key, value, null);
    }

    /**
     * A null or empty accountId writes to the shared file instead.
     */
    public static void putBoolean(String key, boolean value, String accountId) {
        SharedPreferences pref = !TextUtils.isEmpty(accountId) ? getUserSharedPreferences(accountId) : getSharedPreferences();
        pref.edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue, null);
    }

    /**
     * Reads from the same file that the matching putBoolean call would write to.
     */
    public static boolean getBoolean(String key, boolean defaultValue, String accountId) {
        SharedPreferences pref = !TextUtils.isEmpty(accountId) ? getUserSharedPreferences(accountId) : getSharedPreferences();
        return pref.getBoolean(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        putLong(key, value, null);
    }

    public static void putLong(String key, long value, String accountId) {
        SharedPreferences pref = !TextUtils.isEmpty(accountId) ? getUserSharedPreferences(accountId) : getSharedPreferences();
        pref.edit().putLong(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return getLong(key, defaultValue, null);
    }

    /**
     * For example, getLong(key, -1, email) returns -1 until putLong has stored a value in that
     * email's file.
     */
    public static long getLong(String key, long defaultValue, String accountId) {
        SharedPreferences pref = !TextUtils.isEmpty(accountId) ? getUserSharedPreferences(accountId) : getSharedPreferences();
        return pref.getLong(key, defaultValue);
    }

    /**
     * The String and int helpers always use the shared file; they have no per-account form.
     */
    public static void putString(String key, String value) {
        SharedPreferences pref = getSharedPreferences();
        pref.edit().putString(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        SharedPreferences pref = getSharedPreferences();
        return pref.getString(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        SharedPreferences pref = getSharedPreferences();
        pref.edit().putInt(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        SharedPreferences pref = getSharedPreferences();
        return pref.getInt(key, defaultValue);
    }

    public static void remove(String key) {
        getSharedPreferences().edit().remove(key).apply();
    }

    /**
     * Empties only the shared file; per-account files keep their values.
     */
    public static void clear() {
        getSharedPreferences().edit().clear().commit();
    }
}
