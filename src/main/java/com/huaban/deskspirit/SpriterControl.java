/*
 * Owns the desk sprite's animation and its overlay windows. At construction it reads the screen
 * size, parses sprite/player.scml from the assets, and builds a Player for the file's first entity
 * plus a bitmap drawer whose images come from the sprite asset folder. createSprite adds a
 * SpriterView as an overlay window and starts a loop on the shared Handler that advances the
 * player and redraws the view every 25 ms. removeSprite takes the window down and stops that loop.
 * The view reports drag positions back through updateSprite, and a separate guide image is shown
 * and hidden as its own overlay.
 */
package com.huaban.deskspirit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brashmonkey.spriter.Data;
import com.brashmonkey.spriter.Entity;
import com.brashmonkey.spriter.FileReference;
import com.brashmonkey.spriter.Loader;
import com.brashmonkey.spriter.Player;
import com.brashmonkey.spriter.SCMLReader;
import com.huaban.wallpaper.R;

import java.io.IOException;
import java.io.InputStream;

import org.brasatra.android.spriter.SpriterBitmapDrawer;

public class SpriterControl {

	/**
	 * Pixel size of the display when the control was built; SpriterView uses these for edge checks
	 * and placement.
	 */
	protected int screenWidth;
	protected int screenHeight;
	private SpriterView _spriteView;
	private final Handler _handler;
	/**
	 * Folder under assets that holds the SCML file and the images it names.
	 */
	private static final String ASSET_FOLDER = "sprite";
	private WindowManager _windowManager;
	private WindowManager.LayoutParams _spriteLayoutParams;
	private ImageView _guideView;
	private WindowManager.LayoutParams _guideParams;
	
	private Player _player;
	/**
	 * Delay between animation frames: 1000 / 40 = 25 ms, about 40 frames per second.
	 */
	private long playerTime = 1000 / 40; // 播放时长
	private SpriterBitmapDrawer _drawer;
	private final PlayerRunnable _playerRunnable = new PlayerRunnable();
	
	public SpriterControl(Handler handler, Context context){
		_handler = handler;
		initSprite(context);
	}
	
	private void initSprite(final Context context){
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		InputStream is = null;
		// If the file cannot be opened, _player and _drawer stay null.
		try {
			is = context.getAssets().open("sprite/player.scml");
		} catch (IOException e) {
			e.printStackTrace();
		}
		//Read data from the SCML file
		if (is != null) {
			SCMLReader reader = new SCMLReader(is);
			Data data = reader.getData();
			
			//Create an entity and the player for performing animations
			Entity entity = data.getEntity(0);
			_player = new Player(entity);
			
			//Create a loader which loads all resources described by the SCML data
			Loader<Bitmap> loader = new Loader<Bitmap>(data){
			     
			    protected Bitmap loadResource(FileReference ref){
			        Bitmap b = null;	
			        // Each image path is the loader's root plus the file name from the SCML data,
			        // so with the "sprite" root below, an image named a.png is read from
			        // sprite/a.png; a failed read returns null for that image.
			        try (InputStream in = context.getAssets().open(root + "/" + this.data.getFile(ref).name)) {
			        	b = BitmapFactory.decodeStream(in);
					} catch (Exception e) {
			        	e.printStackTrace();
					}
			        return b;
			    }
			};
			loader.load(ASSET_FOLDER);
			_drawer = new SpriterBitmapDrawer(loader);
		}
		
	}
	
