package com.obtevex.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.obtevex.android";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 20;
    public static final String VERSION_NAME = "1.0.6";
}
