/*
 * Shows the static first page of the welcome pager, inflating fragment_welcome_flow_page_0 with no
 * data or listeners attached.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.welcome_flow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

public class WelcomePageFragment extends Fragment {
    
    /**
     * The framework recreates fragments through this public no-argument constructor.
     */
    public WelcomePageFragment() { }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_flow_page_0, container, false);
        
        return view;
    }
} // WelcomePageFragment!
