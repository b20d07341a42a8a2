/*
 * Lets InterfaceUtils.genAsyncImpl prepare arguments before a call changes thread and clean them
 * up after the call. _REFCOUNTED_ARGS_GUARD pairs a reflective retain on the caller's thread with
 * a release on the loop's thread for each argument.
 */
package org.brasatra.idiom;

import java.lang.reflect.Method;

/**
 * Hooks around an asynchronous call made by InterfaceUtils.genAsyncImpl: beforeSubmit runs on the
 * caller's thread before the call is queued, afterInvoke on the loop's thread once the call is done
 * (also when it was dropped or threw).
 */
public interface ArgsHandler {
	public void beforeSubmit(final Object[] args);

	public void afterInvoke(final Object[] args);

	public static final class Consts {
		/**
		 * Retains every reference counted argument (any object with public retain() and release(),
		 * e.g. Blob or CompositeBitmap) before the hop and releases it after the call, so the
		 * argument stays valid although the caller releases its own reference on return.
		 */
		public static final ArgsHandler _REFCOUNTED_ARGS_GUARD = new ArgsHandler() {
			@Override
			public void beforeSubmit(final Object[] args) {
				callOnEach(args, "retain");
			}

			@Override
			public void afterInvoke(final Object[] args) {
				callOnEach(args, "release");
			}
		};

		private static void callOnEach(final Object[] args, final String methodName) {
			// A proxy receives a null array for a call without arguments.
			if (null == args) {
				return;
			}
			for (Object arg : args) {
				if (null == arg) {
					continue;
				}
				try {
					// getMethod finds only public methods, inherited ones included. An argument
					// that has only one of the two methods is skipped, so retains and releases
					// stay paired.
					final Method method = arg.getClass().getMethod(methodName);
					// both methods must exist for the argument to count as reference counted
					arg.getClass().getMethod("retain".equals(methodName) ? "release" : "retain");
					// Needed so that a public method declared in a non-public class, such as an
					// anonymous implementation, can be invoked from this package.
					method.setAccessible(true);
					method.invoke(arg);
				} catch (NoSuchMethodException e) {
					// not reference counted
				} catch (Exception e) {
					// Other failures are rethrown unchecked; an InvocationTargetException here
					// wraps whatever retain or release threw.
					throw new RuntimeException(e);
				}
			}
		}

		private Consts() {
		}
	}
}
