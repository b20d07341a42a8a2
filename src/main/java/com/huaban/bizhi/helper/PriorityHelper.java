/*
 * Priority levels handed to TransactionPolicy.priority by the loaders, one per kind of request.
 */
package com.huaban.bizhi.helper;

public class PriorityHelper {
    public final static int SPRESH = -10;
    public final static int THUMB = 5;
    public final static int SECTION = 10;
    public final static int DOWNLOAD = 1;
    public final static int STAT = -10;

    public final static int SEARCH_HOTWORD = 1;

}
