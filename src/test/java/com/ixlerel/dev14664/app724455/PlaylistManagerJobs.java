/*
 * Defines the load and save tests once; each subclass supplies the service under test and the
 * static hooks for its prefix, current playlist and load status. Before every test a fresh service
 * is created and a harness registers for its broadcasts, and after the test the receiver is
 * removed. The tests save a playlist and load it back with various file names, file ages and
 * MAX_AGE_MILLISECS values, checking both the broadcast text and the stored status.
 */
package com.ixlerel.dev14664.app724455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.ContextWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The load and save jobs, run against each of the four playlist managers by its subclass.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlaylistManagerJobs {
	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private PlaylistManagerHarness manager;
	private Service service;

	abstract Service create();

	abstract String prefix();

	abstract void setCurrent(Playlist playlist);

	abstract Playlist current();

	abstract LoadStatus status(ContextWrapper context);

	@Before
	public void start() {
		service = create();
		manager = new PlaylistManagerHarness(service, prefix());
	}

	@After
	public void stop() {
		manager.close();
	}

	@Test
	public void savedPlaylistLoadsBackWithEveryField() throws Exception {
		Playlist playlist = PlaylistManagerHarness.sample();
		setCurrent(playlist);
		manager.send("SAVE", "FILENAME", "list.json");
		assertEquals("PLAYLIST_SAVED", manager.next());
		assertEquals(LoadStatus.SAVED, status(service));

		// Clears the current playlist so that the one compared afterwards can only have come from
		// the file.
		setCurrent(null);
		// The file was just written, so its age is well under the 60000 ms limit.
		manager.send("LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", 60000L);
		assertEquals("PLAYLIST_LOADED", manager.next());
		assertEquals(LoadStatus.FRESH, status(service));
		assertEquals(PlaylistManagerHarness.dump(playlist), PlaylistManagerHarness.dump(current()));
		assertTrue(current().hasSameOrder(playlist));
	}

	@Test
	public void oldOrFutureFileIsStaleUnlessTheAgeCheckIsOff() throws Exception {
		setCurrent(PlaylistManagerHarness.sample());
		manager.send("SAVE", "FILENAME", "list.json");
		// Consumes the PLAYLIST_SAVED broadcast so the next calls read the load results.
		manager.next();
		// A file stamped two days old and one stamped a day in the future must both be refused
		// under the default age.
		for (long shift : new long[] { -2 * DAY, DAY }) {
			manager.stamp("list.json", System.currentTimeMillis() + shift);
			// no max age: one day
			manager.send("LOAD", "FILENAME", "list.json");
			assertEquals("PLAYLIST_NOT_LOADED STALE", manager.next());
		}
		// A max age of 0 turns the age check off, so the same file loads.
		manager.send("LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", 0L);
		assertEquals("PLAYLIST_LOADED", manager.next());
	}

	@Test
	public void missingFileIsNotFoundAndAnUnreadableOneAnError() throws Exception {
		manager.send("LOAD", "FILENAME", "none.json");
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", manager.next());
		assertEquals(LoadStatus.NOT_FOUND, status(service));
		// Writes JSON cut off in the middle of a string, which cannot be parsed.
		Files.write(new File(service.getFilesDir(), "cut.json").toPath(), "{\"id\": \"li".getBytes(StandardCharsets.UTF_8));
		manager.send("LOAD", "FILENAME", "cut.json");
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", manager.next());
		assertEquals(LoadStatus.ERROR_LOADING, status(service));
	}

	@Test
	public void emptyFileNameIsAnError() throws Exception {
		setCurrent(PlaylistManagerHarness.sample());
		manager.send("LOAD", "FILENAME", "");
		// An empty name gives the ERROR broadcast, not PLAYLIST_NOT_LOADED.
		assertEquals("ERROR ERROR_LOADING", manager.next());
		manager.send("SAVE", "FILENAME", "");
		assertEquals("ERROR ERROR_SAVING", manager.next());
		assertEquals(LoadStatus.ERROR_SAVING, status(service));
	}
}
