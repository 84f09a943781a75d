package com.google.android.libraries.places.compat;

import android.content.Context;

/**
 * Stand-in for Google's Places compat library (place autocomplete, a Google server that can't be
 * had here): its clients hand predictions and place lookups on to android.location.Geocoder.
 */
public class Places {
    public static GeoDataClient getGeoDataClient(Context context) {
        return new GeoDataClient(context);
    }
}
