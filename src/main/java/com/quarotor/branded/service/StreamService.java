/*
 * Plays the live stream as a foreground service driven by play and stop intents. Play reads the
 * URL that StationManager saved, falling back to the app's live_stream_url string, and replaces
 * any current player. It then marks LISTENLIVE as current and sets playing. Stop releases the
 * player and clears the flag.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/**
 * The live-stream player. It plays the stream URL that StationManager saved last, else the app's
 * own live stream.
 */
public class StreamService extends Service {

    private static final int NOTIFICATION_ID = 1;

    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, Utility.playerNotification(this,
                NotificationPlayerBroadcastReceiver.class, R.drawable.android_auto_listen_live));
        // A null intent, a null action or any other action only refreshes the foreground
        // notification.
        String action = intent == null ? null : intent.getAction();
        if ("com.quarotor.kicks105.ACTION_PLAYER_PLAY".equals(action)) {
            play();
        } else if ("com.quarotor.kicks105.ACTION_PLAYER_STOP".equals(action)) {
            stop();
        }
        return START_NOT_STICKY;
    }

    private void play() {
        String url = getSharedPreferences(StationManager.PREFERENCES, MODE_PRIVATE)
                .getString(StationManager.STREAM_URL_KEY, getString(R.string.live_stream_url));
        // Any earlier player is released first, so a repeated play restarts the stream instead of
        // playing a second copy over it.
        release();
        mediaPlayer = Utility.play(url);
        // When the URL is rejected, the flags are left as they were.
        if (mediaPlayer == null) {
            return;
        }
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        BrandedApplication.getContext().setPlaying(true);
    }

    private void stop() {
        // Stop releases the player rather than pausing it, so the next play reconnects through
        // play().
        release();
        BrandedApplication.getContext().setPlaying(false);
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
