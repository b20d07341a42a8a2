/*
 * Fills a grid of navigation cells, each a thumbnail with a title on a colored band, and routes
 * taps by each entry's type. inflateView makes the adapter the click listener of every cell and
 * stores a holder as the cell's tag. fillContent records the position in that holder, and onClick
 * reads it back to find the entry. Set types open a fragment, while list types open a waterfall
 * for the entry's sub list.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.huaban.bizhi.api.bean.Navigate;
import com.huaban.bizhi.fragment.CategoryFragment;
import com.huaban.bizhi.fragment.TopicFragment;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.ScreenUtil;
import com.huaban.wallpaper.R;

import java.util.List;

import org.brasatra.android.view.SIVHolder;
import org.brasatra.android.view.SmartImageView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class NaviAdapter extends ImageAdapter<NaviAdapter.Holder> implements View.OnClickListener {

    private static final Logger LOG = LoggerFactory.getLogger(NaviAdapter.class);
    
    private List<Navigate> _data;
    
    public NaviAdapter(Activity act, List<Navigate> navis) {
        super(act);
        _data = navis;
    }
    
    @Override
    public int getCount() {
        return _data.size();
    }
    
    @Override
    protected View inflateView() {
        View view = View.inflate(_activity, R.layout.cell_navi, null);
        Holder holder = new Holder();
        holder.setImageView((SmartImageView)view.findViewById(R.id.navi_image));
        holder._title = (TextView)view.findViewById(R.id.navi_title);
        resetImageSize(holder._view);
        view.setTag(holder);
        // One listener serves every cell; the position comes from the tag at click time.
        view.setOnClickListener(this);
        return view;
    }

    @Override
    protected void fillContent(int position, Holder holder) {
        // Kept in the holder because a recycled view shows a different position each time.
        holder._position = position;
        Navigate navi = getNavi(position);
        
        holder._title.setText(navi.getTitle());
        holder._title.setBackgroundColor(parseColor(navi.getColor()));

        holder._url = navi.getThumbUrl();
        fillImage(holder, position);
    }

    protected int parseColor(String color) {
        // Passes the trans_black color resource as the default value for FormatUtil.parseColor.
        return FormatUtil.parseColor(color, _activity.getResources().getColor(R.color.trans_black));
    }
    
    private Navigate getNavi(int position) {
        return _data.get(position);
    }

    @Override
    public void onClick(View v) {
        Holder holder = (Holder)v.getTag();
        Navigate navi = getNavi(holder._position);
        if (LOG.isDebugEnabled()) {
            LOG.debug("onClick , type:{}", navi.getType());
        }
        // topic-set and category-set open their fragments, and pinlist opens the home-body
        // waterfall even without a sub list id. topic and category need a sub list id. Any other
        // type, or a missing id, does nothing.
        if ("topic-set".equals(navi.getType())) {
            FragmentHelper.startFragment(_activity, TopicFragment.class.getCanonicalName());
        }
        else if ("category-set".equals(navi.getType())) {
            FragmentHelper.startFragment(_activity, CategoryFragment.class.getCanonicalName());
        }
        else {
            String tag = null;
            if ("pinlist".equals(navi.getType())) {
                tag = "home-body";
            }
            else if (null != navi.getSubListId()) {
                if ("topic".equals(navi.getType())) {
                    tag = "topic";
                }
                else if ("category".equals(navi.getType())) {
                    tag = "category";
                }
            }
            if (null != tag) {
                FragmentHelper.showWaterfall(_activity, tag, navi.getTitle(), navi.getSubListId());
            }
        }
    }
    
    /**
     * Stops the image loads still queued for the grid.
     */
    public void destroy() {
        _imageLoader.cancelCurrentTasks();
    }

    /**
     * Sets the image height to a quarter of the screen height, for example 320 px on a 1280 px
     * screen.
     */
    private void resetImageSize(SmartImageView v) {
    	int sh = ScreenUtil.getScreenHeight(this._context);
    	v.getLayoutParams().height = sh / 4;
    }
    
    protected static class Holder extends SIVHolder {
        int _position;
        TextView _title;
    }
    
}
