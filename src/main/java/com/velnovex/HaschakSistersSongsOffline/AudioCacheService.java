/*
 * Keeps one audio cache map in memory as the current cache and hands the work of downloading
 * files, loading and saving maps, and updating maps that are not current to other services, which
 * report back through local broadcasts. Requests arrive as onStartCommand actions or as AudioCache
 * calls from bound clients; results are sent on again under this service's own action names. The
 * field pairs currentFilename/currentCache, loadingFilename, savingFilename and nextFilename keep
 * loads and saves in order and stop duplicates. activeDownloads and pendingUrls count downloads so
 * that the foreground notification is removed and the cache saved once the last one ends. Maps
 * pass between services through the static caches map keyed by filename: startSaver stores the map
 * before it starts the saver, and switchCache and mergeCache fetch a loaded map with getCache.
 * onCreate must run before any receiver or broadcast method, because it sets broadcastManager and
 * notificationManager.
 */
package com.velnovex.HaschakSistersSongsOffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.velnovex.HaschakSistersSongsOffline.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCache by forwarding each query and setter to currentCache. When currentCache is
 * null, which happens only after onDestroy clears it, each call returns an empty string, false or
 * an empty item instead.
 */
public class AudioCacheService extends Service implements AudioCache {


    /**************************************************************************/
    /* Receivers for the broadcasts of the loader, saver, downloader and
     * updater services started by the AudioCacheService.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheLoader results. A LOADED broadcast with the merge-and-delete flag
         * folds the loaded map into the current one. A plain LOADED is accepted only for the
         * current or loading filename, so a late load for any other filename is dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velnovex.HaschakSistersSongsOffline.AudioCacheLoader.broadcast.LOADED".equals(action)) { //==================
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // mergeCache returns false when the filename is the current one or no map
                        // is stored under it, and then nothing is broadcast.
                        if (mergeCache(filename)) {
                            // Setting lastChangeTime later than lastSaveTime makes
                            // hasChangedSinceSave true, so the next saveIfChanged writes the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis(); // make sure it gets saved
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                        // Passing true for save makes switchCache merge the previous current map
                        // into the loaded one before replacing it, so entries changed while the
                        // load ran are carried over.
                        switchCache(filename, true);
                        // The load that just finished covers the queued filename, so it must not
                        // be loaded a second time once a save ends.
                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis(); // in case it changed
                        broadcastLoaded(filename);
                        // Cleared last, so that startLoader, which refuses the filename already
                        // loading, will accept this filename again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.velnovex.HaschakSistersSongsOffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) { //=========
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load this service is waiting for is reported; cancellations for any
                // other filename are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    // loading was cancelled
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.velnovex.HaschakSistersSongsOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) { //===
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For a merge-and-delete load, a missing file is recorded through markNotFound and
                // is not reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        // loading failed
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.velnovex.HaschakSistersSongsOffline.AudioCacheLoader.broadcast.ERROR".equals(action)) { //============
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge-and-delete loads are dropped. Only the pending ordinary load
                // produces an ERROR broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        // loading failed
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheSaver results. SAVED, CANCELLED and ERROR each act only when the
         * filename matches savingFilename. Each then clears savingFilename and starts a load for
         * nextFilename if one is named.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velnovex.HaschakSistersSongsOffline.AudioCacheSaver.broadcast.SAVED".equals(action)) { //====================
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime changes only on success. After a cancelled or failed save,
                    // hasChangedSinceSave stays true, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    // Clearing savingFilename lets startSaver accept another save for the same
                    // filename.
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.velnovex.HaschakSistersSongsOffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) { //=========
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // save was cancelled
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.velnovex.HaschakSistersSongsOffline.AudioCacheSaver.broadcast.ERROR".equals(action)) { //=============
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // save failed
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Copies FileDownloader events into the current cache and into the notification. A
         * download can end with DOWNLOADED, CANCELLED or ERROR. Each of these ends counts down
         * activeDownloads for a current or pending URI, and when the count reaches zero the cache
         * is saved if it changed and the service leaves the foreground.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // This is the currentFilename that startDownload stamped on the request. isCurrent is
            // false when the service has switched caches since then, and the URI is then handled
            // only if the current map also has an entry for it.
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean isCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.velnovex.HaschakSistersSongsOffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) { //================
                final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || currentCache.hasEntry(fromURI))) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setStatus(fromURI, Status.DOWNLOADING);
                    // Once the URI is pending, a second startDownload for it returns at once
                    // without counting another download.
                    addPending(fromURI);
                    broadcastDownloading(fromURI, toPath);
                }
            }
            // This is a plain if rather than else if, but the action strings differ, so at most
            // one of the two branches runs.
            if ("com.velnovex.HaschakSistersSongsOffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) { //================
                final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0) {
                    if ((isCurrent || currentCache.hasEntry(fromURI))) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setPinned(fromURI, true);
                        currentCache.setStatus(fromURI, Status.DOWNLOADED);
                        // When autoplay is requested, the PendingIntent supplied by the requester
                        // is fired once the file is in the cache. A PendingIntent that has been
                        // cancelled is ignored.
                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Read before the URI is removed below, because the removal would make
                        // isPending false.
                        boolean wasPending = (isCurrent || isPending(fromURI));
                        // pendingUrls goes back to null when it empties, and addPending creates a
                        // new set when one is needed.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromURI);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromURI, toPath);
                        // Example: two downloads started make activeDownloads 2. The first
                        // DOWNLOADED brings it to 1 and nothing else happens. The second brings it
                        // to 0, which starts saveIfChanged and removes the notification through
                        // stopForeground(true).
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // Resetting to zero keeps the count from going negative when more
                                // end events arrive than downloads were counted.
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the service has switched caches since the request, the downloaded path
                    // is written into the cache named in the request by the AudioCacheUpdater. Its
                    // outcome comes back to AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && filename.length() > 0 && fromURI != null && fromURI.length() > 0 && toPath != null && toPath.length() > 0) {
                            // update the named cache if this is not the current cache
                            final Intent updaterIntent = new Intent("com.velnovex.HaschakSistersSongsOffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras, the autoplay ones included, are copied first.
                            // The updater's own key and path extras are then set on top of them.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updaterIntent.putExtra(EXTRA_KEY, fromURI);
                            updaterIntent.putExtra(EXTRA_PATH, toPath);
                            // ContextCompat starts the updater as a foreground service on Android
                            // O and later, and as a plain service before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.velnovex.HaschakSistersSongsOffline.FileDownloader.broadcast.PROGRESS".equals(action)) { //===========
                final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || currentCache.hasEntry(fromURI))) {
                    // A missing byte count defaults to 0.
                    final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                    String contentText = "";
                    final String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (path != null) {
                        // Only the file's base name is shown; for example a destination of
                        // dir/song.mp3 is shown as song.mp3.
                        contentText = AudioCacheService.getBaseName(path);
                    }
                    // The builder is shared, so each update changes the title's text and progress
                    // on one reused object. Notifying with the id used by startForeground replaces
                    // the foreground notification rather than adding a second one.
                    Notification notification = getNotificationBuilder()
                            .setContentText(contentText)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.velnovex.HaschakSistersSongsOffline.FileDownloader.broadcast.CANCELLED".equals(action)) { //=============
                final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0 && (isCurrent  || currentCache.hasEntry(fromURI))) {
                    // The status is set whenever the current map has the entry, but the download
                    // count goes down only for a current or pending URI.
                    currentCache.setStatus(fromURI, Status.CANCELLED);
                    if (isCurrent || isPending(fromURI)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromURI);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.velnovex.HaschakSistersSongsOffline.FileDownloader.broadcast.ERROR".equals(action)) { //==============
                final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURI != null && fromURI.length() > 0 && (isCurrent || currentCache.hasEntry(fromURI))) {
                    currentCache.setStatus(fromURI, Status.ERROR);
                    final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A downloader message is sent without the URI, unlike broadcastErrorMessage,
                    // which puts the URI in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // the error message is sent as the file extra
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // As in the other end branches, only a current or pending URI counts down
                    // activeDownloads, which keeps the count in step with
                    // startForegroundNotification.
                    if (isCurrent || isPending(fromURI)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromURI);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results from AudioCacheUpdater, which writes a finished download into a map that
         * is not current. Each result ends the download's count only if its URI is still in
         * pendingUrls. SAVED broadcasts DOWNLOADED in both of its cases.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velnovex.HaschakSistersSongsOffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) { //===============
                final String fromURI = intent.getStringExtra(EXTRA_KEY);
                if (fromURI != null && fromURI.length() > 0) {
                    final String toPath = intent.getStringExtra(EXTRA_PATH);
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // A URI still pending here is one the downloader receiver left counted,
                    // because the current map had no entry for it. This is where its download is
                    // finally counted out.
                    boolean wasPending = isPending(fromURI);
                    if (wasPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromURI);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromURI, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromURI, toPath);
                    }
                }
            } else if ("com.velnovex.HaschakSistersSongsOffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromURI = intent.getStringExtra(EXTRA_KEY);
                if (fromURI != null && fromURI.length() > 0) {
                    // A cancelled update for a URI that is not pending changes nothing, and
                    // nothing is broadcast.
                    if (isPending(fromURI)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromURI);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.velnovex.HaschakSistersSongsOffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) { //===========
                final String fromURI = intent.getStringExtra(EXTRA_KEY);
                if (fromURI != null && fromURI.length() > 0) {
                    if (isPending(fromURI)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromURI);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder that holds this service, and bound clients reach the
     * AudioCache methods through it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // ConnectivityUtil keeps its context in a static field, and startDownload later relies on
        // it through isConnected, so it is set before any download can start.
        ConnectivityUtil.context = getApplicationContext();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This channel has low
        // importance, is hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(NOTIFY_CHANNEL, name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map made by the field initializer is kept; it is replaced only when it is null or
        // the EMPTY instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(AudioCacheService.getCacheSize(), deleteCallback);
        }
        // currentCache's field initializer runs before statusListener's, so the map is built while
        // statusListener is still null, and the listener has to be attached here.
        currentCache.statusListener = statusListener;

        // Each receiver is registered only while its field is null, so this block cannot register
        // one twice. onDestroy unregisters each receiver and sets its field back to null.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.velnovex.HaschakSistersSongsOffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.velnovex.HaschakSistersSongsOffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.velnovex.HaschakSistersSongsOffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.velnovex.HaschakSistersSongsOffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.velnovex.HaschakSistersSongsOffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnovex.HaschakSistersSongsOffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velnovex.HaschakSistersSongsOffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velnovex.HaschakSistersSongsOffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // A fresh saver registration starts with no save in progress, so an old value cannot
            // block startSaver.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnovex.HaschakSistersSongsOffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velnovex.HaschakSistersSongsOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velnovex.HaschakSistersSongsOffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velnovex.HaschakSistersSongsOffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Likewise, no load is in progress, so startLoader is not blocked by a filename left
            // over from an earlier run.
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnovex.HaschakSistersSongsOffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velnovex.HaschakSistersSongsOffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velnovex.HaschakSistersSongsOffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so no helper-service result can reach this service
        // while it shuts down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was cleared above, so startSaver's duplicate check cannot block this
        // final save. Its SAVED result is not received, because the saver receiver is already
        // gone.
        saveIfChanged();

        if (currentCache != null) {
            // The callbacks are detached because the map may still be held in the static caches
            // map after this service is gone.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) { // everything disconnected
        return true; // onRebind will reconnect
    }



    /**************************************************************************/
    /* Notification shown while downloads are running in the foreground.
     */
    static final String NOTIFY_CHANNEL = "audio_cache";

