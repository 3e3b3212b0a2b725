/*
 * Drives AudioService by calling onStartCommand on an instance Robolectric created, its playlist
 * being the one build768Playlist makes. ShadowMediaPlayer reports every source as 2000 ms long,
 * with a 10 ms preparation delay, so playback is moved on by idling the main looper for set times
 * rather than by waiting. A receiver registered in setUp collects every state, position, text,
 * track and error broadcast; states() picks out the STATE values in order. send hands an intent
 * over and idles, and play adds 20 ms so the 10 ms preparation has finished.
 */
package com.ixlerel.dev14664.app724455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService as the screens start it: the PLAY/PAUSE/STOP/NEXT/PREVIOUS intents and the local
 * broadcasts they read.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of the service's action and extra names.
	 */
	static final String A = "com.ixlerel.dev14664.app724455.";
	/**
	 * The screen class a playing notification must reopen.
	 */
	static final String SCREEN = A + "Audioplayer_1588742768_122bb414c8";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Each data source is 2000 ms long and takes 10 ms to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction(A + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Only created, never started; tests call onStartCommand on it themselves.
		service = Robolectric.buildService(AudioService.class).create().get();
		playlist = build768Playlist(app);
		service.setPlaylist(playlist);
	}

	/** The 768 screen's built-in list, made as the screen makes it. */
	static Playlist build768Playlist(Context context) {
		// The list id and activity class are set before addTracks, as the screen does, so that
		// built playlist.id matches the id the load test sends.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.playlistId = "Audioplayer_1588742768_122bb414c8/playlist_3";
		expander.activityClassName = SCREEN;
		return expander.addTracks(context, R.array.Audioplayer_1588742768_122bb414c8_track_files, R.array.Audioplayer_1588742768_122bb414c8_track_titles,
				R.array.Audioplayer_1588742768_122bb414c8_track_descriptions, R.array.Audioplayer_1588742768_122bb414c8_track_types).build();
	}

	private void send(String action, int index) {
		Intent intent = new Intent(action);
		// -2 leaves TRACK_INDEX out of the intent, as pause, stop, next and previous send it.
		if (index != -2) {
			intent.putExtra(A + "extra.TRACK_INDEX", index);
		}
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("STATE_CHANGED")) {
				states.add(intent.getStringExtra(A + "extra.STATE"));
			}
		}
		return states;
	}

	private void play(int index) {
		send(service.getPlayAction(), index);
		// 20 ms passes the 10 ms preparation, so the track is playing on return.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	@Test
	public void playGoesFromPreparingToPlayingInTheForeground() {
		play(1);
		assertEquals("[Preparing, Playing]", states().toString());
		assertEquals("Tone B", service.getNowPlayingText());
		assertEquals(2000, service.getDuration());
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying() && service.isTrackLoaded());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SCREEN, reopen.getComponent().getClassName());
		// The content intent must start the 768 screen with fromNotification set.
		assertTrue(reopen.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pauseThenPlayResumesAndStopEndsTheTrack() {
		play(0);
		// Half a second of playback, so the paused position is at least 500.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		send(service.getPauseAction(), -2);
		assertTrue(service.isPaused());
		int position = service.getCurrentPosition();
		assertTrue(position >= 500);
		send(service.getPlayAction(), 0);
		assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());
		// Play after pause resumes where it paused instead of restarting the track.
		assertEquals(position, service.getCurrentPosition());
		send(service.getPauseAction(), -2);
		playlist.setCurrentIndex(1);
		play(1);
		assertEquals("Tone B", service.getNowPlayingText());
		assertTrue(service.isPlaying());

		service.seekTo(1500);
		shadowOf(Looper.getMainLooper()).idle();
		// A seek sends its position as the latest broadcast.
		Intent seek = broadcasts.get(broadcasts.size() - 1);
		assertEquals(1500, seek.getIntExtra(A + "extra.SEEK_POSITION", 0));

		send(service.getStopAction(), -2);
		assertTrue(service.isStopped());
		// Stopping unloads the track: position and duration read -1, and the foreground
		// notification is removed.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(-1, service.getDuration());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextAndPreviousPlayTheNeighbours() {
		play(0);
		send(service.getNextAction(), -2);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Tone B", service.getCurrentItem().title);
		send(service.getPreviousAction(), -2);
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void trackEndFollowsTheRepeatMode() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(1);
		// 2100 ms runs past the 2000 ms end of the track, so the repeat mode decides what plays
		// next.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		// From index 2, the last track, ALL_TRACKS wraps round to 0.
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		play(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(service.isStopped());
	}

	@Test
	public void failingTrackIsRetriedThenReported() {
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/stream"), new IOException("refused"));
		play(2);
		// The failing source is retried twice before playback stops and ERROR is broadcast last,
		// with a message holding "Live Stream".
		assertEquals(2, service.retryCount);
		assertTrue(service.isStopped());
		Intent error = broadcasts.get(broadcasts.size() - 1);
		assertEquals(A + "broadcast.ERROR", error.getAction());
		assertTrue(error.getStringExtra(A + "extra.ERROR_MESSAGE").contains("Live Stream"));
	}

	@Test
	public void playOfAnUnheldPlaylistLoadsItFirst() {
		service.setPlaylist(null);
		Intent load = new Intent("LOAD", null, app, AudioService.class);
		Intent intent = new Intent(service.getPlayAction());
		intent.putExtra(A + "extra.TRACK_INDEX", 1);
		intent.putExtra(A + "extra.PLAYLIST_ID", playlist.id);
		intent.putExtra(A + "extra.TITLE", "Tone B");
		// When the service holds no playlist, the PLAY intent's PendingIntent is sent to load it;
		// the title is shown meanwhile.
		intent.putExtra(A + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(intent, 0, 1);
		assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
		assertEquals("Tone B", service.getNowPlayingText());
		assertNull(service.getPlaylist());

		// Handing in the loaded list starts the track asked for, index 1.
		AudioService.onPlaylistLoaded(build768Playlist(app));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertTrue(service.isPlaying());
		assertEquals(playlist.id, service.getPlaylist().id);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		// Track 1 is not a stream, so isStreaming is false.
		assertFalse(service.isStreaming());
	}
}
