/*
 * Keeps a floating desk sprite on screen while the user is on the home screen. A Timer fires a
 * check every second on its own thread. The check reads _wantShow, which start intents and screen
 * on/off broadcasts set, and Util.isHome. It then posts window adds or removals to a Handler made
 * on the service's main thread, so all window work runs there. The first time the sprite appears,
 * a one-shot guide overlay is shown until it is dismissed, and the dismissal is saved through
 * SpriteHelper.
 */
package com.huaban.deskspirit;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.huaban.bizhi.helper.SpriteHelper;

import java.util.Timer;
import java.util.TimerTask;

public class SpriteService extends Service {

	/**
	 * Created on the service's main thread, so posted work runs there.
	 */
	private final Handler handler = new Handler();
	private SpriterControl _spriteControl;
	private Timer _timer;
	/**
	 * True until the guide has been dismissed once, in this run or an earlier one.
	 */
	private boolean _showGuide = true;
	private boolean _wantShow = true;

	@Override
	public void onCreate() {
		super.onCreate();
		_spriteControl = new SpriterControl(handler, getApplicationContext());
		registerActionReceiver();
		_showGuide = !SpriteHelper.getGuideShowed(getApplicationContext());
	}

	private BroadcastReceiver actionReceiver;
	private void registerActionReceiver() {
		// The receiver object is made once, but each call registers it again.
		if(actionReceiver == null) {
			actionReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if(Intent.ACTION_SCREEN_OFF.equals(action)) {
						_wantShow = false;
					} else
						if(Intent.ACTION_SCREEN_ON.equals(action)){
						_wantShow = true;
					}
				}
			};
		}
		IntentFilter actionFilter = new IntentFilter();
		actionFilter.addAction(Intent.ACTION_SCREEN_OFF);
		actionFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(actionReceiver, actionFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start command overwrites the flag from the "can_show" extra, defaulting to true; a
		// sticky restart brings no intent.
		_wantShow = null == intent || intent.getBooleanExtra(SpriteHelper.KEY_SHOW, true);
		// Only the first start creates the timer; later starts only refresh _wantShow. Ticks begin
		// at once and repeat every 1000 ms.
		if (_timer == null) {
			_timer = new Timer();
			_timer.scheduleAtFixedRate(new HomeTask(), 0, 1*1000);
		}
		if (_spriteControl == null) {
			_spriteControl = new SpriterControl(handler, getApplicationContext());
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		_timer.cancel();
		_timer = null;
		// The sprite's window and the guide go with the service, and so does a window change that
		// the last tick posted.
		handler.removeCallbacksAndMessages(null);
		removeSpriteAndGuide();
		if(actionReceiver != null) {
			unregisterReceiver(actionReceiver);
		}
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Both must hold: not switched off by a start intent or a screen-off broadcast, and
	 * Util.isHome reports true.
	 */
	private boolean needShow(){
		return _wantShow && Util.isHome(getApplicationContext());
	}

	private void showFirstGuide() {
		if(_showGuide) {
			_spriteControl.showGuide(getApplicationContext(), new SpriterControl.GuideListener() {

				@Override
				public void onDismiss() {
					_showGuide = false;
					SpriteHelper.setGuideShowed(getApplicationContext(), true);
				}
			});
		}
	}

	private void hideGuide() {
		if(_showGuide) {
			_spriteControl.hideGuide(getApplicationContext());
		}
	}

	private void removeSpriteAndGuide() {
		// The guide is hidden only together with a showing sprite.
		if (_spriteControl.isShowing()) {
			_spriteControl.removeSprite(getApplicationContext());
			hideGuide();
		}
	}

	private class HomeTask extends TimerTask {
		@Override
		public void run() {
			if (needShow()) {
				// Checked on the timer thread to avoid posting every second, then checked again on
				// the main thread below.
				if (!_spriteControl.isShowing()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// A slow main thread may get this twice: only the first adds the window.
							if (!_spriteControl.isShowing()) {
								_spriteControl.createSprite(getApplicationContext());
								showFirstGuide();
							}
						}
					});
				}
			} else {
				if (_spriteControl.isShowing()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeSpriteAndGuide();
						}
					});
				}
			}
		}
	}

}
