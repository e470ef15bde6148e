/*
 * Runs one Robolectric test per album id, starting each album screen from the launcher intent the
 * package manager resolves, with a bound cache service and the started services driven by hand.
 * The static lists screens and caches collect every controller that launch and bindCache make, so
 * that closeAll can end them after each test; AspectRatioImageViewTest uses the same helpers and
 * closeAll. A test calls bindCache before launch, so the binding is in place when the screen is
 * set up. It then calls runStartedServices to run the playlist work and the main looper, and
 * listedTitles to read what the screen shows.
 */
package com.nordeto.rihannaalbummusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Each of the six album screens, started from its launcher intent. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {
   /**
    * The name pattern labels each run with its album id. Each id builds the screen name "Audio" +
    * id and the title array name "album_" + id + "_titles".
    */
   @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
   public static List<Object[]> albums() {
      return Arrays.asList(new Object[][] {{"471013"}, {"472452"}, {"472455"}, {"472457"}, {"472459"}, {"472461"}});
   }

   /**
    * These are static because closeAll is static and other test classes call it; the lists are
    * emptied after every test.
    */
   private static final List<ActivityController<? extends AlbumActivity>> screens = new ArrayList<>();
   private static final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
   private final String album;

   public AlbumScreenTest(String album) {
      this.album = album;
   }

   @After
   public void closeScreens() {
      closeAll();
   }

   /** Ends the screens and cache services a test made: they stay on the one LocalBroadcastManager. */
   static void closeAll() {
      // Each screen goes through pause, stop and destroy, the order Android uses to end an
      // activity.
      for(ActivityController<? extends AlbumActivity> screen : screens) {
         screen.pause().stop().destroy();
      }
      for(ServiceController<AudioCacheService> cache : caches) {
         cache.destroy();
      }
      // Clearing the lists keeps the next test from ending these controllers a second time.
      screens.clear();
      caches.clear();
   }

   @Test
   public void firstStartExpandsAndSavesTheAlbumTheNextLoadsIt() throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      // Dropping the stored map makes the first launch start with no cache map for this album's
      // cache file.
      AudioCacheService.putCacheMap("Audio" + album + ".cache", null); // the maps outlive a test
      AudioCacheService cache = bindCache();
      AlbumActivity screen = launch("Audio" + album);
      // On a first start the screen is expected to run LOAD, then the cache loader, then EXPAND,
      // which builds the playlist from the album's resources.
      assertEquals(Arrays.asList("LOAD", "AudioCacheLoader", "EXPAND"), runStartedServices());
      String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier("album_" + album + "_titles", "array", app.getPackageName()));
      assertEquals(Arrays.asList(titles), listedTitles(screen));
      // The bound service's map must be the very object stored under the album's cache file name,
      // not an equal copy.
      assertSame(cache.cacheMap, AudioCacheService.getCacheMap("Audio" + album + ".cache"));

      screen.setPlaylist(null);
      // With the first screen's playlist cleared, a second launch is expected to need only the
      // LOAD action and still list the same titles.
      AlbumActivity next = launch("Audio" + album);
      assertEquals(Arrays.asList("LOAD"), runStartedServices());
      assertEquals(Arrays.asList(titles), listedTitles(next));
   }

   /** A cache service the screens bind to, as Android would hand it to them. */
   static AudioCacheService bindCache() {
      Application app = RuntimeEnvironment.getApplication();
      caches.add(Robolectric.buildService(AudioCacheService.class).create());
      AudioCacheService cache = caches.get(caches.size() - 1).get();
      Intent bind = new Intent(app, AudioCacheService.class);
      // Any bindService call with this intent now receives the binder from onBind, under the cache
      // service's component name.
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AudioCacheService.class), cache.onBind(bind));
      return cache;
   }

   /** Starts the screen from the launcher intent the manifest gives it. */
   static AlbumActivity launch(String screen) throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      // Limiting the MAIN/LAUNCHER query to the app's package lists only this app's launcher
      // activities.
      Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
      for(ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
         // Matching on "." + screen means "Audio471013" matches a class named ...Audio471013 but
         // not one whose simple name only ends with those letters.
         if(info.activityInfo.name.endsWith("." + screen)) {
            Intent launcher = new Intent(main).setClassName(app, info.activityInfo.name);
            // setup takes the activity through create, start and resume. asSubclass throws if the
            // launcher class is not an AlbumActivity.
            screens.add(Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(AlbumActivity.class), launcher).setup());
            return screens.get(screens.size() - 1).get();
         }
      }
      throw new AssertionError(screen + " is no launcher");
   }

   /**
    * Runs the services started so far as Android would, until none is left. Returns the playlist
    * actions and the other services run.
    */
   static List<String> runStartedServices() throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      List<String> run = new ArrayList<String>();
      // Idling first lets work already posted to the main thread record its service starts before
      // the queue is read.
      shadowOf(Looper.getMainLooper()).idle();
      // Each call pops one recorded start. Services started while another runs join the queue, so
      // the loop ends only when none is left.
      for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
         Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
         if(service == AudioCacheService.class) {
            continue; // Robolectric records the bind as a start too
         }
         // For a playlist manager the action is cut after its last dot, so an action ending in
         // ".LOAD" is recorded as "LOAD". Any other service is recorded by its simple class name.
         run.add(service.getSimpleName().endsWith("_PlaylistManager") ? intent.getAction().replaceAll(".*\\.", "") : service.getSimpleName());
         if(IntentService.class.isAssignableFrom(service)) {
            // An IntentService is run through handleIntent on this thread. Other services get
            // startCommand with flags 0 and start id 1.
            Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
         } else {
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
         }
         // Idling after each service delivers the results it posted to the main thread before the
         // next one runs.
         shadowOf(Looper.getMainLooper()).idle();
      }
      return run;
   }

   static List<String> listedTitles(AlbumActivity screen) {
      ListView list = screen.findViewById(R.id.album_tracks);
      List<String> titles = new ArrayList<String>();
      for(int i = 0; i < list.getCount(); i++) {
         // Each adapter item is cast to AudioItem; an item of any other type would throw.
         titles.add(((AudioItem)list.getItemAtPosition(i)).title);
      }
      return titles;
   }
}
