package lt.cyvania.visitvilnius;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
