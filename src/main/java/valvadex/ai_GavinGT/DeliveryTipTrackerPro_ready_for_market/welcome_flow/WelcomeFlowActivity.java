/*
 * Runs first-launch setup as three pager pages: welcome, store address and pay options, moved
 * through by the left and right buttons and the back key. The right button's action depends on the
 * page; on the address page it opens CustomAutoCompleteActivity, whose result onActivityResult
 * stores in storeAddress. PayOptionsFragment reports through onValidityChanged whether Done may
 * proceed. completeFlow saves the mileage option and store address, marks the flow finished in
 * shared preferences and starts MainActivity in a fresh task.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.welcome_flow;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.ActivityHelper;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.MainActivity;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.DebouncedClickListener;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerDbHelper;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.place_pickers.CustomAutoCompleteActivity;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

import com.google.android.material.tabs.TabLayout;
import com.skydoves.balloon.Balloon;

import java.util.Locale;

public class WelcomeFlowActivity extends AppCompatActivity implements PayOptionsFragment.ValidityListener {
    
    SharedPreferences preferences;
    NonSwipeableViewPager viewPager;
    Button leftButton;
    Button rightButton;
    Animation bounceAnimation;
    AlertDialog dialog;
    Address storeAddress;
    ProgressBar progressBar;
    Balloon balloon;
    /**
     * Set only by onValidityChanged; it gates the Done button on the last page.
     */
    boolean canProceed = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // This styling runs before super.onCreate, and only above API 26. In night mode it clears
        // the light status and navigation bar flags, so system icons are drawn light rather than
        // dark.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.O) {
            View decorView = getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_YES:
                    uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    break;
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    break;
            }
            decorView.setSystemUiVisibility(uiOptions);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatusBar));
            getWindow().setNavigationBarColor(Color.parseColor("#0e3668"));
        }
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_flow);
        
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // ViewInsetsListener runs the container's default inset handling and returns the same
        // insets unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.container), ViewInsetsListener.INSTANCE);
        
        // Hide tab dots if screen size is too small
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if (ActivityHelper.pxToDp(displayMetrics.heightPixels, this) < 650)
            findViewById(R.id.welcome_flow_tab_dots).setVisibility(View.GONE);
        
        progressBar = findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
        
        // Setup fragment view pager with adapter -----------------------------------------------------------------------------------------------------------
        viewPager = findViewById(R.id.welcome_flow_view_pager);
        WelcomePagerAdapter pagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The listener uses leftButton and rightButton, which are assigned further down in
        // onCreate, so no page change may happen before onCreate finishes. On every page change it
        // hides the spinner and relabels the buttons.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            
            @Override
            public void onPageSelected(int position) {
                progressBar.setVisibility(View.INVISIBLE);
                
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        // Page 0 leaves rightButton's visibility and animation as they are;
                        // onBackPressed restarts the bounce when returning here.
                        leftButton.setVisibility(View.INVISIBLE);
                        rightButton.setAlpha(1f);
                        rightButton.setText("Next");
                        break;
                    case 1:
                        rightButton.setVisibility(View.VISIBLE);
                        rightButton.clearAnimation();
                        rightButton.setAlpha(1f);
                        rightButton.setText("Choose\nstore address");
                        leftButton.setVisibility(View.VISIBLE);
                        leftButton.setText("Skip\nfor now");
                        break;
                    case 2:
                        // Alpha is not reset here because onValidityChanged sets it for this page.
                        rightButton.setVisibility(View.VISIBLE);
                        rightButton.setText("Done");
                        leftButton.setVisibility(View.VISIBLE);
                        leftButton.setText("Skip\nfor now");
                        break;
                }
            }
            
            @Override
            public void onPageScrollStateChanged(int state) { }
        });
        
        // Setup tab layout with dots and tie into view pager -----------------------------------------------------------------------------------------------
        TabLayout tabLayout = findViewById(R.id.welcome_flow_tab_dots);
        tabLayout.setupWithViewPager(viewPager);
        
        // Disable touch interactions with tab dots in the tab layout
        LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));
        for(int i = 0; i < tabStrip.getChildCount(); i++) {
            // Each dot swallows its touch events, so tapping a dot cannot jump pages.
            tabStrip.getChildAt(i).setOnTouchListener((v, event) -> true);
        }
        
        // Setup skip button --------------------------------------------------------------------------------------------------------------------------------
        leftButton = findViewById(R.id.left_button);
        leftButton.setOnClickListener(this::onLeftButtonClick);
        
        bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);
        // BounceInterpolator holds the end state for most of each pass and then overshoots;
        // REVERSE plays alternate repeats backward.
        bounceAnimation.setInterpolator(new BounceInterpolator());
        bounceAnimation.setRepeatMode(Animation.REVERSE);
        
        // Setup next/done button ---------------------------------------------------------------------------------------------------------------------------
        rightButton = findViewById(R.id.right_button);
        // The bounce first draws attention to Next on page 0. It is cleared on page 1 and
        // restarted by onValidityChanged or onBackPressed.
        rightButton.startAnimation(bounceAnimation);
        rightButton.setOnClickListener(new DebouncedClickListener(500) {
            @Override
            public void onDebouncedClick(View v) {
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        viewPager.setCurrentItem(1);
                        break;
                    case 1:
                        // While the picker is open, the button is hidden and the spinner shown.
                        // onActivityResult hides the spinner and re-shows the button on cancel.
                        // Request code 1442 must match the check there.
                        rightButton.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        Intent intent = new Intent(WelcomeFlowActivity.this, CustomAutoCompleteActivity.class);
                        startActivityForResult(intent, 1442);
                        break;
                    case 2:
                        // When canProceed is false, a balloon tip is shown instead. It is kept in
                        // a field so onStop can dismiss it.
                        if (canProceed)
                            completeFlow(false);
                        else {
                            balloon = ActivityHelper.showBalloonTip(WelcomeFlowActivity.this, v, "Choose a mileage option and fill out all necessary information before continuing.");
                            ActivityHelper.vibrate(WelcomeFlowActivity.this, 100);
                        }
                        break;
                }
            }
        });
        
    
    } // onCreate()!
    
    /**
     * Creates a new fragment per position. getCount limits positions to 0 through 2, so the
     * default branch only serves 2. FragmentPagerAdapter tags each fragment it adds with the pager
     * id and position; completeFlow rebuilds that tag to find the pay-options page.
     */
    static class WelcomePagerAdapter extends FragmentPagerAdapter {
        
        /**
         * The fragment manager and BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT are passed to the superclass.
         */
        WelcomePagerAdapter(FragmentManager fragmentManager) { super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT); }
        
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new WelcomePageFragment();
                case 1:
                    return new StoreAddressPageFragment();
                case 2:
                default:
                    return new PayOptionsFragment();
            }
        }
        
        @Override
        public int getCount() { return 3; }
        
    } // WelcomePagerAdapter!
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // storeAddress and canProceed are not written to the saved state, so after recreation they
        // hold their initial values.
        viewPager.setCurrentItem(0); // Always restart from the first page
    }
    
    private void onLeftButtonClick(View view) {
        
        // The left button is invisible on page 0, so only pages 1 and 2 are handled. Skipping on
        // page 2 finishes the flow without checking canProceed.
        switch (viewPager.getCurrentItem()) {
            case 1:
                viewPager.setCurrentItem(2);
                storeAddress = null; // Set to null because user pressed "Skip"
                break;
            case 2:
                completeFlow(true);
                break;
        }
    }
    
    private void completeFlow(boolean skipping) {
        // Save the mileage option from the last page --------------------------
        PayOptionsFragment payOptionsFragment = (PayOptionsFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.welcome_flow_view_pager + ":" + viewPager.getCurrentItem());
        if (viewPager.getCurrentItem() == 2 && payOptionsFragment != null) {
            // The mileage option, store address and completion flag are all saved before
            // MainActivity starts.
            payOptionsFragment.saveMileageOption(skipping);
            saveStoreAddress();
            
            preferences.edit()
                .putBoolean("user-completed-welcome-flow", true)
            .apply();
            
            // Go to the main landing activity, in a new task without the finished flow
            Intent intent = new Intent(WelcomeFlowActivity.this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK removes this activity from the task, so Back from
            // MainActivity cannot return to the flow.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // Reached when the pager is not on page 2 or the fragment is not found; the flow stays
            // open.
            ActivityHelper.showToast(WelcomeFlowActivity.this, "welcomeFlowPage4Fragment is null. This should never happen. Please contact me at support@mail.example.",  Toast.LENGTH_LONG, 3);
            ActivityHelper.vibrate(WelcomeFlowActivity.this, 100);
        }
    }
    
    private void saveStoreAddress() {
        // A skipped or cleared address leaves both the database and the current-store preferences
        // unchanged.
        if (storeAddress == null) return;
        ContentValues values = new ContentValues();
        String address = "Store address text not found";
        if (storeAddress.getAddressLine(0) != null)
            address = storeAddress.getAddressLine(0);
        
        values.put("storeAddressText", address);
        values.put("storeAddressLatitude", storeAddress.getLatitude());
        values.put("storeAddressLongitude", storeAddress.getLongitude());
        
        // Insert the new row, returning the URI of the new row
        Uri newUri = getContentResolver().insert(TipTrackerContract.StoreAddressContract.contentUri, values);
    
        // Count the stored address entries and save the count in shared preferences
        SQLiteDatabase database = new TipTrackerDbHelper(this).getWritableDatabase();
        // The count is read directly from the store_address table after the provider insert, so it
        // includes the new row; a first address gives 1.
        int count = (int)DatabaseUtils.queryNumEntries(database, "store_address");
        database.close();
    
        // The row id is the numeric last path segment of the insert URI. Coordinates are stored as
        // strings by concatenation, so 40.5 becomes "40.5".
        preferences.edit()
            .putInt("number-of-store-addresses", count)
            .putLong("current-store-row-id", ContentUris.parseId(newUri))
            .putString("current-store-latitude", storeAddress.getLatitude() + "")
            .putString("current-store-longitude", storeAddress.getLongitude() + "")
            .putString("store-address", address)
        .apply();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses a dialog or balloon still on screen so neither outlives the stopped activity's
        // window.
        if (dialog != null)
            dialog.dismiss();
        if (balloon != null)
            balloon.dismiss();
    }
    
    static class BounceInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float v) {
            // For v below 0.8 this returns 4.5^0 = 1, holding the end value for the first 80% of
            // each pass. After that it climbs past it: v = 0.9 gives about 1.16, and v = 1 about
            // 1.35.
            return (float)Math.pow(4.5, v < 0.8 ? 0 : v - 0.8);
        }
    }
    
    @Override
    public void onValidityChanged(boolean isValid) {
        // Called by PayOptionsFragment through the listener that onAttachFragment sets.
        canProceed = isValid;
        if (isValid) {
            rightButton.setAlpha(1f);
            rightButton.startAnimation(bounceAnimation);
        } else {
            // An invalid state dims Done to 30% opacity and stops its bounce. Clicks still reach
            // the handler, which then shows the balloon.
            rightButton.setAlpha(0.3f);
            rightButton.clearAnimation();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1442) {
            if (resultCode == Activity.RESULT_OK) {
                String addressString = data.getStringExtra("addressString");
                // Missing extras leave both coordinates at -999.
                double latitude = data.getDoubleExtra("latitude", -999);
                double longitude = data.getDoubleExtra("longitude", -999);
    
                storeAddress = new Address(Locale.getDefault());
                storeAddress.setAddressLine(0, addressString);
                storeAddress.setLatitude(latitude);
                storeAddress.setLongitude(longitude);
    
                // Moving to page 2 fires onPageSelected, which relabels both buttons.
                viewPager.setCurrentItem(2);
            } else {
                // On cancel the user stays on page 1, and the right button hidden at launch is
                // shown again.
                rightButton.setVisibility(View.VISIBLE);
            }
            progressBar.setVisibility(View.INVISIBLE);
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onAttachFragment(Fragment fragment) {
        // This runs on every fragment attach, including fragments the FragmentManager restores
        // after recreation. The restored PayOptionsFragment therefore reports to the new activity.
        if (fragment instanceof PayOptionsFragment) {
            ((PayOptionsFragment) fragment).setValidityListener(this);
        }
    }
    
    @Override
    public void onBackPressed() {
        int currentPagerPosition = viewPager.getCurrentItem();
        switch (currentPagerPosition) {
            case 0:
                // Backing out of the first page leaves with RESULT_CANCELED and sets no completion
                // flag.
                setResult(RESULT_CANCELED, new Intent());
                finish();
                break;
            case 1:
                viewPager.setCurrentItem(0);
                leftButton.setVisibility(View.INVISIBLE);
                // The page 0 case in onPageSelected does not restart the bounce, so it is started
                // here.
                rightButton.startAnimation(bounceAnimation);
                break;
            case 2:
                // Returning to the address page discards any chosen address, so the user must pick
                // again or skip.
                viewPager.setCurrentItem(1);
                leftButton.setVisibility(View.VISIBLE);
                storeAddress = null; // Clear the store address because of the rewind.
                break;
        }
    }
} // WelcomeFlowActivity!
