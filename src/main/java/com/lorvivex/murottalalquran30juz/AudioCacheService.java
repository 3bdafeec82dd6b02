/*
 * Keeps an in-memory audio cache map, keyed by source URI, for one named cache file at a time. It
 * hands the actual work to separate services for downloading, loading, saving and updating, and
 * reacts to their local broadcasts through four inner receivers. A download runs from
 * startDownload, which checks for a pending download, a cached file and the network, marks the
 * item QUEUED and starts FileDownloader. FileDownloaderReceiver then updates item status, fires
 * autoplay and rebroadcasts, and onDownloadFinished drops the foreground notification once the
 * active count reaches zero. State shared across these paths includes cacheMap with
 * currentFileName, a static registry of maps by file name, and the lastChangeTime and lastSaveTime
 * pair that decides whether a save is due. onCreate must run before any broadcast helper, because
 * it assigns localBroadcastManager and registers the receivers.
 */
package com.lorvivex.murottalalquran30juz;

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

import com.lorvivex.murottalalquran30juz.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Service that keeps the audio cache and manages downloads into it. */
public class AudioCacheService extends Service implements CacheListener {

  /**
   * Name of the cache file that cacheMap belongs to; empty until setCurrentCache runs.
   * FileDownloaderReceiver compares it with each broadcast's AUDIO_CACHE_FILENAME extra to decide
   * whether the broadcast is accepted.
   */
  private String currentFileName = "";
  /**
   * A load waiting for a running save; the saver receiver starts it after SAVED, CANCELLED or
   * ERROR, and startLoader or a LOADED broadcast for the same name clears it.
   */
  private String pendingFileName = "";
  /**
   * Number of startDownloadForeground calls not yet matched by onDownloadFinished; it is clamped
   * back to zero, never below.
   */
  private int activeDownloads;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Source URIs of downloads this service tracks. It is reset to null whenever it becomes empty,
   * so every reader checks for null first.
   */
  private Set<String> pendingDownloads;
  /**
   * Built lazily and reused for every download notification, so progress updates change the one
   * shared notification instead of building a new one.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;

  /** File name of cache being loaded. */
  private String loadingFileName;
  /**
   * Registered once in onCreate and unregistered in onDestroy, together with the loadingFileName
   * reset.
   */
  private AudioCacheLoaderReceiver loaderReceiver;
  /** Last change time in milliseconds since epoch. */
  private long lastChangeTime;
  /** When the last finished save started, in milliseconds since epoch. */
  private long lastSaveTime;
  /** When the running save started. */
  private long savingStartTime;
  /** File name of cache being saved. */
  private String savingFileName;
  /**
   * Registered once in onCreate and unregistered in onDestroy, together with the savingFileName
   * reset.
   */
  private AudioCacheSaverReceiver saverReceiver;

  /**
   * Assigned in onCreate; every broadcast helper dereferences it, so none of them can run before
   * onCreate.
   */
  LocalBroadcastManager localBroadcastManager;
  private FileDownloaderReceiver downloaderReceiver;

  /** Listener to track status of audio files. */
  private CacheStatusCallback statusListener;

  /** Cache delete callback that broadcasts "deleted" or error message. */
  private AudioCacheMap.CacheDeleteCallback fileDeleteListener =
      new AudioCacheMap.CacheDeleteCallback() {
        // Called by AudioCacheMap after it tries to delete a file. Success becomes a DELETED
        // broadcast with the source and path; failure becomes an ERROR broadcast carrying a
        // localized message that names the path.
        @Override
        public final void onFileDeleted(String source, String path,
            boolean deleted) {
          if (deleted) {
            broadcastDeleted(source, path);
          } else {
            broadcastErrorMessage(source,
                getString(R.string.unable_to_delete_file, path));
          }
        }
      };

