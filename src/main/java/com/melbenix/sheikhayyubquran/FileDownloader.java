/*
 * Downloads one URL per request on the IntentService worker thread and reports each stage through
 * LocalBroadcastManager. A request first announces DOWNLOADING. It then opens an HTTP connection
 * and rejects error codes, refused content types and an existing target unless overwrite is set.
 * Otherwise it streams the body into a sibling part file, sending throttled PROGRESS broadcasts,
 * and renames the part file into place. The final broadcast is ERROR when any step set
 * errorMessage, and DOWNLOADED otherwise; reply builds every one of them.
 */
package com.melbenix.sheikhayyubquran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH and reports DOWNLOADING, PROGRESS, DOWNLOADED or ERROR. Every
 * broadcast carries the extras it was started with, since FileDownloaderReceiver hands them on.
 */
public class FileDownloader extends IntentService
   {
   public FileDownloader()
      {
      super("FileDownloader");
      }

   /**
    * A broadcast of the given action that carries all the extras the download was started with.
    */
   private Intent reply(Intent started, String action)
      {
      Intent broadcastIntent = new Intent(action);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // putExtras copies every extra of the starting intent. Receivers therefore see FROM_URI,
      // TO_PATH and any other extras the caller added, without this service knowing about them.
      broadcastIntent.putExtras(started);
      return broadcastIntent;
      }

   @Override protected final void onHandleIntent(Intent intent)
      {
      String fromUri = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.FROM_URI");
      String toPath = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.TO_PATH");
      String acceptHeader = intent.getStringExtra("com.melbenix.sheikhayyubquran.extra.ACCEPT_HEADER");
      // Without OVERWRITE, an existing target makes the request fail instead of replacing the
      // file.
      boolean overwrite = intent.getBooleanExtra("com.melbenix.sheikhayyubquran.extra.OVERWRITE", false);
      // A null list refuses no type. The content type is lower-cased before the lookup, so only
      // lower-case entries in this list can match.
      ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.melbenix.sheikhayyubquran.extra.UNACCEPTABLE_MIME_TYPES");
      File target = new File(toPath);
      // The body goes to a part file first, so TO_PATH never holds a partial download.
      File part = new File(toPath + ".part");
      String errorMessage = null;
      HttpURLConnection connection = null;

      LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

      // Sent before the connection is opened, so receivers get DOWNLOADING even for a request that
      // later fails to connect.
      broadcastManager.sendBroadcast(reply(intent, "com.melbenix.sheikhayyubquran.FileDownloader.broadcast.DOWNLOADING"));
      try
         {
         connection = (HttpURLConnection) new URL(fromUri).openConnection();
         if (acceptHeader != null)
            {
            connection.setRequestProperty("Accept", acceptHeader);
            }
         // getResponseCode sends the request. An unreachable server throws IOException here, and
         // the catch below turns it into the error message.
         int code = connection.getResponseCode();
         // Parameters such as "; charset=utf-8" are not part of the MIME type.
         String contentType = (connection.getContentType() != null) ? connection.getContentType().split(";")[0].trim() : "";
         // The checks run in this order: status, then content type, then existing file. A 404 page
         // served as text/html therefore reports the HTTP status, not the type.
         if (code >= 400)
            {
            errorMessage = "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
            }
         else if (unacceptable != null && unacceptable.contains(contentType.toLowerCase()))
            {
            // For example, a reply typed "text/html; charset=utf-8" is compared as "text/html".
            errorMessage = "Unacceptable content type " + contentType + ": " + fromUri;
            }
         else if (!overwrite && target.exists())
            {
            errorMessage = "File already exists: " + toPath;
            }
         else
            {
            // getContentLength is -1 when the server sends no length. progressBytes then never
            // equals it, and only the 200 ms test triggers PROGRESS.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
               {
               byte[] buffer = new byte[16384];
               int count;
               while ((count = in.read(buffer)) > 0)
                  {
                  out.write(buffer, 0, count);
                  progressBytes += count;
                  // At most one PROGRESS every 200 ms, besides the first and the last.
                  long now = System.currentTimeMillis();
                  // Example: a 40000-byte body whose last chunk arrives 50 ms after the previous
                  // PROGRESS. progressBytes reaches 40000, which equals totalBytes, so that final
                  // PROGRESS is sent anyway.
                  if (now - lastProgressTime >= 200 || progressBytes == totalBytes)
                     {
                     lastProgressTime = now;
                     broadcastManager.sendBroadcast(reply(intent, "com.melbenix.sheikhayyubquran.FileDownloader.broadcast.PROGRESS")
                        .putExtra("com.melbenix.sheikhayyubquran.extra.PROGRESS_BYTES", progressBytes)
                        .putExtra("com.melbenix.sheikhayyubquran.extra.TOTAL_BYTES", totalBytes));
                     }
                  }
               }
            finally
               {
               // Closed in finally, so a failed read or write still releases both streams before
               // the part file is deleted.
               out.close();
               in.close();
               }
            // Moves the finished part file to TO_PATH. If the move fails, the part file is removed
            // by the finally block below and the request ends in ERROR.
            if (!part.renameTo(target))
               {
               errorMessage = "Unable to write " + toPath;
               }
            }
         }
      catch (IOException e)
         {
         // The exception's toString gives its class name and message. A refused connection, for
         // example, yields text containing ConnectException, followed by the URL.
         errorMessage = e + ": " + fromUri;
         }
      finally
         {
         if (connection != null)
            {
            connection.disconnect();
            }
         // Runs on every path. After a successful rename the part file is already gone, so this
         // only removes leftovers of failed requests.
         part.delete();
         }
      if (errorMessage != null)
         {
         broadcastManager.sendBroadcast(reply(intent, "com.melbenix.sheikhayyubquran.FileDownloader.broadcast.ERROR").putExtra("com.melbenix.sheikhayyubquran.extra.ERROR_MESSAGE", errorMessage));
         }
      else
         {
         broadcastManager.sendBroadcast(reply(intent, "com.melbenix.sheikhayyubquran.FileDownloader.broadcast.DOWNLOADED"));
         }
      }
   }
