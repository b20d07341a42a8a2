/*
 * Picks one of six fixed colours for a key by key modulo six; the key must be non-negative.
 */
package com.huaban.bizhi.helper;

import android.graphics.Color;

public class ColorHelper {

    private static final String[] colors = new String[] { "#f1aad4", "#b79c8b", "#ead0b8", "#b7c856", "#a29295", "#a99477" };

    public static int genColor(final int key) {
        return Color.parseColor(colors[key % colors.length]);
    }
}
