/*
 * Drives an album's track list and track-info dialog from three sources: local broadcasts from the
 * playlist service, a bound cache service, and a worker thread that reads tags. onCreate registers
 * the receiver, starts the playlist load and binds the cache, and the receiver then either asks
 * for an expansion or refills the adapter from the subclass's playlist. A click shows progress
 * dialog 3 and starts lookupTrack, whose outcome runnables, built by the subclass, fill the shared
 * track fields through clearTrackInfo, fillTrackInfo and setPlaybackOptions before showing dialog
 * 2. onDestroy undoes the registration and the binding.
 */
package com.nordeto.rihannaalbummusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * An album screen: loads the album's playlist through its playlist service (expanding it from the
 * album's arrays the first time), lists the tracks, and shows a track's tags in dialog 2, from
 * which the track is downloaded, its download cancelled or its cached file deleted.
 * Each album's screen names its service, files, arrays and helper classes.
 */
abstract class AlbumActivity extends Activity {
   /**
    * Prefix of the extra keys on the expand intent; the service has to read the same full keys,
    * such as this prefix followed by FILES_RES_ID.
    */
   private static final String EXTRA_PREFIX = "com.nordeto.rihannaalbummusic.PlaylistManager.extra.";

   /**
    * Album id, also used as the id of the Playlist seeded in expandPlaylist and inside both
    * per-album file names.
    */
   private final String albumId;
   /**
    * Prepended to the three broadcast actions in the filter and to the expand action, so it must
    * match the prefix that the playlist service sends and accepts.
    */
   private final String actionPrefix;
   private final Class<?> playlistService;
   private final int titleResId, filesResId, titlesResId, descriptionsResId, trackTypesResId;
   private final String playlistFilename;
   private final String cacheFilename;

   /**
    * Left by a chooser listener's onError; the dismiss listener in runPlaybackAction shows it once
    * as a toast and then resets it to null.
    */
   String chooserErrorMessage;
   /**
    * Written on the UI thread by the outcome runnables and read by fillTrackInfo and
    * onCreateDialog; an empty value means its line is left out.
    */
   String trackTitle = "", trackArtist = "", trackAlbum = "", trackGenre = "", trackComment = "", trackDescription = "";
   /**
    * False until an outcome runnable has filled the fields; while it is false, onCreateDialog
    * returns null for dialog 2.
    */
   boolean trackInfoReady;
   private String[] trackInfo = new String[0];
   /** The string id of dialog 2's action: download, cancel download or delete; 0 for none. */
   private int playbackAction;
   /**
    * Track of the last click; setPlaybackOptions and runPlaybackAction both act on it.
    */
   private AudioItem selectedItem;
   private ArrayAdapter<AudioItem> tracks;
   /**
    * Null until the binding connects and after it drops; lookupTrack then treats every track as
    * not cached, and setPlaybackOptions offers no action.
    */
   private AudioCacheService cacheService;

