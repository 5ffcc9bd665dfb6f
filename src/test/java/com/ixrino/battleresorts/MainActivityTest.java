/*
 * Launches the app's MAIN/LAUNCHER activity under Robolectric and checks it through the WebView in
 * its content view. It covers window and WebView settings, which requests are served or blocked,
 * how confirm dialogs settle each JsResult, the exit prompt on back, and when the WebView and its
 * timers are paused. Every test gets a fully set-up activity, and start() lets a test swap in one
 * built differently.
 */
package com.ixrino.battleresorts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixrino.battleresorts.stubs.ShadowServiceWorkerController;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PausingWebView.class)
public class MainActivityTest {
  private static final String GAME = "https://appassets.androidplatform.net/game/";

  /** Tells whether the WebView and its timers are paused now, not only whether they ever were. */
  @Implements(WebView.class)
  public static class PausingWebView extends ShadowWebView {
    boolean paused;
    boolean timersPaused;
    @Implementation @Override protected void onPause() { paused = true; }
    @Implementation @Override protected void onResume() { paused = false; }
    @Implementation protected void pauseTimers() { timersPaused = true; }
    @Implementation protected void resumeTimers() { timersPaused = false; }
  }

  private ActivityController<? extends Activity> controller;
  private Activity activity;
  private WebView web;
  /**
   * Raised by the receiver of each JsResult made in confirm(); confirmAnswersThePageOnce expects
   * only the one positive answer to reach it.
   */
  private int confirmed;

  /**
   * setup() creates, starts and resumes the activity and makes it visible, so each test begins
   * with the game page already loaded.
   */
  @Before public void launch() throws Exception {
    start(Launcher.controller().setup());
  }

  /**
   * Keeps controller, activity and web on the same activity, so the helpers act on whichever one a
   * test built last.
   */
  private void start(ActivityController<? extends Activity> started) {
    controller = started;
    activity = started.get();
    web = Launcher.webView(activity);
  }

  private void assertPaused(boolean paused) {
    PausingWebView shadow = Shadow.extract(web);
    assertEquals(paused, shadow.paused);
    assertEquals(paused, shadow.timersPaused);
  }

