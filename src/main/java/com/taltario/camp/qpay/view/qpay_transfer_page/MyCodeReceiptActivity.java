/*
 * Runs the receipt code on two CountDownTimers. onResume brightens the window and calls
 * requestCode. A good reply stores codeModel, draws the code and starts two timers: an expiry
 * countdown whose end fetches a fresh code, and a three-second poll that calls CheckReceiptResult
 * and reschedules itself until a transfer is found. onStop sets isStopped, cancels both timers and
 * restores the saved brightness. Every server callback checks isStopped, so replies that arrive
 * after that are dropped.
 */
package com.taltario.camp.qpay.view.qpay_transfer_page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.CodeModel;
import com.taltario.camp.qpay.data.PaymentConfirmModel;
import com.taltario.camp.qpay.data.UserDataModel;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.mycar.API_Payment_QueryPaymentResult;
import com.taltario.camp.qpay.restapi.mycar.API_Payment_Request;
import com.taltario.camp.qpay.view.qpay_code_page.CodeScanPaymentSuccessActivity;
import com.taltario.camp.qpay.view.qpay_code_page.LocalAuthenticationActivity;

/**
 * The user's receipt code: another user scans it to transfer points to this user (QR code type
 * 5, which CodeScannerActivity reads as a transfer to the payee in it). The code comes from
 * API_Payment_Request and is renewed when it expires; while it is shown the server is asked every
 * three seconds whether a transfer came in, which opens the success page. Like every success page
 * caller it finishes with BACK_MAIN_PAGE.
 */
public class MyCodeReceiptActivity extends AppCompatActivity {
    /**
     * One type value is used to request the code, draw it and query its result, so all three stay
     * in step.
     */
    private final static String QRCODE_TYPE_RECEIPT = "5";

