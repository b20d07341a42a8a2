/*
 * Splash screen that shows a logo, asks the business server for a session and, after a fixed
 * delay, opens the main screen and finishes its own activity. onAttach gets the application,
 * business agent and UI loop and creates the logo loader. onActivityCreated then lets the loader
 * fill the image view, starts the session transaction and schedules the jump, in that order. A
 * session response stores the session and share URL in the application registry and the search
 * switch in preferences, then asks the loader to update the logo. onDestroyView clears the image,
 * detaches any transaction still pending and makes the loader leave.
 */
package com.huaban.bizhi.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.SessionRequest;
import com.huaban.bizhi.api.bean.SessionResponse;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.PreferenceHelper;
import com.huaban.bizhi.loader.LogoLoader;
import com.huaban.bizhi.loader.RequestBuilder;
import com.huaban.wallpaper.R;

import org.brasatra.android.view.SmartImageView;
import org.brasatra.idiom.ExectionLoop;
import org.brasatra.rosa.api.BusinessServerAgent;
import org.brasatra.rosa.api.BusinessServerAgent.SignalReactor;
import org.brasatra.rosa.api.BusinessServerAgent.SignalTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoFragment extends AbsFragment {

    private static final Logger LOG = LoggerFactory.getLogger(LogoFragment.class);

    /**
     * Delay in milliseconds before the jump. The timer runs on its own and does not wait for the
     * session response.
     */
    private static final int STAY_TIME = 3000;

    private BusinessServerAgent _bizAgent;
    private ExectionLoop _uiLoop;
    private RoseApplication _app;
    private LogoLoader _logoLoader;

    private SmartImageView _imageView;
    private SignalTransaction _sessionTrans;

    public LogoFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _app = (RoseApplication) getActivity().getApplication();
        _bizAgent = _app.getObj(BusinessServerAgent.class);
        _uiLoop = _app.getObj("ui_loop");
        _logoLoader = new LogoLoader(_app);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, null);
        _imageView = (SmartImageView) root.findViewById(R.id.logo_image);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tryReplaceImage();
        getSession();
        startJumpTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _imageView.replaceDrawable(null);
        // Both reactor callbacks reset this field to null, so a non-null value means the request
        // is still in flight. Any exception thrown by detach is printed and swallowed so that
        // teardown continues.
        if (_sessionTrans != null) {
            try {
                _sessionTrans.detach();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        _logoLoader.leave();
    }

    private void getSession() {
        if (LOG.isInfoEnabled()) {
            LOG.info("start Transaction SessionRequest");
        }

        _sessionTrans = _bizAgent.createSignalTransaction();
        _sessionTrans.start(buildSessionReq(), null, SessionResponse.class, new SignalReactor<Object, SessionResponse>() {

            @Override
            public void onResponseReceived(Object ctx, SessionResponse response) throws Exception {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Session Received:{}", response);
                }
                // Cleared first so that onDestroyView does not try to detach a transaction that
                // has already finished.
                _sessionTrans = null;
                saveSession(response);
                updateImage();
            }

            @Override
            public void onTransactionFailure(Object ctx, int failureReason) throws Exception {
                _sessionTrans = null;
            }
        }, null);
    }

    protected void saveSession(SessionResponse response) {
        // A null response leaves the session, share URL and search switch untouched.
        if (response != null) {
            _app.setObj("session", response.getSession());
            _app.setObj("share_url", response.getShareUrl());
            saveSearchSwitch(response.getCanSearch());
        }
    }

    private void saveSearchSwitch(Boolean canSearch) {
        // A missing flag counts as false, so MainFragment hides search unless the server sends
        // true.
        PreferenceHelper.setSearch(canSearch != null ? canSearch.booleanValue() : false);
    }

    private SessionRequest buildSessionReq() {
        return RequestBuilder.buildBase(_app, new SessionRequest());
    }

    private void tryReplaceImage() {
        _logoLoader.tryRetainBitmap(_imageView);
    }

    private void updateImage() {
        _logoLoader.update();
    }

    private void startJumpTimer() {
        _uiLoop.schedule(new Runnable() {

            @Override
            public void run() {
                // getActivity returns null once the fragment is detached, and the activity may
                // already be finishing. In either case nothing is started.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    FragmentHelper.startFragment(getActivity(), MainFragment.class.getCanonicalName());
                    getActivity().finish();
                }
            }
        }, STAY_TIME);
    }
}
