package tech.talvomex.mexicocontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MexicoSpeechPluginTest.ShadowServiceWorkerController.class)
public class MexicoSpeechPluginTest {
  /** Stands for the device's WebView provider, which Robolectric leaves unimplemented. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  private ActivityController<MainActivity> app;
  private WebView webView;

  @Before
  public void launch() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    app = Robolectric.buildActivity(MainActivity.class).setup();
    webView = app.get().getBridge().getWebView();
  }

  private void post(String callbackId, String method, String options) {
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\""
        + callbackId + "\",\"pluginId\":\"MexicoSpeech\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    idle();
  }

  // Plugin methods run on Capacitor's plugin thread, then post to the main thread.
  private void idle() {
    for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private JSONObject answer() throws Exception {
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    return new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1));
  }

  @Test
  public void startsWithTheSpeechPluginOnItsBridge() throws Exception {
    assertNotNull(app.get().getBridge().getPlugin("MexicoSpeech"));
    post("1", "available", "{}");
    assertEquals("{\"available\":true,\"onDevice\":true}", answer().getJSONObject("data").toString());
  }
}
