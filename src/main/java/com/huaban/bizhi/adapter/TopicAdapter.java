/*
 * Lists topics as cards with an image, a date and an optional description, and opens a topic's
 * waterfall when its card is tapped. inflateView builds each row once with a Holder and a
 * quarter-screen-high image. fillContent rebinds that Holder to a position, setting the image URL
 * for the inherited fillImage and storing the Topic the click handler reads. addTopics puts new
 * topics at the front.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huaban.bizhi.api.bean.Topic;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.util.ScreenUtil;
import com.huaban.wallpaper.R;

import java.util.ArrayList;

import org.brasatra.android.view.SIVHolder;
import org.brasatra.android.view.SmartImageView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicAdapter extends
        ImageAdapter<TopicAdapter.Holder>
        implements View.OnClickListener {

    private static final Logger LOG = LoggerFactory
            .getLogger(TopicAdapter.class);

    protected final ArrayList<Topic>      _topics = new ArrayList<Topic>();

    public TopicAdapter(Activity act) {
        super(act);
    }

    /**
     * Prepends the array in its own order by inserting from its end at index 0. For example, [C]
     * plus [A, B] becomes [B, C], then [A, B, C]. Forced bitmap loading is enabled even when
     * topics is null.
     */
    public void addTopics(final Topic[] topics) {
        if (null != topics) {
            for (int idx = topics.length - 1; idx >= 0; idx--)
                _topics.add(0, topics[idx]);
        }
        this._imageLoader.enableForceLoadBitmaps();
    }

    @Override
    protected View inflateView() {
        final View view = View.inflate(this._context, R.layout.cell_topic,
                null);
        final Holder holder = new Holder();
        holder.setImageView((SmartImageView) view.findViewById(R.id.topic_image));
        holder._date = (TextView) view.findViewById(R.id.topic_date);
        holder._desc = (TextView) view.findViewById(R.id.topic_desc);
        // The height is fixed once per inflated row, so recycled rows keep it.
        resetImageSize(holder._view);
        view.setTag(holder);
        view.setOnClickListener(this);

        return view;
    }

    @Override
    protected void fillContent(int position, final Holder holder) {
        final Topic topic = _topics.get(position);
        // Set before fillImage, which loads from the holder's URL.
        holder._url = topic.getThumbUrl();
        fillImage(holder, position);
        holder._date.setText(topic.getDate());
        if (null != topic.getDescription()) {
            holder._desc.setVisibility(View.VISIBLE);
            holder._desc.setText(topic.getDescription());
        } else {
            holder._desc.setVisibility(View.GONE);
        }
        // Stored for onClick, which finds the topic through the row's tag.
        holder._info = topic;
    }

    private void resetImageSize(final ImageView image) {
        final ViewGroup.LayoutParams params = image.getLayoutParams();
        final int screenH = ScreenUtil.getScreenHeight(this._context);
        // A quarter of the screen height, truncated. A 1920 px screen gives 480.
        params.height = (int)(screenH * 0.25);
        image.setLayoutParams(params);
    }

    @Override
    public int getCount() {
        return null==_topics ? 0 :_topics.size();
    }

    @Override
    public Object getItem(int position) {
        return null==_topics ? null : _topics.get(position);
    }

    protected String getTopicId(int position) {
        // Out-of-range positions, including negative ones, give null instead of throwing.
        return ( position >=0 && position < getCount() )
                ? this._topics.get(position).getTopicId()
                : null;
    }

    @Override
    public void onClick(final View v) {
        final Holder holder = (Holder)v.getTag();
        final Topic topic = holder._info;
        if (null!=topic) {
            FragmentHelper.showWaterfall(this._activity, "topic",
                    topic.getTitle(), topic.getTopicId());
        } else {
            LOG.warn("error: topic got a null item !");
        }
    }

    static protected class Holder extends SIVHolder {
        TextView _date;
        TextView _desc;
        Topic    _info;
    }
}
