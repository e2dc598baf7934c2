package ch.zalledor.opengym;

/**
 * The alternate launcher icons the app ships.
 *
 * Each icon is an {@code activity-alias} in the manifest, and the one launching the app is
 * whichever is enabled.
 */
final class AppIcons {
    /** The ids the web layer stores and the picker shows — the shipped icon plus the nine. */
    static final String[] IDS = {
        "default", "light", "mono", "neon", "sky", "orange", "pink", "violet",
        "halloween", "christmas",
    };

    /**
     * The activity-alias enabling each id, index-matched with {@link #IDS}.
     */
    static final String[] ALIASES = {
        "IconDefault", "IconLight", "IconMono", "IconNeon", "IconSky",
        "IconOrange", "IconPink", "IconViolet", "IconHalloween", "IconChristmas",
    };

    private AppIcons() {}

    /**
     * The alias that has to be enabled for {@code id}, or {@code null} if the id is not
     * one this build knows.
     */
    static String aliasFor(String id) {
        // Equality is tested on the stored id, so a null id gives null rather than throwing.
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i].equals(id)) return ALIASES[i];
        }
        return null;
    }

    /**
     * The id whose alias is enabled, given one flag per entry of {@link #ALIASES}.
     * "default" when none is.
     */
    static String current(boolean[] enabled) {
        // Bounded by both arrays, so a short flag array cannot overrun. If several flags are set,
        // the first wins.
        for (int i = 0; i < ALIASES.length && i < enabled.length; i++) {
            if (enabled[i]) return IDS[i];
        }
        // No enabled alias, or an empty array, reads as the shipped icon.
        return IDS[0];
    }
}
