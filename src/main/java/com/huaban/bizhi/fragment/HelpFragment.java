/*
 * Builds the help screen: onCreateView inflates the layout, turns the title into a back control
 * that finishes the host activity, hides the more button and fills the body text. The text comes
 * from HelpBuilder, which collects question and answer pairs as one HTML string, each part styled
 * with its own font size and color. toCharSequence then parses that string once through
 * Html.fromHtml.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huaban.bizhi.util.FormatUtil;
import com.huaban.wallpaper.R;

public class HelpFragment extends AbsFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.help, null);
		((TextView) root.findViewById(R.id.common_title)).setText(R.string.help);
		// A tap on the title lands in onClick, which finishes the activity, so the title works as
		// the way back.
		root.findViewById(R.id.common_title).setOnClickListener(this);
		root.findViewById(R.id.btn_more).setVisibility(View.GONE);

		fillText((TextView) root.findViewById(R.id.help_text));
		return root;
	}

	private void fillText(TextView tView) {
		tView.setText(new HelpBuilder().append("Q：如何找到下载的壁纸？", "A：您在本软件下载的所有壁纸都在“本地壁纸”中，可以方便的进行下载管理和删除/设置等。")
				.append("Q：如何更换壁纸？", "A：查看单张壁纸详情的时候可点击下面的“设为壁纸”按钮进行壁纸设定和更换。")
				.append("Q：如何删除壁纸？", "A：可在本地壁纸中点击“垃圾桶”图标进行删除。")
				.append("Q：页面中的图片加载慢？", "A：如果使用2G网络，受带宽限制，页面中的图片会加载较慢，如果使用WIFI连接也出现缓慢的情况请首先检查您的网络是否通畅，然后再重新尝试。").toCharSequence());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title:
			getActivity().finish();
			break;
		}
	}

	private class HelpBuilder {

		private String _colorQ = "#000000";
		private String _colorA = "#2ba3ff";
		/**
		 * The sizes are converted from sp to pixels once, when the builder is created, and then
		 * written into the font size attribute of every pair.
		 */
		private int _sizeQ = FormatUtil.pixOfSp(14);
		private int _sizeA = FormatUtil.pixOfSp(12);

		private StringBuilder _sb;

		public HelpBuilder() {
			this._sb = new StringBuilder();
		}

		HelpBuilder append(String Q, String A) {
			// Each pair opens with a paragraph tag and ends both question and answer with a line
			// break, which keeps the pairs apart. Q and A go into the markup as they are, so any
			// tags inside them are rendered as HTML.
			_sb.append("<p/>").append("<font size=\"" + _sizeQ + "\" color=\"" + _colorQ + "\">").append(Q).append("</font>").append("<br/>")
					.append("<font size=\"" + _sizeA + "\" color=\"" + _colorA + "\">").append(A).append("</font>").append("<br/>");

			return this;
		}

		CharSequence toCharSequence() {
			return Html.fromHtml(_sb.toString());
		}
	}
}
