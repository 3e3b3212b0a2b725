/*
 * Drives a playlist screen: it shows audio tracks in a RecyclerView, sends play, pause, seek and
 * skip requests to AudioService, and manages track downloads through AudioCacheService. onCreate
 * either builds the playlist directly from resource arrays or asks the PlaylistManager service to
 * load or expand a saved JSON list. That result arrives as a local broadcast handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop undoes each of those steps, so the two must stay paired. The playlist field is shared
 * state that the service connection, broadcasts and menu actions may replace, and setPlaylist or
 * applyPlaylist keep the service's copy aligned with it.
 */
package com.ixlerel.dev14664.app724455;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own control buttons and to row clicks and row context-menu requests from
 * PlaylistAdapter; the row index is the key these callbacks pass on to playTrack and
 * onContextItemSelected.
 */
public class Audioplayer_1588742526_cadafcd4db extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * Label resource id used in the fallback share text; -1 means not yet resolved, and onCreate
	 * looks it up only in that case.
	 */
	int appLabelId = -1;
	/**
	 * Menu group (1 ringtone, 2 notification, 3 alarm) and row index, kept across the rationale
	 * dialog, the system permission prompt and the write-settings screen, because those round
	 * trips return without the original arguments. Both are -1 when nothing is pending and are
	 * reset after every outcome.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private Toast toast = null;
	/**
	 * Tints for the controls. applyColors replaces both, except that activeColor keeps this
	 * starting value when it is passed -1 and the theme has no toolbar_theme attribute;
	 * inactiveColor is always overwritten, at least with activeColor.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound is true from onServiceConnected until onStop or onServiceDisconnected;
	 * serviceBinding covers the gap after bindService before the connection arrives. onStop checks
	 * either flag before unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * True when the resource track types include an expandable entry; the track list then comes
	 * from the PlaylistManager service instead of being built in onCreate, and onStop, onRestart
	 * and the refresh item act on it. Saved in the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both a playlist and the service are available;
	 * onServiceConnected and refreshAdapter read it and clear it after acting.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when showRefreshAction runs before the options menu has created refreshItem;
	 * onCreateOptionsMenu then starts the spinner.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needsRefresh;
	private MenuItem refreshItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private View trackInfoView;
	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean showShare = true;
	private boolean showShareAction = true;
	private boolean retainingConfig;
	/**
	 * Visibility the blinker's next tick applies to the current-time label.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * Self-rescheduling position poller: each run copies the service position to the seek bar and
	 * time label, and posts itself again after 1000 ms only while the service reports playing, so
	 * the loop ends on pause or stop. onStop nulls seekBar, which also ends the loop at its next
	 * run.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();

					// -1 means the service has no position; the seek bar clamps a negative
					// progress to 0, and the label is reset to 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);

						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);

						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// update once/second while playing
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * True while the track info dialog (id 2) is open; its OK and cancel listeners clear it. It is
	 * saved so that a recreated screen with the dialog up asks for a zero max age when loading the
	 * playlist.
	 */
	boolean showingTrackInfo;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioServiceReceiver playerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Started when the cache service connects and cancelled in onStop.
	 */
	private Audioplayer_1588742526_cadafcd4db.CacheStatusTask cacheStatusTask;
	/**
	 * Last text passed to setTrackTitle, including the no_track text; saved and restored so the
	 * title survives recreation, and compared with no_track to decide whether the service's
	 * now-playing text may overwrite it.
	 */
	private String statusText;
	/**
	 * Receives the AudioService instance through ServiceBinder.serviceRef; once connected it
	 * refreshes the controls, restarts the pause blink, reconciles the activity's playlist with
	 * the service's and runs any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The checks below treat a null result from serviceRef.get() as possible, even though
			// serviceBound is already set.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// Reconnecting to a paused playback of this list restarts the blinking time label.
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					// connected to service and currently playing current
					// playlist
					if (audioService.getState() == AudioService.State.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			}

			// Three cases: the service holds no list or an empty one, so it takes this one; it
			// holds a matching list, so the activity adopts the service's instance and both share
			// index and state; or it plays another list, which is left untouched.
			if (playlist != null) {
				if (audioService != null) {
					Playlist storedPlaylist = audioService.getPlaylist();

					if (storedPlaylist == null || storedPlaylist.getTrackCount() == 0) {
						// store new playlist to service
						audioService.setPlaylist(playlist);
						// Every place that hands a playlist to the service also resets retryCount
						// to 0, and in most places clears the stop-after-current flag.
						audioService.retryCount = 0;
						audioService.setStopAfterCurrent(false);
					} else if (playlist.matches(storedPlaylist)) {
						playlist = storedPlaylist;
						audioService.retryCount = 0;
						audioService.setStopAfterCurrent(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(storedPlaylist);
						}
					}

					// An explicit AutoPlayTrack index from the launching intent wins over the
					// first-track request; each is cleared after one use, so a later reconnect
					// does not play it again.
					if (autoPlayIndex >= 0) {
						playTrack(autoPlayIndex);
						autoPlayIndex = -1;
						autoPlayPending = false;
					} else {
						if (autoPlayPending) {
							playTrack(0);
							autoPlayPending = false;
						}
					}
				}
			}

			// Runs after the possible playlist swap, so the shuffle and repeat icons reflect the
			// preferences or the adopted list.
			updateModeButtons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * True only while a service reference exists and its playlist matches the activity's; used
	 * throughout to decide whether service state applies to this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * When the cache service connects, it selects the shared cache file, merges the per-activity
	 * cache file through mergeAndDeleteCache, and only then starts CacheStatusTask to reconcile
	 * cache entries with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
					.get();
			cacheBound = true;
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audioplayer_1588742526_cadafcd4db_cache.dat");

			// The task receives the activity through a field rather than as an execute argument;
			// execute runs doInBackground on a background thread.
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.activity = Audioplayer_1588742526_cadafcd4db.this;
			cacheStatusTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheServiceApi = null;
		}

	};

	private CacheServiceApi cacheServiceApi;
	/**
	 * Each tick flips the current-time label between visible and invisible; playback entering
	 * Paused starts it, and stopBlinking stops it and leaves the label visible.
	 */
	private ProgressBlinker blinker = new ProgressBlinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Last swatch colour reported other than -1, used as the controls' background.
	 */
	private int swatchColor;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1588742526_cadafcd4db_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Inflates the controls, wires the buttons, sets up the list, restores saved state, reads the
	 * autoplay extra and then either starts a PlaylistManager load or builds the list directly.
	 * Service binding and receiver registration are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		int titleResId = R.string.Audioplayer_1588742526_cadafcd4db_activity_title;
		setToolbarTitle(titleResId);

		// setInflatedId(NO_ID) lets the inflated layout keep its own root id instead of taking a
		// new one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each control is optional in the layout; only those present get this activity as their
		// click listener.
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = ((ImageButton) findViewById(R.id.next));
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = ((ImageButton) findViewById(R.id.indicator_repeat));
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView; playTrack and the broadcast receivers use it
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
			appLabelId = AppLabels.getLabelId(this);

		boolean showingTrackInfoNow;

		// Restores the dialog and title state written by onSaveInstanceState, so the keys must
		// match the ones used there. A saved pendingTrackInfo means an info load was in progress,
		// so the screen counts as showing track info.
		if (savedInstanceState != null) {
			showingTrackInfoNow = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackInfoNow;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackInfo != null) {
				showingTrackInfoNow = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back on screen; setTrackTitle also records it in statusText
			// again.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// These flags restore the refresh spinner and the refresh item's presence;
			// playlistExpandable may be recomputed below when the manager is idle.
			this.startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingTrackInfoNow = false;
		}

		Intent intent = getIntent();

		// An AutoPlayTrack of -1, the default, means no explicit track; the index is consumed
		// later by onServiceConnected or refreshAdapter.
		if (intent != null) {
			autoPlayIndex = intent
					.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the PlaylistManager is idle, the screen starts its own work now; otherwise a load or
		// expansion is already running, and its broadcast reaches PlaylistManagerReceiver once
		// onStart registers it.
		if (!Audioplayer_1588742526_cadafcd4db_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasExpandableTracks(this,
					R.array.Audioplayer_1588742526_cadafcd4db_track_types,
					R.array.Audioplayer_1588742526_cadafcd4db_track_files);

			if (playlistExpandable) {
				needsRefresh = true;
				// Maximum age of the saved list: 86,400,000 ms, which is 24 h, on a normal start,
				// while recreation with the track info dialog open or loading passes 0.
				long delay = (!showingTrackInfo && !showingTrackInfoNow) ? 86400000L : 0L;
				loadPlaylist(delay);
			} else {
				// load built-in track list
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
						this);
				// Same playlistId that expandPlaylist uses, so the built and expanded lists carry
				// the same id.
				builder.playlistId = "Audioplayer_1588742526_cadafcd4db/playlist_2";

				Playlist.PlaylistExpander resourceBuilder = builder
						.addTracks(this,
								R.array.Audioplayer_1588742526_cadafcd4db_track_files,
								R.array.Audioplayer_1588742526_cadafcd4db_track_titles,
								R.array.Audioplayer_1588742526_cadafcd4db_track_descriptions,
								R.array.Audioplayer_1588742526_cadafcd4db_track_types);
				// Play and repeat modes come from the saved preferences, which getPlayMode and
				// getRepeatMode read first.
				resourceBuilder.loadMode = Playlist.PlaylistMode.AUTOMATIC;
				resourceBuilder.playMode = getPlayMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// After recreation the restored flags are kept; only a fresh start recomputes them
			// while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.hasExpandableTracks(this,
								R.array.Audioplayer_1588742526_cadafcd4db_track_types,
								R.array.Audioplayer_1588742526_cadafcd4db_track_files);
				needsRefresh = playlistExpandable;
			}

			// Only an expansion, not a plain load, shows the refresh spinner.
			if (Audioplayer_1588742526_cadafcd4db_PlaylistManager
					.isExpanding(this)) {
				// playlist manager is working - show Refresh
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdsHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// detect current screen rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no toolbar colour is known yet, so the colours come from the theme.
		applyColors(-1);
	}

	/**
	 * Computes activeColor and inactiveColor and tints the controls: play, pause, prev, next,
	 * title and both times use activeColor, while shuffle and repeat get inactiveColor until
	 * applyShuffleIcon or applyRepeatIcon re-tints them. A toolbarColor of -1 derives the
	 * foreground from the toolbar theme; any other value is used as is.
	 */
	private void applyColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarTheme = DisplayUtils.getAttributeResourceId(this,
					R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				int color = DisplayUtils.getThemeColor(this,
						toolbarTheme);
				activeColor = DisplayUtils.getForegroundColor(color);
			}
		} else {
			activeColor = toolbarColor;
		}

		inactiveColor = activeColor;

		int toolbarTheme = DisplayUtils.getAttributeResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int themeColor = DisplayUtils.getThemeColor(this,
					toolbarTheme);
			// The secondary colour depends on both the theme colour and activeColor, so it is
			// computed after activeColor is final.
			inactiveColor = DisplayUtils.getSecondaryColor(
					themeColor, activeColor);
		}

		ImageView playButton = ((ImageView) findViewById(R.id.play));

		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = ((ImageView) findViewById(R.id.pause));

		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleLabel = ((TextView) findViewById(R.id.track_title));

		if (titleLabel != null) {
			titleLabel.setTextColor(activeColor);
		}

		TextView timeCurrentLabel = ((TextView) findViewById(R.id.time_current));

		if (timeCurrentLabel != null) {
			timeCurrentLabel.setTextColor(activeColor);
		}

		ImageView prevButton = ((ImageView) findViewById(R.id.prev));

		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = ((ImageView) findViewById(R.id.next));

		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = ((ImageView) findViewById(R.id.indicator_shuffle));

		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = ((ImageView) findViewById(R.id.indicator_repeat));

		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalLabel = ((TextView) findViewById(R.id.time_total));

		if (totalLabel != null) {
			totalLabel.setTextColor(activeColor);
		}
	}

	/**
	 * A swatch of -1 leaves the stored swatch and the controls' background unchanged, while
	 * toolbarColor is still passed on, where -1 again selects theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
		}

		if (swatchColor != -1) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}

		applyColors(toolbarColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Builds the lowercase event name, audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the playback and cache services, registers the three local receivers and refreshes the
	 * controls; onStop reverses each step.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bindService between this call and onServiceConnected.
		// Both flags are reset in onStop.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.ixlerel.dev14664.app724455.audio.action.START",
					null, this, AudioService.class);
			// PLAYER_TYPE 0 is the same value the play button and the context-menu play intents
			// send.
			intent.putExtra("com.ixlerel.dev14664.app724455.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bound on every start without a flag; onStop unbinds it unconditionally, so each onStart
		// must be followed by exactly one onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection,
				Context.BIND_AUTO_CREATE);

		// Each receiver is created only when null, and onStop sets it back to null, so one
		// registration exists per start and stop pair.
		if (playerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.ixlerel.dev14664.app724455.broadcast.STATE_CHANGED");

			intentFilter
					.addAction("com.ixlerel.dev14664.app724455.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.ixlerel.dev14664.app724455.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.ixlerel.dev14664.app724455.broadcast.TRACK_CHANGED");
			intentFilter
					.addAction("com.ixlerel.dev14664.app724455.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playerReceiver = new AudioServiceReceiver();
			if (playerReceiver != null) {
				localBroadcast.registerReceiver(playerReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.ixlerel.dev14664.app724455.SetRingtoneService.RINGTONE_SET");

			intentFilter
					.addAction("com.ixlerel.dev14664.app724455.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(
						ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter
					.addAction("com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(
						playlistReceiver, intentFilter);
			}
		}

		// Runs with whatever service reference is already held, possibly one kept from before the
		// last stop; onServiceConnected runs it again once the new connection arrives.
		updatePlaybackUi();
	}

	/**
	 * Only expandable playlists react: an EXPANDED status reruns the expansion and SAVED reloads
	 * the saved file with a 24 h maximum age; other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdsHelper.refresh();

			LoadStatus status = Audioplayer_1588742526_cadafcd4db_PlaylistManager
					.getStatus(this);

			if (status == LoadStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == LoadStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the list position and a playback snapshot before the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScroll();

		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdsHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, then stops the cache
	 * task, releases both services and the receivers, and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audioplayer_1588742526_cadafcd4db_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylistState();
			}
		}

		// Cancelling stops the status task's loop at its next isCancelled check.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// unbindService is called only after bindService, also when the connection has not come
		// yet. Calling it on a connection that was never bound throws IllegalArgumentException.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		unbindService(cacheConnection);

		if (playerReceiver != null) {
			localBroadcast.unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these makes the next setTrackTitle and updatePlaybackUi look them up again; a
		// null seekBar also ends seekBarUpdater at its next run.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Cancels any running track info load and drops the service reference before the base class
	 * tears down.
	 */
	@Override
	public void onDestroy() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		pendingTrackInfo = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Marks that the activity is being retained across a configuration change; onPause resets the
	 * mark to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The info dialog's scroll offset is captured only while
	 * it is showing and its view exists; otherwise no TrackInfoScrollY is written and onCreate
	 * falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView
						.findViewById(R.id.scrollview);

				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the PlaylistManager to expand the resource track list. It publishes a built-in playlist
	 * with no tracks added, but with this screen's id and modes, as the manager's current
	 * playlist, passes the resource array ids and the JSON file name, and asks for a save
	 * afterwards. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and the
	 * spinner shown here stays until one of those hides it.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent(
				"com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audioplayer_1588742526_cadafcd4db_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.playlistId = "Audioplayer_1588742526_cadafcd4db/playlist_2";
		builder.loadMode = Playlist.PlaylistMode.AUTOMATIC;
		builder.playMode = getPlayMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Playlist builtInList = builder.build();

		Audioplayer_1588742526_cadafcd4db_PlaylistManager
				.setCurrentPlaylist(builtInList);

		expandPlaylistIntent
				.putExtra(
						"com.ixlerel.dev14664.app724455.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audioplayer_1588742526_cadafcd4db_track_files);
		expandPlaylistIntent
				.putExtra(
						"com.ixlerel.dev14664.app724455.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audioplayer_1588742526_cadafcd4db_track_titles);
		expandPlaylistIntent
				.putExtra(
						"com.ixlerel.dev14664.app724455.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audioplayer_1588742526_cadafcd4db_track_descriptions);

		expandPlaylistIntent
				.putExtra(
						"com.ixlerel.dev14664.app724455.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audioplayer_1588742526_cadafcd4db_track_types);
		expandPlaylistIntent.putExtra(
				"com.ixlerel.dev14664.app724455.PlaylistManager.extra.FILENAME",
				"Audioplayer_1588742526_cadafcd4db_playlist.json");
		expandPlaylistIntent
				.putExtra(
						"com.ixlerel.dev14664.app724455.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);

		startService(expandPlaylistIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and afterwards swaps the playlist into it, restores the
	 * saved scroll row, and then runs a pending autoplay if the service is known.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audioplayer_1588742526_cadafcd4db));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// restore list scroll position
		restoreScroll();

		if (playlist != null) {
			if (audioService != null) {
				// autoplay of the track requested by the intent
				if (autoPlayIndex >= 0) {
					boolean tracksAreTheSame = playlist.matches(audioService
							.getPlaylist());
					// && binds tighter than ||, so this reads stopped, or paused on a different
					// list. Example: a stopped service plays the track, paused on a matching list
					// does not, paused on another list does, and playing does not.
					if (audioService.isStopped() || audioService.isPaused()
							&& !tracksAreTheSame) {
						playTrack(autoPlayIndex);
					}
					// Cleared even when nothing was played; without a service both pending
					// requests stay for onServiceConnected.
					autoPlayIndex = -1;
				} else if (autoPlayPending) {
					// default autoplay of the first track
					boolean tracksAreTheSame = playlist.matches(audioService
							.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused()
							&& !tracksAreTheSame) {
						playTrack(0);
					}
				} else {
					// No autoplay is pending, so the reset below is skipped.
					return;
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Row tap from the adapter; a negative index is ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * -1 means no track was requested by the launching intent.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Marks the row current in the activity playlist. Then, only if the adapter has an item at
	 * that index and the service is known, it hands the playlist to the service and sends its play
	 * action with the index, also binding with that same intent when the service is not bound.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item comes from the adapter, not the playlist; with no adapter or no item nothing is
		// sent, though the current index has already changed.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = adapter != null ? (AudioItem) adapter
				.getItem(index)
				: null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setStopAfterCurrent(false);

				Intent intent = new Intent(
						audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra(
						"com.ixlerel.dev14664.app724455.extra.TRACK_INDEX",
						index);
				startService(intent);

				// Clearing titleView makes updatePlaybackUi take the service's now-playing text
				// for the new track.
				titleView = null;

				if (!serviceBound) {
					serviceBinding = true;

					bindService(intent, audioConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * A named preferences file, unlike the per-activity getPreferences used for the scroll row, so
	 * any code opening the same name sees the stored shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.ixlerel.dev14664.app724455.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service and the activity playlist, updates the icon and
	 * stores it by enum name; a toast shows only for non-empty override text, which menu callers
	 * leave null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastTextOverride) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		applyRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastTextOverride != null && toastTextOverride.length() > 0)
			showToast(toastTextOverride);
	}

	/**
	 * Shuffles the activity list, then shuffles the service's list only if its order differs from
	 * the activity list; when both already have the same order, for example because they are one
	 * instance shuffled just above, the service list is left as is.
	 */
	private void setPlayMode(Playlist.PlayMode playMode, String toastTextOverride) {
		if (playlist != null) {
			playlist.playMode = playMode;

			if (playMode == Playlist.PlayMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService
				.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.playMode = playMode;

			if (playMode == Playlist.PlayMode.SHUFFLE) {
				boolean shuffleIsDifferent = playlist != null ? !servicePlaylist
						.hasSameOrder(playlist) : true;

				if (shuffleIsDifferent) {
					servicePlaylist.shuffle();
				}
			}
		}

		applyShuffleIcon(playMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						playMode.name());
				editor.commit();
			}
		}

		if (toastTextOverride != null && toastTextOverride.length() > 0)
			showToast(toastTextOverride);
	}

	/**
	 * The preference is read first, and readRepeatPref returns null only when getPrefs does, so
	 * the playlist, service and OFF fallbacks apply only in that case.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readRepeatPref();

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the last fallback.
	 */
	private Playlist.PlayMode getPlayMode() {
		Playlist.PlayMode playMode = readPlayModePref();

		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.playMode;
			} else if (audioService != null) {
				playMode = audioService.getPlayMode();
			} else {
				playMode = Playlist.PlayMode.SEQUENTIAL;
			}
		}

		return playMode;
	}

	/**
	 * A missing key gives OFF. The stored string must be a RepeatMode constant name, as
	 * setRepeatMode writes it with name(); Enum.valueOf throws IllegalArgumentException for any
	 * other value.
	 */
	private Playlist.RepeatMode readRepeatPref() {
		SharedPreferences prefs = getPrefs();
		String repeatMode = "";

		if (prefs != null) {
			repeatMode = prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());

			return Playlist.RepeatMode.valueOf(repeatMode);
		}
		
		return null;
	}

	/**
	 * Same rule as readRepeatPref, with SEQUENTIAL as the default name.
	 */
	private Playlist.PlayMode readPlayModePref() {
		SharedPreferences prefs = getPrefs();
		String playMode = "";

		if (prefs != null) {
			playMode = prefs.getString("PLAYLIST_MODE",
					Playlist.PlayMode.SEQUENTIAL.name());

			return Playlist.PlayMode.valueOf(playMode);
		}
		
		return null;
	}

	/**
	 * Row index written by saveScroll into this activity's own preferences; 0 when none was saved.
	 */
	private void restoreScroll() {
		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null) {
			int savedIndex = sharedPrefs.getInt("listIndex", 0);

			// restore list scroll position
			if (layoutManager != null)
				layoutManager.scrollToPosition(savedIndex);
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's player state and current index when
	 * a playlist exists.
	 */
	private void saveScroll() {
		if (layoutManager != null) {
			int selectedIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION means no row is fully visible.
			if (selectedIndex == RecyclerView.NO_POSITION) {
				// fallback to zero if all items are larger than view
				selectedIndex = 0;
			}

			// save adapter state
			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", selectedIndex);

					if (playlist != null) { 
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Shows share as a toolbar action when showShareAction is set and removes it otherwise; keeps
	 * refresh only while needsRefresh and starts its spinner if one was requested before the menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem itemShare = menu.findItem(R.id.share);

			if (itemShare != null) {
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (itemShare != null) {
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemShare
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// remove share action
			menu.removeItem(R.id.share);
		}

		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, checks the submenu entries matching the current modes; any play
	 * mode other than SEQUENTIAL checks the shuffle-on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem itemShuffle = menu.findItem(R.id.shuffle_mode);

		if (itemShuffle != null) {
			SubMenu subShuffle = itemShuffle.getSubMenu();

			if (subShuffle != null) {
				Playlist.PlayMode playMode = getPlayMode();

				MenuItem itemButton = subShuffle.findItem(playMode == Playlist.PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);

				if (itemButton != null) {
					itemButton.setChecked(true);
				}
			}
		}

		MenuItem itemRepeat = menu.findItem(R.id.repeat_mode);

		if (itemRepeat != null) {
			SubMenu subRepeat = itemRepeat.getSubMenu();

			if (subRepeat != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Unknown repeat modes fall to the OFF entry, as in applyRepeatIcon.
				int repeatId;
				switch (repeatMode) {
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					repeatId = R.id.repeat_mode_off;
					break;
				}

				MenuItem itemButton = subRepeat.findItem(repeatId);

				if (itemButton != null) {
					itemButton.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle entries leave itemHandled false, so the base class also receives them after the mode
	 * changes. Repeat entries act only with a playlist; without one they fall through to the base
	 * class unchanged.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			itemHandled = true;
			break;
		case R.id.refresh:
			saveScroll();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			itemHandled = true;
			break;
		case R.id.shuffle_mode_off: {
			setPlayMode(Playlist.PlayMode.SEQUENTIAL, null);
			itemHandled = false;
		}
			break;
		case R.id.shuffle_mode_on: {
			setPlayMode(Playlist.PlayMode.SHUFFLE, null);
			itemHandled = false;
		}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {

				setRepeatMode(Playlist.RepeatMode.OFF, null);

				itemHandled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {

				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

				itemHandled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				itemHandled = true;
			}

			break;
		case R.id.share:

			// A loaded track gives the listening_to text with the now-playing title, unless that
			// title is the no_track text, followed outside that text by the track URI when
			// shareable; otherwise the selected playlist item is described. If both give nothing,
			// the app label is shared.
			String shareDescription = "";

			if (audioService != null && audioService.isTrackLoaded()) {
				// share current track

				String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						shareDescription = getString(
								R.string.listening_to,
								title);
					}
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null) {
					if (currentItem.hasShareableUri()) {
						if (shareDescription.length() > 0)
							shareDescription = shareDescription + " ";

						shareDescription = shareDescription + currentItem.uri;
					}
				}
			} else {
				// share current playlist selection
				if (playlist != null) {
					int selectedIndex = playlist.getCurrentIndex();

					// share selected track

					if (selectedIndex != -1) {
						// describeTrack already wraps its result in listening_to and places the
						// URI inside it.
						shareDescription = describeTrack(playlist.getCurrentItem());
					}
				}
			}

			if (shareDescription.length() == 0) {
				shareDescription = getString(R.string.listening_to,
						AppLabels.getLabel(this, appLabelId));
			}

			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");

			intent.putExtra("android.intent.extra.TEXT", shareDescription);
			startActivity(intent);
			itemHandled = true;
			break;
		case R.id.stop:

			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());

				startService(stopIntent);
			}

			itemHandled = true;

			break;
		}

		if (!itemHandled) {
			itemHandled = super.onOptionsItemSelected(item);
		}

		return itemHandled;
	}

	/**
	 * Adds entries whose group id selects the action (6 info, 1 ringtone, 2 notification, 3 alarm,
	 * 4 share) and whose item id is the row index, which onContextItemSelected decodes. An invalid
	 * index adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			int headerStringId = R.string.audio_context_menu_title;

			AudioItem item = playlist.getItem(index);

			if (item != null) {
				String itemTitle = item.title;
				menu.setHeaderTitle(itemTitle);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(headerStringId);
			}

			// Ringtone is offered only on phone-capable devices; setSound checks this again.
			if (showRingtone && isPhoneCapable()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (showNotification) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarm) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (showShare) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reads the group id as the action and the item id as the row index; an id of -1 and unknown
	 * groups go to the base class, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();

		if (index != -1) {

			AudioItem audioItem;
			int group = item.getGroupId();

			switch (group) {
			// Sound groups 1 to 3 need WRITE_SETTINGS first; without it, requestWriteSettings
			// shows the rationale and onActivityResult later resumes through requestSound.
			case 1:

				if (showRingtone) {
					if (canWriteSettings()) {
						requestSound(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2:

				if (showNotification) {
					if (canWriteSettings()) {
						requestSound(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3:

				if (showAlarm) {
					if (canWriteSettings()) {
						requestSound(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			case 4:

				if (showShare) {
					Intent intent = null;

					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareDescription = describeTrack(audioItem);

							if (shareDescription.length() == 0) {
								shareDescription = getString(
										R.string.listening_to,
										AppLabels.getLabel(this, appLabelId));
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");

							intent.putExtra("android.intent.extra.TEXT",
									shareDescription);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:

				// show track info screen
				if (playlist != null) {
					AudioItem audioItem2 = playlist.getItem(index);
					if (audioItem2 != null) {
						pendingTrackInfo = audioItem2;
						// Dialog 3 is the progress dialog; its onPrepareDialog starts the load for
						// pendingTrackInfo.
						showDialog(3);
					}
				}
				break;
			// Download with autoplay, only for remote tracks that are not live streams. It builds
			// a PendingIntent that starts AudioService with the track index, playlist id, manager
			// prefix and title, and nests a second PendingIntent that reloads the saved playlist
			// file.
			case 11:

				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (!audioItem.type.isLiveStream()) {

								// A fresh request code keeps this PendingIntent distinct:
								// PendingIntent matching ignores extras, so with flags 0 an
								// earlier one for the same action and target would be returned
								// with its old track index.
								int requestCode = RequestCodeGenerator.next();

								Playlist playlist = this.playlist;

								String title = audioItem.title;
								Intent playIntent = new Intent(
										"com.ixlerel.dev14664.app724455.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent
										.putExtra(
												"com.ixlerel.dev14664.app724455.extra.TRACK_INDEX",
												index);
								playIntent
										.putExtra(
												"com.ixlerel.dev14664.app724455.extra.PLAYER_TYPE",
												0);
								if (playlist != null) {
									playIntent
											.putExtra(
													"com.ixlerel.dev14664.app724455.extra.PLAYLIST_ID",
													playlist.id);
								}
								playIntent
										.putExtra(
												"com.ixlerel.dev14664.app724455.extra.PLAYLIST_MANAGER_PREFIX",
												Audioplayer_1588742526_cadafcd4db_PlaylistManager
														.getActionPrefix());

								if (title != null && !title.isEmpty()) {
									playIntent
											.putExtra(
													"com.ixlerel.dev14664.app724455.extra.TITLE",
													title);
								}

								Intent playlistLoadIntent = Audioplayer_1588742526_cadafcd4db_PlaylistManager
										.createLoadIntent(this,
												"Audioplayer_1588742526_cadafcd4db_playlist.json");
								playIntent
										.putExtra(
												"com.ixlerel.dev14664.app724455.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent
														.getService(
																this,
																RequestCodeGenerator
																		.next(),
																playlistLoadIntent,
																0));

								final PendingIntent autoplayIntent = PendingIntent
										.getService(this, requestCode,
												playIntent, 0);
								if (autoplayIntent != null) {
									// With the cache service bound the download starts directly;
									// otherwise a DOWNLOAD intent carries the same URI, autoplay
									// flag and PendingIntent.
									if (cacheService != null) {
										cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
									} else {
										
										Intent queueIntent = new Intent(
												"com.ixlerel.dev14664.app724455.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);

										queueIntent
												.putExtra(
														"com.ixlerel.dev14664.app724455.extra.FROM_URI",
														audioItem.uri);
										queueIntent
												.putExtra(
														"com.ixlerel.dev14664.app724455.extra.AUTOPLAY",
														true);
										queueIntent
												.putExtra(
														"com.ixlerel.dev14664.app724455.extra.AUTOPLAY_INTENT",
														autoplayIntent);

										startService(queueIntent); 
									}

									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(
											this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
			// Download without autoplay, with the same remote and non-live conditions as group 11.
			case 12:

				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (!audioItem.type.isLiveStream()) {
								
								if (cacheService != null) {
									cacheService.downloadFile(audioItem.uri);
								} else {
								
									Intent downloadIntent = new Intent(
											"com.ixlerel.dev14664.app724455.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

									downloadIntent
											.putExtra(
													"com.ixlerel.dev14664.app724455.extra.FROM_URI",
													audioItem.uri);
									downloadIntent
											.putExtra(
													"com.ixlerel.dev14664.app724455.extra.AUTOPLAY",
													false);

									startService(downloadIntent);
								}
							}
						}
					}
				}
				break;
			// Cancelling works only through a bound cache service; there is no intent fallback.
			case 13:

				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:

				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:

				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop (16 and 17) act only when the row is the current track of the list
			// the service is playing.
			case 16:

				if (audioService != null && playlist != null) {
					boolean continueNow = playlist.matches(audioService
							.getPlaylist());

					if (continueNow) {
						// isCurrent is checked only when the activity and the service hold matching
						// playlists, so the service's position refers to this list.
						continueNow = playlist.isCurrent(index);
						if (continueNow) {
							audioService.retryCount = 0;
							audioService.setStopAfterCurrent(false);

							Intent intent = new Intent(
									audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
				}

				break;
			case 17:

				if (audioService != null && playlist != null) {
					boolean continueNow = playlist.matches(audioService
							.getPlaylist());

					if (continueNow) {
						continueNow = playlist.isCurrent(index);
						if (continueNow) {
							audioService.retryCount = 0;
							audioService.setStopAfterCurrent(false);

							Intent intent = new Intent(
									audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
				}

				break;
			// Seeks to 0 when the row is the service's current track, and in either branch resets
			// the cached progress while a cache service is bound; rows are redrawn only when one
			// of those happened.
			case 18:

				if (audioService != null && playlist != null) {
					boolean continueNow = playlist.matches(audioService
							.getPlaylist());
					boolean cacheStatusChanged = false;

					if (continueNow) {
						continueNow = playlist.isCurrent(index);
					}

					if (continueNow) {
						audioService.retryCount = 0;
						audioService.setStopAfterCurrent(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							// Resets the track's download progress to 0 once the chosen row is
							// the current track, as long as a cache service is bound.
							cacheService.setProgress(playlist.getItemUri(index), 0);
						}

						cacheStatusChanged = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(index), 0);

						cacheStatusChanged = true;
					}

					if (cacheStatusChanged) {
						// force visible rows to redraw now queue order
						// has changed
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			// Deletes the cached file directly or through a DELETE intent to the cache service.
			case 19:

				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.ixlerel.dev14664.app724455.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);

							deleteIntent
									.putExtra(
											"com.ixlerel.dev14664.app724455.extra.FROM_URI",
											audioItem.uri);

							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * The menu group doubles as the permission request code, so onRequestPermissionsResult can map
	 * the answer back. With storage permission already granted the sound is set at once and the
	 * pending values cleared; otherwise they stay set until the dialog or prompt resolves.
	 */
	private void requestSound(int type, int index) {
		pendingType = type;
		pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							"android.permission.WRITE_EXTERNAL_STORAGE")) {
				// The rationale's OK requests the permission with pendingType as its code; the
				// other button or cancelling clears the pending values.
				showRationale(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audioplayer_1588742526_cadafcd4db.this,
													new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
													pendingType);
									break;
								default:
									pendingType = -1;
									pendingIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
						type);
			}
		} else {
			switch (type) {
			case 1:
				setSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				// The menu type and the setSound type differ for alarms: menu type 3 maps to
				// TYPE_ALARM. getSoundName accepts only the three sound types, and throws on
				// anything else.
				setSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument;
	 * cancelling the dialog goes to the separate cancel listener.
	 */
	private void showRationale(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create();
		dialog.show();

	}

	/**
	 * Codes 1 to 3 come from requestSound; a grant applies the matching sound to pendingIndex,
	 * since the index does not travel with the request. Pending values are cleared afterwards for
	 * every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		case 2:

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		case 3:

			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The alarm request code 3 is translated to TYPE_ALARM, the same mapping
				// requestSound uses when permission is already held.
				setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			}

			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Stores the pending action and explains the need; OK opens the system screen that manages
	 * this package's write-settings permission with request code 50, and onActivityResult
	 * continues from there.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingType = type;
		pendingIndex = index;

		showRationale(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri
									.parse("package:com.ixlerel.dev14664.app724455"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Before Android 6.0 this permission is granted at install time, so the check always passes
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Posts its work to the handler created with the activity, so the dialog changes run on that
	 * handler's thread whatever thread calls this. The task and pending item are cleared first,
	 * then the progress dialog gives way to the info dialog, which starts at scroll offset 0.
	 */
	void loadTrackInfo(final AudioItem item,
			final ShoutcastMetadata metadata) {
		loadTask = null;
		pendingTrackInfo = null;

		Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog drops the managed progress dialog so it is not shown or
					// restored again.
					removeDialog(3);

					setTrackInfo(item, metadata);

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isNewMetadata(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null URL or one equal to lastBadHtml; onPrepareDialog uses this to skip the
	 * remote metadata load for that URL.
	 */
	private boolean isNewMetadata(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Compared against stream URLs by isNewMetadata and kept across recreation under its bundle
	 * key.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched: set from the context menu, parcelled into the saved state,
	 * and cleared when the load ends, fails or is cancelled.
	 */
	AudioItem pendingTrackInfo;
	TrackInfoTask loadTask;

	/**
	 * Fills the fields onPrepareDialog shows. With metadata, the title gets the song title after
	 * two line separators, so Radio and Tune give Radio, a blank line, then Tune, and the
	 * Shoutcast text lists status, current, peak and maximum listeners and bitrate on five lines.
	 * Artist, album and year are always cleared, so those sections stay hidden.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		// empty() is compared by identity, so only that exact instance means "no metadata".
		boolean hasMetadata = metadata != null
				&& metadata != ShoutcastMetadata.empty();

		if (hasMetadata) {
			String separator = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator +
						metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// Any non-zero serverStatus counts as online.
			String status = getString(metadata.serverStatus != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline);

			String current = getString(
					R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners);

			String peak = getString(
					R.string.metadata_peak_listeners, metadata.peakListeners);

			String maxLimit = getString(
					R.string.metadata_max_listeners, metadata.maxListeners);

			String bitrate = getString(
					R.string.metadata_bitrate, metadata.bitrate);

			StringBuilder shoutcastDescription = new StringBuilder();

			shoutcastDescription.append(status).append(separator);
			shoutcastDescription.append(current).append(separator);
			shoutcastDescription.append(peak).append(separator);
			shoutcastDescription.append(maxLimit).append(separator);
			shoutcastDescription.append(bitrate);

			trackInfoShoutcast = shoutcastDescription.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
	}

	/**
	 * Id 2 builds the info dialog and keeps its view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; id 3 is an indeterminate progress dialog whose cancel stops the running
	 * load. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progressDialog;

		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,
								int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(
					R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Acts only while a load is running; cancelling after it finished
							// leaves the state alone.
							if (loadTask != null) {
								loadTask
										.cancel(true);
								loadTask = null;
								pendingTrackInfo = null;

								removeDialog(3);
							}
						}
					});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Text shown by the info dialog, set by setTrackInfo or restored from the bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Runs before each showing of a managed dialog. For id 2 each section's heading, line and text
	 * are shown when its string is non-empty and hidden otherwise; for id 3 it starts the matching
	 * background load.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		View heading = null;
		View line = null;

		TextView titleText = null;

		switch (id) {
		case 2:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					titleText = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					heading = trackInfoView
							.findViewById(R.id.artist_heading);
					line = trackInfoView
							.findViewById(R.id.artist_line);
					View artistText = trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (artistText != null) {
							((TextView) artistText)
									.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading
									.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView
							.findViewById(R.id.album_heading);
					line = trackInfoView
							.findViewById(R.id.album_line);
					View albumText = trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							((TextView) albumText)
									.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					View yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							((TextView) yearText).setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					View shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							((TextView) shoutcastText).setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView
							.findViewById(R.id.description_heading);
					line = trackInfoView
							.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after layout; the offset is restored
								// only when a description exists, since only this branch scrolls.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0,
												trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case 3:
			// Live streams fetch station metadata unless their URL equals lastBadHtml, in which
			// case the info is shown at once without metadata. Assets are opened from the playlist
			// folder, and other items load from their URI.
			final AudioItem item = pendingTrackInfo;
			
			if (item != null) {
				if (item.type.isLiveStream()) {
					final String streamUrl = item.uri;

					if (isNewMetadata(streamUrl)) {
						pendingTrackInfo = item;
						RemoteLoadTask remoteTask = new RemoteLoadTask(new Audioplayer_1588742526_cadafcd4db_StationInfoListener(this, item));
						loadTask = remoteTask;
						remoteTask.execute(new String[] { streamUrl });
					} else {
						loadTrackInfo(item, ShoutcastMetadata.empty());
					}
				} else {
					pendingTrackInfo = item;

					if (item.isAsset()) {
						AssetLoadTask assetTask = new AssetLoadTask(new Audioplayer_1588742526_cadafcd4db_TrackTagsListener(this, item));
						loadTask = assetTask;

						try {
							String sourceString = item.uri;
							// The playlist is still null when a recreated screen restores this
							// dialog before its playlist has loaded.
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder audio and uri a.mp3 give audio/a.mp3; a null or
							// empty folder leaves the uri unchanged.
							if (folder != null && !"".equals(folder)) {
								sourceString = folder + "/" + sourceString;
							}
							
							AssetFileDescriptor afd = getAssets()
									.openFd(sourceString);

							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							loadTask = null;
							pendingTrackInfo = null;

							if (handler != null) {
								handler.post(new Audioplayer_1588742526_cadafcd4db_UntaggedTrackInfo(this, item));
							}
						}
					} else {
						AudioLoadTask audioTask = new AudioLoadTask(new Audioplayer_1588742526_cadafcd4db_TrackTagsListener(this, item));
						loadTask = audioTask;
						audioTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item to load, the progress dialog is removed by a post, after this call
				// returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Code 50 returns from the write-settings screen; its result code is ignored and the
	 * permission is checked again. If it is now held, requestSound continues, possibly asking for
	 * storage permission next.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:

			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestSound(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Assumes a phone when no TelephonyManager is available; otherwise PHONE_TYPE_NONE means no
	 * phone.
	 */
	private boolean isPhoneCapable() {
		boolean phoneCapable = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			phoneCapable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return phoneCapable;
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream, and the device is a phone unless the type is not a ringtone. Only then
	 * does it start SetRingtoneService with the item, the folder and the RingtoneManager type;
	 * each failed check shows a toast instead.
	 */
	private void setSound(int trackIndex, int soundType) {
		if (isStorageMounted()) {
			if (playlist != null) {

				AudioItem audioItem = null;

				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
										this,
										getString(
												R.string.unable_to_set_live_stream,
												getSoundName(soundType)),
										Toast.LENGTH_LONG).show();
					} else {
						// Ringtones need a phone; notification and alarm sounds do not.
						if (isPhoneCapable() || soundType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);

							intent.putExtra(
									"com.ixlerel.dev14664.app724455.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra(
									"com.ixlerel.dev14664.app724455.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);

							intent.putExtra(
									"com.ixlerel.dev14664.app724455.SetRingtoneService.RINGTONE_TYPE",
									soundType);

							startService(intent);
						} else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types that setSound uses.
	 */
	private String getSoundName(int soundType) {
		String soundName;

		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			soundName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return soundName;
	}

	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();

		// Read-only or absent storage is rejected.
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Builds title (artist, album, year) from the parts present, then appends the URI when
	 * shareable. Example: title Song, artist A, album B and no year give Song (A, B), which
	 * becomes Song (A, B) u with a shareable URI u. Without a title only the URI is used.
	 */
	private String describeTrack(AudioItem item) {
		String shareDescription = "";

		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;

				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					// append author, album and year
					shareDescription = itemTitle + " (";

					if (hasArtist) {
						shareDescription += itemArtist;

						if (hasAlbum)
							shareDescription += ", " + itemAlbum;

						if (hasYear)
							shareDescription += ", " + itemYear;

					} else if (hasAlbum) {
						shareDescription += itemAlbum;

						if (hasYear)
							shareDescription += ", " + itemYear;

					} else if (hasYear) {
						shareDescription += itemYear;
					}

					shareDescription += ")";
				} else {
					shareDescription = itemTitle;
				}

				if (item.hasShareableUri()) {
					if (shareDescription.length() > 0)
						shareDescription = shareDescription + " ";

					shareDescription = shareDescription + item.uri;
				}
			} else {
				String itemUrl = item.uri;

				if (itemUrl != null && itemUrl.length() > 0) {
					shareDescription = item.uri;
				}
			}
		}

		// A track with something to describe is passed through the listening_to format; an empty
		// result stays empty, so callers share the app's name instead.
		if (shareDescription.length() > 0)
			shareDescription = getString(R.string.listening_to, shareDescription);

		return shareDescription;
	}

	/**
	 * Play hands the activity playlist to the service and plays its current index, or 0 without a
	 * playlist. Prev and next go to the service when it plays this list and otherwise only move
	 * the local selection. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
	 * again.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());

					intent.putExtra(
							"com.ixlerel.dev14664.app724455.extra.TRACK_INDEX", playlist != null ?
									playlist.getCurrentIndex() : 0); 
					intent.putExtra("com.ixlerel.dev14664.app724455.extra.PLAYER_TYPE", 0);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());

					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());

					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// The service's previous action applies only to its own list; otherwise the
				// selection moves locally and the rows redraw.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null,
							this, audioService.getClass());

					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null,
							this, audioService.getClass());

					startService(intent);
				} else {
					if (playlist != null) {
						playlist
								.moveToNext(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.PlayMode playMode = getPlayMode();
				if (playMode == Playlist.PlayMode.SEQUENTIAL) {
					setPlayMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlayMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Replaces the refresh item with a progress view; before the menu exists it only records the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			// start progress once action has been loaded
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call. Only while the service plays this list does it
	 * enable the bar with the track's duration, position and title and start the one-second poller
	 * when playing; otherwise every control is reset to the no-track state.
	 */
	private void updatePlaybackUi() {
		seekBar = ((SeekBar) findViewById(R.id.seekbar));

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());

					// The service's now-playing text replaces the title only when no title view is
					// cached, no status is set, or the status is the no_track text, so other texts
					// stay while the view is cached.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						String nowPlayingText = audioService.getNowPlayingText();
						setTrackTitle(nowPlayingText);
					}

					int progress = audioService.getCurrentPosition();

					if (progress != -1) {
						seekBar.setProgress(progress);

						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);

						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// update once/second while playing
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Installed again on each call; a user drag seeks the service only while it plays
				// this list, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							// update current time display
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
						
					}
				});

				boolean playing = audioService.isPlaying();
				updatePlayButtons(playing);
			} else {
				seekBar.setEnabled(false);

				// disable and clear track time display
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Starts a LOAD of the saved JSON file with a maximum age in ms; the result comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long delay) {
		Intent loadIntent = new Intent(
				"com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.action.LOAD",
				null, this, Audioplayer_1588742526_cadafcd4db_PlaylistManager.class);
		loadIntent
				.putExtra(
						"com.ixlerel.dev14664.app724455.PlaylistManager.extra.FILENAME",
						"Audioplayer_1588742526_cadafcd4db_playlist.json");

		loadIntent.putExtra(
				"com.ixlerel.dev14664.app724455.PlaylistManager.extra.MAX_AGE_MILLISECS",
				delay);

		startService(loadIntent);
	}

	/**
	 * Publishes the activity's playlist as the manager's current one before the SAVE intent is
	 * sent.
	 */
	private void savePlaylistState() {
		Intent saveIntent = new Intent(
				"com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1588742526_cadafcd4db_PlaylistManager.class);
		saveIntent
				.putExtra(
						"com.ixlerel.dev14664.app724455.PlaylistManager.extra.FILENAME",
						"Audioplayer_1588742526_cadafcd4db_playlist.json");
		Audioplayer_1588742526_cadafcd4db_PlaylistManager
				.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Pause shows only while playing this screen's list and play shows in every other case, so
	 * exactly one of the two is visible when both exist.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE only tints the existing image; SEQUENTIAL and unknown modes also reset the drawable.
	 */
	private void applyShuffleIcon(Playlist.PlayMode playMode) {
		ImageButton shuffleButton = ((ImageButton) findViewById(R.id.indicator_shuffle));

		if (shuffleButton != null) {
			switch (playMode) {
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				shuffleButton
						.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Each mode sets its drawable and tint; OFF and unknown modes use the inactive tint.
	 */
	private void applyRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = ((ImageView) findViewById(R.id.indicator_repeat));

		if (repeatButton != null) {
			switch (repeatMode) {
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(DisplayUtils.getAttributeColor(this,
						R.attr.colorPrimary));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (!"com.ixlerel.dev14664.app724455.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.ixlerel.dev14664.app724455.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Handles local broadcasts from the playback service. All of them are ignored unless the
	 * service plays this screen's list; state, position, now-playing text and error actions each
	 * update the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return; // ignore events if not playing current playlist
			}

			if ("com.ixlerel.dev14664.app724455.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateName = intent
						.getStringExtra("com.ixlerel.dev14664.app724455.extra.STATE");

				intent.getIntExtra("com.ixlerel.dev14664.app724455.extra.PLAYER_TYPE",
						0);

				// The STATE extra must name an AudioService.State constant; valueOf throws on a
				// null or any other string.
				AudioService.State state = AudioService.State
						.valueOf(stateName);

				switch (state) {
				case Preparing:
					if (audioService != null) {
						String nowPlayingText = audioService.getNowPlayingText();
						setTrackTitle(nowPlayingText);
					}
					updatePlayButtons(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");

					break;
				case Playing:
					updatePlaybackUi();
					updatePlayButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayButtons(false);

					// Paused makes the time blink, while the other states call stopBlinking and
					// leave the time steadily visible.
					if (blinker != null)
						blinker.start();
					break;
				case Stopped:
					resetSeekBar();
					updatePlayButtons(false);
					stopBlinking();

					// Stopped blanks the title unless it already shows the no_track text.
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change so their indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			} else if ("com.ixlerel.dev14664.app724455.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					// SEEK_POSITION defaults to 0 when missing.
					int position = intent
							.getIntExtra("com.ixlerel.dev14664.app724455.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}

				return;
			} else if ("com.ixlerel.dev14664.app724455.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.ixlerel.dev14664.app724455.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track; while the service is stopped and the title is not
				// no_track, the new text is replaced by a blank title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null) {
							if (!statusText
									.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}

				setTrackTitle(nowPlayingText);

				return;
			} else if ("com.ixlerel.dev14664.app724455.broadcast.TRACK_CHANGED"
					.equals(action)) {
				
			} else if ("com.ixlerel.dev14664.app724455.broadcast.ERROR"
					.equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.ixlerel.dev14664.app724455.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles PlaylistManager results: a loaded or expanded list replaces the activity's playlist,
	 * takes the preferred modes, is aligned with the service and redrawn; a failed load falls back
	 * to expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// set when the playlist is loaded
				boolean continueNow = audioService != null
						&& (audioService
								.getPlaylist() == null
						|| audioService
								.getPlaylist()
								.matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getPlayMode();

				// continueNow was computed before this replacement, so it compared the service's
				// list with the previous activity list: true when the service has none or they
				// match.
				Playlist loadedList = Audioplayer_1588742526_cadafcd4db_PlaylistManager
						.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;

					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;

					// applyPlaylist returns without handing over when the service plays a list
					// that does not match; the continueNow step below still hands it over when the
					// service had none or matched the previous list.
					applyPlaylist(playlist);

					// apply playlist tracks & paths
					refreshAdapter();
					updateModeButtons();

					savePlaylistState();
					
					if (continueNow) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					updatePlaybackUi();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							// connected to service and currently playing current
							// playlist
							if (audioService.getState() == AudioService.State.Paused) {
								if (blinker != null)
									blinker.start();
							}
						}

					}
				}
			} else if ("com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no usable saved file, the list is built by expansion instead.
				expandPlaylist();
			} else if ("com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// set when the current playlist is expanded
				boolean continueNow = audioService != null
						&& (audioService
								.getPlaylist() == null
						|| audioService
								.getPlaylist()
								.matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getPlayMode();

				Playlist playlist = Audioplayer_1588742526_cadafcd4db_PlaylistManager
						.getCurrentPlaylist();
				if (playlist != null) {
					Audioplayer_1588742526_cadafcd4db.this.playlist = playlist;

					Audioplayer_1588742526_cadafcd4db.this.playlist.repeatMode = repeatMode;
					Audioplayer_1588742526_cadafcd4db.this.playlist.playMode = playMode;

					applyPlaylist(Audioplayer_1588742526_cadafcd4db.this.playlist);

					refreshAdapter();
					updateModeButtons();

					if (continueNow) {
						audioService
								.setPlaylist(Audioplayer_1588742526_cadafcd4db.this.playlist);
						audioService.retryCount = 0;
					}
				}

				// Hidden whether or not the manager supplied a list.
				hideRefreshAction();
			} else if ("com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// set when the current playlist is saved
			} else if ("com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// set when an error occurs while working with the playlist file

				String statusReason = intent
						.getStringExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.STATUS");

				if (statusReason != null) {
					LoadStatus status = LoadStatus
							.valueOf(statusReason);

					switch (status) {
					// Falls through: ERROR_EXPANDING hides the spinner and then shares the empty
					// branch with the other errors.
					case ERROR_EXPANDING:
						hideRefreshAction();
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private void updateModeButtons() {
		applyShuffleIcon(getPlayMode());
		applyRepeatIcon(getRepeatMode());
	}

	/**
	 * Looks the seek bar up again if onStop cleared it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = ((SeekBar) findViewById(R.id.seekbar));
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private int lastRotation = -1;

	/**
	 * Aligns a new list with the service before handing it over; a differing list that does not
	 * match the service's is not handed over at all. Example: the service list is at index 3 and
	 * its item 3 equals the service's current item, so index 3 is set on the new list when valid;
	 * otherwise the current item is searched by equality, then by URI, and -1 leaves the index
	 * unchanged. The service state is then copied onto the list.
	 */
	private void applyPlaylist(Playlist list) {
		if (audioService != null && list != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logDebug();
				// Compared with the playlist field, which both callers have already set to list.
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.matches(list)) {
						return;
					}

					// retrieve currently playing track - might reference
					// another playlist!
					int prevTrackIndex = servicePlaylist.getCurrentIndex();
					boolean trackRequiresReset = true;
					if (prevTrackIndex != -1) {
						// does the currently playing track match the
						// previous list?
						AudioItem prevTrack = servicePlaylist
								.getItem(prevTrackIndex);
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (AudioItem.areEqual(prevTrack, serviceTrack)) {
							trackRequiresReset = false;
						}
					}

					int newTrackIndex = prevTrackIndex;
					if (trackRequiresReset) {
						AudioItem currentTrack = audioService.getCurrentItem();

						if (currentTrack != null) {
							newTrackIndex = list.indexOf(currentTrack);
							if (newTrackIndex == -1) {
								// search by URI if AudioItem compare fails
								newTrackIndex = list.indexOfUri(currentTrack.uri);
							}
						} else {
							newTrackIndex = -1;
						}
					}

					if (list.isValidIndex(newTrackIndex)) {
						list.setCurrentIndex(newTrackIndex);
					}
				}

				list.playerState = audioService.getState();
			}

			// Handed over even when the service had no list, with the retry count reset.
			audioService.setPlaylist(list);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Reconciles cache entries with the playlist off the main thread and returns whether anything
	 * changed, so onPostExecute can redraw the rows. It reads the activity's fields directly while
	 * the main thread may change them.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audioplayer_1588742526_cadafcd4db activity;

		@Override
		protected Object doInBackground(Object... params) {
			// update cache status for all tracks
			boolean modified = false;

			int trackCount;

			// Pinned entries are unpinned unless Wi-Fi is available and the cached file exists;
			// downloaded unpinned entries are pinned under the same test or reset to NONE.
			// Example: a pinned entry with no Wi-Fi is unpinned whatever its file.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean wifiAvailable = NetworkChecker.isWifiAvailable();
				boolean mobileNetwork = NetworkChecker.isMobileNetwork();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist
							.matches(activity.audioService.getPlaylist());

					// When the service plays another list, the empty item is used, so no row
					// counts as current.
					AudioItem currentAudioItem = samePlaylist ? activity.audioService
							.getCurrentItem() : AudioItem
							.empty();

					trackCount = activity.playlist.getTrackCount();
					for (int i = 0; i < trackCount; i++) {
						if (this.isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;

							boolean isCurrentItem = audioItem
									.matches(currentAudioItem);

							if (activity.cacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.pinned) {
									// check cached items for cached-only
									// status
									boolean streamOnly = !(wifiAvailable && activity
											.isCacheFileReady(cacheItem.cacheFileUri));

									if (streamOnly) {
										// not playable offline
										activity.cacheService.setPinned(uri,
												false);
										modified = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean canPlay = wifiAvailable
												&& activity
														.isCacheFileReady(cacheItem.cacheFileUri);

										if (canPlay) {
											// playable offline
											activity.cacheService
													.setPinned(uri, true);
										} else {
											// invalid offline cache entry
											activity.cacheService
													.setStatus(uri,
															CacheItem.CacheStatus.NONE);
										}

										modified = true;
									}
								}

								CacheItem.CacheStatus status = cacheItem.status;
								// On a mobile network queued remote, non-live items start
								// downloading; otherwise PLAYING or STREAMING entries other than
								// the service's current item become STOPPED.
								if (mobileNetwork && status == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isRemote()) {
										if (!audioItem.type.isLiveStream()) {
											activity.cacheService
													.downloadFile(audioItem.uri);
										}
									}
								} else {
									boolean playingOrStreaming = status == CacheItem.CacheStatus.PLAYING
											|| status == CacheItem.CacheStatus.STREAMING;

									if (playingOrStreaming) {
										// stop tracks which aren't the one
										// currently played
										boolean cancelTrack = !samePlaylist
												|| !isCurrentItem;

										if (cancelTrack) {
											activity.cacheService
													.setStatus(uri,
															CacheItem.CacheStatus.STOPPED);

											modified = true;
										}
									}
								}
							}

							// sync service status with current service playlist
							if (samePlaylist && isCurrentItem) {
								// The current item's cache status follows the service: STREAMING
								// or PLAYING while playing, PAUSED while paused, and unchanged
								// when stopped.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService
												.setStatus(uri,
														CacheItem.CacheStatus.STREAMING);
									} else {
										activity.cacheService
												.setStatus(uri,
														CacheItem.CacheStatus.PLAYING);
									}
		
									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService
											.setStatus(uri,
													CacheItem.CacheStatus.PAUSED);

									modified = true;
								}
							}
						}
					}
				} else {
					// Without the service only the pin checks run.
					trackCount = activity.playlist.getTrackCount();
					for (int i = 0; i < trackCount; i++) {
						if (this.isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;

							if (activity.cacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.pinned) {
									// check cached items for cached-only
									// status
									boolean streamOnly = !(wifiAvailable && activity
											.isCacheFileReady(cacheItem.cacheFileUri));

									if (streamOnly) {
										// not playable offline
										activity.cacheService.setPinned(uri,
												false);
										modified = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean canPlay = wifiAvailable
												&& activity
														.isCacheFileReady(cacheItem.cacheFileUri);

										if (canPlay) {
											// playable offline
											activity.cacheService
													.setPinned(uri, true);
										} else {
											// invalid offline cache entry
											activity.cacheService
													.setStatus(uri,
															CacheItem.CacheStatus.NONE);
										}

										modified = true;
									}
								}
							}
						}
					}
				}
			}

			return modified;
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast and the unboxing below hold.
			Boolean modified = (Boolean) result;

			if (!this.isCancelled()) {
				if (modified && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * One Toast is created lazily and reused, its text replaced on each call; empty text shows
	 * nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Records statusText even when no title view exists, so the text is still saved with the
	 * instance state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Stops only once the time label has been looked up, and then leaves it visible.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Ready means the cache service maps the URI to a path whose file exists; an unbound cache
	 * service or an empty URI gives false.
	 */
	private boolean isCacheFileReady(String uri) {
		boolean ready = false;

		if (cacheService != null) {
			if (uri != null && uri.length() > 0) {
				String cachedFile = cacheService.getFilePath(uri);

				File file = new File(cachedFile);

				ready = file.exists();
			}
		}

		return ready;
	}
}
