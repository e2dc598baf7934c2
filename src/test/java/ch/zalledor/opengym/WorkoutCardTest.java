/*
 * Exercises the workout card (LiveActivity), the rest alert, the RestTimerService countdown and
 * SpeechCue, using Robolectric shadows for notifications, alarms, audio and text-to-speech. The
 * card is notification 41 and the rest alert is notification 42. Tapping a card action sends its
 * pending intent, and AppHost.idle lets the receiver run. Rest timing is checked against
 * AlarmManager's next scheduled alarm and RestAlert's saved ringAt and pausedLeft values. Speech
 * is checked only after engineUp has delivered the engine's init callback, and card events come
 * back through drain until they are acked.
 */
package ch.zalledor.opengym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The workout card, its buttons, the rest alert, the rest countdown and spoken cues. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutCardTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    /**
     * Both managers come from the same application the code under test uses, so their shadows show
     * what it posted and scheduled.
     */
    private final AlarmManager am = ctx.getSystemService(AlarmManager.class);

    /**
     * Each set has a 90 s restAfter, which yields the roughly 90_000 ms alarm after a set is
     * logged.
     */
    private static JSObject set(int setIdx) {
        return new JSObject().put("exId", "bench").put("exName", "Bench press").put("entryIdx", 0)
                .put("setIdx", setIdx).put("setLine", "5 × 80 kg").put("restAfter", 90);
    }

    /**
     * attributes and state are passed as JSON strings, not nested objects. The state describes a
     * workout of total 2 sets with none done, set 0 current and set 1 ahead.
     */
    private static JSObject workout() {
        JSObject attrs = new JSObject().put("wid", "w1").put("labels", new JSObject().put("done", "Log set"));
        JSObject state = new JSObject().put("name", "Push").put("total", 2).put("done", 0)
                .put("cur", set(0)).put("ahead", new JSArray().put(set(1)));
        return new JSObject().put("attributes", attrs.toString()).put("state", state.toString());
    }

    /** The engine's init callback, as the host's TTS service gives it once it is up. */
    private static TextToSpeech engineUp() {
        // The engine is created asynchronously after a speak or an alarm, so the test waits for
        // it. The init listener is then invoked here with SUCCESS, and the spoken-text checks that
        // follow depend on it.
        AppHost.await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private void tap(Notification card, int action) throws Exception {
        // Sends the pending intent of the action at that index: 0 logs the set, and on a resting
        // card 1 is Skip rest.
        card.actions[action].actionIntent.send();
        AppHost.idle();
    }

    @Test
    public void updateShowsTheCardAndEndRemovesIt() throws Exception {
        AppHost app = AppHost.start();
        assertEquals(Boolean.TRUE, app.call("LiveActivity", "status", null).getJSObject("data").getBool("allowed"));
        assertEquals("attributes and state are required",
                app.call("LiveActivity", "update", null).getJSObject("error").getString("message"));
        // Without attributes and state the update is rejected; with them the card is posted as
        // notification 41 with the current set's exercise name as title.
        assertEquals(Boolean.TRUE, app.call("LiveActivity", "update", workout()).getJSObject("data").getBool("shown"));
        Notification card = shadowOf(nm).getNotification(41);
        assertEquals("Bench press", card.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(card.flags != 0 && (card.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // A glance that is not detailed shows the note under its text; a detailed one, the progress bar.
        JSObject glance = workout();
        // The state is re-parsed so that a glance "g" with lk "clean" and a note under cur.tv.pr
        // can be added.
        JSObject state = new JSObject(glance.getString("state")).put("g", new JSObject().put("lk", "clean"));
        state.getJSONObject("cur").put("tv", new JSObject().put("pr", "Rekord 110 kg"));
        app.call("LiveActivity", "update", glance.put("state", state.toString()));
        card = shadowOf(nm).getNotification(41);
        // The non-detailed glance puts the set line and the note into the big text, joined by a
        // newline.
        assertEquals("5 × 80 kg\nRekord 110 kg", card.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        app.call("LiveActivity", "update", glance.put("state", state.put("g", new JSObject().put("lk", "detailed")).toString()));
        card = shadowOf(nm).getNotification(41);
        assertNull(card.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        // The detailed glance has no big text; the progress maximum is the workout's total of 2.
        assertEquals(2, card.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        app.call("LiveActivity", "end", null);
        assertNull(shadowOf(nm).getNotification(41));
    }

    @Test
    public void logSetQueuesTheEventArmsTheRestAndSkipCancelsIt() throws Exception {
        AppHost app = AppHost.start();
        String hints = app.listen("LiveActivity", "liveActivityEvent");
        app.call("LiveActivity", "update", workout());
        // Logging the set queues a setDone event, notifies the page once and arms the rest.
        tap(shadowOf(nm).getNotification(41), 0);
        org.json.JSONArray events = app.call("LiveActivity", "drain", null).getJSObject("data").getJSONArray("events");
        assertEquals(1, events.length());
        assertTrue(events.getString(0).contains("setDone"));
        assertEquals(1, app.answers(hints).size());
        // The rest is armed like the last one, 90 s from the tap.
        ShadowAlarmManager.ScheduledAlarm rest = shadowOf(am).peekNextScheduledAlarm();
        assertNotNull(rest);
        // The 2_000 ms tolerance covers the time between the tap and this read.
        assertEquals(90_000, rest.getTriggerAtMs() - System.currentTimeMillis(), 2_000);
        // The card now rests; its Skip button cancels the alert.
        Notification resting = shadowOf(nm).getNotification(41);
        assertEquals("Skip rest", resting.actions[1].title.toString());
        tap(resting, 1);
        assertNull(shadowOf(am).peekNextScheduledAlarm());
        // After the setDone event is acked, one event is still returned; it was queued after the
        // first drain, by the Skip tap.
        String id = new org.json.JSONObject(events.getString(0)).optString("id");
        app.call("LiveActivity", "ack", new JSObject().put("ids", new JSArray().put(id)));
        assertEquals(1, app.call("LiveActivity", "drain", null).getJSObject("data").getJSONArray("events").length());
    }

    @Test
    public void restAlertRingsAtItsTimeWithToneAndSpeech() throws Exception {
        // Counts the bytes written to any AudioTrack, which shows that the tone was played.
        AtomicInteger written = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
        AppHost app = AppHost.start();
        // Scheduling without restMs is rejected with this message.
        assertEquals("restMs must be positive", app.call("RestAlert", "schedule", new JSObject().put("text", "Go"))
                .getJSObject("error").getString("message"));
        // An explicit "at" 500 ms ahead is echoed back unchanged; the restMs value does not move
        // it.
        long at = System.currentTimeMillis() + 500;
        JSObject armed = app.call("RestAlert", "schedule", new JSObject().put("restMs", 60_000).put("at", at)
                .put("text", "Rest's over").put("tone", "beep").put("speak", true).put("lang", "en")).getJSObject("data");
        assertEquals(at, (long) armed.getLong("at"));
        // Fires the scheduled alarm at once instead of waiting for its time.
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        AppHost.await(() -> shadowOf(nm).getNotification(42) != null);
        TextToSpeech tts = engineUp();
        Notification n = shadowOf(nm).getNotification(42);
        assertEquals("Rest's over", n.extras.getString(Notification.EXTRA_TITLE));
        // The alert posts on RestAlert.QUIET_CHANNEL_ID, while the sound is checked separately
        // through the AudioTrack bytes.
        assertEquals(RestAlert.QUIET_CHANNEL_ID, n.getChannelId());
        assertTrue(written.get() > 0);
        assertEquals("Rest's over", shadowOf(tts).getLastSpokenText());
        // The armed rest is over: a second delivery of the same alarm does not ring again.
        nm.cancel(42);
        // A second delivery carrying the same "at" posts nothing, since that rest has already
        // rung.
        RestAlert.fire(ctx, new Intent().putExtra("at", at));
        assertNull(shadowOf(nm).getNotification(42));
        // The page can call a rest off.
        app.call("RestAlert", "schedule", new JSObject().put("restMs", 60_000).put("text", "Go"));
        app.call("RestAlert", "cancel", null);
        assertNull(shadowOf(am).peekNextScheduledAlarm());
    }

    @Test
    public void countdownShowsPausesAddsTakesSkipsAndHandsTheCardBack() {
        AppHost app = AppHost.start();
        app.call("LiveActivity", "update", workout());
        // With countdown true, scheduling starts RestTimerService with REFRESH. Robolectric only
        // records the start, so the service is built and started by hand.
        app.call("RestAlert", "schedule", new JSObject().put("restMs", 60_000).put("text", "Go").put("countdown", true));
        Intent started = shadowOf(ctx).getNextStartedService();
        assertEquals(RestTimerService.REFRESH, started.getAction());
        ServiceController<RestTimerService> service = Robolectric.buildService(RestTimerService.class, started).create().startCommand(0, 1);
        assertTrue(RestTimerService.isRunning());
        // While the countdown runs, notification 41 shows the "Rest" title instead of the workout.
        assertEquals("Rest", shadowOf(nm).getNotification(41).extras.getString(Notification.EXTRA_TITLE));

        long end = RestAlert.ringAt(ctx);
        // The first PAUSE stores the time left, between 55 s and 60 s since only moments have
        // passed, and cancels the alarm.
        service.withIntent(new Intent(RestTimerService.PAUSE)).startCommand(0, 2);
        long left = RestAlert.pausedLeft(ctx);
        assertTrue(left > 55_000 && left <= 60_000);
        assertNull("paused: no alarm", shadowOf(am).peekNextScheduledAlarm());
        // PLUS while paused adds exactly 15_000 ms to the stored time left.
        service.withIntent(new Intent(RestTimerService.PLUS)).startCommand(0, 3);
        assertEquals(left + 15_000, RestAlert.pausedLeft(ctx));
        // The second PAUSE resumes: ringAt becomes now plus the time left, which is later than the
        // old end because of the added 15 s.
        service.withIntent(new Intent(RestTimerService.PAUSE)).startCommand(0, 4);
        assertTrue(RestAlert.ringAt(ctx) > end);
        // MINUS while running shortens the rest, and the rescheduled alarm matches the new ringAt.
        service.withIntent(new Intent(RestTimerService.MINUS)).startCommand(0, 5);
        assertEquals(RestAlert.ringAt(ctx), shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());

        // SKIP clears ringAt to 0 and stops the service.
        service.withIntent(new Intent(RestTimerService.SKIP)).startCommand(0, 6);
        assertEquals(0, RestAlert.ringAt(ctx));
        assertTrue(shadowOf(ctx).getNextStoppedService() != null);
        service.destroy();
        assertTrue(!RestTimerService.isRunning());
        // The workout card is back, with its sets.
        assertEquals("Bench press", shadowOf(nm).getNotification(41).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void ownCountdownWithoutAWorkout() {
        // No LiveActivity update is made here, so the service draws its own rest_countdown layout
        // in notification 41, and destroying the service removes that notification.
        RestAlert.scheduleLikeLast(ctx, System.currentTimeMillis() + 30_000, 30_000, "Go");
        ServiceController<RestTimerService> service = Robolectric.buildService(RestTimerService.class,
                new Intent(RestTimerService.REFRESH)).create().startCommand(0, 1);
        Notification n = shadowOf(nm).getNotification(41);
        assertNotNull(n.contentView);
        assertEquals(R.layout.rest_countdown, n.contentView.getLayoutId());
        service.destroy();
        assertNull(shadowOf(nm).getNotification(41));
    }

    @Test
    public void speechCueSpeaksListsVoicesAndHushes() {
        // The voice is added before start so that voices() lists it.
        ShadowTextToSpeech.addVoice(new Voice("en-gb-x", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, null));
        AppHost app = AppHost.start();
        // Empty text is not spoken and answers spoken false; real text answers true before the
        // engine is even up.
        assertEquals(Boolean.FALSE, app.call("SpeechCue", "speak", new JSObject().put("text", "")).getJSObject("data").getBool("spoken"));
        assertEquals(Boolean.TRUE, app.call("SpeechCue", "speak", new JSObject().put("text", "Three more")).getJSObject("data").getBool("spoken"));
        // The engine is brought up after speak(), so the text was held until init and then spoken.
        TextToSpeech tts = engineUp();
        assertEquals("Three more", shadowOf(tts).getLastSpokenText());
        org.json.JSONArray voices = app.call("SpeechCue", "voices", null).getJSObject("data").optJSONArray("voices");
        assertEquals("en-gb-x", voices.optJSONObject(0).optString("name"));
        // hush stops the engine.
        app.call("SpeechCue", "hush", null);
        assertTrue(shadowOf(tts).isStopped());
    }
}
