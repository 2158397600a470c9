package com.melbenix.sheikhayyubquran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does Android's part for AudioCacheService under Robolectric, and no more: starts it, runs each
 * service the app starts as Android would, lets the main looper and background tasks run, and
 * hears every AudioCache broadcast and the downloader's progress, with the notification it shows.
 */
final class AudioCacheHost
   {
   static final String PACKAGE = "com.melbenix.sheikhayyubquran.";

   final Application application = RuntimeEnvironment.getApplication();
   /**
    * Every broadcast heard, in order; tests clear it to look at one step on its own.
    */
   final List<Intent> broadcasts = new ArrayList<Intent>();
   /**
    * One entry per PROGRESS: the download notification's text and its progress, as "text
    * done/max".
    */
   final List<String> notificationTexts = new ArrayList<String>();
   private final boolean print;
   final ServiceController<AudioCacheService> controller;
   /**
    * Each startCommand gets a new id, as Android would give.
    */
   private int startId = 1;
   private final AtomicInteger runningTasks = new AtomicInteger();

   private final BroadcastReceiver receiver = new BroadcastReceiver()
      { @Override public void onReceive(Context context, Intent intent)
         {
         broadcasts.add(intent);
         // The action without the package prefix, such as "AudioCache.broadcast.SAVED".
         StringBuilder line = new StringBuilder(intent.getAction().substring(PACKAGE.length()));
         if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS"))
            {
            NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is read at the moment of the PROGRESS, which is why this receiver
            // is registered after the service's receivers.
            Bundle extras = shadowOf(manager).getNotification(R.id.audio_download_notification).extras;
            String text = extras.getCharSequence(Notification.EXTRA_TEXT) + " " + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            notificationTexts.add(text);
            line.append(" notification: ").append(text);
            }
         else
            {
            // Keys are sorted so that a printed line does not depend on the Bundle's order.
            for (String key : new TreeSet<String>(intent.getExtras().keySet()))
               {
               line.append(' ').append(key.replace(PACKAGE + "extra.", "")).append('=').append(intent.getExtras().get(key));
               }
            }
         if (print)
            {
            System.out.println(line);
            }
         }
      };

   /**
    * Starts the service with action START, as the app would.
    */
   AudioCacheHost(boolean print)
      {
      this.print = print;
      IntentFilter filter = new IntentFilter(PACKAGE + "FileDownloader.broadcast.PROGRESS");
      for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"})
         {
         filter.addAction(PACKAGE + "AudioCache.broadcast." + name);
         }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Background tasks still run on AsyncTask's own threads; the count tells when they are done.
      ShadowPausedAsyncTask.overrideExecutor(new Executor()
         { @Override public void execute(final Runnable task)
            { runningTasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
               { @Override public void run()
                  { try
                     { task.run();
                     }
                  finally
                     { runningTasks.decrementAndGet();
                     }
                  }
               });
            }
         });
      // Create and startCommand leave the service as START leaves it; settle then runs whatever
      // START began.
      controller = Robolectric.buildService(AudioCacheService.class, new Intent(PACKAGE + "AudioCache.action.START")).create().startCommand(0, startId);
      // Registered after the service's receivers, so a PROGRESS here finds the notification updated.
      LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
      settle();
      }

   /**
    * Binds as a component would and takes the service from its ServiceBinder.
    */
   @SuppressWarnings("unchecked")
   AudioCacheService bind()
      {
      // onBind is called directly, so no ServiceConnection is involved.
      return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(application, AudioCacheService.class))).getService();
      }

   void send(Intent intent)
      {
      controller.withIntent(intent).startCommand(0, ++startId);
      settle();
      }

   /**
    * Runs what the app has started until nothing is left: started services, background tasks and
    * the main looper's messages.
    */
   void settle()
      {
      boolean busy = true;
      // Gives up after 20 seconds rather than hanging a test; no error is raised when it does.
      for (long deadline = System.currentTimeMillis() + 20000; busy && System.currentTimeMillis() < deadline; )
         {
         // The looper runs first, so results posted by finished tasks are handled before the
         // counts are read.
         shadowOf(Looper.getMainLooper()).idle();
         Intent next = shadowOf(application).getNextStartedService();
         if (next != null)
            {
            // One started service per pass; because next was not null, the loop runs again.
            run(next);
            }
         // A task that ends after the looper ran has posted its result, so the looper is not idle.
         busy = next != null || runningTasks.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle();
         // Sleeps only while waiting on other threads; a service that has just run may have
         // started more, so the loop goes on at once.
         if (busy && next == null)
            {
            try
               {
               Thread.sleep(5);
               }
            catch (InterruptedException e)
               {
               Thread.currentThread().interrupt();
               }
            }
         }
      }

   private void run(Intent intent)
      {
      if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
         {
         // Starts of AudioCacheService go to the one running instance, as Android delivers them.
         controller.withIntent(intent).startCommand(0, ++startId);
         }
      else
         {
         try
            {
            Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // Each helper service gets a new instance per intent and runs to completion on this
            // thread.
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            }
         catch (ClassNotFoundException e)
            {
            throw new IllegalStateException(e);
            }
         }
      }

   /**
    * LocalBroadcastManager outlives a test, so the service and this receiver leave it.
    */
   void close()
      {
      // Destroyed while the receiver is still registered, so settle can still hear whatever the
      // shutdown sends.
      controller.destroy();
      settle();
      LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
      }
   }
