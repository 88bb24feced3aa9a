/*
 * Tests the program's start and the app's merged resource ids. The first test follows a first run
 * from the launcher through the splash, the login and the activation screen, passing each screen's
 * result back to the launcher by hand. It prints the activation texts and a screenshot path. The
 * second test checks that the R classes of two libraries hold the same values as the app's own R.
 */
package com.taltario.camp.qpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.syriza.cmp.login.ActivateActivity;
import com.syriza.cmp.login.WelcomeNewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/** The program's start: README's start command runs this class. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void firstRunShowsTheSplashThenLoginThenActivation() throws Exception {
        // Called only so the server is up before the launcher starts.
        Host.server();
        LoginMainActivity launcher = Host.launch();

        Activity splash = Host.next(launcher);
        assertTrue(splash instanceof WelcomeNewActivity);
        Host.idleFor(1000);
        // The launcher moves on only when it receives the splash screen's result.
        Host.returnResult(launcher, splash);

        Activity login = Host.next(launcher);
        assertEquals(LoginNewActivity.class, login.getClass());
        // Backing out of the login leads the launcher on to activation.
        login.findViewById(R.id.back).performClick();
        Host.returnResult(launcher, login);

        Activity activate = Host.next(launcher);
        assertTrue(activate instanceof ActivateActivity);
        System.out.println("Activation screen: " + Host.texts(activate));
        System.out.println("Saved " + Host.screenshot(activate, "activation").getAbsolutePath());
        assertTrue(Host.texts(activate).contains(activate.getString(R.string.hint_activate)));
    }

    @Test
    public void handWrittenIdsEqualTheLinkedOnes() throws Exception {
        // Each nested class, such as id or styleable, must exist under the same name in the app's
        // R. Otherwise Class.forName throws and the test fails, as getField does for a missing
        // field.
        for (Class<?> handWritten : new Class<?>[] {androidx.recyclerview.R.class, com.taltario.camp.apptracker.R.class}) {
            for (Class<?> type : handWritten.getDeclaredClasses()) {
                Class<?> linked = Class.forName(R.class.getName() + "$" + type.getSimpleName());
                for (Field field : type.getFields()) {
                    Object expected = linked.getField(field.getName()).get(null);
                    // styleable entries are int arrays, compared element by element; every other
                    // field is a single value.
                    if (expected instanceof int[])
                        assertArrayEquals(field.getName(), (int[]) expected, (int[]) field.get(null));
                    else
                        assertEquals(field.getName(), expected, field.get(null));
                }
            }
        }
    }
}
