/*
 * Keeps a workout snapshot and a queue of watch event rows in one private shared-preferences file,
 * and turns the snapshot into the ongoing workout notification. The snapshot is two JSON strings:
 * attributes, which rarely change, and state, which changes on every set. Every writer holds one
 * lock, and every reader parses the stored strings again through WorkoutCard or WatchEventQueue,
 * so nothing is cached in memory. refresh decides who draws the card: while RestTimerService runs,
 * that service gets a REFRESH intent and builds the card through rest(); otherwise post() builds
 * it here. card() uses the glance-driven live card when the state has a glance and the classic
 * card otherwise, and every button is a PendingIntent to WorkoutCardReceiver, RestAlert or
 * MainActivity.
 */
package ch.zalledor.opengym;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owner of the ongoing workout card in the notification shade. The card shows the current set,
 * the set line, the rest countdown and Log/Skip buttons. Shape: ongoing on its own channel, the
 * workout's accent, a progress bar over the sets or the rest, a short text in the chip, PUBLIC
 * visibility on the lock screen.
 *
 * Snapshots and the watch event queue are kept in shared preferences. While a rest counts, the
 * {@link RestTimerService} rebuilds the card instead.
 */
final class WorkoutNotification {

    /** Channel id of the workout card. */
    static final String CHANNEL_ID = "workout-card";

    /** One id for the card, so updates replace it in place. */
    private static final int NOTIFICATION = 41;

    /** Extra that asks Android 16+ to promote the ongoing card. */
    private static final String EXTRA_PROMOTE = "android.requestPromotedOngoing";

    /**
     * Name of the preferences file that holds all three keys below; clear() removes only the
     * snapshot keys, so queued watch events outlive a cleared card.
     */
    private static final String PREFS = "opengym_workout_card";
    /** Localised, resolved strings of the JS plugin. */
    private static final String K_ATTRS = "attributes";
    /** Changing state: current set, totals, rest end. */
    private static final String K_STATE = "state";
    /** Rows the watch sent and the plugin has not drained yet. JSON array; see {@link WatchEventQueue}. */
    private static final String K_EVENTS = "events";

    private static final int FLAGS =
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    // One writer at a time, so a read-modify-write of the store is not interleaved with another.
    private static final Object LOCK = new Object();

    private WorkoutNotification() {}

    /**
     * Always uses the application context, so a caller holding an Activity, Service or receiver
     * context reaches the same file.
     */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static JSONObject attributes(Context ctx) {
        // Parsed again on every call; active() and post() treat a null result as no stored
        // attributes.
        return WorkoutCard.parse(prefs(ctx).getString(K_ATTRS, null));
    }

    static JSONObject state(Context ctx) {
        return WorkoutCard.parse(prefs(ctx).getString(K_STATE, null));
    }

    /** True while both attributes and state are stored. */
    static boolean active(Context ctx) {
        return state(ctx) != null && attributes(ctx) != null;
    }

    // ---- Snapshots (JS bridge) ----

    /** The `wid` of a parsed snapshot, "" when there is none. */
    static String wid(JSONObject obj) {
        // A null object and an object without a wid both give the empty string, so two snapshots
        // that both lack an id compare as the same workout in saveUnlessUnseen.
        if (obj == null) return "";
        return obj.optString("wid", "");
    }

    /**
     * Stores a snapshot unless, for the same workout, {@link WorkoutCard#hasUnseen} reports queued
     * events not covered by the given ids. Null ids skip the check.
     * @return whether the snapshot was stored.
     */
    static boolean saveUnlessUnseen(Context ctx, String attributes, String state, Collection<String> ids) {
        // The unseen check and the write share one lock, so queue() or ack() cannot change the
        // event list between hasUnseen and the store.
        synchronized (LOCK) {
            if (ids != null) {
                // Only a snapshot for the workout already stored can be refused. Example: stored
                // wid "a" and incoming wid "b" fail the equals test, so the new snapshot is
                // written whatever events are queued.
                String incomingWid = wid(WorkoutCard.parse(attributes));
                if (incomingWid.equals(wid(attributes(ctx)))
                    && WorkoutCard.hasUnseen(events(ctx), incomingWid, ids)) {
                    return false;
                }
            }
            // Both keys go into one edit, so the stored attributes and state always come from the
            // same call; apply updates the in-memory map at once and writes to disk later.
            prefs(ctx).edit().putString(K_ATTRS, attributes).putString(K_STATE, state).apply();
            return true;
        }
    }

