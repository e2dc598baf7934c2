/*
 * Exposes three page calls, speak, voices and hush, and each forwards to the static SpeechCue
 * helper with the plugin's context. speak and hush resolve at once. voices resolves later, from a
 * callback, so that call stays open until SpeechCue hands over its list of voices.
 */
package ch.zalledor.opengym;

import android.speech.tts.Voice;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridges the page to SpeechCue: speak a line, list the voices, hush.
 */
@CapacitorPlugin(name = "SpeechCue")
public class SpeechCuePlugin extends Plugin {

    @PluginMethod
    public void speak(PluginCall call) {
        // Options the page left out fall back to empty text, language and voice, to rate and pitch
        // 1, and to no flush. flush is taken as true only when the page sent a boolean true.
        boolean spoken = SpeechCue.speak(getContext(), call.getString("text", ""),
                call.getString("lang", ""), (float) call.getData().optDouble("rate", 1),
                (float) call.getData().optDouble("pitch", 1), call.getString("voice", ""),
                Boolean.TRUE.equals(call.getBoolean("flush", false)));
        JSObject res = new JSObject();
        // spoken is whatever SpeechCue.speak returned, and the call resolves whether or not
        // anything was spoken.
        res.put("spoken", spoken);
        call.resolve(res);
    }

    @PluginMethod
    public void voices(PluginCall call) {
        // Answered once the engine is ready, on whichever thread it reports from.
        SpeechCue.voices(getContext(), list -> {
            JSArray voices = new JSArray();
            for (Voice v : list) {
                JSObject o = new JSObject();
                o.put("name", v.getName());
                // A voice with no locale is listed with an empty language.
                o.put("lang", v.getLocale() == null ? "" : v.getLocale().toLanguageTag());
                voices.put(o);
            }
            JSObject res = new JSObject();
            res.put("voices", voices);
            call.resolve(res);
        });
    }

    @PluginMethod
    public void hush(PluginCall call) {
        SpeechCue.hush();
        call.resolve();
    }
}
