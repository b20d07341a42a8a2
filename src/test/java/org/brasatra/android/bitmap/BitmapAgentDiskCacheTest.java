/*
 * Checks that BitmapAgent's disk cache serves a bitmap again after it is removed from memory, with
 * no second download. The agent is built on an ExectionLoop that runs every task at once on the
 * caller's thread, so each load completes before load returns. The BlobAgent fake counts its
 * downloads and hands over an 8x8 PNG. A dynamic proxy stands in for BitmapReactor and logs each
 * callback name, appending the third argument for onBitmapCached.
 */
package org.brasatra.android.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.brasatra.event.core.FlowContainer;
import org.brasatra.idiom.ExectionLoop;
import org.brasatra.idiom.block.BytesBlob;
import org.brasatra.idiom.pool.Pools;
import org.brasatra.rosa.api.BlobAgent;
import org.brasatra.rosa.api.TransactionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;

import com.jakewharton.disklrucache.DiskLruCache;

@RunWith(RobolectricTestRunner.class)
public class BitmapAgentDiskCacheTest {

	@Rule
	public TemporaryFolder _dir = new TemporaryFolder();

	/**
	 * Callback names in the order they arrive, shared by all three loads.
	 */
	private final List<String> _events = new ArrayList<String>();
	private int _downloads = 0;

	@Test
	public void afterMemoryIsClearedTheDiskCacheAnswersWithoutDownload() throws Exception {
		final File cacheDir = _dir.newFolder();
		final BitmapAgent agent = Bitmaps.createBitmapAgent(Pools.createCachedBytesPool(8),
				new FlowContainer("test").genEventReceiverSource(new ExectionLoop() {
					@Override
					public void submit(final Runnable task) {
						task.run();
					}

					@Override
					public void schedule(final Runnable task, final long delayMs) {
						// Delays are ignored and scheduled tasks also run immediately, which keeps
						// the test on one thread and in a fixed order.
						task.run();
					}
				}), Bitmap.Config.RGB_565, genBlobAgentServingPng(),
				new CompositeBitmapCache(1 << 20), DiskLruCache.open(cacheDir, 1, 1, 1 << 20));
		final URI uri = new URI("http://127.0.0.1/pic/1.png");

		load(agent, uri);
		// Drops the memory entry so that the second load has to read from disk.
		agent.removeBitmap(uri, false);
		assertNull(agent.tryRetainFromMemorySync(uri));
		load(agent, uri);
		load(agent, uri);

		// The first load misses the disk, downloads and receives the bitmap. The second reads from
		// disk and reports cached false. The third hits memory and reports cached true.
		assertEquals(1, _downloads);
		assertEquals("[onStartLoadFromDisk, onStartDownload, onBitmapReceived, "
				+ "onStartLoadFromDisk, onBitmapCached:false, onBitmapCached:true]", _events.toString());
	}

	private void load(final BitmapAgent agent, final URI uri) {
		@SuppressWarnings("unchecked")
		final BitmapAgent.BitmapReactor<Object> reactor = (BitmapAgent.BitmapReactor<Object>) Proxy
				.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { BitmapAgent.BitmapReactor.class }, new InvocationHandler() {
							@Override
							public Object invoke(final Object proxy, final Method method, final Object[] args) {
								String event = method.getName();
								// For every onBitmap callback, the composite bitmap in args[1]
								// must already have its persisted file on disk.
								if (event.startsWith("onBitmap")) {
									final String path = BitmapAgent.Utils
											.getPersistFilenameOf((CompositeBitmap) args[1]);
									assertTrue(new File(path).isFile());
								}
								if (event.equals("onBitmapCached")) {
									event += ":" + args[2];
								}
								_events.add(event);
								return null;
							}
						});
		agent.createBitmapTransaction().loadAnyway(uri, null, reactor, null, new TransactionPolicy());
	}

	private BlobAgent genBlobAgentServingPng() {
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return new BlobAgent() {
			@Override
			public BlobTransaction createBlobTransaction() {
				return new BlobTransaction() {
					@Override
					public <CTX> void start(final URI uri, final CTX ctx, final BlobReactor<CTX> reactor,
							final TransactionPolicy policy) {
						_downloads++;
						// Every download wraps the same PNG bytes. The blob is released in finally
						// once the reactor returns or throws.
						final BytesBlob blob = new BytesBlob(png.toByteArray(), png.size(), null);
						try {
							reactor.onBlobReceived(ctx, blob);
						} catch (Exception e) {
							throw new RuntimeException(e);
						} finally {
							blob.release();
						}
					}

					@Override
					public void detach() {
					}
				};
			}
		};
	}
}
