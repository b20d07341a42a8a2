/*
 * Renders an animated wallpaper scene onto a SurfaceHolder canvas and reacts to touches, all
 * through messages passed to handleMessage. The constructor first reads the registered Config
 * items from a Properties source. It then loads resources only for the features whose enable flags
 * are set, and the draw and touch paths test the same flags before using those objects. Frames
 * come from a MSG_FRAME message that reposts itself: each tick locks the canvas, paints every
 * enabled layer from back to front and posts it. Falling leaves are Box2D bodies owned by Follow;
 * their meter positions become pixels through PIXELS_MAP_METER, with y flipped so that it grows
 * downward. Bitmaps are shared through a static cache keyed by file name.
 */
package com.widget.wp2d.combine;

import static com.widget.wp2d.combine.Follow.ALPHA_CHANGE_ANI;
import static com.widget.wp2d.combine.Follow.FREE_FALL_ANIMATION;
import static com.widget.wp2d.combine.Follow.FREE_FALL_ANIMATION_ITEM_CLICKABLE;
import static com.widget.wp2d.combine.Follow.FREE_FALL_ANIMATION_ITEM_POS_FIXED_AFTER_CLICKED;
import static com.widget.wp2d.combine.Follow.FREE_FALL_ANIMATION_ITEM_STRING_DEFINE;
import static com.widget.wp2d.combine.Follow.FREE_FALL_ANIMATION_TRANSPORT_WHEN_GENERATED_IN_SCREEN;
import static com.widget.wp2d.combine.Follow.FREE_FALL_ANIMATION_USER_TOUCH_GENERATE_ITEM;
import static com.widget.wp2d.combine.Follow.PIXELS_MAP_METER;
import static com.widget.wp2d.combine.Follow.SNOW_ALPHA_CHANGE_STEP;
import static com.widget.wp2d.combine.Follow.TOTAL_MAX;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Message;
import android.view.SurfaceHolder;

import com.widget.wp2d.base.MyLog;
import com.widget.wp2d.base.Renderer;
import com.widget.wp2d.combine.Config.BOOLEAN_CONFIG_ITEM;
import com.widget.wp2d.combine.Config.FLOAT_CONFIG_ITEM;
import com.widget.wp2d.combine.Config.INTEGER_CONFIG_ITEM;
import com.widget.wp2d.combine.Config.LONG_CONFIG_ITEM;
import com.widget.wp2d.combine.Config.STRING_CONFIG_ITEM;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.World;

/**
 * Acts as Follow's item listener, wrapping each new falling item in a LeafItem that holds its look
 * and its click state.
 */
public class Combine extends Renderer implements Follow.FollowItemNotify {
	/**
	 * Each config item pairs an in-code default with a properties key and a default string. The
	 * static fields are read by config() before any loader tests a .value.
	 */
	public static BOOLEAN_CONFIG_ITEM SCROLLLAYER_ANIMATION_ENABLE = new BOOLEAN_CONFIG_ITEM(
		false, "scrolllayer_animation.enable", "false");
	public static INTEGER_CONFIG_ITEM USE_LAST_LAYOUT_COUNT = new INTEGER_CONFIG_ITEM(
		3, "scrolllayer_animation.use_last_layout_count", "3");
	public static STRING_CONFIG_ITEM LAYER0_SCROLL_SPEED = new STRING_CONFIG_ITEM(
		"0", "scrolllayer_animation.layer0_scroll_speed", "0");
	public static STRING_CONFIG_ITEM LAYER1_SCROLL_SPEED = new STRING_CONFIG_ITEM(
		"180", "scrolllayer_animaton.layer1_scroll_speed", "180");
	public static STRING_CONFIG_ITEM LAYER2_SCROLL_SPEED = new STRING_CONFIG_ITEM(
		"350", "scrolllayer_animation.layer2_scroll_speed", "350");
	public static INTEGER_CONFIG_ITEM MAX_OFFSET_STEP = new INTEGER_CONFIG_ITEM(
		2, "scrolllayer_animatoin.max_offset_step", "2");
	public static INTEGER_CONFIG_ITEM SCROLL_ANIMATION_DURING = new INTEGER_CONFIG_ITEM(
		500, "scrolllayer_animation.scroll_animation_during", "500");
	public static STRING_CONFIG_ITEM LAYER_SRC_RECT = new STRING_CONFIG_ITEM(
		"null", "scrolllayer_animation.src_rect", "null");
	private static final String _scrolllayer_ani_define = "null";
	public static STRING_CONFIG_ITEM SCROLLLAYER_EXTERNAL_DEFINE = new STRING_CONFIG_ITEM(
		_scrolllayer_ani_define, "scrolllayer_animation.layers_define",
		_scrolllayer_ani_define);

	/* 点击产生动画元素 */
	public static BOOLEAN_CONFIG_ITEM TOUCH_GENERATE_ANIMATION_ENABLE = new BOOLEAN_CONFIG_ITEM(
		false, "touch_generate_animation.enable", "false");
	public static INTEGER_CONFIG_ITEM TOUCH_GENERATE_ITEM_WIDTH = new INTEGER_CONFIG_ITEM(
		250, "touch_generate_animation.touch_generate_item_width", "250");
	public static INTEGER_CONFIG_ITEM TOUCH_GENERATE_ITEM_HEIGHT = new INTEGER_CONFIG_ITEM(
		250, "touch_generate_animation.touch_generate_item_height", "250");
	public static FLOAT_CONFIG_ITEM TOUCH_GENERATE_ITEM_SCALE_FACTOR_MIN = new FLOAT_CONFIG_ITEM(
		0.5f, "touch_generate_animation.item_scale_factor_min", "0.5f");
	public static FLOAT_CONFIG_ITEM TOUCH_GENERATE_ITEM_SCALE_FACTOR_MAX = new FLOAT_CONFIG_ITEM(
		1.5f, "touch_generate_animation.item_scale_factor_max", "1.5");
	public static FLOAT_CONFIG_ITEM TOUCH_GENERATE_ITEM_ANGULAR_MAX = new FLOAT_CONFIG_ITEM(
		360f, "touch_generate_animation.touch_generate_item_angular_MAX", "360");
	public static LONG_CONFIG_ITEM TOUCH_GENERATE_ITEM_HOLD_MILLSECONDS = new LONG_CONFIG_ITEM(
		4000L, "touch_generate_animation.touch_generate_item_hold_millseconds",
		"4000");

