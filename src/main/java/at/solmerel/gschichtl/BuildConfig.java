package at.solmerel.gschichtl;

/**
 * Build-time configuration constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "at.solmerel.gschichtl";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.5.1";
    public static final int VERSION_CODE = 6;
    /**
     * Custom Cast Web Receiver Application ID.
     */
    public static final String CAST_APP_ID = "YOUR_CAST_APP_ID";
    /**
     * Web-Receiver landing URL.
     */
    public static final String CAST_ORIGIN = "https://cast.example/play";
}
