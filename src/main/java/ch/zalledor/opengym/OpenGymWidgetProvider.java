/*
 * Renders the home-screen widgets from a JSON snapshot kept in SharedPreferences, together with
 * each widget's chosen kinds. Updates, size changes, the setup screen and updateAll all go through
 * draw. draw calls build, which either hands the launcher three sized layouts or picks one from
 * the reported minimum size, and shape fills a row, small or wide layout from WidgetContent. When
 * the snapshot holds a workout logger stamped for today, logger replaces that content with set
 * controls that send actions to WidgetActionReceiver. The accent is darkened until it reaches 3:1
 * contrast on the widget background.
 */
package ch.zalledor.opengym;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The widgets on the desktop, drawn from the stored snapshot. What to draw is decided by
 * {@link WidgetContent}.
 *
 * On Android 12 and later the widget hands the launcher one layout per size; on older
 * launchers a single layout is picked from the reported minimum size.
 */
public class OpenGymWidgetProvider extends AppWidgetProvider {

    /**
     * One preferences file holds the snapshot, the per-widget kind keys and the logger drafts
     * under WidgetLogger.STATE.
     */
    static final String PREFS = "opengym_widgets";
    static final String SNAPSHOT = "snapshot";

    // Size thresholds in dp. ROW is a one-line strip, below SMALL_MIN_H in height.
    static final float ROW_MIN_W = 110f, ROW_MIN_H = 40f;
    static final float SMALL_MIN_H = 90f, WIDE_MIN_W = 220f;

