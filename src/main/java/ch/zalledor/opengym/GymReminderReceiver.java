package ch.zalledor.opengym;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Entry point for the reminder broadcasts.
 *
 *  - {@link GymReminder#actionCheck}: start the location scan.
 *  - {@link GymReminder#actionEnter}: hand the fence event to
 *    {@link GymReminder#onAlert} on a background thread.
 */
public class GymReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        if (GymReminder.actionCheck(context).equals(intent.getAction())) {
            // Application context, since the receiver's context is only valid during onReceive.
            if (!GymReminder.startScan(context.getApplicationContext())) {
                GymReminder.note(context.getApplicationContext(),
                        "check: refused at the alarm too");
            }
            return;
        }

        if (GymReminder.actionEnter(context).equals(intent.getAction())) {
            // onAlert may take a while; goAsync keeps the broadcast alive
            // while it runs off the main thread.
            final PendingResult pending = goAsync();
            final Context app = context.getApplicationContext();
            // finish runs in finally, so the broadcast ends even if onAlert throws.
            new Thread(() -> {
                try {
                    GymReminder.onAlert(app, intent);
                } finally {
                    pending.finish();
                }
            }, "opengym-gym").start();
        }
    }
}
