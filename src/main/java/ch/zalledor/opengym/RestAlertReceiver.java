package ch.zalledor.opengym;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Fires the rest alert (see {@link RestAlert}) when its broadcast arrives.
 *  The work runs on its own thread while the broadcast is kept alive with goAsync(). */
public class RestAlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // goAsync keeps the broadcast alive past onReceive returning, so the background work isn't
        // cut off.
        final PendingResult pr = goAsync();
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            // finish() sits in finally so the broadcast is released even if fire throws.
            try { RestAlert.fire(app, intent); } finally { pr.finish(); }
        }, "opengym-rest").start();
    }
}
