/*
 * Exposes the radio player to JavaScript as Cordova actions and drives ForegroundService through a
 * bound connection. show saves its callback, builds the shared static config and, once
 * notification permission is settled on Android 13 and later, calls startPlaying. startPlaying
 * binds and starts the service, and onServiceConnected hands over the callback and calls create,
 * which fills player. Until that connection arrives player is null and most actions return false.
 * Player calls run on the UI thread; most actions answer with NO_RESULT, while the show callback
 * carries the player's events.
 */
package com.elvezo.plugins.webradio;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.Util;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plugin extends CordovaPlugin {

  public interface BoundServiceListener {
    void stateEvent(JSONObject state);
  }

  private static final int NOTIFICATION_REQUEST_CODE = 4216;
  private static Configuration config;

  /**
   * The callback of the latest show call; the service and the bound listener send player events on
   * it.
   */
  private CallbackContext callbackContext;
  /**
   * Return value of the latest create, cleared only on disconnect; it is null until the first
   * connection.
   */
  private ExoPlayer player;
  private ForegroundService service;

  private final ServiceConnection serviceConnection =
    new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.d("Plugin", "onServiceConnected");

        ForegroundService.CordovaCallbackBinder cordovaCallbackBinder =
          (ForegroundService.CordovaCallbackBinder) binder;
        // The cast holds because the service runs in this app's process and its onBind returns a
        // CordovaCallbackBinder.
        service = cordovaCallbackBinder.getService();
        // Set before create so that events fired while the player is built already have a target.
        service.callbackContext = callbackContext;
        player = service.create(config);

        cordovaCallbackBinder.setListener(
          (state) ->
            new CallbackResponse(callbackContext)
              .send(PluginResult.Status.OK, state, true));
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        // Called when the service is lost unexpectedly, not on unbind; the references are dropped
        // so later actions return false.
        service = null;
        player = null;
      }
    };

  @Override
  public boolean execute(String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
    try {
      if (action.equals("show")) {
        this.callbackContext = callbackContext;

        cordova
          .getActivity()
          .runOnUiThread(
            new Runnable() {
              public void run() {
                JSONObject settings = data.optJSONObject(0);
                config = new Configuration(settings);
                // From Android 13 the app asks first, and onRequestPermissionResult starts playing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                  && !cordova.hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                  cordova.requestPermission(
                    Plugin.this, NOTIFICATION_REQUEST_CODE, Manifest.permission.POST_NOTIFICATIONS);
                } else {
                  startPlaying();
                }
                // NO_RESULT with keepCallback true sends nothing to JavaScript yet leaves this
                // callback open for the events that follow.
                new CallbackResponse(callbackContext)
                  .send(PluginResult.Status.NO_RESULT, true);
              }
            });
        return true;

      } else if (action.equals("setStream")) {
        // Needs a player, so setStream before the first connection fails.
        if (player == null) return false;

        String url = data.optString(0, null);
        JSONObject options = data.optJSONObject(1);
        // The options are read as show's settings, with url in place of theirs.
        final JSONObject settings = (options != null ? options : new JSONObject()).put("url", url);

        cordova
          .getActivity()
          .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                // Replaces the shared config; startPlaying then closes the running player and
                // creates a new one on the same service.
                config = new Configuration(settings);
                startPlaying();
                new CallbackResponse(callbackContext)
                  .send(PluginResult.Status.NO_RESULT, true);
              }
            });
        return true;

      } else if (action.equals("playPause")) {

        // Both the service and its player must exist, or the toggle has nothing to act on.
        if (service == null || service.exoPlayer == null) {
          return false;
        }

        cordova
          .getActivity()
          .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                service.playPause();
                new CallbackResponse(callbackContext)
                  .send(PluginResult.Status.NO_RESULT, true);
              }
            });
        return true;

      } else if (action.equals("stop")) {

        if (player == null) {
          // With no player, stop answers OK and closes the callback.
          new CallbackResponse(callbackContext).send(PluginResult.Status.OK, false);
          return true;
        }

        cordova
          .getActivity()
          .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                // stop moves the player to idle; the service listener then leaves the foreground
                // and detaches the notification.
                player.stop();
                new CallbackResponse(callbackContext)
                  .send(PluginResult.Status.NO_RESULT, true);
              }
            });
        return true;

      } else if (action.equals("setVolume")) {
        if (player == null) return false;

        // A missing or non-numeric first argument gives 0, which mutes the stream; ExoPlayer takes
        // volumes from 0 to 1.
        final float volume = (float) data.optDouble(0, 0.0);

        cordova
          .getActivity()
          .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                player.setVolume(volume);
                new CallbackResponse(callbackContext)
                  .send(PluginResult.Status.NO_RESULT, true);
              }
            });
        return true;

      } else if (action.equals("getVolume")) {
        if (player == null) return false;

        // On the UI thread: ExoPlayer throws when used off the thread that built it.
        cordova
          .getActivity()
          .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                float volume = player.getVolume();
                new CallbackResponse(callbackContext)
                  .send(PluginResult.Status.OK, volume, false);
              }
            });
        return true;

      } else if (action.equals("getState")) {
        if (player == null) return false;

        cordova
          .getActivity()
          .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                // A disconnect between the check above and this Runnable can clear player; the
                // ended state is reported then.
                int state = player != null ? player.getPlaybackState() : Player.STATE_ENDED;

                JSONObject playerState = Payload.stateEvent(player, state, false);
                new CallbackResponse(callbackContext)
                  .send(PluginResult.Status.OK, playerState, false);
              }
            });
        return true;

      } else if (action.equals("close")) {
        if (player == null) return false;

        cordova
          .getActivity()
          .runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                // Releases the player and leaves the foreground, while the service stays bound.
                service.close();
                new CallbackResponse(callbackContext)
                  .send(PluginResult.Status.OK, false);
              }
            });
        return true;

      } else if (action.equals("canPostNotifications")) {
        // Before Android 13 notifications need no runtime permission, so true is reported.
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          hasPermission = cordova.hasPermission(Manifest.permission.POST_NOTIFICATIONS);
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, hasPermission));
        return true;
      } else if (action.equals("openNotificationSettings")) {
        // The settings screen opens in a new task; the reply only closes this callback.
        openNotificationSettings();
        new CallbackResponse(callbackContext)
          .send(PluginResult.Status.NO_RESULT, false);
        return true;
      }

      new CallbackResponse(callbackContext)
        .send(PluginResult.Status.INVALID_ACTION, false);
      return false;

    } catch (Exception e) {
      // Any exception, not only JSON errors, is reported as JSON_EXCEPTION.
      new CallbackResponse(callbackContext)
        .send(PluginResult.Status.JSON_EXCEPTION, false);
      return false;
    }
  }

  /**
   * If a player exists, the bound service is reused: the old player is closed before a new one is
   * created from config. Otherwise the service is both bound, which leads to onServiceConnected,
   * and started, so it outlives the binding. On Android 8 and later a service started this way
   * must post its notification soon, which the notification manager built in create does.
   */
  private void startPlaying() {
    cordova
      .getActivity()
      .runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            if (service != null && service.exoPlayer != null) {
              service.close();
              service.callbackContext = callbackContext;
              player = service.create(config);
              return;
            }

            Intent intent = new Intent(cordova.getActivity(), ForegroundService.class);
            cordova
              .getContext()
              .bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            Util.startForegroundService(cordova.getContext(), intent);
          }
        });
  }

  private void openNotificationSettings() {
    Intent intent;
    // From Android 8 the playback channel's own settings page opens; earlier versions show the app
    // details screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intent =
        new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .putExtra(
            Settings.EXTRA_APP_PACKAGE,
            cordova.getActivity().getPackageName())
          .putExtra(
            Settings.EXTRA_CHANNEL_ID,
            ForegroundService.PLAYBACK_CHANNEL_ID);
    } else {
      intent =
        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .setData(
            Uri.fromParts(
              "package", cordova.getActivity().getPackageName(), null));
    }

    cordova.getActivity().startActivity(intent);
  }

  @Override
  public void onDestroy() {
    // Ends this plugin's binding; a started service plays on until it stops itself.
    if (service != null) cordova.getContext().unbindService(serviceConnection);
  }

  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
    throws JSONException {

    // An empty grantResults, as when the request is cancelled, counts as denied. Either way the
    // event goes to the show callback first, and playback then starts regardless of the answer.
    if (requestCode == NOTIFICATION_REQUEST_CODE) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        new CallbackResponse(callbackContext)
          .send(PluginResult.Status.OK, Payload.notificationsAllowedEvent(), true);
      } else {
        new CallbackResponse(callbackContext)
          .send(PluginResult.Status.ERROR, Payload.notificationsDeniedEvent(), true);
      }
      startPlaying();
    }
  }
}
