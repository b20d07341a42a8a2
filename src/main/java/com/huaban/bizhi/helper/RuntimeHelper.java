package com.huaban.bizhi.helper;

public class RuntimeHelper {
    public static int getMaxMem() {
        // Narrows the long maxMemory() to int; values above Integer.MAX_VALUE wrap.
        return (int) Runtime.getRuntime().maxMemory();
    }
}
