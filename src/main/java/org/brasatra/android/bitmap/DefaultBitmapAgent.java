/*
 * Carries out every BitmapAgent call by searching three tiers in turn: the shared memory cache,
 * then the disk cache if there is one, then a download through the blob agent. Downloaded bytes
 * are written to disk, decoded and put into memory. Each load runs as a Task on the loop and
 * checks its transaction's detached flag before starting and again before the slower steps.
 * Reference counts follow one rule: whoever decodes or retains a bitmap releases it once the
 * reactor has returned, while the memory cache keeps a reference of its own.
 */
package org.brasatra.android.bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.security.MessageDigest;

import org.brasatra.idiom.ExceptionUtils;
import org.brasatra.idiom.ExectionLoop;
import org.brasatra.idiom.block.Blob;
import org.brasatra.idiom.pool.BytesPool;
import org.brasatra.rosa.api.BlobAgent;
import org.brasatra.rosa.api.BlobAgent.BlobReactor;
import org.brasatra.rosa.api.BlobAgent.BlobTransaction;
import org.brasatra.rosa.api.TransactionPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.graphics.Bitmap;

import com.jakewharton.disklrucache.DiskLruCache;

/**
 * The BitmapAgent made by Bitmaps.createBitmapAgent. Loads run on the loop. The memory cache, which
 * agents may share, is keyed by the disk cache directory and the URI's text, so that an agent finds
 * only bitmaps whose bytes are in its own disk cache; the disk cache is keyed by the MD5 of the URI.
 */
final class DefaultBitmapAgent implements BitmapAgent {

	private static final Logger LOG = LoggerFactory.getLogger(DefaultBitmapAgent.class);

	/** failureReason when the URI is null */
	static final int FAILURE_NO_URI = -1;
	/** failureReason when the downloaded bytes are no image or cannot be read */
	static final int FAILURE_DECODE = -2;

	DefaultBitmapAgent(final BytesPool bytesPool, final ExectionLoop loop, final Bitmap.Config config,
			final BlobAgent blobAgent, final CompositeBitmapCache memoryCache,
			final DiskLruCache diskCacheOrNull) {
		this._bytesPool = bytesPool;
		this._loop = loop;
		this._config = config;
		this._blobAgent = blobAgent;
		this._memoryCache = memoryCache;
		this._diskCache = diskCacheOrNull;
		// Without a disk cache the prefix is empty, so all cache-less agents sharing one memory
		// cache also share its entries. With one, the key is the directory's absolute path, a bar,
		// then the URI text.
		this._memoryKeyPrefix = null != diskCacheOrNull
				? diskCacheOrNull.getDirectory().getAbsolutePath() + "|" : "";
	}

	@Override
	public CompositeBitmap tryRetainFromMemorySync(final URI uri) {
		// A memory lookup only, made on the calling thread; the loads also call it from their
		// tasks.
		return null != uri ? this._memoryCache.getAndTryRetain(memoryKeyOf(uri)) : null;
	}

	@Override
	public BitmapTransaction createBitmapTransaction() {
		return new Transaction();
	}

	@Override
	public void removeBitmap(final URI uri, final boolean alsoFromDisk) {
		if (null == uri) {
			return;
		}
		// A reference a caller already holds stays valid, since the cache drops only its own.
		this._memoryCache.remove(memoryKeyOf(uri));
		if (alsoFromDisk && null != this._diskCache) {
			try {
				// A failure to remove from disk is only logged; the memory removal has already
				// happened.
				this._diskCache.remove(diskKeyOf(uri));
			} catch (IOException e) {
				LOG.warn("exception when remove {} from disk cache, detail:{}", uri,
						ExceptionUtils.exception2detail(e));
			}
		}
	}

	/**
	 * Decodes the disk cache entry of uri and puts it into the memory cache; null on a miss or
	 * without disk cache. The caller releases the result.
	 */
	private CompositeBitmap loadFromDisk(final URI uri) throws IOException {
		if (null == this._diskCache || null == uri) {
			return null;
		}
		final String key = diskKeyOf(uri);
		// A null snapshot means there is no readable entry under this key.
		final DiskLruCache.Snapshot snapshot = this._diskCache.get(key);
		if (null == snapshot) {
			return null;
		}
		final CompositeBitmap bitmap;
		try {
			bitmap = CompositeBitmap.decodeFrom(snapshot.getInputStream(0), this._config, null);
		} finally {
			// The snapshot is closed whether decoding succeeds or throws, so the entry is not held
			// open.
			snapshot.close();
		}
		if (null != bitmap) {
			// DiskLruCache keeps value 0 of an entry in the file "<key>.0" of its directory
			bitmap._persistFilename = new File(this._diskCache.getDirectory(), key + ".0")
					.getAbsolutePath();
			// The bitmap is cached only when decoding succeeded; undecodable bytes stay on disk
			// and are decoded again on the next lookup.
			this._memoryCache.retainAndPut(memoryKeyOf(uri), bitmap);
		}
		return bitmap;
	}

