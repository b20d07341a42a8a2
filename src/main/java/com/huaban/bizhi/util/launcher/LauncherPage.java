/*
 * Holds one launcher page as an ordered list of item models plus an integer id; items are appended
 * in call order and getItems returns the live list.
 */
package com.huaban.bizhi.util.launcher;

import java.util.ArrayList;
import java.util.List;

public class LauncherPage {
	private List<ItemModel> _items;
	private int _id;

	public LauncherPage() {
		_items = new ArrayList<ItemModel>();
	}

	public LauncherPage(List<ItemModel> items) {
		_items = items;
	}

	public List<ItemModel> getItems() {
		return _items;
	}

	public void addItems(List<ItemModel> items) {
		_items.addAll(items);
	}

	public void addItem(ItemModel item) {
		_items.add(item);
	}

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		this._id = id;
	}
}
