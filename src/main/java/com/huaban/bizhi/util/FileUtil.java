package com.huaban.bizhi.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain file helpers. None of them throws: failures are logged and reported by the return value.
 */
public final class FileUtil {

	private static final Logger LOG = LoggerFactory.getLogger(FileUtil.class);

	private FileUtil() {
	}

	/**
	 * Deletes a file, or a directory with all it holds. A null path deletes nothing.
	 */
	public static boolean deleteFile(String path) {
		return null != path && deleteFile(new File(path));
	}

	private static boolean deleteFile(File file) {
		final File[] children = file.listFiles();
		if (null != children) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		return file.delete();
	}

	/**
	 * Copies the stream into the file, creating its parent directories, and closes the stream.
	 */
	public static boolean writeFile(String path, InputStream in) {
		if (null == path || null == in) {
			return false;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(prepare(path));
			copy(in, out);
			return true;
		} catch (IOException e) {
			LOG.warn("writeFile {} failed: {}", path, e.toString());
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * Writes the text as UTF-8, replacing the file's content unless append is true.
	 */
	public static boolean writeFile(String path, String content, boolean append) {
		if (null == path || null == content) {
			return false;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(prepare(path), append);
			out.write(content.getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			LOG.warn("writeFile {} failed: {}", path, e.toString());
			return false;
		} finally {
			close(out);
		}
	}

	/**
	 * The file's text, or null when it can't be read.
	 */
	public static String readFile(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			close(in);
		}
	}

	public static String readFile(String path) {
		return null == path ? null : readFile(new File(path));
	}

	/**
	 * Copies every file under assetDir in the app's assets into destDir, keeping the tree.
	 */
	public static void unpackAssets(Context context, String assetDir, String destDir) {
		final AssetManager assets = context.getAssets();
		try {
			final String[] names = assets.list(assetDir);
			if (null == names || 0 == names.length) {
				writeFile(new File(destDir).getPath(), assets.open(assetDir));
				return;
			}
			for (String name : names) {
				unpackAssets(context, assetDir + "/" + name, destDir + File.separator + name);
			}
		} catch (IOException e) {
			LOG.warn("unpackAssets {} failed: {}", assetDir, e.toString());
		}
	}

	private static File prepare(String path) {
		final File file = new File(path);
		final File parent = file.getParentFile();
		if (null != parent && !parent.exists()) {
			parent.mkdirs();
		}
		return file;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		final byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}

	private static void close(java.io.Closeable c) {
		if (null != c) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
