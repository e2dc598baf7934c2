/*
 * Wraps one shared TextToSpeech engine in static state guarded by the class lock. The first speak
 * or voices call creates the engine; until its init callback reports success, lines wait in
 * waiting and voice requests in askers, and started() then speaks the lines in order and answers
 * every asker with one voice list. A failed init sets failed for good, so later speak calls return
 * false and voices calls get empty lists. Audio focus is taken before a line plays and is released
 * when open reports the last cue finished or expired, on hush, or when say throws.
 */
package ch.zalledor.opengym;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

// Queued text-to-speech: lines and voice requests made before the engine is ready wait for it.
final class SpeechCue {
    interface VoicesCallback { void done(List<Voice> voices); }

    /**
     * Used both as the engine's output attributes and for the focus request, so both describe the
     * same stream.
     */
    private static final AudioAttributes ATTRS = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();

    private static TextToSpeech tts;
    /**
     * Set only when init reports SUCCESS; it is never reset.
     */
    private static boolean ready;
    /**
     * Set on a failed init and never cleared, which disables speech for the rest of the process.
     */
    private static boolean failed;
    /**
     * Counter behind the utterance ids "cue1", "cue2" and so on.
     */
    private static int seq;
    private static final List<Line> waiting = new ArrayList<>();
    private static final List<VoicesCallback> askers = new ArrayList<>();
    /**
     * Application context, refreshed on every start call even when the engine already exists.
     */
    private static Context app;
    /**
     * Non-null only while focus is held; holds whatever RestAlert.duck returned.
     */
    private static Object focus;
    /**
     * Tracks the ids of cues that were started and have not yet finished or expired.
     */
    private static final CueLines open = new CueLines();
    private static Handler main;

    private static final class Line {
        final String text; final String lang; final float rate; final float pitch; final String voice; final boolean flush;
        Line(String text, String lang, float rate, float pitch, String voice, boolean flush) {
            this.text = text; this.lang = lang; this.rate = rate; this.pitch = pitch; this.voice = voice; this.flush = flush;
        }
    }
    private SpeechCue() {}

    // True if the line was spoken or queued; false if speech failed or the text is empty.
    static synchronized boolean speak(Context ctx, String text, String lang, float rate,
                                      float pitch, String voice, boolean flush) {
        // Returns before any engine is created, so empty text never starts speech.
        if (failed || text == null || text.isEmpty()) return false;
        // A null lang or voice becomes "", which say treats as keeping the current setting; a rate
        // or pitch of 0 or below becomes 1, e.g. rate -2 gives 1.
        Line line = new Line(text, lang == null ? "" : lang,
                rate > 0 ? rate : 1f, pitch > 0 ? pitch : 1f,
                voice == null ? "" : voice, flush);
        start(ctx);
        if (!ready) {
            // A flush line replaces earlier waiting lines, so queuing A and B, then C with flush,
            // leaves only C.
            if (flush) waiting.clear();
            waiting.add(line);
            // Reports true although nothing has played yet; if init then fails, started drops the
            // line.
            return true;
        }
        say(line);
        return true;
    }

    // Hands the installed voices to the callback once the engine is ready; an empty list if speech failed.
    static synchronized void voices(Context ctx, VoicesCallback done) {
        if (failed) {
            done.done(new ArrayList<>());
            return;
        }
        start(ctx);
        if (!ready) {
            // Answered later by started, with the list or with an empty one.
            askers.add(done);
            return;
        }
        // Answered at once, on the caller's thread and while the class lock is held.
        done.done(listVoices());
    }

    private static List<Voice> listVoices() {
        List<Voice> out = new ArrayList<>();
        try {
            Set<Voice> set = tts.getVoices();
            // getVoices may return null or throw; both cases give an empty list.
            if (set != null) out.addAll(set);
        } catch (Exception ignored) { }
        return out;
    }

