/*
 * Lays out launcher pages in a ViewPager, one grid of cells per page, with each item shown as a
 * labelled icon at its cell position and span. The constructor first grows the grid to fit every
 * item and then sizes the cells from the screen, and each CellLayout built later uses both
 * results. Pages are built lazily in instantiateItem, filled once and kept in an array, so paging
 * back reuses the same view. Icons come from a cache shared through the application object and
 * keyed per item. A missing icon is built from the item's own bitmap, its launch intent or its
 * package, and a shared default icon fills any gap.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.helper.BitmapGenerator;
import com.huaban.bizhi.util.PackageUtil;
import com.huaban.bizhi.util.ScreenUtil;
import com.huaban.bizhi.util.launcher.ItemModel;
import com.huaban.bizhi.util.launcher.LauncherPage;
import com.huaban.bizhi.widget.CellLayout;
import com.huaban.wallpaper.R;

import java.util.List;

import org.brasatra.android.bitmap.CompositeBitmap;
import org.brasatra.android.bitmap.CompositeBitmapCache;
import org.brasatra.android.bitmap.CompositeBitmapDrawable;
import org.brasatra.android.view.SmartImageView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LauncherPageAdapter extends PagerAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(LauncherPageAdapter.class);
    
    private final Activity _activity;
    
    private final List<LauncherPage> _items;
    private final CompositeBitmapCache _bitmapCache;
    
    /**
     * Minimum grid size; calculateCells only ever raises these values, never lowers them.
     */
    private int _numColumns = 3;
    private int _numRows = 3;
    /**
     * Cell size in pixels, set once by adjustCellSize; both stay 0 when the page list is null or
     * empty.
     */
    private int _cellWidth;
    private int _cellHeight;

    /**
     * One built page per position, filled on first use and kept after destroyItem so the same view
     * comes back.
     */
    private CellLayout[] _subViews;
    
    public LauncherPageAdapter(final Activity act, final List<LauncherPage> items) {
        this._activity = act;
        this._bitmapCache = ((RoseApplication)act.getApplication()).getObj(CompositeBitmapCache.class);
        this._items = items;
        // With a null or empty list no slots are allocated and the cell sizes stay 0; getCount
        // then reports 0 pages, so no page is ever requested.
        if (this._items!=null && this._items.size()!=0) {
            // Must run before adjustCellSize, because its 720-pixel branch divides by the final
            // column and row counts.
            this.calculateCells();
            this._subViews = new CellLayout[items.size()];
            this.adjustCellSize(ScreenUtil.getScreenWidth(act), ScreenUtil.getScreenHeight(act));
        }
    }

    
    /**
     * Chooses the cell size from the screen size. At exactly 720 px wide, the width is split
     * evenly over the columns and the height over the rows plus one, so 720x1280 with a 3x3 grid
     * gives 240x320. Wider screens use fixed fractions, for example 800x1280 gives 171x281.
     * Narrower screens use smaller fractions, for example 480x800 gives 86x160. The cast to int
     * truncates.
     */
    private void adjustCellSize(final int sw, final int sh) {
        if (LOG.isDebugEnabled()) {
	    	LOG.debug("adjustCellSize, sw={}, sh={}", 
	    			sw, 
	    			sh);
        }
        if (sw == 720) {
            this._cellWidth = (int)(sw / (float)this._numColumns);
            this._cellHeight = (int)(sh / (float)(this._numRows+1));
        }
        else if (sw > 600) {
            this._cellWidth = (int)(sw*0.214f);
            this._cellHeight = (int)(sh*0.220f);
        }
        else {
            this._cellWidth = (int)(sw*0.180f);
            this._cellHeight = (int)(sh*0.200f);
        }
    }
    
    /**
     * Widens the grid to fit the farthest cell edge of any item on any page. For example, an item
     * at cellX 2 with spanX 2 makes 4 columns. Null pages, null item lists and null items are
     * skipped.
     */
    private void calculateCells() {
        for (LauncherPage page : this._items) {
            if (page==null || page.getItems()==null) {
                continue;
            }
            for (ItemModel item : page.getItems()) {
                if (item == null) {
                    continue;
                }
                if (item.cellX + item.spanX > _numColumns) {
                    _numColumns = item.cellX + item.spanX;
                }
                if (item.cellY + item.spanY > _numRows) {
                    _numRows = item.cellY + item.spanY;
                }
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("calculateCells, row_num={}, column_num={}", 
                    this._numRows, 
                    this._numColumns);
        }
    }

    @Override
    public int getCount() {
        return this._items != null ? this._items.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is the CellLayout returned by instantiateItem.
        return view == object;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        return instantiateItem((ViewGroup)container, position);
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final CellLayout cView;
        // A cached page is only re-added to the pager; its cells are not filled a second time.
        if (this._subViews[position]!=null) {
            cView = this._subViews[position];
        }
        else {
            // The cell size must already be set, since every new layout takes it at creation.
            cView = createCellLayout();
            this._subViews[position] = cView;
            this.fillCells(cView, _items.get(position).getItems());
        }
        ((ViewPager)container).addView(cView);
        return cView;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        destroyItem((ViewGroup)container, position, object);
    }
    
    /**
     * Detaches the view from the pager but leaves it in the cache array, ready for instantiateItem
     * to reuse.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager)container).removeView((View)object);
    }
    
    private CellLayout createCellLayout() {
        // Inflated without a parent; instantiateItem attaches it to the pager.
        CellLayout cView = (CellLayout)ViewGroup.inflate(this._activity, R.layout.desk_screen, null);
        cView.setCellSize(this._cellWidth, this._cellHeight);
        return cView;
    }
    
    private void fillCells(final CellLayout cView, final List<ItemModel> items) {
        if (items!=null) {
            for (ItemModel item : items) {
                // a null item has no cell to take
                if (item == null) {
                    continue;
                }
                View child = ViewGroup.inflate(this._activity, R.layout.launcher_item, null);
                setContent(child, item);
                // Position and span come straight from the item, in grid cells, and calculateCells
                // has already made room for them.
                final CellLayout.LayoutParams params = new CellLayout.LayoutParams(
                        item.cellX, 
                        item.cellY, 
                        item.spanX, 
                        item.spanY);
                cView.addView(child, params);
            }
        }
    }
    
    private void setContent(View view, ItemModel item) {
        // Type 4 items keep their slot in the grid but are invisible; fillCells skips null items,
        // which have no slot.
        // TextView
        String name = item.title;
        // Type 2 items show a fixed label in place of their title.
        if (item.itemType==2) {
            name = "文件夹";
        }
        else if (item.itemType==4) {
            view.setVisibility(View.INVISIBLE);
            return;
        }
        ((TextView)view.findViewById(R.id.item_name)).setText(name);

        // SmartImageView
        SmartImageView iconView = (SmartImageView)view.findViewById(R.id.item_image);
        // When no icon bitmap can be made, the shared default drawable is shown instead.
        if (!setItemIcon(iconView, item)) {
            iconView.replaceDrawable(getDefaultDrawable());
        }
    }

    /**
     * Builds the key from the icon package with dots turned into underscores, followed by the item
     * id. For example, package a.b.c with id 7 gives icon_a_b_c7, and no package gives icon_7.
     */
    private String genCacheKey(final ItemModel item) {
        final StringBuilder iconKey = new StringBuilder("icon_");
        
        if (item.iconPackage!=null) {
            iconKey.append(item.iconPackage.replace('.', '_'));
        }
        iconKey.append(item._id);
        return iconKey.toString();
    }
    
    /**
     * Looks up the item's key in the shared bitmap cache and, on a miss, builds the bitmap and
     * stores it under that key. Returns true when a drawable was set on the view. Returns false
     * when no bitmap could be had, leaving the view as it was.
     */
    public boolean setItemIcon(final SmartImageView child, final ItemModel item) {
        CompositeBitmap bm = null;
        
        final String key = genCacheKey(item);
        bm = this._bitmapCache.getAndTryRetain(key);
        if (bm==null) {
            bm = getItemIcon(item);
            if (bm!=null) {
                this._bitmapCache.retainAndPut(key, bm);
            }
        }
        
        if (bm != null) {
            CompositeBitmapDrawable drawable = new CompositeBitmapDrawable(this._activity.getResources(), bm);
            child.replaceDrawable(drawable);
            return true;
        }
        return false;
    }
    
    /**
     * Prefers the item's own icon data. Otherwise it parses the stored intent URI, treating a
     * parse failure as no intent, and asks for that intent's icon; if that yields nothing, it
     * falls back to the icon package. The resulting drawable, possibly null, is passed on to
     * genCompositeBitmap.
     */
    private CompositeBitmap getItemIcon(final ItemModel item) {
        CompositeBitmap bitmap;
        if (item.icon!=null) {
            bitmap = BitmapGenerator.genCompositeBitmap(item.icon);
        }
        else {
            Drawable drawable = null;
            if (item.intent!=null) {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(item.intent, 0);
                }
                catch (Exception ex) {
                }
                if (intent!=null) {
                    drawable = PackageUtil.getIconFromIntent(this._activity, intent);
                }
            }
            if (drawable==null && item.iconPackage!=null) {
                drawable = PackageUtil.getIconFromPackage(this._activity, item.iconPackage);
            }
            bitmap = BitmapGenerator.genCompositeBitmap(drawable);
        }
        return bitmap;
    }
    
    /**
     * Static, so it is built once from the first caller's resources and then shared by every
     * adapter instance.
     */
    private static BitmapDrawable DEFAULT_DRAWABLE = null;
    
    public Drawable getDefaultDrawable() {
        if (null==DEFAULT_DRAWABLE) {
            DEFAULT_DRAWABLE = 
                    new BitmapDrawable(
                            this._activity.getResources(), 
                            BitmapFactory.decodeResource(
                                    this._activity.getResources(), R.drawable.ic_default));
        }
        return DEFAULT_DRAWABLE;
    }
    
}
