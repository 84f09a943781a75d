/*
 * Robolectric tests for the about screen. Each test builds AboutActivity through setup(), taps one
 * of its rows and checks the result through Robolectric shadows. The result is read from the next
 * started intent, the dialog the activity keeps in its aboutDialog field, a saved preference, or
 * the latest toast.
 */
package valvadex.ai_GavinGT.DeliveryTipTrackerPro_ready_for_market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import valvadex.ai_GavinGT.TipTracker_9_1_426am_ready_for_market.R;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void showsTheVersionAndOpensThePrivacyPolicy() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version text is compared exactly, so this must change whenever the build's version
        // name or code changes.
        assertEquals("v1.0 (1)", ((TextView) about.findViewById(R.id.version_number_text_view)).getText().toString());

        about.findViewById(R.id.privacy_about_linear_layout).performClick();

        Intent started = shadowOf(about).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://developer.example/privacy-policy.html", started.getStringExtra("url"));
        // Launching WebViewActivity with the captured intent makes the test fail if that screen
        // cannot start with the url extra it was given.
        Robolectric.buildActivity(WebViewActivity.class, started).setup();
    }

    @Test
    public void showsTheCreditsAndTheUpdateNotes() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        about.findViewById(R.id.thanks_about_linear_layout).performClick();
        // This reads the aboutDialog field directly, so the field must stay visible to this
        // package. The dialog must also be shown by the tap for its message view to exist.
        TextView credits = about.aboutDialog.findViewById(android.R.id.message);
        assertTrue(credits.getText().toString().contains("Balloon by Minho Park"));
        about.findViewById(R.id.update_about_linear_layout).performClick();

        // The update row's tap must record that the update notes were seen by setting this boolean
        // to true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(about).getBoolean("user-has-already-updated_1-29-21", false));
    }

    @Test
    public void websiteWithoutABrowserShowsANotice() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents no
        // activity resolves. The browser intent then fails, and the app must show its toast
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        about.findViewById(R.id.developer_about_linear_layout).performClick();

        assertEquals("No web browser found on your device.", ShadowToast.getTextOfLatestToast());
    }
}
