package ru.zalrimex.market;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.zalrimex.market";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 45;
    public static final String VERSION_NAME = "0.4.38";
    public static final String TRUSTED_GAME_CERTIFICATES = "8B09067D28BCEFAE0ACAFDEB03298507F46F57EA152355FB389C01B0D8139519";
}
