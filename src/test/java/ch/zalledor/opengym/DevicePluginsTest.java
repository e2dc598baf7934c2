/*
 * Drives the DeviceAuth, Print, SaveImage and NfcTags plugins through AppHost as the page would,
 * with each test starting its own MainActivity. Calls that end at once go through call. Calls that
 * wait on the system (a biometric prompt, a page render, a sticker) go through send: the test then
 * acts on the Robolectric shadow the plugin touched and awaits the answer under the returned id.
 * Each test checks a failing call by its error code or message before it puts the device into the
 * state the successful path needs.
 */
package ch.zalledor.opengym;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import ch.zalledor.opengym.host.StandInMediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowNfcAdapter;

/** Plugins that reach the device: the lock screen, printing, the gallery and NFC. */
@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {
    /**
     * The system services taken from this context are the ones the tests set up through their
     * shadows.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void deviceAuthVerifiesThroughTheBiometricPrompt() {
        AppHost app = AppHost.start();
        // While the keyguard is not marked secure, verify fails with the code not-secure; once it
        // is marked secure, check reports secure true.
        assertEquals("not-secure", app.call("DeviceAuth", "verify", null).getJSObject("error").getString("code"));
        shadowOf(ctx.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        assertEquals(Boolean.TRUE, app.call("DeviceAuth", "check", null).getJSObject("data").getBool("secure"));

        // This uses send rather than call because the answer only comes after the prompt is
        // settled: the test waits for the prompt to exist, settles it, then waits for the answer.
        String ok = app.send("DeviceAuth", "verify", new JSObject().put("reason", "Unlock"));
        AppHost.await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppHost.await(() -> !app.answers(ok).isEmpty());
        assertEquals(Boolean.TRUE, app.answers(ok).get(0).getJSObject("data").getBool("verified"));

        String no = app.send("DeviceAuth", "verify", null);
        AppHost.await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // Cancelling the prompt ends this second verify with the error code cancelled.
        ShadowBiometricPrompt.cancelCurrentSession();
        AppHost.await(() -> !app.answers(no).isEmpty());
        assertEquals("cancelled", app.answers(no).get(0).getJSObject("error").getString("code"));
    }

    @Test
    public void printHandsThePageToThePrintManager() throws Exception {
        AppHost app = AppHost.start();
        // Without an html option the call fails with this message.
        assertEquals("html is required", app.call("Print", "printHtml", null).getJSObject("error").getString("message"));
        String id = app.send("Print", "printHtml", new JSObject().put("html", "<h1>Plan</h1>").put("paper", "letter"));
        // The plugin keeps the page it prints in the private field printView, read here by
        // reflection; the test polls until it is set, since it is only filled in once the call has
        // run.
        Object plugin = app.bridge.getPlugin("Print").getInstance();
        Field f = plugin.getClass().getDeclaredField("printView");
        f.setAccessible(true);
        AppHost.await(() -> { try { return f.get(plugin) != null; } catch (Exception e) { return false; } });
        WebView page = (WebView) f.get(plugin);
        // The host's WebView renders the page; here it reports the page finished.
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        AppHost.await(() -> !app.answers(id).isEmpty());
        // The print call succeeds after the page reports it has finished.
        assertEquals(Boolean.TRUE, app.answers(id).get(0).getBool("success"));
    }

    @Test
    public void saveImageGoesToPicturesOpenGym() throws Exception {
        // The media provider is registered under the authority media before the app starts, so the
        // plugin's insert is recorded in StandInMediaStore.ROWS.
        StandInMediaStore media = Robolectric.setupContentProvider(StandInMediaStore.class, "media");
        AppHost app = AppHost.start();
        // A file URI that points to no file fails with the message No such file.
        assertEquals("No such file", app.call("SaveImage", "save", new JSObject().put("path", "file:///nowhere.png"))
                .getJSObject("error").getString("message"));
        File jpg = new File(ctx.getCacheDir(), "card.jpg");
        Files.write(jpg.toPath(), new byte[] { 1, 2, 3 });
        JSObject a = app.call("SaveImage", "save", new JSObject().put("path", Uri.fromFile(jpg).toString()));
        assertEquals(Boolean.TRUE, a.getJSObject("data").getBool("saved"));
        // The first inserted row must carry the Pictures/openGym folder and the JPEG type for
        // card.jpg. Its IS_PENDING value must be 0, which in MediaStore marks the write as
        // finished.
        ContentValues row = StandInMediaStore.ROWS.get(0);
        assertEquals("Pictures/openGym", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        // The bytes behind the first row's content URI must equal the three bytes of the source
        // file.
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(media.file(Uri.parse("content://media/0")).toPath()));
    }

    @Test
    public void nfcWriteWaitsForAStickerAndCanBeCancelled() {
        // NFC is declared both as a package feature and as hardware before the app starts, so the
        // app finds NFC when it launches.
        shadowOf(ctx.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        AppHost app = AppHost.start();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app.controller.get());
        shadowOf(adapter).setEnabled(true);
        assertEquals(Boolean.TRUE, app.call("NfcTags", "isAvailable", null).getJSObject("data").getBool("enabled"));
        // A write without a url fails at once with the code failed.
        assertEquals("failed", app.call("NfcTags", "write", null).getJSObject("error").getString("code"));

        String w = app.send("NfcTags", "write", new JSObject().put("url", "opengym://start"));
        // Reader mode on the adapter shows that the plugin is now waiting for a sticker.
        AppHost.await(() -> shadowOf(adapter).isInReaderMode());
        // A sticker without NDEF support (the host's tag) is refused.
        shadowOf(adapter).dispatchTagDiscovered(ShadowNfcAdapter.createMockTag());
        AppHost.await(() -> !app.answers(w).isEmpty());
        assertEquals("unsupported", app.answers(w).get(0).getJSObject("error").getString("code"));

        // A second write is left waiting and then cancelled. Its cancelled answer is already
        // present by the time cancel's own call has answered.
        String c = app.send("NfcTags", "write", new JSObject().put("url", "opengym://start"));
        AppHost.await(() -> shadowOf(adapter).isInReaderMode());
        app.call("NfcTags", "cancel", null);
        assertEquals("cancelled", app.answers(c).get(0).getJSObject("error").getString("code"));
    }

    @Test
    public void nfcOpenEventComesOnceColdAndAgainWarm() {
        // The app is launched from an NDEF intent, so its open event exists before any listener
        // does and is handed over when the listener is added.
        Intent sticker = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("opengym://start?do=finish"));
        AppHost app = AppHost.start(sticker);
        String events = app.listen("NfcTags", "open");
        // The cold-start URL is delivered exactly once.
        assertEquals(1, app.answers(events).size());
        assertEquals("opengym://start?do=finish", app.answers(events).get(0).getJSObject("data").getString("url"));
        // Two more intents arrive but only one more event follows: the first becomes an event and
        // the second, on a different host, is ignored.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.opengym.ch/nfc?g=1")));
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/nfc")));
        assertEquals(2, app.answers(events).size());
        assertEquals("https://www.opengym.ch/nfc?g=1", app.answers(events).get(1).getJSObject("data").getString("url"));
    }
}
