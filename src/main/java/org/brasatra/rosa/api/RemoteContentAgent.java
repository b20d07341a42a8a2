/*
 * Sets out the contract for downloads into named local files. A ContentTask starts fetching a URI
 * under a file name, and ContentReactor reports transport state, progress and the final success or
 * failure together with the Content. getContentOf and getAllContent look up Contents that are
 * already stored. A Content gives its file, whether its download is complete, and an attachment
 * kept as JSON beside it.
 */
package org.brasatra.rosa.api;

import java.io.File;
import java.net.URI;
import java.util.List;

import org.brasatra.idiom.Detachable;

/**
 * Downloads URIs into named files of its own directory, resuming partial downloads.
 */
public interface RemoteContentAgent {

	/**
	 * The stored content of that name, or null.
	 */
	public Content getContentOf(final String fileName);

	/**
	 * Adds every stored content to out and returns it.
	 */
	public List<Content> getAllContent(final List<Content> out);

	/**
	 * Each task is one download; it takes the target file name and the reactor when start is
	 * called.
	 */
	public ContentTask createContentTask();

	public interface Content {
		public boolean isDownloadComplete();

		public File getFile();

		/**
		 * Keeps obj (as JSON) beside the file.
		 */
		public void saveAttachment(final Object obj);

		/**
		 * The attachment kept by saveAttachment, or null.
		 */
		public <T> T loadAttachment(final Class<T> type);
	}

	/**
	 * One download; detach() stops it and any further reactor call.
	 */
	public interface ContentTask extends Detachable {
		public <CTX> void start(final CTX ctx, final URI uri, final String fileName,
				final ContentReactor<CTX> reactor, final TransactionPolicy policy);
	}

	public interface ContentReactor<CTX> {
		public void onFetchContentSucceed(final CTX ctx, final Content content) throws Exception;

		/**
		 * The Content is passed on failure too, so the reactor can still check isDownloadComplete
		 * or the file.
		 */
		public void onFetchContentFailure(final CTX ctx, final Content content, final int failureReason)
				throws Exception;

		public void onTransportActived(final CTX ctx, final Content content) throws Exception;

		public void onTransportInactived(final CTX ctx, final Content content) throws Exception;

		public void onContentTypeReceived(final CTX ctx, final Content content, final String contentType)
				throws Exception;

		public void onProgress(final CTX ctx, final Content content, final long currentByteSize,
				final long totalByteSize) throws Exception;
	}
}
