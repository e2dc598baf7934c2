package ch.zalledor.opengym;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Fallback registration of the `AnimationPacks` native plugin.
 *
 * Asset packs are not delivered on Android, so the plugin reports them as not offered:
 * `available` is false, the state is `none`, and downloading or asking for a local path
 * rejects with `unavailable`.
 */
@CapacitorPlugin(name = "AnimationPacks")
public class AnimationPacksPlugin extends Plugin {

    /** Nothing to download, because nothing can be. */
    @PluginMethod
    public void available(PluginCall call) {
        JSObject result = new JSObject();
        result.put("available", false);
        call.resolve(result);
    }

    /** Nothing is installed locally. */
    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("state", "none");
        call.resolve(result);
    }

    /**
     * Always rejects with code `unavailable`, so nothing is ever fetched.
     */
    @PluginMethod
    public void download(PluginCall call) {
        call.reject("asset packs are not available on Android yet", "unavailable");
    }

    /** Already not there — resolving keeps "remove what is not installed" a no-op. */
    @PluginMethod
    public void remove(PluginCall call) {
        // Resolves with no result.
        call.resolve();
    }

    /**
     * No pack is ever on disk, so there is no path to give. It uses the same `unavailable` code as
     * download.
     */
    @PluginMethod
    public void localPath(PluginCall call) {
        call.reject("not downloaded", "unavailable");
    }
}
