package com.ixrino.battleresorts;

/**
 * Marker resources for the single-activity container.
 */
public final class R {
  private R() { }
  public static final class style { public static int GameTheme = 0x7f020000; private style() { } }
  public static final class drawable { public static int game_icon = 0x7f010000; private drawable() { } }
}
