/*
 * Reads a saved cache map from the app's files folder on the IntentService worker thread and hands
 * it to AudioCacheService. It then reports the outcome by local broadcast. The action names the
 * outcome, and the extras echo the file name and the merge flag, so the receiver can match the
 * answer to its request.
 */
package com.melbenix.sheikhayyubquran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder and registers its map with
 * AudioCacheService. Answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE
 * as they were given.
 */
public class AudioCacheLoader extends IntentService
   {
   public AudioCacheLoader()
      {
      super("AudioCacheLoader");
      }

   @Override protected final void onHandleIntent(Intent intent)
      {
      String filename = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.FILENAME");
      // getFileStreamPath resolves the bare name inside the app's private files folder, so
      // FILENAME must hold no path separators.
      File file = getFileStreamPath(filename);
      // Starts as FILE_NOT_FOUND, so a file that is not there skips the read but still gets an
      // answer.
      String action = "com.melbenix.sheikhayyubquran.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
      if (file.exists())
         {
         try
            {
            // The map is registered only after a complete read. A read that throws leaves nothing
            // registered and turns the answer into ERROR.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file));
            action = "com.melbenix.sheikhayyubquran.AudioCacheLoader.broadcast.LOADED";
            }
         catch (IOException e)
            {
            action = "com.melbenix.sheikhayyubquran.AudioCacheLoader.broadcast.ERROR";
            }
         }
      Intent broadcastIntent = new Intent(action);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.melbenix.sheikhayyubquran.extra.FILENAME", filename);
      // Falls back to false when the request carried no MERGE_AND_DELETE extra.
      broadcastIntent.putExtra("com.melbenix.sheikhayyubquran.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.melbenix.sheikhayyubquran.extra.MERGE_AND_DELETE", false));
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
      }
   }