    private Context context;
    Display display;
    int ScreenWidth = 0, ScreenHeight = 0;
    /**
     * The window brightness as it was at creation; onStop puts it back after onResume has forced
     * full brightness.
     */
    private float screenBrightness;
    private AppSharedRouteData routeData;
    private CodeModel codeModel;
    private CountDownTimer countDownTimer, resultTimer;
    /**
     * Set in onStop and cleared in onResume; callbacks read it because a server reply can arrive
     * after the screen has stopped.
     */
    private boolean isStopped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_code_receipt);
        context = this;
        new CommonFunction().setActionBarAndStatusBarAndArrow(this, this, R.string.icon_code_receipt, getResources());
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        screenBrightness = lp.screenBrightness;

        String companyId = new AppSharedSystemPreference(context).getCompanyID();
        routeData = new AppSharedRouteData(context.getApplicationContext(), companyId);
        // The display size is cached in routeData, so the display is measured and stored only when
        // no positive size is cached yet.
        if (routeData.getDisplayWidth() > 0 && routeData.getDisplayHeight() > 0) {
            ScreenWidth = routeData.getDisplayWidth();
            ScreenHeight = routeData.getDisplayHeight();
        } else {
            display = getWindowManager().getDefaultDisplay();
            ScreenWidth = display.getWidth();
            ScreenHeight = display.getHeight();
            routeData.setDisplayWidth(display.getWidth());
            routeData.setDisplayHeight(display.getHeight());
        }

        ((TextView) findViewById(R.id.txt_code_user_name)).setText(routeData.getUserDataModel().getAccountName());
        ((TextView) findViewById(R.id.txt_code_hint)).setText(R.string.txt_code_receipt_hint);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before requestCode so that the reply to this request is not taken for a stale
        // one.
        isStopped = false;
        // 全亮度，讓對方掃得到
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = 1f;
        getWindow().setAttributes(lp);
        // Each return to the screen shows a fresh code, since the last one may be used or expired.
        if (!isFinishing()) {
            requestCode();
        }
    }

    /**
     * Gets a new receipt code. Number is the time stamp the check number is made from.
     */
    private void requestCode() {
        UserDataModel userDataModel = routeData.getUserDataModel();
        String number = new CommonFunction().dateNowForCheckNO();
        // The check number is built from a fixed prefix, the account ID, the time stamp and a
        // trailing "0", and the same time stamp is sent with it.
        String checkNO = new CommonFunction().checkNumberForPayment("1001-0110001818" + userDataModel.getAccountID() + number + "0");
        API_Payment_Request apiPaymentRequest = new API_Payment_Request(context, QRCODE_TYPE_RECEIPT, userDataModel.getAccountName(), "N", "0", checkNO, number, true);
        apiPaymentRequest.setCallBack(new API_Payment_Request.API_Payment_RequestCallBack() {
            @Override
            public void handleResponse(Context context, CodeModel model, String errorMessage) {
                if (isStopped) {
                    return;
                }
                if (model != null) {
                    // codeModel must be set before the timers start, since startCountdown reads
                    // its remaining seconds and CheckReceiptResult reads its transaction ID.
                    codeModel = model;
                    LocalAuthenticationActivity.setCode(context, codeModel, QRCODE_TYPE_RECEIPT, ScreenWidth);
                    startCountdown();
                    checkReceiptResultTimer();
                } else {
                    // Without a code the page has nothing to show, so the dialog's confirm button
                    // closes it with BACK_MAIN_PAGE; the server's message is used when there is
                    // one, otherwise the generic text.
                    final Dialog dialog = new CommonFunction().showProgressDialog(ScreenWidth, ScreenHeight, context,
                            errorMessage != null && !errorMessage.isEmpty() ? errorMessage : getString(R.string.txt_code_request_failed));
                    dialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            setResult(CommonFunction.BACK_MAIN_PAGE);
                            finish();
                        }
                    });
                    // The dialog is not shown on an activity that is already closing.
                    if (!((Activity) context).isFinishing()) {
                        dialog.show();
                    }
                }
            }
        });
        // The API's own error display is turned off because failures are reported by the dialog
        // above.
        apiPaymentRequest.isShowErrorMessage(false);
        apiPaymentRequest.post();
    }

    /**
     * Counts down to the code's expiry, then gets a new code.
     */
    private void startCountdown() {
        // Only one expiry countdown may run; without this, a renewal would leave the old one still
        // firing.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        final TextView txt_code_countdown = findViewById(R.id.txt_code_countdown);
        // An empty remaining-seconds value counts as zero.
        int remainSeconds = codeModel.getRemainSeconds().isEmpty() ? 0 : Integer.valueOf(codeModel.getRemainSeconds());
        // With no expiry time the countdown is hidden and the code is never renewed by timer,
        // though the poll for a transfer still runs.
        if (remainSeconds <= 0) {
            txt_code_countdown.setVisibility(View.GONE);
            return;
        }
        txt_code_countdown.setVisibility(View.VISIBLE);
        countDownTimer = new CountDownTimer(remainSeconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The remaining time is shown as minutes and seconds; for example, 125000 ms gives
                // 125 s, shown as "02:05".
                txt_code_countdown.setText(getString(R.string.txt_code_countdown,
                        String.format("%02d", millisUntilFinished / 1000 / 60) + ":" + String.format("%02d", (millisUntilFinished / 1000) % 60)));
            }

            @Override
            public void onFinish() {
                // The poll for the expiring code is cancelled before requestCode starts a new one
                // for the new code; a query already sent is dropped by the transaction ID check in
                // its reply.
                if (resultTimer != null) {
                    resultTimer.cancel();
                }
                requestCode();
            }
        }.start();
    }

    private void checkReceiptResultTimer() {
        if (resultTimer != null) {
            resultTimer.cancel();
        }
        // Used as a one-shot three-second delay; the ticks do nothing.
        resultTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                CheckReceiptResult();
            }
        }.start();
    }

    private void CheckReceiptResult() {
        // The transaction ID is captured now so the reply can be matched against whichever code is
        // current when it arrives.
        final String codeTransactionID = codeModel.getTransactionID();
        API_Payment_QueryPaymentResult api = new API_Payment_QueryPaymentResult(context, codeTransactionID, QRCODE_TYPE_RECEIPT, false);
        api.setCallBack(new API_Payment_QueryPaymentResult.API_Payment_QueryPaymentResultCallBack() {
            @Override
            public void handleResponse(Context context, PaymentConfirmModel model, String errorCode) {
                // A reply for a code that was replaced or left in the meantime is dropped.
                if (isStopped || codeModel == null || !codeTransactionID.equals(codeModel.getTransactionID())) {
                    return;
                }
                // A non-null result means a transfer to this code came in, so the expiry countdown
                // is stopped and no new code is fetched; polling is not rescheduled.
                if (model != null) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    Intent intent = new Intent(context, CodeScanPaymentSuccessActivity.class);
                    intent.putExtra("amount", model.getAmount());
                    intent.putExtra("store", model.getCounterName());
                    intent.putExtra("store_desc", model.getDescription());
                    intent.putExtra("transactionID", model.getTransactionID());
                    intent.putExtra("sourceCollection", new Gson().toJson(model.getSourceCollection()));
                    intent.putExtra("paymentDate", model.getPaymentDate());
                    intent.putExtra("paymentNO", model.getPaymentNO());
                    // isReceipt tells the success page that it was opened from the receipt code.
                    intent.putExtra("isReceipt", true);
                    startActivityForResult(intent, CommonFunction.BACK_MAIN_PAGE);
                } else {
                    // No transfer yet, so another query is scheduled three seconds later.
                    checkReceiptResultTimer();
                }
            }
        });
        api.isShowErrorMessage(false);
        api.post();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The success page closes this one too, on to the main page.
        if (resultCode == CommonFunction.BACK_MAIN_PAGE || resultCode == 1) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Set before the timers are cancelled so that any reply still in flight is ignored.
        isStopped = true;
        // Both timers stop here; onResume starts them again only by way of a new requestCode.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (resultTimer != null) {
            resultTimer.cancel();
        }
        // 回復原來的亮度
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = screenBrightness;
        getWindow().setAttributes(lp);
    }
}
