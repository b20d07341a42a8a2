/*
 * Downloads remote content into named files of one directory, and lets callers inspect or resume
 * those downloads later. Each name maps to one shared ContentImpl, which keeps its state in a JSON
 * memo file next to the data file and rewrites that memo on every change. A ContentTaskImpl first
 * binds the content to its URI, so a new URI discards the old file. It returns at once when the
 * file is already complete, and otherwise streams the body into the file, appending parts as they
 * arrive. A 206 reply continues a partial file, a 200 replaces it, and only a completed attempt
 * marks the memo complete.
 */
package org.brasatra.rosa.impl;

import io.netty.handler.codec.http.HttpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brasatra.event.api.EventReceiverSource;
import org.brasatra.idiom.block.Blob;
import org.brasatra.idiom.block.BlockUtils;
import org.brasatra.idiom.pool.BytesPool;
import org.brasatra.rosa.api.RemoteContentAgent;
import org.brasatra.rosa.api.TransactionPolicy;
import org.brasatra.rosa.spi.Downloadable;
import org.brasatra.rosa.spi.ObjectMemo;
import org.brasatra.transportclient.http.HttpStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Downloads into files of one directory. Beside each file "name" a JSON memo "name.memo" keeps the
 * source URI, the ETag, whether the download is complete and the attachment. An incomplete file is
 * resumed with a Range request (If-Range with the ETag). Reactors are called on the loop of the
 * event source.
 */
public class DefaultRemoteContentAgent implements RemoteContentAgent {

	public DefaultRemoteContentAgent(final File dir, final BytesPool pool, final HttpStack http,
			final EventReceiverSource source) {
		this._dir = dir;
		this._pool = pool;
		this._http = http;
		this._source = source;
	}

	@Override
	public Content getContentOf(final String fileName) {
		final ContentImpl content = contentOf(fileName);
		// contentOf always creates an entry, so the disk decides: the result is null only when
		// neither the data file nor its memo exists.
		return content.getFile().exists() || content._memoFile.exists() ? content : null;
	}

	@Override
	public List<Content> getAllContent(final List<Content> out) {
		final File[] files = this._dir.listFiles();
		if (null != files) {
			for (File file : files) {
				final String name = file.getName();
				// Only names with a memo are listed, by stripping the suffix: "clip.mp4.memo"
				// yields the content "clip.mp4". Data files without a memo are left out.
				if (file.isFile() && name.endsWith(MEMO_SUFFIX)) {
					out.add(contentOf(name.substring(0, name.length() - MEMO_SUFFIX.length())));
				}
			}
		}
		return out;
	}

	@Override
	public ContentTask createContentTask() {
		return new ContentTaskImpl();
	}

	/**
	 * Synchronized and cached, so every caller and task working on one name shares one object, and
	 * with it one memo and one lock.
	 */
	private synchronized ContentImpl contentOf(final String fileName) {
		ContentImpl content = this._contents.get(fileName);
		if (null == content) {
			content = new ContentImpl(new File(this._dir, fileName));
			this._contents.put(fileName, content);
		}
		return content;
	}

	private class ContentImpl implements Content, Downloadable, ObjectMemo {

		ContentImpl(final File file) {
			this._file = file;
			this._memoFile = new File(file.getPath() + MEMO_SUFFIX);
		}

		@Override
		public synchronized boolean isDownloadComplete() {
			// Both are needed: a memo that says complete while the data file was deleted counts as
			// not complete, so the next task downloads again.
			return memo().getBooleanValue(KEY_COMPLETE) && this._file.exists();
		}

		@Override
		public File getFile() {
			return this._file;
		}

		@Override
		public void saveAttachment(final Object obj) {
			updateToMemo(KEY_ATTACHMENT, obj);
		}

		@Override
		public synchronized <T> T loadAttachment(final Class<T> type) {
			final Object value = memo().get(KEY_ATTACHMENT);
			// The stored value is a JSON tree; a round trip through JSON text converts it to the
			// requested type.
			return null != value ? JSON.parseObject(JSON.toJSONString(value), type) : null;
		}

		@Override
		public synchronized void updateToMemo(final String key, final Object value) {
			memo().put(key, value);
			saveMemo();
		}

		@Override
		public synchronized void removeFromMemo(final String key) {
			memo().remove(key);
			saveMemo();
		}

		@Override
		public synchronized void updateResponse(final HttpResponse response) {
			// The ETag of the latest 200 or 206 reply replaces the stored one, and a reply without
			// one clears it. So If-Range never sends an ETag from an older response.
			final String etag = response.headers().get("ETag");
			if (null != etag) {
				memo().put(KEY_ETAG, etag);
			} else {
				memo().remove(KEY_ETAG);
			}
			saveMemo();
		}

		@Override
		public synchronized URI getUri() {
			final String uri = memo().getString(KEY_URI);
			return null != uri ? URI.create(uri) : null;
		}