    /** Replaces the stored state. */
    static void saveState(Context ctx, JSONObject state) {
        synchronized (LOCK) {
            // Only the state is replaced and the attributes stay as they were; state must not be
            // null, because toString is called on it.
            prefs(ctx).edit().putString(K_STATE, state.toString()).apply();
        }
    }

    /** Drops the snapshot and removes the card unless the rest service is running. */
    static void clear(Context ctx) {
        // Only the snapshot keys are removed; the event queue stays for the plugin to drain.
        synchronized (LOCK) {
            prefs(ctx).edit().remove(K_ATTRS).remove(K_STATE).apply();
        }
        // While RestTimerService runs, the card is left in place, because that service is the one
        // drawing it.
        if (!RestTimerService.isRunning()) cancel(ctx);
    }

    // ---- Event lane ----

    /** Appends one event row from the watch to the queue. */
    static void queue(Context ctx, JSONObject row) {
        // Read, append and write run under one lock, so two rows queued at the same moment cannot
        // overwrite each other's append.
        synchronized (LOCK) {
            SharedPreferences p = prefs(ctx);
            // The row is stored as its JSON text, stamped with the current wall-clock time; when
            // add returns null, the stored queue stays as it was.
            JSONArray next = WatchEventQueue.add(
                WatchEventQueue.parse(p.getString(K_EVENTS, null)), row.toString(), System.currentTimeMillis());
            if (next != null) p.edit().putString(K_EVENTS, next.toString()).apply();
        }
    }

    /** The undrained rows of the queue. */
    static JSONArray events(Context ctx) {
        // Reads without the lock. The array comes from a fresh parse of the stored string, so
        // changing it does not change the store.
        return WatchEventQueue.events(WatchEventQueue.parse(prefs(ctx).getString(K_EVENTS, null)));
    }

    /** Drops the ids the plugin has delivered, nothing else. */
    static void ack(Context ctx, Collection<String> ids) {
        synchronized (LOCK) {
            SharedPreferences p = prefs(ctx);
            // The acknowledged queue is always written back, even when none of the ids matched a
            // row.
            p.edit().putString(K_EVENTS,
                WatchEventQueue.ack(WatchEventQueue.parse(p.getString(K_EVENTS, null)), ids).toString()).apply();
        }
    }

    // ---- Rebuild entry points ----

    /** Whether notifications are enabled for the app. */
    static boolean allowed(Context ctx) {
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager counts the same as disabled notifications.
        return nm != null && nm.areNotificationsEnabled();
    }

    /** Rebuilds the card: through the rest service while it runs, otherwise directly. */
    static void refresh(Context ctx) {
        // isRunning switches between the two drawers, so post() is never called while the service
        // draws the rest card.
        if (RestTimerService.isRunning()) {
            // The service rebuilds the card with the newly stored state.
            Intent i = new Intent(ctx, RestTimerService.class).setAction(RestTimerService.REFRESH);
            try {
                // startService can throw, for example when background starts are not allowed; the
                // exception is swallowed and the card stays as it was until the next update.
                ctx.startService(i);
            } catch (Exception ignored) {
                // Service start refused; nothing else to do.
            }
            return;
        }
        post(ctx);
    }

