/*
 * Lets the user pick a spot on a map and hands it back to the calling activity as address text
 * plus coordinates. onCreate reads optional preset coordinates, preset bounds and order data from
 * the launching intent, then waits for the map. onMapReady styles the map and asks for the fine
 * location permission, and a grant starts location updates whose first fix centers the camera. The
 * select button reverse-geocodes the camera center and opens a confirm dialog, from which the user
 * returns the geocoded address or switches to a dialog for custom address text. One alertDialog
 * field holds whichever dialog is showing, so each new dialog dismisses the previous one.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.place_pickers;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.ActivityHelper;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.List;

/**
 * Serves as its own map-ready and camera-move listener, so the fields below are filled across
 * onCreate, onMapReady and the permission callback rather than all at once.
 */
public class PickLocationFromMapActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener {

  static final String logTag = PickLocationFromMapActivity.class.getSimpleName();

  /**
   * Null until onMapReady runs; onSelectLocationClicked checks for that before reading the camera.
   */
  private GoogleMap map;
  /**
   * Hidden after each recentering and shown again when the camera starts moving once a device
   * location is known.
   */
  LinearLayout zoomOutLayout;

  /**
   * Shared by the permission, confirm and custom-address dialogs; each show method dismisses the
   * old one before replacing it.
   */
  AlertDialog alertDialog;
  SharedPreferences preferences;

  /**
   * Read from the launching intent (-1 when absent) and both values are copied unchanged into
   * whichever result intent is returned.
   */
  int upcomingOrderNumber;
  String newUnitNumber;

  /**
   * Created in startLocationUpdates. A non-null locationCallback means updates were started at
   * least once, which onStart and onStop use as their signal.
   */
  FusedLocationProviderClient fusedLocationClient;
  LocationCallback locationCallback;
  /**
   * Null until the first fix arrives; the callback uses that null to decide to center the map
   * once.
   */
  Location lastLocation;

  /**
   * presetLatLng is set only when both coordinate extras are present, and presetBounds only when
   * southwestLatitude is present.
   */
  LatLng presetLatLng;
  LatLngBounds presetBounds;

  // listen for EditText return key
  private boolean handleEditorAction(TextView v, int actionId, KeyEvent event) {
    // The Done key on the second custom-address field presses SAVE only while SAVE is enabled;
    // both branches return true, so the key event is consumed either way.
    if (alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled() &&
            actionId == EditorInfo.IME_ACTION_DONE) {
      alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick();
      return true;
    }
    return true;
  }

