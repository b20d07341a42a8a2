/*
 * Replaces its drawable so that a CompositeBitmapDrawable it showed is released. This is the
 * counterpart of SIVLoader, which builds a new drawable for every image it shows.
 */
package org.brasatra.android.view;

import org.brasatra.android.bitmap.CompositeBitmapDrawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that frees the bitmap of a CompositeBitmapDrawable it stops showing.
 */
public class SmartImageView extends ImageView {

	public SmartImageView(final Context context) {
		super(context);
	}

	public SmartImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows drawable (null: nothing) and releases the reference held by the CompositeBitmapDrawable
	 * shown before.
	 */
	public void replaceDrawable(final Drawable drawable) {
		final Drawable old = getDrawable();
		setImageDrawable(drawable);
		// The new drawable is set before the old one is released, and a drawable that is set again
		// is not released because the view still shows it.
		if (old != drawable && old instanceof CompositeBitmapDrawable) {
			((CompositeBitmapDrawable) old).release();
		}
	}
}
