/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. LOAD reads a playlist file and checks its
 * age. EXPAND builds a full playlist from the static current playlist plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a LoadStatus both
 * in a field and in private SharedPreferences, so other components can poll it through readStatus
 * and its helpers. A CANCEL intent is handled on the main thread in onStartCommand, which flags
 * the running work through volatile fields that the worker checks.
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

public class Audioplayer_1588742329_f74d16b967_PlaylistManager extends IntentService {

    /**
     * All actions and broadcasts share this prefix, and getActionPrefix returns it to other
     * classes; extras and preferences use their own strings.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev14664.app724455.Audioplayer_1588742329_f74d16b967.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app724455.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev14664.app724455.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev14664.app724455.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev14664.app724455.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev14664.app724455.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev14664.app724455.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14664.app724455.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ixlerel.dev14664.app724455.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14664.app724455.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREF_NAME = "com.ixlerel.dev14664.app724455.Audioplayer_1588742329_f74d16b967.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Created in onCreate; every broadcast goes through it, so broadcasts stay inside this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never cleared, so it stays true for the rest of this service instance
     * and later LOAD and EXPAND requests on it end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance; the load and expand broadcasts set it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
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
        // While saving, the loader is the writer for the current file, so it is not marked
        // cancelled; an expander that is still pending or running is cancelled in either case.
        if (status != LoadStatus.SAVING) {
            if (loader != null) {

                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    public Audioplayer_1588742329_f74d16b967_PlaylistManager() {
        super("Audioplayer_1588742329_f74d16b967_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // running on the worker thread instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag covers a request that has not yet created its loader or expander.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super below, which queues it, and
                // onHandleIntent then does nothing with it.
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
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, 24*60*60*1000 = 86,400,000 ms; createLoadIntent passes 0,
                // which turns off the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                Playlist playlist = null;
                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast rather than a not-loaded one.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                }
                else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading, so a cancel that arrived during the read wins even if a
                // playlist was produced; that playlist was already handed to AudioService inside
                // loadPlaylist.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())
                        ) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result leaves status at STALE, NOT_FOUND or ERROR_LOADING, or at LOADING
                // after a failed or cancelled read, and that value goes into the broadcast.
                if (playlist != null)
                    broadcastPlaylistLoaded(playlist, filename);
                else
                    broadcastPlaylistNotLoaded(status, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                // EXPAND works from whatever the last load or expansion left in the static field.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Each of the four ids must name a string-array resource; a missing extra gives 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not empty; a null filename passes
                // this test, and savePlaylist then ends with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Resources resources = null;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null && (resources = getResources()) != null) {
                    // The expander is stored in the field before expanding, so a cancel from
                    // onStartCommand can reach it during the expansion.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        // Metadata is copied from the source playlist; only the tracks come from
                        // the resource arrays.
                        expander.author = playlist.author;
                        expander.artwork = playlist.artwork;
                        expander.category = playlist.category;
                        expander.description = playlist.description;
                        expander.activityClassName = playlist.activityClassName;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // A cancel during expand() is reported as CANCELLED_EXPANDING with the source
                // playlist's id, even when build() returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    // AudioService is told first, and broadcastPlaylistExpanded then replaces
                    // currentPlaylist with the expanded one.
                    setStatus(LoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                }
                if (expandedPlaylist != null) {
                    broadcastPlaylistExpanded(expandedPlaylist);
                }
                // Saving comes after the expanded broadcast, so receivers get EXPANDED first and
                // then SAVED or an error.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            } else if (ACTION_SAVE.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Status is set here and again inside savePlaylist; a null currentPlaylist ends
                // the request as ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field so that onStartCommand and onDestroy can mark it cancelled while it
        // reads.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the read, so the time the read takes does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled or failed read returns null without changing status, which stays
                // LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With maxAge 86,400,000, a file stamped 90,000,000 ms ago is STALE, and so is
                    // one stamped 1,000 ms in the future (age -1,000); with maxAge 0, any
                    // timestamp is accepted.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                        setStatus(LoadStatus.STALE);
                    else {
                        playlist = loader.toPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else playlist = null;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this catch must come first for a
                // missing file to give NOT_FOUND.
                setStatus(LoadStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips the write and reaches the error branch
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // This replaces the loader field, so onDestroy's SAVING check applies to this writer.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    saved = true;
                    setStatus(LoadStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Every failed path, including an IOException from write, ends as ERROR_SAVING with the
        // filename attached.
        if (!saved) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before the preferences, so a broadcast sent after this call carries the
     * same status that readStatus returns.
     */
    private void setStatus(LoadStatus status) {
        this.status  = status;
        storeStatus(PREF_STATUS, status);
    }

    private void storeStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so the new value is stored by the time the next
                // step runs.
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored value must be a LoadStatus name, or valueOf
     * throws IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper c) {
        LoadStatus status =  LoadStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS))
                status = LoadStatus.valueOf(prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted status, so they report the last status written even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper c) {
        LoadStatus status = readStatus(c);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        LoadStatus status = readStatus(c);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        LoadStatus status = readStatus(c);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the staleness check, so a load from this intent accepts a file of
     * any age.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audioplayer_1588742329_f74d16b967_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers can fetch the playlist with
            // getCurrentPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries the status name, so receivers can tell STALE from NOT_FOUND and other causes.
     */
    private void broadcastPlaylistNotLoaded(LoadStatus status, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Status comes from the field, so callers set it first; the filename and playlist id are added
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
