/*
 * Feeds an adapter view with categories, using ImageAdapter for thumbnail loading. Each cell shows
 * the thumbnail and the category title, and a tap opens the waterfall view for that category. Each
 * inflated cell carries its Holder as the view tag. fillContent stores the bound Category in that
 * tag so onClick can read it back from the tapped view.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huaban.bizhi.api.bean.Category;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.util.ScreenUtil;
import com.huaban.wallpaper.R;

import java.util.ArrayList;

import org.brasatra.android.view.SIVHolder;
import org.brasatra.android.view.SmartImageView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategoryAdapter extends ImageAdapter<CategoryAdapter.Holder> implements View.OnClickListener {

	protected final ArrayList<Category> _categorys = new ArrayList<Category>();

	private static final Logger LOG = LoggerFactory
			.getLogger(CategoryAdapter.class);
	
	public CategoryAdapter(Activity act) {
		super(act);
	}

	/**
	 * Inserting from the last element to index 0 puts the batch ahead of existing items in its own
	 * order: existing [C] plus [A,B] gives [B,C], then [A,B,C]. Nothing notifies the view here.
	 */
	public void addCategorys(Category[] cates){
		if (cates != null) {
			for (int i = cates.length - 1; i >= 0 ; i--) {
				_categorys.add(0, cates[i]);
			}
		}
	}
	
	@Override
	public int getCount() {
		return _categorys == null ? 0 : _categorys.size();
	}

	@Override
	public Object getItem(int position) {
		return _categorys == null ? null : _categorys.get(position);
	}

	@Override
	protected View inflateView() {
		final View view = View.inflate(_context, R.layout.cell_cate, null);

		final Holder holder = new Holder();
		holder.setImageView((SmartImageView) view.findViewById(R.id.cate_image));
		holder._desc = (TextView) view.findViewById(R.id.cate_desc);
		
		// The image height is 27% of the screen height, truncated: a 1920 px screen gives 518 px.
		resetImageSize(holder._view);
		
		view.setTag(holder);

		view.setOnClickListener(this);
		
		return view;
	}

	@Override
	protected void fillContent(int position, Holder holder) {
		final Category cate = _categorys.get(position);
		
		holder._url = cate.getThumbUrl();
		this.fillImage(holder, position);
		
		holder._desc.setText(cate.getTitle());
		// onClick reads this back. Recycled cells are refilled on reuse, so the tag follows the
		// row currently shown.
		holder._info = cate;
	}
	
	private void resetImageSize(final ImageView image) {
		ViewGroup.LayoutParams params = image.getLayoutParams();
		final int height = ScreenUtil.getScreenHeight(_context);
		params.height = (int) (height * 0.27);
		image.setLayoutParams(params);
	}
	
	protected String getCategoryId(final int position) {
		// Returns null for any position outside 0 to count minus 1 instead of throwing.
		return position < 0 
				|| position >= getCount() ? null
				: _categorys.get(position).getCategoryId();
	}
	
	protected static class Holder extends SIVHolder {
		
		TextView _desc;
		
		Category _info;
	}

	@Override
	public void onClick(View v) {
		// The tag is the Holder set in inflateView; _info stays null until fillContent has bound a
		// row.
		Holder tag = (Holder)v.getTag();
		Category info = tag._info;
		if (info != null) {
			FragmentHelper.showWaterfall(_activity, "category", info.getTitle(), info.getCategoryId());
			
		} else {
			LOG.warn("error:category got a null item !");
		}
	}
}
