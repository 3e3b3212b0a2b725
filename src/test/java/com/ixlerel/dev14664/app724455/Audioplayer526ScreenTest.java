/*
 * Runs the Audioplayer_1588742526_cadafcd4db screen in an ActivityController with AudioService,
 * AudioCacheService and the screen's PlaylistManager built as Robolectric services, the first two
 * bound through binders registered with the shadow app. runUntil is the loop each test blocks in:
 * it idles the main thread, then routes each started intent by class, the manager and the player
 * getting onStartCommand and any other kept in others. setUp writes a .pls playlist of a file and
 * a live stream into a temporary folder, which startServer serves from ShoutcastServer's default
 * port. heard keeps the last part of each manager and ringtone broadcast, so tests wait on names
 * like PLAYLIST_SAVED.
 */
package com.ixlerel.dev14664.app724455;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixlerel.dev14664.app724455.stub.ShoutcastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Audioplayer_1588742526_cadafcd4db screen as Android starts it: its services get the intents
 * it starts and its binds, its playlist entry is fetched from the stand-in server on the port the
 * shipped array names.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer526ScreenTest {
	private static final String A = "com.ixlerel.dev14664.app724455.";
	/**
	 * Prefix of the playlist manager's actions and broadcasts.
	 */
	private static final String PM = A + "Audioplayer_1588742526_cadafcd4db.PlaylistManager.";
	private static final String EXPAND = PM + "action.EXPAND";

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Actions of every started intent, in the order runUntil routed them.
	 */
	private final List<String> routed = new ArrayList<>();
	/**
	 * Started intents for any service other than the manager and the player, such as
	 * SetRingtoneService.
	 */
	private final List<Intent> others = new ArrayList<>();
	/** the playlist manager's and the sound setter's broadcasts, as the screen receives them */
	private final List<String> heard = new ArrayList<>();
	private AudioService audio;
	private Audioplayer_1588742526_cadafcd4db_PlaylistManager manager;
	private ShoutcastServer server;
	private ActivityController<Audioplayer_1588742526_cadafcd4db> controller;
	private Audioplayer_1588742526_cadafcd4db screen;
	private int startId;
	/**
	 * Every service built here, destroyed in tearDown.
	 */
	private final List<ServiceController<?>> services = new ArrayList<>();
	private final BroadcastReceiver listener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Keeps only what follows the last dot, e.g. PLAYLIST_SAVED.
			heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
	};

	@Before
	public void setUp() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
		audio = service(AudioService.class);
		AudioCacheService cache = service(AudioCacheService.class);
		// bindService with an intent equal to this one, START action included, is answered with
		// the player's binder.
		bind(new Intent(A + "audio.action.START", null, app, AudioService.class), audio.onBind(null));
		bind(new Intent(app, AudioCacheService.class), cache.onBind(null));
		manager = service(Audioplayer_1588742526_cadafcd4db_PlaylistManager.class);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(PM + "broadcast." + name);
		}
		filter.addAction(A + "SetRingtoneService.RINGTONE_SET");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
		// the server's playlist: a file and a live stream
		Files.write(folder.newFile("playlist.pls").toPath(), ("[playlist]\nFile1=tone_a.ogg\nTitle1=First Tone\nLength1=3\n"
				+ "File2=/stream\nTitle2=Stand-in Station\nLength2=-1\nNumberOfEntries=2\n").getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void tearDown() {
		// the broadcast manager outlives the test: its receivers go with it
		LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
		if (controller != null) {
			// Pausing, stopping and destroying the screen lets it unbind and unregister before the
			// services go.
			controller.pause().stop().destroy();
		}
		for (ServiceController<?> service : services) {
			service.destroy();
		}
		if (server != null) {
			server.stop();
		}
	}

	private <T extends Service> T service(Class<T> type) {
		ServiceController<T> service = Robolectric.buildService(type).create();
		services.add(service);
		return service.get();
	}

	private void bind(Intent intent, android.os.IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}

	/** The stand-in server on the shipped port, once a test run elsewhere has let go of it. */
	private void startServer() throws Exception {
		// Retries binding every 100 ms and gives up with the BindException after 600 retries,
		// about a minute.
		for (int i = 0; server == null; i++) {
			try {
				server = new ShoutcastServer(ShoutcastServer.DEFAULT_PORT, folder.getRoot(), "Stand-in Song");
			} catch (BindException e) {
				if (i == 600) throw e;
				Thread.sleep(100);
			}
		}
	}

	/** Runs the main thread and hands the services what the screen started, until done. */
	private void runUntil(BooleanSupplier done) throws InterruptedException {
		// At most 2000 rounds of idling, routing and a 10 ms sleep before the test fails.
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				routed.add(intent.getAction());
				if (name.equals(manager.getClass().getName())) {
					manager.onStartCommand(intent, 0, ++startId);
				} else if (name.equals(AudioService.class.getName())) {
					audio.onStartCommand(intent, 0, ++startId);
				} else {
					others.add(intent);
				}
			}
			if (done.getAsBoolean()) return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	private void start() throws InterruptedException {
		controller = Robolectric.buildActivity(Audioplayer_1588742526_cadafcd4db.class).setup();
		screen = controller.get();
		// a frame passes: the toolbar gets its menu
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Always true, so this runs one round: the starts the screen queued in setup are routed
		// once.
		runUntil(() -> true);
	}

	/** Started with the server up: the list expanded and saved. */
	private void startExpanded() throws Exception {
		startServer();
		start();
		// Waits for the saved broadcast, the end of a first start's expansion.
		runUntil(() -> heard.contains("PLAYLIST_SAVED"));
	}

	private boolean spinning() {
		MenuItem refresh = ReflectionHelpers.getField(screen, "refreshItem");
		// The refresh item carries an action view only while a load is running.
		return refresh.getActionView() != null;
	}

	private String rows() {
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		StringBuilder titles = new StringBuilder();
		// Titles each followed by ';'; an empty string when no adapter is set.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			titles.append(((AudioItem) adapter.getItem(i)).title).append(';');
		}
		return titles.toString();
	}

	private View row(int index) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private void click(int id) throws InterruptedException {
		screen.findViewById(id).performClick();
		runUntil(() -> true);
	}

	/** Opens the row's context menu and picks the item of the group. */
	private void pick(int index, int group) {
		// The row fills a fresh menu; the first item of the group is picked, and the screen must
		// report it handled.
		ContextMenu menu = new ContextMenuBuilder(screen);
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				assertTrue(screen.onContextItemSelected(menu.getItem(i)));
				return;
			}
		}
		fail("no group " + group);
	}

	private String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog.findViewById(id);
		// null when the field is hidden, so tests can check a row has no such text.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	/**
	 * The first intent the screen started for SetRingtoneService, or null.
	 */
	private Intent sound() {
		for (Intent intent : others) {
			if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) return intent;
		}
		return null;
	}

	@Test
	public void firstStartExpandsTheListAndSavesItNextStartLoadsIt() throws Exception {
		startServer();
		start();
		runUntil(() -> routed.contains(EXPAND));
		// With no saved list, LOAD is routed first and EXPAND follows, the refresh spinning
		// meanwhile.
		assertEquals(A + "Audioplayer_1588742526_cadafcd4db.PlaylistManager.action.LOAD", routed.get(0));
		assertTrue(spinning());

		runUntil(() -> heard.contains("PLAYLIST_SAVED"));
		assertFalse(spinning());
		// The built-in track comes first, then the two entries the server's playlist adds.
		assertEquals("Tone C;First Tone;Stand-in Station;", rows());
		assertTrue(new File(app.getFilesDir(), "Audioplayer_1588742526_cadafcd4db_playlist.json").exists());
		// the cache service is bound beside the player, and its status pass runs once connected
		assertNotNull(ReflectionHelpers.getField(screen, "cacheStatusTask"));

		// the next start loads the saved list: the server is no longer needed
		server.stop();
		server = null;
		controller.pause().stop().destroy();
		// Destroying the screen unbinds both its connections, the player's and the cache's.
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
		routed.clear();
		heard.clear();
		start();
		runUntil(() -> heard.contains("PLAYLIST_LOADED"));
		assertEquals("Tone C;First Tone;Stand-in Station;", rows());
		// The saved JSON is read, so no EXPAND is started.
		assertFalse(routed.contains(EXPAND));
		assertFalse(spinning());
	}

	@Test
	public void failedExpansionLeavesTheScreenUsableAndRefreshExpandsLater() throws Exception {
		// With no server the expansion ends in ERROR; the list is empty and next shows the
		// no-playlist toast.
		start();
		runUntil(() -> heard.contains("ERROR"));
		assertFalse(spinning());
		assertEquals("", rows());
		click(R.id.next);
		assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

		startServer();
		routed.clear();
		heard.clear();
		// The refresh menu item starts a fresh EXPAND once the server is up.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		runUntil(() -> routed.contains(EXPAND));
		assertTrue(spinning());
		runUntil(() -> heard.contains("PLAYLIST_SAVED"));
		assertFalse(spinning());
		assertEquals("Tone C;First Tone;Stand-in Station;", rows());
	}

	@Test
	public void tappedRowPlaysThroughTheServiceWithANotificationThatReopensTheScreenAndTheControlsDriveIt() throws Exception {
		startExpanded();
		row(0).performClick();
		// The tapped row reaches the player through routed intents; the screen then shows pause
		// and hides play.
		runUntil(() -> audio.isPlaying());
		assertEquals("Tone C", audio.getCurrentItem().title);
		// its notification reopens this screen
		Intent reopen = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audioplayer_1588742526_cadafcd4db.class.getName(), reopen.getComponent().getClassName());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		click(R.id.next);
		runUntil(() -> "First Tone".equals(audio.getCurrentItem().title));
		click(R.id.prev);
		runUntil(() -> "Tone C".equals(audio.getCurrentItem().title));
		click(R.id.pause);
		runUntil(() -> audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		runUntil(() -> audio.isStopped());

		// Shuffle switches the play mode; each repeat click moves to the next mode, ONE_TRACK then
		// ALL_TRACKS.
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.PlayMode.SHUFFLE, audio.getPlaylist().playMode);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
	}

	@Test
	public void screenTurnedWhileAnAssetsTagsLoadShowsTheTrackInfo() throws Exception {
		startExpanded();
		// Group 6 asks for the track info; the screen is recreated while the tags still load.
		pick(0, 6);
		controller.recreate();
		screen = controller.get();
		// Android prepares the restored dialog before the list has loaded; Robolectric leaves that out
		screen.showDialog(3);
		runUntil(() -> screen.showingTrackInfo);
		assertEquals("Tone C", dialogText(R.id.title_text));
	}

	@Test
	public void rowMenuSharesShowsTrackInfoAndSetsASoundOfAnAssetOrARemoteFile() throws Exception {
		startExpanded();
		// Group 4 starts an ACTION_SEND whose text names the track.
		pick(0, 4);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Tone C"));

		// an asset's tags
		AssetFileDescriptor afd = app.getAssets().openFd("Audioplayer_1588742526_cadafcd4db/playlist_2/tone_c.ogg");
		// Every descriptor is keyed as "asset" whatever its offset, so metadata added for this
		// descriptor is found when the screen opens the same asset anew.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), 0, 0), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
		afd.close();
		pick(0, 6);
		runUntil(() -> screen.showingTrackInfo);
		assertEquals("Tone C", dialogText(R.id.title_text));
		assertEquals("Stand-in Artist", dialogText(R.id.artist_text));
		assertNull(dialogText(R.id.shoutcast_text));

		// a live stream's status page
		// Robolectric prepares a managed dialog only when it creates it
		screen.removeDialog(2);
		screen.showingTrackInfo = false;
		// Row 2 is the live stream; its dialog shows the server's current song and an online
		// status.
		pick(2, 6);
		runUntil(() -> screen.showingTrackInfo);
		assertTrue(dialogText(R.id.title_text).endsWith("Stand-in Song"));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));

		// notification sound
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_SETTINGS, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState("mounted");
		// Group 2 sets a notification sound, type 2, with the asset's folder and item in the
		// extras.
		pick(0, 2);
		runUntil(() -> sound() != null);
		Intent sound = sound();
		assertEquals(2, sound.getIntExtra(A + "SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("Audioplayer_1588742526_cadafcd4db/playlist_2", sound.getStringExtra(A + "SetRingtoneService.AUDIO_FOLDER"));
		AudioItem item = sound.getParcelableExtra(A + "SetRingtoneService.AUDIO_ITEM");
		assertNotNull(item);
		assertEquals("Tone C", item.title);

		// a remote track's sound is the file the server serves
		File served = new File(folder.getRoot(), "tone_a.ogg");
		// The server serves tone_a.ogg from the folder, so the remote row's file is copied in.
		Files.copy(new File("stubs/shoutcast/tone_a.ogg").toPath(), served.toPath());
		others.clear();
		pick(1, 2);
		runUntil(() -> sound() != null);
		// runUntil only collects this intent, so the handler is run here directly.
		Robolectric.buildIntentService(SetRingtoneService.class, sound()).create().get().onHandleIntent(sound());
		runUntil(() -> heard.contains("RINGTONE_SET"));
		// The notification sound setting must point at an exact copy of the served file: same
		// bytes, and nothing after them.
		Uri saved = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		byte[] bytes = Files.readAllBytes(served.toPath());
		byte[] copy = new byte[bytes.length];
		try (DataInputStream in = new DataInputStream(app.getContentResolver().openInputStream(saved))) {
			in.readFully(copy);
			assertEquals(-1, in.read());
		}
		assertArrayEquals(bytes, copy);
	}
}
