/*
 * Follows the first-run path from the splash screen. The intent SplashScreen starts opens
 * LanguageSelect, where choosing a language updates App.locale, the app_preference store and the
 * language of the place rows. Its confirm button then starts WalkThrough. Each Next click advances
 * the pager one page without starting anything until the last page, whose Next starts Login
 * flagged as the initial login and clears showWalkthrough.
 */
package lt.cyvania.visitvilnius.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.Server;
import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.model.Place;
import lt.cyvania.visitvilnius.views.RelativeLayoutCheckable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageSelectTest {

    private App app;

    @Before
    public void setUp() throws Exception {
        Server.start();
        app = App.instance();
    }

    @Test
    public void chosenLanguageLeadsThroughWalkThroughToLogin() throws Exception {
        // The intent the splash screen starts next is used to build LanguageSelect, as the app
        // itself would open it.
        Intent intent = Server.nextStarted(Robolectric.buildActivity(SplashScreen.class).setup().get());
        LanguageSelect select = Robolectric.buildActivity(LanguageSelect.class, intent).setup().get();

        // Nothing chosen: the button stays
        select.findViewById(R.id.button_select_language).performClick();
        assertNull(shadowOf(select).getNextStartedActivity());

        RelativeLayoutCheckable en = select.findViewById(R.id.lang_select_en);
        RelativeLayoutCheckable lt = select.findViewById(R.id.lang_select_lt);
        // Clicking en and then lt checks that the options are exclusive: the later choice is
        // checked and the earlier one unchecked.
        en.performClick();
        lt.performClick();
        assertTrue(lt.isChecked());
        assertFalse(en.isChecked());
        assertEquals("lt", app.locale);
        assertEquals("lt", app.getSharedPreferences("app_preference", Context.MODE_PRIVATE)
                .getString("locale", null));
        // Reading lang from the first place row in the new locale checks that the database now
        // serves rows in the chosen language.
        Cursor places = app.getContentResolver().query(Place.languageUri(app.locale), null, null, null, null);
        assertTrue(places.moveToFirst());
        assertEquals("lt", places.getString(places.getColumnIndexOrThrow("lang")));
        places.close();

        select.findViewById(R.id.button_select_language).performClick();
        intent = shadowOf(select).getNextStartedActivity();
        assertEquals(WalkThrough.class.getName(), intent.getComponent().getClassName());

        WalkThrough walk = Robolectric.buildActivity(WalkThrough.class, intent).setup().get();
        ViewPager pager = walk.findViewById(R.id.viewPager);
        // The loop clicks Next steps - 1 times; with 3 pages it checks items 1 and 2, then one
        // more click leaves the walkthrough.
        int steps = pager.getAdapter().getCount();
        for (int i = 1; i < steps; i++) {
            walk.findViewById(R.id.button_next).performClick();
            assertEquals(i, pager.getCurrentItem());
            assertNull(shadowOf(walk).getNextStartedActivity());
        }
        walk.findViewById(R.id.button_next).performClick();
        intent = shadowOf(walk).getNextStartedActivity();
        assertEquals(Login.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("bundle_init_login", false));
        // The default here is true, so reading false proves the walkthrough wrote the flag.
        assertFalse(app.getSharedPreferences("app_preference", Context.MODE_PRIVATE)
                .getBoolean("showWalkthrough", true));
    }
}