   private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // PLAYLIST_NOT_LOADED asks for an expansion, while the other two registered actions,
         // loaded and expanded, both refresh the list.
         if((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
            expandPlaylist();
         } else {
            listTracks();
         }
      }
   };

   private final ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      @SuppressWarnings("unchecked")
      public void onServiceConnected(ComponentName name, IBinder binder) {
         cacheService = ((ServiceBinder<AudioCacheService>)binder).getService();
         // Selects this album's cache file on the shared service each time the binding connects.
         cacheService.switchCacheFile(cacheFilename);
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheService = null;
      }
   };

   AlbumActivity(String albumId, String actionPrefix, Class<?> playlistService, int titleResId,
         int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
      this.albumId = albumId;
      this.actionPrefix = actionPrefix;
      this.playlistService = playlistService;
      this.titleResId = titleResId;
      this.filesResId = filesResId;
      this.titlesResId = titlesResId;
      this.descriptionsResId = descriptionsResId;
      this.trackTypesResId = trackTypesResId;
      // Example: albumId "471013" gives Audio471013.playlist here and Audio471013.cache on the
      // next line.
      this.playlistFilename = "Audio" + albumId + ".playlist";
      this.cacheFilename = "Audio" + albumId + ".cache";
   }

   abstract Intent createLoadIntent(String filename);

   abstract Playlist getPlaylist();

   abstract void setPlaylist(Playlist playlist);

   abstract Chooser.ChooserListener createChooserListener(AudioItem item);

   abstract ExpandCallback createExpandCallback(AudioItem item);

   /** Runs when the track is not in the cache. */
   abstract Runnable createNotCachedRunnable(AudioItem item);

   /** Runs when reading the track's tags failed. */
   abstract Runnable createLookupFailedRunnable();

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.album);
      // Overrides getView so each row shows the item's title field instead of its toString().
      tracks = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1) {
         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView)super.getView(position, convertView, parent);
            view.setText(getItem(position).title);
            return view;
         }
      };
      ListView list = (ListView)findViewById(R.id.album_tracks);
      list.setAdapter(tracks);
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Dialog 3 is shown before the lookup starts, and the outcome runnables remove it when
            // the lookup ends.
            selectedItem = tracks.getItem(position);
            showDialog(3);
            lookupTrack(selectedItem);
         }
      });
      // The broadcasts carry CATEGORY_DEFAULT, which the filter must list to match.
      IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
      filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Registered before the load is started so that the service's answer to that load can be
      // received.
      LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
      startService(createLoadIntent(playlistFilename));
      // Binding is asynchronous, so cacheService may still be null when the first clicks arrive.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
   }

   @Override
   protected void onDestroy() {
      // Mirrors the registration and binding made in onCreate.
      LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
      unbindService(cacheConnection);
      super.onDestroy();
   }

   /** Seeds the album's playlist and has the service fill it from the arrays, then save it. */
   private void expandPlaylist() {
      setPlaylist(new Playlist(albumId, getString(titleResId)));
      Intent intent = new Intent(actionPrefix + "action.EXPAND", null, this, playlistService);
      intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesResId);
      intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesResId);
      intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsResId);
      intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackTypesResId);
      intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilename);
      intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
      startService(intent);
   }

   private void listTracks() {
      Playlist playlist = getPlaylist();
      // A null playlist leaves the list unchanged; otherwise clear followed by addAll replaces the
      // rows instead of appending, so repeated broadcasts cause no duplicates.
      if(playlist != null) {
         tracks.clear();
         tracks.addAll(playlist.tracks);
      }
   }

   /** Reads the cached file's tags off the main thread, then runs the result on it. */
   private void lookupTrack(final AudioItem item) {
      // Worked out on the UI thread before the worker starts; a null path means the service is
      // unbound or the file is not downloaded.
      final String path = cacheService != null && cacheService.isDownloaded(item.url) ? cacheService.getCachePath(item.url) : null;
      new Thread(new Runnable() {
         @Override
         public void run() {
            if(path == null) {
               // Not being cached is not treated as an error: the subclass's runnable handles the
               // track without tags.
               runOnUiThread(createNotCachedRunnable(item));
               return;
            }
            try {
               MediaMetadataRetriever retriever = new MediaMetadataRetriever();
               final ExpandResult result;
               try {
                  // If setDataSource or a read throws, finally still releases the retriever, and
                  // the outer catch posts the lookup-failed runnable.
                  retriever.setDataSource(path);
                  result = new ExpandResult(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
               } finally {
                  retriever.release();
               }
               // Created on the worker thread but run only through runOnUiThread, since it touches
               // dialogs and activity fields.
               final ExpandCallback callback = createExpandCallback(item);
               runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     // result is never null on this path, so the callbacks' null branch is not
                     // reached from here.
                     callback.onResult(result);
                  }
               });
            } catch(Exception e) {
               runOnUiThread(createLookupFailedRunnable());
            }
         }
      }).start();
   }

   private static String tag(MediaMetadataRetriever retriever, int key) {
      // extractMetadata returns null for a missing tag; the empty string makes fillTrackInfo drop
      // that line.
      String value = retriever.extractMetadata(key);
      return value == null ? "" : value;
   }

   /** Clears the track info, so dialog 2 is built anew. */
   void clearTrackInfo() {
      trackInfoReady = false;
      trackTitle = trackArtist = trackAlbum = trackGenre = trackComment = trackDescription = "";
      trackInfo = new String[0];
      // Dropping the managed dialog makes the next showDialog(2) call onCreateDialog again instead
      // of reusing the old title and message.
      removeDialog(2);
   }

   /** Fills dialog 2's lines from the track fields; empty fields get no line. */
   void fillTrackInfo() {
      // Example: artist "A", album "", genre "", comment "" and description "D" give two lines,
      // the formatted artist label and "D"; comment and description carry no label.
      String[] lines = {label(R.string.track_artist, trackArtist), label(R.string.track_album, trackAlbum),
            label(R.string.track_genre, trackGenre), trackComment, trackDescription};
      List<String> filled = new ArrayList<String>();
      for(String line : lines) {
         if(!TextUtils.isEmpty(line)) {
            filled.add(line);
         }
      }
      trackInfo = filled.toArray(new String[0]);
   }

   private String label(int resId, String value) {
      return TextUtils.isEmpty(value) ? "" : getString(resId, value);
   }

   /** Sets dialog 2's action from the selected track's state in the cache. */
   void setPlaybackOptions() {
      if(cacheService == null) {
         playbackAction = 0;
         return;
      }
      // Status is checked first, so a queued or running download offers cancel before isDownloaded
      // is even asked.
      CacheItem.Status status = cacheService.getCacheItem(selectedItem.url).status;
      if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
         playbackAction = R.string.cancel_download;
      } else if(cacheService.isDownloaded(selectedItem.url)) {
         playbackAction = R.string.delete;
      } else {
         playbackAction = R.string.download;
      }
   }

   void downloadAudio(AudioItem item, ChosenItem chosenItem) {
      // Only the OVERWRITE bit of the chosen item's flags is passed on; flags with that bit set
      // give true, any other flags give false.
      cacheService.startDownload(item.url, (chosenItem.flags & ChosenItem.OVERWRITE) != 0, false, null);
   }

   private void runPlaybackAction() {
      if(playbackAction == R.string.download) {
         // Copied so the chooser and its listener keep this track even if another click changes
         // selectedItem while the chooser is open.
         final AudioItem item = selectedItem;
         new Chooser(this, item, createChooserListener(item)).show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
               if(chooserErrorMessage != null) {
                  Toast.makeText(AlbumActivity.this, chooserErrorMessage, Toast.LENGTH_LONG).show();
                  chooserErrorMessage = null;
               }
            }
         });
      } else if(playbackAction == R.string.cancel_download) {
         // Cancel and delete act at once, with no further confirmation.
         cacheService.cancelDownload(selectedItem.url);
      } else if(playbackAction == R.string.delete) {
         cacheService.deleteCachedFile(selectedItem.url);
      }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Id 3 is the indeterminate progress dialog shown while a lookup runs.
      if(id == 3) {
         ProgressDialog progress = new ProgressDialog(this);
         progress.setIndeterminate(true);
         progress.setMessage(getString(R.string.reading_track_info));
         return progress;
      }
      // Without track info (e.g. when restored after a restart) dialog 2 is not made.
      if(id != 2 || !trackInfoReady) {
         return null;
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(trackTitle)
            .setMessage(TextUtils.join("\n", trackInfo))
            .setNegativeButton(R.string.close, null);
      // Zero means the cache was unbound when the options were set, so only Close is offered.
      if(playbackAction != 0) {
         builder.setPositiveButton(playbackAction, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               runPlaybackAction();
            }
         });
      }
      return builder.create();
   }
}