	/* 固定位置旋转动画功能 */
	public static BOOLEAN_CONFIG_ITEM FIXED_POSITION_ROTATE_ANIMATION_ENABLE = new BOOLEAN_CONFIG_ITEM(
		false, "fixed_position_rotate_animate.enable", "false");
	/**
	 * Items are separated by ';' and parsed by loadFIXED_POSITION_ROTATE_AniResource; the default
	 * defines two items that use the same bitmap.
	 */
	public static final String _rotate_item_define = "50, 50, 0.3, 0.3, 10, fixed_pos_rotate.png; 70, 70, 0.6, 0.6, 20, fixed_pos_rotate.png";
	public static STRING_CONFIG_ITEM FIXED_POSITION_ROTATE_ITEM_DEFINE = new STRING_CONFIG_ITEM(
		_rotate_item_define, "fixed_position_rotate_animate.items_define",
		_rotate_item_define);

	/* 循环动画播放功能 */
	public static BOOLEAN_CONFIG_ITEM LOOP_TRANSLATION_ANIMATION_ENABLE = new BOOLEAN_CONFIG_ITEM(
		false, "loop_translation_animation.enable", "false");
	public static INTEGER_CONFIG_ITEM LOOP_TRANSLATION_ITEM_WIDTH = new INTEGER_CONFIG_ITEM(
		480, "loop_translation_animation.loop_translation_scale_fit_width",
		"480");
	public static INTEGER_CONFIG_ITEM LOOP_TRANSLATION_ITEM_HEIGHT = new INTEGER_CONFIG_ITEM(
		800, "loop_translation_animation.loop_translation_scale_fit_height",
		"800");
	/**
	 * Animations are separated by '|', and each whole segment, bitmap name included, is passed to
	 * its own LoopTranslateAniItem.
	 */
	public static final String _loop_action_define = "loop_translate_animation_item.png ;"
		+ " 0.0, 0.0, 1.0, 1.0, 1000, 0; 0.6, 0.6, 1.0, 0.0, 1000, 0; 1.0, 0.3, 2.0, 0.5, 2000, 0 |"
		+ " loop_translate_animation_item.png; 0.6, 0.6, 1.0, 0.0, 1000, 0; 0.0, 0.0, 1.0, 1.0, 1000, 0 ";
	public static STRING_CONFIG_ITEM LOOP_TRANSLATION_DEFINE = new STRING_CONFIG_ITEM(
		_loop_action_define, "loop_translation_animation.loop_translation_define",
		_loop_action_define);

	/* 滑动图片动画 */
	public static BOOLEAN_CONFIG_ITEM SLIDE_ANIMATION_ENABLE = new BOOLEAN_CONFIG_ITEM(
		false, "slide_animation.enable", "false");
	/**
	 * Each ';' entry is "bitmap, millis"; SlideAni crossfades away from an entry over that entry's
	 * millis.
	 */
	public static final String _slide_define = "layer0.png , 1000; layer1.png, 2000; layer2.png, 3000 ";
	public static STRING_CONFIG_ITEM SLIDE_ANIMATION_DEFINE = new STRING_CONFIG_ITEM(
		_slide_define, "slide_animation.slide_items_define", _slide_define);

	/* shine animation */
	public static BOOLEAN_CONFIG_ITEM SHINE_ANIMATION_ENABLE = new BOOLEAN_CONFIG_ITEM(
		false, "shine_animation.enable", "false");
	/**
	 * ShineAni reads ten comma fields in this order. The l/r pair is a fraction of screen width,
	 * and t/b is a fraction of screen height measured up from the bottom.
	 */
	public static final String _shine_animation_define = "loop_translate_animation_item.png, "
		+ "70, 70, 0.5, 1.5, 15, 0.0, 1.0, 1.0, 0.5"; // items, width, height, scalemin, scalemax, count, l, r, t, b
	public static STRING_CONFIG_ITEM SHINE_ANIMATION_DEFINE = new STRING_CONFIG_ITEM(
		_shine_animation_define, "shine_animation.define", _shine_animation_define);

	/* 可点击区域探测 */
	public static BOOLEAN_CONFIG_ITEM DETECT_CLICKABLE_AREA_ENABLE = new BOOLEAN_CONFIG_ITEM(
		false, "detect_clickable_area.enable", "false");
	public static BOOLEAN_CONFIG_ITEM DETECT_CLICKABLE_AREA_DEBUG = new BOOLEAN_CONFIG_ITEM(
		false, "detect_clickable_area.debug", "false");
	public static final String _detect_clickable_area_define = "70, 70, 0.5, 1.5; 15, 0.0, 1.0, 1.0";
	public static STRING_CONFIG_ITEM DETECT_CLICKABLE_AREA_DEFINE = new STRING_CONFIG_ITEM(
		_detect_clickable_area_define, "detect_clickable_area.define",
		_detect_clickable_area_define);

