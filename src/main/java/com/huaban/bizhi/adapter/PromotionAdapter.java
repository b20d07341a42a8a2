/*
 * Feeds promotion cells, each an app name over a picture, to a list that starts hidden. setShown
 * turns the rows on and off. The first idle scroll state switches the count from a fixed
 * placeholder size to the real array length. get guards every lookup because the reported count
 * can exceed the array.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;
import android.widget.TextView;

import com.huaban.sdk.api.promotion.bean.Promotion;
import com.huaban.wallpaper.R;

import org.brasatra.android.view.SIVHolder;
import org.brasatra.android.view.SmartImageView;

/**
 * Shows nothing until setShown(true) is called. Before the first idle scroll it reports a fixed
 * 5 rows; after that it reports the real array length.
 */
public class PromotionAdapter  extends ImageAdapter<PromotionAdapter.Holder> {

    /**
     * Number of rows reported before the first idle scroll, whatever the array length.
     */
    private static final int INIT_SIZE = 5;
    private Promotion[] promotions;
    private boolean isShown = false;
    private boolean isFirstScrolled = false;
    
    public PromotionAdapter(Activity act, Promotion[] data) {
        super(act);
        promotions = data;
    }
    
    public void setShown(boolean v) {
        isShown = v;
        // Only showing triggers a redraw here; hiding just passes the flag on to setVisible.
        setVisible(v);
        if (v) {
            notifyDataSetChanged();
        }
    }
    
    public void refreshData(Promotion[] data) {
        // The array is swapped in as is; get copes with any length, including null.
        promotions = data;
        notifyChanged();
    }
    
    @Override
    public int getCount() {
        int count = 0;
        if (isShown) {
            if (!isFirstScrolled) {
                count = INIT_SIZE;
            }
            else if (promotions != null) {
                count = promotions.length;
            }
        }
        return count;
    }
    
    @Override
    public void scrollStateChanged(int scrollState) {
        // Only the first idle state counts; later ones pass straight to the base class.
        if (!isFirstScrolled && scrollState==OnScrollListener.SCROLL_STATE_IDLE) {
            isFirstScrolled = true;
            // Redraws so the count moves from 5 to the real length.
            notifyDataSetChanged();
        }
        super.scrollStateChanged(scrollState);
    }

    @Override
    protected View inflateView() {
        View v = View.inflate(_activity, R.layout.cell_promotion, null);
        Holder holder = new Holder();
        holder.setImageView((SmartImageView)v.findViewById(R.id.promotion_image));
        holder.title = (TextView)v.findViewById(R.id.promotion_title);
        v.setTag(holder);
        return v;
    }

    @Override
    protected void fillContent(int position, Holder holder) {
        final Promotion item = get(position);
        // Past the end of the array, for example rows 3 and 4 of 5 when there are three
        // promotions, the item is null and the cell is left as it was.
        if (item != null) {
            final String name = item.getAppName();
            // A null name shows a single space.
            holder.title.setText(null==name ? " " : name);
            final String imgUrl = item.getPictureUrl();
            // Without a picture URL, no image load starts.
            if (imgUrl != null) {
                holder._url = imgUrl;
                fillImage(holder, position);
            }
        }
    }

    private Promotion get(int position) {
        Promotion item = null;
        final int count = getCount();
        // before the first scroll the count is fixed, so the array may be missing or shorter
        if (count > 0 && position >= 0 && position < count
                && promotions != null && position < promotions.length) {
            item = promotions[position];
        }
        return item;
    }

    static class Holder extends SIVHolder {
        TextView title;
    }
}
