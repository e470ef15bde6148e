/*
 * Handles playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread
 * and reports each outcome through local broadcasts. Each stage records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static helpers can check progress
 * without a service instance. A successful LOAD or EXPAND replaces the static currentPlaylist,
 * which EXPAND and SAVE then read. CANCEL is handled on the main thread in onStartCommand, which
 * flags the cancelled field and the current loader and expander; the worker checks these after
 * each stage.
 */
package com.nordeto.rihannaalbummusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService {
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
    * writes these fields on the worker thread.
    */
   private volatile PlaylistStatus status;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Once a CANCEL sets this, it stays true for the rest of this service instance.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcaster;
   /**
    * Static so the playlist outlives each service instance, since an IntentService stops itself
    * once its queue is empty.
    */
   private static Playlist currentPlaylist;

   public Audio471013_PlaylistManager() {
      super("Audio471013_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // The preferences file is named by the action prefix without its trailing dot, the same file
      // setStatus writes to.
      SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         // A stored string that is not a PlaylistStatus constant name makes valueOf throw
         // IllegalArgumentException.
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   static boolean isExpanding(ContextWrapper contextWrapper) {
      return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * Each helper reads the stored status once, so both comparisons test the same value.
    */
   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences(this.getActionPrefix().substring(0, this.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if(prefsEditor != null) {
            prefsEditor.putString("STATUS", newStatus.name());
            // commit writes synchronously, so the stored status is in place before any broadcast
            // that follows a call.
            prefsEditor.commit();
         }
      }

   }

   /**
    * A null filename or playlist id is left out of the extras instead of being sent as null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(this.getActionPrefix() + "broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // All failures share one action, so receivers tell them apart by this status, such as
      // ERROR_LOADING, CANCELLED_EXPANDING or ERROR_SAVING.
      broadcastIntent.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         broadcastIntent.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         broadcastIntent.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcaster.sendBroadcast(broadcastIntent);
   }

   /**
    * Returns a playlist only when the loader finishes without cancel or failure and the file is
    * young enough. Otherwise it returns null and sets ERROR_LOADING, NOT_FOUND or STALE, or leaves
    * LOADING in place after a cancel.
    */
   private Playlist loadPlaylist(String loadFilename, long maxAgeMillis) {
      Playlist result = null;
      // The loader is stored in the field before loading so that onStartCommand and onDestroy can
      // mark it cancelled mid-load.
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            // now is taken before the load, so the time spent reading the file does not count
            // toward its age.
            long now = System.currentTimeMillis();
            this.loader.load(this, loadFilename);
            if(this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               long fileAgeMillis = now - this.loader.timestamp;
               // A maxAgeMillis of 0 or less turns the check off. With 86,400,000 ms, a file
               // stamped 2 h earlier has age 7,200,000 and becomes FRESH; one stamped 25 h
               // earlier, or later than now (negative age), becomes STALE and is not read.
               if(maxAgeMillis <= 0L || fileAgeMillis >= 0L && fileAgeMillis <= maxAgeMillis) {
                  result = this.loader.readPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService is told before the caller stores currentPlaylist and broadcasts
                  // PLAYLIST_LOADED.
                  AudioService.onPlaylistLoaded(result);
               } else {
                  this.setStatus(PlaylistStatus.STALE);
               }
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return result;
   }

   /**
    * Writes the playlist through a new loader. Success sets SAVED and broadcasts PLAYLIST_SAVED
    * with the filename; bad input or an IOException sets ERROR_SAVING and broadcasts an error.
    */
   private void savePlaylist(Playlist playlist, String saveFilename) {
      if(playlist == null || saveFilename == null || "".equals(saveFilename)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(saveFilename, null);
         return;
      }

      this.setStatus(PlaylistStatus.SAVING);
      // The save's loader replaces the field, so a CANCEL flags it, but onDestroy leaves it alone
      // while status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if(this.loader != null) {
         try {
            this.loader.save(this, saveFilename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent1 = new Intent();
            broadcastIntent1.setAction(this.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcastIntent1.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent1.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.FILENAME", saveFilename);
            this.broadcaster.sendBroadcast(broadcastIntent1);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(saveFilename, null);
         }
      }

   }

   /**
    * Shared start of every action and broadcast name; without its trailing dot it also names the
    * status preferences file.
    */
   public static String getActionPrefix() {
      return "com.nordeto.rihannaalbummusic.Audio471013.PlaylistManager" + ".";
   }

   /**
    * A max age of 0 turns off the age check in loadPlaylist, so the file is read however old it
    * is.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio471013_PlaylistManager.class);
      intent.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         final String action = intent.getAction();
         if((getActionPrefix() + "action.LOAD").equals(action)) {
            // LOADING is stored before the filename check, so even a rejected request passes
            // through LOADING before ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 24 h, 24*60*60*1000 = 86,400,000 ms.
            long maxAgeMs = intent.getLongExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
            if(filename == null || "".equals(filename)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
               return;
            }

            Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMs);
            // Cancellation outranks the result: a playlist that was read successfully is still
            // dropped if any cancel flag was set during the load.
            if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(filename, null);
               return;
            }

            if(loadedPlaylist != null) {
               if(loadedPlaylist != null) {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(this.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // currentPlaylist is stored before the broadcast, so receivers that call
                  // getCurrentPlaylist see the new playlist.
                  currentPlaylist = loadedPlaylist;
                  broadcastIntent.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.FILENAME", filename);
                  broadcastIntent.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                  this.broadcaster.sendBroadcast(broadcastIntent);
               }

               return;
            }

            // Reached when loading ended without a cancel and without a playlist; the status extra
            // gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
            Intent broadcastIntent1 = new Intent();
            broadcastIntent1.setAction(this.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent1.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent1.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent1.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(broadcastIntent1);
         } else {
            String[] titlesArray;
            if((getActionPrefix() + "action.EXPAND").equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               // EXPAND works on currentPlaylist, so a LOAD or setCurrentPlaylist must come first.
               Playlist returnPlaylist = currentPlaylist;
               if(returnPlaylist == null) {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, null);
                  return;
               }

               String playlistId = returnPlaylist.id;
               Playlist expandedPlaylist = null;
               String[] filesArray = null;
               titlesArray = null;
               String[] typesArray = null;
               String[] descriptionsArray = null;
               boolean saveAfter = false;
               // Each array id defaults to 0 when absent, and getStringArray throws
               // Resources.NotFoundException for an id it cannot resolve, so callers must send all
               // four.
               int filesArrayResId = intent.getIntExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesArrayResId = intent.getIntExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsArrayResId = intent.getIntExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int typesArrayResId = intent.getIntExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String saveFilename = intent.getStringExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.FILENAME");
               // For an empty filename saveAfter stays false; a null filename still reads the
               // flag, and savePlaylist then reports ERROR_SAVING.
               if(!"".equals(saveFilename)) {
                  saveAfter = intent.getBooleanExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfter);
               }

               // A CANCEL that arrived earlier stops the expansion before any resources are read.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, returnPlaylist.id);
                  return;
               } else if(returnPlaylist != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // The expander keeps the loaded playlist's id and title, and the next lines
                     // copy its description, artwork, author and genre before tracks are added
                     // from the four resource arrays.
                     this.expander = new Playlist.PlaylistExpander(returnPlaylist.id, returnPlaylist.title);
                     if(this.expander != null) {
                        filesArray = resources.getStringArray(filesArrayResId);
                        titlesArray = resources.getStringArray(titlesArrayResId);
                        descriptionsArray = resources.getStringArray(descriptionsArrayResId);
                        typesArray = resources.getStringArray(typesArrayResId);
                        this.expander.description = returnPlaylist.description;
                        this.expander.artwork = returnPlaylist.artwork;
                        this.expander.author = returnPlaylist.author;
                        this.expander.genre = returnPlaylist.genre;
                        expandedPlaylist = this.expander.addTracks(filesArray, titlesArray, descriptionsArray, typesArray).build();
                     }
                  }
               }

               // A cancel during addTracks or build is checked before the null-result test, so it
               // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(expandedPlaylist != null) {
                  // Order: status EXPANDED, AudioService notified, currentPlaylist replaced and
                  // PLAYLIST_EXPANDED sent, then the optional save, which moves the status to
                  // SAVING and then SAVED or ERROR_SAVING.
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  if(expandedPlaylist != null) {
                     Intent broadcastIntent2 = new Intent();
                     broadcastIntent2.setAction(this.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                     broadcastIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expandedPlaylist;
                     broadcastIntent2.putExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     this.broadcaster.sendBroadcast(broadcastIntent2);
                  }

                  if(saveAfter) {
                     this.savePlaylist(expandedPlaylist, saveFilename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else if((getActionPrefix() + "action.SAVE").equals(action)) {
               this.setStatus(PlaylistStatus.SAVING);
               // savePlaylist sets SAVING again; a null currentPlaylist or a missing filename ends
               // in ERROR_SAVING.
               this.savePlaylist(currentPlaylist, intent.getStringExtra("com.nordeto.rihannaalbummusic.PlaylistManager.extra.FILENAME"));
            } else if((getActionPrefix() + "action.CANCEL").equals(action)) {
               // cancelling is handled in onStartCommand
            }
         }
      }

   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Created here because every broadcast comes from onHandleIntent, which runs only after
      // onCreate.
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread even while the worker is busy, so CANCEL takes effect at once
      // instead of waiting in the queue behind the work it should stop.
      if(intent != null) {
         String action = intent.getAction();
         if((getActionPrefix() + "action.CANCEL").equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               // Only the current loader and expander are flagged; a later LOAD or EXPAND creates
               // new ones, but the cancelled field stays set.
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // super.onStartCommand still queues this CANCEL intent, and onHandleIntent does
            // nothing with it.
            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy() {
      // While status is SAVING the loader is not flagged, so teardown does not mark a save
      // cancelled; a started or running load is flagged.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isStarted() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Lets other code read the playlist that EXPAND and SAVE work on.
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Lets other code set the playlist that a later EXPAND or SAVE uses.
    */
   static void setCurrentPlaylist(Playlist p) {
      currentPlaylist = p;
   }
}