  private void onEnablePermissionClicked(boolean permissionDeniedByUser, DialogInterface dialog, int which) {
    // True when it comes from a denied permission result, so the user is sent to this app's system
    // settings page instead of being asked again.
    if (permissionDeniedByUser) {
      Intent intent = new Intent();
      intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      Uri uri = Uri.fromParts("package", getPackageName(), null);
      intent.setData(uri);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } else {
      // Asks again with the same request code 33 that checkLocationPermission uses; the answer
      // comes back through onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this,
              new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
              33);
    }
  }

  private void onDeclinePermissionClicked(DialogInterface dialog, int which) {
    alertDialog.dismiss();
  }
  /**
   * A preset point from the intent wins over the device fix. The camera first goes to that point
   * at zoom 17; with preset bounds that move is then replaced by a bounds fit, otherwise the same
   * point move is repeated. Animated moves take 450 ms.
   */
  private void centerMapOnLocation(boolean animateTransition) {

    // Center on the preset location, or else on the last known device location
    LatLng focusOnThis = null;

    if (presetLatLng == null) {
      focusOnThis = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
    } else {
      focusOnThis = presetLatLng;
    }
    if (animateTransition) {
      map.animateCamera(CameraUpdateFactory
                      .newLatLngZoom(focusOnThis, 17),
              450,
              null);
    } else {
      map.moveCamera(CameraUpdateFactory
              .newLatLngZoom(focusOnThis, 17));
    }

    if (presetBounds == null) {

      if (presetLatLng == null) {
        // Center on the last known device location.
        focusOnThis = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
      } else {
        // center on the preset LatLng passed in the intent
        focusOnThis = presetLatLng;
      }

      if (animateTransition) {
        map.animateCamera(CameraUpdateFactory
                        .newLatLngZoom(focusOnThis, 17),
                450,
                null);
      } else {
        map.moveCamera(CameraUpdateFactory
                .newLatLngZoom(focusOnThis, 17));
      }


    } else {
      // Fits the bounds into the screen width and into the screen height less the search bar's
      // measured height and 20 px. Padding is a tenth of screen height, so a 2400 px tall screen
      // gives 240 px around the bounds. This bounds move is never animated.
      map.moveCamera(CameraUpdateFactory
              .newLatLngBounds(presetBounds,
                      getResources().getDisplayMetrics().widthPixels, // full width of device viewport
                      getResources().getDisplayMetrics().heightPixels // full height of device viewport
                              - findViewById(R.id.search_bar_text_view).getMeasuredHeight()
                              - 20,
                      (getResources().getDisplayMetrics().heightPixels
                              / 10))); // padding around the bounds
    }
    zoomOutLayout.setVisibility(View.GONE);
  }
  /**
   * The rationale dialog shows only when the platform reports an earlier denial; otherwise the
   * system prompt appears at once.
   */
  private void checkLocationPermission() {
    // show the rationale or request the location permission
    if (ActivityCompat.shouldShowRequestPermissionRationale(
            this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
      showPermissionRationale(false);
    } else {
      ActivityCompat.requestPermissions(
              this,
              new String[]{Manifest.permission.ACCESS_FINE_LOCATION,},
              33);
    }
  }

  /**
   * Uses buttons from its own layout instead of builder buttons, so each click handler is wired by
   * view id below.
   */
  private void showConfirmAddressDialog(Address address) {
    if (alertDialog != null) {
      alertDialog.dismiss();
    }

    LayoutInflater factory = LayoutInflater.from(this);
    final View alertDialogLayout = factory.inflate(R.layout.confirm_address_chosen_from_map_alert_dialog_layout,
            findViewById(R.id.confirm_address_chosen_from_map_alert_dialog_root_layout));

    Spanned spanned = Html.fromHtml("If the above address is correct, press " +
            ActivityHelper.boldColoredText(this, "CONFIRM") + ".<br /><br />" +
            "If the address is incorrect, press " +
            ActivityHelper.boldColoredText(this, "CUSTOM") + " to create a " +
            "custom address. You'll then be prompted to define custom address text to be associated " +
            "with the location you selected.");

    TextView message = alertDialogLayout.findViewById(R.id.message_textView);
    message.setText(spanned);

    String address_string = ActivityHelper.normalizeAddressText(address.getAddressLine(0));
    // Splits once at the first ", ", so "12 Main St, Springfield, IL" becomes "12 Main St" and
    // "Springfield, IL"; an address without ", " gives one part and no second line.
    String[] routeStreetNumberAndMunicipality = address_string.split("\\, ", 2);

    TextView address_textView = alertDialogLayout.findViewById(R.id.address_textView);
    address_textView.setText(routeStreetNumberAndMunicipality[0] +
            ((routeStreetNumberAndMunicipality.length == 2) ? "\n" + routeStreetNumberAndMunicipality[1] : ""));

    AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
    alertBox.setTitle("Confirm address");

    // CONFIRM returns the full normalized string with the Address coordinates, CUSTOM swaps to the
    // custom dialog, and cancel only dismisses.
    alertDialogLayout.findViewById(R.id.confirm_button).setOnClickListener(v -> returnChosenAddress(address_string, address, v));
    alertDialogLayout.findViewById(R.id.cancel_button).setOnClickListener(v -> onCancelClicked(v));
    alertDialogLayout.findViewById(R.id.custom_button).setOnClickListener(v -> onCustomAddressClicked(address, v));

    alertBox.setView(alertDialogLayout);
    alertDialog = alertBox.create();
    ActivityHelper.styleDialogWindow(alertDialog, this);
    alertDialog.show();
  }

  /**
   * Prefills the two fields from the same one-time split as the confirm dialog, trimmed, so the
   * user edits the geocoded text rather than starting empty.
   */
  private void showCustomAddressDialog(Address address) {

    if (alertDialog != null) {
      alertDialog.dismiss();
    }

    LayoutInflater factory = LayoutInflater.from(this);
    final View alertDialogLayout = factory.inflate(R.layout.enter_custom_address_alert_dialog_layout,
            findViewById(R.id.enter_custom_address_alert_dialog_root_layout));

    String address_string = ActivityHelper.normalizeAddressText(address.getAddressLine(0));
    String[] routeStreetNumberAndMunicipality = address_string.split("\\, ", 2);

    EditText firstLineEditText = alertDialogLayout.findViewById(R.id.custom_address_first_line_editText);
    firstLineEditText.setText(routeStreetNumberAndMunicipality[0].trim());
    firstLineEditText.requestFocus();

    EditText secondLineEditText = alertDialogLayout.findViewById(R.id.custom_address_second_line_editText);
    secondLineEditText.setText((routeStreetNumberAndMunicipality.length == 2) ?
            routeStreetNumberAndMunicipality[1].trim() : "");

    // Shared by both fields. SAVE is enabled at full opacity only while both fields are non-empty;
    // otherwise it is disabled and dimmed to 0.2. The setAlpha flag makes any nested call during a
    // run return at once.
    TextWatcher textWatcher = new TextWatcher() {
      boolean setAlpha = false;

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      public void afterTextChanged(Editable s) {

        if (setAlpha) return;
        setAlpha = true;

        if (!firstLineEditText.getText().toString().isEmpty() &&
                !secondLineEditText.getText().toString().isEmpty()) {

          // enable save button
          alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
          alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(1f);

        } else {

          // disable save button
          alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
          alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAlpha(.2f);
        }
        setAlpha = false;
      }
    };

    // Added after the prefill, so setting the initial text does not run the watcher.
    firstLineEditText.addTextChangedListener(textWatcher);
    secondLineEditText.addTextChangedListener(textWatcher);

    AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
    alertBox.setTitle("Create custom address");
    // BACK rebuilds the confirm dialog from the same Address; CANCEL has no listener and only
    // closes the dialog.
    alertBox.setPositiveButton("SAVE", (dialog, which) -> saveCustomAddress(firstLineEditText, secondLineEditText, address, dialog, which));
    alertBox.setNeutralButton("BACK", (dialog, which) -> onBackToConfirmClicked(address, dialog, which));
    alertBox.setNegativeButton("CANCEL", null);


    alertBox.setView(alertDialogLayout);
    alertDialog = alertBox.create();
    ActivityHelper.styleDialogWindow(alertDialog, this);
    alertDialog.show();

    // Wired after show because handleEditorAction reads the positive button, which an AlertDialog
    // creates only when shown.
    secondLineEditText.setOnEditorActionListener((v, actionId, event) -> handleEditorAction(v, actionId, event));

    // set imeOption to move down list of text inputs
    firstLineEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    // Raw text input keeps a single-line keyboard, so the IME action keys set here show as Next
    // and Done.
    firstLineEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);

    secondLineEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
    secondLineEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
  }

  /**
   * Decline only closes the dialog; the map stays usable without a device location.
   */
  private void showPermissionRationale(boolean permissionDeniedByUser) {
    if (alertDialog != null) {
      alertDialog.dismiss();
    }

    AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
    alertBox.setPositiveButton("Enable permission", (dialog, which) -> onEnablePermissionClicked(permissionDeniedByUser, dialog, which));
    alertBox.setNegativeButton("Decline permission", (dialog, which)
            -> onDeclinePermissionClicked(dialog, which));

    String permissionTitle, permissionMessage;

    permissionTitle = "App needs Location permission";
    permissionMessage = "In order to display your current position, this app requires you to enable the Location permission.";

    alertBox.setTitle(permissionTitle);
    alertBox.setMessage(permissionMessage);
    alertDialog = alertBox.create();
    alertDialog.show();
  }

  /**
   * Expects the map field to be assigned already, since the listener and style calls go through
   * it.
   */
  private void setupMap(GoogleMap googleMap) {
    // Disable map toolbar pull-up when marker tapped
    googleMap.getUiSettings().setMapToolbarEnabled(false);
    // listen for when the camera starts moving
    map.setOnCameraMoveStartedListener(this);

    // Disable map's My Location button
    googleMap.getUiSettings().setMyLocationButtonEnabled(false);

    // Apply custom theme if system is in dark mode
    if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
      try {
        // Customise the styling of the base map using a JSON object defined in a raw resource file.
        map.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(this, R.raw.map_dark_theme));
      } catch (Resources.NotFoundException e) {
        // A missing style resource is only logged, and the map keeps its default look.
        FirebaseCrashlytics.getInstance().log("dark theme couldn't be applied to map");
      }
    }
  }

  private void startLocationUpdates() {

    // Updates run on the calling thread's looper, which is the main thread here because this is
    // reached from the permission result callback or onStart. A callback left from an earlier
    // start, such as a second grant, is removed first, so callbacks never stack.
    if (locationCallback != null) fusedLocationClient.removeLocationUpdates(locationCallback);
    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

    locationCallback = new LocationCallback() {
      @Override
      public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);

        // Center the map only when the first location arrives
        boolean animateTransitionsToBoundsOrLocation = (lastLocation == null) ? true : false;
        // The flag is read before lastLocation is overwritten; later fixes update lastLocation
        // without moving the camera.
        lastLocation = locationResult.getLastLocation();

        if (animateTransitionsToBoundsOrLocation) {
          centerMapOnLocation(false);
        }
      }
    };

    LocationRequest locationRequest = LocationRequest.create();
    // Asks for a high-accuracy fix about every 1.5 seconds.
    locationRequest.setInterval(1500);
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    try {
      fusedLocationClient.requestLocationUpdates(
              locationRequest, // LocationRequest
              locationCallback, // LocationCallback
              Looper.myLooper() // Looper
      );
    } catch (SecurityException e) {
      // locationCallback is already set here, so onStart will try to request updates again.
      Log.e(logTag, "Lost location permission. Could not request updates. " + e);
    }
  }


  // click event for zoomout imageButton
  private void onZoomOutClicked(View v) {
    centerMapOnLocation(true);
  }

  private void onSelectLocationClicked(View v) {

    // Buttons work before the map loads, so this guard reports a snackbar and logs instead of
    // reading a null map.
    if (map == null) {
      ActivityHelper.showSnackbar(this, null, 4500, true, new SpannableString("Map is not loaded."), false, "DISMISS", null);
      ActivityHelper.logError(logTag, new Exception("Map is not loaded"), "");
      return;
    }

    LatLng cameraTarget = map.getCameraPosition().target;
    Geocoder geocoder = new Geocoder(this);
    List<Address> list;

    try {

      //get the user-selected address for the latitude and longitude coordinates using the geocoder
      list = geocoder.getFromLocation(
              cameraTarget.latitude,
              cameraTarget.longitude,
              1);

      // Asks for one result at the camera center; an empty or null list shows nothing.
      if (list != null && list.size() > 0) {
        Address address = list.get(0);
        showConfirmAddressDialog(address);
      }
    } catch (IOException ex) {
      //notify user if can't get address due to network and/or google server error
      ActivityHelper.showSnackbar(this, null, 6000, true, new SpannableString("Can't contact Google database. Check your network connection and try again."), false, "DISMISS", null);
    }
  }

  private void returnChosenAddress(String addressString, Address address, View view) {
    Intent returnedIntent = new Intent();
    //Pass on the address string, along with the original upcomingOrderNumber
    returnedIntent.putExtra("addressString", addressString);
    // Coordinates come from the geocoded Address, not the camera target, so they can differ
    // slightly from where the user aimed.
    returnedIntent.putExtra("latitude", address.getLatitude());
    returnedIntent.putExtra("longitude", address.getLongitude());
    returnedIntent.putExtra("upcomingOrderNumber", upcomingOrderNumber);
    returnedIntent.putExtra("newUnitNumberString", newUnitNumber);
    // Marks the address as geocoded; saveCustomAddress sends the same keys with this flag true.
    returnedIntent.putExtra("isCustomAddress", false);
    setResult(Activity.RESULT_OK, returnedIntent);
    finish();
  }

  private void onCancelClicked(View view) {
    if (alertDialog != null) {
      alertDialog.dismiss();
    }
  }

  private void onCustomAddressClicked(Address address, View view) {
    showCustomAddressDialog(address);
  }

  /**
   * The first line loses commas and has newlines turned into spaces before normalizeAddressText,
   * so "12 Main St, Apt 4" becomes "12 Main St Apt 4". The second line keeps commas, and the two
   * are joined with ", " only when the second is non-empty.
   */
  private void saveCustomAddress(EditText first, EditText second, Address address, DialogInterface dialog, int which) {

    String firstString = ActivityHelper.normalizeAddressText(first.getText().toString().replace(",", "").replace("\n", " ").trim());
    String secondString = second.getText().toString().replace("\n", " ").trim();

    String addressString = firstString +

            (secondString.isEmpty() ? "" : ", " + secondString);

    Intent intent = new Intent();
    //Pass on the address string, along with the original upcomingOrderNumber
    intent.putExtra("addressString", addressString);
    // Pass on latitude and longitude
    intent.putExtra("latitude", address.getLatitude());
    intent.putExtra("longitude", address.getLongitude());
    intent.putExtra("upcomingOrderNumber", upcomingOrderNumber);
    intent.putExtra("newUnitNumberString", newUnitNumber);
    // indicate this is a custom (alias) address
    intent.putExtra("isCustomAddress", true);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  private void onBackToConfirmClicked(Address address, DialogInterface dialog, int which) {
    showConfirmAddressDialog(address);
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    // Assigned before setupMap, which uses the field, and before the permission check so a grant
    // finds a non-null map.
    map = googleMap;
    setupMap(googleMap);
    checkLocationPermission();
  }

  @Override
  public void onCameraMoveStarted(int reason) {
    // show the zoom-out control once a device location is known
    if (lastLocation != null) zoomOutLayout.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Check which request we're responding to
    if (requestCode == 1441) {
      // Make sure the request was successful
      if (resultCode == RESULT_OK) {
        Intent returnedIntent = getIntent();
        returnedIntent.putExtras(data.getExtras());
        setResult(Activity.RESULT_OK, returnedIntent);
        finish();
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Preferences are read and the theme applied before super.onCreate.
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    ActivityHelper.applyThemePreference(preferences);
    super.onCreate(savedInstanceState);
    ActivityHelper.applyStatusAndNavBarStyle(this);

    // Retrieve the content view that renders the map.
    setContentView(R.layout.activity_pick_location_from_map);

    setTitle("Pick location from map");

    setSupportActionBar(findViewById(R.id.top_toolbar));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    upcomingOrderNumber = getIntent().getIntExtra("upcomingOrderNumber", -1);
    newUnitNumber = getIntent().getStringExtra("newUnitNumberString");

    // Extract latitude and longitude
    double presetLatitude = getIntent().getDoubleExtra("latitude", -999.0);
    double presetLongitude = getIntent().getDoubleExtra("longitude", -999.0);
    // if not default value, this is a preset LatLng, so we should honor it
    if (presetLatitude != -999 && presetLongitude != -999) {
      presetLatLng = new LatLng(presetLatitude, presetLongitude);
    }
    double southwestLatitude = getIntent().getDoubleExtra("southwestLatitude", -999.0);
    double southwestLongitude = getIntent().getDoubleExtra("southwestLongitude", -999.0);
    double northeastLatitude = getIntent().getDoubleExtra("northeastLatitude", -999.0);
    double northeastLongitude = getIntent().getDoubleExtra("northeastLongitude", -999.0);


    // Only southwestLatitude is tested; the other three corners are used as read.
    if (southwestLatitude != -999) {
      presetBounds = new LatLngBounds(new LatLng(southwestLatitude, southwestLongitude), new LatLng(northeastLatitude, northeastLongitude));
    }

    // Retrieve button references
    zoomOutLayout = findViewById(R.id.zoom_out_image_button_linear_layout);
    // Recenters with animation, restoring the preset or device view after the user pans.
    zoomOutLayout.setOnClickListener(v -> onZoomOutClicked(v));
    findViewById(R.id.select_this_location_button).setOnClickListener(v -> onSelectLocationClicked(v));

    // Register Map Fragment to get notified when map is ready
    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
    // onMapReady is called later, once the map is available.
    mapFragment.getMapAsync(this);
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // The toolbar up arrow acts as back, which finishes without setting a result.
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Both arrays are empty when the request was interrupted, and nothing is done.
    if (permissions.length == 0 || grantResults.length == 0) {
      return;
    }

    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

      // Location is used only once the map exists; the blue dot layer is enabled only after the
      // permission is checked again.
      if (map != null) {
        // Update location layer
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
          map.setMyLocationEnabled(true);
        }
        startLocationUpdates();
      }
    } else {

      // Opens the rationale dialog in settings mode, so Enable permission leads to the app details
      // page.
      showPermissionRationale(true);
    }
  }


  @Override
  protected void onStart() {
    super.onStart();
    // Location updates removed in onStop start again once a grant has started them.
    if (locationCallback != null) startLocationUpdates();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Dismissed so no dialog stays attached to the stopped activity.
    if (alertDialog != null) {
      alertDialog.dismiss();
    }
    // Pairs with onStart, so updates stop while the activity is not visible.
    if (locationCallback != null) fusedLocationClient.removeLocationUpdates(locationCallback);
  }
}
