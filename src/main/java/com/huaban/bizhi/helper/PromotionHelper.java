package com.huaban.bizhi.helper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PromotionHelper {

    private final static Logger LOG = LoggerFactory.getLogger(PromotionHelper.class);

    /**
     * Duplicate ids are kept, and contain() scans the whole list on each call.
     */
    private static final List<Long> promotionIds = new ArrayList<Long>();

    public static void add(long id) {
        promotionIds.add(id);
    }

    public static boolean contain(long id) {
        return promotionIds.contains(id);
    }
}
