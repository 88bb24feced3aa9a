/*
 * Shows the amount-entry screen reached after a code scan, in either a payment mode (store card)
 * or a transfer mode (payee card), chosen by the isTransfer extra. onCreate copies the scan and
 * payee extras into fields. onResume calls setUI every time, which binds the views, takes the
 * screen size from the per-company route data cache, and in transfer mode fetches a point summary
 * unless a source type was already picked. A text watcher reformats the typed amount with
 * separators and, in transfer mode, warns when it exceeds the balance or the transfer cap. The pay
 * button forwards the fields to CodeScanPaymentConfirmActivity, and onActivityResult either closes
 * this screen with a propagated result or stores a picked source type for the next setUI.
 */
package com.taltario.camp.qpay.view.qpay_code_page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.library.QProgressDialog;
import com.google.gson.Gson;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.PayeeAccountModel;
import com.taltario.camp.qpay.data.PointSummaryForTransferModel;
import com.taltario.camp.qpay.data.UserData;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.mycar.API_Account_GetPointSummaryForTransfer;
import com.taltario.camp.qpay.view.qpay_home_page.PointDetailActivity;
import com.taltario.camp.qpay.view.qpay_transfer_page.TransferTypeActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

public class CodeScanWithAmountActivity extends AppCompatActivity {
    /**
     * Preset amount from the scanned code. Zero means the user types the amount; any other value
     * is shown formatted and the field is locked in setUI.
     */
    private int amount = 0;
    /**
     * Balance checked against the typed amount in transfer mode. It starts from the extra and is
     * overwritten by the point summary callback or by the parsed selectedBalance.
     */
    private int balance = 0;
    /**
     * Only read from the extras and handed on unchanged to the confirm screen.
     */
    private int activityBalance = 0;
    private String store = "";
    private String store_desc = "";
    private String store_validity_period = "";
    private String counterID = "";
    private String transactionID = "";
    private String referenceID = "";
    private String orderNO = "";
    /**
     * Source type sent to the confirm screen. It is replaced by the first transferable source in
     * the summary callback, or by the type returned from TransferTypeActivity.
     */
    private String sourceType = "";
    private boolean isTransfer = false;
    /**
     * Both stay empty until TransferTypeActivity returns BACK_TRANSFER. While either one is empty,
     * setUI calls the point summary API again; once both are set, it reuses them instead.
     */
    private String selectedType = "";
    private String selectedBalance = "";
    /**
     * Transfer cap from the point summary. It stays 0 until the response arrives, so before then
     * any positive amount typed in transfer mode fails the check "transferMaxAmount < amount" and
     * raises the over-limit dialog.
     */
    private int transferMaxAmount = 0;
    private String sourceDeviceID = "";
    /**
     * Account group type of the chosen source. "A" selects the activity icon; any other value
     * selects the small point icon.
     */
    private String transferGroupType = "";
    private String qrcodeType = "";

