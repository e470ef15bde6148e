package com.nordeto.rihannaalbummusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** An album's playlist: its id, title, four metadata fields and its tracks. */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String genre;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads and writes a playlist file in the app's files. The first line (the header) is the
     * time it was saved in ms; the rest is the playlist as JSON.
     */
    static class PlaylistLoader {
        enum LoaderState { READY, STARTED, RUNNING, DONE, FAILED, CANCELLED }

        /** Another thread may set CANCELLED at any time; the loader never overwrites it. */
        volatile LoaderState state = LoaderState.READY;
        /** Read by load, written by save. */
        long timestamp;
        private final Playlist playlist;
        private String filename;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the header; a missing file throws FileNotFoundException. */
        void load(Context context, String filename) throws IOException {
            this.filename = filename;
            try {
                timestamp = Long.parseLong(read(context, false));
            } catch (NumberFormatException e) {
                setState(LoaderState.FAILED);
                throw new IOException("No timestamp in " + filename, e);
            }
            setState(LoaderState.STARTED);
        }

        /** Reads the body of the file that load opened. */
        Playlist readPlaylist(Context context) throws IOException {
            String body = read(context, true);
            try {
                JSONObject json = new JSONObject(body);
                Playlist result = new Playlist(json.optString("id", null), json.optString("title", null));
                result.description = json.optString("description", null);
                result.artwork = json.optString("artwork", null);
                result.author = json.optString("author", null);
                result.genre = json.optString("genre", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                setState(LoaderState.DONE);
                return result;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Unreadable playlist in " + filename, e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        void save(Context context, String filename) throws IOException {
            this.filename = filename;
            setState(LoaderState.RUNNING);
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("author", playlist.author).put("genre", playlist.genre).put("tracks", tracks);
                timestamp = System.currentTimeMillis();
                writer.write(timestamp + "\n" + json + "\n");
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Cannot write playlist to " + filename, e);
            }
            setState(LoaderState.DONE);
        }

        /** Returns the header line, or with body the rest of the file. */
        private String read(Context context, boolean body) throws IOException {
            setState(LoaderState.RUNNING);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String header = reader.readLine();
                if (!body) {
                    return header;
                }
                StringBuilder rest = new StringBuilder();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    rest.append(line).append('\n');
                }
                return rest.toString();
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** The header is read and the body not yet. */
        boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }

    /** Builds a playlist from parallel arrays of files, titles, descriptions and track types. */
    static class PlaylistExpander {
        public String description;
        public String artwork;
        public String author;
        public String genre;
        private final Playlist playlist;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.READY;

        PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /** One track per file; the other arrays must be at least as long. Stops once cancelled. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(PlaylistLoader.LoaderState.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            setState(PlaylistLoader.LoaderState.STARTED);
            return this;
        }

        /** Returns null once cancelled. */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.genre = genre;
            setState(PlaylistLoader.LoaderState.DONE);
            return playlist;
        }

        private void setState(PlaylistLoader.LoaderState newState) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = newState;
            }
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Tracks are added and the playlist not yet built. */
        boolean isStarted() {
            return state == PlaylistLoader.LoaderState.STARTED;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
