/*
 * Holds one static top SharedActivity; leaveTop clears it only if the caller is still the recorded
 * one, so a late leave keeps a newer top.
 */
package com.huaban.bizhi.helper;

import com.huaban.bizhi.activity.SharedActivity;

public class ActivityHelper {

    private static SharedActivity topAct;

    public static void setTop(SharedActivity act) {
        topAct = act;
    }
    
    public static SharedActivity getTop() {
        return topAct;
    }
    
    public static void leaveTop(SharedActivity act) {
        if (topAct == act) {
            topAct = null;
        }
    }
}
