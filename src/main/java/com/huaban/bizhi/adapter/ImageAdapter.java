/*
 * Serves as the base for list adapters whose cells show a thumbnail. getView inflates a cell only
 * when none is recycled, then hands the cell's tagged holder to the subclass's fillContent, which
 * calls fillImage. fillImage paints a background derived from the position, then either sets the
 * image from memory or queues the view on a shared SIVLoader. Visibility and scroll state decide
 * when queued loads run: hiding the adapter cancels current tasks, and scrolling marks the loader
 * busy until the list goes idle.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.helper.ColorHelper;

import org.brasatra.android.bitmap.BitmapAgent;
import org.brasatra.android.view.SIVHolder;
import org.brasatra.android.view.SIVLoader;
import org.brasatra.android.view.SmartImageView;
import org.brasatra.idiom.ExectionLoop;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ImageAdapter<HOLDER extends SIVHolder> extends BaseAdapter {
    protected final Activity _activity;
    protected final RoseApplication _context;
    protected final ExectionLoop _uiloop;
    protected final ExectionLoop _ioloop;
    
    protected final SIVLoader _imageLoader;
    
    protected boolean _isShowingCache = false;
    protected boolean _isLoading = false;
    /**
     * Changed through setVisible. While false, addToLoadQueue only queues the view and does not
     * force a load.
     */
    protected boolean _isVisible = false;
    
    private static final Logger LOG = LoggerFactory.getLogger(ImageAdapter.class);
    
    public ImageAdapter(Activity act) {
        _activity = act;
        _context = (RoseApplication) act.getApplication();
        _uiloop = _context.getObj("ui_loop");
        _ioloop = _context.getObj("io_loop");
        _imageLoader = new SIVLoader(_activity, _context.getObj(BitmapAgent.class), _uiloop, null);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = inflateView();
        }
        @SuppressWarnings("unchecked")
        HOLDER holder = (HOLDER) convertView.getTag();
        fillContent(position, holder);
        return convertView;
    }

    protected void notifyChanged() {
        notifyDataSetChanged();
    }
    
    protected abstract View inflateView();

    protected abstract void fillContent(int position, HOLDER holder);

    protected void fillImage(final SIVHolder holder, final int position) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("{} fillImage, isvisible?{}", this.toString(), this._isVisible);
        }
        setBackColor(holder._view, position);

        if (null != holder._url) {
            // A memory hit is done. A miss has already shown getEmptyBitmap and now queues the
            // view.
            if (!setImageView(holder, position)) {
                addToLoadQueue(holder);
            }
        }
    }

    /**
     * Queues a holder whose image was not in memory; subclasses may hold it back while scrolling.
     */
    protected void addToLoadQueue(SIVHolder holder) {
        _imageLoader.addView(holder._view);
        if (_isVisible) {
            _imageLoader.tryForceLoadBitmapsOnce();
        }
    }

    /**
     * Shown in a cell whose image is not in memory yet; none by default.
     */
    protected Drawable getEmptyBitmap() {
        return null;
    }

    protected boolean setImageView(SIVHolder holder, int pos) {
        boolean ret = false;

        // ret is true only on a memory hit. A null URL or a miss swaps in the empty drawable.
        if (null != holder._url && _imageLoader.checkAndTryLoadBitmapFromMemory(holder)) {
            ret = true;
        } else {
            holder._view.replaceDrawable(getEmptyBitmap());
        }
        
        return ret;
    }
    
    public void setVisible(boolean visible) {
        if (LOG.isDebugEnabled()) 
            LOG.debug("setVisible {}", visible);
        this._isVisible = visible;
        // Becoming visible runs queued loads. Becoming hidden cancels current tasks, which stay
        // cancelled until loads are started again.
        if (visible) {
            _imageLoader.loadBitmaps();
        } else {
            _imageLoader.cancelCurrentTasks();
        }
    }
    
    public void scrollStateChanged(int scrollstate) {
        // Loading resumes only when scrolling stops and is marked busy while scrolling.
        if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollstate) {
            _imageLoader.markOnIdle();
            _imageLoader.loadBitmaps();
        } else {
            _imageLoader.markOnBusy();
        }
    }

    public void refreshImages() {
        _imageLoader.loadBitmaps();
    }

    protected void setBackColor(final SmartImageView view, final int position) {
        view.setBackgroundColor(ColorHelper.genColor(position));
    }
}
