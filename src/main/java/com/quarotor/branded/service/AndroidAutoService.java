/*
 * Exposes the app's content to media browser clients such as car head units, and turns their
 * transport commands into intents for the playback services. onCreate takes or creates the media
 * session kept on the application object, publishes its token and installs the callback.
 * onLoadChildren builds the browse tree, with one layout when Utility.isRadiopup() is true and
 * another built from Realm podcast playlists otherwise. The callback routes play, pause, stop,
 * play-from-id, custom-action and media-button requests to StreamService or PodcastService. The
 * target is chosen by the application's current player type and playing flags, and several
 * handlers also record analytics events.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * The base class binds browser clients and calls onGetRoot and onLoadChildren, while playback
 * control arrives through the session callback installed in setupMediaSession.
 */
public class AndroidAutoService extends MediaBrowserServiceCompat {

    protected MediaControllerCompat mController;
    /**
     * Shared through the application object, so the same session object remains reachable after
     * this service instance is gone.
     */
    protected MediaSessionCompat mSession;
    private MediaSessionCompat.Token mSessionToken;

    /**
     * Media id of the Favorites folder in station mode; onLoadChildren sends it to the same
     * station-item helper as any unmatched id.
     */
    public static final String FAVORITES_MEDIA_ID = "favoritesMediaId";

    /**
     * Browse-tree node ids, compared with equals against parentMediaId in onLoadChildren.
     * playAndroidAuto compares the played id against LISTEN_LIVE_MEDIA_ID, so any other string is
     * treated as a station or podcast id.
     */
    private static final String ROOT_MEDIA_ID      = "rootMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID    = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID      = "podcastsMediaId";
    private static final String MARKETS_MEDIA_ID   = "marketsMediaId";
    private static final String GENRES_MEDIA_ID     = "genresMediaId";

