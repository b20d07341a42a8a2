/*
 * Builds dynamic proxies for an interface. genAsyncImpl moves each call onto an ExectionLoop, and
 * combineImpls passes each call on to several implementations. Both answer Object's equals,
 * hashCode and toString in invokeObjectMethod, so proxies behave as identity objects and those
 * calls never reach the implementations. When no real result is available, both return
 * defaultValueOf for the method's return type.
 */
package org.brasatra.idiom;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InterfaceUtils {

	/**
	 * Returns an implementation of intf whose every call is submitted to loop and there made on
	 * impl. Calls return at once (null / 0 / false for non-void methods); exceptions thrown by impl
	 * are logged. argsHandler (may be null) is called around each call, see ArgsHandler.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T genAsyncImpl(final Class<T> intf, final T impl, final ExectionLoop loop,
			final ArgsHandler argsHandler) {
		return (T) Proxy.newProxyInstance(intf.getClassLoader(), new Class<?>[] { intf },
				new InvocationHandler() {
					@Override
					public Object invoke(final Object proxy, final Method method, final Object[] args)
							throws Throwable {
						// Object's methods are answered here, so they neither queue work on the
						// loop nor trigger argsHandler.
						if (method.getDeclaringClass() == Object.class) {
							return invokeObjectMethod(proxy, method, args);
						}
						if (null != argsHandler) {
							// This runs on the caller's thread before the call is queued, so
							// arguments are retained while the caller still holds its own
							// references.
							argsHandler.beforeSubmit(args);
						}
						loop.submit(new Runnable() {
							@Override
							public void run() {
								try {
									method.invoke(impl, args);
								} catch (InvocationTargetException e) {
									// The impl's own exception is unwrapped from
									// InvocationTargetException for the log.
									LOG.warn("exception when async invoke {}: {}", method,
											ExceptionUtils.exception2detail(e.getCause()));
								} catch (Exception e) {
									LOG.warn("exception when async invoke {}: {}", method,
											ExceptionUtils.exception2detail(e));
								} finally {
									// In a finally, so the arguments are released even when the
									// impl threw or the invocation failed.
									if (null != argsHandler) {
										argsHandler.afterInvoke(args);
									}
								}
							}
						});
						// The proxy returns before the call has run; for example, a boolean method
						// always returns false to its caller.
						return defaultValueOf(method.getReturnType());
					}
				});
	}

	/**
	 * Returns an implementation of intf that makes each call on every non-null impl, in array
	 * order. An exception of one impl is logged and does not stop the others.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T combineImpls(final Class<T> intf, final T... impls) {
		return (T) Proxy.newProxyInstance(intf.getClassLoader(), new Class<?>[] { intf },
				new InvocationHandler() {
					@Override
					public Object invoke(final Object proxy, final Method method, final Object[] args)
							throws Throwable {
						if (method.getDeclaringClass() == Object.class) {
							return invokeObjectMethod(proxy, method, args);
						}
						// Starts with the default value, so if every impl is null or throws, that
						// default is returned. Otherwise the result of the last impl that returned
						// normally wins.
						Object ret = defaultValueOf(method.getReturnType());
						for (T impl : impls) {
							if (null == impl) {
								continue;
							}
							try {
								ret = method.invoke(impl, args);
							} catch (InvocationTargetException e) {
								// The impl's exception is logged and the loop moves on to the next
								// impl.
								LOG.warn("exception when invoke {}: {}", method,
										ExceptionUtils.exception2detail(e.getCause()));
							}
						}
						return ret;
					}
				});
	}

	private static Object invokeObjectMethod(final Object proxy, final Method method, final Object[] args) {
		final String name = method.getName();
		if ("equals".equals(name)) {
			// True only when the argument is this very proxy.
			return proxy == args[0];
		} else if ("hashCode".equals(name)) {
			return System.identityHashCode(proxy);
		} else {
			// Only equals, hashCode and toString of Object reach a proxy's handler, so this branch
			// is toString.
			return proxy.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
		}
	}

	private static Object defaultValueOf(final Class<?> type) {
		// Reference types and void give null. Each primitive gets its boxed zero, because a
		// handler that returns null for a primitive return type makes the proxy throw
		// NullPointerException.
		if (!type.isPrimitive() || type == void.class) {
			return null;
		} else if (type == boolean.class) {
			return false;
		} else if (type == char.class) {
			return (char) 0;
		} else if (type == long.class) {
			return 0L;
		} else if (type == float.class) {
			return 0f;
		} else if (type == double.class) {
			return 0d;
		} else if (type == byte.class) {
			return (byte) 0;
		} else if (type == short.class) {
			return (short) 0;
		} else {
			// The only remaining primitive type is int.
			return 0;
		}
	}

	private InterfaceUtils() {
	}

	private static final Logger LOG = LoggerFactory.getLogger(InterfaceUtils.class);
}
