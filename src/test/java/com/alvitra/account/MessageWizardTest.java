/*
 * Robolectric tests of MessageSettingsStudyActivity, reached from the splash screen once a doctor
 * is logged in. launchToWizard clears the message_settings flag so the splash routes to the
 * wizard. enterApp finishes the last page and checks that the flag is set again, which marks the
 * wizard as done. One test picks a price and checks the MSG service row the stub server stored;
 * the other has an empty choice refused, skips, and checks that no service was posted.
 */
package com.alvitra.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.alvitra.AppTestSupport;
import com.alvitra.R;
import com.alvitra.activity.MainActivity;
import com.alvitra.activity.MessageSettingsStudyActivity;
import com.alvitra.activity.SplashScreenActivity;
import com.alvitra.utility.Preference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The first-run message-charge wizard a verified doctor sees once, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MessageWizardTest extends AppTestSupport {

    MessageSettingsStudyActivity launchToWizard() throws Exception {
        // Clearing the flag is what routes the splash into the wizard rather than straight to
        // main.
        Preference.clearFlag("message_settings");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return nextActivity();
    }

    /** Waits for the last page's button to fade in, enters the app and checks the wizard is done. */
    static void enterApp(MessageSettingsStudyActivity wizard) throws Exception {
        // The button is null until the last page is inflated, so both the lookup and its
        // visibility are polled.
        waitUntil(() -> wizard.findViewById(R.id.go_to_APP_btn) != null
                && wizard.findViewById(R.id.go_to_APP_btn).getVisibility() == View.VISIBLE);
        wizard.findViewById(R.id.go_to_APP_btn).performClick();
        assertTrue(nextActivity() instanceof MainActivity);
        assertTrue(Preference.isFlag("message_settings"));
    }

    @Test
    public void chosenPriceIsSavedAsTheMessageServiceThenMainOpens() throws Exception {
        JSONObject doctor = loggedInDoctor("VRF");
        MessageSettingsStudyActivity wizard = launchToWizard();
        // The second option's label is price_for_each_message formatted with 10.
        String price = wizard.getString(R.string.price_for_each_message, 10);
        assertEquals(price, ((TextView) wizard.findViewById(R.id.second_item_show)).getText().toString());
        // Picks the second price, taps free_message_show, then finishes the setting.
        wizard.findViewById(R.id.second_item_ll).performClick();
        wizard.findViewById(R.id.free_message_show).performClick();
        wizard.findViewById(R.id.set_over_btn).performClick();
        enterApp(wizard);

        JSONObject service = server.store.first("services", "doctor_pk", doctor.getLong("pk"));
        assertEquals("MSG", service.getString("code"));
        assertTrue(service.getBoolean("enable"));
        // The saved service carries the chosen 10 as gift_amount, with free message counting off.
        assertEquals(10, service.getInt("gift_amount"));
        assertFalse(service.getBoolean("enable_free_message_count"));
    }

    @Test
    public void noPriceChosenIsRefusedAndLaterSkipsSaving() throws Exception {
        // A doctor with status LNK is also routed to the wizard.
        JSONObject doctor = loggedInDoctor("LNK");
        MessageSettingsStudyActivity wizard = launchToWizard();
        // Finishing with no price chosen is refused with the no_value_selected_tips toast.
        wizard.findViewById(R.id.set_over_btn).performClick();
        assertEquals(wizard.getString(R.string.no_value_selected_tips), ShadowToast.getTextOfLatestToast());
        // Skipping leads into the app without any POST to the doctor's services.
        wizard.findViewById(R.id.jump_over_show).performClick();
        enterApp(wizard);
        assertFalse(server.requests.contains("POST doctors/" + doctor.getLong("pk") + "/services/"));
    }
}
