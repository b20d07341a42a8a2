/*
 * Previews a wallpaper, either a still picture or a live video, behind a simulated launcher
 * desktop, with a banner of pins to choose from. onCreate gathers shared services from the
 * application and picks a starting pin index. onCreateView inflates the subclass layout, the
 * wallpaper views and buttons, and, when launcher data loaded, the desk pager, bottom dock and
 * page indicator. Selecting a banner item sets curPinIdx and runs changeWallpaper, which cancels
 * earlier work and either shows a cached picture or video or starts a download; a download
 * requested while the banner is moving is postponed until it settles. Swiping desk pages scrolls
 * the wallpaper in parallax through _scrollFactor, which is derived from the picture's scaled
 * width.
 */
package com.huaban.bizhi.fragment;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.adapter.LauncherPageAdapter;
import com.huaban.bizhi.adapter.SeriBannerAdapter;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.helper.BitmapGenerator;
import com.huaban.bizhi.helper.ColorHelper;
import com.huaban.bizhi.helper.DeviceHelper;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.InnerLiveHelper;
import com.huaban.bizhi.helper.PinHelper;
import com.huaban.bizhi.helper.WallpaperWorker;
import com.huaban.bizhi.stat.ActionRecord;
import com.huaban.bizhi.util.FileUtil;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.ImageUtil;
import com.huaban.bizhi.util.ScreenUtil;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.bizhi.util.launcher.ItemModel;
import com.huaban.bizhi.util.launcher.LauncherHolder;
import com.huaban.bizhi.util.launcher.LauncherScreen;
import com.huaban.bizhi.widget.AlphaProxy;
import com.huaban.bizhi.widget.NumberProgressBar;
import com.huaban.bizhi.widget.PagerIndicator;
import com.huaban.bizhi.widget.ReboundViewPager;
import com.huaban.bizhi.widget.ecogallery.EcoGallery;
import com.huaban.bizhi.widget.ecogallery.EcoGalleryAdapterView;
import com.huaban.wallpaper.R;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.brasatra.android.bitmap.BitmapAgent;
import org.brasatra.android.bitmap.CompositeBitmap;
import org.brasatra.android.bitmap.CompositeBitmapDrawable;
import org.brasatra.android.view.SIVHolder;
import org.brasatra.android.view.SIVLoader;
import org.brasatra.android.view.SmartImageView;
import org.brasatra.idiom.ArgsHandler;
import org.brasatra.idiom.ExectionLoop;
import org.brasatra.idiom.Function;
import org.brasatra.idiom.InterfaceUtils;
import org.brasatra.idiom.block.Blob;
import org.brasatra.rosa.api.BlobAgent;
import org.brasatra.rosa.api.TransactionPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the layout, the pin list, the current pin and banner visibility. The banner
 * and its adapter exist only after initBanner runs; refreshBanner checks for the adapter, but
 * delaySelectBanner uses _seriBanner directly.
 */
