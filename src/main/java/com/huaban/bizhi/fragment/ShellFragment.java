/*
 * Hosts the live wallpaper preview screen. It is a drawer layout: the main area shows a
 * CombineView preview of the unpacked shell directory, buttons lead to home, settings, share, the
 * drawer and the live wallpaper setting, and the drawer lists up to ten promotions. onAttach
 * builds the promotion loader and update checker from the application object. Once the activity
 * exists a session is requested, and only a successful session runs the update check. The view is
 * built in onCreateView, promotions load in onViewCreated if none are held, onDestroy tears the
 * checker down, and a second back press within two seconds ends the process.
 */
package com.huaban.bizhi.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.activity.OnBackListener;
import com.huaban.bizhi.adapter.PromotionAdapter;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.LiveWpHelper;
import com.huaban.bizhi.helper.PreferenceHelper;
import com.huaban.bizhi.helper.PromotionHelper;
import com.huaban.bizhi.helper.ShareHelper;
import com.huaban.bizhi.helper.ShellHelper;
import com.huaban.bizhi.loader.PromotionLoader;
import com.huaban.bizhi.loader.SessionLoader;
import com.huaban.bizhi.loader.UpdateChecker;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.sdk.api.promotion.PromotionListResponse;
import com.huaban.sdk.api.promotion.bean.Promotion;
import com.huaban.wallpaper.R;
import com.umeng.analytics.MobclickAgent;
import com.widget.wp2d.LiveFolder;
import com.widget.wp2d.combine.CombineView;

import java.util.Arrays;

public class ShellFragment extends AbsFragment implements View.OnClickListener, OnBackListener
{
    /**
     * Cap on promotions kept from a response; longer lists are cut down in loadPromotions.
     */
    private static final int PROMOTION_LIMIT = 10;
    /**
     * Milliseconds per second; onBack uses SECOND * 2, a 2000 ms double-press window.
     */
    private static final int SECOND = 1000;

    private DrawerLayout _panel;

    private View _drawer;
    private ImageView _animBtn; // 使用按钮

    private PromotionAdapter _adapter;
    private ListView _listView;
    /**
     * Null until the first load returns. The adapter receives this same array, so goDownload's
     * list positions index into exactly what is shown.
     */
    private Promotion[] promotions;

    private RoseApplication _app;
    private PromotionLoader _promotionLoader;

    /**
     * Created in onAttach and nulled in onDestroy; the session callback copies it into a local
     * before use.
     */
    private UpdateChecker _updater = null;

