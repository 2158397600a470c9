/*
 * Runs as an Android service that keeps a map of downloaded audio items, starts FileDownloader
 * jobs for them, and loads and saves the map through the AudioCacheLoader and AudioCacheSaver
 * services, reporting every outcome as a local broadcast. Clients either bind and call the
 * AudioCache methods directly, or send action intents handled in onStartCommand. The active map
 * lives in cacheMap under the name currentFilename, and a static registry (cacheMaps) shares maps
 * by file name with the other services. The savingFilename and loadingFilename guards, the
 * pendingDownloads set and the activeDownloads counter tie the request methods to the inner
 * receivers that handle each reply. onCreate must run first, since it sets broadcastManager and
 * registers the receivers that every later step relies on.
 */
package com.melbenix.sheikhayyubquran;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCache so that a bound client, which gets a ServiceBinder wrapping this instance
 * from onBind, can query and change items directly instead of sending intents.
 */
public class AudioCacheService extends Service implements AudioCache
   {
   /**
    * Name of the cache file whose map is active. selectCache sets it, the SAVE_CACHE and
    * LOAD_CACHE actions fall back to it, and download stamps it into each download request so that
    * the replies can be matched to it. While it is empty, startSave ignores the save that
    * saveIfChanged asks for.
    */
   String currentFilename = "";

   /**
    * Registers the map in the static registry under the file name before starting AudioCacheSaver,
    * since the intent carries only the name. Null maps and empty names are ignored.
    */
   private void startSave(String filename, AudioCacheMap map)
      {
      if (filename != null && filename.length() > 0 && map != null)
         {
         // While a save of this file is in flight, savingFilename equals it and repeated requests
         // are dropped. A save of a different file replaces savingFilename, so
         // AudioCacheSaverReceiver then ignores the later replies for the earlier file because
         // they no longer match.
         if (!filename.equals(savingFilename))
            {
            Intent i = new Intent(this, AudioCacheSaver.class);

            putCacheMap(filename, map);
            i.putExtra("com.melbenix.sheikhayyubquran.extra.FILENAME", filename);
            savingFilename = filename;
            // ContextCompat starts a foreground service on Android O and later, and a plain
            // service on older versions.
            ContextCompat.startForegroundService(this, i);
            }
         }
      }

   /**
    * Registry shared by the whole process and created on first use. A null map removes the entry
    * instead of storing it, because ConcurrentHashMap rejects null values. Null or empty names are
    * ignored in both cases.
    */
   public static void putCacheMap(String filename, AudioCacheMap map)
      {
      if (filename != null && filename.length() > 0)
         {
         if (cacheMaps == null)
            {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
         if (map != null)
            {
            cacheMaps.put(filename, map);
            }
         else
            {
            cacheMaps.remove(filename);
            }
         }
      }

   /**
    * Returns null for a null or empty name, before anything has been registered, or when no map is
    * stored under the name.
    */
   public static AudioCacheMap getCacheMap(String filename)
      {
      AudioCacheMap map = null;

      if (filename != null && filename.length() > 0)
         {
         if (cacheMaps != null)
            {
            map = cacheMaps.get(filename);
            }
         }
      return map;
      }

   /**
    * Reads the flag that markNotFound writes, from the private "AudioCacheService" preferences
    * under "notfound_" plus the file name, and defaults to false. The name must not be null, since
    * its length is read without a check.
    */
   static boolean isNotFound(Context context, String filename)
      {
      boolean notFound = false;

      if (filename.length() > 0)
         {
         SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if (prefs != null)
            {
            notFound = prefs.getBoolean("notfound_" + filename, false);
            }
         }
         return notFound;
      }

   /**
    * Writes the same preference key that isNotFound reads. apply() commits the change to memory at
    * once and to disk in the background.
    */
   private static void markNotFound(Context context, String filename)
      {
      if (filename != null && filename.length() > 0)
         {
         SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
               {
               editor.putBoolean("notfound_" + filename, true);
               editor.apply();
               }
            }
         }
      }

   /**
    * Both times are in milliseconds and start at zero, so this is false until a change happens.
    * Example: a change at 1000 and a save confirmed at 1200 give false, and a further change at
    * 1500 gives true again.
    */
   private boolean hasChanged()
      {
      return lastChangeTime > lastSaveTime;
      }

   /**
    * Saves the active map under currentFilename. Until a cache is selected that name is empty, and
    * startSave then does nothing.
    */
   private void saveIfChanged()
      {
      if (hasChanged())
         {
         startSave(currentFilename, cacheMap);
         }
      }

   /**
    * Built once and reused, so each progress update edits the same builder. Its channel id
    * "audio_cache" matches the channel that onCreate creates on Android O and later. Because of
    * setOnlyAlertOnce, repeated updates do not alert again.
    */
   private NotificationCompat.Builder getNotificationBuilder()
      {
      if (notificationBuilder == null)
         {
         notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                 .setContentTitle(getString(R.string.status_downloading))
                 .setCategory(Notification.CATEGORY_SERVICE)
                 .setSmallIcon(android.R.drawable.stat_sys_download)
                 .setTicker("")
                 .setOnlyAlertOnce(true)
                 .setOngoing(true)
                 .setShowWhen(false);
         }
      return notificationBuilder;
      }

   /**
    * The set is created on first use, and the receivers set it back to null when it empties, so
    * isPending checks for null. ArraySet ignores duplicates, so a key added both here by download
    * and again on a DOWNLOADING reply stays a single entry.
    */
   private void addPendingDownload(String key)
      {
      if (pendingDownloads == null)
         {
         pendingDownloads = new ArraySet<String>();
         }
      pendingDownloads.add(key);
      }

   /**
    * Generic error with an empty FILE extra and no message. It is used when a save or load fails
    * and when a download error carries no message of its own.
    */
   final void sendError()
      {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.melbenix.sheikhayyubquran.AudioCache.broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.melbenix.sheikhayyubquran.extra.FILE", "");
      broadcastManager.sendBroadcast(broadcastIntent);
      }

   /**
    * The name given may differ from currentFilename. For example, SAVE_CACHE can write the active
    * map under another name.
    */
   final void saveCache(String filename)
      {
      startSave(filename, cacheMap);
      }

   /**
    * Does nothing once onDestroy has set cacheMap to null.
    */
   public final void updateProgress(String key, int progress)
      {
      if (cacheMap != null)
         {
         cacheMap.updateProgress(key, progress);
         }
      }

   /**
    * The key is the source URI and the path is where the file was written.
    */
   final void broadcastDownloaded(String key, String path)
      {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.melbenix.sheikhayyubquran.AudioCache.broadcast.DOWNLOADED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.melbenix.sheikhayyubquran.extra.FROM_URI", key);
      broadcastIntent.putExtra("com.melbenix.sheikhayyubquran.extra.TO_PATH", path);
      broadcastManager.sendBroadcast(broadcastIntent);
      }

   /**
    * Makes the map registered for filename the active one. If none is registered, it creates an
    * empty map, registers it and starts an asynchronous load. The loader's LOADED reply for the
    * current file then calls this method again with merge set. When a map is found, both listeners
    * are attached to it so that its status changes and deletions reach this service. With merge
    * set, the entries of the active map are merged into the registered one, but only when the two
    * are different objects.
    */
   final void selectCache(String filename, boolean merge)
      {
      AudioCacheMap map = getCacheMap(filename);

      if (map == null)
         {
         cacheMap = new AudioCacheMap(mapListener);
         cacheMap.statusListener = statusListener;
         putCacheMap(filename, cacheMap);
         loadCache(filename);
         }
      else
         {
         map.deleteListener = mapListener;
         map.statusListener = statusListener;
         if (merge)
            {
            if (cacheMap != null && map != cacheMap)
               {
               map.merge(cacheMap);
               }
            }
         cacheMap = map;
         }
      // loadCache above only starts a service, so the loader's reply arrives later as a broadcast
      // and is compared against the name set here.
      currentFilename = filename;
      }

   public final void setItemStatus(String key, CacheItem.Status status)
      {
      if (cacheMap != null)
         {
         cacheMap.setItemStatus(key, status);
         }
      }

   final void broadcastCancelled(String filename)
      {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.melbenix.sheikhayyubquran.AudioCache.broadcast.CANCELLED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.melbenix.sheikhayyubquran.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(broadcastIntent);
      }

   final void broadcastLoaded(String filename)
      {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.melbenix.sheikhayyubquran.AudioCache.broadcast.LOADED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.melbenix.sheikhayyubquran.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(broadcastIntent);
      }

   final void broadcastDeleted(String key, String path)
      {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.melbenix.sheikhayyubquran.AudioCache.broadcast.DELETED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.melbenix.sheikhayyubquran.extra.FROM_URI", key);
      broadcastIntent.putExtra("com.melbenix.sheikhayyubquran.extra.TO_PATH", path);
      broadcastManager.sendBroadcast(broadcastIntent);
      }

   /**
    * Returns true when the key is already pending, when a cached file still exists on disk (marked
    * READY, with an ALREADY_IN_CACHE broadcast), or when a new download starts. It returns false
    * when there is no map, the key is empty, or ConnectivityCheck reports no network.
    */
   public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
      {
      boolean status = false;

      // Checked before anything else so that a key already in flight neither starts a second
      // FileDownloader nor counts twice in activeDownloads. overwrite does not bypass this check.
      if (isPending(key))
         {
         status = true;
         }
      else
         {
         if (cacheMap != null)
            {
            if (key != null && key.length() > 0)
               {
               // With overwrite set, the cached check is skipped and a fresh download is always
               // tried.
               if (!overwrite && cacheMap.isCached(key))
                  {
                  String path = cacheMap.getPathName(key);
                  File file = new File(path);
                  // If the map says the item is cached but the file is missing, status stays false
                  // and the code below downloads it again.
                  if (file.exists())
                     {
                     cacheMap.setItemStatus(key, CacheItem.Status.READY);
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.melbenix.sheikhayyubquran.AudioCache.broadcast.ALREADY_IN_CACHE");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcastIntent.putExtra("com.melbenix.sheikhayyubquran.extra.FROM_URI", key);
                     broadcastIntent.putExtra("com.melbenix.sheikhayyubquran.extra.TO_PATH", path);
                     broadcastManager.sendBroadcast(broadcastIntent);
                     status = true;
                     }
                  }
               // Not cached (or the cached file is gone): start a fresh download
               if (!status && ConnectivityCheck.isAvailable())
                  {
                  cacheMap.setItemStatus(key, CacheItem.Status.QUEUED);
                  // mkdirs returns false without error when the directory already exists, and its
                  // result is not used.
                  File directory = new File(cacheMap.getPath());
                  directory.mkdirs();
                  // The generated name is stored in the map first, so that getPathName(key) on the
                  // next lines returns the target path that includes it.
                  String filename = cacheMap.generateFilename(key);
                  cacheMap.setFilename(key, filename);
                  Intent downloadIntent = new Intent(this, FileDownloader.class);
                  downloadIntent.putExtra("com.melbenix.sheikhayyubquran.extra.FROM_URI", key);
                  downloadIntent.putExtra("com.melbenix.sheikhayyubquran.extra.TO_PATH", cacheMap.getPathName(key));
                  downloadIntent.putExtra("com.melbenix.sheikhayyubquran.extra.ACCEPT_HEADER", "audio/*");
                  downloadIntent.putExtra("com.melbenix.sheikhayyubquran.extra.AUTOPLAY", autoplay);
                  // Marks which cache file this download belongs to. FileDownloaderReceiver
                  // compares this value with currentFilename on every reply, so a reply that
                  // arrives after switching caches is handed to AudioCacheUpdater.
                  downloadIntent.putExtra("com.melbenix.sheikhayyubquran.extra.AUDIO_CACHE_FILENAME", currentFilename);
                  downloadIntent.putExtra("com.melbenix.sheikhayyubquran.extra.TIMESTAMP", System.currentTimeMillis());
                  if (autoplayIntent != null)
                     {
                     downloadIntent.putExtra("com.melbenix.sheikhayyubquran.extra.AUTOPLAY_INTENT", autoplayIntent);
                     }
                  downloadIntent.putExtra("com.melbenix.sheikhayyubquran.extra.OVERWRITE", false);
                  ArrayList<String> mimeTypes = new ArrayList<String>();
                  mimeTypes.add("text/html");
                  downloadIntent.putStringArrayListExtra("com.melbenix.sheikhayyubquran.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                  // Counted only once a download starts, since only a started download has a receiver
                  // that decrements for it. The service goes to the foreground before the work. The
                  // same notification ID is reused by the progress updates, so they replace this
                  // notification and do not stack.
                  ++activeDownloads;
                  Notification notification = getNotificationBuilder().setContentText("").build();
                  startForeground(R.id.audio_download_notification, notification);
                  startService(downloadIntent);
                  // The key stays pending until a DOWNLOADED, CANCELLED or ERROR reply removes it,
                  // and until then later calls for the same key return true at once.
                  addPendingDownload(key);
                  status = true;
                  }
               }
            }
         }
      return status;
      }

   /**
    * Reads filename from disk asynchronously. A second request for the same file is dropped while
    * the first is still loading. loadingFilename is cleared by the loader's result broadcasts.
    */
   final void loadCache(String filename)
      {
      if (filename != null && filename.length() > 0)
         {
         if (!filename.equals(loadingFilename))
            {
            Intent i = new Intent(this, AudioCacheLoader.class);

            i.putExtra("com.melbenix.sheikhayyubquran.extra.FILENAME", filename);

            loadingFilename = filename;

            startService(i);

            // Clears a queued name once its load has started, so that the saver's replies do not
            // start the same load again.
            if (filename.equals(nextFilename))
               {
               nextFilename = "";
               }
            }
         }
      }

   /**
    * Null-safe for both the set and the key.
    */
   final boolean isPending(String key)
      {
      return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
      }

   /**
    * Download without overwrite or autoplay. The result is the same as download's.
    */
   public final boolean startDownload(String key)
      {
      return download(key, false, false, null);
      }

   /**
    * Returns true once the key is cached, even when the path is empty or the delete later fails.
    * The outcome arrives as a DELETED or ERROR broadcast from the FileDeleter callback. If the
    * file is already missing, the item is just marked not cached and READY, without any broadcast.
    * It returns false when there is no map, the key is empty, ConnectivityCheck reports no
    * network, or the item is not cached.
    */
   public final boolean deleteCache(String key)
      {
      boolean status = false;

      if (cacheMap != null)
         {
         if (key != null && key.length() > 0)
            {
            if (ConnectivityCheck.isAvailable())
               {
               if (cacheMap.isCached(key))
                  {
                  status = true;
                  String fileToDelete = cacheMap.getPathName(key);
                  if (fileToDelete != null && fileToDelete.length() > 0)
                     {
                     File file = new File(fileToDelete);
                     if (file.exists())
                        {
                        // The map is changed only when the deleter reports success, so a failed
                        // delete leaves the item marked as cached and only raises the error
                        // broadcast.
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                           { @Override public void onComplete(boolean success)
                              { if (success)
                                 { cacheMap.setCached(key, false);
                                 cacheMap.setItemStatus(key, CacheItem.Status.READY);
                                 broadcastDeleted(key, fileToDelete);
                                 }
                                   else
                                      { broadcastError(key, getString(R.string.unable_to_delete_file, fileToDelete));
                                      } }});

                        deleter.execute(fileToDelete);
                        }
                     else
                        {
                        cacheMap.setCached(key, false);
                        cacheMap.setItemStatus(key, CacheItem.Status.READY);
                        }
                     }
                  }
               }
            }
         }
      return status;
      }

   /**
    * Unlike sendError, this names the key and carries a message.
    */
   final void broadcastError(String key, String errorMessage)
      {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.melbenix.sheikhayyubquran.AudioCache.broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.melbenix.sheikhayyubquran.extra.ERROR_MESSAGE", errorMessage);
      broadcastIntent.putExtra("com.melbenix.sheikhayyubquran.extra.FILE", key);
      broadcastManager.sendBroadcast(broadcastIntent);
      }

   /**
    * With no active map (after onDestroy), this returns CacheItem.empty() instead of querying a
    * map.
    */
   @Override public final CacheItem getItem(String key)
      {
      CacheItem item;

      if (cacheMap != null)
         {
         item = cacheMap.getItem(key);
         }
      else
         {
         item = CacheItem.empty();
         }
      return item;
      }

   /**
    * Returns an empty string when no map is active.
    */
   public final String getFilePath(String key)
      {
      String result = "";

      if (cacheMap != null)
         {
         result = cacheMap.getPathName(key);
         }
      return result;
      }

   @Override public final boolean isCached(String key)
      {
      boolean status = false;

      if (cacheMap != null)
         {
         status = cacheMap.isCached(key);
         }

      return status;
      }

   /**
    * True whenever the map has an entry for the key, whether or not the file is cached. This
    * differs from isCached.
    */
   @Override public final boolean isReady(String key)
      {
      boolean status = false;

      if (cacheMap != null)
         {
         status = cacheMap.containsKey(key);
         }

      return status;
      }


   /**
    * The flag written is the map's cached flag.
    */
   @Override public final void setItemFlag(String key, boolean flagValue)
      {
      if (cacheMap != null)
         {
         cacheMap.setCached(key, flagValue);
         }
      }


   /**
    * Each bind gets a new ServiceBinder around this instance. onUnbind returns true, so Android
    * calls onRebind for later binds.
    */
   @Override public IBinder onBind(Intent intent)
      {
      return new ServiceBinder<>(this);
      }

   /**
    * broadcastManager is set first because the receivers and every broadcast method use it.
    * ConnectivityCheck.context is set for the network checks in download and deleteCache. The
    * channel must exist on Android O and later before the foreground notification in download can
    * be shown, and IMPORTANCE_LOW keeps it silent.
    */
   @Override public void onCreate()
      {
      super.onCreate();

      broadcastManager = LocalBroadcastManager.getInstance(this);
      ConnectivityCheck.context = getApplicationContext();
      notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
         {
         NotificationChannel audioChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
         audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         audioChannel.setShowBadge(false);
         audioChannel.enableLights(false);
         audioChannel.enableVibration(false);
         notificationManager.createNotificationChannel(audioChannel);
         }

      // The field initializer has already made a map that has only the delete listener. It is
      // replaced only when null or the shared EMPTY map, and the status listener is attached below
      // in every case.
      if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
         {
         cacheMap = new AudioCacheMap(mapListener);
         }
      cacheMap.statusListener = statusListener;

      // Each receiver is registered once, guarded by null. onDestroy unregisters it and resets it
      // to null. The saver and loader guards are reset when their receivers are registered, so
      // that no stale name blocks the first request.
      if (downloaderReceiver == null)
         {
         IntentFilter filter = new IntentFilter("com.melbenix.sheikhayyubquran.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.melbenix.sheikhayyubquran.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.melbenix.sheikhayyubquran.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.melbenix.sheikhayyubquran.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.melbenix.sheikhayyubquran.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();
         broadcastManager.registerReceiver(downloaderReceiver, filter);
         }

      if (saverReceiver == null)
         {
         IntentFilter filter = new IntentFilter("com.melbenix.sheikhayyubquran.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.melbenix.sheikhayyubquran.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.melbenix.sheikhayyubquran.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         saverReceiver = new AudioCacheSaverReceiver();
         broadcastManager.registerReceiver(saverReceiver, filter);
         savingFilename = "";
         }

      if (loaderReceiver == null)
         {
         IntentFilter filter = new IntentFilter("com.melbenix.sheikhayyubquran.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.melbenix.sheikhayyubquran.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         filter.addAction("com.melbenix.sheikhayyubquran.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.melbenix.sheikhayyubquran.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         loaderReceiver = new AudioCacheLoaderReceiver();
         broadcastManager.registerReceiver(loaderReceiver, filter);
         loadingFilename = "";
         }

      if (updaterReceiver == null)
         {
         IntentFilter filter = new IntentFilter("com.melbenix.sheikhayyubquran.AudioCacheUpdater.broadcast.SAVED");
         filter.addAction("com.melbenix.sheikhayyubquran.AudioCacheUpdater.broadcast.CANCELLED");
         filter.addAction("com.melbenix.sheikhayyubquran.AudioCacheUpdater.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         updaterReceiver = new AudioCacheUpdaterReceiver();
         broadcastManager.registerReceiver(updaterReceiver, filter);
         }
      }

   /**
    * Receivers are unregistered first, and then any unsaved change is handed to the saver.
    * Listeners are detached because the map may remain in the static registry, and it must not
    * call back into this destroyed service.
    */
   @Override public void onDestroy()
      {
      //
      // Stop listening for broadcasts
      //
      if (downloaderReceiver != null)
         {
         broadcastManager.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
         }
      if (saverReceiver != null)
         {
         broadcastManager.unregisterReceiver(saverReceiver);
         saverReceiver = null;
         savingFilename = "";
         }
      if (loaderReceiver != null)
         {
         broadcastManager.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loadingFilename = "";
         }
      if (updaterReceiver != null)
         {
         broadcastManager.unregisterReceiver(updaterReceiver);
         updaterReceiver = null;
         }

      //
      // Save the cache map
      //
      saveIfChanged();

      //
      // Clean up
      //
      if (cacheMap != null)
         {
         cacheMap.statusListener = null;
         cacheMap.deleteListener = null;
         }
      cacheMap = null;

      super.onDestroy();
      }

   @Override public void onLowMemory()
      {
      super.onLowMemory();
      }

   /**
    * Dispatches on the intent action. START and SET_ITEM do nothing beyond getting the service
    * started. START_NOT_STICKY means Android does not recreate the service after killing it.
    */
   @Override public int onStartCommand(Intent i, int flags, int startId)
      {
      String action = i.getAction();

      if (action.equals("com.melbenix.sheikhayyubquran.AudioCache.action.START"))
         {
         }
      else if (action.equals("com.melbenix.sheikhayyubquran.AudioCache.action.SAVE_CACHE"))
         {
         String filename = i.getStringExtra("com.melbenix.sheikhayyubquran.extra.FILENAME");
         if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
            filename = currentFilename;
            }
         // With ONLY_IF_CHANGED set, the save runs only when hasChanged() is true. Without it, the
         // save always runs.
         if (!i.getBooleanExtra("com.melbenix.sheikhayyubquran.extra.ONLY_IF_CHANGED", false) || hasChanged())
            {
            saveCache(filename);
            }
         }
      else if (action.equals("com.melbenix.sheikhayyubquran.AudioCache.action.LOAD_CACHE"))
         {
         String filename = i.getStringExtra("com.melbenix.sheikhayyubquran.extra.FILENAME");
         if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
            filename = currentFilename;
            }
         loadCache(filename);
         }
      else if (action.equals("com.melbenix.sheikhayyubquran.AudioCache.action.SET_ITEM"))
         {
         }
      else if (action.equals("com.melbenix.sheikhayyubquran.AudioCache.action.DOWNLOAD"))
         {
         // The DOWNLOAD extras map one to one onto download's parameters.
         String downloadKey = i.getStringExtra("com.melbenix.sheikhayyubquran.extra.FROM_URI");
         boolean overwrite = i.getBooleanExtra("com.melbenix.sheikhayyubquran.extra.OVERWRITE", false);
         boolean autoplay = i.getBooleanExtra("com.melbenix.sheikhayyubquran.extra.AUTOPLAY", false);
         PendingIntent autoplayIntent = i.getParcelableExtra("com.melbenix.sheikhayyubquran.extra.AUTOPLAY_INTENT");
         download(downloadKey, overwrite, autoplay, autoplayIntent);
         }
      else if (action.equals("com.melbenix.sheikhayyubquran.AudioCache.action.DELETE"))
         {
         String deleteKey = i.getStringExtra("com.melbenix.sheikhayyubquran.extra.FROM_URI");
         deleteCache(deleteKey);
         }
      return START_NOT_STICKY;
      }

   @Override  public void onTaskRemoved(Intent rootIntent)
      {
      super.onTaskRemoved(rootIntent);
      }

   @Override  public boolean onUnbind(Intent intent)
      {
      return true;
      }

   /**
    * Handles replies from AudioCacheUpdater, which records downloads that finished for a cache
    * file other than the active one. SAVED sends the autoplay PendingIntent if one came with the
    * reply. A key still pending is then removed and counted down like a finished download, while
    * any other key only gets the DOWNLOADED broadcast. CANCELLED and ERROR only count down keys
    * that are still pending.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver
      { @Override  public void onReceive(Context context, Intent intent)
         { String action = intent.getAction();
         if ("com.melbenix.sheikhayyubquran.AudioCacheUpdater.broadcast.SAVED".equals(action))
            { String key = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.KEY");
            if (key != null && key.length() > 0)
               { String path = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.PATH");
               boolean autoplay = intent.getBooleanExtra("com.melbenix.sheikhayyubquran.extra.AUTOPLAY", false);
               if (autoplay)
                  { PendingIntent autoplayIntent = intent.getParcelableExtra("com.melbenix.sheikhayyubquran.extra.AUTOPLAY_INTENT");
                  // A PendingIntent that has been cancelled throws, and it is skipped without
                  // affecting the bookkeeping below.
                  if (autoplayIntent != null)
                     { try
                        { autoplayIntent.send();
                        }
                          catch (PendingIntent.CanceledException e)
                        {
                        }
                     }
                  }
               if (isPending(key))
                  { if (pendingDownloads != null)
                     { pendingDownloads.remove(key); if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                     }
                  broadcastDownloaded(key, path);
                  --activeDownloads;
                  if (activeDownloads <= 0)
                     { activeDownloads = 0;
                     saveIfChanged();
                     stopForeground(true);
                     }
                  }
                  else
                  { broadcastDownloaded(key, path);
                  }
               }
            }
            else if ("com.melbenix.sheikhayyubquran.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            { String key = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.KEY");
            if (key != null && key.length() > 0 && isPending(key))
               { if (pendingDownloads != null)
                  { pendingDownloads.remove(key); if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                  }
                  --activeDownloads;
                  if (activeDownloads <= 0)
                  { activeDownloads = 0;
                  saveIfChanged();
                  stopForeground(true);
                  }
               }
            }
            else if ("com.melbenix.sheikhayyubquran.AudioCacheUpdater.broadcast.ERROR".equals(action))
            { String key = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.KEY");
            if (key != null && key.length() > 0 && isPending(key))
               { if (pendingDownloads != null)
                  { pendingDownloads.remove(key); if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                  }
               --activeDownloads; if (activeDownloads <= 0)
                  { activeDownloads = 0;
                  saveIfChanged();
                  stopForeground(true);
                  }
               }
            }
         }
      }

   /**
    * Accepts a reply only when its file name equals savingFilename, so replies from a superseded
    * save are ignored. SAVED stamps lastSaveTime, which makes hasChanged() false until the next
    * change. All three outcomes clear savingFilename and then start the load of nextFilename if
    * one is queued.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver
      { @Override public void onReceive(Context context, Intent intent)
         {
         String action = intent.getAction();
         if ("com.melbenix.sheikhayyubquran.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
            String filename = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.FILENAME");
            if (filename != null && filename.equals(savingFilename))
               {
               lastSaveTime = System.currentTimeMillis();
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction("com.melbenix.sheikhayyubquran.AudioCache.broadcast.SAVED");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra("com.melbenix.sheikhayyubquran.extra.FILENAME", filename);
               broadcastManager.sendBroadcast(broadcastIntent);
               savingFilename = "";
               if (nextFilename != null && nextFilename.length() > 0)
                  {
                  loadCache(nextFilename);
                  nextFilename = "";
                  }
               }
            }
            else if ("com.melbenix.sheikhayyubquran.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
            String filename = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.FILENAME");
            if (filename != null && filename.equals(savingFilename))
               {
               broadcastCancelled(filename);
               savingFilename = "";
               if (nextFilename != null && nextFilename.length() > 0)
                  {
                  loadCache(nextFilename);
                  nextFilename = "";
                  }
               }
            }
            else if ("com.melbenix.sheikhayyubquran.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
            String filename = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.FILENAME");
            if (filename != null && filename.equals(savingFilename))
               {
               sendError();
               savingFilename = "";
               if (nextFilename != null && nextFilename.length() > 0)
                  {
                  loadCache(nextFilename);
                  nextFilename = "";
                  }
               }
            }
         }
      }

   /**
    * Handles replies from AudioCacheLoader. A normal LOADED reply for the current file adopts the
    * loaded map. A LOADED reply with MERGE_AND_DELETE folds the other file's map into the active
    * one and removes that file. Other replies only matter when they match loadingFilename.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver
      { @Override public void onReceive(Context context, Intent intent)
         {
         String action = intent.getAction();
         if ("com.melbenix.sheikhayyubquran.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
            String filename = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.FILENAME");
            if (filename != null && filename.length() > 0)
            {
            boolean mergeAndDelete = intent.getBooleanExtra("com.melbenix.sheikhayyubquran.extra.MERGE_AND_DELETE", false);
            if (mergeAndDelete)
               {
               boolean merged = false;
               // A file with the same name as the current one is not merged into itself. merged
               // then stays false, so no LOADED broadcast is sent.
               if (filename.length() > 0 && !filename.equals(currentFilename))
                  {
                  AudioCacheMap map = getCacheMap(filename);
                  if (map != null)
                     {
                     map.deleteListener = mapListener;
                     map.statusListener = statusListener;
                     if (map != cacheMap && cacheMap != null)
                        {
                        map.merge(cacheMap);
                        }
                     cacheMap = map;
                     // The combined map is registered under the current name, because its entries
                     // now belong to the active cache file.
                     putCacheMap(currentFilename, cacheMap);
                     // getFileStreamPath resolves the name inside the app's private files
                     // directory. The empty callback means the delete's outcome is not acted on.
                     File fileToDelete = getFileStreamPath(filename);
                     String path = fileToDelete.getAbsolutePath();
                     if (fileToDelete.exists())
                        {
                        FileDeleter fd = new FileDeleter(new FileDeleter.DeleteCallback()
                           { @Override public void onComplete(boolean success)
                              { }
                              }
                           );
                        fd.execute(path);
                        }
                     // The flag is written at once, without waiting for the delete to finish, and
                     // the map is dropped from the registry so the merged name no longer resolves.
                     markNotFound(AudioCacheService.this, filename);
                     merged = true;
                     if (filename.length() > 0 && cacheMaps != null)
                        {
                        cacheMaps.remove(filename);
                        }
                     }
                  }
               if (merged)
                  {
                  // Stamping the change time makes the merged map count as unsaved, so the next
                  // saveIfChanged writes it under currentFilename.
                  lastChangeTime = System.currentTimeMillis();
                  broadcastLoaded(filename);
                  }
               }
            else if (filename.equals(currentFilename))
               {
               // Adopts the loaded map and merges into it any entries that the temporary map
               // collected while loading. The change time is stamped, so the combined result is
               // saved later. Clearing loadingFilename lets the same file be loaded again.
               selectCache(filename, true);
               if (filename.equals(nextFilename))
                  {
                  nextFilename = "";
                  }
               lastChangeTime = System.currentTimeMillis();
               broadcastLoaded(filename);
               loadingFilename = "";
               }
            // Another cache was selected before this load ended: the file is free for the next
            // load.
            else if (filename.equals(loadingFilename))
               {
               loadingFilename = "";
               }
            }
            }
         else if ("com.melbenix.sheikhayyubquran.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
            String filename = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.FILENAME");
            if (filename != null && filename.equals(loadingFilename))
               {
               broadcastCancelled(filename);
               loadingFilename = "";
               }
            }
         else if ("com.melbenix.sheikhayyubquran.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
            String filename = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.FILENAME");
            boolean mergeAndDelete = intent.getBooleanExtra("com.melbenix.sheikhayyubquran.extra.MERGE_AND_DELETE", false);
            if (mergeAndDelete)
               {
               markNotFound(AudioCacheService.this, filename);
               }
            else if (filename != null && filename.equals(loadingFilename))
               {
               sendError();
               loadingFilename = "";
               }
            }
         else if ("com.melbenix.sheikhayyubquran.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
            String filename = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.FILENAME");
            boolean mergeAndDelete = intent.getBooleanExtra("com.melbenix.sheikhayyubquran.extra.MERGE_AND_DELETE", false);
            // Errors while loading a file to merge produce no broadcast.
            if (!mergeAndDelete)
               {
               if (filename != null && filename.equals(loadingFilename))
                  {
                  sendError();
                  loadingFilename = "";
                  }
               }
            }
         }
      }

   /**
    * Handles FileDownloader replies. isCurrentCache is computed once per broadcast from the cache
    * name stamped by download. Each branch updates the active map when the download belongs to the
    * current file, or when that map already has the key. Finished, cancelled and failed downloads
    * also count down activeDownloads.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
      {
      @Override public void onReceive(Context context, Intent intent)
         {
         String action = intent.getAction();
         String audioCacheName = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.AUDIO_CACHE_FILENAME");
         boolean isCurrentCache = (audioCacheName != null && audioCacheName.equals(currentFilename));

         if ("com.melbenix.sheikhayyubquran.FileDownloader.broadcast.DOWNLOADING".equals(action))
            { String key = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.FROM_URI");
            // Marks the item DOWNLOADING and adds its key to the pending set, so that the matching
            // final reply can count it down.
            if (key != null && key.length() > 0 && (isCurrentCache || cacheMap.containsKey(key)))
               { String path = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.TO_PATH");
               cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADING);
               addPendingDownload(key);
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction("com.melbenix.sheikhayyubquran.AudioCache.broadcast.DOWNLOADING");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra("com.melbenix.sheikhayyubquran.extra.FROM_URI", key);
               broadcastIntent.putExtra("com.melbenix.sheikhayyubquran.extra.TO_PATH", path);
               broadcastManager.sendBroadcast(broadcastIntent);
               }
            }
         if ("com.melbenix.sheikhayyubquran.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
            String key = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.FROM_URI");
            if (key != null && key.length() > 0)
               {
               if (isCurrentCache || cacheMap.containsKey(key))
                  {
                  String path = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.TO_PATH");
                  // The map records the item as cached before any listener hears about it, so a
                  // client that reacts to the autoplay intent or the broadcast finds it cached.
                  cacheMap.setCached(key, true);
                  cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                  boolean autoplay = intent.getBooleanExtra("com.melbenix.sheikhayyubquran.extra.AUTOPLAY", false);
                  // For another cache's download, the updater's SAVED reply plays and broadcasts.
                  if (autoplay && isCurrentCache)
                     {
                     PendingIntent autoplayIntent = intent.getParcelableExtra("com.melbenix.sheikhayyubquran.extra.AUTOPLAY_INTENT");
                     if (autoplayIntent != null)
                        {
                        try
                           {
                           autoplayIntent.send();
                           }
                        catch (PendingIntent.CanceledException e)
                           {
                           }
                        }
                     }

                  // Worked out before the key is removed from the pending set below, because
                  // isPending would be false afterwards.
                  boolean updateNotification = (isCurrentCache || isPending(key));

                  if (pendingDownloads != null)
                     {
                     pendingDownloads.remove(key);
                     if (pendingDownloads.isEmpty())
                        {
                        pendingDownloads = null;
                        }
                     }
                  // Other caches get their DOWNLOADED broadcast from the updater's SAVED reply
                  // instead.
                  if (isCurrentCache)
                     {
                     broadcastDownloaded(key, path);
                     }

                  if (updateNotification)
                     {
                     // Example: two downloads started bring the count to 2. The first reply drops
                     // it to 1, and the notification stays. The second drops it to 0, which saves
                     // any changes and removes the foreground notification. The count is held at
                     // zero so that an extra reply cannot push it below zero.
                     --activeDownloads;
                     if (activeDownloads <= 0)
                        {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                        }
                     }
                  }
               // The download belongs to another cache file: let the updater record it there
               if (!isCurrentCache)
                  {
                  String path = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.TO_PATH");
                  if (audioCacheName != null && !audioCacheName.isEmpty()
                  && key != null && !key.isEmpty()
                  && path != null && !path.isEmpty())
                     {
                     Intent i = new Intent("com.melbenix.sheikhayyubquran.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                     // Copies every extra from the downloader, including AUTOPLAY and
                     // AUTOPLAY_INTENT, so they travel with the request. AudioCacheUpdaterReceiver
                     // reads these two from the updater's SAVED reply.
                     i.putExtras(intent.getExtras());
                     i.putExtra("com.melbenix.sheikhayyubquran.extra.AUDIO_CACHE_FILENAME", audioCacheName);
                     i.putExtra("com.melbenix.sheikhayyubquran.extra.KEY", key);
                     i.putExtra("com.melbenix.sheikhayyubquran.extra.PATH", path);
                     // Started as a foreground service, which needs the same ContextCompat
                     // handling as the saver.
                     ContextCompat.startForegroundService(AudioCacheService.this, i);
                     }
                  }
               }
            }
         // Updates the foreground notification in place, using the same id that download passed to
         // startForeground. A missing TOTAL_BYTES extra gives a maximum of 0.
         if ("com.melbenix.sheikhayyubquran.FileDownloader.broadcast.PROGRESS".equals(action))
            { String key = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.FROM_URI");
            if (key != null && key.length() > 0 && (isCurrentCache || cacheMap.containsKey(key)))
               { long progressBytes = intent.getLongExtra("com.melbenix.sheikhayyubquran.extra.PROGRESS_BYTES", 0);
               long totalBytes = intent.getLongExtra("com.melbenix.sheikhayyubquran.extra.TOTAL_BYTES", 0);
               String path = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.TO_PATH");
               // Show only the last path segment in the notification
               String filename = "";
               if (path != null)
                  {
                  filename = path;
                  // Example: "/files/audio/001.mp3" becomes "001.mp3". A backslash is searched for
                  // only when the path has no forward slash, and a path with neither is shown
                  // whole.
                  int slash = filename.lastIndexOf('/');
                  if (slash < 0)
                     {
                     slash = filename.lastIndexOf('\\');
                     }
                     if (slash >= 0)
                     {
                     filename = filename.substring(slash + 1);
                     }
                  }

               Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int)totalBytes, (int)progressBytes, false).build();
               notificationManager.notify(R.id.audio_download_notification, notification);
               }
            }
         // The status becomes CANCELLED only in a map that owns the key. The pending set and the
         // counter are updated for any download started here, whichever cache it belonged to.
         if ("com.melbenix.sheikhayyubquran.FileDownloader.broadcast.CANCELLED".equals(action))
            { String key = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.FROM_URI");
            if (key != null && key.length() > 0)
               { if (isCurrentCache || cacheMap.containsKey(key))
                  { cacheMap.setItemStatus(key, CacheItem.Status.CANCELLED);
                  }
               // A download started before a switch of caches is still counted and pending, even
               // when the active map has no entry for its key.
               boolean updateNotification = (isCurrentCache || isPending(key));
               if (updateNotification)
                  {
                  if (pendingDownloads != null)
                     {
                     pendingDownloads.remove(key);
                     if (pendingDownloads.isEmpty())
                        {
                        pendingDownloads = null;
                        }
                     }
                  --activeDownloads;
                  if (activeDownloads <= 0)
                     {
                     activeDownloads = 0;
                     saveIfChanged();
                     stopForeground(true);
                     }
                  }
               }
            }
         // Same bookkeeping as CANCELLED. It also sends an error broadcast carrying the
         // downloader's message, or the generic one when there is no message.
         if ("com.melbenix.sheikhayyubquran.FileDownloader.broadcast.ERROR".equals(action))
            { String key = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.FROM_URI");
            if (key != null && key.length() > 0)
               { if (isCurrentCache || cacheMap.containsKey(key))
                  { cacheMap.setItemStatus(key, CacheItem.Status.ERROR);
                  String errorMessage = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.ERROR_MESSAGE");
                  if (errorMessage != null && errorMessage.length() > 0)
                     {
                     broadcastError(key, errorMessage);
                     }
                   else
                      {
                      sendError();
                      }
                  }
               // A download started before a switch of caches is still counted and pending, even
               // when the active map has no entry for its key.
               boolean updateNotification = (isCurrentCache || isPending(key));
               if (updateNotification)
                  {
                  if (pendingDownloads != null)
                     {
                     pendingDownloads.remove(key);
                     if (pendingDownloads.isEmpty())
                        {
                        pendingDownloads = null;
                        }
                     }
                  --activeDownloads;
                  if (activeDownloads <= 0)
                     {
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
    * Given to every map this service creates or adopts. It turns the map's file deletions into
    * DELETED broadcasts, or into ERROR broadcasts whose message names the path. It is declared
    * above cacheMap, so it is already set when that field's initializer runs.
    */
   private AudioCacheMap.DeleteListener mapListener =
      new AudioCacheMap.DeleteListener()
      { @Override public void onDeleted(String key, String filePath, boolean success)
         { if (success)
            { broadcastDeleted(key, filePath);
            }
            else
            { broadcastError(key, getString(R.string.unable_to_delete_file, filePath));
            }
         }
         };

   /**
    * Each receiver is non-null only while it is registered.
    */
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;
   /**
    * Downloads started under the foreground notification that have not yet reported an end. It is
    * never left below zero.
    */
   private int activeDownloads;
   /**
    * Null whenever empty.
    */
   private Set<String> pendingDownloads;
   /**
    * Set in onCreate and package-private, so the inner receivers and callbacks share it.
    */
   LocalBroadcastManager broadcastManager;
   private NotificationCompat.Builder notificationBuilder;
   private NotificationManager notificationManager;
   /**
    * Wall-clock milliseconds of the last status change or merge, compared against lastSaveTime by
    * hasChanged().
    */
   private long lastChangeTime;
   private long lastSaveTime;
   /**
    * File currently being saved, or empty when none. It stays null until onCreate runs, and
    * startSave's equals check still works then, because equals(null) is false.
    */
   private String savingFilename;
   /**
    * File currently being loaded, or empty when none. Only the loader's replies and onDestroy
    * clear it.
    */
   private String loadingFilename;
   /**
    * A file to load once the current save ends. It is cleared when that load starts.
    */
   private String nextFilename = "";
   /**
    * When set, it receives every status change after the STATUS_CHANGE broadcast has gone out.
    */
   private AudioCache.StatusListener listener;
   /**
    * Static so that other services in the same process can reach maps by file name. It is null
    * until the first putCacheMap.
    */
   private static Map<String, AudioCacheMap> cacheMaps;

   /**
    * Field initializers run in the order they are written, so mapListener is already set here but
    * statusListener is still null. That is why onCreate attaches the status listener afterwards.
    */
   AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

   /**
    * Each status change stamps lastChangeTime so that the next saveIfChanged writes the map. It
    * also broadcasts STATUS_CHANGE with the enum constant's name and the item's key.
    */
   private AudioCache.StatusListener statusListener = new AudioCache.StatusListener()
      { @Override public void onStatusChanged(String key, CacheItem.Status status)
         {
         lastChangeTime = System.currentTimeMillis();
         Intent broadcastIntent = new Intent();
         broadcastIntent.setAction("com.melbenix.sheikhayyubquran.AudioCache.broadcast.STATUS_CHANGE");
         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         broadcastIntent.putExtra("com.melbenix.sheikhayyubquran.extra.STATUS", status.name());
         broadcastIntent.putExtra("com.melbenix.sheikhayyubquran.extra.FILE", key);
         broadcastManager.sendBroadcast(broadcastIntent);
         if (listener != null)
            {
            listener.onStatusChanged(key, status);
            }
         }
         };
   }
