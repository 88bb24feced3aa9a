/*
 * Lets the user enter a cash top-up amount, limited by deposit rules fetched from the server, and
 * passes it to CashRechargeVirtualAccountActivity. Each onResume calls DepositRule, whose callback
 * first resolves the screen size and then either builds the form through setUI or shows an error
 * dialog whose button closes the screen. The amount field's watcher reformats each edit and clamps
 * it to the available balance or the single top-up limit. The menu opens the history screen; a
 * child result of 1 is passed up and closes this screen, while 0 clears the entered amount.
 */
package com.taltario.camp.qpay.view.qpay_recharge_page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.syriza.cmp.library.QProgressDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.taltario.camp.qpay.CommonFunction;
import com.taltario.camp.qpay.R;
import com.taltario.camp.qpay.data.DepositRuleModel;
import com.taltario.camp.qpay.data.UserData;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.restapi.mycar.API_Deposit_GetDepositRule;

public class CashRechargeActivity extends AppCompatActivity
{
    private Context context;
    TextView txt_title_recharge, txt_hint_recharge, txt_title_currency, txt_available_amount;
    Button button_recharge;
    TextInputLayout txt_input_layout_amount;
    ClearableEditText edt_currency_value;
    private UserData mUserData;
    private String mCurrentUser, mCompanyId;
    private TextView mTextViewUserName, mTextViewUserDept;
    private TextView vCommuting, vIdentity;
    private ViewPager mViewPager;
    Display display;

    private QProgressDialog mQProgressDialog;
    /**
     * Kept so setUI can detach the previous watcher before adding a new one; setUI runs after
     * every successful rule load, which happens on each resume, so without removal the watchers
     * would pile up on the same field.
     */
    private TextWatcher mAmountWatcher;

