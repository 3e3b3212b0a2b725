/*
 * Checks three helpers alone: TimeFormatter's output at the edges, ProgressBlinker's schedule on
 * the main looper, and PlaylistAdapter.getItem outside its range.
 */
package com.ixlerel.dev14664.app724455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Rules the screens rely on: the time format, the blinker's pace and the adapter's bad index.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerHelpersTest {

	@Test
	public void timesShowHoursOnlyFromAnHour() {
		// A negative time reads as zero, and 65999 ms truncates to 65 s, that is 1:05.
		assertEquals("0:00", TimeFormatter.format(-1));
		assertEquals("1:05", TimeFormatter.format(65999));
		// 3725000 ms is 3725 s, that is 1 hour, 2 minutes and 5 seconds, so the hour field
		// appears.
		assertEquals("1:02:05", TimeFormatter.format(3725000));
	}

	@Test
	public void blinkerTicksEveryHalfSecondOnceHoweverOftenStarted() {
		final int[] ticks = new int[1];
		ProgressBlinker blinker = new ProgressBlinker(new Runnable() {
			@Override
			public void run() {
				ticks[0]++;
			}
		});
		blinker.start();
		// A second start must not add a second schedule: 1000 ms at a 500 ms pace gives exactly
		// two ticks.
		blinker.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, ticks[0]);
		blinker.stop();
		// After stop no further ticks arrive, so the count stays at 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, ticks[0]);
	}

	@Test
	public void adapterHasNoItemAtABadIndex() {
		// The 768 playlist has three items, so index 2 is the last, and indexes 3 and -1 both give
		// null.
		PlaylistAdapter adapter = new PlaylistAdapter(RuntimeEnvironment.getApplication(), null, null,
				AudioServiceTest.build768Playlist(RuntimeEnvironment.getApplication()), R.layout.audio_list_row_audioplayer_1588742768_122bb414c8);
		assertEquals("Live Stream", ((AudioItem)adapter.getItem(2)).title);
		assertNull(adapter.getItem(3));
		assertNull(adapter.getItem(-1));
	}
}
