package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.app.Application;

import cat.ereza.customactivityoncrash.config.CaocConfig;

/**
 * Sets up the crash handler when the process starts, so a crash opens CustomErrorActivity.
 */
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CaocConfig.Builder config = CaocConfig.Builder.create();
        config.d(true);
        config.c(CustomErrorActivity.class);
        config.a();
    }
}
