/*
 * Holds process-wide player state in the one Application instance, which static callers reach
 * through getContext once onCreate has run. The player services record which player is current and
 * whether it plays, and the tests read those flags back. Realm is initialised at startup, so every
 * Realm.getDefaultInstance call elsewhere depends on onCreate having run first.
 */
package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * The running app: the shared media session, which player is current and whether it plays, and
 * the selected podcast.
 */
public class BrandedApplication extends Application {

    public enum PlayerType { LISTENLIVE, PODCASTS }

    /**
     * Set in onCreate and null before then, so getContext must not be called earlier.
     */
    private static BrandedApplication instance;

    private MediaSessionCompat mSession;
    private PlayerType currentPlayer;
    /**
     * Live-stream flag, set by StreamService. podcastPlaying is the podcast counterpart, set by
     * PodcastService.
     */
    private boolean playing;
    private boolean podcastPlaying;
    private String selectedPodcastURL;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Realm.init(this);
    }

    public static BrandedApplication getContext() {
        return instance;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    /** Null until a player has started. */
    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    /** The stored podcast whose URL is the selected one, or null when none matches. */
    public Podcast getSelectedPodcast() {
        // Each call opens its own Realm and closes it before returning. findFirst yields null when
        // no stored podcast has the URL set last through setSelectedPodcastURL.
        Realm realm = Realm.getDefaultInstance();
        Podcast podcast = realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
        realm.close();
        return podcast;
    }
}
