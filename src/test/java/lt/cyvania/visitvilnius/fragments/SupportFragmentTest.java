/*
 * Opens the main activity with open("en", 8), clicks the phone, web link and e-mail buttons in
 * turn, and checks that each one starts a chooser wrapping an intent with the expected action and
 * target; the e-mail intent must also carry the support address as its recipient list.
 */
package lt.cyvania.visitvilnius.fragments;

import static lt.cyvania.visitvilnius.activities.MainActivityTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportFragmentTest {

    private static Intent press(MainActivity main, int button, String action, String uri) {
        main.findViewById(button).performClick();
        // getNextStartedActivity takes started intents from the shadow's queue one at a time, so
        // each press reads the intent its own click started.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, intent.getAction());
        assertEquals(uri, intent.getData().getSchemeSpecificPart());
        return intent;
    }

    @Test
    public void buttonsCallOpenTheWebPageAndMailSupport() throws Exception {
        MainActivity main = open("en", 8).get();
        press(main, R.id.imageButton_phone, Intent.ACTION_DIAL, "+37060000000");
        press(main, R.id.help_link_btn, Intent.ACTION_VIEW, "//www.example.com/");
        Intent mail = press(main, R.id.help_email_btn, Intent.ACTION_SENDTO, "support@example.com");
        // Besides the send-to target, the address must also be in EXTRA_EMAIL as a one-element
        // array.
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