  /** The map for current cache. */
  private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), fileDeleteListener);

  /**
   * Capacity used for every map this service creates: the field initializer, switchCache and
   * onCreate.
   */
  static int getDefaultCapacity() {
    return 1024;
  }

  /**
   * Each call adds one to the active count. startForeground always uses the same notification id,
   * so the calls for several concurrent downloads keep replacing a single notification.
   */
  private void startDownloadForeground(Notification notification) {
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Returns without doing anything when the cache name, key or path is null or empty. Otherwise it
   * builds a SET_DOWNLOADED intent for AudioCacheUpdater so that a download finished for a cache
   * file other than the current one is recorded in that file. The result comes back through
   * AudioCacheUpdaterReceiver.
   */
  private void startUpdater(String audioCacheFileName, String key, String downloadPath, Intent downloaderIntent) {
    if (audioCacheFileName == null || audioCacheFileName.isEmpty() ||
        key == null || key.isEmpty()||
        downloadPath == null || downloadPath.isEmpty()) {
      return;
    }
    final Intent intent = new Intent(
        "com.lorvivex.murottalalquran30juz.AudioCacheUpdater.action.SET_DOWNLOADED", null,
        getApplicationContext(), AudioCacheUpdater.class);
    // Copy the extras of the downloader's broadcast.
    if (downloaderIntent != null) {
      // The downloader's extras are copied first, so the three explicit puts below override any
      // copied values with the same keys.
      intent.putExtras(downloaderIntent.getExtras());
    }
    // Set cache file name, key and path explicitly.
    intent.putExtra(
        "com.lorvivex.murottalalquran30juz.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.KEY", key);
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.PATH", downloadPath);

    // On Android O and later the started service must call startForeground soon after; on older
    // versions ContextCompat falls back to a plain startService.
    ContextCompat.startForegroundService(this, intent);
  }

  /** Cache maps by file name. */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Static registry shared by every instance of the service. A null or empty name is ignored, a
   * null map removes the entry, and any other map replaces the one stored under that name. For
   * example, putCacheMap("a", null) removes "a".
   */
  public static void putCacheMap(String fileName, AudioCacheMap map) {
    if (fileName == null || fileName.length() <= 0) {
      return;
    }
    // The registry is created on the first put, so getCacheMap returns null until then.
    if (cacheMaps == null) {
      cacheMaps = new ConcurrentHashMap<>();
    }
    if (map != null) {
      cacheMaps.put(fileName, map);
    } else {
      cacheMaps.remove(fileName);
    }
  }

  /**
   * Returns null for a null or empty name, before the registry exists, or when no map is stored
   * under the name.
   */
  public static AudioCacheMap getCacheMap(String fileName) {
    AudioCacheMap map = null;
    if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
      map = cacheMaps.get(fileName);
    }
    return map;
  }

  /**
   * Stores notfound_<fileName> = true in the private "AudioCacheService" preferences. requestLoad
   * reads the same key and skips any file marked this way. Null or empty names are ignored.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName == null || fileName.length() <= 0) {
      return;
    }
    final SharedPreferences prefs =
        context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    final SharedPreferences.Editor edit = prefs.edit();
    if (edit == null) {
      return;
    }
    edit.putBoolean("notfound_" + fileName, true);
    // apply writes to disk in the background, but the in-memory preferences change at once, so a
    // requestLoad that follows already sees the flag.
    edit.apply();
  }

  /**
   * Ignores a null or empty name, a null map, or a name that is already being saved. The saver
   * intent carries only the file name; the map itself is placed in the static registry under that
   * name, and savingFileName and savingStartTime record the running save for
   * AudioCacheSaverReceiver.
   */
  private void startSaver(String fileName, AudioCacheMap map) {
    if (fileName == null || fileName.length() <= 0 || map == null ||
        fileName.equals(savingFileName)) {
      return;
    }
    // Save cache if it is not already being saved.
    final Intent intent = new Intent(this, AudioCacheSaver.class);
    // The map is registered before the saver service starts, so it is already in the registry
    // under this name when the saver runs.
    putCacheMap(fileName, map);
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.FILENAME", fileName);
    savingFileName = fileName;
    // The start time, not the finish time, later becomes lastSaveTime. Example: a save starts at
    // 1000 and a status changes at 1005; SAVED sets lastSaveTime to 1000, and since 1005 > 1000
    // the cache still counts as changed.
    savingStartTime = System.currentTimeMillis();

    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * When the registry has no map for the name, a fresh empty map becomes current, is registered,
   * and a load is started for it. Otherwise the registered map gets this service's callbacks,
   * optionally absorbs the current map, and becomes current. Both paths set currentFileName.
   */
  private void switchCache(String fileName, boolean merge) {
    AudioCacheMap map = getCacheMap(fileName);
    if (map == null) {
      // No map for this file yet; create one and load it.
      cacheMap = new AudioCacheMap(getDefaultCapacity(), fileDeleteListener);
      // Without the status callback, item changes in this map would not mark the cache changed or
      // send STATUS_CHANGE broadcasts.
      cacheMap.statusCallback = statusChangeListener;
      putCacheMap(fileName, cacheMap);
      // When the load finishes, AudioCacheLoaderReceiver calls switchCache(name, true). That call
      // finds the registered map and merges the current one into it if they are different objects.
      startLoader(fileName);
    } else {
      // A map taken from the registry may carry callbacks from another owner or none, so both are
      // set again here.
      map.deleteCallback = fileDeleteListener;
      map.statusCallback = statusChangeListener;
      // merge current map onto new map.
      if (merge && cacheMap != null && map != cacheMap) {
        // Only happens when merging was asked for and the two maps differ; mergeFrom is called on
        // the map that is about to become current.
        map.mergeFrom(cacheMap);
      }
      cacheMap = map;
    }
    currentFileName = fileName;
  }

  /** Merge a cache into the current file name cache and delete map. */
  private boolean mergeCache(String fileName) {
    // Returns false for a null or empty name, for the current file itself, or when no map is
    // registered under the name. It returns true once the named map has absorbed the current map
    // and taken its place.
    if (fileName == null || fileName.length() <= 0) {
      return false;
    }
    if (fileName.equals(currentFileName)) {
      return false;
    }
    // Merge map over current cache; delete merged map.
    final AudioCacheMap map = getCacheMap(fileName);
    if (map == null) {
      return false;
    }
    map.deleteCallback = fileDeleteListener;
    map.statusCallback = statusChangeListener;
    // The loaded map takes in the current map's entries and becomes current, so the other file's
    // entries survive under the current name.
    if (map != cacheMap && cacheMap != null) {
      map.mergeFrom(cacheMap);
    }
    cacheMap = map;
    // Register merged map under current file name.
    putCacheMap(currentFileName, cacheMap);
    // getFileStreamPath resolves the name inside the app's private files directory. The merged
    // file is deleted in the background and the result is ignored.
    final File file = getFileStreamPath(fileName);
    final String path = file.getAbsolutePath();
    if (file.exists()) {
      new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
        @Override
        public final void onDeleted(boolean deleted) {
        }
      }).execute(path);
    }
    // Once merged and deleted, the name is marked not found, so requestLoad will not try to merge
    // it again.
    markNotFound(this, fileName);
    // Delete map.
    cacheMaps.remove(fileName);
    return true;
  }

  /** Save current cache if it changed since last save. */
  private void saveCurrentCache() {
    // Nothing happens when no status has changed since the start of the last completed save.
    if (!isChangedSinceSave()) {
      return;
    }
    startSaver(currentFileName, cacheMap);
  }

  /** Send in-cache broadcast. */
  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    // Sent when startDownload finds the file already cached and present on disk, in place of a
    // download.
    final Intent intent = new Intent();
    intent.setAction("com.lorvivex.murottalalquran30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.FROM_URI", fromUri);
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.TO_PATH", toPath);

    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Return true if and only if cache has changed in memory and has not been
   * persisted since.
   */
  private boolean isChangedSinceSave() {
    // The comparison is strict, so equal times count as saved. Both start at 0, so a new service
    // counts as unchanged until the first status change.
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Uses the "audio_cache" channel that onCreate creates on Android O and later. Because the
   * builder is reused, the content text and progress from the previous update stay until they are
   * overwritten; startDownload resets the text to empty.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(
              getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
            .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Emptying the set puts the field back to null, the same state as before the first
   * addPendingDownload.
   */
  private void removePendingDownload(String key) {
    if (pendingDownloads != null) {
      pendingDownloads.remove(key);
      if (pendingDownloads.isEmpty()) {
        pendingDownloads = null;
      }
    }
  }

  /** Save cache and leave foreground once no downloads are active. */
  private void onDownloadFinished() {
    // Example: two downloads start, so the count is 2. The first finishes and the count is 1, so
    // the service stays in the foreground. The second brings it to 0, which saves the cache if it
    // changed and removes the notification through stopForeground(true).
    --activeDownloads;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      saveCurrentCache();
      stopForeground(true);
    }
  }

  /** Get filename component of a path or URL. */
  static String extractFileName(String str) {
    if (str == null) {
      return "";
    }
    int index = str.lastIndexOf('/');
    if (index < 0) {
      index = str.lastIndexOf('\\');
    }
    if (index >= 0) {
      str = str.substring(index + 1);
    }
    return str;
  }

  /**
   * startSaver ignores a null or empty name, so a SAVE_CACHE request with no name while there is
   * no current file does nothing.
   */
  private void saveCache(String fileName) {
    // Save current cache under the given file name.
    startSaver(fileName, cacheMap);
  }

  /**
   * The set ignores duplicates, so a URI added both by startDownload and by the DOWNLOADING
   * broadcast is tracked once.
   */
  private void addPendingDownload(String key) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(key);
  }

  /**
   * Ignores a null or empty name, or one already being loaded. This loader is started with
   * startService, not as a foreground service.
   */
  final void startLoader(String fileName) {
    if (fileName == null || fileName.length() <= 0
        || fileName.equals(loadingFileName)) {
      return;
    }
    final Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.FILENAME", fileName);

    // Recording the name before starting the loader drops repeated requests until the loader
    // receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
    loadingFileName = fileName;
    startService(intent);

    if (fileName.equals(pendingFileName)) {
      pendingFileName = "";
    }
  }

  /**
   * The setters below only forward to cacheMap; they do nothing after onDestroy sets it to null.
   * Status changes reach statusChangeListener through the map.
   */
  public final void setItemProgress(String fromUri, int progress) {
    if (cacheMap != null) {
      cacheMap.setItemProgress(fromUri, progress);
    }
  }

  public final void setItemProgressStatus(
      String fromUri, int progress, CacheStatus status) {
    if (cacheMap != null) {
      cacheMap.setItemProgressStatus(fromUri, progress, status);
    }
  }

  public final void setItemStatus(String fromUri, CacheStatus status) {
    if (cacheMap != null) {
      cacheMap.setItemStatus(fromUri, status);
    }
  }

  /** Send downloaded file broadcast. */
  final void broadcastDownloaded(String fromUri, String toPath) {
    final Intent intent = new Intent();
    intent.setAction("com.lorvivex.murottalalquran30juz.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.FROM_URI", fromUri);
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.TO_PATH", toPath);

    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sets the per-item flag on the current map; FileDownloaderReceiver sets it to true on
   * DOWNLOADED and deleteCacheFile clears it.
   */
  public final void setItemFlag(String fromUri, boolean flagged) {
    if (cacheMap != null) {
      cacheMap.setItemFlag(fromUri, flagged);
    }
  }

  /**
   * Start download unless it is already pending or the file is cached.
   * Returns false if there is no network connection.
   */
  public final boolean startDownload(String fromUri, boolean overwrite,
      boolean autoplay, PendingIntent autoplayIntent) {
    // This check comes before the foreground increment, so a repeated request for a pending URI
    // leaves the active count unchanged.
    if (isPending(fromUri)) {
      // Already pending; report success without starting another download.
      return true;
    }

    // The count goes up before any early return, and each failing or short-circuit path below
    // calls onDownloadFinished to take it back. A download that does start is balanced later by
    // one of the receivers.
    startDownloadForeground(getNotificationBuilder()
        .setContentText("").build());

    // A missing map or an empty URI is reported as failure.
    if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
      onDownloadFinished();
      return false;
    }
    // If not overwriting and file is cached, report it as already in cache.
    if (!overwrite && cacheMap.isFileCached(fromUri)) {
      final String toPath = cacheMap.getFilePath(fromUri);
      final File file = new File(toPath);
      if (file.exists()) {
        cacheMap.setItemStatus(fromUri, CacheStatus.READY);
        broadcastAlreadyInCache(fromUri, toPath);
        onDownloadFinished();
        return true;
      }
    }

    // return false if no connection
    if (!NetworkUtil.isConnected()) {
      onDownloadFinished();
      return false;
    }

    // Setting QUEUED before the downloader starts lets cancelDownload act on the item straight
    // away.
    cacheMap.setItemStatus(fromUri, CacheStatus.QUEUED);

    // Create path if it does not exist.
    final File dir = new File(cacheMap.getCachePath());
    // mkdirs returns false when the directory already exists; the result is not checked.
    dir.mkdirs();

    // createFilePath picks the target path, and storing it in the map lets TO_PATH below be read
    // back from the map.
    final String toPath = cacheMap.createFilePath(fromUri);
    // Make sure file paths for current cache contains current download.
    cacheMap.setFilePath(fromUri, toPath);

    final Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.FROM_URI", fromUri);
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.TO_PATH", cacheMap.getFilePath(fromUri));
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.ACCEPT_HEADER", "audio/*");
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.AUTOPLAY", autoplay);
    // The current cache name travels with the download, so later broadcasts can be matched even if
    // the current cache has changed since.
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.AUDIO_CACHE_FILENAME", currentFileName);
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.TIMESTAMP", System.currentTimeMillis());
    if (autoplayIntent != null) {
      intent.putExtra("com.lorvivex.murottalalquran30juz.extra.AUTOPLAY_INTENT", autoplayIntent);
    }
    // OVERWRITE is always false for the downloader; the overwrite argument only controls the
    // in-cache check above.
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.OVERWRITE", false);

    // The downloader is told that a text/html response is not acceptable.
    final ArrayList<String> mimetypes = new ArrayList<String>();
    mimetypes.add("text/html");
    intent.putStringArrayListExtra(
        "com.lorvivex.murottalalquran30juz.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);

    // The URI is added to the pending set only after the downloader is started.
    startService(intent);

    // Add to pending downloads after starting the download.
    addPendingDownload(fromUri);

    // Return true if downloader started.
    return true;
  }

  /**
   * Returns an empty string when there is no current map.
   */
  public final String getCachePath() {
    if (cacheMap != null) {
      return cacheMap.getCachePath();
    }
    return "";
  }

  /** Send deleted file broadcast. */
  final void broadcastDeleted(String fromUri, String path) {
    // Used both by the delete listener and by deleteCacheFile after a background delete succeeds.
    final Intent intent = new Intent();
    intent.setAction("com.lorvivex.murottalalquran30juz.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.FROM_URI", fromUri);
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  /** Send generic error broadcast. */
  final void broadcastError() {
    // FILE is empty here, so listeners cannot tie this error to a particular file.
    final Intent intent = new Intent();
    intent.setAction("com.lorvivex.murottalalquran30juz.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Load the named cache file and merge it into the current cache, unless it
   * was marked as not found or is the current cache file.
   */
  public final void requestLoad(String fileName) {
    // fileName must not be null; an empty name returns at once.
    if (fileName.length() <= 0) {
      return;
    }
    boolean ignore = false;
    final SharedPreferences prefs =
        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if (prefs != null) {
      // Names marked by markNotFound after an earlier merge or a missing file are skipped.
      ignore = prefs.getBoolean("notfound_" + fileName, false);
    }
    if (ignore) {
      return;
    }
    if (fileName.equals(currentFileName)) {
      return;
    }
    // Merge other map onto current cache; delete merged map.
    final Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.FILENAME", fileName);
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.MERGE_AND_DELETE", true);

    startService(intent);
  }

  /** Send generic error broadcast with error message caused by cache file. */
  final void broadcastErrorMessage(String fromUri, String message) {
    final Intent intent = new Intent();
    intent.setAction("com.lorvivex.murottalalquran30juz.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.FILE", fromUri);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Set current cache file name, saving the previous cache first if there is
   * one.
   */
  public final void setCurrentCache(String fileName) {
    // fileName must not be null. The same name does nothing. A current map with a named file is
    // registered and saved under the old name, and then the new cache is switched in without
    // merging. A current map with no file name yet is merged into the new cache, so entries
    // gathered before any cache was set carry over; for example, items added before
    // setCurrentCache("juz1") end up in "juz1". With no map, it simply switches.
    if (fileName.length() <= 0) {
      return;
    }
    if (cacheMap != null) {
      if (fileName.equals(currentFileName)) {
        // Same cache; nothing to do.
        return;
      }
      if (currentFileName != null && currentFileName.length() > 0) {
        // update the last changed copy
        putCacheMap(currentFileName, cacheMap);
        // Save current cache.
        saveCache(currentFileName);
      } else {
        // No current file yet; merge current map into the new one.
        switchCache(fileName, true);
        return;
      }
    }
    switchCache(fileName, false);
  }

  /**
   * A null key or an empty set always gives false.
   */
  final boolean isPending(String key) {
    return pendingDownloads != null && key != null
        && pendingDownloads.contains(key);
  }

  /**
   * Same as startDownload with no overwrite and no autoplay.
   */
  public final boolean requestDownload(String fromUri) {
    return startDownload(fromUri, false, false, null);
  }

  /** Cancel active download. */
  public final void cancelDownload(String fromUri) {
    // Only QUEUED or DOWNLOADING items lead to a CANCEL request; other statuses are ignored. The
    // status itself changes later, when FileDownloader sends CANCELLED.
    if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
      return;
    }
    final CacheStatus status = cacheMap.getItemStatus(fromUri);
    if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
      final Intent intent = new Intent(
          "com.lorvivex.murottalalquran30juz.FileDownloader.action.CANCEL", null,
          getApplicationContext(), FileDownloader.class);
      intent.putExtra("com.lorvivex.murottalalquran30juz.extra.FROM_URI", fromUri);
      intent.putExtra("com.lorvivex.murottalalquran30juz.extra.TIMESTAMP", System.currentTimeMillis());
      intent.putExtra("com.lorvivex.murottalalquran30juz.extra.AUDIO_CACHE_FILENAME", currentFileName);
  
      startService(intent);
    }
  }

   /** Delete a cached file only if it is cached and network is available. */
  public final boolean deleteCacheFile(final String fromUri) {
    // Delete file if a URI is given.
    if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
      // Returns false for a missing map or an empty URI, with no network, or when the file is not
      // cached. Once it is cached, it returns true even when the path is empty or the background
      // delete later fails.
      return false;
    }

    // return error if no connection
    if (!NetworkUtil.isConnected()) {
      return false;
    }

    if (cacheMap.isFileCached(fromUri)) {
      final String filePath = cacheMap.getFilePath(fromUri);
      if (filePath != null && filePath.length() > 0) {
        final File file = new File(filePath);
        if (file.exists()) {
          // The delete runs in the background; its callback clears the flag, resets the status to
          // READY and broadcasts DELETED, or broadcasts an error naming the path.
          new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public final void onDeleted(boolean deleted) {
              if (deleted) {
                cacheMap.setItemFlag(fromUri, false);
                cacheMap.setItemStatus(fromUri, CacheStatus.READY);
                broadcastDeleted(fromUri, filePath);
              } else {
                broadcastErrorMessage(fromUri,
                    getString(R.string.unable_to_delete_file, filePath));
              }
            }
          }).execute(filePath);
        } else {
          // If the file is already gone, the item is reset without any broadcast.
          cacheMap.setItemFlag(fromUri, false);
          cacheMap.setItemStatus(fromUri, CacheStatus.READY);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Returns CacheItem.empty() instead of null when there is no map.
   */
  public final CacheItem getCacheItem(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.getCacheItem(fromUri);
    }
    return CacheItem.empty();
  }

  /**
   * This and the lookups below return false or an empty string after onDestroy, when there is no
   * map.
   */
  public final boolean containsItem(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.containsItem(fromUri);
    }
    return false;
  }

  public final boolean isFileCached(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.isFileCached(fromUri);
    }
    return false;
  }

  public final String getFilePath(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.getFilePath(fromUri);
    }
    return "";
  }

  public final String getFileName(String fromUri) {
    if (cacheMap != null) {
      return cacheMap.getFileName(fromUri);
    }
    return "";
  }

  /** Send loaded file broadcast. */
  final void broadcastLoaded(String fileName) {
    // Sent after a load or merge has been applied to the current cache.
    final Intent intent = new Intent();
    intent.setAction("com.lorvivex.murottalalquran30juz.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  /** Send cancelled broadcast. */
  final void broadcastCancelled(String fileName) {
    // Shared by the saver and loader receivers, so the FILENAME extra is the only clue to which
    // operation was cancelled.
    final Intent intent = new Intent();
    intent.setAction("com.lorvivex.murottalalquran30juz.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lorvivex.murottalalquran30juz.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  @Override
  public IBinder onBind(Intent intent) {

    // Each bind returns a new ServiceBinder that holds this service instance.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Assigned first, because the receivers registered below and all broadcast helpers depend on
    // it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager) getSystemService(
        Context.NOTIFICATION_SERVICE);
  
    // Notification channels exist only on Android O and later; the id "audio_cache" matches the
    // one used by getNotificationBuilder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

        // create the channel
        final NotificationChannel channel = new NotificationChannel(
            "audio_cache",
            getString(R.string.audio_manager_notification_channel),
            NotificationManager.IMPORTANCE_LOW);

        // set lockscreen visibility
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

        // Remove "new message" dots from notification icons.
        channel.setShowBadge(false);

        // disable LED and Vibration
        channel.enableLights(false);
        channel.enableVibration(false);

        // push the notification channel to system
        notificationManager.createNotificationChannel(channel);
    }

    // The field initializer normally leaves a map here; it is replaced only when missing or when
    // it is the shared EMPTY instance.
    if (cacheMap == null ||
        cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(getDefaultCapacity(), fileDeleteListener);
    }
    // The field initializer passes only the delete listener, so the status callback must be set
    // here.
    cacheMap.statusCallback = statusChangeListener;

    // Each receiver is created and registered at most once per instance, guarded by its null
    // check.
    if (downloaderReceiver == null) {
      final IntentFilter filter =
          new IntentFilter("com.lorvivex.murottalalquran30juz.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.lorvivex.murottalalquran30juz.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.lorvivex.murottalalquran30juz.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.lorvivex.murottalalquran30juz.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.lorvivex.murottalalquran30juz.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      localBroadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    if (saverReceiver == null) {
      final IntentFilter filter =
          new IntentFilter("com.lorvivex.murottalalquran30juz.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.lorvivex.murottalalquran30juz.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.lorvivex.murottalalquran30juz.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      localBroadcastManager.registerReceiver(saverReceiver, filter);
      savingFileName = "";
    }

    if (loaderReceiver == null) {
      final IntentFilter filter =
          new IntentFilter("com.lorvivex.murottalalquran30juz.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.lorvivex.murottalalquran30juz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.lorvivex.murottalalquran30juz.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.lorvivex.murottalalquran30juz.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      localBroadcastManager.registerReceiver(loaderReceiver, filter);
      loadingFileName = "";
    }

    if (updaterReceiver == null) {
      final IntentFilter filter =
          new IntentFilter("com.lorvivex.murottalalquran30juz.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.lorvivex.murottalalquran30juz.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.lorvivex.murottalalquran30juz.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
  
      updaterReceiver = new AudioCacheUpdaterReceiver();
      localBroadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are removed before the final save, so the saver's results for that save are not
    // received by this instance.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Save current cache if changed.
    saveCurrentCache();

    // Detaching both callbacks stops a map that stays in the static registry from calling into
    // this destroyed service; setting cacheMap to null turns the public accessors into no-ops.
    if (cacheMap != null) {
      cacheMap.statusCallback = null;
      cacheMap.deleteCallback = null;
    }
    cacheMap = null;

    super.onDestroy();
  }

  /**
   * Only passes through to the superclass.
   */
  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Every start intent must carry an action, since getAction is used without a null check. START
    // and SET_ITEM only start the service.
    final String action = intent.getAction();
    if (action.equals("com.lorvivex.murottalalquran30juz.AudioCache.action.START")) {
      // no-op
    } else if (action.equals("com.lorvivex.murottalalquran30juz.AudioCache.action.SAVE_CACHE")) {
      String fileName =
          intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.FILENAME");
      // Extras are null (not empty string) when not provided.
      if (fileName == null || fileName.length() == 0) {
        if (currentFileName != null && currentFileName.length() > 0) {
          fileName = currentFileName;
        }
      }
      final boolean onlyIfChanged =
          intent.getBooleanExtra("com.lorvivex.murottalalquran30juz.extra.ONLY_IF_CHANGED", false);
      // ONLY_IF_CHANGED defaults to false, so a save is unconditional unless it is asked for.
      if (!onlyIfChanged || isChangedSinceSave()) {
        saveCache(fileName);
      }
    } else if (action.equals("com.lorvivex.murottalalquran30juz.AudioCache.action.LOAD_CACHE")) {
      String fileName =
          intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.FILENAME");
      if (fileName == null || fileName.length() == 0) {
        if (currentFileName != null && currentFileName.length() > 0) {
          fileName = currentFileName;
        }
      }
      // With no name and no current file, fileName stays null or empty and startLoader ignores it.
      startLoader(fileName);
    } else if (action.equals("com.lorvivex.murottalalquran30juz.AudioCache.action.SET_ITEM")) {
      // no-op
    } else if (action.equals("com.lorvivex.murottalalquran30juz.AudioCache.action.DOWNLOAD")) {
      final String fromUri =
          intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.FROM_URI");
      final boolean overwrite =
          intent.getBooleanExtra("com.lorvivex.murottalalquran30juz.extra.OVERWRITE", false);
      final boolean autoplay =
          intent.getBooleanExtra("com.lorvivex.murottalalquran30juz.extra.AUTOPLAY", false);
      final PendingIntent autoplayIntent =
          intent.getParcelableExtra("com.lorvivex.murottalalquran30juz.extra.AUTOPLAY_INTENT");
  
      // The boolean result of startDownload is not used here.
      startDownload(fromUri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.lorvivex.murottalalquran30juz.AudioCache.action.DELETE")) {
      final String fromUri =
          intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.FROM_URI");
      // The boolean result is not used; failures show up only as an ERROR broadcast after a failed
      // background delete.
      deleteCacheFile(fromUri);
    }
    // Not restarted if killed.
    return Service.START_NOT_STICKY;
  }

  /**
   * Only passes through to the superclass.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind, not onBind, when clients bind again later.
    return true;
  }

  /** Broadcast receiver for file downloader events. */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // accept is true when the broadcast names the current cache file. Without it, the handlers
      // still act on URIs that the current map already contains. cacheMap is used without a null
      // check; onDestroy unregisters this receiver before setting cacheMap to null.
      final String action = intent.getAction();

      // Accept intent if it belongs to the current cache file.
      final String fileName =
          intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.AUDIO_CACHE_FILENAME");
      final boolean accept =
          fileName != null && fileName.equals(currentFileName);
      if ("com.lorvivex.murottalalquran30juz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromUri =
            intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
            (accept || cacheMap.containsItem(fromUri))) {
          final String toPath = intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.TO_PATH");

          // The URI is also added to the pending set here, so downloads started elsewhere for this
          // cache are tracked too.
          cacheMap.setItemStatus(fromUri, CacheStatus.DOWNLOADING);
          // Track as pending download.
          addPendingDownload(fromUri);
          // Broadcast downloading file.
          final Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("com.lorvivex.murottalalquran30juz.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("com.lorvivex.murottalalquran30juz.extra.FROM_URI", fromUri);
          downloadingIntent.putExtra("com.lorvivex.murottalalquran30juz.extra.TO_PATH", toPath);
          localBroadcastManager.sendBroadcast(downloadingIntent);
        }
      }
      if ("com.lorvivex.murottalalquran30juz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromUri = intent
            .getStringExtra("com.lorvivex.murottalalquran30juz.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (accept || cacheMap.containsItem(fromUri)) {
            final String toPath = intent
                .getStringExtra("com.lorvivex.murottalalquran30juz.extra.TO_PATH");

            // DOWNLOADED marks the item flagged and downloaded; the status change also marks the
            // cache changed through statusChangeListener.
            cacheMap.setItemFlag(fromUri, true);
            cacheMap.setItemStatus(fromUri,
                CacheStatus.DOWNLOADED);
            // Fire the autoplay intent if requested.
            final boolean autoplay =
                intent.getBooleanExtra("com.lorvivex.murottalalquran30juz.extra.AUTOPLAY", false);
            if (autoplay) {
              final PendingIntent pendingIntent =
                  intent.getParcelableExtra(
                      "com.lorvivex.murottalalquran30juz.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null) {
                try {
                  // A cancelled PendingIntent throws CanceledException, which is caught; autoplay
                  // is simply skipped.
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }

            // The pending check must come before removePendingDownload, because removal would make
            // isPending false.
            final boolean contains = accept
                || isPending(fromUri);
            removePendingDownload(fromUri);
  
            // Broadcast downloaded file.
            broadcastDownloaded(fromUri, toPath);

            // Only downloads from the current cache or tracked as pending take back a foreground
            // count, which keeps it balanced with startDownloadForeground.
            if (contains) {
              // Finish if no more downloads are pending.
              onDownloadFinished();
            }
          }
          // Download belongs to another cache file; let the updater record it.
          if (!accept) {
            // This path also runs when the URI is in the current map but the download was for
            // another cache file. Example: a download starts under "juz1" and the cache switches
            // to "juz2", which holds the same URI; the current map is updated and "juz1" is
            // updated through the updater as well.
            final String toPath = intent
                .getStringExtra("com.lorvivex.murottalalquran30juz.extra.TO_PATH");
            startUpdater(fileName, fromUri, toPath, intent);
          }
        }
      } else if ("com.lorvivex.murottalalquran30juz.FileDownloader.broadcast.PROGRESS".equals(action)) {
        // If not accepting intent, only work with cache items.
        final String fromUri =
            intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
            (accept || cacheMap.containsItem(fromUri))) {
          // Missing byte counts default to 0. The title is the last path segment of the
          // destination, so "/files/audio/001.mp3" shows "001.mp3".
          final long progress =
              intent.getLongExtra("com.lorvivex.murottalalquran30juz.extra.PROGRESS_BYTES", 0);
          final long total =
              intent.getLongExtra("com.lorvivex.murottalalquran30juz.extra.TOTAL_BYTES", 0);
          final String toPath = intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.TO_PATH");
          final String title = toPath != null ? extractFileName(toPath) : "";
          final Notification notification =
              getNotificationBuilder().setContentText(title)
                  .setProgress((int) total, (int) progress, false).build();
          // This uses the same id as the foreground notification, so the progress replaces it in
          // place.
          notificationManager.notify(R.id.audio_download_notification,
              notification);
        }
      } else if ("com.lorvivex.murottalalquran30juz.FileDownloader.broadcast.CANCELLED".equals(action)) {
        // If not accepting intent, only work with cache items.
        final String fromUri =
            intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
            (accept || cacheMap.containsItem(fromUri))) {
          // The status always becomes CANCELLED for a matching URI, but the foreground count is
          // taken back only for accepted or tracked downloads.
          cacheMap.setItemStatus(fromUri, CacheStatus.CANCELLED);
          if (accept || isPending(fromUri)) {
            removePendingDownload(fromUri);
            // Finish if no more downloads are pending.
            onDownloadFinished();
          }
        }
      } else if ("com.lorvivex.murottalalquran30juz.FileDownloader.broadcast.ERROR".equals(action)) {
        // If not accepting intent, only work with cache items.
        final String fromUri =
            intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
            (accept || cacheMap.containsItem(fromUri))) {
          // A non-empty downloader message is forwarded without a FILE extra; otherwise the
          // generic error broadcast is sent.
          cacheMap.setItemStatus(fromUri, CacheStatus.ERROR);
  
          final String errorMessage =
              intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            final Intent errorIntent = new Intent();
            errorIntent.setAction("com.lorvivex.murottalalquran30juz.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.lorvivex.murottalalquran30juz.extra.ERROR_MESSAGE", errorMessage);
            localBroadcastManager.sendBroadcast(errorIntent);
          } else {
            broadcastError();
          }
          if (accept || isPending(fromUri)) {
            removePendingDownload(fromUri);
            // Finish if no more downloads are pending.
            onDownloadFinished();
          }
        }
      }
    }
  }

  /** Broadcast receiver for audio cache saver events. */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Only the file named in savingFileName is handled; results for other names are ignored. All
      // three outcomes clear savingFileName so the next save can start, and then start any waiting
      // load.
      final String action = intent.getAction();
      if ("com.lorvivex.murottalalquran30juz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String fileName = intent
            .getStringExtra("com.lorvivex.murottalalquran30juz.extra.FILENAME");
        // Can only provide "saved" broadcast to requested file.
        if (fileName != null && fileName.equals(savingFileName)) {
          // Changes made while the saver wrote count as unsaved.
          lastSaveTime = savingStartTime;

          // Let everyone else know file is saved.
          final Intent saved = new Intent();
          saved.setAction("com.lorvivex.murottalalquran30juz.AudioCache.broadcast.SAVED");
          saved.addCategory(Intent.CATEGORY_DEFAULT);
          saved.putExtra("com.lorvivex.murottalalquran30juz.extra.FILENAME", fileName);
          localBroadcastManager.sendBroadcast(saved);

          // Cleared only after SAVED is broadcast; startSaver refuses the same name until this
          // happens.
          savingFileName = "";

          // Start pending load.
          if (pendingFileName != null && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.lorvivex.murottalalquran30juz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        // lastSaveTime is not touched here, so a cancelled save leaves the cache marked changed
        // and the next saveCurrentCache tries again.
        final String fileName = intent
            .getStringExtra("com.lorvivex.murottalalquran30juz.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          // Let everyone else know save was cancelled.
          broadcastCancelled(fileName);

          savingFileName = "";

          // Start pending load.
          if (pendingFileName != null && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.lorvivex.murottalalquran30juz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        // As with CANCELLED, a failed save keeps the cache marked changed.
        final String fileName = intent
            .getStringExtra("com.lorvivex.murottalalquran30juz.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          // Let everyone else know save failed.
          broadcastError();

          savingFileName = "";

          // Start pending load.
          if (pendingFileName != null && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }

  /** Broadcast receiver for audio cache loaders and handles loading lifecycle. */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // A merge load is told apart from a normal load only by the MERGE_AND_DELETE extra; merge
      // results never touch loadingFileName.
      final String action = intent.getAction();
      if ("com.lorvivex.murottalalquran30juz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String fileName = intent
            .getStringExtra("com.lorvivex.murottalalquran30juz.extra.FILENAME");
        if (fileName != null && fileName.length() > 0) {
          final boolean merge = intent.getBooleanExtra(
              "com.lorvivex.murottalalquran30juz.extra.MERGE_AND_DELETE", false);
          if (merge) {
            // The cache is marked changed and LOADED is broadcast only when mergeCache actually
            // merged.
            if (mergeCache(fileName)) {
              // Merged cache counts as changed.
              lastChangeTime = System.currentTimeMillis();
              // Let everyone else know file is loaded.
              broadcastLoaded(fileName);
            }
          } else {
            // Only a load for the current file is applied; a finished load for a file that is no
            // longer current just clears loadingFileName when it matches.
            if (fileName.equals(currentFileName)) {
              switchCache(fileName, true);
              if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
              }
              // A newly loaded cache counts as changed, so the next saveCurrentCache writes it
              // back.
              lastChangeTime = System.currentTimeMillis();
              // Let everyone else know file is loaded.
              broadcastLoaded(fileName);

              loadingFileName = "";
            } else if (fileName.equals(loadingFileName)) {
              loadingFileName = "";
            }
          }
        }
      } else if ("com.lorvivex.murottalalquran30juz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String fileName = intent
            .getStringExtra("com.lorvivex.murottalalquran30juz.extra.FILENAME");
        // Only the load recorded in loadingFileName is reported as cancelled.
        if (fileName != null && fileName.equals(loadingFileName)) {
          // Let everyone else know load was cancelled.
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      } else if ("com.lorvivex.murottalalquran30juz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String fileName = intent
            .getStringExtra("com.lorvivex.murottalalquran30juz.extra.FILENAME");
        final boolean merge = intent.getBooleanExtra(
            "com.lorvivex.murottalalquran30juz.extra.MERGE_AND_DELETE", false);
        // A missing file in merge mode is only marked, so requestLoad skips it from now on;
        // nothing is broadcast.
        if (merge) {
          markNotFound(AudioCacheService.this, fileName);
        } else {
          // A missing file for a normal load is reported as a generic error.
          if (fileName != null && fileName.equals(loadingFileName)) {
            // Let everyone else know file cannot
            // be loaded.
            broadcastError();

            loadingFileName = "";
          }
        }
      } else if ("com.lorvivex.murottalalquran30juz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String fileName = intent
            .getStringExtra("com.lorvivex.murottalalquran30juz.extra.FILENAME");
        // A load error in merge mode is dropped without a broadcast or any state change.
        final boolean merge = intent.getBooleanExtra(
            "com.lorvivex.murottalalquran30juz.extra.MERGE_AND_DELETE", false);
        // Only broadcast if not in merge mode.
        if (!merge) {
          if (fileName != null && fileName.equals(loadingFileName)) {
            // Let everyone else know file cannot be loaded.
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  /** Broadcast receiver for audio cache updaters. */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Receives the results of updaters started by startUpdater; the source URI comes in KEY and
      // the path in PATH.
      final String action = intent.getAction();
      final boolean isDownloaded = "com.lorvivex.murottalalquran30juz.AudioCacheUpdater.broadcast.SAVED".equals(action);
      final boolean isCancelled = "com.lorvivex.murottalalquran30juz.AudioCacheUpdater.broadcast.CANCELLED".equals(action);
      final boolean isError = "com.lorvivex.murottalalquran30juz.AudioCacheUpdater.broadcast.ERROR".equals(action);
      if (isDownloaded) {
        final String fromUri = intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          final String toPath = intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.PATH");

          // Fire the autoplay intent if requested.
          final boolean autoplay =
              intent.getBooleanExtra("com.lorvivex.murottalalquran30juz.extra.AUTOPLAY", false);
          // Autoplay is read from this broadcast, independent of whether FileDownloaderReceiver
          // already fired an autoplay intent for the same download.
          if (autoplay) {
            final PendingIntent pendingIntent =
                intent.getParcelableExtra("com.lorvivex.murottalalquran30juz.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }

          // Only finish the download if this service tracks it.
          final boolean contains = isPending(fromUri);
          // DOWNLOADED is broadcast either way; only a tracked download also leaves the pending
          // set and takes back a foreground count.
          if (contains) {
            // Let everyone else know download is in cache.
            removePendingDownload(fromUri);
            broadcastDownloaded(fromUri, toPath);

            onDownloadFinished();
          } else {
            broadcastDownloaded(fromUri, toPath);
          }
        }
      } else if (isCancelled) {
        final String fromUri = intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          // Cancellation and errors from the updater only settle tracked downloads; nothing is
          // broadcast for them.
          if (isPending(fromUri)) {
            removePendingDownload(fromUri);
            // Finish if no more downloads are pending.
            onDownloadFinished();
          }
        }
      } else if (isError) {
        final String fromUri = intent.getStringExtra("com.lorvivex.murottalalquran30juz.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          // Same handling as CANCELLED: a tracked download is settled and the foreground count
          // goes down.
          if (isPending(fromUri)) {
            removePendingDownload(fromUri);
            // Finish if no more downloads are pending.
            onDownloadFinished();
          }
        }
      }
    }
  }

  /**
   * Attached to every map that becomes current, so a status change in any such map marks the cache
   * changed and triggers the save path. It sends a STATUS_CHANGE broadcast and then forwards to
   * statusListener when one is set.
   */
  private CacheStatusCallback statusChangeListener = new CacheStatusCallback() {
    @Override
    public final void onStatusChanged(String fromUri, CacheStatus status) {
      // Mark cache as changed.
      // Every status change marks the cache dirty, so the next saveCurrentCache writes it.
      lastChangeTime = System.currentTimeMillis();
      // Let everyone else know the status changed.
      final Intent intent = new Intent();
      intent.setAction("com.lorvivex.murottalalquran30juz.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status is sent as its enum constant name.
      intent.putExtra("com.lorvivex.murottalalquran30juz.extra.STATUS", status.name());
      intent.putExtra("com.lorvivex.murottalalquran30juz.extra.FILE", fromUri);
      localBroadcastManager.sendBroadcast(intent);

      if (statusListener != null) {
        statusListener.onStatusChanged(fromUri, status);
      }
    }
  };
}
