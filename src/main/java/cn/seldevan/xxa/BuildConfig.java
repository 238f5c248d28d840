package cn.seldevan.xxa;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
