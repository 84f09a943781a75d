package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in for the Places compat library's place (see Places): a geocoded address. */
public interface Place {
    CharSequence getAddress();

    LatLng getLatLng();
}
