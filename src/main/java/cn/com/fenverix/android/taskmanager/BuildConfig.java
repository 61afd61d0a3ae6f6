package cn.com.fenverix.android.taskmanager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
