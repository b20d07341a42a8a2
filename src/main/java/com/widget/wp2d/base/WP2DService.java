/*
 * Hosts a live wallpaper whose drawing, animation and touch handling are handed to a Renderer that
 * the subclass supplies through getRenderer. Each engine adds itself to the static sRenderList. A
 * RELOAD_LIVE broadcast, caught by the receiver registered in onCreate, releases Combine's bitmaps
 * and tells every listed engine to destroy its renderer and attach a fresh one to its current
 * surface. Touches pass through a GestureDetector whose callbacks forward string commands to the
 * renderer. Visibility changes pause or resume the animation and report to analytics.
 */
package com.widget.wp2d.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.baidu.mobstat.StatService;
import com.huaban.bizhi.helper.SpriteHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.widget.wp2d.combine.Combine;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public abstract class WP2DService extends WallpaperService {
	
	//数值滚动
	public static final String COMMAND_SCROLL = "Scroll";
	//单次触摸
	public static final String COMMAND_DOWN = "Down";
	//拖动
	public static final String COMMAND_FLING = "Fling";
	//释放
	public static final String COMMAND_UP = "Up";
	//点击
	public static final String COMMAND_TAP = "Tap";
	//取消
	public static final String COMMAND_CANCEL = "Cancel";
	
	/**
	 * Broadcast action that triggers reloadAllServiceRender for every running engine.
	 */
	public static final String RELOAD_LIVE = "com.widget.wp2d.base.RELOAD_LIVE";
	
	private BroadcastReceiver reloadReceiver;
	
	/**
	 * Shared by all engines in the process; every access locks on the list itself, as addObserver,
	 * removeObserver and reloadAllServiceRender do.
	 */
	public static ArrayList<Observer> sRenderList = new ArrayList<Observer>();
	
	@Override
	public Engine onCreateEngine() {
		return new CustomEngine();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		UmengUpdateAgent.update(getApplicationContext());
		registerReceivers();
		SpriteHelper.show(getApplicationContext());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check lets onDestroy run even if no receiver was registered, and clearing the
		// field afterwards prevents a second unregister.
		if(reloadReceiver != null) {
			unregisterReceiver(reloadReceiver);
			reloadReceiver = null;
		}
		SpriteHelper.dismiss(getApplicationContext());
	}

	private void registerReceivers() {
		if(reloadReceiver == null) {
			reloadReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					reloadAllServiceRender(intent.getStringExtra("res_path"));
				}
			};
		}
		registerReceiver(reloadReceiver, new IntentFilter(RELOAD_LIVE));
	}
	
	public static void reloadAllServiceRender(String resourceAbsPath) {
		// Combine's bitmaps are released first, before any engine builds its replacement renderer.
		Combine.releaseBitmaps();
		synchronized (sRenderList) {
			for(int i = 0; i < sRenderList.size(); i++) {
				// CustomEngine.update ignores both arguments, so null is passed for each.
				sRenderList.get(i).update(null, null);
			}
		}
	}
	
	
	private static void addObserver(Observer me) {
		synchronized (sRenderList) {
			// The contains check keeps an engine from being listed twice, so each broadcast
			// reloads it only once.
			if(!sRenderList.contains(me)) {
				sRenderList.add(me);
			}
		}
	}
	
	private static void removeObserver(Observer me) {
		synchronized (sRenderList) {
			if(sRenderList.contains(me)) {
				sRenderList.remove(me);
			}
		}
	}
	
	/**
	 * Called in each engine's onCreate, and again on every reload after the old renderer is
	 * destroyed.
	 */
	public abstract Renderer getRenderer();
	
	public class CustomEngine extends WallpaperService.Engine implements
			GestureDetector.OnGestureListener, Observer {

		Renderer mRender;
		/**
		 * Latest holder from the surface callbacks; update reuses it to attach a fresh renderer.
		 */
		SurfaceHolder mHolder;
		GestureDetector mGestureDetector;
		
		public CustomEngine() {
			super();
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			mRender = getRenderer();
			mHolder = surfaceHolder;
			mGestureDetector = new GestureDetector(this);
			// Without this the engine receives no onTouchEvent calls.
			setTouchEventsEnabled(true);
			addObserver(this);
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			// The renderer can be released both here and in onSurfaceDestroyed, so onDestroy must
			// tolerate a second call.
			mRender.onDestroy(mHolder);
			removeObserver(this);
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if(visible) {
				MobclickAgent.onResume(WP2DService.this);
				StatService.onPageStart(WP2DService.this, "WP2D Visiable");
				mRender.resumeAnimation();
				SpriteHelper.show(getApplicationContext());
			} else  {
				MobclickAgent.onPause(WP2DService.this);
				StatService.onPageEnd(WP2DService.this, "WP2D Visiable");
				mRender.pauseAnimation();
			}
		}
		
		@Override
		public Bundle onCommand(String action, int x, int y, int z,
				Bundle extras, boolean resultRequested) {
			return super.onCommand(action, x, y, z, extras, resultRequested);
		}
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			// Only events the detector leaves unconsumed get here. A plain tap returns false from
			// onSingleTapUp, so both Tap and Up are sent. A fling returns true from onFling, so
			// its ACTION_UP is consumed and no Up follows.
			if(!mGestureDetector.onTouchEvent(event)) {
				if(event.getAction() == MotionEvent.ACTION_CANCEL) 
					mRender.onCommand(COMMAND_CANCEL, (int)event.getX(), (int)event.getY(), 0, null, false);
				else if(event.getAction() == MotionEvent.ACTION_UP)
					mRender.onCommand(COMMAND_UP, (int)event.getX(), (int)event.getY(), 0, null, false);
				super.onTouchEvent(event);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			super.onSurfaceChanged(holder, format, width, height);
			mHolder = holder;
			mRender.surfaceChanged(mHolder, format, width, height);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			mHolder = holder;
			mRender.surfaceCreated(mHolder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mHolder = holder;
			mRender.onDestroy(mHolder);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			mRender.onCommand(COMMAND_DOWN, (int)e.getX(), (int)e.getY(), 0, null, false);
			// Returning false leaves ACTION_DOWN unconsumed, so onTouchEvent also hands it to the
			// base engine.
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			mRender.onCommand(COMMAND_TAP, (int)e.getX(), (int)e.getY(), 0, null, false);
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Only the second event's current position is sent; the scroll distances are not
			// passed on.
			mRender.onCommand(COMMAND_SCROLL, (int)e2.getX(), (int)e2.getY(), 0, null, false);
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// For a fling, the x and y slots carry the velocities in pixels per second, truncated
			// to int, not a position.
			mRender.onCommand(COMMAND_FLING, (int)velocityX, (int)velocityY, 0, null, false);
			return true;
		}

		@Override
		public void update(Observable observable, Object data) {
			// The old renderer is paused and destroyed on the current holder first. The
			// replacement is attached with surfaceCreated because no new surface callback arrives
			// for a surface that already exists.
			mRender.pauseAnimation();
			mRender.onDestroy(mHolder);
			mRender = getRenderer();
			mRender.surfaceCreated(mHolder);
		}
	}
}
