/*
 * Holds a playlist and two helpers with volatile state for work that may be cancelled.
 * PlaylistFile loads the JSON object of one of the app's files, from which the public constructor
 * builds a Playlist, or saves a Playlist with a fresh timestamp; PlaylistExpander adds tracks from
 * parallel arrays and build fills in the details. Their state moves only PENDING to RUNNING to
 * DONE, so it never overwrites CANCELLED, while a failed load or save sets FAILED.
 */
package com.velnovex.HaschakSistersSongsOffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, description, author, artwork and options, and its tracks.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(final String file, final String title, final String description, final String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final String title;
    public String description;
    public String author;
    public String artwork;
    public String options;
    public final List<Track> tracks = new ArrayList<>();

    Playlist(final String id, final String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist of a file that was loaded.
     */
    public Playlist(final PlaylistFile playlistFile, final Context context) {
        // optString gives the empty string for a missing key, so an object without id or title
        // still builds.
        this(playlistFile.json.optString("id"), playlistFile.json.optString("title"));
        final JSONObject json = playlistFile.json;
        description = json.optString("description");
        author = json.optString("author");
        artwork = json.optString("artwork");
        options = json.optString("options");
        // No tracks array leaves the list empty.
        final JSONArray array = json.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); i++) {
            final JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"), track.optString("trackType")));
        }
    }

    /**
     * A playlist saved as a JSON object in one of the app's files, with the time of saving.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile so a state set on another thread is seen by isCancelled.
         */
        volatile PlaylistFileState state = PlaylistFileState.PENDING;
        long timestamp;
        private JSONObject json;
        private Playlist playlist;

        /**
         * A file to load.
         */
        public PlaylistFile() {
        }

        /**
         * A file to save the playlist in.
         */
        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        private void start() {
            if (state == PlaylistFileState.PENDING) {
                state = PlaylistFileState.RUNNING;
            }
        }

        private void finish() {
            if (state == PlaylistFileState.RUNNING) {
                state = PlaylistFileState.DONE;
            }
        }

        /**
         * Reads the app's file of that name; FileNotFoundException when there is none.
         */
        void load(final Context context, final String name) throws IOException {
            // A second load or save on the same object leaves DONE as it is unless it fails.
            start();
            try {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name), "UTF-8"));
                try {
                    final String text = reader.readLine();
                    // An empty file reads as null, turned into "", which JSONObject rejects, so it
                    // fails like bad JSON.
                    json = new JSONObject(text != null ? text : "");
                } finally {
                    reader.close();
                }
                // A missing timestamp is a JSONException, so the load fails.
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                state = PlaylistFileState.FAILED;
                // JSONException is wrapped so callers handle one exception type;
                // FileNotFoundException passes through as itself.
                throw (e instanceof IOException ? (IOException) e : new IOException(e));
            }
            // Reached only on success, and then moves RUNNING to DONE.
            finish();
        }

        /**
         * Writes the playlist to the app's file of that name, with the time of saving.
         */
        void save(final Context context, final String name) throws IOException {
            start();
            try {
                // Set before building the object, so the field and the file hold the same time.
                timestamp = System.currentTimeMillis();
                final JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                // JSONObject.put with a null value removes the key, so unset details are left out
                // and load back as empty strings.
                json = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("artwork", playlist.artwork)
                        .put("options", playlist.options)
                        .put("timestamp", timestamp)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier playlist of that name; the single-line JSON
                // text lets load read it with one readLine.
                final OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException | JSONException e) {
                state = PlaylistFileState.FAILED;
                throw (e instanceof IOException ? (IOException) e : new IOException(e));
            }
            finish();
        }
    }

    /**
     * Builds a playlist with the given id, title and details from the tracks that addTracks adds.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        volatile ExpanderState state = ExpanderState.PENDING;
        String description;
        String author;
        String artwork;
        String options;
        private final Playlist playlist;

        public PlaylistExpander(final String id, final String title) {
            // The id and title are fixed here; the other details wait for build.
            playlist = new Playlist(id, title);
        }

        /**
         * Adds a track for each file, stopping when cancelled.
         */
        PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            // Cancellation is checked before each track, so cancel from another thread stops
            // within one track; the other arrays must be at least as long as files.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Copies the detail fields set on the expander, even when cancelled, and returns the
         * playlist as far as it got.
         */
        Playlist build() {
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.options = options;
            // DONE only from RUNNING: without addTracks the state stays PENDING, and a cancelled
            // expander stays CANCELLED.
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.DONE;
            }
            return playlist;
        }

        /**
         * From any state, including DONE.
         */
        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
