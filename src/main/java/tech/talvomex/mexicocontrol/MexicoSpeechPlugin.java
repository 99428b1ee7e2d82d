/*
 * Lets the web layer run one speech recognition at a time as a Capacitor plugin, using the
 * on-device engine when present and the default recognition service otherwise. Each entry point
 * posts its work to the main looper, where the recognizer callbacks also run, so pending,
 * recognizer, timeout and token change on one thread. start records the call and a fresh attempt
 * token and asks for the microphone if needed. begin then builds a recognizer whose listener emits
 * listeningState events and ends through finish. finish settles the attempt once, frees the
 * recognizer and its timeout, and resolves with trimmed text or rejects with an error code.
 * cancel, pause and destroy reject through cancelActive.
 */
package tech.talvomex.mexicocontrol;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

@CapacitorPlugin(name = "MexicoSpeech", permissions = {
    @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
})
public class MexicoSpeechPlugin extends Plugin {
  private final Handler main = new Handler(Looper.getMainLooper());
  // Generation counter that turns callbacks from finished or cancelled attempts into no-ops.
  private final SpeechAttempt attempt = new SpeechAttempt();
  private PluginCall pending;
  private SpeechRecognizer recognizer;
  private Runnable timeout;
  // Token of the latest start; begin captures it as job so each listener and timeout callback
  // carries its own attempt.
  private int token;

  private boolean onDevice() {
    // The short-circuit keeps isOnDeviceRecognitionAvailable, an API 31 call, from running on
    // older releases.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext());
  }

  @PluginMethod
  public void available(PluginCall call) {
    main.post(() -> {
      try {
        call.resolve(new JSObject()
            .put("available", onDevice() || SpeechRecognizer.isRecognitionAvailable(getContext()))
            .put("onDevice", onDevice()));
      } catch (RuntimeException error) {
        // A runtime failure while querying reports both flags false instead of rejecting.
        call.resolve(new JSObject().put("available", false).put("onDevice", false));
      }
    });
  }

  @PluginMethod
  public void start(PluginCall call) {
    main.post(() -> {
      // A second start is rejected with code busy while one is running or waiting on the
      // permission dialog.
      if (pending != null) {
        call.reject("Recognition busy", "busy");
        return;
      }
      pending = call;
      // A new token makes callbacks left over from earlier attempts stale.
      token = attempt.begin();
      if (getPermissionState("microphone") == PermissionState.GRANTED) begin(call, token);
      else requestPermissionForAlias("microphone", call, "microphonePermission");
    });
  }

  @PermissionCallback
  private void microphonePermission(PluginCall call) {
    main.post(() -> {
      // Drops a permission result whose call was cancelled or replaced while the dialog was open.
      if (call != pending || !attempt.current(token)) return;
      if (getPermissionState("microphone") != PermissionState.GRANTED) finish(token, null, "denied");
      else begin(call, token);
    });
  }

  private void begin(PluginCall call, int job) {
    if (!attempt.current(job) || call != pending) return;
    try {
      boolean local = onDevice();
      if (!local && !SpeechRecognizer.isRecognitionAvailable(getContext())) {
        finish(job, null, "unavailable");
        return;
      }
      // Falls back to the default recognition service when no on-device engine is available.
      recognizer = local && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          ? SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext())
          : SpeechRecognizer.createSpeechRecognizer(getContext());
      recognizer.setRecognitionListener(new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) { state(job, "listening"); }
        @Override public void onBeginningOfSpeech() { state(job, "listening"); }
        @Override public void onEndOfSpeech() { state(job, "processing"); }
        @Override public void onResults(Bundle results) {
          ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
          // Only the top match is used; a missing or empty list rejects with no-match.
          finish(job, matches == null || matches.isEmpty() ? null : matches.get(0), "no-match");
        }
        @Override public void onError(int error) {
          // Insufficient permissions maps to denied, network and network timeout map to network,
          // and every other code maps to no-match.
          finish(job, null, error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ? "denied" : error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT ? "network" : "no-match");
        }
        @Override public void onPartialResults(Bundle partialResults) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onEvent(int eventType, Bundle params) {}
      });
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, call.getString("language", "es-MX"));
      intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
      intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
      if (local) intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
      // After 30000 ms the attempt ends with timeout; if a result or error came first, finish
      // ignores it.
      timeout = () -> finish(job, null, "timeout");
      main.postDelayed(timeout, 30000);
      recognizer.startListening(intent);
    } catch (SecurityException error) {
      finish(job, null, "denied");
    } catch (RuntimeException error) {
      finish(job, null, "unavailable");
    }
  }

  private void state(int job, String value) {
    if (attempt.current(job) && pending != null)
      notifyListeners("listeningState", new JSObject().put("jobId", pending.getString("jobId")).put("state", value));
  }

  private void finish(int job, String text, String error) {
    // settle succeeds once per token, so the first of result, error or timeout wins and later ones
    // return here.
    if (!attempt.settle(job)) return;
    PluginCall call = pending;
    pending = null;
    destroyRecognizer();
    if (call == null) return;
    // Whitespace-only text counts as no result, so "  " rejects with the supplied error code.
    if (text != null && !text.trim().isEmpty()) call.resolve(new JSObject().put("text", text.trim()));
    else call.reject("Recognition ended", error);
  }

  private void destroyRecognizer() {
    if (timeout != null) {
      // Removing the callback stops a stale timeout from lingering on the looper after the attempt
      // ends.
      main.removeCallbacks(timeout);
      timeout = null;
    }
    SpeechRecognizer previous = recognizer;
    recognizer = null;
    if (previous != null) {
      // cancel before destroy stops a listening session still in progress.
      previous.cancel();
      previous.destroy();
    }
  }

  private void cancelActive() {
    PluginCall call = pending;
    pending = null;
    // Bumping the generation makes every callback of the cancelled attempt stale, including a
    // permission result still in flight.
    attempt.cancel();
    destroyRecognizer();
    if (call != null) call.reject("Recognition cancelled", "cancelled");
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    main.post(() -> {
      cancelActive();
      // Resolves even when no recognition was running.
      call.resolve();
    });
  }

  @Override
  protected void handleOnPause() {
    // Leaving the foreground cancels a running recognition, not a call that waits on the permission dialog.
    main.post(() -> { if (recognizer != null) cancelActive(); });
  }

  @Override
  protected void handleOnDestroy() {
    // Unlike pause, destroy also cancels a call still waiting on the permission dialog.
    main.post(this::cancelActive);
  }
}
