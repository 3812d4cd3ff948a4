package com.lorlebex.ph;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final boolean SHELL = true;
    public static final String APPLICATION_ID = "com.lorlebex.ph";
    public static final String BUILD_TYPE = "debug";
    public static final String UPDATE_REPO = "example-dev/phantom-hourglass-recomp";
    public static final String VERSION_NAME = "0.2.0";
    public static final int VERSION_CODE = 474035;
    public static final String COMMIT = "f2587c0";
}
