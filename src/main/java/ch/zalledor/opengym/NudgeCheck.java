package ch.zalledor.opengym;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.capacitorjs.plugins.localnotifications.TimedNotificationPublisher;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the nudge config sealed, books the job that asks the server about upcoming days, and
 * cancels the scheduled reminders and nudges a logged day makes pointless.
 */
final class NudgeCheck {

  /**
   * Shared by schedule and clear, so booking again replaces the single check and clear removes it.
   */
  static final int JOB_ID = 46201;

  private static final String PREFS = "opengym_nudge_check";
  private static final String KEY_ALIAS = "opengym-nudge-check";
  private static final long MINUTE = 60000L;

  private NudgeCheck() {}

  /**
   * Seals the config into the preferences; it is unsealed in {@link #load}, the key never leaving
   * the Android Keystore.
   */
  static boolean save(Context context, JSONObject config) {
    final String[] sealed = seal(config.toString());
    if (sealed == null) {
      return false;
    }
    // The IV and ciphertext are stored as a pair; apply writes asynchronously, so true does not
    // mean it is on disk yet.
    prefs(context).edit().putString("iv", sealed[0]).putString("config", sealed[1]).apply();
    return true;
  }

  /** The config {@link #save} sealed, or null when it was never stored or would not open. */
  static JSONObject load(Context context) {
    final SharedPreferences prefs = prefs(context);
    // A missing half, a different key or altered ciphertext all end as null, since GCM fails its
    // tag check.
    final String json = open(prefs.getString("iv", null), prefs.getString("config", null));
    if (json == null) {
      return null;
    }
    try {
      return new JSONObject(json);
    } catch (Exception e) {
      return null;
    }
  }

