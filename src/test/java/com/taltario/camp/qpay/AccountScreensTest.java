package com.taltario.camp.qpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.syriza.cmp.login.ChangePasswordActivity;
import com.syriza.cmp.login.VerifySMSCodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 13: the library's own account screens (com.syriza.cmp.login), as a caller of the library reaches them. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Before
    public void seededAccounts() throws Exception {
        Host.freshServer();
    }

    @Test
    public void forgotAccountAndPassword() throws Exception {
        LoginMainActivity launcher = Host.launch();
        Activity login = Host.loginScreen(launcher, "TALTARIO");

        // Account mode: the login ID goes to the account's e-mail address.
        login.findViewById(R.id.forget_id).performClick();
        Activity forget = Host.next(login);
        assertEquals(ForgetIdPwdActivity.class, forget.getClass());
        assertTrue(Host.texts(forget).contains(forget.getString(R.string.prompt_forget_account)));
        ((EditText) forget.findViewById(R.id.account)).setText("alice@taltario.example");
        forget.findViewById(R.id.submit).performClick();
        Host.pressDialog(DialogInterface.BUTTON_POSITIVE);
        JsonArray mails = Host.server().cmp.outbox("alice@taltario.example");
        assertTrue(mails.toString(), mails.get(mails.size() - 1).getAsJsonObject().get("text").getAsString().contains("alice"));
        forget.findViewById(R.id.back_to_login).performClick();
        assertTrue(forget.isFinishing());

        // Password mode: a code by SMS, a wrong code refused, a code sent again, then the new password.
        login.findViewById(R.id.forget_pwd).performClick();
        Activity forgetPassword = Host.next(login);
        ((EditText) forgetPassword.findViewById(R.id.account)).setText("alice");
        forgetPassword.findViewById(R.id.submit).performClick();
        Host.waitUntil(forgetPassword::isFinishing);
        Activity verify = Host.next(forgetPassword);
        assertTrue(verify instanceof VerifySMSCodeActivity);
        assertTrue(Host.texts(verify).toString(), Host.texts(verify).contains(verify.getString(R.string.verify_sms_code_hint) + "0912345678"));
        EditText code = verify.findViewById(R.id.code);
        code.setText(Host.server().cmp.lastCode("alice").equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.submit).performClick();
        Host.pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(!verify.isFinishing());

        Host.idleFor(100_000);
        verify.findViewById(R.id.resend).performClick();
        Host.waitUntil(() -> verify.getString(R.string.send_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, Host.server().cmp.outbox("alice").size());
        code.setText(Host.server().cmp.lastCode("alice"));
        verify.findViewById(R.id.submit).performClick();
        Host.waitUntil(verify::isFinishing);

        Activity reset = Host.next(verify);
        assertTrue(reset instanceof ChangePasswordActivity);
        ((EditText) reset.findViewById(R.id.changpassword_new)).setText("Alice#2025");
        ((EditText) reset.findViewById(R.id.changpassword_confirm)).setText("Alice#2025");
        reset.findViewById(R.id.changpassword_submit).performClick();
        Host.pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(reset.isFinishing());

        ((EditText) login.findViewById(R.id.account)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("Alice#2025");
        login.findViewById(R.id.sign_in_button).performClick();
        Host.finish(launcher, login);
        assertTrue(Host.next(launcher) instanceof WelcomeNew2Activity);
    }
}
