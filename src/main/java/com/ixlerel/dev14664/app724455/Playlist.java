package com.ixlerel.dev14664.app724455;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * A list of tracks with the current track, the play order and the modes that step through it.
 * Indexes are display indexes; in SHUFFLE mode next and previous follow the shuffled play order.
 * The same object is shared by a screen and the AudioService.
 */
public class Playlist {

	public enum PlayMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistMode {
		AUTOMATIC
	}

	/**
	 * Why the playlist steps on: MANUAL for a user's tap, AUTOMATIC when a track has ended.
	 */
	public enum AdvanceReason {
		MANUAL, AUTOMATIC
	}

	/** playlist id; also names the asset folder of the playlist's asset tracks */
	public String id;
	public String title;
	public String description;
	public String author;
	public String artwork;
	public String category;
	public String copyright;
	public String folder;
	public PlaylistMode loadMode = PlaylistMode.AUTOMATIC;
	public String activityClassName;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlayMode playMode = PlayMode.SEQUENTIAL;
	/** the AudioService's play state, as last taken over by a screen; never null */
	public AudioService.State playerState = AudioService.State.Stopped;

	private final List<AudioItem> items;
	/** play order used in SHUFFLE mode: a permutation of the display indexes */
	private int[] order;
	private int currentIndex = -1;