    /**
     * The loader and checker must exist before onActivityCreated and onViewCreated, which use
     * them.
     */
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        _app = (RoseApplication) getActivity().getApplication();
        _promotionLoader = new PromotionLoader(_app);
        _updater = new UpdateChecker(_app);
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Update checking is gated on a session; a failed session leaves the checker unused.
        getSession();
    }

    private void getSession() {
        new SessionLoader(_app).setListener(new SessionLoader.SessionListener() {
            @Override
            public void onSucceed() {
                // 在获取session成功后，才进行请求. A session that comes after onDestroy finds no
                // checker.
                final UpdateChecker updater = _updater;
                if (null != updater) {
                    updater.check();
                }
            }

            @Override
            public void onFailed() {
                // ignore
            }
        }).getSession();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The root must be a DrawerLayout holding shell_drawer, since openDrawer and the drawer
        // listener both act on it.
        _panel = (DrawerLayout) inflater.inflate(R.layout.shell_main, container, false);
        _drawer = _panel.findViewById(R.id.shell_drawer);

        // initPreview sets _animBtn through findButtons, which startCircleAnim in onViewCreated
        // needs, so it must run here first.
        initPreview();
        initPromotion();

        _panel.setDrawerListener(new MyDrawerListener());

        return _panel;
    }

    private void initPreview()
    {
        ViewGroup vg = (ViewGroup) _panel.findViewById(R.id.live_show);
        // unpacks the shell package from the assets when it is not there yet
        ShellHelper.init(_app);
        // The preview reads the same directory that the use button later hands to the live
        // wallpaper setting.
        LiveFolder.setPreviewPath(_app, FilePathHelper.genShellDir(_app));
        vg.addView(new CombineView(getActivity()));

        findButtons();
        showFirstGuide();
    }

    private void initPromotion()
    {
        _listView = (ListView) _drawer.findViewById(R.id.promotion_list);

        // The adapter outlives view recreation: on a rebuilt view it is reused with the promotions
        // it already holds, and on the first creation it starts with a null array.
        if (_adapter == null) {
            _adapter = new PromotionAdapter(getActivity(), promotions);
        }
        _listView.setAdapter(_adapter);

        _listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Forwards every scroll state change to the adapter; the visible-range callback
                // below is left empty.
                _adapter.scrollStateChanged(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }
        });
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                goDownload(position);
            }
        });
    }

    protected void goDownload(int position) {
        // Ignores clicks before promotions load or past the held array, e.g. position 3 with 2
        // promotions does nothing.
        if (promotions != null && promotions.length > position) {
            PromotionHelper.download(this.getActivity(), promotions[position].getPromotionUrl());
        }
    }

    private void showFirstGuide()
    {
        // The guide appears until its enter button is tapped; onClick then stores the flag and
        // later creations skip the stub.
        if (PreferenceHelper.isShellGuideShowed()) return;

        ViewStub stub = (ViewStub) _panel.findViewById(R.id.stub_shell_guide);
        View v = stub.inflate();
        v.findViewById(R.id.guide_enter).setOnClickListener(this);
    }

    private void findButtons()
    {
        _panel.findViewById(R.id.live_enter_home).setOnClickListener(this);
        _panel.findViewById(R.id.live_setting).setOnClickListener(this);
        _panel.findViewById(R.id.live_share).setOnClickListener(this);
        _panel.findViewById(R.id.live_list).setOnClickListener(this);
        _panel.findViewById(R.id.live_star).setOnClickListener(this);

        _animBtn = (ImageView) _panel.findViewById(R.id.live_use_img);
        final View useView = _panel.findViewById(R.id.live_use);
        useView.setOnClickListener(this);

        // One-shot listener: the first touch on the use button swaps the looping animation for the
        // static image, then removes itself. Returning false lets the click still reach onClick.
        useView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                changeAnimState();
                useView.setOnTouchListener(null);
                return false;
            }
        });
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Skips the network load when promotions survive from an earlier view, since the reused
        // adapter already has them.
        if (promotions == null) {
            loadPromotions();
        }
        startCircleAnim();
    }

    private void startCircleAnim()
    {
        _animBtn.setImageResource(R.anim.shell_use_anim);
        // Starting is deferred to a posted runnable so it runs once the view is attached to its
        // window.
        _animBtn.post(new Runnable() {
            @Override
            public void run() {
                // The cast relies on shell_use_anim, set just above, being an animation-list
                // drawable.
                AnimationDrawable anim = (AnimationDrawable) _animBtn.getDrawable();
                anim.start();
            }
        });
    }

    private void changeAnimState()
    {
        // Any failure while swapping the image is swallowed, so the touch handler cannot throw.
        try {
            _animBtn.setImageResource(R.drawable.img_shell_use);
        }
        catch (Throwable e) {
            // ignore!
        }
    }

    private void loadPromotions() {
        _promotionLoader.load(new PromotionLoader.PromotionListener() {
            @Override
            public void onLoaded(PromotionListResponse resp, boolean fromCache)
            {
                // A failed request gives null. At most PROMOTION_LIMIT promotions are kept.
                if (resp == null) return;
                // Example: 15 promotions become the first 10; 4 stay 4. The adapter gets the same
                // array that goDownload indexes.
                promotions = Arrays.copyOf(resp.getPromotions(), Math.min(resp.getPromotions().length, PROMOTION_LIMIT));
                _adapter.refreshData(promotions);
            }
        });
    }

    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.guide_enter:
                // Hides the tapped enter view itself and records the flag so showFirstGuide skips
                // the guide next time.
                v.setVisibility(View.GONE);
                PreferenceHelper.setShellGuideShowed();
                break;

            case R.id.live_list:
                _panel.openDrawer(_drawer);
                break;

            case R.id.live_star:
            // Star and enter-home share one action: open the home fragment.
            case R.id.live_enter_home:
                enterHome();
                break;

            case R.id.live_setting:
                FragmentHelper.startFragment(getActivity(), ShellSettings.class.getCanonicalName());
                break;

            case R.id.live_share:
                ShareHelper.share(getActivity(), null);
                break;

            case R.id.live_use:
                // Opens the live wallpaper setting for the same shell directory the preview shows.
                LiveWpHelper.callSetting(getActivity(), FilePathHelper.genShellDir(_app));
                break;

            default:
                break;
        }
    }

    private void enterHome()
    {
        Intent intent = new Intent();
        intent.putExtra(FragmentHelper.EXT_FRAGMENT, HomeFragment.class.getCanonicalName());
        // Transition animations are passed under string keys: enter slides in from the right, exit
        // slides out to the left.
        intent.putExtra("_anim_enter_", R.anim.in_from_right);
        intent.putExtra("_anim_exit_", R.anim.out_to_left);
        Bundle bundle = new Bundle();
        bundle.putBoolean(HomeFragment.FROM_SHELL, true);
        intent.putExtra(FragmentHelper.EXT_ARGUMENTS, bundle);
        FragmentHelper.startFragmentByIntent(getActivity(), intent);
    }

    @Override
    public void onDestroy()
    {
        // Runs before the superclass call; a session succeeding afterwards reads null and skips
        // the check.
        if (_updater != null) {
            _updater.destroy();
            _updater = null;
        }
        super.onDestroy();
    }

    /**
     * Uptime of the last hinted back press; starting at 0 makes the first press show the hint,
     * since uptime is already past two seconds.
     */
    private long backPressTime = 0;
    @Override
    public boolean onBack() {
        long now = SystemClock.uptimeMillis();
        // Example: a press at 10000 ms shows the toast and records 10000; the next at 11500 is
        // within 2000 ms and exits, while one at 12500 would show the toast again.
        if (now - backPressTime > SECOND * 2) {
            backPressTime = now;
            ToastUtil.show(this.getResources().getString(R.string.press_again_to_leave));
        }
        else {
            onExit();
        }
        // Returns true on both paths, so every back press is reported as handled.
        return true;
    }
    private void onExit()
    {
        // Order: report the kill to analytics, finish the activity, call onDestroy on the download
        // support object, clear the application's stored objects, then end the process.
        MobclickAgent.onKillProcess(this.getActivity());
        this.getActivity().finish();
        _app.getObj(DownloadSupport.class).onDestroy();
        _app.clearObjs();
        System.exit(0);
    }

    /**
     * Keeps the adapter's shown flag in step with the drawer: true once fully opened, false once
     * fully closed.
     */
    private class MyDrawerListener extends DrawerLayout.SimpleDrawerListener
    {
        public void onDrawerOpened(View drawerView)
        {
            super.onDrawerOpened(drawerView);
            _adapter.setShown(true);
        }

        public void onDrawerClosed(View drawerView)
        {
            super.onDrawerClosed(drawerView);
            _adapter.setShown(false);
        }
    }
}
