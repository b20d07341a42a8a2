/*
 * Sets out the contract for downloading a URI into memory. createBlobTransaction gives a
 * BlobTransaction, whose start begins the download with a context from the caller, and the
 * BlobReactor gets that context with each event until success, failure or detach.
 */
package org.brasatra.rosa.api;

import java.net.URI;

import org.brasatra.idiom.Detachable;
import org.brasatra.idiom.block.Blob;

/**
 * Downloads bodies of URIs as Blobs.
 */
public interface BlobAgent {

	public BlobTransaction createBlobTransaction();

	/**
	 * One download; detach() stops it and any further reactor call.
	 */
	public interface BlobTransaction extends Detachable {
		/**
		 * Starts downloading uri; reactor (may be null) is called on the agent's loop. policy may
		 * be null (defaults).
		 */
		public <CTX> void start(final URI uri, final CTX ctx, final BlobReactor<CTX> reactor,
				final TransactionPolicy policy);
	}

	/**
	 * CTX is handed back unchanged in every callback, so one reactor can serve many downloads.
	 */
	public interface BlobReactor<CTX> {
		public void onTransportActived(final CTX ctx) throws Exception;

		public void onTransportInactived(final CTX ctx) throws Exception;

		public void onContentTypeReceived(final CTX ctx, final String contentType) throws Exception;

		public void onProgress(final CTX ctx, final long currentByteSize, final long totalByteSize)
				throws Exception;

		/**
		 * The blob is valid during the call only; retain it to keep it.
		 */
		public void onBlobReceived(final CTX ctx, final Blob blob) throws Exception;

		public void onTransactionFailure(final CTX ctx, final int failureReason) throws Exception;
	}
}
