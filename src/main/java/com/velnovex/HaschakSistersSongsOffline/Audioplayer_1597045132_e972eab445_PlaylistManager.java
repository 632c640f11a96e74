/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so the static is… helpers can read progress from any
 * component without a service instance. Expand and save work on the static currentPlaylist, which
 * a successful load or expand replaces and setCurrentPlaylist can set directly. A CANCEL intent is
 * handled in onStartCommand on the main thread, where it flags the running file or expander; the
 * worker checks these flags between steps.
 */
package com.velnovex.HaschakSistersSongsOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597045132_e972eab445_PlaylistManager extends IntentService {
    private static final String EXTRA_FILENAME = "com.velnovex.HaschakSistersSongsOffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.velnovex.HaschakSistersSongsOffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.velnovex.HaschakSistersSongsOffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.velnovex.HaschakSistersSongsOffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velnovex.HaschakSistersSongsOffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velnovex.HaschakSistersSongsOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velnovex.HaschakSistersSongsOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velnovex.HaschakSistersSongsOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velnovex.HaschakSistersSongsOffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String KEY_STATUS = "STATUS";
    /**
     * These action names and every broadcast action below begin with the string getActionPrefix
     * returns, so receivers can match on that prefix.
     */
    private static final String ACTION_LOAD = "com.velnovex.HaschakSistersSongsOffline.Audioplayer_1597045132_e972eab445.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.velnovex.HaschakSistersSongsOffline.Audioplayer_1597045132_e972eab445.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.velnovex.HaschakSistersSongsOffline.Audioplayer_1597045132_e972eab445.PlaylistManager.action.SAVE";
    /**
     * Static, so it outlives any one service instance; successful load and expand replace it, and
     * readers elsewhere reach it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * mark it from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; the worker reads it before reporting a load
     * and before starting an expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrored into SharedPreferences by setStatus; broadcasts send its name as the reason for an
     * outcome.
     */
    private volatile PlaylistStatus status;

    /**
     * Builds the LOAD request to pass to startService; the file name goes in EXTRA_FILENAME.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597045132_e972eab445_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist. Leaving the extra out
        // would apply the DateUtils.DAY_IN_MILLIS (24 h) default instead.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public Audioplayer_1597045132_e972eab445_PlaylistManager() {
        // Names the worker thread; the UNKNOWN status here is in memory only, and the stored
        // status stays as it was until setStatus runs.
        super("Audioplayer_1597045132_e972eab445_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or too old, setting
     * NOT_FOUND, ERROR_LOADING or STALE where it applies. A cancelled or FAILED file sets no
     * status, so the caller's LOADING remains. Example: maxAge 86,400,000 and a timestamp
     * 90,000,000 ms before now give age > maxAge, so STALE. A timestamp in the future gives a
     * negative age, which is also STALE. A maxAge of 0 skips the check.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before loading so a CANCEL arriving mid-load can mark this same
        // object CANCELLED.
        this.playlistFile = new Playlist.PlaylistFile();
        try {
            // Taken before the load so the time spent reading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            this.playlistFile.load(this, fileName);
            if (!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                long age = now - this.playlistFile.timestamp;
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = new Playlist(this.playlistFile, this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent sends the
                // PLAYLIST_LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch(FileNotFoundException notFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException ioException) {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last value any instance wrote; a
     * missing key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // The preferences name must match the one in putStatus, or reads would not see written
        // values.
        SharedPreferences prefs = wrapper.getSharedPreferences("com.velnovex.HaschakSistersSongsOffline.Audioplayer_1597045132_e972eab445.PlaylistManager", Context.MODE_PRIVATE);
        return prefs != null && prefs.contains(KEY_STATUS) ? PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return "com.velnovex.HaschakSistersSongsOffline.Audioplayer_1597045132_e972eab445.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name skips the write and goes straight to ERROR_SAVING
     * plus an error broadcast. Success sets SAVED and sends PLAYLIST_SAVED. An IOException is
     * printed and then falls through to the error path.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Kept in the field, but onDestroy leaves the file alone while status is SAVING, so a
            // stopping service does not cancel a write.
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                this.playlistFile.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(fileName);
                // The early return keeps a successful save out of the error path below.
                return;
            } catch(IOException ioException) {
                ioException.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Every status change goes through here so the field and the stored copy stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        this.putStatus(KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velnovex.HaschakSistersSongsOffline.Audioplayer_1597045132_e972eab445.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences("com.velnovex.HaschakSistersSongsOffline.Audioplayer_1597045132_e972eab445.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit blocks the worker until the value is written, so a static check made
                // after a broadcast sees the new status.
                editor.commit();
            }
        }

    }

    /**
     * Sends the current status name as the reason, so callers set the failure status first; null
     * file or id extras are left out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velnovex.HaschakSistersSongsOffline.Audioplayer_1597045132_e972eab445.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        // Like the checks below, this reads the stored status, which remains after the service
        // ends.
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every outcome is reported through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running file is marked CANCELLED on destroy, except during a save.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING || this.playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING)) {
            this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        // An expander still pending or running is cancelled so its build can stop.
        if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String file;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first; every later path overwrites it except a cancelled or
                // failed file with no cancel flag.
                this.setStatus(PlaylistStatus.LOADING);
                file = intent.getStringExtra(EXTRA_FILENAME);
                // With the extra absent, files older than one day count as STALE.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if(file != null && !"".equals(file)) {
                    Playlist loadedPlaylist = this.loadPlaylist(file, maxAge);
                    // A result is reported only if no cancel signal is set; otherwise
                    // CANCELLED_LOADING goes out as an error.
                    if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        // PLAYLIST_NOT_LOADED carries the status loadPlaylist left, for example
                        // STALE or NOT_FOUND.
                        if (loadedPlaylist == null) {
                            Intent notLoaded = new Intent();
                            notLoaded.setAction("com.velnovex.HaschakSistersSongsOffline.Audioplayer_1597045132_e972eab445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoaded.putExtra(EXTRA_STATUS, this.status.name());
                            notLoaded.putExtra(EXTRA_FILENAME, file);
                            this.broadcastManager.sendBroadcast(notLoaded);
                            return;
                        }

                        Intent loaded = new Intent();
                        loaded.setAction("com.velnovex.HaschakSistersSongsOffline.Audioplayer_1597045132_e972eab445.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast so receivers calling getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = loadedPlaylist;
                        loaded.putExtra(EXTRA_FILENAME, file);
                        loaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(loaded);
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(file, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(file, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a later setCurrentPlaylist cannot change the playlist
                // mid-expansion.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // An absent extra leaves 0, which getStringArray cannot resolve; it throws
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                file = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty name turns saving off; a null name passes, and savePlaylist then
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(file) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                } else {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The expander is stored in the field before building so a CANCEL can
                        // reach it.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Used through a local so every step works on the same expander object.
                        Playlist.PlaylistExpander currentExpander = this.expander;
                        currentExpander.description = playlist.description;
                        currentExpander.author = playlist.author;
                        currentExpander.artwork = playlist.artwork;
                        currentExpander.options = playlist.options;
                        expandedPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // A cancel seen after the build wins over any result the build returned.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and before the
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent expanded = new Intent();
                    expanded.setAction("com.velnovex.HaschakSistersSongsOffline.Audioplayer_1597045132_e972eab445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expanded.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(expanded);

                    // The save runs after the EXPANDED broadcast, so status moves on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, file);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as in savePlaylist, so a rejected file name still passes
                // through SAVING before ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                file = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(currentPlaylist, file);
            } else if ("com.velnovex.HaschakSistersSongsOffline.Audioplayer_1597045132_e972eab445.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.velnovex.HaschakSistersSongsOffline.Audioplayer_1597045132_e972eab445.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
