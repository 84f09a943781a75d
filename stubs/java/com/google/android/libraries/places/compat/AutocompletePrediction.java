package com.google.android.libraries.places.compat;

import android.text.style.CharacterStyle;

import com.google.android.gms.common.data.Freezable;

/**
 * Stand-in for the Places compat library's prediction (see Places): one geocoder answer to a query,
 * its texts with the query's words marked in the given style (plain text for a null style).
 */
public interface AutocompletePrediction extends Freezable<AutocompletePrediction> {
    String getPlaceId();

    CharSequence getFullText(CharacterStyle matchStyle);

    CharSequence getPrimaryText(CharacterStyle matchStyle);

    CharSequence getSecondaryText(CharacterStyle matchStyle);
}
