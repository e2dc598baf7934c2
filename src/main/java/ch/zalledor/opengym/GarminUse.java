package ch.zalledor.opengym;

/**
 * The decisions about the connection to Garmin, without the SDK.
 */
final class GarminUse {
    private GarminUse() {}

    /**
     * The state when a screen first needs Garmin. A link that is off or had
     * no Garmin Connect Mobile starts if the app is there now.
     */
    static String stateOnUse(String state, boolean running, boolean hasGcm) {
        // A running link keeps whatever state it has.
        if (running) return state;
        if (!"off".equals(state) && !"no-gcm".equals(state)) return state;
        return hasGcm ? "starting" : "no-gcm";
    }

    /**
     * What to do when a start got no answer in time: retry until the
     * attempts are used up, then error.
     */
    static final int MAX_TRIES = 3;
    static String onStartTimeout(int tries) {
        // tries counts the timeouts so far: 1 and 2 retry, and 3 or more is an error.
        return tries < MAX_TRIES ? "retry" : "error";
    }

    /** How long a start may wait for an answer, and the pause before
     *  reviving after the SDK shut down. */
    static final long START_WAIT_MS = 15000;
    static final long REVIVE_MS = 3000;

    /**
     * Whether "look again" may stop and start the SDK: only after an error
     * or when Garmin Connect Mobile needed an upgrade.
     */
    static boolean restartsOnLookAgain(String state) {
        // Other states only re-read the watches.
        return "error".equals(state) || "gcm-upgrade".equals(state);
    }

    /** The pause before a failed message is sent again. */
    static final long RESEND_MS = 2000;

    /**
     * Whether a failed delivery should be sent again: only on the first try,
     * and only when the transfer failed or the failure is unknown.
     */
    static boolean sendsAgain(String status, boolean firstTry) {
        if (!firstTry) return false;
        // Other failures, and success, are never resent.
        return "FAILURE_DURING_TRANSFER".equals(status) || "FAILURE_UNKNOWN".equals(status);
    }

    /**
     * Whether a "not installed" answer is believed: only for a watch that
     * is connected.
     */
    static boolean trustsNotInstalled(boolean talking) {
        // talking is whether the watch is connected now.
        return talking;
    }
}
