package ch.zalledor.opengym;

/**
 * The built-in rest tones, rendered as mono 16-bit PCM at {@link #RATE} Hz. Pure math: the same
 * tone always gives the same samples, so a cached file of it never needs rewriting.
 */
final class RestTone {
    /** The built-in tones; the names are safe in file names. */
    static final String[] KINDS = { "chime", "beep", "bell", "gong" };

    static final int RATE = 22050;

    /** Prefix of a tone the user recorded; the rest of the id is the recording's hex hash. */
    private static final String USER = "user:";

    private RestTone() {}

    /** The hex stem of a user tone ("user:<hex>"), or null for a built-in or malformed id. */
    static String userHash(String tone) {
        if (tone == null || !tone.startsWith(USER)) return null;
        String hex = tone.substring(USER.length());
        // Only hex digits, so no path can be formed from the id.
        return hex.matches("[0-9a-f]{1,64}") ? hex : null;
    }

    /** The samples of a built-in tone (an unknown one sounds as the first), at most 2 s long. */
    static short[] render(String tone) {
        // Each note: start s, length s, frequency Hz, decay per second.
        double[][] notes;
        switch (tone == null ? "" : tone) {
            case "beep":
                notes = new double[][] { { 0, 0.15, 880, 0 }, { 0.25, 0.15, 880, 0 }, { 0.5, 0.3, 1175, 0 } };
                break;
            case "bell":
                notes = new double[][] { { 0, 1.5, 660, 3 }, { 0, 1.5, 1320, 5 } };
                break;
            case "gong":
                notes = new double[][] { { 0, 2.0, 196, 1.5 }, { 0, 2.0, 294, 2.5 } };
                break;
            default: // chime
                notes = new double[][] { { 0, 0.4, 784, 4 }, { 0.35, 0.6, 1047, 4 } };
        }
        double end = 0;
        for (double[] n : notes) end = Math.max(end, n[0] + n[1]);
        double[] mix = new double[(int) Math.round(end * RATE)];
        for (double[] n : notes) {
            int from = (int) Math.round(n[0] * RATE);
            int len = (int) Math.round(n[1] * RATE);
            for (int i = 0; i < len && from + i < mix.length; i++) {
                double t = (double) i / RATE;
                // A 5 ms fade at both ends keeps the note from clicking.
                double edge = Math.min(1, Math.min(i, len - 1 - i) / (0.005 * RATE));
                mix[from + i] += Math.sin(2 * Math.PI * n[2] * t) * Math.exp(-n[3] * t) * edge;
            }
        }
        double peak = 1e-9;
        for (double v : mix) peak = Math.max(peak, Math.abs(v));
        // Scaled to 70 % of full scale, so the loudest sample never clips.
        short[] out = new short[mix.length];
        for (int i = 0; i < mix.length; i++) out[i] = (short) Math.round(mix[i] / peak * 0.7 * Short.MAX_VALUE);
        return out;
    }
}