	/**
	 * Writes the blob into the disk cache (if any), decodes it and puts it into the memory cache;
	 * null when it is no image. The caller releases the result.
	 */
	private CompositeBitmap storeAndDecode(final URI uri, final Blob blob) throws IOException {
		CompositeBitmap bitmap = null;
		// Reading back through loadFromDisk also sets the persist filename. When saving is refused
		// or the copy fails, or the saved bytes do not decode, the blob is decoded directly below.
		if (null != this._diskCache && saveToDisk(diskKeyOf(uri), blob)) {
			bitmap = loadFromDisk(uri);
		}
		if (null == bitmap) {
			final InputStream is = blob.genInputStream();
			try {
				bitmap = CompositeBitmap.decodeFrom(is, this._config, null);
			} finally {
				is.close();
			}
			// A bitmap decoded straight from the blob has no persist filename.
			if (null != bitmap) {
				this._memoryCache.retainAndPut(memoryKeyOf(uri), bitmap);
			}
		}
		return bitmap;
	}

	private boolean saveToDisk(final String key, final Blob blob) throws IOException {
		final DiskLruCache.Editor editor = this._diskCache.edit(key);
		if (null == editor) {
			// another edit of this entry is under way
			return false;
		}
		// A pooled 8192-byte buffer, returned to the pool in the finally block whatever happens.
		final byte[] buf = this._bytesPool.retainBytes(8192);
		try {
			final InputStream is = blob.genInputStream();
			final OutputStream os = editor.newOutputStream(0);
			try {
				int n;
				while ((n = is.read(buf)) > 0) {
					os.write(buf, 0, n);
				}
			} finally {
				is.close();
				os.close();
			}
			// Only a complete copy is committed; an IOException aborts the edit, so no partial
			// value is published.
			editor.commit();
			return true;
		} catch (IOException e) {
			LOG.warn("exception when save {} to disk cache, detail:{}", key,
					ExceptionUtils.exception2detail(e));
			editor.abort();
			return false;
		} finally {
			this._bytesPool.releaseBytes(buf);
		}
	}

	private String memoryKeyOf(final URI uri) {
		return this._memoryKeyPrefix + uri.toString();
	}

