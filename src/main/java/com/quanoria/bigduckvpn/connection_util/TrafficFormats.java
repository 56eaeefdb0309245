/*
 * Keeps traffic counters as static state shared across the app: sendTraffic records the running
 * session's byte counts and broadcasts them, startSession folds them into the saved totals, and
 * getSavedTraffic reports the totals as text. Every counter access locks the class, so a report
 * cannot interleave with a session start.
 */
package com.quanoria.bigduckvpn.connection_util;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Traffic counts as text, and the "traffic_action" broadcast that carries them. The totals are the
 * earlier sessions plus the current one, kept for the life of the app.
 */
public final class TrafficFormats {

    public static final String TRAFFIC_ACTION = "traffic_action";
    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    private static long savedIn;
    private static long savedOut;
    private static long sessionIn;
    private static long sessionOut;

    private TrafficFormats() {
    }

    /** A byte count as short text, e.g. "512 B" or "1.5 MB". */
    public static String format(long bytes) {
        double value = bytes;
        int unit = 0;
        // Divides by 1024 until below 1024 or at GB, so 1536 gives 1.5 KB and 5 TB stays in GB as
        // 5120.0 GB.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Plain bytes print as an exact integer; larger units get one decimal.
        return unit == 0 ? bytes + " B" : String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
    }

    /** [download, upload] totals as text. */
    public static synchronized List<String> getSavedTraffic() {
        return Arrays.asList(format(savedIn + sessionIn), format(savedOut + sessionOut));
    }

    /** Adds the current session to the totals; the next session counts from zero. */
    static synchronized void startSession() {
        savedIn += sessionIn;
        savedOut += sessionOut;
        sessionIn = 0;
        sessionOut = 0;
    }

    /** Records the current session's counts and broadcasts them, with the totals, to this app. */
    public static void sendTraffic(Context context, long in, long out) {
        Intent intent = new Intent(TRAFFIC_ACTION).setPackage(context.getPackageName());
        synchronized (TrafficFormats.class) {
            // in and out are the session's running totals, not increments, so each call replaces
            // the previous values.
            sessionIn = in;
            sessionOut = out;
            intent.putExtra("download_session", format(in));
            intent.putExtra("upload_session", format(out));
            // Totals are computed inside the lock so they match the session values just stored.
            intent.putExtra("download_all", format(savedIn + in));
            intent.putExtra("upload_all", format(savedOut + out));
        }
        // Sent after the lock is released, so the lock is not held during the system call.
        context.sendBroadcast(intent);
    }
}