    private static void start(Context ctx) {
        app = ctx.getApplicationContext();
        // Only one engine is ever created; later calls reuse it.
        if (tts != null) return;
        tts = new TextToSpeech(app, status -> started(status));
        // Done, error and stop all route to finished, so every way a cue ends can release focus.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { }
            @Override public void onDone(String id) { finished(id); }
            @Override public void onError(String id) { finished(id); }
            @Override public void onStop(String id, boolean interrupted) { finished(id); }
        });
    }

    // Silences whatever is queued and playing.
    static synchronized void hush() {
        waiting.clear();
        // Before init there is nothing playing, and clearing waiting is enough.
        if (tts != null && ready) {
            try { tts.stop(); } catch (Exception ignored) { }
        }
        open.clear();
        release();
    }

    private static synchronized void started(int status) {
        if (status != TextToSpeech.SUCCESS) {
            failed = true;
            waiting.clear();
            // The copy is iterated after the shared list is emptied, so no asker stays queued once
            // it is answered.
            List<VoicesCallback> pending = new ArrayList<>(askers);
            askers.clear();
            for (VoicesCallback d : pending) d.done(new ArrayList<>());
            return;
        }
        // Set before the waiting lines are flushed, so calls made during the flush take the direct
        // path.
        ready = true;
        try {
            tts.setAudioAttributes(ATTRS);
        } catch (Exception ignored) { /* fall back to the default stream */ }
        List<Line> pending = new ArrayList<>(waiting);
        waiting.clear();
        // Lines play in arrival order; a flush line among them still uses QUEUE_FLUSH and cuts off
        // those before it.
        for (Line line : pending) say(line);

        List<VoicesCallback> pendingDone = new ArrayList<>(askers);
        askers.clear();
        if (!pendingDone.isEmpty()) {
            // One list is fetched and shared by every waiting callback.
            List<Voice> list = listVoices();
            for (VoicesCallback d : pendingDone) d.done(list);
        }
    }

    /**
     * Called only from speak and started, which hold the class lock.
     */
    private static void say(Line line) {
        try {
            if (!line.lang.isEmpty()) {
                // A tag such as "de-CH" that the engine lacks is retried as plain "de".
                Locale locale = Locale.forLanguageTag(line.lang);
                int result = tts.setLanguage(locale);
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts.setLanguage(new Locale(locale.getLanguage()));
                }
            }
            if (!line.voice.isEmpty()) {
                // Matches the exact voice name; if none matches, the current voice stays.
                for (Voice voice : listVoices()) {
                    if (line.voice.equals(voice.getName())) {
                        tts.setVoice(voice);
                        break;
                    }
                }
            }
            // Engine settings persist between lines, so each line sets its own rate and pitch.
            tts.setSpeechRate(line.rate);
            tts.setPitch(line.pitch);

            if (line.flush) open.clear();

            // Focus is requested once and held across consecutive lines until release sets it back
            // to null.
            if (focus == null) {
                AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
                focus = RestAlert.duck(am, ATTRS);
            }

            seq++;
            String uid = "cue" + seq;
            // The id is recorded before speak so a completion callback can find it.
            open.start(uid, line.text, line.rate, SystemClock.elapsedRealtime());
            int rc = tts.speak(line.text,
                    line.flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, uid);
            // A rejected line is treated as finished at once, which can release focus.
            if (rc == TextToSpeech.ERROR) {
                finished(uid);
                return;
            }
            if (main == null) main = new Handler(Looper.getMainLooper());
            // A fallback in case no callback arrives: expire runs 50 ms after the time cap
            // CueLines gives for this text and rate.
            main.postDelayed(SpeechCue::expire, CueLines.capMs(line.text, line.rate) + 50L);
        } catch (Exception e) {
            // Any failure drops all tracked cues and gives focus back.
            open.clear();
            release();
        }
    }

    // Releases audio focus when a cue outlived its time cap without a completion callback.
    private static synchronized void expire() {
        // Runs on the main thread and releases only when open reports a cue as overdue.
        if (open.expire(SystemClock.elapsedRealtime())) release();
    }

    private static synchronized void finished(String id) {
        if (open.finish(id)) release();
    }

    private static void release() {
        if (focus != null && app != null) {
            AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            RestAlert.unduck(am, focus);
            // Cleared so the next line requests focus again.
            focus = null;
        }
    }
}
