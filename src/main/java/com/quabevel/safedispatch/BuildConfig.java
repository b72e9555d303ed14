package com.quabevel.safedispatch;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quabevel.safedispatch";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "8.0.35";
    public static final int VERSION_CODE = 8000035;
    public static final String MAPS_API_KEY = "YOUR_MAPS_API_KEY";
}
