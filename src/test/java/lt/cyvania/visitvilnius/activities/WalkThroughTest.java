/*
 * Checks where the last walkthrough page leads: whether showLogin is false, or true but with a
 * token already in app.auth, WalkThrough goes on to MainActivity.
 */
package lt.cyvania.visitvilnius.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.auth.NativeAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalkThroughTest {

    private static String lastStepOpens() {
        WalkThrough walk = Robolectric.buildActivity(WalkThrough.class).setup().get();
        ViewPager pager = walk.findViewById(R.id.viewPager);
        // Jumping to the adapter's last index puts the pager on its final page before next is
        // pressed.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        walk.findViewById(R.id.button_next).performClick();
        Intent next = shadowOf(walk).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void skippedOrLoggedInGoesToMainActivity() {
        App app = App.instance();
        app.getSharedPreferences("app_preference", Context.MODE_PRIVATE).edit()
                .putBoolean("showLogin", false).commit();
        assertEquals(MainActivity.class.getName(), lastStepOpens());

        app.getSharedPreferences("app_preference", Context.MODE_PRIVATE).edit()
                .putBoolean("showLogin", true).commit();
        NativeAuth auth = new NativeAuth();
        auth.token = "token";
        // The session is set directly on app.auth, without pushAuth.
        app.auth = auth;
        assertEquals(MainActivity.class.getName(), lastStepOpens());
    }
}
