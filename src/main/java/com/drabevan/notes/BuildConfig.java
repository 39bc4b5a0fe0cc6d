package com.drabevan.notes;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.drabevan.notes";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "1.0.11";
    public static final String API_BASE = "https://api.sample.example/api/v1";
    public static final String SIGNING_CERT = "fb6a02b06ff6432bbb3d6ab7fc79be432e3b91cbe1f2d05c9c280b7cedf2b4f0";
    public static final String CHANNEL = "stable";
}
