package com.fenlatix;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.fenlatix";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "orginal";
    public static final int VERSION_CODE = 20;
    public static final String VERSION_NAME = "2.0.8";
}