public abstract class SimulateFragment extends AbsFragment implements
		EcoGalleryAdapterView.OnItemSelectedListener {
	private static final Logger LOG = LoggerFactory
			.getLogger(SimulateFragment.class);
	
	/**
	 * Only scrollWallpaperBy applies this gain. For example, a 100 px drag with a factor of 0.6
	 * moves the wallpaper 100*0.6*1.5 = 90 px.
	 */
	private static final float SCROLL_GAIN = 1.5f;

	private View _mainView;

	protected RoseApplication _context;
	protected ExectionLoop _uiLoop;

	private SIVLoader _wallpaperLoader;
	private WallpaperWorker _wallpaperWorker;

	private BitmapAgent _previewBitmapAgent;
	private BlobAgent _blobAgent;

	private HorizontalScrollView _scrollView;
	private SmartImageView _wallpaper;
	private VideoView _videoView;
	private ImageView _blurImage;
	private NumberProgressBar _progressBar;
	private ImageView _dragGuide;

	private ImageView _btnViewIcons;
	private ImageView _btnOperator;
	protected ImageView _btnCate;
	protected ImageView _btnUse;

	private View _topBar;
	private View _launcherLayout;

	private LauncherPageAdapter _pageAdapter;
	private ReboundViewPager _deskPager;
	
	private PagerIndicator _indicator;
	/**
	 * Loaded once in initData. When it is null, no desk views are built, so _launcherLayout,
	 * _deskPager, _pageAdapter and _indicator stay null.
	 */
	private LauncherScreen launchers;

	// 是否banner 在不滚动的状态
	private boolean isBannerIdle = true;
	// banner停止滚动后是否需要加载壁纸
	private boolean isNeedLoadAfterIdle = false;
	/**
	 * Holds the desired icon state. The visibility button flips it before onBtnVisibleClick
	 * applies it, and onViewCreated sets it false so the desk starts hidden.
	 */
	private boolean isNeedShowIcons = true;

	/**
	 * Wallpaper pixels scrolled per desk pixel. It stays 0 until resetScrollFactor computes it,
	 * and while it is at most 0 both scroll methods do nothing.
	 */
	private float _scrollFactor = 0;

	private int _layoutId;
	
	protected EcoGallery _seriBanner;
	protected SeriBannerAdapter _bannerAdapter;

	/**
	 * Index of the current pin in the banner. It picks the placeholder color in showOrLoadPicture
	 * and lets delayShowBlur drop blur results that belong to an earlier selection.
	 */
	protected int curPinIdx = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast requires the application to be a RoseApplication; the loop and agents below are
		// looked up from it by key or by class.
		_context = (RoseApplication) getActivity().getApplication();

		_uiLoop = _context.getObj("ui_loop");
		_previewBitmapAgent = _context.getObj(BitmapAgent.class);
		_blobAgent = _context.getObj(BlobAgent.class);

		// Each load gets a fresh reactor from genShowProgressReactor, so picture downloads report
		// to the progress bar.
		_wallpaperLoader = new SIVLoader(_context,
				_context.getObj("local_download"), _uiLoop,
				new Function<SIVLoader.SIVContext, BitmapAgent.BitmapReactor<SmartImageView>>() {
					@Override
					public BitmapAgent.BitmapReactor<SmartImageView> apply(SIVLoader.SIVContext ctx) {
						return genShowProgressReactor();
					}
				});

		// Turns the worker's 0..1 progress into a 0..100 bar value, e.g. 0.42 becomes 42. The same
		// worker is used by the use button and handed to the popup.
		_wallpaperWorker = new WallpaperWorker(getActivity())
				.setProgressListener(new WallpaperWorker.ProgressListener() {
					@Override
					public void onProgress(float progress) {
						_progressBar.setProgress((int) (progress * 100));
					}
				});

		// Read once here so that onCreateView can inflate it later.
		_layoutId = getLayoutId();

		initData();
		initCurPos();
	}

	/**
	 * Protected so subclasses can supply launchers first; the set is only fetched while the field
	 * is still null.
	 */
	protected void initData() {
		if (null == launchers) {
			launchers = LauncherHolder.getSet(getActivity());
		}
	}

	/**
	 * With fewer than four pins the middle one is chosen, e.g. 3 pins give 1 and an empty list
	 * gives 0. A null list or four or more pins give 2.
	 */
	private void initCurPos() {
		List<Pin> pins = getCurPins();
		if (pins != null && pins.size() < 4) {
			curPinIdx = pins.size() / 2;
		} else {
			curPinIdx = 2;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_mainView = inflater.inflate(_layoutId, null);
		initDeskView();
		initDragGuide();
		return _mainView;
	}

	private void initDragGuide() {
		_dragGuide = (ImageView) _mainView.findViewById(R.id.arrow_drag);
	}

	protected void dragAnimBoth() {
		dragAnim(R.anim.arrow_both);
	}

	protected void dragAnimUp() {
		dragAnim(R.anim.arrow_up);
	}

	protected void dragAnimDown() {
		dragAnim(R.anim.arrow_down);
	}

	/**
	 * Casts the current drawable, so one of dragAnim's animation drawables must already be set.
	 */
	protected void dragAnimStop() {
		final AnimationDrawable anim = (AnimationDrawable) _dragGuide
				.getDrawable();
		anim.stop();
	}

	/**
	 * If the resource fails to load, the previous image stays and nothing is started. The start is
	 * deferred by 20 ms through the UI loop instead of running at once.
	 */
	private void dragAnim(int resId) {
		try {
			_dragGuide.setImageResource(resId);
		} catch (Throwable t) {
			// ignore animations that fail to load
			return;
		}
		final AnimationDrawable anim = (AnimationDrawable) _dragGuide
				.getDrawable();
		_uiLoop.schedule(new Runnable() {
			@Override
			public void run() {
				anim.start();
			}
		}, 20);
	}

	/**
	 * The wallpaper and buttons are set up in every case, while the desk parts need launchers.
	 * initIndicator runs last because its count comes from the pager adapter.
	 */
	private void initDeskView() {
		initWallpaper();
		initOperators();

		if (launchers == null) {
			LOG.warn("can't fetch launcher items!");
			return;
		}

		ViewStub deskStub = (ViewStub) _mainView.findViewById(R.id.preview_stub);
		_launcherLayout = deskStub.inflate();
		
		initDeskPager();
		initDeskBottom();

		initIndicator();
	}

	private void initWallpaper() {
		_scrollView = (HorizontalScrollView) _mainView.findViewById(R.id.scroll_view);
		_wallpaper = (SmartImageView) _mainView.findViewById(R.id.preview_image);
		_videoView = (VideoView) _mainView.findViewById(R.id.video_view);
		_blurImage = (ImageView) _mainView.findViewById(R.id.blurred_image);

		_videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				LOG.error("play error[{},{}]", what, extra);
				return true;// 不显示
			}
		});

		// Gives the views a default size before any pin's dimensions are known.
		initWallpaperSize();
	}
	
	protected void jumpToCategory() {
		FragmentHelper.startFragment(getActivity(), CategoryFragment.class.getCanonicalName());
	}
	
	protected void jumpToLocal() {
		FragmentHelper.startFragment(getActivity(), LocalNewFragment.class.getCanonicalName());
	}

	private void initOperators() {
		_topBar = _mainView.findViewById(R.id.preview_topbar);
		_progressBar = (NumberProgressBar) _mainView
				.findViewById(R.id.load_progress);

		_btnCate = (ImageView) _mainView.findViewById(R.id.btn_cate);
		_btnUse = (ImageView) _mainView.findViewById(R.id.btn_use);
		_btnViewIcons = (ImageView) _mainView.findViewById(R.id.btn_visible);
		_btnOperator = (ImageView) _mainView.findViewById(R.id.btn_operation);

		_btnCate.setOnClickListener(_btnListener);
		_btnUse.setOnClickListener(_btnListener);
		_btnViewIcons.setOnClickListener(_btnListener);
		_btnOperator.setOnClickListener(_btnListener);
	}

	/**
	 * Acts only when the state changes. A disabled button shows the pressed image.
	 */
	protected void setOperatorEnable(boolean enable) {
		if (_btnOperator != null && _btnOperator.isEnabled() != enable) {
			_btnOperator.setEnabled(enable);
			_btnOperator.setImageResource(enable ? R.drawable.imgbtn_operation_open : R.drawable.btn_open_pressed);
		}
	}

	/**
	 * Does nothing without a launcher layout, and then the banner is not toggled either. Showing
	 * the icons also realigns the wallpaper with the current desk page, and the banner follows the
	 * icons' visibility.
	 */
	protected void onBtnVisibleClick() {
		if (_launcherLayout != null) {
			if (isNeedShowIcons) {
				_btnViewIcons.setImageResource(R.drawable.imgbtn_visible_hide);
				_launcherLayout.setVisibility(View.VISIBLE);
				scrollWallpaperPage(getCurPage());
			} else {
				_btnViewIcons.setImageResource(R.drawable.imgbtn_visible_show);
				_launcherLayout.setVisibility(View.GONE);
			}
			showOrHideBanner(isNeedShowIcons);
		}
	}

	/**
	 * The desk offset is page index times screen width, and scrollWallpaperTo scales it. For
	 * example, page 2 on a 1080 px screen gives 2160, which becomes 648 px with a factor of 0.3.
	 */
	private void scrollWallpaperPage(int pageIdx) {
		scrollWallpaperTo(ScreenUtil.getScreenWidth(_context) * pageIdx);
	}

	/**
	 * The adapter is created once per fragment and reused if the view is rebuilt.
	 */
	private void initDeskPager() {
		if (_pageAdapter == null) {
			_pageAdapter = new LauncherPageAdapter(getActivity(), launchers.getScrollPages());
		}
		_deskPager = (ReboundViewPager) _launcherLayout.findViewById(R.id.launcher_pager);
		_deskPager.setAdapter(_pageAdapter);
		// A settled page aligns the wallpaper and the indicator. A drag moves the wallpaper by the
		// negated offset and hides the banner until the pager rebounds.
		_deskPager.setPageListener(new ReboundViewPager.OnPageListener() {
			@Override
			public void onSelected(int position) {
				scrollWallpaperPage(position);
				changeIndicator(position);
			}

			@Override
			public void onScrolled(int num) {
				scrollWallpaperBy(-num);
				showOrHideBanner(false);
			}

			@Override
			public void onRebound() {
				showOrHideBanner(true);
			}
		});
	}

	private void initIndicator() {
		_indicator = (PagerIndicator) _mainView.findViewById(R.id.launcher_indicator);
		_indicator.setCount(getPagesCount());
	}

	private void changeIndicator(int position) {
		_indicator.setPosition(position);
	}


	/**
	 * Must run after initDeskPager, because icons are set through _pageAdapter. Each icon gets
	 * equal weight, and the loop stops once the dock holds five or more children.
	 */
	private void initDeskBottom() {
		LinearLayout deskBottom = (LinearLayout) _launcherLayout.findViewById(R.id.launcher_bottom);
		
		// getBottomPage() is dereferenced directly, so the launcher set must provide a bottom
		// page.
		List<ItemModel> items = launchers.getBottomPage().getItems();
		if(items == null || items.size() == 0) {
			return;
		}

		for (ItemModel item : items) {

			SmartImageView child = new SmartImageView(getActivity());
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			param.weight = 1;
			child.setLayoutParams(param);

			_pageAdapter.setItemIcon(child, item);
			
			deskBottom.addView(child);

			if (deskBottom.getChildCount() >= 5) {
				break;
			}
		}
	}

	/**
	 * Needs the desk pager; callers reach this only after checking _launcherLayout, which exists
	 * only together with the pager.
	 */
	private int getCurPage() {
		return _deskPager.getCurrentItem();
	}

	protected int getPagesCount() {
		return _pageAdapter.getCount();
	}

	/**
	 * The use button records the action and applies the current pin. The operation button hides
	 * itself until the popup is dismissed.
	 */
	private final View.OnClickListener _btnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_cate:
				jumpToCategory();
				break;
			case R.id.btn_use:
				ActionRecord.fastUse(getActivity(), getCurPin());
				_wallpaperWorker.work(getCurPin());
				break;
			case R.id.btn_visible:
				isNeedShowIcons = !isNeedShowIcons;
				onBtnVisibleClick();
				break;
			case R.id.btn_operation:
				v.setVisibility(View.INVISIBLE);
				showMenuBtns();
				break;
			default:
				break;
			}
		}
	};

	private void showMenuBtns() {
		PopupBtnFragment df = new PopupBtnFragment().setPin(getCurPin())
				.setWallpaperWorker(_wallpaperWorker)
				.setOnDismissListener(new PopupBtnFragment.OnDismissListener() {
					@Override
					public void onDismiss() {
						_btnOperator.setVisibility(View.VISIBLE);
					}
				});
		try {
			df.show(getFragmentManager(), "popup_btns");
		} catch (Exception ignore) {
			// no popup, so no dismiss will bring the button back
			_btnOperator.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the desk on its middle page without animation, e.g. page 2 of 5. It then forces the
	 * icons hidden, which also hides the banner through showOrHideBanner(false).
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		if (_deskPager != null) {
			int count = _deskPager.getPagerCount();
			_deskPager.setCurrentItem(count / 2, false);
		}

		isNeedShowIcons = false;
		onBtnVisibleClick();
	}

	protected abstract int getLayoutId();

	protected abstract void hideOrShowBanner();

	protected abstract void showOrHideBanner(boolean isShow);

	protected abstract List<Pin> getCurPins();

	protected abstract Pin getCurPin();

	/**
	 * Each resume reloads the banner data and redisplays the wallpaper for the current pin.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		refreshBanner();
	}
	
	
	/**
	 * Because selection callbacks fire during a fling, onItemSelected can run while the banner is
	 * still moving. That is why loads started from changeWallpaper check isBannerIdle and
	 * otherwise set isNeedLoadAfterIdle.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void initBanner() {
		_seriBanner = (EcoGallery) _mainView.findViewById(R.id.series_banner);

		if (_bannerAdapter == null) {
			_bannerAdapter = genBannerAdapter();
		}
		_seriBanner.setAdapter(_bannerAdapter);
		// The banner is on screen from the start, so its thumbs load as its cells are filled.
		_bannerAdapter.setVisible(true);
		
		_seriBanner.setCallbackDuringFling(true);
		_seriBanner.setOnScrollListener(new EcoGallery.OnScrollListener() {
			@Override
			public void onScrollStateChanged(int scrollState) {
				// A load postponed while the banner was moving runs once it settles.
				isBannerIdle = (scrollState == SCROLL_STATE_IDLE);
				_bannerAdapter.scrollStateChanged(scrollState);
				if (isBannerIdle && isNeedLoadAfterIdle) {
					isNeedLoadAfterIdle = false;
					tryLoadWallpaper();
				}
			}
		});

		_seriBanner.setOnItemSelectedListener(this);
	}

	@Override
	public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position,
			long id) {
		curPinIdx = position;
		changeWallpaper();
	}

	@Override
	public void onNothingSelected(EcoGalleryAdapterView<?> parent) {
	}

	/**
	 * Selects with animation 200 ms later on the UI loop; initBanner must have run first.
	 */
	protected void delaySelectBanner(final int position) {
		_uiLoop.schedule(new Runnable() {
			@Override
			public void run() {
				_seriBanner.setSelection(position, true);
			}
		}, 200);
	}

	/**
	 * Overridable factory; the default adapter holds the current pin list.
	 */
	protected SeriBannerAdapter genBannerAdapter() {
		return new SeriBannerAdapter(getActivity(), getCurPins());
	}

	protected void setWallPaperDrawable(Drawable drawable) {
		_wallpaper.replaceDrawable(drawable);
	}

	/**
	 * Returns early without a wallpaper view or a current pin. Otherwise it cancels any apply in
	 * progress, resets the bar and clears a postponed load. Loader tasks are cancelled only when
	 * no video was showing. A video is stopped only when switching to a picture.
	 */
	private void changeWallpaper() {
		boolean isPrePlayVideo = false;
		Pin pin = getCurPin();

		if (_wallpaper == null || pin == null)
			return;

		_wallpaperWorker.cancel();
		_progressBar.setProgress(0);

		isNeedLoadAfterIdle = false;
		// Read before any change, so that a video from the previous pin is stopped only when one
		// was actually shown. A video still downloading for the previous pin is detached either way.
		isPrePlayVideo = _videoView.getVisibility() == View.VISIBLE;

		boolean isLive = PinHelper.isLive(pin);
		detachVideoTrans();
		if (!isPrePlayVideo) {
			_wallpaperLoader.cancelCurrentTasks();
		}

		if (isLive) {
			showOrLoadVideo(pin);
		} else {
			if (isPrePlayVideo) {
				stopVideo();
			}
			showOrLoadPicture(pin);
		}
	}

	/**
	 * Runs after the banner settles and reads the current pin again, so the load matches the final
	 * selection rather than one passed during the fling.
	 */
	private void tryLoadWallpaper() {
		Pin pin = getCurPin();

		if (PinHelper.isLive(pin)) {
			loadVideo(pin);
		} else {
			tryLoadPicture();
		}
	}

	/**
	 * The index-based color is a placeholder behind the image. When the full picture is in memory,
	 * the bar reads 100 and the blur is hidden. Otherwise the bar is reset, fillImage has already
	 * started or postponed the download, and a cached thumbnail with its blur is shown if
	 * available.
	 */
	private void showOrLoadPicture(Pin pin) {
		_wallpaper.setBackgroundColor(ColorHelper.genColor(curPinIdx));

		if (!fillImage(pin.getPictureUrl())) {
			_progressBar.setProgress(0);
			tryFillPreview(_wallpaper, pin.getThumbUrl());
		} else {
			_progressBar.setProgress(100);
			_blurImage.setVisibility(View.GONE);
		}

		// Resizing and parallax are skipped while the banner moves or without a desk, so the view
		// keeps its previous size until a selection arrives while idle.
		if (isBannerIdle && _launcherLayout != null) {
			resetScrollFactor(resetWallpaperSize(pin.getPictureWidth(),
					pin.getPictureHeight()));
			scrollWallpaperPage(getCurPage());
		}
	}

	/**
	 * Registers the wallpaper view with the loader and forces one load pass.
	 */
	private void tryLoadPicture() {
		_wallpaperLoader.addView(_wallpaper);
		_wallpaperLoader.enableForceLoadBitmaps();
		_wallpaperLoader.tryForceLoadBitmapsOnce();
	}

	/**
	 * A cached file plays at once. A bundled pin with no file leaves the screen unchanged.
	 * Otherwise the download starts now or after the banner settles, and the thumbnail stays
	 * visible meanwhile.
	 */
	private void showOrLoadVideo(final Pin pin) {
		if (!showVideo(pin)) {
			if (!InnerLiveHelper.isInner(pin)) {
				if (isBannerIdle) {
					loadVideo(pin);
				} else {
					isNeedLoadAfterIdle = true;
				}

				_scrollView.setVisibility(View.VISIBLE);

				tryFillPreview(_wallpaper, pin.getThumbUrl());
			}
		}
	}

	/**
	 * The current video download. loadVideo replaces it and detachVideoTrans clears it; failure
	 * callbacks compare against it to ignore transactions that are no longer current.
	 */
	private BlobAgent.BlobTransaction _videoTrans = null;
	
	/**
	 * The download allows one retry at priority 5. Its reactor keeps this transaction so callbacks
	 * can tell whether it is still current.
	 */
	private void loadVideo(Pin pin) {
		_videoTrans = _blobAgent.createBlobTransaction();
		URI uri = FormatUtil.parseUri(pin.getLive().getPreview());
		_videoTrans.start(
				uri, 
				pin, 
				genVideoReactor(pin, uri, _videoTrans), 
				new TransactionPolicy()
					.maxRetryCount(1)
					.priority(5)
				);
	}

	/**
	 * Wraps the fetch reactor with InterfaceUtils.genAsyncImpl, passing the UI loop and the
	 * ref-counted argument guard.
	 */
	private BlobAgent.BlobReactor<Pin> genVideoReactor(final Pin pin, final URI uri, final BlobAgent.BlobTransaction videoTrans) {
		return InterfaceUtils.genAsyncImpl(
				BlobAgent.BlobReactor.class, 
				genFetchBlobReactor(pin, uri, videoTrans),
				_uiLoop,
				ArgsHandler.Consts._REFCOUNTED_ARGS_GUARD);
	}
	
	/**
	 * Progress and completion are used only while the downloaded pin still equals the current pin,
	 * and failures only while this transaction is still _videoTrans. For example, 2.5 MB of 5 MB
	 * gives 0.5, so the bar shows 50 and the blur alpha is 0.5.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private BlobAgent.BlobReactor<Pin> genFetchBlobReactor(final Pin pin, final URI uri, final BlobAgent.BlobTransaction videoTrans) {
		return new BlobAgent.BlobReactor<Pin>() {
			@Override
			public void onTransportActived(final Pin ctx) throws Exception {
			}

			@Override
			public void onTransportInactived(final Pin ctx) throws Exception {
			}

			@Override
			public void onContentTypeReceived(final Pin ctx, final String contentType) throws Exception {
			}

			@Override
			public void onProgress(final Pin pin, final long currentByteSize, final long totalByteSize) throws Exception {
				if (pin.equals(getCurPin())) {
					showProgress((float)currentByteSize / totalByteSize);
				}
			}

			@Override
			public void onBlobReceived(final Pin ctx, final Blob blob) throws Exception {
				if (pin.equals(getCurPin())) {
					completeVideo(ctx, blob);
				}
			}

			@Override
			public void onTransactionFailure(final Pin ctx, final int failureReason) throws Exception {
				if (_videoTrans == videoTrans) {
					LOG.warn("video Failure with pin({})/failureReason({})", pin.getPinid(), failureReason);
					ToastUtil.show(new ToastUtil.ToastParams(_context.getString(R.string.net_error)));
				}
			}};
	}

	/**
	 * Bundled pins read their packaged preview; other pins use a per-pin file in the live-preview
	 * location.
	 */
	private String getPreviewVideoPath(Pin pin) {
		return InnerLiveHelper.isInner(pin) ? InnerLiveHelper.getPreview(
				_context, pin) : FilePathHelper.getLivePreviewFile(_context,
				pin.getPinid());
	}

	/**
	 * The file must be written before showVideo, because showVideo plays only a file that exists.
	 */
	protected void completeVideo(final Pin ctx, final Blob blob) {
		if (LOG.isInfoEnabled())
			LOG.info("video download finished, save to disk...");

		String targetPath = getPreviewVideoPath(ctx);

		FileUtil.writeFile(targetPath, blob.genInputStream());

		showVideo(ctx);
	}

	/**
	 * Errors from detach are printed and ignored. The field is cleared anyway, so later callbacks
	 * from that transaction fail the identity check.
	 */
	private void detachVideoTrans() {
		if (_videoTrans != null) {
			try {
				_videoTrans.detach();
			} catch (Exception e) {
				e.printStackTrace();
			}
			_videoTrans = null;
		}
	}

	/**
	 * Shows the picture layer again before stopping playback.
	 */
	private void stopVideo() {
		_scrollView.setVisibility(View.VISIBLE);
		_videoView.setVisibility(View.GONE);
		_videoView.stopPlayback();
	}

	/**
	 * Returns false when there is no path or no file, which makes the caller download. With a
	 * repeat count on Honeycomb or later, playback restarts that many more times, so a repeat of 2
	 * plays three times. Below Honeycomb any repeat loops without end, and a null repeat plays
	 * once. The picture is hidden only when the video is prepared.
	 */
	private boolean showVideo(Pin pin) {
		String videoPath = getPreviewVideoPath(pin);
		if (videoPath != null && new File(videoPath).exists()) {
			_progressBar.setProgress(100);
			_videoView.setVisibility(View.VISIBLE);
			_videoView.setVideoPath(videoPath);

			final Integer repeat = PinHelper.getRepeat(pin);
			if (LOG.isInfoEnabled())
				LOG.info("got video file , start play with repeat {}", repeat);

			MediaPlayer.OnCompletionListener l = null;
			if (DeviceHelper.isHoneycombEnable() && repeat != null) {
				l = new MediaPlayer.OnCompletionListener() {

					private int counter = repeat;

					@Override
					public void onCompletion(MediaPlayer mp) {
						if (counter > 0) {
							counter--;
							_videoView.seekTo(0);
							_videoView.start();
						}
					}
				};
			}
			_videoView.setOnCompletionListener(l);
			_videoView
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							_scrollView.setVisibility(View.GONE);
							if (!DeviceHelper.isHoneycombEnable()
									&& repeat != null)
								mp.setLooping(true);
						}
					});

			_videoView.start();

			return true;
		}
		return false;
	}

	private void initWallpaperSize() {
		// Default size used until a pin supplies its real dimensions.
		resetWallpaperSize(960, 800);
	}

	private int resetWallpaperSize(int pictureW, int pictureH) {
		// reset wallpaper View size by wallpaper ratio;
		int screenH = ScreenUtil.getScreenHeight(_context);
		int screenW = ScreenUtil.getScreenWidth(_context);

		int paramW, paramH;

		// Narrower-than-screen pictures fill the screen's width and keep the ratio in height.
		// Wider-than-screen pictures take the else branch: the height fills the screen and the
		// width keeps the ratio. For example, a 960x800 picture on a 1080x1920 screen gives paramH
		// 1920 and paramW 1920*960/800 = 2304. The returned width feeds resetScrollFactor.
		if ((float) pictureW / pictureH < (float) screenW / screenH) {
			// For example, a 600x1600 picture on a 1080x1920 screen has a ratio of 0.375, below
			// 0.5625, so paramW is 1080 and paramH is 1080*1600/600 = 2880.
			paramW = screenW;
			paramH = (int) ((float) (screenW * pictureH) / pictureW);
		} else {
			paramH = screenH;
			paramW = (int) ((float) (screenH * pictureW) / pictureH);
		}

		resetViewSize(_wallpaper, paramW, paramH);
		resetViewSize(_blurImage, paramW, paramH);

		return paramW;
	}

	/**
	 * Changes the existing LayoutParams object in place, so the view must already have params.
	 */
	private void resetViewSize(View v, int paramW, int paramH) {
		ViewGroup.LayoutParams params = v.getLayoutParams();
		params.width = paramW;
		params.height = paramH;
	}

	/**
	 * Spreads the wallpaper's extra width over the page gaps, measured in screen widths. For
	 * example, paramW 2304, a 1080 px screen and 5 pages give 1224/4/1080 ≈ 0.283, so page 4
	 * (4320) scrolls 1224 px, exactly the extra width. A single page leaves the factor unchanged,
	 * and a picture no wider than the screen gives at most 0, which disables scrolling.
	 */
	private void resetScrollFactor(int paramW) {

		if (launchers == null || launchers.getScrollPages() == null) return;

		int sw = ScreenUtil.getScreenWidth(_context);
		int pageCount = launchers.getScrollPages().size();

		if (pageCount > 1) {
			_scrollFactor = (float) (paramW - sw) / (pageCount - 1) / sw;
		}
	}

	/**
	 * Shows the blur layer at full opacity and passes 0.5*0.5 to BitmapGenerator to make the
	 * source for the blur.
	 */
	private void showBlur(CompositeBitmap bitmap) {
		_blurImage.setVisibility(View.VISIBLE);
		setViewAlpha(_blurImage, 1f);

		Bitmap backBitmap = BitmapGenerator.genBitmapFrom(bitmap, 0.5f * 0.5f);
		delayShowBlur(backBitmap);
	}

	/**
	 * Blurs on a new thread and checks the captured index before and after. A result whose pin is
	 * no longer current is dropped, and the source bitmap is recycled once it has been blurred.
	 */
	private void delayShowBlur(final Bitmap backBitmap) {
		if (backBitmap == null)
			return;

		final int idx = curPinIdx;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (idx != curPinIdx)
					return;

				final Bitmap bm = ImageUtil.blur(_context, backBitmap, 2);

				backBitmap.recycle();

				_uiLoop.submit(new Runnable() {
					@Override
					public void run() {
						if (idx != curPinIdx)
							return;

						resetImageBitmap(_blurImage, bm);
					}
				});
			}
		}).start();
	}

	/**
	 * Recycles the bitmap being replaced, so it must be used by this view alone.
	 */
	private void resetImageBitmap(ImageView iv, Bitmap bm) {
		Drawable d = iv.getDrawable();
		if (d != null) {
			if (d instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) d;
				Bitmap before = bd.getBitmap();
				if (before != null && !before.isRecycled()) {
					before.recycle();
				}
			}
		}

		iv.setImageBitmap(bm);
	}

	// 尝试从内存中加载预览图
	private boolean tryFillPreview(SmartImageView smartIV, String imgUrl) {

		boolean result = false;
		CompositeBitmap bitmap = null;
		try {
			bitmap = _previewBitmapAgent.tryRetainFromMemorySync(new URI(imgUrl));

			if (bitmap == null) {
				return result;
			}

			showBlur(bitmap);

			Drawable d = new CompositeBitmapDrawable(_context.getResources(), bitmap);

			smartIV.replaceDrawable(d);
			result = true;
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} finally {
			if (bitmap != null) {
				bitmap.release();
			}
		}

		return result;
	}

	/**
	 * A null URL returns false and starts nothing. On a memory miss the picture loads now, or
	 * after the banner settles.
	 */
	protected boolean fillImage(final String imgUrl) {
		boolean result = false;

		if (imgUrl != null) {
			SIVHolder holder = getWallpaperHolder();
			holder._url = imgUrl;

			result = setImageView(holder);
			if (!result) {
				if (isBannerIdle) {
					tryLoadPicture();
				} else {
					isNeedLoadAfterIdle = true;
				}
			}
		}

		return result;
	}

	/**
	 * The holder is kept in the view's tag, so it is created once and reused with a new URL each
	 * time.
	 */
	private SIVHolder getWallpaperHolder() {
		Object tag = _wallpaper.getTag();
		if (tag != null) {
			return (SIVHolder) tag;
		} else {
			SIVHolder holder = new SIVHolder();
			holder._view = _wallpaper;
			_wallpaper.setTag(holder);

			return holder;
		}
	}

	/**
	 * On a miss the drawable is cleared, so the previous pin's picture does not stay until the new
	 * one arrives.
	 */
	protected boolean setImageView(final SIVHolder holder) {
		boolean result = false;
		if (holder._url != null && _wallpaperLoader.checkAndTryLoadBitmapFromMemory(holder)) {
			result = true;
		} else {
			holder._view.replaceDrawable(null);
			result = false;
		}
		return result;
	}

	/**
	 * Values above 1 are ignored. The launcher layer fades only while it is visible, and the top
	 * bar fades in every accepted call.
	 */
	protected void changeLauncherAlpha(float alpha) {
		if (alpha > 1f) return;

		if (_launcherLayout != null && _launcherLayout.getVisibility() == View.VISIBLE) {
			setViewAlpha(_launcherLayout, alpha);
		}
		setViewAlpha(_topBar, alpha);
	}
	
	private static void setViewAlpha(View view, float alpha) {
		AlphaProxy.setViewAlpha(view, alpha);
	}

	/**
	 * Reloads the pins, selects calBannerPos() without animation, and redisplays the wallpaper
	 * even when no banner exists.
	 */
	protected void refreshBanner() {
		if (_bannerAdapter != null) {
			List<Pin> pins = getCurPins();
			if (pins != null) {
				_bannerAdapter.setPinsData(pins);
				_seriBanner.setSelection(calBannerPos(), false);
			}
		}
		changeWallpaper();
	}

	/**
	 * Overridable; by default the banner position is the current pin index.
	 */
	protected int calBannerPos() {
		return curPinIdx;
	}

	/**
	 * Posts to the UI loop. The blur fades as progress rises, e.g. 0.3 gives a bar of 30 and a
	 * blur alpha of 0.7.
	 */
	protected void showProgress(final float percent) {
		_uiLoop.submit(new Runnable() {
			@Override
			public void run() {
				_progressBar.setProgress((int) (percent * 100));
				setViewAlpha(_blurImage, 1f - percent);
			}
		});
	}

	protected void scrollWallpaperTo(int target) {
		if (_scrollFactor <= 0) return;

		_scrollView.smoothScrollTo((int)(target * _scrollFactor), 0);
	}

	protected void scrollWallpaperBy(int offset) {
		if (_scrollFactor <= 0) return;

		_scrollView.smoothScrollBy((int)(offset * _scrollFactor * SCROLL_GAIN), 0);
	}

	/**
	 * Download progress moves the bar, and a received or cached bitmap sets it to 100 and makes
	 * the blur fully transparent.
	 */
	private BitmapAgent.BitmapReactor<SmartImageView> genShowProgressReactor() {
		return new BitmapAgent.BitmapReactor<SmartImageView>() {

			@Override
			public void onStartLoadFromDisk(SmartImageView ctx) throws Exception {
			}

			@Override
			public void onStartDownload(SmartImageView ctx) throws Exception {
			}

			@Override
			public void onTransportActived(SmartImageView ctx) throws Exception {
			}

			@Override
			public void onTransportInactived(SmartImageView ctx) throws Exception {
			}

			@Override
			public void onContentTypeReceived(SmartImageView ctx, String contentType) throws Exception {
			}

			@Override
			public void onProgress(SmartImageView ctx, long currentByteSize, long totalByteSize)
					throws Exception {
				showProgress((float)currentByteSize / totalByteSize);
			}

			@Override
			public void onBitmapReceived(SmartImageView ctx, CompositeBitmap bitmap) throws Exception {
				showProgress(1);
			}

			@Override
			public void onBitmapCached(SmartImageView ctx, CompositeBitmap bitmap, boolean fromMemory) throws Exception {
				showProgress(1);
			}

			@Override
			public void onTransactionFailure(SmartImageView ctx, int failureReason) throws Exception {
			}
		};
	}
}