    /**
     * Custom action names matched in onCustomAction; a controller must send exactly these strings
     * for a jump request to reach PodcastService.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    @Override
    public void onCreate() {
        // Setup runs during onCreate so the session token is already published when clients bind
        // to the service.
        super.onCreate();
        setupMediaSession();
    }

    private void setupMediaSession() {

        ComponentName mediaButtonReceiverComponent = new ComponentName(this.getPackageName(), MediaButtonIntentReceiver.class.getName());

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // FLAG_IMMUTABLE satisfies the rule, from Android 12 on, that every PendingIntent declares
        // its mutability. FLAG_UPDATE_CURRENT refreshes the extras of an existing matching
        // PendingIntent with request code 0.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, flags);

        // The first service instance creates and stores the session; later instances reuse it, so
        // every component reading getmSession() drives the same session.
        if(BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session");
            BrandedApplication.getContext().setmSession(mSession);
        } else
            mSession = BrandedApplication.getContext().getmSession();


        mController = new MediaControllerCompat(this, mSession.getSessionToken());

        // These flags ask the session to receive media button and transport control events; newer
        // platform versions deliver these regardless of the flags.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Only an active session receives media buttons and is offered to controllers.
        mSession.setActive(true);

        mSessionToken = mSession.getSessionToken();
        // setSessionToken may be called only once per service instance; the base class throws if a
        // token is already set.
        setSessionToken(mSessionToken);

        // On a reused session this replaces the callback a previous instance installed, so
        // commands reach this instance's helpers.
        mSession.setCallback(mMediaSessionCallback);

    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client, whatever its package or uid, gets the same root with no extras. Returning
        // null instead would refuse the connection.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(String parentMediaId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Results are sent synchronously, and sendResult must be called exactly once per call.
        // That happens either here or inside the helper that receives result.
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // Opened for every id. Branches that build items locally close it in this method. The
        // favorites, station, playlist and podcast branches pass it still open to a helper and do
        // not close it here.
        Realm realm = Realm.getDefaultInstance();

        // Station mode shows a three-folder root: A-Z markets, genres and favorites. The other
        // mode shows Listen Live, plus a Podcasts folder when playlists exist.
        if (Utility.isRadiopup()) {
            if (parentMediaId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder();
                descriptionBuilder.setMediaId(MARKETS_MEDIA_ID);

                // All three station-mode folders share one icon resource, decoded into a new
                // bitmap each time the root loads.
                descriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));

                descriptionBuilder.setTitle("Browse A-Z");

                mediaItems.add(new MediaBrowserCompat.MediaItem(descriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                MediaDescriptionCompat.Builder descriptionBuilderGenres = new MediaDescriptionCompat.Builder();
                descriptionBuilderGenres.setMediaId(GENRES_MEDIA_ID);

                descriptionBuilderGenres.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));

                descriptionBuilderGenres.setTitle("Genres");

                mediaItems.add(new MediaBrowserCompat.MediaItem(descriptionBuilderGenres.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                MediaDescriptionCompat.Builder descriptionBuilderFavorites = new MediaDescriptionCompat.Builder();
                descriptionBuilderFavorites.setMediaId(FAVORITES_MEDIA_ID);

                descriptionBuilderFavorites.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));

                descriptionBuilderFavorites.setTitle("Favorites");

                mediaItems.add(new MediaBrowserCompat.MediaItem(descriptionBuilderFavorites.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                // Closing before sendResult works because the items hold only strings and bitmaps,
                // no Realm objects.
                realm.close();
                result.sendResult(mediaItems);
            } else if (parentMediaId.equals(MARKETS_MEDIA_ID)) {
                // The market and genre helpers take no Realm, so it is closed before delegating.
                realm.close();
                StationManager.generateAndroidAutoMarketItems(result, mediaItems);
            } else if (parentMediaId.equals(GENRES_MEDIA_ID)) {
                realm.close();
                StationManager.generateAndroidAutoGenreItems(result, mediaItems);
            } else if (parentMediaId.equals(FAVORITES_MEDIA_ID)) {
                // Favorites and any other unmatched id both reach the station helper, which
                // receives parentMediaId to decide what to list.
                StationManager.generateAndroidAutoStationItems(result, realm, parentMediaId, mediaItems, this);
            } else {
                StationManager.generateAndroidAutoStationItems(result, realm, parentMediaId, mediaItems, this);
            }
        } else {

            // Queried before branching because the root needs its size and the Podcasts branch
            // hands it to the playlist helper. Entries are sorted by title, ascending.
            RealmResults<PodcastPlaylist> playlists = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

            if (parentMediaId.equals(ROOT_MEDIA_ID)) {

                MediaDescriptionCompat.Builder descriptionBuilderListenLive = new MediaDescriptionCompat.Builder();
                descriptionBuilderListenLive.setMediaId(LISTEN_LIVE_MEDIA_ID);

                descriptionBuilderListenLive.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));

                descriptionBuilderListenLive.setTitle("Listen Live");

                // Listen Live is playable rather than browsable. Selecting it reaches
                // onPlayFromMediaId with LISTEN_LIVE_MEDIA_ID instead of loading children.
                mediaItems.add(new MediaBrowserCompat.MediaItem(descriptionBuilderListenLive.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

                // With zero playlists the root holds only Listen Live.
                if (playlists.size() > 0) {
                    MediaDescriptionCompat.Builder descriptionBuilderPodcasts = new MediaDescriptionCompat.Builder();
                    descriptionBuilderPodcasts.setMediaId(PODCASTS_MEDIA_ID);

                    descriptionBuilderPodcasts.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));

                    descriptionBuilderPodcasts.setTitle("Podcasts");

                    mediaItems.add(new MediaBrowserCompat.MediaItem(descriptionBuilderPodcasts.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }

                realm.close();

                result.sendResult(mediaItems);
            } else if (parentMediaId.equals(PODCASTS_MEDIA_ID)) {
                PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlists, mediaItems, this);
            } else {
                // Any id other than the root and Podcasts is passed on as parentMediaId to the
                // podcast item helper.
                PodcastService.generateAndroidAutoPodcastItems(result, realm, parentMediaId, mediaItems, this);
            }
        }

    }

    /**
     * In station mode the id goes to StationManager.saveStreamUrl and StreamService is told to
     * play. Otherwise Listen Live plays the stream, and any other id is looked up as a Podcast by
     * podcastId.
     */
    private void playAndroidAuto(String mediaId) {
        if (Utility.isRadiopup()) {
            StationManager.saveStreamUrl(mediaId);
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.quarotor.kicks105.ACTION_PLAYER_PLAY");
            // startForegroundService can throw when the platform forbids starting a foreground
            // service from the background. The error is printed and the command is dropped.
            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
                System.out.println("SHOULD PLAY LISTEN LIVE");
                Intent intent = new Intent(this, StreamService.class);
                intent.setAction("com.quarotor.kicks105.ACTION_PLAYER_PLAY");
                try {
                    ContextCompat.startForegroundService(this, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Realm realm = Realm.getDefaultInstance();
                // findFirst returns null for an unknown id; then nothing is started and only the
                // Realm is closed.
                Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
                if (podcast != null) {
                    // The URL is stored first. PodcastService is started only if the application
                    // then reports a selected podcast, and it gets the remote play action rather
                    // than the plain play one.
                    BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                    if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                        System.out.println("SHOULD PLAY PODCAST");
                        Intent intent = new Intent(this, PodcastService.class);
                        intent.setAction("com.quarotor.kicks105.ACTION_PLAYER_PLAY_REMOTE");
                        try {
                            ContextCompat.startForegroundService(this, intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached on both the found and the not-found paths.
                realm.close();
            }
        }
    }

    /**
     * Resumes whichever player the application has as current. PODCASTS goes to PodcastService;
     * any other player type, LISTENLIVE included, goes to StreamService.
     */
    private void resumeAndroidAuto() {
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent intent = new Intent(this, PodcastService.class);
            intent.setAction("com.quarotor.kicks105.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.quarotor.kicks105.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a stop only to a player that is both current and playing. For example, a current
     * PODCASTS player with isPodcastPlaying() false produces no intent at all.
     */
    private void stopAndroidAuto() {
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent intent = new Intent(this, PodcastService.class);
            intent.setAction("com.quarotor.kicks105.ACTION_PLAYER_STOP");
            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.quarotor.kicks105.ACTION_PLAYER_STOP");
            try {
                ContextCompat.startForegroundService(this, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ignores other actions and broadcasts without a KeyEvent, prints the key action, then aborts
     * the broadcast. Transport handling itself happens in the session callback's
     * onMediaButtonEvent.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {

        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return;
            }
            // Kept in a field that each broadcast overwrites.
            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null)
                return;

            try {
                int action = event.getAction();
                System.out.println(action);
            } catch (Exception e) {

            }

            // abortBroadcast stops lower-priority receivers of an ordered broadcast from getting
            // this media button.
            this.abortBroadcast();
        }
    }

    /**
     * Playing offers only ACTION_PAUSE; otherwise the state is STOPPED and offers only
     * ACTION_PLAY, so a controller shows a single toggle. Position is always 0, with speed 1.0.
     */
    protected void toggleMediaPlaybackState(boolean isPlaying) {

        PlaybackStateCompat playbackState;

        if (isPlaying) {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PAUSE)
                    .setState(PlaybackStateCompat.STATE_PLAYING,
                            0L, 1.0f)
                    .build();
        } else {
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED,
                            0L, 1.0f)
                    .build();
        }

        // Needs mSession, so this must not run before onCreate has set it up.
        mSession.setPlaybackState(playbackState);
    }


    /**
     * The play, pause, stop and play-from handlers first call the service helpers. Then, only when
     * Utility.isCarUiMode reports true, they record an analytics event with the source "android
     * auto".
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            // Pause and stop are handled the same way: both call stopAndroidAuto and log "pause".
            super.onPause();
            System.out.println("PAUSE");
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);
            playAndroidAuto(mediaId);
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            // The query is not used; a search play request just resumes the current player.
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Jump requests always go to PodcastService, whatever the current player; unknown
            // action names are ignored.
            super.onCustomAction(action, extras);

            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                intent.setAction("com.quarotor.kicks105.ACTION_PLAYER_BACKWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                intent.setAction("com.quarotor.kicks105.ACTION_PLAYER_FORWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Only ACTION_DOWN is acted on, so each press triggers once rather than again on key
            // up. Handled keys return true. Key-up events, unlisted keys and intents with another
            // action return false without calling super.
            if (mSession != null && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent ke = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (ke != null) {
                    if (ke.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (ke.getKeyCode()) {
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                // The toggle pauses whichever player, live stream or podcast, plays.
                                if (BrandedApplication.getContext().isPlaying() || BrandedApplication.getContext().isPodcastPlaying()) {
                                    stopAndroidAuto();
                                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                                } else {
                                    resumeAndroidAuto();
                                    Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                                }
                                return true;
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                // Pause and stop keys both map to stopAndroidAuto and record no
                                // analytics event, unlike the play/pause toggle.
                                stopAndroidAuto();
                                return true;
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                // Resumes the current player with no analytics event, even if it
                                // is already playing.
                                resumeAndroidAuto();
                                return true;
                            case KeyEvent.KEYCODE_MEDIA_STOP:
                                stopAndroidAuto();
                                return true;
                        }
                    }
                }
            }
            return false;
        }
    };
}
