/*
 * Reports user events, namely quick use of a pin, series expansion and each step of the update
 * download and install flow, to two analytics agents, MobclickAgent and StatService. The class
 * holds no state, and each public method works on its own. Each one sends the same event id and
 * label to both agents in turn. Every method swallows any Throwable, so a failing or uninitialised
 * analytics library never reaches the caller. If the first agent throws, the call to the second is
 * skipped as well.
 */
package com.huaban.bizhi.stat;

import android.content.Context;

import com.baidu.mobstat.StatService;
import com.huaban.bizhi.api.bean.Pin;
import com.umeng.analytics.MobclickAgent;

public class ActionRecord {
    
    /**
     * These ids are sent verbatim to both agents, so changing one changes the event name each
     * agent records.
     */
    private static final String FAST_USE = "fast-use";
    private static final String EXPAND_SERIES = "expand-series"; 
    private static final String UPDATE_DOWN_DIALOG = "update_down_dialog";
    private static final String UPDATE_DOWN_CANCEL = "update_down_cancel";
    private static final String UPDATE_DOWN_DONE = "update_down_done";
    private static final String UPDATE_DOWN_START = "update_down_start";
    private static final String UPDATE_DOWN_SURE = "update_down_sure";
    private static final String UPDATE_INSTALL_SURE = "update_install_sure";
    private static final String UPDATE_INSTALL_CANCEL = "update_install_cancel";
    private static final String UPDATE_INSTALL = "update_install";
    private static final String UPDATE_INSTALL_DIALOG = "update_install_dialog";

    public static void fastUse(Context context, Pin pin) {
        try {
            // A null pin is still reported, with the label "pin_id:null", because string
            // concatenation turns the null into that text.
            String label = "pin_id:" + (pin == null ? null : pin.getPinid());
            // MobclickAgent is called first; if it throws, the shared try skips the StatService
            // call below.
            MobclickAgent.onEvent(context, FAST_USE, label);
            StatService.onEvent(context, FAST_USE, label);
        } catch (Throwable t) {

        }
    }

    public static void expandSeries(Context context, String label) {
        try {
            MobclickAgent.onEvent(context, EXPAND_SERIES, label);
            StatService.onEvent(context, EXPAND_SERIES, label);
        } catch (Throwable t) {

        }
    }

    /**
     * The update methods below all follow this pattern and pass the caller's label unchanged to
     * both agents, including a null one.
     */
    public static void updateDownDialog(Context context, String label) {
        try {
            MobclickAgent.onEvent(context, UPDATE_DOWN_DIALOG, label);
            StatService.onEvent(context, UPDATE_DOWN_DIALOG, label);
            
        } catch (Throwable t) {
            
        }
    }
    
    public static void updateDownCancel(Context context, String label) {
        try {
            MobclickAgent.onEvent(context, UPDATE_DOWN_CANCEL, label);
            StatService.onEvent(context, UPDATE_DOWN_CANCEL, label);
            
        } catch (Throwable t) {
            
        }
    }
    
    public static void updateDownSure(Context context, String label) {
        try {
            MobclickAgent.onEvent(context, UPDATE_DOWN_SURE, label);
            StatService.onEvent(context, UPDATE_DOWN_SURE, label);
        } catch (Throwable t) {
            
        }
    }
    
    public static void updateDownStart(Context context, String label) {
        try {
            MobclickAgent.onEvent(context, UPDATE_DOWN_START, label);
            StatService.onEvent(context, UPDATE_DOWN_START, label);
        } catch (Throwable t) {
            
        }
    }
    
    public static void updateDownDone(Context context, String label) {
        try {
            MobclickAgent.onEvent(context, UPDATE_DOWN_DONE, label);
            StatService.onEvent(context, UPDATE_DOWN_DONE, label);
        } catch(Throwable t) {
            
        }
    }
    
    public static void updateInstallDialog(Context context, String label) {
        try {
            MobclickAgent.onEvent(context, UPDATE_INSTALL_DIALOG, label);
            StatService.onEvent(context, UPDATE_INSTALL_DIALOG, label);
        } catch (Throwable t) {
            
        }
    }
    
    public static void updateInstallCancel(Context context, String label) {
        try {
            MobclickAgent.onEvent(context, UPDATE_INSTALL_CANCEL, label);
            StatService.onEvent(context, UPDATE_INSTALL_CANCEL, label);
        } catch (Throwable t) {
            
        }
    }
    
    public static void updateInstallSure(Context context, String label) {
        try {
            MobclickAgent.onEvent(context, UPDATE_INSTALL_SURE, label);
            StatService.onEvent(context, UPDATE_INSTALL_SURE, label);
        } catch (Throwable t) {
            
        }
    }
    
    public static void updateInstall(Context context, String label) {
        try {
            MobclickAgent.onEvent(context, UPDATE_INSTALL, label);
            StatService.onEvent(context, UPDATE_INSTALL, label);
        } catch (Throwable t) {
            
        }
    }
}
