/*
 * Stateless helpers shared by the services. They read a build-flavour flag from the manifest,
 * detect car UI mode, start a MediaPlayer on a URL, build browse items and build the ongoing
 * player notification. The notification's two actions are broadcast PendingIntents aimed at a
 * receiver class the caller chooses, so StreamService and PodcastService each route their buttons
 * to their own receiver. play returns at once, and playback starts later from the prepared
 * callback.
 */
package com.quarotor.branded.helper;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;

import java.io.IOException;

public class Utility {

    /**
     * Both player services post on this one low-importance channel. Creating it again with the
     * same id does not add a second channel.
     */
    private static final String PLAYER_CHANNEL_ID = "player";

    /**
     * True in the station-directory flavour, false in this branded build: the manifest's
     * "radiopup" meta-data.
     */
    public static boolean isRadiopup() {
        Context context = BrandedApplication.getContext();
        try {
            // GET_META_DATA is needed for metaData to be filled in. With no meta-data block, or no
            // such key, the result is false, because getBoolean defaults to false.
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null && metaData.getBoolean("radiopup");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Only the mode type is compared, so night-mode and other bits do not affect the result.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /** A MediaPlayer that starts the URL once prepared, or null when the URL cannot be set. */
    public static MediaPlayer play(String url) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(url);
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            return null;
        }
        // prepareAsync returns immediately and start runs on the prepared callback. A non-null
        // return therefore means playback has been requested, not that it is already under way.
        player.setOnPreparedListener(MediaPlayer::start);
        player.prepareAsync();
        return player;
    }

    /** A browse-tree item; icon may be null. */
    public static MediaBrowserCompat.MediaItem mediaItem(String mediaId, String title, Bitmap icon, int flags) {
        // A null icon just leaves the description without a bitmap.
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(title)
                .setIconBitmap(icon)
                .build();
        return new MediaBrowserCompat.MediaItem(description, flags);
    }

    /**
     * The foreground notification of a player service, whose Stop and Play actions broadcast
     * BROADCAST_PLAYER_STOP and _PLAY to the given receiver.
     */
    public static Notification playerNotification(Service service, Class<? extends BroadcastReceiver> receiver, int icon) {
        NotificationManagerCompat.from(service).createNotificationChannel(
                new NotificationChannelCompat.Builder(PLAYER_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(service.getString(R.string.player_channel))
                        .build());
        // Ongoing, so the user cannot swipe it away while the service is in the foreground. Action
        // index 0 is Stop and index 1 is Play, and the tests read the actions by those positions.
        return new NotificationCompat.Builder(service, PLAYER_CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(service.getString(R.string.app_name))
                .setOngoing(true)
                .addAction(0, service.getString(R.string.stop),
                        broadcast(service, receiver, "com.quarotor.kicks105.BROADCAST_PLAYER_STOP"))
                .addAction(0, service.getString(R.string.play),
                        broadcast(service, receiver, "com.quarotor.kicks105.BROADCAST_PLAYER_PLAY"))
                .build();
    }

    private static PendingIntent broadcast(Context context, Class<? extends BroadcastReceiver> receiver, String action) {
        // An explicit intent to the receiver class, whose action string tells Stop from Play.
        Intent intent = new Intent(context, receiver).setAction(action);
        // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent. FLAG_IMMUTABLE stops
        // whoever holds it from changing the intent.
        return PendingIntent.getBroadcast(context, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