    enum Shape { ROW, SMALL, WIDE }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) draw(context, manager, id);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int id, Bundle options) {
        // A resize can call for a different layout on older launchers, so the widget is rebuilt.
        draw(context, manager, id);
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        SharedPreferences.Editor edit = prefs(context).edit();
        // Both keys of every deleted widget are removed in one edit and applied once.
        for (int id : ids) edit.remove(kindKey(id)).remove(secondKey(id));
        edit.apply();
    }

    /**
     * The two prefixes keep the main and second keys of one widget apart, and the id keeps widgets
     * apart.
     */
    static String kindKey(int id) { return "kind_" + id; }
    static String secondKey(int id) { return "kind2_" + id; }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Redraws every placed widget. */
    static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, OpenGymWidgetProvider.class));
        for (int id : ids) draw(context, manager, id);
    }

    static JSONObject snapshot(Context context) {
        String raw = prefs(context).getString(SNAPSHOT, null);
        // A missing or unparsable snapshot gives null, so every caller must handle the no-data
        // case.
        if (raw == null) return null;
        try {
            return new JSONObject(raw);
        } catch (Exception invalid) {
            return null;
        }
    }

    /**
     * Local date as yyyy-MM-dd. Calendar months are 0-based, hence the +1, and Locale.ROOT keeps
     * the digits ASCII. The result is compared with the snapshot's "today" field.
     */
    static String today() {
        Calendar calendar = Calendar.getInstance();
        return String.format(Locale.ROOT, "%04d-%02d-%02d",
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    static void draw(Context context, AppWidgetManager manager, int id) {
        try {
            manager.updateAppWidget(id, build(context, manager, id));
        } catch (Exception drawFailed) {
            // A widget that fails to draw must not break the ones beside it.
        }
    }

    /** Picks the layout for a reported minimum size. */
    static Shape shapeFor(int minWidth, int minHeight) {
        // A height of 0 means no size was reported, so it never selects the row. For example,
        // 250×110 gives WIDE, 180×60 gives ROW, and 150×110 or 0×0 gives SMALL.
        if (minHeight > 0 && minHeight < SMALL_MIN_H) return Shape.ROW;
        return minWidth >= WIDE_MIN_W ? Shape.WIDE : Shape.SMALL;
    }

    static RemoteViews build(Context context, AppWidgetManager manager, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The launcher picks among these by the widget's current size.
            Map<SizeF, RemoteViews> sizes = new ArrayMap<>();
            // Each key is the smallest size its layout is meant for: row at 110×40, small at
            // 110×90, wide at 220×90.
            sizes.put(new SizeF(ROW_MIN_W, ROW_MIN_H), shape(context, id, Shape.ROW));
            sizes.put(new SizeF(ROW_MIN_W, SMALL_MIN_H), shape(context, id, Shape.SMALL));
            sizes.put(new SizeF(WIDE_MIN_W, SMALL_MIN_H), shape(context, id, Shape.WIDE));
            return new RemoteViews(sizes);
        }

        // One layout only, chosen from the reported minimum size.
        Bundle options = manager.getAppWidgetOptions(id);
        // Missing options count as 0×0, which shapeFor maps to SMALL.
        int minWidth = options == null ? 0 : options.getInt(
                AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        int minHeight = options == null ? 0 : options.getInt(
                AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
        return shape(context, id, shapeFor(minWidth, minHeight));
    }

    static RemoteViews shape(Context context, int id, Shape shape) {
        SharedPreferences sp = prefs(context);
        // The kinds are resolved the same way the setup screen resolves them, so both show the
        // same defaults.
        String first = WidgetContent.validKind(sp.getString(kindKey(id), null));
        String second = WidgetContent.validKind(
                sp.getString(secondKey(id), WidgetContent.defaultSecond(first)));
        JSONObject snapshot = snapshot(context);
        String today = today();
        String empty = context.getString(R.string.widget_empty);
        // The snapshot's accent, or the default, is made readable against the widget background
        // before any view uses it.
        int accent = readableOn(accentOf(snapshot), context.getColor(R.color.widget_bg));
        boolean row = shape == Shape.ROW;

        // A workout logger stamped for today takes over the widget, whatever kind was chosen.
        JSONObject logger = WidgetLogger.loggerOf(snapshot);
        // The logger only takes over when the snapshot's "today" equals the device's local date. A
        // logger stamped for another day falls through to the chosen content.
        if (logger != null && snapshot != null && today.equals(snapshot.optString("today", ""))) {
            return logger(context, id, shape, logger, accent);
        }

        int layout = shape == Shape.WIDE ? R.layout.widget_medium
                : row ? R.layout.widget_row : R.layout.widget_small;
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        WidgetContent a = WidgetContent.of(first, snapshot, today, empty);
        fill(context, views, a, accent, row, R.id.icon_a, R.id.title_a, R.id.value_a,
                R.id.caption_a, R.id.trend_a);
        // Request codes follow id*4 plus a slot: 0 for the root, 1 and 2 for the wide columns, 3
        // for the logger root. Widget 7, for example, uses 28 to 31.
        views.setOnClickPendingIntent(R.id.widget_root, open(context, a.link, id * 4));

        // Only the wide layout has a second column, and only there does each column get its own
        // tap target.
        if (shape == Shape.WIDE) {
            WidgetContent b = WidgetContent.of(second, snapshot, today, empty);
            fill(context, views, b, accent, false, R.id.icon_b, R.id.title_b, R.id.value_b,
                    R.id.caption_b, R.id.trend_b);
            views.setOnClickPendingIntent(R.id.col_a, open(context, a.link, id * 4 + 1));
            views.setOnClickPendingIntent(R.id.col_b, open(context, b.link, id * 4 + 2));
        }
        return views;
    }

    static RemoteViews logger(Context context, int id, Shape shape, JSONObject logger, int accent) {
        boolean row = shape == Shape.ROW;
        RemoteViews views = new RemoteViews(context.getPackageName(),
                row ? R.layout.widget_logger_row : R.layout.widget_logger);

        JSONObject drafts = null;
        try {
            // The logger drafts are optional; a missing or unparsable value leaves drafts null.
            String raw = prefs(context).getString(WidgetLogger.STATE, null);
            if (raw != null) drafts = new JSONObject(raw);
        } catch (Exception noDrafts) {
            // Without kept state the logger starts from the plan.
        }
        // stateFor merges the plan with any kept drafts, and view turns that state into the texts
        // and flags used below.
        WidgetLogger.View view = WidgetLogger.view(logger, WidgetLogger.stateFor(logger, drafts));

        // Tapping the widget opens the app; the log button logs the set.
        views.setOnClickPendingIntent(R.id.widget_root, open(context, "opengym://start", id * 4 + 3));
        // When all sets are done, the log button is emptied and hidden.
        views.setTextViewText(R.id.lg_log, view.allDone ? "" : view.logSet);
        views.setTextColor(R.id.lg_log, accent);
        views.setViewVisibility(R.id.lg_log, view.allDone ? View.GONE : View.VISIBLE);

        if (view.allDone) {
            views.setTextViewText(R.id.lg_name, view.allDoneText);
            views.setTextViewText(R.id.lg_line, "");
        } else {
            views.setTextViewText(R.id.lg_name, view.name);
            // A timed set shows its seconds. Otherwise weight and reps are joined by a
            // multiplication sign, such as "60 kg × 8", and either part alone is shown when the
            // other is off.
            String compact = view.time
                    ? view.secText
                    : (view.weight ? view.wText : "") + (view.weight && view.reps ? " \u00d7 " : "")
                            + (view.reps ? view.rText : "");
            // The row layout has no stepper rows, so the compact values follow the line after a
            // middle dot.
            views.setTextViewText(R.id.lg_line, row ? view.line + " \u00b7 " + compact : view.line);
            views.setOnClickPendingIntent(R.id.lg_log, WidgetActionReceiver.intent(context, id, "log"));
            views.setContentDescription(R.id.lg_log, view.logSet + ": " + view.name + ", " + compact);
        }

        // The row layout ends here because it has no weight, reps or seconds rows to fill.
        if (row) return views;

        // Each row is hidden once all sets are done or when the current set does not use that
        // measure. Its letter becomes the prefix of the row's actions.
        logRow(context, views, id, R.id.lg_row_w, R.id.lg_w, R.id.lg_w_minus, R.id.lg_w_plus,
                "w", !view.allDone && view.weight, view.wText, view.wLabel, view);
        logRow(context, views, id, R.id.lg_row_r, R.id.lg_r, R.id.lg_r_minus, R.id.lg_r_plus,
                "r", !view.allDone && view.reps, view.rText, view.rLabel, view);
        logRow(context, views, id, R.id.lg_row_s, R.id.lg_s, R.id.lg_s_minus, R.id.lg_s_plus,
                "s", !view.allDone && view.time, view.secText, view.secLabel, view);
        return views;
    }

    private static void logRow(Context context, RemoteViews views, int id, int rowId,
            int valueId, int minusId, int plusId, String which, boolean shown,
            String value, String label, WidgetLogger.View view) {
        // A hidden row gets no text, descriptions or intents.
        views.setViewVisibility(rowId, shown ? View.VISIBLE : View.GONE);
        if (!shown) return;
        views.setTextViewText(valueId, value);
        // Say which row you are touching.
        views.setContentDescription(valueId, label + ": " + value);
        views.setContentDescription(minusId, view.less + " " + label);
        views.setContentDescription(plusId, view.more + " " + label);
        // The actions sent to WidgetActionReceiver are the row letter plus "-" or "+", for example
        // "w-" and "w+".
        views.setOnClickPendingIntent(minusId, WidgetActionReceiver.intent(context, id, which + "-"));
        views.setOnClickPendingIntent(plusId, WidgetActionReceiver.intent(context, id, which + "+"));
    }

    private static void fill(Context context, RemoteViews views, WidgetContent content,
                             int accent, boolean row, int iconId, int titleId, int valueId,
                             int captionId, int trendId) {
        views.setImageViewResource(iconId, iconRes(content.icon));
        // The flame has its own colour; the other icons follow the accent.
        views.setInt(iconId, "setColorFilter",
                content.icon == WidgetContent.Icon.FLAME ? context.getColor(R.color.widget_flame)
                        : accent);

        // Streak freezes in hand are shown as up to two snowflakes after the value.
        String value = content.value;
        if (content.freezes > 0) {
            StringBuilder sb = new StringBuilder(value).append(' ');
            // At most two snowflakes are shown, so 3 freezes adds two. The trailing selector asks
            // for the text form of the snowflake rather than an emoji.
            for (int i = 0; i < Math.min(2, content.freezes); i++) sb.append(" \u2744\ufe0e");
            value = sb.toString();
        }
        views.setTextViewText(valueId, value);
        // The row layout has no title view, so the title and caption are joined as "title ·
        // caption". When the title is empty, only the caption is shown.
        views.setTextViewText(captionId, row && !content.title.isEmpty()
                ? content.title + (content.caption.isEmpty() ? "" : " \u00b7 " + content.caption)
                : content.caption);
        // The caption is hidden only in the row layout, and only when there is neither a title nor
        // a caption.
        views.setViewVisibility(captionId, row && content.title.isEmpty()
                && content.caption.isEmpty() ? View.GONE : View.VISIBLE);
        // The description uses the plain value, without the snowflakes.
        views.setContentDescription(valueId, content.title + ": " + content.value
                + ". " + content.caption);

        if (row) return;
        views.setTextViewText(titleId, content.title);
        // An empty rectangle is worse than no picture; with two points there is still a line.
        Bitmap trend = content.trend.length >= 2 ? sparkline(context, content.trend, accent) : null;
        if (trend != null) {
            views.setImageViewBitmap(trendId, trend);
            views.setViewVisibility(trendId, View.VISIBLE);
        } else {
            views.setViewVisibility(trendId, View.GONE);
        }
    }

    private static int iconRes(WidgetContent.Icon icon) {
        switch (icon) {
            case SCALE: return R.drawable.ic_widget_scale;
            case CALENDAR: return R.drawable.ic_widget_calendar;
            case DUMBBELL: return R.drawable.ic_widget_dumbbell;
            case TROPHY: return R.drawable.ic_widget_trophy;
            case MEDAL: return R.drawable.ic_widget_medal;
            case CHART: return R.drawable.ic_widget_chart;
            // FLAME and any icon without its own case use the flame drawable.
            default: return R.drawable.ic_widget_flame;
        }
    }

    static int accentOf(JSONObject snapshot) {
        try {
            String value = snapshot == null ? null : snapshot.optString("accent", null);
            // Only the #rrggbb form is accepted. Names, short forms or colours with alpha fall
            // back to the default.
            if (value != null && value.matches("#[0-9a-fA-F]{6}")) return Color.parseColor(value);
        } catch (Exception invalid) {
            // Fall back to the default accent below.
        }
        return 0xFFA3E635; // default accent when the snapshot has none
    }

    /** Darkens the colour step by step (at most 40) until it reaches 3:1 contrast on the surface. */
    static int readableOn(int background, int surface) {
        int color = background;
        // Each step scales all three channels by 0.94 and forces full alpha. After the 40-step
        // limit a channel is at about 0.94^40 ≈ 0.084 of its start, and the loop stops there even
        // if 3:1 is not reached.
        for (int i = 0; i < 40 && contrast(color, surface) < 3.0; i++) {
            int r = Math.round(((color >> 16) & 0xff) * 0.94f);
            int g = Math.round(((color >> 8) & 0xff) * 0.94f);
            int b = Math.round((color & 0xff) * 0.94f);
            color = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return color;
    }

    /**
     * Relative luminance as defined by WCAG: the sRGB channels are linearised by lin, then
     * weighted for green, red and blue.
     */
    static double luminance(int color) {
        return 0.2126 * lin(((color >> 16) & 0xff) / 255.0)
                + 0.7152 * lin(((color >> 8) & 0xff) / 255.0)
                + 0.0722 * lin((color & 0xff) / 255.0);
    }

    private static double lin(double channel) {
        // The standard sRGB linearisation, with a linear segment below 0.03928 and a 2.4 power
        // curve above it.
        return channel <= 0.03928 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4);
    }

    static double contrast(int a, int b) {
        double la = luminance(a);
        double lb = luminance(b);
        // The ratio runs from 1 to 21: white on black gives (1 + 0.05) / (0 + 0.05) = 21, and
        // equal colours give 1.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    /** Draws the trend as a line with a dot on the last point; null below two points. */
    static Bitmap sparkline(Context context, double[] points, int color) {
        float density = context.getResources().getDisplayMetrics().density;
        int width = Math.round(160 * density), height = Math.round(22 * density);
        // NaN points are gaps. They are left out of the range and the path but still take up their
        // x positions.
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        int count = 0;
        for (double point : points) {
            if (Double.isNaN(point)) continue;
            min = Math.min(min, point);
            max = Math.max(max, point);
            count++;
        }
        if (count < 2) return null;
        // A flat series of 80s becomes a range of 79.75 to 80.25, so the line runs through the
        // middle height.
        if (max - min < 0.5) { // a flat series is a line, not a divide by 0
            double mid = (max + min) / 2.0;
            max = mid + 0.25;
            min = mid - 0.25;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        Path path = new Path();
        boolean first = true;
        float x = 0, y = 0, pad = 3 * density;
        for (int i = 0; i < points.length; i++) {
            if (Double.isNaN(points[i])) continue;
            // x comes from the index over the whole array, so gaps keep the spacing. For 5 points,
            // 480px wide with a 9px pad, x = 9 + 462·i/4.
            x = pad + (width - 2 * pad) * i / (points.length - 1);
            // The value is inverted so that larger values sit higher, and it stays within the top
            // and bottom padding.
            y = (float) (pad + (height - 2 * pad) * (1 - (points[i] - min) / (max - min)));
            if (first) { path.moveTo(x, y); first = false; } else path.lineTo(x, y);
        }
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        // After the loop, x and y hold the last non-NaN point, which is the one marked by the dot.
        canvas.drawCircle(x, y, 2.6f * density, paint); // the latest point
        return bitmap;
    }

    static PendingIntent open(Context context, String link, int request) {
        // Opens MainActivity with the link as VIEW data. SINGLE_TOP lets a running top instance
        // receive it, and the intent is immutable, as current Android requires for such
        // PendingIntents.
        return PendingIntent.getActivity(context, request,
                new Intent(context, MainActivity.class)
                        .setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
