/*
 * Keeps six boolean app flags in one private shared-preferences file, each with a getter that
 * reads it and a setter that writes it. Every call looks the file up again through the
 * RoseApplication singleton, so the class holds no state of its own and works from any code once
 * the application instance exists.
 */
package com.huaban.bizhi.helper;

import android.content.Context;

import com.huaban.bizhi.RoseApplication;

/**
 * The flags live in the private "app_config" file and read as false until written; commit() saves
 * before returning.
 */
public class PreferenceHelper {

    /**
     * Renaming this file or any key below leaves earlier saved values behind, so each affected
     * flag would read false again after the change.
     */
    private static final String APP_CONFIG = "app_config";
    private static final String KEY_SHORTCUT = "key_shortcut";
    private static final String KEY_SEARCH = "key_search";
    private static final String KEY_FORCE_LIVE = "key_force_live";
    private static final String KEY_SHELLED = "key_shelled";
    private static final String KEY_SAVE_TRAFFIC = "key_save_traffic";
    private static final String KEY_SHELL_GUIDE = "key_shell_guide";

    public static boolean isShortCutCreated() {
        return RoseApplication.getInstance().getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE).getBoolean(KEY_SHORTCUT, false);
    }

    /**
     * Writes true only; nothing in this class sets the flag back to false, so once recorded it
     * stays for as long as the stored preferences exist.
     */
    public static void setShortCutCreated() {
        RoseApplication.getInstance().getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE).edit().putBoolean(KEY_SHORTCUT, true).commit();
    }

    public static boolean canSearch() {
        return RoseApplication.getInstance().getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE).getBoolean(KEY_SEARCH, false);
    }

    /**
     * Unlike the one-way setters, this one stores whatever is passed, so false can turn searching
     * off again.
     */
    public static void setSearch(boolean enable) {
        RoseApplication.getInstance().getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE).edit().putBoolean(KEY_SEARCH, enable).commit();
    }

    public static boolean isForceLive() {
        return RoseApplication.getInstance().getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE).getBoolean(KEY_FORCE_LIVE, false);
    }

    public static void setForceLive(boolean enable) {
        RoseApplication.getInstance().getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE).edit().putBoolean(KEY_FORCE_LIVE, enable).commit();
    }

    public static boolean isShelled() {
        return RoseApplication.getInstance().getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE).getBoolean(KEY_SHELLED, false);
    }

    public static void setShelled(boolean shelled) {
        RoseApplication.getInstance().getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE).edit().putBoolean(KEY_SHELLED, shelled).commit();
    }

    public static boolean isSaveTraffic() {
        return RoseApplication.getInstance().getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE).getBoolean(KEY_SAVE_TRAFFIC, false);
    }

    public static void setSaveTraffic(boolean enable) {
        RoseApplication.getInstance().getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE).edit().putBoolean(KEY_SAVE_TRAFFIC, enable).commit();
    }

    public static boolean isShellGuideShowed() {
        return RoseApplication.getInstance().getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE).getBoolean(KEY_SHELL_GUIDE, false);
    }

    /**
     * One-way like setShortCutCreated: after the first call isShellGuideShowed returns true for
     * good.
     */
    public static void setShellGuideShowed() {
        RoseApplication.getInstance().getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE).edit().putBoolean(KEY_SHELL_GUIDE, true).commit();
    }
}
