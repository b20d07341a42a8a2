/*
 * Declares a bitmap loader in three layers. The agent offers synchronous memory lookups and
 * removal, transactions run asynchronous loads, and reactors receive the outcome. A caller makes a
 * transaction, starts loads on it and detaches it once the results are no longer wanted. The load
 * method chosen decides both how far the search goes and which reactor type answers.
 */
package org.brasatra.android.bitmap;

import java.net.URI;

import org.brasatra.idiom.Detachable;
import org.brasatra.rosa.api.TransactionPolicy;

/**
 * Loads bitmaps by URI: from the memory cache, else from the disk cache, else by download. Every
 * reactor call is made on the agent's loop; a bitmap handed to a reactor is valid during the call
 * only, a reactor that keeps it retains it.
 */
public interface BitmapAgent {

	/**
	 * The bitmap of uri if it is in the memory cache, retained for the caller (who releases it);
	 * null on a miss or a null uri.
	 */
	public CompositeBitmap tryRetainFromMemorySync(final URI uri);

	/**
	 * Each call gives a separate transaction; detaching one leaves the others running.
	 */
	public BitmapTransaction createBitmapTransaction();

	/**
	 * Drops the bitmap of uri from the memory cache and, with alsoFromDisk, from the disk cache.
	 */
	public void removeBitmap(final URI uri, final boolean alsoFromDisk);

	/**
	 * Sits inside the interface, in the bitmap package, so it can read CompositeBitmap's
	 * package-private field.
	 */
	public static final class Utils {
		/**
		 * The absolute path of the disk cache file that holds the bitmap's bytes; null when the
		 * bitmap was not cached on disk (e.g. its agent has no disk cache).
		 */
		public static String getPersistFilenameOf(final CompositeBitmap bitmap) {
			return bitmap._persistFilename;
		}

		private Utils() {
		}
	}

	/**
	 * One load; detach() stops it and any further reactor call.
	 */
	public interface BitmapTransaction extends Detachable {
		/**
		 * Memory cache, then disk cache, then download (decoded and put into both caches). reactor
		 * may be null (prefetch only). The fourth argument is not used.
		 */
		public <CTX> void loadAnyway(final URI uri, final CTX ctx, final BitmapReactor<CTX> reactor,
				final Object options, final TransactionPolicy policy);

		/**
		 * Memory cache, then disk cache; never the network. Always answers, with null on a miss.
		 * The last argument is not used.
		 */
		public <CTX> void loadFromCacheOnly(final URI uri, final CTX ctx,
				final BitmapInCacheReactor<CTX> reactor, final Object options);

		/**
		 * Memory cache only. Always answers, with null on a miss.
		 */
		public <CTX> void loadFromMemoryOnly(final URI uri, final CTX ctx,
				final BitmapInMemoryReactor<CTX> reactor);
	}

	/**
	 * In the default agent, a memory hit gives onBitmapCached alone. Otherwise onStartLoadFromDisk
	 * comes first when there is a disk cache, then either onBitmapCached, or onStartDownload
	 * followed by the download's transport, content-type and progress events and finally
	 * onBitmapReceived or onTransactionFailure.
	 */
	public interface BitmapReactor<CTX> {
		public void onStartLoadFromDisk(final CTX ctx) throws Exception;

		public void onStartDownload(final CTX ctx) throws Exception;

		public void onTransportActived(final CTX ctx) throws Exception;

		public void onTransportInactived(final CTX ctx) throws Exception;

		public void onContentTypeReceived(final CTX ctx, final String contentType) throws Exception;

		public void onProgress(final CTX ctx, final long currentByteSize, final long totalByteSize)
				throws Exception;

		/**
		 * A freshly downloaded bitmap.
		 */
		public void onBitmapReceived(final CTX ctx, final CompositeBitmap bitmap) throws Exception;

		/**
		 * A bitmap found in the memory cache (inMemoryCache) or the disk cache.
		 */
		public void onBitmapCached(final CTX ctx, final CompositeBitmap bitmap,
				final boolean inMemoryCache) throws Exception;

		/**
		 * failureReason is one of the default agent's negative FAILURE_ constants, or a reason
		 * passed through from the download.
		 */
		public void onTransactionFailure(final CTX ctx, final int failureReason) throws Exception;
	}

	public interface BitmapInCacheReactor<CTX> {
		/**
		 * bitmap is null on a miss, and inMemoryCache is then false.
		 */
		public void onLoadFromCacheResult(final CTX ctx, final CompositeBitmap bitmap,
				final boolean inMemoryCache) throws Exception;
	}

	public interface BitmapInMemoryReactor<CTX> {
		public void onLoadFromMemoryResult(final CTX ctx, final CompositeBitmap bitmap)
				throws Exception;
	}
}
