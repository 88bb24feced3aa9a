/*
 * Drives the transfer flow end to end on Robolectric: bob logs in, opens the transfer tile,
 * reaches alice's amount screen through the payee list, the scanner tab or the external-account
 * tab, and then goes through confirm, code entry and the success screen. Each test reads both
 * balances before it acts and compares them afterwards, so the checks rely on the differences and
 * not on fixed balance values. The private helpers are called in a fixed order: payee reaches the
 * amount screen, chooseKind opens the kind list, pick taps one kind, and the caller then hands the
 * result back to the amount screen.
 */
package com.taltario.camp.qpay;

import static com.taltario.camp.qpay.PayTest.balance;
import static com.taltario.camp.qpay.PayTest.dialogText;
import static com.taltario.camp.qpay.PayTest.home;
import static com.taltario.camp.qpay.PayTest.text;
import static com.taltario.camp.qpay.PayTest.tile;
import static com.taltario.camp.qpay.PayTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.taltario.camp.qpay.data.PayeeAccountModel;
import com.taltario.camp.qpay.view.MainActivity;
import com.taltario.camp.qpay.view.qpay_code_page.CodeScanWithAmountActivity;
import com.taltario.camp.qpay.view.qpay_code_page.CodeScannerActivity;
import com.taltario.camp.qpay.view.qpay_transfer_page.TabFragment2;
import com.taltario.camp.qpay.view.qpay_transfer_page.TransferActivity;
import com.taltario.camp.qpay.view.qpay_transfer_page.TransferExternalActivity;
import com.taltario.camp.qpay.view.qpay_transfer_page.TransferTypeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Bob transfers points to alice, picked from the payee list, by her code, or by her account ID. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Test
    public void pickAPayeeChooseThePointsAndTransfer() throws Exception {
        MainActivity main = home("bob");
        // The balances are read before anything is sent, so the final assertions check only the
        // change of 150 and not any preset value.
        int bob = balance("bob"), alice = balance("alice");
        // Tile position 5 of the home grid opens the transfer screen, which the next line asserts.
        Activity transfer = tile(main, 5);
        assertEquals(TransferActivity.class, transfer.getClass());
        ((EditText) transfer.findViewById(R.id.search_edit_text)).setText("Finance");
        // The search for "Finance" narrows the payee list before alice's row is looked up by name.
        transfer.findViewById(R.id.btnSearch).performClick();
        Activity amount = payee(transfer, "Alice Wang");
        // The balance is formatted with grouping separators to match the amount screen, so 2400
        // would become "2,400".
        String points = String.format("%,d", bob);
        assertTrue(Host.texts(amount).toString(), Host.texts(amount).containsAll(List.of("Alice Wang", "Taipei HQ", "Finance", "Q Points", points)));

        // two kinds of points may be transferred: the amount screen sends bob to choose
        Activity kinds = chooseKind(amount);
        // The kind list shows each kind next to its balance, and the team bonus points show "0".
        assertTrue(Host.texts(kinds).toString(), Host.texts(kinds).containsAll(List.of("Q Points", points, "Team bonus points", "0")));
        pick(kinds, "Q Points");
        // The chosen kind only reaches the amount screen through this returned result. Without it
        // the type label would keep its previous value.
        Host.returnResult(amount, kinds);
        Host.back(amount);

        ((EditText) amount.findViewById(R.id.edt_currency_amount)).setText("150");
        ((EditText) amount.findViewById(R.id.edt_transfer_desc)).setText("Team lunch");
        amount.findViewById(R.id.button_pay).performClick();
        // Pressing pay on the amount screen opens a confirm screen that repeats the payee, the
        // amount and the description.
        Activity confirm = Host.next(amount);
        assertTrue(Host.texts(confirm).toString(), Host.texts(confirm).containsAll(List.of("Alice Wang", "150", "Team lunch")));
        confirm.findViewById(R.id.button_pay).performClick();
        Activity auth = Host.next(confirm);
        // The code typed here is the one the auth screen accepts for bob in these tests.
        type(auth, "246810");
        Activity success = Host.awaitNext(auth);
        // The success screen joins the payee name and office with two spaces, so the expected text
        // must keep both spaces.
        assertTrue(Host.texts(success).toString(), Host.texts(success).containsAll(List.of(success.getString(R.string.txt_transfer_success_title), "150 points", "Alice Wang  Taipei HQ", "Team lunch")));
        // Both sides move by exactly the amount sent: bob loses 150 and alice gains 150.
        assertEquals(bob - 150, balance("bob"));
        assertEquals(alice + 150, balance("alice"));
    }

    @Test
    public void aTransferAboveTheBalanceIsStopped() throws Exception {
        MainActivity main = home("bob");
        int bob = balance("bob");
        Activity amount = payee(tile(main, 5), "Alice Wang");
        EditText field = amount.findViewById(R.id.edt_currency_amount);
        // Setting the text alone raises the over-balance dialog, without pressing pay. One point
        // above the balance is the smallest amount that does this.
        field.setText(String.valueOf(bob + 1));
        // The expected dialog text puts the current balance between the two strings, for example
        // the first string, then 2400, then the point-type string.
        assertEquals(amount.getString(R.string.over_transfer_payment_amount) + bob + amount.getString(R.string.title_point_type), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // Confirming the dialog clears the field, which leaves no over-balance amount to send.
        assertEquals("", field.getText().toString());

        // the team bonus points are used up
        Activity kinds = chooseKind(amount);
        pick(kinds, "Team bonus points");
        Host.returnResult(amount, kinds);
        Host.back(amount);
        // The type label switches to the chosen kind, so the next limit check uses that kind's
        // balance.
        assertEquals("Team bonus points", text(amount, R.id.txt_transfer_type));
        field.setText("50");
        // The team bonus balance is 0, so any positive amount such as 50 is over the limit, and
        // the dialog shows "0" where the balance goes.
        assertEquals(amount.getString(R.string.over_transfer_payment_amount) + "0" + amount.getString(R.string.title_point_type), dialogText());
    }

    @Test
    public void scanAnotherUsersTransferCode() throws Exception {
        MainActivity main = home("bob");
        int alice = balance("alice");
        Activity transfer = tile(main, 5);
        ((TabLayout) transfer.findViewById(R.id.tab_layout)).getTabAt(1).select();
        Host.idle();
        transfer.findViewById(R.id.btn_scan_transfer_code).performClick();
        Activity scanner = Host.next(transfer);
        assertEquals(CodeScannerActivity.class, scanner.getClass());
        // The scan string comes from the server's transfer code for alice and is fed to the
        // scanner as though the camera had captured it.
        Host.scan(scanner, Host.capture(scanner), Host.server().qpay.transferCode("alice").get("scan").getAsString());

        Activity amount = Host.awaitNext(scanner);
        assertEquals(CodeScanWithAmountActivity.class, amount.getClass());
        // The type label fills in with the default kind once the scanned payee has loaded, and the
        // test only goes on after that.
        Host.waitUntil(() -> text(amount, R.id.txt_transfer_type).equals("Q Points"));
        assertTrue(Host.texts(amount).contains("Alice Wang"));
        ((EditText) amount.findViewById(R.id.edt_currency_amount)).setText("80");
        amount.findViewById(R.id.button_pay).performClick();
        Activity confirm = Host.next(amount);
        confirm.findViewById(R.id.button_pay).performClick();
        Activity auth = Host.next(confirm);
        type(auth, "246810");
        Activity success = Host.awaitNext(auth);
        assertTrue(Host.texts(success).contains("80 points"));
        // Only alice's balance is checked in this flow.
        assertEquals(alice + 80, balance("alice"));
    }

    @Test
    public void theExternalTabOfTransferKindThree() throws Exception {
        MainActivity main = home("bob");
        int alice = balance("alice");
        // transferKind is fixed at 2 in this build; kind 3 adds the external tab
        Application.ActivityLifecycleCallbacks kindThree = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle state) {
                // Only TransferActivity instances are changed. Every other screen created while
                // the callback is registered is left alone.
                if (activity instanceof TransferActivity) {
                    try {
                        // onActivityPreCreated runs before onCreate, so the private field already
                        // holds 3 when onCreate reads it to build the tabs.
                        java.lang.reflect.Field kind = TransferActivity.class.getDeclaredField("transferKind");
                        kind.setAccessible(true);
                        kind.setInt(activity, 3);
                    } catch (ReflectiveOperationException e) {
                        // A failed reflective write stops the test, so it never goes on with the
                        // default kind and passes or fails for the wrong reason.
                        throw new AssertionError(e);
                    }
                }
            }

            // The remaining lifecycle methods are empty and exist only to complete the interface.
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        };
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(kindThree);
        Activity transfer = tile(main, 5);
        // The callback is removed as soon as the transfer screen exists, so transfer screens
        // opened later keep their own kind.
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(kindThree);
        TabLayout tabs = transfer.findViewById(R.id.tab_layout);
        // With kind 3 there are three tabs, and the external one sits at index 1.
        assertEquals(3, tabs.getTabCount());
        assertEquals(transfer.getString(R.string.txt_tab_item_external), tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        Host.idle();

        // TabFragment2 lists no payee yet (its list has no source in this build); a tap on one of
        // its rows is what opens TransferExternalActivity, played here through the listener a row calls
        ((TabFragment2.OnListFragmentInteractionListener) transfer).onListFragmentInteraction(null, new ArrayList<>(), new PayeeAccountModel(), "CLICK2");
        Activity external = Host.next(transfer);
        assertEquals(TransferExternalActivity.class, external.getClass());
        EditText account = external.findViewById(R.id.edt_transfer_external_account);
        account.setText("U9999");
        external.findViewById(R.id.btn_transfer_external_next).performClick();
        // The error view appears only after the check of "U9999" comes back, so the test waits
        // until the view is shown.
        Host.waitUntil(() -> external.findViewById(R.id.txt_wrong_account).isShown());
        assertEquals("The payee account does not exist", text(external, R.id.txt_wrong_account));
        // "U1001" is accepted and leads to an amount screen that shows Alice Wang.
        account.setText("U1001");
        external.findViewById(R.id.btn_transfer_external_next).performClick();

        Activity amount = Host.awaitNext(external);
        Host.waitUntil(() -> text(amount, R.id.txt_transfer_type).equals("Q Points"));
        assertTrue(Host.texts(amount).contains("Alice Wang"));
        ((EditText) amount.findViewById(R.id.edt_currency_amount)).setText("60");
        amount.findViewById(R.id.button_pay).performClick();
        Activity confirm = Host.next(amount);
        confirm.findViewById(R.id.button_pay).performClick();
        Activity auth = Host.next(confirm);
        type(auth, "246810");
        Host.awaitNext(auth);
        // Only alice's gain of 60 is checked.
        assertEquals(alice + 60, balance("alice"));
    }

    /** Taps the payee's row of the list tab; returns the amount screen once its transfer summary is in. */
    private static Activity payee(Activity transfer, String name) {
        // The list rows arrive later than the screen, so the helper waits for the named row before
        // clicking it.
        Host.waitUntil(() -> row(transfer, name) != null);
        row(transfer, name).performClick();
        Activity amount = Host.next(transfer);
        assertEquals(CodeScanWithAmountActivity.class, amount.getClass());
        // A non-empty type label shows that the amount screen has finished loading its summary.
        Host.waitUntil(() -> text(amount, R.id.txt_transfer_type).length() > 0);
        return amount;
    }

    /**
     * Returns the list row whose store text equals the name, or null if there is no such row.
     */
    private static android.view.View row(Activity transfer, String name) {
        RecyclerView list = transfer.findViewById(R.id.list);
        // Only rows that are currently laid out are searched. A missing list counts the same as a
        // row not found yet.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.txt_store)).getText().toString().equals(name))
                return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Opens the kind list from the amount screen and checks that the screen is
     * TransferTypeActivity.
     */
    private static Activity chooseKind(Activity amount) {
        amount.findViewById(R.id.view_transfer_type_next).performClick();
        Activity kinds = Host.next(amount);
        assertEquals(TransferTypeActivity.class, kinds.getClass());
        return kinds;
    }

    /**
     * Clicks every row whose source name matches. Picking a kind must finish the kind screen,
     * which the final assertion checks.
     */
    private static void pick(Activity kinds, String kind) {
        LinearLayout rows = kinds.findViewById(R.id.linearlayout_transfer_type_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.txt_point_source_name)).getText().toString().equals(kind))
                rows.getChildAt(i).performClick();
        }
        assertTrue(kinds.isFinishing());
    }
}
