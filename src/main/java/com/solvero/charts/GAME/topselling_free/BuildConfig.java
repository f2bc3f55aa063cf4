package com.solvero.charts.GAME.topselling_free;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solvero.charts.GAME_ACTION.topselling_free.offline";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "topOffline";
  public static final int VERSION_CODE = 500;
  public static final String VERSION_NAME = "500";
}
