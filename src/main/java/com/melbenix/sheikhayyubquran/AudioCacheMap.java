package com.melbenix.sheikhayyubquran;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's entries, keyed by the audio's URL. It is concurrent because the helper services
 * read and write it off the main thread. A cache file holds one line an entry: key, file name and
 * cached flag, separated by tabs.
 */
public class AudioCacheMap extends ConcurrentHashMap<String, CacheItem>
   {
   public interface DeleteListener
      {
      void onDeleted(String key, String filePath, boolean success);
      }

   /**
    * A shared placeholder. AudioCacheService never attaches its listeners to it.
    */
   public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

   /**
    * Package-private so AudioCacheService can attach it; while null, status changes reach nobody.
    */
   AudioCache.StatusListener statusListener;
   DeleteListener deleteListener;

   public AudioCacheMap(DeleteListener deleteListener)
      {
      this.deleteListener = deleteListener;
      }

   /**
    * The entry for key, created when missing.
    */
   private CacheItem item(String key)
      {
      // get comes first, so the usual case of an existing entry builds no CacheItem.
      CacheItem item = get(key);

      if (item == null)
         {
         CacheItem added = new CacheItem();
         // putIfAbsent settles two threads adding the same key at once: the loser gets the
         // winner's item back, so both callers change the same entry.
         item = putIfAbsent(key, added);
         if (item == null)
            {
            item = added;
            }
         }
      return item;
      }

   public final CacheItem getItem(String key)
      {
      CacheItem item = get(key);
      // A fresh item rather than null, so callers need no null check; changing it changes nothing
      // in the map.
      return (item != null) ? item : CacheItem.empty();
      }

   public final boolean isCached(String key)
      {
      CacheItem item = get(key);
      return (item != null && item.cached);
      }

   public final void setCached(String key, boolean cached)
      {
      item(key).cached = cached;
      }

   /**
    * Tells statusListener on every call, even when the status is unchanged: the service counts
    * each call as a change to save.
    */
   public final void setItemStatus(String key, CacheItem.Status status)
      {
      item(key).status = status;
      if (statusListener != null)
         {
         statusListener.onStatusChanged(key, status);
         }
      }

   public final void updateProgress(String key, int progress)
      {
      item(key).progress = progress;
      }

   /**
    * Android sets java.io.tmpdir to the app's cache folder; the map has no Context to ask.
    */
   public final String getPath()
      {
      return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
      }

   /**
    * "" while the key has no file name.
    */
   public final String getPathName(String key)
      {
      CacheItem item = get(key);
      // For file name "001.mp3" this gives getPath() + "/001.mp3".
      return (item == null || item.filename.length() == 0) ? "" : new File(getPath(), item.filename).getPath();
      }

   /**
    * The URL's last path segment, or a variant of it ("001-1.mp3") when that file is already there,
    * so that an overwrite lands in a new file.
    */
   public final String generateFilename(String key)
      {
      String name = Uri.parse(key).getLastPathSegment();

      if (name == null || name.length() == 0)
         {
         name = "audio";
         }
      // dot > 0, not >= 0, so ".mp3" counts as a name with no extension. For "001.mp3" base is
      // "001" and extension ".mp3", and the variants tried are "001-1.mp3", "001-2.mp3" and so on.
      int dot = name.lastIndexOf('.');
      String base = (dot > 0) ? name.substring(0, dot) : name;
      String extension = (dot > 0) ? name.substring(dot) : "";
      String filename = name;
      for (int n = 1; new File(getPath(), filename).exists(); ++n)
         {
         filename = base + "-" + n + extension;
         }
      return filename;
      }

   /**
    * A replaced file name's file is deleted off the main thread, and deleteListener is told.
    */
   public final void setFilename(final String key, String filename)
      {
      CacheItem item = item(key);
      // Read before filename is replaced, while it still points at the old file.
      final String oldPath = getPathName(key);

      // Nothing is deleted when the name is unchanged, when there was no name, or when its file is
      // already gone.
      if (oldPath.length() > 0 && !item.filename.equals(filename) && new File(oldPath).exists())
         {
         // The callback runs on the main thread, from AsyncTask's onPostExecute.
         new FileDeleter(new FileDeleter.DeleteCallback()
            { @Override public void onComplete(boolean success)
               { if (deleteListener != null)
                  { deleteListener.onDeleted(key, oldPath, success);
                  }
               }
            }).execute(oldPath);
         }
      // Set at once; the old file's deletion finishes later.
      item.filename = filename;
      }

   /**
    * other's entries overwrite or extend this map's.
    */
   public final void merge(AudioCacheMap other)
      {
      // A key in both maps takes other's item object itself, so both maps then hold the same
      // CacheItem.
      putAll(other);
      }

   /**
    * Only filename and cached are written; status and progress are dropped. The file is replaced,
    * not appended to. Iterating a ConcurrentHashMap while others write sees each entry once, but
    * changes made during the loop may or may not appear.
    */
   final void write(File file) throws IOException
      {
      Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
      try
         {
         for (Map.Entry<String, CacheItem> entry : entrySet())
            {
            // Keys and file names must hold no tab or newline, or the line will not read back as
            // three fields.
            out.write(entry.getKey() + "\t" + entry.getValue().filename + "\t" + entry.getValue().cached + "\n");
            }
         }
      finally
         {
         out.close();
         }
      }

   /**
    * The new map has no listeners. A line without exactly three fields is skipped.
    */
   static AudioCacheMap read(File file) throws IOException
      {
      AudioCacheMap map = new AudioCacheMap(null);
      BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
      try
         {
         String line;
         while ((line = in.readLine()) != null)
            {
            // Limit -1 keeps trailing empty fields, so "k<tab><tab>false" still gives three
            // fields, with "" as the file name.
            String[] fields = line.split("\t", -1);
            if (fields.length == 3)
               {
               CacheItem item = new CacheItem();
               item.filename = fields[1];
               // Anything but "true", ignoring case, reads as false.
               item.cached = Boolean.parseBoolean(fields[2]);
               // A repeated key keeps the last line's entry.
               map.put(fields[0], item);
               }
            }
         }
      finally
         {
         in.close();
         }
      return map;
      }
   }
