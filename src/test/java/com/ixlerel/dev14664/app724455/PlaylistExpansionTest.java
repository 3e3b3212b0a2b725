/*
 * Runs the playlist manager's EXPAND job against a loopback HttpServer and reads its replies in
 * order through PlaylistManagerHarness. Each test builds the service with overridden resources,
 * sets a current playlist, then sends EXPAND with four resource ids and a file name. The two
 * latches let the slow handler report that a request arrived and then hold its response, which
 * gives the cancel test a window while the fetch is under way. Teardown releases that latch before
 * stopping the server, so a handler still waiting can finish.
 */
package com.ixlerel.dev14664.app724455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The EXPAND job of the 1588742526 playlist manager against .pls and .m3u files served on loopback.
 * The manager reads its four track arrays through getResources, which here serves test arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistExpansionTest {
	private HttpServer server;
	/**
	 * Counted down when the slow handler is entered, so a test can wait until the fetch is under
	 * way.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Holds the slow handler's response until counted down, or for at most 10 seconds.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private PlaylistManagerHarness manager;

	@Before
	public void startServer() throws Exception {
		// Port 0 picks a free port, and a backlog of 0 leaves the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/list.pls", exchange -> {
			// Two entries: a live one with length -1 and a title, and a relative path with neither
			// a title nor a live length.
			byte[] body = ("[playlist]\nNumberOfEntries=2\nFile1=http://localhost/live\nTitle1=Radio\nLength1=-1\n"
					+ "File2=songs/b.ogg\nLength2=60\nVersion=2\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/slow.m3u", exchange -> {
			requested.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = "#EXTM3U\n#EXTINF:60,Song\nb.ogg\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stop() {
		// Releasing first lets a blocked handler return, so stop(0) does not cut it off
		// mid-response.
		release.countDown();
		server.stop(0);
		if (manager != null) manager.close();
	}

	private String url(String path) {
		// The host is the literal loopback address, matching the address the server is bound to.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Starts an expansion of an asset entry and a playlist entry at path. */
	private void expand(String path) {
		final Resources base = RuntimeEnvironment.getApplication().getResources();
		// Each array holds the asset entry first and the remote playlist entry second; ids 1 to 4
		// select files, titles, descriptions and track types.
		final String[][] arrays = { { "a.ogg", url(path) }, { "A", "Remote list" }, { "a", "from the server" }, { "asset", "playlist" } };
		@SuppressWarnings("deprecation")
		final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				// Any id other than 1 to 4 throws ArrayIndexOutOfBoundsException, so the manager
				// can only read these four arrays.
				return arrays[id - 1];
			}
		};
		Audioplayer_1588742526_cadafcd4db_PlaylistManager service = new Audioplayer_1588742526_cadafcd4db_PlaylistManager() {
			@Override
			public Resources getResources() {
				return resources;
			}
		};
		// Creating through ServiceController runs onCreate, so the manager is set up before the
		// harness connects.
		ServiceController.of(service, new Intent()).create();
		manager = new PlaylistManagerHarness(service, Audioplayer_1588742526_cadafcd4db_PlaylistManager.getActionPrefix());
		// The expanded playlist keeps this id, which is what the first test checks.
		Audioplayer_1588742526_cadafcd4db_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("list/2", "List").build());
		// The arguments alternate between extra names and their values.
		manager.send("EXPAND", "FILES_RES_ID", 1, "TITLES_RES_ID", 2, "DESCRIPTIONS_RES_ID", 3, "TRACK_TYPES_RES_ID", 4,
				"FILENAME", "list.json", "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void playlistEntryIsReplacedByItsTracksThenSaved() throws Exception {
		expand("/list.pls");
		// SAVE_AFTER_EXPANDING is true, so the expanded reply is followed by the saved reply.
		assertEquals("PLAYLIST_EXPANDED", manager.next());
		assertEquals("PLAYLIST_SAVED", manager.next());
		Playlist playlist = Audioplayer_1588742526_cadafcd4db_PlaylistManager.getCurrentPlaylist();
		assertEquals("list/2", playlist.id);
		// One asset entry plus the two tracks from the .pls file make 3; the playlist entry itself
		// is gone.
		assertEquals(3, playlist.getTrackCount());
		assertTrue(playlist.getItem(0).isAsset());
		AudioItem radio = playlist.getItem(1);
		// The radio track takes its title from Title1, and its length of -1 makes it a live
		// stream.
		assertEquals("Radio http://localhost/live true", radio.title + " " + radio.uri + " " + radio.type.isLiveStream());
		AudioItem song = playlist.getItem(2);
		// With no Title2 the song keeps the playlist entry's title and description, and its
		// relative path resolves against the list's url, so /list.pls gives /songs/b.ogg.
		assertEquals("Remote list " + url("/songs/b.ogg") + " false", song.title + " " + song.uri + " " + song.type.isLiveStream());
		assertEquals("from the server", song.description);
	}

	@Test
	public void failedFetchIsAnExpansionError() throws Exception {
		// The server has no context for this path, so the fetch fails and the manager reports an
		// expansion error.
		expand("/missing.pls");
		assertEquals("ERROR ERROR_EXPANDING", manager.next());
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		expand("/slow.m3u");
		// Waiting until the request is in flight makes sure CANCEL arrives during the fetch, not
		// before it.
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		manager.send("CANCEL");
		// The handler is released only after CANCEL has been sent, so the cancel reply comes
		// first.
		release.countDown();
		assertEquals("ERROR CANCELLED_EXPANDING", manager.next());
		// The cancelled status is still recorded after the reply.
		assertEquals(LoadStatus.CANCELLED_EXPANDING, Audioplayer_1588742526_cadafcd4db_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
	}
}