		@Override
		public synchronized boolean isPartialDownload() {
			// File.length() is 0 for a missing file, so a missing or empty file is never partial
			// and gets a plain GET.
			return !memo().getBooleanValue(KEY_COMPLETE) && this._file.length() > 0;
		}

		@Override
		public synchronized String getEtag() {
			return memo().getString(KEY_ETAG);
		}

		@Override
		public synchronized void resetDownloadedContent() {
			// Deletes the data and clears the complete flag, but keeps the URI and ETag.
			if (this._file.exists() && !this._file.delete()) {
				LOG.warn("can't delete {}", this._file);
			}
			memo().put(KEY_COMPLETE, false);
			saveMemo();
		}

		@Override
		public synchronized int getDownloadedSize() {
			return (int) this._file.length();
		}

		@Override
		public synchronized int appendDownloadedContent(final Blob blob) throws Exception {
			final File parent = this._file.getParentFile();
			if (null != parent && !parent.exists()) {
				parent.mkdirs();
			}
			final InputStream is = blob.genInputStream();
			// Opened in append mode, so each body part lands after the bytes already on disk. The
			// result is the count written, e.g. 8192 for a part of that size.
			final OutputStream os = new FileOutputStream(this._file, true);
			int total = 0;
			try {
				final byte[] buf = new byte[8192];
				int read;
				while ((read = is.read(buf)) >= 0) {
					os.write(buf, 0, read);
					total += read;
				}
			} finally {
				os.close();
				is.close();
			}
			return total;
		}

		synchronized void begin(final URI uri) {
			// Only a changed URI resets the content. The same URI keeps a partial file for
			// resuming and a complete one for reuse.
			if (!uri.toString().equals(memo().getString(KEY_URI))) {
				if (this._file.exists() && !this._file.delete()) {
					LOG.warn("can't delete {}", this._file);
				}
				memo().remove(KEY_ETAG);
				memo().put(KEY_COMPLETE, false);
				memo().put(KEY_URI, uri.toString());
				saveMemo();
			}
		}

		synchronized void markComplete() {
			memo().put(KEY_COMPLETE, true);
			saveMemo();
		}

		/**
		 * Loaded lazily once and then kept in memory. Every caller holds the object's lock, which
		 * guards _memo.
		 */
		private JSONObject memo() {
			if (null == this._memo) {
				this._memo = readMemo();
			}
			return this._memo;
		}

		private JSONObject readMemo() {
			if (this._memoFile.isFile()) {
				final Blob blob = BlockUtils.file2Blob(this._memoFile, _pool);
				if (null != blob) {
					try {
						final InputStream is = blob.genInputStream();
						final byte[] bytes = new byte[(int) blob.length()];
						int off = 0;
						int read;
						// Loops because one read may return fewer bytes than asked.
						while (off < bytes.length && (read = is.read(bytes, off, bytes.length - off)) >= 0) {
							off += read;
						}
						final JSONObject memo = JSON.parseObject(new String(bytes, UTF8));
						// A memo file that can't be read or parsed falls back to an empty memo.
						// That reads as not complete with no URI, so the next begin() resets the
						// content.
						if (null != memo) {
							return memo;
						}
					} catch (Exception e) {
						LOG.warn("bad memo {}: {}", this._memoFile, e.toString());
					} finally {
						blob.release();
					}
				}
			}
			return new JSONObject();
		}

		private void saveMemo() {
			final File parent = this._memoFile.getParentFile();
			if (null != parent && !parent.exists()) {
				parent.mkdirs();
			}
			try {
				// The whole memo is rewritten each time. A write failure is only logged, leaving
				// the in-memory memo ahead of the file.
				final OutputStream os = new FileOutputStream(this._memoFile);
				try {
					os.write(JSON.toJSONString(memo()).getBytes(UTF8));
				} finally {
					os.close();
				}
			} catch (IOException e) {
				LOG.warn("can't write memo {}: {}", this._memoFile, e.toString());
			}
		}

		private final File _file;
		private final File _memoFile;
		private JSONObject _memo;
	}

	private class ContentTaskImpl extends HttpTransaction implements ContentTask {

		ContentTaskImpl() {
			super(DefaultRemoteContentAgent.this._http, _source.exectionLoop());
		}

		@SuppressWarnings("unchecked")
		@Override
		public <CTX> void start(final CTX ctx, final URI uri, final String fileName,
				final ContentReactor<CTX> reactor, final TransactionPolicy policy) {
			this._ctx = ctx;
			this._uri = uri;
			this._content = contentOf(fileName);
			this._reactor = (ContentReactor<Object>) reactor;
			begin(policy);
		}

		@Override
		void onBegin() {
			this._content.begin(this._uri);
			// Already downloaded from this same URI, so success is reported without a request.
			if (this._content.isDownloadComplete()) {
				finish();
				reportSucceed();
				return;
			}
			sendAttempt();
		}

