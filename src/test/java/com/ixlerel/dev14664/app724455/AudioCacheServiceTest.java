/*
 * Checks the downloads, the cache map and the cache file round trips through the local broadcasts
 * the two services send. setUp starts the server on a free port, with each request counted in
 * hits; it registers one receiver for every FileDownloader and AudioCache broadcast, which fills
 * received in delivery order. waitFor is the loop each test blocks in: it runs pump, lets the main
 * looper deliver queued broadcasts, then checks its condition. count, last and statuses only read
 * received, so a broadcast counts only once a waitFor round has idled the looper. tearDown
 * releases held responses, destroys every service in running and clears the shared caches named
 * t.dat, old.dat and cur.dat.
 */
package com.ixlerel.dev14664.app724455;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * FileDownloader and AudioCacheService against an HTTP server on loopback. Services are started
 * through the Context as the app starts them; pump() then creates each one once and hands it its
 * start intents, as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of every action and extra name the services read or send, e.g. P + "extra.FROM_URI".
	 */
	private static final String P = "com.ixlerel.dev14664.app724455.";
	/**
	 * The served file's bytes, all 7 once setUp runs; its 20000 bytes let a response be sent as a
	 * first 100 bytes and then the other 19900.
	 */
	private static final byte[] BODY = new byte[20000];

	/**
	 * Counts every request the server gets, 404s included; the cache test asserts 1 to show that
	 * the second DOWNLOAD never went to the network.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * A /slow response waits on this after its first 100 bytes, for at most 10 seconds; counting
	 * it down lets the held handler finish.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final List<Intent> received = new CopyOnWriteArrayList<>();
	/**
	 * One controller per service class name, so further start intents for a class reach the
	 * instance already created, not a new one.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * Raised before each start, so every onStartCommand gets a new, higher id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		Arrays.fill(BODY, (byte) 7);
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// A pool, so a /slow handler blocked on release does not hold up the other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			// Any path starting /missing gets 404; -1 means no body is sent.
			if (path.startsWith("/missing")) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			// .html paths are answered as text/html, which download() lists as unacceptable, so
			// that file must end in ERROR; every other path is audio/ogg.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/ogg");
			exchange.sendResponseHeaders(200, BODY.length);
			OutputStream out = exchange.getResponseBody();
			// The first 100 bytes are flushed before a /slow pause, so the client starts receiving
			// while the rest is held.
			out.write(BODY, 0, 100);
			out.flush();
			if (path.startsWith("/slow")) {
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			out.write(BODY, 100, BODY.length - 100);
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort() + "/";

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR"}) {
			filter.addAction(P + "FileDownloader.broadcast." + action);
		}
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// An intent that carries CATEGORY_DEFAULT matches a filter only if the filter lists that
		// category too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Frees any handler still held on a /slow path before the server stops.
		release.countDown();
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// The shared caches are static and outlive the test instance; clearing these names keeps
		// one test's maps out of the next.
		for (String name : new String[] {"t.dat", "old.dat", "cur.dat"}) {
			AudioCacheService.putSharedCache(name, null);
		}
		server.stop(0);
	}

	@Test
	public void fileDownloaderStoresServedFileAndRejectsBadAnswers() throws Exception {
		File file = new File(app.getFilesDir(), "song.ogg");
		app.startService(download(base + "song.ogg", file));
		waitFor(() -> count(P + "FileDownloader.broadcast.DOWNLOADED") == 1);
		// The DOWNLOADED broadcast reports where the file was written in TO_PATH.
		assertEquals(file.getAbsolutePath(), last(P + "FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

		File missing = new File(app.getFilesDir(), "missing.ogg");
		File page = new File(app.getFilesDir(), "page.html");
		app.startService(download(base + "missing.ogg", missing));
		app.startService(download(base + "page.html", page));
		waitFor(() -> count(P + "FileDownloader.broadcast.ERROR") == 2);
		// A 404 and an unacceptable type both leave no target file, and for the page no .part file
		// either.
		assertFalse(missing.exists() || page.exists());
		assertFalse(new File(page.getPath() + ".part").exists());
		assertEquals(1, count(P + "FileDownloader.broadcast.DOWNLOADED"));

		// a cancel of another file is not handled as a download
		app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", base + "other.ogg"));
		// After the CANCEL for other.ogg, this second download of song.ogg must still succeed,
		// with the error count staying at 2.
		app.startService(download(base + "song.ogg", file));
		waitFor(() -> count(P + "FileDownloader.broadcast.DOWNLOADED") == 2);
		assertEquals(2, count(P + "FileDownloader.broadcast.ERROR"));
	}

	@Test
	public void fileDownloaderCancelOfSameUriEndsCancelled() throws Exception {
		File file = new File(app.getFilesDir(), "slow.ogg");
		// slow.ogg is held after 100 bytes, so it is still downloading when the CANCEL arrives.
		app.startService(download(base + "slow.ogg", file));
		waitFor(() -> count(P + "FileDownloader.broadcast.DOWNLOADING") == 1);

		app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", base + "slow.ogg"));
		waitFor(() -> count(P + "FileDownloader.broadcast.CANCELLED") == 1);
		// the service stopped itself, so Android destroys it
		ServiceController<? extends Service> downloader = running.remove(FileDownloader.class.getName());
		assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
		downloader.destroy();

		// Once the held response goes on, the download in progress sends a second CANCELLED rather
		// than DOWNLOADED, and no file or .part file stays.
		release.countDown();
		waitFor(() -> count(P + "FileDownloader.broadcast.CANCELLED") == 2);
		assertFalse(file.exists() || new File(file.getPath() + ".part").exists());
		assertEquals(0, count(P + "FileDownloader.broadcast.DOWNLOADED"));
	}

	@Test
	public void downloadCachesPinsAutoplaysOnceAndDeleteRemoves() throws Exception {
		String uri = base + "track.ogg";
		// The autoplay PendingIntent sends a plain app broadcast, which the local receiver never
		// hears; it is counted from the shadow app's broadcast list.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		app.startService(cacheAction("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
				.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
		waitFor(() -> count(P + "AudioCache.broadcast.DOWNLOADED") == 1);
		AudioCacheService service = cacheService();

		// A download goes through exactly these states in this order, each one sent as a
		// STATUS_CHANGE.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
		assertTrue(service.getCacheItem(uri).pinned);
		File file = new File(service.getFilePath(uri));
		assertEquals(file.getPath(), last(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

		app.startService(cacheAction("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
				.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
		// A URI already cached is answered with ALREADY_IN_CACHE; hits staying 1 shows the file is
		// not fetched again.
		waitFor(() -> count(P + "AudioCache.broadcast.ALREADY_IN_CACHE") == 1);
		assertEquals(1, hits.get());
		assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(uri).status);
		// nothing is downloading, so the download notification is not shown again
		assertTrue(shadowOf(service).isForegroundStopped());
		// The autoplay intent went out once over both requests, on the first download only.
		int plays = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("test.PLAY".equals(intent.getAction())) plays++;
		}
		assertEquals(1, plays);

		// deleting needs no network
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.startService(cacheAction("DELETE").putExtra(P + "extra.FROM_URI", uri));
		waitFor(() -> count(P + "AudioCache.broadcast.DELETED") == 1);
		assertFalse(file.exists());
		assertFalse(service.getCacheItem(uri).pinned);
		assertFalse(service.isCached(uri));
	}

	@Test
	public void emptyFromUriIsRefused() throws Exception {
		app.startService(cacheAction("DOWNLOAD").putExtra(P + "extra.FROM_URI", ""));
		pump();
		// An empty URI is refused by a direct call too, and neither the intent nor the call starts
		// FileDownloader or sends a request.
		assertFalse(cacheService().startDownload("", false, false, null));
		pump();
		assertNull(running.get(FileDownloader.class.getName()));
		assertEquals(0, hits.get());
	}

	@Test
	public void savedCacheComesBackInFreshService() throws Exception {
		app.startService(cacheAction("START"));
		pump();
		AudioCacheService first = cacheService();
		// Entries set below go into the map named t.dat, which SAVE_CACHE then writes.
		first.setCurrentCache("t.dat");
		first.setPinned("http://a/1.ogg", true);
		first.setStatus("http://a/1.ogg", CacheItem.CacheStatus.DOWNLOADED);
		first.setStatus("http://a/2.ogg", CacheItem.CacheStatus.QUEUED);
		app.startService(cacheAction("SAVE_CACHE"));
		waitFor(() -> count(P + "AudioCache.broadcast.SAVED") == 1);
		// The first service is destroyed and removed, so the LOAD_CACHE start creates a new
		// instance in pump.
		running.remove(AudioCacheService.class.getName()).destroy();
		pump();
		// a new process has no published maps
		AudioCacheService.putSharedCache("t.dat", null);

		app.startService(cacheAction("LOAD_CACHE").putExtra(P + "extra.FILENAME", "t.dat"));
		// LOAD_CACHE reads the file in the background; the test waits until the map it read is
		// published under its name.
		waitFor(() -> AudioCacheService.getSharedCache("t.dat") != null);
		AudioCacheService fresh = cacheService();
		// Selecting t.dat in the new instance shows the loaded pins and statuses, QUEUED included.
		fresh.setCurrentCache("t.dat");
		assertTrue(fresh.getCacheItem("http://a/1.ogg").pinned);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, fresh.getCacheItem("http://a/1.ogg").status);
		assertEquals(CacheItem.CacheStatus.QUEUED, fresh.getCacheItem("http://a/2.ogg").status);
	}

	@Test
	public void loadOfMissingFileBroadcastsError() throws Exception {
		app.startService(cacheAction("LOAD_CACHE").putExtra(P + "extra.FILENAME", "none.dat"));
		waitFor(() -> count(P + "AudioCache.broadcast.ERROR") == 1);
		assertEquals(0, count(P + "AudioCache.broadcast.LOADED"));
	}

	@Test
	public void mergeAndDeleteCacheFoldsOldFileIn() throws Exception {
		// A map written straight to old.dat in the app's files dir, which the service then folds
		// in by name.
		AudioCacheMap old = new AudioCacheMap(8, null);
		old.setPinned("http://a/old.ogg", true);
		old.setStatus("http://a/old.ogg", CacheItem.CacheStatus.DOWNLOADED);
		File oldFile = app.getFileStreamPath("old.dat");
		old.write(oldFile);

		app.startService(cacheAction("START"));
		pump();
		AudioCacheService service = cacheService();
		service.setCurrentCache("cur.dat");
		service.setStatus("http://a/new.ogg", CacheItem.CacheStatus.QUEUED);
		service.mergeAndDeleteCache("old.dat");
		// The merge must broadcast LOADED and delete old.dat.
		waitFor(() -> count(P + "AudioCache.broadcast.LOADED") == 1 && !oldFile.exists());

		assertTrue(service.getCacheItem("http://a/old.ogg").pinned);
		// Entries of the current map stay as they were beside the merged ones.
		assertEquals(CacheItem.CacheStatus.QUEUED, service.getCacheItem("http://a/new.ogg").status);
		assertTrue(AudioCacheService.getSharedCache("cur.dat").hasEntry("http://a/old.ogg"));
		// The merged map is published under cur.dat, and nothing stays under old.dat.
		assertNull(AudioCacheService.getSharedCache("old.dat"));
	}

	@Test
	public void fullMapDropsLeastRecentEntryWithItsFile() throws Exception {
		AudioCacheMap.init(app);
		List<String> deleted = new ArrayList<>();
		// The listener records each dropped entry's URI and success flag; 2 is the first argument
		// here, so the map keeps two entries.
		AudioCacheMap cache = new AudioCacheMap(2, (fromUri, filePath, success) -> deleted.add(fromUri + " " + success));
		File file = new File(cache.generateTempPath("http://a/1.ogg"));
		cache.setTempPath("http://a/1.ogg", file.getPath());
		assertEquals(file.getPath(), cache.getFilePath("http://a/1.ogg"));
		// getFilePath answers for an entry's cacheFileUri as well as for its origin URI.
		assertEquals(file.getPath(), cache.getFilePath(cache.getItem("http://a/1.ogg").cacheFileUri));
		// The temp file is made on disk so its deletion on eviction can be seen.
		assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
		// With 1, 2 and 3 set in turn, adding 3 overflows the limit of two and drops 1, the least
		// recently used, deleting its file and calling the listener with true.
		cache.setStatus("http://a/2.ogg", CacheItem.CacheStatus.QUEUED);
		cache.setStatus("http://a/3.ogg", CacheItem.CacheStatus.QUEUED);

		assertFalse(cache.hasEntry("http://a/1.ogg") || file.exists());
		assertEquals(Arrays.asList("http://a/1.ogg true"), deleted);
	}

	private Intent download(String fromUri, File file) {
		// Only text/html is refused; ACCEPT_HEADER asks the server for audio.
		ArrayList<String> unacceptable = new ArrayList<>(Arrays.asList("text/html"));
		return new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", fromUri)
				.putExtra(P + "extra.TO_PATH", file.getPath()).putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
				.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
	}

	private Intent cacheAction(String action) {
		// An explicit intent, so the shadow app queues it for pump under AudioCacheService's class
		// name.
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
	}

	private AudioCacheService cacheService() {
		// Only valid after a pump has created the service; before that running has no entry and
		// this throws.
		return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
	}

	@SuppressWarnings("unchecked")
	private void pump() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = running.get(name);
			if (controller == null) {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				running.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}

	private void waitFor(BooleanSupplier condition) throws Exception {
		// Each round pumps, idles the main looper, checks, then sleeps 10 ms so server and
		// download threads can progress; after 10 s it fails and prints every broadcast received.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			pump();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out; received " + received, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private int count(String action) {
		int count = 0;
		for (Intent intent : received) {
			if (action.equals(intent.getAction())) count++;
		}
		return count;
	}

	private Intent last(String action) {
		Intent last = null;
		for (Intent intent : received) {
			if (action.equals(intent.getAction())) last = intent;
		}
		return last;
	}

	/**
	 * The STATUS extras of the STATUS_CHANGE broadcasts, in delivery order.
	 */
	private List<String> statuses() {
		List<String> statuses = new ArrayList<>();
		for (Intent intent : received) {
			if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(intent.getAction())) {
				statuses.add(intent.getStringExtra(P + "extra.STATUS"));
			}
		}
		return statuses;
	}
}
