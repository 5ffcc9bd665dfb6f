/*
 * Pins the static rules of LocalContentPolicy. Navigation is allowed only to index.html or
 * depth-preview.html under /game/ on the exact https host, whatever the query or fragment. A
 * content type comes from the file suffix in any letter case, and application/octet-stream is the
 * fallback.
 */
package com.ixrino.battleresorts;

import static org.junit.Assert.*;

import org.junit.Test;

public class LocalContentPolicyTest {
  private static final String GAME = "https://appassets.androidplatform.net/game/";

  @Test public void navigationOnlyToTheTwoPagesOnTheExactHost() {
    assertTrue(LocalContentPolicy.allowsNavigation(GAME + "index.html?x=1#top"));
    assertTrue(LocalContentPolicy.allowsNavigation(GAME + "depth-preview.html"));
    // Each entry differs from an allowed URL in one way: null, an explicit port, user info, host
    // case, the http scheme, a file other than the two pages, or a space in the name.
    for (String url : new String[] {null, "https://appassets.androidplatform.net:443/game/index.html",
        "https://user@appassets.androidplatform.net/game/index.html",
        "https://APPASSETS.androidplatform.net/game/index.html",
        "http://appassets.androidplatform.net/game/index.html", GAME + "sw.js", GAME + "index .html"}) {
      assertFalse(url, LocalContentPolicy.allowsNavigation(url));
    }
  }

  @Test public void mimeTypeBySuffixInAnyCase() {
    assertEquals("application/javascript", LocalContentPolicy.mimeType("/game/GAME.JS"));
    assertEquals("application/javascript", LocalContentPolicy.mimeType("/game/a.mjs"));
    assertEquals("application/json", LocalContentPolicy.mimeType("/game/app.webmanifest"));
    assertEquals("image/png", LocalContentPolicy.mimeType("/game/a.png"));
    // A .css suffix is absent from the mapping, so it falls back just as null does.
    assertEquals("application/octet-stream", LocalContentPolicy.mimeType("/game/a.css"));
    assertEquals("application/octet-stream", LocalContentPolicy.mimeType(null));
  }
}
