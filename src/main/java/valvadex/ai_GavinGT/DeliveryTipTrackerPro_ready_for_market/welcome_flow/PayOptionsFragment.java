package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.welcome_flow;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.ActivityHelper;
import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.custom_classes.DecimalInputFilter;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

public class PayOptionsFragment extends Fragment {
    /**
     * The value stays null in the welcome flow until a card is clicked, and saveMileageOption
     * needs it to be non-null.
     */
    private String selectedOption = null; //defaults to no option selected (when used in the welcome flow)
    private boolean viewingWelcomeFlowVersion = true; //defaults to the welcome flow version (rather than changing the mileage option from within the app)
    private boolean usingLocationForMileage = true; //whether mileage is calculated from location (true) or from odometer readings (false)
    private View rootView; //this isn't available until the view is created
    /**
     * The listener is never null-checked when used, so it has to be set before onResume or any
     * text change.
     */
    private ValidityListener validityListener; //lets the hosting activity know whether the form is in a valid state to enable the "Next" button
    private SharedPreferences preferences; //preferences are used to get data from the app

    private ViewGroup frontCard, backCard; //the card with the options and the card with the fields of the chosen option
    /**
     * This is null whenever the front card is showing after onResume. The animation listeners rely
     * on it being set before a flip.
     */
    private View selectedCardLayout; //the layout of the back card that is currently being displayed

    private EditText payPerDeliveryEditText, payPerMileEditText, dualRatesShortEditText, dualRatesLongEditText, dependsOnFirstEditText, dependsOnSecondEditText, dependsOnThirdEditText, dependsOnFourthEditText;
    private TextView mileageCalculationTextView; //describes whether mileage is calculated from location or from odometer readings
    private Animation backCardEnterAnimation, frontCardExitAnimation, frontCardEnterAnimation, backCardExitAnimation; //flip the card effect
    private AppCompatDialog mileageDialog; //the alert dialog with the choices for mileage calculation

    private View payPerDeliveryFrontLayout, payPerMileFrontLayout, dualRatesFrontLayout, dependsOnFrontLayout, configureLaterFrontLayout;
    private View payPerDeliveryBackLayout, payPerMileBackLayout, dualRatesBackLayout, dependsOnBackLayout, enterManuallyBackLayout;

    public interface ValidityListener {
        void onValidityChanged(boolean currentViewInValidState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_welcome_flow_page_2, container, false);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        //the pay rates edit texts
        payPerDeliveryEditText = rootView.findViewById(R.id.pay_per_delivery_edit_text);
        payPerMileEditText = rootView.findViewById(R.id.pay_per_mile_edit_text);
        dualRatesShortEditText = rootView.findViewById(R.id.dual_rates_short_edit_text);
        dualRatesLongEditText = rootView.findViewById(R.id.dual_rates_long_edit_text);
        dependsOnFirstEditText = rootView.findViewById(R.id.depends_on_orders_taken_first_edit_text);
        dependsOnSecondEditText = rootView.findViewById(R.id.depends_on_orders_taken_second_edit_text);
        dependsOnThirdEditText = rootView.findViewById(R.id.depends_on_orders_taken_third_edit_text);
        dependsOnFourthEditText = rootView.findViewById(R.id.depends_on_orders_taken_fourth_edit_text);

        //apply the custom numeric-only input filters to the edit texts
        payPerDeliveryEditText.setFilters(new InputFilter[]{new DecimalInputFilter(false)});
        payPerMileEditText.setFilters(new InputFilter[]{new DecimalInputFilter(false)});
        dualRatesShortEditText.setFilters(new InputFilter[]{new DecimalInputFilter(false)});
        dualRatesLongEditText.setFilters(new InputFilter[]{new DecimalInputFilter(false)});
        dependsOnFirstEditText.setFilters(new InputFilter[]{new DecimalInputFilter(false)});
        dependsOnSecondEditText.setFilters(new InputFilter[]{new DecimalInputFilter(false)});
        dependsOnThirdEditText.setFilters(new InputFilter[]{new DecimalInputFilter(false)});
        dependsOnFourthEditText.setFilters(new InputFilter[]{new DecimalInputFilter(false)});

