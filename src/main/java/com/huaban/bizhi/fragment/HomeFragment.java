/*
 * Drives the home wallpaper screen: a sliding-up panel holds a banner of pins for the selected
 * series and a paged list of series, and its anchored, expanded and collapsed states switch
 * between browsing the banner and browsing the list. Series are kept in one shared list that
 * initData seeds with a local series when one exists; loadSeries then appends server pages,
 * feeding both the list adapter and the banner. Touches inside the panel go through onDispatch,
 * which scrolls the panel content by hand while the list is at its top and snaps it to one of two
 * handle heights on release. Back presses fold the list back to the anchor, return to the shell,
 * or exit after a second press within two seconds.
 */
package com.huaban.bizhi.fragment;

import android.annotation.TargetApi;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ListView;

import com.huaban.bizhi.Constants;
import com.huaban.bizhi.activity.OnBackListener;
import com.huaban.bizhi.adapter.PagableAdapter;
import com.huaban.bizhi.adapter.SeriBannerAdapter;
import com.huaban.bizhi.adapter.SeriListHlvAdapter;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.api.bean.SectionRequest;
import com.huaban.bizhi.api.bean.Series;
import com.huaban.bizhi.api.bean.SeriesResponse;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.helper.DeviceHelper;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.InnerLiveHelper;
import com.huaban.bizhi.loader.SectionLoader;
import com.huaban.bizhi.loader.UpdateChecker;
import com.huaban.bizhi.stat.ActionRecord;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.ScreenUtil;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.bizhi.widget.SlidingUpPanelLayout;
import com.huaban.bizhi.widget.TouchFilteredLinearLayout;
import com.huaban.bizhi.widget.anim.ScrollViewAnimation;
import com.huaban.bizhi.widget.ecogallery.EcoGalleryAdapterView;
import com.huaban.wallpaper.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.brasatra.rosa.api.BusinessServerAgent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeFragment extends SimulateFragment implements
    TouchFilteredLinearLayout.DispatchTouchListener, OnBackListener {

  private static final Logger LOG = LoggerFactory
      .getLogger(HomeFragment.class);

  public static final String FROM_SHELL = "from_shell";

  /**
   * Milliseconds in a second; onBack uses twice this as its double-press window.
   */
  private static final int SECOND = 1000;
    
  private SlidingUpPanelLayout _panel;
  private TouchFilteredLinearLayout _panelLayout;
  
  private SeriListHlvAdapter _listAdapter;
  private ListView _seriListView;
  /**
   * Scroll offsets in pixels for the panel content, set in initPanel: hidePanelHandle scrolls to
   * _handleHeight, and onDispatch snaps to whichever of the two is closer.
   */
  private int _handleHeight;
  private int _extHandleHeight;
  /**
   * Anchor point of the panel as a fraction of its slide range, computed in initPanel from the
   * screen height.
   */
  private float _panelAnchor;
  /**
   * Touch positions for onDispatch: where the current gesture went down and the last move it
   * consumed.
   */
  private float downX, downY, moveX, moveY;

  /**
   * Shared by the list adapter, getCurSeri and the paging request; refreshSeries appends each new
   * page to the end.
   */
  protected List<Series> series = new ArrayList<Series>();

  /**
   * Index into series of the series the banner shows; curPinIdx indexes pins within that series.
   */
  private int _curSeriPos = 0;

  private boolean isFromShell = false;

  private SectionLoader<SeriesResponse> _seriLoader;

  /**
   * Non-null only while a series request is pending; loadSeries checks it to skip overlapping
   * requests, and the load callback clears it.
   */
  private BusinessServerAgent.SignalTransaction _seriTask;

  private UpdateChecker _updater = null;

  /**
   * Set when a load returns no response; while it stays set and at most one series is present,
   * onResume loads again.
   */
  private boolean _isNetError = false;

  /**
   * Vertical scroll of _panelLayout as tracked here, updated by animScrollPanel, resetPanelScroll
   * and drag moves.
   */
  private int offset = 0;

  /**
   * Last vertical move delta in pixels, positive when the finger moved down; read on ACTION_UP to
   * pick the snap direction.
   */
  private int moveStep = 0;

  /**
   * Uptime of the back press that last showed the leave prompt.
   */
  private long backPressTime = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null)
      this.isFromShell = getArguments().getBoolean(FROM_SHELL, false);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.simulation_home;
  }

  @Override
  protected void initData() {
    super.initData();
    
    List<Pin> innerList =
        InnerLiveHelper.getList(_context);
    // A non-empty local pin list becomes the first series, so a size of one or less below means no
    // server page has been added yet.
    if (null != innerList && innerList.size() > 0) {
      this.series.add(new Series().setPins(innerList
          .toArray(new Pin[0])));
    }
    
    if (series.size() <= 1)
      loadSeries();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The cast relies on the layout from getLayoutId having the sliding panel as its root.
    _panel =
        (SlidingUpPanelLayout) super.onCreateView(inflater, container,
            savedInstanceState);
    initPanel();
    if (this.isFromShell)
      initBackShell();
    return _panel;
  }

  private void initBackShell() {
    // The back-to-shell button lives in a stub that is inflated only when opened from the shell.
    ViewStub vs = (ViewStub) _panel.findViewById(R.id.stub_back_shell);
    View backShell = vs.inflate();
    backShell.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        backToShell();
      }
    });
  }
  
  @Override
  protected SeriBannerAdapter genBannerAdapter() {
    // Adds an edge button at each end of the banner, which is why banner positions in this class
    // are pin indexes shifted by one.
    return super.genBannerAdapter()
        .setLeftEdge(R.drawable.imgbtn_localbig,
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                jumpToLocal();
              }
            })
        .setRightEdge(R.drawable.imgbtn_catebig,
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                jumpToCategory();
              }
            });
  }

  // The first and last banner items are the edge buttons; selecting one snaps back to the nearest pin.
  @Override
  public void onItemSelected(EcoGalleryAdapterView<?> parent,
      View view, int position, long id) {
    // Example: with 7 banner items, selecting 0 moves to 1, selecting 6 moves to 5, and selecting
    // 3 reports pin index 2 to the superclass.
    if (position == 0)
      delaySelectBanner(1);
    else if (position == _bannerAdapter.getCount() - 1)
      delaySelectBanner(_bannerAdapter.getCount() - 2);
    else
      super.onItemSelected(parent, view, position - 1, id);
  }

  @Override
  protected void showOrHideBanner(boolean show) {
    if (show) {
      if (!_panel.isAnchored()) {
        _panel.expandPane(_panelAnchor);
      }
    } else {
      if (_panel.isAnchored())
        _panel.collapsePane();
    }
  }

  @Override
  protected void hideOrShowBanner() {
    // Toggles the panel between its anchor and collapsed states.
    if (_panel.isAnchored()) {
      _panel.collapsePane();
    } else {
      _panel.expandPane(_panelAnchor);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Jumps the banner to the current pin without animation.
    _seriBanner.setSelection(calBannerPos(), false);
    
    // With no series at all, a bundled demo image is set as the wallpaper.
    if (this.series.size() == 0)
      demoWallPaper();
    
    dragAnimBoth();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The update check runs only when not launched from the shell; onDestroy releases the checker.
    if (!this.isFromShell) {
      _updater = new UpdateChecker(_context);
      _updater.check();
    }
  }

  @Override
  protected int calBannerPos() {
    // Plus one because banner item 0 is the left edge button.
    return curPinIdx + 1;
  }

  private void demoWallPaper() {
    setWallPaperDrawable(new BitmapDrawable(BitmapFactory
        .decodeResource(_context.getResources(),
            R.drawable.demo_paper)));
  }

  @Override
  public void onResume() {
    super.onResume();
    // Retries after a failed load only while no server page is present.
    if (_isNetError && series.size() <= 1)
      loadSeries();
  }

  private void initPanel() {
    // Dip values become pixels; if 171 dip is 513 px on a 1920 px screen, _panelAnchor = 1 -
    // 513/1920 ≈ 0.733.
    _handleHeight = FormatUtil.pixOfDip(243);
    _extHandleHeight = FormatUtil.pixOfDip(42);
    _panelAnchor =
        1 - (float) FormatUtil.pixOfDip(171)
                / ScreenUtil.getScreenHeight(getActivity());
    
    _panel.setAnchorPoint(_panelAnchor);
    _panel.setPanelSlideListener(new PanelListener());
    
    _panelLayout =
        (TouchFilteredLinearLayout) _panel
            .findViewById(R.id.panel_layout);
    _panelLayout.setDispatchListener(this);
    initBanner();
    initSeriList();
  }

  private void initSeriList() {
    _seriListView = (ListView) _panel.findViewById(R.id.series_lsit);

    // The list is made a full screen tall regardless of its parent.
    _seriListView.getLayoutParams().height =
        ScreenUtil.getScreenHeight(getActivity());

    // The adapter survives view recreation; only its host view, adapter binding and scroll
    // listener are set again each time.
    if (_listAdapter == null) {
      _listAdapter =
          new SeriListHlvAdapter(getActivity(), series)
              .setOnItemSelectedListener(new SeriListHlvAdapter.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int position, int index) {
                  // A pick disables dragging, scrolls the chosen series to the top, returns the
                  // panel to its anchor and shows that series in the banner; onPanelAnchored turns
                  // dragging back on.
                  setHandleEnable(false);
                  resetPanelScroll(position);
                  _panel.expandPane(_panelAnchor);
                  setSelectSeri(position, index);
                }
              });
      // Paging goes through loadSeries, so the pending-task guard applies here too.
      this._listAdapter.setMoreLoader(new PagableAdapter.MoreLoader() {
        @Override
        public void doLoad() {
          loadSeries();
        }
      });
    }
    this._listAdapter.setHostView(_seriListView);

    _seriListView.setAdapter(_listAdapter);
    _listAdapter.setVisible(true);
    _seriListView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view,
          int scrollState) {
        // Only the scroll state is passed on; per-frame scroll positions are ignored.
        _listAdapter.scrollStateChanged(scrollState);
      }
      
      @Override
      public void onScroll(AbsListView view,
          int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
      }
    });
  }
  
  protected void setSelectSeri(int position, int index) {
    this._curSeriPos = position;
    curPinIdx = index;
    refreshBanner();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  protected void scrollSeriListTo(int position) {
    // smoothScrollToPositionFromTop needs API 11, hence the TargetApi annotation and the instant
    // jump on older devices.
    if (DeviceHelper.isHoneycombEnable())
      _seriListView.smoothScrollToPositionFromTop(position, 0);
    else
      _seriListView.setSelectionFromTop(position, 0);
  }

  private Pin[] getCurSeri() {
    // Returns null rather than failing when the index is past the loaded series or the entry is
    // null.
    return series != null
        && _curSeriPos < series.size()
        && series.get(_curSeriPos) != null ? series.get(
        _curSeriPos).getPins() : null;
  }

  @Override
  protected Pin getCurPin() {
    Pin[] curPins = getCurSeri();
    // Null when there is no current series or curPinIdx is past its pins; refreshSeries uses this
    // to disable operations.
    return curPins != null && curPinIdx < curPins.length ? curPins[curPinIdx]
        : null;
  }

  @Override
  protected List<Pin> getCurPins() {
    Pin[] curPins = getCurSeri();
    return curPins != null ? Arrays.asList(curPins) : null;
  }

  private float slideOffsetToAlpha(float slideOffset) {
    // The anchor maps to 1.0: with an anchor of 0.733, an offset of 0.366 gives about 0.5, and
    // offsets beyond the anchor give values above 1.
    return slideOffset / _panelAnchor;
  }

  private void setHandleEnable(boolean enable) {
    _panel.setSlidingEnabled(enable);
  }

  private void hidePanelHandle() {
    animScrollPanel(0, _handleHeight, false);
  }

  private void animScrollPanel(int from, int to, boolean fast) {
    // The animation runs on _uiLoop, while offset records the target at once, before the animation
    // has finished.
    new ScrollViewAnimation(_uiLoop).setView(_panelLayout)
        .setStartOffset(0, from).setEndOffset(0, to)
        .setDuration(fast ? 200 : 300).start();
    offset = to;
  }

  protected void refreshSeries(SeriesResponse resp) {
    if ( LOG.isDebugEnabled() ) {
      LOG.debug("got resp, count {}", (resp != null && resp.getSeries() != null) ? resp.getSeries().length : "null");
    }
    // A page with series is appended and shown; a null response counts as a network error; a
    // response without series means there is no more data. In every case, operations are then
    // enabled only if a current pin exists.
    if (resp != null && resp.getSeries() != null) {
      this.series.addAll(Arrays.asList(resp.getSeries()));
      refreshList();
      if (this._panel != null)
        refreshBanner();
      
    } else if (resp == null) {
      ToastUtil.show(getString(R.string.net_error));
      setStateError();
    } else {
      ToastUtil.show(getString(R.string.no_more));
      refreshList();
    }
    setOperatorEnable(getCurPin() != null);
  }

  private void setStateError() {
    _isNetError = true;
    if (_listAdapter != null) {
      this._listAdapter.setLoadError();
      _listAdapter.notifyDataSetChanged();
    }
  }

  private void refreshList() {
    if (_listAdapter != null) {
      _listAdapter.onDataChange(series);
    }
  }

  protected void loadSeries() {
    // At most one request at a time: calls while one is pending do nothing. The loader is created
    // on first use and then reused.
    if (_seriTask == null) {
      if (_seriLoader == null)
        _seriLoader = new SectionLoader<SeriesResponse>(_context);

      _seriTask =
          _seriLoader.load(buildSeriRequest(),
              SeriesResponse.class,
              new SectionLoader.OnLoadedListener<SeriesResponse>() {
                @Override
                public void onLoaded(SeriesResponse resp,
                    boolean fromCache) {
                  // Results arriving while the fragment is leaving are dropped, but the task is
                  // cleared in both cases so a later loadSeries can run.
                  if (!isLeaving())
                    refreshSeries(resp);
                  _seriTask = null;
                }
              });
    }
  }

  private SectionRequest buildSeriRequest() {
    // Pages are bounded by setMax with the id of the last series held, or null when none is held.
    return new SectionRequest().setTag("series").setLimit(Constants.PAGE_SIZE)
        .setMax(getLastSeriesId());
  }

  private String getLastSeriesId() {
    return series.size() > 0 ? series
        .get(series.size() - 1).getSeriId() : null;
  }

  private void resetPanelScroll(int... position) {
    // Zeroes both the tracked offset and the real scroll. Without an argument, the list scrolls to
    // one past its first visible row.
    offset = 0;
    _panelLayout.scrollTo(0, 0);
    scrollSeriListTo(position != null && position.length > 0 ? position[0]
        : _seriListView.getFirstVisiblePosition() + 1);
  }

  private static boolean isListReachTop(ListView listview) {
    // True for an empty list, or when the first row is visible and its top is not above the list's
    // top; && binds tighter than ||.
    return listview.getChildCount() == 0
        || listview.getFirstVisiblePosition() == 0
        && listview.getChildAt(0).getTop() >= 0;
  }

  @Override
  public boolean onDispatch(MotionEvent ev) {
    // Manual dragging applies only while the panel is fully expanded and the list is at its top;
    // any other touch returns false.
    if (_panel.isExpanded()
        && isListReachTop(_seriListView)) {
      switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        downX = moveX = ev.getX();
        downY = moveY = ev.getY();
        break;
      case MotionEvent.ACTION_MOVE:
        // Moves are consumed while the content is scrolled less than the handle height, or while
        // the list is at its top and the finger is at or below its down point. Example: from y=300
        // to y=340, moveStep is 40 and the content scrolls by -40.
        if (offset < _handleHeight
            || isListReachTop(_seriListView)
            && downY <= ev.getY()) {
          moveStep = (int) (ev.getY() - moveY);
          _panelLayout.scrollBy(0, -moveStep);
          offset = _panelLayout.getScrollY();
          moveX = ev.getX();
          moveY = ev.getY();
          return true;
        }
        break;
      case MotionEvent.ACTION_UP:
        // Less than 5 px of total travel counts as a tap and is not consumed.
        if (Math.hypot(downX - moveX, downY - moveY) < 5) {
          return false;
        } else if (offset < 0 && moveStep >= 0 || offset < _extHandleHeight
            / 2
            && moveStep >= 5) {
          _panel.expandPane(_panelAnchor);
          return true;
        }else{
          // snap the panel to whichever handle height is closer
          if (offset < (_handleHeight + _extHandleHeight) / 2){ 
             offset = _extHandleHeight; 
          } else { 
             offset = _handleHeight; 
         }
          animScrollPanel(_panelLayout.getScrollY(), offset, true);
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public boolean onBack() {
    // Always returns true. An expanded list is reset to the anchor, a shell launch finishes with a
    // slide animation, and otherwise two presses are needed to exit.
    if (_panel.isExpanded()) {
      resetPanelScroll();
      _panel.expandPane(_panelAnchor);
    } else if(this.isFromShell){
        backToShell();
    } else{
      long time = SystemClock.uptimeMillis();
      // Example: presses at 10000 and 11500 ms exit; a press at 12500 ms instead shows the prompt
      // again and restarts the window.
      if (time - backPressTime > (SECOND * 2)) {
        backPressTime = time;
        ToastUtil.show(getResources().getString(R.string.press_again_to_leave));
      } else {
        onExit();
      }
    }

    return true;
  }

  private void backToShell() {
    getActivity().finish();
    getActivity().overridePendingTransition(R.anim.in_from_left,
        R.anim.out_to_right);
  }

  private void onExit() {
    // Reports the kill to analytics, finishes the activity, destroys the download support, clears
    // the shared context objects, then ends the process.
    MobclickAgent.onKillProcess(getActivity());
    getActivity().finish();
    _context.getObj(DownloadSupport.class).onDestroy();
    _context.clearObjs();
    System.exit(0);
  }
  
  @Override
  public void onDestroy() {
    if (null != _updater) {
      _updater.destroy();
      _updater = null;
    }
    // Images held by the list are released before the superclass tears down.
    FragmentHelper.releaseAllImages(_seriListView);
    super.onDestroy();
  }

  private class PanelListener extends SlidingUpPanelLayout.SimplePanelSlideListener {

    /**
     * Set on full expansion so the expand action is recorded once per expansion, and so the
     * collapse and anchor handlers reset the scroll only after an expansion.
     */
    private boolean expanded = false;

    @Override
    public void onPanelSlide(View panel,
        float slideOffset) {
      // Launcher alpha follows the slide and reaches 1 at the anchor.
      changeLauncherAlpha(slideOffsetToAlpha(slideOffset));
    }

    @Override
    public void onPanelExpanded(View panel) {
      hidePanelHandle();
      if (!expanded)
        ActionRecord.expandSeries(getActivity(),
            "expand");
      expanded = true;
      dragAnimDown();
    }

    @Override
    public void onPanelCollapsed(View panel) {
      if (expanded) {
        expanded = false;
        resetPanelScroll();
      }
      dragAnimUp();
    }

    @Override
    public void onPanelAnchored(View panel) {
      if (expanded) {
        expanded = false;
        setHandleEnable(true);
        resetPanelScroll();
        // After leaving the expanded list, dragging is re-enabled, the scroll is reset and
        // expandPane is called again with the anchor.
        _panel.expandPane(_panelAnchor);
      }
      dragAnimBoth();
    }
  };
}
