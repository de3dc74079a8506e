/*
 * Keeps a track file valid after every appended fix. The first write lays down header, point and
 * tail; each later write finds the tail at the end of the file, checks it byte for byte, and
 * writes the new point over it followed by the tail again. Subclasses only supply text, while this
 * class does the UTF-8 encoding, the file handling and the shared UTC time format. No locking is
 * done here.
 */
package com.jalvono.anchoralarm.track;

import android.location.Location;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Appends fixes to a track file that stays complete after every append. A new file gets the
 * header, the point and the closing tail; an existing file has its tail overwritten by the new
 * point followed by the tail again. Subclasses supply the three text parts; files are UTF-8.
 */
public abstract class TrackWriter {
    protected final File file;

    protected TrackWriter(File file) {
        this.file = file;
    }

    /** Text written once at the start of a new file. */
    protected abstract String header();

    /** Text for one fix. */
    protected abstract String point(Location location);

    /** Closing text that always ends the file. It must be the same on every call. */
    protected abstract String tail();

    /**
     * Appends the fix to the file, creating the file when missing or empty. The parent directory
     * must exist.
     *
     * @throws IOException when writing fails or an existing file does not end with the expected
     *                     tail; the file is then left unchanged
     */
    public void write(Location location) throws IOException {
        // Both texts are encoded before the file is touched, so the tail length used for the seek
        // counts bytes, not chars.
        byte[] pointBytes = point(location).getBytes(StandardCharsets.UTF_8);
        byte[] tailBytes = tail().getBytes(StandardCharsets.UTF_8);

        // An empty file counts as new, so a zero-length leftover gets a fresh header.
        if (!file.exists() || file.length() == 0) {
            byte[] headerBytes = header().getBytes(StandardCharsets.UTF_8);
            // FileOutputStream truncates the file, which loses nothing here because the file is
            // missing or empty.
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(headerBytes);
                out.write(pointBytes);
                out.write(tailBytes);
            }
            return;
        }

        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Example: a 500-byte file with a 37-byte tail gives position 463, where the tail must
            // start.
            long position = raf.length() - tailBytes.length;
            if (position < 0) {
                throw new IOException("Track file too short for its closing tail: " + file);
            }
            byte[] existingTail = new byte[tailBytes.length];
            raf.seek(position);
            raf.readFully(existingTail);
            // A mismatch is refused before anything is written, so a foreign or damaged file stays
            // untouched.
            if (!Arrays.equals(existingTail, tailBytes)) {
                throw new IOException("Track file does not end with the expected tail: " + file);
            }
            // Writing starts where the old tail began. The file only grows, because the same tail
            // follows the point.
            raf.seek(position);
            raf.write(pointBytes);
            raf.write(tailBytes);
        }
    }

    /**
     * Formats a time in milliseconds since the epoch as ISO 8601 UTC with milliseconds, e.g.
     * 2026-12-15T10:11:12.345Z.
     */
    protected static String formatTime(long millis) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
