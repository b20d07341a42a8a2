/*
 * Draws the Spriter player inside the sprite's overlay window and handles touches on it. Position,
 * size and direction live in fields that SpriterControl copies into the window layout. A drag
 * moves the window with the finger, clamped so the finger point stays half a sprite from each
 * edge. A touch that moved less than 10 px opens the app's launch activity, while a longer drag
 * snaps the sprite to a side if it ends near one.
 */
package com.huaban.deskspirit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.brashmonkey.spriter.Player;
import com.huaban.bizhi.util.ScreenUtil;

import org.brasatra.android.spriter.SpriterBitmapDrawer;

public class SpriterView extends View{

	protected float spriteX;
	protected float spriteY;
	protected int spriteWidth;
	protected int spriteHeight;
	/**
	 * Shared by all instances; each new view sets it to half the screen density.
	 */
	private static float SCALE = 1.0f;	
	protected int _leftOrRight = 1; // 左/右 方向
	protected int	_upOrDown = 1; // 上/下 方向
	protected int _frameFlag = 0; // 共用帧标识

	private float xInView;
	private float yInView;
	private float xDownInScreen;
	private float yDownInScreen;
	private float xInScreen;
	private float yInScreen;
	private boolean isClick;
	private int _statusBarHeight;
	private SpriterControl _spriterControl;
	private SpriterBitmapDrawer _drawer;
	private Player _player;
	
	public SpriterView(Context context) {
		super(context);
	}
	
	public SpriterView(Context context,SpriterControl spriterControl) {
		this(context);
		_spriterControl = spriterControl;
		_drawer = spriterControl.getDrawer();
		_player = spriterControl.getPlayer();
		_statusBarHeight = Util.getStatusBarHeight(context);
		initScale(context);
		initSpriter();
	}

	private void initScale(Context ctx){
		// E.g. density 3.0 gives 1.5, so the sprite is 100 * 1.5 = 150 px square.
		SCALE = ScreenUtil.getScreenDensity(ctx)/2;
	}

	private void initSpriter(){
		spriteWidth = (int) (100 * SCALE);
		spriteHeight = (int) (100 * SCALE);
		spriteX = 0;
		// Starts at the left edge, centred vertically below the status bar: a 1920 px screen, 150
		// px sprite and 72 px bar give (1920 - 150 - 72) / 2 = 849.
		spriteY = (_spriterControl.screenHeight - spriteHeight - Util.getStatusBarHeight(getContext())) / 2;

		_player.setAnimation(0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (_player.getCurrentKey() != null) {
			int saveCount = _drawer.attachCanvas(canvas);
			try {
				// Moves the origin to the view's horizontal centre before scaling, so the player
				// is drawn around that point.
				canvas.translate(canvas.getWidth()/2,0);
				canvas.scale(SCALE, SCALE);
				//Make the drawer draw the Player
				_drawer.draw(_player);
				_frameFlag++;
			}finally {
				_drawer.detachCanvas(saveCount);
			}
		}
			
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isClick = true;
				xInView = event.getX();
				yInView = event.getY();
				xDownInScreen = event.getRawX();
				// Raw y is shifted up by the status bar height, the same offset checkEdge uses for
				// the bottom edge; xInView and yInView keep where inside the view the finger went
				// down.
				yDownInScreen = event.getRawY() - _statusBarHeight;
				xInScreen = event.getRawX();
				yInScreen = event.getRawY() - _statusBarHeight;
				break;
			case MotionEvent.ACTION_MOVE:
				xInScreen = event.getRawX();
				yInScreen = event.getRawY() - _statusBarHeight;
				checkEdge();
				updateViewPosition();
				if(isClick) {
					// Once the finger has strayed 10 px or more from the down point, the touch
					// stays a drag; e.g. a move from (100, 200) to (106, 208) is exactly 10 px
					// away and ends the click.
					isClick = Math.hypot(xDownInScreen - xInScreen, yDownInScreen - yInScreen) < 10;
				}
				break;
			case MotionEvent.ACTION_UP:
				if(isClick) {
					onClick();
				} else {
					tightAside();
				}
				break;
			default:
				break;
		}
		return true;
	}

	private void checkEdge() {
		// Bounds on the finger point: with a 150 px sprite on a 1080 px wide screen, x is kept
		// within 75 to 1005.
		int leftEdge = spriteWidth/2;
		int rightEdge = _spriterControl.screenWidth - spriteWidth/2;
		int topEdge = spriteHeight/2;
		int bottomEdge = _spriterControl.screenHeight - spriteHeight/2 - _statusBarHeight;

		if(xInScreen < leftEdge) {
			xInScreen = leftEdge;
		} else if(xInScreen > rightEdge) {
			xInScreen = rightEdge;
		}

		if(yInScreen < topEdge) {
			yInScreen = topEdge;
		} else if(yInScreen > bottomEdge) {
			yInScreen = bottomEdge;
		}
	}

	private void tightAside(){
		int tightLimit = spriteWidth/2;
		if(spriteX < tightLimit){
			// Leaves a third of the sprite off screen: width 150 gives x = -50. On a 1080 px
			// screen the right-side snap applies once x passes 1080 - 150 - 75 = 855 and gives x =
			// 1080 - 100 = 980.
			spriteX = -spriteWidth/3;
		} else if(spriteX + tightLimit > _spriterControl.screenWidth - spriteWidth){
			spriteX = _spriterControl.screenWidth - spriteWidth*2/3;
		}
		_spriterControl.updateSprite(getContext());
	}

	private void onClick() {
		// Stops the frame loop before the app is opened; the window itself stays.
		_spriterControl.removeRunnables();
		Intent it = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getApplicationInfo().packageName);
		it.putExtra("_from_", "sprite");
		getContext().startActivity(it);
	}

	private void updateViewPosition() {
		// The window's top-left follows the finger, less the offset where it was pressed.
		setSpriteX(xInScreen - xInView);
		setSpriteY(yInScreen - yInView);
		_spriterControl.updateSprite(getContext());
	}

	public boolean isRightMost() {
		// True only when the sprite has reached that edge and its direction field points towards
		// it; the other three checks follow the same rule.
		return spriteX + spriteWidth >= _spriterControl.screenWidth && _leftOrRight == 1;
	}

	public boolean isLeftMost() {
		return spriteX < 0 && _leftOrRight == -1;
	}
	
	public boolean isDownMost() {
		return spriteY + spriteHeight >= _spriterControl.screenHeight && _upOrDown == 1;
	}
	
	public boolean isTopMost() {
		return spriteY < 0 && _upOrDown == -1;
	}

	public float getSpriteX() {
		return spriteX;
	}

	public void setSpriteX(float spriteX) {
		this.spriteX = spriteX;
	}

	public float getSpriteY() {
		return spriteY;
	}

	public void setSpriteY(float spriteY) {
		this.spriteY = spriteY;
	}

	public int getSpriteWidth() {
		return spriteWidth;
	}

	public void setSpriteWidth(int spriteWidth) {
		this.spriteWidth = spriteWidth;
	}

	public int getSpriteHeight() {
		return spriteHeight;
	}

}
