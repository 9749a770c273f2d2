package cn.pridalor.app.smartdevice.anr.logic.driver.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.pridalor.app.smartdevice.anr.AppRun;
import cn.pridalor.app.smartdevice.anr.MainApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import stubs.time.TimeServer;

/**
 * The app's clock is the time server's: from the first call on, the server's offset from the
 * phone's clock is applied.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeDriverTest {
    private static final long OFFSET = 3600 * 1000;

    private TimeServer m_time;

    @Before
    public void setUp() throws Exception {
        m_time = new TimeServer(TimeServer.PORT, OFFSET);
        AppRun.startWhenFree(m_time::start);
        assertTrue(MainApp.initialize());
    }

    @After
    public void tearDown() {
        MainApp.releaseClearly();
        m_time.stop();
    }

    @Test
    public void serverOffsetFromTheFirstCall() {
        TimeDriver td = MainApp.getLcc().getTimeDriver();
        assertEquals(System.currentTimeMillis() + OFFSET, td.currentTimeMillis(), 1000);
        assertEquals(System.currentTimeMillis() + OFFSET, td.currentTimeMillis(), 1000);
    }
}
