/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time. It reports each outcome as a local broadcast and stores a LoadStatus in
 * SharedPreferences, so other components can ask about progress through the static helpers. A
 * loaded or expanded playlist goes into the static currentPlaylist, which later EXPAND and SAVE
 * requests then use. A CANCEL request is caught in onStartCommand on the main thread; it sets
 * volatile flags that the worker thread checks after each long step. Cancellation found at those
 * checks takes precedence over any result.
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

public class Audioplayer_1588742768_122bb414c8_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names use PREFIX, but extras use the shorter EXTRA_PREFIX, so a
     * receiver must build extra keys from EXTRA_PREFIX.
     */
    private static final String PREFIX = "com.ixlerel.dev14664.app724455.Audioplayer_1588742768_122bb414c8.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev14664.app724455.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Names the private preferences file. The current status is kept there under PREF_STATUS_KEY
     * as an enum name.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev14664.app724455.Audioplayer_1588742768_122bb414c8.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any single service instance. broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setCurrentPlaylist write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    // set from both the main thread and the worker thread
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent, on the main thread. The worker thread reads it after loading
     * and before building an expanded playlist.
     */
    private volatile boolean cancelled;
    /**
     * Holds the reader or writer of the job in progress, so that onStartCommand and onDestroy can
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;


    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns PREFIX, which also starts every broadcast action, so receivers can build or match
     * those action strings.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    public Audioplayer_1588742768_122bb414c8_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super(Audioplayer_1588742768_122bb414c8_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, because every broadcast method sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the file object is a writer, so it is left alone to avoid cutting a write
        // short. A pending or running read is marked cancelled, and an expander is cancelled in
        // any state.
        if (status != LoadStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued. Because IntentService handles
        // intents one after another, a CANCEL can only reach a running job from here. The intent
        // still goes on to super, and onHandleIntent then ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms. createLoadIntent
                // passes 0 instead, which turns off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (file != null && !"".equals(file)) {
                    final Playlist playlist = loadPlaylist(file, maxAgeMillis);
                    // Cancellation wins even if a playlist was read. In that case
                    // AudioService.onPlaylistLoaded may already have been called inside
                    // loadPlaylist, but no loaded broadcast is sent and currentPlaylist stays
                    // unchanged.
                    if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(file, playlist);
                    }
                    else {
                        // The broadcast carries the status set by loadPlaylist: STALE, NOT_FOUND
                        // or ERROR_LOADING. If the read failed without throwing, the status is
                        // still LOADING.
                        broadcastPlaylistNotLoaded(file);
                    }
                }
                else {
                    // fail if null or empty
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Copied into a local, so a setCurrentPlaylist call during the expansion does not
                // change the playlist being expanded.
                final Playlist playlist = currentPlaylist;
                final Playlist expandedPlaylist;
                final String playlistId;
                final boolean saveAfter;
                final String filename;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each ID defaults to 0. Each must name a string-array resource, because
                    // getStringArray throws Resources.NotFoundException for an unknown ID and
                    // nothing here catches it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename passes this test but is
                    // then rejected by savePlaylist with ERROR_SAVING, for example when the save
                    // flag is true and no filename extra is given.
                    saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checks for a CANCEL that arrived while this intent was still queued, before
                    // any resources are read.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field rather than a local, so a CANCEL or
                                // onDestroy on the main thread can cancel it during expand.
                                playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    // load resources
                                    final String[] filesRes = resources.getStringArray(filesResId);
                                    final String[] titlesRes = resources.getStringArray(titlesResId);
                                    final String[] descriptionsRes = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypesRes = resources.getStringArray(trackTypesResId);

                                    // Copies the source playlist's metadata onto the expander, so
                                    // the built playlist keeps it. Only the track lists come from
                                    // the resources.
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.artwork = playlist.artwork;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.category = playlist.category;
                                    playlistExpander.activityClassName = playlist.activityClassName;

                                    final Playlist.PlaylistExpander expander = playlistExpander.expand(
                                        filesRes, titlesRes, descriptionsRes, trackTypesRes);

                                    expandedPlaylist = expander.build();
                                } else {
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // Checked after build, because a cancel can arrive during expand. A cancelled
                    // expander's result is then thrown away.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(LoadStatus.EXPANDED);
                            // AudioService is told before the broadcast. broadcastPlaylistExpanded
                            // makes the expanded playlist current, so a later SAVE writes the
                            // expanded version.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (saveAfter) {
                                // Saving replaces the EXPANDED status with SAVING, then with SAVED
                                // or ERROR_SAVING. The final stored status shows the save result.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // Nothing was ever loaded or set, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                // Uses whatever playlist is current. If none is, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // nothing more to do
            }
        }
    }

    /**
     * Returns null on every failure path, leaving the status to explain why. Only a fresh playlist
     * is returned and passed to AudioService.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before the read, so time spent reading does not count toward the file's
                // age.
                final long timeNow = System.currentTimeMillis();
                playlistFile.read(this, file);
                if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
                    final long timeOffset = timeNow - playlistFile.timestamp;
                    // Example: with the one-day default, a timestamp 3,600,000 ms old is fresh,
                    // one 90,000,000 ms old is stale, and a future timestamp gives a negative
                    // offset, which also counts as stale. With maxAgeMillis 0, any file that reads
                    // fine is fresh.
                    if (maxAgeMillis > 0 && (timeOffset < 0 || timeOffset > maxAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException fofe) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Checks all inputs before creating a writer. For null or empty input it broadcasts an error
     * with whatever filename it was given.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again because the expand path arrives here with status EXPANDED. onDestroy only
        // leaves the file object alone when the status is SAVING.
        setStatus(LoadStatus.SAVING);
        // Replaces any reader left from a load, so a later cancel targets this writer.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) return;
        try {
            playlistFile.write(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory status, used in broadcasts and onDestroy, in step with the stored copy
     * that the static helpers read.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS_KEY, status);
    }

    private void persistStatus(String key, LoadStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so a component calling readStatus right after sees
                // the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when the key was never written. valueOf throws IllegalArgumentException if the
     * stored name is not a LoadStatus constant.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS_KEY)) {
                status = LoadStatus.valueOf(settings.getString(PREF_STATUS_KEY, LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.LOADING ||
            status == LoadStatus.EXPANDING);
    }

    /**
     * True during expansion as well, because an EXPAND may end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.SAVING ||
            status == LoadStatus.EXPANDING);
    }

    /**
     * Max age 0 turns off the staleness check, so any file that can be read is loaded whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(Audioplayer_1588742768_122bb414c8_PlaylistManager.ACTION_LOAD, null,
            context, Audioplayer_1588742768_122bb414c8_PlaylistManager.class);
        loadIntent.putExtra(Audioplayer_1588742768_122bb414c8_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audioplayer_1588742768_122bb414c8_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        final Intent response = new Intent();
        response.setAction(BROADCAST_PLAYLIST_LOADED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver can call getCurrentPlaylist and get this playlist.
        currentPlaylist = playlist;
        response.putExtra(EXTRA_FILENAME, filename);
        response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(response);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent response = new Intent();
        response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets the receiver tell a stale file from a missing or unreadable one.
        response.putExtra(EXTRA_STATUS, status.name());
        response.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(response);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent response = new Intent();
        response.setAction(BROADCAST_PLAYLIST_EXPANDED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the unexpanded playlist, so later EXPAND and SAVE intents work on the expanded
        // one.
        currentPlaylist = playlist;
        response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(response);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent response = new Intent();
        response.setAction(BROADCAST_PLAYLIST_SAVED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * The status extra is always sent. The filename and playlist id are added only when known, so
     * receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, final String playlistId) {
        final Intent response = new Intent();
        response.setAction(BROADCAST_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) response.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(response);
    }
}
