/*
 * A radio station stored in Realm. Its id is the playable media id, and streamURL is what
 * saveStreamUrl stores for StreamService. Market and genre each become a browse folder named by
 * their value, and favorite puts the station under the favourites list. A null market or genre
 * keeps the station out of that folder.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class Station extends RealmObject {

    private String id;
    private String name;
    private String streamURL;
    private String market;
    private String genre;
    private boolean favorite;

    public Station() {
    }

    public Station(String id, String name, String streamURL, String market, String genre, boolean favorite) {
        this.id = id;
        this.name = name;
        this.streamURL = streamURL;
        this.market = market;
        this.genre = genre;
        this.favorite = favorite;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStreamURL() {
        return streamURL;
    }

    public String getMarket() {
        return market;
    }

    public String getGenre() {
        return genre;
    }

    public boolean isFavorite() {
        return favorite;
    }
}
