package com.zalnorex.chatbot;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "col.aaps.chalops";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "A1006";
    public static final int VERSION_CODE = 113;
    public static final String VERSION_NAME = "1.1.3";
}
