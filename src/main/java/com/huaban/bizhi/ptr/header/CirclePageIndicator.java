package com.huaban.bizhi.ptr.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.huaban.wallpaper.R;

/**
 * A row of circles under a pager, the current page's filled. The pager's adapter may repeat its
 * pages endlessly: setRealAdapterCount gives the number of distinct pages, and a page is drawn
 * at its position modulo that count.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private final Paint _fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint _stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float _radius;

	private ViewPager _viewPager;
	private ViewPager.OnPageChangeListener _listener;
	private int _realCount;
	private int _currentPage;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		_fill.setColor(getResources().getColor(R.color.default_circle_indicator_fill_color));
		_stroke.setColor(getResources().getColor(R.color.default_circle_indicator_stroke_color));
		_stroke.setStyle(Paint.Style.STROKE);
		_stroke.setStrokeWidth(getResources().getDimension(R.dimen.default_circle_indicator_stroke_width));
		_radius = getResources().getDimension(R.dimen.default_circle_indicator_radius);
	}

	public void setRealAdapterCount(int count) {
		_realCount = count;
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view) {
		if (_viewPager != null) {
			_viewPager.removeOnPageChangeListener(this);
		}
		_viewPager = view;
		_viewPager.addOnPageChangeListener(this);
		_currentPage = view.getCurrentItem();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		_viewPager.setCurrentItem(item);
		_currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		_listener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (_listener != null) {
			_listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		_currentPage = position;
		invalidate();
		if (_listener != null) {
			_listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (_listener != null) {
			_listener.onPageScrollStateChanged(state);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int height = (int) (2 * _radius + _stroke.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (_realCount <= 0) {
			return;
		}
		final float spacing = 3 * _radius;
		final float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		final float left = (getWidth() - spacing * (_realCount - 1)) / 2f;
		final int current = _currentPage % _realCount;
		for (int i = 0; i < _realCount; i++) {
			final float cx = left + i * spacing;
			canvas.drawCircle(cx, cy, _radius, i == current ? _fill : _stroke);
		}
	}
}
