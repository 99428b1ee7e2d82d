/*
 * Exercises the MexicoSpeech Capacitor plugin inside a Robolectric-launched MainActivity. It
 * drives the plugin the way the web code would: it posts JSON messages to the bridge's JavaScript
 * interface, then idles the loopers so the plugin and main threads finish their work. Answers are
 * read back from scripts captured by a shadow WebView. Speech outcomes are faked through
 * Robolectric's shadow speech recognizer. Each test starts from a freshly launched activity, with
 * microphone permission granted and the script log emptied.
 */
package tech.talvomex.mexicocontrol;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.*;
import static android.speech.RecognizerIntent.*;
import static android.speech.SpeechRecognizer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.webkit.*;
import com.getcapacitor.MessageHandler;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/**
 * Both shadows are installed for every test, so MainActivity builds its bridge against them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MexicoSpeechPluginTest.ShadowServiceWorkerController.class, MexicoSpeechPluginTest.RecordingWebView.class })
public class MexicoSpeechPluginTest {
  /** Stands for the device's WebView provider, which Robolectric leaves unimplemented. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // The returned controller has null settings and ignores any client, so setup calls made on
      // it have no effect.
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** Keeps every script that the web view evaluates: the bridge's answers to the web code. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * The list is static and outlives each test, so launch empties it. Scripts stay in evaluation
     * order, which is what answer relies on when it scans from the end.
     */
    static final List<String> scripts = new ArrayList<>();
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) { scripts.add(script); }
  }

  // Rebuilt by launch before every test.
  private ActivityController<MainActivity> app;

  @Before
  public void launch() {
    // Without this, answer could match a reply left by an earlier test under a reused callback id
    // such as "1".
    RecordingWebView.scripts.clear();
    // Gives the shadow a current WebView package to report to anything that asks for one.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // setup drives the activity through create, start and resume, so the bridge and its plugins
    // exist before any message is posted.
    app = Robolectric.buildActivity(MainActivity.class).setup();
    // Granted after launch; tests that need a refusal revoke it themselves.
    shadowOf(app.get().getApplication()).grantPermissions(RECORD_AUDIO);
  }

  // Sends what the web code sends, then lets Capacitor's plugin thread and the main thread run.
  private void post(String callbackId, String method, String options) {
    ((MessageHandler) shadowOf(app.get().getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\""
        + callbackId + "\",\"pluginId\":\"MexicoSpeech\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    // Idling here means the answer to the call already exists when the caller inspects it.
    idle();
  }

  private void idle() {
    for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    // The main looper is idled again last, because work run on other loopers may post back to it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  // The last answer to a call: window.Capacitor.fromNative({..., "callbackId": ..., "data" or "error": ...}).
  private String answer(String callbackId) {
    // Scanning from newest to oldest returns the latest answer when one kept callback answers many
    // times, as listener events do. There is no stop condition, so an id that was never answered
    // runs the index to -1 and the test fails with an IndexOutOfBoundsException.
    for (int i = RecordingWebView.scripts.size() - 1; ; i--)
      if (RecordingWebView.scripts.get(i).contains("\"callbackId\":\"" + callbackId + "\"")) return RecordingWebView.scripts.get(i);
  }

  // The leading greedy match keeps everything after the last "data": up to the closing "})". For
  // example, fromNative({"callbackId":"1","data":{"available":true}}) yields {"available":true}.
  private String data(String callbackId) { return answer(callbackId).replaceAll(".*\"data\":(.*)}\\)", "$1"); }

  // If the answer has no "code", nothing matches and the whole script comes back, so the assertion
  // fails and shows it.
  private String code(String callbackId) { return answer(callbackId).replaceAll(".*\"code\":\"([^\"]*).*", "$1"); }

  private ShadowSpeechRecognizer recognizer() { return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()); }

  // Packs a one-item result list under RESULTS_RECOGNITION, the way a recognizer reports a
  // transcript.
  private void results(ShadowSpeechRecognizer recognizer, String text) {
    Bundle results = new Bundle();
    results.putStringArrayList(RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
    recognizer.triggerOnResults(results);
    idle();
  }

  @Test
  public void startsWithTheSpeechPluginOnItsBridge() {
    post("1", "available", "{}");
    assertEquals("{\"available\":true,\"onDevice\":true}", data("1"));
  }

  @Test
  public void withoutOnDeviceRecognitionOnlyAServiceMakesItAvailable() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
    post("1", "available", "{}");
    assertEquals("{\"available\":false,\"onDevice\":false}", data("1"));
    post("2", "start", "{}");
    assertEquals("unavailable", code("2"));
    ComponentName service = new ComponentName("speech", "speech.Service");
    shadowOf(app.get().getPackageManager()).addServiceIfNotPresent(service);
    shadowOf(app.get().getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    post("3", "available", "{}");
    assertEquals("{\"available\":true,\"onDevice\":false}", data("3"));
    post("4", "start", "{\"language\":\"en-US\"}");
    Intent intent = recognizer().getLastRecognizerIntent();
    assertEquals("en-US", intent.getStringExtra(EXTRA_LANGUAGE));
    // When only a service is available, offline recognition is not requested.
    assertFalse(intent.hasExtra(EXTRA_PREFER_OFFLINE));
  }

  @Test
  public void startRecognizesSpeechAndReportsItsState() {
    // The listener is callback "1", so every listeningState event becomes a new answer to "1".
    post("1", "addListener", "{\"eventName\":\"listeningState\"}");
    post("2", "start", "{\"jobId\":\"a\"}");
    Intent intent = recognizer().getLastRecognizerIntent();
    // The defaults are es-MX, a single result, and an offline preference while on-device
    // recognition is available.
    assertEquals("es-MX", intent.getStringExtra(EXTRA_LANGUAGE));
    assertEquals(1, intent.getIntExtra(EXTRA_MAX_RESULTS, 0));
    assertTrue(intent.getBooleanExtra(EXTRA_PREFER_OFFLINE, false));
    recognizer().triggerOnReadyForSpeech(new Bundle());
    idle();
    assertEquals("{\"jobId\":\"a\",\"state\":\"listening\"}", data("1"));
    recognizer().triggerOnEndOfSpeech();
    idle();
    assertEquals("{\"jobId\":\"a\",\"state\":\"processing\"}", data("1"));
    // The surrounding spaces are trimmed from the result.
    results(recognizer(), " hola ");
    assertEquals("{\"text\":\"hola\"}", data("2"));
  }

  @Test
  public void startAsksForTheMicrophone() {
    shadowOf(app.get().getApplication()).denyPermissions(RECORD_AUDIO);
    for (int result : new int[] { PERMISSION_DENIED, PERMISSION_GRANTED }) {
      post("start" + result, "start", "{}");
      // Permission is granted before the result arrives, so any check the plugin makes after the
      // dialog sees it.
      if (result == PERMISSION_GRANTED) shadowOf(app.get().getApplication()).grantPermissions(RECORD_AUDIO);
      ShadowActivity.PermissionsRequest request = shadowOf(app.get()).getLastRequestedPermission();
      app.pause(); // by the dialog
      app.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
      app.resume();
      // Activity ignores new permission requests while this flag is set, so it is cleared before
      // the next attempt asks again.
      ReflectionHelpers.setField(Activity.class, app.get(), "mHasCurrentPermissionsRequest", false);
      idle();
    }
    assertEquals("denied", code("start" + PERMISSION_DENIED));
    assertNotNull(recognizer().getLastRecognizerIntent());
  }

  @Test
  public void recognitionErrorsRejectWithTheirCodes() {
    // ERROR_NETWORK_TIMEOUT also maps to "network", and the permission error maps to "denied".
    int[] errors = { ERROR_NO_MATCH, ERROR_NETWORK, ERROR_NETWORK_TIMEOUT, ERROR_INSUFFICIENT_PERMISSIONS };
    String[] codes = { "no-match", "network", "network", "denied" };
    for (int i = 0; i < errors.length; i++) {
      post("" + i, "start", "{}");
      recognizer().triggerOnError(errors[i]);
      idle();
      assertEquals(codes[i], code("" + i));
    }
    post("blank", "start", "{}");
    // A transcript that is blank after trimming counts as no match.
    results(recognizer(), " ");
    assertEquals("no-match", code("blank"));
  }

  @Test
  public void onlyTheFirstOutcomeSettlesAStart() {
    post("1", "start", "{}");
    ShadowSpeechRecognizer first = recognizer();
    post("2", "start", "{}");
    assertEquals("busy", code("2"));
    // Idling 29 seconds and then 1 more shows the timeout fires at 30 seconds, not earlier. The
    // count taken in between excludes the timeout answer, and that answer is the only one added
    // later.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
    int answers = RecordingWebView.scripts.size();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("timeout", code("1"));
    post("3", "start", "{}");
    // The stale recognizer's result adds no answer, and the network error below settles call "3"
    // before the later result can.
    results(first, "hola"); // from the older attempt
    assertEquals(answers + 1, RecordingWebView.scripts.size());
    recognizer().triggerOnError(ERROR_NETWORK);
    results(recognizer(), "hola");
    assertEquals("network", code("3"));
  }

  @Test
  public void cancelEndsTheRunningStart() {
    post("1", "cancel", "{}");
    // Cancel succeeds even when nothing is running.
    assertTrue(answer("1").contains("\"success\":true"));
    post("2", "start", "{}");
    post("3", "cancel", "{}");
    assertEquals("cancelled", code("2"));
    assertTrue(answer("3").contains("\"success\":true"));
    assertTrue(recognizer().isDestroyed());
  }

  @Test
  public void leavingTheForegroundCancelsTheRunningStart() {
    post("1", "start", "{}");
    app.pause();
    idle();
    assertEquals("cancelled", code("1"));
  }
}
