package com.google.android.libraries.places.compat;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Places compat library's place lookup result (see Places). */
public class PlaceBufferResponse {
    private final List<Place> places;

    PlaceBufferResponse(List<Place> places) {
        this.places = new ArrayList<>(places);
    }

    public Place get(int position) {
        return places.get(position);
    }

    /** The geocoder's answers carry no attributions to show. */
    public CharSequence getAttributions() {
        return null;
    }

    public void release() {
        places.clear();
    }
}
