/*
 * Opens the first album screen under Robolectric, taps tracks in its list and checks the progress
 * dialog, the info dialog that follows, and that dialog's download, cancel-download and delete
 * buttons. Launching, running the started services and binding the cache come from
 * AlbumScreenTest. The bound AudioCacheService is shared with the helpers, and putInCache marks a
 * track's file as downloaded without running the downloader. Results appear asynchronously, so
 * await idles the main looper in a loop until a dialog or toast shows, failing after ten seconds.
 */
package com.nordeto.rihannaalbummusic;

import static com.nordeto.rihannaalbummusic.AlbumScreenTest.bindCache;
import static com.nordeto.rihannaalbummusic.AlbumScreenTest.launch;
import static com.nordeto.rihannaalbummusic.AlbumScreenTest.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** A tapped track's dialog 2, and its download, cancel and delete actions. */
@RunWith(RobolectricTestRunner.class)
public class TrackDialogTest {
   private final Application app = RuntimeEnvironment.getApplication();
   private AudioCacheService cache;
   private AlbumActivity screen;

   @Before
   public void bindNewCache() {
      AudioCacheService.putCacheMap("Audio471013.cache", null); // the maps outlive a test
      // Each test binds its own cache service; the helpers below use it to set file flags and
      // statuses and to read item state.
      cache = bindCache();
   }

   @After
   public void closeScreens() {
      AlbumScreenTest.closeAll();
   }

   private void open() throws Exception {
      // launch takes the activity's simple class name, the same form StartApp derives from the
      // launcher entries.
      screen = launch("Audio471013");
      // Runs the services the screen started, so its track list is filled before track() reads it.
      runStartedServices();
   }

   @Test
   public void cachedTrackShowsItsTagsInDialog2() throws Exception {
      open();
      AudioItem track = track(0);
      String path = putInCache(track);
      // Metadata is keyed by the cached file's path, so it can only be added once putInCache has
      // returned that path.
      ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
      ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album B");
      ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre C");
      tap(0);
      // Right after the tap only the progress dialog is showing; the info dialog takes its place
      // once the lookup posts back.
      Dialog progress = ShadowDialog.getLatestDialog();
      assertTrue(progress instanceof ProgressDialog && progress.isShowing());
      AlertDialog info = awaitDialog2();
      assertEquals(track.title, shadowOf(info).getTitle());
      // The message has one line each for artist, album and genre, followed by the track
      // description.
      assertEquals("Artist: Artist A\nAlbum: Album B\nGenre: Genre C\n" + track.description, shadowOf(info).getMessage());
   }

   @Test
   public void trackNotInCacheShowsTitleAndDescriptionOnlyAndAFailedLookupTheToast() throws Exception {
      open();
      // A track with no cached file shows only its title and description.
      tap(1);
      AlertDialog info = awaitDialog2();
      assertEquals(track(1).title, shadowOf(info).getTitle());
      assertEquals(track(1).description, shadowOf(info).getMessage());
      info.dismiss();

      String path = putInCache(track(2));
      // Reading this cached file throws, so the screen shows the unable_to_get_track_info toast
      // instead of the info dialog.
      ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
      tap(2);
      Dialog progress = ShadowDialog.getLatestDialog();
      await(() -> ShadowToast.shownToastCount() == 1);
      assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
      // The latest dialog is still the progress one, so no info dialog was opened.
      assertEquals(progress, ShadowDialog.getLatestDialog()); // no dialog 2
   }

   @Test
   public void dialog2DownloadsTheTrackThenCancelsItThenDeletesIt() throws Exception {
      open();
      AudioItem track = track(0);
      tap(0);
      // The first press opens the download chooser; pressing its positive button queues the
      // download.
      press(awaitDialog2(), DialogInterface.BUTTON_POSITIVE, R.string.download);
      press((AlertDialog)ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE, R.string.download);
      // The item is QUEUED in the cache, and FileDownloader is started with the track URL as
      // FROM_URI.
      assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(track.url).status);
      Intent download = nextStartedService(FileDownloader.class);
      assertEquals(track.url, download.getStringExtra("com.nordeto.rihannaalbummusic.extra.FROM_URI"));

      tap(0);
      // While the track is queued, the same button reads cancel_download and sends a CANCEL action
      // for that URL.
      press(awaitDialog2(), DialogInterface.BUTTON_POSITIVE, R.string.cancel_download);
      Intent cancel = nextStartedService(FileDownloader.class);
      assertEquals("com.nordeto.rihannaalbummusic.FileDownloader.action.CANCEL", cancel.getAction());
      assertEquals(track.url, cancel.getStringExtra("com.nordeto.rihannaalbummusic.extra.FROM_URI"));

