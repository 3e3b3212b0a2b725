package com.ixlerel.dev14664.app724455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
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
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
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
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
		service = Robolectric.buildService(AudioService.class).create().get();
		bindable(AudioService.class, "com.ixlerel.dev14664.app724455.audio.action.START", service);
		bindable(AudioCacheService.class, "com.ixlerel.dev14664.app724455.AudioCache.action.START", Robolectric.buildService(AudioCacheService.class).create().get());
	}

	private void bindable(Class<?> type, String action, android.app.Service bound) {
		Intent intent = new Intent(action, null, app, type);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), bound.onBind(intent));
		intent = new Intent(AudioServiceTest.A + "audio.action.PLAY", null, app, type);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), bound.onBind(intent));
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	private void open() {
		controller = Robolectric.buildActivity(Audioplayer_1588742768_122bb414c8.class).setup();
		screen = controller.get();
		pump();
	}

	/** Hands the intents the screen started to AudioService, then runs the main looper. */
	private void pump() {
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			} else if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private String text(int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private View row(int index) {
		RecyclerView recycler = (RecyclerView)screen.findViewById(R.id.recycler);
		return recycler.findViewHolderForAdapterPosition(index).itemView;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		pump();
	}

	/** Chooses a context-menu action (its group) for a row, as the row's long press menu does. */
	private void choose(int group, int index) {
		Menu menu = new org.robolectric.fakes.RoboMenu(screen);
		screen.onCreateItemContextMenu(null, index);
		screen.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(index) {
			@Override
			public int getGroupId() {
				return group;
			}
		});
		pump();
	}

	@Test
	public void opensWithItsListAndNoTrack() {
		open();
		assertEquals("Tone A", ((TextView)row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Live Stream", ((TextView)row(2).findViewById(R.id.row_title)).getText().toString());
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
		Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audioplayer_1588742768_122bb414c8.class.getName(), reopen.getComponent().getClassName());
	}
}
