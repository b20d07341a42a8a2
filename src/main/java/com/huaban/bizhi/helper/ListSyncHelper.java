/*
 * Holds one pin list in a static field that any caller can set and read; the reference is stored
 * as given.
 */
package com.huaban.bizhi.helper;

import com.huaban.bizhi.api.bean.Pin;

import java.util.List;

public class ListSyncHelper {

    private static List<Pin> _pins;

    public static List<Pin> getList() {
        return _pins;
    }

    public static void setList(List<Pin> pins) {
        _pins = pins;
    }
}
