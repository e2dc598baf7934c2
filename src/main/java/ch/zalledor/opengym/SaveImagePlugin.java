/*
 * Checks the call's file URL, inserts a pending image row on MediaStore's primary external volume,
 * streams the file's bytes into that row, then clears the pending flag and resolves with saved set
 * to true. Each failure rejects the call and returns early. Once the row exists, a failed copy
 * deletes it so no half-written entry is left behind.
 */
package ch.zalledor.opengym;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Copies an image from a file:// path into the device's gallery (Pictures/openGym)
// through MediaStore, so no storage permission is needed. The entry stays pending
// until the copy is complete and is deleted again if the copy fails.
@CapacitorPlugin(name = "SaveImage")
public class SaveImagePlugin extends Plugin {
    @PluginMethod
    public void save(PluginCall call) {
        String path = call.getString("path");
        if (path == null || !path.startsWith("file://")) {
            call.reject("path must be a file URL");
            return;
        }
        // RELATIVE_PATH, IS_PENDING and VOLUME_EXTERNAL_PRIMARY only exist from API 29, so older
        // devices are turned away here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("Needs Android 10", "unsupported");
            return;
        }
        File src = new File(Uri.parse(path).getPath());
        if (!src.isFile()) {
            call.reject("No such file");
            return;
        }
        String name = src.getName();
        // Only names ending in ".jpg" or ".jpeg" get image/jpeg; any other ending is labeled
        // image/png.
        String mime = (name.endsWith(".jpg") || name.endsWith(".jpeg")) ? "image/jpeg" : "image/png";
        ContentResolver resolver = getContext().getContentResolver();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/openGym");
        // The row stays hidden from other apps until IS_PENDING is set back to 0 after the copy.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri dest = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (dest == null) {
            call.reject("Could not save");
            return;
        }
        try {
            // Try-with-resources closes both streams before the pending flag is cleared, so the
            // data is complete when the entry becomes visible.
            try (InputStream in = new FileInputStream(src); OutputStream out = resolver.openOutputStream(dest)) {
                if (out == null) {
                    throw new IOException("no output stream");
                }
                byte[] buf = new byte[65536];
                int n;
                // The loop stops when read returns -1 at end of file.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
        } catch (Exception e) {
            // Removes the pending row so a failed copy leaves no broken entry in the gallery.
            resolver.delete(dest, null, null);
            call.reject("Could not save", e);
            return;
        }
        // Clearing first makes the update touch only IS_PENDING and leaves the name, type and path
        // as inserted.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(dest, values, null, null);

        JSObject ret = new JSObject();
        ret.put("saved", true);
        call.resolve(ret);
    }
}
