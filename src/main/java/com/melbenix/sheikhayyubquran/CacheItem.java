package com.melbenix.sheikhayyubquran;

/**
 * One entry of an AudioCacheMap. Only filename and cached are written to a cache file; status and
 * progress describe the current run.
 */
public class CacheItem
   {
   public enum Status
      {
      READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
      }

   /**
    * Empty, not null, while no file is named; getPathName and write depend on that.
    */
   public String filename = "";
   public boolean cached;
   public Status status = Status.READY;
   public int progress;

   /**
    * A new item each time, so a caller that changes it changes no map.
    */
   public static CacheItem empty()
      {
      return new CacheItem();
      }
   }
