/*
 * Robolectric tests that drive podcast playback from the notification broadcast receiver and from
 * the car's media session callback, and check the browse tree offered to the car. Each test starts
 * from a fresh Car helper that has one registered stream and two stored episodes. After each
 * trigger, runStartedService reports the started service and its action as one string, or null
 * when nothing was started. The tests then check the player, the application's state and the
 * recorded events.
 */
package com.quarotor.branded.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;

import com.quarotor.branded.BrandedApplication.PlayerType;
import com.quarotor.branded.Car;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

    /**
     * Only this URL is registered as a playable stream, and episode e1 points to it, so
     * plays(EPISODE) tells whether e1 is audible.
     */
    private static final String EPISODE = "http://localhost:8000/episode1.mp3";
    private Car car;

    @Before
    public void setUp() {
        car = new Car();
        Car.addStream(EPISODE);
        // Episodes e1 and e2 belong to playlists p1 and p2, which are not stored here, so the root
        // starts without a Podcasts node.
        Car.store(new Podcast("e1", EPISODE, "Episode 1", "p1"),
                new Podcast("e2", "http://localhost:8000/episode2.mp3", "Episode 2", "p2"));
    }

    @Test
    public void notificationStopAndPlayReachPodcastService() throws Exception {
        NotificationPodcastPlayerBroadcastReceiver receiver = new NotificationPodcastPlayerBroadcastReceiver();
        // This URL matches no stored podcast, so PLAY must start no service and record no event.
        car.app.setSelectedPodcastURL("http://localhost:8000/gone.mp3");
        assertNull(car.app.getSelectedPodcast());
        receiver.onReceive(car.app, new Intent("com.quarotor.kicks105.BROADCAST_PLAYER_PLAY"));
        assertNull("no podcast selected", car.runStartedService());
        assertTrue(car.events().isEmpty());

        car.app.setSelectedPodcastURL(EPISODE);
        receiver.onReceive(car.app, new Intent("com.quarotor.kicks105.BROADCAST_PLAYER_PLAY"));
        assertEquals(".service.PodcastService ACTION_PLAYER_PLAY", car.runStartedService());
        assertTrue(car.plays(EPISODE));
        // This is the notification that the running service last posted in the foreground,
        // captured while playing; its buttons are pressed by replaying their saved intents through
        // the receiver.
        Notification notification = shadowOf(car.running.get(PodcastService.class.getName()).get())
                .getLastForegroundNotification();
        // While playing, the first action leads to STOP.
        receiver.onReceive(car.app, shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        assertEquals(".service.PodcastService ACTION_PLAYER_STOP", car.runStartedService());
        // Kept so that the resume can be shown to reuse this player rather than build a new one.
        MediaPlayer paused = car.player;
        assertFalse(paused.isPlaying() || car.app.isPodcastPlaying());
        // The same notification is used here, so its second action is the one that leads back to
        // PLAY.
        receiver.onReceive(car.app, shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        assertEquals(".service.PodcastService ACTION_PLAYER_PLAY", car.runStartedService());
        assertTrue(car.plays(EPISODE) && car.app.isPodcastPlaying());
        assertSame("resumed", paused, car.player);
        // Each play and each pause records two events in order: a podcast event, then a
        // podcast_player lock screen event; subList(0, 4) ignores any later ones.
        assertEquals(asList("podcast play null", "podcast_player audio_playback lock screen",
                "podcast pause null", "podcast_player audio_pause lock screen"), car.events().subList(0, 4));
    }

    @Test
    public void brandedTree() {
        assertEquals(asList("listenLiveMediaId Listen Live"), car.children(car.root()));
        Car.store(new PodcastPlaylist("p2", "Zeta"), new PodcastPlaylist("p1", "Alpha"));
        // The Podcasts node appears only once at least one playlist is stored.
        assertEquals(asList("listenLiveMediaId Listen Live", "podcastsMediaId/ Podcasts"), car.children(car.root()));
        // Playlists are listed by title, Alpha before Zeta, although Zeta was stored first.
        assertEquals(asList("p1/ Alpha", "p2/ Zeta"), car.children("podcastsMediaId"));
        // e2 belongs to p2, so p1 lists only e1.
        assertEquals(asList("e1 Episode 1"), car.children("p1"));
    }

    @Test
    public void carPlaysPodcast() throws Exception {
        // An id that matches no episode selects nothing and starts no service.
        car.callback().onPlayFromMediaId("unknown", null);
        assertNull(car.runStartedService());
        // A car request starts PLAY_REMOTE rather than PLAY, and it makes podcasts the current
        // player.
        car.callback().onPlayFromMediaId("e1", null);
        assertEquals("e1", car.app.getSelectedPodcast().getPodcastId());
        assertEquals(".service.PodcastService ACTION_PLAYER_PLAY_REMOTE", car.runStartedService());
        assertTrue(car.plays(EPISODE));
        assertEquals(PlayerType.PODCASTS, car.app.getCurrentPlayer());
        assertTrue(car.app.isPodcastPlaying());
    }

    @Test
    public void carJumpsThirtySeconds() throws Exception {
        car.callback().onPlayFromMediaId("e1", null);
        // Drains the play start so that the next reads see only the jump actions.
        car.runStartedService();
        // Each jump queues its own start, so the two are read separately: 2 × 30000 from position
        // 0 gives 60000.
        car.callback().onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, null);
        car.callback().onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, null);
        assertEquals(".service.PodcastService ACTION_PLAYER_FORWARD", car.runStartedService());
        assertEquals(".service.PodcastService ACTION_PLAYER_FORWARD", car.runStartedService());
        assertEquals(60000, car.player.getCurrentPosition());
        // Going back 30 s gives 60000 − 30000 = 30000.
        car.callback().onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_BACKWARD, null);
        assertEquals(".service.PodcastService ACTION_PLAYER_BACKWARD", car.runStartedService());
        assertEquals(30000, car.player.getCurrentPosition());
        // An action that the callback does not handle starts nothing.
        car.callback().onCustomAction("shuffle", null);
        assertNull(car.runStartedService());
    }
}
