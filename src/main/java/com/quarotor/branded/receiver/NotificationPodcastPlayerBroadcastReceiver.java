/*
 * Forwards the player stop and play broadcasts to PodcastService, but only while the application
 * has a selected podcast. It matches the same action strings as the stream receiver, so a
 * broadcast reaching this receiver controls the podcast player instead of the live stream. Each
 * forwarded command records two analytics events for the selected podcast: a general podcast event
 * ("pause" or "play", with no third argument), and a player event (AUDIO_PAUSE or AUDIO_PLAYBACK)
 * with the source "lock screen".
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.kicks105.BROADCAST_PLAYER_STOP")) {
                // With no selected podcast the broadcast is dropped. No service command is sent
                // and no analytics event is recorded.
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent intent_service = new Intent(context, PodcastService.class);
                    intent_service.setAction("com.quarotor.kicks105.ACTION_PLAYER_STOP");
                    ContextCompat.startForegroundService(context, intent_service);
                    // Both events read getSelectedPodcast() again, so they describe whatever
                    // podcast is selected at the moment each call runs.
                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause",
                            BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE,
                            "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            } else if (intent.getAction().equals("com.quarotor.kicks105.BROADCAST_PLAYER_PLAY")) {
                // Same guard as the stop branch: with no selected podcast, play does nothing.
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent intent_service = new Intent(context, PodcastService.class);
                    intent_service.setAction("com.quarotor.kicks105.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(context, intent_service);
                    Analytics.getInstance(context).trackFirebasePodcastEvent("play",
                            BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK,
                            "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
        }
    }

}
