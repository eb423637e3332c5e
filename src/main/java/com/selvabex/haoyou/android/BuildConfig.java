package com.selvabex.haoyou.android;

public final class BuildConfig {
  public static final String GODOT_PLUGIN_NAME = "godot_haoyou";
  public static final String LIBRARY_PACKAGE_NAME = "com.selvabex.haoyou.android";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
}
