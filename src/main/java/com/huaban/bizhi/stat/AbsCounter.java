/*
 * Base for counters that share the application context, the server agent and a single listener.
 * Counts reach the listener on the UI loop.
 */
package com.huaban.bizhi.stat;

import com.huaban.bizhi.RoseApplication;

import org.brasatra.idiom.ExectionLoop;
import org.brasatra.rosa.api.BusinessServerAgent;

public class AbsCounter {
	
	public AbsCounter(RoseApplication ctx, BusinessServerAgent businessAgent, ExectionLoop uiLoop){
		_context = ctx;
		_businessAgent = businessAgent;
		_uiLoop = uiLoop;
	}
	
	public void setListener(CounterListener listener){
		this._listener = listener;
	}
	
	/**
	 * Clears the listener only if the given one is the current one, so an older listener cannot
	 * remove a newer one.
	 */
	public void cancelListener(CounterListener listener){
		if(this._listener == listener){
			this._listener = null;
		}
	}
	
	/**
	 * Nothing is queued when no listener is set at call time.
	 */
	protected void notifyListener(final String id, final int count){
		if(_listener != null){
			_uiLoop.submit(new Runnable(){
				@Override
				public void run() {
					// The listener may have been cancelled since this was submitted.
					if(_listener != null){
						_listener.onNewCount(id, count);
					}
				}
				
			});
		}
	}
	
	protected final RoseApplication _context;
	protected final BusinessServerAgent _businessAgent;
	private final ExectionLoop _uiLoop;
	private CounterListener _listener;
}
