package py.com.personal.nube;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
