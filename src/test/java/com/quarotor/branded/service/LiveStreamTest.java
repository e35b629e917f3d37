/*
 * Tests the live-stream path end to end through Car. It covers notification buttons, the station
 * directory tree, playing a station or the default stream from the car, session controls routed to
 * whichever player is current, hardware media keys, and the playback state on the shared session.
 * Streams are registered with ShadowMediaPlayer and three stations are stored before each test.
 * Each command is checked as the "class action" string from runStartedService, and analytics as
 * "name action source" strings.
 */
package com.quarotor.branded.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.quarotor.branded.BrandedApplication.PlayerType;
import com.quarotor.branded.Car;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {

    /**
     * Both are registered in setUp, but the Alpha and Gamma URLs are not, so Beta's is the only
     * station stream that can be played.
     */
    private static final String LIVE = "http://localhost:8000/live", JAZZ = "http://localhost:8000/jazz";
    private static final String PLAY = ".service.StreamService ACTION_PLAYER_PLAY";
    private static final String STOP = ".service.StreamService ACTION_PLAYER_STOP";
    private Car car;

    @Before
    public void setUp() {
        car = new Car();
        Car.addStream(LIVE);
        Car.addStream(JAZZ);
        // Chosen so that markets and genres overlap: Boston holds Alpha and Gamma, Jazz holds Beta
        // and Gamma, and only Alpha is a favourite.
        Car.store(new Station("1", "Alpha", "http://localhost:8000/alpha", "Boston", "Rock", true),
                new Station("2", "Beta", JAZZ, "Austin", "Jazz", false),
                new Station("3", "Gamma", "http://localhost:8000/gamma", "Boston", "Jazz", false));
    }

    /**
     * Flips the radiopup meta-data that Utility.isRadiopup reads, which switches between the
     * station-directory tree and the branded one.
     */
    private void stationDirectory(boolean on) {
        shadowOf(car.app.getPackageManager()).getInternalMutablePackageInfo(car.app.getPackageName())
                .applicationInfo.metaData.putBoolean("radiopup", on);
    }

    @Test
    public void notificationStopAndPlayReachStreamService() throws Exception {
        NotificationPlayerBroadcastReceiver receiver = new NotificationPlayerBroadcastReceiver();
        receiver.onReceive(car.app, new Intent("com.quarotor.kicks105.BROADCAST_PLAYER_PLAY"));
        assertEquals(PLAY, car.runStartedService());
        // The notification of the running StreamService, whose action 0 is Stop and action 1 is
        // Play.
        Notification.Action[] actions = shadowOf(car.running.get(StreamService.class.getName()).get())
                .getLastForegroundNotification().actions;
        // Replays the exact saved intent that the Stop button would broadcast, passing it through
        // the receiver.
        receiver.onReceive(car.app, shadowOf(actions[0].actionIntent).getSavedIntent());
        assertEquals(STOP, car.runStartedService());
        assertFalse(car.app.isPlaying());
        receiver.onReceive(car.app, shadowOf(actions[1].actionIntent).getSavedIntent());
        assertEquals(PLAY, car.runStartedService());
        assertTrue(car.plays(LIVE));
        // An unrelated action starts no service.
        receiver.onReceive(car.app, new Intent("com.quarotor.kicks105.OTHER"));
        assertNull(car.runStartedService());
        // Each button press logged play or pause with source lock screen, and the unrelated action
        // logged nothing.
        assertEquals(asList("streaming_player play lock screen", "streaming_player pause lock screen",
                "streaming_player play lock screen"), car.events());
    }

    @Test
    public void stationTree() {
        stationDirectory(true);
        assertEquals(asList("marketsMediaId/ Browse A-Z", "genresMediaId/ Genres", "favoritesMediaId/ Favorites"),
                car.children(car.root()));
        // Sorted A to Z with duplicates dropped, so Boston appears once although two stations list
        // it.
        assertEquals(asList("Austin/ Austin", "Boston/ Boston"), car.children("marketsMediaId"));
        assertEquals(asList("Jazz/ Jazz", "Rock/ Rock"), car.children("genresMediaId"));
        assertEquals(asList("1 Alpha", "3 Gamma"), car.children("Boston"));
        assertEquals(asList("2 Beta", "3 Gamma"), car.children("Jazz"));
        assertEquals(asList("1 Alpha"), car.children("favoritesMediaId"));
    }

    @Test
    public void carPlaysStationOrListenLive() throws Exception {
        stationDirectory(true);
        // Station 2 is Beta, so its saved JAZZ URL is what StreamService plays.
        car.callback().onPlayFromMediaId("2", null);
        assertEquals(PLAY, car.runStartedService());
        assertTrue(car.plays(JAZZ));
        assertEquals(PlayerType.LISTENLIVE, car.app.getCurrentPlayer());
        // Nothing is saved for an unknown id, so the next play reads JAZZ again.
        car.callback().onPlayFromMediaId("unknown", null);
        car.runStartedService();
        assertTrue("an unknown station keeps the saved URL", car.plays(JAZZ));

        stationDirectory(false);
        // With the saved URL cleared, StreamService falls back to its string resource, which the
        // test expects to be LIVE.
        car.app.getSharedPreferences("stations", Context.MODE_PRIVATE).edit().clear().commit();
        car.callback().onPlayFromMediaId("listenLiveMediaId", null);
        assertEquals(PLAY, car.runStartedService());
        assertTrue(car.plays(LIVE));
    }

    @Test
    public void carControlsReachCurrentPlayer() throws Exception {
        MediaSessionCompat.Callback callback = car.callback();
        // Nothing plays and no player is current, so pause starts no service.
        callback.onPause();
        assertNull("nothing plays", car.runStartedService());
        callback.onPlay();
        assertEquals(PLAY, car.runStartedService());
        callback.onStop();
        assertEquals(STOP, car.runStartedService());
        // Outside car mode the callback logs no analytics events.
        assertTrue("no events outside car mode", car.events().isEmpty());

        ((UiModeManager) car.app.getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
        // Marking the podcast player as current and playing sends pause and play to
        // PodcastService.
        car.app.setCurrentPlayer(PlayerType.PODCASTS);
        car.app.setPodcastPlaying(true);
        callback.onPause();
        assertEquals(".service.PodcastService ACTION_PLAYER_STOP", car.runStartedService());
        // Play from search also reaches the current player, PodcastService.
        callback.onPlayFromSearch("news", null);
        assertEquals(".service.PodcastService ACTION_PLAYER_PLAY", car.runStartedService());
        // Both controls log streaming_player events with source android auto.
        assertEquals(asList("streaming_player pause android auto", "streaming_player play android auto"), car.events());
    }

    private String key(int action, int code) throws Exception {
        // Returns whether the callback handled the key, followed by the command it started, such
        // as "true .service.StreamService ACTION_PLAYER_PLAY" or "false null".
        boolean handled = car.callback().onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        return handled + " " + car.runStartedService();
    }

    @Test
    public void mediaButtons() throws Exception {
        // Play-pause toggles: the first press plays, and the second stops because the first set
        // playing.
        assertEquals("true " + PLAY, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("true " + STOP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(asList("streaming_player play lock screen", "streaming_player pause lock screen"), car.events());
        // The dedicated play and pause keys each map to one command.
        assertEquals("true " + PLAY, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertEquals("true " + STOP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        // Set by hand so that stop has something to stop, because the earlier pause cleared the
        // flag.
        car.app.setPlaying(true);
        assertEquals("true " + STOP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        // A key-up is not handled and starts nothing.
        assertEquals("false null", key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
        // Only the two play-pause presses logged events. The dedicated play, pause and stop keys
        // logged none.
        assertEquals(2, car.events().size());
        car.app.setCurrentPlayer(PlayerType.PODCASTS);
        car.app.setPodcastPlaying(true);
        // With the podcast player current and playing, play-pause stops PodcastService instead.
        assertEquals("true .service.PodcastService ACTION_PLAYER_STOP", key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    }

    @Test
    public void playbackStateOnSharedSession() {
        // While playing, pause is the only action offered, and when stopped, play is the only one.
        // Both are read from the session stored in BrandedApplication.
        car.service.toggleMediaPlaybackState(true);
        PlaybackStateCompat state = car.app.getmSession().getController().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        assertEquals(PlaybackStateCompat.ACTION_PAUSE, state.getActions());
        car.service.toggleMediaPlaybackState(false);
        state = car.app.getmSession().getController().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state.getState());
        assertEquals(PlaybackStateCompat.ACTION_PLAY, state.getActions());
    }
}
