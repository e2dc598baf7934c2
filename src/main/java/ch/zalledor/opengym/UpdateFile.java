package ch.zalledor.opengym;

import java.util.regex.Pattern;

// Format checks for an update download: the APK file name and its SHA-256 hex digest.
final class UpdateFile {
    /**
     * The whole name must match, e.g. "opengym-update-beta2.apk"; no paths or upper-case suffixes.
     */
    private static final Pattern NAME =
            Pattern.compile("opengym-update(-[a-z0-9]{1,16})?\\.apk");
    /**
     * Exactly 64 hex digits (32 bytes), in either case.
     */
    private static final Pattern SHA256 =
            Pattern.compile("[0-9a-fA-F]{64}");

    private UpdateFile() {
    }

    static boolean nameOk(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    static boolean hashOk(String sha256) {
        return sha256 != null && SHA256.matcher(sha256).matches();
    }
}
