/*
 * Reads files and streams into pooled byte arrays wrapped as a BytesBlob; file2Blob opens the file
 * and hands it to stream2Blob, which grows its array by doubling.
 */
package org.brasatra.idiom.block;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.brasatra.idiom.pool.BytesPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BlockUtils {

	/**
	 * Reads the whole file into a new Blob (one reference, held by the caller); null when the
	 * file can't be read.
	 */
	public static Blob file2Blob(final File file, final BytesPool pool) {
		// A file longer than Integer.MAX_VALUE bytes cannot fit in a byte array, so it gives null,
		// as a missing file or a directory does.
		if (null == file || !file.isFile() || file.length() > Integer.MAX_VALUE) {
			return null;
		}
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			return stream2Blob(is, (int) file.length(), pool);
		} catch (IOException e) {
			LOG.warn("can't read file {}: {}", file, e.toString());
			return null;
		} finally {
			if (null != is) {
				try {
					// A close error is ignored, since the blob has already been built or an error
					// has already been returned.
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reads the stream to its end into a new Blob; sizeHint (may be <= 0) sizes the first buffer.
	 */
	public static Blob stream2Blob(final InputStream is, final int sizeHint, final BytesPool pool)
			throws IOException {
		// Math.max makes a zero or negative hint still request at least one byte; a pool from
		// Pools rounds such a request up to 1024.
		byte[] bytes = pool.retainBytes(Math.max(sizeHint, 1));
		int length = 0;
		try {
			int read;
			// Growing the array as soon as it is full keeps the space passed to read above zero. A
			// zero-length read returns 0, so the loop would never see the end of the stream.
			while ((read = is.read(bytes, length, bytes.length - length)) >= 0) {
				length += read;
				if (length == bytes.length) {
					// For example, with a hint of 10 a cached pool gives 1024 bytes; after 1024
					// bytes have been read, the data is copied into a 2048-byte array and the old
					// array goes back to the pool.
					final byte[] bigger = pool.retainBytes(bytes.length * 2);
					System.arraycopy(bytes, 0, bigger, 0, length);
					pool.releaseBytes(bytes);
					bytes = bigger;
				}
			}
		} catch (IOException e) {
			// On failure, the array held at that moment goes back to the pool; on success, the new
			// BytesBlob owns it.
			pool.releaseBytes(bytes);
			throw e;
		}
		return new BytesBlob(bytes, length, pool);
	}

	private BlockUtils() {
	}

	private static final Logger LOG = LoggerFactory.getLogger(BlockUtils.class);
}