        //get references to the cards
        frontCard = rootView.findViewById(R.id.front_card);
        backCard = rootView.findViewById(R.id.back_card);

        //the text view describing the mileage calculation method
        mileageCalculationTextView = rootView.findViewById(R.id.pay_per_mile_calculation_text_view);

        //check the arguments to see whether this is viewed from the welcome flow
        Bundle arguments = getArguments();
        if (arguments != null) {
            // getBoolean returns false when the key is missing. A bundle without this key
            // therefore selects the in-app version, while a null bundle keeps the welcome flow
            // default of true.
            viewingWelcomeFlowVersion = arguments.getBoolean("viewingWelcomeFlowVersion");

        }

        //get handles to views to update based on the boolean argument above
        TextView mileageInstructionsTextView = rootView.findViewById(R.id.mileage_instructions_text_view);

        //these texts are shown on the cards and don't vary based on page version
        boolean usingMiles = preferences.getBoolean("using-miles", true);
        ((TextView) rootView.findViewById(R.id.pay_per_mile_back_layout_instruction_text_view)).setText(usingMiles ? "Enter the amount you earn for each mile you drive:" : "Enter the amount you earn for each kilometer you drive:");
        ((TextView) rootView.findViewById(R.id.pay_per_mile_front_text_view)).setText(usingMiles ? "My store pays a set rate for each mile I drive." : "My store pays a set rate for each kilometer I drive.");