		@Override
		HttpStack.HttpRequest buildRequest() {
			// The body is written part by part in onBodyPart, so onAttemptCompleted ignores its
			// body argument.
			final HttpStack.HttpRequest request = new HttpStack.HttpRequest("GET", this._uri).streamBody(true);
			if (this._content.isPartialDownload()) {
				// E.g. 1000 bytes on disk gives "bytes=1000-". With If-Range, the server sends the
				// rest (206) only while the ETag still matches, and otherwise the full body (200).
				request.header("Range", "bytes=" + this._content.getDownloadedSize() + "-");
				final String etag = this._content.getEtag();
				if (null != etag) {
					request.header("If-Range", etag);
				}
			}
			return request;
		}

		@Override
		void onTransportActived() {
			call(new ReactorCall() {
				@Override
				public void call() throws Exception {
					_reactor.onTransportActived(_ctx, _content);
				}
			});
		}

		@Override
		void onTransportInactived() {
			call(new ReactorCall() {
				@Override
				public void call() throws Exception {
					_reactor.onTransportInactived(_ctx, _content);
				}
			});
		}

		@Override
		public void onResponse(final HttpResponse response) {
			if (isDetached()) {
				return;
			}
			final int code = response.status().code();
			// Only 200 and 206 bodies are written. Any other status leaves _writing false, which
			// fails the attempt in onAttemptCompleted with that status.
			this._writing = 200 == code || 206 == code;
			// A 200 carries the whole resource, so any partial file is dropped before its parts
			// are appended.
			if (200 == code) {
				this._content.resetDownloadedContent();
			} else if (416 == code) {
				// the stored part doesn't fit the resource any more: start over on the next attempt
				this._content.resetDownloadedContent();
			}
			if (!this._writing) {
				return;
			}
			this._content.updateResponse(response);
			// The size after any reset is this reply's offset: 0 for a 200, and the bytes already
			// on disk for a 206.
			this._base = this._content.getDownloadedSize();
			final String contentType = response.headers().get("Content-Type");
			if (null != contentType) {
				call(new ReactorCall() {
					@Override
					public void call() throws Exception {
						_reactor.onContentTypeReceived(_ctx, _content, contentType);
					}
				});
			}
		}

		@Override
		public void onBodyPart(final Blob part) {
			if (!this._writing || isDetached()) {
				return;
			}
			try {
				this._content.appendDownloadedContent(part);
			} catch (Exception e) {
				LOG.warn("can't write {}: {}", this._content.getFile(), e.toString());
				// Further parts of this attempt are skipped, and the attempt is failed so the
				// policy may retry from what was written.
				this._writing = false;
				attemptFailed(HttpStack.FAILURE_IO);
			}
		}

		@Override
		public void onProgress(final long current, final long total) {
			if (!this._writing) {
				return;
			}
			call(new ReactorCall() {
				@Override
				public void call() throws Exception {
					// Progress counts the whole file: with 1000 bytes already stored, 500 of 2000
					// received reports 1500 of 3000. An unknown total stays -1.
					_reactor.onProgress(_ctx, _content, _base + current, total < 0 ? -1 : _base + total);
				}
			});
		}

		@Override
		void onAttemptCompleted(final HttpResponse response, final Blob body) {
			if (!this._writing) {
				attemptFailed(response.status().code());
				return;
			}
			// Marking the memo complete before finishing makes the content count as complete even
			// to a reactor that checks it in the success callback.
			this._content.markComplete();
			finish();
			reportSucceed();
		}

		@Override
		void onFinalFailure(final int reason) {
			call(new ReactorCall() {
				@Override
				public void call() throws Exception {
					_reactor.onFetchContentFailure(_ctx, _content, reason);
				}
			});
		}

		private void reportSucceed() {
			call(new ReactorCall() {
				@Override
				public void call() throws Exception {
					_reactor.onFetchContentSucceed(_ctx, _content);
				}
			});
		}

		/**
		 * Shared guard for all reactor calls of the task: none reach a missing or detached
		 * reactor.
		 */
		private void call(final ReactorCall call) {
			if (null != this._reactor && !isDetached()) {
				safeCall(call);
			}
		}

		private Object _ctx;
		private URI _uri;
		private ContentImpl _content;
		private ContentReactor<Object> _reactor;
		private boolean _writing = false;
		private long _base = 0;
	}

	private final File _dir;
	private final BytesPool _pool;
	private final HttpStack _http;
	private final EventReceiverSource _source;
	/**
	 * Guarded by the synchronized contentOf. Entries are never removed, so one object per name
	 * lives as long as the agent.
	 */
	private final Map<String, ContentImpl> _contents = new HashMap<String, ContentImpl>();

	private static final String MEMO_SUFFIX = ".memo";
	private static final String KEY_URI = "uri";
	private static final String KEY_ETAG = "etag";
	private static final String KEY_COMPLETE = "complete";
	private static final String KEY_ATTACHMENT = "attachment";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final Logger LOG = LoggerFactory.getLogger(DefaultRemoteContentAgent.class);
}
