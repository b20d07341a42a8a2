/*
 * Shows a full-screen, frameless dialog over one pin with three actions: set it as wallpaper,
 * share it or download it. Callers configure it through the chained setters before it is created,
 * and without a pin it dismisses itself in onCreate. onResume sizes the window and plays the entry
 * animation. Most taps then play a staggered exit animation whose end dismisses the dialog, which
 * notifies the optional dismiss listener once. Page views are reported to two analytics services
 * from onResume and onPause.
 */
package com.huaban.bizhi.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.helper.InnerLiveHelper;
import com.huaban.bizhi.helper.ShareHelper;
import com.huaban.bizhi.helper.WallpaperWorker;
import com.huaban.bizhi.util.ScreenUtil;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.wallpaper.R;
import com.umeng.analytics.MobclickAgent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopupBtnFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Told when the dialog goes away, whatever closed it.
     */
    public interface OnDismissListener {
        public void onDismiss();
    }

    private static final Logger LOG = LoggerFactory
            .getLogger(PopupBtnFragment.class);

    private RelativeLayout group;
    private View btnClose;

    private Pin _pin;
    /**
     * Optional; onClick creates one on first use when none was supplied.
     */
    private WallpaperWorker _wallpaperWorker;
    private DownloadSupport _downloadSupport;
    private RoseApplication _app;
    private OnDismissListener _dismissListener;

    public PopupBtnFragment() {
        // Set in the constructor so the style is in place before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    /**
     * The setters return this so they can be chained. They must run before onCreate, which checks
     * the pin.
     */
    public PopupBtnFragment setPin(Pin p) {
        _pin = p;
        return this;
    }

    public PopupBtnFragment setWallpaperWorker(WallpaperWorker wallpaperWorker) {
        _wallpaperWorker = wallpaperWorker;
        return this;
    }

    public PopupBtnFragment setOnDismissListener(
            OnDismissListener dismissListener) {
        _dismissListener = dismissListener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A popup without a pin has nothing to act on and closes at once. The app and download
        // store are looked up only when there is a pin.
        if (_pin == null) {
            dismiss();
        } else {
            _app = (RoseApplication) getActivity().getApplication();
            _downloadSupport = _app.getObj(DownloadSupport.class);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is cleared after one call so a repeated dismiss cannot notify it twice.
        if (_dismissListener != null) {
            _dismissListener.onDismiss();
            _dismissListener = null;
        }

        super.onDismiss(dialog);
    }

    /**
     * Page name reported by the analytics calls in onResume and onPause.
     */
    public String getFragmentName() {
        return PopupBtnFragment.class.getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.preview_popup, container, false);

        group = (RelativeLayout) v.findViewById(R.id.btnGroup);
        btnClose = v.findViewById(R.id.btn_close);

        // The root view is a click target too: a tap on the background falls through the switch in
        // onClick and closes the popup with the exit animation.
        v.setOnClickListener(this);

        v.findViewById(R.id.menu_use).setOnClickListener(this);
        v.findViewById(R.id.menu_share).setOnClickListener(this);
        v.findViewById(R.id.menu_download).setOnClickListener(this);
        return v;
    }

    @Override
    public void onResume() {
        // Window attributes are set before super.onResume. When there is no dialog, the entry
        // animation and the page start are skipped.
        boolean setWindowResult = setWindowAttrs();
        super.onResume();
        if (setWindowResult && _pin != null) {
            MobclickAgent.onPageStart(getFragmentName());
            StatService.onResume(this);
            showAnimIn();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getFragmentName());
        MobclickAgent.onPause(getActivity());
        StatService.onPause(this);
    }

    private boolean setWindowAttrs() {
        boolean result = true;
        if (getDialog() == null) {
            result = false;
        } else {
            Window w = getDialog().getWindow();
            // Anchored at the top-left and sized to the screen's width and height, so the popup
            // covers the whole display.
            w.setGravity(Gravity.TOP | Gravity.LEFT);
            WindowManager.LayoutParams p = w.getAttributes();

            p.width = ScreenUtil.getScreenWidth(getActivity());
            p.height = ScreenUtil.getScreenHeight(getActivity());

            w.setAttributes(p);
        }
        return result;
    }

    private void showAnimIn() {
        btnClose.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                R.anim.rotate_in));

        // Each button in the group starts its entry animation half an animation's duration after
        // the previous one.
        LayoutAnimationController layoutAnimationController = new LayoutAnimationController(
                AnimationUtils.loadAnimation(getActivity(),
                        R.anim.popup_btn_in), 0.5f);
        group.setLayoutAnimation(layoutAnimationController);
    }

    private void showAnimOutAndDismiss() {
        // Returns without animating or dismissing when the activity is gone or finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        group.setLayoutAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            // The dismiss waits for the exit animation to finish. An exception from dismiss is
            // printed instead of being thrown out of the animation callback.
            public void onAnimationEnd(Animation animation) {
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Animation animOut = AnimationUtils.loadAnimation(getActivity(),
                R.anim.popup_btn_out);
        // Keeps the buttons in their final animated state until the dialog is gone, so they don't
        // snap back.
        animOut.setFillAfter(true);

        LayoutAnimationController layoutAnimationController = new LayoutAnimationController(
                animOut, 0.5f);

        group.setLayoutAnimation(layoutAnimationController);
        // The exit animation is started explicitly here, and the close button rotates out
        // alongside it.
        group.startLayoutAnimation();

        btnClose.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                R.anim.rotate_out));
    }

    @Override
    public void onClick(View v) {
        // Disabling the group leaves its buttons enabled, so a tap while the popup animates out
        // is dropped here.
        if (!group.isEnabled()) {
            return;
        }
        group.setEnabled(false);

        switch (v.getId()) {
        case R.id.menu_use:
            if (LOG.isInfoEnabled()) {
                LOG.info("设为壁纸, pin:{}", _pin);
            }
            if (_wallpaperWorker == null) {
                _wallpaperWorker = new WallpaperWorker(getActivity());
            }
            _wallpaperWorker.work(_pin);
            break;

        case R.id.menu_share:
            if (LOG.isInfoEnabled()) {
                LOG.info("分享, pin:{}", _pin);
            }
            ShareHelper.share(getActivity(), _pin);
            // Returns without the exit animation, so the popup stays open, and usable, after
            // sharing.
            group.setEnabled(true);
            return;

        case R.id.menu_download:
            if (LOG.isInfoEnabled()) {
                LOG.info("下载, pin:{}", _pin);
            }

            // Bundled live wallpapers are not downloaded; the user only gets the collected
            // message.
            if (InnerLiveHelper.isInner(_pin)) {
                ToastUtil.show(getString(R.string.collect_done));
            } else {
                goDownload();
            }
            break;
        }

        // Reached by the use and download actions and by taps on any other view, such as the
        // background.
        showAnimOutAndDismiss();
    }

    private void goDownload() {
        _downloadSupport.start(_pin);
    }
}
