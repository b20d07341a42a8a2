/*
 * App-wide settings held as static fields: storage directory choice, string keys, retry marks,
 * page sizes, request timeouts, the API host and a few runtime switches.
 */
package com.huaban.bizhi;

public class Constants {

	public final static int DIR_PHONE = 0;
	public final static int DIR_SDCARD = 1;

	/**
	 * Meta-data key that initRoseInfo reads for the channel name; DEFAULT_CHANNEL is the fallback
	 * channel when that entry is absent, and it also names the preferences file that holds the
	 * saved version code.
	 */
	public static final String KEY_CHANNEL = "UMENG_CHANNEL";
	public static final String DEFAULT_CHANNEL = "rose_default";
	public static final String CATEGORY_ID = "category-id";
	public static final String TOPIC_ID = "topic-id";
	public static final String TOPIC = "topic";
	public static final String CATEGORY = "category";
	public static final String HOME_BODY = "home-body";
	public static final String HOME_HEAD = "home-head";
	/**
	 * section type tag
	 */
	public final static String SECTION_TAG = "section_tag";
	/**
	 * 数据读取失败时重试标记，重试读取图片
	 */
	public static final int RETRY_IMAGE = 1;	
	/**
	 * 数据读取失败时重试标记，重试读取列表
	 */
	public static final int RETRY_SECTION = 2;

	public static final int HEAD_SIZE = 6; //顶部话题的个数	
	public static final int PAGE_SIZE = 50;

	/**
	 * Chooses DIR_SDCARD from the two directory choices defined above.
	 */
	public static final int rootDir = DIR_SDCARD;

	public static final boolean extendWallpaper = true;
	/**
	* 是否把图片缓存在磁盘
	*/
	public static final boolean saveImageCacheToDisk = true;
	
	/**
	 * 短连接请求读取超时
	 */
	public static final long TIMEOUT_SHORT = 5000;
	
	/**
	 * 长连接请求读取超时
	 */
	public static final long TIMEOUT_LONG = 10000;
	
	/**
	 * Not final, but RoseApplication passes its value to the business server setup only once,
	 * while building the agent at startup, so reassigning it later does not change that agent.
	 */
	public static String host = "https://api.wallpaper-service.example/channel/";
	
	public static final String HOST_RELEASE = "https://api.wallpaper-service.example/channel/";
	
	public static boolean showThumbProgress = false;
	
	public static boolean enableClearCache = true;

	/**
	 * Set at start: true when no version was saved before, so the bundled assets get unpacked.
	 */
	public static boolean isFirstStart = false;
}
