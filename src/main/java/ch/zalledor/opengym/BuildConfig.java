package ch.zalledor.opengym;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ch.zalledor.opengym";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "sideload";
    public static final int VERSION_CODE = 46;
    public static final String VERSION_NAME = "1.4.5";
    public static final boolean DEBUG = false;
    public static final String CHANNEL = "sideload";
    /** Whether the build asks for location in the background. */
    public static final boolean BACKGROUND_LOCATION = true;
}
