package ch.zalledor.opengym;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Themes the native screens in the user's accent colour.
 *
 * The chosen accent is written to preferences and applied as a theme style, so the
 * activity opens in it before its first view is inflated.
 */
final class AccentTheme {
    static final String PREFS = "opengym_accent";
    static final String KEY = "accent";

    /**
     * The nine preset accent names, index-matched with the styles in {@link #styleRes}.
     */
    static final String[] NAMES = {"brand", "lime", "sky", "orange", "violet", "pink", "red", "teal", "gold"};

    /** Each preset's colour, as 0xRRGGBB, for matching a custom one. */
    static final int[] COLORS = {
        0xa3e635, 0x30d158, 0x0a84ff, 0xff9f0a, 0xbf5af2, 0xff375f, 0xff453a, 0x40c8e0, 0xffd60a,
    };

    private AccentTheme() {}

    /**
     * The preset a stored value points at (-1 for none or unknown): a preset name, or a
     * custom `#RRGGBB` mapped to the nearest one by a weighted RGB distance.
     */
    static int presetFor(String value) {
        if (value == null) return -1;
        // Trimmed and lowercased, so " Lime " finds a preset and "#A3E635" passes the
        // lowercase-only hex pattern below.
        String accent = value.trim().toLowerCase();
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(accent)) return i;
        }
        if (!accent.matches("#[0-9a-f]{6}")) return -1;
        // Only reached for exactly '#' plus six hex digits, so the parse cannot throw and stays
        // within 0..0xffffff.
        int rgb = Integer.parseInt(accent.substring(1), 16);
        int best = -1;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < COLORS.length; i++) {
            long dr = ((rgb >> 16) & 0xff) - ((COLORS[i] >> 16) & 0xff);
            long dg = ((rgb >> 8) & 0xff) - ((COLORS[i] >> 8) & 0xff);
            long db = (rgb & 0xff) - (COLORS[i] & 0xff);
            // Green weighs 4, red 3, blue 2. "#a3e635" is brand's own colour, so its distance is 0
            // and it maps to preset 0.
            long distance = 3 * dr * dr + 4 * dg * dg + 2 * db * db;
            // Strict less-than, so a tie keeps the earlier preset.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * The case numbers must stay in step with the indices of NAMES and COLORS.
     */
    private static int styleRes(int preset) {
        switch (preset) {
            case 1: return R.style.Accent_Lime;
            case 2: return R.style.Accent_Sky;
            case 3: return R.style.Accent_Orange;
            case 4: return R.style.Accent_Violet;
            case 5: return R.style.Accent_Pink;
            case 6: return R.style.Accent_Red;
            case 7: return R.style.Accent_Teal;
            case 8: return R.style.Accent_Gold;
            default: return R.style.Accent_Brand; // 0, and anything out of range
        }
    }

    /** Stores the accent for the next time an activity is themed. */
    static void save(Context context, String accent) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, accent).apply();
    }

    /**
     * Themes `activity` to the accent last saved. Unknown reads as the default.
     */
    static void apply(Activity activity) {
        if (activity == null) return;
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int preset = presetFor(prefs.getString(KEY, null));
        // Null, unknown or malformed values fall back to preset 0, brand.
        if (preset < 0) preset = 0;
        // `force` overrides the colours the activity's own theme sets.
        activity.getTheme().applyStyle(styleRes(preset), true);
    }
}
