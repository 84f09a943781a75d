package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.android.gms.maps.model.LatLng;

/**
 * Dialog showing the chosen address on a map. Confirm returns it to the activity as the result and
 * finishes the activity; Change Address only closes the dialog.
 */
public class ConfirmAddressDialogFragment extends DialogFragment implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnMarkerClickListener {
    // Creates the dialog for the given address and coordinates
    public static ConfirmAddressDialogFragment newInstance(String addressString, double latitude, double longitude)
    {
        ConfirmAddressDialogFragment fragment = new ConfirmAddressDialogFragment();
        Bundle args = new Bundle();
        args.putString("addressString", addressString);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        fragment.setArguments(args);
        return fragment;
    }

    private GoogleMap map;
    LinearLayout zoomButtonLayout;
    LatLng markerPosition;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Sets up the map only the first time it is delivered; later calls are ignored.
        if (map != null) return;
        map = googleMap;
        map.setOnCameraMoveStartedListener(this);
        map.setOnMarkerClickListener(this);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // Apply the dark theme style to the map fragment if device is in night mode
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            try {
                // Set dark theme on map
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.map_dark_theme));
            } catch (Resources.NotFoundException e) {
                // A missing style resource only logs the problem, and the map keeps its default
                // look.
                FirebaseCrashlytics.getInstance().log("dark theme couldn't be applied to map");
            }
        }

        // Zoom level 15 here must match the zoom-out button so it goes back to the same view.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(markerPosition, 15));
        // Add a marker for the selected address
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(markerPosition);
        map.addMarker(markerOptions);

        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        zoomButtonLayout.setVisibility(View.GONE);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        zoomButtonLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Disable the default behavior of moving the camera to the center of the marker when clicked
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        View rootView = inflater.inflate(R.layout.confirm_address_on_map_alert_dialog, container, false);
        // Retrieve the arguments passed to the fragment and set the desired view items to the values
        Bundle args = getArguments();// Retrieve the address string, and latitude and longitude values from the arguments bundle
        // Needs the arguments from newInstance; without them args is null and this fails.
        String addressString = args.getString("addressString");
        double latitude = args.getDouble("latitude");
        double longitude = args.getDouble("longitude");
        markerPosition = new LatLng(latitude, longitude);

        String[] addressParts = addressString.split(",", 2);

        TextView addressLineOneView = rootView.findViewById(R.id.address_line_1_textView);
        addressLineOneView.setText(addressParts[0].trim());
        TextView addressLineTwoView = rootView.findViewById(R.id.address_line_2_textView);

        if (addressParts.length == 2) {
            addressLineTwoView.setText(addressParts[1].trim());
            addressLineTwoView.setVisibility(View.VISIBLE);
        } else addressLineTwoView.setVisibility(View.GONE);

        rootView.findViewById(R.id.confirm_button).setOnClickListener(v -> onConfirm(addressString, activity, v));
        rootView.findViewById(R.id.change_address_button).setOnClickListener(this::onChangeAddress);
        zoomButtonLayout = rootView.findViewById(R.id.zoom_out_image_button_linear_layout);
        zoomButtonLayout.setOnClickListener(this::onZoomOut);


        return rootView;
    }

    // This method is called when the "Confirm" button is clicked

    private void onConfirm(String addressString, FragmentActivity activity, View v) {
        // Set the result of the activity to the confirmed address string and latitude and longitude values
        Intent intent = new Intent();
        intent.putExtra("addressString", addressString);
        intent.putExtra("latitude", markerPosition.latitude);
        intent.putExtra("longitude", markerPosition.longitude);
        // Dismiss the map and close the fragment
        dismiss();
        // The result is set before finish so the calling activity receives the address and
        // coordinates.
        activity.setResult(Activity.RESULT_OK, intent);
        if (!activity.isFinishing() && !activity.isDestroyed())

            activity.finish();
    }

    // This method is called when the "Change Address" button is clicked
    private void onChangeAddress(View v) {
        // Dismiss the map and close the fragment
        dismiss();
    }

    // This method is called when the "Zoom Out" button is clicked
    private void onZoomOut(View v) {
        // Animate the camera back to the marker at the default zoom level
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(markerPosition, 15));
        zoomButtonLayout.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        // Width is set in onStart because the dialog window exists only by then; without it the
        // dialog would take its default narrower width.
        Window window = requireDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set up the map
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.alert_dialog_map);
        mapFragment.getMapAsync(this);
    }
}
