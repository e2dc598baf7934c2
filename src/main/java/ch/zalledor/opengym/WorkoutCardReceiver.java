/*
 * Handles the workout card's button broadcasts. It loads the stored attributes and state, drops
 * intents whose workout id differs from the stored one, and turns the action into a WorkoutCard
 * move. It then queues the move's event, saves the new state, and schedules or cancels the rest
 * alert. One static lock serialises this read-modify-write with skipFromRest. After the lock is
 * released, the card is refreshed and LiveActivityPlugin is told that an event was queued.
 */
package ch.zalledor.opengym;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Handles taps on the workout live-card buttons.
 */
public class WorkoutCardReceiver extends BroadcastReceiver {
    static final String NEXT = "ch.zalledor.opengym.card.NEXT";
    static final String SKIP = "ch.zalledor.opengym.card.SKIP";
    static final String ADD_REST = "ch.zalledor.opengym.card.ADD_REST";
    static final String ADJ = "ch.zalledor.opengym.card.ADJ";
    static final String LOG = "ch.zalledor.opengym.card.LOG";
    static final String QUEUE = "ch.zalledor.opengym.card.QUEUE";

    static final String EXTRA_KIND = "kind";
    static final String EXTRA_WID = "wid";
    static final String EXTRA_SET = "set";
    static final String EXTRA_FIELD = "field";
    static final String EXTRA_DIR = "dir";

    /**
     * Seconds added to the rest per ADD_REST tap. The value is passed to WorkoutCard.addRest.
     */
    static final int REST_ADD_SEC = 15;
    /**
     * Guards load, change and save of the stored state. Without it, two actions in this process
     * could read the same state and one save would overwrite the other.
     */
    private static final Object LOCK = new Object();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        Context ctx = context.getApplicationContext();
        String wid = intent.getStringExtra(EXTRA_WID);
        String key = intent.getStringExtra(EXTRA_SET);
        // A single timestamp feeds both the move and the alert trigger. If restMs is 90000, the
        // alert fires 90 s after this tap.
        long now = System.currentTimeMillis();
        boolean restTimerShown = false;

        synchronized (LOCK) {
            JSONObject attrs =
                    WorkoutNotification.attributes(ctx);
            JSONObject state = WorkoutNotification.state(ctx);
            if (attrs == null || state == null) return;
            // Buttons left over from another workout carry a different wid. They are ignored so
            // they cannot change the current state.
            if (wid == null || !wid.equals(WorkoutNotification.wid(attrs))) return;

            WorkoutCard.Move move;
            switch (intent.getAction()) {
                case NEXT:
                    move = WorkoutCard.nextExercise(
                            state, wid, key, now);
                    break;
                case SKIP:
                    move = WorkoutCard.skipRest(state, wid, now);
                    break;
                // A missing field extra becomes the string "null" through String.valueOf. A
                // missing direction defaults to 1.
                case ADJ:
                    move = WorkoutCard.adjust(
                            state, wid, key,
                            String.valueOf(intent.getStringExtra(EXTRA_FIELD)),
                            intent.getIntExtra(EXTRA_DIR, 1), now);
                    break;
                case LOG:
                    move = WorkoutCard.logSet(
                            state, wid, key, now);
                    break;
                case QUEUE:
                    move = WorkoutCard.queueOnly(
                            state, wid,
                            String.valueOf(intent.getStringExtra(EXTRA_KIND)), now);
                    break;
                case ADD_REST:
                    move = WorkoutCard.addRest(
                            state, wid, REST_ADD_SEC, now);
                    break;
                default:
                    return;
            }
            // A null move means the action does not apply, so nothing is queued, saved or
            // refreshed.
            if (move == null) return;

            // With "pv" set, only the state is saved. No event is queued and the alert is left
            // alone, but the refresh and eventQueued below still run.
            boolean stateOnly = attrs.optBoolean("pv", false);
            if (!stateOnly) WorkoutNotification.queue(ctx, move.event);
            WorkoutNotification.saveState(ctx, move.state);
            if (!stateOnly) {
                // ADD_REST or LOG with a positive rest schedules the alert. A LOG without rest, or
                // a SKIP, cancels any pending alert instead.
                if (ADD_REST.equals(intent.getAction())
                        && move.restMs > 0) {
                    RestAlert.scheduleLikeLast(
                            ctx, now + move.restMs, move.restMs,
                            WorkoutCard.label(
                                    attrs, "restOver", "Rest’s over. Next set!"));
                } else if (LOG.equals(intent.getAction())
                        && move.restMs > 0) {
                    RestAlert.scheduleLikeLast(
                            ctx, now + move.restMs, move.restMs,
                            WorkoutCard.label(
                                    attrs, "restOver", "Rest’s over. Next set!"));
                } else if (LOG.equals(intent.getAction())
                        || SKIP.equals(intent.getAction())) {
                    // Records whether the rest timer service is running at the moment the alert is
                    // cancelled.
                    restTimerShown = RestTimerService.isRunning();
                    RestAlert.cancel(ctx, RestAlert.CODE);
                }
            }
        }
        // Skip the card refresh while the rest timer service is running.
        if (!restTimerShown) WorkoutNotification.refresh(ctx);
        LiveActivityPlugin.eventQueued();
    }

    /** Skips the current rest of the stored workout and queues the event. */
    static void skipFromRest(Context context, long now) {
        synchronized (LOCK) {
            JSONObject attrs =
                    WorkoutNotification.attributes(context);
            JSONObject state = WorkoutNotification.state(context);
            if (attrs == null || state == null) return;
            WorkoutCard.Move move = WorkoutCard.skipRest(
                    state, WorkoutNotification.wid(attrs), now);
            if (move == null) return;
            WorkoutNotification.queue(context, move.event);
            WorkoutNotification.saveState(context, move.state);
        }
        // Runs outside the lock, as in onReceive, so the notification happens after the state is
        // saved.
        LiveActivityPlugin.eventQueued();
    }
}
