/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, driven by intent
 * actions, and reports each outcome through local broadcasts. onHandleIntent dispatches to
 * loadPlaylist, the inline expand step or savePlaylist. Each step records a LoadStatus through
 * setStatus, which also writes it to shared preferences so the static is* helpers can read it from
 * any context. The static currentPlaylist is replaced whenever a load or expand broadcast goes
 * out. A CANCEL intent is acted on in onStartCommand, on the main thread, by flagging the file or
 * expander in flight.
 */
package com.ixlerel.dev14664.app724455;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588742065_fea013476a_PlaylistManager extends IntentService {
	/**
	 * Shared across instances and threads. It is set by broadcastLoaded and broadcastExpanded and
	 * read by the EXPAND and SAVE actions, so those actions fail with an error status until a
	 * load, an expand or setCurrentPlaylist has supplied one.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy flag them on the main thread while
	 * onHandleIntent works with them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * The in-memory copy of the last status from setStatus, which broadcastError and
	 * broadcastNotLoaded put in EXTRA_STATUS.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	public Audioplayer_1588742065_fea013476a_PlaylistManager() {	
		super("Audioplayer_1588742065_fea013476a_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }
 
    @Override
    public void onDestroy() {
    	if (status != LoadStatus.SAVING) { // a save in progress is not cancelled
    		// Only a file that is still pending or running is marked cancelled; a finished one
    		// keeps its state.
    		if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
    			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    		}
    	}   	
       	// Unlike the file, the expander is cancelled whatever the current status is.
       	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	   	// This runs on the main thread for each start request, before the intent joins the worker
	   	// queue, so a CANCEL reaches work that onHandleIntent is already running.
	   	if (intent != null) {
	    	final String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	    		// The worker reads these through the volatile fields after load or expand returns,
	    		// and then broadcasts a CANCELLED_* status instead of the result.
	    		cancelled = true;
	    		if (playlistFile != null) {
	    			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
	    		}
	    		if (playlistExpander != null) {
	    			playlistExpander.cancel();
	    		}
	    		// Stopping leads to onDestroy, which cancels again anything still pending or
	    		// running.
	    		stopSelf();		
	    	}
    	}
        // The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);		
				// The default of 86400000 ms is 24 hours. createLoadIntent sends 0 instead, which
				// accepts a file of any age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename fails before any file is touched. A null name is then
				// left out of the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} 
				else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Any of three cancel signals (the flag, a cancelled file or a cancelled
					// expander) turns the result into CANCELLED_LOADING, even when the file was
					// read.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {				
						if (loadedPlaylist != null) {
							broadcastLoaded(loadedPlaylist, filename);						
						} 
						else {
							// A null result carries whatever status loadPlaylist left, for example
							// STALE or NOT_FOUND, in EXTRA_STATUS.
							broadcastNotLoaded(filename);		
						}
					} 
					else {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}			
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Expansion starts from the shared current playlist. With none, the action ends in
				// ERROR_EXPANDING with neither a filename nor an id.
				final Playlist playlist = Audioplayer_1588742065_fea013476a_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String afterFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename always turns the save off. A null one still reads the
					// flag, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = ("".equals(afterFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;	
					// A cancel that arrived before the work started is caught here, before any
					// resources are read.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);									
						return;
					} 
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								// getStringArray throws Resources.NotFoundException for an ID with
								// no string array, and that exception leaves this method.
								String[] allFiles = resources.getStringArray(filesResId);
								String[] allTitles = resources.getStringArray(titlesResId);
								String[] allDescriptions = resources.getStringArray(descResId);
								String[] allTrackTypes = resources.getStringArray(typesResId);
								// Metadata is copied from the current playlist, so the expanded
								// one keeps its description, author, category, artwork and
								// activity class.
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.activityClassName = playlist.activityClassName;
								expandedPlaylist = playlistExpander.expand(allFiles, allTitles, allDescriptions, allTrackTypes).build();
							}
						}
					}
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (expandedPlaylist != null) {
							// The order is fixed: status EXPANDED, then the audio service is told,
							// then the broadcast replaces the current playlist, then the optional
							// save.
							setStatus(LoadStatus.EXPANDED);							
							AudioService.onPlaylistExpanded(expandedPlaylist);
							broadcastExpanded(expandedPlaylist);
							if (save) {
								// The save runs on the same worker, so its status and its SAVED or
								// error broadcast follow the expanded broadcast.
								savePlaylist(expandedPlaylist, afterFilename);
							}
						} 
						else {
							setStatus(LoadStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} 
				else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}			
			} 
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current. A null playlist or a null or empty filename
				// gives ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				final Playlist playlist = Audioplayer_1588742065_fea013476a_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);		
			}	
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}		
		}				
	}
	
	/**
	 * The age arithmetic uses System.currentTimeMillis, so maxAge is in milliseconds. For
	 * example, a file written 2 h earlier has an age of 7200000, which passes the default of
	 * 86400000. Returns null unless the file is fresh.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPlaylist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before the read, so the time spent reading does not add to the
				// age.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				// A read that was cancelled or failed without throwing leaves the status at
				// LOADING and returns null.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {	
					long age = now - playlistFile.timestamp;
					// && binds tighter than ||, so a maxAge of 0 or less accepts any age.
					// Otherwise a timestamp in the future gives a negative age and counts as
					// STALE.
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						loadedPlaylist = playlistFile.toPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// The audio service learns of the playlist here, before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} 
					else {
						setStatus(LoadStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status. This catch must come before IOException, its
				// superclass.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}		
		}
		return loadedPlaylist;
	}
	
	/**
	 * The write goes through the playlistFile field, so CANCEL can reach it. onDestroy spares it
	 * while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} 
		else {
			setStatus(LoadStatus.SAVING);			
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.write(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void broadcastLoaded(Playlist loadedPlaylist, String filename) {
		if (loadedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced before sending, so receivers that call
			// getCurrentPlaylist see the one just loaded.
			Audioplayer_1588742065_fea013476a_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// name() gives the constant's name, for example STALE, which LoadStatus.valueOf turns back
		// into the enum.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, as in broadcastLoaded.
			Audioplayer_1588742065_fea013476a_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Either argument may be null. Each extra is added only when it is present, so receivers must
	 * check for it.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1588742065_fea013476a_PlaylistManager.ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Each status change is written through to preferences at once, so other components see it.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, LoadStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the calling thread, so a getStatus call after
				// setStatus returns sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the stored status, not the field, so it works with no running instance. With no stored
	 * key it returns UNKNOWN, and valueOf throws IllegalArgumentException for a stored name that
	 * matches no constant.
	 */
	static LoadStatus getStatus(ContextWrapper context) {
		LoadStatus result = LoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == LoadStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	LoadStatus status = getStatus(context);
    	return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	LoadStatus status = getStatus(context);
    	return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588742065_fea013476a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Names the preferences file that setStatus and getStatus share.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev14664.app724455.Audioplayer_1588742065_fea013476a.PlaylistManager";
    private static final String ACTION_LOAD = "com.ixlerel.dev14664.app724455.Audioplayer_1588742065_fea013476a.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ixlerel.dev14664.app724455.Audioplayer_1588742065_fea013476a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev14664.app724455.Audioplayer_1588742065_fea013476a.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.ixlerel.dev14664.app724455.Audioplayer_1588742065_fea013476a.PlaylistManager.action.EXPAND";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev14664.app724455.Audioplayer_1588742065_fea013476a.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev14664.app724455.Audioplayer_1588742065_fea013476a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev14664.app724455.Audioplayer_1588742065_fea013476a.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev14664.app724455.Audioplayer_1588742065_fea013476a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_ERROR = "com.ixlerel.dev14664.app724455.Audioplayer_1588742065_fea013476a.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app724455.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14664.app724455.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14664.app724455.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14664.app724455.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev14664.app724455.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev14664.app724455.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14664.app724455.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14664.app724455.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev14664.app724455.PlaylistManager.extra.STATUS";

	/**
	 * The prefix shared by the LOAD, SAVE, CANCEL, EXPAND and broadcast action strings; the extra
	 * keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev14664.app724455.Audioplayer_1588742065_fea013476a.PlaylistManager.";
	}
	
}
