/*
 * Builds the settings screen: two on/off switches (one for whether the sprite can show, one for
 * saving traffic) plus entries for clearing the cache, help, about and feedback. Each switch shows
 * its stored value when the view is built; a tap flips the stored value and redraws the icon from
 * it. Clearing the cache deletes three cache directories on a worker thread and toasts when done.
 * Help and about open as separate fragments through FragmentHelper.
 */
package com.huaban.bizhi.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.PreferenceHelper;
import com.huaban.bizhi.helper.SpriteHelper;
import com.huaban.bizhi.util.FileUtil;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.wallpaper.R;
import com.umeng.fb.FeedbackAgent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsFragment extends TitleFragment implements View.OnClickListener {

    private static final Logger LOG = LoggerFactory
            .getLogger(SettingsFragment.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _titleId = R.string.settings;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView();
    }

    protected void initView() {
        // All listeners are set on the inflated layout before it is handed to showRealView.
        View settings = View.inflate(getActivity(), R.layout.settings, null);
        initSpriteSwitch(settings);
        initSaveTrafficChecker(settings);
        settings.findViewById(R.id.clear_cache).setOnClickListener(this);
        settings.findViewById(R.id.about).setOnClickListener(this);
        settings.findViewById(R.id.help).setOnClickListener(this);
        settings.findViewById(R.id.feedback).setOnClickListener(this);
        showRealView(settings);
    }

    protected void initSpriteSwitch(View view) {
        ImageView spriteSwitch = (ImageView) view
                .findViewById(R.id.sprite_switch);
        spriteSwitch.setOnClickListener(this);
        setSwitch(spriteSwitch, SpriteHelper.getCanShow(getActivity()));
    }

    private void initSaveTrafficChecker(View view) {
        ImageView trafficSwitch = (ImageView) view
                .findViewById(R.id.save_traffic);
        trafficSwitch.setOnClickListener(this);
        setSwitch(trafficSwitch, PreferenceHelper.isSaveTraffic());
    }

    /**
     * The icon is the only state the switch view keeps; the stored preference remains what later
     * taps read.
     */
    private void setSwitch(ImageView iv, boolean open) {
        iv.setImageResource(open ? R.drawable.switch_on
                : R.drawable.switch_off);
    }

    @Override
    public void onClick(View v) {
        // One listener serves every row and picks the action by view id. Ids not listed do
        // nothing.
        switch (v.getId()) {
        case R.id.sprite_switch:
            changeSpriteSwitch((ImageView) v);
            break;

        case R.id.save_traffic:
            changeTrafficSwitch((ImageView) v);
            break;

        case R.id.clear_cache:
            clearCache();
            break;

        case R.id.feedback:
            startFeedback();
            break;

        case R.id.help:
            startFragment(HelpFragment.class);
            break;

        case R.id.about:
            startFragment(AboutFragment.class);
            break;
        }
    }

    private void changeSpriteSwitch(ImageView iv) {
        // Inverts the stored value rather than reading the icon, so icon and preference stay in
        // step. Example: a stored true becomes false, is saved, and the switch shows switch_off.
        boolean canshow = !SpriteHelper.getCanShow(getActivity());
        SpriteHelper.setCanShow(getActivity(), canshow);
        setSwitch(iv, canshow);
    }

    private void changeTrafficSwitch(ImageView iv) {
        // Same read, invert, store and redraw order as the sprite switch.
        boolean value = !PreferenceHelper.isSaveTraffic();
        PreferenceHelper.setSaveTraffic(value);
        setSwitch(iv, value);
    }

    private void startFeedback() {
        // Syncs feedback before opening the feedback screen.
        FeedbackAgent agent = new FeedbackAgent(getActivity());
        agent.sync();
        agent.startFeedbackActivity();
    }

    private void startFragment(Class<? extends Fragment> clazz) {
        // Opens the fragment by its canonical class name, the same way LocalNewFragment opens this
        // screen.
        FragmentHelper.startFragment(getActivity(), clazz.getCanonicalName());
    }

    private void clearCache() {
        ToastUtil.show(getActivity().getString(R.string.cache_clearing));
        // File deletion runs on a background thread, which may outlast the screen: it keeps the
        // application context. The done toast is therefore sent through the async toast path.
        final Context context = getActivity().getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                // The three directories are deleted one after another, and the done toast follows
                // only the last.
                FileUtil.deleteFile(FilePathHelper.genCacheDir(context));
                FileUtil.deleteFile(FilePathHelper
                        .genLivePreviewDir(context));
                FileUtil.deleteFile(FilePathHelper
                        .genRepoTempDir(context));
                showAsyncToast(R.string.cache_cleared);
            }
        }).start();
    }

    private void showAsyncToast(int resid) {
        // Read first: the activity may be gone by the time the check below runs.
        final Context context = getActivity();
        // A leaving screen gets no toast, so a clear that finishes after the user has moved on is
        // silent.
        if (isLeaving()) {
            return;
        }

        ToastUtil.show(new ToastUtil.ToastParams(context.getString(resid))
                .setAsync(true));
    }

}
