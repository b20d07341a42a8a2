package com.huaban.bizhi.util.launcher;

/**
 * One row of the launcher's favorites table: an icon, folder or widget with its place on a
 * screen or in the dock.
 */
public class ItemModel {
	public long _id;
	public String title;
	public String intent;
	public String iconPackage;
	public byte[] icon;
	/** 2 is a folder, 4 a widget. */
	public int itemType;
	/** -100 is the desktop; other negative values are the dock. */
	public int container;
	public int screen;
	public int cellX;
	public int cellY;
	public int spanX = 1;
	public int spanY = 1;

	private static final String[] COLUMNS = { "_id", "title", "intent", "iconPackage", "icon",
			"itemType", "container", "screen", "cellX", "cellY", "spanX", "spanY" };

	public static String[] getColumns() {
		return COLUMNS;
	}
}
