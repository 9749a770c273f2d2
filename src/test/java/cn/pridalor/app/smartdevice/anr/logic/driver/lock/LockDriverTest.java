/*
 * Runs local lock and time servers around the app core. It takes two write-lock handles on one
 * user key and checks that they exclude each other until the holder lets go.
 */
package cn.pridalor.app.smartdevice.anr.logic.driver.lock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.pridalor.app.smartdevice.anr.AppRun;
import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoMD5;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import stubs.lock.LockServer;
import stubs.time.TimeServer;

/**
 * The user's write lock, as the sync commit takes it: a second writer (another phone) is refused
 * until the first lets go.
 */
@RunWith(RobolectricTestRunner.class)
public class LockDriverTest {
    private LockServer m_lock;
    private TimeServer m_time;

    @Before
    public void setUp() throws Exception {
        // Both servers are started through startWhenFree before initialize, and tearDown stops
        // them only after the app is released.
        m_lock = new LockServer(LockServer.PORT, LockServer.LEASE);
        m_time = new TimeServer(TimeServer.PORT, 0);
        AppRun.startWhenFree(m_lock::start);
        AppRun.startWhenFree(m_time::start);
        assertTrue(MainApp.initialize());
    }

    @After
    public void tearDown() {
        MainApp.releaseClearly();
        m_lock.stop();
        m_time.stop();
    }

    @Test
    public void secondWriterIsRefused() {
        LockDriver ld = MainApp.getLcc().getLockDriver();
        // Both handles share the MD5 of one address, as two phones of the same user would.
        String strUserMD5 = AlgoMD5.getMD54String("lock@example.com");
        LockDriver.WriteLock phone1 = ld.writeLock(strUserMD5);
        LockDriver.WriteLock phone2 = ld.writeLock(strUserMD5);

        assertTrue(phone1.tryLock(5000, TimeUnit.MILLISECONDS));
        // Half a second is enough to show refusal while phone1 holds the lock; isLocked then shows
        // that the failed try left phone2 without it.
        assertFalse(phone2.tryLock(500, TimeUnit.MILLISECONDS));
        assertFalse(phone2.isLocked());

        // Once phone1 lets go, phone2's same handle can take the lock, and its unlock returning
        // true shows it really held it.
        assertTrue(phone1.unlock());
        assertTrue(phone2.tryLock(5000, TimeUnit.MILLISECONDS));
        assertTrue(phone2.unlock());
    }
}
