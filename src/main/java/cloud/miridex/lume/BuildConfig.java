package cloud.miridex.lume;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cloud.miridex.lume";
    public static final String BUILD_TYPE = "sideload";
    public static final String VERSION_NAME = "0.1.0-20260915-2031";
    public static final int VERSION_CODE = 53811088;
    public static final boolean LUME_ANDROID_SIGNED_UPDATES = false;
    public static final boolean LUME_HDR_CAPABILITIES = false;
    public static final boolean LUME_ANDROID_SECURE_SESSION_STORAGE = false;
    public static final boolean LUME_GRANULAR_CONSENT = false;
}
