/*
 * Runs playlist loading, expansion and saving as queued background jobs, keeps the latest playlist
 * in a static field, and reports each outcome through in-process local broadcasts. LOAD reads a
 * file through a Playlist.PlaylistFile and accepts it only if its timestamp is within the
 * requested age. EXPAND builds a fuller playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a LoadStatus both
 * in a field and in private shared preferences, so other components can query progress through the
 * static status helpers. A CANCEL intent is handled at once on the calling thread, flagging the
 * worker's loader and expander so a job in progress can stop early.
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

public class Audioplayer_1588742526_cadafcd4db_PlaylistManager extends IntentService
{

    public Audioplayer_1588742526_cadafcd4db_PlaylistManager()
    {
        // IntentService uses this name for its worker thread; status starts as UNKNOWN in memory
        // only, since nothing is written to preferences until setStatus runs.
        super("Audioplayer_1588742526_cadafcd4db_PlaylistManager");
        status = LoadStatus.UNKNOWN;
    }

    /**
     * currentPlaylist is static, so the playlist set here or by a successful load or expansion is
     * shared by every instance and outlives the service while the process lives.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every result and error broadcast below goes through this manager, so it must be set
        // before any intent is handled; local broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left alone because loader then holds the file being written; otherwise
        // a pending or running load is marked cancelled, and any unfinished expansion is
        // cancelled, before the service goes away.
        if(status != LoadStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread while onHandleIntent runs queued intents one at a
        // time on the worker thread, so CANCEL is acted on here at once instead of waiting behind
        // the job it should stop; the volatile fields make these writes visible to the worker.
        if(intent != null && "com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed to the superclass; when it reaches onHandleIntent no
        // branch matches it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is skipped; otherwise at most one action branch runs and returns.
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(LoadStatus.LOADING);
            String fileName = intent.getStringExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.FILENAME");
            // Without the extra, a built-in default age in milliseconds applies.
            long maxAge = intent.getLongExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if(fileName == null || "".equals(fileName))
            {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else
            {
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
                // Cancellation wins over the load result: even a playlist that was read is dropped
                // when the cancel flag, the loader or the expander reports cancellation.
                if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else
                if(loadedPlaylist == null)
                {
                    // Null here means the file was stale, missing, unreadable or failed, and the
                    // STATUS extra tells receivers which; a read that failed without an exception
                    // leaves status at LOADING, so that is what this broadcast carries.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    // An intent matches only filters that contain all its categories, so
                    // receivers' filters must list DEFAULT.
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else
                if(loadedPlaylist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The new playlist becomes current before the broadcast is sent, so a receiver
                    // that calls getCurrentPlaylist sees it.
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
            return;
        }
        if("com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(LoadStatus.EXPANDING);
            // EXPAND works on whatever playlist is current, so a LOAD or setCurrentPlaylist must
            // come first; with none, an error broadcast carrying neither file name nor id is sent.
            Playlist sourcePlaylist = currentPlaylist;
            if(sourcePlaylist == null)
            {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else
            {
                // The source id is kept so each later error broadcast names the playlist that was
                // being expanded, even when expansion yields nothing.
                String playlistId = sourcePlaylist.id;
                // Each id names a string-array resource; a missing extra leaves 0.
                int filesResId = intent.getIntExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding;
                Playlist expandedPlaylist;
                // Saving afterwards needs the SAVE_AFTER_EXPANDING extra and a name that isn't
                // empty; a null name passes this test, and savePlaylist then answers it with
                // ERROR_SAVING.
                if(!"".equals(fileName) && intent.getBooleanExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    saveAfterExpanding = true;
                else
                    saveAfterExpanding = false;
                // A cancel that arrived before this job started stops it before any resources are
                // read.
                if(cancelled)
                {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    expandedPlaylist = null;
                    return;
                } else
                if(sourcePlaylist != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // The expander goes into the field before work starts so that
                        // onStartCommand and onDestroy can cancel it mid-expansion.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if(expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            // These metadata fields are copied from the source so the expanded
                            // playlist keeps them; only the tracks come from the resource arrays.
                            expander.description = sourcePlaylist.description;
                            expander.author = sourcePlaylist.author;
                            expander.artwork = sourcePlaylist.artwork;
                            expander.copyright = sourcePlaylist.copyright;
                            expander.activityClassName = sourcePlaylist.activityClassName;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            expandedPlaylist = null;
                        }
                    } else
                    {
                        expandedPlaylist = null;
                    }
                } else
                {
                    expandedPlaylist = null;
                }
                // Cancellation during expansion is checked before the result, so a partly built
                // playlist is discarded.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else
                if(expandedPlaylist != null)
                {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService is told first, then the playlist becomes current and the
                    // EXPANDED broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the broadcast on the same worker thread, so status moves
                    // on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if(saveAfterExpanding)
                        savePlaylist(expandedPlaylist, fileName);
                } else
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            return;
        }
        if("com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(LoadStatus.SAVING);
            // Saves currentPlaylist as it stands when this intent is handled; a null playlist or
            // empty name ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.FILENAME"));
            return;
        }
        "com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.action.CANCEL".equals(action);
    }

    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        // loader is a field, not a local, so a CANCEL or onDestroy on the main thread can reach
        // the read in progress.
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if(loader != null)
        {
            try
            {
                // The time is taken before reading, so age is measured from when the read began.
                long now = System.currentTimeMillis();
                loader.read(this, fileName);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: now 10000 and saved timestamp 4000 give age 6000; with maxAge 5000
                    // the file is STALE, with maxAge 8000 it is FRESH. A timestamp later than now
                    // gives a negative age, also stale when a limit is set.
                    long age = now - loader.timestamp;
                    // A non-positive maximum age accepts any saved playlist
                    if(maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        // A stale file leaves playlist null, so the caller sends
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(LoadStatus.STALE);
                    } else
                    {
                        // AudioService hears of the loaded playlist here, before onHandleIntent
                        // decides whether a cancel discards it.
                        playlist = loader.toPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch comes first to
                // report a missing file as NOT_FOUND instead of ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // Both a playlist and a non-empty file name are required; otherwise control falls through
        // to ERROR_SAVING, and a null name is left out of the error broadcast.
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(LoadStatus.SAVING);
            // The writer reuses the loader field; because status is SAVING meanwhile, onDestroy
            // leaves it alone, though a CANCEL still marks it.
            loader = new Playlist.PlaylistFile(playlist);
            if(loader == null)
                return;
            try
            {
                loader.write(this, fileName);
                // Success returns here, so the error lines below run only when a precondition
                // fails or the write throws.
                setStatus(LoadStatus.SAVED);
                broadcastSaved(fileName);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(LoadStatus status)
    {
        this.status = status;
        // Each change is persisted at once because the static status queries read preferences, not
        // this field.
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String key, LoadStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, status.name());
                // commit writes to storage before returning on this worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Reads the last status written by any instance, or UNKNOWN when none is stored; valueOf
     * expects a LoadStatus constant name, which is what saveStatusPref writes.
     */
    static LoadStatus getStatus(ContextWrapper context)
    {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager", Context.MODE_PRIVATE);
        return prefs != null && prefs.contains("STATUS")
                ? LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name())) : status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String fileName)
    {
        // Builds an explicit LOAD intent for this service; a max age of 0 turns off the staleness
        // check, so a saved file of any age is accepted.
        Intent intent = new Intent("com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.action.LOAD", null, context, Audioplayer_1588742526_cadafcd4db_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // status is read at send time, so the broadcast carries the value set just before the
        // call.
        intent.putExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.ixlerel.dev14664.app724455.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every action and broadcast name above starts with this prefix; extra keys use a different
     * one and are not covered by it.
     */
    public static String getActionPrefix()
    {
        return "com.ixlerel.dev14664.app724455.Audioplayer_1588742526_cadafcd4db.PlaylistManager.";
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Written by a successful load or expansion and by setCurrentPlaylist; read by EXPAND and
     * SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * volatile because onStartCommand and onDestroy on the main thread read these while the worker
     * thread replaces them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;
    /**
     * In-memory copy of the last status set; broadcasts read this, while the static helpers read
     * the persisted copy.
     */
    private volatile LoadStatus status;
    /**
     * Assigned only by a CANCEL intent and stays set for this instance's life, so later LOAD and
     * EXPAND intents on the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
}
