/*
 * Runs keyword searches one page at a time, with at most one tracked at a time. load() detaches
 * any transaction still pending, starts a new one, and has genAsyncImpl deliver its callbacks on
 * the ui_loop, where the listener gets the SearchResponse, or null on failure, and the tracked
 * transaction is cleared.
 */
package com.huaban.bizhi.loader;

import com.huaban.bizhi.Constants;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.SearchRequest;
import com.huaban.bizhi.api.bean.SearchResponse;

import org.brasatra.idiom.ExectionLoop;
import org.brasatra.idiom.InterfaceUtils;
import org.brasatra.rosa.api.BusinessServerAgent;
import org.brasatra.rosa.api.BusinessServerAgent.SignalReactor;
import org.brasatra.rosa.api.BusinessServerAgent.SignalTransaction;
import org.brasatra.rosa.api.TransactionPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchLoader
{
	private static final Logger LOG = LoggerFactory.getLogger(SearchLoader.class.getCanonicalName());
	private final RoseApplication _app;
	protected final BusinessServerAgent _businessAgent;
	private SignalTransaction _curSignal;
	private final DataListener listener;
	private final ExectionLoop _uiloop;

	public SearchLoader(final RoseApplication context,DataListener listener){
		this._app=context;
		this.listener=listener;
		this._businessAgent=context.getObj(BusinessServerAgent.class);
		this._uiloop=context.getObj("ui_loop");
	}

	public void load(String key,int pos)
	{
		// _curSignal is non-null only while a search is pending, since both callbacks clear it;
		// this check is what ties a new load to the previous one.
		if(_curSignal!=null) cancel();
		_curSignal=_businessAgent.createSignalTransaction();

		if(LOG.isInfoEnabled())
			LOG.info("signalTrans.start for key:{},pos:{}",key,pos);

		_curSignal.start(buildRequest(key,pos),null,SearchResponse.class
						, InterfaceUtils.genAsyncImpl(SignalReactor.class,new SignalReactor<Object, SearchResponse>()
                {
                    @Override
                    public void onResponseReceived(Object ctx,final SearchResponse response)
                    {
                        // Both outcomes go through the same listener method, so callers tell
                        // failure from success only by null; the callback runs on the ui_loop.
                        listener.onResult(response);
                        _curSignal=null;
                    }
                    @Override
                    public void onTransactionFailure(Object ctx, int failureReason) throws Exception
                    {
                        listener.onResult(null);
                        _curSignal=null;
                    }
                },_uiloop,null),
						new TransactionPolicy().timeoutFromActived(Constants.TIMEOUT_LONG).priority(10));
	}

	public void cancel(){
		if(_curSignal!=null) {
            try {
                _curSignal.detach();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

	private SearchRequest buildRequest(String key,int pos)
	{
		return RequestBuilder.buildBase(_app,
		        new SearchRequest().setKeyword(key).setPosition(pos).setLength(Constants.PAGE_SIZE)
				.setSession(_app.getObj("session")));
	}

	public static interface DataListener
	{
		void onResult(Object response);
	};
}
