/*
 * Shows a swipeable pager of pins that opens at a given index, with download, preview,
 * set-wallpaper and share buttons that act on the pin on screen. The pin list is reused from
 * ListSyncHelper when it holds one; otherwise it is fetched through a SectionLoader built from the
 * tag and list id, and the response builds the adapter if the view already exists. _curPos and
 * _curPin track the selected page and are updated by the page listener. Each time scrolling goes
 * idle the download button is refreshed and page bitmaps are loaded after a 500 ms delay on the
 * shared UI loop. Wallpaper setting loads the picture through the "local_download" agent and hands
 * it to WallpaperManager.
 */
package com.huaban.bizhi.fragment;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huaban.bizhi.Constants;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.adapter.ScrollDetailAdapter;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.api.bean.SectionRequest;
import com.huaban.bizhi.api.bean.SectionResponse;
import com.huaban.bizhi.download.DownloadListener;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.ListSyncHelper;
import com.huaban.bizhi.helper.ShareHelper;
import com.huaban.bizhi.loader.SectionLoader;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.SystemUtil;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.wallpaper.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.brasatra.android.bitmap.BitmapAgent;
import org.brasatra.android.bitmap.CompositeBitmap;
import org.brasatra.idiom.ExectionLoop;
import org.brasatra.rosa.api.BusinessServerAgent;
import org.brasatra.rosa.api.TransactionPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 滑动详情页面
 * 
 */
public class ScrollableDetailFragment extends AbsFragment implements View.OnClickListener, DownloadListener {

	/**
	 * Key for the list id, which buildRequest sends as both the category id and the topic id.
	 */
	public static final String EXT_ID = "list_id";

	/**
	 * Key for the starting page index; read by readStateFromBundle and written back by
	 * onSaveInstanceState.
	 */
	public static final String EXT_INDEX = "index";

	private static final Logger LOG = LoggerFactory.getLogger(ScrollableDetailFragment.class);

	/**
	 * Index of the page on screen; stays 0 when no bundle is given, and Bundle.getInt also returns
	 * 0 when the key is absent.
	 */
	private int _curPos = 0;

	private ViewPager _pager;
	private ImageView _btnDownload;
	private TextView _btnPreview;
	private ImageView _btnShare;
	private TextView _btnUse;

	/**
	 * True while the pager is dragging or settling, so the delayed load skips loading bitmaps in
	 * the middle of a swipe.
	 */
	protected boolean _isScrolling;

	private ExectionLoop _uiLoop;
	private DownloadSupport _downloadSupport;
	private BitmapAgent _downloadedBitmapAgent;

	private List<Pin> _pins;
	private String _tag;
	/**
	 * The pin at _curPos; reSetOperator uses it for the button state, and incoming download
	 * bitmaps are matched against it.
	 */
	private Pin _curPin;
	private String _listId;
	private SectionLoader<SectionResponse> _loader;
	/**
	 * Pending list load; it is set to null once the response arrives and detached in onDestroy if
	 * still pending.
	 */
	private BusinessServerAgent.SignalTransaction _curTrans;

