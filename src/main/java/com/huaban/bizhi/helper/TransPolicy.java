/*
 * Groups constant transfer settings by request kind: time-outs, retry counts and priorities for
 * sections, images, thumbnails, downloads, statistics and similar requests.
 */
package com.huaban.bizhi.helper;

public class TransPolicy {

    public static class TimeOut {
        public static final long SECTION = -1;
        public static final long SHORT = 5000;
        public static final long LONG = 10000;
    }

    public static class Retry {
        public static final int SECTION = 10;
        public static final int IMAGE = 1;
    }

    public static class Priority {
        public static final int THUMB = 5;
        public static final int SECTION = 10;
        public static final int DOWNLOAD = 1;
        /**
         * Priorities are plain ints and may be negative; UPDATE_DOWNLOAD, SPRESH and STAT are
         * numerically below the rest.
         */
        public static final int UPDATE_DOWNLOAD = -1;
        public static final int SEARCH_HOTWORD = 1;
        
        public static final int SPRESH = -10;
        public static final int STAT = -10;
    }
}