	static String diskKeyOf(final URI uri) {
		try {
			// Produces 32 lowercase hex digits. For example, byte 0xA3 is -93; shifted right by 4
			// it is -6, which the mask turns into 10, printed as a; the low nibble 3 follows,
			// giving a3.
			final byte[] md5 = MessageDigest.getInstance("MD5").digest(uri.toString().getBytes("UTF-8"));
			final StringBuilder sb = new StringBuilder();
			for (byte b : md5) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			// Java always supports MD5 and UTF-8, so this is not expected in practice.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Holds the detached flag and the current download, shared by all loads started on this
	 * transaction; detaching stops them all.
	 */
	private final class Transaction implements BitmapTransaction {

		@Override
		public void detach() throws Exception {
			// The flag is set before the download is detached, so tasks still queued or running
			// see it at their next check.
			this._detached = true;
			final BlobTransaction download = this._download;
			if (null != download) {
				download.detach();
			}
		}

		@Override
		public <CTX> void loadAnyway(final URI uri, final CTX ctx, final BitmapReactor<CTX> reactorOrNull,
				final Object options, final TransactionPolicy policy) {
			// A null reactor is replaced by the no-op proxy, so the steps below need no null
			// checks.
			@SuppressWarnings("unchecked")
			final BitmapReactor<CTX> reactor = null != reactorOrNull ? reactorOrNull : NOP_REACTOR;
			_loop.submit(new Task() {
				@Override
				void doRun() throws Exception {
					if (_detached) {
						return;
					}
					if (null == uri) {
						reactor.onTransactionFailure(ctx, FAILURE_NO_URI);
						return;
					}
					// A memory hit answers at once; the reference retained by the lookup is
					// released after the reactor returns.
					CompositeBitmap bitmap = tryRetainFromMemorySync(uri);
					if (null != bitmap) {
						try {
							reactor.onBitmapCached(ctx, bitmap, true);
						} finally {
							bitmap.release();
						}
						return;
					}
					if (null != _diskCache) {
						reactor.onStartLoadFromDisk(ctx);
						bitmap = loadFromDisk(uri);
						if (null != bitmap) {
							try {
								// A detach during the disk read suppresses the answer, but the
								// bitmap is already in the memory cache and this reference is
								// still released.
								if (!_detached) {
									reactor.onBitmapCached(ctx, bitmap, false);
								}
							} finally {
								bitmap.release();
							}
							return;
						}
					}
					// Checked again before the costliest step, because the disk read may have
					// taken a while.
					if (_detached) {
						return;
					}
					reactor.onStartDownload(ctx);
					// Stored before start, so any detach from then on also reaches the download;
					// each loadAnyway that downloads replaces it.
					_download = _blobAgent.createBlobTransaction();
					_download.start(uri, ctx, new DownloadReactor<CTX>(uri, reactor), policy);
				}
			});
		}

		@Override
		public <CTX> void loadFromCacheOnly(final URI uri, final CTX ctx,
				final BitmapInCacheReactor<CTX> reactor, final Object options) {
			_loop.submit(new Task() {
				@Override
				void doRun() throws Exception {
					if (_detached) {
						return;
					}
					CompositeBitmap bitmap = tryRetainFromMemorySync(uri);
					final boolean inMemoryCache = null != bitmap;
					// A null uri makes both lookups miss, so the reactor gets null rather than a
					// failure.
					if (!inMemoryCache) {
						bitmap = loadFromDisk(uri);
					}
					try {
						reactor.onLoadFromCacheResult(ctx, bitmap, inMemoryCache);
					} finally {
						if (null != bitmap) {
							bitmap.release();
						}
					}
				}
			});
		}

		@Override
		public <CTX> void loadFromMemoryOnly(final URI uri, final CTX ctx,
				final BitmapInMemoryReactor<CTX> reactor) {
			_loop.submit(new Task() {
				@Override
				void doRun() throws Exception {
					if (_detached) {
						return;
					}
					final CompositeBitmap bitmap = tryRetainFromMemorySync(uri);
					try {
						reactor.onLoadFromMemoryResult(ctx, bitmap);
					} finally {
						if (null != bitmap) {
							bitmap.release();
						}
					}
				}
			});
		}

		/**
		 * Passes the download's events on to reactor until the transaction is detached; the blob
		 * is stored, decoded and handed over as the received bitmap.
		 */
		private final class DownloadReactor<CTX> implements BlobReactor<CTX> {
			DownloadReactor(final URI uri, final BitmapReactor<CTX> reactor) {
				this._uri = uri;
				this._reactor = reactor;
			}

			@Override
			public void onTransportActived(final CTX ctx) throws Exception {
				if (!_detached) {
					this._reactor.onTransportActived(ctx);
				}
			}

			@Override
			public void onTransportInactived(final CTX ctx) throws Exception {
				if (!_detached) {
					this._reactor.onTransportInactived(ctx);
				}
			}

			@Override
			public void onContentTypeReceived(final CTX ctx, final String contentType) throws Exception {
				if (!_detached) {
					this._reactor.onContentTypeReceived(ctx, contentType);
				}
			}

			@Override
			public void onProgress(final CTX ctx, final long currentByteSize, final long totalByteSize)
					throws Exception {
				if (!_detached) {
					this._reactor.onProgress(ctx, currentByteSize, totalByteSize);
				}
			}

			@Override
			public void onBlobReceived(final CTX ctx, final Blob blob) throws Exception {
				// Nothing is stored or decoded when the transaction was detached during the
				// download.
				if (_detached) {
					return;
				}
				CompositeBitmap bitmap = null;
				try {
					// An IOException from the disk cache is logged and treated like undecodable
					// bytes, so the reactor sees FAILURE_DECODE.
					bitmap = storeAndDecode(this._uri, blob);
				} catch (IOException e) {
					LOG.warn("exception when store and decode {}, detail:{}", this._uri,
							ExceptionUtils.exception2detail(e));
				}
				if (null == bitmap) {
					this._reactor.onTransactionFailure(ctx, FAILURE_DECODE);
					return;
				}
				try {
					this._reactor.onBitmapReceived(ctx, bitmap);
				} finally {
					// The reference from decoding is released after the reactor returns; the
					// memory cache keeps its own.
					bitmap.release();
				}
			}

			@Override
			public void onTransactionFailure(final CTX ctx, final int failureReason) throws Exception {
				if (!_detached) {
					this._reactor.onTransactionFailure(ctx, failureReason);
				}
			}

			private final URI _uri;
			private final BitmapReactor<CTX> _reactor;
		}

		/**
		 * Volatile, so a detach made from any thread is seen by the loop's tasks.
		 */
		private volatile boolean _detached = false;
		private volatile BlobTransaction _download;
	}

	/**
	 * Logs any Exception from a load instead of letting it out of run, so a failing reactor or
	 * cache read ends only its own task.
	 */
	private abstract static class Task implements Runnable {
		abstract void doRun() throws Exception;

		@Override
		public void run() {
			try {
				doRun();
			} catch (Exception e) {
				LOG.warn("exception when load bitmap, detail:{}", ExceptionUtils.exception2detail(e));
			}
		}
	}

	/**
	 * Answers every call with null, which suits BitmapReactor, since all of its methods return
	 * void.
	 */
	@SuppressWarnings("rawtypes")
	private static final BitmapReactor NOP_REACTOR = (BitmapReactor) Proxy.newProxyInstance(
			BitmapReactor.class.getClassLoader(), new Class<?>[] { BitmapReactor.class },
			new InvocationHandler() {
				@Override
				public Object invoke(final Object proxy, final Method method, final Object[] args) {
					return null;
				}
			});

	private final BytesPool _bytesPool;
	private final ExectionLoop _loop;
	private final Bitmap.Config _config;
	private final BlobAgent _blobAgent;
	private final CompositeBitmapCache _memoryCache;
	private final DiskLruCache _diskCache;
	private final String _memoryKeyPrefix;
}
