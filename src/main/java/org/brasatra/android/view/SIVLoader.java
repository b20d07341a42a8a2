/*
 * Queues views, starts one BitmapAgent transaction per view, and sends each result back to the UI
 * loop. _queuedViews holds views that wait for a load, and _loadingViews maps each view to its
 * running transaction. startLoads moves views from the queue into the map, postResult removes an
 * entry only while its transaction still matches, and cancelCurrentTasks moves views back to the
 * queue. Neither collection is synchronized, so every caller and the posted runnables work on the
 * UI thread. The reactor callbacks arrive on the agent's loop, and there they only retain the
 * bitmap and submit work.
 */
package org.brasatra.android.view;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.brasatra.android.bitmap.BitmapAgent;
import org.brasatra.android.bitmap.BitmapAgent.BitmapReactor;
import org.brasatra.android.bitmap.BitmapAgent.BitmapTransaction;
import org.brasatra.android.bitmap.CompositeBitmap;
import org.brasatra.android.bitmap.CompositeBitmapDrawable;
import org.brasatra.idiom.ExceptionUtils;
import org.brasatra.idiom.ExectionLoop;
import org.brasatra.idiom.Function;
import org.brasatra.rosa.api.TransactionPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.content.Context;
import android.content.res.Resources;

/**
 * Loads the images of SmartImageViews whose tag is an SIVHolder with a _url. Views are queued by
 * addView and loaded by loadBitmaps unless the loader is marked busy. A loaded image is set on the
 * UI loop, and only if the holder's _url is still the one loaded. Used on the UI thread only.
 */
public class SIVLoader {

	private static final Logger LOG = LoggerFactory.getLogger(SIVLoader.class);

	/**
	 * One load: the view and the URL it loads.
	 */
	public static final class SIVContext {
		/**
		 * Captures the URL at the moment the load starts, so the result can be checked later
		 * against the holder's current URL.
		 */
		public final SmartImageView _view;
		public final String _url;

		SIVContext(final SmartImageView view, final String url) {
			this._view = view;
			this._url = url;
		}
	}

	/**
	 * extraReactorFactoryOrNull, if given, makes for each load a reactor that gets all its events
	 * too (on the agent's loop, with the view as ctx).
	 */
	public SIVLoader(final Context context, final BitmapAgent agent, final ExectionLoop uiLoop,
			final Function<SIVContext, BitmapReactor<SmartImageView>> extraReactorFactoryOrNull) {
		this._resources = context.getResources();
		this._agent = agent;
		this._uiLoop = uiLoop;
		this._extraReactorFactory = extraReactorFactoryOrNull;
	}

	public void addView(final SmartImageView view) {
		// The LinkedHashSet keeps views in the order they were added and ignores a view that is
		// already queued, so one loadBitmaps starts a view at most once.
		this._queuedViews.add(view);
	}

	/**
	 * Starts loading the queued views, unless marked busy.
	 */
	public void loadBitmaps() {
		if (!this._busy) {
			startLoads();
		}
	}

	/**
	 * Sets the holder's image at once if it is in the memory cache.
	 */
	public boolean checkAndTryLoadBitmapFromMemory(final SIVHolder holder) {
		final CompositeBitmap bitmap = this._agent.tryRetainFromMemorySync(uriOf(holder._url));
		if (null == bitmap) {
			return false;
		}
		try {
			holder._view.replaceDrawable(new CompositeBitmapDrawable(this._resources, bitmap));
		} finally {
			// The finally releases the reference from tryRetainFromMemorySync even when building
			// or setting the drawable throws.
			bitmap.release();
		}
		return true;
	}

	/**
	 * Stops the running loads; their views are queued again for the next loadBitmaps.
	 */
	public void cancelCurrentTasks() {
		// Each running transaction is detached and its view is queued again. The map is cleared
		// only after the loop, because removing entries while iterating entrySet would throw
		// ConcurrentModificationException.
		for (Map.Entry<SmartImageView, BitmapTransaction> entry : this._loadingViews.entrySet()) {
			detach(entry.getValue());
			this._queuedViews.add(entry.getKey());
		}
		this._loadingViews.clear();
	}

	public void markOnIdle() {
		this._busy = false;
	}

	public void markOnBusy() {
		this._busy = true;
	}

	/**
	 * Lets the next tryForceLoadBitmapsOnce load even while busy.
	 */
	public void enableForceLoadBitmaps() {
		this._forceLoad = true;
	}

	/**
	 * Loads the queued views now: even while busy if enableForceLoadBitmaps was called since the
	 * last forced load, else as loadBitmaps does.
	 */
	public void tryForceLoadBitmapsOnce() {
		if (this._forceLoad) {
			// The flag is cleared before loading, so one enableForceLoadBitmaps allows exactly one
			// forced start.
			this._forceLoad = false;
			startLoads();
		} else {
			loadBitmaps();
		}
	}

	private void startLoads() {
		for (SmartImageView view : this._queuedViews) {
			final SIVHolder holder = (SIVHolder) view.getTag();
			// A view with no holder, a null URL or an unparsable URL is skipped. The queue is
			// cleared at the end anyway, so such a view is not retried until addView is called for
			// it again.
			final URI uri = null != holder ? uriOf(holder._url) : null;
			if (null == uri) {
				continue;
			}
			// If the view is already loading, its old transaction is detached first, so
			// _loadingViews keeps only the newest load for each view.
			detach(this._loadingViews.remove(view));
			final BitmapTransaction trans = this._agent.createBitmapTransaction();
			this._loadingViews.put(view, trans);
			// The view is passed as ctx, so every reactor callback receives the view back.
			trans.loadAnyway(uri, view, genReactor(new SIVContext(view, holder._url), trans), null,
					new TransactionPolicy().priority(5));
		}
		this._queuedViews.clear();
	}

