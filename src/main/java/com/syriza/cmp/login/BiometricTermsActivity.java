/*
 * Gives a yes-or-no answer to the screen that started it for a result: each button stores a result
 * code and then closes the screen.
 */
package com.syriza.cmp.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.syriza.cmp.R;

/**
 * Shows the terms of biometric login before it is turned on. Agree returns RESULT_OK; Disagree or
 * Back returns RESULT_CANCELED.
 */
public class BiometricTermsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biometric_terms);

        findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                agree();
            }
        });
        findViewById(R.id.disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disagree();
            }
        });
    }

    private void agree() {
        // setResult must come before finish, or the code may not reach the caller's
        // onActivityResult.
        setResult(RESULT_OK);
        finish();
    }

    private void disagree() {
        // Back needs no handler, since an activity that finishes without setResult already reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }
}
