package ch.zalledor.opengym;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;

/**
 * Opens the app from the links on NFC stickers and writes such a link to a sticker in reader mode.
 */
@CapacitorPlugin(name = "NfcTags")
public class NfcTagsPlugin extends Plugin {

  /** True when the uri is one of our sticker links. */
  static boolean isOurLink(Uri uri) {
    // A null uri or one without a scheme is never ours.
    if (uri == null || uri.getScheme() == null) {
      return false;
    }

    // The scheme is compared without case, so "OpenGym:" matches. A custom-scheme link is accepted
    // with any host and path.
    final String scheme = uri.getScheme().toLowerCase();
    if (scheme.equals("opengym")) {
      return true;
    }
    if (!scheme.equals("https") && !scheme.equals("http")) {
      return false;
    }

    // A missing host or path becomes empty, so the comparisons below fail instead of throwing.
    final String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
    final String bareHost = host.startsWith("www.") ? host.substring(4) : host;
    final String path = uri.getPath() == null ? "" : uri.getPath();

    return bareHost.equals("opengym.ch")
      && (path.equals("/nfc") || path.equals("/nfc/") || path.equals("/nfc.html"));
  }

  // A cold start from a sticker or link arrives as the launch intent, which BridgeActivity hands to
  // handleOnNewIntent as it starts, like every later one; so it is passed on there, once.
  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    passOn(intent);
  }

  private void passOn(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    // Only NFC-discovered and view intents go on; a plain launcher start is ignored.
    if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) && !Intent.ACTION_VIEW.equals(action)) {
      return;
    }

    final Uri data = intent.getData();
    if (!isOurLink(data)) {
      return;
    }

    final JSObject event = new JSObject();
    event.put("url", data.toString());
    // Retained, so an "open" fired before the web side adds its listener still reaches it.
    notifyListeners("open", event, true);
  }

  private NfcAdapter adapter() {
    return getActivity() == null ? null : NfcAdapter.getDefaultAdapter(getActivity());
  }

  @PluginMethod
  public void isAvailable(PluginCall call) {
    final NfcAdapter adapter = adapter();
    final JSObject result = new JSObject();
    result.put("supported", adapter != null);
    result.put("enabled", adapter != null && adapter.isEnabled());
    call.resolve(result);
  }

  // Set on the UI and plugin threads, and read by writeTo on the reader thread.
  private volatile PluginCall pending;

  @PluginMethod
  public void write(PluginCall call) {
    final String url = call.getString("url");
    // A url over 512 characters gets the same "failed" rejection as a missing one.
    if (url == null || url.isEmpty() || url.length() > 512) {
      call.reject("url is required", "failed");
      return;
    }

    final NfcAdapter adapter = adapter();
    if (adapter == null) {
      call.reject("this phone has no NFC", "unsupported");
      return;
    }
    if (!adapter.isEnabled()) {
      call.reject("NFC is disabled", "disabled");
      return;
    }

    // Built once per call, so every tag this call sees is checked against the same byte length.
    final NdefMessage message = new NdefMessage(new NdefRecord[] { NdefRecord.createUri(url) });
    final Activity activity = getActivity();

    // Only one write waits at a time: an earlier pending call is rejected as "cancelled" and
    // reader mode is enabled again for this one.
    activity.runOnUiThread(() -> {
      if (pending != null) {
        pending.reject("replaced by a newer write", "cancelled");
      }
      pending = call;
      // SKIP_NDEF_CHECK leaves NDEF probing to writeTo, so blank stickers that only support
      // formatting are delivered too.
      adapter.enableReaderMode(
        activity,
        tag -> writeTo(tag, message, call),
        NfcAdapter.FLAG_READER_NFC_A
          | NfcAdapter.FLAG_READER_NFC_B
          | NfcAdapter.FLAG_READER_NFC_F
          | NfcAdapter.FLAG_READER_NFC_V
          | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
        null
      );
    });
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    stopReader();
    if (pending != null) {
      pending.reject("cancelled", "cancelled");
      pending = null;
    }
    // Resolves even when no write was pending.
    call.resolve();
  }

  @Override
  protected void handleOnPause() {
    super.handleOnPause();
    // Leaving the app stops the reader and cancels any pending write.
    if (pending != null) {
      stopReader();
      pending.reject("cancelled", "cancelled");
      pending = null;
    }
  }

  private void stopReader() {
    final Activity activity = getActivity();
    final NfcAdapter adapter = adapter();
    if (activity == null || adapter == null) {
      return;
    }
    activity.runOnUiThread(() -> {
      try {
        adapter.disableReaderMode(activity);
      } catch (Exception e) {
        // the reader may already be off
      }
    });
  }

  private void writeTo(Tag tag, NdefMessage message, PluginCall call) {
    // The user may have started another write, or left the screen, while this tag was coming into
    // range. That tag must not be written.
    if (call != pending) {
      return;
    }

    String error = null;
    String code = null;

    try {
      final Ndef ndef = Ndef.get(tag);
      if (ndef != null) {
        ndef.connect();
        try {
          if (!ndef.isWritable()) {
            error = "the sticker is read-only";
            code = "read-only";
          } else if (ndef.getMaxSize() < message.getByteArrayLength()) {
            error = "the sticker is too small";
            code = "too-small";
          } else {
            ndef.writeNdefMessage(message);
          }
        } finally {
          try {
            ndef.close();
          } catch (IOException e) {
            // closing a finished session
          }
        }
      } else {
        // A sticker that has never been written to carries no NDEF yet.
        final NdefFormatable formatable = NdefFormatable.get(tag);
        if (formatable == null) {
          error = "the sticker cannot hold NDEF";
          code = "unsupported";
        } else {
          formatable.connect();
          try {
            // Formatting writes the message in the same step.
            formatable.format(message);
          } finally {
            try {
              formatable.close();
            } catch (IOException e) {
              // closing a finished session
            }
          }
        }
      }
    } catch (IOException | FormatException | RuntimeException e) {
      // String.valueOf turns a null exception message into "null", so the rejection always carries
      // text.
      error = String.valueOf(e.getMessage());
      code = "failed";
    }

    // Runs on every outcome, success or error, so one tag answers at most one call. A newer write
    // or a cancel that came in meanwhile has answered this call and owns the reader.
    if (call != pending) {
      return;
    }
    stopReader();
    pending = null;

    if (error != null) {
      call.reject(error, code);
      return;
    }
    final JSObject result = new JSObject();
    result.put("written", true);
    call.resolve(result);
  }
}
