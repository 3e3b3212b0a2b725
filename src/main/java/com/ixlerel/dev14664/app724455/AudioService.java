package com.ixlerel.dev14664.app724455;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev14664.app724455.Playlist.PlayMode;
import com.ixlerel.dev14664.app724455.Playlist.RepeatMode;

import java.io.IOException;

/**
 * Plays the current item of the playlist it is handed, one MediaPlayer per track. The screens bind
 * it to read its state and start it with the actions of the get…Action() methods; it answers with
 * local broadcasts. While playing it runs in the foreground with a notification that reopens the
 * screen of the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PLAY = "com.ixlerel.dev14664.app724455.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.ixlerel.dev14664.app724455.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.ixlerel.dev14664.app724455.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.ixlerel.dev14664.app724455.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.ixlerel.dev14664.app724455.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.ixlerel.dev14664.app724455.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14664.app724455.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlerel.dev14664.app724455.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_TITLE = "com.ixlerel.dev14664.app724455.extra.TITLE";
	private static final String EXTRA_STATE = "com.ixlerel.dev14664.app724455.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "com.ixlerel.dev14664.app724455.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_POSITION = "com.ixlerel.dev14664.app724455.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlerel.dev14664.app724455.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev14664.app724455.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "com.ixlerel.dev14664.app724455.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.ixlerel.dev14664.app724455.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlerel.dev14664.app724455.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.ixlerel.dev14664.app724455.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.ixlerel.dev14664.app724455.broadcast.ERROR";

	private static final String NOTIFICATION_CHANNEL = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * A track that fails is tried this many times more before the error is reported.
	 */
	private static final int MAX_RETRIES = 2;

	/**
	 * The running service, for the playlist managers' static calls. Only touched on the main
	 * thread.
	 */
	private static AudioService instance;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Failures in a row of the current track. The screens reset it whenever they hand over a
	 * playlist or the user chooses a track.
	 */
	public int retryCount;

	private volatile State state = State.Stopped;
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile boolean streaming;
	private MediaPlayer player;
	private String nowPlayingText;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private boolean stopAfterCurrent;

	/**
	 * A PLAY for a playlist the service does not hold waits here until onPlaylistLoaded brings
	 * that playlist.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private PendingIntent pendingLoadIntent;

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		nowPlayingText = getString(R.string.no_track);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The playlist is loaded first, then the track is played by onPlaylistLoaded.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				String title = intent.getStringExtra(EXTRA_TITLE);
				if (title != null) {
					setNowPlayingText(title);
				}
				sendLoadIntent();
			} else if (state == State.Paused && currentItem != null && (index == -1 || playlist != null && currentItem.matches(playlist.getItem(index)))) {
				resume();
			} else if (playlist != null) {
				play(index != -1 ? index : 0);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.moveToPrevious()) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	// Playlist managers ---------------------------------------------------------------------------

	/**
	 * Called by the playlist managers on their worker thread after a playlist was loaded. A PLAY
	 * that waits for this playlist now plays its track.
	 */
	public static void onPlaylistLoaded(final Playlist playlist) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && playlist != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(playlist.id)) {
					service.pendingPlaylistId = null;
					service.pendingLoadIntent = null;
					service.setPlaylist(playlist);
					service.play(service.pendingTrackIndex);
				}
			}
		});
	}

	/**
	 * Called by the playlist managers on their worker thread after an expansion, with the
	 * expanded playlist. A PLAY that waits for this playlist asks for it again,
	 * since the manager saves the expanded playlist before it handles the load.
	 */
	public static void onPlaylistExpanded(final Playlist playlist) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && playlist != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(playlist.id)) {
					service.sendLoadIntent();
				}
			}
		});
	}

	private void sendLoadIntent() {
		if (pendingLoadIntent != null) {
			try {
				pendingLoadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}

	// Playback ------------------------------------------------------------------------------------

	/**
	 * Prepares the item at the index: an asset through its file descriptor under the playlist
	 * folder, anything else (a file path, a remote file or a live stream) by its uri.
	 */
	private void play(int index) {
		Playlist list = playlist;
		if (list == null || !list.isValidIndex(index)) {
			stop();
			return;
		}
		list.setCurrentIndex(index);
		AudioItem item = list.getItem(index);
		releasePlayer();
		currentItem = item;
		streaming = item.isRemote();
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = list.folder;
				String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else {
				player.setDataSource(item.uri);
			}
			setState(State.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (mediaPlayer != player) {
			return;
		}
		retryCount = 0;
		player.start();
		setState(State.Playing);
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	/**
	 * At the end of a track: stop if asked to, otherwise play the track the playlist steps to by
	 * its play and repeat modes, or stop when it has none.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		Playlist list = playlist;
		if (mediaPlayer != player || list == null || stopAfterCurrent) {
			stop();
			return;
		}
		if (list.moveToNext(Playlist.AdvanceReason.AUTOMATIC)) {
			play(list.getCurrentIndex());
		} else {
			stop();
		}
	}

	/**
	 * A failing track is tried again up to MAX_RETRIES times; then the error is broadcast and
	 * playback stops.
	 */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		if (mediaPlayer != player) {
			return true;
		}
		AudioItem item = currentItem;
		Playlist list = playlist;
		if (retryCount < MAX_RETRIES && list != null) {
			retryCount++;
			play(list.getCurrentIndex());
			return true;
		}
		stop();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, item != null ? item.title : ""));
		broadcast(intent);
		return true;
	}

	private void resume() {
		if (player != null) {
			player.start();
			setState(State.Playing);
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	private void pause() {
		if (state == State.Playing && player != null) {
			player.pause();
			setState(State.Paused);
			stopForeground(false);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		stopForeground(true);
		if (state != State.Stopped) {
			setState(State.Stopped);
		}
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * The notification shows the track and reopens the screen that owns the playlist.
	 */
	private Notification buildNotification() {
		NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOngoing(true);
		Playlist list = playlist;
		if (list != null && list.activityClassName != null) {
			Intent intent = new Intent();
			intent.setClassName(this, list.activityClassName);
			intent.putExtra("fromNotification", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	// Broadcasts ----------------------------------------------------------------------------------

	private void setState(State newState) {
		state = newState;
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	// Bound clients -------------------------------------------------------------------------------

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * True when the current item comes from the network.
	 */
	public boolean isStreaming() {
		return streaming && currentItem != null;
	}

	/**
	 * True from the start of preparing a track until it stops.
	 */
	public boolean isTrackLoaded() {
		return state != State.Stopped;
	}

	/**
	 * The position in ms, or -1 while no track is prepared.
	 */
	public int getCurrentPosition() {
		if (player == null || (state != State.Playing && state != State.Paused)) {
			return -1;
		}
		return player.getCurrentPosition();
	}

	/**
	 * The length of the track in ms, or -1 while unknown.
	 */
	public int getDuration() {
		if (player == null || (state != State.Playing && state != State.Paused)) {
			return -1;
		}
		int duration = player.getDuration();
		return duration > 0 ? duration : -1;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Keeps the given object, so the screen's later changes to it apply to playback.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setStopAfterCurrent(boolean stopAfterCurrent) {
		this.stopAfterCurrent = stopAfterCurrent;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
		Playlist list = playlist;
		if (list != null) {
			list.repeatMode = mode;
		}
	}

	/**
	 * The repeat mode of the playlist, or the last one set when there is no playlist.
	 */
	public RepeatMode getRepeatMode() {
		Playlist list = playlist;
		return list != null && list.repeatMode != null ? list.repeatMode : repeatMode;
	}

	public PlayMode getPlayMode() {
		Playlist list = playlist;
		return list != null && list.playMode != null ? list.playMode : PlayMode.SEQUENTIAL;
	}

	public void seekTo(int ms) {
		if (player != null && (state == State.Playing || state == State.Paused)) {
			player.seekTo(ms);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, ms);
			broadcast(intent);
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
