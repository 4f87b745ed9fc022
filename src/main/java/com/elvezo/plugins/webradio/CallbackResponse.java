/*
 * Turns a status, plus an optional JSON object, string or float payload, into one Cordova
 * PluginResult and sends it with the given keep-callback flag. The plugin and the playback service
 * build a fresh wrapper for each reply or event. Passing keepCallback true leaves the JavaScript
 * callback open for later results.
 */
package com.elvezo.plugins.webradio;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * Wraps a Cordova callback. A null context makes every send a no-op, so callers never need to
 * check it first.
 *
 * @noinspection unused
 */
public class CallbackResponse {

  private final CallbackContext callbackContext;

  public CallbackResponse(CallbackContext callbackContext) {
    this.callbackContext = callbackContext;
  }

  public void send(PluginResult.Status status, boolean keepCallback) {
    if (this.callbackContext == null) return;
    PluginResult result = new PluginResult(status);
    // With keepCallback false, Cordova closes the JavaScript callback after this result, so later
    // sends on the same context are not delivered.
    result.setKeepCallback(keepCallback);
    this.callbackContext.sendPluginResult(result);
  }

  public void send(PluginResult.Status status, JSONObject json, boolean keepCallback) {
    if (this.callbackContext == null) return;

    PluginResult result = new PluginResult(status, json);
    result.setKeepCallback(keepCallback);
    callbackContext.sendPluginResult(result);
  }

  public void send(PluginResult.Status status, String message, boolean keepCallback) {
    if (this.callbackContext == null) return;
    PluginResult result = new PluginResult(status, message);
    result.setKeepCallback(keepCallback);
    this.callbackContext.sendPluginResult(result);
  }

  public void send(PluginResult.Status status, float volume, boolean keepCallback) {
    if (this.callbackContext == null) return;
    PluginResult result = new PluginResult(status, volume);
    result.setKeepCallback(keepCallback);
    this.callbackContext.sendPluginResult(result);
  }
}
