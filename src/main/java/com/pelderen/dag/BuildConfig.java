package com.pelderen.dag;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pelderen.dag";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 14451;
    public static final String VERSION_NAME = "9.1.1";
}
