/*
 * Tests buying coin packages through Razorpay Checkout, from both the packages screen and the
 * packages tab of the main screen. The shared setup signs bob in with the email and mobile that
 * Checkout prefills and places a merchant key in the app's metadata. The helpers load the
 * three-package list, pick a row, press pay and read the options JSON from the CheckoutActivity
 * intent. Each test then calls the success or error callback itself to check coin credits, stored
 * purchases, rates, the server record and toasts.
 */
package com.velnezo.android;

import static com.velnezo.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;

import com.velnezo.android.activity.BPackageActivity;
import com.velnezo.android.activity.MainActivity;
import com.velnezo.android.config.Config;
import com.velnezo.android.item.BPackage;
import com.velnezo.android.manager.CoinsDatabaseManager;
import com.velnezo.android.manager.PurchaseDatabaseManager;
import com.velnezo.android.manager.SharedPreference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PackagesTest {
    private Application app;
    private SharedPreference pref;

    /** The app ships no Razorpay key; the test's device has a placeholder merchant id, never paid. */
    @Before
    public void setUp() throws Exception {
        // Email and mobile are set here because Checkout's prefill block is asserted to carry
        // them.
        pref = signedIn("bob", Config.KEY_MALE);
        pref.setString(Config.KEY_EMAIL, "bob@velnezo.test");
        pref.setString(Config.KEY_MOBILE, "9000000003");
        app = RuntimeEnvironment.getApplication();
        Bundle merchant = new Bundle();
        merchant.putString("com.razorpay.ApiKey", "rzp_test_placeholder");
        // The key is stored as application meta-data under the name com.razorpay.ApiKey, where
        // Checkout looks for it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = merchant;
    }

    private static ListView loaded(Activity screen) throws InterruptedException {
        ListView list = screen.findViewById(R.id.list_view_package);
        // Polls until the adapter holds all three packages, since they load asynchronously.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return laidOut(list);
    }

    /** Picks a package and pays: answers the options that Checkout was opened with. */
    private static JSONObject pay(Activity screen, ListView list, int position) throws Exception {
        // Selecting a row first is required: the pay button without a choice only shows a toast.
        list.performItemClick(list.getChildAt(position), position, position);
        screen.findViewById(R.id.btnPayRazorPay).performClick();
        idle();
        Intent checkout = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.razorpay.CheckoutActivity", checkout.getComponent().getClassName());
        return new JSONObject(checkout.getStringExtra("OPTIONS"));
    }

    private BPackage lastPurchase() {
        // Takes the last history entry as the newest purchase; it throws if nothing has been
        // recorded yet.
        java.util.List<BPackage> bought = PurchaseDatabaseManager.getInstance(app).getPurchaseHitory().getPurchaseHistory();
        return bought.get(bought.size() - 1);
    }

    @Test
    public void packagesScreenListsPaysAndCreditsTheCoins() throws Exception {
        BPackageActivity screen = launch(BPackageActivity.class, null);
        ListView list = loaded(screen);
        assertTrue(screen(screen).startsWith("Call Starter | 300 call coins | 99 | Chat Pack | 500 chat coins | 49"));
        ImageView image = list.getChildAt(0).findViewById(R.id.package_image);
        assertEquals(R.drawable.ic_movie, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Pressing pay before choosing a package must only show the reminder toast and start no
        // checkout.
        screen.findViewById(R.id.btnPayRazorPay).performClick();
        assertEquals("Please Choose a Package to Purchase.", ShadowToast.getTextOfLatestToast());

        JSONObject options = pay(screen, list, 1);
        // Chat Pack costs 49, so the amount sent is 49 × 100 = 4900, in paise.
        assertEquals(4900, options.getInt("amount"));
        assertEquals("bob@velnezo.test 9000000003", options.getJSONObject("prefill").getString("email") + " " + options.getJSONObject("prefill").getString("contact"));
        // Coins are credited only from the success callback: 0 before it and 500 after it.
        assertEquals(0, CoinsDatabaseManager.getInstance(app).getAvailChatCoins());
        screen.onPaymentSuccess("pay_1");
        assertEquals(500, CoinsDatabaseManager.getInstance(app).getAvailChatCoins());
        assertEquals("CHAT", lastPurchase().package_info);
        // Buying the chat pack sets the chat rate to 5 and leaves the call rate at its default of
        // 100.
        assertEquals("5 100", pref.getChatRate() + " " + pref.getCallRate());
        assertTrue(CoinsDatabaseManager.getInstance(app).getAvailChatCoins() > pref.getChatRate());
        waitFor(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));
        // The server side records package id 2 for bob once the success toast appears.
        assertEquals("2", backend.memberPackages.get("bob"));

        // Buying the third package still leaves CHAT as the last recorded purchase type and both
        // rates unchanged.
        pay(screen, list, 2);
        screen.onPaymentSuccess("pay_2");
        assertEquals("CHAT", lastPurchase().package_info);
        assertEquals("5 100", pref.getChatRate() + " " + pref.getCallRate());
        // Errors are shown as "Payment failed: " followed by the code and the message.
        screen.onPaymentError(0, "cancelled");
        assertEquals("Payment failed: 0 cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkoutGetsAPriceWithPaiseInWholePaiseOnBothScreens() throws Exception {
        BPackageActivity screen = launch(BPackageActivity.class, null);
        // The third package has a paise part in its price, and its amount must be exactly the
        // whole number 1999; a string compare also rejects forms such as 1999.0 or a float-rounded
        // 1998.
        assertEquals("1999", pay(screen, loaded(screen), 2).getString("amount"));
        MainActivity main = launch(MainActivity.class, null);
        main.findViewById(R.id.btn_packages).performClick();
        idle();
        // The packages tab inside MainActivity must produce the same amount as the standalone
        // screen.
        assertEquals("1999", pay(main, loaded(main), 2).getString("amount"));
    }

    @Test
    public void packagesTabTakesCheckoutsAnswerThroughMainActivity() throws Exception {
        MainActivity main = launch(MainActivity.class, null);
        main.findViewById(R.id.btn_packages).performClick();
        idle();
        // The tab click also records a BPackageActivity start, yet the list is loaded inside main
        // itself.
        assertEquals(BPackageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        ListView list = loaded(main);

        // Call Starter costs 99, so the amount is 9900 paise.
        assertEquals(9900, pay(main, list, 0).getInt("amount"));
        // Before payment the call coins (0) do not exceed the call rate; after it they are 300 and
        // the rate is 10, so calling becomes affordable.
        assertFalse(CoinsDatabaseManager.getInstance(app).getAvailCallCoins() > pref.getCallRate());
        main.onPaymentSuccess("pay_3");
        assertEquals(300, CoinsDatabaseManager.getInstance(app).getAvailCallCoins());
        assertEquals(10, pref.getCallRate());
        assertTrue(CoinsDatabaseManager.getInstance(app).getAvailCallCoins() > pref.getCallRate());
        waitFor(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));
        // The server records package id 1 for the call package.
        assertEquals("1", backend.memberPackages.get("bob"));
        main.onPaymentError(2, "network");
        assertEquals("Payment failed: 2 network", ShadowToast.getTextOfLatestToast());
    }
}