	/**
	 * The order of steps matters: mFromService must be set before config(), which passes it to
	 * PropertiesHelp, and config() must run before any flag is tested.
	 */
	public Combine(Context context, boolean fromService) {
		mContext = context;
		mFromService = fromService;
		config(context);
		// mRandom and mScrRect must exist before the loaders, because ShineAni's constructor calls
		// ShineItem.reset(), which uses both. mScrRect starts at the display size and is later
		// overwritten by MSG_SURFACE_CHANGED.
		mRandom = new Random(System.currentTimeMillis());
		mScrRect = new Rect(0, 0, context.getResources().getDisplayMetrics().widthPixels,
			context.getResources().getDisplayMetrics().heightPixels);
		{
			if (SCROLLLAYER_ANIMATION_ENABLE.value)
				loadLayerAniResource(context);
			else {
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inScaled = false;
				mBg = loadBitmap2(context, "normal_background.png", option);
			}
			// The clickable-area loader runs before the free-fall loader. If the hook's callback
			// has already run, mCliAreaHook is set, and every LeafItem created afterward takes a
			// clickstamp.
			if (DETECT_CLICKABLE_AREA_ENABLE.value)
				loadDetect_Clickable_AreaResource(context, FREE_FALL_ANIMATION.value, TOTAL_MAX.value);
			if (FREE_FALL_ANIMATION.value)
				loadFREE_FALL_AniResource(context);
			if (TOUCH_GENERATE_ANIMATION_ENABLE.value)
				loadTouch_GENERATE_AniResource(context);
			if (FIXED_POSITION_ROTATE_ANIMATION_ENABLE.value)
				loadFIXED_POSITION_ROTATE_AniResource(context);
			if (LOOP_TRANSLATION_ANIMATION_ENABLE.value)
				loadLOOP_TRANSLATION_AniResource(context);
			if (SLIDE_ANIMATION_ENABLE.value)
				loadSlide_AniResource(context);
			if (SHINE_ANIMATION_ENABLE.value)
				loadShine_AniResource(context);
		}
	}

	private void loadDetect_Clickable_AreaResource(Context context, boolean free_fall_enable, int free_fall_max_count) {
		// The hook publishes itself as mCliAreaHook only when its callback reports free fall
		// enabled. Until then, LeafItems keep clickstamp -1 and tap handling never calls
		// clickAtIdx.
		ClickableArea.CilckableAreaHook cb = new ClickableArea.CilckableAreaHook() {
			private boolean isEnable = false;

			@Override
			public void callback(boolean free_fall_enable, int reserved_count, int total_count) {
				if (free_fall_enable) {
					isEnable = true;
					mCliAreaHook = this;
					mMinIndex = reserved_count;
					mCurrIndex = reserved_count;
					mMaxIndex = total_count - 1;
				}
			}

			private int mCurrIndex;
			private int mMinIndex;
			private int mMaxIndex;

			// Hands out clickstamps round-robin from reserved_count up to total_count - 1. With
			// reserved 2 and total 5, the sequence is 2, 3, 4, 2, 3, ...
			@Override
			public int getIndex() {
				int retval = mCurrIndex;
				mCurrIndex++;
				if (mCurrIndex > mMaxIndex)
					mCurrIndex = mMinIndex;
				return retval;
			}
		};
		mClickableArea = new ClickableArea(this, DETECT_CLICKABLE_AREA_DEBUG.value,
			DETECT_CLICKABLE_AREA_DEFINE.value, free_fall_enable, free_fall_max_count, cb);
	}

	private void loadShine_AniResource(Context context) {
		mShineAni = new ShineAni(context, SHINE_ANIMATION_DEFINE.value);
	}

	private void loadSlide_AniResource(Context context) {
		mSlideAni = new SlideAni(context);
	}

	private void loadLOOP_TRANSLATION_AniResource(Context context) {
		// split takes a regex, so the pipe is escaped; a bare "|" would be an empty alternation
		// and would split between every character.
		String[] anis_str = LOOP_TRANSLATION_DEFINE.value.split("\\|");
		int count = anis_str.length;
		mLoopAniList = new LoopTranslateAniItem[count];
		for (int i = 0; i < count; i++) {
			mLoopAniList[i] = new LoopTranslateAniItem(this, context, anis_str[i]);
		}
	}

	private void loadLayerAniResource(Context context) {
		mLayerController = new LayerController(context, this);
	}

	private void loadFREE_FALL_AniResource(Context context) {
		mLeafZoom = new LeafZoom(context, FREE_FALL_ANIMATION_ITEM_STRING_DEFINE.value);
		// Follow is sized in meters, which are screen pixels divided by PIXELS_MAP_METER.
		mFollow = new Follow(null, mScrRect.right * 1.0f / PIXELS_MAP_METER, mScrRect.bottom * 1.0f / PIXELS_MAP_METER);
		// The notifier is set before startFlowing, so the items created when flowing starts can
		// already pass through onItemCreated.
		mFollow.setFollowItemNotify(this);
		mFollow.startFlowing();
	}

	private void loadFIXED_POSITION_ROTATE_AniResource(Context context) {
		String[] items = FIXED_POSITION_ROTATE_ITEM_DEFINE.value.split(";");
		mFixedPositionRotateItems = new FixedPositionRotateItem[items.length];
		for (int i = 0; i < items.length; i++) {
			String[] item = items[i].split(",");
			// Each item is "w, h, x, y, speed, file". Fields 0 and 1 are parsed as ints, fields 2 to 4
			// as floats, and field 5 is the bitmap name.
			if (item.length < 6)
				throw new RuntimeException("format error");
			mFixedPositionRotateItems[i] = new FixedPositionRotateItem(this, context,
				concateString(item[5]),
				Integer.parseInt(concateString(item[0])),
				Integer.parseInt(concateString(item[1])),
				Float.parseFloat(concateString(item[2])),
				Float.parseFloat(concateString(item[3])),
				Float.parseFloat(concateString(item[4])));
		}
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Strips every space character but leaves tabs and other whitespace, so " 50 " becomes "50"
	 * while "\t50" keeps its tab and would fail in parseInt.
	 */
	public static String concateString(String str) {
		while (str.contains(" ")) {
			str = str.replaceAll(" *", "");
		}
		return str;
	}

	/**
	 * Maps a width fraction to a pixel x; on a 480-wide screen at left 0, 0.5 gives 240.
	 */
	public float getPixelXPercent(float perX) {
		return (mScrRect.right - mScrRect.left) * perX + mScrRect.left;
	}

	/**
	 * Measures the fraction up from the bottom: with top 0 and bottom 800, 0.3 gives 800 - 240 =
	 * 560.
	 */
	public float getPixelYPercent(float perY) {
		return mScrRect.bottom - ((mScrRect.bottom - mScrRect.top) * perY + mScrRect.top);
	}

	private void loadTouch_GENERATE_AniResource(Context context) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inScaled = false;
		mTouchGenerateItemBitmap = loadBitmap2(context, "touch_generate_item.png", op);
		mGenerateItems = new ArrayList<TouchGenerateItem>();
	}

