package cn.pridalor.app.smartdevice.anr;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this host (./start runs it, not the test suite): launches the launcher
 * activity as a new user and prints the screen it reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // the phone is on the home Wi-Fi, where ./start's lamps are
        AppRun.wifiConnected("Home", "02:5e:00:00:00:01");
        Activity act = AppRun.launch();
        System.out.println("Reached: " + AppRun.describe(act));
        MainApp.releaseClearly();
    }
}
