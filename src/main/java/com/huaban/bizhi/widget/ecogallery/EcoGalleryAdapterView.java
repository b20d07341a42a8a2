/*
 * Declares the view type that EcoGallery hands to its selection listeners: its adapter and
 * selected position, plus a listener whose callbacks receive that type.
 */
package com.huaban.bizhi.widget.ecogallery;

import android.view.View;
import android.widget.Adapter;

/**
 * The adapter view side of EcoGallery, as its item listeners see it.
 */
public interface EcoGalleryAdapterView<T extends Adapter> {

	T getAdapter();

	int getSelectedItemPosition();

	public interface OnItemSelectedListener {
		void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(EcoGalleryAdapterView<?> parent);
	}
}
