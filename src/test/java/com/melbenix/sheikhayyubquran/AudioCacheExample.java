package com.melbenix.sheikhayyubquran;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: starts AudioCacheService, then sends it each step of -Dsteps, separated by
 * spaces, and prints every broadcast that follows. A step is ACTION=value, where DOWNLOAD and
 * DELETE take the URL, SAVE_CACHE and LOAD_CACHE the cache file's name, and select binds and calls
 * selectCache(value, false). Each "+FLAG" after the action sets that boolean extra, such as
 * DOWNLOAD+OVERWRITE=url or SAVE_CACHE+ONLY_IF_CHANGED=name.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
   {
   @Test public void run()
      {
      System.out.println("START");
      AudioCacheHost host = new AudioCacheHost(true);
      // An unset or blank -Dsteps gives a single empty step, which is skipped, so the run only
      // starts and closes the service.
      for (String step : System.getProperty("steps", "").trim().split("\\s+"))
         {
         if (step.length() == 0)
            {
            continue;
            }
         System.out.println("> " + step);
         // Split at the first "=" only, so an "=" inside a URL stays in the value.
         String[] parts = step.split("=", 2);
         String value = (parts.length > 1) ? parts[1] : "";
         // "DOWNLOAD+OVERWRITE" gives the names "DOWNLOAD" and "OVERWRITE".
         String[] names = parts[0].split("\\+");
         if (names[0].equals("select"))
            {
            host.bind().selectCache(value, false);
            host.settle();
            continue;
            }
         Intent intent = new Intent(AudioCacheHost.PACKAGE + "AudioCache.action." + names[0]);
         boolean takesUri = names[0].equals("DOWNLOAD") || names[0].equals("DELETE");
         // Every action other than DOWNLOAD and DELETE gets its value as FILENAME.
         intent.putExtra(AudioCacheHost.PACKAGE + (takesUri ? "extra.FROM_URI" : "extra.FILENAME"), value);
         for (int n = 1; n < names.length; ++n)
            {
            intent.putExtra(AudioCacheHost.PACKAGE + "extra." + names[n], true);
            }
         host.send(intent);
         }
      host.close();
      }
   }
