/*
 * String keys for RoseApplication's name-keyed object map, used for objects whose type already has
 * an entry under its class; initBusinessObjs stores the two loops, two event sources and two extra
 * bitmap agents under these keys.
 */
package com.huaban.bizhi;

/**
 * 集中定义 biz 所需使用的各个对象的名称
 *
 */
public class BizNames {
	// 与 biz layer 相关联的 IO 和 UI loop
	public static final String IO_LOOP = "io_loop";
	public static final String UI_LOOP = "ui_loop";
	public static final String IO_SOURCE = "io_source";
	public static final String UI_SOURCE = "ui_source";
	public static final String LOCAL_DOWNLOAD = "local_download";
	public static final String SPRESH_DOWNLOAD = "spresh_download";
	public static final String SHARE_URL = "share_url";
	public static final String ICON_BITMAPSPOOL = "icon_bitmapspool";
    public static final String SESSION = "session";
    
}
