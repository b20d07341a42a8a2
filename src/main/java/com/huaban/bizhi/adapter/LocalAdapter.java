/*
 * Lists downloaded and downloading wallpaper pins in one of two forms: a multi-column list with a
 * progress bar and a delete button per cell, or a grid with a checkable delete mode. Setting a
 * GridView host makes _grid non-null, and that switches inflateView, fillContent and onClick to
 * the grid paths, so the host should be set before the first cells are built. As a DownloadSupport
 * listener it finds the visible cell of a pin from the pin's index in _pins and the host's first
 * visible position, then updates that cell's progress or swaps in the full picture from the
 * "local_download" bitmap agent. destroy must be called to unregister from DownloadSupport.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.download.DownloadListener;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.InnerLiveHelper;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.ScreenUtil;
import com.huaban.bizhi.widget.ProgressView;
import com.huaban.wallpaper.R;
import com.huewu.pla.lib.MultiColumnListView;

import java.util.ArrayList;
import java.util.List;

import org.brasatra.android.bitmap.BitmapAgent;
import org.brasatra.android.bitmap.CompositeBitmap;
import org.brasatra.android.bitmap.CompositeBitmapDrawable;
import org.brasatra.android.view.SIVHolder;
import org.brasatra.android.view.SmartImageView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every cell view carries its Holder as its tag, and the holder's _position is how onClick and
 * onLongClick find the pin.
 */