	private BitmapReactor<SmartImageView> genReactor(final SIVContext ctx,
			final BitmapTransaction trans) {
		// The factory is called once per load, before the wrapping reactor is built, and it may
		// return null.
		final BitmapReactor<SmartImageView> extra =
				null != this._extraReactorFactory ? this._extraReactorFactory.apply(ctx) : null;
		return new BitmapReactor<SmartImageView>() {
			@Override
			public void onStartLoadFromDisk(final SmartImageView view) throws Exception {
				if (null != extra) {
					extra.onStartLoadFromDisk(view);
				}
			}

			@Override
			public void onStartDownload(final SmartImageView view) throws Exception {
				if (null != extra) {
					extra.onStartDownload(view);
				}
			}

			@Override
			public void onTransportActived(final SmartImageView view) throws Exception {
				if (null != extra) {
					extra.onTransportActived(view);
				}
			}

			@Override
			public void onTransportInactived(final SmartImageView view) throws Exception {
				if (null != extra) {
					extra.onTransportInactived(view);
				}
			}

			@Override
			public void onContentTypeReceived(final SmartImageView view, final String contentType)
					throws Exception {
				if (null != extra) {
					extra.onContentTypeReceived(view, contentType);
				}
			}

			@Override
			public void onProgress(final SmartImageView view, final long currentByteSize,
					final long totalByteSize) throws Exception {
				if (null != extra) {
					extra.onProgress(view, currentByteSize, totalByteSize);
				}
			}

			@Override
			public void onBitmapReceived(final SmartImageView view, final CompositeBitmap bitmap)
					throws Exception {
				// postResult runs first, so the bitmap is retained while it is still valid, before
				// the extra reactor runs and before the callback returns.
				postResult(ctx, trans, bitmap);
				if (null != extra) {
					extra.onBitmapReceived(view, bitmap);
				}
			}

			@Override
			public void onBitmapCached(final SmartImageView view, final CompositeBitmap bitmap,
					final boolean inMemoryCache) throws Exception {
				postResult(ctx, trans, bitmap);
				if (null != extra) {
					extra.onBitmapCached(view, bitmap, inMemoryCache);
				}
			}

			@Override
			public void onTransactionFailure(final SmartImageView view, final int failureReason)
					throws Exception {
				LOG.warn("load {} failed, reason:{}", ctx._url, failureReason);
				// A failure posts null, so the UI step still removes the _loadingViews entry but
				// leaves the view's current image as it is.
				postResult(ctx, trans, null);
				if (null != extra) {
					extra.onTransactionFailure(view, failureReason);
				}
			}
		};
	}

	/**
	 * On the UI loop: ends the load and shows bitmapOrNull if the view still wants its URL.
	 */
	private void postResult(final SIVContext ctx, final BitmapTransaction trans,
			final CompositeBitmap bitmapOrNull) {
		if (null != bitmapOrNull) {
			// valid during the reactor call only: keep it until the UI loop has used it
			bitmapOrNull.retain();
		}
		this._uiLoop.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// Only the transaction still recorded for this view is removed; a newer load
					// that startLoads began for the same view keeps its entry.
					if (_loadingViews.get(ctx._view) == trans) {
						_loadingViews.remove(ctx._view);
					}
					final SIVHolder holder = (SIVHolder) ctx._view.getTag();
					// If holder._url changed while the load ran, for example because the view now
					// shows another item, the result is dropped.
					if (null != bitmapOrNull && null != holder && ctx._url.equals(holder._url)) {
						ctx._view.replaceDrawable(new CompositeBitmapDrawable(_resources, bitmapOrNull));
					}
				} finally {
					if (null != bitmapOrNull) {
						// Releasing in the finally balances the retain above, whether or not the
						// image was shown.
						bitmapOrNull.release();
					}
				}
			}
		});
	}

	private static URI uriOf(final String url) {
		try {
			// A null URL gives null without logging; a malformed URL makes the URI constructor
			// throw, which is logged and also gives null.
			return null != url ? new URI(url) : null;
		} catch (Exception e) {
			LOG.warn("invalid url {}, detail:{}", url, ExceptionUtils.exception2detail(e));
			return null;
		}
	}

	private static void detach(final BitmapTransaction transOrNull) {
		if (null != transOrNull) {
			try {
				// A failing detach is logged and swallowed, so cancelCurrentTasks and startLoads
				// go on to the remaining views.
				transOrNull.detach();
			} catch (Exception e) {
				LOG.warn("exception when detach, detail:{}", ExceptionUtils.exception2detail(e));
			}
		}
	}

	private final Resources _resources;
	private final BitmapAgent _agent;
	private final ExectionLoop _uiLoop;
	private final Function<SIVContext, BitmapReactor<SmartImageView>> _extraReactorFactory;
	private final Set<SmartImageView> _queuedViews = new LinkedHashSet<SmartImageView>();
	private final Map<SmartImageView, BitmapTransaction> _loadingViews =
			new HashMap<SmartImageView, BitmapTransaction>();
	/**
	 * markOnBusy sets this flag and markOnIdle clears it; it blocks loadBitmaps but not a forced
	 * load.
	 */
	private boolean _busy = false;
	private boolean _forceLoad = false;
}