    /**
     * Screen size in pixels; it stays 0 until DepositRule's callback or setUI fills it from the
     * cache or the default display.
     */
    int ScreenWidth = 0, ScreenHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_recharge);

        context = this;

        new CommonFunction().setActionBarAndStatusBarAndArrow(this, this, R.string.icon_recharge, getResources());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Use getMenuInflater() to get a MenuInflater instance, then call inflate on it
        // to render your menu resource file into the menu that Android passes into the onCreateOptionsMenu method.
        getMenuInflater().inflate(R.menu.menu_car_form, menu);


        final MenuItem itemconfirm = menu.findItem(R.id.action_car_confirm);
        itemconfirm.setVisible(true);
        itemconfirm.setTitle(R.string.btn_title_recharge_history);

        final MenuItem itemclose = menu.findItem(R.id.action_car_close);
        itemclose.setVisible(false);

        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume, so coming back from a child screen reloads the rules and rebuilds
        // the form; false is passed as the task's isShow argument.
        DepositRule(false);
    }

    public static float dpFromPx(final Context context, final float px)
    {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Multiplies by the display density, e.g. at density 3.0, 40 dp gives 120 px.
     */
    public static float pxFromDp(final Context context, final float dp)
    {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Posts the rule request; the callback receives either a DepositRuleModel or an error message.
     */
    public void DepositRule(boolean isShow)
    {
        API_Deposit_GetDepositRule task = new API_Deposit_GetDepositRule(context,isShow);
        task.setCallBack(new API_Deposit_GetDepositRule.API_Deposit_GetDepositRuleCallBack()
        {
            @Override
            public void handleResponse(Context context, DepositRuleModel depositRuleModel, String errormessage)
            {
                // The cached screen size is stored per company ID.
                String mAccountID = new AppSharedSystemPreference(context).getCompanyID();
                AppSharedRouteData data = new AppSharedRouteData(context.getApplicationContext(), mAccountID );

                // A positive cached size is reused; otherwise the default display is read and its
                // size is cached so later calls skip that lookup.
                if (data.getDisplayWidth()>0 && data.getDisplayWidth()>0)
                {
                    ScreenWidth = data.getDisplayWidth();
                    ScreenHeight = data.getDisplayHeight();
                }
                else
                {
                    display = getWindowManager().getDefaultDisplay();
                    ScreenWidth = display.getWidth();
                    ScreenHeight = display.getHeight();

                    data.setDisplayWidth(display.getWidth());
                    data.setDisplayHeight(display.getHeight());
                }

                // A null model with a null or empty error message shows nothing and leaves the
                // form unbuilt.
                if (depositRuleModel != null)
                {
                    setUI(depositRuleModel);
                }
                else
                {
                    if (errormessage!=null && !errormessage.isEmpty())
                    {
                        // The dialog's confirm button closes this activity, so a failed rule load
                        // ends the recharge screen.
                        Dialog dialog = new CommonFunction().showProgressDialog(ScreenWidth, ScreenHeight, context, errormessage);

                        View btn_confirm = dialog.findViewById(R.id.btn_confirm);
                        btn_confirm.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View view)
                            {
                                finish();
                            }
                        });

                        // The dialog is shown only while the activity is not finishing, because
                        // showing a dialog for a finishing activity can throw.
                        Activity activity = (Activity) context;
                        if (!activity.isFinishing()) {
                            dialog.show();
                        }
                    }
                }
            }
        });
        task.isShowErrorMessage(false);
        task.post();
    }

    /**
     * Builds the form from the rules and repeats the screen-size lookup, so it does not rely on
     * the callback having set ScreenWidth and ScreenHeight.
     */
    public void setUI(DepositRuleModel depositRuleModel)
    {
        String mAccountID = new AppSharedSystemPreference(context).getCompanyID();
        AppSharedRouteData data = new AppSharedRouteData(context.getApplicationContext(), mAccountID );

        if (data.getDisplayWidth()>0 && data.getDisplayWidth()>0)
        {
            ScreenWidth = data.getDisplayWidth();
            ScreenHeight = data.getDisplayHeight();
        }
        else
        {
            display = getWindowManager().getDefaultDisplay();
            ScreenWidth = display.getWidth();
            ScreenHeight = display.getHeight();

            data.setDisplayWidth(display.getWidth());
            data.setDisplayHeight(display.getHeight());
        }

        txt_title_recharge = findViewById(R.id.txt_title_recharge);
        txt_title_recharge.setText(R.string.txt_title_recharge);

        txt_available_amount = findViewById(R.id.txt_available_amount);
        // The label is followed by the available balance as formatted by FormatCost.
        txt_available_amount.setText(getString(R.string.txt_available_amount) + new CommonFunction().FormatCost(depositRuleModel.getAvailableAmount()));

        txt_input_layout_amount = findViewById(R.id.txt_input_layout_amount);
        ViewGroup.LayoutParams ly_layoutParams3 = txt_input_layout_amount.getLayoutParams();
        ly_layoutParams3.width = ScreenWidth  - (int)pxFromDp(context,40); //兩邊留Margin 各20
        // Fixed 50 dp height, e.g. 150 px at density 3.0.
        ly_layoutParams3.height = (int)pxFromDp(context,50);

        txt_input_layout_amount.setLayoutParams(ly_layoutParams3);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(pxFromDp(this, 3));
        gradientDrawable.setStroke((int)pxFromDp(this, 1), Color.LTGRAY);
        txt_input_layout_amount.setBackground(gradientDrawable);
        // Tapping anywhere in the outlined box moves focus to the amount field and asks for the
        // soft keyboard.
        txt_input_layout_amount.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                edt_currency_value.requestFocus();
                InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(edt_currency_value, 0);
            }
        });

        txt_title_currency = findViewById(R.id.txt_title_currency);
        txt_title_currency.setText("NT$");
        // setTextSize reads the value as sp, so the size grows with density, e.g. 21 at density
        // 3.0.
        txt_title_currency.setTextSize((int)pxFromDp(context,7));


        edt_currency_value = findViewById(R.id.edt_currency_value);
        edt_currency_value.setTextSize((int)pxFromDp(context,7));
        edt_currency_value.requestFocus();
        // Removed first because setUI can run again on the same field.
        if (mAmountWatcher != null)
            edt_currency_value.removeTextChangedListener(mAmountWatcher);
        edt_currency_value.addTextChangedListener(mAmountWatcher = new TextWatcher()
        {
            // Last text this watcher accepted; an incoming text equal to it is skipped, which
            // stops the watcher reacting to its own writes.
            private String current = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

                // Detached while it rewrites the text so its own setText calls do not re-enter
                // onTextChanged; it is attached again at the end.
                edt_currency_value.removeTextChangedListener(this);
                if (!s.toString().equals(current))
                {
                    // The cursor position is read before any rewrite, then adjusted and clamped
                    // below.
                    int cursor = edt_currency_value.getSelectionStart();
                    // If the new text is the previous text with its commas removed, it is left as
                    // typed and the cursor goes to the start.
                    if (s.toString().equals(current.replace(",", ""))) {
                        cursor = 0;
                    } else if (s.toString().equals("")) {
                        edt_currency_value.setText("");
                    } else {
                        // Commas are stripped before parsing. Input that is not digits, or that
                        // exceeds the int range, makes Integer.valueOf throw; the previous text is
                        // then kept.
                        try {
                            // Example: "12,3456" becomes 123456 after the commas are stripped, and
                            // the field is set to FormatCost(123456).
                            edt_currency_value.setText(new CommonFunction().FormatCost(Integer.valueOf(s.toString().replace(",", ""))));
                        } catch (NumberFormatException e) {
                            edt_currency_value.setText(current);
                        }
                    }
                    // The cursor moves back one when exactly one character was deleted from text
                    // that still holds a comma, and forward one when the typed text is 4
                    // characters long and the cursor is past index 1.
                    if (s.toString().length() == current.length() - 1 && s.toString().indexOf(",") >= 0 && cursor > 0) {
                        cursor = cursor - 1;
                    } else if (s.toString().length() == 4 && cursor > 1) {
                        cursor = cursor + 1;
                    }

                    // Capping rule: if the amount exceeds the balance and the balance is below the
                    // single top-up limit, the balance wins; otherwise the limit does. E.g. with a
                    // balance of 3000 and a limit of 5000, typing 4000 gives FormatCost(3000);
                    // with a balance of 8000 and a limit of 5000, typing 9000 gives
                    // FormatCost(5000).
                    if (!edt_currency_value.getText().toString().equals("") && Integer.valueOf(edt_currency_value.getText().toString().replace(",", "")) > depositRuleModel.getAvailableAmount() && depositRuleModel.getAvailableAmount() < depositRuleModel.getOnceAmount())
                    {
                        edt_currency_value.setText(new CommonFunction().FormatCost(depositRuleModel.getAvailableAmount() ));
                    }

                    else if (!edt_currency_value.getText().toString().equals("") && Integer.valueOf(edt_currency_value.getText().toString().replace(",", "")) > depositRuleModel.getOnceAmount())
                    {
                        edt_currency_value.setText(new CommonFunction().FormatCost(depositRuleModel.getOnceAmount() ));
                    }


                    // Clamped to the text length because capping can make the text shorter than
                    // the cursor position.
                    edt_currency_value.setSelection(Math.min(cursor, edt_currency_value.getText().length()));
                    // Updated before the watcher is reattached, so the next call sees the capped,
                    // formatted text as its baseline.
                    current = edt_currency_value.getText().toString();
                    edt_currency_value.setSelection(Math.min(cursor, edt_currency_value.getText().length()));

                }

                edt_currency_value.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });



        txt_hint_recharge = findViewById(R.id.txt_hint_recharge);
        // The rule text carries literal backslash-n pairs, which are turned into real line breaks
        // here.
        txt_hint_recharge.setText(depositRuleModel.getRuleDescription().replace("\\n" , "\n"));

        ViewGroup.LayoutParams ly_layoutParams4 = txt_hint_recharge.getLayoutParams();
        ly_layoutParams4.width = ScreenWidth  - (int)pxFromDp(context,40); //兩邊留Margin 各20
        txt_hint_recharge.setLayoutParams(ly_layoutParams4);

        button_recharge = findViewById(R.id.button_recharge);
        button_recharge.setText(R.string.btn_enter_code_number);
        button_recharge.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only a non-empty amount other than zero goes on; the int sent as "amount" has
                // its commas removed.
                if (!edt_currency_value.getText().toString().equals("") && !edt_currency_value.getText().toString().replace(",", "").equals("0"))
                {
                    Intent intent = new Intent(context, CashRechargeVirtualAccountActivity.class);
                    intent.putExtra("amount", Integer.valueOf(edt_currency_value.getText().toString().replace(",", "")));
                    startActivityForResult(intent, 0);
                }
            }
        });


        View scroll = findViewById(R.id.scroll);
        ViewGroup.LayoutParams ly_layoutParams7 = scroll.getLayoutParams();
        // The scroll area's height is set to the screen height less 130 dp.
        ly_layoutParams7.height = ScreenHeight   - (int)pxFromDp(context,130) ; //Main Height


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_car_confirm:
                // The keyboard is hidden before the history screen opens.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                Intent intent = new Intent(this, CashRechargeHistoryActivity.class);
                startActivityForResult(intent, 0);
                return true;
            case R.id.action_car_close:
                // If the form was never built, the amount field is null; the exception from
                // reading its window token is swallowed so the screen still closes.
                try
                {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(edt_currency_value.getWindowToken(), 0);
                }
                catch (Exception ex)
                {
                }
                finish();
                return true;
            case android.R.id.home://返回鈕被點選
                try
                {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(edt_currency_value.getWindowToken(), 0);
                }
                catch (Exception ex)
                {
                }
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 0 is the platform's cancelled result, which is also what a child returns when it
        // finishes without setting a result; the field is null if the form was never built.
        if (resultCode == 0)
        {
            if(edt_currency_value!=null)
                edt_currency_value.setText("");
        }
        else if(resultCode==1)
        {
            // CashRechargeHistoryActivity's close item returns RESULT_FIRST_USER (1), so closing
            // it also closes this screen and passes 1 to this screen's own caller.
            setResult(1,null);
            finish();
        }
    }
}