        if (viewingWelcomeFlowVersion) {
            //resize the ImageView at the top if the screen is too small
            DisplayMetrics metrics = new DisplayMetrics();

            if (getActivity() != null) {
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // Screens under 650dp tall get a 60dp top image, so the options below it still
                // fit.
                if (ActivityHelper.pxToDp(metrics.heightPixels, getContext()) < 650)
                    rootView.findViewById(R.id.top_image_view).getLayoutParams().height = ActivityHelper.dpToPx(60f, getActivity()); //just in case this is larger than the screen and the content isn't entirely visible

                //start with the bold, highlighted text and then overlay this on the instructionsTextView below
                String beginningForInstructionalTextView = "Choose the option below that describes how your store pays out mileage:";
                SpannableString boldHighlightedText = new SpannableString(beginningForInstructionalTextView);
                // Characters 62 to 69 (end index 70 is exclusive) are " mileage", with its leading
                // space, in the string above. If the sentence is reworded, all three spans must be
                // moved to match.
                boldHighlightedText.setSpan(new RelativeSizeSpan(1.12f), 62, 70, 0); // make "mileage" 12% larger
                boldHighlightedText.setSpan(new StyleSpan(Typeface.BOLD), 62, 70, 0); //and bold it
                boldHighlightedText.setSpan(new ForegroundColorSpan(Color.parseColor("#9BDDD9")), 62, 70, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // and highlight it with a teal color for good contrast
                mileageInstructionsTextView.setText(boldHighlightedText);
            }
        }
        else { //if the user is viewing this from the main view (rather than the welcome flow)
            //flip the page background and top image to their "non-welcome-flow versions"
            rootView.setBackgroundColor(getResources().getColor(R.color.colorBackground)); //the background color without a gradient
            rootView.findViewById(R.id.top_image_view).setVisibility(View.GONE); //the image that goes at the top when browsing the welcome flow

            //change the color of the remaining text to use the primary text color (when not in the welcome flow)
            mileageInstructionsTextView.setTextColor(getResources().getColor(R.color.colorPrimaryText));

            //preselect whichever option the user has and fill in the edit texts with any data they've previously submitted
            String[] mileageOptionData = preferences.getString("mileage-option-data", "configure_later").split(",");

            // The stored format is "<option>,<amount>,<amount>...", as written by
            // saveMileageOption. The default "configure_later" splits into one element, so only
            // index 0 exists for it. A saved "enter_manually," also splits into one element,
            // because String.split drops trailing empty strings.
            selectedOption = mileageOptionData[0];

            // Each case reads only as many indexes as saveMileageOption writes for that option. A
            // value saved with fewer parts would throw ArrayIndexOutOfBoundsException here.
            switch (selectedOption) {
                case "dual_rates":
                    ((ImageView) rootView.findViewById(R.id.dual_rates_front_image_view)).setImageResource(R.drawable.round_check_24);
                    dualRatesShortEditText.setText(mileageOptionData[1]);
                    dualRatesLongEditText.setText(mileageOptionData[2]);
                    break;
                case "enter_manually":
                    ((ImageView) rootView.findViewById(R.id.enter_manually_front_image_view)).setImageResource(R.drawable.round_check_24);
                    break;
                case "depends_on_orders_taken":
                    ((ImageView) rootView.findViewById(R.id.depends_on_orders_taken_front_image_view)).setImageResource(R.drawable.round_check_24);
                    dependsOnFirstEditText.setText(mileageOptionData[1]);
                    dependsOnSecondEditText.setText(mileageOptionData[2]);
                    dependsOnThirdEditText.setText(mileageOptionData[3]);
                    dependsOnFourthEditText.setText(mileageOptionData[4]);
                    break;
                // The odometer and per-mile options share one front card and one rate field. They
                // differ only in how mileage is measured.
                case "use_odometer_readings":
                case "pay_per_mile":
                    ((ImageView) rootView.findViewById(R.id.pay_per_mile_front_image_view)).setImageResource(R.drawable.round_check_24);
                    payPerMileEditText.setText(mileageOptionData[1]);
                    // This seeds the radio button that showMileageDialog checks. It also decides
                    // which option name onCardClicked picks for the per-mile card.
                    usingLocationForMileage = selectedOption.equals("pay_per_mile"); //remember whether mileage is calculated from location or odometer readings
                    break;
                // "configure_later" is only the preference default. It is shown as pay per
                // delivery at zero, the same amount saveMileageOption stores when isEnterManually
                // is true.
                case "configure_later":
                    ((ImageView) rootView.findViewById(R.id.pay_per_delivery_front_image_view)).setImageResource(R.drawable.round_check_24);
                    payPerDeliveryEditText.setText("0");
                    break;
                case "pay_per_delivery":
                    ((ImageView) rootView.findViewById(R.id.pay_per_delivery_front_image_view)).setImageResource(R.drawable.round_check_24);
                    payPerDeliveryEditText.setText(mileageOptionData[1]);
                    break;
            }
        }

        //open the mileage calculation dialog when the button is clicked
        rootView.findViewById(R.id.pay_per_mile_calculation_button).setOnClickListener(view -> onCalculationButtonClicked(view));

        //prepare the flip animations to flip the card to show the edit text options
        backCardEnterAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_right);
        frontCardExitAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_left);
        backCardExitAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_right);
        frontCardEnterAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_left);

        //set up OnClick listeners for each card and the go back button
        setupCardClickListeners();

        //configure what happens upon completing each flip animation
        setupAnimationListeners();

        //listen to changes in the edit text fields to notify the hosting activity to enable or disable the next button
        watchInputFields();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        //always return to the state of this page where the front card with the options is shown

        if (this.getView() != null) { // do this only if the page is open and no null pointer exception will occur
            //hide the back layout that was shown last, if any
            if (selectedCardLayout != null) {
                selectedCardLayout.setVisibility(View.GONE);
                selectedCardLayout = null;
            }

            frontCard.setVisibility(View.VISIBLE);
            backCard.setVisibility(View.INVISIBLE);

            // The listener must be set before the fragment resumes; a null listener throws here.
            // Because selectedCardLayout was just cleared, this always reports false.
            validityListener.onValidityChanged(isCurrentOptionValid());
        }
    }

    @Override
    public void onStop() {
        //dismiss the dialog when navigating away if it's still open
        if (mileageDialog != null) mileageDialog.dismiss();

        super.onStop();
    }

    /**
     * Only one dialog is kept in mileageDialog. Dismissing the old one before replacing the
     * reference leaves no unreachable open dialog.
     */
    private void showMileageDialog() {
        //dismiss any previously shown dialog before showing a new one
        if (mileageDialog != null) mileageDialog.dismiss();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        //set the custom layout for that alert dialog
        View dialogLayout = LayoutInflater.from(getContext()).inflate(R.layout.pay_per_mile_calculation_alert_dialog, getActivity().findViewById(R.id.pay_per_mile_calculation_alert_dialog_root_layout));
        RadioGroup radioGroup = dialogLayout.findViewById(R.id.pay_per_mile_calculation_radio_group);

        //show the current selection as checked
        if (usingLocationForMileage) radioGroup.check(R.id.pay_per_mile_calculation_use_location);
        else radioGroup.check(R.id.pay_per_mile_calculation_use_odometer_readings);

        //set the title of that dialog
        alertDialogBuilder.setTitle("Mileage calculation method");

        //set the actions for clicking each option
        radioGroup.findViewById(R.id.pay_per_mile_calculation_use_location).setOnClickListener(view -> onLocationOptionClicked(view));
        radioGroup.findViewById(R.id.pay_per_mile_calculation_use_odometer_readings).setOnClickListener(view -> onOdometerOptionClicked(view));

        //set the custom view on the alert dialog builder based on the layout inflater above and then create and show the dialog
        alertDialogBuilder.setView(dialogLayout);
        mileageDialog = alertDialogBuilder.create();
        mileageDialog.show();
    }

    /**
     * Keys "user-selected-mileage-amount1" through "user-selected-mileage-amount12" are reset to
     * "none", with one apply per key.
     */
    private void clearStoredMileageAmounts() { //used by saveMileageOption below
        for (int i = 1; i <= 12; i++)
            preferences.edit().putString("user-selected-mileage-amount" + i, "none").apply();
    }

    private void setupAnimationListeners() { //sets up the four flip animations below
        Animation.AnimationListener backCardEnterAnimListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                //make the back card visible at the very beginning of this animation
                backCard.setVisibility(View.VISIBLE);
                // selectedCardLayout must be set before this animation starts; onCardClicked
                // assigns it first for that reason.
                selectedCardLayout.setVisibility(View.VISIBLE); //make the back layout itself visible too
            }

            @Override
            public void onAnimationEnd(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}
        };
        backCardEnterAnimation.setAnimationListener(backCardEnterAnimListener);

        Animation.AnimationListener frontCardExitAnimListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                //make the card invisible again at the very end of the exit animation
                frontCard.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        };
        frontCardExitAnimation.setAnimationListener(frontCardExitAnimListener);

        Animation.AnimationListener frontCardEnterAnimListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                //make the card visible at the end of this animation and just hide it in the exit animation
                frontCard.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        };
        frontCardEnterAnimation.setAnimationListener(frontCardEnterAnimListener);

        Animation.AnimationListener backCardExitAnimListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                //make the back card invisible at the end of this animation and just show it in the enter animation
                backCard.setVisibility(View.INVISIBLE);
                // The layout stays assigned after it is hidden. onResume is what clears it, and
                // that is the only place it goes back to null.
                selectedCardLayout.setVisibility(View.GONE); //hide the layout that the back card holds
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        };
        backCardExitAnimation.setAnimationListener(backCardExitAnimListener);
    }

    private void setupCardClickListeners() { //called from onCreateView above
        //find the 5 front and 5 back layouts
        payPerDeliveryFrontLayout = rootView.findViewById(R.id.pay_per_delivery_front_layout);
        payPerMileFrontLayout = rootView.findViewById(R.id.pay_per_mile_front_layout);
        dualRatesFrontLayout = rootView.findViewById(R.id.dual_rates_front_layout);
        dependsOnFrontLayout = rootView.findViewById(R.id.depends_on_orders_taken_front_layout);
        configureLaterFrontLayout = rootView.findViewById(R.id.configure_later_front_layout);
        payPerDeliveryBackLayout = rootView.findViewById(R.id.pay_per_delivery_back_layout);
        payPerMileBackLayout = rootView.findViewById(R.id.pay_per_mile_back_layout);
        dualRatesBackLayout = rootView.findViewById(R.id.dual_rates_back_layout);
        dependsOnBackLayout = rootView.findViewById(R.id.depends_on_orders_taken_back_layout);
        enterManuallyBackLayout = rootView.findViewById(R.id.enter_manually_back_layout);

        //setup the click listeners for the front layouts
        View.OnClickListener frontCardClickListener = view -> onCardClicked(view);

        payPerDeliveryFrontLayout.setOnClickListener(frontCardClickListener);
        payPerMileFrontLayout.setOnClickListener(frontCardClickListener);
        dualRatesFrontLayout.setOnClickListener(frontCardClickListener);
        dependsOnFrontLayout.setOnClickListener(frontCardClickListener);
        configureLaterFrontLayout.setOnClickListener(frontCardClickListener);

        //setup the go back button to hide the back card and show the front card again
        rootView.findViewById(R.id.go_back_button).setOnClickListener(view -> onBackClicked(view));
    }

    private void watchInputFields() { //called from onCreateView above
        //when text changes we tell the hosting activity thru the listener whether it should enable or disable the next button, based on the fields of the currently selected back layout
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This fires on every change, including the programmatic clears in onCardClicked.
                // Validity is judged against whichever back layout is selected at that moment.
                validityListener.onValidityChanged(isCurrentOptionValid());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };

        payPerDeliveryEditText.addTextChangedListener(textWatcher);
        payPerMileEditText.addTextChangedListener(textWatcher);
        dualRatesShortEditText.addTextChangedListener(textWatcher);
        dualRatesLongEditText.addTextChangedListener(textWatcher);
        dependsOnFirstEditText.addTextChangedListener(textWatcher);
        dependsOnSecondEditText.addTextChangedListener(textWatcher);
        dependsOnThirdEditText.addTextChangedListener(textWatcher);
        dependsOnFourthEditText.addTextChangedListener(textWatcher);
    }

    /**
     * The order is: pick the option and layout, then clear the fields, then report validity, then
     * animate. Clearing triggers the text watcher, which needs the new selectedCardLayout to judge
     * the right fields.
     */
    private void onCardClicked(View frontCardLayout) {
        //set the selected option and the back card layout that gets flipped in
        if (frontCardLayout == payPerDeliveryFrontLayout) {
            selectedOption = "pay_per_delivery";
            selectedCardLayout = payPerDeliveryBackLayout;
        }
        else if (frontCardLayout == payPerMileFrontLayout) {
            // The name picked here depends on the last dialog choice or saved option. Without it,
            // saving would lose the odometer setting.
            if (usingLocationForMileage) {
                selectedOption = "pay_per_mile";
                mileageCalculationTextView.setText("Mileage will be calculated automatically based on the location of each delivery");
            }
            else {
                selectedOption = "use_odometer_readings";
                mileageCalculationTextView.setText("Mileage will be calculated based on your vehicle's odometer readings");
            }

            selectedCardLayout = payPerMileBackLayout;
        }
        else if (frontCardLayout == dualRatesFrontLayout) {
            selectedOption = "dual_rates";
            selectedCardLayout = dualRatesBackLayout;
        }
        else if (frontCardLayout == dependsOnFrontLayout) {
            selectedOption = "depends_on_orders_taken";
            selectedCardLayout = dependsOnBackLayout;
        }
        else if (frontCardLayout == configureLaterFrontLayout) {
            selectedOption = "enter_manually";
            selectedCardLayout = enterManuallyBackLayout;
            // The welcome flow branch below skips its forced false for this option, so the true
            // reported here stands.
            validityListener.onValidityChanged(isCurrentOptionValid()); //here, the next button should be active since the user is explicitly choosing to configure later
        }
        else {
            // Only the five front layouts above are given this listener, so any other view means a
            // wiring mismatch in the layout.
            FirebaseCrashlytics.getInstance().log("A button that shouldn't exist was clicked.");
            throw new IllegalArgumentException("A button that shouldn't exist was clicked.");
        }

        // In the welcome flow every pick starts empty. In the in-app version the pre-filled saved
        // amounts are kept and judged as they are.
        if (viewingWelcomeFlowVersion) {
            //clear all fields after choosing an option
            payPerDeliveryEditText.setText("");
            payPerMileEditText.setText("");
            dualRatesShortEditText.setText("");
            dualRatesLongEditText.setText("");
            dependsOnFirstEditText.setText("");
            dependsOnSecondEditText.setText("");
            dependsOnThirdEditText.setText("");
            dependsOnFourthEditText.setText("");

            //disable the next button since the fields are now empty, except for the enter manually option
            if (!selectedCardLayout.equals(enterManuallyBackLayout))
                validityListener.onValidityChanged(false);
        }
        else
            validityListener.onValidityChanged(isCurrentOptionValid()); //here, this is one place where the next button is enabled or disabled

        //start the animation to flip the cards
        frontCard.startAnimation(frontCardExitAnimation);
        backCard.startAnimation(backCardEnterAnimation);
    }

    /**
     * This hides the keyboard first so it doesn't cover the front card as it returns.
     */
    private void onBackClicked(View button) {
        //when the go back button is pressed, hide the keyboard, flip the cards back, and disable the next button
        if (getActivity() != null) {
            View currentlyFocusedView = getActivity().getCurrentFocus();

            if (currentlyFocusedView != null) {
                // The soft keyboard is hidden through a view's window token, so a focused view is
                // required; with no focus, no keyboard is shown.
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (inputMethodManager != null)
                    inputMethodManager.hideSoftInputFromWindow(currentlyFocusedView.getWindowToken(), 0); //call this on a view in that window
            }
        }

        // selectedCardLayout is kept, so typing is no longer possible but the last option stays in
        // selectedOption.
        validityListener.onValidityChanged(false); //since the last card was unselected and we go to no selections at all (i.e. "cancel")

        frontCard.startAnimation(frontCardEnterAnimation);
        backCard.startAnimation(backCardExitAnimation);
    }

    private void onCalculationButtonClicked(View button) {
        showMileageDialog();
    }

    /**
     * The option and the flag are changed together so onCardClicked and saveMileageOption stay in
     * agreement.
     */
    private void onLocationOptionClicked(View option) {
        selectedOption = "pay_per_mile";
        usingLocationForMileage = true; //to remember on reconfiguration of option

        mileageCalculationTextView.setText("Mileage will be calculated automatically based on the location of each delivery");

        // mileageDialog is always non-null here, since these listeners only exist on a dialog that
        // showMileageDialog created.
        mileageDialog.dismiss();
    }

    private void onOdometerOptionClicked(View option) {
        selectedOption = "use_odometer_readings";
        usingLocationForMileage = false; //to remember on reconfiguration of option

        mileageCalculationTextView.setText("Mileage will be calculated based on your vehicle's odometer readings");

        mileageDialog.dismiss();
    }

    /**
     * Only the fields of the shown back layout count. Any other field's text is ignored, and no
     * shown layout means invalid.
     */
    private boolean isCurrentOptionValid() {
        //if any of the fields of the currently shown back layout is invalid, the whole page is invalid

        if (selectedCardLayout == payPerDeliveryBackLayout)
            return ActivityHelper.isNonNegativeNumber(payPerDeliveryEditText.getText().toString());
        else if (selectedCardLayout == payPerMileBackLayout)
            return ActivityHelper.isNonNegativeNumber(payPerMileEditText.getText().toString());
        else if (selectedCardLayout == dualRatesBackLayout)
            return ActivityHelper.isNonNegativeNumber(dualRatesShortEditText.getText().toString()) && ActivityHelper.isNonNegativeNumber(dualRatesLongEditText.getText().toString());
        else if (selectedCardLayout == dependsOnBackLayout)
            return ActivityHelper.isNonNegativeNumber(dependsOnFirstEditText.getText().toString()) && ActivityHelper.isNonNegativeNumber(dependsOnSecondEditText.getText().toString()) && ActivityHelper.isNonNegativeNumber(dependsOnThirdEditText.getText().toString()) && ActivityHelper.isNonNegativeNumber(dependsOnFourthEditText.getText().toString());
        else if (selectedCardLayout == enterManuallyBackLayout)
            return true; //the enter manually option has no fields to fill in
        else
            return false; //no option is selected
    }

    /**
     * With isEnterManually true, the stored string is always "pay_per_delivery,0.00", whatever was
     * picked or typed.
     */
    public void saveMileageOption(boolean isEnterManually) {
        if (isEnterManually) selectedOption = "pay_per_delivery"; //force the pay per delivery option, saved with an amount of 0.00 below

        String mileageOptionString = selectedOption; //the first part of the data string is the selected option itself, e.g. pay_per_delivery,X

        // Writing false first means only the odometer case turns tracking on. Every other option
        // leaves it off, even if it was on before.
        preferences.edit().putBoolean("tracking-odometer-readings", false).apply(); //disable odometer tracking unless the odometer option is saved below

        // If selectedOption is still null, as in a welcome flow with no card picked, the switch
        // throws NullPointerException rather than reaching default.
        switch (selectedOption) {
            case "pay_per_delivery":
                // Amounts are saved as typed, with no reformatting. The reader in onCreateView
                // restores them verbatim.
                mileageOptionString += "," + (isEnterManually ? "0.00" : payPerDeliveryEditText.getText().toString());
                break;
            case "pay_per_mile":
                mileageOptionString += "," + payPerMileEditText.getText().toString();

                clearStoredMileageAmounts(); //allow the main table to detect that none have been set and adjust accordingly
                break;
            case "dual_rates":
                mileageOptionString += "," + dualRatesShortEditText.getText().toString() + "," + dualRatesLongEditText.getText().toString();
                break;
            case "depends_on_orders_taken":
                mileageOptionString += "," + dependsOnFirstEditText.getText().toString() + "," + dependsOnSecondEditText.getText().toString() + "," + dependsOnThirdEditText.getText().toString() + "," + dependsOnFourthEditText.getText().toString();
                break;
            case "enter_manually":
                // The trailing comma keeps the "<option>," shape. When read back, split yields
                // just the option name.
                mileageOptionString += ","; //doesn't save any amount
                clearStoredMileageAmounts(); //allow the main table to detect that none have been set and adjust accordingly

                break;
            case "use_odometer_readings":
                mileageOptionString += "," + payPerMileEditText.getText().toString(); //the pay rate per mile or kilometer

                preferences.edit().putBoolean("tracking-odometer-readings", true).apply(); //enable tracking odometer readings
                clearStoredMileageAmounts(); //allow the main table to detect that none have been set and adjust accordingly

                break;
            default: //no valid option was selected
                FirebaseCrashlytics.getInstance().log("invalid mileage option chosen");
                throw new IllegalArgumentException("invalid mileage option chosen");
        }

        // Amounts cannot contain commas; DecimalInputFilter limits the fields to numbers. A comma
        // would shift every index read back in onCreateView.
        preferences.edit().putString("mileage-option-data", mileageOptionString).apply(); //save off the option and data using a separator
    }

    /**
     * This must be called before the fragment resumes or any field changes, because the listener
     * is used without a null check.
     */
    public void setValidityListener(ValidityListener listener) { //lets the hosting activity enable or disable its "next" button
        validityListener = listener;
    }
}
