package com.MiraLor.DojaCat.Offlinesong;

import android.net.Uri;

/**
 * One song of a player's list.
 */
public class AudioItem {
    public final String title;
    /** The file name, the last segment of the URI. */
    public final String name;
    /** The local file; "" until the song is downloaded. */
    public String path = "";
    /** The URI the song comes from. */
    public final String uri;

    public AudioItem(String title, String uri) {
        this.title = title;
        this.uri = uri;
        String segment = Uri.parse(uri).getLastPathSegment();
        this.name = segment != null ? segment : "";
    }
}
