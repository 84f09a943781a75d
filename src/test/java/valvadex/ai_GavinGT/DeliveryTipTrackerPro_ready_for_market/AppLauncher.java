package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market.data.TipTrackerContract.OrdersContract;

/**
 * README's start command (not part of the test run): opens the app the way a user does, through the
 * manifest's launcher activity, prints the texts on screen and saves a screenshot to
 * target/start-screenshot.png. On the first start that is the welcome flow, which the start screen
 * hands on to. -Dstart.orders="12 Main St=4.50;40 Oak Ave=6" first adds those cash orders to the
 * current shift through the app's content provider, for a driver past the welcome flow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // The format is "address=tip;address=tip". Entries without "=" are skipped, so an unset
        // property adds no orders.
        String orders = System.getProperty("start.orders", "");
        // time++ gives each order its own timestamp, rising in the order given.
        long time = System.currentTimeMillis();
        for (String order : orders.split(";")) {
            if (order.contains("=")) {
                String[] parts = order.split("=");
                RuntimeEnvironment.getApplication().getContentResolver().insert(OrdersContract.contentUri,
                        TestData.order(1, time++, Double.parseDouble(parts[1]), 0, parts[0].trim()));
                // The welcome flow is marked done only when at least one order was added.
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                        .putBoolean("user-completed-welcome-flow", true).apply();
            }
        }
        // The launcher activity is taken from the manifest, so a change to it is followed here.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        Intent handedOn = Shadows.shadowOf(activity).getNextStartedActivity();
        // A start screen that finishes and hands on, as on the first start, is replaced by the
        // activity it started. Only one such hop is followed.
        if (activity.isFinishing() && handedOn != null) {
            activity = Robolectric.buildActivity(Class.forName(handedOn.getComponent().getClassName())
                    .asSubclass(Activity.class), handedOn).setup().get();
        }
        // 50 × 10 ms gives background loaders about half a second to post their results.
        for (int i = 0; i < 50; i++) { // let the screen's loaders finish on their background threads
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        // Drawing real pixels needs GraphicsMode NATIVE on the class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the target directory has to exist there.
        try (FileOutputStream out = new FileOutputStream("target/start-screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screenshot.png");
    }

    private static void printTexts(View view) {
        // Subtrees that are INVISIBLE or GONE are skipped along with their texts.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
