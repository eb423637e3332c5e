package com.peldadex.android.gromore;

public final class BuildConfig {
  public static final String GODOT_PLUGIN_NAME = "GodotAndroidGromore";
  public static final String LIBRARY_PACKAGE_NAME = "com.peldadex.android.gromore";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
}
