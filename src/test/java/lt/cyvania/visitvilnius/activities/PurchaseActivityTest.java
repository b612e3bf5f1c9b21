/*
 * Drives the buying path end to end: PackageDetails' Buy button, the log-in prompt, Login,
 * PaymentChooserActivity and PurchaseActivity. Each test then checks the orders the server holds
 * through getMyPurchaseList. withPackage reads one package's English row from the content provider
 * and passes it as the bundle_model extra, which every screen in this chain carries on. choose
 * clicks a payment option by its visible title and returns the Intent the chooser starts. All
 * tests share one App loaded with the English bundle, and paidPurchase sets WebToPay's paid flag
 * only while the purchase screen is being built.
 */
package lt.cyvania.visitvilnius.activities;

import static lt.cyvania.visitvilnius.fragments.PackageFragmentTest.section;
import static lt.cyvania.visitvilnius.fragments.PackageFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.webtopay.android.WebToPay;

import java.util.ArrayList;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.Server;
import lt.cyvania.visitvilnius.app.App;
import lt.cyvania.visitvilnius.auth.NativeAuth;
import lt.cyvania.visitvilnius.fragments.MyPackageFragment;
import lt.cyvania.visitvilnius.model.OrderGraph;
import lt.cyvania.visitvilnius.model.Packages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    private App app;

    @Before
    public void setUp() throws Exception {
        // Server.loadBundle returns the App with the English data bundle already in the database,
        // which withPackage queries.
        app = Server.loadBundle("en");
    }

    /** A new user made on the server through the app's Api (create_user), password "secret". */
    public static NativeAuth newUser() throws Exception {
        // System.nanoTime makes each email new, so repeated calls don't clash with an existing
        // account.
        return (NativeAuth) LoginTest.register("buyer" + System.nanoTime() + "@example.com", "secret");
    }

    /** Logs a new user in as Login does. */
    public static void logIn(App app) throws Exception {
        app.auth = newUser();
        app.auth.pushAuth(app);
    }

    private Intent withPackage(Class<?> screen, long id) {
        // Packages.languageUri("en", id) selects one package's English row; moveToFirst must come
        // before Packages.newInstance reads it, and the cursor is closed once the Parcelable is
        // built.
        Cursor cursor = app.getContentResolver().query(Packages.languageUri("en", id), null, null, null, null);
        cursor.moveToFirst();
        Intent intent = new Intent(app, screen).putExtra("bundle_model", Packages.newInstance(cursor));
        cursor.close();
        return intent;
    }

    /** Clicks the payment option with this title; the SMS option's confirmation is accepted. */
    private Intent choose(PaymentChooserActivity chooser, int title) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches the title anywhere in the window; the clickable row is the
        // parent of the first match.
        chooser.getWindow().getDecorView().findViewsWithText(found, chooser.getString(title), View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        // Only the SMS option asks for confirmation, through a dialog whose yes button goes on.
        if (title == R.string.sms_payment_title) {
            ShadowDialog.getLatestDialog().findViewById(R.id.button_yes).performClick();
        }
        return shadowOf(chooser).getNextStartedActivity();
    }

    private PaymentChooserActivity chooser(long packageId) {
        return Robolectric.buildActivity(PaymentChooserActivity.class,
                withPackage(PaymentChooserActivity.class, packageId)).setup().get();
    }

    private OrderGraph purchases() throws Exception {
        // The slot gets either the OrderGraph or the error; if the request failed, the cast on
        // return throws ClassCastException and ends the test.
        Object[] answer = new Object[1];
        app.api.getMyPurchaseList(app.auth, false, graph -> answer[0] = graph, error -> answer[0] = error);
        Server.await(() -> answer[0] != null);
        return (OrderGraph) answer[0];
    }

    @Test
    public void buyLogsInAndPaysBySmsWhichStaysUnpaid() throws Exception {
        NativeAuth user = newUser();
        PackageDetails details = Robolectric.buildActivity(PackageDetails.class,
                withPackage(PackageDetails.class, 1)).setup().get();
        View buy = details.findViewById(R.id.textView_package_button);
        // The active network is saved so it can be restored after the offline check.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, Buy shows only a toast and opens no dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        buy.performClick();
        assertEquals(app.getString(R.string.purchase_no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(cm).setActiveNetworkInfo(network);
        buy.performClick();
        Dialog callToAction = ShadowDialog.getLatestDialog();
        assertEquals("Log in before buying?", text(callToAction.getWindow(), R.id.textView_title));
        // The preference is read with a default of true, so the assertion passes only if ticking
        // the box has stored false under is_login_cta_no_show.
        callToAction.findViewById(R.id.checkbox).performClick();
        assertFalse(app.getSharedPreferences("app_preference", 0).getBoolean("is_login_cta_no_show", true));
        callToAction.findViewById(R.id.button_yes).performClick();
        Intent login = shadowOf(details).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // Login receives the package, so after logging in it can go straight on to payment.
        assertEquals(1, login.<Packages>getParcelableExtra("bundle_model").id);
        // the box is ticked: the next Buy goes straight to payment
        buy.performClick();
        assertEquals(PaymentChooserActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        // With the box ticked the prompt doesn't appear again: it is closed, and the latest dialog
        // is still that same one.
        assertFalse(callToAction.isShowing());
        assertSame(callToAction, ShadowDialog.getLatestDialog());

        Login screen = Robolectric.buildActivity(Login.class, login).setup().get();
        ((TextView) screen.findViewById(R.id.editText_email)).setText(user.email);
        ((TextView) screen.findViewById(R.id.editText_password)).setText("secret");
        screen.findViewById(R.id.button_login).performClick();
        // Logging in waits on the server, so the next Intent is taken through Server.nextStarted
        // rather than read at once.
        Intent chooser = Server.nextStarted(screen);
        assertEquals(PaymentChooserActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(1, chooser.<Packages>getParcelableExtra("bundle_model").id);

        Intent sms = choose(Robolectric.buildActivity(PaymentChooserActivity.class, chooser).setup().get(), R.string.sms_payment_title);
        // The SMS choice reaches PurchaseActivity as payment_option 5; the default of 0 would fail
        // the check.
        assertEquals(5, sms.getIntExtra("payment_option", 0));
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, sms).setup().get();
        // With the paid flag left unset, the payment ends unpaid: once the request returns, a
        // canceled toast and an error dialog appear.
        Server.await(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.payment_request_canceled), ShadowToast.getTextOfLatestToast());
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("SMS payment failed", text(error.getWindow(), R.id.textView_title));
        error.findViewById(R.id.button_yes).performClick();
        // Closing the error dialog finishes the screen and starts nothing else.
        assertTrue(purchase.isFinishing());
        assertNull(shadowOf(purchase).getNextStartedActivity());
        // No order is kept for the unpaid payment.
        assertEquals(0, purchases().orders.size());
    }

    /** The purchase screen for this payment, with the WebToPay stand-in answering paid. */
    private static Intent paidPurchase(Intent sms) throws Exception {
        // The flag is reset in finally, so later tests see unpaid payments even if building the
        // screen throws.
        WebToPay.setPaidForTest(true);
        try {
            return Server.nextStarted(Robolectric.buildActivity(PurchaseActivity.class, sms).setup().get());
        } finally {
            WebToPay.setPaidForTest(false);
        }
    }

    @Test
    public void paidSmsCompletesOrderAndOpensMyPackagesWithDialog() throws Exception {
        logIn(app);
        Intent sms = choose(chooser(2), R.string.sms_payment_title);
        Intent next = paidPurchase(sms);
        assertEquals(app.getString(R.string.payment_request_paid), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // MainActivity opens on the My packages fragment and shows the thank-you dialog over it.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MyPackageFragment);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Thank you", text(dialog.getWindow(), R.id.textView_title));
        OrderGraph bought = purchases();
        assertEquals(1, bought.orders.size());
        // The paid order has status 1 and holds package 2, the one chosen in the chooser.
        assertEquals(1, bought.orders.get(0).orderStatus);
        assertEquals(2, bought.orders.get(0).packageses.get(0).id);
    }

    @Test
    public void buyWithoutLoginPaysAsTheRegisteredDevice() throws Exception {
        PackageDetails details = Robolectric.buildActivity(PackageDetails.class,
                withPackage(PackageDetails.class, 2)).setup().get();
        // Buying with no user logged in starts an anonymous device session; the test waits for it
        // before answering the prompt.
        details.findViewById(R.id.textView_package_button).performClick();
        Server.await(() -> app.auth.isAnonymousLogin() && app.auth.isUserLoggedIn());
        // Declining the log-in prompt goes straight to the payment chooser.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_no).performClick();
        Intent sms = choose(Robolectric.buildActivity(PaymentChooserActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get(), R.string.sms_payment_title);
        Intent next = paidPurchase(sms);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, purchases().orders.get(0).orderStatus);
        // the purchase list is stored: My packages shows the device's package, and no one else's
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The package bought under the device session is listed in My packages.
        assertEquals("Weekend out of town", text(section(main, 5, 1).getChildAt(0), R.id.textView_title));
        // After a new user logs in, once loading ends that user's own section is empty, so the
        // device's package isn't shown to them.
        logIn(app);
        GridView mine = section(main, 5, 0);
        // The progress bar disappearing marks the end of loading the new user's list.
        Server.await(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(0, mine.getCount());
    }

    @Test
    public void webPaymentLoadsPageOfPackageAndUserAndEndsOnAcceptOrCancel() throws Exception {
        logIn(app);
        // The web option's Intent is reused for two screens, one ending on each result page.
        Intent web = choose(chooser(1), R.string.mokejimailt_title);
        for (String page : new String[]{"accept-payment.php", "cancel-payment.php"}) {
            PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, web).setup().get();
            WebView view = purchase.findViewById(R.id.webView);
            // The page loaded first carries the package, the payment type, the language and the
            // user's token as query parameters.
            Uri url = Uri.parse(shadowOf(view).getLastLoadedUrl());
            assertEquals("1", url.getQueryParameter("package_id"));
            assertEquals("1", url.getQueryParameter("payment_type"));
            assertEquals("en", url.getQueryParameter("lang"));
            assertEquals(app.auth.token, url.getQueryParameter("token"));
            // The URL is rebuilt with the same host, no query and the result page's path, as if
            // the payment page had moved on to it.
            shadowOf(view).getWebViewClient().onPageFinished(view,
                    url.buildUpon().clearQuery().path("/v1/" + page).build().toString());
            assertTrue(purchase.isFinishing());
            Intent next = shadowOf(purchase).getNextStartedActivity();
            // Only acceptance opens MainActivity and asks it to show the purchase dialog;
            // cancelling starts nothing.
            if (page.startsWith("accept")) {
                assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
                assertTrue(next.getBooleanExtra("bundle_show_purchase_dialog", false));
            } else {
                assertNull(next);
            }
        }
    }

    @Test
    public void refusedOrderAsksForNoPayment() throws Exception {
        logIn(app);
        // A token the server doesn't know is pushed into the app before the purchase starts.
        app.auth.token = "unknown";
        app.auth.pushAuth(app);
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class,
                choose(chooser(1), R.string.sms_payment_title)).setup().get();
        // The server refuses the order, so the screen closes with the bad-token toast.
        Server.await(purchase::isFinishing);
        assertEquals(app.getString(R.string.server_error_bad_token), ShadowToast.getTextOfLatestToast());
        // A refused order sends no broadcast from the app.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
