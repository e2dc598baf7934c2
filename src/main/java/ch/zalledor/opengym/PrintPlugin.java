package ch.zalledor.opengym;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Prints supplied HTML through the phone's own print service. The document is laid out in a
 * detached WebView and handed to PrintManager; no file is written.
 * Resolves once the page has been sent to the print UI - that UI lets you cancel, so
 * "resolved" means "reached the print screen".
 */
@CapacitorPlugin(name = "Print")
public class PrintPlugin extends Plugin {
    // Held so the page keeps a strong reference until the print UI is done with it.
    private WebView printView;

    @PluginMethod
    public void printHtml(PluginCall call) {
        String html = call.getString("html");
        if (html == null || html.isEmpty()) { call.reject("html is required"); return; }
        String job = call.getString("name", "openGym");
        String paper = call.getString("paper", "a4");
        // Any value other than "letter", including an unknown one, falls back to A4.
        PrintAttributes.MediaSize size = "letter".equals(paper)
                ? PrintAttributes.MediaSize.NA_LETTER : PrintAttributes.MediaSize.ISO_A4;

        // The WebView is created and loaded on the UI thread, and the call is settled from there
        // rather than from this method.
        getActivity().runOnUiThread(() -> {
            try {
                Context ctx = getContext();
                // A missing context rejects with "unavailable"; nothing is loaded in that case.
                if (ctx == null) { call.reject("printing is not available right now", "unavailable"); return; }
                WebView view = new WebView(ctx);
                view.setWebViewClient(new WebViewClient() {
                    @Override public void onPageFinished(WebView v, String url) {
                        // Printing waits for the page to finish loading, so the adapter lays out
                        // the rendered HTML rather than a blank view.
                        startPrint(call, v, job, size);
                    }
                });
                // With a null base URL, the HTML is loaded straight from the string.
                view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                // A second call replaces the held view, so only the latest page is kept
                // referenced.
                printView = view;
            } catch (Throwable e) {
                printView = null;
                call.reject("printing failed: " + e.getMessage(), "failed");
            }
        });
    }

    private void startPrint(PluginCall call, WebView view, String job, PrintAttributes.MediaSize size) {
        try {
            Context ctx = getContext();
            PrintManager pm = ctx == null ? null : (PrintManager) ctx.getSystemService(Context.PRINT_SERVICE);
            if (pm == null) {
                printView = null;
                call.reject("printing is not available on this device", "no-service");
                return;
            }
            pm.print(job, view.createPrintDocumentAdapter(job),
                    new PrintAttributes.Builder().setMediaSize(size).build());
            // The call resolves once the job reaches the print screen, not once it has printed.
            call.resolve();
        } catch (ActivityNotFoundException e) {
            printView = null;
            call.reject("no print service on this device", "no-service");
        } catch (Throwable e) {
            printView = null;
            call.reject("printing failed: " + e.getMessage(), "failed");
        }
    }
}
