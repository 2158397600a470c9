package com.melbenix.sheikhayyubquran;

/**
 * What a bound component can ask of the audio cache, and how it hears of status changes.
 */
public interface AudioCache
   {
   interface StatusListener
      {
      /**
       * AudioCacheMap calls this on every setItemStatus, even when the new status equals the old
       * one.
       */
      void onStatusChanged(String key, CacheItem.Status status);
      }

   CacheItem getItem(String key);

   boolean isCached(String key);

   boolean isReady(String key);

   void setItemFlag(String key, boolean flagValue);
   }
