/*
 * Builds the station levels of AndroidAutoService's browse tree from the stored Station rows. It
 * also saves the stream URL of a chosen station to shared preferences, where StreamService reads
 * it. Markets and genres share one routine that collects the distinct non-null values of a field,
 * sorts them and sends them as browsable items. Station lists filter either by the favourite flag
 * or by a matching market or genre. Every builder ends by sending the list to the Result, so the
 * caller must not send it again.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import androidx.media.MediaBrowserServiceCompat.Result;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;

import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * The station-directory tree of AndroidAutoService, and the stream URL that StreamService plays.
 */
public class StationManager {

    /** Where saveStreamUrl stores the URL that StreamService reads. */
    public static final String PREFERENCES = "stations";
    /**
     * Key inside PREFERENCES. When it is absent, StreamService falls back to its own live stream
     * URL.
     */
    public static final String STREAM_URL_KEY = "streamUrl";

    public static void generateAndroidAutoMarketItems(Result<List<MediaItem>> result, List<MediaItem> mediaItems) {
        generateBrowsableItems(result, mediaItems, Station::getMarket);
    }

    public static void generateAndroidAutoGenreItems(Result<List<MediaItem>> result, List<MediaItem> mediaItems) {
        generateBrowsableItems(result, mediaItems, Station::getGenre);
    }

    /** One browsable item per distinct value of the stations' field, A to Z. */
    private static void generateBrowsableItems(Result<List<MediaItem>> result, List<MediaItem> mediaItems,
            Function<Station, String> field) {
        Realm realm = Realm.getDefaultInstance();
        // The TreeSet both drops duplicates and sorts in natural String order, so Boston, Austin,
        // Boston yields Austin then Boston. The order is case sensitive, so uppercase names sort
        // before lowercase ones.
        TreeSet<String> names = new TreeSet<>();
        for (Station station : realm.where(Station.class).findAll()) {
            String name = field.apply(station);
            if (name != null) {
                names.add(name);
            }
        }
        for (String name : names) {
            // The value serves as both media id and title, so a later station request receives it
            // as parentMediaId.
            mediaItems.add(Utility.mediaItem(name, name, null, MediaItem.FLAG_BROWSABLE));
        }
        // Closed before sending. The items are built from plain strings, not from live Realm
        // objects.
        realm.close();
        result.sendResult(mediaItems);
    }

    /** The favourite stations, or those whose market or genre is parentMediaId. */
    public static void generateAndroidAutoStationItems(Result<List<MediaItem>> result,
            Realm realm, String parentMediaId, List<MediaItem> mediaItems, Context context) {
        // The Realm is passed in and closed here, so the caller hands over ownership of it.
        for (Station station : realm.where(Station.class).findAll()) {
            // Under favourites only the flag counts. Otherwise a station is listed when its market
            // or its genre equals the id, so Gamma (Boston, Jazz) appears under both Boston and
            // Jazz. parentMediaId must be non-null on this second branch.
            boolean listed = AndroidAutoService.FAVORITES_MEDIA_ID.equals(parentMediaId) ? station.isFavorite()
                    : parentMediaId.equals(station.getMarket()) || parentMediaId.equals(station.getGenre());
            if (listed) {
                mediaItems.add(Utility.mediaItem(station.getId(), station.getName(), null, MediaItem.FLAG_PLAYABLE));
            }
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    /** Stores the stream URL of the station with that id; an unknown id stores nothing. */
    public static void saveStreamUrl(String mediaId) {
        // The station is read and the preference written while the Realm is open. apply writes to
        // disk later, but reads in this process see the new value at once.
        Realm realm = Realm.getDefaultInstance();
        Station station = realm.where(Station.class).equalTo("id", mediaId).findFirst();
        // An unknown id leaves any earlier saved URL in place, and the next play uses it again.
        if (station != null) {
            BrandedApplication.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit().putString(STREAM_URL_KEY, station.getStreamURL()).apply();
        }
        realm.close();
    }
}
