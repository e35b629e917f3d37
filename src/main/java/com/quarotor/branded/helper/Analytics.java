/*
 * Turns player actions into Firebase Analytics events named streaming_player, podcast and
 * podcast_player. Each event carries a source string and either a free-form action or an enum
 * event name. Podcast events start from podcastParams, so their bundles always hold the podcast id
 * and title before the other fields are added. The single instance keeps no state, and every call
 * looks up FirebaseAnalytics from the context it is given.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

/**
 * Player events for Firebase Analytics: each call logs one event with its arguments as parameters.
 */
public class Analytics {

    /**
     * Logged by name in lower case, so AUDIO_PAUSE is sent as audio_pause.
     */
    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static Analytics instance;

    /**
     * Lazily creates one shared instance. It is synchronized so that two first calls cannot create
     * two instances.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", params);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, String source, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("action", action);
        params.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("event", event.name().toLowerCase());
        params.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("podcast_player", params);
    }

    /**
     * podcast must be non-null, because both getters are called unconditionally.
     */
    private static Bundle podcastParams(Podcast podcast) {
        Bundle params = new Bundle();
        params.putString("podcast_id", podcast.getPodcastId());
        params.putString("podcast_title", podcast.getTitle());
        return params;
    }
}