    /** Builds and posts the workout card from the stored snapshot. */
    static void post(Context ctx) {
        // Reads both halves of the snapshot and checks the permission before building, so an empty
        // store or disabled notifications post nothing and throw nothing.
        JSONObject attrs = attributes(ctx);
        JSONObject state = state(ctx);
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || attrs == null || state == null || !allowed(ctx)) return;
        try {
            // The fixed id replaces the earlier card in place on every update instead of stacking
            // new cards.
            nm.notify(NOTIFICATION, card(ctx, attrs, state));
        } catch (Exception e) {
            // Whatever no longer works here, the workout must not die for it.
            Log.w("openGym", "workout card not posted", e);
        }
    }

    /** Removes the card. */
    static void cancel(Context ctx) {
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIFICATION);
    }

    /**
     * Called from builder() before each card is built, so the channel exists before the first
     * notify.
     */
    private static void ensureChannel(Context ctx, NotificationManager nm) {
        // Channels exist from Android 8 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return; // wording changes only reach fresh ones
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID, ctx.getString(R.string.workout_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription(ctx.getString(R.string.workout_channel_desc));
        // PUBLIC here matches setVisibility in builder(), so the lock screen shows the whole card
        // and not a redacted one.
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setSound(null, null); // a second tick must not beep
        ch.enableVibration(false);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    /**
     * Common base for all three cards (classic, live and rest): the channel, icon, ongoing flag,
     * accent, visibility and the tap that opens the workout. Callers add the title, clock,
     * progress and buttons on top.
     */
    private static Notification.Builder builder(Context ctx, int accent) {
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        ensureChannel(ctx, nm);
        // Below Android 8 the constructor without a channel is used, because channels do not exist
        // there.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(ctx, CHANNEL_ID)
            : new Notification.Builder(ctx);
        // An ongoing card cannot be swiped away while the workout runs; the category is given as
        // the plain string "workout".
        b.setSmallIcon(R.drawable.ic_stat_dumbbell)
            .setOngoing(true)
            .setCategory("workout")
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setColor(accent)
            .setLocalOnly(true) // not bridged to other devices
            .setContentIntent(openWorkout(ctx));
        // Only the first post may alert; the rebuilds after each set or each tick stay silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.setOnlyAlertOnce(true);
        // Show at once, without the foreground-service display delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        // BAKLAVA is Android 16. There the promote request travels in the extras as the boolean
        // EXTRA_PROMOTE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
            Bundle extras = new Bundle();
            extras.putBoolean(EXTRA_PROMOTE, true);
            b.addExtras(extras);
        }
        return b;
    }

    /** On Android 16+ the chip shows this short text. */
    private static void chip(Notification.Builder b, String text) {
        // On older platforms setShortCriticalText does not exist, and a null or empty text leaves
        // the chip text unset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BAKLAVA) return;
        if (text == null || text.isEmpty()) return;
        b.setShortCriticalText(text);
    }

    /** The "#RRGGBB" accent of the attributes, or the default accent when missing or malformed. */
    private static int accentOf(JSONObject attrs) {
        // Only "#" followed by exactly six hex digits is accepted, and the alpha byte is forced to
        // opaque. Example: "#102030" becomes 0xFF102030; "#abc" fails the length test and
        // "#zzzzzz" throws inside parseInt, so both fall back to the default.
        String raw = attrs.optString("accent", "");
        try {
            if (raw.startsWith("#") && raw.length() == 7) {
                return 0xFF000000 | Integer.parseInt(raw.substring(1), 16);
            }
        } catch (NumberFormatException ignored) {}
        return 0xFFA3E635;
    }

    /** The set progress as one segment over the total; nothing when the total is not positive. */
    private static void progress(Notification.Builder b, int done, int total, int accent) {
        // done is clamped to total. Example: done 7 and total 5 give a full bar, and total 0
        // leaves the builder without any progress.
        if (total <= 0) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
            // On Android 16 a single segment as long as the total, in the accent colour, replaces
            // the classic bar; styledByProgress colours the part already reached.
            List<Notification.ProgressStyle.Segment> segs = new ArrayList<>();
            segs.add(new Notification.ProgressStyle.Segment(total).setColor(accent));
            b.setStyle(new Notification.ProgressStyle()
                .setProgressSegments(segs)
                .setProgress(Math.min(done, total))
                .setStyledByProgress(true));
        } else {
            b.setProgress(total, Math.min(done, total), false);
        }
    }

    /** Builds the workout card and returns it without posting. */
    static Notification card(Context ctx, JSONObject attrs, JSONObject state) {
        // A state with a glance gets the live card; otherwise, or if that fails, the classic card below.
        if (WorkoutCard.glance(state) != null) {
            try {
                return glanceCard(ctx, attrs, state);
            } catch (Exception e) {
                Log.w("openGym", "live widget card, the classic one instead", e);
            }
        }
        // now is read once, so the rest test and the countdown below judge the same instant.
        int accent = accentOf(attrs);
        Notification.Builder b = builder(ctx, accent);
        long now = System.currentTimeMillis();

        // The current set, or "all done" when there is none.
        JSONObject cur = WorkoutCard.cur(state);
        // When all sets are done, the workout name goes into the text; otherwise it goes into the
        // subtext under the exercise title.
        String name = state.optString("name", "");
        if (cur == null) {
            b.setContentTitle(WorkoutCard.label(attrs, "allDone", "All sets done"));
            if (!name.isEmpty()) b.setContentText(name);
        } else {
            // Falls back to the workout name when the set has no exName.
            b.setContentTitle(cur.optString("exName", name));
            b.setContentText(WorkoutCard.setText(cur));
            if (!name.isEmpty()) b.setSubText(name);
        }

        // Only a rest whose end still lies ahead counts down.
        boolean resting = WorkoutCard.resting(state, now) && state.optLong("restEndsAt", 0) > now;
        // The clock follows a fixed order: a rest still ahead counts down to restEndsAt, otherwise
        // a positive start shows the time elapsed since then, otherwise the card shows no time.
        long start = attrs.optLong("start", 0);
        if (resting) {
            // With a when time and countdown mode, the shade runs the timer itself, so the card
            // need not be posted again every second.
            b.setUsesChronometer(true).setShowWhen(true).setWhen(state.optLong("restEndsAt"));
            b.setChronometerCountDown(true);
            // Replaces the set title chosen above. Example: the labels "Rest" and exName "Squat"
            // give "Rest · Squat".
            b.setContentTitle(WorkoutCard.label(attrs, "rest", "Rest")
                + (cur != null ? " · " + cur.optString("exName", "") : ""));
        } else if (start > 0) {
            b.setUsesChronometer(true).setShowWhen(true).setWhen(start);
        } else {
            // No clock at all beats a clock that claims to run.
            b.setShowWhen(false);
        }

        // During a rest the chip is left to the countdown.
        progress(b, state.optInt("done", 0), state.optInt("total", 0), accent);
        // The progress bar shows in both cases; only the chip text is held back while resting.
        if (!resting) {
            chip(b, WorkoutCard.chipText(state.optInt("done", 0), state.optInt("total", 0)));
        }

        // Each button carries the workout id and the current set key, so the receiver learns which
        // workout and which set the tap was made on.
        String wid = wid(attrs);
        if (cur != null) {
            // The request codes 61, 62 and 63 differ between buttons, so their broadcast
            // PendingIntents are kept apart.
            b.addAction(action(ctx, WorkoutCardReceiver.LOG, wid, WorkoutCard.key(cur),
                WorkoutCard.label(attrs, "done", "Log set"), 61));
            // Skip and Next never appear together: a rest offers Skip, and otherwise Next appears
            // only when nextUnitStart returns a value.
            if (resting) {
                b.addAction(action(ctx, WorkoutCardReceiver.SKIP, wid, WorkoutCard.key(cur),
                    WorkoutCard.label(attrs, "skipRest", "Skip rest"), 62));
            } else if (WorkoutCard.nextUnitStart(state) != null) {
                b.addAction(action(ctx, WorkoutCardReceiver.NEXT, wid, WorkoutCard.key(cur),
                    WorkoutCard.label(attrs, "nextExercise", "Next exercise"), 63));
            }
        }
        return b.build();
    }

    /**
     * The live card built from the state's glance: words and phase from {@link WorkoutCard}, a
     * countdown for rests and holds, an optional still, and up to three buttons from the planner.
     */
    static Notification glanceCard(Context ctx, JSONObject attrs, JSONObject state) {
        int accent = accentOf(attrs);
        Notification.Builder b = builder(ctx, accent);
        long now = System.currentTimeMillis();

        // Callers must pass a state with a glance, because glance is used below without a null
        // check; card() checks this before calling.
        JSONObject glance = WorkoutCard.glance(state);
        JSONObject cur = WorkoutCard.cur(state);
        String phase = WorkoutCard.phase(state, now);
        // words[0] becomes the title and words[1] the text, and words[1] must not be null, because
        // isEmpty is called on it.
        String[] words = WorkoutCard.words(attrs, state, now);
        // lk "detailed" selects the progress bar; any other value can instead get the expanded
        // note below Android 16.
        boolean detailed = "detailed".equals(glance.optString("lk"));

        b.setContentTitle(words[0]);
        if (!words[1].isEmpty()) b.setContentText(words[1]);
        String name = state.optString("name", "");
        // The workout name appears as subtext only in the work phase.
        if ("work".equals(phase) && !name.isEmpty()) b.setSubText(name);

        // Must not be null, because isEmpty is called on it below.
        String next = WorkoutCard.note(state);
        long start = attrs.optLong("start", 0);

        boolean countingDown; // a countdown runs, so the chip is left to it
        // Rest and between phases count down to restEndsAt, and hold counts down to holdEndsAt; an
        // end time already past falls through to the elapsed-clock branch. Example: phase "rest"
        // with restEndsAt one second in the past gives countingDown false.
        if (("rest".equals(phase) || "between".equals(phase))
            && state.optLong("restEndsAt", 0) > now) {
            countingDown = true;
            b.setUsesChronometer(true).setShowWhen(true).setWhen(state.optLong("restEndsAt"));
            b.setChronometerCountDown(true);
        } else if ("hold".equals(phase) && state.optLong("holdEndsAt", 0) > now) {
            countingDown = true;
            b.setUsesChronometer(true).setShowWhen(true).setWhen(state.optLong("holdEndsAt"));
            b.setChronometerCountDown(true);
        } else {
            countingDown = false;
            // The elapsed clock only when the glance asks for it and the workout is not paused.
            if (start > 0 && glance.optBoolean("el", false)
                && !state.optBoolean("paused", false)) {
                b.setUsesChronometer(true).setShowWhen(true).setWhen(start);
            } else {
                b.setShowWhen(false);
            }
        }
        // The still only while working.
        Bitmap still = glance.optBoolean("pic", false) && "work".equals(phase)
            ? stillOf(ctx, WorkoutCard.stillPath(state)) : null;
        // When the still cannot be loaded, the card simply has no large icon.
        if (still != null) b.setLargeIcon(still);

        // On Android 16 a card that is not detailed shows only words[1], with no big-text style
        // for the note.
        if (detailed) {
            progress(b, state.optInt("done", 0), state.optInt("total", 0), accent);
        } else if (!next.isEmpty() && Build.VERSION.SDK_INT < Build.VERSION_CODES.BAKLAVA) {
            b.setStyle(new Notification.BigTextStyle().bigText(words[1] + "\n" + next));
        }
        // Example: a short text of six characters is shown as it is, while one of seven or more,
        // or an empty one, is replaced by chipText(done, total).
        if (!countingDown) {
            // Outside the work phase the short text is empty, so the rest, hold and between phases
            // without a running countdown show the fraction.
            String shown = "work".equals(phase) ? WorkoutCard.shortText(cur) : "";
            // An empty or too long short text gives way to the done/total fraction.
            chip(b, shown.isEmpty() || shown.length() >= 7
                ? WorkoutCard.chipText(state.optInt("done", 0), state.optInt("total", 0)) : shown);
        }

        String wid = wid(attrs);
        // Here resting is WorkoutCard.resting alone, without the end-time test used for the clock,
        // so the rest buttons can show after restEndsAt has passed.
        boolean resting = WorkoutCard.resting(state, now);
        // Request codes start at 64 and rise for each tile, so each button's PendingIntent is kept
        // apart; a tile that returns null still uses up its code.
        int req = 64;
        // At most three tiles are requested, and tiles that do not apply are dropped, so the card
        // may show fewer than three buttons.
        for (String tile : WorkoutCard.buttons(state, now, 3)) {
            Notification.Action a = layoutAction(ctx, attrs, state, tile, wid, cur, resting, req++);
            if (a != null) b.addAction(a);
        }
        return b.build();
    }

    /** A button name from {@link WorkoutCard#buttons} turned into its action, or null when it does not apply. */
    private static Notification.Action layoutAction(Context ctx, JSONObject attrs, JSONObject state,
            String tile, String wid, JSONObject cur, boolean resting, int req) {
        // The planner's label is read under "a." plus the tile name, for example "a.restAdd";
        // several cases ignore it and take their label from the attributes instead.
        String label = WorkoutCard.tileLabel(state, "a." + tile);
        String set = WorkoutCard.key(cur);
        switch (tile) {
            case "log":
                // Without a current set there is nothing to log.
                if (cur == null) return null;
                return action(ctx, WorkoutCardReceiver.LOG, wid, set,
                    WorkoutCard.label(attrs, "done", "Log set"), req);
            case "restAdd":
                // Adding rest and skipping rest apply only while resting; when the planner gives
                // no label, the add button reads "+15 s".
                if (!resting) return null;
                return action(ctx, WorkoutCardReceiver.ADD_REST, wid, set,
                    label.isEmpty() ? "+15 s" : label, req);
            case "restSkip":
                if (!resting) return null;
                return action(ctx, WorkoutCardReceiver.SKIP, wid, set,
                    WorkoutCard.label(attrs, "skipRest", "Skip rest"), req);
            case "next":
                if (cur == null || WorkoutCard.nextUnitStart(state) == null) return null;
                return action(ctx, WorkoutCardReceiver.NEXT, wid, set,
                    WorkoutCard.label(attrs, "nextExercise", "Next exercise"), req);
            case "finish":
                // Opens the app to finish; needs no current set.
                if (label.isEmpty()) return null;
                // Finish opens MainActivity with a deep link carrying do=finish instead of sending
                // a broadcast; SINGLE_TOP reuses an instance already on top and hands it the
                // intent through onNewIntent.
                Intent fin = new Intent(ctx, MainActivity.class)
                    .setAction(Intent.ACTION_VIEW).setData(Uri.parse("opengym://start?do=finish"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                return new Notification.Action.Builder(null, label, PendingIntent.getActivity(
                    ctx, req, fin, FLAGS))
                    .build();
            case "effort":
            case "rUp":
            case "wUp":
            case "rDown":
            case "wDown": {
                if (cur == null) return null;
                // Field: e = effort, w = weight, r = reps; only offered when the set has it in "adj".
                String field = "effort".equals(tile) ? "e" : (tile.startsWith("w") ? "w" : "r");
                JSONObject adjust = cur.optJSONObject("adj");
                if (adjust == null || adjust.optJSONObject(field) == null) return null;
                // The direction comes from the suffix: "rDown" and "wDown" give -1, and every
                // other tile gives +1. Example: "wUp" gives field "w" and dir 1, and "effort"
                // gives field "e" and dir 1.
                int dir = tile.endsWith("Down") ? -1 : 1;
                // Effort takes its label from the state's effort text instead of from the tile
                // label.
                if ("e".equals(field)) label = WorkoutCard.text(state, "effort");
                Intent adj = new Intent(ctx, WorkoutCardReceiver.class)
                    .setAction(WorkoutCardReceiver.ADJ)
                    .putExtra(WorkoutCardReceiver.EXTRA_WID, wid).putExtra(WorkoutCardReceiver.EXTRA_SET, set)
                    .putExtra(WorkoutCardReceiver.EXTRA_FIELD, field).putExtra(WorkoutCardReceiver.EXTRA_DIR, dir);
                // With no label, the button shows a minus or a plus sign according to the
                // direction.
                return new Notification.Action.Builder(null, !label.isEmpty() ? label : (dir < 0 ? "−" : "+"),
                    PendingIntent.getBroadcast(ctx, req, adj, FLAGS))
                    .build();
            }
            case "prev":
            case "warm":
            case "addSet":
            case "pause":
                // Pause is the only tile in this group that is offered without a current set; the
                // tile name itself travels as the kind extra.
                if (cur == null && !"pause".equals(tile)) return null;
                // A paused workout offers "resume" on the pause button.
                if ("pause".equals(tile) && state.optBoolean("paused", false)) {
                    label = WorkoutCard.tileLabel(state, "a.resume");
                }
                Intent q = new Intent(ctx, WorkoutCardReceiver.class)
                    .setAction(WorkoutCardReceiver.QUEUE)
                    .putExtra(WorkoutCardReceiver.EXTRA_WID, wid).putExtra(WorkoutCardReceiver.EXTRA_SET, set)
                    .putExtra(WorkoutCardReceiver.EXTRA_KIND, tile);
                if (label.isEmpty()) return null;
                return new Notification.Action.Builder(null, label, PendingIntent.getBroadcast(
                    ctx, req, q, FLAGS)).build();
            default:
                // Unknown tile names give no button.
                return null;
        }
    }

    /** Loads a still from the "public/" assets, scaled down to at most 128 px on its longer side. */
    private static Bitmap stillOf(Context ctx, String path) {
        // A null path means the card has no still.
        if (path == null) return null;
        // Opened from the app's assets under "public/"; try-with-resources closes the stream on
        // every path.
        try (InputStream in = ctx.getAssets().open("public/" + path)) {
            Bitmap bmp = BitmapFactory.decodeStream(in);
            if (bmp == null) return null;
            int side = Math.max(bmp.getWidth(), bmp.getHeight());
            if (side <= 128) return bmp;
            // Example: a 512 × 256 image gives k 0.25 and a 128 × 64 result; Math.max keeps each
            // side of a very thin image at least 1 px.
            float k = 128f / side;
            return Bitmap.createScaledBitmap(bmp,
                Math.max(1, Math.round(bmp.getWidth() * k)),
                Math.max(1, Math.round(bmp.getHeight() * k)), true);
        } catch (Exception e) {
            return null; // a missing still must not cost the card
        }
    }

    // ---- RestTimerService builders ----
    //
    // All button labels are passed in resolved by the caller.

    /** The rest card: a countdown (or the frozen clock while paused), the up-next line, a progress
        bar over the rest, and pause/resume, plus and skip buttons. Null without a stored snapshot. */
    static Notification rest(Context ctx, long remainingMs, long totalMs, boolean paused,
            String pauseLabel, String resumeLabel, String plusLabel, String skipLabel) {
        JSONObject attrs = attributes(ctx);
        JSONObject state = state(ctx);
        // Returns null instead of a card when no snapshot is stored, so callers must handle a null
        // result.
        if (attrs == null || state == null) return null;
        int accent = accentOf(attrs);
        Notification.Builder b = builder(ctx, accent);

        JSONObject cur = WorkoutCard.cur(state);
        // A negative remaining time is clamped to zero before it is shown.
        long remaining = Math.max(0, remainingMs);
        String rest = WorkoutCard.label(attrs, "rest", "Rest");

        // Paused: the remaining time as fixed text. Running: a chronometer counting down to the end.
        if (paused) {
            // clockSeconds turns the remaining milliseconds into the whole seconds the clock
            // shows; the title and the chip use the same value.
            long sec = RestCountdownPlan.clockSeconds(remaining);
            b.setContentTitle(rest + " " + RestAlert.clock((int) sec)).setShowWhen(false);
            chip(b, RestAlert.clock((int) sec));
        } else {
            b.setContentTitle(rest)
                .setUsesChronometer(true)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis() + remaining + 999L);
            b.setChronometerCountDown(true);
        }
        if (cur != null) b.setContentText(upNextText(attrs, state, cur));

        // Progress over the whole rest, in seconds.
        int total = (int) Math.max(1, Math.round(totalMs / 1000.0));
        // total is the rest length in whole seconds and at least 1; done is total minus the
        // seconds still left, never below 0. Example: totalMs 90000 gives total 90, and if
        // clockSeconds gives 30 for the remainder, done is 60.
        int done = (int) Math.max(0, total - RestCountdownPlan.clockSeconds(remaining));
        // Same bar shape as progress(), built here because this total is always positive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
            List<Notification.ProgressStyle.Segment> segs = new ArrayList<>();
            segs.add(new Notification.ProgressStyle.Segment(total).setColor(accent));
            b.setStyle(new Notification.ProgressStyle()
                .setProgressSegments(segs)
                .setProgress(Math.min(done, total))
                .setStyledByProgress(true));
        } else {
            b.setProgress(total, Math.min(done, total), false);
        }

        // One button switches between pause and resume according to the paused flag; the request
        // codes 51, 53 and 54 keep the three controls apart.
        b.addAction(new Notification.Action.Builder(null, paused ? resumeLabel : pauseLabel,
            RestAlert.control(ctx, RestTimerService.PAUSE, 51)).build());
        b.addAction(new Notification.Action.Builder(null, plusLabel,
            RestAlert.control(ctx, RestTimerService.PLUS, 53)).build());
        b.addAction(new Notification.Action.Builder(null, skipLabel,
            RestAlert.control(ctx, RestTimerService.SKIP, 54)).build());
        return b.build();
    }

    static String upNext(Context ctx) {
        JSONObject attrs = attributes(ctx);
        JSONObject state = state(ctx);
        JSONObject cur = WorkoutCard.cur(state);
        // Returns null when the attributes or the current set are missing.
        return attrs == null || cur == null ? null : upNextText(attrs, state, cur);
    }

    /**
     * "Up next: Bench press, 5 × 80 kg" behind the timer. Without a glance the classic set text;
     * with a glance that hides next ("nx" false) only the workout name.
     */
    static String upNextText(JSONObject attrs, JSONObject state, JSONObject cur) {
        // cur must not be null, because its fields are read on every path.
        JSONObject glance = WorkoutCard.glance(state);
        if (glance == null) {
            return WorkoutCard.label(attrs, "next", "Up next") + ": " + cur.optString("exName", "")
                + ", " + WorkoutCard.setText(cur);
        }
        // nx defaults to true, so only an explicit false hides the next set and leaves just the
        // workout name.
        if (!glance.optBoolean("nx", true)) return state.optString("name", "");
        // "fr" marks the first set of an exercise.
        boolean fresh = cur.optBoolean("fr", false);
        String label = fresh
            ? WorkoutCard.label(attrs, "nextExercise", "Next exercise")
            : WorkoutCard.label(attrs, "next", "Up next");
        // Example: label "Up next", exName "Bench press", setLine "5 × 80 kg" and an empty hold
        // give "Up next: Bench press, 5 × 80 kg"; empty parts are dropped together with their
        // separators.
        String essence = cur.optString("setLine", "");
        String hold = WorkoutCard.big(cur);
        return label + ": " + cur.optString("exName", "")
            + (essence.isEmpty() ? "" : ", " + essence)
            + (hold.isEmpty() ? "" : " · " + hold);
    }

    /** A broadcast action to {@link WorkoutCardReceiver} carrying the workout id and the set key. */
    private static Notification.Action action(Context ctx, String action, String wid, String set,
            String label, int req) {
        // With FLAG_UPDATE_CURRENT, a PendingIntent that matches an existing one has its extras
        // replaced, so each post refreshes the wid and set the button carries.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, req,
            new Intent(ctx, WorkoutCardReceiver.class).setAction(action)
                .putExtra(WorkoutCardReceiver.EXTRA_WID, wid).putExtra(WorkoutCardReceiver.EXTRA_SET, set),
            FLAGS);
        return new Notification.Action.Builder(null, label, pi).build();
    }

    /** Plain deep link into the running workout, without extras. */
    private static PendingIntent openWorkout(Context ctx) {
        Intent tap = new Intent(ctx, MainActivity.class).setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("opengym://start"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 60 keeps the tap intent apart from the button codes used on the same card.
        return PendingIntent.getActivity(ctx, 60, tap, FLAGS);
    }
}
