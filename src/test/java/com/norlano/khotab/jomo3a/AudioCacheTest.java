/*
 * Drives AudioCacheService, AudioCacheMap and HttpUtils against a MediaHost on a free port,
 * checking the statuses and broadcasts each action gives. Each test gets a new Device; start()
 * sends a service intent, run() also settles it and returns the live service, and broadcasts()
 * reads and then clears the cache's broadcasts, so each assertion sees only what followed the last
 * call. Media downloads are compared byte for byte with the files under stubs/media, "/7.html"
 * comes back as HTML, and "/" gives a body that the tests stop themselves.
 */
package com.norlano.khotab.jomo3a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.norlano.khotab.jomo3a.CacheItem.Status;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Every action and extra name is this package prefix plus a suffix; CACHE is the prefix of the
	 * cache's broadcast actions, which broadcasts() strips off.
	 */
	private static final String X = "com.norlano.khotab.jomo3a.";
	private static final String CACHE = X + "AudioCache.broadcast.";
	private static final String FROM_URI = X + "extra.FROM_URI";
	private static MediaHost host;
	private static String base;
	private Device device;

	@BeforeClass
	public static void startHost() throws IOException {
		// Binding port 0 lets the system choose a free port; the socket is closed so that
		// MediaHost can bind that port itself.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		host = MediaHost.start(port);
		base = "http://localhost:" + port;
	}

	@AfterClass
	public static void stopHost() {
		host.stop();
	}

	@Before
	public void setUp() {
		device = new Device();
	}

	/**
	 * The action is the cache prefix plus the suffix, e.g. "DOWNLOAD" gives X +
	 * "AudioCache.action.DOWNLOAD"; the URI and file name go in as extras and are null when a test
	 * has none.
	 */
	private void start(String action, String uri, String fileName) {
		Intent intent = new Intent(X + "AudioCache.action." + action, null, device.app, AudioCacheService.class);
		device.app.startService(intent.putExtra(FROM_URI, uri).putExtra(X + "extra.FILENAME", fileName));
	}

	/**
	 * settle() delivers the intent and waits for worker threads, so the work has finished when the
	 * service instance Device keeps is returned.
	 */
	private AudioCacheService run(String action, String uri) {
		start(action, uri, null);
		device.settle();
		return device.service(AudioCacheService.class);
	}

	/** The cache's broadcasts since the last call: action and status, or action and path. */
	private List<String> broadcasts() {
		// Example entries: "STATUS_CHANGE DOWNLOADED" when the intent has a STATUS extra,
		// "DOWNLOADED /path" when it has TO_PATH, and "ERROR null" when it has neither.
		List<String> seen = new ArrayList<String>();
		for (Intent intent : shadowOf(device.app).getBroadcastIntents()) {
			if (intent.getAction().startsWith(CACHE))
				seen.add(intent.getAction().substring(CACHE.length()) + " " + (intent.hasExtra(X + "extra.STATUS")
						? intent.getStringExtra(X + "extra.STATUS") : intent.getStringExtra(X + "extra.TO_PATH")));
		}
		shadowOf(device.app).clearBroadcastIntents();
		return seen;
	}

	/** Runs the main looper until the work on the app's own threads has come to the condition. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls at most 500 times, 20 ms apart, about ten seconds, and then returns quietly,
		// leaving the assertions that follow to report a timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); ++i) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void downloadFetchesTheFileIntoTheCache() throws IOException {
		String uri = base + "/media/episode_1.wav";
		AudioCacheService acs = run("DOWNLOAD", uri);

		String path = acs.getItemPath(uri);
		// The order is exact: queued, then downloading with the target path, then downloaded with
		// that same path.
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING " + path,
				"STATUS_CHANGE DOWNLOADED", "DOWNLOADED " + path), broadcasts());
		assertEquals(new File(acs.getCachePath(), acs.getFileName(uri)).getPath(), path);
		assertEquals(Status.DOWNLOADED, acs.getStatus(uri));
		assertTrue(acs.isCached(uri));
		assertArrayEquals(Files.readAllBytes(new File("stubs/media/episode_1.wav").toPath()),
				Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void cachedItemIsAlreadyInCacheUntilItsFileIsGone() {
		String uri = base + "/media/episode_2.wav";
		String path = run("DOWNLOAD", uri).getItemPath(uri);
		// Clears the first download's broadcasts so only the second request is compared.
		broadcasts();

		run("DOWNLOAD", uri);
		// A second request for a cached item does not download again: the status becomes READY and
		// ALREADY_IN_CACHE carries the existing path.
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE " + path), broadcasts());

		// Once the file is deleted outside the service, the same request downloads again into the
		// same path.
		assertTrue(new File(path).delete());
		run("DOWNLOAD", uri);
		List<String> seen = broadcasts();
		assertEquals("DOWNLOADED " + path, seen.get(seen.size() - 1));
		assertTrue(new File(path).exists());
	}

	@Test
	public void htmlPageIsRefused() {
		String uri = base + "/7.html";
		AudioCacheService acs = run("DOWNLOAD", uri);

		assertEquals(Status.ERROR, acs.getStatus(uri));
		List<Intent> sent = shadowOf(device.app).getBroadcastIntents();
		// The last broadcast carries the message and the requested URI as extras; broadcasts()
		// shows it as "ERROR null" because it has neither STATUS nor TO_PATH.
		Intent error = sent.get(sent.size() - 1);
		assertEquals("Unacceptable content-type.", error.getStringExtra(X + "extra.ERROR_MESSAGE"));
		assertEquals(uri, error.getStringExtra(X + "extra.FILE"));
		List<String> seen = broadcasts();
		assertEquals("ERROR null", seen.get(seen.size() - 1));
		assertFalse(acs.isCached(uri));
		// No partial file remains at the item's path.
		assertFalse(new File(acs.getItemPath(uri)).exists());
	}

	@Test
	public void cancelStopsTheDownload() throws InterruptedException {
		// The root path keeps sending until the download is cancelled, so deliver() is used:
		// settle() would idle the worker looper and block inside the download.
		final String uri = base + "/";
		start("DOWNLOAD", uri, null);
		device.deliver();
		final AudioCacheService acs = device.service(AudioCacheService.class);
		// Cancelling only after the status reads DOWNLOADING makes the cancel hit a running
		// transfer and not a queued one.
		await(() -> acs.getStatus(uri) == Status.DOWNLOADING);

		// The cancel goes to FileDownloader, not to the cache service; deliver() destroys
		// FileDownloader once it stops itself, which the null check below relies on.
		Intent cancel = new Intent(X + "FileDownloader.action.CANCEL", null, device.app, FileDownloader.class);
		device.app.startService(cancel.putExtra(FROM_URI, uri));
		device.deliver();

		assertEquals(Status.CANCELLED, acs.getStatus(uri));
		assertNull(device.service(FileDownloader.class));
		assertFalse(acs.isCached(uri));
		assertFalse(new File(acs.getItemPath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheFile() throws InterruptedException {
		final String uri = base + "/media/episode_1.wav";
		final AudioCacheService acs = run("DOWNLOAD", uri);
		String path = acs.getItemPath(uri);
		broadcasts();

		run("DELETE", uri);
		// The delete finishes after the service call returns, so the test polls until the item is
		// no longer cached.
		await(() -> !acs.isCached(uri));

		assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED " + path), broadcasts());
		assertFalse(new File(path).exists());
	}

	@Test
	public void deleteEndingAfterTheServiceIsDestroyedStillReportsIt() throws InterruptedException {
		String uri = base + "/media/episode_2.wav";
		AudioCacheService acs = run("DOWNLOAD", uri);
		String path = acs.getItemPath(uri);
		broadcasts();

		// Deletes directly and destroys the service at once; the DELETED broadcast must still
		// arrive after onDestroy.
		assertTrue(acs.deleteItem(uri));
		acs.onDestroy();
		await(() -> !shadowOf(device.app).getBroadcastIntents().isEmpty());

		assertEquals(Arrays.asList("DELETED " + path), broadcasts());
		assertFalse(new File(path).exists());
	}

	@Test
	public void loadOfTheFileBeingSavedWaitsForTheSave() {
		// START only brings the service up, so items can be set on it directly.
		AudioCacheService acs = run("START", null);
		acs.setItemStatus("http://a/1.mp3", Status.QUEUED);
		broadcasts();
		// The save and the load of the same file reach the live service back to back with no
		// settling in between. The last service started is AudioCacheSaver, so the load has not
		// started one of its own; after settling, SAVED before LOADED and the QUEUED item still in
		// place show that the load waited for the save.
		acs.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.FILENAME", "f.dat"), 0, 0);
		acs.onStartCommand(new Intent(X + "AudioCache.action.LOAD_CACHE").putExtra(X + "extra.FILENAME", "f.dat"), 0, 0);
		List<Intent> started = shadowOf(device.app).getAllStartedServices();
		assertEquals(AudioCacheSaver.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
		device.settle();

		assertEquals(Arrays.asList("SAVED null", "LOADED null"), broadcasts());
		assertEquals(Status.QUEUED, acs.getStatus("http://a/1.mp3"));
	}

	@Test
	public void savedCacheLoadsIntoAFreshService() {
		AudioCacheService acs = run("START", null);
		acs.setItemStatus("http://a/1.mp3", Status.QUEUED);
		acs.setItemPath("http://a/2.mp3", "/sdcard/2.mp3");
		acs.setItemFlag("http://a/2.mp3", true);
		acs.setItemStatus("http://a/2.mp3", Status.DOWNLOADED);
		broadcasts();
		// No file name is given to either the save or the load below, so both use the same default
		// file.
		run("SAVE_CACHE", null);
		assertEquals(Arrays.asList("SAVED null"), broadcasts());

		// A new Device gives a new service instance, so the items below can only come from the
		// saved file.
		device = new Device();
		AudioCacheService fresh = run("LOAD_CACHE", null);

		assertEquals(Arrays.asList("LOADED null"), broadcasts());
		assertEquals(Status.QUEUED, fresh.getStatus("http://a/1.mp3"));
		// A QUEUED item is not cached; the DOWNLOADED item keeps its flag and path through the
		// save and load.
		assertFalse(fresh.isCached("http://a/1.mp3"));
		assertEquals(Status.DOWNLOADED, fresh.getStatus("http://a/2.mp3"));
		assertTrue(fresh.isCached("http://a/2.mp3"));
		assertEquals("/sdcard/2.mp3", fresh.getItemPath("http://a/2.mp3"));
	}

	@Test
	public void loadOfAMissingFileIsAnError() {
		// missing.dat was never saved, so the load ends in a single ERROR broadcast and no LOADED.
		start("LOAD_CACHE", null, "missing.dat");
		device.settle();

		assertEquals(Arrays.asList("ERROR null"), broadcasts());
	}

	@Test
	public void mapParcelsWithItsItemsAndEmptyIsNeverWritten() {
		AudioCacheMap map = new AudioCacheMap();
		map.setItemStatus("u", Status.DOWNLOADED);
		map.setItemPath("u", "/p");
		map.setItemFlag("u", true);
		// Two pages, of which only page 1 gets a status; page 0 stays NONE, as the array check
		// below expects.
		map.setItemPages("u", 2);
		map.setItemPagesStatus("u", 1, Status.DOWNLOADING);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinds the parcel so that CREATOR reads from the start of what writeToParcel wrote.
		parcel.setDataPosition(0);

		CacheItem item = AudioCacheMap.CREATOR.createFromParcel(parcel).getItem("u");
		assertEquals(Status.DOWNLOADED, item.status);
		assertEquals("/p", item.path);
		assertTrue(item.downloaded);
		assertArrayEquals(new Status[] {Status.NONE, Status.DOWNLOADING}, item.pages);

		// Writes to the shared EMPTY map are dropped, so no item is kept there.
		AudioCacheMap.EMPTY.setItemStatus("u", Status.QUEUED);
		assertFalse(AudioCacheMap.EMPTY.hasItem("u"));
	}

	@Test
	public void onlyUnacceptableContentTypesAreRefused() throws IOException {
		List<String> html = Collections.singletonList("text/html");
		HttpURLConnection page = HttpUtils.openConnection(base + "/7.html", null, null, 5000, 5000);
		HttpURLConnection audio = HttpUtils.openConnection(base + "/media/episode_1.wav", null, null, 5000, 5000);
		assertTrue(HttpUtils.hasUnacceptableContentType(page, html));
		assertFalse(HttpUtils.hasUnacceptableContentType(audio, html));
		page.disconnect();
		audio.disconnect();
	}

	@Test
	public void downloadToFileReportsEachChunkAndStopsWhenAsked() throws IOException {
		File file = new File(device.app.getCacheDir(), "stream.wav");
		final List<Long> progress = new ArrayList<Long>();
		final long[] written = {0};
		// Returning true from onProgress stops the download, so the third report ends it and
		// exactly three arrive; without it the body at "/" would not end.
		HttpUtils.downloadToFile(HttpUtils.openConnection(base + "/", "audio/*", null, 5000, 5000), file,
				new HttpUtils.ProgressListener() {
					@Override
					public boolean onProgress(long cumulative) {
						progress.add(cumulative);
						return progress.size() == 3;
					}

					@Override
					public void onBytesWritten(long length) {
						written[0] += length;
					}
				});

		assertEquals(3, progress.size());
		// Progress is cumulative: the first report is above zero and below the second.
		assertTrue(progress.get(0) > 0 && progress.get(0) < progress.get(1));
		// The bytes reported through onBytesWritten add up to the last cumulative figure.
		assertEquals(written[0], (long) progress.get(2));
		// A download stopped by the listener leaves no file behind.
		assertFalse(file.exists());
	}
}
