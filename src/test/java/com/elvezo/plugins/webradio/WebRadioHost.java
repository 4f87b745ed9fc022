package com.elvezo.plugins.webradio;

import static android.os.Looper.getMainLooper;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start: does Cordova's and Android's part of the host app and no more. Run it with
 * {@code mvn test -Dtest=WebRadioHost -Dcalls=FILE}; each line of FILE is one call,
 * {@code ACTION JSON-ARGS}; {@code permission grant|deny} answers the last permission request and
 * {@code tap TITLE} taps a control of the notification, as the user would. The tests drive the
 * plug-in through the same host.
 */
@RunWith(RobolectricTestRunner.class)
public class WebRadioHost {

  /** The plug-in's feature name in res/xml/config.xml. */
  static final String SERVICE = "WebRadio";

  /** A result that came back on a callback, as the web view would receive it. */
  record Sent(String callbackId, PluginResult result) {
    String status() {
      // getStatus is the ordinal of PluginResult.Status, so indexing values() recovers its name.
      return PluginResult.Status.values()[result.getStatus()].name();
    }

    @Override
    public String toString() {
      return callbackId + " " + status() + " " + result.getMessage()
        + " keepCallback=" + result.getKeepCallback();
    }
  }

  /** The host app's activity: like Cordova's own, it hands permission results to Cordova. */
  public static class HostActivity extends AppCompatActivity {
    CordovaInterfaceImpl cordova;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // super runs first, then Cordova, which passes the result on to the plug-in's permission
      // callback.
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      try {
        cordova.onRequestPermissionResult(requestCode, permissions, grantResults);
      } catch (JSONException e) {
        // The override cannot throw JSONException, so it is rethrown unchecked.
        throw new IllegalStateException(e);
      }
    }
  }

  final List<Sent> sent = new ArrayList<>();
  HostActivity activity;
  PluginManager pluginManager;
  ForegroundService service;
  private int callbacks;
  private ShadowActivity.PermissionsRequest answered;

  /** Builds the activity, Cordova's PluginManager from config.xml and the bindable service. */
  WebRadioHost start() {
    activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    // This must be set before any permission result reaches the activity.
    activity.cordova = cordova;
    CordovaWebView webView = mock(CordovaWebView.class);
    when(webView.getContext()).thenReturn(activity);
    // sendPluginResult takes the result first and the callback id second; Sent stores them the
    // other way round.
    doAnswer(call -> sent.add(new Sent(call.getArgument(1), call.getArgument(0))))
      .when(webView).sendPluginResult(any(), any());

    ConfigXmlParser parser = new ConfigXmlParser();
    parser.parse(activity);
    pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
    // Cordova needs its PluginManager before the plug-ins are initialised.
    cordova.onCordovaInit(pluginManager);
    pluginManager.init();

    // Android would create the service on bindService; here it is built once and its binder
    // handed to every bind.
    service = Robolectric.buildService(ForegroundService.class).create().get();
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
      new ComponentName(activity, ForegroundService.class), service.onBind(new Intent()));
    return this;
  }

  /** Sends one call as cordova.exec would, with its own callback id, and lets it run. */
  String call(String action, String args) {
    // Ids run WebRadio1, WebRadio2 and so on, so the results of different calls never mix.
    String callbackId = SERVICE + (++callbacks);
    pluginManager.exec(SERVICE, action, callbackId, args);
    // With a condition that never holds, this always runs the full 300 ms, so quick answers arrive
    // before returning.
    runUntil(() -> false, 300);
    return callbackId;
  }

  /** Answers the last permission request as the user would; false when none was made. */
  boolean answerPermission(boolean grant) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // Each request is answered once; a second answer to the same request returns false.
    if (request == null || request == answered) return false;
    answered = request;
    // A new int array is all zeros, which is PERMISSION_GRANTED, so a grant needs no fill.
    int[] results = new int[request.requestedPermissions.length];
    if (grant) {
      // The app's own permission state records the grant too, so later checks see it.
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    } else {
      Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    }
    // The dialog's answer comes back to the activity as Android delivers it, which ends the request.
    Intent answer = new Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    shadowOf(activity).internalCallDispatchActivityResult(
      "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    runUntil(() -> false, 300);
    return true;
  }

  /** Taps the control titled title on the notification, as the user would in the shade. */
  boolean tap(String title) throws PendingIntent.CanceledException {
    for (Notification notification : notifications()) {
      for (Notification.Action action : notification.actions) {
        if (String.valueOf(action.title).equals(title)) {
          action.actionIntent.send();
          runUntil(() -> false, 300);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Lets the main looper and the clock run, with short real pauses for the player's own threads,
   * until done answers true or the clock has run for millis.
   */
  boolean runUntil(BooleanSupplier done, long millis) {
    // Each round advances the clock 50 ms and sleeps 10 ms of real time; for example, millis 300
    // gives 6 rounds.
    for (long ran = 0; ran < millis; ran += 50) {
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
      if (done.getAsBoolean()) return true;
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    // One last check after the final round.
    return done.getAsBoolean();
  }

  /** Results that came back on callbackId. */
  List<Sent> on(String callbackId) {
    return sent.stream().filter(s -> s.callbackId().equals(callbackId)).toList();
  }

  /** Whether any result on callbackId holds text. */
  boolean heard(String callbackId, String text) {
    // valueOf turns a null message into "null" instead of throwing.
    return on(callbackId).stream().anyMatch(s -> String.valueOf(s.result().getMessage()).contains(text));
  }

  List<Notification> notifications() {
    NotificationManager manager =
      (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(manager).getAllNotifications();
  }

  boolean inForeground() {
    ShadowService shadow = shadowOf(service);
    // The service counts as in the foreground only if it posted a foreground notification and has
    // not left since.
    return shadow.getLastForegroundNotification() != null && !shadow.isForegroundStopped();
  }

  @Test
  public void run() throws Exception {
    String calls = System.getProperty("calls");
    // Without -Dcalls, as in an ordinary test run, this test does nothing.
    if (calls == null) {
      System.out.println("usage: mvn test -Dtest=WebRadioHost -Dcalls=FILE");
      return;
    }
    start();
    for (String line : Files.readAllLines(Paths.get(calls))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      // This marks where this line's results begin, so only new ones are printed.
      int printed = sent.size();
      // The line splits into the action and the rest, since the args may hold spaces.
      String[] parts = line.split("\\s+", 2);
      if (parts[0].equals("permission")) {
        if (!answerPermission(parts.length > 1 && parts[1].equals("grant"))) {
          System.out.println("  no permission request to answer");
        }
      } else if (parts[0].equals("tap")) {
        if (!tap(parts.length > 1 ? parts[1] : "")) System.out.println("  no such control");
      } else {
        // A call without args sends an empty array.
        call(parts[0], parts.length > 1 ? parts[1] : "[]");
      }
      // Up to ten seconds lets player events settle before printing.
      runUntil(() -> false, 10000);
      for (Sent s : sent.subList(printed, sent.size())) System.out.println("< " + s);
      for (Notification n : notifications()) {
        List<String> actions = new ArrayList<>();
        // A notification may carry no actions.
        if (n.actions != null) {
          for (Notification.Action a : n.actions) actions.add(String.valueOf(a.title));
        }
        System.out.println("  notification: channel=" + n.getChannelId()
          + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " actions=" + actions);
      }
      System.out.println("  foreground: " + inForeground()
        + ", stopped itself: " + shadowOf(service).isStoppedBySelf());
      Intent started;
      // Every activity started since the last line is drained and printed.
      while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
        System.out.println("  activity started: " + started.getAction() + " " + started.getExtras());
      }
    }
  }
}
