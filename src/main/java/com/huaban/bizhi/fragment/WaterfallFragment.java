/*
 * Shows a two-column, pull-to-refresh waterfall of pins for one section tag, with an optional
 * auto-scrolling banner above it that is filled by a separate head request. Tag, title and header
 * flag come from the arguments in onCreate and from saved state later. onCreateView builds the
 * banner and list, and onViewCreated starts loading whatever is still empty. Paging works by
 * cursor: pulling down asks for pins newer than _currentMax and inserts them at the top, and
 * pulling up asks for pins older than _currentMin and appends them, with every response passing
 * through onLoaded and addPins. _isRecently is set by buildRequest and read back by addPins, so it
 * records the direction of the latest request.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huaban.bizhi.Constants;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.adapter.CirclePagerAdapter;
import com.huaban.bizhi.adapter.PtrWaterfallAdapter;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.api.bean.SectionRequest;
import com.huaban.bizhi.api.bean.SectionResponse;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.loader.SectionLoader;
import com.huaban.bizhi.ptr.LazyPtrPlaListView;
import com.huaban.bizhi.ptr.PullToRefreshBase;
import com.huaban.bizhi.ptr.header.BannerMaker;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.wallpaper.R;
import com.huewu.pla.lib.MultiColumnListView;
import com.huewu.pla.lib.internal.PLA_AbsListView;

import org.brasatra.rosa.api.BusinessServerAgent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaterfallFragment extends ListFragment implements PullToRefreshBase.OnRefreshListener2<MultiColumnListView>,
        PLA_AbsListView.OnScrollListener, SectionLoader.OnLoadedListener<SectionResponse> {

    public static final String KEY_HASHEAD = "has_head";

    public static final String KEY_TITLE = "title";

    private static final Logger LOG = LoggerFactory.getLogger(WaterfallFragment.class);

    private static final int COLUMN_NUM = 2;

    /**
     * Section tag sent with every list request and passed to the adapter; a missing argument
     * leaves it null.
     */
    protected String _tag;

    private boolean _hasHead;

    private String _title;

    /**
     * Pin id of the bottom (oldest) loaded pin, sent as the max bound for pull-up loads.
     */
    private String _currentMin;

    /**
     * Pin id of the top (newest) loaded pin, sent as the since bound for pull-down loads.
     */
    private String _currentMax;

    private boolean _isRecently;

    private LazyPtrPlaListView _listView;

    private BannerMaker _banner;

    /**
     * Banner page kept across view re-creation: saved in onDestroyView and restored in initHeader;
     * -1 means no saved page.
     */
    private int _headerIndex = -1;

    private CirclePagerAdapter _headAdapter;

    private PtrWaterfallAdapter _adapter;

    /**
     * Only list loads are stored here, so onDestroyView can detach them; head loads are not
     * tracked.
     */
    private BusinessServerAgent.SignalTransaction _curTrans;

    private SectionLoader<SectionResponse> _loader;

    /**
     * Makes the hide branch of notifyHeadVisible run once per hide, because onScrollStateChanged
     * calls it on every scroll state change.
     */
    private boolean _headStopped = false;

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // 保存当前值
        super.onSaveInstanceState(outState);
        // Written under the same keys that readArgsFromBundle reads, so a restored fragment gets
        // the same tag, title and header flag.
        outState.putBoolean(KEY_HASHEAD, _hasHead);
        // This key must match readArgsFromBundle and FragmentHelper.
        outState.putString(Constants.SECTION_TAG, _tag);
        if (_title != null) {
            outState.putString(KEY_TITLE, _title);
        }
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Values restored here override those read from the arguments in onCreate; a null bundle
        // leaves them unchanged.
        readArgsFromBundle(savedInstanceState);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readArgsFromBundle(getArguments());

        // The cast requires the host application to be a RoseApplication.
        this._loader = new SectionLoader<SectionResponse>(((RoseApplication) getActivity().getApplication()));
    }

    private void readArgsFromBundle(final Bundle args) {
        if (args != null) {
            // Absent keys give false for the header flag and null for title and tag.
            _hasHead = args.getBoolean(KEY_HASHEAD);
            _title = args.getString(KEY_TITLE);
            _tag = args.getString(Constants.SECTION_TAG);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_home, null);

        this._listView = (LazyPtrPlaListView) view.findViewById(R.id.lazy_ptr_pla_listview);

        // BOTH enables pull-down (newer pins) and pull-up (older pins) refreshes; scrolling is
        // blocked while a refresh runs.
        this._listView.setScrollingWhileRefreshingEnabled(false);
        this._listView.setMode(PullToRefreshBase.Mode.BOTH);

        if (_title != null) {
            initTitle(view);
        }

        // With a header, _visible is left unchanged and loadHead checks it to decide whether to
        // start the banner's auto-scroll.
        if (_hasHead) {
            initHeader();
        } else {
            _visible = true;
        }

        // Runs after initHeader because initListView adds _banner's view as the list header.
        initListView();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (null != _banner) {
            // Keeps the current banner page so initHeader can reopen it on the next view.
            this._headerIndex = this._banner.getCurrentItem();
        }

        // The pending list load is detached first; a response that still arrives finds _listView
        // null and onLoaded ignores it.
        tryDetachTrans();

        // Stops banner and adapter work while the references still exist.
        notifyHeadVisible(false);

        notifyBodyVisible(false);

        // Clears bitmaps of the list's direct children; this must run before _listView is set to
        // null.
        FragmentHelper.releaseImageViewableBitmaps(this._listView.getRefreshableView());

        // With both adapters cleared, the next view builds new ones with zero items, so
        // onViewCreated reloads both the head and the list.
        this._headAdapter = null;
        this._adapter = null;
        this._listView = null;
        this._banner = null;
    }

    /**
     * Exceptions from detach are printed and swallowed; in that case _curTrans keeps its old
     * value.
     */
    private void tryDetachTrans() {
        try {
            if (null != _curTrans) {
                _curTrans.detach();
                _curTrans = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (_hasHead) {
            // The head is fetched only when the banner has no real pages yet.
            if (_headAdapter.getRealCount() == 0) {
                loadHead();
            }
        } else {
            onVisibleChange(true);
        }

        if (_adapter.getCount() == 0) {
            // Both cursors are cleared so the first DOWN request carries a null max and starts
            // from the top of the section.
            _currentMax = null;
            _currentMin = null;
            loadList(LoadDirection.DOWN);
        }
    }

    private void loadHead() {
        this._loader.load(buildHeadRequest(), SectionResponse.class, new SectionLoader.OnLoadedListener<SectionResponse>() {

            @Override
            public void onLoaded(final SectionResponse resp, final boolean fromCache) {
                // The callback can come after onDestroyView has nulled the adapter; the banner
                // only auto-scrolls if the fragment is visible.
                if (null != _headAdapter && resp != null) {
                    _headAdapter.refreshData(resp.getPins());
                    _banner.setAdapter(_headAdapter);
                    if (_visible) {
                        _banner.startAutoTask();
                    }
                }
            }
        });
    }

    private void loadList(final LoadDirection direction) {
        // Every new list load replaces the stored handle.
        _curTrans = this._loader.load(buildRequest(direction), SectionResponse.class, this);
    }

    private void initListView() {
        if (_hasHead) {
            _listView.getRefreshableView().addHeaderView(this._banner.getView());
        }
        this._listView.getRefreshableView().setColumnNumber(COLUMN_NUM);

        // Built on first use through genWaterfallAdapter, which subclasses can override to supply
        // their own adapter.
        if (_adapter == null) {
            _adapter = genWaterfallAdapter();
        }
        _adapter.setHostView(_listView.getRefreshableView());
        _listView.setAdapter(_adapter);

        this._listView.setOnRefreshListener(this);
        this._listView.setCustomScrollListener(this);
    }

    protected PtrWaterfallAdapter genWaterfallAdapter() {
        return new PtrWaterfallAdapter(getActivity(), _tag, null);
    }

    @Override
    public void onPullDownToRefresh(final PullToRefreshBase<MultiColumnListView> refreshView) {
        // Pull-down maps to UP, which asks for pins newer than _currentMax.
        loadList(LoadDirection.UP);
    }

    @Override
    public void onPullUpToRefresh(final PullToRefreshBase<MultiColumnListView> refreshView) {
        // Pull-up maps to DOWN, which asks for pins older than _currentMin.
        loadList(LoadDirection.DOWN);
    }

    private SectionRequest buildHeadRequest() {
        // The banner always uses the fixed home-head tag, whatever _tag is.
        return new SectionRequest().setTag(Constants.HOME_HEAD).setLimit(Constants.HEAD_SIZE);
    }

    /**
     * Also sets _isRecently as a side effect. Example: if the loaded pins run from id "120" at the
     * top to "101" at the bottom, UP sends since "120" and DOWN sends max "101".
     */
    protected SectionRequest buildRequest(final LoadDirection direction) {
        final SectionRequest req = new SectionRequest().setTag(_tag).setLimit(Constants.PAGE_SIZE);

        if (LoadDirection.DOWN == direction) {
            req.setMax(_currentMin);
            _isRecently = false;
        }
        if (LoadDirection.UP == direction) {
            req.setSince(_currentMax);
            _isRecently = true;
        }
        return req;
    }

    @Override
    public void onLoaded(final SectionResponse resp, final boolean fromCache) {
        // A null _listView means the view is gone. Otherwise the refresh indicator is stopped
        // before the result is handled.
        if (_listView != null) {
            _listView.onRefreshComplete();
            if (resp == null) {
                showTipIfVisible(R.string.net_error);
            } else if (resp.getPins() != null && resp.getPins().length > 1) {
                addPins(resp.getPins(), fromCache);
            } else {
                showTipIfVisible(R.string.no_more);
            }
        }
    }

    private void addPins(Pin[] gotPins, boolean fromCache) {
        // The check in onLoaded keeps this at two or more pins, and the filter makes the count
        // even, so 3 pins become 2.
        final Pin[] pins = listFilter(gotPins);

        if (LOG.isInfoEnabled()) {
            LOG.info("got pins , from {} to {} count {}", pins[pins.length - 1].getPinid(), pins[0].getPinid(), pins.length);
        }

        // New top pins move only the max cursor. Appended pins always move the min cursor, and set
        // the max cursor only on the first page.
        if (_isRecently) {
            _currentMax = pins[0].getPinid();
            _adapter.insertPins(pins);
        } else {
            if (null == this._currentMax) {
                this._currentMax = pins[0].getPinid();
            }
            this._currentMin = pins[pins.length - 1].getPinid();
            _adapter.appendPins(pins, fromCache);
        }

        _adapter.notifyDataSetChanged();

        // Scrolls only when the list held pins before this batch. Example: a first page of 20
        // gives a count of 20, which is not above 20, so there is no scroll; after a second page,
        // 40 > 20.
        if (pins.length > 0 && _adapter.getCount() > pins.length) { // 不是第一次
            autoScroll(this._isRecently);
        }
    }

    // Drops the last pin when the count is odd, keeping the two columns even
    private Pin[] listFilter(Pin[] gotPins) {
        Pin[] pins;
        if (gotPins != null && gotPins.length % 2 != 0) {
            pins = new Pin[gotPins.length - 1];
            System.arraycopy(gotPins, 0, pins, 0, gotPins.length - 1);
        } else {
            pins = gotPins;
        }
        return pins;
    }

    private void autoScroll(boolean toRecently) {
        // Moves the list 80dp up to reveal inserted top pins, or down to reveal appended ones.
        final int scroll = FormatUtil.pixOfDip(toRecently ? -80 : 80);
        this._listView.getRefreshableView().smoothScrollBy(scroll, 100);
        // Images are refreshed 200 ms later, after the 100 ms scroll has ended.
        _uiLoop.schedule(new Runnable() {
            @Override
            public void run() {
                // The view may have been destroyed within those 200 ms, which leaves the adapter
                // null.
                if (_adapter != null) {
                    _adapter.refreshImages();
                }
            }
        }, 200);
    }

    @Deprecated
    protected void showIntelligent() {
        // Fills the message with a random whole number from 300 to 999 and a random fraction from
        // 1.0 to 5.0.
        ToastUtil.show(getString(R.string.intelligent_result, (int) (300 + 700.0 * Math.random()), 1.0 + 4.0 * Math.random()), true);
    }

    private void initTitle(final View view) {
        final View title = view.findViewById(R.id.pla_title);
        title.setVisibility(View.VISIBLE);
        ((TextView) title.findViewById(R.id.common_title)).setText(_title);
        /* hide more button */
        title.findViewById(R.id.btn_more).setVisibility(View.INVISIBLE);

        title.findViewById(R.id.common_title).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Tapping the title finishes the host activity.
                getActivity().finish();
            }
        });
    }

    private void initHeader() {
        _banner = new BannerMaker(getActivity());
        // An existing head adapter is kept, so its pages survive when only the banner view is
        // rebuilt.
        if (_headAdapter == null)
            _headAdapter = new CirclePagerAdapter(getActivity());
        _banner.setAdapter(_headAdapter);
        if (_headerIndex >= 0)
            _banner.setCurrentItem(_headerIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onVisibleChange(final boolean visible) {
        super.onVisibleChange(visible);
        notifyHeadVisible(visible);
        notifyBodyVisible(visible);
    }

    private void notifyBodyVisible(boolean b) {
        if (null != this._adapter) {
            this._adapter.setVisible(b);
        }
    }

    private void notifyHeadVisible(boolean b) {
        // Has no effect without a header. Showing resumes the banner only when it already has
        // pages.
        if (_hasHead) {
            if (b) {
                this._headStopped = false;
                if ((null != this._headAdapter) && (this._headAdapter.getRealCount() > 0)) {
                    _headAdapter.resume();
                    if (_banner != null) {
                        _banner.startAutoTask();
                    }
                }
            } else {
                if (!this._headStopped) {
                    this._headStopped = true;
                    if (null != this._headAdapter) {
                        _headAdapter.leave();
                        _headAdapter.cancelAllTasks();
                    }

                    if (_banner != null) {
                        _banner.stopAutoTask();
                    }
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
        if (this._adapter != null) {
            this._adapter.scrollStateChanged(scrollState);
        }

        // The banner counts as visible only while the list's first visible position is 0, where
        // the header sits.
        notifyHeadVisible((view.getFirstVisiblePosition() == 0));
    }

    @Override
    public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * UP loads newer pins for the top of the list, and DOWN loads older pins for the bottom.
     */
    static enum LoadDirection {
        UP, DOWN
    }
}
