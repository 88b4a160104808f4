/*
 * Holds a playlist's metadata and its track list, with two subclasses that fill those fields in.
 * VersionedFileReader stores the fields as a binary file led by a version number and rebuilds them
 * on read, checking the version first and stopping between tracks once its state becomes
 * CANCELLED. VersionedFileExpander appends tracks from parallel arrays and then copies itself into
 * a plain Playlist with build. Both states are volatile, so another thread can cancel work in
 * progress by writing the state field. The private copy constructor turns either worker back into
 * a Playlist with its own track list.
 */
package did.chicapps.christomlin;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. VersionedFileReader reads and writes it as a private file that starts
 * with a version number, and VersionedFileExpander builds its tracks. Both carry the playlist's
 * fields while they work on them.
 */
public class Playlist {
    /**
     * All four fields are final, so a copied playlist can share Track objects with its source.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String fileType;
    public String title;
    public String subtitle;
    public String description;
    public String artworkUri;
    /**
     * This starts as an empty list, so addTracks can append without any setup.
     */
    public List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * The track list is copied into a new ArrayList, so later adds to the source don't reach the
     * copy, while the Track objects themselves are shared.
     */
    private Playlist(Playlist playlist) {
        this.id = playlist.id;
        this.fileType = playlist.fileType;
        this.title = playlist.title;
        this.subtitle = playlist.subtitle;
        this.description = playlist.description;
        this.artworkUri = playlist.artworkUri;
        this.tracks = new ArrayList<>(playlist.tracks);
    }

    /**
     * Builds a Playlist that holds a copy of the reader's fields through the copy constructor.
     */
    public Playlist(VersionedFileReader reader, Context context) {
        this(reader);
    }

    public static class VersionedFileReader extends Playlist {
        /**
         * The first int of every file must equal this before any other field is read.
         */
        static final int VERSION = 1;

        public enum State {
            PENDING, RUNNING, DONE, CANCELLED, FAILED
        }

        /**
         * A CANCELLED written from another thread is seen by a running read because the field is
         * volatile.
         */
        public volatile State state = State.PENDING;
        /**
         * The time of the last write, in milliseconds.
         */
        public long lastUpdated;

        public VersionedFileReader() {
        }

        public VersionedFileReader(Playlist playlist) {
            super(playlist);
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        /**
         * Reads the app's private file. The read stops once state is set to CANCELLED, and a file
         * of another version leaves it FAILED.
         */
        public void read(Context context, String filename) throws IOException {
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                // Only PENDING moves to RUNNING, so a reader cancelled before the read starts
                // stays CANCELLED.
                if (this.state == State.PENDING) {
                    this.state = State.RUNNING;
                }
                if (in.readInt() != VERSION) {
                    this.state = State.FAILED;
                    return;
                }
                // Fields are read in exactly the order write emits them, and changing the order on
                // either side misreads every later field.
                this.lastUpdated = in.readLong();
                this.id = in.readUTF();
                this.fileType = in.readUTF();
                this.title = in.readUTF();
                this.subtitle = in.readUTF();
                this.description = in.readUTF();
                this.artworkUri = in.readUTF();
                this.tracks = new ArrayList<>();
                // Cancellation is checked only between tracks, so a cancelled read keeps the
                // tracks read so far. A count of 0 or less reads no tracks.
                for (int count = in.readInt(); count > 0 && !this.isCancelled(); --count) {
                    this.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // A cancel that lands after the last track still wins over DONE.
                if (!this.isCancelled()) {
                    this.state = State.DONE;
                }
            } finally {
                in.close();
            }
        }

        /**
         * Writes the app's private file, stamped with the time of the write.
         */
        public void write(Context context, String filename) throws IOException {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                // The stamp is taken at write time, and PlaylistManager measures a loaded
                // playlist's age from it.
                this.lastUpdated = System.currentTimeMillis();
                out.writeInt(VERSION);
                out.writeLong(this.lastUpdated);
                writeString(out, this.id);
                writeString(out, this.fileType);
                writeString(out, this.title);
                writeString(out, this.subtitle);
                writeString(out, this.description);
                writeString(out, this.artworkUri);
                out.writeInt(this.tracks.size());
                for (Track track : this.tracks) {
                    writeString(out, track.file);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.type);
                }
                // State becomes DONE whatever it was before, including CANCELLED.
                this.state = State.DONE;
            } finally {
                out.close();
            }
        }

        /**
         * A missing value is written as an empty string.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            // Null fields come back as empty strings after read. A string whose encoding exceeds
            // 65535 bytes makes writeUTF throw UTFDataFormatException, which is an IOException.
            out.writeUTF(value != null ? value : "");
        }
    }

    public static class VersionedFileExpander extends Playlist {
        public enum State {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /**
         * This is volatile so a cancel from another thread is seen inside the addTracks loop.
         */
        public volatile State state = State.PENDING;

        public VersionedFileExpander(String id, String fileType) {
            this.id = id;
            this.fileType = fileType;
        }

        public void cancel() {
            this.state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        /**
         * Adds one track per file, taking the same index of the other arrays. It stops once
         * cancelled.
         */
        public VersionedFileExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so an expander cancelled before this call stays
            // CANCELLED and adds nothing.
            if (this.state == State.PENDING) {
                this.state = State.RUNNING;
            }
            // The loop is bounded by files.length only. With 3 files and 2 titles, titles[2]
            // throws ArrayIndexOutOfBoundsException, and tracks are appended after any already in
            // the list.
            for (int i = 0; i < files.length && !this.isCancelled(); ++i) {
                this.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            // A cancelled expander stays CANCELLED but still returns a Playlist with the tracks
            // added so far, so callers check isCancelled to tell the two apart.
            if (!this.isCancelled()) {
                this.state = State.DONE;
            }
            // The copy has its own track list, so tracks added to the expander later don't reach
            // it.
            return new Playlist(this);
        }
    }
}