	private class ClickableLeaf {
		/**
		 * The define is "bitmap, percent, spotBitmap, millis". The percent is the leaf's share of
		 * LeafZoom's 100 slots, and the spot bitmap replaces the leaf after a click, fading out
		 * over millis.
		 */
		public ClickableLeaf(Context context, String itemDefine) {
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inScaled = false;
			String[] items = itemDefine.split(",");
			mBitmap = loadBitmap2(context, concateString(items[0]), op);
			mPercent = Integer.parseInt(concateString(items[1]));
			mSpotBitmap = loadBitmap2(context, concateString(items[2]), op);
			mSpotDisappearTime = Long.parseLong(concateString(items[3]));
		}

		private Bitmap mBitmap;
		private int mPercent;
		private Bitmap mSpotBitmap;
		private long mSpotDisappearTime;
	}

	private class LeafZoom {
		/**
		 * Builds a 100-slot table in which each leaf owns as many consecutive slots as its
		 * percent. With percents 30 and 70, slots 0 to 29 hold 0 and 30 to 99 hold 1.
		 */
		public LeafZoom(Context context, String adefine) {
			String[] eachs = adefine.split(";");
			mClickableLeafList = new ClickableLeaf[eachs.length];
			int i;
			for (i = 0; i < eachs.length; i++) {
				mClickableLeafList[i] = new ClickableLeaf(context, eachs[i]);
			}
			mRandomIndex = new int[100];
			int idx = 0;
			int count = 0;
			for (i = 0; i < mRandomIndex.length; i++) {
				if (i < (mClickableLeafList[idx].mPercent + count))
					mRandomIndex[i] = idx;
				else {
					count += mClickableLeafList[idx].mPercent;
					idx++;
					// the boundary slot is looked at again, for the next leaf
					if (idx < mClickableLeafList.length)
						i--;
					else
						break;
				}
			}
			// When the percents sum to less than 100, the break leaves i at the sum, and the
			// remaining slots go to the last leaf. With 20 and 30, leaf 1 gets slots 20 to 99, and
			// a sum above 100 just ends the table at slot 99.
			while (i < mRandomIndex.length) {
				mRandomIndex[i] = mClickableLeafList.length - 1;
				i++;
			}
		}

		ClickableLeaf mClickableLeafList[];
		private int[] mRandomIndex;

		/**
		 * Picking a slot uniformly makes each leaf come up with probability equal to the number of
		 * slots it holds over 100.
		 */
		public ClickableLeaf getClickableLeaf() {
			return mClickableLeafList[mRandomIndex[mRandom.nextInt(100)]];
		}
	}

	/**
	 * drawFreeFall and the tap handler only act on items whose getUserObject() is a LeafItem.
	 */
	@Override
	public Object onItemCreated(Follow.FollowItem item) {
		return new LeafItem(item);
	}

	private class LeafItem {
		private boolean mClicked;
		private long mClickedTimestamp;
		private boolean isDebugClick = false; // debug

		public LeafItem(Follow.FollowItem item) {
			// y is in meters measured upward, so y times PIXELS_MAP_METER below the screen bottom
			// means the item spawned inside the visible area.
			if (FREE_FALL_ANIMATION_TRANSPORT_WHEN_GENERATED_IN_SCREEN.value) {
				if (item.getPosVec2().y * PIXELS_MAP_METER < mScrRect.bottom)
					mAlpha = 0;
			} else {

				mAlpha = 1.0f;
			}
			// getAlpha adds step on every draw, so the fade speed is per frame, not per
			// millisecond.
			step = SNOW_ALPHA_CHANGE_STEP.value;
			mClickableLeaf = mLeafZoom.getClickableLeaf();

			mMatrix = new Matrix();
			mPaint = new Paint();
			mVisibleRect = new Rect();
			if (mCliAreaHook != null) {
				clickstamp = mCliAreaHook.getIndex();
			}
		}

		private ClickableLeaf mClickableLeaf;

		public int clickstamp = -1;

		private float mAlpha;
		private float step;

		private Matrix mMatrix;
		private Paint mPaint;
		private Rect mVisibleRect;

		/**
		 * Mode 2 fades in to 1, fades out to 0 and then holds at 0; mode 1 fades in and holds at
		 * 1. With a step of 0.1 starting from 0, full opacity takes about ten frames.
		 */
		public float getAlpha() {
			mAlpha += step;
			if (ALPHA_CHANGE_ANI.value == 2) {
				if (mAlpha > 1.0f) {
					mAlpha = 1.0f;
					step = -SNOW_ALPHA_CHANGE_STEP.value;
				} else if (mAlpha < 0.0f) {
					mAlpha = 0.0f;
					step = 0;
				}
			} else if (ALPHA_CHANGE_ANI.value == 1) {
				if (mAlpha > 1.0f) {
					mAlpha = 1.0f;
					step = 0;
				}
			}
			return mAlpha;
		}

