/*
 * Full-screen, frameless dialog with help, feedback and about entries. onCreateView wires the root
 * view and the three entries to onClick. onClick starts the matching screen through FragmentHelper
 * or opens the feedback activity, then dismisses the dialog on any click, background taps
 * included. onResume sizes the window to the screen and reports the page start to the analytics
 * agent, and onPause reports the page end, so the two calls bracket the time the popup is shown.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.util.ScreenUtil;
import com.huaban.wallpaper.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopupFragment extends DialogFragment implements View.OnClickListener {

	private static final Logger LOG = LoggerFactory.getLogger(PopupFragment.class);

	public PopupFragment() {
		// The style is set in the constructor so it is in place before the dialog is created. A
		// theme of 0 lets the style pick its default theme.
		setStyle(STYLE_NO_FRAME, 0);
	}

	/**
	 * Name under which page start and page end are reported to analytics.
	 */
	public String getFragmentName() {
		return PopupFragment.class.getSimpleName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.popup_window, container, false);
		// Because the root listens too, a tap outside the three entries also reaches onClick,
		// where it only dismisses the dialog.
		content.setOnClickListener(this);
		content.findViewById(R.id.help).setOnClickListener(this);
		content.findViewById(R.id.feedback).setOnClickListener(this);
		content.findViewById(R.id.about).setOnClickListener(this);
		return content;
	}

	@Override
	public void onResume() {
		// The window attributes are applied before super.onResume, on every resume of the dialog.
		setWindowAttrs();
		super.onResume();
		MobclickAgent.onPageStart(getFragmentName()); // 统计页面
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getFragmentName());
		MobclickAgent.onPause(getActivity());
	}

	private void setWindowAttrs() {
		Window dialogWindow = getDialog().getWindow();
		// Anchored at the top left and sized to the screen's width and height, so the popup covers
		// the whole screen.
		dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);
		LayoutParams lp = dialogWindow.getAttributes();
		lp.width = ScreenUtil.getScreenWidth(getActivity());
		lp.height = ScreenUtil.getScreenHeight(getActivity());
		dialogWindow.setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.help:
			startFragment(HelpFragment.class);
			break;
		case R.id.feedback:
			startFeedback();
			break;
		case R.id.about:
			startFragment(AboutFragment.class);
			break;
		}
		// Runs after the switch for every click, so the popup closes whether or not an entry
		// matched.
		dismiss();
	}

	private void startFeedback() {
		FeedbackAgent agent = new FeedbackAgent(getActivity());
		agent.sync();
		agent.startFeedbackActivity();
	}

	@Deprecated
	private void startFragment(Class<? extends Fragment> clazz) {
		FragmentHelper.startFragment(getActivity(), clazz.getCanonicalName());
	}
}
