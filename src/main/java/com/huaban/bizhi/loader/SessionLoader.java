/*
 * Requests a session from the business server. On success it publishes the session and share URL
 * as named objects on the application and stores the force-live flag in preferences, then tells
 * the listener. The callbacks read whichever listener is set when they fire. leave detaches a
 * transaction that is still in flight.
 */
package com.huaban.bizhi.loader;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.SessionRequest;
import com.huaban.bizhi.api.bean.SessionResponse;
import com.huaban.bizhi.helper.PreferenceHelper;

import org.brasatra.rosa.api.BusinessServerAgent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionLoader {

	private static final Logger LOG = LoggerFactory.getLogger(SessionLoader.class);
	
	public interface SessionListener {
		void onSucceed();
		void onFailed();
	}
	
	public SessionLoader(final RoseApplication app) {
		this._app = app;
		this._bizAgent = this._app.getObj(BusinessServerAgent.class);
	}
	
	/**
	 * Returns this so the call can be chained with getSession.
	 */
	public SessionLoader setListener(final SessionListener l) {
		this._listener = l;
		return this;
	}
	
	public void getSession() {
		if ( LOG.isInfoEnabled() ) {
			LOG.info("start Transaction SessionRequest");
		}
		this._sessionTrans = this._bizAgent.createSignalTransaction();
		this._sessionTrans.start(this.buildSessionReq(), null, SessionResponse.class, 
				new BusinessServerAgent.SignalReactor<Object, SessionResponse>() {
			@Override
			public void onResponseReceived(final Object ctx, final SessionResponse response)
					throws Exception {
				if ( LOG.isInfoEnabled() ) {
					LOG.info("Session Received:{}", response);
				}
				// Clearing the reference on both outcomes means leave only ever detaches a
				// transaction that has not finished yet.
				_sessionTrans = null;
				saveSession(response);
				notifySucceed();
			}

			@Override
			public void onTransactionFailure(final Object ctx,
					final int failureReason) throws Exception {
				_sessionTrans = null;
				notifyFailed();
			}}, null);
	}
	
	/**
	 * A null response leaves any earlier session values untouched.
	 */
	protected void saveSession(final SessionResponse response) {
		if ( response != null ) {
			this._app.setObj("session", response.getSession());
			this._app.setObj("share_url", response.getShareUrl());
			PreferenceHelper.setForceLive(response.isForceLive());
		}
	}

	private SessionRequest buildSessionReq() {
		return RequestBuilder.buildBase(this._app, new SessionRequest());
	}

	/**
	 * Copies the field once so the null check and the call see the same listener. Exceptions the
	 * listener throws are swallowed so they never reach the transaction reactor.
	 */
	private void notifySucceed() {
		final SessionListener l = this._listener;

		if ( l != null ) {
			try {
				l.onSucceed();
			} catch (Exception e) {
			}
		}
	}

	private void notifyFailed() {
		final SessionListener l = this._listener;

		if ( l != null ) {
			try {
				l.onFailed();
			} catch (Exception e) {
			}
		}
	}
	
	public void leave() {
		if ( null != this._sessionTrans ) {
			try {
				this._sessionTrans.detach();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private final RoseApplication _app;
	private final BusinessServerAgent _bizAgent;
	private SessionListener _listener;
	private BusinessServerAgent.SignalTransaction _sessionTrans;
}
