/*
 * Draws a progress bar whose filled length and label follow the clamped percentage from
 * setProgress. onDraw takes the label's width out of the view width, so the filled part plus the
 * label never runs past the right edge. The unfilled part resumes just after the label.
 */
package com.huaban.bizhi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.huaban.bizhi.util.FormatUtil;

/**
 * A thin bar that fills from the left to the given percentage (0 to 100) and writes the number
 * at the end of the filled part.
 */
public class NumberProgressBar extends View {

	private static final int MAX = 100;

	private int _progress = 0;
	private final Paint _reached = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint _unreached = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint _text = new Paint(Paint.ANTI_ALIAS_FLAG);

	public NumberProgressBar(Context context) {
		this(context, null);
	}

	public NumberProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		_reached.setColor(Color.rgb(0x42, 0xa5, 0xf5));
		_unreached.setColor(Color.argb(0x60, 0xff, 0xff, 0xff));
		_text.setColor(Color.WHITE);
		_text.setTextSize(FormatUtil.pixOfSp(10));
	}

	/**
	 * Values outside 0..100 are clamped.
	 */
	public void setProgress(int progress) {
		_progress = Math.max(0, Math.min(MAX, progress));
		invalidate();
	}

	public int getProgress() {
		return _progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final String label = _progress + "%";
		final float textW = _text.measureText(label);
		// w is the track length left after the label: a width of 200 and a label 30 wide give 170,
		// so 50% ends the filled part at 85 and the unfilled part starts at 115.
		final float w = getWidth() - textW;
		final float mid = getHeight() / 2f;
		// The bar is a quarter of the view height but never thinner than 2 px.
		final float barH = Math.max(2, getHeight() / 4f);
		final float reachedEnd = w * _progress / MAX;
		canvas.drawRect(0, mid - barH / 2, reachedEnd, mid + barH / 2, _reached);
		canvas.drawRect(reachedEnd + textW, mid - barH / 2, getWidth(), mid + barH / 2, _unreached);
		// Moving the baseline by half of descent plus ascent centres the text vertically on mid.
		canvas.drawText(label, reachedEnd, mid - (_text.descent() + _text.ascent()) / 2, _text);
	}
}
