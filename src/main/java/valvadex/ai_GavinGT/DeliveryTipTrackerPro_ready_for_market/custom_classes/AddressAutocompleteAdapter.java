package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.ActivityHelper;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Autocomplete adapter for the address field: suggestions come from the order history (when
 * useLocalDatabase is set) and from the geocoder limited to a box around the current store.
 * addressResults is what the list shows and is replaced only in publishResults.
 */
public class AddressAutocompleteAdapter extends ArrayAdapter<Address> implements Filterable {
    private final LatLng southwestBound;
    private final LatLng northeastBound;
    /**
     * Geocoder results kept across searches, so a later query can still match addresses found by
     * an earlier one without another lookup.
     */
    private final List<Address> cachedAddresses = new ArrayList<>();
    public List<Address> addressResults = new ArrayList<>();
    // geocoder used for online address lookups
    Geocoder geocoder;
    // custom Filter instance produced by createFilter()
    Filter filter;
    Locale locale;
    // flag controlling whether filtering also reads from the local order history
    boolean useLocalDatabase;
    /**
     * Written by the network callback thread and read on the filter thread; a lost network makes
     * filtering skip the geocoder.
     */
    boolean networkAvailable = true;
    private final EditText addressField;
    private final Activity activity;

    public AddressAutocompleteAdapter(Activity context, EditText autoCompleteTextView, SharedPreferences sharedPreferences, AlertDialog.Builder builder) {
        super(context, R.layout.enter_address_alert_dialog_autocomplete_list_item);
        this.addressField = autoCompleteTextView;
        this.activity = context;
        // 45 degrees from the store is the northeast corner of the search area, 225 degrees the southwest corner
        double storeLat = Double.parseDouble(sharedPreferences.getString("current-store-latitude", "-999"));
        double storeLong = Double.parseDouble(sharedPreferences.getString("current-store-longitude", "-999"));
        // Radius defaults to 26000 when no store radius is saved; it is passed on to
        // destinationPoint as the distance from the store.
        double radius = Double.parseDouble(sharedPreferences.getString("store-radius", "26000"));
        southwestBound = ActivityHelper.destinationPoint(new LatLng(storeLat, storeLong), radius, 225);
        northeastBound = ActivityHelper.destinationPoint(new LatLng(storeLat, storeLong), radius, 45);
        geocoder = new Geocoder(context, Locale.getDefault());
        filter = createFilter();
        locale = ActivityHelper.getLocale(context);
        useLocalDatabase = false;

        // The icon changes go through runOnUiThread because these callbacks arrive off the main
        // thread.
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                networkAvailable = true;
                context.runOnUiThread(() -> {
                    autoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    autoCompleteTextView.setCompoundDrawablePadding(0);
                });
            }    // If the network is down, display a no network icon in the address field using sufficient padding to avoid text overlap

