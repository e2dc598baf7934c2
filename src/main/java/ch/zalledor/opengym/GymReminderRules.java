package ch.zalledor.opengym;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure rules of the reminder: no Android, no clock, testable on the JVM.
 *
 * Callers read the clock and the stored state and hand those values in here.
 */
final class GymReminderRules {

    private GymReminderRules() {}

    /** An active session younger than this still counts as going on. */
    static final long ACTIVE_FRESH_MS = 12 * 60 * 60 * 1000L;

    // ── Proximity ───────────────────────────────────────────────────────────

    /** Interval between location updates during a scan. */
    static final long SCAN_INTERVAL_MS = 15_000L;

    /** Hard stop for one scan session. It can only END a scan, never start one. */
    static final long SCAN_MAX_MS = 15 * 60 * 1000L;

    /** At most this many scans a day. */
    static final int SCANS_PER_DAY = 3;

    /** Lower bound of the waking radius around a gym. */
    static final double APPROACH_MIN_M = 800;

    /** Extra distance beyond the waking radius before a fix counts as away. */
    static final double AWAY_MARGIN_M = 250;

    /** A valid WGS-84 coordinate (not NaN, lat/lng in range). */
    static boolean validPlace(double lat, double lng) {
        return !Double.isNaN(lat) && !Double.isNaN(lng)
                && lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180;
    }

    /**
     * Exactly two digits each, 00:00 to 23:59. "7:30" and "24:00" give -1.
     */
    private static final Pattern TIME = Pattern.compile("^([01]\\d|2[0-3]):([0-5]\\d)$");

    /** "HH:MM" to minutes after midnight, or -1 if it is not one. */
    static int minuteOf(String hhmm) {
        if (hhmm == null) return -1;
        Matcher m = TIME.matcher(hhmm);
        if (!m.matches()) return -1;
        // Example: "07:30" gives 450.
        return Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
    }

    /**
     * Is this minute inside the window? Malformed or equal bounds mean the
     * whole day; a window whose start is after its end wraps past midnight.
     */
    static boolean inWindow(String from, String until, int minute) {
        int a = minuteOf(from);
        int b = minuteOf(until);
        if (a < 0 || b < 0 || a == b) return true;
        // The end is exclusive. Example: 22:00 to 06:00 gives a = 1320 and b = 360, so minute 30
        // is inside and minute 720 is not.
        return a < b ? minute >= a && minute < b : minute >= a || minute < b;
    }

    /** The ISO date of a calendar, read in its own timezone. */
    static String isoOf(Calendar c) {
        // Locale.ROOT keeps ASCII digits under any default locale; MONTH is zero-based.
        return String.format(Locale.ROOT, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Why the daily check should stand down now — or null when it should run.
     *
     * Order: off > fired > trained > quiet > active session > outside the window.
     */
    static String skipReason(boolean on, int registered,
            String from, String until,
            String trainedOn, String quietOn, long activeSince, String firedOn,
            Calendar now) {
        // A non-positive registered count is treated the same as switched off.
        if (!on || registered <= 0) return "off";

        String today = isoOf(now);
        if (today.equals(firedOn)) return "fired";
        if (today.equals(trainedOn)) return "trained";
        if (today.equals(quietOn)) return "quiet";

        // An activeSince in the future also gives a difference under ACTIVE_FRESH_MS, so it counts
        // as active here, unlike in asksOnLeave.
        if (activeSince > 0 && now.getTimeInMillis() - activeSince < ACTIVE_FRESH_MS) return "active";

        if (!inWindow(from, until, now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE))) {
            return "window";
        }

        return null;
    }

    /**
     * Waking radius for one gym: five times its radius, never below
     * {@link #APPROACH_MIN_M}.
     */
    static double approachOf(double radius) {
        return Math.max(APPROACH_MIN_M, radius * 5);
    }

    /**
     * Index of the nearest gym a fix is inside of, or -1. A fix counts only
     * when its accuracy is no worse than twice the radius (at least 100 m).
     */
    static int insideOf(double[] dist, double[] radius, double accuracy) {
        int best = -1;
        for (int i = 0; i < dist.length; i++) {
            double r = radius[i];
            if (dist[i] > r) continue;
            // Example: r = 100 allows accuracy up to 200 m; r = 40 still allows 100 m.
            if (accuracy > Math.max(100, r * 2))   continue;
            // Strict < keeps the earlier index on a tie. An empty array gives -1.
            if (best < 0 || dist[i] < dist[best])      best = i;
        }
        return best;
    }

    /**
     * True when the fix is beyond every gym's waking radius plus
     * {@link #AWAY_MARGIN_M}.
     */
    static boolean awayFromAll(double[] dist, double[] radius) {
        for (int i = 0; i < dist.length; i++) {
            // Example: radius 100 gives an approach of 800, so away means beyond 1050 m. An empty
            // array counts as away.
            if (dist[i] <= approachOf(radius[i]) + AWAY_MARGIN_M) return false;
        }
        return true;
    }

    /**
     * Whether one more scan may be started today.
     */
    static boolean mayScan(String guardDate, int scansToday, String today) {
        // A different date, including a null guardDate, starts a fresh count.
        return !today.equals(guardDate) || scansToday < SCANS_PER_DAY;
    }

    /**
     * Whether leaving should be asked about: enabled, asked for, and the
     * active session started no more than {@link #ACTIVE_FRESH_MS} ago.
     */
    static boolean asksOnLeave(boolean enabled, boolean leaveGym,
            long activeSince, long now) {
        return enabled && leaveGym
                && activeSince > 0 && now >= activeSince
                && now - activeSince < ACTIVE_FRESH_MS;
    }
}
