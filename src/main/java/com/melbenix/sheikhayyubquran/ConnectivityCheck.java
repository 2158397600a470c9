package com.melbenix.sheikhayyubquran;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application
 * context in onCreate; before that nothing is available.
 */
final class ConnectivityCheck
   {
   /**
    * Kept for the life of the process; it holds the application context, so no activity is kept
    * alive.
    */
   static Context context;

   static boolean isAvailable()
      {
      boolean available = false;

      if (context != null)
         {
         ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
         // No active network, or one that is not connected yet, counts as unavailable.
         available = (info != null && info.isConnected());
         }
      return available;
      }
   }
