/*
 * Loads a server response for a request. It serves the response from a JSON file on disk while
 * that file is within its shelf life, and otherwise fetches it through a signal transaction. load
 * asks the subclass for a cache key and tries to read and parse the cached file. On a miss it
 * starts the transaction, whose response reaches the listener on the UI loop and is then written
 * back to disk on the IO loop. Subclasses choose the key and the shelf-life type, and a null key
 * turns caching off for both reading and writing.
 */
package com.huaban.bizhi.loader;

import com.alibaba.fastjson.JSON;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.TerminalProperty;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.ShelfLifeHelper;
import com.huaban.bizhi.util.FileUtil;

import java.io.File;

import org.brasatra.idiom.ExectionLoop;
import org.brasatra.idiom.InterfaceUtils;
import org.brasatra.rosa.api.BusinessServerAgent;
import org.brasatra.rosa.api.TransactionPolicy;

public abstract class CachableLoader<REQ extends TerminalProperty<REQ>, RESP> {

	public interface OnLoadedListener<RESP> {
		void onLoaded(final RESP resp, final boolean fromCache);
	}
	
	public CachableLoader(final RoseApplication context) {
		this._context = context;
		this._businessAgent = this._context.getObj(BusinessServerAgent.class);
		this._uiloop = this._context.getObj("ui_loop");
		this._ioloop = this._context.getObj("io_loop");
	}
	
	/**
	 * A cache hit calls the listener synchronously with fromCache true and returns null, so the
	 * caller gets no transaction to detach. A miss returns the started transaction, and the
	 * listener fires later on the UI loop.
	 */
	public BusinessServerAgent.SignalTransaction load(final REQ req, final Class<RESP> respCls, final OnLoadedListener<RESP> listener) {
		BusinessServerAgent.SignalTransaction signalTrans = null;
		final RESP result = this.readSignalCache(respCls, this.genCacheKey(req));
		if ( result != null ) {
			listener.onLoaded(result, true);
		} else {
			RequestBuilder.buildBase(this._context, req);
			signalTrans = this._businessAgent.createSignalTransaction();
			signalTrans.start(req, null, respCls, 
					InterfaceUtils.genAsyncImpl( 
							BusinessServerAgent.SignalReactor.class, 
							new BusinessServerAgent.SignalReactor<Object, RESP>() {
						@Override
						public void onResponseReceived(final Object ctx, final RESP response)
								throws Exception {
							listener.onLoaded(response, false);
							// The disk write is queued on the IO loop rather than done here on the
							// UI loop, and only after the listener has received the response.
							saveSignalCache(response, genCacheKey(req));
						}
						@Override
						public void onTransactionFailure(final Object ctx, final int failureReason) 
							throws Exception {
							// Failure reaches the listener as a null response, so listeners must
							// handle null.
							listener.onLoaded(null, false);
						}
					}, this._uiloop, null), new TransactionPolicy().maxRetryCount(10).timeoutFromActived(-1).priority(10));
		}
		return signalTrans;
	}

	private void saveSignalCache(final RESP resp, final String cacheKey) {
		if ( cacheKey != null ) {
			final String path = FilePathHelper.genSignalCachePath(this._context, cacheKey);
			if ( path != null ) {
				this._ioloop.submit( new Runnable() {
					@Override
					public void run() {
						FileUtil.writeFile(path, JSON.toJSONString(resp), false);
					}
				});
			}
		}
	}

	/**
	 * Returns null, which load treats as a miss, when the key or path is null, the file is absent,
	 * older than the shelf life allows or empty, or its content fails to parse.
	 */
	private RESP readSignalCache(
			final Class<RESP> respCls,
			final String cacheKey) {
		RESP result = null;
		if ( cacheKey != null ) {
			final String path = FilePathHelper.genSignalCachePath(this._context, cacheKey);
			if ( path != null ) {
				final File file = new File(path);
				if ( file.exists() && isCacheValid(file.lastModified() ) ) {
					final String content = FileUtil.readFile(file);
					if (( content != null )
							&&
							( content.length() > 0 ) ) {
						try {
							result = JSON.parseObject(content, respCls);
						} catch (Throwable e) {
							e.printStackTrace();
						}
						
					}
				}
			}
		}
		return result;
	}
	
	private boolean isCacheValid(long lastModified) {
		return ShelfLifeHelper.isValid(this.getShelfType(), lastModified);
	}

	protected abstract String genCacheKey(final REQ req);
	
	protected abstract int getShelfType();
	
	protected final RoseApplication _context;
	private final BusinessServerAgent _businessAgent;
	private final ExectionLoop _uiloop;
	private final ExectionLoop _ioloop;
}
