package com.elvezo.plugins.webradio;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the JSON object sent to JavaScript for each event: its eventType, the player's state
 * (playbackState, playWhenReady, position and duration in ms) and the fields of that event.
 */
public class Payload {

  private Payload() {
  }

  public static JSONObject stateEvent(ExoPlayer player, int playbackState, boolean controllerVisible) {
    return event("STATE_CHANGED_EVENT", player,
      "playbackState", stateName(playbackState),
      "controllerVisible", controllerVisible);
  }

  public static JSONObject playerErrorEvent(ExoPlayer player, PlaybackException error, String message) {
    // A message given by the caller wins; without one, the cause's message follows the error's own
    // after ": ".
    return event("PLAYER_ERROR_EVENT", player,
      "errorCode", error.errorCode,
      "errorCodeName", error.getErrorCodeName(),
      // The cause tells what went wrong, such as the HTTP status of a bad response.
      "errorMessage", message != null ? message
        : error.getCause() != null ? error.getMessage() + ": " + error.getCause().getMessage()
        : error.getMessage());
  }

  public static JSONObject loadingEvent(ExoPlayer player, boolean isLoading) {
    return event("LOADING_EVENT", player, "isLoading", isLoading);
  }

  public static JSONObject positionDiscontinuityEvent(ExoPlayer player, int reason) {
    return event("POSITION_DISCONTINUITY_EVENT", player, "reason", reason);
  }

  public static JSONObject timelineChangedEvent(ExoPlayer player, Timeline timeline, Object manifest) {
    return event("TIMELINE_CHANGED_EVENT", player,
      "windowCount", timeline.getWindowCount(),
      "periodCount", timeline.getPeriodCount(),
      "manifest", manifest != null ? manifest.toString() : null);
  }

  public static JSONObject notificationsAllowedEvent() {
    return event("NOTIFICATIONS_ALLOWED_EVENT", null);
  }

  public static JSONObject notificationsDeniedEvent() {
    return event("NOTIFICATIONS_DENIED_EVENT", null);
  }

  /**
   * Fields come as name, value pairs; a null value leaves its name out, and a field named like a
   * player field replaces it, as stateEvent's playbackState does.
   */
  private static JSONObject event(String eventType, ExoPlayer player, Object... fields) {
    // A later put of the same name replaces the earlier value, so an event's own fields override
    // the player's.
    Map<String, Object> json = new LinkedHashMap<>();
    json.put("eventType", eventType);
    // Notification events pass no player and carry only eventType.
    if (player != null) {
      json.put("playbackState", stateName(player.getPlaybackState()));
      json.put("playWhenReady", player.getPlayWhenReady());
      json.put("position", player.getCurrentPosition());
      json.put("duration", player.getDuration());
    }
    // Fields must come in pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
    // name.
    for (int i = 0; i < fields.length; i += 2) {
      if (fields[i + 1] != null) json.put((String) fields[i], fields[i + 1]);
    }
    return new JSONObject(json);
  }

  private static String stateName(int playbackState) {
    switch (playbackState) {
      case Player.STATE_IDLE:
        return "STATE_IDLE";
      case Player.STATE_BUFFERING:
        return "STATE_BUFFERING";
      case Player.STATE_READY:
        return "STATE_READY";
      case Player.STATE_ENDED:
        return "STATE_ENDED";
      default:
        // Any value outside the four Player states reads as STATE_UNKNOWN.
        return "STATE_UNKNOWN";
    }
  }
}
