/*
 * Drives OpenGymWidgetProvider through Robolectric's ShadowAppWidgetManager. A widget is created,
 * a snapshot JSON reaches the provider either through WidgetBridge.write or straight through its
 * preferences, and the drawn texts are read back by view id. getViewFor returns the view the
 * manager currently holds, while shown() inflates one chosen shape to inspect layouts that the
 * launcher would use at other sizes. Logger buttons fire pending intents, which AppHost.idle lets
 * run, and logged sets return to the page through drain and ack.
 */
package ch.zalledor.opengym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widgets: drawing, the configure screen and the logger buttons. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * The shadow tracks created widget ids and the views last applied to each.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));

    /**
     * Reads from whatever view the manager holds for that widget now, which is the row layout in
     * writeRedrawsEveryWidget.
     */
    private String text(int widget, int id) {
        return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
    }

    /** The widget in one of its shapes, as the launcher shows it at that size. */
    private View shown(int widget, OpenGymWidgetProvider.Shape shape) {
        // shape() builds the RemoteViews for that shape, and apply() inflates them under a
        // throwaway parent so their texts can be read.
        return OpenGymWidgetProvider.shape(ctx, widget, shape).apply(ctx, new FrameLayout(ctx));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The values feed the expected texts: current 6 becomes "6", bestLine "Best 9", and week done
     * 2 of planned 4 becomes "2 / 4".
     */
    private static JSObject snapshot() {
        return new JSObject().put("streakInfo", new JSObject().put("current", 6).put("bestLine", "Best 9"))
                .put("week", new JSObject().put("done", 2).put("planned", 4));
    }

    @Test
    public void writeRedrawsEveryWidget() {
        // The widget exists before the host starts, so the write below must redraw an id it did
        // not create itself.
        int id = widgets.createWidget(OpenGymWidgetProvider.class, R.layout.widget_small);
        AppHost app = AppHost.start();
        // A write with no arguments is rejected with this message.
        assertEquals("json is required", app.call("WidgetBridge", "write", null).getJSObject("error").getString("message"));
        app.call("WidgetBridge", "write", new JSObject().put("json", snapshot().toString()));
        // The row folds the title into the caption; the small shape has both; the wide one two kinds.
        assertEquals("6", text(id, R.id.value_a));
        // The row joins the title and the best line with " · ": "Week streak" and "Best 9".
        assertEquals("Week streak · Best 9", text(id, R.id.caption_a));
        View small = shown(id, OpenGymWidgetProvider.Shape.SMALL);
        assertEquals("Week streak", text(small, R.id.title_a));
        assertEquals("Best 9", text(small, R.id.caption_a));
        View wide = shown(id, OpenGymWidgetProvider.Shape.WIDE);
        assertEquals("6", text(wide, R.id.value_a));
        assertEquals("2 / 4", text(wide, R.id.value_b));
    }

    @Test
    public void configureScreenChoosesWhatTheWidgetShows() {
        int id = widgets.createWidget(OpenGymWidgetProvider.class, R.layout.widget_small);
        // Putting the snapshot straight into the provider's preferences under "snapshot" gives the
        // configure screen data without going through the bridge.
        OpenGymWidgetProvider.prefs(ctx).edit().putString("snapshot", snapshot().toString()).commit();
        Activity screen = Robolectric.buildActivity(OpenGymWidgetConfigure.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
                .setup().get();
        View root = screen.getWindow().getDecorView();
        ((RadioButton) root.findViewWithTag("week")).setChecked(true);
        java.util.ArrayList<View> done = new java.util.ArrayList<>();
        // The confirm button has no id here, so it is found by its label text.
        root.findViewsWithText(done, ctx.getString(R.string.widget_done), View.FIND_VIEWS_WITH_TEXT);
        ((Button) done.get(0)).performClick();
        // RESULT_OK together with finishing completes the configure flow, and the widget's first
        // value now shows the week: "2 / 4".
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        assertEquals("2 / 4", text(id, R.id.value_a));
    }

    @Test
    public void loggerButtonsAdjustAndLogAndThePageDrains() throws Exception {
        // The weight offers the values 60, 62.5 and 65 with matching labels, and index 0 is
        // selected; reps is 8.
        JSONObject set = new JSONObject().put("k", "0:0").put("name", "Bench press").put("exId", "bench")
                .put("entryIdx", 0).put("setIdx", 0).put("line", "Set 1 of 3")
                .put("w", new JSONObject().put("v", new JSONArray("[60,62.5,65]")).put("t", new JSONArray("[\"60\",\"62.5\",\"65\"]")).put("i", 0))
                .put("r", new JSONObject().put("v", 8));
        JSONObject snap = new JSONObject().put("today", OpenGymWidgetProvider.today())
                .put("logger", new JSONObject().put("wid", "w1").put("sets", new JSONArray().put(set))
                        .put("labels", new JSONObject().put("logSet", "Log set")));
        int id = widgets.createWidget(OpenGymWidgetProvider.class, R.layout.widget_small);
        AppHost app = AppHost.start();
        String hints = app.listen("WidgetBridge", "widgetEvent");
        app.call("WidgetBridge", "write", new JSObject().put("json", snap.toString()));
        assertEquals("Bench press", text(id, R.id.lg_name));
        // The + weight button, then the log button, pressed on the home screen.
        shown(id, OpenGymWidgetProvider.Shape.SMALL).findViewById(R.id.lg_w_plus).performClick();
        AppHost.idle();
        assertEquals("62.5", text(shown(id, OpenGymWidgetProvider.Shape.SMALL), R.id.lg_w));
        widgets.getViewFor(id).findViewById(R.id.lg_log).performClick();
        AppHost.idle();
        // Logging sends exactly one widgetEvent notification, and the drained event carries the
        // chosen 62.5 and the 8 reps.
        assertEquals(1, app.answers(hints).size());
        JSONArray events = app.call("WidgetBridge", "drain", null).getJSObject("data").getJSONArray("events");
        assertEquals(62.5, events.getJSONObject(0).getDouble("w"), 1e-9);
        assertEquals(8, events.getJSONObject(0).getInt("r"));
        app.call("WidgetBridge", "ack", new JSObject().put("ids", new JSArray().put(events.getJSONObject(0).getString("id"))));
        // Once its id is acked, the event is gone from the queue, so drain returns nothing.
        assertEquals(0, app.call("WidgetBridge", "drain", null).getJSObject("data").getJSONArray("events").length());
    }
}
