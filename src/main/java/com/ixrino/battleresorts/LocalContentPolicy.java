/*
 * Decides which URLs may load as top-level pages and maps asset paths to MIME types by suffix;
 * both are static checks used by the activity's WebView handlers.
 */
package com.ixrino.battleresorts;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Local-only asset origin: navigation is allowed only to the bundled game
 * pages, and asset MIME types are derived from file extensions.
 */
final class LocalContentPolicy {
  static final String HOST = "appassets.androidplatform.net";

  static boolean allowsNavigation(String rawUrl) {
    if (rawUrl == null) return false;
    try {
      URI uri = new URI(rawUrl);
      // The raw authority must equal the host exactly, so a port, user info or different case
      // fails; query and fragment are not checked, so index.html?x=1 passes.
      return "https".equals(uri.getScheme())
        && HOST.equals(uri.getRawAuthority())
        && ("/game/index.html".equals(uri.getRawPath())
          || "/game/depth-preview.html".equals(uri.getRawPath()));
    } catch (URISyntaxException ignored) {
      return false;
    }
  }

  static String mimeType(String path) {
    if (path == null) return "application/octet-stream";
    // Lower-casing with the ROOT locale maps GAME.JS to application/javascript on any device
    // locale; unlisted suffixes such as .css get octet-stream.
    String normalized = path.toLowerCase(Locale.ROOT);
    if (normalized.endsWith(".js") || normalized.endsWith(".mjs")) return "application/javascript";
    if (normalized.endsWith(".html")) return "text/html";
    if (normalized.endsWith(".json") || normalized.endsWith(".webmanifest")) return "application/json";
    if (normalized.endsWith(".png")) return "image/png";
    return "application/octet-stream";
  }
}
