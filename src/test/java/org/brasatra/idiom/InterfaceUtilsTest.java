/*
 * Checks that an async proxy built with the ref-counted args guard keeps a Blob argument retained
 * while the call is queued. It also checks that the guard releases the blob after the queued call
 * runs. The loop only queues tasks, so the test decides when the call executes.
 */
package org.brasatra.idiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.brasatra.idiom.block.Blob;
import org.brasatra.idiom.block.BytesBlob;
import org.junit.Test;

public class InterfaceUtilsTest {

	public interface Sink {
		void onBlob(Blob blob) throws Exception;
	}

	@Test
	public void guardKeepsRefCountedArgsAliveUntilTheQueuedCallRan() throws Exception {
		final List<Runnable> queued = new ArrayList<Runnable>();
		final ExectionLoop loop = new ExectionLoop() {
			@Override
			public void submit(Runnable task) {
				queued.add(task);
			}

			@Override
			public void schedule(Runnable task, long delayMs) {
				queued.add(task);
			}
		};
		final List<Long> lengths = new ArrayList<Long>();
		final Sink sink = InterfaceUtils.genAsyncImpl(Sink.class, new Sink() {
			@Override
			public void onBlob(Blob blob) throws Exception {
				lengths.add(blob.length());
				blob.genInputStream().close();
			}
		}, loop, ArgsHandler.Consts._REFCOUNTED_ARGS_GUARD);

		final Blob blob = new BytesBlob(new byte[3], 3, null);
		sink.onBlob(blob);
		// The caller drops its reference before the call has run, and only the guard's reference
		// keeps the blob readable.
		blob.release();
		queued.get(0).run();
		assertEquals(3L, (long) lengths.get(0));
		// After the run no reference is left, so genInputStream throws IllegalStateException.
		try {
			blob.genInputStream();
			fail("the guard's reference must be released after the call");
		} catch (IllegalStateException expected) {
		}
	}
}
