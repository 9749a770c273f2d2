/*
 * Checks that launching the app with no stored sign-in lands on the account sign-in activity, and
 * releases the app after each test.
 */
package cn.pridalor.app.smartdevice.anr;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.pridalor.app.smartdevice.anr.view.setting.account.AccSignInAct;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        // An After method runs even when the test fails, so each test starts with the app
        // released.
        MainApp.releaseClearly();
    }

    @Test
    public void newUserStartsOnSignIn() {
        Activity act = AppRun.launch();
        assertEquals(AccSignInAct.class, act.getClass());
    }
}
