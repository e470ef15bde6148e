package com.nordeto.rihannaalbummusic;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric: launches each album screen from its launcher intent, runs the
 * services the screen starts, and prints the tracks the screen lists.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlbumScreenTest.bindCache();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            AlbumActivity screen = AlbumScreenTest.launch(info.activityInfo.name.replaceAll(".*\\.", ""));
            AlbumScreenTest.runStartedServices();
            ListView list = screen.findViewById(R.id.album_tracks);
            System.out.println(screen.getTitle() + " (" + info.activityInfo.name + ")");
            for (int i = 0; i < list.getCount(); i++) {
                AudioItem item = (AudioItem) list.getItemAtPosition(i);
                System.out.println("  " + (i + 1) + ". " + item.title + "  " + item.url);
            }
        }
        AlbumScreenTest.closeAll();
    }
}
