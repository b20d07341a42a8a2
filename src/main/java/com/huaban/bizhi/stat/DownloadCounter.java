/*
 * Counts downloads per pin id in memory. add shows a locally bumped count at once, then sends a
 * download request whose server reply replaces that count and notifies the listener again. Counts
 * are not persisted.
 */
package com.huaban.bizhi.stat;

import com.huaban.bizhi.Constants;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.DownloadRequest;
import com.huaban.bizhi.api.bean.DownloadResponse;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.helper.PriorityHelper;

import java.util.HashMap;
import java.util.Map;

import org.brasatra.idiom.ExectionLoop;
import org.brasatra.rosa.api.BusinessServerAgent;
import org.brasatra.rosa.api.TransactionPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadCounter extends AbsCounter {

	public DownloadCounter(RoseApplication ctx, BusinessServerAgent businessAgent, ExectionLoop uiLoop) {
		super(ctx, businessAgent, uiLoop);
	}
	
	/**
	 * For a pin whose download count is 41, the id maps to 42 and the listener gets 42 before the
	 * request is sent.
	 */
	public void add(Pin pin){
		this._counter.put(pin.getPinid(), pin.getDownCount() + 1);
		notifyListener(pin.getPinid(), pin.getDownCount() + 1);
		upload(pin.getPinid());
	}
	
	/**
	 * Returns null for ids never added or answered in this process.
	 */
	public Integer get(String id){
		return this._counter.get(id);
	}
	
	private void upload(String pinid){
		BusinessServerAgent.SignalTransaction signal = this._businessAgent.createSignalTransaction();
		signal.start(buildRequest(pinid), null, DownloadResponse.class, new BusinessServerAgent.SignalReactor<Object,DownloadResponse>(){

			@Override
			public void onResponseReceived(Object ctx, DownloadResponse response)	throws Exception {
				// A null reply leaves the local count unchanged.
				if(response != null){
					handleResponse(response);
				}
			}

			@Override
			public void onTransactionFailure(Object ctx, int failureReason) throws Exception {
				if(LOG.isDebugEnabled()){
					LOG.debug("onTransactionFailure:{}", failureReason);
				}
			}
			
		}, new TransactionPolicy().timeoutFromActived(Constants.TIMEOUT_SHORT).priority(PriorityHelper.STAT));
	}
	
	private DownloadRequest buildRequest(String pinid){
		// The session is whatever the application holds under "session".
		return new DownloadRequest().setPinid(pinid).setSession(this._context.getObj("session"));
	}
	
	private void handleResponse(DownloadResponse response){
		if(LOG.isDebugEnabled()){
			LOG.debug("handleResponse:{}", response);
		}
		
		this._counter.put(response.getPinid(), response.getNewCount());
		
		notifyListener(response.getPinid(), response.getNewCount());
	}
	
	private Map<String, Integer> _counter = new HashMap<String, Integer>();
	
	private static final Logger LOG = LoggerFactory.getLogger(DownloadCounter.class.getCanonicalName());
}
