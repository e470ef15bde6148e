/*
 * Runs the same scenarios against each of six IntentService playlist managers under Robolectric,
 * driving each through load, expand, save and cancel intents. Each scenario checks the local
 * broadcasts the service sends, the status it records and the playlist it holds. Static methods
 * whose names differ between services are reached by reflection through call, which matches any of
 * several pipe-separated names plus the argument count. setUp clears the held playlist and
 * registers a receiver for the five broadcast actions before each test. run and cancelThenHandle
 * drive the service, and received drains the broadcasts after idling the main looper, so each
 * check sees only what the last step sent.
 */
package com.nordeto.rihannaalbummusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** Each of the six playlist services, run through its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this prefix plus a name such as FILENAME, PLAYLIST_ID or STATUS; the STATUS
     * extra carries a PlaylistStatus name.
     */
    private static final String EXTRA = "com.nordeto.rihannaalbummusic.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    /**
     * The {0} name labels each run with its service class, so a failure shows which of the six
     * services it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> services() {
        return Arrays.asList(new Object[][] {
            {Audio471013_PlaylistManager.class}, {Audio472452_PlaylistManager.class}, {Audio472455_PlaylistManager.class},
            {Audio472457_PlaylistManager.class}, {Audio472459_PlaylistManager.class}, {Audio472461_PlaylistManager.class}});
    }

    private final Class<? extends IntentService> cls;
    private final String album;
    private Application app;
    private String prefix;
    /**
     * Filled by receiver and emptied each time received is read, so assertions count only the
     * broadcasts of the latest step.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    public PlaylistManagerTest(Class<? extends IntentService> cls) {
        this.cls = cls;
        // Takes characters 5 to 10 of the simple name; Audio471013_PlaylistManager gives 471013,
        // which is used to find that album's array resources and expected track URLs.
        this.album = cls.getSimpleName().substring(5, 11);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is held statically, since call invokes with no instance, so it is
        // cleared to start each test with none loaded.
        call("setCurrentPlaylist|setLoadedPlaylist", (Playlist) null);
        // Action and broadcast names are built from this prefix, as prefix + "action." + name and
        // prefix + "broadcast." + name.
        prefix = (String) call("getActionPrefix|getPackagePrefix");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // A filter that lists categories still matches intents with no categories, and it also
        // lets broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering keeps this run's receiver from collecting broadcasts sent in the next
        // parameterised run.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadOfSavedPlaylistBroadcastsItsId() throws Exception {
        // With nothing loaded or attempted yet, the recorded status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        new Playlist.PlaylistLoader(seed()).save(app, "saved");

        // A successful load broadcast carries no STATUS extra, hence the null.
        Intent loaded = only(run(loadIntent("saved")), "PLAYLIST_LOADED", null);

        assertEquals(seed().id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("saved", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(seed().id, current().id);
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse((Boolean) call("isLoadingOrExpanding|isLoading", app));
    }

    @Test
    public void loadReportsMissingUnnamedAndUnreadableFiles() throws Exception {
        only(run(loadIntent("missing")), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // An empty filename is reported as an ERROR broadcast with ERROR_LOADING, not as
        // PLAYLIST_NOT_LOADED.
        only(run(loadIntent("")), "ERROR", PlaylistStatus.ERROR_LOADING);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        // The saved format is a timestamp line followed by JSON, as saveStamped relies on, so a
        // non-numeric first line makes the file unreadable.
        Files.write(app.getFileStreamPath("broken").toPath(), "not a timestamp\n{}".getBytes(StandardCharsets.UTF_8));
        only(run(loadIntent("broken")), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        // A valid timestamp with cut-off JSON must also fail as ERROR_LOADING rather than load a
        // partial playlist.
        Files.write(app.getFileStreamPath("truncated").toPath(), (System.currentTimeMillis() + "\n{\"id\":").getBytes(StandardCharsets.UTF_8));
        only(run(loadIntent("truncated")), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        // None of the failed loads leaves a current playlist behind.
        assertNull(current());
    }

    @Test
    public void ageRulesWithDefaultAndZeroMaxAge() throws Exception {
        long now = System.currentTimeMillis();
        // The file is two days old. The LOAD intent without a max-age extra uses the service
        // default and reports STALE, while the createLoadIntent intent loads it.
        saveStamped("old", now - 2 * DAY);
        only(run(defaultAgeLoadIntent("old")), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        assertEquals(PlaylistStatus.STALE, status());
        only(run(loadIntent("old")), "PLAYLIST_LOADED", null); // max age 0: any age loads

        // A timestamp one hour (3,600,000 ms) ahead of now is also STALE under the default age.
        saveStamped("future", now + 3600000L);
        only(run(defaultAgeLoadIntent("future")), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        // A file one hour old loads and reads FRESH, so the default max age lies between one hour
        // and two days.
        saveStamped("recent", now - 3600000L);
        only(run(defaultAgeLoadIntent("recent")), "PLAYLIST_LOADED", null);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void expandFillsTracksSavesAndLoadsBack() throws Exception {
        // Expanding works on the current playlist, so one is set first.
        call("setCurrentPlaylist|setLoadedPlaylist", seed());
        Intent expand = intent("EXPAND");
        for (String[] extra : new String[][] {{"FILES_RES_ID", "files"}, {"TITLES_RES_ID", "titles"},
                {"DESCRIPTIONS_RES_ID", "descriptions"}, {"TRACK_TYPES_RES_ID", "track_types"}}) {
            // Looks up arrays by name, e.g. album_471013_files for the first service;
            // getIdentifier returns 0 when no such resource exists.
            expand.putExtra(EXTRA + extra[0], app.getResources().getIdentifier("album_" + album + "_" + extra[1], "array", app.getPackageName()));
        }
        // SAVE_AFTER_EXPANDING makes one intent send two broadcasts.
        expand.putExtra(EXTRA + "FILENAME", "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        List<Intent> out = run(expand);

        // Order is checked: PLAYLIST_EXPANDED first, then PLAYLIST_SAVED.
        assertEquals(2, out.size());
        assertEquals(seed().id, named(out.get(0), "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("expanded", named(out.get(1), "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = current();
        List<String> tracks = tracks(expanded);
        // tracks flattens each item to url|title|description|type so whole lists compare at once.
        assertEquals(Arrays.asList("http://localhost:8000/" + album + "_1.wav|Track One|Placeholder recording 1|audio/wav",
                "http://localhost:8000/" + album + "_2.wav|Track Two|Placeholder recording 2|audio/wav",
                "http://localhost:8000/" + album + "_3.wav|Track Three|Placeholder recording 3|audio/wav"), tracks);
        // Header fields come from seed; genre is never set there and must stay null through
        // expansion.
        assertEquals(Arrays.asList("Album", "about", "cover.png", "someone", null),
                Arrays.asList(expanded.title, expanded.description, expanded.artwork, expanded.author, expanded.genre));
        // AudioService keeps the playlist in a static field; reading it checks the expanded tracks
        // were handed over.
        Field heard = AudioService.class.getDeclaredField("playlist");
        heard.setAccessible(true);
        assertEquals(tracks, tracks((Playlist) heard.get(null)));

        // With the current playlist cleared, the following load must rebuild the tracks and header
        // from the saved file.
        call("setCurrentPlaylist|setLoadedPlaylist", (Playlist) null);
        only(run(loadIntent("expanded")), "PLAYLIST_LOADED", null);
        Playlist loaded = current();
        assertEquals(tracks, tracks(loaded));
        assertEquals(Arrays.asList("Album", "about", "cover.png", "someone", null),
                Arrays.asList(loaded.title, loaded.description, loaded.artwork, loaded.author, loaded.genre));
    }

    @Test
    public void saveWritesCurrentPlaylistOrFailsWithoutOne() throws Exception {
        // Without a current playlist, SAVE fails as ERROR_SAVING and EXPAND as ERROR_EXPANDING.
        only(run(intent("SAVE").putExtra(EXTRA + "FILENAME", "none")), "ERROR", PlaylistStatus.ERROR_SAVING);
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        only(run(intent("EXPAND")), "ERROR", PlaylistStatus.ERROR_EXPANDING);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        call("setCurrentPlaylist|setLoadedPlaylist", seed());
        // An empty filename fails even when there is a playlist to save.
        only(run(intent("SAVE").putExtra(EXTRA + "FILENAME", "")), "ERROR", PlaylistStatus.ERROR_SAVING);
        Intent saved = only(run(intent("SAVE").putExtra(EXTRA + "FILENAME", "mine")), "PLAYLIST_SAVED", null);
        assertEquals("mine", saved.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "mine");
        // The header timestamp written by SAVE must be within one minute (60,000 ms) of now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000L);
        assertEquals(seed().id, loader.readPlaylist(app).id);
    }

    @Test
    public void loadOrExpandAfterCancelReportsCancelled() throws Exception {
        new Playlist.PlaylistLoader(seed()).save(app, "saved");
        // The cancel arrives before the queued load runs, so the load reports CANCELLED_LOADING
        // and sets no current playlist.
        cancelThenHandle(loadIntent("saved"));
        only(received(), "ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(current());

        call("setCurrentPlaylist|setLoadedPlaylist", seed());
        cancelThenHandle(intent("EXPAND"));
        Intent cancelled = only(received(), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        // The cancelled-expanding error still names the playlist being expanded.
        assertEquals(seed().id, cancelled.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    private static Playlist seed() {
        // A new object on each call, so no test can alter another's expected values.
        Playlist playlist = new Playlist("album-1", "Album");
        playlist.description = "about";
        playlist.artwork = "cover.png";
        playlist.author = "someone";
        return playlist;
    }

    /** Saves the seed playlist, then rewrites its header with the given time. */
    private void saveStamped(String name, long timestamp) throws Exception {
        new Playlist.PlaylistLoader(seed()).save(app, name);
        File file = app.getFileStreamPath(name);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Keeps everything from the first newline on and prefixes the new time; a file stamped now
        // - 2 * DAY reads as two days old.
        Files.write(file.toPath(), (timestamp + text.substring(text.indexOf('\n'))).getBytes(StandardCharsets.UTF_8));
    }

    private Intent intent(String action) {
        // The component is set to cls, so the intent reaches this service only.
        return new Intent(prefix + "action." + action, null, app, cls);
    }

    private Intent loadIntent(String filename) throws Exception {
        // Uses the service's own factory; the age test shows its intents load files of any age.
        return (Intent) call("createLoadIntent", app, filename);
    }

    private Intent defaultAgeLoadIntent(String filename) {
        // With no max-age extra, the service's default age limit applies.
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    private List<Intent> run(Intent intent) {
        // handleIntent runs the intent on the test thread, so the broadcasts are sent by the time
        // received drains them.
        Robolectric.buildIntentService(cls, intent).create().handleIntent();
        return received();
    }

    /** CANCEL reaches a service through onStartCommand, before its queued intent is handled. */
    private void cancelThenHandle(Intent intent) {
        IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(cls, intent).create();
        // CANCEL is delivered with start id 1 while the intent given to buildIntentService is
        // still unhandled, so the service sees the cancel first.
        service.get().onStartCommand(intent("CANCEL"), 0, 1);
        service.handleIntent();
    }

    private List<Intent> received() {
        // LocalBroadcastManager delivers through a main-looper handler, so the looper is idled
        // before reading.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> out = new ArrayList<>(received);
        received.clear();
        return out;
    }

    private Intent only(List<Intent> out, String broadcast, PlaylistStatus status) {
        // Exactly one broadcast must arrive; a null status means no STATUS extra is expected.
        assertEquals(1, out.size());
        Intent intent = named(out.get(0), broadcast);
        assertEquals(status == null ? null : status.name(), out.get(0).getStringExtra(EXTRA + "STATUS"));
        return intent;
    }

    private Intent named(Intent intent, String broadcast) {
        assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> out = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            out.add(item.url + "|" + item.title + "|" + item.description + "|" + item.type);
        }
        return out;
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call("getStatus|readStatus", app);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist|getLoadedPlaylist");
    }

    /** Calls the service's static method of one of the names (they differ between services). */
    private Object call(String names, Object... args) throws Exception {
        for (Method method : cls.getDeclaredMethods()) {
            // Matching uses the name list and the argument count only, not parameter types; the
            // first match found is invoked.
            if (Arrays.asList(names.split("\\|")).contains(method.getName()) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // The null receiver works only for static methods; invoking an instance method
                // this way throws NullPointerException.
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(names);
    }
}
