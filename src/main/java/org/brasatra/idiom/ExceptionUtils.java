/*
 * Turns a Throwable into its printed stack trace, causes included, for log messages; a null
 * throwable gives the text "null".
 */
package org.brasatra.idiom;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtils {
	/**
	 * The exception's stack trace (with causes) as text.
	 */
	public static String exception2detail(final Throwable e) {
		if (null == e) {
			return "null";
		}
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	private ExceptionUtils() {
	}
}
