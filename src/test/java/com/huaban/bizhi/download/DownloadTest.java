/*
 * Exercises DownloadSupport and LikeCounter, taken from the application's object registry, against
 * the test server. pins fetches the server's current pin list, so a test can compare counts before
 * and after. listen records DownloadSupport callbacks as strings such as finish followed by the
 * pin id. Every wait is a bounded loop of AppRunner.idle steps, and each restart check calls
 * onDestroy on the old instance before building a fresh one from the same registry objects.
 */
package com.huaban.bizhi.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.huaban.bizhi.AppRunner;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.TestRoseApplication;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.api.bean.SectionRequest;
import com.huaban.bizhi.api.bean.SectionResponse;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.stat.DownloadCounter;
import com.huaban.bizhi.stat.LikeCounter;
import com.huaban.wallpaper.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.brasatra.android.bitmap.BitmapAgent;
import org.brasatra.idiom.ExectionLoop;
import org.brasatra.rosa.api.BusinessServerAgent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Downloads and likes as a pin cell starts them: the picture lands in the download directory, the
 * server's counts go up, and both are kept across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/** The server's pins of the recommended section, asked for afresh each time. */
	public static Pin[] pins(final RoseApplication app) {
		final List<SectionResponse> got = new ArrayList<SectionResponse>();
		app.getObj(BusinessServerAgent.class).createSignalTransaction().start(
				new SectionRequest().setTag("home-body").setLimit(50), null, SectionResponse.class,
				new BusinessServerAgent.SignalReactor<Object, SectionResponse>() {
					@Override
					public void onResponseReceived(Object ctx, SectionResponse resp) {
						got.add(resp);
					}

					@Override
					public void onTransactionFailure(Object ctx, int reason) {
					}
				}, null);
		// Polls for up to 50 steps of 100 ms. onTransactionFailure records nothing, so a failed or
		// missing response makes got.get(0) throw and fails the test there.
		for (int i = 0; i < 50 && got.isEmpty(); i++) {
			AppRunner.idle(100);
		}
		return got.get(0).getPins();
	}

	@Test
	public void downloadIsCountedAndKeptAcrossRestart() {
		final RoseApplication app = (RoseApplication) RuntimeEnvironment.getApplication();
		final DownloadSupport support = app.getObj(DownloadSupport.class);
		final Pin pin = pins(app)[1];
		final List<String> events = listen(support);

		support.start(pin);
		assertEquals(app.getString(R.string.download_starting), ShadowToast.getTextOfLatestToast());
		// Waits up to 5 seconds for the download to be marked done, then 300 ms more so the finish
		// callback and the done toast get posted.
		for (int i = 0; i < 50 && !support.isDownloaded(pin); i++) {
			AppRunner.idle(100);
		}
		AppRunner.idle(300);
		assertTrue(events.contains("finish " + pin.getPinid()));
		assertEquals(app.getString(R.string.download_done), ShadowToast.getTextOfLatestToast());
		final File file = new File(support.getFilePath(pin));
		assertTrue(file.isFile());
		assertEquals(new File(FilePathHelper.genDownloadDir(app)).getAbsolutePath(), file.getParentFile().getAbsolutePath());
		// Both the local counter and the server's own count must show one more download than the
		// pin had when it was fetched.
		assertEquals(Integer.valueOf(pin.getDownCount() + 1), app.getObj(DownloadCounter.class).get(pin.getPinid()));
		assertEquals(pin.getDownCount() + 1, pins(app)[1].getDownCount());

		// Starting the same pin again must not download it a second time; it must only show the
		// already-downloaded toast.
		support.start(pin);
		assertEquals(app.getString(R.string.download_already), ShadowToast.getTextOfLatestToast());

		// a restart reads the saved record back
		support.onDestroy();
		// The new instance takes the same registry objects the app built, under local_download,
		// io_loop and ui_loop. It must read the saved record back during the 300 ms idle.
		final DownloadSupport restarted = new DownloadSupport(app, (BitmapAgent) app.getObj("local_download"),
				app.getObj(DownloadCounter.class), (ExectionLoop) app.getObj("io_loop"), (ExectionLoop) app.getObj("ui_loop"));
		AppRunner.idle(300);
		assertTrue(restarted.getAllPins().contains(pin));
		assertTrue(restarted.isDownloaded(pin));
	}

	@Test
	public void pictureTheServerCannotServeEndsInFailure() {
		final RoseApplication app = (RoseApplication) RuntimeEnvironment.getApplication();
		final DownloadSupport support = app.getObj(DownloadSupport.class);
		// A JSON round trip copies the pin, so changing its picture URL leaves the fetched pin
		// unchanged. img/none.png is a path the server cannot serve.
		final Pin pin = JSON.parseObject(JSON.toJSONString(pins(app)[2]), Pin.class)
				.setPictureUrl(TestRoseApplication.server().baseUrl() + "img/none.png");
		final List<String> events = listen(support);

		support.start(pin);
		for (int i = 0; i < 50 && !events.contains("finish " + pin.getPinid()); i++) {
			AppRunner.idle(100);
		}
		assertTrue(events.contains("finish " + pin.getPinid()));
		// A failed download must still end with onFinish and leave the pin neither downloading nor
		// downloaded.
		assertFalse(support.isDownloading(pin));
		assertFalse(support.isDownloaded(pin));
		// The latest toast is still the starting one, because a failure shows no done toast.
		assertEquals(app.getString(R.string.download_starting), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void likeIsCountedByTheServerAndRemembered() {
		final RoseApplication app = (RoseApplication) RuntimeEnvironment.getApplication();
		final LikeCounter likes = app.getObj(LikeCounter.class);
		final Pin pin = pins(app)[3];
		final List<Integer> counts = new ArrayList<Integer>();
		likes.setListener(new com.huaban.bizhi.stat.CounterListener() {
			@Override
			public void onNewCount(String id, int count) {
				counts.add(count);
			}
		});

		// like is given the new count itself, one above the fetched count.
		likes.like(pin.getPinid(), pin.getLikeCount() + 1);
		for (int i = 0; i < 50 && counts.isEmpty(); i++) {
			AppRunner.idle(100);
		}
		// The server's count is checked by fetching the list afresh.
		assertEquals(pin.getLikeCount() + 1, pins(app)[3].getLikeCount());
		assertEquals(Integer.valueOf(pin.getLikeCount() + 1), counts.get(0));

		likes.onDestroy();
		// Unlike DownloadSupport, LikeCounter takes the UI loop before the IO loop.
		final LikeCounter restarted = new LikeCounter(app, app.getObj(BusinessServerAgent.class),
				(ExectionLoop) app.getObj("ui_loop"), (ExectionLoop) app.getObj("io_loop"));
		AppRunner.idle(300);
		assertNotNull(restarted.get(pin.getPinid()));
		// restarted.get must give the stored count after the 300 ms idle.
		assertEquals(pin.getLikeCount() + 1, restarted.get(pin.getPinid()).intValue());
	}

	private static List<String> listen(final DownloadSupport support) {
		final List<String> events = new ArrayList<String>();
		support.registerListener(new DownloadListener() {
			@Override
			public void onStarted(Pin pin, float percent) {
				events.add("started " + pin.getPinid());
			}

			@Override
			public void onProgress(Pin pin, float percent) {
				events.add("progress " + pin.getPinid());
			}

			@Override
			public void onFinish(Pin pin) {
				events.add("finish " + pin.getPinid());
			}

			@Override
			public BitmapAgent.BitmapReactor<Pin> genBlobReactor(Pin pin) {
				// The test supplies no BitmapReactor; only the three callbacks are recorded.
				return null;
			}
		});
		return events;
	}
}
