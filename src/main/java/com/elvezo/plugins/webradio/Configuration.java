package com.elvezo.plugins.webradio;

import android.net.Uri;

import org.json.JSONObject;

/**
 * The settings object of show: the stream's url, the user agent and the notification's title and
 * text. A missing setting, or a missing settings object, reads as empty.
 */
public class Configuration {

  private final JSONObject settings;

  public Configuration(JSONObject settings) {
    // A null settings object becomes an empty one, so every getter reads an empty string instead
    // of throwing.
    this.settings = settings != null ? settings : new JSONObject();
  }

  public Uri getUri() {
    return Uri.parse(settings.optString("url"));
  }

  public String getUserAgent() {
    return settings.optString("userAgent");
  }

  public String getNotificationTitle() {
    return settings.optString("notificationTitle");
  }

  public String getNotificationDescription() {
    return settings.optString("notificationDescription");
  }
}