            @Override
            public void onLost(Network network) {
                networkAvailable = false;
                context.runOnUiThread(() -> {
                    autoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_error, 0, 0, 0);
                    autoCompleteTextView.setCompoundDrawablePadding(ActivityHelper.dpToPx(8, context));
                    ActivityHelper.tintErrorDrawables(context, autoCompleteTextView);
                });
            }
        };

        // Register network state callback
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // registerDefaultNetworkCallback exists from API 24 (N); older devices watch any network
        // with internet capability instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        else
            connectivityManager.registerNetworkCallback(
                    new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback);

        // Unregister network callback if the alert dialog the adapter is bound to is dismissed to prevent leaking memory
        if (builder != null)
            builder.setOnDismissListener(dialog -> connectivityManager.unregisterNetworkCallback(networkCallback));

        // The callback only reports later changes, so the current state is checked once here to
        // show the icon right away.
        if (!ActivityHelper.isNetworkConnected(context)) {
            context.runOnUiThread(() -> {
                autoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_error, 0, 0, 0);
                autoCompleteTextView.setCompoundDrawablePadding(ActivityHelper.dpToPx(8, context));
                ActivityHelper.tintErrorDrawables(context, autoCompleteTextView);
            });
        }
    }

    /**
     * Compares only the first address line; this check runs against the cache, not the current
     * result list.
     */
    private boolean isDuplicate(Address newAddress) {
        boolean isDuplicate = false;
        for (Address address : cachedAddresses) {
            if (address.getAddressLine(0).equals(newAddress.getAddressLine(0))) {
                isDuplicate = true;
                break;
            }
        }
        return isDuplicate;
    }

    /**
     * Appends cached addresses matching the query whose first line is not already in the list, so
     * order-history entries keep their place ahead of cached ones.
     */
    private void addUniqueMatches(List<Address> addresses, CharSequence charSequence) {
        for (Address address : cachedAddresses) {
            if (ActivityHelper.matchesAddressQuery(address.getAddressLine(0), charSequence.toString())) {
                boolean isDuplicate = false;
                for (Address uniqueAddress : addresses)
                    if (uniqueAddress.getAddressLine(0).equals(address.getAddressLine(0))) {
                        isDuplicate = true;
                        break;
                    }
                if (!isDuplicate) addresses.add(address);
            }
        }
    }

    private Filter createFilter() {
        return new Filter() {

            private void publishOnUi(String addressInput, FilterResults filterResults) {
                publishResults(addressInput, filterResults);
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // An empty or null constraint returns empty results with count 0, which clears the
                // list in publishResults.
                if (constraint != null && constraint.length() != 0) {
                    // The query text is read from the field itself, lowercased and trimmed, not
                    // from the constraint.
                    final String addressInput = addressField.getText().toString().toLowerCase().trim();
                    List<Address> possibleAddressMatches = new ArrayList<>();

                    // Search the local order history for addresses matching the keywords entered
                    if (useLocalDatabase) {
                        String[] addressColumns = {"_id", "address", "latitude", "longitude", "addressIsCustom"};
                        // Rows without coordinates are saved with latitude -999 and are left out.
                        StringBuilder selectAddressClause = new StringBuilder().append("latitude != -999.0 AND ");
                        // For example "12  main st" gives the terms "12", "main", "st", one LIKE
                        // argument each.
                        String[] searchTerms = addressInput.split(" +"); // splits on runs of spaces
                        String[] args = new String[searchTerms.length];

                        // For US and Canadian addresses the first search term must match the start of the address,
                        // elsewhere every search term may match anywhere in the address
                        if (locale.equals(Locale.US) || locale.equals(Locale.CANADA)) {
                            // For example in the US "12 main" becomes "12%" AND "%main%", so house
                            // number 12 must start the address.
                            for (int i = 0; i < searchTerms.length; i++)
                                if (i == 0) {
                                    selectAddressClause.append("address LIKE ?");
                                    args[i] = searchTerms[i].trim() + "%";
                                } else {
                                    selectAddressClause.append(" AND ").append("address LIKE ?");
                                    args[i] = "%" + searchTerms[i].trim() + "%";
                                }
                        } else
                            for (int i = 0; i < searchTerms.length; i++) {
                                if (i != 0)
                                    selectAddressClause.append(" AND ");
                                selectAddressClause.append("address LIKE ?");
                                args[i] = "%" + searchTerms[i].trim() + "%";
                            }

                        // Newest orders come first, so when two rows share a street part the newer
                        // one is met first and kept unless a later row may replace it.
                        Cursor orderHistoryCursor = activity.getContentResolver().query(TipTrackerContract.OrderHistoryContract.contentUri, addressColumns, selectAddressClause.toString(), args, "_id DESC");
                        if (orderHistoryCursor != null) {
                            try {
                                // traverse rows in the order history from most recent to oldest
                                //Check if flat address is more specific(custom)
                                while (orderHistoryCursor.moveToNext()) {
                                    Address cursorAddress = new Address(Locale.getDefault());
                                    cursorAddress.setAddressLine(0, orderHistoryCursor.getString(orderHistoryCursor.getColumnIndex("address")));
                                    cursorAddress.setLatitude(orderHistoryCursor.getDouble(orderHistoryCursor.getColumnIndex("latitude")));
                                    cursorAddress.setLongitude(orderHistoryCursor.getDouble(orderHistoryCursor.getColumnIndex("longitude")));
                                    // The custom flag is kept in the Address url field: "1" for
                                    // custom, "0" for order history, and null for geocoder results
                                    // (this decides the icon in getView).
                                    boolean isCustom = orderHistoryCursor.getString(orderHistoryCursor.getColumnIndex("addressIsCustom")).equals("1");
                                    cursorAddress.setUrl(isCustom ? "1" : "0");
                                    boolean duplicateAbort = false, customReplace = false;
                                    int replaceAddressIndex = -1;
                                    // an address with the same street part replaces an earlier one only if it is custom or longer
                                    // and the earlier one is not custom
                                    for (int i = 0; i < possibleAddressMatches.size(); i++) {
                                        Address duplicateAddress = possibleAddressMatches.get(i);
                                        if (ActivityHelper.firstAddressPart(duplicateAddress.getAddressLine(0)).equals(ActivityHelper.firstAddressPart(cursorAddress.getAddressLine(0)))) {
                                            duplicateAbort = true;
                                            replaceAddressIndex = i;
                                            boolean dupeIsCustom = duplicateAddress.getUrl().equals("1");
                                            if ((isCustom || cursorAddress.getAddressLine(0).length() > duplicateAddress.getAddressLine(0).length()) && !dupeIsCustom)
                                                customReplace = true;
                                            break;
                                        }
                                    }
                                    if (duplicateAbort && replaceAddressIndex != -1 && customReplace)
                                        possibleAddressMatches.set(replaceAddressIndex, cursorAddress);
                                    else if (!duplicateAbort)
                                        possibleAddressMatches.add(cursorAddress);
                                }
                            } finally {
                                orderHistoryCursor.close();
                            }
                        }

                        ActivityHelper.sortAddressesByMatchCount(possibleAddressMatches, searchTerms);

                        // add unique matches to the possibleAddressMatches List
                        addUniqueMatches(possibleAddressMatches, constraint);

                        filterResults.values = new ArrayList<>(possibleAddressMatches);
                        filterResults.count = possibleAddressMatches.size();

                        // History matches are shown at once, before the slower geocoder lookup, as
                        // a copy that the lookup below does not add to; the full list is returned
                        // again below.
                        activity.runOnUiThread(() -> publishOnUi(addressInput, filterResults));
                    }

                    try {
                        // Throwing here reuses the catch below, so an offline search returns only
                        // the history matches.
                        if (!networkAvailable)
                            throw new IOException();
                        // Asks for at most 4 results inside the box from southwestBound to
                        // northeastBound.
                        for (Address geocoderAddress : geocoder.getFromLocationName(addressInput, 4, southwestBound.latitude, southwestBound.longitude, northeastBound.latitude, northeastBound.longitude)) {
                            String addressLine = geocoderAddress.getAddressLine(0);
                            if (addressLine == null) continue;
                            // Remove a unit number such as " #12" from the address line
                            Matcher matcher = Pattern.compile(".+( #\\d+),.+").matcher(geocoderAddress.getAddressLine(0));
                            if (matcher.find()) {
                                MatchResult match = matcher.toMatchResult();
                                geocoderAddress.setAddressLine(0, geocoderAddress.getAddressLine(0).replace(match.group(1), "").trim());
                            }
                            // keep the geocoder result if its street address part matches the keywords entered
                            if (ActivityHelper.matchesAddressQuery(ActivityHelper.firstAddressPart(addressLine), addressInput) && !isDuplicate(geocoderAddress))
                                cachedAddresses.add(geocoderAddress);
                        }

                        // add any unique matches to the possibleAddressMatches List
                        addUniqueMatches(possibleAddressMatches, constraint);

                    } catch (IOException ignored) {
                        // If Geocoder fails to get any results, move along...

                    }
                    // Add all found prediction results to the list and return it
                    filterResults.values = possibleAddressMatches;
                    filterResults.count = possibleAddressMatches.size();
                    return filterResults;
                } else return filterResults;

            }

            /** Publish the filtered results so the adapter can update the view. */
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The list is cleared even when count is 0, so a query with no results shows an
                // empty list.
                addressResults.clear();
                if (filterResults.count > 0) {
                    // values is always an ArrayList from performFiltering when count is above 0.
                    addressResults.addAll((ArrayList<Address>) filterResults.values);
                }

                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getCount() {
        return addressResults.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.enter_address_alert_dialog_autocomplete_list_item, parent, false);

        TextView primaryTextView = convertView.findViewById(R.id.primary_text_view), secondaryTextView = convertView.findViewById(R.id.secondary_text_view);
        ImageView imageView = convertView.findViewById(R.id.imageView);
        Address address = getItem(position);

        // Split the address into the primary text [street address part], and secondary text [rest of address], if there is a comma in the address...
        // ...otherwise leave it whole and don't use the secondary row for anything.
        String[] addressParts = address.getAddressLine(0).split(",", 2);
        primaryTextView.setText(ActivityHelper.normalizeAddressText(addressParts[0].trim()));

        if (addressParts.length == 2) {
            secondaryTextView.setVisibility(View.VISIBLE);
            secondaryTextView.setText(addressParts[1].trim());
        } else secondaryTextView.setVisibility(View.GONE);

        // The icon shows where the suggestion came from: geocoder, order history or a custom address
        if (address.getUrl() == null)
            imageView.setImageResource(R.drawable.openstreetmap_logo);
        else
            if (address.getUrl().equals("0"))
                imageView.setImageResource(R.drawable.ic_history_clock_24dp);
            else
                imageView.setImageResource(R.drawable.baseline_edit_note_black_24);

        return convertView;
    }

    @Nullable
    @Override
    public Address getItem(int position) {
        return addressResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
