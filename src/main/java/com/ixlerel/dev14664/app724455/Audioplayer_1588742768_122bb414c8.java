/*
 * Runs an audio playlist screen: a RecyclerView of tracks, transport buttons, a seek bar and
 * track-info dialogs. Playback is delegated to a bound AudioService and downloads to a bound
 * AudioCacheService. The playlist is either built synchronously from resource arrays or, when
 * those tracks are expandable, loaded or expanded by the PlaylistManager service. That service's
 * results come back as local broadcasts to PlaylistManagerReceiver, which installs them through
 * adoptPlaylistState and refreshAdapter. onStart binds both services and registers three
 * receivers, and onStop saves the playlist, cancels CacheSyncTask, unbinds and unregisters, so the
 * two must stay symmetric. Setting a ringtone walks a chain shared through pendingPermRequest and
 * pendingPermIndex: write-settings access, then storage permission, then SetRingtoneService.
 */
package com.ixlerel.dev14664.app724455;

import android.Manifest;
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
import android.graphics.Color;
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

import com.ixlerel.dev14664.app724455.CacheItem.CacheStatus;
import com.ixlerel.dev14664.app724455.Playlist.PlayMode;
import com.ixlerel.dev14664.app724455.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport and indicator button, and as the adapter's
 * listener for row taps and row context menus, so all three entry points funnel into playTrack and
 * the service intents below.
 */
public class Audioplayer_1588742768_122bb414c8 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemContextMenuListener, PlaylistAdapter.OnItemClickListener {
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable
	 * delegates to it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean firstRun = true;
	
