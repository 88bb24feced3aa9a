/*
 * Runs payments the way a user makes them. A test logs in, taps a tile on the home grid, and feeds
 * a code to the scanner with Host.scan or types it in. It then steps through the amount, confirm,
 * passcode and success screens. Codes come from the test server's merchant, collect and guest code
 * builders, and balances and statements are read back from the server account to check what moved.
 * QR codes the app draws are decoded with ZXing and unpacked with the scanner's own two decryption
 * layers, so their JSON fields can be asserted. When a flow closes, each screen hands its result
 * back to its parent, innermost first.
 */
package com.taltario.camp.qpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.taltario.camp.qpay.view.MainActivity;
import com.taltario.camp.qpay.view.qpay_code_page.CodeScanPaymentConfirmActivity;
import com.taltario.camp.qpay.view.qpay_code_page.CodeScanPaymentSuccessActivity;
import com.taltario.camp.qpay.view.qpay_code_page.CodeScanWithAmountActivity;
import com.taltario.camp.qpay.view.qpay_code_page.CodeScannerActivity;
import com.taltario.camp.qpay.view.qpay_code_page.CustomCaptureActivity;
import com.taltario.camp.qpay.view.qpay_code_page.EnterCodeNumberActivity;
import com.taltario.camp.qpay.view.qpay_code_page.LocalAuthenticationActivity;
import com.taltario.camp.qpay.view.qpay_transfer_page.MyCodeReceiptActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Pay a scanned or typed code, collect a payment code, show the receipt code; bob pays (passcode 246810). */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Key ids indexed by digit, so KEYS[d] is the button for digit d.
     */
    static final int[] KEYS = {R.id.btn_zero, R.id.btn_one, R.id.btn_two, R.id.btn_three, R.id.btn_four,
            R.id.btn_five, R.id.btn_six, R.id.btn_seven, R.id.btn_eight, R.id.btn_nine};

    @Test
    public void scanAStoreCodeTypeTheAmountAndPayWithThePasscode() throws Exception {
        MainActivity main = home("bob");
        // The balance is taken before paying, so the checks below compare differences and not
        // seeded totals.
        int before = balance("bob");
        Activity scanner = tile(main, 0);
        Activity capture = Host.capture(scanner);
        assertEquals(CustomCaptureActivity.class, capture.getClass());
        assertTrue(Host.texts(capture).contains(capture.getString(R.string.txt_hint_code_scan)));
        // The code is built with an amount of 0, and the scanner opens the amount screen next.
        Host.scan(scanner, capture, Host.server().qpay.merchantCode("C001", 0, 600).get("scan").getAsString());

        Activity amount = Host.awaitNext(scanner);
        assertEquals(CodeScanWithAmountActivity.class, amount.getClass());
        assertTrue(Host.texts(amount).contains("Staff Canteen"));
        ((EditText) amount.findViewById(R.id.edt_currency_amount)).setText("300");
        amount.findViewById(R.id.button_pay).performClick();
        Activity confirm = Host.next(amount);
        assertEquals(CodeScanPaymentConfirmActivity.class, confirm.getClass());
        confirm.findViewById(R.id.button_pay).performClick();

        // a wrong passcode is refused and counted, by the stand-in and on the screen
        Activity auth = Host.next(confirm);
        assertEquals(LocalAuthenticationActivity.class, auth.getClass());
        // The passcode screen names the store and the amount being paid.
        assertTrue(Host.texts(auth).contains("Staff Canteen  300 points"));
        type(auth, "135790");
        Host.waitUntil(() -> ((TextView) auth.findViewById(R.id.txt_wrong_passcode)).isShown());
        // The error text is formatted with the wrong-entry count and the limit: the first wrong
        // entry of five.
        assertEquals(auth.getString(R.string.txt_local_auth_wrong_count, 1, 5), text(auth, R.id.txt_wrong_passcode));
        assertEquals(1, Host.server().qpay.account("bob").get("passwordErrorCount").getAsInt());
        type(auth, "246810");

        Activity success = Host.awaitNext(auth);
        assertEquals(CodeScanPaymentSuccessActivity.class, success.getClass());
        JsonObject paid = lastEntry("bob");
        // The statement's last entry records the payment as a negative amount.
        assertEquals(-300, paid.get("amount").getAsInt());
        assertTrue(Host.texts(success).toString(), Host.texts(success).containsAll(java.util.List.of("300 points", "Staff Canteen", paid.get("paymentNO").getAsString())));
        assertEquals(before - 300, balance("bob"));
        // A successful payment resets the server's wrong-entry count to zero.
        assertEquals(0, Host.server().qpay.account("bob").get("passwordErrorCount").getAsInt());

        // done: every screen of the payment closes back to the home tab, which shows the new balance
        success.findViewById(R.id.button_payment_success_done).performClick();
        // Each screen gets its result back, innermost first, so every screen of the payment
        // closes.
        Host.returnResult(auth, success);
        Host.returnResult(confirm, auth);
        Host.returnResult(amount, confirm);
        Host.returnResult(scanner, amount);
        Host.returnResult(main, scanner);
        Host.back(main);
        // The home balance is formatted with %,d, so for example 1,200 less 300 reads "900".
        Host.waitUntil(() -> text(main, R.id.txt_point_result).equals(String.format("%,d", before - 300)));
    }

    @Test
    public void typeAStoreCodeByHand() throws Exception {
        MainActivity main = home("bob");
        int before = balance("bob");
        Activity scanner = tile(main, 0);
        Activity capture = Host.capture(scanner);
        // The capture screen offers typing the code in instead of scanning it.
        capture.findViewById(R.id.txt_enter_code_number).performClick();
        Activity enter = Host.next(capture);
        assertEquals(EnterCodeNumberActivity.class, enter.getClass());
        ((EditText) enter.findViewById(R.id.edt_enter_code_number)).setText(Host.server().qpay.merchantCode("C002", 120, 600).get("manual").getAsString());
        // The code's manual form is typed here, not the scan form that the other tests use.
        enter.findViewById(R.id.btn_enter_code_number).performClick();

        // the code carries its amount: straight to the confirm page
        Activity confirm = Host.awaitNext(enter);
        assertEquals(CodeScanPaymentConfirmActivity.class, confirm.getClass());
        assertTrue(Host.texts(confirm).toString(), Host.texts(confirm).containsAll(java.util.List.of("Corner Shop", "120", "Pay 120 points")));
        confirm.findViewById(R.id.button_pay).performClick();
        Activity auth = Host.next(confirm);
        type(auth, "246810");
        Activity success = Host.awaitNext(auth);
        assertTrue(Host.texts(success).toString(), Host.texts(success).containsAll(java.util.List.of("120 points", "Corner Shop", lastEntry("bob").get("paymentNO").getAsString())));
        // The server balance dropped by exactly the amount that the code carried.
        assertEquals(before - 120, balance("bob"));
    }

    @Test
    public void collectFromAnotherUsersPaymentCode() throws Exception {
        MainActivity main = home("bob");
        int before = balance("bob"), payer = balance("alice");
        Activity scanner = tile(main, 0);
        Host.scan(scanner, Host.capture(scanner), Host.server().qpay.collectCode("alice", 200, "Lunch", 600).get("scan").getAsString());

        // no passcode: the code's owner passed hers to show it; bob collects
        Activity confirm = Host.awaitNext(scanner);
        assertEquals(CodeScanPaymentConfirmActivity.class, confirm.getClass());
        // The confirm screen marks a collection with the receive icon text and names the payer and
        // the note.
        assertTrue(Host.texts(confirm).toString(), Host.texts(confirm).containsAll(java.util.List.of(confirm.getString(R.string.icon_scan_receive), "Alice Wang", "Lunch", "200")));
        confirm.findViewById(R.id.button_pay).performClick();
        Activity success = Host.awaitNext(confirm);
        assertEquals(CodeScanPaymentSuccessActivity.class, success.getClass());
        assertTrue(Host.texts(success).toString(), Host.texts(success).containsAll(java.util.List.of("200 points", "Alice Wang")));
        // The points move from the code's owner to the collector in one step, with no passcode
        // screen in between.
        assertEquals(before + 200, balance("bob"));
        assertEquals(payer - 200, balance("alice"));

        // a payment code without an amount: bob types what he collects
        success.findViewById(R.id.button_payment_success_done).performClick();
        Host.returnResult(confirm, success);
        Host.returnResult(scanner, confirm);
        Host.returnResult(main, scanner);
        // A fresh scanner is opened from home for the second code.
        scanner = tile(main, 0);
        Host.scan(scanner, Host.capture(scanner), Host.server().qpay.collectCode("alice", 0, "", 600).get("scan").getAsString());
        Activity amount = Host.awaitNext(scanner);
        ((EditText) amount.findViewById(R.id.edt_currency_amount)).setText("90");
        amount.findViewById(R.id.button_pay).performClick();
        confirm = Host.next(amount);
        assertTrue(Host.texts(confirm).toString(), Host.texts(confirm).contains(confirm.getString(R.string.icon_scan_receive)));
        confirm.findViewById(R.id.button_pay).performClick();
        Host.awaitNext(confirm);
        // before and payer were read before the first collection, so both collections add up: 200
        // + 90 = 290.
        assertEquals(before + 290, balance("bob"));
        assertEquals(payer - 290, balance("alice"));
    }

    @Test
    public void showTheReceiptCodeAndReceiveATransfer() throws Exception {
        MainActivity main = home("bob");
        int before = balance("bob");
        Activity receipt = tile(main, 4);
        assertEquals(MyCodeReceiptActivity.class, receipt.getClass());
        // The code number fills in after the screen opens, so the test waits for it.
        Host.waitUntil(() -> ((TextView) receipt.findViewById(R.id.txt_code_number)).length() > 0);
        assertTrue(Host.texts(receipt).contains("Bob Lee"));

        // the QR code reads as CodeScannerActivity decodes it: a transfer (type 5) to bob
        JsonObject code = codeJson(qrText(receipt));
        assertEquals("5", code.get("QRCodeType").getAsString());
        assertEquals("U1002", code.get("accountID").getAsString());

        // alice scans it and transfers 250; the screen learns of it and shows the receipt
        String transactionID = text(receipt, R.id.txt_code_number).replace(" ", "");
        assertEquals(transactionID, code.get("transactionID").getAsString());
        assertEquals(0, Host.server().qpay.payReceipt("alice", transactionID, 250).get("code").getAsInt());
        // Three seconds of looper time pass before the test waits for the success screen that the
        // receipt screen starts.
        Host.idleFor(3000);
        Activity success = Host.awaitNext(receipt);
        assertTrue(Host.texts(success).toString(), Host.texts(success).containsAll(java.util.List.of(success.getString(R.string.txt_receipt_success_title), "250 points", "Alice Wang")));
        assertEquals(before + 250, balance("bob"));
    }

    @Test
    public void codesShownOnOnePhoneAreScannedOnAnother() throws Exception {
        // dave's phone shows his receive code and, behind his passcode, his pay code; dave has no picture
        MainActivity main = home("dave");
        Activity receipt = tile(main, 4);
        Host.waitUntil(() -> ((TextView) receipt.findViewById(R.id.txt_code_number)).length() > 0);
        String receive = qrText(receipt);
        // The receipt screen is taken through pause, stop and destroy before the next tile opens.
        Host.controller(receipt).pause().stop().destroy();
        Activity show = tile(main, 1);
        // The pay code screen asks for the passcode before it shows a code.
        type(show, "135790");
        Host.waitUntil(() -> ((TextView) show.findViewById(R.id.txt_code_number)).length() > 0);
        String pay = qrText(show);
        // The pay code names its owner in counterID, the account id U1003.
        assertEquals("U1003", codeJson(pay).get("counterID").getAsString());
        Host.controller(show).pause().stop().destroy();

        // the other phone (Robolectric has one: dave logs out and bob signs in) scans the receive code
        main.findViewById(R.id.navigation_myaccount).performClick();
        Host.idle();
        main.findViewById(R.id.view_logout).performClick();
        // Confirming the logout leads back to the launcher, from which the other account signs in
        // on the same device.
        Host.pressDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        Activity launcher = Host.next(main);
        MainActivity bob = Host.signIn(launcher, Host.next(launcher), "bob", "Bob#2024");
        // Home is ready once the grid shows its six tiles.
        Host.waitUntil(() -> bob.findViewById(R.id.gridview) != null && ((GridView) bob.findViewById(R.id.gridview)).getChildCount() == 6);
        Activity scanner = tile(bob, 0);
        Host.scan(scanner, Host.capture(scanner), receive);
        // The receive code carries no amount, so the amount screen opens and names the code's
        // owner.
        Activity amount = Host.awaitNext(scanner);
        assertEquals(CodeScanWithAmountActivity.class, amount.getClass());
        assertTrue(Host.texts(amount).toString(), Host.texts(amount).contains("Dave Lin"));

        // and collects from the pay code: dave is named as the payer
        int before = balance("bob"), payer = balance("dave");
        scanner = tile(bob, 0);
        Host.scan(scanner, Host.capture(scanner), pay);
        amount = Host.awaitNext(scanner);
        assertTrue(Host.texts(amount).toString(), Host.texts(amount).contains("Dave Lin"));
        ((EditText) amount.findViewById(R.id.edt_currency_amount)).setText("50");
        amount.findViewById(R.id.button_pay).performClick();
        Activity confirm = Host.next(amount);
        assertTrue(Host.texts(confirm).toString(), Host.texts(confirm).contains("Dave Lin"));
        confirm.findViewById(R.id.button_pay).performClick();
        Host.awaitNext(confirm);
        assertEquals(before + 50, balance("bob"));
        assertEquals(payer - 50, balance("dave"));
    }

    @Test
    public void codesThatCannotBePaid() throws Exception {
        MainActivity main = home("bob");
        int before = balance("bob");

        // not a QPay code, and a QPay code that holds no JSON
        for (String text : new String[] {"https://shop.example/promo", "QPay://" + new CommonFunction().EncryptAES("not json")}) {
            // Each text opens its own scanner, which shows the error dialog and closes once the
            // dialog is confirmed.
            Activity scanner = tile(main, 0);
            Host.scan(scanner, Host.capture(scanner), text);
            assertEquals(main.getString(R.string.qrcode_error), dialogText());
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
            assertTrue(scanner.isFinishing());
            Host.returnResult(main, scanner);
        }

        // an expired code and a short balance are refused when paid; the payment screens close
        assertEquals("This code has expired", refusal(main, Host.server().qpay.merchantCode("C001", 100, -60)));
        // The amount is one point more than the whole balance, so a balance of 1200 gives a code
        // for 1201.
        assertEquals("Not enough points for this payment", refusal(main, Host.server().qpay.merchantCode("C002", before + 1, 600)));
        // Neither refused payment changed the balance.
        assertEquals(before, balance("bob"));
    }

    /** Pays the code up to the passcode; returns the refusal shown, whose confirm closes the payment screens. */
    private String refusal(MainActivity main, JsonObject code) throws Exception {
        // Each refusal starts from a fresh scanner; both codes carry an amount, so the scanner
        // goes straight to the confirm screen.
        Activity scanner = tile(main, 0);
        Host.scan(scanner, Host.capture(scanner), code.get("scan").getAsString());
        Activity confirm = Host.awaitNext(scanner);
        confirm.findViewById(R.id.button_pay).performClick();
        Activity auth = Host.next(confirm);
        type(auth, "246810");
        // The refusal dialog appears only after the server replies, so the test waits until a
        // dialog with the message view exists.
        Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog) != null);
        String message = dialogText();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // Results are handed back innermost first, closing the passcode, confirm and scanner
        // screens.
        Host.returnResult(confirm, auth);
        Host.returnResult(scanner, confirm);
        Host.returnResult(main, scanner);
        return message;
    }

    /** Logs in and waits for the home tab's tiles. */
    static MainActivity home(String login) throws Exception {
        // The password is built from the login by capitalizing its first letter and adding the
        // shared suffix, so "bob" gives a password that starts with "Bob".
        MainActivity main = Host.loginAs(login, Character.toUpperCase(login.charAt(0)) + login.substring(1) + "#2024");
        // Tiles are added after the home screen opens; six children mean the grid is filled.
        Host.waitUntil(() -> main.findViewById(R.id.gridview) != null && ((GridView) main.findViewById(R.id.gridview)).getChildCount() == 6);
        return main;
    }

    /** Taps a tile of the home tab (0 scan, 4 receive, 5 transfer) and returns the screen it opens. */
    static Activity tile(MainActivity main, int position) {
        GridView grid = main.findViewById(R.id.gridview);
        // getChildAt returns only views that exist in the grid, and the position also serves as
        // the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        return Host.next(main);
    }

    /** The text that a camera reads off the QR code a screen shows. */
    static String qrText(Activity screen) throws Exception {
        // The QR image must be set as a BitmapDrawable; any other drawable fails the cast.
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.img_code_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // getPixels fills one ARGB int per pixel, row by row, with the bitmap width as the stride.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The binarizer turns the luminance into black and white for the reader; decode throws if
        // no QR code is found.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }

    /** A scanned code's JSON, decoded as CodeScannerActivity does. */
    static JsonObject codeJson(String text) throws Exception {
        // The outer layer is Base64 in default mode, decrypted with the scanner's own decryptAES.
        byte[] outer = CodeScannerActivity.decryptAES("a21e7435026143ff".getBytes("UTF-8"), "a21e7435026143ffb69c96155b8130e2".getBytes("UTF-8"), android.util.Base64.decode(text, 0));
        // The inner text loses its scheme prefix and is decrypted again before parsing; anything
        // that is not a JSON object throws.
        return JsonParser.parseString(new CommonFunction().DecryptAES(new String(outer, "UTF-8").replace("QPay://", ""))).getAsJsonObject();
    }

    /**
     * Unlike PasscodeTest.type it does not idle the looper, so callers wait with Host.awaitNext or
     * Host.waitUntil; a non-digit character indexes outside KEYS and throws.
     */
    static void type(Activity keypad, String digits) {
        for (char c : digits.toCharArray())
            keypad.findViewById(KEYS[c - '0']).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String dialogText() {
        // The latest dialog must contain the txt_dialog view; if no dialog was shown, dialog is
        // null and this throws.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.txt_dialog)).getText().toString();
    }

    /** The account's points of every kind, on the stand-in. */
    static int balance(String login) throws Exception {
        // Adds up the balance of every entry in the account's points array, so entries of 1000 and
        // 200 give 1200.
        int sum = 0;
        for (com.google.gson.JsonElement source : Host.server().qpay.account(login).getAsJsonArray("points"))
            sum += source.getAsJsonObject().get("balance").getAsInt();
        return sum;
    }

    static JsonObject lastEntry(String login) throws Exception {
        com.google.gson.JsonArray statement = Host.server().qpay.account(login).getAsJsonArray("statement");
        // The newest entry is the last one; an empty statement makes get(-1) throw.
        return statement.get(statement.size() - 1).getAsJsonObject();
    }
}
