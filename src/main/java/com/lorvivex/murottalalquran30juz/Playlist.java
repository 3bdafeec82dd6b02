/*
 * Defines the playlist model and two workers that produce it. PlaylistLoader turns a JSON file in
 * the app's private storage into a Playlist, and writes one back. PlaylistExpander builds one from
 * parallel resource arrays. Both keep a volatile state that another thread may change to stop the
 * work, and the worker checks it between steps. A loader must finish load before createPlaylist,
 * and save needs the constructor that takes a playlist.
 */
package com.lorvivex.murottalalquran30juz;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A playlist: its metadata and its tracks. */
public class Playlist {
    public String id;
    public String title;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    public List<AudioItem> tracks = Collections.emptyList();

    /**
     * Reads and writes a playlist file, a JSON object in the app's private files, with the time it
     * was saved. Its state can be set to STOP from another thread; a load then ends early.
     */
    static class PlaylistLoader {
        enum LoaderState { IDLE, LOADING, SAVING, STOP, CANCELLED, DONE }

        /**
         * Volatile so that a STOP written by another thread is seen by the next check inside load.
         * load and save only change the state while it still holds their own value, so a STOP set
         * from outside is not overwritten by DONE.
         */
        volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        long timestamp;
        private final Playlist playlist;
        /**
         * Stays null until a load reads the whole file; createPlaylist reads from it.
         */
        private JSONObject loaded;

        PlaylistLoader() {
            // Leaves playlist null, so a loader built this way is only for load and
            // createPlaylist.
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file is a FileNotFoundException. */
        void load(Context context, String filename) throws IOException {
            // A STOP set before the call skips the read completely and leaves the state STOP.
            if (state == LoaderState.STOP) {
                return;
            }
            state = LoaderState.LOADING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(context.getFileStreamPath(filename)), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The STOP check runs once per line, so a stop during the read becomes
                    // CANCELLED and the text read so far is thrown away.
                    if (state == LoaderState.STOP) {
                        state = LoaderState.CANCELLED;
                        return;
                    }
                    text.append(line).append('\n');
                }
            }
            try {
                loaded = new JSONObject(text.toString());
                // A file without a numeric "timestamp" fails as an IOException, the same as text
                // that is not JSON.
                timestamp = loaded.getLong("timestamp");
            } catch (JSONException e) {
                throw new IOException("Invalid playlist file " + filename, e);
            }
            // A STOP set after the last line leaves the state STOP even though the file was read.
            if (state == LoaderState.LOADING) {
                state = LoaderState.DONE;
            }
        }

        /**
         * "id", "tracks" and each track's "uri" are required, and a missing one fails as an
         * IOException. Every other field falls back to "" through optString.
         */
        Playlist createPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist();
                result.id = loaded.getString("id");
                result.title = loaded.optString("title");
                result.author = loaded.optString("author");
                result.imageUrl = loaded.optString("imageUrl");
                result.description = loaded.optString("description");
                result.link = loaded.optString("link");
                JSONArray items = loaded.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>(items.length());
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    tracks.add(new AudioItem(item.getString("uri"), item.optString("title"),
                            item.optString("description"), item.optString("type")));
                }
                result.tracks = tracks;
                return result;
            } catch (JSONException e) {
                throw new IOException("Invalid playlist", e);
            }
        }

        /** Writes the playlist with the current time; the file is replaced whole or not at all. */
        void save(Context context, String filename) throws IOException {
            // The state is SAVING from here until the finally block, and isSaving reports this.
            state = LoaderState.SAVING;
            try {
                JSONObject json = new JSONObject();
                // Write the save time as currentTimeMillis, which load later reads back as the
                // timestamp.
                json.put("timestamp", System.currentTimeMillis());
                // A null field is left out of the object by JSONObject.put, so it reads back as
                // "". A null id, however, makes the file fail its next load.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("description", playlist.description);
                json.put("link", playlist.link);
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("uri", track.uri).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                json.put("tracks", items);
                File file = context.getFileStreamPath(filename);
                File temporary = new File(file.getPath() + ".tmp");
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(temporary), StandardCharsets.UTF_8)) {
                    writer.write(json.toString());
                }
                if (!temporary.renameTo(file)) {
                    temporary.delete();
                    throw new IOException("Unable to write " + file);
                }
            } catch (JSONException e) {
                throw new IOException("Invalid playlist", e);
            } finally {
                // The state leaves SAVING whether the save worked or threw, so isSaving turns
                // false either way. A STOP set during the save is kept.
                if (state == LoaderState.SAVING) {
                    state = LoaderState.DONE;
                }
            }
        }

        boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        boolean isStopped() {
            return state == LoaderState.STOP;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }

    /** Builds a playlist's tracks from the four resource arrays; can be cancelled meanwhile. */
    static class PlaylistExpander {
        /**
         * Moves from PENDING to RUNNING when build starts, then to FINISHED when it ends, unless
         * cancel has set CANCELLED, which no step ever overwrites.
         */
        private enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        String author;
        String imageUrl;
        String description;
        String link;
        private final String id;
        private final String title;
        private volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Starts empty, so a build with no setTracks call gives a playlist with no tracks and
         * never touches the other, still-null arrays.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The four arrays are matched by index. files sets the number of tracks, and the other
         * three may be shorter.
         */
        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** Returns the playlist, or null once cancelled. */
        Playlist build() {
            // The check and the move to RUNNING share cancel's lock, so a cancel cannot land
            // between them and then be overwritten.
            synchronized (this) {
                if (state == ExpanderState.CANCELLED) {
                    return null;
                }
                state = ExpanderState.RUNNING;
            }
            List<AudioItem> tracks = new ArrayList<>(files.length);
            for (int i = 0; i < files.length; i++) {
                // Checked before each track, so a cancel stops the build within one track.
                if (state == ExpanderState.CANCELLED) {
                    return null;
                }
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.tracks = tracks;
            // Under the lock, FINISHED replaces only RUNNING and never a cancel that arrived
            // during the loop.
            synchronized (this) {
                if (state == ExpanderState.RUNNING) {
                    state = ExpanderState.FINISHED;
                }
            }
            // A cancel that arrives after the finish still makes this build return null.
            return state == ExpanderState.CANCELLED ? null : playlist;
        }

        private static String entry(String[] array, int index) {
            // Pads a shorter array: with three files and two titles, the third track's title is
            // "".
            return index < array.length ? array[index] : "";
        }

        synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        boolean isPending() {
            return state == ExpanderState.PENDING;
        }
    }
}
