/*
 * Classifies pins: a pin is live if it carries live data or is inner. Repeat is Integer.MAX_VALUE
 * for inner pins, else the live data's repeat, and 0 for null or missing values.
 */
package com.huaban.bizhi.helper;

import com.huaban.bizhi.api.bean.Pin;

public class PinHelper {

    public static boolean isLive(Pin pin) {
        return pin != null && (pin.getLive() != null || InnerLiveHelper.isInner(pin));
    }

    public static int getRepeat(Pin pin) {
        int repeat = 0;
        if (pin != null) {
            if (InnerLiveHelper.isInner(pin)) {
                repeat = Integer.MAX_VALUE;
            } else if (pin.getLive() != null && pin.getLive().getRepeat() != null) {
                repeat = pin.getLive().getRepeat();
            }
        }
        return repeat;
    }
}
