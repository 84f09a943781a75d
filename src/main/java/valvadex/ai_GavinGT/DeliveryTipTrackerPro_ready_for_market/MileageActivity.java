/*
 * Hosts a PayOptionsFragment for choosing a mileage option and saves it when the save button is
 * pressed. The fragment reports validity through ValidityListener, which sets optionChosen and the
 * save button's opacity. trySave asks the fragment to save, and returns RESULT_OK with an empty
 * intent, only while that flag is true. On recreation the restored fragment is reused rather than
 * added again.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.welcome_flow.PayOptionsFragment;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import com.skydoves.balloon.Balloon;

public class MileageActivity extends AppCompatActivity implements PayOptionsFragment.ValidityListener {

    /**
     * Starts false, so saving is refused until the fragment first reports valid input.
     */
    boolean optionChosen = false;
    ImageButton saveButton;
    Balloon tooltip;
    SharedPreferences prefs;

    /**
     * A refused save vibrates and shows a balloon anchored to the save button, kept in tooltip so
     * onStop can dismiss it.
     */
    private void trySave(PayOptionsFragment payOptionsFragment, View view) {
        if (optionChosen) { // only allow user to save if user has chosen a mileage option and filled out all the necessary fields.
            payOptionsFragment.saveMileageOption(false);
            // The intent carries no extras; the caller gets only RESULT_OK.
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            ActivityHelper.vibrate(this, 100);
            tooltip = ActivityHelper.showBalloonTip(this, view, "Choose a mileage option and fill out all necessary information before saving.");
        }
    }

    @Override
    public void onValidityChanged(boolean isValid) {
        optionChosen = isValid;
        if (isValid) {
            // The button stays clickable when dimmed; trySave decides from optionChosen.
            saveButton.setAlpha(1f);
        } else {
            saveButton.setAlpha(0.3f);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Runs for a newly added fragment and for one the fragment manager restores, so the
        // listener is set on either path.
        if (fragment instanceof PayOptionsFragment) {
            ((PayOptionsFragment) fragment).setValidityListener(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ActivityHelper.applyThemePreference(prefs);
        super.onCreate(savedInstanceState);
        ActivityHelper.applyStatusAndNavBarStyle(this);
        setContentView(R.layout.activity_mileage);
        setTitle("Mileage rate");
        Toolbar toolbar = findViewById(R.id.top_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        saveButton = findViewById(R.id.save_mileage_option_button);
        // After recreation the fragment manager restores the fragment, so adding another would
        // duplicate it; the save button saves the restored one.
        if (savedInstanceState != null) {
            // The save button is rebound to the fragment found in the container, since this new
            // activity holds no other reference to it.
            PayOptionsFragment restored = (PayOptionsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            saveButton.setOnClickListener(view -> { trySave(restored, view); });
            return;
        }

        PayOptionsFragment payOptionsFragment = new PayOptionsFragment();
        Bundle extras = new Bundle();
        extras.putBoolean("viewingWelcomeFlowVersion", false);
        payOptionsFragment.setArguments(extras);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, payOptionsFragment);
        fragmentTransaction.commit();
        saveButton.setOnClickListener(view -> { trySave(payOptionsFragment, view); });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts as Back without setting a result, so the caller receives RESULT_CANCELED.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissed on stop so the balloon does not outlive the window.
        if (tooltip != null) {
            tooltip.dismiss();
        }
    }
}
