/*
 * Tests the transaction log and what it leads to, after a payment made before each test: the
 * server issues a payment code for alice, a merchant takes 150 points with it, and the user signs
 * in. From the home grid's third tile, tests open the log, find this payment's row, and go on to
 * its detail, its invoice settings or its cancel. They then check the server's statement and
 * points. rows, page and detail read the log's tab pages, read decodes code images, and waitFor
 * advances the host clock as it polls.
 */
package com.taltario.camp.qpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.taltario.camp.qpay.view.MainActivity;
import com.taltario.camp.qpay.view.qpay_code_page.CodeScanPaymentSuccessActivity;
import com.taltario.camp.qpay.view.qpay_code_page.LocalAuthenticationActivity;
import com.taltario.camp.qpay.view.qpay_transaction_log_page.EditInvoiceActivity;
import com.taltario.camp.qpay.view.qpay_transaction_log_page.InvoiceDonatorActivity;
import com.taltario.camp.qpay.view.qpay_transaction_log_page.InvoiceTypeActivity;
import com.taltario.camp.qpay.view.qpay_transaction_log_page.TransactionLogActivity;
import com.taltario.camp.qpay.view.qpay_transaction_log_page.TransactionLogCancelActivity;
import com.taltario.camp.qpay.view.qpay_transaction_log_page.TransactionLogDetailActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The transaction log, a payment's detail, its invoice settings and its cancel, after a payment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransactionLogTest {
    /**
     * Index equals digit, so KEYS[c - '0'] turns the character '1' into the btn_one key.
     */
    private static final int[] KEYS = {R.id.btn_zero, R.id.btn_one, R.id.btn_two, R.id.btn_three, R.id.btn_four,
            R.id.btn_five, R.id.btn_six, R.id.btn_seven, R.id.btn_eight, R.id.btn_nine};
    /**
     * Set in payThenLogin and used by every test and the log helper.
     */
    private MainActivity main;
    /** The payment of this run: the Corner Shop takes alice's payment code for 150 points. */
    private JsonObject payment;

    @Before
    public void payThenLogin() throws Exception {
        // A known pay password and a zero error count, so the passcode typed in the cancel test is
        // accepted.
        Host.server().qpay.set("alice", "payPassword", "135790");
        Host.server().qpay.set("alice", "passwordErrorCount", "0");
        Host.server().qpay.set("alice", "agreementStatus", "Y");
        String code = Host.server().qpay.collectCode("alice", 0, "", 600).get("transactionID").getAsString();
        // The merchant takes 150 points with the code; the data part of the reply describes the
        // resulting payment.
        payment = Host.server().qpay.merchantTake(code, "C002", 150).getAsJsonObject("data");
        main = Host.loginAs("alice", "Alice#2024");
    }

    @Test
    public void theLogListsThePaymentInTheTabsThatTheTableSplits() throws Exception {
        TransactionLogActivity log = log();
        TabLayout tabs = log.findViewById(R.id.tab_layout);
        List<String> names = new ArrayList<>();
        // Tab labels in order, since the tests below address the tabs by index 0 to 3.
        for (int i = 0; i < tabs.getTabCount(); i++)
            names.add(tabs.getTabAt(i).getText().toString());
        assertEquals(List.of("All", "Received", "Spent", "Rewards"), names);

        // the seeded lunch five days ago has a winning invoice (the rewards tab names its number);
        // this run's payment is spent today
        List<String> all = rows(log, 0);
        assertTrue(all.toString(), all.containsAll(List.of("Corner Shop -150", "Staff Canteen -80")));
        // No row of the second tab may carry a minus sign, so a spending never lands there.
        for (String row : rows(log, 1))
            assertFalse(row, row.contains("-"));
        List<String> spent = rows(log, 2);
        assertTrue(spent.toString(), spent.containsAll(List.of("Corner Shop -150", "Staff Canteen -80")));
        List<String> rewards = rows(log, 3);
        // In the rewards tab, the first view of the row holds an invoice number instead of a store
        // name.
        assertTrue(rewards.toString(), rewards.contains("AB12345678 -80"));
        for (String row : rewards)
            assertFalse(row, row.endsWith("-150"));
    }

    @Test
    public void aRowOpensThatPaymentsDetail() throws Exception {
        Activity detail = detail(log());
        List<String> texts = Host.texts(detail);
        // Store, amount, the payment number from the server, the location and the cancel button
        // all appear on the detail screen.
        assertTrue(texts.toString(), texts.containsAll(List.of("Corner Shop", "-150", payment.get("paymentNO").getAsString(),
                "Building B, 1F", detail.getString(R.string.button_transaction_log_cancel))));
        // Each source listed in the payment has its description on the screen.
        for (var source : payment.getAsJsonArray("sourceCollection"))
            assertTrue(texts.contains(source.getAsJsonObject().get("description").getAsString()));
    }

    @Test
    public void aDonatedInvoiceIsSavedAndReadBackInTheDetail() throws Exception {
        TransactionLogActivity log = log();
        Activity type = invoiceType(detail(log), R.string.txt_invoice_type_donator);
        Activity donator = Host.next(type);
        assertEquals(InvoiceDonatorActivity.class, donator.getClass());
        ((EditText) donator.findViewById(R.id.search_edit_text)).setText("food");
        donator.findViewById(R.id.btnSearch).performClick();
        RecyclerView list = donator.findViewById(R.id.list);
        waitFor(() -> Host.texts(donator).contains("Taipei Food Bank"));
        assertFalse(Host.texts(donator).contains("Stray Animal Rescue"));
        // Clicks the first row, which after this search is the expected match.
        list.getChildAt(0).performClick();

        Activity edit = Host.next(donator);
        assertEquals(EditInvoiceActivity.class, edit.getClass());
        assertTrue(Host.texts(edit).contains("Taipei Food Bank"));
        edit.findViewById(R.id.button_pay).performClick();
        waitFor(edit::isFinishing);
        // The server's statement entry for this payment now holds the donation type.
        assertEquals("DONATE", statement().get("invoiceType").getAsString());

        // the log lists the saved choice, and the detail reads it back
        List<String> texts = Host.texts(detail(log()));
        assertTrue(texts.toString(), texts.containsAll(List.of("Donated", "8585", "Taipei Food Bank")));
    }

    @Test
    public void aCompanyInvoiceWithAWrongTaxIdIsRefused() throws Exception {
        Activity edit = Host.next(invoiceType(detail(log()), R.string.txt_invoice_type_companyid));
        assertEquals(EditInvoiceActivity.class, edit.getClass());
        ((EditText) edit.findViewById(R.id.edt_invoice_companyid)).setText("1234");
        ((EditText) edit.findViewById(R.id.edt_invoice_email)).setText("billing@taltario.example");
        edit.findViewById(R.id.button_pay).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The buyer's business ID must be 8 digits", ((TextView) dialog.findViewById(R.id.txt_dialog)).getText().toString());
        assertFalse(edit.isFinishing());
        // The statement keeps B2C, so nothing was saved.
        assertEquals("B2C", statement().get("invoiceType").getAsString());
    }

    @Test
    public void aCancelCodeTakenByTheStoreGivesThePointsBack() throws Exception {
        // Read first so the refund can be checked as an exact rise of 150.
        int balance = balance();
        Activity detail = detail(log());
        detail.findViewById(R.id.button_transaction_log).performClick();
        Activity check = Host.next(detail);
        assertEquals(LocalAuthenticationActivity.class, check.getClass());
        for (char c : "135790".toCharArray())
            check.findViewById(KEYS[c - '0']).performClick();
        waitFor(() -> started(check));

        Activity cancel = Host.next(check);
        assertEquals(TransactionLogCancelActivity.class, cancel.getClass());
        String code = payment.get("transactionID").getAsString();
        // The cancel screen shows the store, the amount and the code, and both images decode to
        // that same transaction ID.
        assertTrue(Host.texts(cancel).containsAll(List.of("Corner Shop", "150", code)));
        assertEquals(code, read(cancel, R.id.imageview7777));
        assertEquals(code, read(cancel, R.id.barcodeImg));

        // the store scans the code while the user is away; back on the screen, its polling finds the refund
        Host.pressHome();
        // The merchant takes the code for 0 while the app is in the background; a code of 0 in the
        // reply is the server's success.
        assertEquals(0, Host.server().qpay.merchantTake(code, "C002", 0).get("code").getAsInt());
        Host.returnTo(cancel);
        waitFor(() -> started(cancel));
        Activity success = Host.next(cancel);
        assertEquals(CodeScanPaymentSuccessActivity.class, success.getClass());
        assertTrue(Host.texts(success).contains(success.getString(R.string.txt_cancel_success_title)));
        // For example, a balance of 1000 before must be 1150 after the refund.
        assertEquals(balance + 150, balance());
    }

    /** The transaction log tile of the home tab. */
    private TransactionLogActivity log() {
        // The grid is clicked only once all six tiles are laid out, so position 2 is the log tile.
        waitFor(() -> main.findViewById(R.id.gridview) != null && ((GridView) main.findViewById(R.id.gridview)).getChildCount() == 6);
        GridView grid = main.findViewById(R.id.gridview);
        // performItemClick passes the view, its position and an item id of 0, as a tap on that
        // tile would.
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        return (TransactionLogActivity) Host.next(main);
    }

    /** The row of this run's payment, the newest at the Corner Shop, opens its detail. */
    private static Activity detail(TransactionLogActivity log) {
        // Waiting until the row is listed also makes the scan below terminate: without it,
        // getChildAt would run past the last child and fail with null.
        waitFor(() -> rows(log, 0).contains("Corner Shop -150"));
        RecyclerView list = page(log, 0).findViewById(R.id.list);
        int row = 0;
        // Rows are matched on the same "store amount" text that rows builds, over the laid-out
        // children only.
        while (!(text(list.getChildAt(row), R.id.txt_store) + " " + text(list.getChildAt(row), R.id.time)).equals("Corner Shop -150"))
            row++;
        list.getChildAt(row).performClick();
        Activity detail = Host.next(log);
        assertEquals(TransactionLogDetailActivity.class, detail.getClass());
        return detail;
    }

    /** The detail's invoice edit, then the type whose title is typeRes and the next button. */
    private static Activity invoiceType(Activity detail, int typeRes) {
        detail.findViewById(R.id.txt_title_transaction_log_detail_invoice_edit).performClick();
        Activity type = Host.next(detail);
        assertEquals(InvoiceTypeActivity.class, type.getClass());
        // The type is chosen by its visible title text, searched across the whole window.
        clickText(type.getWindow().getDecorView(), type.getString(typeRes));
        type.findViewById(R.id.button_next).performClick();
        return type;
    }

    /**
     * Depth first, it clicks the first TextView whose text matches exactly. It counts as found
     * only if performClick reports a handled click, so an unclickable match lets the search
     * continue.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view.performClick();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (clickText(((android.view.ViewGroup) view).getChildAt(i), text))
                    return true;
            }
        }
        return false;
    }

    /**
     * The tab's page, selected as a tap does, with its rows as "store amount". The screen drops a tab
     * tap within half a second (wall clock) of the last one, so the tap waits that long.
     */
    private static List<String> rows(TransactionLogActivity log, int tab) {
        TabLayout tabs = log.findViewById(R.id.tab_layout);
        // Only a tab change needs the real-time pause; staying on the selected tab reads its rows
        // at once.
        if (tabs.getSelectedTabPosition() != tab) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupted pause fails the test rather than tapping too early.
                throw new AssertionError(e);
            }
            tabs.getTabAt(tab).select();
            // The tap has taken effect once the pager shows that tab.
            waitFor(() -> ((ViewPager) log.findViewById(R.id.pager)).getCurrentItem() == tab);
        }
        RecyclerView list = page(log, tab).findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(text(list.getChildAt(i), R.id.txt_store) + " " + text(list.getChildAt(i), R.id.time));
        return rows;
    }

    private static View page(TransactionLogActivity log, int tab) {
        ViewPager pager = log.findViewById(R.id.pager);
        // Asks the pager's adapter for the item at tab and takes its fragment's view; the cast
        // requires the adapter to return fragments.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, tab)).getView();
    }

    /** Whether the screen has started another (the last start may be the login's permission request). */
    private static boolean started(Activity screen) {
        ShadowActivity.IntentForResult last = shadowOf(screen).peekNextStartedActivityForResult();
        // Peeking leaves the start queued for the Host.next that follows, and a null component
        // rules out implicit intents.
        return last != null && last.intent.getComponent() != null;
    }

    /** What a scanner reads from the code image. */
    private static String read(Activity screen, int image) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) screen.findViewById(image)).getDrawable()).getBitmap();
        // Copies all pixels as ARGB ints, the form RGBLuminanceSource reads.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // PURE_BARCODE tells the reader the image holds only the code, unrotated.
        // MultiFormatReader tries each format, so one helper reads both the 2D code and the
        // barcode; an unreadable image throws.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
                bitmap.getWidth(), bitmap.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /** This run's payment in alice's statement on the stand-in. */
    private JsonObject statement() throws Exception {
        // Matches on paymentNO as a string against this run's payment.
        for (var t : Host.server().qpay.account("alice").getAsJsonArray("statement")) {
            if (t.getAsJsonObject().get("paymentNO").getAsString().equals(payment.get("paymentNO").getAsString()))
                return t.getAsJsonObject();
        }
        // Fails the test when the statement has no entry for this payment.
        throw new AssertionError("no statement entry of " + payment);
    }

    /** Alice's points of every source on the stand-in. */
    private static int balance() throws Exception {
        int sum = 0;
        // Adds the balance of each entry in the points array; an empty array gives 0.
        for (var p : Host.server().qpay.account("alice").getAsJsonArray("points"))
            sum += p.getAsJsonObject().get("balance").getAsInt();
        return sum;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits for replies while the host's clock runs on, so that layout passes and timers happen. */
    private static void waitFor(BooleanSupplier condition) {
        // Each poll first advances the host clock 50 ms, so a check never repeats without time
        // passing.
        Host.waitUntil(() -> {
            Host.idleFor(50);
            return condition.getAsBoolean();
        });
    }
}
