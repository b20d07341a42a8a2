/*
 * Shows an update prompt as a frameless dialog sized to the full screen, with the app name in the
 * title and a caller-supplied description. Callers chain setDesc and setResultListener before the
 * view is created. Either button dismisses the dialog and then reports cancel or confirm to the
 * listener if one is set. Page tracking to both analytics services runs between onResume and
 * onPause, and only while a dialog window exists.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.huaban.bizhi.util.ScreenUtil;
import com.huaban.wallpaper.R;
import com.umeng.analytics.MobclickAgent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateFragment extends DialogFragment implements View.OnClickListener {

    private String desc;
    private ResultListener resultListener;

    private static final Logger LOG = LoggerFactory.getLogger(UpdateFragment.class);

    public UpdateFragment()
    {
        // Drops the dialog frame; theme 0 keeps the default theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    public UpdateFragment setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public UpdateFragment setResultListener(ResultListener l) {
        this.resultListener = l;
        return this;
    }

    /**
     * Page name reported to analytics on resume and pause.
     */
    public String getFragmentName() {
        return UpdateFragment.class.getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View content = inflater.inflate(R.layout.update_remind, container, false);
        TextView title = (TextView) content.findViewById(R.id.update_title);
        title.setText(getString(R.string.update_title, getString(com.aldevan.getui.R.string.app_name)));
        TextView descTxt = (TextView) content.findViewById(R.id.update_desc);
        // desc must be set before the view is created; a null desc shows empty text.
        descTxt.setText(desc);

        content.findViewById(R.id.btn_left).setOnClickListener(this);
        content.findViewById(R.id.btn_right).setOnClickListener(this);

        return content;
    }

    public void onResume() {
        // Window attributes are set before super.onResume. The flag is false when the fragment has
        // no dialog, e.g. when shown as a plain fragment, and then no tracking starts.
        boolean normal = setWindowAttrs();
        super.onResume();
        if (normal) {
            MobclickAgent.onPageStart(getFragmentName());
            StatService.onResume(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, which tracks only when a dialog window exists.
        if (getDialog() != null) {
            MobclickAgent.onPageEnd(getFragmentName());
            MobclickAgent.onPause(getActivity());
            StatService.onPause(this);
        }
    }

    private boolean setWindowAttrs()
    {
        if (getDialog() == null) return false;
        Window dialogWindow = getDialog().getWindow();
        // Anchors the window at the top-left and sizes it to the screen width and height so it
        // covers the display.
        dialogWindow.setGravity(Gravity.LEFT|Gravity.TOP);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ScreenUtil.getScreenWidth(getActivity());
        lp.height = ScreenUtil.getScreenHeight(getActivity());
        dialogWindow.setAttributes(lp);
        return true;
    }

    @Override
    public void onClick(View v) {
        // Dismisses first, so both buttons close the dialog even with no listener; a click on any
        // other id only dismisses.
        dismiss();
        if (resultListener == null) return;
        switch (v.getId()) {
            case R.id.btn_left:
                resultListener.onCancel();
                break;

            case R.id.btn_right:
                resultListener.onSure();
                break;
        }
    }

    /**
     * Callback for the two buttons: onCancel for btn_left, onSure for btn_right.
     */
    public static interface ResultListener {
        public void onCancel();
        public void onSure();
    }
}
