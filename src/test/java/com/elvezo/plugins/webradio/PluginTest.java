/*
 * Tests drive the plug-in through WebRadioHost, which sends each action with JSON arguments
 * through Cordova's PluginManager, runs the main looper and records every result under its
 * callback id. A local HTTP server, rebuilt for each test, answers any path ending in .wav with a
 * generated WAV file and every other path with 404, recording the path and User-Agent of each
 * request. Tests wait with runUntil for player events, such as STATE_READY, on the callback of
 * show. The notification permission is either granted on the application's shadow before show or
 * answered afterwards through answerPermission.
 */
package com.elvezo.plugins.webradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Each job through Cordova's PluginManager, as WebRadioHost joins it. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

  /**
   * Clock time runUntil may let pass; it steps 50 ms with a 10 ms real sleep each step, so 20000
   * gives at most 400 steps and about 4 s of real sleeping.
   */
  private static final long WAIT_MS = 20000;

  /**
   * Bound to port 0 so the system picks a free port, which url() reads back.
   */
  private HttpServer server;
  /** Path and User-Agent of each request the stream server answered. */
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private WebRadioHost host;

  @Before
  public void setUp() throws Exception {
    // Three seconds of silence as 8 kHz 8-bit mono PCM, which plays without a decoder.
    ByteBuffer wav = ByteBuffer.allocate(44 + 24000).order(ByteOrder.LITTLE_ENDIAN);
    // The RIFF size is 36 + 24000 because it counts everything after its own 8 bytes. The fmt
    // fields are PCM format 1, one channel, 8000 Hz, a byte rate of 8000 (8000 × 1 channel × 1
    // byte), a block align of 1 and 8 bits; 24000 data bytes at 8000 bytes per second give 3 s.
    wav.put("RIFF".getBytes()).putInt(36 + 24000).put("WAVEfmt ".getBytes()).putInt(16)
      .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
      .putShort((short) 8).put("data".getBytes()).putInt(24000);
    // 8-bit PCM samples are unsigned, so 128 is the midpoint and the zeros from allocate would not
    // be silence.
    Arrays.fill(wav.array(), 44, 44 + 24000, (byte) 128);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The context "/" matches every path, so this one handler answers all requests.
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // A request without a User-Agent is recorded with "null" after the space.
      requests.add(path + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
      boolean found = path.endsWith(".wav");
      // A length of -1 sends no body; a found file sends all 24044 bytes of the buffer.
      exchange.sendResponseHeaders(found ? 200 : 404, found ? wav.capacity() : -1);
      try (OutputStream body = exchange.getResponseBody()) {
        if (found) body.write(wav.array());
      }
    });
    server.start();
    host = new WebRadioHost().start();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /**
   * The space after the path makes this match one exact path, so "/a.wav" does not match
   * "/a.wav2".
   */
  private boolean requested(String path) {
    return requests.stream().anyMatch(r -> r.startsWith(path + " "));
  }

  private void grantNotifications() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  /** Shows a.wav with the permission already given, and waits until it is READY. */
  private String showPlaying() {
    grantNotifications();
    // The settings object is the first argument, read by Configuration's url, notificationTitle
    // and notificationDescription.
    String show = host.call("show", "[{\"url\":\"" + url("/a.wav")
      + "\",\"notificationTitle\":\"Radio\",\"notificationDescription\":\"Live\"}]");
    // Matching the quoted value finds it only as a whole JSON string, as in playbackState.
    assertTrue(host.runUntil(() -> host.heard(show, "\"STATE_READY\""), WAIT_MS));
    return show;
  }

  private JSONObject last(String callbackId) throws Exception {
    List<WebRadioHost.Sent> sent = host.on(callbackId);
    // Parses the newest result on the callback; with no results, get(-1) throws.
    return new JSONObject(sent.get(sent.size() - 1).result().getMessage());
  }

  @Test
  public void showPlaysTheStreamAndASecondShowReplacesThePlayer() {
    grantNotifications();
    String first = host.call("show", "[{\"url\":\"" + url("/a.wav") + "\",\"userAgent\":\"Tester\"}]");
    WebRadioHost.Sent answer = host.on(first).get(0);
    // show answers at once with NO_RESULT and keeps the callback, so that later player events
    // arrive on the same id.
    assertEquals("NO_RESULT", answer.status());
    assertTrue(answer.result().getKeepCallback());
    assertTrue(host.runUntil(() -> host.heard(first, "\"STATE_READY\""), WAIT_MS));
    // The configured agent comes first, followed by a slash and whatever the player adds.
    assertTrue(requests.get(0), requests.get(0).startsWith("/a.wav Tester/"));

    String second = host.call("show", "[{\"url\":\"" + url("/b.wav") + "\"}]");
    assertTrue(host.runUntil(() -> host.heard(second, "\"STATE_READY\""), WAIT_MS));
    assertTrue(requested("/b.wav"));
  }

  @Test
  public void playerEventsArriveOnTheShowCallbackAsPayloads() throws Exception {
    String show = showPlaying();
    // All three must already have arrived, since showPlaying waited for READY.
    for (String type : new String[] {"LOADING_EVENT", "TIMELINE_CHANGED_EVENT", "STATE_CHANGED_EVENT"}) {
      assertTrue(type, host.heard(show, "\"eventType\":\"" + type + "\""));
    }
    // Rewind on the notification seeks, which the player reports as a position discontinuity.
    assertTrue(host.tap("Rewind"));
    assertTrue(host.runUntil(() -> host.heard(show, "POSITION_DISCONTINUITY_EVENT"), WAIT_MS));
    // Each result on show, including the events, keeps the callback open.
    assertTrue(host.on(show).stream().allMatch(s -> s.result().getKeepCallback()));
  }

  @Test
  public void aMissingStreamOrUrlEndsInAnErrorEvent() throws Exception {
    grantNotifications();
    // The path does not end in .wav, so the server answers 404.
    String missing = host.call("show", "[{\"url\":\"" + url("/missing.mp3") + "\"}]");
    assertTrue(host.runUntil(() -> host.heard(missing, "PLAYER_ERROR_EVENT"), WAIT_MS));
    // The error event comes with status ERROR, and its message is the payload's JSON; Payload adds
    // the cause's message to errorMessage, which is where the 404 status appears.
    JSONObject error = new JSONObject(host.on(missing).stream().filter(s -> s.status().equals("ERROR"))
      .findFirst().orElseThrow().result().getMessage());
    assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", error.getString("errorCodeName"));
    assertTrue(error.getString("errorMessage"), error.getString("errorMessage").contains("404"));

    // An empty argument array gives no settings object, which Configuration reads as empty, so the
    // url is empty and the player reports an error.
    String empty = host.call("show", "[]");
    assertTrue(host.runUntil(() -> host.on(empty).stream()
      .anyMatch(s -> s.status().equals("ERROR") && s.result().getMessage().contains("PLAYER_ERROR_EVENT")), WAIT_MS));
  }

  @Test
  public void setStreamSwitchesTheLivePlayer() {
    showPlaying();
    // setStream takes the new url first and then a settings object, whose title replaces the
    // notification's.
    String switched = host.call("setStream", "[\"" + url("/b.wav") + "\",{\"notificationTitle\":\"Other\"}]");
    assertEquals("NO_RESULT", host.on(switched).get(0).status());
    assertTrue(host.runUntil(() -> requested("/b.wav"), WAIT_MS));
    assertEquals("Other", host.notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
  }

  @Test
  public void playPausePausesThenResumes() throws Exception {
    String show = showPlaying();
    // Each playPause flips playWhenReady; call lets the looper run 300 ms, so the new state event
    // is already the last one on show.
    host.call("playPause", "[]");
    assertFalse(last(show).getBoolean("playWhenReady"));
    host.call("playPause", "[]");
    assertTrue(last(show).getBoolean("playWhenReady"));
  }

  @Test
  public void stopLeavesTheForegroundAndStopsTheService() throws Exception {
    String show = showPlaying();
    assertTrue(host.inForeground());
    host.call("stop", "[]");
    assertTrue(host.heard(show, "\"STATE_IDLE\""));
    assertFalse(host.inForeground());
    assertTrue(host.notifications().isEmpty());
    // The service ends itself as well as leaving the foreground.
    assertTrue(shadowOf(host.service).isStoppedBySelf());
  }

  @Test
  public void getVolumeAnswersWhatSetVolumeSet() {
    showPlaying();
    host.call("setVolume", "[0.25]");
    String volume = host.call("getVolume", "[]");
    WebRadioHost.Sent answer = host.on(volume).get(0);
    assertEquals("OK", answer.status());
    // The volume comes back as the float's text.
    assertEquals("0.25", answer.result().getMessage());
  }

  @Test
  public void getStateAnswersThePlayersState() throws Exception {
    showPlaying();
    host.call("stop", "[]");
    String state = host.call("getState", "[]");
    // Unlike show, getState answers once and closes its callback.
    assertFalse(host.on(state).get(0).result().getKeepCallback());
    JSONObject payload = last(state);
    assertEquals("STATE_CHANGED_EVENT", payload.getString("eventType"));
    assertEquals("STATE_IDLE", payload.getString("playbackState"));
  }

  @Test
  public void closeReleasesThePlayerAndTheNotification() {
    showPlaying();
    String close = host.call("close", "[]");
    assertEquals("OK", host.on(close).get(0).status());
    // close releases the player and clears the service's reference to it.
    assertNull(host.service.exoPlayer);
    assertTrue(host.notifications().isEmpty());
  }

  @Test
  public void theMediaNotificationShowsTheSettingsWithControls() {
    showPlaying();
    assertEquals(1, host.notifications().size());
    Notification notification = host.notifications().get(0);
    assertEquals(ForegroundService.PLAYBACK_CHANNEL_ID, notification.getChannelId());
    assertEquals("Radio", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Live", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // Which of Pause or Play appears depends on the player's state when the notification was
    // built.
    List<String> actions = Arrays.stream(notification.actions).map(a -> a.title.toString()).toList();
    assertTrue(actions.toString(), actions.contains("Stop")
      && (actions.contains("Pause") || actions.contains("Play")));
    assertTrue(host.inForeground());
    NotificationManager manager = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel channel = manager.getNotificationChannel(ForegroundService.PLAYBACK_CHANNEL_ID);
    assertEquals("Web Radio", channel.getName());
    // A channel of IMPORTANCE_NONE is blocked, and the user would never see the notification.
    assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
  }

  @Test
  public void showAsksForNotificationsAndPlaysWhenGranted() {
    // setUp grants nothing, so the permission starts denied.
    assertEquals("false", host.on(host.call("canPostNotifications", "[]")).get(0).result().getMessage());
    String show = host.call("show", "[{\"url\":\"" + url("/a.wav") + "\"}]");
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
      shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
    // No request reaches the server before the answer, so playback waits for the permission.
    assertTrue(requests.isEmpty());

    assertTrue(host.answerPermission(true));
    // The second result on show, after NO_RESULT, is OK and carries the allowed event.
    assertEquals("OK", host.on(show).get(1).status());
    assertTrue(host.heard(show, "NOTIFICATIONS_ALLOWED_EVENT"));
    assertTrue(host.runUntil(() -> host.heard(show, "\"STATE_READY\""), WAIT_MS));
    assertEquals("true", host.on(host.call("canPostNotifications", "[]")).get(0).result().getMessage());
  }

  @Test
  public void showPlaysAfterTheNotificationPermissionIsDenied() {
    String show = host.call("show", "[{\"url\":\"" + url("/a.wav") + "\"}]");
    assertTrue(host.answerPermission(false));
    // A denial comes back as ERROR, yet playback still starts.
    WebRadioHost.Sent denied = host.on(show).get(1);
    assertEquals("ERROR", denied.status());
    assertTrue(denied.result().getMessage().contains("NOTIFICATIONS_DENIED_EVENT"));
    assertTrue(host.runUntil(() -> host.heard(show, "\"STATE_READY\""), WAIT_MS));
  }

  @Test
  public void openNotificationSettingsOpensThePlaybackChannel() {
    host.call("openNotificationSettings", "[]");
    // Robolectric records started activities instead of launching them.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
    assertEquals(ForegroundService.PLAYBACK_CHANNEL_ID, intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    assertEquals(host.activity.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void callsThatNeedAPlayerBeforeShowAreInvalid() {
    // Before any show, each player action and an unknown action answer INVALID_ACTION, while stop
    // answers OK.
    for (String action : new String[] {"playPause", "setVolume", "getVolume", "getState", "close", "setStream", "nonsense"}) {
      List<WebRadioHost.Sent> sent = host.on(host.call(action, "[]"));
      assertEquals(action, "INVALID_ACTION", sent.get(0).status());
    }
    assertEquals("OK", host.on(host.call("stop", "[]")).get(0).status());
  }
}
