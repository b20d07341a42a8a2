/*
 * Shows pins in a waterfall list where each cell has an image, an optional description, a like
 * count and a download count. insertPins and appendPins change _pins without redrawing, so the
 * caller calls notifyDataSetChanged. Counts come from the shared LikeCounter and DownloadCounter
 * when those hold a value for the pin, and the pin's own counts otherwise; counter listeners,
 * active while visible, rewrite the text of the matching visible cell. A tap on the image hands
 * the list to ListSyncHelper and opens the scrollable detail at that position, a like tap animates
 * and then records a like, and a download tap animates and starts the download.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.ListSyncHelper;
import com.huaban.bizhi.stat.CounterListener;
import com.huaban.bizhi.stat.DownloadCounter;
import com.huaban.bizhi.stat.LikeCounter;
import com.huaban.bizhi.util.ScreenUtil;
import com.huaban.bizhi.util.StringUtil;
import com.huaban.wallpaper.R;
import com.huewu.pla.lib.internal.PLA_ListView;

import java.util.ArrayList;

import org.brasatra.android.view.SIVHolder;
import org.brasatra.android.view.SmartImageView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PtrWaterfallAdapter extends ImageAdapter<PtrWaterfallAdapter.Holder> implements View.OnClickListener{
	
	private static final Logger LOG = LoggerFactory.getLogger(PtrWaterfallAdapter.class);
	
	/**
	 * Updates only a pin whose cell is on screen; other pins pick up the counter's value on their
	 * next bind through setLikeText.
	 */
	private final CounterListener _likeListener = new CounterListener() {
		@Override
		public void onNewCount(final String pinid, final int count) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("_likeCount,pinid:{},count:{}",pinid,count);
			}
			final Holder holder = getHolderOf(pinid);
			if ( null != holder ) holder._likeCount.setText( String.valueOf(count) );
		}
	};
	/**
	 * Same as the like listener, for the download count; off-screen pins read it in
	 * setDownloadText when bound.
	 */
	private final CounterListener _downCountListener = new CounterListener() {
		@Override
		public void onNewCount(final String pinid, final int count) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("_downCount ,pinid:{},count:{}",pinid,count);
			}
			final Holder holder = getHolderOf(pinid);
			if ( null != holder ) holder._downCount.setText(String.valueOf(count));
		}
	};
	
	
	protected PLA_ListView _listView;
	
	/**
	 * Passed with _listId to showScrollableDetail so the detail view can identify the list.
	 */
	protected final String _listTag;
	private final String _listId;
	protected final ArrayList<Pin> _pins;
	private final DownloadSupport _downloadSupport;
	private final LikeCounter _likeCounter;
	private final DownloadCounter _downCounter;
	
	/**
	 * The counter listeners are registered here, before any host is set, and stay active until
	 * setVisible(false).
	 */
	public PtrWaterfallAdapter(final Activity ctx, final String listTag, final String listId) {
		super(ctx);
		final RoseApplication app = (RoseApplication)ctx.getApplication();
		_downloadSupport = app.getObj( DownloadSupport.class );
		_likeCounter = app.getObj(LikeCounter.class);	
		_downCounter = app.getObj(DownloadCounter.class);
		resumeCountListeners();
		_listTag = listTag;
		_listId = listId;
		_pins = new ArrayList<Pin>();
	}
	
	public PtrWaterfallAdapter setHostView(final PLA_ListView plaPins) {
		this._listView = plaPins;
		return this;
	}
	
	/**
	 * Inserting at 0 from the last pin backwards keeps the batch's order: [a, b] onto [x] inserts
	 * b, then a, giving [a, b, x].
	 */
	public void insertPins( final Pin[] pins ) {
		for ( int i = pins.length -1; i>=0; --i) {
			_pins.add(0, pins[i]);
		}
	}
	
	
	/**
	 * For pins not from cache, each liked pin's counter entry is overwritten with the pin's own
	 * like count; pins from cache leave the counter as it is.
	 */
	public void appendPins(final Pin[] pins, final boolean fromCache) {
		for (final Pin pin : pins)_pins.add(pin);
		
		if ( !fromCache ) {
			for (final Pin pin : pins) {
				if ( isLiked(pin) ) {
					updateLike(pin);
				}
			}
		}
	}
	
	@Override
	public int getCount() {
		return _pins == null ? 0 : _pins.size();
	}
	
	
	
	
	/**
	 * Click listeners are attached once per inflated cell; the pin they act on comes from the
	 * holder that fillContent fills on each bind.
	 */
	@Override
	protected View inflateView() {
		final View view = View.inflate(_activity, R.layout.cell_pin, null);
		final Holder holder = new Holder();
		holder.setImageView((SmartImageView)view.findViewById(R.id.pin_image));
		holder._desc = (TextView) view.findViewById(R.id.pin_desc);
		holder._likeCount 	= (TextView) view.findViewById(R.id.like_count);
		holder._downCount 	= (TextView) view.findViewById(R.id.down_count);
		view.setTag(holder);
		holder._likeCount.setOnClickListener(this);
		holder._downCount.setOnClickListener(this);
		holder._view.setOnClickListener(this);
		return view;
	}
	
	/**
	 * Half the screen wide with the thumb's aspect ratio; for a 1080-pixel-wide screen and a
	 * 200x300 thumb the cell is 540x810, and a missing side falls back to a quarter of the screen
	 * height.
	 */
	private void resetImageSize(final SmartImageView view,final int w , final int h) {
		final float iw = ScreenUtil.getScreenWidth(_context) / 2f;
  		final float ih = ScreenUtil.getScreenHeight(_context) / 4f;
  		final int width = (int) iw;
  		final int height = (int) (w > 0 && h > 0 ? h * iw / w : ih);
  		view.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
	}
	
	@Override
	protected void fillContent(final int position, final Holder holder) {
		final Pin pin = _pins.get(position); 
		
		resetImageSize(holder._view, pin.getThumbWidth(), pin.getThumbHeight());
		
		
		// The pin and position are stored so the click handlers act on the pin this cell shows
		// now.
		holder._pin = pin;

		holder._pos = position;
		
		holder._downCount.setTag(holder);
		holder._likeCount.setTag(holder);

        holder._url = pin.getThumbUrl();
        this.fillImage(holder,position);
        
		setLikeView(holder._likeCount, pin);
		setDownloadText(holder._downCount, pin);
		
		if ( !StringUtil.isEmpty(pin.getDescription()) ) {
			holder._desc.setVisibility(View.VISIBLE);
			holder._desc.setText(pin.getDescription());
		} else {
			holder._desc.setVisibility(View.GONE);
		}
	}

	/**
	 * List children include header rows, so with one header, view index 3 is data position 2.
	 */
	private int getPosByViewIndex( final int viewIndex ) {
		return viewIndex - _listView.getHeaderViewsCount();
	}
	
	/**
	 * Returns null for positions outside the data, such as header or footer rows.
	 */
	private String getPinid(final int position) {
		return position >= 0 && position < this.getCount() 
				? _pins.get(position).getPinid() : null;
	}
	
	@Override
	public void onClick(final View v) {
		 final Holder holder = (Holder)v.getTag();
		 final Pin pin = holder._pin;
		 if ( R.id.pin_image ==  v.getId()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("show detail,pos:{}",holder._pos);
			}
			ListSyncHelper.setList(_pins);
			FragmentHelper.showScrollableDetail(_activity,_listTag,_listId,holder._pos);
		 } else if ( R.id.like_count == v.getId()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("tag like");
			}
		    onLikeClicked((TextView)v,pin);
		 } else if (R.id.down_count == v.getId()) {
		    onDownloadClicked((TextView)v,pin);
		    goDownload(pin); 
		 }
	}
	
	
	private void goDownload(Pin pin) {
		_downloadSupport.start(pin);
	}


	/**
	 * Scans the visible children; child i sits at list position firstIdx + i. Header and footer
	 * rows give a null pid and never match; pinid itself must be non-null.
	 */
	private Holder getHolderOf( final String pinid ) {
		final int firstIdx = _listView.getFirstPosition();
		for ( int i = _listView.getChildCount()-1; i >=0; --i ) {
			final int pos = this.getPosByViewIndex( i+firstIdx );
			final String pid = this.getPinid(pos);
			final Holder holder = (Holder)_listView.getChildAt(i).getTag();
			if ( pinid.equals(pid) && holder != null ) return holder;	
		}
		return null;
	}
	
	
	
	/**
	 * Hidden lists stop listening to both counters, and listening resumes when they are shown
	 * again.
	 */
	@Override
	public void setVisible(final boolean isVisible) {
		super.setVisible(isVisible);
		if ( isVisible ) {
			resumeCountListeners();
		}else {
			cancelCountListeners();
		}
	}
	
	
	private void resumeCountListeners(){
		_likeCounter.setListener(_likeListener);
		_downCounter.setListener(_downCountListener);
	}
	
	private void cancelCountListeners() {
		if ( LOG.isDebugEnabled() ) LOG.debug("destroy, cancel counter Listener");
	    _likeCounter.cancelListener(_likeListener);
	    _downCounter.cancelListener(_downCountListener);
	}
	
	
	/**
	 * The liked icon is set and the view disabled at once, which blocks a second tap; the like is
	 * recorded and the text refreshed only when the animation ends.
	 */
	private void onLikeClicked(final TextView v, final Pin pin)  {
		setLikeDrawable(v,true);
		final Animation anim = AnimationUtils.loadAnimation(_activity,R.anim.scale_bigger);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(final Animation animation) {
				uploadLike(pin);
				setLikeText(v, pin);
			}

			@Override
			public void onAnimationStart(final Animation animation) {
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
			}});
		v.startAnimation(anim);
	}
	
			
		
	private void setLikeView(final TextView like, final Pin pin) {
		setLikeText(like, pin);
		setLikeDrawable(like, isLiked(pin));
	}
	
	/**
	 * A pin counts as liked whenever LikeCounter holds any value for its id.
	 */
	private boolean isLiked(final Pin pin) {
		return _likeCounter.get(pin.getPinid()) != null;
	}
	
	private void updateLike(final Pin pin) {
		_likeCounter.put(pin.getPinid(), pin.getLikeCount());
	}
	
	/**
	 * A liked pin's view is disabled, so it cannot be liked twice from the list.
	 */
	private void setLikeDrawable(final TextView like, final boolean isLiked) {
		like.setCompoundDrawablesWithIntrinsicBounds(
				isLiked ? R.drawable.ic_like_liked: R.drawable.ic_like, 0,0,0);
		like.setEnabled(!isLiked);
	}
	
	private void setLikeText(final TextView like, final Pin pin) {
		final Integer likeCount = _likeCounter.get(pin.getPinid());
		like.setText(String.valueOf(likeCount != null ? likeCount : pin.getLikeCount()));
	}
	
	
	/**
	 * Sends the pin's own count plus one, for example 41 becomes 42, whatever the counter held
	 * before.
	 */
	private void uploadLike(final Pin pin){
		_likeCounter.like(pin.getPinid(), pin.getLikeCount()+1);
	}
	
	
	/**
	 * Only animates; onClick starts the download right after this returns.
	 */
	private void onDownloadClicked(final TextView v, final Pin pin) {
		final Animation anim = AnimationUtils.loadAnimation(_activity,R.anim.scale_bigger);
		v.startAnimation(anim);
	}
	
	private void setDownloadText(final TextView v, final Pin pin) {
		final Integer downCount = _downCounter.get(pin.getPinid());
		v.setText(String.valueOf(downCount!=null ? downCount : pin.getDownCount()));
	}
	
	
	/**
	 * _pin and _pos are rewritten on every bind, and the two count views carry this holder as
	 * their tag.
	 */
	protected static class Holder extends SIVHolder {
		Pin 	_pin;
		TextView _desc;
		TextView _likeCount;
		TextView _downCount;
	    int     _pos;
	    
	}


	
}
