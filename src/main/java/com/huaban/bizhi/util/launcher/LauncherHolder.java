/*
 * Caches the launcher screen info from LauncherUtil so that the lookup runs at most once, even
 * when it returns null.
 */
package com.huaban.bizhi.util.launcher;

import android.content.Context;

public class LauncherHolder {
    
    private static LauncherScreen screenInfo = null;
    private static boolean queried = false;
    
    public static LauncherScreen getSet(Context context) {
        if (screenInfo == null && !queried) {
            screenInfo = LauncherUtil.getScreenInfo(context);
            // Setting the flag keeps a null result from being queried again.
            queried = true; 
        }
        
        return screenInfo;
    }

}
