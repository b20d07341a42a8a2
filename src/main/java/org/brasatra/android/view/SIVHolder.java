/*
 * Links a SmartImageView to the URL it should show; SIVLoader reads the holder back from the
 * view's tag and compares _url before it sets a loaded image.
 */
package org.brasatra.android.view;

/**
 * What an SIVLoader needs of a view: the view and the URL of its image. It is the view's tag.
 */
public class SIVHolder {
	public String _url;
	public SmartImageView _view;

	/**
	 * Sets the view and makes this holder its tag.
	 */
	public SIVHolder setImageView(final SmartImageView view) {
		this._view = view;
		view.setTag(this);
		return this;
	}
}
