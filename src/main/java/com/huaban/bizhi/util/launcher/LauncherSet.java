/*
 * Builds a list of launcher item models from a database cursor, one per row. Each column is looked
 * up by name, so a cursor lacking some columns still yields items. copyAllFrom appends to the list
 * that getItems returns, and earlier rows stay, so two calls over the same cursor give each row
 * twice.
 */
package com.huaban.bizhi.util.launcher;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's favorites rows, read from a cursor over ItemModel.getColumns().
 */
public class LauncherSet {
	private final List<ItemModel> _items = new ArrayList<ItemModel>();

	/**
	 * Returns the field itself, so changes made through it change this set.
	 */
	public List<ItemModel> getItems() {
		return _items;
	}

	/**
	 * Reads every row from the cursor's current position on; the caller has moved it to the first
	 * row. Columns the cursor lacks keep the ItemModel defaults.
	 */
	public void copyAllFrom(Cursor cursor) {
		do {
			final ItemModel item = new ItemModel();
			item._id = getLong(cursor, "_id", 0);
			item.title = getString(cursor, "title");
			item.intent = getString(cursor, "intent");
			item.iconPackage = getString(cursor, "iconPackage");
			final int icon = cursor.getColumnIndex("icon");
			item.icon = icon >= 0 && !cursor.isNull(icon) ? cursor.getBlob(icon) : null;
			// Integer columns are read as long and narrowed with an int cast; spanX and spanY fall
			// back to 1 so an item without them still covers one cell.
			item.itemType = (int) getLong(cursor, "itemType", 0);
			item.container = (int) getLong(cursor, "container", 0);
			item.screen = (int) getLong(cursor, "screen", 0);
			item.cellX = (int) getLong(cursor, "cellX", 0);
			item.cellY = (int) getLong(cursor, "cellY", 0);
			item.spanX = (int) getLong(cursor, "spanX", 1);
			item.spanY = (int) getLong(cursor, "spanY", 1);
			_items.add(item);
		} while (cursor.moveToNext());
	}

	private static String getString(Cursor cursor, String column) {
		final int idx = cursor.getColumnIndex(column);
		return idx >= 0 ? cursor.getString(idx) : null;
	}

	/**
	 * A missing column (index -1) and an SQL NULL both give the fallback.
	 */
	private static long getLong(Cursor cursor, String column, long fallback) {
		final int idx = cursor.getColumnIndex(column);
		return idx >= 0 && !cursor.isNull(idx) ? cursor.getLong(idx) : fallback;
	}
}
