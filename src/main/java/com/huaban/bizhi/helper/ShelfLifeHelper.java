/*
 * Tells whether a timestamp is still within the lifetime of its data type.
 */
package com.huaban.bizhi.helper;

import java.util.HashMap;
import java.util.Map;

public class ShelfLifeHelper {
    public static final int HOUR = 3600 * 1000;

    public static final int SEARCH = 1;
    public static final int SECTION = 2;
    public static final int TREND_WORDS = 3;
    public static final int LIKE = 4;
    public static final int PROMOTION = 5;

    private static final Map<Integer, Integer> EFFECTIVE = new HashMap<Integer, Integer>() {
private static final long serialVersionUID = 1L;
    {
        put(SEARCH, HOUR);
        put(SECTION, 4 * HOUR);
        put(TREND_WORDS, 12 * HOUR);
        put(LIKE, 24 * HOUR);
        put(PROMOTION, 24 * HOUR);
    }};

    public static boolean isValid(int type, long time) {
        // Valid while time plus the type's lifetime exceeds now; for SECTION (four hours) a file
        // three hours old passes and one five hours old fails.
        return time + EFFECTIVE.get(type) > System.currentTimeMillis();
    }
}
