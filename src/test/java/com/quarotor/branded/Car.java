/*
 * Drives the app from a Robolectric test the way a car head unit and Android would. It binds a
 * MediaBrowserCompat to a created AndroidAutoService and lists browse children by subscribing. It
 * reaches the service's private session callback by reflection. It replays each startService
 * intent on a ServiceController kept per service class, so state survives between commands.
 * ShadowMediaPlayer reports each new player so that plays can check its data source, and events
 * reads back the logged analytics events.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;
import io.realm.RealmObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper that plays the car and Android: it browses AndroidAutoService, reaches its session
 * callback, and runs the player services on the recorded intents, one instance per class.
 */
public class Car {

    /**
     * Read when Car is constructed, so the application must already have been created and its
     * onCreate run.
     */
    public final BrandedApplication app = BrandedApplication.getContext();
    public final AndroidAutoService service = Robolectric.buildService(AndroidAutoService.class).create().get();
    /**
     * Keyed by full class name, with one controller per service, so repeated commands reach the
     * same instance and its player.
     */
    public final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Set by the create listener to the most recently created MediaPlayer.
     */
    public MediaPlayer player;
    private final MediaBrowserCompat browser;

    public Car() {
        ComponentName component = new ComponentName(app, AndroidAutoService.class);
        // Routes bindService for this component to the service's browser binder, so the browser
        // connects to the real instance without any system lookup.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // The connection completes through main-looper messages, and idling runs them before the
        // constructor returns.
        shadowOf(Looper.getMainLooper()).idle();
        // Drops any service starts made during setup, so runStartedService sees only the test's
        // own.
        shadowOf(app).clearStartedServices();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    public static void addStream(String url) {
        // Registers a 600,000 ms stream with no preparation delay. ShadowMediaPlayer needs this
        // before a data source with that URL can be set.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    public static void store(RealmObject... objects) {
        // Copies all the objects into the default Realm in one transaction.
        Realm.getDefaultInstance().executeTransaction(realm -> Arrays.stream(objects).forEach(realm::copyToRealm));
    }

    public boolean plays(String url) {
        // True only when the last created player is playing the given URL. An earlier player that
        // is still playing is not considered.
        return player.isPlaying() && shadowOf(player).getDataSource().equals(DataSource.toDataSource(url));
    }

    /** A node's children as "mediaId title", with "/" after the id of a browsable one. */
    public List<String> children(String parentId) {
        List<String> ids = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                // Playable items get a space after the id and browsable ones get "/ ", for example
                // "2 Beta" and "Boston/ Boston".
                children.forEach(item -> ids.add(item.getMediaId() + (item.isPlayable() ? " " : "/ ")
                        + item.getDescription().getTitle()));
            }
        });
        // The children arrive on the main looper, and idling delivers them before the list is
        // returned. Unsubscribing lets a later call for the same id subscribe afresh.
        shadowOf(Looper.getMainLooper()).idle();
        browser.unsubscribe(parentId);
        return ids;
    }

    public String root() {
        return browser.getRoot();
    }

    public MediaSessionCompat.Callback callback() throws ReflectiveOperationException {
        // Reads the private field by name, so renaming it in AndroidAutoService breaks every test
        // that uses the callback.
        Field field = AndroidAutoService.class.getDeclaredField("mMediaSessionCallback");
        field.setAccessible(true);
        return (MediaSessionCompat.Callback) field.get(service);
    }

    /** Runs the service started last on its intent, as Android would; returns "class action" or null. */
    @SuppressWarnings("unchecked")
    public String runStartedService() throws ClassNotFoundException {
        // Consumes one recorded start, so each call handles a different intent. It returns null
        // when none is queued.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        String name = intent.getComponent().getClassName();
        if (!running.containsKey(name)) {
            // Created only on the first start for a class, so onCreate runs once per class, as it
            // would for a running service.
            running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
        }
        // Runs onStartCommand on this same instance with flags 0 and startId 1.
        running.get(name).withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // For example, a StreamService play returns ".service.StreamService ACTION_PLAYER_PLAY".
        // The intent's action must be non-null here.
        return intent.getComponent().getShortClassName() + " " + intent.getAction().replace("com.quarotor.kicks105.", "");
    }

    /** The analytics events sent: name, action or event, source. */
    public List<String> events() {
        List<String> events = new ArrayList<>();
        FirebaseAnalytics.getInstance(app).getLoggedEvents().forEach(event -> events.add(event.first + " "
                + event.second.getString("action", event.second.getString("event")) + " " + event.second.getString("source")));
        return events;
    }
}
