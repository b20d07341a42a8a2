/*
 * Fetches the list of suggested search words. Each taskLoadHotWord call makes a throwaway loader
 * and starts one request whose callbacks run on the ui_loop. On success the server's words go to
 * the listener and into the static words field read by getHotWords; on failure the listener gets
 * the built-in list instead, and words keeps its previous value.
 */
package com.huaban.bizhi.loader;

import com.huaban.bizhi.Constants;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.HotwordRequest;
import com.huaban.bizhi.api.bean.HotwordResponse;
import com.huaban.bizhi.helper.PriorityHelper;

import org.brasatra.idiom.ExectionLoop;
import org.brasatra.idiom.InterfaceUtils;
import org.brasatra.rosa.api.BusinessServerAgent;
import org.brasatra.rosa.api.BusinessServerAgent.SignalReactor;
import org.brasatra.rosa.api.BusinessServerAgent.SignalTransaction;
import org.brasatra.rosa.api.TransactionPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchWordLoader 
{
	private static final Logger LOG = LoggerFactory.getLogger(SearchWordLoader.class);
	/**
	 * Fallback list of twelve words, given to the listener only when the request fails; it is
	 * never copied into words.
	 */
	private static final String[] hotWords=new String[]{"影视","游戏","星空","旅游","汽车","动漫","美食","景色","明星","插画","文字","创意"};
	private SignalTransaction _curSignal;
	private final RoseApplication _app;
	private final BusinessServerAgent _businessAgent;
	private final ExectionLoop _uiloop;
	/**
	 * Shared by all loaders and null until the first successful response, so getHotWords can
	 * return null early on.
	 */
	private static String[] words;

	public static void taskLoadHotWord(RoseApplication context,DataListener listener){
		new SearchWordLoader(context).load(listener);
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public static String[] getHotWords(){
		return words;
	}

	private SearchWordLoader(final RoseApplication context)
	{
		this._app=context;
		this._businessAgent=context.getObj(BusinessServerAgent.class);
		this._uiloop=context.getObj("ui_loop");
	}

	private void load(final DataListener listener)
	{
		_curSignal=_businessAgent.createSignalTransaction();
		if(LOG.isInfoEnabled()) LOG.info("SearchWordLoader.load");
		_curSignal.start(buildRequest(),null,HotwordResponse.class,
						InterfaceUtils.genAsyncImpl(SignalReactor.class,new SignalReactor<Object, HotwordResponse>()
                {
                    @Override
                    public void onResponseReceived(Object ctx, final HotwordResponse response) {
                        if(LOG.isInfoEnabled()) LOG.info("Response:{}",response);
                        // The listener is called before words is updated, so a getHotWords call
                        // made from inside onResult still sees the older list.
                        listener.onResult(response.getHotWords());
						words=response.getHotWords();
                        _curSignal=null;
                    }
                    @Override
                    public void onTransactionFailure(Object ctx, int failureReason) throws Exception {
                        LOG.warn("Failure,reason:{}",failureReason);
                        listener.onResult(hotWords);
                        _curSignal=null;
                    }
                },_uiloop,null), new TransactionPolicy().timeoutFromActived(Constants.TIMEOUT_SHORT).priority(PriorityHelper.SEARCH_HOTWORD));
	}

    private HotwordRequest buildRequest()
	{
		return RequestBuilder.buildBase(_app,new HotwordRequest().setSession(_app.getObj("session")));
	}

	public static interface DataListener
	{
		void onResult(String[] words);
	};
}
