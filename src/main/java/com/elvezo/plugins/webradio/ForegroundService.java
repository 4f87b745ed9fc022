/*
 * Runs an ExoPlayer for one streamed URL inside an Android service and keeps it in the foreground
 * through a media notification. The plugin binds, takes the instance from CordovaCallbackBinder,
 * sets callbackContext and then calls create, which builds the player, attaches playerListener and
 * builds the notification manager. The notification manager's posted callback is what promotes the
 * service to the foreground. Each player change is turned by Payload into a JSON event sent to the
 * shared callback with keepCallback true. close tears the player down on the same instance, after
 * which create can build another, which is how a new stream replaces the old one.
 */
package com.elvezo.plugins.webradio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class ForegroundService extends Service {

  /**
   * Handed out by onBind; because client and service run in one process, the plugin casts the
   * IBinder to this class and calls the service directly.
   */
  public class CordovaCallbackBinder extends Binder {
    public ForegroundService getService() {
      return ForegroundService.this;
    }

    public void setListener(Plugin.BoundServiceListener listener) {
      ForegroundService.this.listener = listener;
    }
  }

  private static final String NOTIFICATION_ICON = "icon";
  private static final String TAG = "ExoFgService";

  public static final String PLAYBACK_CHANNEL_ID = "playback_channel";
  public static final int PLAYBACK_NOTIFICATION_ID = 1;

  /**
   * Id cancelled by sleepWell; it differs from PLAYBACK_NOTIFICATION_ID, under which the media
   * notification is posted.
   */
  public static final int NOTIFICATION_ID = -574543956;

  private final IBinder mBinder = new CordovaCallbackBinder();
  public Plugin.BoundServiceListener listener;
  /**
   * Set by the plugin before each create; every player event goes out on it, and a null value
   * drops the events.
   */
  public CallbackContext callbackContext;
  public ExoPlayer exoPlayer;
  /**
   * Toggled by play and pause and reset by close, so the first playPause after a fresh create
   * pauses.
   */
  public boolean paused;

  private PowerManager.WakeLock wakeLock;
  private PlayerNotificationManager playerNotificationManager;
  private Configuration config;

  private final Player.Listener playerListener =
    new Player.Listener() {

      @Override
      public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // This callback carries no playback state, so the current one is read from the player for
        // the event.
        JSONObject playerState = Payload.stateEvent(exoPlayer, exoPlayer.getPlaybackState(), false);
        new CallbackResponse(callbackContext)
          .send(PluginResult.Status.OK, playerState, true);
      }

      @Override
      public void onPlayerError(PlaybackException error) {
        JSONObject state = Payload.playerErrorEvent(exoPlayer, error, null);
        new CallbackResponse(callbackContext)
          .send(PluginResult.Status.ERROR, state, true);
      }

      @Override
      public void onIsLoadingChanged(boolean isLoading) {
        JSONObject state = Payload.loadingEvent(exoPlayer, isLoading);
        new CallbackResponse(callbackContext)
          .send(PluginResult.Status.OK, state, true);
      }

      @Override
      public void onPlaybackStateChanged(int state) {
        switch (state) {
          // Idle follows stop, an error or release; the service leaves the foreground and the
          // notification is detached, though the service itself is not stopped here.
          case Player.STATE_IDLE:
            stopForeground(true);
            playerNotificationManager.setPlayer(null);
            break;
        }

        JSONObject playerState = Payload.stateEvent(exoPlayer, state, false);
        new CallbackResponse(callbackContext)
          .send(PluginResult.Status.OK, playerState, true);
      }

      @Override
      public void onPositionDiscontinuity(
        Player.PositionInfo oldPosition,
        Player.PositionInfo newPosition,
        int reason) {
        JSONObject discontinuity = Payload.positionDiscontinuityEvent(exoPlayer, reason);
        new CallbackResponse(callbackContext)
          .send(PluginResult.Status.OK, discontinuity, true);
      }

      @Override
      public void onTimelineChanged(Timeline timeline, int reason) {
        JSONObject change = Payload.timelineChangedEvent(exoPlayer, timeline, null);
        new CallbackResponse(callbackContext)
          .send(PluginResult.Status.OK, change, true);
      }
    };

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  /**
   * Builds a progressive source, which reads the URL as a single HTTP stream; connect and read
   * each time out after 10000 ms, and redirects between http and https are followed.
   * Util.getUserAgent combines the configured name with the app version and Android release.
   */
  private MediaSource getMediaSource(Uri uri) {
    final String userAgent = Util.getUserAgent(this, config.getUserAgent());
    DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
      .setUserAgent(userAgent)
      .setConnectTimeoutMs(10000)
      .setReadTimeoutMs(10000)
      .setAllowCrossProtocolRedirects(true);
    return new ProgressiveMediaSource.Factory(dataSourceFactory)
      .createMediaSource(MediaItem.fromUri(uri));
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * Requires the service to be bound and any earlier player closed. config is stored first because
   * getMediaSource and the notification adapter read it. The listener is attached before prepare
   * so the first loading and state changes reach JavaScript, and play-when-ready starts sound once
   * enough is buffered.
   */
  public ExoPlayer create(Configuration config) {
    this.config = config;
    exoPlayer = new ExoPlayer.Builder(getApplicationContext()).build();
    MediaSource mediaSource = getMediaSource(config.getUri());
    exoPlayer.addListener(playerListener);
    exoPlayer.setMediaSource(mediaSource);
    exoPlayer.prepare();
    exoPlayer.setPlayWhenReady(true);

    // Found by name at run time; the result, 0 if no such string exists, names and describes the
    // notification channel.
    final int appName = getResources().getIdentifier("app_name", "string", getPackageName());

    playerNotificationManager =
        new PlayerNotificationManager.Builder(this, PLAYBACK_NOTIFICATION_ID, PLAYBACK_CHANNEL_ID)
          .setMediaDescriptionAdapter(
            new PlayerNotificationManager.MediaDescriptionAdapter() {

              @Override
              public String getCurrentContentTitle(Player player) {
                return config.getNotificationTitle();
              }

              @Override
              public PendingIntent createCurrentContentIntent(Player player) {
                Context context = ForegroundService.this;

                Intent intent =
                  context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

                // A package without a launcher activity yields null, and the notification then has
                // no tap action.
                if (null != intent) {
                  int intentFlags =
                    PendingIntent.FLAG_UPDATE_CURRENT;
                  // From Android 12 a PendingIntent must state whether it is mutable, so
                  // FLAG_IMMUTABLE is added there.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    intentFlags |= PendingIntent.FLAG_IMMUTABLE;
                  }

                  // These flags bring an existing app activity to the front instead of stacking a
                  // new one.
                  intent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                      | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                  return PendingIntent
                    .getActivity(context, PLAYBACK_NOTIFICATION_ID, intent, intentFlags);
                }
                return null;
              }

              @Override
              public String getCurrentContentText(Player player) {
                return config.getNotificationDescription();
              }

              @Override
              public Bitmap getCurrentLargeIcon(
                Player player,
                PlayerNotificationManager.BitmapCallback callback) {
                // Returning null without using the callback leaves the notification without a
                // large icon.
                return null;
              }
            })
          .setNotificationListener(
            new PlayerNotificationManager.NotificationListener() {
              @Override
              public void onNotificationCancelled(
                int notificationId,
                boolean dismissedByUser) {
                PlayerNotificationManager.NotificationListener.super.onNotificationCancelled(notificationId, dismissedByUser);
                // Once the notification is cancelled the started service stops itself, and
                // onDestroy then closes the player.
                stopSelf();
              }

              @Override
              public void onNotificationPosted(
                int notificationId,
                Notification notification,
                boolean ongoing) {
                PlayerNotificationManager.NotificationListener.super.onNotificationPosted(notificationId, notification, ongoing);
                // Posting the notification is what moves the service into the foreground; from
                // Android 13 the media playback type is passed as well.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                  startForeground(notificationId, notification);
                } else {
                  startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                }
              }
            })
          .setChannelImportance(NotificationManager.IMPORTANCE_LOW)
          .setChannelDescriptionResourceId(appName)
          .setChannelNameResourceId(appName)
          .build();

    playerNotificationManager.setUseNextAction(false);
    playerNotificationManager.setUsePreviousAction(false);
    // Next and previous are hidden and a stop action is shown; stopping drives the player to idle,
    // which the listener turns into leaving the foreground.
    playerNotificationManager.setUseStopAction(true);
    playerNotificationManager.setPlayer(exoPlayer);
    playerNotificationManager.setPriority(NotificationCompat.PRIORITY_DEFAULT);

    return exoPlayer;
  }

  /**
   * The null check makes a second call do nothing, so onDestroy can follow an explicit close
   * without releasing twice.
   */
  public void close() {
    paused = false;
    if (exoPlayer != null) {
      stopForeground(true);
      playerNotificationManager.setPlayer(null);
      exoPlayer.release();
      exoPlayer = null;
    }
  }

  public void playPause() {
    if (paused) play();
    else pause();
  }

  private void play() {
    paused = false;
    exoPlayer.setPlayWhenReady(true);
  }

  private void pause() {
    paused = true;
    exoPlayer.setPlayWhenReady(false);
  }

  @Override
  public void onDestroy() {
    this.close();
    super.onDestroy();
  }

  private void keepAwake() {
    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    wakeLock = powerManager.newWakeLock(
      PowerManager.PARTIAL_WAKE_LOCK, "Exoplayer:BackgroundMode"
    );
    // The timeout releases the lock by itself after 600000 ms, ten minutes, if sleepWell has not
    // released it first.
    wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
  }

  private void sleepWell() {
    stopForeground(true);
    getNotificationManager().cancel(NOTIFICATION_ID);
    if (wakeLock != null) {
      wakeLock.release();
      wakeLock = null;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Sticky: if the system kills the service it recreates it and calls this again with a null
    // intent, which is ignored here.
    return START_STICKY;
  }

  /**
   * Resolves the icon named by the icon setting, default "icon", trying mipmap before drawable.
   * Trace for "radio": mipmap radio, then mipmap icon, then drawable radio, then drawable icon; 0
   * means none of them exists.
   */
  private int getIconResId(JSONObject settings) {
    Context context = getApplicationContext();
    Resources res = context.getResources();
    String pkgName = context.getPackageName();

    String iconName = settings.optString(NOTIFICATION_ICON, NOTIFICATION_ICON);
    int resId = getIconResId(res, iconName, "mipmap", pkgName);

    if (resId == 0) {
      resId = getIconResId(res, iconName, "drawable", pkgName);
    }
    return resId;
  }

  private int getIconResId(Resources res, String name, String type, String pkgName) {
    int resId = res.getIdentifier(name, type, pkgName);
    if (resId == 0) {
      resId = res.getIdentifier(NOTIFICATION_ICON, type, pkgName);
    }
    return resId;
  }

  private void setColor(Notification.Builder builder, JSONObject settings) {
    String hexColor = settings.optString("color", null);

    if (hexColor == null) {
      return;
    }

    try {
      // The hex string is read as RGB and the alpha byte added to make it opaque: "ff8800" gives
      // 0x00ff8800, plus 0xff000000 gives 0xffff8800. Strings parseInt rejects, such as eight
      // digits above 7fffffff, end in the catch block.
      int aRGB = Integer.parseInt(hexColor, 16);
      aRGB += 0xff000000;
      // setColor is called by reflection; any lookup or call failure is printed and the builder
      // keeps its default color.
      Method setColor = builder.getClass().getMethod("setColor", int.class);
      setColor.invoke(builder, aRGB);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private NotificationManager getNotificationManager() {
    return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
  }
}
