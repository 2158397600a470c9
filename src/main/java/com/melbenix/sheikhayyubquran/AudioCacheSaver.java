package com.melbenix.sheikhayyubquran;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * folder, and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
   {
   public AudioCacheSaver()
      {
      super("AudioCacheSaver");
      }

   /**
    * The saver and the updater are started with startForegroundService, so they have to go to the
    * foreground on API 26 and later. Both show the same notification.
    */
   static void goForeground(Service service)
      {
      // Both services use the same notification id, so one replaces the other rather than
      // stacking. On API 26 and later the "audio_cache" channel has to exist; the tests check that
      // starting AudioCacheService creates it.
      service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
              .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
              .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
      }

   @Override protected final void onHandleIntent(Intent intent)
      {
      // Done before any work, because a service started with startForegroundService must call
      // startForeground within a few seconds.
      goForeground(this);
      String filename = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.FILENAME");
      // Null when nothing is registered under filename; that answers ERROR without touching the
      // file.
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      // ERROR until the write succeeds, so both a missing map and an IOException answer ERROR.
      String action = "com.melbenix.sheikhayyubquran.AudioCacheSaver.broadcast.ERROR";
      if (map != null)
         {
         try
            {
            map.write(getFileStreamPath(filename));
            action = "com.melbenix.sheikhayyubquran.AudioCacheSaver.broadcast.SAVED";
            }
         catch (IOException e)
            {
            }
         }
      Intent broadcastIntent = new Intent(action);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.melbenix.sheikhayyubquran.extra.FILENAME", filename);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
      }
   }
