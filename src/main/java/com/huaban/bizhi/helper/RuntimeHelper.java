package com.huaban.bizhi.helper;

public class RuntimeHelper {
    public static int getMaxMem() {
        // Narrows the long maxMemory() to int, capped at Integer.MAX_VALUE.
        return (int) Math.min(Runtime.getRuntime().maxMemory(), Integer.MAX_VALUE);
    }
}
