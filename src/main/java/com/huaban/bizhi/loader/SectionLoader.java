/*
 * Loads one page of a section list, from a local file cache when it is fresh and otherwise from
 * the server. Each request maps to a cache file through genCacheKey; a fresh, readable file is
 * parsed and handed to the listener at once with isFromCache true, and load returns null. On a
 * miss the request is completed with the session and device fields and sent. Its callbacks run on
 * the ui_loop, and a successful response is given to the listener and then written to the cache on
 * the io_loop.
 */
package com.huaban.bizhi.loader;

import com.alibaba.fastjson.JSON;
import com.huaban.bizhi.Constants;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.SectionRequest;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.PriorityHelper;
import com.huaban.bizhi.helper.ShelfLifeHelper;
import com.huaban.bizhi.util.FileUtil;

import java.io.File;

import org.brasatra.idiom.ExectionLoop;
import org.brasatra.idiom.InterfaceUtils;
import org.brasatra.rosa.api.BusinessServerAgent;
import org.brasatra.rosa.api.BusinessServerAgent.SignalReactor;
import org.brasatra.rosa.api.BusinessServerAgent.SignalTransaction;
import org.brasatra.rosa.api.TransactionPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SectionLoader<RESP>
{
	private static final Logger LOG = LoggerFactory.getLogger(SectionLoader.class);
	private final RoseApplication _context;
	private final BusinessServerAgent _businessAgent;
	private final ExectionLoop _uiloop;
	private final ExectionLoop _ioloop;

	public SectionLoader(final RoseApplication context)
	{
		this._context=context;
		this._businessAgent=context.getObj(BusinessServerAgent.class);
		this._uiloop=context.getObj("ui_loop");
		this._ioloop=context.getObj("io_loop");
	}

	public SignalTransaction load(final SectionRequest req,final Class<RESP> respCls,final OnLoadedListener<RESP> listener)
	{
		SignalTransaction signalTrans =null;

		RESP cache = readSignalCache(respCls,genCacheKey(req));
		if(cache != null)
        {
            // On a hit the listener runs synchronously on the caller's thread, not through the
            // ui_loop, and no transaction exists, so the caller gets null back.
            listener.onLoaded(cache,true);
        }else {
            req.setSession(_context.getObj("session"));
            RequestBuilder.buildBase(_context, req);
            if (LOG.isInfoEnabled()) LOG.info("loading. req:{}", req.toString());
            signalTrans = _businessAgent.createSignalTransaction();
            signalTrans.start(req, null, respCls,
                    InterfaceUtils.genAsyncImpl(SignalReactor.class, new SignalReactor<Object, RESP>() {

                                @Override
                                public void onResponseReceived(Object ctx,
                                                               final RESP response) {
                                    if(LOG.isInfoEnabled()) LOG.info("transaction response: {}",response);
                                    // The listener hears first; the cache write is only queued on
                                    // the io_loop, so a load started right after may still miss
                                    // the cache and go to the network.
                                    listener.onLoaded(response, false);

                                    saveSignalCache(response, genCacheKey(req));
                                }

                                @Override
                                public void onTransactionFailure(Object ctx, int failureReason) throws Exception {
                                    LOG.warn("transaction failed:{}", req.getTag());
                                    // A failure leaves any older cache file as it is and reports
                                    // null with isFromCache false.
                                    listener.onLoaded(null, false);
                                }
                            }, _uiloop, null),
                            new TransactionPolicy().maxRetryCount(2).timeoutFromActived(Constants.TIMEOUT_LONG).priority(PriorityHelper.SECTION));
        }

		return signalTrans;
	}

	private String genCacheKey(SectionRequest req)
	{
		// Joins the tag with whichever of category id, topic id, max and since are set, in that
		// order; for example tag hot, category 3 and max 20 give hot_3_max20, and a request with
		// only a tag uses the bare tag.
		StringBuilder sb=new StringBuilder(req.getTag());
		final String categoryId=req.getCategoryId();
		final String topicId=req.getTopicId();
		if(categoryId != null){
			sb.append("_").append(categoryId);
		}

		if(topicId != null){
			sb.append("_").append(topicId);
		}

		if(req.getMax() != null) sb.append("_max").append(req.getMax());
		if(req.getSince() != null) sb.append("_since").append(req.getSince());
		return sb.toString();
	}

	private void saveSignalCache(final RESP resp, final String key)
	{
		final String path=FilePathHelper.genSignalCachePath(_context, key);
		// With no cache path the response is simply not cached, and the next load for this key
		// goes to the network.
		if(path != null)
        {
            _ioloop.submit(new Runnable() {
                @Override
                public void run() {
                    FileUtil.writeFile(path,JSON.toJSONString(resp),false);
                    LOG.info("list:{} data save to cache.", key);
                }
            });
        }
	}

	/**
	 * Age is judged by the file's modification time. Expired, missing, empty or unreadable files
	 * give null, which leads to a network load.
	 */
	private RESP readSignalCache(final Class<RESP> respCls, final String key)
	{
		RESP rtn=null;
        String text;
		final String path=FilePathHelper.genSignalCachePath(_context, key);
		if(path != null){
		    File file = new File(path);
		    // A file written three hours ago is read, while one written five hours ago is skipped
		    // as stale, since the SECTION lifetime is four hours.
		    if(file.exists() && isCacheValid(file.lastModified())) {
                text = FileUtil.readFile(file);
                if (text != null && text.length() > 0) {
                    // a truncated or corrupt file counts as no cache
                    try {
                        rtn = JSON.parseObject(text, respCls);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
		}

		return rtn;
	}

	private boolean isCacheValid(long lastModified) {
		return ShelfLifeHelper.isValid(ShelfLifeHelper.SECTION, lastModified);
	}

	public static interface OnLoadedListener<RESP>
	{
	    void onLoaded(RESP resp,boolean isFromCache);
	}
}
