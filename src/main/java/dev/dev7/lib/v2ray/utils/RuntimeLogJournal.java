/*
 * Keeps a size-bounded plain-text log in the app's private files directory. append writes one
 * timestamped line per entry and then trims the file, readTail returns the end of the text, and
 * clear deletes the file. All three public methods synchronize on the class, so appends, trims and
 * reads in one process never interleave.
 */
package dev.dev7.lib.v2ray.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public final class RuntimeLogJournal {
    private static final String FILE_NAME = "minovel_public_vpn_runtime.log";
    /**
     * Once the file grows past 65536 bytes, trimIfNeeded rewrites it so that only the last 32768
     * bytes remain.
     */
    private static final int MAX_BYTES = 64 * 1024;

    private RuntimeLogJournal() {
    }

    public static synchronized void clear(final Context context) {
        final File file = logFile(context);
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    public static synchronized void append(final Context context, final String scope, final String message) {
        final File file = logFile(context);
        if (file == null) {
            return;
        }
        // Scope and message are trimmed and null becomes empty. Line breaks become spaces so each
        // entry stays one line, e.g. "a\nb" is written as "a b".
        final String line = System.currentTimeMillis() + " [" + safe(scope) + "] " +
                safe(message).replace('\n', ' ').replace('\r', ' ') + "\n";
        try (FileOutputStream stream = new FileOutputStream(file, true)) {
            stream.write(line.getBytes(StandardCharsets.UTF_8));
            stream.flush();
        } catch (Exception ignored) {
            // If the write fails, the entry is dropped and trimming is skipped.
            return;
        }
        trimIfNeeded(file);
    }

    public static synchronized String readTail(final Context context, final int maxChars) {
        final File file = logFile(context);
        if (file == null || !file.isFile()) {
            return "";
        }
        try (FileInputStream stream = new FileInputStream(file); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            final byte[] chunk = new byte[4096];
            int read;
            while ((read = stream.read(chunk)) > 0) {
                buffer.write(chunk, 0, read);
            }
            final String text = buffer.toString(StandardCharsets.UTF_8.name());
            // The limit counts decoded characters, not bytes, so the size of what is returned can
            // differ from the byte count in the file.
            if (text.length() <= maxChars) {
                return text;
            }
            return text.substring(text.length() - maxChars);
        } catch (Exception ignored) {
            return "";
        }
    }

    private static void trimIfNeeded(final File file) {
        if (!file.isFile() || file.length() <= MAX_BYTES) {
            return;
        }
        try (FileInputStream stream = new FileInputStream(file); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            final byte[] chunk = new byte[4096];
            int read;
            while ((read = stream.read(chunk)) > 0) {
                buffer.write(chunk, 0, read);
            }
            final byte[] bytes = buffer.toByteArray();
            // For example, a 70000-byte file gives keepFrom = 70000 - 32768 = 37232. The cut is at
            // a byte offset, so the first kept line may begin partway through an entry.
            final int keepFrom = Math.max(0, bytes.length - (MAX_BYTES / 2));
            try (FileOutputStream out = new FileOutputStream(file, false)) {
                out.write(bytes, keepFrom, bytes.length - keepFrom);
                out.flush();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null for a null context or a missing files directory, and each caller then does
     * nothing or returns "".
     */
    private static File logFile(final Context context) {
        if (context == null) {
            return null;
        }
        final Context appContext = context.getApplicationContext();
        final File dir = appContext.getFilesDir();
        return dir == null ? null : new File(dir, FILE_NAME);
    }

    private static String safe(final String value) {
        return value == null ? "" : value.trim();
    }
}
