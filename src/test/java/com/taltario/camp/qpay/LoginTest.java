package com.taltario.camp.qpay;

import static org.junit.Assert.assertEquals;

import com.taltario.camp.qpay.library.AppSharedPreference;
import com.taltario.camp.qpay.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 3: activation, password login, welcome checks and entering the main screen, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void enterTheMainScreen() throws Exception {
        MainActivity main = Host.loginAs("alice", "Alice#2024");
        assertEquals(main.getString(R.string.qpay_api_url), new AppSharedPreference(main).getApiUrl());
    }
}