public class LocalAdapter extends ImageAdapter<LocalAdapter.Holder> implements DownloadListener,View.OnClickListener,
		View.OnLongClickListener {
	
	/**
	 * Told when the grid enters or leaves delete mode and whenever the number of checked pins
	 * changes.
	 */
	public interface OnModeChangeListener {
		public void onMode(boolean delMode, int checkedCount);
	}
	
	
	private static final Logger LOG =
	        LoggerFactory.getLogger(LocalAdapter.class);
	
	/**
	 * Pins whose finished download has already started a cache load; it only grows, so repeated
	 * finish events for a pin load the picture once.
	 */
	private final List<Pin> _pinsShowingHD = new ArrayList<Pin>();
	private MultiColumnListView _listView;
	
	
	private final DownloadSupport _downloadSupport;
	private final BitmapAgent _downloadedBitmapAgent; // download Pin's bitmap agent.
    /**
     * Positions in both host views index into this list, and the list form's delete button removes
     * from it.
     */
    private final List<Pin>   _pins; 
	/**
	 * List form: shows the list DownloadSupport.getAllPins returns and registers this adapter for
	 * download events.
	 */
	public LocalAdapter(final FragmentActivity activity) {
		super(activity);
		_downloadSupport = _context.getObj( DownloadSupport.class );
		_downloadedBitmapAgent = _context.getObj("local_download");
		_pins = _downloadSupport.getAllPins();
		_downloadSupport.registerListener(this);
	}

	/**
	 * The grid form: shows the given list, which the caller keeps and may shorten. A long press
	 * starts delete mode, in which taps check and uncheck pins.
	 */
	public LocalAdapter(final Activity activity, final List<Pin> pins) {
		super(activity);
		_downloadSupport = _context.getObj( DownloadSupport.class );
		_downloadedBitmapAgent = _context.getObj("local_download");
		_pins = pins;
		_downloadSupport.registerListener(this);
	}

	/**
	 * Non-null only in the grid form; the code tests it everywhere to choose between the grid and
	 * list behaviour.
	 */
	private GridView _grid;
	private OnModeChangeListener _modeListener;
	private boolean _delMode = false;
	/**
	 * Pins checked in delete mode; contains and remove match by Pin.equals.
	 */
	private final List<Pin> _checked = new ArrayList<Pin>();

	public LocalAdapter setHostView(final GridView grid) {
		this._grid = grid;
		return this;
	}

	public LocalAdapter setModeListener(final OnModeChangeListener listener) {
		this._modeListener = listener;
		return this;
	}

	/**
	 * A copy, so the caller may change it without touching the adapter's state.
	 */
	public List<Pin> getChecked() {
		return new ArrayList<Pin>(_checked);
	}

	/**
	 * Unchecks everything and redraws the cells without check marks; the listener is not told.
	 */
	public void leaveDelMode() {
		_delMode = false;
		_checked.clear();
		notifyDataSetChanged();
	}

	/**
	 * The check icon's visibility and state are recomputed on every bind, so notifyDataSetChanged
	 * after any change to _delMode or _checked is enough to redraw the marks.
	 */
	private void fillGridCell(final int position, final Holder holder) {
		final Pin pin = _pins.get( position );
		setBackColor(holder._view, position);
		// Built-in pins have no picture to load; they show their bundled thumb.
		if (InnerLiveHelper.isInner(pin)) {
			holder._view.replaceDrawable(InnerLiveHelper.genInnerDrawable(_context, pin));
		} else {
			setOrLoadImage(position, holder);
		}
		holder._position = position;
		holder._view.setOnClickListener(this);
		holder._view.setOnLongClickListener(this);
		holder._check.setVisibility(_delMode ? View.VISIBLE : View.GONE);
		holder._check.setImageResource(_checked.contains(pin) ? R.drawable.local_checked : R.drawable.local_unchecked);
	}

	/**
	 * In delete mode a tap toggles the pin: remove returns false when it was not checked, so it is
	 * added instead. The listener hears the new count even when it drops to zero, and delete mode
	 * stays on; only leaveDelMode ends it.
	 */
	private void onGridClick(final Pin pin) {
		if (_delMode) {
			if (!_checked.remove(pin)) {
				_checked.add(pin);
			}
			notifyModeChanged();
		} else {
			FragmentHelper.showDetail(_activity, pin);
		}
	}

	/**
	 * Returning false in delete mode leaves the long press unconsumed, so Android treats the
	 * release as a normal click, which toggles the pin.
	 */
	@Override
	public boolean onLongClick(final View v) {
		if (_delMode) {
			return false;
		}
		_delMode = true;
		// The long-pressed pin becomes the first checked pin.
		_checked.add(_pins.get(((Holder)v.getTag())._position));
		notifyModeChanged();
		return true;
	}

	/**
	 * Cells are redrawn first, then the listener gets the current mode and checked count.
	 */
	private void notifyModeChanged() {
		notifyDataSetChanged();
		if (_modeListener != null) {
			_modeListener.onMode(_delMode, _checked.size());
		}
	}

	public LocalAdapter setHostView(final MultiColumnListView plaLocalPins) {
		this._listView = plaLocalPins;
		return this;
	}
	
	
	/**
	 * Clearing both hosts makes getConvertViewOf return null afterwards, so late download events
	 * touch no view.
	 */
	public void destroy(){
		_downloadSupport.unregisterListener(this);
		_listView = null;
		_grid = null;
	}
	
	@Override
	public int getCount() {
		return _pins != null ? _pins.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return  _pins != null ? _pins.get(position) : null; 
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	/**
	 * Does not call the base method; it sets _isVisible itself, and setOrLoadImage reads that flag
	 * before starting cache loads.
	 */
	@Override
    public void setVisible(final boolean isVisible) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("setVisible {}", isVisible);
		}
	    _isVisible = isVisible;
		if ( isVisible ) {
			// The shared list may have grown since the list last drew it.
			notifyDataSetChanged();
			refreshAllImages();
		} else {
			//just stop refresh all
			cancelRefreshImages();
		}
    }
	
    /**
     * Only the list form is refreshed; child i of the list shows data position firstPos + i.
     */
    private void refreshAllImages()  {
		if (_listView != null) {
			final int firstPos = _listView.getFirstVisiblePosition();
			for (int i = 0; i < _listView.getChildCount(); ++i) {
				final Holder holder = (Holder) _listView.getChildAt(i).getTag();
				setOrLoadImage(firstPos+i, holder);
			}
		}
	}
	
	
	private void cancelRefreshImages() {
	}
	
	/**
	 * The grid cell fills only the image and the check mark, and the list cell fills the image,
	 * progress bar and delete button; the Holder fields a layout lacks stay null.
	 */
	@Override
	protected View inflateView() {
		if (_grid != null) {
			final View cell = View.inflate(_activity, R.layout.cell_local_check, null);
			final Holder holder = new Holder();
			holder.setImageView((SmartImageView)cell.findViewById(R.id.local_image));
			holder._check = (ImageView)cell.findViewById(R.id.local_check);
			cell.setTag(holder);
			return cell;
		}
		final View convertView = View.inflate(_activity, R.layout.cell_local, null);
        final Holder holder = new Holder();
        holder.setImageView((SmartImageView)convertView.findViewById(R.id.local_image));
        holder._progress = (ProgressView)convertView.findViewById(R.id.local_progress);
        holder._btnDelete = convertView.findViewById(R.id.local_bottom);
        convertView.setTag(holder);
        return convertView;
	}
		
	@Override
	protected void fillContent(final int position, final Holder holder) {
		if (_grid != null) {
			fillGridCell(position, holder);
			return;
		}
		// List form: the cell is sized from the pin's thumb before any image is set.
		final Pin pin = _pins.get( position );
		resetImageSize(holder._view, pin.getThumbWidth(), pin.getThumbHeight());
		setBackColor(holder._view, position);
		
		setOrLoadImage(position, holder);
		
		setProgressShow(position, holder._progress);
		
		holder._position = position;
		holder._view.setOnClickListener(this);
		
		holder._progress.setTag(holder);
		holder._progress.setOnClickListener(this);
		
		holder._btnDelete.setTag(holder);
		holder._btnDelete.setOnClickListener(this);
	}
	
	/**
	 * Width is half the screen, and height keeps the thumb's aspect ratio. For a 1080x1920 screen
	 * and a 236x354 thumb: iw = 540, height = 354 * 540 / 236 = 810. If either thumb side is 0 or
	 * less, the height falls back to a quarter of the screen height, here 480.
	 */
	private void resetImageSize(final SmartImageView view,final int w , final int h) {
		final float iw = ScreenUtil.getScreenWidth(_context) / 2f;
  		final float ih = ScreenUtil.getScreenHeight(_context) / 4f;
  		final int width = (int) iw;
  		final int height = (int) (w > 0 && h > 0 ? h * iw / w : ih);
  		view.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
	}
		
	/**
	 * Tries the memory copy of the full picture first; a hit returns false. On a miss, a
	 * downloaded pin starts an async cache load (only while visible) and then falls through to the
	 * thumb. A pin not yet downloaded tries its preview URL first, and the thumb only when
	 * setImageView reports false.
	 */
	private boolean setOrLoadImage(final int pos, final Holder holder) {
		final Pin pin = _pins.get( pos );
		if ( !this.fillFromMemory(pin) ) {
			if ( _downloadSupport.isDownloaded( pin ) ) {
				if ( _isVisible ) {
					this.fillFromCache(pin);
				}
			} else { //if item is donwloading, previews must be load
				holder._url = pin.getPreviewUrl();
				if( this.setImageView(holder,pos) ) return true;
			}
			// Downloaded pins also get the thumb, which shows until the cache load replaces it.
			holder._url = pin.getThumbUrl();
			return this.setImageView(holder,pos);
		}
		return false;
	}
	
	/**
	 * Keyed by the pin's picture URL; true only when memory held the bitmap and the pin's cell is
	 * on screen.
	 */
	private boolean fillFromMemory(final Pin pin) {
		@SuppressWarnings("resource")
        final CompositeBitmap bitmap 
		    = _downloadedBitmapAgent.tryRetainFromMemorySync(FormatUtil.parseUri(pin.getPictureUrl()));
		
		// The bitmap retained from memory goes to trySetBitmap, which releases it.
		return this.trySetBitmap(pin,bitmap);
	}
	
	
	/**
	 * Loads from the agent's cache only, never the network; a null result means the picture is not
	 * cached and the cell keeps its current image.
	 */
	private void fillFromCache(final Pin pin) {
	    _downloadedBitmapAgent.createBitmapTransaction()
	        .loadFromCacheOnly(
	                FormatUtil.parseUri(pin.getPictureUrl()), 
	                null, 
	                new BitmapAgent.BitmapInCacheReactor<Object>(){
	                    @Override
	                    public void onLoadFromCacheResult(
	                            final Object ctx, 
	                            final CompositeBitmap bitmap,
	                            final boolean inMemoryCache) throws Exception {
	                        if ( null != bitmap ) {
	                            postSetBitmap(pin,bitmap);
	                        }
	                    }}, 
	            null);
	}
	
	/**
	 * The bar is hidden only once progress reaches 1; a null progress (no record) still shows it.
	 */
	private void setProgressShow(final int position,final ProgressView progress) {
		final Float percent = this.getProgressOf(position);
		if ( percent == null || percent < 1f ) {
			progress.setVisibility(View.VISIBLE);
		} else {
			progress.setVisibility(View.GONE);
		}
		progress.setProgress(percent);
	}
	 
	/**
	 * In the grid form every tap goes to onGridClick whatever view was hit; the list form
	 * dispatches on the view id.
	 */
	@Override
	public void onClick(final View v) {
		final int pos = ((Holder)v.getTag()).  _position;
		final Pin pin = _pins.get(pos);
		if (_grid != null) {
			onGridClick(pin);
			return;
		}
		switch(v.getId()) {
		case R.id.local_image: 

			FragmentHelper.showDetail(_activity,_pins.get(pos));
			break;
		case R.id.local_progress:
			this.onProgressClick(pin);
			break;
		case R.id.local_bottom:{
			// The pin is removed and the list redrawn before the download is deleted, so the cell
			// disappears at once.
			_pins.remove(pos);
			notifyDataSetChanged();
			_downloadSupport.delete(pin);
		}
			break;
		}
	}
	
	
	/**
	 * The ProgressView's own paused flag decides whether this tap resumes or pauses the download.
	 */
	private void onProgressClick(final Pin pin) {
		final ProgressView pView = this.getProgressViewOf(pin);
		if ( pView.isPaused() ) {
			pView.setPause(false);
			_downloadSupport.start(pin);
		} else {
			pView.setPause(true);
			_downloadSupport.pause(pin);
		}
		pView.invalidate();
	}
	
	private Float getProgressOf( final int position ) {
		return this.getProgressOf(_pins.get(position));
	}
	
	private Float getProgressOf( final Pin pin ) {
		return _downloadSupport.getProgress(pin);
	}
	
	
	/**
	 * Maps the pin's index to a child of whichever host is set. For first visible position 4 and
	 * the pin at 6, this is child 2. Returns null when the pin is off screen or absent (indexOf
	 * gives -1, which is below first).
	 */
	private View getConvertViewOf(final Pin pin){
		View view = null;
		if (_grid != null) {
			final int pos = this.getDataPos(pin);
			final int first = _grid.getFirstVisiblePosition();
			if (pos >= first && pos <= _grid.getLastVisiblePosition()) {
				view = _grid.getChildAt(pos-first);
			}
		} else if (_listView != null) {
			final int pos = this.getDataPos(pin);
			final int first = _listView.getFirstVisiblePosition();
			final int last = _listView.getLastVisiblePosition();
			if (pos >= first && pos <= last) {
				view = _listView.getChildAt(pos-first);
			}
		}
		return view;
	}
	
	private Holder getHolderOf(final Pin pin) {
		final View view = this.getConvertViewOf(pin);
		return view != null ? (Holder) view.getTag() : null;
	}
	
	private ProgressView getProgressViewOf( final Pin pin){
		final Holder holder = this.getHolderOf(pin);
		return holder!=null ? holder._progress : null;
	}
	
	private SmartImageView getImageViewOf( final Pin pin){
		final Holder holder = this.getHolderOf(pin);
		return holder!=null ? holder._view : null;
	}
	
	
	private int getDataPos(final Pin pin) {
		return _pins.indexOf(pin);
	}
	
		
	/**
	 * Uses up one retain of the bitmap, drawn or not: a pin whose cell is off screen is not drawn.
	 * Returns true only if it was drawn.
	 */
	private boolean trySetBitmap(final Pin pin,  final CompositeBitmap bitmap) {
		final SmartImageView view = this.getImageViewOf(pin);
		if ( null != view && null != bitmap ) {
			try {
				view.replaceDrawable(new CompositeBitmapDrawable(
				        _activity.getResources(), bitmap));
			} finally {
				bitmap.release();
			}
			return true;
		} else {
			if (null != bitmap) {
				bitmap.release();
			}
			return false;
		}
	}

	
	/**
	 * The extra retain keeps the bitmap alive until the posted runnable runs; trySetBitmap then
	 * uses that retain up.
	 */
	private void postSetBitmap(final Pin pin,final CompositeBitmap bitmap) {
		bitmap.retain();
		_uiloop.submit(new Runnable(){
			@Override
			public void run() {
				trySetBitmap(pin,bitmap);
			}});
	}
	
	
	/**
	 * The view is looked up now; if the pin's cell is off screen nothing changes, and
	 * setProgressShow sets the bar on the next bind. The progress value is set at once, while
	 * hiding the bar at 1 or redrawing it happens on _uiloop.
	 */
	protected void postRefreshProgress(final Pin pin, final float progress) {
		final ProgressView view = this.getProgressViewOf(pin);
		if ( view != null ) {
			if (LOG.isInfoEnabled()) {
				LOG.info("rereshProgress, id:{}, progress:{}", pin.getPinid(), progress);
			}
			view.setProgress(progress);
			_uiloop.submit(new Runnable(){
				@Override
				public void run() {
					if ( progress >= 1f ) {
						view.setVisibility(View.GONE);
					} else {
						view.invalidate();
					}
				}});
		}
	}
	
	
	
	
	private void onDownloadFinished( final Pin pin ) {
		if ( !_pinsShowingHD.contains(pin) ) {
			_pinsShowingHD.add(pin);
			fillFromCache(pin);
		}
	}
	

	@Override
	public void onStarted(final Pin pin, final float percent) {
		this.postRefreshProgress(pin, percent);
	}

	@Override
	public void onProgress(final Pin pin, final float percent) {
		this.postRefreshProgress(pin, percent);
	}
	
	
	/**
	 * Acts only when DownloadSupport records the pin as complete (progress of at least 1);
	 * otherwise the event is just logged.
	 */
	@Override
	public void onFinish(final Pin pin) {
		final Float percent = this.getProgressOf(pin);
		if ( percent != null && percent >= 1f ) {
			this.postRefreshProgress(pin, percent);
			this.onDownloadFinished(pin);
		} else {
			if (LOG.isInfoEnabled()) {
				LOG.info("onFinish--Not done actually, id:{}", pin.getPinid());
			}
		}
	}

	@Override
	public BitmapAgent.BitmapReactor<Pin> genBlobReactor(final Pin key) {
		return null;
	}
	
	/**
	 * One holder for both layouts: _progress and _btnDelete are set only in the list form, _check
	 * only in the grid form, and _position is rewritten on every bind.
	 */
	protected static class Holder extends SIVHolder {
		ProgressView _progress;
		View _btnDelete;
		ImageView _check;
		int _position;
	}
	
	
}
