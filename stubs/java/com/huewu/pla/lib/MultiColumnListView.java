package com.huewu.pla.lib;

import android.content.Context;
import android.util.AttributeSet;

import com.huewu.pla.lib.internal.PLA_ListView;

/**
 * Stands in for huewu's multi-column list view, which no registry serves: a PLA_ListView whose
 * items fill two columns unless told otherwise.
 */
public class MultiColumnListView extends PLA_ListView {

	public MultiColumnListView(Context context) {
		this(context, null);
	}

	public MultiColumnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Always two; the library reads the count from XML attributes.
		mColumnNumber = 2;
	}

	public void setColumnNumber(int columnNumber) {
		mColumnNumber = columnNumber;
		requestLayout();
	}
}