	@Override
	protected boolean isParentReachable() {		
		return parentChecker.isParentReachable(this, "material");		
	}
		
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1588742768_122bb414c8_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}		
		
	/**
	 * Set only when onToolbarSwatchReady receives a non-white swatch, and then painted as the
	 * background of the music controls bar.
	 */
	private int toolbarColor;
	// Placeholder colors until the toolbar theme is resolved.
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Colour for inactive indicators, such as shuffle off and repeat off. applyToolbarColors
	 * derives it from the toolbar theme and the accent colour, and falls back to the accent when
	 * no theme attribute resolves.
	 */
	private int secondaryColor = 0xDFFFFFFF;
	
	private LocalBroadcastManager broadcastManager;
	private String statusText;
	private Toast statusToast = null;
			
	/**
	 * serviceBound becomes true in onServiceConnected, while serviceBinding marks a bind request
	 * that may not have connected yet. Together they stop onStart from binding twice and let
	 * onStop unbind only when a bind was actually requested.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Null until playerConnection connects, and cleared again in onDestroy, so every use below
	 * checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheBound;
	/**
	 * Filled by cacheConnection. While it is null, the context-menu download and delete actions
	 * fall back to sending intents to the service instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * One sync pass per cache connection, cancelled in onStop before the cache service is unbound.
	 */
	private CacheSyncTask cacheTask;
	
	private SetRingtoneReceiver setRingtoneReceiver;
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
		
	private View trackInfoView;	
    /**
     * The showingTrackInfo and trackInfo* fields hold everything dialog 2 displays.
     * onSaveInstanceState saves them and onCreate restores them, so onPrepareDialog can rebuild
     * the dialog after recreation without refetching.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * The item whose tags or station info are being fetched while progress dialog 3 is up. It is
	 * parcelled on save, so a recreated screen sees it in onCreate and onPrepareDialog restarts
	 * the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch task, kept so that cancelling dialog 3 or destroying the screen can cancel
	 * it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared against a live stream's uri in isNewTrackInfo; when they are equal, onPrepareDialog
	 * skips the remote load and shows the dialog with empty metadata instead. Persisted across
	 * recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;
    
	private Playlist playlist;	
	/**
	 * True when the resource track list contains expandable entries. It selects the
	 * PlaylistManager load, expand and save path over the synchronous build, and gates saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the playlist and the service are available; refreshAdapter
	 * and onServiceConnected each consume it and reset it to false.
	 */
	private boolean autoPlayPending;
	
	/**
	 * Resolved once in onCreate; -1 means not yet resolved. Used as the fallback share text when
	 * no track text is available.
	 */
	int appLabelId = -1;
		
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These flags gate which context-menu entries are added in onCreateItemContextMenu and are
	 * checked again in onContextItemSelected before acting. showShareAction decides whether the
	 * toolbar share item stays in the menu.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	
	/**
	 * Toggled on each blinker tick; the view is set from the old value before flipping, so
	 * consecutive ticks alternate visible and invisible.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from fetch listeners
	 * run on the UI thread, where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();	
	
	/**
	 * Rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only when needRefreshAction was true at menu creation; showRefreshAction and
	 * hideRefreshAction swap a progress view into it.
	 */
	private MenuItem refreshMenuItem;	
	/**
	 * Remembers a request to show the refresh spinner that arrived before the menu existed.
	 * onCreateOptionsMenu applies it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean retainingInstance;	
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once by refreshAdapter or onServiceConnected, whichever first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrackIndex = -1;
	
	private CacheServiceApi pendingLoad;
	
	/**
	 * Each tick flips the current-time view between visible and invisible, so a paused position
	 * flashes. stopTimeBlink ends it and forces the view visible.
	 */
	private ProgressBlinker timeBlinker = new ProgressBlinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (timeBlinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	
	/**
	 * pendingPermRequest holds the context-menu group being served (1 ringtone, 2 notification
	 * sound, 3 alarm sound) and pendingPermIndex the row position. Both are -1 when nothing is
	 * pending, and they carry the request across the settings screen and the permission prompt.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermIndex = -1;
    
	/**
	 * Lowercases the type name, giving "audio_event".
	 */
	private static String analyticsEvent()
	{
		return "Audio".toLowerCase() + "_event"; 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audioplayer_1588742768_122bb414c8_activity_title);				

		// The stub is replaced by the music_controls layout. setInflatedId(View.NO_ID) lets the
		// inflated root keep the id from its own layout instead of taking the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
		    stub.setLayoutResource(R.layout.music_controls);
		    stub.setInflatedId(View.NO_ID);
		    View inflated = stub.inflate();
		    if (inflated == null) {
		    	stub.setVisibility(View.GONE);		    	
		    }		
		}
								
		// The buttons are cached in fields because updatePlayButtons toggles them often; each
		// lookup is null-checked so that a layout without a given control still works.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}				
				
		// Rows are laid out vertically. setHasFixedSize tells the RecyclerView that adapter
		// changes do not alter its own size, so notifyDataSetChanged does not trigger a relayout
		// of the parent.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
			
        if (appLabelId == -1) {
        	appLabelId = AppLabels.getLabelId(this);
        }
        
        // trackInfoPending is true when a track-info dialog was showing or a fetch was in progress
        // before recreation; below it forces a max age of 0 for the saved playlist.
        boolean trackInfoPending;
        // The keys read here mirror those written in onSaveInstanceState.
        if (savedInstanceState != null) {
        	trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = trackInfoPending;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also writes statusText back, so the restored title survives until the
            // service reports something newer.
            if (statusText != null) {
				setTrackTitle(statusText);
			}
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	trackInfoPending = false;
        }
		
		// A missing extra leaves autoPlayTrackIndex at -1, meaning no automatic playback.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// When the manager is idle, this screen starts whichever path applies. When it is already
		// loading or expanding, no second request is sent, and its broadcast will deliver the
		// playlist.
		if (!Audioplayer_1588742768_122bb414c8_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audioplayer_1588742768_122bb414c8_track_types, R.array.Audioplayer_1588742768_122bb414c8_track_files);
			// The expandable path is asynchronous: PLAYLIST_LOADED installs the saved list, and
			// PLAYLIST_NOT_LOADED falls back to expandPlaylist. The list stays null until one of
			// them arrives.
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// Accept a saved playlist up to 24 hours old, unless track info is being restored.
				long maxAge = showingTrackInfo || trackInfoPending ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			} else {
				// Playlist is built-in, not expandable.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistId = "Audioplayer_1588742768_122bb414c8/playlist_3";
				Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audioplayer_1588742768_122bb414c8_track_files, R.array.Audioplayer_1588742768_122bb414c8_track_titles, 
						   R.array.Audioplayer_1588742768_122bb414c8_track_descriptions, R.array.Audioplayer_1588742768_122bb414c8_track_types);
				expander.loadMode = Playlist.PlaylistMode.AUTOMATIC;
				// Shuffle and repeat come from the saved preferences, so a freshly built list
				// starts in the modes the user last chose.
				expander.playMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				
				refreshAdapter();
			}
		} else {
			// The playlist manager is already loading or expanding.
			if (savedInstanceState == null) {				
				playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audioplayer_1588742768_122bb414c8_track_types, R.array.Audioplayer_1588742768_122bb414c8_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If an expansion is in flight, the spinner is requested now; showRefreshAction defers
			// it until the menu exists.
			if (Audioplayer_1588742768_122bb414c8_PlaylistManager.isExpanding(this)) {
				showRefreshAction();			
			}
		}
				
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdsHelper.loadContentAd(this, 
				(LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Passing white means "take the accent from the toolbar theme", which applyToolbarColors
		// treats specially.
		applyToolbarColors(Color.WHITE);
	}
	
	/**
	 * Sets the accent color from the theme when requestedColor is white, otherwise from
	 * requestedColor. If no theme is set, a white requestedColor keeps the previous accent. The
	 * secondary color falls back to the accent.
	 * Shuffle and repeat get the secondary color; the update*Indicator methods later recolor them
	 * per mode.
	 */
	private void applyToolbarColors(int requestedColor) {
		if (requestedColor == Color.WHITE) {
			int themeId = DisplayUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = DisplayUtils.getForegroundColor(DisplayUtils.getThemeColor(this, themeId));
			}
		} else {
			accentColor = requestedColor;
		}
		secondaryColor = accentColor;
		// The theme is looked up a second time for the secondary colour. Without a theme
		// attribute, secondaryColor stays equal to the accent.
		int themeId = DisplayUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = DisplayUtils.getSecondaryColor(DisplayUtils.getThemeColor(this, themeId), accentColor);
		}
		
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatch, int requestedColor) {
		// A white swatch leaves the bar background and toolbarColor untouched, but the control
		// colours are still reapplied from requestedColor.
		if (swatch != Color.WHITE) {
			toolbarColor = swatch;

			LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(requestedColor);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	
		playerType = PodcastPreferences.getPlayerType(this);
				
		// Prevents a second bind while the first is still connecting or already connected.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.ixlerel.dev14664.app724455.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlerel.dev14664.app724455.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; playerConnection receives
			// the binder.
			this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start without a guard; onStop unbinds it
		// unconditionally to match.
		bindService(new Intent("com.ixlerel.dev14664.app724455.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		// Each receiver is created and registered only if its field is null. onStop unregisters it
		// and nulls the field, so the next onStart registers a fresh one.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app724455.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev14664.app724455.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev14664.app724455.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev14664.app724455.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev14664.app724455.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app724455.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev14664.app724455.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app724455.Audioplayer_1588742768_122bb414c8.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev14664.app724455.Audioplayer_1588742768_122bb414c8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev14664.app724455.Audioplayer_1588742768_122bb414c8.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev14664.app724455.Audioplayer_1588742768_122bb414c8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev14664.app724455.Audioplayer_1588742768_122bb414c8.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
    	
		// If audioService is still null, this shows the idle no-track state; onServiceConnected
		// calls it again once the binding completes.
		syncPlayerState();
	}
	
	@Override 
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return. The manager's persisted status
		// decides the action: EXPANDED re-expands from resources, and SAVED reloads a saved list
		// up to 24 hours old.
		if (playlistExpandable) {
			AdsHelper.refresh();		
	
			LoadStatus status = Audioplayer_1588742768_122bb414c8_PlaylistManager.readStatus(this);
			if (status == LoadStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == LoadStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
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
			
	@Override
	public void onPause() {
		super.onPause();
		
		// Saves the scroll position, player state and current track to the activity's own
		// preferences before the screen may be killed.
		saveListState();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {		
		super.onDelayedAdLoad();
		
		AdsHelper.loadContentAd(this, 
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Skips saving while the manager is already saving or expanding, to avoid starting a
		// second write of the same file.
		if (playlistExpandable && !Audioplayer_1588742768_122bb414c8_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}		
		
		// Cancelled before the unbind below, because the task reads audioCacheService from the
		// activity while it runs.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// unbindService throws IllegalArgumentException for a connection that was never bound, so
		// the player connection is released only when a bind was requested.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Dropping these views forces setTrackTitle and syncPlayerState to look them up again, and
		// makes the next sync rewrite the title from the service.
		trackTitleView = null;
		seekBar = null;
		
		// Clears any refresh spinner; a restart that re-expands will request it again.
		hideRefreshAction();		
	}

	@Override
	public void onDestroy() {
		// Cancels an in-flight track-info fetch so that its listener does not post into a
		// destroyed screen.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
		
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Written only while a fetch is pending, so its presence on restore is what tells onCreate
		// that dialog 3 was up.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the open dialog, so the description reopens at the
		// same place.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);			
			}			
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Note that certain fixups are applied in onCreate too.
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
		
	/**
	 * Publishes a template playlist with the current id, modes and activity class in the manager's
	 * static slot, then starts EXPAND with the resource array ids and file name. Results come back
	 * as PLAYLIST_EXPANDED or ERROR broadcasts.
	 */
	private void expandPlaylist() {
		// Uses the application context so that the started service is not tied to this activity
		// instance.
		Intent intent = new Intent("com.ixlerel.dev14664.app724455.Audioplayer_1588742768_122bb414c8.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1588742768_122bb414c8_PlaylistManager.class);
		
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audioplayer_1588742768_122bb414c8/playlist_3";
		builder.loadMode = Playlist.PlaylistMode.AUTOMATIC;
		builder.playMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		
		Audioplayer_1588742768_122bb414c8_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588742768_122bb414c8_track_files);
		intent.putExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588742768_122bb414c8_track_titles);
		intent.putExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588742768_122bb414c8_track_descriptions);
		intent.putExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588742768_122bb414c8_track_types);
		intent.putExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.FILENAME", "Audioplayer_1588742768_122bb414c8_playlist.json");
		// Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylist itself.
		intent.putExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	
		this.startService(intent);	
		
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
	 * scroll position and serves any pending auto-play. The auto-play rule leaves existing
	 * playback alone: it plays only when the service is stopped, or paused on a different
	 * playlist. Example: AutoPlayTrack 2 while the service is paused on this same list means
	 * nothing is played, but the index is still cleared.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1588742768_122bb414c8));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}		
		restoreListPosition();
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean servicePlaylistMatches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches)) {
					playTrack(autoPlayTrackIndex);
				}
				// Cleared whether or not playback started, so an auto-play request fires at most
				// once.
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {					
				boolean servicePlaylistMatches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are
		// ignored.
		if (position < 0) return;
		
		playTrack(position);

		analyticsEvent();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Marks the row current in the local list, hands that list to the service, resets retryCount
	 * and stop-after-current, then starts the play action with the index. Nothing is sent when the
	 * adapter has no item at that position or the service is not connected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
        	playlist.setCurrentIndex(position);
        }
		
		AudioItem item = null;		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setStopAfterCurrent(false);
						
	    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    	intent.putExtra("com.ixlerel.dev14664.app724455.extra.TRACK_INDEX", position);
	    	startService(intent);

			// Nulling the title view makes the next syncPlayerState rewrite the title from the
			// service's now-playing text.
			trackTitleView = null;
			
	    	// If the service is not bound yet, the same intent is used to bind, and
	    	// onServiceConnected performs the sync; otherwise the controls are synced at once.
	    	if (!serviceBound) {
				serviceBinding = true;
	            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
	    		syncPlayerState();
	        }
		}
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
	 * getPreferences, which holds this screen's list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlerel.dev14664.app724455.AudioActivity", Context.MODE_PRIVATE);		
	}
	
	/**
	 * Applies the mode in the same order for every caller: service, local playlist, indicator
	 * icon, persisted preference, and finally an optional toast. A null or empty message
	 * suppresses the toast, as the options-menu path uses.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		
	  	SharedPreferences p = getPrefs();
    	if (p != null) {
	    	SharedPreferences.Editor e = p.edit();
	    	if (e != null) {
	    		e.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the next getRepeatMode call reads the new value.
				e.commit();
	    	}	 
    	}
    	
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
	}
	
	/**
	 * Setting SHUFFLE on the local list reshuffles it on every call. The service's list is
	 * switched to the same mode and reshuffled only when its order differs from the local one.
	 */
	private void setShuffleMode(PlayMode mode, String message) {		
		if (playlist != null) {
			playlist.playMode = mode;
			if (mode == PlayMode.SHUFFLE) {
				playlist.shuffle();
			}		
		}		
		Playlist currentList = null;
		if (audioService != null) {
			currentList = audioService.getPlaylist();
		}
		if (currentList != null) {
			currentList.playMode = mode;
			if (mode == PlayMode.SHUFFLE) {
				// Generate shuffle order only if different playlist.
				if (playlist != null ? !currentList.hasSameOrder(playlist) : true) {
					currentList.shuffle();
				}
			}			
		}

		updateShuffleIndicator(mode);
		
	  	SharedPreferences p = getPrefs();
    	if (p != null) {
	    	SharedPreferences.Editor e = p.edit();
	    	if (e != null) {
	    		e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
	    	}
    	}
    	
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
	}
	
	/**
	 * Saved preferences take priority. Because getSavedRepeatMode returns a value, defaulting to
	 * OFF, whenever preferences exist, the playlist, service and OFF fallbacks apply only when
	 * getPrefs returns null.
	 */
	private RepeatMode getRepeatMode() {
    	RepeatMode mode = getSavedRepeatMode();
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.repeatMode;
    		} else if (audioService != null) {
    			mode = audioService.getRepeatMode();    			
    		} else {
    			mode = RepeatMode.OFF;
    		}
    	}
		return mode;
	}
	
	/**
	 * Same precedence as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private PlayMode getShuffleMode() {
    	PlayMode mode = getSavedShuffleMode();
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.playMode;
    		} else if (audioService != null) {
    			mode = audioService.getPlayMode();
    		} else {
    			mode = PlayMode.SEQUENTIAL;
    		}
    	}
		return mode;		
	}
	
	private RepeatMode getSavedRepeatMode() {
	  	SharedPreferences p = getPrefs();
    	if (p != null) {
    		String name = p.getString("REPEAT_MODE", RepeatMode.OFF.name());
    		// Enum.valueOf throws IllegalArgumentException if the stored string is not a current
    		// constant name.
    		return RepeatMode.valueOf(name);    		
    	}
    	return null;
	}
	
	private PlayMode getSavedShuffleMode() {
	  	SharedPreferences p = getPrefs();
    	if (p != null) {
    		String name = p.getString("PLAYLIST_MODE", PlayMode.SEQUENTIAL.name());
    		return PlayMode.valueOf(name);
    	}
    	return null;
	}
	
	/**
	 * Reads the position written by saveListState, defaulting to the top row, and scrolls there
	 * without animation.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    	if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
    	}
	}
	
	/**
	 * Stores the first fully visible row so that restoreListPosition can return to it, plus the
	 * playlist's player state and current index when a playlist exists.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// NO_POSITION is returned when no row is fully visible, for example an empty list. It is
			// stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    	if (prefs != null) {
	    		SharedPreferences.Editor editor = prefs.edit();
	    		if (editor != null) {
	    			editor.putInt("listIndex", index);
	    			if (playlist != null) {
		    			editor.putString("playerState", playlist.playerState.name());
		    			editor.putInt("currentTrack", playlist.getCurrentIndex());
	    			}
					editor.commit();
	    		}
	    	}
		}
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled, the share item is pinned to the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}					
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is applied now that refreshMenuItem is set.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);	
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is shown, so the checked radio item follows the current mode.
		// Any mode other than SEQUENTIAL checks "on".
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);        
    	if (menuItem != null) {
    		SubMenu subMenu = menuItem.getSubMenu();
        	if (subMenu != null) {
        		PlayMode mode = getShuffleMode();

        		int currentId = mode == PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        		MenuItem currentItem = subMenu.findItem(currentId);
        		if (currentItem != null) {
                	currentItem.setChecked(true);
            	}
        	}
    	}  
    	menuItem = menu.findItem(R.id.repeat_mode);        
    	if (menuItem != null) {
    		SubMenu subMenu = menuItem.getSubMenu();
        	if (subMenu != null) {
        		RepeatMode mode = getRepeatMode();

        		// Starts at OFF, so a mode without its own entry checks the "off" item.
        		int currentId = R.id.repeat_mode_off;
    			switch (mode) {
    				case ONE_TRACK:
    					currentId = R.id.repeat_mode_single;
    					break;
    				case ALL_TRACKS:
    					currentId = R.id.repeat_mode_all;
    					break;
    				default:
    					break;
    			}
        		
        		MenuItem currentItem = subMenu.findItem(currentId);
        		if (currentItem != null) {
                	currentItem.setChecked(true);
            	}
        	}
    	}
        
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
			// Saves the scroll position first so the re-expanded list reopens at the same row.
			case R.id.refresh:
				saveListState();

				expandPlaylist();

				analyticsEvent();
				getActivityTitleForAnalytics();
				
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(PlayMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(PlayMode.SEQUENTIAL, null);
				break;
				
			// Repeat changes are applied only once a playlist exists. Otherwise handled stays
			// false and the item goes to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Builds share text by preference: the service's now-playing text plus the playing
			// item's shareable uri when a track is loaded, otherwise buildShareText of the local
			// current item, and finally the app label. Example: now playing "Song" with a
			// shareable uri gives listening_to("Song") followed by a space and the uri.
			case R.id.share:
			{
				String text = "";

				if (audioService != null && audioService.isTrackLoaded()) {
					String trackName = audioService.getNowPlayingText();
					// The no_track placeholder is not worth sharing, so it leaves the text empty
					// and lets the fallbacks apply.
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackName);
					}
					
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.hasShareableUri()) {						
						if ((text.length() > 0))
							text = text + " ";
						text = text + playingItem.uri;
					}																
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildShareText(playlist.getCurrentItem());
				}
				
				if (text.length() == 0)
					text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				
				handled = true;
				break;
			}
			case R.id.goto_current_track:

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
		}

		if (handled)
			return true;

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * True only when both the service and the local list exist and the local list matches the one
	 * the service plays. It decides whether service broadcasts, play state and prev/next apply to
	 * this screen.
	 */
	private boolean isServicePlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each menu item encodes its action in the group id and its row in the item id;
		// onContextItemSelected decodes both. Group 6 is track info, 1 ringtone (offered only on
		// devices with telephony), 2 notification sound, 3 alarm sound and 4 share.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);			
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (allowRingtone && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (allowNotificationSound) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (allowAlarmSound) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (allowShare) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position; -1 is passed to the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		// Groups 1 to 3 first need write-settings access, which on API 23 and above the user
		// grants in system settings, and then the storage permission; each step resumes the next
		// through the pending fields.
		switch (item.getGroupId()) {
			case 1: {
				if (allowRingtone) {
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			}
			case 2: {
				if (allowNotificationSound) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			}				
			case 3: {
				if (allowAlarmSound) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			}
			// Shares the selected row's text rather than what the service is playing, falling back
			// to the app label when the row yields nothing.
			case 4: {
				if (allowShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String text = buildShareText(selectedItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
														
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {						
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}						
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				
				break;
			}
			// Only records the item and shows progress dialog 3; onPrepareDialog starts the actual
			// fetch.
			case 6: {	
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(index);
		            if (playlistItem != null) {
		            	pendingItem = playlistItem;
		            	showDialog(3);
		            }
	            }
				break;
			}
			
			// For a remote, non-live item, builds a PLAY intent for that row, with playlist id,
			// manager prefix and title, plus a pending load intent for the saved playlist, then
			// asks the cache to download it with autoplay. Two request codes come from
			// RequestCodeGenerator so the two PendingIntents stay distinct, since equal intents
			// with equal request codes would share one PendingIntent.
			case 11: {	
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
		            if (selectedItem != null) {
		            	if (selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
		            		int newRequestCode = RequestCodeGenerator.next();
							
							Playlist pl = playlist;
							String title = selectedItem.title;								
							
							Intent intent = new Intent("com.ixlerel.dev14664.app724455.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.ixlerel.dev14664.app724455.extra.TRACK_INDEX", index);
							intent.putExtra("com.ixlerel.dev14664.app724455.extra.PLAYER_TYPE", 0);
							if (pl != null) {
								intent.putExtra("com.ixlerel.dev14664.app724455.extra.PLAYLIST_ID", pl.id);
							}
							intent.putExtra("com.ixlerel.dev14664.app724455.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588742768_122bb414c8_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.ixlerel.dev14664.app724455.extra.TITLE", title);
							}
							Intent loadIntent = Audioplayer_1588742768_122bb414c8_PlaylistManager.createLoadIntent(this, "Audioplayer_1588742768_122bb414c8_playlist.json");
							intent.putExtra("com.ixlerel.dev14664.app724455.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
							
							PendingIntent pendingIntent = PendingIntent.getService(this, newRequestCode, intent, 0);
							if (pendingIntent != null) {
								// Add to cache if not there yet and download.
								if (audioCacheService != null) {
									audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
								} else {
									Intent downIntent = new Intent("com.ixlerel.dev14664.app724455.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            		downIntent.putExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI", selectedItem.uri);
				            		downIntent.putExtra("com.ixlerel.dev14664.app724455.extra.AUTOPLAY", true);
				            		downIntent.putExtra("com.ixlerel.dev14664.app724455.extra.AUTOPLAY_INTENT", pendingIntent);
				            		startService(downIntent);
								}
								
								analyticsEvent();
								getActivityTitleForAnalytics();
							} else {	            		
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}									            	
		            	}
		            }
	            }
				break;
			}				
			// Download only, without autoplay, again for remote non-live items only.
			case 12: {	
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
		            if (selectedItem != null) {
		            	if (selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {		            		
		            		if (audioCacheService != null) {
		            			audioCacheService.downloadFile(selectedItem.uri);
		            		} else {
		            			Intent intent = new Intent("com.ixlerel.dev14664.app724455.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			            		intent.putExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI", selectedItem.uri);
			            		intent.putExtra("com.ixlerel.dev14664.app724455.extra.AUTOPLAY", false);
			            		startService(intent);
		            		}		            		
		            	}
		            }
	            }
				break;
			}				
			// Cancelling needs a bound cache service; there is no intent fallback here.
			case 13: {	
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);
		            if (selectedItem != null) {
		            	audioCacheService.cancelDownload(selectedItem.uri);
		            }
	            }
				break;
			}				
			
			case 14: {
				playTrack(index);
				
				analyticsEvent();
				getActivityTitleForAnalytics();
				
				break;
			}
			case 15: {
				playTrack(index);
				
				analyticsEvent();
				getActivityTitleForAnalytics();
				
				break;
			}
			// Pauses only when this row is the current track of the service's own playlist, so
			// pausing another row does nothing.
			case 16: {
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.retryCount = 0;
						audioService.setStopAfterCurrent(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());						
						startService(intent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.retryCount = 0;
						audioService.setStopAfterCurrent(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// Resets the saved resume position to 0. If the row is the service's current track,
			// playback also seeks to the start. The list is redrawn only when something changed,
			// which needs the cache service or the current-track branch.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.retryCount = 0;
						audioService.setStopAfterCurrent(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						}
			            updated = true;
					} else if (audioCacheService != null) {						
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
			            updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file directly through the bound service, or by intent when it is
			// not bound.
			case 19: {					
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
		            if (selectedItem != null) {
		            	if (audioCacheService != null) {
		            		audioCacheService.deleteCachedFile(selectedItem.uri);
		            	} else {
		            		Intent intent = new Intent("com.ixlerel.dev14664.app724455.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		            		intent.putExtra("com.ixlerel.dev14664.app724455.extra.FROM_URI", selectedItem.uri);
		            		startService(intent);
		            	}
		            }
	            }
				break;
			}				
			
			default:
				return super.onContextItemSelected(item);
		}			
				        	
		return true;
	}
	
	// PERMISSIONS ----------------------------------------------------------------------------------

	private void requestStoragePermission(int rtType, int index) {
		// Records the pending request first, because both the dialog callbacks and
		// onRequestPermissionsResult read these fields instead of their arguments.
		pendingPermRequest = rtType;
		pendingPermIndex = index;
      
		// If storage is not yet granted, the user is either shown a rationale dialog first or
		// asked directly. The request code equals the group id (1 to 3), which
		// onRequestPermissionsResult maps back to a ringtone type.
		if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String text = getString(R.string.file_save_permission_request);				
				showPermissionDialog(text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						    case DialogInterface.BUTTON_POSITIVE:
						    	ActivityCompat.requestPermissions(Audioplayer_1588742768_122bb414c8.this, 
						    			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
						    	break;
						    	
						    default:
					    		// Declining the rationale abandons the request, so a later result
					    		// cannot act on stale fields.
					    		pendingPermRequest = -1;
					    		pendingPermIndex = -1;
						    	break;
						}						
					}
				}, 
				new DialogInterface.OnCancelListener() {							
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
			    		pendingPermIndex = -1;
					}
				});

			} else {
				// No explanation needed, request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							rtType);
			}
		} else {			
			// Permission is already granted, so the action runs immediately from the just-recorded
			// fields and they are then cleared.
			switch (pendingPermRequest) {
				case 1: {
					setAsRingtone(pendingPermIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsRingtone(pendingPermIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}				
				case 3: {		
					setAsRingtone(pendingPermIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermRequest = -1;
    		pendingPermIndex = -1;
		}
	}
		
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog by back or an outside touch goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Codes 1 to 3 match the context-menu groups. Only the first result is checked, since one
        // permission was requested, and an empty array means the prompt was dismissed. The pending
        // fields are cleared afterwards in every case, including unknown codes.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {               	
                	setAsRingtone(pendingPermIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {               	
                	setAsRingtone(pendingPermIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	
                	setAsRingtone(pendingPermIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
        		super.onRequestPermissionsResult(requestCode,
                         permissions, grantResults);
            	break;
        	}
        }
        pendingPermRequest = -1;
		pendingPermIndex = -1;
    }		
  
    // Explains the request, then sends the user to the system's write settings screen.
    private void requestWriteSettings(int rtType, int index) {
    	// The pending fields survive the trip to system settings; onActivityResult with code 50
    	// reads them to continue.
    	pendingPermRequest = rtType;
		pendingPermIndex = index;
		
		String text = getString(R.string.write_settings_permission_request);				
		showPermissionDialog(text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				    case DialogInterface.BUTTON_POSITIVE:
				    	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				    	// Opens the write-settings page for this package, so the user lands
				    	// directly on this app's toggle.
				    	intent.setData(Uri.parse("package:com.ixlerel.dev14664.app724455"));
				    	startActivityForResult(intent, 50);
				    	break;
				    default:
				    	pendingPermRequest = -1;
			    		pendingPermIndex = -1;
				    	break;
				}						
			}
		}, 
		new DialogInterface.OnCancelListener() {							
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermRequest = -1;
	    		pendingPermIndex = -1;
			}
		});
    }
  
    /**
     * Before API 23, writing system settings is an install-time permission, so no runtime check
     * applies and this returns true.
     */
    private boolean canWriteSettings() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        return Settings.System.canWrite(this);
    	}
    	return true;
    }

	/**
	 * Fetch listeners may call this off the UI thread, so the work is posted to the handler. The
	 * pending fields are cleared at once, so cancelling dialog 3 no longer has a task to cancel.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) 
			handler.post(new Runnable() {
                @Override
                public void run() {
                	removeDialog(3);                        	
                    // The identity comparison with the shared empty instance is how callers signal
                    // "no station data", as onPrepareDialog does for a uri equal to lastBadHtml.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                    	trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                	} else {                            		
						String newline = System.getProperty("line.separator");
						// A non-empty song title is appended after a blank line. Example: item
						// title "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + 
									newline + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Builds five lines: online or offline status (any non-zero serverStatus
						// counts as online), current and unique listeners, peak, max, and bitrate.
						trackInfoShoutcast = getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline + 
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Station items carry no tags, so these sections are blanked and hidden by
					// onPrepareDialog; the description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;						
					
					showingTrackInfo = true;
					// showDialog creates dialog 2 once and calls onPrepareDialog every time, which
					// copies the fields above into the view.
					showDialog(2);
					
					isNewTrackInfo(item.uri);
                }
            });
	}
	
	/**
	 * True for any non-null url that differs from lastBadHtml.
	 */
	private boolean isNewTrackInfo(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {
	        case 2:
	        	// The inflated view is kept in trackInfoView because onPrepareDialog and
	        	// onSaveInstanceState look up its children later.
	        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);	        	
		    	dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
		    		setView(trackInfoView).
		    		setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {                        	
                            // Closing the dialog by OK or cancel clears showingTrackInfo, so it is
                            // not reopened after recreation.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {                        
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false; 
                        }
                    }).create();
	        	break;
	        case 3:
	        	// Indeterminate spinner shown while pendingTask runs. Cancelling it aborts the
	        	// task and removes the dialog, so the next showDialog(3) builds it anew.
	        	ProgressDialog progressDialog = new ProgressDialog(this);
	        	dialog = progressDialog;
	        	progressDialog.setMessage(getString(R.string.getting_track_info));
	        	progressDialog.setIndeterminate(true);
	        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {				
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
	        	break;
		    default:
		        dialog = super.onCreateDialog(id);
	    }
	    return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills dialog 2 from the trackInfo fields. The title falls back to track_has_no_title,
		// and each of artist, album, year, station info and description shows its heading, divider
		// and text only when its field is non-empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
		        TextView contentText = (TextView)trackInfoView.findViewById(R.id.title_text);
		        if (contentText != null) {
		            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		            	contentText.setText(trackInfoTitle);
		            } else {
		            	contentText.setText(getString(R.string.track_has_no_title));
		            }
		        }  
		        
		        View heading = trackInfoView.findViewById(R.id.artist_heading);
		        View line = trackInfoView.findViewById(R.id.artist_line);
		        contentText = (TextView)trackInfoView.findViewById(R.id.artist_text);
		        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		        	if (heading != null) heading.setVisibility(View.VISIBLE);
		        	if (line != null) line.setVisibility(View.VISIBLE);
		        	if (contentText != null) {
		        		contentText.setText(trackInfoArtist);
		        		contentText.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (heading != null) heading.setVisibility(View.GONE);
		        	if (line != null) line.setVisibility(View.GONE);
		        	if (contentText != null) {
		        		contentText.setVisibility(View.GONE);
		        	}
		        } 
		        
		        heading = trackInfoView.findViewById(R.id.album_heading);
		        line = trackInfoView.findViewById(R.id.album_line);
		        contentText = (TextView)trackInfoView.findViewById(R.id.album_text);
		        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		        	if (heading != null) heading.setVisibility(View.VISIBLE);
		        	if (line != null) line.setVisibility(View.VISIBLE);
		        	if (contentText != null) {
		        		contentText.setText(trackInfoAlbum);
		        		contentText.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (heading != null) heading.setVisibility(View.GONE);
		        	if (line != null) line.setVisibility(View.GONE);
		        	if (contentText != null) {
		        		contentText.setVisibility(View.GONE);
		        	}
		        } 
		        
		        heading = trackInfoView.findViewById(R.id.year_heading);
		        line = trackInfoView.findViewById(R.id.year_line);
		        contentText = (TextView)trackInfoView.findViewById(R.id.year_text);
		        if (trackInfoYear != null && trackInfoYear.length() > 0) {
		        	if (heading != null) heading.setVisibility(View.VISIBLE);
		        	if (line != null) line.setVisibility(View.VISIBLE);
		        	if (contentText != null) {
		        		contentText.setText(trackInfoYear);
		        		contentText.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (heading != null) heading.setVisibility(View.GONE);
		        	if (line != null) line.setVisibility(View.GONE);
		        	if (contentText != null) {
		        		contentText.setVisibility(View.GONE);
		        	}
		        } 
		        
		        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		        line = trackInfoView.findViewById(R.id.shoutcast_line);
		        contentText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		        	if (heading != null) heading.setVisibility(View.VISIBLE);
		        	if (line != null) line.setVisibility(View.VISIBLE);
		        	if (contentText != null) {
		        		contentText.setText(trackInfoShoutcast);
		        		contentText.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (heading != null) heading.setVisibility(View.GONE);
		        	if (line != null) line.setVisibility(View.GONE);
		        	if (contentText != null) {
		        		contentText.setVisibility(View.GONE);
		        	}
		        }
		        
		        heading = trackInfoView.findViewById(R.id.description_heading);
		        line = trackInfoView.findViewById(R.id.description_line);
		        contentText = (TextView)trackInfoView.findViewById(R.id.description_text);
		        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		        	if (heading != null) heading.setVisibility(View.VISIBLE);
		        	if (line != null) line.setVisibility(View.VISIBLE);
		        	if (contentText != null) {
		        		contentText.setText(trackInfoDescription);
		        		contentText.setVisibility(View.VISIBLE);
		        		// Restore the saved scroll position once the view is laid out.
		        		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		        		if (scrollView != null) {
		        			scrollView.post(new Runnable() {
		        				public void run() {
		        					scrollView.scrollTo(0, trackInfoScrollY);
		        				}
		        			});
		        		}
		        	}
		        } else {
		        	if (heading != null) heading.setVisibility(View.GONE);
		        	if (line != null) line.setVisibility(View.GONE);
		        	if (contentText != null) {
		        		contentText.setVisibility(View.GONE);
		        	}
		        } 
		        
			}
		} else if (id == 3) {
			// Starts the fetch that dialog 3 waits for. Live streams load station info remotely
			// unless the uri equals lastBadHtml, asset tracks read tags from an asset file
			// descriptor, and other tracks load by uri. Each listener is expected to call
			// showTrackInfo, which removes this dialog.
			if (pendingItem != null) {
            	final AudioItem item = pendingItem;
            	
            	if (item.type.isLiveStream()) {
            		if (isNewTrackInfo(item.uri)) {
		            	pendingItem = item;

		            	RemoteLoadTask task = new RemoteLoadTask(new Audioplayer_1588742768_122bb414c8_StationInfoListener(this, item));
		        		pendingTask = task;
		        		task.execute(item.uri);
            		} else {
            			showTrackInfo(item, ShoutcastMetadata.empty());
            		}
            	} else {
            		pendingItem = item;

	            	if (item.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(new Audioplayer_1588742768_122bb414c8_TrackTagsListener(this, item));
						pendingTask = task;
	                	try {
	                		String assetPath = item.uri;
							// null while a recreated screen restores this dialog before its playlist loads
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens "a.mp3" as is.
							String filename = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
							task.execute(this.getAssets().openFd(filename));	                    				                    	
	            		} catch (IOException e) {
	            			e.printStackTrace();
	            			pendingTask = null;
	            			pendingItem = null;
	            			if (handler != null) handler.post(new Audioplayer_1588742768_122bb414c8_UntaggedTrackInfo(this, item));
	            		}
					} else {
						AudioLoadTask task = new AudioLoadTask(new Audioplayer_1588742768_122bb414c8_TrackTagsListener(this, item));
						pendingTask = task;
						task.execute(item.uri);
					}
            	}
            } else {
            	// With nothing to fetch, dialog 3 is removed through the handler, so the dismissal
            	// runs after the current showDialog call has finished.
            	if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                    	removeDialog(3);                        	
                    }
                });
            }
		}
	}
			
	@Override
	public void onActivityResult(int requestCode, int resultCode, 
			Intent intent) {
		// Code 50 is the write-settings screen. If access was granted and a request is still
		// pending, the chain continues to the storage permission; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermRequest != -1 && pendingPermIndex != -1)
		        	requestStoragePermission(pendingPermRequest, pendingPermIndex);
			} else {
				pendingPermRequest = -1;
				pendingPermIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	// Ringtones ------------------------------------------------------------------

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports a device
		// without a phone radio.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
	 * and for the ringtone type a phone radio. Each failure shows its own toast. On success,
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(index)) {
					selectedItem = playlist.getItem(index);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlerel.dev14664.app724455.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.ixlerel.dev14664.app724455.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlerel.dev14664.app724455.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}					
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display strings and throws for anything else;
	 * setAsRingtone is only called with these three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}				
			case RingtoneManager.TYPE_ALARM: {		
				return getString(R.string.alarm_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
	}
	
	private static boolean isStorageMounted() {
		// True only in the MEDIA_MOUNTED state; read-only or absent storage returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	// Share -------------------------------------------------------------------------------------------
	
	private String buildShareText(AudioItem item) {
		// Worked example: title "Song", artist "A", year "1999", no album gives "Song (A, 1999)",
		// followed by " " and the URL when it is public. With no title the URL alone is used. The
		// result is wrapped in listening_to unless it is empty.
		String title = "";					
		
		// A null item yields an empty string, which callers replace with the app-label text.
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				title = item.title;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";						
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					} else if (hasAlbum) {
						title += album;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUri()) {
					if ((title.length() > 0))
						title = title + " ";
					title = title + item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					title = item.uri;
				}
			}
		}
		return title.length() > 0 ? getString(R.string.listening_to, title) : title;
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		
		int viewId = view.getId();
		// Play hands the local list to the service and plays its current index, or index 0 when
		// there is no list; unlike playTrack, it does not reset stop-after-current.
		if (viewId == R.id.play) {					
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = -1;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				} else {
					trackIndex = 0;
				}
				intent.putExtra("com.ixlerel.dev14664.app724455.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.ixlerel.dev14664.app724455.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				analyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// When the service plays this list, prev and next go to it. Otherwise only the local
			// selection moves and the rows are redrawn, without starting playback.
			if (isServicePlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isServicePlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}										
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; any other mode counts as shuffled and
			// switches back to SEQUENTIAL.
			PlayMode mode = getShuffleMode();
			if (mode == PlayMode.SEQUENTIAL) {
				setShuffleMode(PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming each new
			// mode.
			RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF: 
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK: 
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}	
	}

	// Receivers ---------------------------------------------------------------------------------------------
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {					
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        
	        // Results of setting a system sound are not shown.
	        if (!"com.ixlerel.dev14664.app724455.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        	"com.ixlerel.dev14664.app724455.SetRingtoneService.ERROR".equals(action);
	        }
		}		
	}
	
	/**
	 * Receives the PlaylistManager results and installs new lists so that the service, the adapter
	 * and the indicators agree.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        
	        if ("com.ixlerel.dev14664.app724455.Audioplayer_1588742768_122bb414c8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	// Evaluated before playlist is replaced, so it compares the service's list with
	        	// the old local list. A service with no list counts as matching, so it receives
	        	// the new one.
	        	boolean servicePlaylistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
	        	// The user's current modes are captured first and copied onto the loaded list,
	        	// which would otherwise carry the modes it was saved with.
	        	RepeatMode repeat = getRepeatMode(); 
	    		PlayMode shuffle = getShuffleMode();		
		    	
		    	Playlist loadedList = Audioplayer_1588742768_122bb414c8_PlaylistManager.getCurrentPlaylist();
	        	if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeat;
					playlist.playMode = shuffle;
		        	
	        		// Aligns the new list's current index and player state with the service before
	        		// the adapter draws it.
	        		adoptPlaylistState(playlist);

	        		refreshAdapter();
	        		refreshIndicators();
		        	
		        	// Saves the loaded list right away, publishing it as the manager's current
		        	// playlist.
		        	savePlaylist();
		        	
		        	if (servicePlaylistMatches) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
		        	}
		        	
		        	syncPlayerState();

					// A paused service playing this list restarts the blinking time, which the
					// fresh sync has left solid.
					if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.State.Paused) {
						if (timeBlinker != null){
							timeBlinker.start();
						}
					}
	        	}
	    	} else if ("com.ixlerel.dev14664.app724455.Audioplayer_1588742768_122bb414c8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	    		// No usable saved list, such as a missing or too old file, so the list is rebuilt
	    		// from resources.
	    		expandPlaylist();
	        } else if ("com.ixlerel.dev14664.app724455.Audioplayer_1588742768_122bb414c8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	// Same installation as PLAYLIST_LOADED, minus the save, since the expand request
	        	// already asked the manager to save, and minus the sync and blink; it also hides
	        	// the spinner.
	        	boolean servicePlaylistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
	        	RepeatMode repeat = getRepeatMode(); 
	    		PlayMode shuffle = getShuffleMode();		
		    	
		    	Playlist loadedList = Audioplayer_1588742768_122bb414c8_PlaylistManager.getCurrentPlaylist();
	        	if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeat;
					playlist.playMode = shuffle;
		        	
	        		adoptPlaylistState(playlist);

	        		refreshAdapter();
	        		refreshIndicators();
		        	
	        		if (servicePlaylistMatches) {
	        			audioService.setPlaylist(playlist);
	        			audioService.retryCount = 0;
	        		}
	        	}
	        	hideRefreshAction();
	        } else if ("com.ixlerel.dev14664.app724455.Audioplayer_1588742768_122bb414c8.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        	// Nothing to do.
	        } else if ("com.ixlerel.dev14664.app724455.Audioplayer_1588742768_122bb414c8.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	// The status name is converted with LoadStatus.valueOf; only an expansion failure
	        	// needs the spinner hidden.
	        	String statusName = intent.getStringExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.STATUS");	
	        	if (statusName != null) {
	        		LoadStatus status = LoadStatus.valueOf(statusName);
	        		switch (status) {
	        			case ERROR_SAVING:
	    	        	case ERROR_LOADING:
	    	        		break;
	    	        	case ERROR_EXPANDING:
	    					hideRefreshAction();
	    	        		break;
	    	        	default:
	    	        		break;
	        		}
	        	}
	        }
		}		
	}
	
	/**
	 * Copies the service's state into targetPlaylist, then hands it to the service. When the
	 * service holds a different list object that still matches, the target's current index is set
	 * to the service's current item. Example: if the service's index 3 no longer holds its current
	 * item, the target is searched for that item, then for its uri, and a miss leaves the target
	 * index unchanged.
	 */
	private void adoptPlaylistState(Playlist targetPlaylist) {
		if (audioService == null || targetPlaylist == null)
			return;
		
		Playlist currentList = audioService.getPlaylist();
		if (currentList != null) {			
			Playlist.logDebug();
			if (!currentList.sameAs(playlist)) {
				// A non-matching service list is left alone and the method returns, without
				// handing the target to the service.
				if (!currentList.matches(targetPlaylist))
					return;
				
				// Keep the service's current track selected in the target playlist.
				int targetIndex = currentList.getCurrentIndex();
				if (targetIndex == -1 || !AudioItem.areEqual(currentList.getItem(targetIndex), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						targetIndex = targetPlaylist.indexOf(item);
						if (targetIndex == -1) {
							targetIndex = targetPlaylist.indexOfUri(item.uri);
						}
					} else {
						targetIndex = -1;
					}
				}
				if (targetPlaylist.isValidIndex(targetIndex)) {					
					targetPlaylist.setCurrentIndex(targetIndex);
				}
			}
			targetPlaylist.playerState = audioService.getState();
		}
		
		audioService.setPlaylist(targetPlaylist);
		audioService.retryCount = 0;
	}
	
	/**
	 * Redraws both indicators from getShuffleMode and getRepeatMode.
	 */
	private void refreshIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * True only with a bound cache service, a non-empty name, and a file at the path the service
	 * resolves for it.
	 */
	private boolean isCachedFileOnDisk(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * Turns service broadcasts into control updates, but returns early unless this screen's list
	 * is the one the service plays, so another screen's playback does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        	        
	        if (!isServicePlaylist()) {
	        	return;
	        }
	        
	        if ("com.ixlerel.dev14664.app724455.broadcast.STATE_CHANGED".equals(action)) {
	        	String stateName = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.STATE");
	        	
	        	intent.getIntExtra("com.ixlerel.dev14664.app724455.extra.PLAYER_TYPE", 0);
	        	
	        	switch (AudioService.State.valueOf(stateName)) {
    				case Stopped:
    					// The seek bar may have been nulled in onStop, so it is looked up again
    					// before being reset.
    					if (seekBar == null) {
    						seekBar = (SeekBar)findViewById(R.id.seekbar);
    					}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopTimeBlink();
						
						// On stop, a real title is blanked, while the no_track placeholder is
						// kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}													
						setCurrentTime("0:00");
						break;
					// Playing needs a full sync, because duration, max and the progress updater
					// depend on the newly loaded track.
					case Playing:
						syncPlayerState();
						updatePlayButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						// Paused shows the play button and starts the blinking time.
						updatePlayButtons(false);

						if (timeBlinker != null){
	        				timeBlinker.start();
						}
						break;
					default:
						break;
				}
	        	// Rows are redrawn on every state change so the per-row play state follows the
	        	// service.
	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	        } else if ("com.ixlerel.dev14664.app724455.broadcast.POSITION_CHANGED".equals(action)) {	        	
	        	
				// Skipped while the seek bar is unknown, for example after onStop and before the
				// next sync.
				if (seekBar != null) {
					int position;
					position = intent.getIntExtra("com.ixlerel.dev14664.app724455.extra.SEEK_POSITION", 0);										
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
	        } else if ("com.ixlerel.dev14664.app724455.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String nowPlaying = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.NOW_PLAYING_TEXT");
	        	
	        	// An empty text shows the no_track placeholder. While stopped, a non-empty text
	        	// blanks the title unless the placeholder is already shown.
	        	if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped && 
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
	        	setTrackTitle(nowPlaying);
	        } else if ("com.ixlerel.dev14664.app724455.broadcast.TRACK_CHANGED".equals(action)) {	        	
	        	// Nothing to do.
	        } else if ("com.ixlerel.dev14664.app724455.broadcast.ERROR".equals(action)) {
	        	String message = intent.getStringExtra("com.ixlerel.dev14664.app724455.extra.ERROR_MESSAGE");

	        	// Errors replace the title text, and therefore statusText, until the next state or
	        	// text broadcast.
	        	if (message != null) {
	                setTrackTitle(message);
	            }
	        }
		}		
	}
	
	/**
	 * Runs once per cache connection on a background thread. It walks the playlist, reconciles
	 * cache entries with the disk, the network and the service's play state, and returns whether
	 * anything changed. The activity field must be set before execute, as cacheConnection does.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		Audioplayer_1588742768_122bb414c8 activity;
		
		@Override
		protected Boolean doInBackground(Object... params) {			
			boolean dirty = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean wifiAvailable = NetworkChecker.isWifiAvailable();
				boolean mobile = NetworkChecker.isMobileNetwork();
				
				AudioItem item;
				// With a service, rows are also matched against what it plays. If the service
				// plays another list, the current item is AudioItem.empty() and updatePlayState is
				// false.
				if (activity.audioService != null) {					
					boolean updatePlayState = activity.playlist.matches(activity.audioService.getPlaylist());
					if (updatePlayState) {
						item = activity.audioService.getCurrentItem();
					} else {
						item = AudioItem.empty();
					}
					
					for (int index = 0; index < activity.playlist.getTrackCount(); index++) {
				    	if (isCancelled())
							break;
				    	
				    	AudioItem existingItem = activity.playlist.getItem(index);
				    	if (existingItem == null) {
				    		continue;
				    	}
				    	
				    	String url = existingItem.uri;
				    	boolean isPlayingItem = existingItem.matches(item);
				    	
				    	boolean cached = activity.audioCacheService.hasEntry(url);
				    	if (cached) {
				    		CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
				    		// A pinned entry stays pinned only while on Wi-Fi and its file
				    		// exists. Otherwise it is unpinned.
				    		if (cacheItem.pinned) {
				    			if (!(wifiAvailable && activity.isCachedFileOnDisk(cacheItem.cacheFileUri))) {
				    				activity.audioCacheService.setPinned(url, false);
				    				dirty = true;
				    			}
				    		} else if (cacheItem.status == CacheStatus.DOWNLOADED) {
				    			if (wifiAvailable && activity.isCachedFileOnDisk(cacheItem.cacheFileUri)) {
				    				activity.audioCacheService.setPinned(url, true);
				    			} else {
				    				activity.audioCacheService.setStatus(url, CacheStatus.NONE);
				    			}
				    			dirty = true;
				    		}
					    	
					    	CacheStatus status = cacheItem.status;

							// On a mobile network, queued entries for remote, non-live items are
							// handed to downloadFile.
							if (mobile && status == CacheStatus.QUEUED) {
								if (existingItem.isRemote() && !existingItem.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(existingItem.uri);
				            	}			            	
			            	} else if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING)
			            			&& (!updatePlayState || !isPlayingItem)) {
			            		activity.audioCacheService.setStatus(url, CacheStatus.STOPPED);
			            		dirty = true;
							}						
				    	}
				    	// The service's current row gets STREAMING or PLAYING while playing, and
				    	// PAUSED while paused. This runs even for rows without a cache entry.
				    	if (updatePlayState && isPlayingItem) {
			    			if (activity.audioService.isPlaying()) {
			    				if (activity.audioService.isStreaming()) {
			    					activity.audioCacheService.setStatus(url, CacheStatus.STREAMING);
					    		} else {
					    			activity.audioCacheService.setStatus(url, CacheStatus.PLAYING);
					    		}
			    				dirty = true;
			    			} else if (activity.audioService.isPaused()) {
			    				activity.audioCacheService.setStatus(url, CacheStatus.PAUSED);
				    			dirty = true;
			    			}
			            }				    	
					}	
				} else {
					// Without a service, only the pin and downloaded reconciliation runs; play
					// statuses are left unchanged.
					for (int index = 0; index < activity.playlist.getTrackCount(); index++) {
				    	if (isCancelled())
							break;
										    	
				    	AudioItem existingItem = activity.playlist.getItem(index);
				    	if (existingItem == null) {
				    		continue;
				    	}
				    	String url = existingItem.uri;
				    	boolean cached = activity.audioCacheService.hasEntry(url);
				    	if (cached) {
				    		CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
				    		if (cacheItem.pinned) {
				    			// A pin that is still valid (on Wi-Fi and the file exists) skips
				    			// to the next row unchanged.
				    			if (wifiAvailable && activity.isCachedFileOnDisk(cacheItem.cacheFileUri))
				    				continue;
				    			
				    			activity.audioCacheService.setPinned(url, false);
				    			dirty = true;
				    		} else if (cacheItem.status == CacheStatus.DOWNLOADED) {
					    		if (wifiAvailable && activity.isCachedFileOnDisk(cacheItem.cacheFileUri)) {
					    			activity.audioCacheService.setPinned(url, true);
				    			} else {
				    				activity.audioCacheService.setStatus(url, CacheStatus.NONE);				    				
				    			}
				    			dirty = true;
				    		}
				    	}
					}
				}
			}
			return dirty;
		}
		
		@Override
		protected void onPostExecute(Boolean dirty) {
			// Redraws the rows only when the pass changed something.
			if (isCancelled() || !dirty)
				return;
			
			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			
		}
	}
	
	// App Utility methods -------------------------------------------------------------------------------	
		
	private void showRefreshAction() {
		// Swaps a progress view into the refresh item. Before the menu exists, the request is
		// remembered instead, and onCreateOptionsMenu applies it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}
    
	/**
	 * Rebuilds the controls from the service. Without a service, or when it plays another list,
	 * the controls drop to an idle no-track state. Otherwise it sets the seek range, position,
	 * times and title, schedules progressUpdater while playing, and installs the seek listener.
	 */
	private void syncPlayerState() {
		// Looked up on every call because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isServicePlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}	
			
			seekBar.setEnabled(true);
			
			if (audioService.isTrackLoaded()) {
				int max = audioService.getDuration(); 
				seekBar.setMax(max);
				// The title is rewritten only when the view was dropped, nothing is shown, or the
				// placeholder is showing, so an error message set by a broadcast survives the
				// sync.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());					
				}
				
				int progress;
				progress = audioService.getCurrentPosition();

				// A position of -1 from the service is shown as 0:00.
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				max = audioService.getDuration();
				if (max != -1) {
					setTotalTime(TimeFormatter.format(max));
				} else {
					setTotalTime("0:00");
				}
				
				if (audioService.isPlaying()) {
					// The first progress tick comes one second later; progressUpdater then
					// reschedules itself.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only when this list is the service's; programmatic
					// setProgress calls arrive with fromUser false and do not seek.
					if (fromUser && audioService != null) {
						if (isServicePlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});
			
			updatePlayButtons(audioService.isPlaying());
			
		}
	}
    
	/**
	 * Asks the manager to load the saved list, passing the max age in milliseconds. onCreate
	 * passes 0 while track info is being restored. The answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ixlerel.dev14664.app724455.Audioplayer_1588742768_122bb414c8.PlaylistManager.action.LOAD", null, this, Audioplayer_1588742768_122bb414c8_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.FILENAME", "Audioplayer_1588742768_122bb414c8_playlist.json");
		intent.putExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlerel.dev14664.app724455.Audioplayer_1588742768_122bb414c8.PlaylistManager.action.SAVE", null, this, Audioplayer_1588742768_122bb414c8_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.FILENAME", "Audioplayer_1588742768_122bb414c8_playlist.json");
		// The intent carries only the file name, so the list is published in the manager's static
		// slot before the service starts.
		Audioplayer_1588742768_122bb414c8_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void updatePlayButtons(boolean isPlaying) {		
		// The pause button shows only while the service plays this screen's list; the two buttons
		// are kept mutually exclusive.
		isPlaying = isPlaying && isServicePlaylist();	
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}	
	
	/**
	 * SHUFFLE only recolours with the accent; SEQUENTIAL and any other mode restore the plain
	 * shuffle icon in the secondary colour.
	 */
	private void updateShuffleIndicator(PlayMode mode) {
    	ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (imageView != null) {
    		switch (mode) {
    			case SEQUENTIAL:
    				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    				break;
    			case SHUFFLE:
    				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    				break;
    			default:
    				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    				break;
    		}
    	}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one icon; the active modes use the accent colour and OFF
	 * uses the secondary colour.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
    	ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    	if (imageView != null) {
    		switch (mode) {
    			case OFF:
    				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    				break;
    			case ONE_TRACK:
    				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
    				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    				break;
    			case ALL_TRACKS:
    				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    				imageView.setColorFilter(DisplayUtils.getAttributeColor(this, R.attr.colorPrimary));
    				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    				break;
    			default:
    				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    				break;
    		}
    	}
	}
	
	/**
	 * One Toast is reused, so fast taps on shuffle or repeat replace its text instead of queueing
	 * several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}
	
	/**
	 * The view is cached on first successful lookup; a missing view silently ignores the text.
	 */
	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}
	
	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
	
	/**
	 * statusText is recorded even when the view is missing, because it is saved across recreation
	 * and read by the state handlers.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void stopTimeBlink() {
		// Stopping leaves the current time visible, whatever blink phase the view was in.
		if (timeBlinker != null && timeCurrentView != null) {
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	// Service connections ---------------------------------------------------------------------------------	
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Stores the service and marks it bound, syncs the controls, and restarts the blink if
		// paused. It then reconciles lists: an empty service receives the local list, a matching
		// service list replaces the local one and goes to the adapter, and a different list is
		// left playing. Finally any pending auto-play runs, here without the stopped-or-paused
		// check used in refreshAdapter.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
		    serviceBound = true;

			syncPlayerState();

			if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.State.Paused) {
				if (timeBlinker != null){
					timeBlinker.start();
				}
			}			
			
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.getTrackCount() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setStopAfterCurrent(false);
				} else if (playlist.matches(audioPlaylist)) {
					// Adopt the service's playlist.
					playlist = audioPlaylist;					
					
					audioService.retryCount = 0;
					audioService.setStopAfterCurrent(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}					
				}
				
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
	    	refreshIndicators();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}	
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
		    cacheBound = true;

		    audioCacheService.setCurrentCache("audio_cache.dat");
			String oldCache = "Audioplayer_1588742768_122bb414c8_cache.dat";
			audioCacheService.mergeAndDeleteCache(oldCache);
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audioplayer_1588742768_122bb414c8.this;
			cacheTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingLoad = null;
		}	
	};
	
	/**
	 * Ticks once a second: it reads the position, updates the bar and the current time, and
	 * reposts itself only while the service is playing, so it stops on pause or stop. A -1
	 * position is passed to setProgress, which clamps it to 0, and the time shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}			
		}
	};
}
