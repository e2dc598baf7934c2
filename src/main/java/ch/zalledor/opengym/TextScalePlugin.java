package ch.zalledor.opengym;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

// Exposes the system font scale (configuration.fontScale) to the page as
// OpenGymText.scale(), so the page can read it and apply the scaling itself.
@CapacitorPlugin(name = "TextScale")
public class TextScalePlugin extends Plugin {

    /** The app's font scale from the resources configuration; 1.0 when unavailable or invalid. */
    static float scaleOf(Context ctx) {
        if (ctx == null) return 1f;
        float s = ctx.getResources().getConfiguration().fontScale;
        // Zero, negative, NaN or infinite scales become 1, so the page never receives an unusable
        // factor.
        return (s > 0f && !Float.isNaN(s) && !Float.isInfinite(s)) ? s : 1f;
    }

    @Override
    public void load() {
        // Without a bridge or WebView, nothing is registered and OpenGymText stays undefined.
        WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
        if (wv == null) return;
        // Pinned to 100 so the WebView does not scale text on its own; the page
        // applies the font scale read through the bridge below.
        wv.getSettings().setTextZoom(100);
        wv.addJavascriptInterface(new Bridge(getContext()), "OpenGymText");
    }

    // Called from JavaScript; reads only the configuration.
    static final class Bridge {
        private final Context ctx;
        /**
         * The application context is kept so that the WebView holding this object does not keep an
         * activity alive.
         */
        Bridge(Context c) { ctx = c.getApplicationContext(); }

        @JavascriptInterface
        public float scale() { return scaleOf(ctx); }
    }
}
