/*
 * Builds the widget setup screen in code. It reads the widget id from the launching intent, shows
 * two radio groups over WidgetContent.KINDS for the main item and the one beside it, and
 * preselects the stored choices. On Done it writes both kinds under that widget's preference keys,
 * redraws the widget through OpenGymWidgetProvider and returns RESULT_OK with the id. Labels come
 * from the stored snapshot when present and non-empty, with string resources as the fallback.
 */
package ch.zalledor.opengym;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Lets you choose what a widget shows when you place it: the main kind and the one beside it.
 * The choice is stored per widget and the widget is redrawn with it.
 */
public class OpenGymWidgetConfigure extends Activity {

    /**
     * Stays invalid until onCreate reads the id from the intent; save builds the preference keys
     * from it, so it must be set before any button can be tapped.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    // One label per kind, in the same order as WidgetContent.KINDS.
    private static final int[] KIND_WORDS = {
            R.string.widget_kind_streak, R.string.widget_kind_weight, R.string.widget_kind_week,
            R.string.widget_kind_next, R.string.widget_kind_records, R.string.widget_kind_volume,
            R.string.widget_kind_challenges };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Set first so that backing out, or finishing early for a missing id, reports the
        // placement as cancelled.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent() == null ? null : getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Labels come from the snapshot; string resources are the fallback.
        JSONObject snap = OpenGymWidgetProvider.snapshot(this);
        JSONObject labels = snap == null ? null : snap.optJSONObject("labels");
        JSONObject kindLabels = labels == null ? null : labels.optJSONObject("kinds");

        SharedPreferences sp = OpenGymWidgetProvider.prefs(this);
        // validKind turns a missing or unknown stored value into a usable kind. The second kind's
        // fallback is derived from the first, so the first must be resolved before it.
        String kind = WidgetContent.validKind(
                sp.getString(OpenGymWidgetProvider.kindKey(widgetId), null));
        String second = WidgetContent.validKind(sp.getString(
                OpenGymWidgetProvider.secondKey(widgetId), WidgetContent.defaultSecond(kind)));

        int pad = dp(20);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, dp(12));

        layout.addView(heading(word(labels, "whatToShow", R.string.widget_what)));
        RadioGroup bigGroup = group(kindLabels, kind);
        layout.addView(bigGroup);

        TextView beside = heading(word(labels, "secondThing", R.string.widget_beside));
        beside.setPadding(0, dp(16), 0, dp(4));
        layout.addView(beside);
        RadioGroup smallGroup = group(kindLabels, second);
        layout.addView(smallGroup);

        Button done = new Button(this);
        done.setText(R.string.widget_done);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END;
        params.topMargin = dp(12);
        layout.addView(done, params);
        // The checked buttons are read at tap time, so whatever the user changed after the
        // preselection is what gets saved.
        done.setOnClickListener(v -> save(kindOf(bigGroup), kindOf(smallGroup)));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);

        // Not glued to the edge: a little air each side.
        int width = getResources().getDisplayMetrics().widthPixels;
        // The window takes 90% of the screen width, capped at 560dp: a 1080px screen at density 3
        // gives min(972, 1680) = 972px.
        getWindow().setLayout(Math.min(Math.round(width * 0.9f), dp(560)),
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * apply writes to disk later but updates the in-memory preferences at once, so the draw that
     * follows already reads the new kinds.
     */
    private void save(String kind, String second) {
        OpenGymWidgetProvider.prefs(this).edit()
                .putString(OpenGymWidgetProvider.kindKey(widgetId), kind)
                .putString(OpenGymWidgetProvider.secondKey(widgetId), second)
                .apply();
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        OpenGymWidgetProvider.draw(this, manager, widgetId);
        // The result carries the widget id back with RESULT_OK, replacing the cancelled result set
        // in onCreate.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        finish();
    }

    private String word(JSONObject labels, String name, int fallback) {
        String got = labels == null ? null : labels.optString(name, null);
        // An empty label in the snapshot counts as missing and falls back to the resource string.
        return got != null && !got.isEmpty() ? got : getString(fallback);
    }

    /**
     * Each button is tagged with its kind string so kindOf can read the choice back. The fallback
     * label is taken from KIND_WORDS by the same index, which is why that array must follow the
     * order of KINDS.
     */
    private RadioGroup group(JSONObject labels, String chosen) {
        RadioGroup group = new RadioGroup(this);
        for (int i = 0; i < WidgetContent.KINDS.length; i++) {
            String kind = WidgetContent.KINDS[i];
            RadioButton button = new RadioButton(this);
            button.setId(View.generateViewId());
            button.setTag(kind);
            String label = labels == null ? null : labels.optString(kind, null);
            button.setText(label != null && !label.isEmpty() ? label : getString(KIND_WORDS[i]));
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            button.setMinHeight(dp(44)); // a finger, not a pixel.
            group.addView(button);
            // Only a button whose tag equals the chosen kind starts checked.
            if (kind.equals(chosen)) button.setChecked(true);
        }
        return group;
    }

    private String kindOf(RadioGroup group) {
        View chosen = group.findViewById(group.getCheckedRadioButtonId());
        // With nothing checked the id is -1, findViewById gives null, and DEFAULT_KIND is used;
        // otherwise the tag is passed through validKind again.
        return chosen == null ? WidgetContent.DEFAULT_KIND : WidgetContent.validKind((String) chosen.getTag());
    }

    private TextView heading(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setPadding(0, 0, 0, dp(4));
        return tv;
    }

    /**
     * Converts dp to whole pixels; for example, 20dp at density 2.625 is 52.5, which rounds to
     * 53px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
