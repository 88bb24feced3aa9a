/*
 * Reuses the shared forgotten id and password screen but hides its register view once the parent
 * has built the layout.
 */
package com.taltario.camp.qpay;

import android.os.Bundle;
import android.view.View;

public class ForgetIdPwdActivity extends com.syriza.cmp.login.ForgetIdPwdActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View tvSignUp = findViewById(R.id.register);
        tvSignUp.setVisibility(View.GONE);
    }
}
