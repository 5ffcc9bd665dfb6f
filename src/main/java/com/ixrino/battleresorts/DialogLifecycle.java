/*
 * Tracks activity lifecycle flags and at most one open dialog, issuing tokens so that only the
 * dialog that began can clear it.
 */
package com.ixrino.battleresorts;

/**
 * Owns modal-dialog state used for WebView pausing and confirmation-token
 * resolution.
 */
final class DialogLifecycle {
  private long serial;
  private long openToken;
  private boolean resumed;
  private boolean destroyed;
  private boolean finishing;

  void onResume() { if (!destroyed) resumed = true; }
  void onPause() { resumed = false; }
  void onFinishing() { finishing = true; }
  void onDestroy() { destroyed = true; resumed = false; }
  boolean shouldRun() { return resumed && !finishing && !destroyed && openToken == 0; }

  long beginDialog() {
    if (!shouldRun()) return 0;
    // Pre-incrementing keeps tokens nonzero and distinct, so a stale token from an earlier dialog
    // never matches.
    openToken = ++serial;
    return openToken;
  }

  boolean resolve(long token) {
    if (token == 0 || token != openToken) return false;
    openToken = 0;
    return true;
  }
}
