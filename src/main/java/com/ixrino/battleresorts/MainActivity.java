/*
 * Runs the game in a full-screen WebView that loads only bundled asset pages, serving every
 * request through asset() or an empty 404. JavaScript confirm() calls and the back button share
 * one dialog path: showConfirmation takes a token from DialogLifecycle, resolveDialog settles it
 * once, and applyPauseState pauses or resumes the WebView on every lifecycle or dialog change.
 */
package com.ixrino.battleresorts;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;

/**
 * Hosts the game from bundled assets only. Service-worker requests are denied,
 * and the WebView is paused while a confirmation dialog is shown or the
 * activity is not resumed.
 */
public final class MainActivity extends Activity {

  private static final String HOST = LocalContentPolicy.HOST;
  private static final String START = "https://" + HOST + "/game/index.html";

  private final DialogLifecycle lifecycle = new DialogLifecycle();
  private WebView web;
  private AlertDialog activeDialog;
  private JsResult pendingJsResult;
  private long activeToken;
  /**
   * Null until the first applyPauseState call, so that call always applies a state; afterwards it
   * suppresses repeated pause or resume calls.
   */
  private Boolean webPaused;

  private WebResourceResponse denied() {
    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
      Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
  }

  private WebResourceResponse asset(Uri uri) {
    String path = uri.getPath();
    // Only https requests on the app host under /game/ are served; paths with .., backslashes or
    // ending in /sw.js are refused, so no service-worker script is delivered.
    if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost()) || path == null
        || !path.startsWith("/game/") || path.contains("..") || path.contains("\\") || path.endsWith("/sw.js")) {
      return denied();
    }
    try {
      return new WebResourceResponse(LocalContentPolicy.mimeType(path), "UTF-8", 200, "OK",
        Collections.singletonMap("Cache-Control", "no-store"), getAssets().open(path.substring(1)));
    } catch (IOException ignored) {
      return denied();
    }
  }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    web = new WebView(this);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSupportMultipleWindows(false);
    WebView.setWebContentsDebuggingEnabled(false);
    ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return denied();
      }
    });

    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Never returns null, so nothing loads from the network: GETs go through asset() and other
        // methods are denied.
        return "GET".equals(request.getMethod()) ? asset(request.getUrl()) : denied();
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the navigation; only top-level GETs to the two allowed game pages
        // proceed, so subframe navigations are always blocked.
        if (!request.isForMainFrame() || !"GET".equals(request.getMethod())
            || !LocalContentPolicy.allowsNavigation(request.getUrl().toString())) return true;
        return false; // allowed local page loads in the WebView
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Confirms from another WebView or from a page outside the two allowed ones are cancelled
        // without a dialog, so confirm() returns false in the page.
        if (view != web || !LocalContentPolicy.allowsNavigation(url)) {
          result.cancel();
          return true;
        }
        showConfirmation(message, result, false);
        return true;
      }
    });

    setContentView(web);
    immersive();
    web.loadUrl(START);
    // The activity is not resumed yet, so this first call pauses the WebView; onResume later
    // resumes it.
    applyPauseState();
  }

  private void immersive() {
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }
  @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) immersive(); }

  private void applyPauseState() {
    if (web == null) return;
    if (isFinishing()) lifecycle.onFinishing();
    boolean shouldRun = lifecycle.shouldRun();
    boolean paused = !shouldRun;
    if (webPaused != null && webPaused == paused) return;
    webPaused = paused;
    if (!shouldRun) { web.onPause(); web.pauseTimers(); }
    else { web.onResume(); web.resumeTimers(); }
  }

  private void showConfirmation(String message, JsResult result, boolean finishOnPositive) {
    if (isFinishing()) lifecycle.onFinishing();
    final long token = lifecycle.beginDialog();
    // Token 0 means the activity is not resumed, is finishing or destroyed, or a dialog is already
    // open; the JS confirm is cancelled rather than left waiting.
    if (token == 0) { if (result != null) result.cancel(); return; }
    pendingJsResult = result;
    activeToken = token;
    // With a dialog open shouldRun is false, so the WebView and its timers pause while the dialog
    // shows.
    applyPauseState();
    AlertDialog dialog = new AlertDialog.Builder(this)
      .setTitle(finishOnPositive ? "Выйти из игры?" : "Подтверждение")
      .setMessage(message)
      .setNegativeButton("Отмена", (d, i) -> resolveDialog(token, false, false))
      .setPositiveButton(finishOnPositive ? "Выйти" : "Да", (d, i) -> resolveDialog(token, true, finishOnPositive))
      .create();
    activeDialog = dialog;
    dialog.setOnCancelListener(d -> resolveDialog(token, false, false));
    // Dismiss also fires after a button click or cancel; the token is already cleared then, so
    // resolveDialog ignores the repeat and the result is settled once.
    dialog.setOnDismissListener(d -> resolveDialog(token, false, false));
    try {
      dialog.show();
    } catch (RuntimeException failed) {
      // If show() throws, the dialog resolves as cancelled so the token and JS result are not left
      // pending.
      resolveDialog(token, false, false);
    }
  }

  private void resolveDialog(long token, boolean confirmed, boolean finishActivity) {
    // Stale or zero tokens return here, which makes every later call for the same dialog a no-op.
    if (!lifecycle.resolve(token)) return;
    JsResult result = pendingJsResult;
    pendingJsResult = null;
    activeDialog = null;
    activeToken = 0;
    if (confirmed && finishActivity) {
      lifecycle.onFinishing();
      finish();
    }
    if (result != null) {
      if (confirmed) result.confirm();
      else result.cancel();
    }
    applyPauseState();
  }

  @Override protected void onPause() { lifecycle.onPause(); applyPauseState(); super.onPause(); }
  @Override protected void onResume() { super.onResume(); lifecycle.onResume(); applyPauseState(); }
  @Override public void onBackPressed() {
    // Opens an exit confirmation with no JS result; the positive button finishes the activity.
    showConfirmation("Текущий бой не сохранится.", null, true);
  }
  @Override protected void onDestroy() {
    lifecycle.onDestroy();
    AlertDialog dialog = activeDialog;
    // Destroyed is set first so resolveDialog cannot resume the WebView; the dialog is captured
    // beforehand because resolveDialog clears activeDialog, and its later dismiss callback is a
    // no-op.
    resolveDialog(activeToken, false, false);
    if (dialog != null) dialog.dismiss();
    if (web != null) { web.stopLoading(); web.setWebChromeClient(null); web.destroy(); web = null; }
    super.onDestroy();
  }
}
