/*
 * Exercises the reminder-sound plugin and the launcher shortcuts through the app host. Channel
 * calls write a WAV for the chosen built-in tone and create a notification channel for it,
 * replacing the old one on a tone change. Pick opens the system ringtone picker and answers with
 * the chosen URI. The shortcut test reads the links from the shortcuts XML and opens the app with
 * one of them to check that the page hears it.
 */
package ch.zalledor.opengym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.media.RingtoneManager;
import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.xmlpull.v1.XmlPullParser;

/** Reminder sounds and the launcher shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class SoundsAndShortcutsTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    @Test
    public void reminderChannelPlaysABuiltInToneAndResetForgetsIt() {
        AppHost app = AppHost.start();
        // An unknown kind is refused with an error.
        assertEquals("unknown reminder kind or no sound", app.call("ReminderSound", "channel",
                new JSObject().put("kind", "lunch").put("tone", "beep")).getJSObject("error").getString("message"));
        // The channel's sound is a FileProvider URI under reminder_sounds for the rendered tone
        // file.
        String bell = app.call("ReminderSound", "channel", new JSObject().put("kind", "workout").put("tone", "bell")
                .put("name", "Workout reminder")).getJSObject("data").getString("channelId");
        NotificationChannel channel = nm.getNotificationChannel(bell);
        assertEquals("content://ch.zalledor.opengym.fileprovider/reminder_sounds/tone-bell.wav", channel.getSound().toString());
        File wav = new File(ctx.getFilesDir(), "reminder-sounds/tone-bell.wav");
        // The file is the 44-byte WAV header plus two bytes per 16-bit sample.
        assertEquals(44 + RestTone.render("bell").length * 2, wav.length());
        // Another tone makes another channel and drops the old one.
        String gong = app.call("ReminderSound", "channel", new JSObject().put("kind", "workout").put("tone", "gong"))
                .getJSObject("data").getString("channelId");
        assertNotNull(nm.getNotificationChannel(gong));
        assertNull(nm.getNotificationChannel(bell));
        // reset deletes the kind's current channel.
        app.call("ReminderSound", "reset", new JSObject().put("kind", "workout"));
        assertNull(nm.getNotificationChannel(gong));
    }

    @Test
    public void pickPreviewAndStop() {
        AppHost app = AppHost.start();
        // send returns the call id without waiting, because the answer only comes after the picker
        // returns.
        String picked = app.send("ReminderSound", "pick", null);
        ShadowActivity activity = shadowOf(app.controller.get());
        AppHost.await(() -> activity.peekNextStartedActivityForResult() != null);
        Intent picker = activity.getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri chime = Uri.parse("content://media/internal/audio/media/12");
        // This stands in for the user choosing a sound in the picker.
        activity.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chime));
        AppHost.await(() -> !app.answers(picked).isEmpty());
        assertEquals(chime.toString(), app.answers(picked).get(0).getJSObject("data").getString("uri"));
        assertTrue(app.call("ReminderSound", "preview", new JSObject().put("uri", chime.toString())).getBool("success"));
        assertTrue(app.call("ReminderSound", "stop", null).getBool("success"));
    }

    @Test
    public void shortcutsAndTheVoiceActionOpenDeepLinks() throws Exception {
        List<String> links = new ArrayList<>();
        XmlResourceParser xml = ctx.getResources().getXml(R.xml.shortcuts);
        // Collects android:data from every intent tag in the shortcuts XML.
        for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
            if (e == XmlPullParser.START_TAG && "intent".equals(xml.getName())) {
                links.add(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "data"));
            }
        }
        assertEquals(List.of("opengym://start", "opengym://stats", "opengym://weigh-in", "opengym://weigh-in"), links);
        // Each link opens the app, where the page hears it.
        AppHost app = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse(links.get(2))));
        assertEquals(links.get(2), app.controller.get().getIntent().getDataString());
        // The NfcTags open listener is answered with the URL the app was opened with.
        String opened = app.listen("NfcTags", "open");
        assertEquals("opengym://weigh-in", app.answers(opened).get(0).getJSObject("data").getString("url"));
        assertTrue(ctx.getResources().getStringArray(R.array.voice_log_weight_queries).length > 0);
    }
}
