package ch.zalledor.opengym;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Notification sounds for the training reminders. Android takes a notification's sound from
 * its CHANNEL, fixed when the channel is created, so each reminder kind owns a channel.
 *
 * Choosing a different sound creates the channel under a NEW id and deletes the old ones
 * of that kind.
 */
@CapacitorPlugin(name = "ReminderSound")
public class ReminderSoundPlugin extends Plugin {

    private static final String DIR = "reminder-sounds";

    @PluginMethod
    public void channel(PluginCall call) {
        String kind = call.getString("kind", "");
        String tone = call.getString("tone", "");
        String uri = call.getString("uri", null);
        // Both checks run before any Android call. An empty tone is rejected here, but "none"
        // passes through as a silent sound.
        if (!ReminderSounds.knownKind(kind) || tone.isEmpty()) {
            call.reject("unknown reminder kind or no sound");
            return;
        }
        // Channels do not exist before Android 8.0; nothing to set up there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Without channels there is no id, so the caller gets an empty object and no
            // channelId.
            call.resolve(new JSObject());
            return;
        }
        Context ctx = getContext();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) { call.reject("no notification manager"); return; }

        String channelId = ReminderSounds.channelId(kind, tone, uri);
        // An existing channel with this id is reused unchanged, because its sound already matches
        // the key.
        if (nm.getNotificationChannel(channelId) == null) {
            Uri sound = null;
            if ("none".equals(tone)) {
                sound = null; // silent
            } else if ("sys".equals(tone)) {
                // For "sys", an empty or missing URI means the default notification sound.
                sound = (uri != null && !uri.isEmpty()) ? Uri.parse(uri) : Settings.System.DEFAULT_NOTIFICATION_URI;
            } else {
                sound = soundFile(ctx, tone);
            }
            // Rejecting here returns before the delete loop, so the old channels of this kind keep
            // working.
            if (sound == null && !"none".equals(tone)) { call.reject("that sound cannot be read"); return; }

            NotificationChannel ch = new NotificationChannel(
                    channelId,
                    call.getString("name", kind),
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription(call.getString("description", ""));
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ch.enableVibration(true);
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // Audio attributes are set only when there is a sound.
            ch.setSound(sound, sound != null ? attrs : null); // null sound = channel is silent
            nm.createNotificationChannel(ch);
        }

        // Delete the other channels of this kind, so the old sound stops being used.
        for (NotificationChannel old : nm.getNotificationChannels()) {
            // Deletion runs after the new channel exists, so the kind always has at least one
            // channel. The id check keeps the channel just created or reused.
            if (ReminderSounds.ofKind(old.getId(), kind) && !old.getId().equals(channelId)) {
                nm.deleteNotificationChannel(old.getId());
            }
        }

        JSObject res = new JSObject();
        // The caller must post reminders on this id, since the old ids of the kind are now gone.
        res.put("channelId", channelId);
        call.resolve(res);
    }

    /** Forget every channel of a kind - for "back to the default sound". */
    @PluginMethod
    public void reset(PluginCall call) {
        String kind = call.getString("kind", "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ReminderSounds.knownKind(kind)) {
            NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                for (NotificationChannel old : nm.getNotificationChannels()) {
                    if (ReminderSounds.ofKind(old.getId(), kind)) nm.deleteNotificationChannel(old.getId());
                }
            }
        }
        // This always resolves, even for an unknown kind or below Android 8.0, where it does
        // nothing.
        call.resolve();
    }

    /**
     * Writes the sound as a WAV under a fixed name and returns a content URI that SystemUI
     * is allowed to read. The name derives from the tone, so an existing file is reused.
     */
    private Uri soundFile(Context ctx, String tone) {
        String name = ReminderSounds.fileName(tone);
        if (name == null) return null;
        File dir = new File(ctx.getFilesDir(), DIR);
        // A missing directory that cannot be created yields null, which channel() reports as
        // unreadable.
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        File f = new File(dir, name);
        try {
            // An existing file is reused as it stands and never rewritten. A tone with changed
            // content would need a new file name.
            if (!f.isFile()) {
                String user = RestTone.userHash(tone);
                if (user == null) {
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        // The sample rate passed here is only written into the header; the samples
                        // are not resampled.
                        out.write(ReminderSounds.toWav(RestTone.render(tone), RestTone.RATE));
                    }
                } else {
                    // A user-recorded sound: copy the stored file instead of rendering.
                    File src = new File(new File(ctx.getFilesDir(), "opengym-media"), user + ".wav");
                    // A missing source, or one over 4 MiB (4,194,304 bytes), gives null instead of
                    // a copy.
                    if (!src.isFile() || src.length() > 4L * 1024 * 1024) return null;
                    try (InputStream in = new FileInputStream(src);
                         OutputStream out = new FileOutputStream(f)) {
                        // read returns -1 at end of stream, which ends the loop.
                        byte[] buf = new byte[16 * 1024];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                }
            }
            // The authority is the package name plus ".fileprovider"; it has to match the
            // FileProvider declared for this app.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f);
            // SystemUI plays the notification sound, so it needs read access to the file.
            ctx.grantUriPermission("com.android.systemui", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return uri;
        } catch (Exception e) {
            // Any failure, whether rendering, copying or the URI grant, deletes the target file so
            // a later call starts fresh.
            f.delete(); // never leave a partial file a notification could play
            return null;
        }
    }

    /** Opens the system's own notification sound picker. */
    @PluginMethod
    public void pick(PluginCall call) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        // With silence hidden, the picker returns either a sound or nothing.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
        String current = call.getString("uri", null);
        if (current != null && !current.isEmpty()) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(current));
        }
        try {
            // "pickResult" has to match the name of the @ActivityCallback method below.
            startActivityForResult(call, intent, "pickResult");
        } catch (Exception e) {
            call.reject("this phone has no sound picker", e);
        }
    }

    @ActivityCallback
    private void pickResult(PluginCall call, ActivityResult result) {
        // The saved call can be absent, for example after the activity was recreated; then there
        // is no one to answer.
        if (call == null) return;
        Intent data = result.getData();
        Uri picked = data == null ? null : data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // A cancel or an empty pick resolves with an empty object rather than rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || picked == null) {
            call.resolve(new JSObject());
            return;
        }
        JSObject res = new JSObject();
        res.put("uri", picked.toString());
        res.put("title", titleOf(picked));
        call.resolve(res);
    }

    /** The display name of a picked sound, or "" if it cannot be found. */
    private String titleOf(Uri uri) {
        try {
            Ringtone r = RingtoneManager.getRingtone(getContext(), uri);
            return r == null ? "" : r.getTitle(getContext());
        } catch (Exception e) {
            return "";
        }
    }

    /** The sound currently being previewed, if any. */
    private Ringtone playing;

    @PluginMethod
    public void preview(PluginCall call) {
        // Any earlier preview is stopped first, so only one sound plays at a time.
        stopPlaying();
        String uri = call.getString("uri", null);
        try {
            Uri sound = (uri != null && !uri.isEmpty()) ? Uri.parse(uri) : Settings.System.DEFAULT_NOTIFICATION_URI;
            playing = RingtoneManager.getRingtone(getContext(), sound);
            // If getRingtone returns null, the call still resolves, with no sound played.
            if (playing != null) playing.play();
            call.resolve();
        } catch (Exception e) {
            call.reject("that sound cannot be played", e);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) { stopPlaying(); call.resolve(); }

    private void stopPlaying() {
        try { if (playing != null) playing.stop(); } catch (Exception ignored) {}
        playing = null;
    }

    /**
     * Stops a running preview when the plugin is torn down.
     */
    @Override protected void handleOnDestroy() { stopPlaying(); }
}
