/*
 * Drives AudioCacheService end to end under Robolectric. setUp starts a local HttpServer that
 * serves whatever bytes a test puts into files: 404 for unknown paths, text/html for .html paths
 * and audio/mpeg otherwise. It then starts the service through AudioCacheHost and binds to it.
 * Tests act either through started intents (send, host.send) or by calling the bound service
 * directly, then settle so that helper services, background tasks and the main looper finish. They
 * check the result through heard and statuses over host.broadcasts, the files written and the
 * service's own answers.
 */
package com.melbenix.sheikhayyubquran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What AudioCacheService does, through the real service and its helper services, hosted by
 * AudioCacheHost, against an HTTP server on 127.0.0.1 that serves the bytes each test puts in files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
   {
   private static final String P = AudioCacheHost.PACKAGE;

   /**
    * Maps a request path such as "/a/301.mp3" to the body served for it. It is concurrent because
    * the server's handler reads it on the server's thread while tests write it.
    */
   private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
   private HttpServer server;
   private AudioCacheHost host;
   private AudioCacheService service;

   @Before public void setUp() throws Exception
      {
      // Port 0 lets the system pick a free port, which url() reads back from the server's address.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange ->
         {
         byte[] body = files.get(exchange.getRequestURI().getPath());
         // .html paths answer with a charset parameter, so anHtmlReplyIsAnError exercises the
         // downloader's stripping of MIME parameters.
         exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
         // A length of -1 makes HttpServer send no body, so an unknown path is a bodiless 404.
         exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
         try (OutputStream out = exchange.getResponseBody())
            {
            if (body != null)
               {
               out.write(body);
               }
            }
         });
      server.start();
      // false keeps the host from printing each broadcast; tests read host.broadcasts instead.
      host = new AudioCacheHost(false);
      service = host.bind();
      }

   @After public void tearDown()
      {
      // Closing destroys the service and unregisters the host's receiver from the process-wide
      // LocalBroadcastManager, so a later test's broadcasts do not land in this host's list.
      host.close();
      server.stop(0);
      }

   private String url(String path)
      {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
      }

   /**
    * Byte n is (n * 31 + seed) truncated to 8 bits, so bytes(3, 1) is {1, 32, 63}. Different seeds
    * give different bodies of the same size, which lets an overwrite be told apart from the first
    * download.
    */
   private static byte[] bytes(int size, int seed)
      {
      byte[] data = new byte[size];
      for (int n = 0; n < size; ++n)
         {
         data[n] = (byte) (n * 31 + seed);
         }
      return data;
      }

   private void send(String action, String extra, String value)
      {
      // host.send runs the command and then settles, so every broadcast it causes is already
      // recorded when this returns.
      host.send(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value));
      }

   private List<Intent> heard(String action)
      {
      List<Intent> found = new ArrayList<Intent>();
      for (Intent intent : host.broadcasts)
         {
         // Keeps only AudioCache broadcasts, which leaves out the FileDownloader PROGRESS intents
         // the host also records.
         if (intent.getAction().equals(P + "AudioCache.broadcast." + action))
            {
            found.add(intent);
            }
         }
      return found;
      }

   private List<String> statuses(String key)
      {
      List<String> found = new ArrayList<String>();
      for (Intent intent : heard("STATUS_CHANGE"))
         {
         // STATUS_CHANGE names the key in its FILE extra and the status as the enum constant's
         // name.
         if (key.equals(intent.getStringExtra(P + "extra.FILE")))
            {
            found.add(intent.getStringExtra(P + "extra.STATUS"));
            }
         }
      return found;
      }

   /** Selects a cache file that is not on disk yet; its load answers with a plain ERROR. */
   private void select(String filename)
      {
      service.selectCache(filename, false);
      host.settle();
      // Drops the load's answer, so heard and statuses see only what the test itself causes.
      host.broadcasts.clear();
      }

   private String download(String path, byte[] body)
      {
      files.put(path, body);
      send("DOWNLOAD", "FROM_URI", url(path));
      // The full URL is also the cache key the tests look up.
      return url(path);
      }

   /**
    * Sends the helper services' own broadcasts by hand and checks how the service relays them. The
    * downloader's DOWNLOADING comes back as AudioCache DOWNLOADING, and the updater's SAVED as
    * DOWNLOADED, with FROM_URI taken from KEY. The saver's SAVED comes back as SAVED, and a loader
    * FILE_NOT_FOUND with MERGE_AND_DELETE marks the name as not found.
    */
   @Test public void startCreatesTheChannelAndRegistersTheReceivers()
      {
      NotificationManager manager = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
      assertNotNull(manager.getNotificationChannel("audio_cache"));
      LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(host.application);
      broadcastManager.sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT)
         .putExtra(P + "extra.FROM_URI", "k1").putExtra(P + "extra.AUDIO_CACHE_FILENAME", ""));
      broadcastManager.sendBroadcast(new Intent(P + "AudioCacheUpdater.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.KEY", "k2"));
      broadcastManager.sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.FILENAME", ""));
      broadcastManager.sendBroadcast(new Intent(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND").addCategory(Intent.CATEGORY_DEFAULT)
         .putExtra(P + "extra.FILENAME", "gone").putExtra(P + "extra.MERGE_AND_DELETE", true));
      host.settle();
      assertEquals("k1", heard("DOWNLOADING").get(0).getStringExtra(P + "extra.FROM_URI"));
      assertEquals("k2", heard("DOWNLOADED").get(0).getStringExtra(P + "extra.FROM_URI"));
      assertEquals(1, heard("SAVED").size());
      assertTrue(AudioCacheService.isNotFound(host.application, "gone"));
      }

   @Test public void aBoundComponentAsksTheService()
      {
      assertSame(host.controller.get(), service);
      // isReady is false for a key the service has never seen; once setItemStatus has created the
      // entry, even with QUEUED, it is true.
      assertFalse(service.isReady("k"));
      service.setItemStatus("k", CacheItem.Status.QUEUED);
      host.settle();
      assertEquals(List.of("QUEUED"), statuses("k"));
      assertTrue(service.isReady("k"));
      assertFalse(service.isCached("k"));
      service.setItemFlag("k", true);
      service.updateProgress("k", 40);
      assertTrue(service.isCached("k"));
      assertEquals(CacheItem.Status.QUEUED, service.getItem("k").status);
      assertEquals(40, service.getItem("k").progress);
      // The entry has a status, flag and progress but no file name yet, so getFilePath answers "".
      assertEquals("", service.getFilePath("k"));
      }

   @Test public void downloadFetchesTheFileIntoTheCache() throws Exception
      {
      select("fetched");
      byte[] body = bytes(40000, 3);
      files.put("/a/301.mp3", body);
      // The host records the test.PLAY broadcast sent through this PendingIntent, which is how the
      // autoplay step is observed below.
      PendingIntent play = PendingIntent.getBroadcast(host.application, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
      host.send(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url("/a/301.mp3"))
         .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
      String key = url("/a/301.mp3");
      // A fresh key goes QUEUED, DOWNLOADING, DOWNLOADED in that order, each reported as a
      // STATUS_CHANGE.
      assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(key));
      assertEquals(1, heard("DOWNLOADED").size());
      assertTrue(service.isCached(key));
      // The cache folder outlives a run, so an earlier run's 301.mp3 may be there.
      File file = new File(service.getFilePath(key));
      assertTrue(file.getName().matches("301(-[0-9]+)?\\.mp3"));
      assertArrayEquals(body, Files.readAllBytes(file.toPath()));
      // The host recorded the progress notification's text on the first PROGRESS; it starts with
      // the target file's name.
      assertTrue(host.notificationTexts.get(0).startsWith(file.getName() + " "));
      assertEquals("test.PLAY", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
      // A finished download saves the active cache file, answering SAVED with that file's name.
      assertEquals("fetched", heard("SAVED").get(0).getStringExtra(P + "extra.FILENAME"));
      // Reads the saved file back from disk, so the cached flag is checked in the file and not
      // only in memory.
      assertTrue(AudioCacheMap.read(host.application.getFileStreamPath("fetched")).isCached(key));
      }

   @Test public void aCachedKeyIsNotFetchedAgainUnlessOverwritten() throws Exception
      {
      String key = download("/a/401.mp3", bytes(5000, 4));
      String oldPath = service.getFilePath(key);
      host.broadcasts.clear();
      send("DOWNLOAD", "FROM_URI", key);
      // An already cached key only gets a READY status and ALREADY_IN_CACHE; no download starts.
      assertEquals(List.of("READY"), statuses(key));
      assertEquals(1, heard("ALREADY_IN_CACHE").size());
      assertTrue(heard("DOWNLOADING").isEmpty());

      files.put("/a/401.mp3", bytes(6000, 5));
      host.send(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", key).putExtra(P + "extra.OVERWRITE", true));
      // With OVERWRITE the key gets a new file name, because generateFilename picks a numbered
      // variant while the old file still exists. The old file is then deleted and reported in
      // DELETED's TO_PATH.
      assertNotEquals(oldPath, service.getFilePath(key));
      assertArrayEquals(bytes(6000, 5), Files.readAllBytes(new File(service.getFilePath(key)).toPath()));
      assertEquals(oldPath, heard("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
      assertFalse(new File(oldPath).exists());
      // The already cached answer holds no download open, so the last one ends the foreground.
      assertTrue(shadowOf(service).isForegroundStopped());
      }

   @Test public void anHtmlReplyIsAnError()
      {
      String key = download("/a/page.html", "<html></html>".getBytes());
      // The downloader announces DOWNLOADING before refusing the text/html reply, so the status
      // still passes through DOWNLOADING before ERROR.
      assertEquals(List.of("QUEUED", "DOWNLOADING", "ERROR"), statuses(key));
      assertTrue(heard("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
      assertFalse(service.isCached(key));
      assertFalse(new File(service.getFilePath(key)).exists());
      }

   @Test public void deleteRemovesTheFile()
      {
      String key = download("/a/601.mp3", bytes(3000, 6));
      String path = service.getFilePath(key);
      host.broadcasts.clear();
      send("DELETE", "FROM_URI", key);
      assertFalse(new File(path).exists());
      assertFalse(service.isCached(key));
      // After a delete the key is back to READY and no longer cached.
      assertEquals(List.of("READY"), statuses(key));
      assertEquals(path, heard("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
      }

   @Test public void anHttpErrorOrNoServerIsAnError() throws Exception
      {
      String missing = url("/a/missing.mp3");
      // The server answers 404 for a path that is not in files.
      send("DOWNLOAD", "FROM_URI", missing);
      // A port that was free a moment ago has nothing listening.
      ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
      socket.close();
      send("DOWNLOAD", "FROM_URI", "http://127.0.0.1:" + socket.getLocalPort() + "/a/702.mp3");
      List<Intent> errors = heard("ERROR");
      assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
      // The refused connection's message carries the exception's name, which contains Connect.
      assertTrue(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("Connect"));
      assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
      assertFalse(service.isCached(missing));
      assertFalse(new File(service.getFilePath(missing)).exists());
      }

   @Test public void aFileThatCannotBeDeletedIsAnError() throws Exception
      {
      String key = download("/a/801.mp3", bytes(3000, 8));
      File path = new File(service.getFilePath(key));
      // A folder that is not empty can't be deleted, even by root.
      assertTrue(path.delete() && path.mkdir() && new File(path, "inside").createNewFile());
      host.broadcasts.clear();
      send("DELETE", "FROM_URI", key);
      Intent error = heard("ERROR").get(0);
      // The error message is the app's unable_to_delete_file string with the path, and the key
      // stays cached because its file could not be removed.
      assertEquals(host.application.getString(R.string.unable_to_delete_file, path.getPath()), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
      assertTrue(service.isCached(key));
      }

   @Test public void withoutConnectivityNothingStarts()
      {
      String key = download("/a/901.mp3", bytes(3000, 9));
      ConnectivityManager manager = (ConnectivityManager) host.application.getSystemService(Context.CONNECTIVITY_SERVICE);
      // A null active network makes ConnectivityCheck report no connection.
      shadowOf(manager).setActiveNetworkInfo(null);
      // Both calls return false without starting any service, and the cached file stays in place.
      assertFalse(service.startDownload(url("/a/902.mp3")));
      assertFalse(service.deleteCache(key));
      assertNull(shadowOf(host.application).getNextStartedService());
      assertTrue(new File(service.getFilePath(key)).exists());
      }

   @Test public void saveWritesTheMapOnlyIfChangedWhenAsked() throws Exception
      {
      service.setItemStatus("k", CacheItem.Status.READY);
      service.setItemFlag("k", true);
      // Without ONLY_IF_CHANGED the save runs even though nothing was saved before.
      send("SAVE_CACHE", "FILENAME", "saved");
      assertEquals("saved", heard("SAVED").get(0).getStringExtra(P + "extra.FILENAME"));
      assertTrue(AudioCacheMap.read(host.application.getFileStreamPath("saved")).isCached("k"));

      host.send(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved").putExtra(P + "extra.ONLY_IF_CHANGED", true));
      // Nothing changed since the last save, so this request writes nothing and no new SAVED
      // arrives.
      assertEquals(1, heard("SAVED").size());
      // Changes are told apart from the last save by the clock's milliseconds.
      Thread.sleep(5);
      // setItemStatus counts as a change, even for a new key with status READY.
      service.setItemStatus("k2", CacheItem.Status.READY);
      host.send(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved").putExtra(P + "extra.ONLY_IF_CHANGED", true));
      assertEquals(2, heard("SAVED").size());
      assertTrue(AudioCacheMap.read(host.application.getFileStreamPath("saved")).containsKey("k2"));
      }

   @Test public void loadAdoptsTheFileMergedWithChangesSince() throws Exception
      {
      select("loaded");
      AudioCacheMap onDisk = new AudioCacheMap(null);
      onDisk.setCached("saved", true);
      // Writes the cache file directly while the service still holds the map it selected for
      // "loaded".
      onDisk.write(host.application.getFileStreamPath("loaded"));
      service.setItemStatus("changed", CacheItem.Status.QUEUED);
      // An empty FILENAME makes the load use the selected cache, as the LOADED answer's FILENAME
      // of "loaded" shows.
      send("LOAD_CACHE", "FILENAME", "");
      assertEquals("loaded", heard("LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
      assertTrue(service.isCached("saved"));
      // The key changed in memory before the load survives next to the file's key.
      assertTrue(service.isReady("changed"));

      send("LOAD_CACHE", "FILENAME", "loaded-none");
      // A cache file that is not on disk answers with an AudioCache ERROR.
      assertEquals(1, heard("ERROR").size());

      // A cache in memory is selected before a load of "loaded" ends; a later load of it still runs.
      AudioCacheService.putCacheMap("loaded-other", new AudioCacheMap(null));
      // Starts the load without settling, so the loader for "loaded" only runs during the settle
      // after the next selection.
      host.controller.withIntent(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "loaded")).startCommand(0, 0);
      service.selectCache("loaded-other", false);
      host.settle();
      service.selectCache("loaded", false);
      send("LOAD_CACHE", "FILENAME", "");
      // A second LOADED shows the later load of the reselected "loaded" was not skipped.
      assertEquals(2, heard("LOADED").size());
      }

   @Test public void selectReadsACacheFileThatIsNotInMemory()
      {
      select("selected");
      String key = download("/a/911.mp3", bytes(2000, 11));
      // The download was recorded in the map registered under the active file's name.
      assertTrue(AudioCacheService.getCacheMap("selected").isCached(key));
      select("selected-other");
      // The newly selected cache has no entry for the key.
      assertFalse(service.isReady(key));
      // Removing the registered map forces the next selectCache to read "selected" from disk.
      AudioCacheService.putCacheMap("selected", null);
      service.selectCache("selected", false);
      host.settle();
      assertTrue(service.isCached(key));
      // The entry read from disk still points at the downloaded file, which still exists.
      assertTrue(new File(service.getFilePath(key)).exists());
      }

   @Test public void anOldCacheFileIsMergedAndDeleted() throws Exception
      {
      select("merging");
      AudioCacheMap old = new AudioCacheMap(null);
      old.setCached("old", true);
      File oldFile = host.application.getFileStreamPath("merged-old");
      old.write(oldFile);
      service.setItemStatus("current", CacheItem.Status.READY);
      // Runs the loader directly with MERGE_AND_DELETE, once for a file that exists and once for
      // one that does not. Both names end up marked as not found.
      for (String name : new String[] {"merged-old", "merged-none"})
         {
         host.application.startService(new Intent(host.application, AudioCacheLoader.class)
            .putExtra(P + "extra.FILENAME", name).putExtra(P + "extra.MERGE_AND_DELETE", true));
         host.settle();
         assertTrue(AudioCacheService.isNotFound(host.application, name));
         }
      // The old file's entry is merged without dropping the current one, the old file is deleted,
      // and the missing file raises no ERROR.
      assertTrue(service.isCached("old"));
      assertTrue(service.isReady("current"));
      assertFalse(oldFile.exists());
      assertTrue(heard("ERROR").isEmpty());
      }

   @Test public void aDownloadForAnotherCacheIsRecordedInItsFile() throws Exception
      {
      select("tagged");
      files.put("/a/1101.mp3", bytes(2000, 12));
      String key = url("/a/1101.mp3");
      PendingIntent play = PendingIntent.getBroadcast(host.application, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
      assertTrue(service.download(key, false, true, play));
      // The cache is switched before settle lets the download run, so the download finishes for a
      // cache that is no longer active.
      service.selectCache("switched", false);
      host.settle();
      assertEquals(key, heard("DOWNLOADED").get(0).getStringExtra(P + "extra.FROM_URI"));
      assertEquals("test.PLAY", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
      AudioCacheMap a = AudioCacheMap.read(host.application.getFileStreamPath("tagged"));
      assertTrue(a.isCached(key));
      // The tagged file records the name of the file the downloader wrote at TO_PATH.
      assertEquals(new File(heard("DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH")).getName(), a.getItem(key).filename);
      // The now active cache has no entry for the key.
      assertFalse(service.isReady(key));

      // A download that fails after its cache stopped being the active one ends the foreground,
      // and the key can be fetched again.
      String later = url("/a/1102.mp3");
      assertTrue(service.download(later, false, false, null));
      service.selectCache("switched-again", false);
      host.settle();
      // The request for a path the server does not serve fails after the switch, and the service
      // is no longer in the foreground.
      assertTrue(shadowOf(service).isForegroundStopped());
      files.put("/a/1102.mp3", bytes(1000, 13));
      // After the failure the same key can be requested again, and once the server has a body for
      // it the key ends up cached in the now active cache.
      assertTrue(service.startDownload(later));
      host.settle();
      assertTrue(service.isCached(later));
      }
   }
