/*
 * Runs the device manager's built-in self-check inside a Robolectric test. It initializes the app
 * core, has the check report into a fresh TestTool, and passes only if that tool counted no
 * errors.
 */
package cn.pridalor.app.smartdevice.anr.debug.testcase.xldevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.core.develop.test.TestTool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the code's own check of the device core through the real TestTool.
 */
@RunWith(RobolectricTestRunner.class)
public class UT_XLDeviceManagerTest {
    @After
    public void tearDown() {
        MainApp.releaseClearly();
    }

    @Test
    public void unitTestReportsNoError() {
        // Initialization comes first, and a false result fails the test here rather than inside
        // the check.
        assertTrue(MainApp.initialize());
        TestTool tt = new TestTool();
        UT_XLDeviceManager.doUnitTest(tt);
        assertEquals(0, tt.getErrorCount());
    }
}
