package com.huaban.bizhi.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return null == s || s.length() == 0;
	}

	/**
	 * A file name that stands for the URL: the hex MD5 of it, so that each URL gets its own
	 * file and any URL gives a legal name.
	 */
	public static String getFileNameFromUrl(String url) {
		try {
			final byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, md5));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
