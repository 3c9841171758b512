/*
 * Checks the app's local stores directly: the coin wallet with its totals and server sync,
 * purchase history, the call log, the de-duplicated chat contact list and shared preferences. It
 * also covers the camera-permission helper and FileProvider URIs. Sync is checked by reading each
 * store's private SQLite helper through reflection and joining the updated flags of its rows.
 * Every test starts from freshInstall or signedIn, so no state carries over between tests.
 */
package com.velnezo.android;

import static com.velnezo.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.velnezo.android.config.Config;
import com.velnezo.android.item.BPackage;
import com.velnezo.android.manager.CallDatabaseManager;
import com.velnezo.android.manager.CameraPermissions;
import com.velnezo.android.manager.ChatDatabaseManager;
import com.velnezo.android.manager.CoinsDatabaseManager;
import com.velnezo.android.manager.PurchaseDatabaseManager;
import com.velnezo.android.manager.SharedPreference;
import com.velnezo.android.model.ChatMember;
import com.velnezo.android.model.Coins;
import com.velnezo.android.model.ListMembers;
import com.velnezo.android.model.VoiceCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    /**
     * Every transaction belongs to bob and has the same timestamp, so history rows differ only in
     * type, amounts and description.
     */
    private static void txn(CoinsDatabaseManager wallet, String type, int call, int chat, String description) {
        Coins coins = new Coins();
        coins.mid = "bob";
        coins.call_coins = call;
        coins.chat_coins = chat;
        coins.txnType = type;
        coins.description = description;
        coins.txnDatetime = 1700000000000L;
        wallet.addCoinTxn(coins);
    }

    /** The updated flag of each row of the store's table, in order: 1 once the server took the row. */
    private static String synced(Class<?> store, String table) {
        StringBuilder flags = new StringBuilder();
        try {
            // mDbHelper is a static field, so it is read with a null instance; reflection failures
            // surface as AssertionError so the polling caller fails.
            Field helper = store.getDeclaredField("mDbHelper");
            helper.setAccessible(true);
            try (Cursor cursor = ((SQLiteOpenHelper) helper.get(null)).getReadableDatabase().rawQuery("select updated from " + table, null)) {
                while (cursor.moveToNext()) flags.append(cursor.getInt(0));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return flags.toString();
    }

    @Test
    public void walletKeepsCreditsMinusDebitsPerKindAndSyncsEachTransaction() throws Exception {
        CoinsDatabaseManager wallet = CoinsDatabaseManager.getInstance(freshInstall());
        // Credits give 700 call and 50 chat coins, and the debit takes 150 and 20; the "Refund"
        // row is neither type and is ignored, leaving 550 available and 150 spent for calls, and
        // 30 available and 20 spent for chat.
        txn(wallet, Config.CREDIT, 500, 50, "Recharge: pay_1");
        txn(wallet, Config.CREDIT, 200, 0, "Recharge: pay_2");
        txn(wallet, Config.DEBIT, 150, 20, "Voice Call With: alice");
        txn(wallet, "Refund", 1000, 1000, "not a wallet type");
        assertEquals("550 150 30 20", wallet.getAvailCallCoins() + " " + wallet.getSpentCallCoins() + " "
                + wallet.getAvailChatCoins() + " " + wallet.getSpentChatCoins());
        // The first row reads back with id 1 and the Credit type spelled exactly as stored.
        Coins first = wallet.getCoinsHitory().getCoinsHistory().get(0);
        assertEquals("1 bob 500 50 Credit Recharge: pay_1 1700000000000", first.id + " " + first.mid + " " + first.call_coins + " "
                + first.chat_coins + " " + first.txnType + " " + first.description + " " + first.txnDatetime);
        // The debit must reach the server copy of the wallet with its description, call coins and
        // type intact.
        waitFor(() -> backend.wallet.stream().anyMatch(t -> "Voice Call With: alice 150 Debit".equals(
                t.get("description") + " " + t.get("call_coins") + " " + t.get("txnType"))));
        // "1110" means the first three rows were accepted by the server and the Refund row stayed
        // unsynced.
        waitFor(() -> synced(CoinsDatabaseManager.class, "tbl_coins").equals("1110"));
        // After dropDB both the history and the available call coins must be empty, so their sum
        // is 0.
        wallet.dropDB();
        assertEquals(0, wallet.getCoinsHitory().getCoinsHistory().size() + wallet.getAvailCallCoins());
    }

    @Test
    public void purchasesCallsAndChatContactsAreKept() throws Exception {
        Application app = freshInstall();
        BPackage bp = new BPackage();
        bp.package_name = "Combo";
        bp.call_coins = 500;
        bp.chat_coins = 400;
        bp.call_rate = 10;
        bp.chat_rate = 5;
        bp.package_info = "CHAT";
        // The amount is kept as a string with its paise, and reads back as exactly "149.50".
        bp.package_amount = "149.50";
        bp.purchase_date = 1700000000000L;
        PurchaseDatabaseManager.getInstance(app).addPurchaseTxn(bp);
        BPackage read = PurchaseDatabaseManager.getInstance(app).getPurchaseHitory().getPurchaseHistory().get(0);
        assertEquals("Combo 500 400 10 5 CHAT 149.50 1700000000000", read.package_name + " " + read.call_coins + " " + read.chat_coins
                + " " + read.call_rate + " " + read.chat_rate + " " + read.package_info + " " + read.package_amount + " " + read.purchase_date);

        // An incoming call is stored with alice as both caller and sender, and its single row must
        // be flagged as synced.
        loggedCall("alice", "bob", Config.VOICE_IN_CALL);
        VoiceCalls logged = CallDatabaseManager.getInstance(app).getListCalls().getListVoiceCall().get(0);
        assertEquals("alice bob IN_CALL alice 00:42 16-12-2026 10:00:00", logged.call_from + " " + logged.call_to + " "
                + logged.voiceCallType + " " + logged.sender_name_number + " " + logged.call_duration + " " + logged.datetime);
        waitFor(() -> synced(CallDatabaseManager.class, "voicecalls").equals("1"));

        ListMembers contacts = new ListMembers();
        // Two entries share the id alice; the store keeps two members and the first name given,
        // "Alice".
        for (String name : new String[]{"Alice", "Alice again", "Priya"}) {
            ChatMember member = new ChatMember();
            member.id = name.startsWith("Alice") ? "alice" : "priya";
            member.name = name;
            contacts.getListMember().add(member);
        }
        ChatDatabaseManager.getInstance(app).addListMember(contacts);
        ListMembers saved = ChatDatabaseManager.getInstance(app).getListMembers();
        assertEquals(2, saved.getListMember().size());
        assertEquals("Alice", saved.getListMember().get(0).name);
    }

    @Test
    public void preferencesGiveDefaultsAndLogOutClearsEverything() throws Exception {
        SharedPreference pref = signedIn("bob", Config.KEY_MALE);
        // A missing string reads back as empty, and both rates default to 100.
        assertEquals("", pref.getString(Config.KEY_EMAIL));
        assertEquals("100 100", pref.getCallRate() + " " + pref.getChatRate());
        pref.setCallRate(10);
        pref.setAge("30");
        pref.logOut();
        // After logOut the username, user type and age are empty and the call rate is back to 100,
        // so the joined string is " 100  ".
        assertEquals(" 100  ", pref.getString(Config.USERNAME) + " " + pref.getCallRate() + " " + pref.getUserType() + " " + pref.getAge());
        assertTrue(pref.isFirstTimeLaunch() && !pref.isLoggedin());
    }

    @Test
    public void cameraPermissionsCheckRequestOrExplainAndFilesGetContentUris() throws Exception {
        Application app = freshInstall();
        Activity activity = launch(Activity.class, null);
        CameraPermissions permissions = new CameraPermissions(activity);
        // No permission is granted at first, so the check fails and a request with the helper's
        // request code follows.
        assertFalse(permissions.checkPermissionForCamera());
        permissions.requestPermissionForCamera();
        assertEquals(CameraPermissions.CAMERA_PERMISSION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // When the system says to show a rationale, the external-read request shows an explanation
        // toast, and the last recorded request still carries the same code.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        permissions.requestPermissionForExternalRead();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("External Storage permission needed"));
        assertEquals(CameraPermissions.CAMERA_PERMISSION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Camera and storage checks pass only after both permissions are granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(permissions.checkPermissionForCamera() && permissions.checkPermissionForExternalStorage());

        // The provider authority maps files under the app's files directory to the "files" path
        // segment of the content URI.
        Uri uri = FileProvider.getUriForFile(app, "com.velnezo.android.provider", new File(app.getFilesDir(), "photo.jpg"));
        assertEquals("content://com.velnezo.android.provider/files/photo.jpg", uri.toString());
    }
}
