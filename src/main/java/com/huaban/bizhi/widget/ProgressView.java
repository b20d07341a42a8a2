/*
 * ImageView that draws a status ring with centered text over its image, chosen by _progress. Null
 * gives a red ring with "-->", zero or below gives a green ring with "<--", and values between 0
 * and 1 give a ring with a progress arc and a percentage or pause label. Values of 1 and above
 * draw only the image. The setters only store state, so a change appears at the next draw.
 */
package com.huaban.bizhi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.huaban.bizhi.util.FormatUtil;
import com.huaban.wallpaper.R;

public class ProgressView extends ImageView {
	/**
	 * All three draw paths share this paint, so each one resets style, color, stroke width, text
	 * size and typeface before drawing.
	 */
	private final Paint paint = new Paint();
	private int ringWidth;
	private int ringColor;
	private int progressColor;
	private int textColor;
	private String textProgress;
	private int textSize;
	private Float _progress = null;
	private boolean _isPaused = false;

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Enable anti aliasing
		paint.setAntiAlias(true);

		ringWidth = FormatUtil.pixOfDip(3f);
		ringColor = Color.BLACK;
		progressColor = Color.WHITE;
		textColor = Color.BLACK;
		textSize = FormatUtil.pixOfSp(12f);
	}

	public void setProgress(Float progress) {
		_progress = progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		customDraw(canvas);
	}

	// null: connecting, <= 0: connected, below 1: in progress
	private void customDraw(Canvas canvas) {
		if (_progress == null) {
			onDrawOnConnecting(canvas);
		} else if (_progress <= 0f) {
			onDrawOnConnected(canvas);
		} else if (_progress < 1f) {
			onDrawOnProgress(canvas);
		}
	}

	private void onDrawOnConnecting(Canvas canvas) {
		// For a view 200 wide, the ring centers at (100, 100) with radius 50; the height is
		// ignored.
		int centerX = this.getWidth() / 2; // because we know this is a circle.
		int outerRadius = centerX / 2;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(ringWidth);
		// Draw the inner ring
		canvas.drawCircle(centerX, centerX, outerRadius, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		paint.setStrokeWidth(0);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		textProgress = "-->";
		// The text starts half its width left of center, and its baseline sits textSize / 2 below
		// center using integer division: a text size of 31 puts it 15 below.
		final float textWidth = paint.measureText(textProgress);
		// Draw the text
		canvas.drawText(textProgress, centerX - textWidth / 2, textSize / 2 + centerX, paint);
	}

	private void onDrawOnConnected(Canvas canvas) {
		int centerX = this.getWidth() / 2; // because we know this is a circle.
		int outerRadius = centerX / 2;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GREEN);
		paint.setStrokeWidth(ringWidth);
		// Draw the inner ring
		canvas.drawCircle(centerX, centerX, outerRadius, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		paint.setStrokeWidth(0);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		textProgress = "<--";
		final float textWidth = paint.measureText(textProgress);
		// Draw the text
		canvas.drawText(textProgress, centerX - textWidth / 2, textSize / 2 + centerX, paint);
	}

	private void onDrawOnProgress(Canvas canvas) {
		int centerX = this.getWidth() / 2; // because we know this is a circle.
		int outerRadius = centerX / 2;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(ringColor);
		paint.setStrokeWidth(ringWidth);
		// Draw the inner ring
		canvas.drawCircle(centerX, centerX, outerRadius, paint);
		// The arc's bounds match the ring's circle, so the arc is drawn over the ring.
		final RectF rect = new RectF(centerX - outerRadius, centerX - outerRadius, centerX + outerRadius, centerX
				+ outerRadius);
		paint.setColor(progressColor);
		// Android measures angles clockwise from three o'clock, so 90 starts the arc at the
		// bottom; a progress of 0.25 sweeps 90 degrees.
		canvas.drawArc(rect, 90, 360 * _progress, false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		paint.setStrokeWidth(0);
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		if (_isPaused) {
			textProgress = getContext().getString(R.string.pause);
		} else {
			// A progress of 0.456 prints "45.6%"; String.format without a locale uses the default
			// one, so the decimal mark may differ.
			textProgress = String.format("%2.1f%%", 100f * _progress);
		}
		final float textWidth = paint.measureText(textProgress);
		// Draw the text
		canvas.drawText(textProgress, centerX - textWidth / 2, textSize / 2 + centerX, paint);
	}

	public boolean isPaused() {
		return _isPaused;
	}

	public void setPause(boolean isPause) {
		this._isPaused = isPause;
	}
}