    /**
     * Holds URIs whose download was started or reported as downloading and has not yet ended. The
     * field is null rather than empty when there are none.
     */
    private Set<String> pendingUrls;

    /**
     * A non-null receiver field also marks that receiver as registered with broadcastManager.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Builds the notification once and then returns the same builder. Anything one caller sets
     * stays in place for the next caller, which is why startDownload clears the content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFY_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true) // applies to subsequent modifications, so set at original creation
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    private void startForegroundNotification(Notification notification) {
        // Each call must be matched by exactly one decrement, either in a receiver's end branch or
        // in endUnstartedDownload. Otherwise the service never leaves the foreground or leaves it
        // too early.
        activeDownloads++; // counted down when a file download completes, is cancelled, or errors
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Counts down a download that startDownload counted but did not start, as the receivers do
     * when one ends, and returns result.
     */
    private boolean endUnstartedDownload(final boolean result) {
        // Example: a startDownload for a file already on disk raises the count from 0 to 1 and
        // this brings it back to 0. That starts saveIfChanged and removes the notification again.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return result;
    }



    /**************************************************************************/
    /* Caches are kept in a static map by filename, so that the saver, loader
     * and updater services can exchange them with this service.
     */
    static private Map<String, AudioCacheMap> caches = null;

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int getCacheSize() {
        return 1024;
    }
    static public AudioCacheMap getCache(final String filename) {
        // Returns null for a null or empty filename, and before the first putCache.
        return (filename == null || filename.length() <= 0 || caches == null ? null : caches.get(filename));
    }
    /**
     * Empty filenames are ignored, and a null cache removes that filename's entry. The
     * ConcurrentHashMap is created on first use and allows concurrent access without outside
     * locking.
     */
    static public void putCache(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Stores the boolean true under "notfound_" followed by the filename, in the private
     * preferences named after this class. apply writes to disk in the background.
     */
    private static void markNotFound(final Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Set on every map that becomes current. A successful delete broadcasts DELETED, and a failed
     * one broadcasts ERROR with a localized message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDelete(final String fromURI, final String toPath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fromURI, toPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * The filename whose load is running, or "" when none is. startLoader refuses to start the
     * same filename again while it is set.
     */
    private String loadingFilename;
    /**
     * The filename whose save is running, or "" when none is. startSaver refuses that filename
     * while it is set.
     */
    private String savingFilename;
    /**
     * Both times are in milliseconds and start at 0, so nothing counts as changed until a status
     * change or load sets lastChangeTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Downloads counted by startForegroundNotification and not yet ended; the count never drops
     * below 0.
     */
    private int activeDownloads;

    /**
     * Takes the map a merge-and-delete load stored under filename, merges the current map into it
     * and makes it current under currentFilename. The source file, its static entry and its
     * not-found mark are then handled. Example: with current "a" and loaded "b", b's map absorbs
     * a's and is stored as "a", b's file is deleted, and "b" is removed from caches.
     */
    private boolean mergeCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap newCache = getCache(filename);
            if (newCache != null) {
                newCache.deleteCallback = deleteCallback;
                newCache.statusListener = statusListener;
                // No merge is done when the loaded map is already the current one.
                if (newCache != currentCache && currentCache != null) {
                    newCache.mergeFrom(currentCache);
                }
                currentCache = newCache;
                // Storing the map under currentFilename means the next save writes it there. If
                // currentFilename is "", putCache ignores the call.
                putCache(currentFilename, currentCache);

                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = AudioCacheService.this.getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            // the result of deleting the merged file is ignored
                        }
                    });
                    deleteTask.execute(path);
                }
                // The merged filename is recorded as not found, the same mark a missing
                // merge-and-delete file receives.
                AudioCacheService.markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && caches != null) {
                    caches.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A filename to load once the running save ends, or "" when none is queued.
     */
    private String nextFilename = "";
    /**
     * The name the current map is saved under. It is "" until switchCache sets it, and while it is
     * "" saveIfChanged starts no save.
     */
    String currentFilename = "";

    AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getCacheSize(), deleteCallback);
    /**
     * Every status change in the current map stamps lastChangeTime, so the next saveIfChanged
     * saves. It is also broadcast as STATUS_CHANGE.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String fromURI, Status status) {
            lastChangeTime = System.currentTimeMillis();

            // Send this update in a broadcast for any component that wants to listen.
            AudioCacheService.this.broadcastStatusChange(fromURI, status);

            // Send this update to bound listeners also.
            if (listener != null) {
                listener.onStatusChanged(fromURI, status);
            }
        }
    };
    private StatusListener listener; // never set

    @Override
    public final String getFilename(final String fromURI) {
        if (currentCache != null) {
            return currentCache.getFilename(fromURI);
        }
        return "";
    }
    @Override
    public final CacheItem getItem(final String fromURI) {
        if (currentCache != null) {
            return currentCache.getItem(fromURI);
        }
        return CacheItem.empty();
    }
    @Override
    public final boolean hasEntry(final String fromURI) {
        if (currentCache != null) {
            return currentCache.hasEntry(fromURI);
        }
        return false;
    }
    @Override
    public final boolean isFileCached(final String fromURI) {
        if (currentCache != null) {
            return currentCache.isFileCached(fromURI);
        }
        return false;
    }
    @Override
    public final String getCachedPath(final String fromURI) {
        if (currentCache != null) {
            return currentCache.getPath(fromURI);
        }
        return "";
    }
    @Override
    public final void setItemStatusWithSize(final String fromURI, int contentLength, Status status) {
        if (currentCache != null) {
            currentCache.setItemStatusWithSize(fromURI, contentLength, status);
        }
    }
    @Override
    public final void setPinned(final String fromURI, boolean pinned) {
        if (currentCache != null) {
            currentCache.setPinned(fromURI, pinned);
        }
    }
    @Override
    public final void setStatus(final String fromURI, Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromURI, status);
        }
    }
    @Override
    public final void setCacheSize(final String fromURI, int contentLength) {
        if (currentCache != null) {
            currentCache.setCacheSize(fromURI, contentLength);
        }
    }



    /**************************************************************************/
    /* Broadcasts sent by the AudioCacheService.
     */
    static public final String EXTRA_KEY   = "com.velnovex.HaschakSistersSongsOffline.extra.KEY";
    /**
     * Public extras can be read by other components. The private ones are used only between this
     * service and its helper services.
     */
    static public final String EXTRA_PATH  = "com.velnovex.HaschakSistersSongsOffline.extra.PATH";
    /**
     * EXTRA_FILE carries a URI in STATUS_CHANGE and in broadcastErrorMessage, a message in
     * downloader errors, and "" in broadcastError.
     */
    static public final String EXTRA_FILE  = "com.velnovex.HaschakSistersSongsOffline.extra.FILE";
    static public final String EXTRA_STATUS = "com.velnovex.HaschakSistersSongsOffline.extra.STATUS";
    static public final String EXTRA_ERROR_MESSAGE = "com.velnovex.HaschakSistersSongsOffline.extra.ERROR_MESSAGE";

    static private final String EXTRA_FROM_URI = "com.velnovex.HaschakSistersSongsOffline.extra.FROM_URI";
    static private final String EXTRA_TO_PATH  = "com.velnovex.HaschakSistersSongsOffline.extra.TO_PATH";
    static private final String EXTRA_FILENAME = "com.velnovex.HaschakSistersSongsOffline.extra.FILENAME";
    static private final String EXTRA_ONLY_IF_CHANGED = "com.velnovex.HaschakSistersSongsOffline.extra.ONLY_IF_CHANGED";
    static private final String EXTRA_MERGE_AND_DELETE = "com.velnovex.HaschakSistersSongsOffline.extra.MERGE_AND_DELETE";
    static private final String EXTRA_AUDIO_CACHE_FILENAME = "com.velnovex.HaschakSistersSongsOffline.extra.AUDIO_CACHE_FILENAME";
    static private final String EXTRA_AUTOPLAY = "com.velnovex.HaschakSistersSongsOffline.extra.AUTOPLAY";
    static private final String EXTRA_AUTOPLAY_INTENT = "com.velnovex.HaschakSistersSongsOffline.extra.AUTOPLAY_INTENT";
    static private final String EXTRA_OVERWRITE = "com.velnovex.HaschakSistersSongsOffline.extra.OVERWRITE";
    static private final String EXTRA_ACCEPT_HEADER = "com.velnovex.HaschakSistersSongsOffline.extra.ACCEPT_HEADER";
    static private final String EXTRA_TIMESTAMP = "com.velnovex.HaschakSistersSongsOffline.extra.TIMESTAMP";
    static private final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.velnovex.HaschakSistersSongsOffline.extra.UNACCEPTABLE_MIME_TYPES";
    static private final String EXTRA_PROGRESS_BYTES = "com.velnovex.HaschakSistersSongsOffline.extra.PROGRESS_BYTES";
    static private final String EXTRA_TOTAL_BYTES = "com.velnovex.HaschakSistersSongsOffline.extra.TOTAL_BYTES";

    /**
     * These action names are what outside listeners receive. The helper services' own action names
     * are only caught by the inner receivers.
     */
    static public final String DOWNLOADING     = "com.velnovex.HaschakSistersSongsOffline.AudioCache.broadcast.DOWNLOADING";
    static public final String DOWNLOADED      = "com.velnovex.HaschakSistersSongsOffline.AudioCache.broadcast.DOWNLOADED";

    static public final String ALREADY_IN_CACHE = "com.velnovex.HaschakSistersSongsOffline.AudioCache.broadcast.ALREADY_IN_CACHE";
    static public final String DELETED         = "com.velnovex.HaschakSistersSongsOffline.AudioCache.broadcast.DELETED";
    static public final String STATUS_CHANGE   = "com.velnovex.HaschakSistersSongsOffline.AudioCache.broadcast.STATUS_CHANGE";
    static public final String ERROR           = "com.velnovex.HaschakSistersSongsOffline.AudioCache.broadcast.ERROR";
    static public final String SAVED           = "com.velnovex.HaschakSistersSongsOffline.AudioCache.broadcast.SAVED";
    static public final String LOADED          = "com.velnovex.HaschakSistersSongsOffline.AudioCache.broadcast.LOADED";
    static public final String CANCELLED       = "com.velnovex.HaschakSistersSongsOffline.AudioCache.broadcast.CANCELLED";

    /**
     * All broadcast helpers send local broadcasts through broadcastManager, so they reach only
     * this app, and all add CATEGORY_DEFAULT.
     */
    private void broadcastDownloading(final String fromURI, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        this.broadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloaded(final String fromURI, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        this.broadcastManager.sendBroadcast(intent);
    }
    void broadcastDeleted(final String fromURI, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromURI, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURI);
        intent.putExtra(EXTRA_TO_PATH,  toPath);

        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastStatusChange(final String fromURI, final Status status) {
        Intent intent = new Intent();
        intent.setAction(STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name, which is a String.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromURI);

        this.broadcastManager.sendBroadcast(intent);
    }
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, ""); // because otherwise the listener needs to verify EXTRA_FILE exists

        this.broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent when a file could not be deleted, with the URI in EXTRA_FILE and the readable text in
     * EXTRA_ERROR_MESSAGE.
     */
    void broadcastErrorMessage(final String fromURI, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fromURI);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent for a cancelled load or a cancelled save alike; only the filename tells the two apart.
     */
    void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }
    void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }



    /**************************************************************************/
    /* Commands sent to the AudioCacheService with startService.
     */
    static public final String START_DOWNLOAD = "com.velnovex.HaschakSistersSongsOffline.AudioCache.action.START";
    static public final String SAVE_CACHE     = "com.velnovex.HaschakSistersSongsOffline.AudioCache.action.SAVE_CACHE";
    static public final String LOAD_CACHE     = "com.velnovex.HaschakSistersSongsOffline.AudioCache.action.LOAD_CACHE";
    static public final String SET_ITEM  = "com.velnovex.HaschakSistersSongsOffline.AudioCache.action.SET_ITEM";
    static public final String DOWNLOAD  = "com.velnovex.HaschakSistersSongsOffline.AudioCache.action.DOWNLOAD";
    static public final String DELETE_CACHED_FILE = "com.velnovex.HaschakSistersSongsOffline.AudioCache.action.DELETE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(START_DOWNLOAD)) { //===================================
        } else if (action.equals(SAVE_CACHE)) { //========================
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename falls back to currentFilename. If both are empty, startSaver
            // rejects the save.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With onlyIfChanged set, the save is skipped when lastChangeTime is not later than
            // lastSaveTime.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                save(filename);
            }
        } else if (action.equals(LOAD_CACHE)) { //========================
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoader ignores an empty filename and the filename already loading.
            startLoader(filename);
        } else if (action.equals(SET_ITEM)) { //==================================
        } else if (action.equals(DOWNLOAD)) { //=================================
            final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // A null or empty URI passes through to startDownload, which counts the download out
            // again and returns false.
            startDownload(fromURI, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(DELETE_CACHED_FILE)) { //========================
            final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromURI);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // saves the current cache if it changed since the last save
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Example: with lastSaveTime 1000 and a change at 1500, this is true; a SAVED at 2000 makes it
     * false again.
     */
    private boolean hasChangedSinceSave() { return lastChangeTime > lastSaveTime;}

    private void addPending(final String fromURI) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        // Adding a URI that is already in the set has no effect, so DOWNLOADING after
        // startDownload does not duplicate it.
        pendingUrls.add(fromURI);
    }
    boolean isPending(final String fromURI) {
        return (pendingUrls != null && fromURI != null && pendingUrls.contains(fromURI));
    }

    void startLoader(final String filename) {
        // loadingFilename is set before startService, so a LOADED for this filename is accepted by
        // the loader receiver. The loader is started as a plain service, not a foreground one.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            AudioCacheService.this.loadingFilename = filename;
            startService(intent);
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    private void startSaver(final String filename, final AudioCacheMap cache) {
        // The map is put into the static store under the filename before the saver starts, so it
        // is in place when the saver runs. A second save for the same filename is refused until
        // the saver receiver clears savingFilename.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCache(filename, cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }
    /**
     * Returns the text after the last '/', or after the last '\\' when there is no '/'. For
     * example, music/a.mp3 becomes a.mp3, a.mp3 stays unchanged and dir/ becomes "".
     */
    private static String getBaseName(String path) {
        if (path == null) {
            return "";
        }
        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }
        if (i >= 0) {
            path = path.substring(i+1);
        }
        return path;
    }

    /**
     * When no map is stored under filename, a fresh empty map becomes current, is stored, and a
     * load is started. The later LOADED returns here with the same filename. Otherwise the stored
     * map becomes current; save only decides whether the old map is merged into it, and nothing is
     * written here.
     */
    void switchCache(final String filename, final boolean save) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            currentCache = new AudioCacheMap(AudioCacheService.getCacheSize(), deleteCallback);
            currentCache.statusListener = statusListener;
            AudioCacheService.putCache(filename, currentCache);
            // startLoader sets loadingFilename, so the loader receiver accepts this load's LOADED
            // even though currentFilename is only set below.
            startLoader(filename);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;
            // Without save, the previous map is dropped unmerged. When the stored map is already
            // current, nothing is merged either.
            if (save && currentCache != null && newCache != currentCache) {
                newCache.mergeFrom(currentCache);
            }
            currentCache = newCache;
        }
        currentFilename = filename;
    }

    final void save(final String filename) {
        startSaver(filename, currentCache);
    }

    @Override
    public final boolean startDownload(final String fromURI, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(fromURI)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("") // will be set by the progress
                .build();
        // The foreground notification and the activeDownloads increment happen before the cached
        // and connectivity checks; the paths that start no download count it down again.
        startForegroundNotification(notification);
        if (currentCache != null && fromURI != null && fromURI.length() > 0) {
            // don't re-download a cached file
            if (!overwrite && currentCache.isFileCached(fromURI)) {
                final String toPath = currentCache.getPath(fromURI);
                final File file = new File(toPath);
                if (file.exists()) {
                    // Setting the status goes through statusListener, which broadcasts
                    // STATUS_CHANGE and marks the cache as changed.
                    currentCache.setStatus(fromURI, Status.READY); // broadcast coming
                    broadcastAlreadyInCache(fromURI, toPath);
                    return endUnstartedDownload(true); // nothing to do
                }
            }

            // Example: with no connection, the count goes from 0 to 1 and
            // endUnstartedDownload(false) brings it back to 0, so the notification appears only
            // briefly.
            if (ConnectivityUtil.isConnected()) {
                currentCache.setStatus(fromURI, Status.QUEUED); // broadcast coming

                // The result of mkdirs is not checked; the call only makes sure the cache
                // directory exists before a path inside it is handed out.
                new File(currentCache.getDirectory()).mkdirs();
                final String filename = currentCache.createFilename(fromURI);
                // The destination sent to the downloader is read back with getPath rather than
                // taken from filename directly.
                currentCache.setPath(fromURI, filename);

                final Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra(EXTRA_FROM_URI, fromURI);
                downloaderIntent.putExtra(EXTRA_TO_PATH, currentCache.getPath(fromURI));
                downloaderIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The receiver compares this name with currentFilename to tell whether the service
                // has switched caches since the request.
                downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader is always told not to overwrite. The overwrite argument here only
                // decides whether the cached-file check is skipped.
                downloaderIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Responses of type text/html are listed as unacceptable for an audio download.
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                AudioCacheService.this.startService(downloaderIntent);
                // The URI becomes pending only once the downloader is started, so the early paths
                // above never leave it pending.
                addPending(fromURI);
                return true;
            }
        }
        return endUnstartedDownload(false);
    }
    @Override
    public final boolean download(final String fromURI) {
        return startDownload(fromURI, false, false, null);
    }

    @Override
    public final boolean deleteCachedFile(final String fromURI) {
        if (currentCache != null && fromURI != null && fromURI.length() > 0 && currentCache.isFileCached(fromURI)) {
            final String path = currentCache.getPath(fromURI);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {

                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                // On a successful delete the entry is kept but unpinned and set to
                                // READY, so the next startDownload downloads it again.
                                currentCache.setPinned(fromURI, false);
                                currentCache.setStatus(fromURI, Status.READY);
                                AudioCacheService.this.broadcastDeleted(fromURI, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else { // it had been deleted on disk
                    // The map still listed a file the disk no longer has, so the entry is reset
                    // the same way without broadcasting DELETED.
                    currentCache.setPinned(fromURI, false);
                    currentCache.setStatus(fromURI, Status.READY);
                }
            }
            return true;
        }
        return false;
    }
    @Override
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

}
