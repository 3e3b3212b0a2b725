/*
 * Drives a created playlist manager service from a test. send builds an action intent from the
 * prefix and name, value extras and calls onStartCommand directly. The local receiver queues each
 * matching broadcast, and next pumps the main looper until one arrives, then reduces it to a short
 * string. The receiver is registered in the constructor and must be removed with close after each
 * test. stamp edits a saved file in the service's files directory, while sample, dump and fields
 * build and compare playlists without a service.
 */
package com.ixlerel.dev14664.app724455;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends intents to a created playlist manager the way Android does (onStartCommand on the main
 * thread, the job on the service's worker thread) and hands back its local broadcasts in order.
 */
class PlaylistManagerHarness {
	/**
	 * Prefix of every extra key, used both for the extras sent and for the STATUS extra read back.
	 */
	private static final String EXTRA = "com.ixlerel.dev14664.app724455.PlaylistManager.extra.";
	private final Service service;
	private final String prefix;
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Start id passed to onStartCommand, raised by one before each send, so the first send uses 1.
	 */
	private int startId;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	PlaylistManagerHarness(Service service, String prefix) {
		this.service = service;
		this.prefix = prefix;
		IntentFilter filter = new IntentFilter();
		// Only these five actions, each under prefix + "broadcast.", reach the queue; a new
		// broadcast name must be added here or next never sees it.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix + "broadcast." + name);
		}
		// An intent that carries CATEGORY_DEFAULT only matches a filter that lists that category,
		// so it is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(receiver, filter);
	}

	/** extras as name, value pairs; names without the extra prefix */
	void send(String action, Object... extras) {
		Intent intent = new Intent(prefix + "action." + action, null, service, service.getClass());
		// Extras come in name, value pairs, so an odd count throws on the missing value. Values
		// that are not Long, Integer or Boolean are cast to String, and a null value is stored as
		// a null String.
		for (int i = 0; i < extras.length; i += 2) {
			String key = EXTRA + extras[i];
			Object value = extras[i + 1];
			if (value instanceof Long) intent.putExtra(key, (Long) value);
			else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
			else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
			else intent.putExtra(key, (String) value);
		}
		// Returns without waiting for the job; its result is read afterwards with next.
		service.onStartCommand(intent, 0, ++startId);
	}

	/** The next broadcast as "NAME" or "NAME STATUS". */
	String next() throws InterruptedException {
		// Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each round
		// because local broadcasts are delivered there.
		for (int i = 0; i < 1000 && received.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (received.isEmpty()) fail("no broadcast");
		Intent intent = received.remove(0);
		String status = intent.getStringExtra(EXTRA + "STATUS");
		// Strips the prefix and "broadcast.": with prefix P, the action P +
		// "broadcast.PLAYLIST_NOT_LOADED" and STATUS "STALE" give "PLAYLIST_NOT_LOADED STALE", and
		// with no STATUS just the name is returned.
		return intent.getAction().substring(prefix.length() + "broadcast.".length()) + (status != null ? " " + status : "");
	}

	/** Rewrites the write time inside a saved playlist file. */
	void stamp(String filename, long timestamp) throws Exception {
		File file = new File(service.getFilesDir(), filename);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Replaces only the timestamp key and writes the whole JSON back, so a later load judges
		// the file's age by the new time.
		json.put("timestamp", timestamp);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	void close() {
		LocalBroadcastManager.getInstance(service).unregisterReceiver(receiver);
	}

	/** A shuffled playlist with every kind of plain track and every field set. */
	static Playlist sample() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list/1", "List");
		expander.description = "about";
		expander.author = "me";
		expander.artwork = "art.png";
		expander.category = "tones";
		expander.copyright = "none";
		expander.playMode = Playlist.PlayMode.SHUFFLE;
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expander.activityClassName = "Screen";
		// Four tracks of types asset, stream, remote and asset, given as parallel arrays with one
		// entry per track.
		Playlist playlist = expander.expand(new String[] { "a.ogg", "http://localhost/live", "http://localhost/b.ogg", "c.ogg" },
				new String[] { "A", "Live", "B", "C" }, new String[] { "a", "live", "b", "c" },
				new String[] { "asset", "stream", "remote", "asset" }).build();
		AudioItem item = playlist.getItem(2);
		item.artist = "artist";
		item.album = "album";
		item.year = "2020";
		// Index 2 is the remote track that also got artist, album and year, so a save and load
		// round trip must carry both the position and those fields.
		playlist.setCurrentIndex(2);
		return playlist;
	}

	/** Every public field of the playlist and its items, and the current index. */
	static String dump(Playlist playlist) throws Exception {
		StringBuilder text = new StringBuilder(fields(playlist));
		text.append(playlist.getCurrentIndex());
		for (int i = 0; i < playlist.getTrackCount(); i++) {
			text.append(fields(playlist.getItem(i)));
		}
		return text.toString();
	}

	static String fields(Object object) throws Exception {
		StringBuilder text = new StringBuilder();
		// getFields lists public fields, inherited ones included. Static fields are skipped so
		// only per-object state is written, each as name=value;, and the text ends with a newline.
		for (Field field : object.getClass().getFields()) {
			if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
				text.append(field.getName()).append('=').append(field.get(object)).append(';');
			}
		}
		return text.toString() + "\n";
	}
}