	private ScrollDetailAdapter _adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are read first so that _curPos, _tag and _listId are set before the list is
		// fetched or indexed.
		readStateFromBundle(getArguments());
		RoseApplication app = (RoseApplication) getActivity().getApplication();
		_downloadSupport = app.getObj(DownloadSupport.class);
		// Registered here and unregistered in onDestroy, so the listener lives as long as the
		// fragment.
		_downloadSupport.registerListener(this);
		_downloadedBitmapAgent = app.getObj("local_download");
		_uiLoop = app.getObj("ui_loop");
		 _loader = new SectionLoader<SectionResponse>(app);
		// A list already held by ListSyncHelper skips the request; _curPos must be a valid index
		// into it, or get throws.
		_pins = ListSyncHelper.getList();
		if (_pins == null) {
			loadPins();
		} else {
			_curPin = _pins.get(_curPos);
		}
	}

	private void loadPins() {
		_curTrans = _loader.load(buildRequest(), SectionResponse.class,
				new SectionLoader.OnLoadedListener<SectionResponse>() {

					@Override
					public void onLoaded(SectionResponse resp, boolean fromCache) {
						// Cleared before handling, so cancelLoadPins does not detach a transaction
						// that has already finished.
						_curTrans = null;
						onResponse(resp);
					}
				});

	}

	private SectionRequest buildRequest() {
		return new SectionRequest().setTag(_tag).setCategoryId(_listId).setTopicId(_listId).setLimit(Constants.PAGE_SIZE);
	}

	protected void onResponse(SectionResponse resp) {
		// The response can arrive after the activity is gone; nothing is touched then.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		if (resp != null && resp.getPins() != null && resp.getPins().length > 0) {
			// Replaces the list with a copy of the response array; _curPos is then used as an
			// index into this new list.
			_pins = new ArrayList<Pin>();
			for (Pin pin : resp.getPins()) {
				_pins.add(pin);
			}
			_curPin = _pins.get(_curPos);
			// If the view is not built yet, onCreateView and onViewCreated build it later, since
			// _pins is now set.
			if (_pager != null) {
				initView();
				delayLoadBitmaps();
			}
		} else if (_pins == null) {
			// An empty or null response with no list at all closes the activity; an existing list
			// is kept as it is.
			getActivity().finish();
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Saved state overrides the arguments read in onCreate; the restored _curPos is reapplied
		// when the delayed load calls setCurrentItem.
		readStateFromBundle(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same keys as the arguments, so readStateFromBundle can read either bundle.
		outState.putInt(EXT_INDEX, _curPos);
		outState.putString(Constants.SECTION_TAG, _tag);
		outState.putString(EXT_ID, _listId);
	}

	private void readStateFromBundle(Bundle bundle) {
		if (bundle != null) {
			_tag = bundle.getString(Constants.SECTION_TAG);
			_listId = bundle.getString(EXT_ID);
			_curPos = bundle.getInt(EXT_INDEX);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the pending list load, the adapter's bitmap loads, the page bitmaps and the
		// download listener; the adapter is null if the list never arrived.
		cancelLoadPins();
		if (_adapter != null) {
			_adapter.cancelLoadBitmap();
		}
		FragmentHelper.releaseImageViewableBitmaps(_pager);
		_downloadSupport.unregisterListener(this);
	}

	private void cancelLoadPins() {
		if (_curTrans != null) {
			try {
				// A failure to detach is printed and ignored, so the rest of onDestroy still runs.
				_curTrans.detach();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.scrollable_detail, null);
		_pager = (ViewPager) root.findViewById(R.id.detail_pager);
		_btnDownload = (ImageView) root.findViewById(R.id.btn_download);
		_btnPreview = (TextView) root.findViewById(R.id.btn_preview);
		_btnUse = (TextView) root.findViewById(R.id.btn_use);
		_btnShare = (ImageView) root.findViewById(R.id.btn_share);
		_btnDownload.setOnClickListener(this);
		_btnPreview.setOnClickListener(this);
		_btnUse.setOnClickListener(this);
		_btnShare.setOnClickListener(this);
		// With a known list the adapter is set now; otherwise onResponse sets it when the list
		// arrives.
		if (_pins != null) {
			initView();
		}
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (_pins != null) {
			// Jumps to the starting page without animation, then refreshes the buttons and
			// schedules the bitmap load.
			_pager.setCurrentItem(_curPos, false);
			reSetOperator();
			delayLoadBitmaps();
		}
	}

	private void initView() {
		// A new adapter and page listener are made on each call, so a later onResponse replaces
		// both.
		_adapter = new ScrollDetailAdapter(getActivity(), _pins);
		_pager.setAdapter(_adapter);
		_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Only the position and pin change on selection; the button state waits until
				// scrolling is idle.
				_curPos = position;
				_curPin = _pins.get(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE) {// 滑动结束
					_isScrolling = false;
					reSetOperator();
					// Re-enabled on every idle state, even while a wallpaper is still being set.
					enableSetWallpaper(true);
					delayLoadBitmaps();
				} else {
					_isScrolling = true;
					_adapter.cancelLoadBitmap();// 如果正在滑动，取消之前的加载图片请求
				}
			}
		});
	}

	protected void delayLoadBitmaps() {
		// If a swipe starts within the 500 ms, _isScrolling is true and the load is skipped; the
		// next idle state schedules another.
		_uiLoop.schedule(new Runnable() {

			@Override
			public void run() {
				if (_adapter != null && !_isScrolling) {
					_pager.setCurrentItem(_curPos, false);
					_adapter.loadAllChildrenBitmap(_pager);
				}
			}
		}, 500l);
	}

	private View getCurrentPage() {
		// The pager keeps its children in the order they were added, not by position, so the page
		// is found by the position its adapter gives it.
		for (int i = 0; i < _pager.getChildCount(); i++) {
			if (_adapter.getItemPosition(_pager.getChildAt(i)) == _curPos) {
				return _pager.getChildAt(i);
			}
		}
		return null;
	}

	protected void reSetOperator() {
		// A pin that is already downloaded, or is downloading, cannot be downloaded again.
		if (_downloadSupport.isDownloaded(_curPin) || _downloadSupport.isDownloading(_curPin)) {
			_btnDownload.setEnabled(false);
			_btnDownload.setImageResource(R.drawable.ic_tool_download_disabled);
		} else {
			_btnDownload.setEnabled(true);
			_btnDownload.setImageResource(R.drawable.selector_detail_download);
		}
	}

	private void enableSetWallpaper(boolean enable) {
		// The text colour is switched together with the enabled state so the disabled button looks
		// grey.
		_btnUse.setTextColor(getResources().getColor(enable ? R.color.white : R.color.text_disabled));
		_btnUse.setEnabled(enable);
	}

	@Override
	public void onClick(View v) {
		// Until the pin list has come from the server there is no pin to act on.
		if (null == _pins) {
			return;
		}
		// The pin is taken by _curPos, not from _curPin.
		final Pin pin = _pins.get(_curPos);
		switch (v.getId()) {
		case R.id.btn_download:
			goDownload(pin);
			// 禁掉下载按钮
			reSetOperator();
			break;
		case R.id.btn_preview:
			onPreview(pin);
			break;
		case R.id.btn_use:
			ToastUtil.show(getResources().getString(R.string.set_wallpaper_start));
			// Stays disabled until doSetWallpaper fails and enables it again.
			enableSetWallpaper(false);
			setWallpaper(pin);
			break;
		case R.id.btn_share:
			ShareHelper.share(getActivity(), pin);
			break;
		}
	}

	private void setWallpaper(final Pin pin) {
		BitmapAgent.BitmapTransaction setWallpaperTask = _downloadedBitmapAgent.createBitmapTransaction();
		// Fetches the picture with one retry at priority 5; a received or cached bitmap goes to
		// doSetWallpaper, and a failure passes null so the error path runs.
		setWallpaperTask.loadAnyway(
				FormatUtil.parseUri(pin.getPictureUrl()),
				pin,
				new BitmapAgent.BitmapReactor<Pin>() {

					@Override
					public void onStartLoadFromDisk(Pin pin1) throws Exception {
					}

					@Override
					public void onStartDownload(Pin pin1) throws Exception {
					}

					@Override
					public void onContentTypeReceived(Pin pin1, String contentType) throws Exception {
					}

					@Override
					public void onBitmapReceived(Pin pin1, CompositeBitmap bitmap) throws Exception {
						doSetWallpaper(bitmap);
					}

					@Override
					public void onBitmapCached(Pin pin1, CompositeBitmap bitmap, boolean inMemoryCache) throws Exception {
						doSetWallpaper(bitmap);
					}

					@Override
					public void onTransportInactived(Pin pin1) throws Exception {
					}

					@Override
					public void onTransportActived(Pin pin1) throws Exception {
						// Called off the UI thread, so the toast is shown through asyncShow.
						ToastUtil.asyncShow(getActivity().getString(R.string.use_wallpaper_setting));
					}

					@Override
					public void onTransactionFailure(Pin pin1, int failureReason) throws Exception {
						doSetWallpaper(null);
					}

					@Override
					public void onProgress(Pin pin1, long currentByteSize, long totalByteSize) throws Exception {
					}
				}, null, new TransactionPolicy().maxRetryCount(1).priority(5));
	}
	
	protected void doSetWallpaper(CompositeBitmap bitmap) {
		if (bitmap != null)
		{
			Bitmap sysBitmap = null;
			try
			{
				// The bitmap returned here is recycled in the finally block after it is set, on
				// success and on IOException alike.
				sysBitmap = SystemUtil.enlargeHeightAndRepeatWidth(getActivity(), bitmap);
				WallpaperManager.getInstance(getActivity()).setBitmap(sysBitmap);
				ToastUtil.asyncShow(getActivity().getString(R.string.use_wallpaper_succeed));
				// Success returns before the error toast below, but the finally block still
				// recycles the bitmap.
				return;
			}
			catch (IOException e)
			{
				LOG.warn("exception when WallpaperManager's setBitmap using bitmap({})", bitmap);
			}
			finally
			{
				if (null != sysBitmap)
				{
					sysBitmap.recycle();
				}
			}
		}
		
		// Reached on a null bitmap or an IOException, so the use button is enabled again for a
		// retry.
		// Called from the agent's reactor, so the toast and the button go through the UI loop.
		ToastUtil.asyncShow(getActivity().getString(R.string.use_wallpaper_error));
		_uiLoop.submit(new Runnable() {
			@Override
			public void run() {
				enableSetWallpaper(true);
			}
		});

	}

	private void goDownload(Pin pin) {
		// Progress arrives through the DownloadListener registered in onCreate.
		_downloadSupport.start(pin);
	}

	private void onPreview(Pin pin) {
		FragmentHelper.showPreview(getActivity(), pin);
	}

	private void onBitmapFinished(Pin pin, CompositeBitmap bitmap) {
		// A bitmap for a pin the user has swiped away from is ignored.
		if (_curPin.equals(pin) && bitmap != null) {
			// getCurrentPage returns null when no child of the pager matches _curPos.
			_adapter.setHDImage(getCurrentPage(), bitmap);
		}
	}

	@Override
	public BitmapAgent.BitmapReactor<Pin> genBlobReactor(Pin pin) {
		// Only the current pin gets a reactor; any other pin gets null.
		if (_curPin.equals(pin)) {
			return new BitmapAgent.BitmapReactor<Pin>() {
				@Override
				public void onBitmapReceived(Pin pin, CompositeBitmap bitmap) throws Exception {
					onBitmapFinished(pin, bitmap);
				}

				@Override
				public void onBitmapCached(Pin pin, CompositeBitmap bitmap, boolean inMemoryCache) throws Exception {
					onBitmapFinished(pin, bitmap);
				}

				@Override
				public void onTransportInactived(Pin pin) throws Exception {
				}

				@Override
				public void onTransportActived(Pin pin) throws Exception {
				}

				@Override
				public void onProgress(Pin pin, long currentByteSize, long totalByteSize) throws Exception {
				}

				@Override
				public void onTransactionFailure(Pin pin, int failureReason) throws Exception {
				}

				@Override
				public void onStartLoadFromDisk(Pin pin) throws Exception {
				}

				@Override
				public void onStartDownload(Pin pin) throws Exception {
				}

				@Override
				public void onContentTypeReceived(Pin pin, String contentType) throws Exception {
				}
			};
		} else {
			return null;
		}
	}

	@Override
	public void onStarted(Pin pin, float percent) {
	}

	@Override
	public void onProgress(Pin pin, float percent) {
	}

	@Override
	public void onFinish(Pin pin) {
	}
}
