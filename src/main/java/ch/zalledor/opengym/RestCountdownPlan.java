package ch.zalledor.opengym;

/** Plain timing decisions for the rest countdown. Every method here is pure math. */
final class RestCountdownPlan {

    /** What to do with a delivered rest alarm. */
    static final int FIRE = 0;   // on time — fire it now
    static final int WAIT = 1;   // slightly early — wait for its target
    static final int REBOOK = 2; // far too early — book the alarm again
    static final int STALE = 3;  // aimed at another rest end — drop it

    /** Extra time the CPU is held past the rest's end. */
    static final long END_GRACE_MS = 10_000L;

    /** How early a rest alarm may arrive and still fire at once. */
    static final long EARLY_SLACK_MS = 1500L;

    /** How early a rest alarm may arrive and still be waited out rather than
     *  booked again; used by {@link #alarmVerdict}. */
    static final long WAIT_MAX_MS = 5_000L;

    /** After a restart, two rest ends this close count as the same rest. */
    static final long SAME_END_MS = 2_000L;

    private RestCountdownPlan() {}

    /** How long the CPU must stay awake for a rest with {@code remainingMs} left:
     *  the remaining time plus {@link #END_GRACE_MS}. A paused rest needs none. */
    static long cpuHoldMs(boolean paused, long remainingMs) {
        // An overdue rest (negative remaining) still gets the full grace hold.
        return paused ? 0L : Math.max(0L, remainingMs) + END_GRACE_MS;
    }

    /** Milliseconds until the next whole-second boundary of {@code remainingMs}
     *  (a full second when exactly on one). When not synced, the whole remaining time. */
    static long nextTickMs(long remainingMs, boolean synced) {
        if (remainingMs <= 0) return 0L;
        if (!synced) return remainingMs;
        // Gives 300 ms for 2300 ms left, and 1000 ms for 2000 ms left.
        return (remainingMs - 1L) % 1000L + 1L;
    }

    /** The {@code elapsedRealtime} base for the lock-screen chronometer: now plus
     *  the non-negative offset, plus 999 ms so the shown seconds round up. */
    static long chronometerBase(long nowElapsedMs, long skewSlowdownMs) {
        return nowElapsedMs + Math.max(0L, skewSlowdownMs) + 999L;
    }

    /** What a chronometer anchored at {@code baseMs} reads at {@code elapsedMs}:
     *  the whole seconds left. */
    static long chronometerShows(long baseMs, long elapsedMs) {
        // Integer division truncates, so 2999 ms ahead reads 2 seconds.
        return (baseMs - elapsedMs) / 1000L;
    }

    /** True if {@code firedEndsAt} and {@code activeEndsAt} count as the same rest:
     *  equal, or after a restart within {@link #SAME_END_MS}. An unset end never matches. */
    static boolean alreadyRang(long firedEndsAt, long activeEndsAt, boolean restarted) {
        // Zero or negative ends mean no rest is set, so nothing can match.
        if (firedEndsAt <= 0 || activeEndsAt <= 0) return false;
        return restarted ? Math.abs(firedEndsAt - activeEndsAt) <= SAME_END_MS
                         : firedEndsAt == activeEndsAt;
    }

    /** Remaining milliseconds as whole seconds, rounded up (negative counts as zero). */
    static long clockSeconds(long remainingMs) {
        // Gives 2 for 1001 ms, 1 for 1000 ms, and 0 for 0 or less.
        return (Math.max(0L, remainingMs) + 999L) / 1000L;
    }

    /** What to do with a rest alarm aimed at {@code ringAt} that arrived at {@code now}.
     *  Without a restart, an alarm aimed at another end than the active rest is stale.
     *  An alarm that arrives more than {@link #EARLY_SLACK_MS} early is waited out if
     *  it is at most {@link #WAIT_MAX_MS} early and booked again otherwise; any other
     *  alarm fires. */
    static int alarmVerdict(long ringAt, long now, long activeEndsAt, boolean restarted) {
        // The stale check runs before timing, so a mismatched alarm is dropped even when on time.
        if (!restarted && activeEndsAt > 0 && ringAt > 0 && ringAt != activeEndsAt) {
            return STALE;
        }
        long early = ringAt - now;
        // An unset ringAt fires at once. With now 10000, ringAt 11000 fires, 13000 waits and 17000
        // rebooks.
        if (!(ringAt > 0 && early > EARLY_SLACK_MS)) return FIRE;   // on time, late, or barely early
        return early <= WAIT_MAX_MS ? WAIT : REBOOK;                // a little early : far too early
    }
}
