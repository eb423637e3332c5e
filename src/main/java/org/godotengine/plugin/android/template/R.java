package org.godotengine.plugin.android.template;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int main = 0x7f090122;
  }

  public static final class layout {
    private layout() {}

    public static int activity_tap = 0x7f0c001c;
  }
}
