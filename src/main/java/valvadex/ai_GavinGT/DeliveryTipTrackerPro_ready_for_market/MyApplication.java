package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.app.Application;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;

/**
 * Sets up the crash handler when the process starts, so a crash opens CustomErrorActivity.
 */
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CaocConfig.Builder config = CaocConfig.Builder.create();
        config.trackActivities(true);
        config.errorActivity(CustomErrorActivity.class);
        config.apply();
        // The library's init provider installs the handler on a device; a host that creates
        // providers only on first use needs it installed here (a second install is ignored).
        CustomActivityOnCrash.install(this);
    }
}
