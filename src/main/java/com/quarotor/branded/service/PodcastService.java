/*
 * Runs podcast playback as a foreground service driven entirely by intent actions: play, remote
 * play, stop (a pause), and 30-second skips back and forward. Play fetches the selected podcast
 * from BrandedApplication, creates a fresh MediaPlayer through Utility.play, records PODCASTS as
 * the current player and sets podcastPlaying. Stop only pauses, so a later plain play resumes the
 * same player. The static builders fill the podcast levels of the car browse tree from Realm,
 * closing the Realm they are handed and sending the Result themselves.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import androidx.media.MediaBrowserServiceCompat.Result;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * The podcast player: plays BrandedApplication's selected podcast, and builds the podcast part of
 * AndroidAutoService's branded tree.
 */
public class PodcastService extends Service {

    /**
     * Differs from StreamService's id 1, so both services can hold foreground notifications at the
     * same time.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * Skip distance in milliseconds, which is 30 seconds.
     */
    private static final int JUMP_MS = 30000;

    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every command before the action is handled, so the service goes to the
        // foreground even when the action does nothing.
        startForeground(NOTIFICATION_ID, Utility.playerNotification(this,
                NotificationPodcastPlayerBroadcastReceiver.class, R.drawable.android_auto_podcasts));
        // A null intent becomes an empty action, and a null action becomes the string "null".
        // Neither matches a case, and the switch cannot throw on null.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        switch (action) {
            // Remote play always restarts from the beginning, dropping any paused position.
            case "com.quarotor.kicks105.ACTION_PLAYER_PLAY_REMOTE":
                playSelectedPodcast();
                break;
            case "com.quarotor.kicks105.ACTION_PLAYER_PLAY":
                // Resumes a paused player at its position. Only when there is no player does it
                // load the selected podcast.
                if (mediaPlayer == null) {
                    playSelectedPodcast();
                } else {
                    mediaPlayer.start();
                    setPlaying(true);
                }
                break;
            case "com.quarotor.kicks105.ACTION_PLAYER_STOP":
                // The isPlaying check guards the pause, and the flag is cleared either way, so the
                // app reads not playing after any stop.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                setPlaying(false);
                break;
            case "com.quarotor.kicks105.ACTION_PLAYER_BACKWARD":
                if (mediaPlayer != null) {
                    // Clamped at zero, so from 12,000 ms a skip back goes to 0, not to -18,000.
                    mediaPlayer.seekTo(Math.max(0, mediaPlayer.getCurrentPosition() - JUMP_MS));
                }
                break;
            case "com.quarotor.kicks105.ACTION_PLAYER_FORWARD":
                if (mediaPlayer != null) {
                    // Clamped at the duration, so 590,000 ms in a 600,000 ms podcast moves to
                    // 600,000.
                    mediaPlayer.seekTo(Math.min(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition() + JUMP_MS));
                }
                break;
        }
        // The system does not restart the service after killing it, so a new start command is
        // needed.
        return START_NOT_STICKY;
    }

    /** Plays the selected podcast from its start; with none selected, nothing. */
    private void playSelectedPodcast() {
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        // Checked before releasing, so with nothing selected any current player keeps going.
        if (podcast == null) {
            return;
        }
        // The old player is released before the new one is created, so two podcasts never play at
        // once.
        release();
        mediaPlayer = Utility.play(podcast.getPodcastURL());
        // A rejected URL leaves mediaPlayer null and the playing flag unchanged.
        if (mediaPlayer != null) {
            setPlaying(true);
        }
    }

    private void setPlaying(boolean playing) {
        // Only starting claims the current-player slot, so currentPlayer still names the podcast
        // player after a stop.
        if (playing) {
            BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        }
        BrandedApplication.getContext().setPodcastPlaying(playing);
    }

    private void release() {
        // Nulling the field makes the next play create a fresh player instead of touching a
        // released one.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Frees the native player when Android destroys the service.
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, so binding returns no interface.
        return null;
    }

    /** One browsable item per playlist, in the order handed in. */
    public static void generateAndroidAutoPlaylistItems(Result<List<MediaItem>> result,
            Realm realm, RealmResults<PodcastPlaylist> playlists, List<MediaItem> mediaItems, Context context) {
        // Decoded once and shared by every playlist item.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.android_auto_podcasts);
        for (PodcastPlaylist playlist : playlists) {
            mediaItems.add(Utility.mediaItem(playlist.getId(), playlist.getTitle(), icon,
                    MediaItem.FLAG_BROWSABLE));
        }
        // The caller's Realm is closed only after the playlists have been read, since its
        // RealmResults cannot be used once it closes.
        realm.close();
        result.sendResult(mediaItems);
    }

    /** The podcasts of the playlist parentMediaId, as playable items. */
    public static void generateAndroidAutoPodcastItems(Result<List<MediaItem>> result,
            Realm realm, String parentMediaId, List<MediaItem> mediaItems, Context context) {
        // Matches each podcast's playlistId against the playlist id the car browsed. An id with no
        // podcasts sends an empty list.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentMediaId).findAll()) {
            mediaItems.add(Utility.mediaItem(podcast.getPodcastId(), podcast.getTitle(), null,
                    MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }
}
