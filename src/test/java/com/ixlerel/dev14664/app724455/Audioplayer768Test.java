/*
 * Drives the 768 player screen through Robolectric against real AudioService and AudioCacheService
 * instances, checking list rows, transport buttons, options and context menus, sharing, the
 * track-info dialog and ringtone settings. setUp registers those service objects as bind targets
 * before any test opens the screen, so that the screen's binds reach them. Robolectric records
 * started-service intents without delivering them, so most interactions are followed by pump(),
 * which hands them to the service and then advances the main looper. The media player shadow gives
 * every source a 2000 ms length, which the time labels and the track-end test depend on.
 */
package com.ixlerel.dev14664.app724455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlerel.dev14664.app724455.stub.ShoutcastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;

/**
 * The 768 screen as Android starts it, bound to a real AudioService (and AudioCacheService). The
 * intents the screen starts are handed to the services by pump().
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer768Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private AudioService service;
	private ActivityController<Audioplayer_1588742768_122bb414c8> controller;
	private Audioplayer_1588742768_122bb414c8 screen;
	private ShoutcastServer server;

	@Before
	public void setUp() {
		// Every data source reports a 2000 ms duration and a 10 ms preparation delay; 2000 ms is
		// why the total time reads "0:02".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
		// One service instance answers both the binds and the start commands delivered by pump, so
		// the bound and the started paths act on the same player.
		service = Robolectric.buildService(AudioService.class).create().get();
		bindable(AudioService.class, "com.ixlerel.dev14664.app724455.audio.action.START", service);
		bindable(AudioCacheService.class, "com.ixlerel.dev14664.app724455.AudioCache.action.START", Robolectric.buildService(AudioCacheService.class).create().get());
	}

	/**
	 * Robolectric matches a bind by its intent, so each action the screen may bind with needs its
	 * own entry; both entries return the binder from the same service object.
	 */
	private void bindable(Class<?> type, String action, android.app.Service bound) {
		Intent intent = new Intent(action, null, app, type);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), bound.onBind(intent));
		intent = new Intent(AudioServiceTest.A + "audio.action.PLAY", null, app, type);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), bound.onBind(intent));
	}

	@After
	public void tearDown() {
		// Only the live-stream test starts a server, and it sets the field to null once it has
		// stopped it, so it is not stopped twice.
		if (server != null) {
			server.stop();
		}
		// Clears the file-descriptor transform set by the asset track-info test, which is static
		// and would otherwise reach later tests.
		DataSource.reset();
	}

	/**
	 * setup() runs the activity through create, start, resume and visible, and pump then delivers
	 * whatever the screen started on the way.
	 */
	private void open() {
		controller = Robolectric.buildActivity(Audioplayer_1588742768_122bb414c8.class).setup();
		screen = controller.get();
		pump();
	}

	/** Hands the intents the screen started to AudioService, then runs the main looper. */
	private void pump() {
		Intent intent;
		// Intents for any other component are taken off the queue and dropped.
		while ((intent = shadowApp.getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			} else if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				// The intent service is run synchronously on the test thread, so the settings it
				// writes can be read as soon as choose returns.
				Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
			}
		}
		// Idling 20 ms also runs work posted with short delays, such as the 10 ms preparation
		// delay set in setUp.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private String text(int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Works only for rows that are laid out; for any other position the view holder is null and
	 * the call fails.
	 */
	private View row(int index) {
		RecyclerView recycler = (RecyclerView)screen.findViewById(R.id.recycler);
		return recycler.findViewHolderForAdapterPosition(index).itemView;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		pump();
	}

	/** Long-presses a row and chooses the context-menu item with that title. */
	private void choose(int index, String title) {
		row(index).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The context menu shows as an AlertDialog, and idling first lets the long click create
		// it.
		android.app.AlertDialog menu = (android.app.AlertDialog)ShadowDialog.getLatestDialog();
		android.widget.ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(items.getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				pump();
				return;
			}
		}
		// The message is the missing title, so a renamed menu item shows up by name.
		throw new AssertionError(title);
	}

	private String sharedText() {
		// Each call takes the next started activity from the queue, so two shares need two calls.
		return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Waits for the track-info dialog that the loader's callback opens. */
	private Dialog trackInfo() throws InterruptedException {
		// The loader delivers its result off the main thread, so this polls for up to 500 rounds
		// of 10 ms, about five seconds, idling each round so its callback can run and clear
		// pendingItem.
		for (int i = 0; i < 500 && screen.pendingItem != null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.showingTrackInfo);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView)dialog.findViewById(id);
		// A hidden field reads as an empty string, so tests can assert that a hidden field is
		// empty.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void opensWithItsListAndNoTrack() {
		open();
		assertEquals("Tone A", ((TextView)row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Live Stream", ((TextView)row(2).findViewById(R.id.row_title)).getText().toString());
		// Nothing plays at start, so the title shows the empty-state text and only the play button
		// is visible.
		assertEquals("No track", text(R.id.track_title));
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
	}

	@Test
	public void tappingARowPlaysItWithANotificationThatReopensTheScreen() {
		open();
		row(1).performClick();
		pump();
		assertTrue(service.isPlaying());
		assertEquals("Tone B", text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		assertTrue(row(1).isActivated());
		// The foreground notification's content intent is a PendingIntent; its shadow returns the
		// wrapped intent, which must target this screen.
		Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audioplayer_1588742768_122bb414c8.class.getName(), reopen.getComponent().getClassName());
	}

	@Test
	public void pausePlayNextPreviousAndStopDriveTheService() {
		open();
		row(0).performClick();
		pump();
		click(R.id.pause);
		assertTrue(service.isPaused() && shown(R.id.play));
		click(R.id.play);
		assertTrue(service.isPlaying() && shown(R.id.pause));
		click(R.id.next);
		assertEquals("Tone B", text(R.id.track_title));
		assertTrue(row(1).isActivated() && !row(0).isActivated());
		click(R.id.prev);
		assertEquals("Tone A", text(R.id.track_title));
		// Stop sits in the options menu rather than on a button; pump then delivers the resulting
		// intent.
		shadowOf(screen).clickMenuItem(R.id.stop);
		pump();
		assertTrue(service.isStopped() && shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void withoutAServiceNextAndPreviousMoveTheSelection() {
		// With AudioService unbindable the screen has no player, so next and previous only move
		// the activated row, and the service stays stopped.
		shadowApp.declareComponentUnbindable(new ComponentName(app, AudioService.class));
		open();
		assertTrue(row(0).isActivated());
		click(R.id.next);
		assertTrue(row(1).isActivated() && !row(0).isActivated());
		click(R.id.prev);
		assertTrue(row(0).isActivated() && !row(1).isActivated());
		assertTrue(service.isStopped());
	}

	@Test
	public void seekBarSeeksAndTrackEndAdvancesByRepeatMode() {
		open();
		// Repeat-all is set before playing the last row, so the end of that track wraps round to
		// row 0.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		row(2).performClick();
		pump();
		SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
		// Passing true as fromUser makes this a user seek; 1500 ms shows as "0:01" because the
		// seconds are truncated.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1500, service.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));
		// 1500 + 600 = 2100 ms passes the 2000 ms end, so the track completes and repeat-all
		// starts Tone A.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		pump();
		assertEquals("Tone A", text(R.id.track_title));
		assertTrue(row(0).isActivated() && service.isPlaying());
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart() {
		open();
		// The indicator taps cycle the shuffle and repeat states and announce each change in a
		// toast.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		// Choosing repeat-all from the menu replaces the repeat-current state set by the
		// indicator.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// The first activity is fully destroyed, so the checks after the second open show that the
		// modes outlived it.
		controller.pause().stop().destroy();

		open();
		// A fresh menu is built and passed through the create and prepare callbacks to read the
		// check states the screen sets on them.
		Menu menu = new android.support.v7.view.menu.MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());
	}

	@Test
	public void shareSendsTheTextBuiltFromTheItem() {
		open();
		row(0).performClick();
		pump();
		// Share from the options menu uses the playing item, which has no artist or year, so the
		// text carries the title alone.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Tone A", sharedText());
		// The playlist item is edited in place; the shared text then adds "(artist, year)" and the
		// item's uri.
		AudioItem live = service.getPlaylist().getItem(2);
		live.artist = "Stand-in Artist";
		live.year = "2020";
		choose(2, "Share");
		assertEquals("Listening to Live Stream (Stand-in Artist, 2020) http://localhost:8765/stream", sharedText());
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
		// The transform keys asset descriptors by offset, so the metadata registered here is found
		// again when the loader opens the same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = app.getAssets().openFd("Audioplayer_1588742768_122bb414c8/playlist_3/tone_b.ogg");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2020");
		open();
		choose(1, "Track info");
		Dialog info = trackInfo();
		assertEquals("Tone B", text(info, R.id.title_text));
		assertEquals("Stand-in Artist", text(info, R.id.artist_text));
		assertEquals("2020", text(info, R.id.year_text));
		// The description comes from the playlist item, not from the tags.
		assertEquals("One second of 660 Hz", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatusAndADeadStationIsNotFetchedTwice() throws Exception {
		// Port 0 lets the stub server pick a free port; it serves the files under stubs/shoutcast
		// with the given song title.
		server = new ShoutcastServer(0, new File("stubs/shoutcast"), "Stand-in Song");
		open();
		String url = "http://localhost:" + server.getPort() + "/stream";
		// Points the live item at the stub server before the dialog fetches its status.
		service.getPlaylist().getItem(2).uri = url;
		choose(2, "Track info");
		Dialog info = trackInfo();
		assertTrue(text(info, R.id.title_text).endsWith("Stand-in Song"));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Server status: online"));
		info.cancel();
		// Robolectric prepares a managed dialog only when it creates it, so each round starts anew.
		screen.removeDialog(2);

		// With the server gone the next fetch fails, the screen records the url in lastBadHtml,
		// and the status field is hidden.
		server.stop();
		server = null;
		choose(2, "Track info");
		info = trackInfo();
		assertEquals(url, screen.lastBadHtml);
		assertEquals("", text(info, R.id.shoutcast_text));
		info.cancel();
		screen.removeDialog(2);
		// A third request for the known-bad url starts no task, yet the dialog still opens.
		choose(2, "Track info");
		assertNull(screen.pendingTask);
		assertTrue(screen.showingTrackInfo);
	}

	@Test
	public void setAsRingtoneNotificationOrAlarmSound() throws Exception {
		// Write permission and mounted storage are both needed for the tone to be copied.
		shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		choose(0, "Set as ringtone");
		// The ringtone setting holds a content uri, and the copy behind it must be as long as the
		// asset.
		Uri ringtone = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
		try (InputStream copy = app.getContentResolver().openInputStream(ringtone);
				AssetFileDescriptor tone = app.getAssets().openFd("Audioplayer_1588742768_122bb414c8/playlist_3/tone_a.ogg")) {
			assertEquals(tone.getLength(), copy.available());
		}
		choose(1, "Set as alarm sound");
		assertNotNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
		// A live stream is refused with a toast, and the notification setting stays unset.
		choose(2, "Set as notification sound");
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
	}
}
