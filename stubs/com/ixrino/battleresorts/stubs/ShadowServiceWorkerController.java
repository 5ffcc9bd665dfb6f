/*
 * Stand-in for the system WebView's ServiceWorkerController, which Robolectric lacks (its
 * getInstance() throws). getInstance() returns one controller that keeps the ServiceWorkerClient
 * the app sets; the real WebView would hand that client every service-worker request.
 */
package com.ixrino.battleresorts.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static Controller instance;

  @Implementation
  protected static ServiceWorkerController getInstance() {
    if (instance == null) instance = new Controller();
    return instance;
  }

  /** The client the app set, or null. */
  public static ServiceWorkerClient getClient() {
    return instance == null ? null : instance.client;
  }

  @Resetter
  public static void reset() {
    instance = null;
  }

  private static final class Controller extends ServiceWorkerController {
    private ServiceWorkerClient client;

    @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

    @Override public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
  }
}
