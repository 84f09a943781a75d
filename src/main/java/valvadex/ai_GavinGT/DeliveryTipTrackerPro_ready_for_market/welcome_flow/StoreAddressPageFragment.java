/*
 * Builds the store-address page of the welcome pager. It inflates the page layout, shrinks the top
 * image on short screens, and fills the text view with a fixed explanation in which three phrases
 * are enlarged, bolded and colored with spans. Everything past inflation runs only while the
 * fragment has a host activity.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.welcome_flow;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.ActivityHelper;
import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

public class StoreAddressPageFragment extends Fragment {
    
    /**
     * The framework recreates fragments through a public no-argument constructor.
     */
    public StoreAddressPageFragment() {}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.fragment_welcome_flow_page_1, container, false);
        
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // With no host activity, the layout is returned with its default text and image height,
        // because both the metrics lookup and the span setup sit inside this check.
        if (getActivity() != null) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Screens whose height from ActivityHelper.pxToDp is under 650 get a 60 top image; a
            // result of 640 takes this branch, 700 does not. The activity hides its tab dots at
            // the same threshold.
            if (ActivityHelper.pxToDp(displayMetrics.heightPixels, getContext()) < 650)
                view.findViewById(R.id.top_image_view).getLayoutParams().height
                    = ActivityHelper.dpToPx(60.0f, getActivity());
    
            String finalString = "This app is designed for traditional restaurant delivery drivers who work at a single store throughout a shift.\n\n" +
                    "To calculate driving distance and perform other functions, the app needs to know your store address.\n\n" +
                    "If you choose to skip this step, the app's functionality will be severely limited.";
            SpannableString spannableString = new SpannableString(finalString);
            
            // All span ranges are hard-coded character offsets into finalString, so rewording text
            // before them moves the highlights. An end past the string length makes setSpan throw
            // IndexOutOfBoundsException.
            spannableString.setSpan(new RelativeSizeSpan(1.11f), 199, 212, 0);
            spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 199, 212, 0);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#9BDDD9")), 199, 212, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            StyleSpan skipThisStepBoldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
            // Each highlighted range gets its own StyleSpan object, because setting one span
            // object again moves it rather than adding a second range.
            spannableString.setSpan(new RelativeSizeSpan(1.07f), 232, 246, 0);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#EF7575")), 232, 246, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(skipThisStepBoldSpan, 232, 246, 0);
            
            StyleSpan severelyLimitedBoldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
            spannableString.setSpan(new RelativeSizeSpan(1.07f), 279, 296, 0);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#EF7575")), 279, 296, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(severelyLimitedBoldSpan, 279, 296, 0);
            
            ((TextView) view.findViewById(R.id.welcome_flow_page_3_text_view)).setText(spannableString);
        }
        
        return view;
    }
} // StoreAddressPageFragment!