		/**
		 * offsetX and offsetY are the body center in screen pixels. The matrix rotates around the
		 * bitmap center, scales to width by height, and then shifts so that center lands on the
		 * offset.
		 */
		private void draw(Canvas canvas, Body body, float width, float height, float angle, float offsetX,
			float offsetY) {
			mPaint.setAlpha((int) (getAlpha() * 255));
			mMatrix.reset();
			Bitmap bitmap;
			if (mClicked) {
				bitmap = mClickableLeaf.mSpotBitmap;
			} else {
				bitmap = mClickableLeaf.mBitmap;
			}
			mMatrix.postRotate(angle,
				bitmap.getWidth() / 2f,
				bitmap.getHeight() / 2f);
			mMatrix.postScale(width / bitmap.getWidth(),
				height / bitmap.getHeight(), 0.5f, 0.5f);
			mMatrix.postTranslate(offsetX - width / 2f, offsetY - height / 2);
			// A clicked leaf overrides the fade from getAlpha, although getAlpha was still called
			// and its state moved on. With 2000 ms of spot time, 500 ms after the click progress
			// is 0.25 and alpha is 191.
			if (mClicked) {
				long curr = System.currentTimeMillis();
				float progress = (curr - mClickedTimestamp) * 1.0f
					/ mClickableLeaf.mSpotDisappearTime;
				if (progress > 1.0f)
					progress = 1.0f;
				mPaint.setAlpha((int) ((1.0f - progress) * 255));
				if (progress == 1.0f) {

					// Once the spot has fully faded, the body is removed from the world, so the
					// leaf stops being drawn.
					mFollow.getWorld().destroyBody(body);

				}
			}
			canvas.drawBitmap(bitmap, mMatrix, mPaint);
			if (isDebugClick) {
				if (mClicked) {
					Rect r = new Rect((int) offsetX, (int) offsetY,
						(int) (offsetX + width), (int) (offsetY + height));
					Paint p = new Paint();
					p.setColor(Color.RED);
					canvas.drawRect(r, p);
				}
			}
		}

		/**
		 * The click time set here starts the spot fade in draw.
		 */
		public void setClicked(Body aBody) {
			mClicked = true;
			mClickedTimestamp = System.currentTimeMillis();
			// A body that is not awake is skipped by the Box2D solver, so the leaf stays where it
			// was clicked.
			if (FREE_FALL_ANIMATION_ITEM_POS_FIXED_AFTER_CLICKED.value) {
				aBody.setAwake(false);
			}
		}
	}

	private LeafZoom mLeafZoom;
	private Follow mFollow;

	/**
	 * On a Tap, every leaf body is hit-tested, and each leaf whose rectangle holds the point is
	 * handled, not only the topmost one.
	 */
	private void messageWithFreeFallAni(Message msg) {
		if (msg.obj != null && ((String) msg.obj).equalsIgnoreCase("Tap")) {
			World world = mFollow.getWorld();
			Body body = world.getBodyList();
			while (body != null) {
				if (!(body.getUserData() instanceof Follow.FollowItem)) {
					body = body.getNext();
					continue;
				}
				Vec2 vec = body.getPosition();
				Follow.FollowItem item = (Follow.FollowItem) (body
					.getUserData());
				if (item.getUserObject() != null
					&& item.getUserObject() instanceof LeafItem) {
					LeafItem leaf = (LeafItem) item.getUserObject();
					// Item sizes are in meters; the rectangle is rebuilt in pixels around the
					// current body center, with y flipped against the screen bottom.
					float half_width = item.getWidth() * PIXELS_MAP_METER / 2;
					float half_height = item.getHeight() * PIXELS_MAP_METER / 2;
					leaf.mVisibleRect.set((int) (vec.x * PIXELS_MAP_METER - half_width),
						(int) (mScrRect.bottom - vec.y * PIXELS_MAP_METER - half_height),
						(int) (vec.x * PIXELS_MAP_METER + half_width),
						(int) (mScrRect.bottom - vec.y * PIXELS_MAP_METER + half_height));
					if (leaf.mVisibleRect.contains(msg.arg1, msg.arg2)) {
						if (mCliAreaHook != null) {
							mCliAreaHook.clickAtIdx(mContext, mClickableArea, leaf.clickstamp);
						}

						if (FREE_FALL_ANIMATION_ITEM_CLICKABLE.value)
							leaf.setClicked(body);
					}
				}
				body = body.getNext();
			}
		}
	}

	/**
	 * Down and Scroll both spawn items at the touch point, turned into meters with y flipped, so a
	 * drag leaves a trail of items.
	 */
	private void messageWithFreeFallAniTouch(Message msg) {
		if (msg.obj != null) {
			String action = (String) msg.obj;
			if (action.equalsIgnoreCase("Down")
				|| action.equalsIgnoreCase("Scroll")) {
				mFollow.generateSnowFromUserEvent(msg.arg1 / PIXELS_MAP_METER,
					(mScrRect.bottom - msg.arg2) / PIXELS_MAP_METER);
			}
		}
	}

	private void messageWithScrolllayerAni(Message msg) {
		if (msg.obj != null && mLayerController != null) {
			mLayerController.onMessage(msg, mScrRect);
		}
	}

