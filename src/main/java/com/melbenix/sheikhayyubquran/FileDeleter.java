package com.melbenix.sheikhayyubquran;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it. Success means every file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
   {
   public interface DeleteCallback
      {
      void onComplete(boolean success);
      }

   private final DeleteCallback callback;

   public FileDeleter(DeleteCallback callback)
      {
      this.callback = callback;
      }

   /**
    * A failed path marks the result false, but the remaining paths are still tried. No paths at
    * all gives true.
    */
   @Override protected final Boolean doInBackground(String... paths)
      {
      boolean success = true;

      for (String path : paths)
         {
         File file = new File(path);
         // A file that is already gone counts as deleted.
         if (!file.delete() && file.exists())
            {
            success = false;
            }
         }
      return success;
      }

   /**
    * Runs on the main thread, so the callback may change the maps and tell their listeners.
    */
   @Override protected final void onPostExecute(Boolean success)
      {
      if (callback != null)
         {
         callback.onComplete(success);
         }
      }
   }