  // Sealed with AES-GCM under a key held in the Android Keystore; returns the IV and ciphertext.
  static String[] seal(String json) {
    try {
      final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is supplied, so the cipher makes a fresh one per seal; it must be stored beside the
      // ciphertext.
      cipher.init(Cipher.ENCRYPT_MODE, key());
      final byte[] ct = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
      return new String[] {
        Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP),
        Base64.encodeToString(ct, Base64.NO_WRAP),
      };
    } catch (Exception e) {
      return null;
    }
  }

  static String open(String ivB64, String ctB64) {
    if (ivB64 == null || ctB64 == null) {
      return null;
    }
    try {
      final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
        Cipher.DECRYPT_MODE,
        key(),
        new GCMParameterSpec(128, Base64.decode(ivB64, Base64.NO_WRAP))
      );
      final byte[] pt = cipher.doFinal(Base64.decode(ctB64, Base64.NO_WRAP));
      return new String(pt, StandardCharsets.UTF_8);
    } catch (Exception e) {
      return null;
    }
  }

  /** A reset takes the stored config with it; the scheduled job goes too. */
  static void clear(Context context) {
    // Removes every value in this preferences file, both halves of the sealed config.
    prefs(context).edit().clear().apply();
    final JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (jobs != null) {
      jobs.cancel(JOB_ID);
    }
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static SecretKey key() throws Exception {
    final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);

    // The key is created on first use and reused after. If it disappears, older sealed configs no
    // longer open and load returns null.
    if (keyStore.containsAlias(KEY_ALIAS)) {
      return ((KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null)).getSecretKey();
    }

    final KeyGenerator generator = KeyGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_AES,
      "AndroidKeyStore"
    );
    generator.init(
      new KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build()
    );
    return generator.generateKey();
  }

  /** Entries still ahead of nowMs, earliest first. */
  static List<JSONObject> upcoming(JSONObject config, long nowMs) {
    final List<JSONObject> future = new ArrayList<>();
    final JSONArray entries = config.optJSONArray("entries");
    if (entries == null) {
      return future;
    }
    for (int i = 0; i < entries.length(); i++) {
      final JSONObject entry = entries.optJSONObject(i);
      // An entry without a numeric "at" reads as 0 and is dropped; one exactly at nowMs is dropped
      // too.
      if (entry != null && entry.optLong("at") > nowMs) {
        future.add(entry);
      }
    }
    Collections.sort(future, (a, b) -> Long.compare(a.optLong("at"), b.optLong("at")));
    return future;
  }

  static void schedule(Context context, JSONObject config) {
    final JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (jobs == null) {
      return;
    }
    // Cancelled first, so with no future entries no check stays booked.
    jobs.cancel(JOB_ID);

    final List<JSONObject> future = upcoming(config, System.currentTimeMillis());
    if (future.isEmpty()) {
      return;
    }

    // The check runs from half an hour before the first nudge; the latest useful moment is two
    // minutes before it, so the check finishes before the alarm it might cancel.
    final long earliest = System.currentTimeMillis();
    final long firstNudge = future.get(0).optLong("at");

    // Example: first nudge 90 minutes away gives notBefore 60 min and latest 88 min. Ten minutes
    // away gives 0 and 8 min.
    final long notBefore = Math.max(0, firstNudge - 30 * MINUTE - earliest);
    // The deadline is at least a minute after notBefore. A nudge one minute away gives latest
    // max(1, -1) = 1 minute.
    final long latest = Math.max(notBefore + MINUTE, firstNudge - 2 * MINUTE - earliest);

    jobs.schedule(
      new JobInfo.Builder(JOB_ID, new ComponentName(context, NudgeCheckJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setMinimumLatency(notBefore)
        .setOverrideDeadline(latest)
        .setPersisted(true)
        .build()
    );
  }

  /**
   * Ids of the entry's notifications the server's status makes pointless: reminders and nudges
   * when the day is done, nudges alone when nudging is turned off. Empty when the dates differ.
   */
  static List<Integer> idsToCancel(JSONObject entry, JSONObject status) {
    final List<Integer> ids = new ArrayList<>();
    if (
      entry == null ||
      status == null ||
      entry.optString("date", "").isEmpty() ||
      !entry.optString("date", "").equals(status.optString("date", null))
    ) {
      return ids;
    }

    // Only a real JSON boolean true counts as done; the string "true" does not.
    final boolean done = status.optBoolean("done", false) && status.opt("done") instanceof Boolean;
    // Nudges stay allowed unless "nudge" is the boolean false; missing or non-boolean values leave
    // them on.
    final boolean nudgeAllowed = !(status.opt("nudge") instanceof Boolean) || status.optBoolean("nudge", true);

    if (done) {
      addAll(ids, entry.optJSONArray("reminder"));
    }
    if (done || !nudgeAllowed) {
      addAll(ids, entry.optJSONArray("nudge"));
    }
    return ids;
  }

  private static void addAll(List<Integer> ids, JSONArray arr) {
    if (arr != null) {
      for (int i = 0; i < arr.length(); i++) {
        // Non-numeric ids are skipped; optInt drops any fraction.
        if (arr.opt(i) instanceof Number) {
          ids.add(arr.optInt(i));
        }
      }
    }
  }

  /**
   * Cancels the scheduled notifications with these ids and deletes their stored records from the
   * local notifications plugin.
   */
  static void cancelScheduled(Context context, List<Integer> ids) {
    final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    final NotificationStorage storage = new NotificationStorage(context);
    for (int id : ids) {
      // Only look up an existing alarm; never create one.
      final int flags =
        PendingIntent.FLAG_NO_CREATE |
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
      final PendingIntent pending = PendingIntent.getBroadcast(
        context,
        id,
        new Intent(context, TimedNotificationPublisher.class),
        flags
      );
      if (pending != null) {
        if (alarms != null) {
          alarms.cancel(pending);
        }
        pending.cancel();
      }
      // The stored record is deleted even when no alarm was found.
      storage.deleteNotification(String.valueOf(id));
    }
  }
}