  private WebResourceResponse fetch(String method, String url) {
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Launcher.request(method, url, true));
  }

  /**
   * A refusal is a 404 with an empty body: the first read already returns -1, end of stream.
   */
  private static void assertDenied(WebResourceResponse response) throws IOException {
    assertEquals(404, response.getStatusCode());
    assertEquals(-1, response.getData().read());
  }

  /**
   * The WebChromeClient must return true, taking charge of the result; url is the page the confirm
   * claims to come from.
   */
  private JsResult confirm(String url) {
    JsResult result = new JsResult(r -> confirmed++);
    assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web, url, "Начать бой?", result));
    return result;
  }

  /** Clicks a button of the open dialog and returns that button's text. */
  private static CharSequence click(int button) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(button).performClick();
    // AlertDialog delivers button clicks and dismissal through main-looper messages, so the looper
    // is idled before the dialog is checked closed.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    return dialog.getButton(button).getText();
  }

  @Test public void launchesTheGameFullScreen() throws Exception {
    int icon = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getIconResource();
    assertEquals("game_icon", activity.getResources().getResourceEntryName(icon));
    assertNull(activity.getActionBar());
    assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    // Masking with both flags and comparing to the mask needs both set; with only HIDE_NAVIGATION,
    // the masked value falls short of the mask.
    assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);
    assertEquals(GAME + "index.html", shadowOf(web).getLastLoadedUrl());
    WebSettings settings = web.getSettings();
    assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
    assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess() || settings.supportMultipleWindows());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
  }

  @Test public void servesBundledFilesAndRefusesTheRest() throws Exception {
    WebResourceResponse page = fetch("GET", GAME + "depth-preview.html");
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
    // The body must equal the bundled game/depth-preview.html asset byte for byte.
    assertArrayEquals(activity.getAssets().open("game/depth-preview.html").readAllBytes(),
        page.getData().readAllBytes());
    // geoid_map/README.md is a framework asset: it opens, so only the /game/ rule refuses it.
    for (String url : new String[] {GAME + "../game/index.html", GAME + "sw.js", GAME + "missing.js",
        "https://appassets.androidplatform.net/geoid_map/README.md", "https://example.com/game/index.html",
        "http://appassets.androidplatform.net/game/index.html"}) {
      // Each URL is refused for its own reason: dot segments, sw.js, a file not in the assets, a
      // path outside /game/, another host, and plain http.
      assertDenied(fetch("GET", url));
    }
    assertDenied(fetch("POST", GAME + "index.html"));
  }

  /**
   * True means the app cancelled the navigation, so this reads as whether a load is blocked.
   */
  private boolean cancels(String method, String url, boolean mainFrame) {
    return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Launcher.request(method, url, mainFrame));
  }

  @Test public void navigationStaysOnTheTwoGamePages() {
    assertFalse(cancels("GET", GAME + "index.html", true) || cancels("GET", GAME + "depth-preview.html", true));
    // An allowed page is still blocked when the request is not for the main frame.
    assertTrue(cancels("GET", GAME + "depth-preview.html", false));
    assertTrue(cancels("POST", GAME + "index.html", true));
    assertTrue(cancels("GET", "https://example.com/", true));
  }

  @Test public void serviceWorkersAreRefused() throws Exception {
    // Passes only if the activity set a service-worker client during setup, since getClient
    // returns null otherwise; that client refuses even a page the WebViewClient serves.
    assertDenied(ShadowServiceWorkerController.getClient()
        .shouldInterceptRequest(Launcher.request("GET", GAME + "index.html", false)));
  }

  @Test public void confirmAnswersThePageOnce() {
    JsResult yes = confirm(GAME + "index.html");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Title and message are joined by a space, so one comparison checks both; the message is the
    // text passed in confirm().
    assertEquals("Подтверждение Начать бой?", shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
    assertEquals("Да", click(AlertDialog.BUTTON_POSITIVE));
    assertEquals(1, confirmed);
    assertFalse(shadowOf(yes).wasCancelled());
    JsResult no = confirm(GAME + "depth-preview.html");
    assertEquals("Отмена", click(AlertDialog.BUTTON_NEGATIVE));
    assertTrue(shadowOf(no).wasCancelled());
    JsResult back = confirm(GAME + "index.html");
    // cancel() takes the same route as the back key, and dismiss() closes with no button; both
    // must still cancel the pending result.
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(back).wasCancelled());
    JsResult dismissed = confirm(GAME + "index.html");
    ShadowAlertDialog.getLatestAlertDialog().dismiss();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(dismissed).wasCancelled());
    assertEquals(1, confirmed);
  }

  @Test public void confirmIsCancelledWithoutADialogWhenNotAllowed() {
    assertTrue(shadowOf(confirm("https://example.com/game/index.html")).wasCancelled());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    JsResult open = confirm(GAME + "index.html");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // A second confirm while a dialog is open is cancelled at once, and the first one stays
    // pending.
    assertTrue(shadowOf(confirm(GAME + "index.html")).wasCancelled());
    assertFalse(shadowOf(open).wasCancelled());
    click(AlertDialog.BUTTON_NEGATIVE);
    controller.pause();
    // Once paused, a confirm is refused without building a dialog, so the latest dialog is still
    // the earlier one.
    assertTrue(shadowOf(confirm(GAME + "index.html")).wasCancelled());
    assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test public void backAsksBeforeLeaving() {
    activity.onBackPressed();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Выйти из игры? Текущий бой не сохранится.",
        shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
    click(AlertDialog.BUTTON_NEGATIVE);
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertEquals("Выйти", click(AlertDialog.BUTTON_POSITIVE));
    assertTrue(activity.isFinishing());
  }

  @Test public void pausesWhileNotResumedOrADialogIsOpen() throws Exception {
    start(Launcher.controller().create());
    assertPaused(true);
    controller.start().resume();
    assertPaused(false);
    confirm(GAME + "index.html");
    assertPaused(true);
    click(AlertDialog.BUTTON_POSITIVE);
    assertPaused(false);
    controller.pause();
    assertPaused(true);
    controller.resume();
    JsResult pending = confirm(GAME + "index.html");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Tearing down with a dialog open must cancel its result, close the dialog, leave the WebView
    // paused and destroy it.
    controller.pause().stop().destroy();
    assertTrue(shadowOf(pending).wasCancelled());
    assertFalse(dialog.isShowing());
    assertPaused(true);
    assertTrue(shadowOf(web).wasDestroyCalled());
  }
}
