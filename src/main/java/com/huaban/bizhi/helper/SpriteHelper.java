/*
 * Stores sprite flags in the sprite_config preferences and drives SpriteService. show and
 * setCanShow start the service with the can_show flag as an extra, leaving it to the service to
 * display or hide itself, while dismiss stops it.
 */
package com.huaban.bizhi.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.huaban.deskspirit.SpriteService;

public class SpriteHelper {

    public static final String KEY_SHOW = "can_show";
    public static final String KEY_GUIDE = "guide_showed";
    private static final String SPRITE_CONFIG = "sprite_config";

    @SuppressLint("InlinedApi")
    public static void setCanShow(Context context, boolean canShow) {
        // commit writes synchronously before the service is started, and MODE_MULTI_PROCESS makes
        // the file reload on access, so a service in another process reads the new value.
        context.getSharedPreferences(SPRITE_CONFIG , Context.MODE_MULTI_PROCESS)
                .edit()
                .putBoolean(KEY_SHOW, canShow)
                .commit();
        showOrHide(context, canShow);
    }

    @SuppressLint("InlinedApi")
    public static boolean getCanShow(Context context) {
        // Defaults to true, so the sprite shows until it is turned off.
        return context.getSharedPreferences(SPRITE_CONFIG, Context.MODE_MULTI_PROCESS)
                .getBoolean(KEY_SHOW, true);
    }

    public static void show(Context context) {
        showOrHide(context, getCanShow(context));
    }

    public static void dismiss(Context context) {
        context.stopService(new Intent(context, SpriteService.class));
    }

    private static void showOrHide(Context context, boolean show) {
        context.startService(new Intent(context, SpriteService.class).putExtra(KEY_SHOW, show));
    }

    public static void setGuideShowed(Context context, boolean showed) {
        context.getSharedPreferences(SPRITE_CONFIG, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_GUIDE, showed)
                .commit();
    }
    
    public static boolean getGuideShowed(Context context) {
        // The guide flag defaults to false, meaning not yet shown.
        return context.getSharedPreferences(SPRITE_CONFIG, Context.MODE_PRIVATE)
                .getBoolean(KEY_GUIDE, false);
    }
}