	private Playlist(List<AudioItem> items) {
		this.items = new ArrayList<>(items);
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/**
	 * True when an entry of the track types array is a remote playlist file, which only the
	 * playlist manager's expansion can turn into tracks. Reads resources only, no file or network.
	 * The type word alone decides, so the files array is not needed here.
	 */
	public static boolean hasExpandableTracks(Context context, int typesResId, int filesResId) {
		for (String type : context.getResources().getStringArray(typesResId)) {
			if (AudioItem.Type.fromWord(type) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Debug hook; it does nothing.
	 */
	public static void logDebug() {
	}

	/**
	 * Same logical playlist (same id), though possibly another object. False for null.
	 */
	public boolean matches(Playlist playlist) {
		return playlist != null && TextUtils.equals(id, playlist.id);
	}

	/**
	 * Same object.
	 */
	public boolean sameAs(Object object) {
		return this == object;
	}

	/**
	 * Same play order, so true for the same object.
	 */
	public boolean hasSameOrder(Playlist playlist) {
		return playlist != null && Arrays.equals(order, playlist.order);
	}

	public int getTrackCount() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * The item at a display index, or null when the index is out of range.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * The current display index, -1 when no track is selected.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrent(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areEqual(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Makes a new random play order holding every track once.
	 */
	public void shuffle() {
		final Random random = new Random();
		final int[] newOrder = new int[items.size()];
		for (int i = 0; i < newOrder.length; i++) {
			final int j = random.nextInt(i + 1);
			newOrder[i] = newOrder[j];
			newOrder[j] = i;
		}
		order = newOrder;
	}

	/**
	 * Steps to the next track of the play order. With ONE_TRACK a track that ended is played
	 * again, while a manual step moves on. At the end OFF stops, the repeat modes wrap to the
	 * start. With no current track the first one is taken.
	 *
	 * @return false when there is no track to move to
	 */
	public boolean moveToNext(AdvanceReason reason) {
		if (items.isEmpty()) return false;
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (repeatMode == RepeatMode.OFF) return false;
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Steps to the previous track of the play order. At the start OFF stays, the repeat modes wrap
	 * to the end. With no current track the first one is taken.
	 *
	 * @return false when there is no track to move to
	 */
	public boolean moveToPrevious() {
		if (items.isEmpty()) return false;
		int position = positionOf(currentIndex);
		if (position < 0) {
			position = 0;
		} else if (position > 0) {
			position--;
		} else if (repeatMode != RepeatMode.OFF) {
			position = items.size() - 1;
		} else {
			return false;
		}
		currentIndex = indexAt(position);
		return true;
	}

	private int positionOf(int index) {
		if (!isValidIndex(index)) return -1;
		if (playMode != PlayMode.SHUFFLE) return index;
		for (int position = 0; position < order.length; position++) {
			if (order[position] == index) return position;
		}
		return -1;
	}

	private int indexAt(int position) {
		return playMode == PlayMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * Builds playlists. A screen fills it from its four track arrays (addTracks, main thread, no
	 * network); a playlist manager expands the same arrays on its worker thread, where a remote
	 * playlist file entry is fetched and replaced by the tracks it lists. cancel may come from
	 * another thread; the expansion then stops at the next track or line.
	 */
	public static class PlaylistExpander {
		public String playlistId;
		public String title;
		public String description;
		public String author;
		public String artwork;
		public String category;
		public String copyright;
		public PlaylistMode loadMode = PlaylistMode.AUTOMATIC;
		public PlayMode playMode = PlayMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		/**
		 * Adds the tracks of the four parallel string arrays (files, titles, descriptions, types).
		 */
		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			final Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/**
		 * Adds one track per entry; a playlist entry is fetched and gives the tracks it lists. A
		 * failed fetch makes build return null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = PlaylistFile.State.RUNNING;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					final AudioItem.Type type = AudioItem.Type.fromWord(trackTypes[i]);
					if (type == AudioItem.Type.PLAYLIST) {
						addPlaylistTracks(files[i], titles[i], descriptions[i]);
					} else {
						items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
					}
				}
				state = PlaylistFile.State.DONE;
			} catch (IOException e) {
				e.printStackTrace();
				state = PlaylistFile.State.FAILED;
			}
			return this;
		}

		/**
		 * Reads an .m3u or .pls file from its URL. Entries take the file's own titles, else the
		 * entry's title; a length of -1 marks a live stream.
		 */
		private void addPlaylistTracks(String url, String title, String description) throws IOException {
			final URL base = new URL(url);
			final List<String> lines = new ArrayList<>();
			final HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				while (!cancelled && (line = reader.readLine()) != null) {
					lines.add(line.trim());
				}
			} finally {
				connection.disconnect();
			}
			boolean pls = false;
			for (String line : lines) {
				pls |= "[playlist]".equalsIgnoreCase(line);
			}
			final Map<String, String> entries = new HashMap<>();
			String entryLength = null;
			String entryTitle = null;
			for (String line : lines) {
				if (pls) {
					final int equals = line.indexOf('=');
					if (equals > 0) {
						entries.put(line.substring(0, equals).trim().toLowerCase(Locale.US), line.substring(equals + 1).trim());
					}
				} else if (line.startsWith("#EXTINF:")) {
					final int comma = line.indexOf(',');
					entryLength = line.substring(8, comma < 0 ? line.length() : comma).trim();
					entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
				} else if (line.length() > 0 && !line.startsWith("#")) {
					addRemoteTrack(base, line, entryTitle, entryLength, title, description);
					entryLength = null;
					entryTitle = null;
				}
			}
			for (int n = 1; entries.containsKey("file" + n); n++) {
				addRemoteTrack(base, entries.get("file" + n), entries.get("title" + n), entries.get("length" + n), title, description);
			}
		}

		private void addRemoteTrack(URL base, String location, String entryTitle, String length, String title, String description) throws IOException {
			items.add(new AudioItem(TextUtils.isEmpty(entryTitle) ? title : entryTitle, new URL(base, location).toString(),
					description, "-1".equals(length) ? AudioItem.Type.STREAM : AudioItem.Type.REMOTE));
		}

		/**
		 * The playlist, or null when the expansion failed. Works without tracks too. In SHUFFLE
		 * mode the play order is shuffled; the first track of the play order is current.
		 */
		public Playlist build() {
			if (state == PlaylistFile.State.FAILED) return null;
			final Playlist playlist = new Playlist(items);
			playlist.id = playlistId;
			playlist.folder = playlistId;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.copyright = copyright;
			playlist.loadMode = loadMode;
			playlist.playMode = playMode;
			playlist.repeatMode = repeatMode;
			playlist.activityClassName = activityClassName;
			if (playMode == PlayMode.SHUFFLE) {
				playlist.shuffle();
			}
			playlist.currentIndex = items.isEmpty() ? -1 : playlist.indexAt(0);
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return state == PlaylistFile.State.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFile.State.RUNNING;
		}
	}

	/**
	 * A playlist saved as JSON in the app's private files, with the time it was written. The
	 * playlist manager sets state to CANCELLED from the main thread to stop a read.
	 */
	public static class PlaylistFile {

		public enum State {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public volatile State state = State.PENDING;
		/** write time in ms since the epoch; 0 when the file has none */
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException; a file that is not a saved
		 * playlist leaves the state FAILED and throws IOException.
		 */
		public void read(Context context, String filename) throws IOException {
			begin();
			final StringBuilder text = new StringBuilder();
			final InputStream in = context.openFileInput(filename);
			try {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while (state != State.CANCELLED && (line = reader.readLine()) != null) {
					text.append(line).append('\n');
				}
			} finally {
				in.close();
			}
			if (state == State.CANCELLED) return;
			try {
				final JSONObject json = new JSONObject(text.toString());
				timestamp = json.optLong("timestamp");
				playlist = fromJson(json);
				end(State.DONE);
			} catch (JSONException | IllegalArgumentException e) {
				end(State.FAILED);
				throw new IOException(e);
			}
		}

		/**
		 * Writes the playlist with the current time. A write is not stopped by a cancel.
		 */
		public void write(Context context, String filename) throws IOException {
			begin();
			timestamp = System.currentTimeMillis();
			final String text;
			try {
				text = toJson(playlist, timestamp).toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}
			final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			end(State.DONE);
		}

		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		// a CANCELLED set by another thread is kept
		private void begin() {
			if (state == State.PENDING) state = State.RUNNING;
		}

		private void end(State endState) {
			if (state == State.RUNNING) state = endState;
		}

		private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
			final JSONObject json = new JSONObject();
			json.put("timestamp", timestamp);
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("description", playlist.description);
			json.put("author", playlist.author);
			json.put("artwork", playlist.artwork);
			json.put("category", playlist.category);
			json.put("copyright", playlist.copyright);
			json.put("folder", playlist.folder);
			json.put("activityClassName", playlist.activityClassName);
			json.put("loadMode", playlist.loadMode.name());
			json.put("playMode", playlist.playMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("currentIndex", playlist.currentIndex);
			final JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				final JSONObject itemJson = new JSONObject();
				itemJson.put("title", item.title);
				itemJson.put("uri", item.uri);
				itemJson.put("description", item.description);
				itemJson.put("artist", item.artist);
				itemJson.put("album", item.album);
				itemJson.put("year", item.year);
				itemJson.put("type", item.type.word());
				items.put(itemJson);
			}
			json.put("items", items);
			final JSONArray order = new JSONArray();
			for (int index : playlist.order) {
				order.put(index);
			}
			json.put("order", order);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			final JSONArray itemsJson = json.getJSONArray("items");
			final List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < itemsJson.length(); i++) {
				final JSONObject itemJson = itemsJson.getJSONObject(i);
				final AudioItem item = new AudioItem(getString(itemJson, "title"), getString(itemJson, "uri"),
						getString(itemJson, "description"), AudioItem.Type.fromWord(itemJson.getString("type")));
				item.artist = getString(itemJson, "artist");
				item.album = getString(itemJson, "album");
				item.year = getString(itemJson, "year");
				items.add(item);
			}
			final Playlist playlist = new Playlist(items);
			playlist.id = getString(json, "id");
			playlist.title = getString(json, "title");
			playlist.description = getString(json, "description");
			playlist.author = getString(json, "author");
			playlist.artwork = getString(json, "artwork");
			playlist.category = getString(json, "category");
			playlist.copyright = getString(json, "copyright");
			playlist.folder = getString(json, "folder");
			playlist.activityClassName = getString(json, "activityClassName");
			playlist.loadMode = PlaylistMode.valueOf(json.getString("loadMode"));
			playlist.playMode = PlayMode.valueOf(json.getString("playMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.currentIndex = json.getInt("currentIndex");
			final JSONArray order = json.getJSONArray("order");
			for (int i = 0; i < playlist.order.length; i++) {
				playlist.order[i] = order.getInt(i);
			}
			return playlist;
		}

		// null for a missing key, which is how put stores a null value
		private static String getString(JSONObject json, String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}
	}
}
