/*
 * Runs RemoteLoadTask against local servers and records every listener callback, in order, in
 * calls: metadata as the object itself, errors as the message plus the code. A ShoutcastServer
 * serves a status page with listener counts. A closed port and an empty HTTP reply exercise the
 * failure paths, and cancelling straight after execute checks that nothing is delivered.
 * ShoutcastMetadata.parse is also tested on its own, both with a comma list and with inputs it
 * rejects. TrackTagsLoadTest reuses runToEnd.
 */
package com.ixlerel.dev14664.app724455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.ixlerel.dev14664.app724455.stub.ShoutcastServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteLoadTaskTest {

	private final List<Object> calls = new ArrayList<>();
	private final RemoteLoadTask.Listener listener = new RemoteLoadTask.Listener() {
		@Override
		public void onMetadata(ShoutcastMetadata metadata) {
			calls.add(metadata);
		}

		@Override
		public void onError(String message, int code) {
			calls.add(message + " " + code);
		}
	};
	private ShoutcastServer shoutcast;
	private HttpServer server;

	@After
	public void tearDown() {
		// Stops whichever server the test started, which frees its port before the next test.
		if (shoutcast != null) shoutcast.stop();
		if (server != null) server.stop(0);
	}

	/** Runs the task's main-thread steps until it is done, delivered or cancelled. */
	static void runToEnd(AsyncTask<?, ?, ?> task) throws InterruptedException {
		// Waits at most about ten seconds. Idling the main looper runs onPostExecute or
		// onCancelled, after which the status becomes FINISHED.
		for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}

	private String load(String streamUrl) throws InterruptedException {
		// Each load uses a new task.
		RemoteLoadTask task = new RemoteLoadTask(listener);
		task.execute(streamUrl);
		runToEnd(task);
		return streamUrl;
	}

	@Test
	public void statusPageOfRunningStandInIsParsed() throws Exception {
		shoutcast = new ShoutcastServer(0, new File("stubs/shoutcast"), "Artist, Band - Song, Part 2");
		String stream = "http://127.0.0.1:" + shoutcast.getPort() + "/stream";
		// two listeners from one address
		InputStream first = new URL(stream).openStream();
		InputStream second = new URL(stream).openStream();
		// Reading one byte confirms that each connection is being served before the status page is
		// fetched.
		first.read();
		second.read();

		load(stream);
		first.close();
		second.close();

		// Two open connections from the same address give current and peak 2 but unique 1.
		assertEquals(1, calls.size());
		ShoutcastMetadata metadata = (ShoutcastMetadata) calls.get(0);
		assertEquals(1, metadata.serverStatus);
		assertEquals(2, metadata.currentListeners);
		assertEquals(2, metadata.peakListeners);
		assertEquals(1, metadata.uniqueListeners);
		assertEquals(ShoutcastServer.MAX_LISTENERS, metadata.maxListeners);
		assertEquals(ShoutcastServer.BITRATE, metadata.bitrate);
		assertEquals("Artist, Band - Song, Part 2", metadata.getSongTitle());
	}

	@Test
	public void failuresReportStreamUrlThenEmptyMetadata() throws Exception {
		// Binding to port 0 picks a free loopback port; closing the socket leaves nothing
		// listening there, so the connect fails.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String dead = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
		socket.close();
		load(dead);

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// A length of -1 sends 200 with no body, so there is no status page to parse.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		String empty = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		load(empty);

		// Each failed load delivers two calls, the error carrying the stream URL and then the
		// shared empty metadata, so two loads give four.
		assertEquals(4, calls.size());
		assertEquals(dead + " " + RemoteLoadTask.ERROR_IO, calls.get(0));
		assertSame(ShoutcastMetadata.empty(), calls.get(1));
		assertEquals(empty + " " + RemoteLoadTask.ERROR_NO_STATUS, calls.get(2));
		assertSame(ShoutcastMetadata.empty(), calls.get(3));
	}

	@Test
	public void cancelledFetchDeliversNothing() throws Exception {
		shoutcast = new ShoutcastServer(0, new File("stubs/shoutcast"), "Song");
		RemoteLoadTask task = new RemoteLoadTask(listener);
		task.execute("http://127.0.0.1:" + shoutcast.getPort() + "/stream");
		// Cancels straight after execute; runToEnd still waits for FINISHED, which is reached
		// through onCancelled.
		task.cancel(true);
		runToEnd(task);

		assertEquals(0, calls.size());
	}

	@Test
	public void parseKeepsOnlyStatusPages() {
		ShoutcastMetadata metadata = ShoutcastMetadata.parse(
				"<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,0,5,64,2,128,</body></html>");
		// The comma list is read in the order current listeners, status, peak, max, unique,
		// bitrate, then the song title, which here is empty after the last comma.
		assertEquals(3, metadata.currentListeners);
		assertEquals(0, metadata.serverStatus);
		assertEquals(5, metadata.peakListeners);
		assertEquals(64, metadata.maxListeners);
		assertEquals(2, metadata.uniqueListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("", metadata.getSongTitle());

		// null, empty text, a page without the comma list and a list with a non-numeric field all
		// give the one shared empty instance.
		assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse(null));
		assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse(""));
		assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse("<html><body>Not found</body></html>"));
		assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.parse("1,1,x,32,1,128,Song"));
	}
}
