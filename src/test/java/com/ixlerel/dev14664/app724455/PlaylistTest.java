/*
 * Checks Playlist and AudioItem directly, without a service. The tests cover stepping next and
 * previous under each repeat mode, shuffle reaching every track once, the matches and lookup
 * rules, and AudioItem surviving a Parcel round trip. Small asset playlists come from the local
 * builder, and the full-field playlist comes from PlaylistManagerHarness.sample.
 */
package com.ixlerel.dev14664.app724455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * The Playlist and AudioItem rules the screens and the player rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds count asset tracks named 0.ogg, 1.ogg and so on, passing the same names for all three
	 * string arrays and null as the expander's second argument.
	 */
	private static Playlist playlist(String id, int count) {
		String[] files = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = i + ".ogg";
			types[i] = "asset";
		}
		return new Playlist.PlaylistExpander(id, null).expand(files, files, files, types).build();
	}

	/** Moves from index start and gives the index reached, or "stop" when there is none. */
	private static String step(Playlist playlist, Playlist.RepeatMode repeatMode, int start, Playlist.AdvanceReason reason) {
		playlist.repeatMode = repeatMode;
		playlist.setCurrentIndex(start);
		// A null reason means a step back with moveToPrevious; otherwise moveToNext is called with
		// that reason.
		boolean moved = reason != null ? playlist.moveToNext(reason) : playlist.moveToPrevious();
		return moved ? String.valueOf(playlist.getCurrentIndex()) : "stop";
	}

	@Test
	public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
		Playlist playlist = playlist("p", 3);
		Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
		Playlist.AdvanceReason ended = Playlist.AdvanceReason.AUTOMATIC;
		assertEquals("2", step(playlist, Playlist.RepeatMode.OFF, 1, manual));
		assertEquals("stop", step(playlist, Playlist.RepeatMode.OFF, 2, manual));
		assertEquals("stop", step(playlist, Playlist.RepeatMode.OFF, 2, ended));
		assertEquals("stop", step(playlist, Playlist.RepeatMode.OFF, 0, null));
		// A refused step leaves the index where it was.
		assertEquals(0, playlist.getCurrentIndex());
		// ALL_TRACKS wraps in both directions: from the last index 2 to 0, and from 0 back to 2.
		assertEquals("0", step(playlist, Playlist.RepeatMode.ALL_TRACKS, 2, ended));
		assertEquals("2", step(playlist, Playlist.RepeatMode.ALL_TRACKS, 0, null));
		// one track: an ended track plays again, a tap moves on
		assertEquals("1", step(playlist, Playlist.RepeatMode.ONE_TRACK, 1, ended));
		assertEquals("2", step(playlist, Playlist.RepeatMode.ONE_TRACK, 1, manual));
		// A tap on the last track under ONE_TRACK wraps to 0.
		assertEquals("0", step(playlist, Playlist.RepeatMode.ONE_TRACK, 2, manual));
	}

	@Test
	public void shufflePlaysEveryTrackOnce() {
		Playlist playlist = playlist("p", 20);
		Playlist sameOrder = playlist("p", 20);
		assertTrue(playlist.hasSameOrder(sameOrder));
		playlist.playMode = Playlist.PlayMode.SHUFFLE;
		playlist.shuffle();
		// hasSameOrder must still hold when a shuffled playlist is compared with itself.
		assertTrue(playlist.hasSameOrder(playlist));
		// Starts before any track so that the loop counts every step, the first one included.
		playlist.setCurrentIndex(-1);
		Set<Integer> played = new HashSet<>();
		while (playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
			// Set.add returns false for a repeated index, which fails the test; 20 distinct
			// indexes mean every track was reached once.
			assertTrue(played.add(playlist.getCurrentIndex()));
		}
		assertEquals(20, played.size());
	}

	@Test
	public void matchesComparesIdsAndItems() {
		Playlist playlist = playlist("p", 2);
		Playlist other = playlist("p", 2);
		assertTrue(playlist.matches(other) && other.matches(playlist));
		// Equal ids and items make matches true, while sameAs still tells the two objects apart.
		assertFalse(playlist.sameAs(other));
		assertFalse(playlist.matches(null));
		assertFalse(playlist.matches(playlist("q", 2)));

		AudioItem item = playlist.getItem(1);
		assertTrue(item.matches(other.getItem(1)));
		assertFalse(item.matches(other.getItem(0)));
		assertFalse(item.matches(null));
		assertFalse(item.matches(AudioItem.empty()));
		assertEquals(-1, playlist.indexOf(AudioItem.empty()));
		// An index past the end gives null rather than throwing.
		assertEquals(null, playlist.getItem(2));
	}

	@Test
	public void audioItemKeepsEveryFieldThroughAParcel() throws Exception {
		Playlist playlist = PlaylistManagerHarness.sample();
		for (int i = 0; i < playlist.getTrackCount(); i++) {
			Parcel parcel = Parcel.obtain();
			playlist.getItem(i).writeToParcel(parcel, 0);
			// Rewinds the parcel, because writing leaves the position at the end and reading
			// starts from the current position.
			parcel.setDataPosition(0);
			AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			assertEquals(PlaylistManagerHarness.fields(playlist.getItem(i)), PlaylistManagerHarness.fields(copy));
		}
	}
}
