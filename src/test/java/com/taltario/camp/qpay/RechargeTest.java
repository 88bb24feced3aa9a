/*
 * Robolectric tests of recharging by bank transfer: from the home grid's recharge tile to the
 * amount screen, then the order's virtual account, its transfer QR code, and the history once the
 * server marks the order paid. Native graphics mode renders the QR image to real pixels so it can
 * be decoded. Before each test, the server is given the user's pay password, a zero error count
 * and an accepted agreement, and then the user logs in. recharge() and virtualAccount() walk the
 * screens, waiting until each has shown its loaded data. waitFor moves the clock on 50 ms per
 * check, so posted replies and layout passes run between checks.
 */
package com.taltario.camp.qpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.taltario.camp.qpay.view.MainActivity;
import com.taltario.camp.qpay.view.qpay_recharge_page.CashRechargeActivity;
import com.taltario.camp.qpay.view.qpay_recharge_page.CashRechargeHistoryActivity;
import com.taltario.camp.qpay.view.qpay_recharge_page.CashRechargeQRCodeActivity;
import com.taltario.camp.qpay.view.qpay_recharge_page.CashRechargeVirtualAccountActivity;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Recharging points by bank transfer, from the home tab's recharge tile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RechargeTest {
    private MainActivity main;

    @Before
    public void login() throws Exception {
        Host.server().qpay.set("alice", "payPassword", "135790");
        Host.server().qpay.set("alice", "passwordErrorCount", "0");
        Host.server().qpay.set("alice", "agreementStatus", "Y");
        main = Host.loginAs("alice", "Alice#2024");
    }

    @Test
    public void anAmountWithinTheDepositRuleGoesOnAndOneOutsideItIsRefused() throws Exception {
        CashRechargeActivity recharge = recharge();
        EditText amount = recharge.findViewById(R.id.edt_currency_value);
        amount.setText("8000");
        // An entry of 8000 is shown as "5,000", so the field caps the amount at the deposit rule's
        // limit.
        assertEquals("5,000", amount.getText().toString());
        amount.setText("");
        // The next started activity is peeked before the click and again after it; the same object
        // both times shows that an empty amount starts nothing.
        Object started = shadowOf(recharge).peekNextStartedActivityForResult();
        recharge.findViewById(R.id.button_recharge).performClick();
        assertSame(started, shadowOf(recharge).peekNextStartedActivityForResult());

        amount.setText("1200");
        assertEquals("1,200", amount.getText().toString());
        // a number too long for an int keeps the amount before it
        amount.setText("99999999999");
        assertEquals("1,200", amount.getText().toString());
        recharge.findViewById(R.id.button_recharge).performClick();
        // Host.next returns the activity the click started, which receives the entered amount as
        // the int extra "amount".
        Activity account = Host.next(recharge);
        assertEquals(CashRechargeVirtualAccountActivity.class, account.getClass());
        assertEquals(1200, account.getIntent().getIntExtra("amount", 0));
    }

    @Test
    public void theVirtualAccountShowsBankAccountAmountAndExpiry() throws Exception {
        Activity account = virtualAccount(recharge(), "1200");
        assertEquals("Bank ： 822 Bank", text(account, R.id.txt_title_bank));
        // The virtual account number is exactly 16 digits, and the expiry is a full date and time.
        assertTrue(text(account, R.id.txt_title_virtual_account).matches("Virtual account ： \\d{16}"));
        assertEquals("Amount ： NT$ 1,200", text(account, R.id.txt_title_recharge_amount));
        assertTrue(text(account, R.id.txt_title_recharge_term).matches("Pay by ： Pay before \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void theTransferCodeCarriesTheAccountAndAmount() throws Exception {
        Activity account = virtualAccount(recharge(), "1200");
        // The shortcut button opens the screen holding the transfer QR code.
        account.findViewById(R.id.btn_shortcut).performClick();
        Activity code = Host.next(account);
        assertEquals(CashRechargeQRCodeActivity.class, code.getClass());
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.img_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // PURE_BARCODE tells the reader that the image contains only the code, unrotated, so no
        // detection pass is needed.
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        // Compares against the exact text, with this order's account number as shown on the
        // account screen.
        assertEquals("TWQRP://822NTTransfer/158/02/V1?D6=" + accountNumber(account) + "&D5=822&D1=120000&D10=901", read);
    }

    @Test
    public void aPaidOrderShowsInTheHistoryAndTheBalance() throws Exception {
        int balance = balance();
        CashRechargeActivity recharge = recharge();
        Activity account = virtualAccount(recharge, "1500");
        String number = accountNumber(account);
        // the bank reports the transfer to the order's virtual account
        assertEquals(0, Host.server().qpay.depositPaid(number).get("code").getAsInt());
        // The confirm menu item leads to the recharge history.
        shadowOf(account).clickMenuItem(R.id.action_car_confirm);

        Activity history = Host.next(account);
        assertEquals(CashRechargeHistoryActivity.class, history.getClass());
        RecyclerView list = history.findViewById(R.id.list);
        waitFor(() -> Host.texts(history).contains("+1,500"));
        assertEquals("Recharge successful", text(row(list, "+1,500"), R.id.txt_store));

        // the order's row opens its account again
        row(list, "+1,500").performClick();
        Activity again = Host.next(history);
        assertEquals(CashRechargeVirtualAccountActivity.class, again.getClass());
        assertTrue(again.getIntent().getBooleanExtra("isFromRechargeHistory", false));
        assertEquals(number, accountNumber(again));
        // The server balance grew by the amount paid.
        assertEquals(balance + 1500, balance());
    }

    /** The recharge tile of the home tab, once the deposit rule has loaded. */
    private CashRechargeActivity recharge() {
        // Waits until all six grid tiles are laid out; position 3 is the recharge tile, as the
        // cast below requires.
        waitFor(() -> main.findViewById(R.id.gridview) != null && ((GridView) main.findViewById(R.id.gridview)).getChildCount() == 6);
        GridView grid = main.findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(3), 3, 0);
        CashRechargeActivity recharge = (CashRechargeActivity) Host.next(main);
        // An available amount being shown means the deposit rule has loaded.
        waitFor(() -> text(recharge, R.id.txt_available_amount).length() > 0);
        return recharge;
    }

    /** Enters the amount and goes on to the order's virtual account, once it has loaded. */
    private static Activity virtualAccount(CashRechargeActivity recharge, String amount) {
        ((EditText) recharge.findViewById(R.id.edt_currency_value)).setText(amount);
        recharge.findViewById(R.id.button_recharge).performClick();
        Activity account = Host.next(recharge);
        // The bank line filling in shows that the order's account has loaded.
        waitFor(() -> text(account, R.id.txt_title_bank).length() > 0);
        return account;
    }

    /** Alice's Q Points on the stand-in. */
    private static int balance() throws Exception {
        // The balance of the first entry in the user's points array on the server.
        return Host.server().qpay.account("alice").getAsJsonArray("points").get(0).getAsJsonObject().get("balance").getAsInt();
    }

    /** The list row whose amount reads amount. */
    private static View row(RecyclerView list, String amount) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row's amount is shown in its R.id.time view, which is what the rows are matched
            // on; if no row matches, the test fails.
            if (text(list.getChildAt(i), R.id.time).equals(amount))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row of " + amount);
    }

    private static String accountNumber(Activity account) {
        // Takes the first run of 16 digits from the account line.
        Matcher m = Pattern.compile("\\d{16}").matcher(text(account, R.id.txt_title_virtual_account));
        assertTrue(m.find());
        return m.group();
    }

    private static String text(Activity activity, int id) {
        // Searches the whole window through its decor view rather than only the content view.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits for replies while the host's clock runs on, so that layout passes happen. */
    private static void waitFor(BooleanSupplier condition) {
        Host.waitUntil(() -> {
            Host.idleFor(50);
            return condition.getAsBoolean();
        });
    }
}
