package ch.zalledor.opengym;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Asks the server about upcoming days, drops the notifications a logged day makes pointless, and books itself again. */
public class NudgeCheckJob extends JobService {

  private volatile Thread worker;

  @Override
  public boolean onStartJob(JobParameters params) {
    // onStartJob runs on the main thread, so the network check goes to a worker thread.
    final Context context = getApplicationContext();
    worker = new Thread(
      () -> {
        try {
          check(context);
        } catch (Exception e) {
          // A failed check is dropped.
        }
        // false asks for no retry. The next check is only booked inside check, so a check that
        // throws early books none.
        jobFinished(params, false);
      },
      "nudge-check"
    );
    worker.start();
    // true tells the system the work goes on after this returns.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    // A check cut off here is not rescheduled.
    final Thread running = worker;
    if (running != null) {
      running.interrupt();
    }
    return false;
  }

  private static void check(Context context) throws Exception {
    final JSONObject config = NudgeCheck.load(context);
    if (config == null) {
      return;
    }

    final String server = config.optString("server", "");
    final JSONObject headers = config.optJSONObject("headers");
    final long now = System.currentTimeMillis();
    final Set<String> done = new HashSet<>();

    if (!server.isEmpty()) {
      for (JSONObject entry : NudgeCheck.upcoming(config, now)) {
        // Days more than twelve hours out are left for a later run.
        if (entry.optLong("at") - now > 43200000L) {
          break;
        }
        final String date = entry.optString("date", "");
        final JSONObject status = ask(server, date, headers);

        // Cancel the reminders and nudges the logged status makes pointless.
        final List<Integer> stale = NudgeCheck.idsToCancel(entry, status);
        if (!stale.isEmpty()) {
          NudgeCheck.cancelScheduled(context, stale);
        }
        // Only a boolean true marks the date for removal from the stored entries.
        if (status != null && Boolean.TRUE.equals(status.opt("done"))) {
          done.add(date);
        }
      }
    }

    // Keep the entries still ahead, minus the days logged as done.
    final JSONArray remaining = new JSONArray();
    // The clock is read again, so entries that passed during the requests are dropped.
    for (JSONObject entry : NudgeCheck.upcoming(config, System.currentTimeMillis())) {
      if (!done.contains(entry.optString("date", ""))) {
        remaining.put(entry);
      }
    }
    config.put("entries", remaining);
    NudgeCheck.save(context, config);

    // Book the next check.
    NudgeCheck.schedule(context, config);
  }

  /** The logged status as the server sees it, or null so the push is left to fire. */
  private static JSONObject ask(String server, String date, JSONObject headers) {
    HttpURLConnection conn = null;
    try {
      // The date is URL-encoded; server is joined as stored.
      final URL url = new URL(server + "/api/nudge-check?date=" + URLEncoder.encode(date, "UTF-8"));
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(15000);

      if (headers != null) {
        for (
          Iterator<String> keys = headers.keys();
          keys.hasNext();

        ) {
          final String key = keys.next();
          conn.setRequestProperty(key, headers.optString(key));
        }
      }

      // Any status other than 200 gives null and leaves the notifications in place.
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return null;
      }

      // The body is read only up to about 4 KB.
      try (InputStream in = conn.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int read;
        // Reading stops once 4096 bytes are held; the last chunk can take it to 5119. A cut-off
        // body fails to parse and gives null.
        while ((read = in.read(buf)) > 0 && out.size() < 4096) {
          out.write(buf, 0, read);
        }
        return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
      }
    } catch (Exception e) {
      return null;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }
}
