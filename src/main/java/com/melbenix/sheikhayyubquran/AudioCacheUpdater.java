package com.melbenix.sheikhayyubquran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one (SET_DOWNLOADED): KEY is
 * cached in PATH's file. Answers SAVED with all the extras it was given, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService
   {
   public AudioCacheUpdater()
      {
      super("AudioCacheUpdater");
      }

   @Override protected final void onHandleIntent(Intent intent)
      {
      AudioCacheSaver.goForeground(this);
      // The cache file's name comes under AUDIO_CACHE_FILENAME, not under FILENAME as for the
      // loader and the saver.
      String filename = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.KEY");
      String path = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.PATH");
      File file = getFileStreamPath(filename);
      Intent broadcastIntent = new Intent("com.melbenix.sheikhayyubquran.AudioCacheUpdater.broadcast.ERROR");
      try
         {
         // The map in memory is the newest; else the one on disk; else the file is new.
         AudioCacheMap map = AudioCacheService.getCacheMap(filename);
         if (map == null)
            {
            // A failed read goes to the catch and answers ERROR, and nothing is written.
            map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
         // Only the name is kept; the map puts it under its own getPath(). If the key already had
         // a different name, that file is deleted off the main thread.
         map.setFilename(key, new File(path).getName());
         map.setCached(key, true);
         // Written to disk even when the map came from memory.
         map.write(file);
         broadcastIntent.setAction("com.melbenix.sheikhayyubquran.AudioCacheUpdater.broadcast.SAVED");
         // All of the request's extras go back, so the receiver can tell which download this was.
         broadcastIntent.putExtras(intent);
         }
      catch (IOException e)
         {
         // On error only KEY goes back.
         broadcastIntent.putExtra("com.melbenix.sheikhayyubquran.extra.KEY", key);
         }
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
      }
   }
