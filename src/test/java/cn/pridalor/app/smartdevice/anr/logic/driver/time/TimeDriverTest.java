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

import java.nio.ByteBuffer;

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

    /**
     * On a slow network the reply comes after the first call stopped waiting for it: the app's
     * clock then counts from when the reply came.
     */
    @Test
    public void lateReplyCountsFromWhenItCame() throws Exception {
        m_time.stop();
        m_time = new TimeServer(TimeServer.PORT, OFFSET) {
            @Override
            protected ByteBuffer answer(byte[] buf, int nLen) {
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    return null;
                }
                return super.answer(buf, nLen);
            }
        };
        AppRun.startWhenFree(m_time::start);
        TimeDriver td = MainApp.getLcc().getTimeDriver();
        // differences, which a float delta can tell apart (not times since 1970)
        assertEquals(0, td.currentTimeMillis() - System.currentTimeMillis(), 1000);
        Thread.sleep(3000);
        assertEquals(OFFSET, td.currentTimeMillis() - System.currentTimeMillis(), 1000);
    }
}
