/*
 * Lets the user search for an address and returns the chosen one to the caller. Each edit
 * lowercases and trims the query, shows the clear button only when the query is non-empty, and
 * passes the query to AddressAutocompleteAdapter's filter. Tapping a row puts the address's first
 * line and its coordinates into a RESULT_OK intent and finishes. The back arrow finishes without
 * setting a result, and the clear button empties both the results and the text.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.place_pickers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.ActivityHelper;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.AddressAutocompleteAdapter;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

public class PickAddressFromListActivity extends AppCompatActivity {

    EditText searchEditText;
    ListView listView;
    SharedPreferences preferences;
    ImageButton clearButton;
    AddressAutocompleteAdapter addressAdapter;

    private void closeActivity(View v) {
        finish();
    }

    private void onAddressSelected(AdapterView<?> parent, View v, int position, long id) {
        // The row position indexes addressResults directly, so the list rows must follow that
        // list's order.
        Address address = addressAdapter.addressResults.get(position);
        Intent intent = new Intent();

        // The caller reads these three extra keys from the result intent.
        intent.putExtra("addressString", address.getAddressLine(0));
        intent.putExtra("latitude", address.getLatitude());
        intent.putExtra("longitude", address.getLongitude());

        setResult(RESULT_OK, intent);
        finish();
    }

    private void clearSearch(View v) {
        // v is the clear button, so the button hides itself.
        v.setVisibility(View.INVISIBLE);
        //Clear the list
        addressAdapter.addressResults.clear();
        addressAdapter.notifyDataSetChanged();
        // Setting empty text fires afterTextChanged, which hides the button again and filters with
        // an empty string.
        searchEditText.setText("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ActivityHelper.applyThemePreference(preferences);
        super.onCreate(savedInstanceState);
        ActivityHelper.applyStatusAndNavBarStyle(this);
        setContentView(R.layout.activity_pick_address_from_list);

        findViewById(R.id.left_arrow_button).setOnClickListener(this::closeActivity);

        clearButton = findViewById(R.id.clear_button);
        //Clear button functionality
        searchEditText = (findViewById(R.id.pick_address_from_list_edit_text));
        searchEditText.requestFocus();
        // The watcher reads addressAdapter only when it fires, and that field is assigned further
        // down in this method.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                // For example, "  Main St " becomes "main st" before the visibility check and the
                // filter call.
                String searchString = text.toString().toLowerCase().trim();
                if (searchString.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
                addressAdapter.getFilter().filter(searchString);
            }
        });
        // Get the list view.
        listView = (findViewById(R.id.pick_address_from_list_list_view));
        addressAdapter = new AddressAutocompleteAdapter(this, searchEditText, preferences, null);

        listView.setEmptyView(findViewById(R.id.empty_view));
        listView.setAdapter(addressAdapter);

        //When list item is selected go back and send address and Lat/lon back to the caller
        listView.setOnItemClickListener((parent, v, position, id) -> onAddressSelected(parent, v, position, id));

        clearButton.setOnClickListener(this::clearSearch);
    }
}
