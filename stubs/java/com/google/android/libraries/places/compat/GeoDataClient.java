package com.google.android.libraries.places.compat;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Places compat library's client (see Places). Predictions are the
 * android.location.Geocoder's answers to the query, and a prediction's place id is its full
 * address, which getPlaceById geocodes again. Uses the Geocoder's listener calls (API 33 and later).
 */
public class GeoDataClient {
    private final Geocoder geocoder;

    GeoDataClient(Context context) {
        geocoder = new Geocoder(context);
    }

    /**
     * The filter is ignored, and bounds restrict the Geocoder's search to that box, whereas the
     * library only biases predictions toward the bounds.
     */
    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(String query, LatLngBounds bounds, AutocompleteFilter filter) {
        TaskCompletionSource<AutocompletePredictionBufferResponse> source = new TaskCompletionSource<>();
        Geocoder.GeocodeListener listener = new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                for (Address address : addresses) {
                    if (address.getAddressLine(0) != null) predictions.add(new Prediction(address.getAddressLine(0), query));
                }
                source.setResult(new AutocompletePredictionBufferResponse(predictions));
            }

            @Override
            public void onError(String message) {
                source.setException(new IOException(message));
            }
        };
        if (bounds == null) {
            geocoder.getFromLocationName(query, 5, listener);
        } else {
            geocoder.getFromLocationName(query, 5, bounds.southwest.latitude, bounds.southwest.longitude,
                    bounds.northeast.latitude, bounds.northeast.longitude, listener);
        }
        return source.getTask();
    }

    /** Looks up the first id, the only one this app passes. */
    public Task<PlaceBufferResponse> getPlaceById(String... placeIds) {
        TaskCompletionSource<PlaceBufferResponse> source = new TaskCompletionSource<>();
        geocoder.getFromLocationName(placeIds[0], 1, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                if (addresses.isEmpty()) {
                    source.setException(new IOException("No place found for " + placeIds[0]));
                    return;
                }
                Address address = addresses.get(0);
                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                List<Place> places = new ArrayList<>();
                places.add(new Place() {
                    @Override
                    public CharSequence getAddress() {
                        return address.getAddressLine(0);
                    }

                    @Override
                    public LatLng getLatLng() {
                        return latLng;
                    }
                });
                source.setResult(new PlaceBufferResponse(places));
            }

            @Override
            public void onError(String message) {
                source.setException(new IOException(message));
            }
        });
        return source.getTask();
    }

    private static class Prediction implements AutocompletePrediction {
        private final String fullText;
        private final String query;

        Prediction(String fullText, String query) {
            this.fullText = fullText;
            this.query = query;
        }

        @Override
        public String getPlaceId() {
            return fullText;
        }

        @Override
        public CharSequence getFullText(CharacterStyle matchStyle) {
            return marked(fullText, matchStyle);
        }

        /** The part before the first comma, e.g. the street address. */
        @Override
        public CharSequence getPrimaryText(CharacterStyle matchStyle) {
            int comma = fullText.indexOf(',');
            return marked(comma < 0 ? fullText : fullText.substring(0, comma), matchStyle);
        }

        @Override
        public CharSequence getSecondaryText(CharacterStyle matchStyle) {
            int comma = fullText.indexOf(',');
            return marked(comma < 0 ? "" : fullText.substring(comma + 1).trim(), matchStyle);
        }

        private CharSequence marked(String text, CharacterStyle matchStyle) {
            if (matchStyle == null) return text;
            SpannableString marked = new SpannableString(text);
            String lowerText = text.toLowerCase(Locale.getDefault());
            // Only the first case-insensitive occurrence of each query word is styled, and it is
            // found locally rather than taken from match ranges the library's server returns.
            for (String word : query.toLowerCase(Locale.getDefault()).split("\\s+")) {
                int at = word.isEmpty() ? -1 : lowerText.indexOf(word);
                if (at >= 0) marked.setSpan(CharacterStyle.wrap(matchStyle), at, at + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return marked;
        }

        @Override
        public AutocompletePrediction freeze() {
            // Returns this same object, where the library returns a separate immutable copy.
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }
}