    ConstraintLayout constraintLayout_payment, constraintLayout_transfer;
    CardView cardview_code_scan_with_amount_block_one;
    CardView cardview_code_scan_with_amount_block_three;
    TextView txt_store_qpay, txt_desc_store_qpay, txt_desc_store_dept,
            txt_title_amount, txt_currency,
            txt_title_notice, txt_hint_notice_one;
    ImageView img_icon_qpay, img_qpoint, img_transfer_balance, img_transfer_next, img_transfer_qa;
    View view_transfer_type_next, separator_transfer, separator_transfer_below;
    EditText edt_currency_amount, edt_transfer_desc;
    TextView txt_transfer_type, txt_transfer_title, txt_transfer_balance,
            txt_transfer_username, txt_icon_qpay, txt_transfer_company, txt_transfer_dept;
    private TextView mTextViewUserName, mTextViewUserDept, vIdentity, vCommuting;
    Button btn_store_qpay, button_pay;
    private QProgressDialog mQProgressDialog;
    Display display;
    private Context context;
    private String mCompanyId, mCurrentUser;
    ImageView img_transfer_user;
    private ViewPager mViewPager;
    /**
     * Screen size in pixels, used for dialog sizing, the QPay badge and the hint width. It is
     * filled from the route data cache or measured from the default display.
     */
    int ScreenWidth = 0;
    int ScreenHeight = 0;
    /**
     * Over-limit warning dialog. It is kept in a field so the watcher can skip opening a second
     * one while this one is still showing.
     */
    Dialog dialog;
    private UserData mUserData;
    private PointSummaryForTransferModel pointSummaryForTransferModel;
    private PayeeAccountModel transferListModel;
    /**
     * True until a child activity returns result code 0. setUI uses it to choose between the
     * default pay-button label and a label rebuilt from the current amount text.
     */
    boolean isFirst = true;
    /**
     * Number of sources marked "Y" for employee transfer that the summary callback has counted.
     * setUI resets it before each fetch.
     */
    int count = 0;
    /**
     * Held so setUI, which runs on every onResume, can detach the previous watcher before
     * attaching a new one. Without this, each resume would add another watcher to the same field.
     */
    private TextWatcher amountWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_scan_with_amount);
        context = this;
        // Missing keys fall back to "" or 0. Most reads call getExtras() directly, so this screen
        // expects to be started with extras.
        qrcodeType = getIntent().getExtras().getString("qrcodeType", "");
        isTransfer = getIntent().getBooleanExtra("isTransfer", false);
        CommonFunction commonFunction = new CommonFunction();
        // The action bar title depends on the mode, so isTransfer is read before this call.
        commonFunction.setActionBarAndStatusBarAndArrow(this, this, isTransfer ? R.string.title_transfer_payment : R.string.icon_scan_pay, this.getResources());
        amount = getIntent().getIntExtra("amount", 0);
        balance = getIntent().getIntExtra("balance", 0);
        activityBalance = getIntent().getIntExtra("activityBalance", 0);
        store = getIntent().getExtras().getString("store", "");
        store_desc = getIntent().getExtras().getString("store_desc", "");
        store_validity_period = getIntent().getExtras().getString("store_validity_period", "");
        counterID = getIntent().getExtras().getString("counterID", "");
        transactionID = getIntent().getExtras().getString("transactionID", "");
        referenceID = getIntent().getExtras().getString("referenceID", "");
        orderNO = getIntent().getExtras().getString("orderNO", "");
        sourceType = getIntent().getExtras().getString("sourceType", "");
        sourceDeviceID = getIntent().getExtras() != null ? getIntent().getExtras().getString("sourceDeviceID", "") : "";
        // The payee arrives as a JSON string and is parsed only in transfer mode. In payment mode
        // transferListModel stays null, and setUI reads it only on isTransfer paths.
        if (isTransfer) {
            Gson gson = new Gson();
            transferListModel = gson.fromJson(getIntent().getExtras().getString("transferListModel", ""), PayeeAccountModel.class);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared menu and hides both the confirm item and the close item.
        getMenuInflater().inflate(R.menu.menu_car_form, menu);
        MenuItem item_confirm = menu.findItem(R.id.action_car_confirm);
        item_confirm.setVisible(false);
        MenuItem item_close = menu.findItem(R.id.action_car_close);
        item_close.setVisible(false);
        return true;
    }

    /**
     * Divides by the display density; for example, with density 3, 39 px gives 13 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Multiplies by the display density; for example, 13 dp at density 3 gives 39 px, used for
     * corner radii here.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Posts a point summary request for the account ID stored in the route data's user model. The
     * callback refreshes the cached screen size. It acts only when the model is null and the error
     * is non-empty, showing an error dialog whose confirm finishes the screen. A successful result
     * is not stored here.
     */
    public void GetPointSummaryForTransfer() {
        final AppSharedSystemPreference systemPreference = new AppSharedSystemPreference(context);
        String companyId = systemPreference.getCompanyID();
        final AppSharedRouteData routeData = new AppSharedRouteData(context.getApplicationContext(), companyId);
        API_Account_GetPointSummaryForTransfer api_account_getPointSummaryForTransfer = new
                API_Account_GetPointSummaryForTransfer(context, routeData.getUserDataModel().getAccountID(), false);
        api_account_getPointSummaryForTransfer.setCallBack(new API_Account_GetPointSummaryForTransfer.API_Account_GetPointSummaryForTransferCallBack() {

            @Override
            public void handleResponse(Context context, PointSummaryForTransferModel pointSummaryForTransferModel, String error) {
                // The screen size is cached per company in AppSharedRouteData. A positive cached
                // width is reused; otherwise the default display is measured and the result is
                // written back for later calls.
                if (routeData.getDisplayWidth() > 0 && routeData.getDisplayWidth() > 0) {
                    ScreenWidth = routeData.getDisplayWidth();
                    ScreenHeight = routeData.getDisplayHeight();
                } else {
                    display = getWindowManager().getDefaultDisplay();
                    ScreenWidth = display.getWidth();
                    ScreenHeight = display.getHeight();
                    routeData.setDisplayWidth(display.getWidth());
                    routeData.setDisplayHeight(display.getHeight());
                }
                if (pointSummaryForTransferModel == null) {
                    if (error != null && !error.isEmpty()) {
                        CommonFunction commonFunction = new CommonFunction();
                        final Dialog dialog = commonFunction.showProgressDialog(ScreenWidth, ScreenHeight, context, error);
                        final View btn_confirm = dialog.findViewById(R.id.btn_confirm);
                        btn_confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                        // The context is cast to Activity so the dialog is skipped once the
                        // activity is finishing.
                        if (!((Activity) context).isFinishing()) {
                            dialog.show();
                        }
                    }
                }
            }
        });
        // The API's own error display is switched off before post; this callback builds its own
        // dialog from the error string.
        api_account_getPointSummaryForTransfer.isShowErrorMessage(false);
        api_account_getPointSummaryForTransfer.post();
    }

    /**
     * Rebuilds the whole screen and is called from every onResume, including after returning from
     * TransferTypeActivity or the confirm screen. Listeners, the amount watcher and the button
     * label are therefore set again each time, based on the current field values.
     */
    public void setUI() {
        CommonFunction commonFunction = new CommonFunction();
        final String textAmount = commonFunction.FormatCost(amount);
        final AppSharedSystemPreference systemPreference = new AppSharedSystemPreference(context);
        String companyId = systemPreference.getCompanyID();
        final AppSharedRouteData routeData = new AppSharedRouteData(context.getApplicationContext(), companyId);
        // Same cache-or-measure rule for the screen size: a positive cached width is reused,
        // otherwise the display is measured and stored in the route data.
        if (routeData.getDisplayWidth() > 0 && routeData.getDisplayWidth() > 0) {
            ScreenWidth = routeData.getDisplayWidth();
            ScreenHeight = routeData.getDisplayHeight();
        } else {
            display = getWindowManager().getDefaultDisplay();
            ScreenWidth = display.getWidth();
            ScreenHeight = display.getHeight();
            routeData.setDisplayWidth(display.getWidth());
            routeData.setDisplayHeight(display.getHeight());
        }
        constraintLayout_payment = findViewById(R.id.constraintLayout_payment);
        constraintLayout_transfer = findViewById(R.id.constraintLayout_transfer);
        // Exactly one of the two layouts is visible, decided by isTransfer.
        constraintLayout_payment.setVisibility(isTransfer ? View.GONE : View.VISIBLE);
        constraintLayout_transfer.setVisibility(isTransfer ? View.VISIBLE : View.GONE);
        //用戶內容欄
        img_transfer_user = findViewById(R.id.img_transfer_user);
        txt_transfer_username = findViewById(R.id.txt_transfer_username);
        txt_transfer_company = findViewById(R.id.txt_transfer_company);
        txt_transfer_dept = findViewById(R.id.txt_transfer_dept);

        //QPay資訊區塊
        txt_icon_qpay = findViewById(R.id.txt_icon_qpay);
        img_icon_qpay = findViewById(R.id.img_icon_qpay);
        txt_store_qpay = findViewById(R.id.txt_store_qpay);
        cardview_code_scan_with_amount_block_one = findViewById(R.id.cardview_code_scan_with_amount_block_one);
        txt_desc_store_qpay = findViewById(R.id.txt_desc_store_qpay);
        txt_desc_store_dept = findViewById(R.id.txt_desc_store_dept);
        btn_store_qpay = findViewById(R.id.btn_store_qpay);
        if (isTransfer) {
            // Picasso transformation that crops the centre square of the portrait and draws it as
            // a circle.
            Transformation transformation = new Transformation() {

                @Override
                public Bitmap transform(Bitmap source) {
                    // Takes the shorter side and centres the crop. For a 200x100 source: size =
                    // 100, x = 50, y = 0, which keeps the middle 100x100.
                    int size = Math.min(source.getWidth(), source.getHeight());

                    int x = (source.getWidth() - size) / 2;
                    int y = (source.getHeight() - size) / 2;

                    Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
                    // createBitmap can return the source itself when the crop covers the whole
                    // image. Recycling only when the bitmaps differ avoids recycling the bitmap
                    // that is about to be drawn.
                    if (squaredBitmap != source) {
                        source.recycle();
                    }

                    Bitmap bitmap = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());

                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();
                    // The shader paints the squared bitmap's pixels wherever the circle is drawn.
                    // CLAMP does not come into play because the circle fits inside the bitmap.
                    BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    paint.setShader(shader);
                    paint.setAntiAlias(true);

                    // Radius is half the side, so the circle touches all four edges of the square;
                    // for size 100 it is centred at (50, 50) with r = 50.
                    float r = size / 2f;
                    canvas.drawCircle(r, r, r, paint);

                    // The squared copy is recycled only after drawing, because the shader reads it
                    // while the circle is drawn.
                    squaredBitmap.recycle();
                    return bitmap;
                }

                @Override
                public String key() {
                    // Picasso uses this key to cache transformed results. It is constant, so every
                    // use of this transformation shares one cache identity.
                    return "transformation" + " desiredWidth";
                }
            };
            // The payee portrait URL is loaded into the avatar; the default user image is shown if
            // loading fails.
            Picasso.with(this)
                    .load(transferListModel.getPortraitUrl())
                    .transform(transformation)
                    .error(R.mipmap.img_user)
                    .into(img_transfer_user);
            txt_transfer_username.setText(transferListModel.getName());
            txt_transfer_company.setText(transferListModel.getCompanyPlantName());
            txt_transfer_dept.setText(transferListModel.getDepName());
        } else {
            getWindowManager().getDefaultDisplay();
            txt_icon_qpay.setText("QPay");
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(pxFromDp(context, 13f));
            drawable.setColor(Color.parseColor("#05803C"));
            txt_icon_qpay.setBackground(drawable);
            // The badge size scales with the screen; for example, 1080x1920 gives a width of
            // (int)(1080*0.157) = 169 px and a height of (int)(1920*0.037) = 71 px.
            txt_icon_qpay.setWidth((int) (ScreenWidth * 0.157));
            txt_icon_qpay.setHeight((int) (ScreenHeight * 0.037));
            img_icon_qpay.setImageResource(R.mipmap.img_code_qpay);
            // Tapping either the store card or the store button opens the same store info dialog.
            cardview_code_scan_with_amount_block_one.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipClick();
                }
            });
            if (isTransfer) {
                txt_store_qpay.setTextSize(28);
                txt_store_qpay.setText(transferListModel.getName());
            } else {
                txt_store_qpay.setTextSize(16);
                txt_store_qpay.setText(store);
            }
            if (isTransfer) {
                txt_desc_store_qpay.setText(transferListModel.getCompanyPlantName());
            } else {
                // Strips "<br>" markers from the store description before it is shown as plain
                // text.
                txt_desc_store_qpay.setText(store_desc.replace("<br>", ""));
            }
            if (isTransfer) {
                txt_desc_store_dept.setVisibility(View.VISIBLE);
                txt_desc_store_dept.setText(transferListModel.getDepName());
            } else {
                txt_desc_store_dept.setVisibility(View.GONE);
            }
            btn_store_qpay.setText(R.string.txt_title_store);
            btn_store_qpay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipClick();
                }
            });
        }

        //輸入金額
        txt_title_amount = findViewById(R.id.txt_title_amount);
        if (isTransfer) {
            txt_title_amount.setTextSize(14);
            txt_title_amount.setTextColor(Color.parseColor("#4A4A4A"));
            txt_title_amount.setText(R.string.title_transfer_payment_choose);
        } else {
            txt_title_amount.setText(R.string.amount_for_pay);
        }
        img_qpoint = findViewById(R.id.img_qpoint);
        img_transfer_balance = findViewById(R.id.img_transfer_balance);
        txt_transfer_balance = findViewById(R.id.txt_transfer_balance);
        img_transfer_qa = findViewById(R.id.img_transfer_qa);
        edt_transfer_desc = findViewById(R.id.edt_transfer_desc);
        txt_transfer_type = findViewById(R.id.txt_transfer_type);
        separator_transfer = findViewById(R.id.separator_transfer);
        img_transfer_next = findViewById(R.id.img_transfer_next);
        txt_transfer_title = findViewById(R.id.txt_transfer_title);
        separator_transfer_below = findViewById(R.id.separator_transfer_below);
        view_transfer_type_next = findViewById(R.id.view_transfer_type_next);
        // Reset before the fetch so the callback counts transferable sources from zero on every
        // setUI run.
        count = 0;
        if (isTransfer) {
            img_transfer_balance.setVisibility(View.VISIBLE);
            txt_transfer_balance.setVisibility(View.VISIBLE);
            img_transfer_qa.setVisibility(View.VISIBLE);
            txt_transfer_balance.setText(commonFunction.FormatCost(balance));
            edt_transfer_desc.setVisibility(View.VISIBLE);
            txt_transfer_type.setVisibility(View.VISIBLE);
            separator_transfer.setVisibility(View.VISIBLE);
            img_transfer_next.setVisibility(View.VISIBLE);
            txt_transfer_title.setVisibility(View.VISIBLE);
            separator_transfer_below.setVisibility(View.VISIBLE);
            view_transfer_type_next.setVisibility(View.VISIBLE);
            // The API is called only while no source has been chosen in TransferTypeActivity.
            // After a choice, the stored type and balance are shown without a request.
            if (selectedType.equalsIgnoreCase("") || selectedBalance.equalsIgnoreCase("")) {
                API_Account_GetPointSummaryForTransfer api_account_getPointSummaryForTransfer = new
                        API_Account_GetPointSummaryForTransfer(context, transferListModel.getAccountID(), false);
                api_account_getPointSummaryForTransfer.setCallBack(new API_Account_GetPointSummaryForTransfer.API_Account_GetPointSummaryForTransferCallBack() {

                    @Override
                    public void handleResponse(Context context, PointSummaryForTransferModel pointSummaryForTransferModel, String error) {
                        String companyId = new AppSharedSystemPreference(context).getCompanyID();
                        AppSharedRouteData routeData = new AppSharedRouteData(context.getApplicationContext(), companyId);
                        if (routeData.getDisplayWidth() > 0 && routeData.getDisplayWidth() > 0) {
                            ScreenWidth = routeData.getDisplayWidth();
                            ScreenHeight = routeData.getDisplayHeight();
                        } else {
                            // The callback's context is cast to Activity to reach its window
                            // manager when no screen size is cached.
                            display = ((Activity) context).getWindowManager().getDefaultDisplay();
                            ScreenWidth = display.getWidth();
                            ScreenHeight = display.getHeight();
                            routeData.setDisplayWidth(display.getWidth());
                            routeData.setDisplayHeight(display.getHeight());
                        }
                        // On success, the cap and the model are kept for the limit check and for
                        // the child screens. Literal "\n" sequences in the prompt text are turned
                        // into real line breaks.
                        if (pointSummaryForTransferModel != null) {
                            transferMaxAmount = pointSummaryForTransferModel.getTransferMaxAmount();
                            CodeScanWithAmountActivity.this.pointSummaryForTransferModel = pointSummaryForTransferModel;
                            txt_hint_notice_one.setText(CodeScanWithAmountActivity.this.pointSummaryForTransferModel.getPromptDescription().replace("\\n", "\n"));
                            // The first source marked "Y" fills the type, balance, icons, group
                            // type and source type; later "Y" sources only raise count. The next
                            // arrow ends up visible only when count exceeds 1. Example: with flags
                            // N, Y, Y, index 1 fills the display, count reaches 2, and the arrow
                            // is shown.
                            for (int i = 0; i < pointSummaryForTransferModel.getAccountSourceCollection().size(); i++) {
                                if (pointSummaryForTransferModel.getAccountSourceCollection().get(i).getEmployeeTransfer().equalsIgnoreCase("Y") && count == 0) {
                                    txt_transfer_type.setText(pointSummaryForTransferModel.getAccountSourceCollection().get(i).getDescription());
                                    // Integer.parseInt needs the balance string to be plain
                                    // digits; a string with separators or other characters throws
                                    // NumberFormatException.
                                    balance = Integer.parseInt(pointSummaryForTransferModel.getAccountSourceCollection().get(i).getBalance());
                                    txt_transfer_balance.setText(commonFunction.FormatCost(balance));
                                    // Both balance icons follow the source's group type: "A"
                                    // selects the activity icon, anything else the small point
                                    // icon.
                                    img_transfer_balance.setImageResource(pointSummaryForTransferModel.getAccountSourceCollection().get(i).getAccountGroupType().equalsIgnoreCase("A") ? R.mipmap.img_activity : R.mipmap.img_qpoint_small);
                                    img_qpoint.setImageResource(pointSummaryForTransferModel.getAccountSourceCollection().get(i).getAccountGroupType().equalsIgnoreCase("A") ? R.mipmap.img_activity : R.mipmap.img_qpoint_small);
                                    transferGroupType = pointSummaryForTransferModel.getAccountSourceCollection().get(i).getAccountGroupType();
                                    sourceType = pointSummaryForTransferModel.getAccountSourceCollection().get(i).getSourceType();
                                    count++;
                                } else if (pointSummaryForTransferModel.getAccountSourceCollection().get(i).getEmployeeTransfer().equalsIgnoreCase("Y")) {
                                    count++;
                                }
                                if (count > 1) {
                                    img_transfer_next.setVisibility(View.VISIBLE);
                                    view_transfer_type_next.setVisibility(View.VISIBLE);
                                } else {
                                    img_transfer_next.setVisibility(View.GONE);
                                    view_transfer_type_next.setVisibility(View.GONE);
                                }
                            }
                            // No source allows employee transfer. The dialog's confirm returns
                            // BACK_MAIN_PAGE to the caller and closes this screen.
                            if(count == 0){
                                CommonFunction commonFunction = new CommonFunction();
                                final Dialog dialog = commonFunction.showProgressDialog(ScreenWidth, ScreenHeight, context, getString(R.string.txt_cannot_transfer));
                                final View btn_confirm = dialog.findViewById(R.id.btn_confirm);
                                btn_confirm.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        setResult(CommonFunction.BACK_MAIN_PAGE);
                                        finish();
                                    }
                                });
                                dialog.show();
                            }
                        } else if (error != null && !error.isEmpty()) {
                            CommonFunction commonFunction = new CommonFunction();
                            final Dialog dialog = commonFunction.showProgressDialog(ScreenWidth, ScreenHeight,
                                    context, error);
                            final View btn_confirm = dialog.findViewById(R.id.btn_confirm);
                            btn_confirm.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    setResult(CommonFunction.BACK_MAIN_PAGE);
                                    finish();
                                }
                            });
                            dialog.show();
                        }
                    }
                });
                api_account_getPointSummaryForTransfer.isShowErrorMessage(false);
                api_account_getPointSummaryForTransfer.post();
            } else {
                // Reuses the choice from TransferTypeActivity. The balance text carries thousands
                // separators, so they are stripped before parsing; for example, "1,250" becomes
                // 1250.
                txt_transfer_type.setText(selectedType);
                txt_transfer_balance.setText(selectedBalance);
                balance = Integer.parseInt(selectedBalance.replace(",", ""));
            }
        } else {
            img_transfer_balance.setVisibility(View.GONE);
            txt_transfer_balance.setVisibility(View.GONE);
            img_transfer_qa.setVisibility(View.GONE);
            edt_transfer_desc.setVisibility(View.GONE);
            txt_transfer_type.setVisibility(View.GONE);
            separator_transfer.setVisibility(View.GONE);
            img_transfer_next.setVisibility(View.GONE);
            txt_transfer_title.setVisibility(View.GONE);
            separator_transfer_below.setVisibility(View.GONE);
            view_transfer_type_next.setVisibility(View.GONE);
        }
        // Opens the source-type picker with the summary and the current selection. Its
        // BACK_TRANSFER result is applied in onActivityResult, and the next setUI shows it.
        view_transfer_type_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TransferTypeActivity.class);
                intent.putExtra("isTransfer", true);
                intent.putExtra("pointSummaryForTransferModel", new Gson().toJson(pointSummaryForTransferModel));
                intent.putExtra("selectedType", txt_transfer_type.getText().toString());
                intent.putExtra("selectedBalance", txt_transfer_balance.getText().toString());
                intent.putExtra("selectedGroupType", transferGroupType);
                intent.putExtra("selectedSourceType", sourceType);
                startActivityForResult(intent, 0);
            }
        });
        // Drawn above sibling views so that the balance text and the help icon receive taps.
        txt_transfer_balance.bringToFront();
        img_transfer_qa.bringToFront();
        // The help icon and the balance text both open PointDetailActivity with the summary as
        // JSON. Before the fetch completes, the serialized model is Gson's "null".
        img_transfer_qa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PointDetailActivity.class);
                intent.putExtra("isTransfer", true);
                intent.putExtra("pointSummaryForTransferModel", new Gson().toJson(pointSummaryForTransferModel));
                startActivityForResult(intent, 0);
            }
        });
        txt_transfer_balance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PointDetailActivity.class);
                intent.putExtra("isTransfer", true);
                intent.putExtra("pointSummaryForTransferModel", new Gson().toJson(pointSummaryForTransferModel));
                startActivityForResult(intent, 0);
            }
        });
        txt_currency = findViewById(R.id.txt_currency);
        edt_currency_amount = findViewById(R.id.edt_currency_amount);
        // A preset amount is shown formatted, made read-only and transparent, and the keyboard is
        // kept hidden. Otherwise the field takes focus for typing. On the first run no watcher is
        // attached yet, so this setText triggers no reformatting.
        if (amount != 0) {
            edt_currency_amount.setText(textAmount);
            edt_currency_amount.setEnabled(false);
            edt_currency_amount.setBackgroundColor(Color.TRANSPARENT);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            edt_currency_amount.requestFocus();
        }
        // Detaches the watcher from the previous setUI run so that only one watcher reformats the
        // field.
        if (amountWatcher != null) {
            edt_currency_amount.removeTextChangedListener(amountWatcher);
        }
        amountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field resets the button to its default label.
                if (s.length() == 0) {
                    if (isTransfer) {
                        button_pay.setText(R.string.btn_enter_code_number);
                    } else {
                        button_pay.setText(R.string.btn_enter_code_number);
                    }
                } else {
                    if (isTransfer) {
                        // The transfer label uses the text as typed (separators included). The
                        // payment label parses the digits and formats them again with FormatCost.
                        button_pay.setText(context.getString(R.string.title_transfer_payment) + " " + s.toString() + " " + context.getString(R.string.title_point_type));
                    } else {
                        button_pay.setText(context.getString(R.string.txt_button_pay) +
                                commonFunction.FormatCost(Integer.valueOf(s.toString().replace(",", ""))) + " " + context.getString(R.string.title_point_type));
                    }
                }
                // In transfer mode, the warning appears when the amount exceeds the balance or the
                // cap. The limit shown is the balance when it is both below the amount and below
                // the cap; otherwise it is the cap. Example: balance 500, cap 1000, typing 800
                // shows 500. Balance 2000, cap 1000, typing 1500 shows 1000.
                if(isTransfer&& s.toString().length()>0) {
                    if ((balance < Integer.valueOf(s.toString().replace(",", "")) ||
                            transferMaxAmount < Integer.valueOf(s.toString().replace(",", "")))) {
                        // While a warning is open, further keystrokes do not stack new dialogs.
                        if (dialog == null || !dialog.isShowing()) {
                            dialog = commonFunction.showProgressDialog(ScreenWidth, ScreenHeight,
                                    context, getString(R.string.over_transfer_payment_amount) + (balance < Integer.valueOf(s.toString().replace(",", "")) && balance < transferMaxAmount ? balance : transferMaxAmount)+ getString(R.string.title_point_type));
                            final View btn_confirm = dialog.findViewById(R.id.btn_confirm);
                            btn_confirm.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Confirming clears the amount, which runs this watcher again
                                    // with empty text and resets the button label.
                                    edt_currency_amount.setText("");
                                    dialog.dismiss();
                                }
                            });
                            if (!((Activity) context).isFinishing()) {
                                dialog.show();
                            }
                        }
                    }
                }
                // Reformat the amount with thousands separators and keep the cursor in place
                if (!s.toString().equals(current)) {
                    // current holds the last text this watcher wrote. When the text differs from
                    // it, the watcher detaches itself so its own setText does not re-enter
                    // onTextChanged, reformats the text, moves the cursor, and reattaches.
                    edt_currency_amount.removeTextChangedListener(this);
                    int cursorPosition = edt_currency_amount.getSelectionStart();
                    // When the text equals the previous text with its separators removed, the text
                    // is left as it is and the cursor goes to 0.
                    if (s.toString().equals(current.replace(",", ""))) {
                        cursorPosition = 0;
                    } else if (s.toString().equals("")) {
                        edt_currency_amount.setText("");
                    } else {

                        // Digits are parsed after removing commas and written back with
                        // separators. Text beyond the int range makes Integer.valueOf throw.
                        edt_currency_amount.setText(commonFunction.FormatCost(Integer.valueOf(s.
                                toString().replace(",", ""))));
                    }
                    // Cursor adjustment: when a deletion shortened the text by one character and a
                    // comma is still present, the cursor steps back one. When the text reaches
                    // five characters with the cursor past index 1, it steps forward one to cover
                    // the added separator.
                    if (s.toString().length() == current.length() - 1 && s.toString().indexOf(",") >= 0 && cursorPosition > 0) {
                        cursorPosition--;
                    } else if (s.toString().length() == 5 && cursorPosition > 1) {
                        cursorPosition++;
                    }
                    // Clamped to the new length so setSelection never points past the end of the
                    // reformatted text.
                    edt_currency_amount.setSelection(Math.min(cursorPosition, edt_currency_amount.getText().length()));
                    // Records the formatted text, so the next callback can tell the watcher's own
                    // edit apart from a user edit.
                    current = edt_currency_amount.getText().toString();
                    edt_currency_amount.setSelection(Math.min(cursorPosition, edt_currency_amount.getText().length()));
                    edt_currency_amount.addTextChangedListener(this);
                }
            }

            // Starts empty, so the first non-empty input is always reformatted.
            private String current = "";

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        edt_currency_amount.addTextChangedListener(amountWatcher);

        //提示資訊
        cardview_code_scan_with_amount_block_three = findViewById(R.id.cardview_code_scan_with_amount_block_three);
        txt_title_notice = findViewById(R.id.txt_title_notice);
        txt_title_notice.setText(R.string.txt_title_confirm);
        txt_hint_notice_one = findViewById(R.id.txt_hint_notice_one);
        // The hint spans the screen width minus 60 dp converted to pixels.
        txt_hint_notice_one.getLayoutParams().width = ScreenWidth - (new CommonFunction()).pxFromDp(context, 60);
        // In transfer mode this hint text comes from the point summary prompt set in the callback
        // instead.
        if (!isTransfer) {
            txt_hint_notice_one.setText(R.string.txt_hint_notice_one_without_amount);
        }

        //付款按鈕
        button_pay = findViewById(R.id.button_pay);
        // On the first display the default label is used. After a child returned result 0, the
        // label is rebuilt from the amount still in the field.
        if (isFirst) {
            if (isTransfer) {
                button_pay.setText(R.string.btn_enter_code_number);
            } else {
                button_pay.setText(R.string.btn_enter_code_number);
            }
        } else {
            if (isTransfer) {
                button_pay.setText(context.getText(R.string.title_transfer_payment) + " " +
                        edt_currency_amount.getText().toString() + " " +context.getString(R.string.title_point_type));
            } else {
                button_pay.setText(context.getString(R.string.txt_button_pay) +
                        edt_currency_amount.getText().toString() + " " + context.getString(R.string.title_point_type));
            }
        }
        button_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Proceeds only when the amount is non-empty and not zero once separators are
                // removed; for example, "0" and "" are ignored.
                if (!edt_currency_amount.getText().toString().equals("") && !edt_currency_amount.getText().toString().replace(",", "").equals("0")) {
                    Intent intent = new Intent(context, CodeScanPaymentConfirmActivity.class);
                    intent.putExtra("balance", balance);
                    intent.putExtra("activityBalance", activityBalance);
                    // Commas are removed before parsing, so "1,500" is sent as 1500.
                    intent.putExtra("amount", Integer.valueOf(edt_currency_amount.getText().toString().replace(",", "")));
                    intent.putExtra("store", txt_store_qpay.getText().toString());
                    // Transfer mode sends the user's typed note; payment mode sends the store
                    // description from the scan.
                    intent.putExtra("store_desc", isTransfer ? (edt_transfer_desc.getText().toString()) : store_desc);
                    intent.putExtra("store_validity_period", store_validity_period);
                    intent.putExtra("transactionID", transactionID);
                    intent.putExtra("referenceID", referenceID);
                    intent.putExtra("orderNO", orderNO);
                    intent.putExtra("sourceType", sourceType);
                    intent.putExtra("counterID", counterID);
                    intent.putExtra("isTransfer", isTransfer);
                    // Both models are sent as JSON. In payment mode both are null, so each
                    // serializes to "null".
                    intent.putExtra("pointSummaryForTransferModel", new Gson().toJson(pointSummaryForTransferModel));
                    intent.putExtra("transferListModel", new Gson().toJson(transferListModel));
                    intent.putExtra("sourceDeviceID", sourceDeviceID);
                    intent.putExtra("transferGroupType", transferGroupType);
                    intent.putExtra("qrcodeType", qrcodeType);
                    startActivityForResult(intent, 0);
                }
            }
        });
    }

    /**
     * Shows a dialog with the store name and the counter ID from the scan. Its single button only
     * dismisses the dialog.
     */
    public void tipClick() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.dialog_store_info, null);
        mBuilder.setView(mView);
        TextView txt_title_store = mView.findViewById(R.id.txt_title_store);
        txt_title_store.setText(R.string.txt_title_store);
        TextView txt_title_store_name = mView.findViewById(R.id.txt_title_store_name);
        txt_title_store_name.setText(store);
        TextView txt_content_store = mView.findViewById(R.id.txt_content_store);
        txt_content_store.setText(R.string.title_booth_number);
        TextView txt_content_store_number = mView.findViewById(R.id.txt_content_store_number);
        txt_content_store_number.setText(counterID);
        // The dialog is created before the button listener is set, so the listener can dismiss
        // this same instance.
        final AlertDialog dialog = mBuilder.create();
        Button button_confirm_pay = mView.findViewById(R.id.button_confirm);
        button_confirm_pay.setText(R.string.btn_enter_code_number);
        GradientDrawable drawable = new GradientDrawable();
        // The button gets a rounded green background with a 12 dp radius converted to pixels for
        // this screen.
        drawable.setCornerRadius(pxFromDp(this, 12f));
        drawable.setColor(Color.parseColor("#05803C"));
        button_confirm_pay.setBackground(drawable);
        button_confirm_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_car_close:
                // Both close and home set the keyboard to stay hidden before leaving. Home also
                // hides it directly through the input method manager, using the amount field's
                // window token, and then goes back.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                finish();
                return true;
            case android.R.id.home:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.
                        INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(edt_currency_amount.getWindowToken(), 0);
                }
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 0 equals Activity.RESULT_CANCELED, which a plain back press from a child returns;
        // it only clears isFirst so the next setUI labels the button from the field. Code 1 and
        // BACK_MAIN_PAGE are passed on to the caller and close this screen. onResume, and so
        // setUI, runs after this method.
        if (resultCode == 0) {
            isFirst = false;
        } else if (resultCode == 1) {
            setResult(1);
            finish();
        } else if (resultCode == CommonFunction.BACK_MAIN_PAGE) {
            setResult(CommonFunction.BACK_MAIN_PAGE);
            finish();
        } else if (resultCode == CommonFunction.BACK_TRANSFER) {
            // Applied only when a non-empty type was returned. A missing group type defaults to
            // "G", which selects the small point icon.
            if (data != null && !data.getExtras().getString("transferType", "").equalsIgnoreCase("")) {
                txt_transfer_type.setText(data.getExtras().getString("transferType", ""));
                txt_transfer_balance.setText(data.getExtras().getString("transferBalance", ""));
                img_qpoint.setImageResource(data.getExtras().getString("transferGroupType", "G").equalsIgnoreCase("A") ? R.mipmap.img_activity : R.mipmap.img_qpoint_small);
                img_transfer_balance.setImageResource(!data.getExtras().getString("transferGroupType", "G").equalsIgnoreCase("A") ? R.mipmap.img_qpoint_small : R.mipmap.img_activity);
                selectedType = txt_transfer_type.getText().toString();
                transferGroupType = data.getExtras().getString("transferGroupType", "G");
                sourceType = data.getExtras().getString("selectedSourceType", "");
                // Any plus and minus signs are stripped from the stored balance. Because
                // selectedType is now set as well, the next setUI skips the API call and parses
                // this balance instead.
                selectedBalance = txt_transfer_balance.getText().toString().replace("+","").replace("-","");
            }
        }
    }
}