      // Once the file exists and is marked downloaded, the button reads delete.
      File file = new File(putInCache(track));
      tap(0);
      press(awaitDialog2(), DialogInterface.BUTTON_POSITIVE, R.string.delete);
      // Deleting returns the item to READY and removes the file.
      await(() -> cache.getCacheItem(track.url).status == CacheItem.Status.READY);
      assertFalse(file.exists());
   }

   @Test
   public void chooserErrorOnDownloadButtonsIsShownButCancellingIsNot() throws Exception {
      Playlist saved = new Playlist("471013", "Saved");
      // An empty URL makes the chooser fail, and each of the three chooser buttons is tried in
      // turn.
      saved.tracks.add(new AudioItem("", "No address", "Has no file", "audio/wav"));
      new Playlist.PlaylistLoader(saved).save(app, "Audio471013.playlist");
      open();
      for(int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
         ShadowToast.reset();
         tap(0);
         press(awaitDialog2(), DialogInterface.BUTTON_POSITIVE, R.string.download);
         // A label of 0 skips the button-text check, since the chooser's labels are not asserted.
         press((AlertDialog)ShadowDialog.getLatestDialog(), button, 0);
         // The negative button shows no toast, while positive and neutral show no_download_address
         // with the track title. chooserErrorMessage ends cleared each time, and the empty URL
         // never gets a cache entry.
         if(button == DialogInterface.BUTTON_NEGATIVE) {
            assertEquals(0, ShadowToast.shownToastCount());
         } else {
            assertEquals(app.getString(R.string.no_download_address, "No address"), ShadowToast.getTextOfLatestToast());
         }
         assertNull(screen.chooserErrorMessage);
      }
      assertFalse(cache.hasEntry(""));
   }

   private AudioItem track(int position) {
      return (AudioItem)((ListView)screen.findViewById(R.id.album_tracks)).getItemAtPosition(position);
   }

   private void tap(int position) {
      ListView list = screen.findViewById(R.id.album_tracks);
      // Clicks with a null view, passing the position as both position and id.
      list.performItemClick(null, position, position);
   }

   /** Stands in for a finished download: the file is in the cache folder and marked downloaded. */
   private String putInCache(AudioItem track) throws Exception {
      // Creates the cache entry; the FileDownloader intents this starts are then drained without
      // being run.
      cache.startDownload(track.url, false, false, null);
      while(shadowOf(app).getNextStartedService() != null) {
         // the downloader is not run
      }
      File file = new File(cache.getCachePath(track.url));
      file.getParentFile().mkdirs();
      try(FileOutputStream out = new FileOutputStream(file)) {
         // Writes sixteen zero bytes, so the file exists with content.
         out.write(new byte[16]);
      }
      // Both the file flag and the DOWNLOADED status are set, which is the state the delete test
      // expects.
      cache.setFileFlag(track.url, true);
      cache.setStatus(track.url, CacheItem.Status.DOWNLOADED);
      return file.getPath();
   }

   private AlertDialog awaitDialog2() throws Exception {
      // ProgressDialog extends AlertDialog, so it is excluded explicitly; otherwise the progress
      // dialog would end the wait.
      await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
      return (AlertDialog)ShadowDialog.getLatestDialog();
   }

   private void press(AlertDialog dialog, int button, int label) {
      assertTrue(dialog.isShowing());
      if(label != 0) {
         assertEquals(app.getString(label), dialog.getButton(button).getText().toString());
      }
      dialog.getButton(button).performClick();
      // Idles so work posted by the click, such as starting services or opening dialogs, runs
      // before the next assertion.
      shadowOf(Looper.getMainLooper()).idle();
   }

   private Intent nextStartedService(Class<?> service) {
      // Consumes started-service intents in order, discarding others until one for the given class
      // appears.
      for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
         if(intent.getComponent().getClassName().equals(service.getName())) {
            return intent;
         }
      }
      throw new AssertionError(service.getSimpleName() + " was not started");
   }

   /** Idles the main looper until the work off it has posted its result. */
   private static void await(BooleanSupplier done) throws InterruptedException {
      // Checks about every 10 ms for up to 10,000 ms; each pass idles the main looper so results
      // posted from other threads are delivered.
      for(long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         shadowOf(Looper.getMainLooper()).idle();
      }
   }
}
