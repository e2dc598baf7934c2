package ch.zalledor.opengym;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-flight bookkeeping behind the spoken cues, with no Android in it.
 *
 * Every line is assumed to run for an estimated duration, after which it counts as
 * finished even if no end was reported for it.
 */
final class CueLines {
    /** Line id -> the time, in ms, past which it is assumed finished. */
    private final Map<String, Long> open = new HashMap<>();

    /**
     * Record a line starting at `now`. Returns true when it is the first one open.
     */
    boolean start(String id, String text, float rate, long now) {
        // Checked before the put. Starting an id that is already the only open line returns false
        // and just moves its end time.
        boolean first = open.isEmpty();
        open.put(id, now + capMs(text, rate));
        return first;
    }

    /** Settle a line that ended or was cancelled. True when the last one has gone. */
    boolean finish(String id) {
        // An unknown id returns false even when nothing is open. Only the call that removes the
        // last line reports true.
        return open.remove(id) != null && open.isEmpty();
    }

    /**
     * Drop every line assumed finished by `now`. True when lines were open and none
     * is left afterwards.
     */
    boolean expire(long now) {
        if (open.isEmpty()) return false;
        // A line whose end equals `now` counts as finished.
        open.values().removeIf(end -> end <= now);
        return open.isEmpty();
    }

    void clear() { open.clear(); }

    boolean isEmpty() { return open.isEmpty(); }

    int size() { return open.size(); }

    /**
     * How long to assume an utterance runs for, from its length and speech rate.
     *
     * The rate is clamped to 0.5-2 (1 when missing or not positive), and the estimate to
     * 3-60 seconds.
     */
    static long capMs(String text, float rate) {
        // NaN is caught first because it fails every comparison. Example: 24 characters at rate 1
        // gives 3 + 24/12 = 5 s, or 5000 ms. At rate 4, clamped to 2, it gives 3 + 1 = 4000 ms. At
        // rate 1, the 60 s cap is reached at 684 characters.
        float r = Float.isNaN(rate) || rate <= 0 ? 1f : Math.max(0.5f, Math.min(2f, rate));
        double seconds = 3 + (text == null ? 0 : text.length()) / (r * 12.0);
        seconds = Math.max(3, Math.min(60, seconds));
        return Math.round(seconds * 1000);
    }
}
