/*
 * Offers a place search where every text change runs a Places autocomplete query through the
 * adapter's Filter. The query blocks its filter worker thread for up to 60 seconds, and the
 * results are frozen into a list that publishResults swaps into the list view. Tapping a row
 * fetches that place by ID, and the completion callback passes its address and LatLng to
 * ActivityHelper.showConfirmAddressDialog and shows or hides the attribution text. A failed lookup
 * shows a toast, a failed search shows a balloon tip, and onStop dismisses the dialog and balloon
 * when they are set.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.place_pickers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.ActivityHelper;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.AutocompletePredictionBufferResponse;
import com.google.android.libraries.places.compat.GeoDataClient;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.PlaceBufferResponse;
import com.google.android.libraries.places.compat.Places;
import com.skydoves.balloon.Balloon;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CustomAutoCompleteActivity extends AppCompatActivity {
    /**
     * Holds the balloon from the last failed search so onStop can dismiss it.
     */
    Balloon errorBalloon;
    SharedPreferences preferences;
    androidx.appcompat.app.AlertDialog dialog;
    EditText searchEditText;
    protected GeoDataClient geoDataClient;
    private AutocompleteAdapter adapter;
    private TextView attributionView;

    //Listen for click events for the results list.
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            //Get the places ID for the row that was clicked.
            final String placeId = adapter.getItem(position).getPlaceId();
            //Fetch the details of the place.
            Task<PlaceBufferResponse> placeResult = geoDataClient.getPlaceById(placeId);
            placeResult.addOnCompleteListener(placeDetailsCallback);
        }
    };

    //Get place details (place ID, name, address) for the map.
    private OnCompleteListener<PlaceBufferResponse> placeDetailsCallback = new OnCompleteListener<PlaceBufferResponse>() {
        @Override
        public void onComplete(@androidx.annotation.NonNull Task<PlaceBufferResponse> task) {
            try {
                // getResult throws RuntimeExecutionException when the lookup failed, which the
                // catch below turns into a toast.
                PlaceBufferResponse places = task.getResult();
                // Only the first place in the buffer is used.
                Place place = places.get(0);
                String placeAddress;
                if (place.getAddress() != null) {
                    placeAddress = place.getAddress().toString();
                } else {
                    placeAddress = "No address found";
                }
                // -1 and null are passed straight to ActivityHelper.showConfirmAddressDialog.
                ActivityHelper.showConfirmAddressDialog(CustomAutoCompleteActivity.this, placeAddress, place.getLatLng(), -1, null);

                CharSequence attributions = places.getAttributions();
                if (attributions == null) {
                    attributionView.setVisibility(View.GONE);
                } else {
                    attributionView.setVisibility(View.VISIBLE);
                    // Attributions arrive as HTML markup and are rendered as styled text.
                    attributionView.setText(Html.fromHtml(attributions.toString()));
                }
                // The buffer is released only after the place and the attributions have been read
                // from it.
                places.release();
            } catch (RuntimeRemoteException | RuntimeExecutionException e) {
                // Request did not complete successfully
                Toast.makeText(CustomAutoCompleteActivity.this, "Query did not complete. Error : " + e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme preference is applied before super.onCreate so that it is in force when the
        // layout inflates.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ActivityHelper.applyThemePreference(preferences);
        super.onCreate(savedInstanceState);
        ActivityHelper.applyStatusAndNavBarStyle(this);
        setContentView(R.layout.activity_custom_autocomplete);
        // Retrieve a GeoDataClient.
        geoDataClient = Places.getGeoDataClient(this);

        // Retrieve the TextView that will display the place attributions.
        attributionView = findViewById(R.id.place_attribution);

        // Set up the adapter that will retrieve suggestions from the Places Geo Data API that cover
        // the entire world.
        adapter = new AutocompleteAdapter(this, geoDataClient, null, null);
        // Customize results list appearance.
        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        // The empty view is shown whenever getCount returns 0, including before the first search.
        listView.setEmptyView(findViewById(R.id.empty_textView));
        listView.setOnItemClickListener(itemClickListener);

        // Update the adapter when the text changes.
        searchEditText = findViewById(R.id.edit_text);
        searchEditText.requestFocus();
        searchEditText.addTextChangedListener(new TextWatcher() {
            // Each change queues a filter request, and the Filter works through the requests on
            // its worker thread.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Update the search results.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (dialog != null) {
            dialog.dismiss();
        }
        if (errorBalloon != null) {
            errorBalloon.dismiss();
        }
    }

    /**
     * Rows come from the predictions field rather than ArrayAdapter's own list, so getItem and
     * getCount are overridden to read it.
     */
    public class AutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {
        private final GeoDataClient geoClient;
        private final AutocompleteFilter autocompleteFilter;
        private final CharacterStyle styleSpan = new StyleSpan(Typeface.BOLD);
        private ArrayList<AutocompletePrediction> predictions;
        /**
         * A null value here gives no location bias, and this activity always passes null.
         */
        private LatLngBounds bounds;
        private Filter filter;

        AutocompleteAdapter(Context context, GeoDataClient geoClient, LatLngBounds bounds, AutocompleteFilter filter) {
            super(context, R.layout.address_autocomplete_activity_list_item, R.id.primary_text_view);
            this.geoClient = geoClient;
            this.bounds = bounds;
            this.autocompleteFilter = filter;
        }

        private ArrayList<AutocompletePrediction> fetchPredictions(CharSequence constraint) {

            Task<AutocompletePredictionBufferResponse> results =
                    geoClient.getAutocompletePredictions(constraint.toString(), bounds, autocompleteFilter);

            // Wait for predictions, set the timeout in seconds
            try {
                // This blocks the calling thread, which is the Filter's worker thread when called
                // from performFiltering, so the UI thread is not held.
                Tasks.await(results, 60, TimeUnit.SECONDS);
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                // A timeout or failure is only logged here; getResult below then throws and is
                // handled there (an unfinished task throws IllegalStateException).
                e.printStackTrace();
            }

            try {
                AutocompletePredictionBufferResponse autocompletePredictions = results.getResult();
                // freezeAndClose copies each prediction into a standalone object and closes the
                // buffer, so the returned list outlives the response.
                return com.google.android.gms.common.data.DataBufferUtils.freezeAndClose(autocompletePredictions);
            } catch (RuntimeExecutionException | IllegalStateException e) {
                //Balloon tip...
                ActivityHelper.vibrate(CustomAutoCompleteActivity.this, 100);
                errorBalloon = ActivityHelper.showBalloonTip(CustomAutoCompleteActivity.this, searchEditText,
                        "Can't contact Google database. Check your network connection and try again.");
                // A null result makes performFiltering report a count of 0, which clears the list.
                return null;
            }
        }

        @Override
        public AutocompletePrediction getItem(int position) {
            return predictions.get(position);
        }

        @Override
        public int getCount() {
            // predictions stays null until the first search returns results.
            if (predictions != null) {
                return predictions.size();
            } else {
                return 0;
            }
        }

        @NonNull
        @Override
        public Filter getFilter() {
            // One filter for all keystrokes, so each query waits for the one before it and the
            // newest result is published last.
            if (filter != null) return filter;
            // The filter is created on first use and then reused.
            return filter = new Filter() {
                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList<AutocompletePrediction> filterData = new ArrayList<>();
                    // A null query skips the network call and yields an empty list with a count of
                    // 0.
                    if (constraint != null) {
                        filterData = fetchPredictions(constraint);
                    }
                    results.values = filterData;
                    if (filterData != null) {
                        results.count = filterData.size();
                    } else {
                        results.count = 0;
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                    if (results != null) {
                        if (results.count > 0) {
                            // The list built by performFiltering becomes the adapter's backing
                            // list.
                            predictions = (ArrayList<AutocompletePrediction>) results.values;
                            notifyDataSetChanged();
                        } else {
                            // On zero results the old list is emptied and the data invalidated, so
                            // the empty view appears.
                            if (predictions != null) {
                                predictions.clear();
                            }
                            notifyDataSetInvalidated();
                        }
                    }
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    if (resultValue instanceof AutocompletePrediction) {
                        // The full text is taken unstyled when a chosen row is turned back into a
                        // string.
                        return ((AutocompletePrediction) resultValue).getFullText(null);
                    } else {
                        return super.convertResultToString(resultValue);
                    }
                }
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates the item layout and puts the item's toString into the primary
            // view; both text views are then overwritten below.
            View row = super.getView(position, convertView, parent);
            AutocompletePrediction item = getItem(position);
            TextView primaryTextView = row.findViewById(R.id.primary_text_view);
            TextView secondaryTextView = row.findViewById(R.id.secondary_text_view);
            // The style span is applied to the parts of the text that match the query, so matches
            // appear bold.
            primaryTextView.setText(item.getPrimaryText(styleSpan));
            secondaryTextView.setText(item.getSecondaryText(styleSpan));
            return row;
        }
    }
}