	private void messageWithTouchGenAni(Message msg) {
		if (msg.obj != null && ((String) msg.obj).equalsIgnoreCase("Tap")) {
			TouchGenerateItem item = new TouchGenerateItem(
				mTouchGenerateItemBitmap, false, 0, msg.arg1, msg.arg2);
			mGenerateItems.add(item);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// MSG_COMMAND carries a touch action in obj, with its coordinates in arg1/arg2.
		switch (msg.what) {
			// The holder is stored first because getCanvasAndDraw does nothing while mHolder is
			// null; the first frame is drawn at once, and then the ticks start.
			case MSG_SURFACE_CREATED:
				mHolder = (SurfaceHolder) msg.obj;
				getCanvasAndDraw();
				continueAnimation();
				break;
			case MSG_FRAME:
				// Each frame reposts MSG_FRAME through continueAnimation. This keeps the render
				// loop running until stopAnimation removes the pending tick.
				getCanvasAndDraw();
				if (!mIsPauseAnimation) {
					continueAnimation();
				}
				break;
			// Only right and bottom change, so mScrRect keeps a zero origin; Follow is resized so
			// its world bounds match the new surface.
			case MSG_SURFACE_CHANGED:
				mScrRect.right = msg.arg1;
				mScrRect.bottom = msg.arg2;
				if (FREE_FALL_ANIMATION.value) {
					mFollow.setScreen(mScrRect.right * 1.0f / PIXELS_MAP_METER, mScrRect.bottom * 1.0f / PIXELS_MAP_METER);
				}
				getCanvasAndDraw();
				break;
			case MSG_RESUME:
				continueAnimation();
				break;
			case MSG_PAUSE:
				stopAnimation();
				break;
			// One command can reach several features, and each handler filters the actions it
			// cares about from msg.obj.
			case MSG_COMMAND:
				if (SCROLLLAYER_ANIMATION_ENABLE.value)
					messageWithScrolllayerAni(msg);
				if (TOUCH_GENERATE_ANIMATION_ENABLE.value)
					messageWithTouchGenAni(msg);
				if (FREE_FALL_ANIMATION.value && (FREE_FALL_ANIMATION_ITEM_CLICKABLE.value || mCliAreaHook != null))
					messageWithFreeFallAni(msg);
				if (FREE_FALL_ANIMATION.value && FREE_FALL_ANIMATION_USER_TOUCH_GENERATE_ITEM.value)
					messageWithFreeFallAniTouch(msg);
				if (SLIDE_ANIMATION_ENABLE.value)
					messageWithSlideAni(msg);
				// Clickable-area taps are handled only in the instance built with fromService
				// true.
				if (DETECT_CLICKABLE_AREA_ENABLE.value && mFromService)
					messageWithClickArea(msg);
				if (LOOP_TRANSLATION_ANIMATION_ENABLE.value)
					messageWithLoopTransAni(msg);
				break;
			// Ticks stop before the holder is cleared, and getCanvasAndDraw also checks for null,
			// so a late tick draws nothing.
			case MSG_SURFACE_DESTROYED:
				stopAnimation();
				mHolder = null;
				break;
		}
	}

	private void messageWithLoopTransAni(Message msg) {
		if (msg != null && msg.obj != null && ((String) msg.obj).equalsIgnoreCase("Tap")) {
			for (int i = 0; i < mLoopAniList.length; i++) {
				mLoopAniList[i].tapAt(msg.arg1, msg.arg2);
			}
		}
	}

	private void messageWithClickArea(Message msg) {
		if (msg.obj != null && ((String) msg.obj).equalsIgnoreCase("Tap")) {
			mClickableArea.onClick(msg.arg1, msg.arg2);
		}
	}

	private void messageWithSlideAni(Message msg) {
		if (msg.obj != null && ((String) msg.obj).equalsIgnoreCase("Tap")) {
			mSlideAni.onClick();
		}
	}

	/**
	 * The hasMessages check keeps at most one MSG_FRAME queued; without it, repeated resumes would
	 * queue extra ticks and speed up the frame rate.
	 */
	private final void continueAnimation() {
		if (isAnimationNotFinished()) {
			mIsPauseAnimation = false;
			if (!mHandler.hasMessages(MSG_FRAME)) {
				mHandler.sendEmptyMessage(MSG_FRAME);
			}
		}
	}

	/**
	 * The pause flag also stops a MSG_FRAME that is being handled right now from reposting itself
	 * after the removal.
	 */
	private final void stopAnimation() {
		mIsPauseAnimation = true;
		mHandler.removeMessages(MSG_FRAME, null);
	}

	private boolean isAnimationNotFinished() {
		return true;
	}

	/**
	 * The call order is the paint order: the background first, and the debug overlay last, on top
	 * of everything.
	 */
	private void draw(Canvas canvas) {
		drawBG(canvas);
		drawShineAni(canvas);
		drawSlideAni(canvas);
		drawLoopTransAnimation(canvas);
		drawFixPosRotate(canvas);
		drawFreeFall(canvas);
		drawTouchGenerateItems(canvas);
		drawDetectClickableArea(canvas);
	}

	private void drawDetectClickableArea(Canvas canvas) {
		if (DETECT_CLICKABLE_AREA_ENABLE.value && DETECT_CLICKABLE_AREA_DEBUG.value)
			mClickableArea.drawDebug(canvas);
	}

	private void drawShineAni(Canvas canvas) {
		if (SHINE_ANIMATION_ENABLE.value)
			mShineAni.draw(canvas);
	}

	private void drawSlideAni(Canvas canvas) {
		if (SLIDE_ANIMATION_ENABLE.value)
			mSlideAni.draw(canvas);
	}

	private void drawLoopTransAnimation(Canvas canvas) {
		if (LOOP_TRANSLATION_ANIMATION_ENABLE.value) {
			long curr = System.currentTimeMillis();
			for (int i = 0; i < mLoopAniList.length; i++) {
				mLoopAniList[i].draw(canvas, curr);
			}
		}
	}

	private void drawTouchGenerateItems(Canvas canvas) {
		if (!TOUCH_GENERATE_ANIMATION_ENABLE.value || mGenerateItems.size() == 0)
			return;
		// Finished items are removed through the iterator while it walks the list, which avoids a
		// ConcurrentModificationException.
		Iterator<TouchGenerateItem> iter = mGenerateItems.iterator();
		while (iter.hasNext()) {
			TouchGenerateItem item = iter.next();
			item.draw(canvas);
			if (item.shouldDeleted()) {
				iter.remove();
			}
		}
	}

	private void drawFixPosRotate(Canvas canvas) {
		if (FIXED_POSITION_ROTATE_ANIMATION_ENABLE.value) {
			for (int i = 0; i < mFixedPositionRotateItems.length; i++) {
				mFixedPositionRotateItems[i].draw(canvas);
			}
		}
	}

	private void drawBG(Canvas canvas) {
		if (!SCROLLLAYER_ANIMATION_ENABLE.value) {
			if (mBg != null)
				canvas.drawBitmap(mBg, null, mScrRect, null);
		} else {
			mLayerController.draw(canvas, mScrRect);
		}
	}

	/**
	 * Leaves are drawn at their current positions before advanceFlowing, so the next frame shows
	 * the positions after the advance.
	 */
	private void drawFreeFall(Canvas canvas) {
		if (FREE_FALL_ANIMATION.value) {
			World world = mFollow.getWorld();
			Body body = world.getBodyList();
			while (body != null) {
				if (!(body.getUserData() instanceof Follow.FollowItem)) {
					body = body.getNext();
					continue;
				}
				Vec2 vec = body.getPosition();
				Follow.FollowItem item = (Follow.FollowItem) body
					.getUserData();
				if (item.getUserObject() != null
					&& item.getUserObject() instanceof LeafItem) {
					LeafItem leaf = (LeafItem) item.getUserObject();
					leaf.draw(canvas, body, item.getWidth() * PIXELS_MAP_METER,
						item.getHeight() * PIXELS_MAP_METER, body.getAngle(),
						vec.x * PIXELS_MAP_METER, mScrRect.bottom - vec.y * PIXELS_MAP_METER);
				}
				body = body.getNext();
			}
			mFollow.advanceFlowing();
		}
	}

	/**
	 * Exceptions from drawing are printed and swallowed, so a failing frame does not stop the
	 * message loop.
	 */
	private void getCanvasAndDraw() {
		if (mHolder != null) {
			Canvas canvas = null;
			try {
				canvas = mHolder.lockCanvas();
				if (canvas != null) {
					draw(canvas);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// only a canvas obtained from lockCanvas may be posted
				if (canvas != null) {
					mHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	/**
	 * Follow loads its own config first; then each listed item reads its value from the same
	 * Properties.
	 */
	public void config(Context ctx) {
		Follow.loadConfig();
		Properties p = PropertiesHelp.readConfig(ctx, mFromService);
		MyLog.e("size " + Config.sList.size());
		for (int i = 0; i < Config.sList.size(); i++) {
			Config.sList.get(i).read(p);
		}
	}

	/**
	 * The cache is keyed only by file name, so options passed on later calls are ignored once a
	 * bitmap is cached. A failed decode is not cached, so the next call tries again.
	 */
	public Bitmap loadBitmap2(Context context, String outsideFileName, BitmapFactory.Options op) {
		final AssetManager am = context.getAssets();
		Bitmap retval = null;
		// The lock is held only around map access, because the static cache is shared by every
		// instance.
		synchronized (sCacheMap) {
			if (sCacheMap.get(outsideFileName) != null) {
				return sCacheMap.get(outsideFileName);
			}
		}
		// With external resources on, the file comes only from the resource path, and assets are
		// never tried as a fallback.
		if (Config.TRY_USE_RESOURCE_FROM_SDCARD) {
			Bitmap fromCard = BitmapFactory.decodeFile(PropertiesHelp.getResPath(context, mFromService)
				+ outsideFileName, op);
			if (fromCard != null)
				retval = fromCard;
		} else
			try (InputStream in = am.open(outsideFileName)) {
				retval = BitmapFactory.decodeStream(in, null, op);
			} catch (Exception e) {
				e.printStackTrace();
			}
		if (retval != null) {
			synchronized (sCacheMap) {
				sCacheMap.put(outsideFileName, retval);
			}
		}
		return retval;
	}

	private Context mContext;
	private SurfaceHolder mHolder;

	private Bitmap mBg;
	/**
	 * The screen rectangle is shared by the drawing code and the inner animation classes, and it
	 * changes whenever the surface size changes.
	 */
	public Rect mScrRect;
	private LayerController mLayerController;

	private ClickableArea mClickableArea;
	private ClickableArea.CilckableAreaHook mCliAreaHook;

	private Bitmap mTouchGenerateItemBitmap;
	ArrayList<TouchGenerateItem> mGenerateItems;

	private FixedPositionRotateItem[] mFixedPositionRotateItems;
	private LoopTranslateAniItem[] mLoopAniList;
	private SlideAni mSlideAni;
	private ShineAni mShineAni;
	private boolean mIsPauseAnimation;
	private static HashMap<String, Bitmap> sCacheMap = new HashMap<String, Bitmap>();
	private boolean mFromService;
	private Random mRandom;

	/**
	 * Recycles every cached bitmap and empties the cache, so any object still holding one of these
	 * bitmaps must not draw it afterward.
	 */
	public static void releaseBitmaps() {
		Iterator<Map.Entry<String, Bitmap>> iter = sCacheMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Bitmap> entry = iter.next();
			entry.getValue().recycle();
		}
		sCacheMap.clear();
	}

	private class ShineAni {
		/**
		 * The fields are read by position from the define, so it needs at least ten comma fields
		 * in the documented order.
		 */
		public ShineAni(Context context, String define) {
			String[] values = define.split(",");
			mBitmap = loadBitmap2(context, concateString(values[0]), null);
			mWidth = Float.parseFloat(concateString(values[1]));
			mHeight = Float.parseFloat(concateString(values[2]));

			mScaleMin = Float.parseFloat(concateString(values[3]));
			mScaleMax = Float.parseFloat(concateString(values[4]));
			mCount = Integer.parseInt(concateString(values[5]));

			mL = Float.parseFloat(concateString(values[6]));
			mR = Float.parseFloat(concateString(values[7]));
			mT = Float.parseFloat(concateString(values[8]));
			mB = Float.parseFloat(concateString(values[9]));
			mShineItems = new ShineItem[mCount];
			for (int i = 0; i < mShineItems.length; i++) {
				mShineItems[i] = new ShineItem().reset();
			}
			mPaint = new Paint();
		}

		private Paint mPaint;

		private class ShineItem {
			private float mAlpha;
			private float mStep;

			public ShineItem() {
				mDstRect = new Rect();
			}

			/**
			 * Each reset chooses a new fade step from 0.01 to 0.10, a scale between the min and
			 * the max, and a spot inside the fraction box.
			 */
			public ShineItem reset() {
				mAlpha = 0f;
				mStep = (mRandom.nextInt(10) + 1) / 100f;
				float scale = mScaleMin
					+ (mScaleMax - mScaleMin) * mRandom.nextFloat();
				float _l = (mL + (mR - mL) * mRandom.nextFloat())
					* mScrRect.width() + mScrRect.left;
				// With t 1.0, b 0.5 and a height of 800 from top 0, the fraction falls between 0.5
				// and 1.0, so _t falls between 400 and 0; the rectangle then extends downward from
				// _t.
				float _t = mScrRect.bottom
					- ((mT + (mB - mT) * mRandom.nextFloat())
						* mScrRect.height() + mScrRect.top);
				mDstRect.set((int) _l, (int) _t, (int) (_l + mWidth * scale),
					(int) (_t + mHeight * scale));
				return this;
			}

			/**
			 * Fades in, bounces at 1, fades out, and on going below 0 moves to a new random spot.
			 * A step of 0.05 gives 20 frames in and 20 frames out.
			 */
			public void changeAlpha() {
				mAlpha += mStep;
				if (mAlpha > 1.0f) {
					mAlpha = 1.0f;
					mStep = -mStep;
				} else if (mAlpha < 0.0f) {
					this.reset();
				}
			}

			private Rect mDstRect;
		}

		private Bitmap mBitmap;
		private float mWidth;
		private float mHeight;

		private float mScaleMin;
		private float mScaleMax;
		private int mCount;

		// ratio
		private float mL;
		private float mR;
		private float mT;
		private float mB;
		private ShineItem[] mShineItems;

		/**
		 * Each item is drawn at its current alpha, and then its alpha is moved on for the next
		 * frame.
		 */
		public void draw(Canvas canvas) {
			for (int i = 0; i < mShineItems.length; i++) {
				mPaint.setAlpha((int) (255 * mShineItems[i].mAlpha));
				canvas.drawBitmap(mBitmap, null, mShineItems[i].mDstRect, mPaint);
				mShineItems[i].changeAlpha();
			}
		}
	}

	private class SlideAni {
		private SlideItem[] mItems;
		private int mCurrentSlideOffset;
		private Paint mPaint;
		private boolean mInClickAlphaAni;
		private long mClickedTimeStamp;

		public SlideAni(Context context) {
			mPaint = new Paint();
			String[] defines = SLIDE_ANIMATION_DEFINE.value.split(";");
			mItems = new SlideItem[defines.length];
			for (int i = 0; i < defines.length; i++) {
				mItems[i] = new SlideItem(context, defines[i]);
			}
			mCurrentSlideOffset = 0;
			mInClickAlphaAni = false;
		}

		/**
		 * Taps during a running crossfade are ignored, so the clock of the current fade is never
		 * restarted.
		 */
		public void onClick() {
			if (!mInClickAlphaAni) {
				mClickedTimeStamp = System.currentTimeMillis();
				mInClickAlphaAni = true;
			}
		}

		public void draw(Canvas canvas) {
			if (mInClickAlphaAni) {
				// The fade length is the current slide's interval. With 1000 ms, 250 ms in, the
				// current slide is drawn at alpha 191 and the next at alpha 63.
				float progress = (System.currentTimeMillis() - mClickedTimeStamp)
					* 1.0f / mItems[mCurrentSlideOffset].alphaChangeInterval;
				if (progress > 1.0f)
					progress = 1.0f;
				mPaint.setAlpha((int) ((1.0f - progress) * 255));
				canvas.drawBitmap(mItems[mCurrentSlideOffset].mBitmap, null,
					mScrRect, mPaint);

				mPaint.setAlpha((int) (255 * progress));
				// The next slide wraps from the last entry to entry 0, and the counter wraps in
				// the same way when the fade ends.
				int nextOffset = ((mCurrentSlideOffset + 1 >= mItems.length) ? 0
					: (mCurrentSlideOffset + 1));
				canvas.drawBitmap(mItems[nextOffset].mBitmap, null, mScrRect,
					mPaint);
				if (progress == 1.0f) {
					mInClickAlphaAni = false;
					mCurrentSlideOffset++;
					if (mCurrentSlideOffset >= mItems.length)
						mCurrentSlideOffset = 0;
				}
			} else {
				canvas.drawBitmap(mItems[mCurrentSlideOffset].mBitmap, null,
					mScrRect, null);
			}
		}
	}

	/**
	 * Holds one slide's bitmap and the crossfade length parsed from its "bitmap, millis" entry.
	 */
	private class SlideItem {
		public SlideItem(Context context, String itemdefine) {
			final BitmapFactory.Options op = new BitmapFactory.Options();
			op.inScaled = false;
			String[] splits = itemdefine.split(",");
			mBitmap = loadBitmap2(context, concateString(splits[0]), op);
			alphaChangeInterval = Long.parseLong(concateString(splits[1]));
		}

		/** fade in fade out ani during */
		private long alphaChangeInterval;
		private Bitmap mBitmap;
	}
}