	public void showGuide(final Context context, final GuideListener listener) {
		if (_guideView == null) {
			_guideView = new ImageView(context);
			_guideView.setBackgroundResource(R.drawable.sprite_guide);
			_guideView.setOnTouchListener(new ImageView.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideGuide(context);
					// Dropping the view and params makes the next showGuide build a fresh guide.
					_guideView = null;
					_guideParams = null;
					if(listener != null) {
						listener.onDismiss();
					}
					return true;
				}
			});
			_guideParams = new WindowManager.LayoutParams();
			// TYPE_APPLICATION_OVERLAY on Android 8.0 and later, where TYPE_PHONE is not allowed
			// for app overlays.
			_guideParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
			_guideParams.format = PixelFormat.RGBA_8888;
			// Not focusable, so keys stay with the app below; not touch modal, so touches outside
			// the guide reach the windows behind it.
			_guideParams.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			
			// Immediately place to top-left
			_guideParams.gravity = Gravity.LEFT | Gravity.TOP;
		}
		// The guide view may be kept from an earlier hideGuide, which removes the window but keeps
		// the view, so it is added again here.
		WindowManager wm = getWindowManager(context);
		wm.addView(_guideView, _guideParams);
	}
	
	public void createSprite(Context context) {
		WindowManager wm = getWindowManager(context);
		// The sprite must not already be showing: adding an already added view throws, and the
		// frame loop would be posted twice. The service checks isShowing first.
		if (_spriteView == null) {
			_spriteView = new SpriterView(context,this);
			// The params are built once, from the first view, and kept after removeSprite, so a
			// later sprite reuses the stored size and last position.
			if (_spriteLayoutParams == null) {
				_spriteLayoutParams = new WindowManager.LayoutParams();
				_spriteLayoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
				_spriteLayoutParams.format = PixelFormat.RGBA_8888;
				_spriteLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
				
				// Immediately place to top-left
				_spriteLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

				initSpriteView(_spriteView, _spriteLayoutParams);
			}
		}
		wm.addView(_spriteView, _spriteLayoutParams);
		_handler.post(_playerRunnable);
	}

	/**
	 * Copies the view's stored position into the window params; does nothing before createSprite
	 * or after removeSprite.
	 */
	public void updateSprite(Context context) {
		if (_spriteView != null) {
			WindowManager wm = getWindowManager(context);
			if (_spriteLayoutParams != null) {
				_spriteLayoutParams.x = (int) _spriteView.getSpriteX();
				_spriteLayoutParams.y = (int) _spriteView.getSpriteY();
				wm.updateViewLayout(_spriteView, _spriteLayoutParams);
			}
		}
	}

	public void removeSprite(Context context) {
		if (_spriteView != null) {
			WindowManager wm = getWindowManager(context);
			wm.removeView(_spriteView);
			_spriteView = null;
		}
		removeRunnables();
	}

	public void hideGuide(Context context) {
		if (_guideView != null) {
			getWindowManager(context).removeView(_guideView);
		}
	}
	
	/**
	 * Removes every pending post of the frame loop, which stops it, since each frame posts the
	 * next.
	 */
	public void removeRunnables(){
		if(_playerRunnable != null){
			_handler.removeCallbacks(_playerRunnable);
		}
	}
	
	private void initSpriteView(SpriterView _spriteView,
			WindowManager.LayoutParams _spriteLayoutParams) {
		_spriteLayoutParams.width = _spriteView.getSpriteWidth();
		_spriteLayoutParams.height = _spriteView.getSpriteHeight();
		_spriteLayoutParams.x = (int) _spriteView.getSpriteX();
		_spriteLayoutParams.y = (int) _spriteView.getSpriteY();
	}
	
	private class PlayerRunnable implements Runnable {
		@Override
		public void run() {
			if (_player != null) {
				// 更新动画
				_player.update();
				_spriteView.invalidate();
			}
			// The loop reposts itself whether or not a player exists; only removeRunnables stops
			// it.
			_handler.postDelayed(_playerRunnable, playerTime);
		}

	}
	
	public boolean isShowing() {
		return _spriteView != null;
	}
	
	public interface GuideListener {
		public void onDismiss();
	}
	
	/**
	 * The WindowManager is fetched once, from the first context passed, and reused by every later
	 * call.
	 */
	public WindowManager getWindowManager(Context context) {
		if (_windowManager == null) {
			_windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}
		
		return _windowManager;
	}
	
	public SpriterBitmapDrawer getDrawer(){
		return _drawer;
	}
	
	public Player getPlayer(){
		return _player;
	}
	
}
