package com.bytedance.keva;

public final class BuildConfig {
    @Deprecated
    public static final String APPLICATION_ID = "com.bytedance.keva";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "clangSharedJavaAndCxxApi";
    public static final String FLAVOR_api = "javaAndCxxApi";
    public static final String FLAVOR_stl = "clangShared";
    public static final String LIBRARY_PACKAGE_NAME = "com.bytedance.keva";
    public static final int VERSION_CODE = 1061190;
    public static final String VERSION_NAME = "1.6.11.SHARED.CXXAPI";
}
