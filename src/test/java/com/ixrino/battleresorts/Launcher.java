/*
 * Does the Android launcher's part under Robolectric: resolves the package's MAIN/LAUNCHER activity
 * from the manifest, starts it, and prints what its WebView loaded and how the app answers that URL.
 * Run with: mvn -q test -Dtest=Launcher
 */
package com.ixrino.battleresorts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

  /** The package's MAIN/LAUNCHER activity, built with the launcher's intent but not yet created. */
  static ActivityController<? extends Activity> controller() throws ClassNotFoundException {
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.getPackageName());
    ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
    intent.setClassName(info.packageName, info.name);
    return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent);
  }

  @Test public void launch() throws Exception {
    Activity activity = controller().setup().get();
    WebView web = webView(activity);
    String url = shadowOf(web).getLastLoadedUrl();
    WebResourceResponse page = shadowOf(web).getWebViewClient()
        .shouldInterceptRequest(web, request("GET", url, true));
    System.out.println("Started " + activity.getClass().getName());
    System.out.println("Loaded " + url);
    System.out.println("Served " + page.getStatusCode() + " " + page.getMimeType() + ", "
        + page.getData().readAllBytes().length + " bytes");
  }

  static WebView webView(Activity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** A request as the WebView hands it to the app's clients. */
  static WebResourceRequest request(String method, String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
