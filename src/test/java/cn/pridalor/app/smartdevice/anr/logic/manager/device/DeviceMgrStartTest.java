package cn.pridalor.app.smartdevice.anr.logic.manager.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoMD5;
import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDevice;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDeviceCallBack;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDeviceManager;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDeviceManagerDesc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starting the device manager for a user with no data creates the root and the three preset
 * scenes; the next start finds them and creates nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceMgrStartTest {
    @After
    public void tearDown() {
        MainApp.releaseClearly();
    }

    @Test
    public void freshUserGetsRootAndPresetScenesOnce() {
        assertTrue(MainApp.initialize());
        // In airplane mode the start skips the cloud and uses the local data.
        Context ctx = RuntimeEnvironment.getApplication();
        Settings.System.putInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        DeviceMgr devMgr = MainApp.getLcc().getDeviceMgr();

        assertTrue(devMgr.startDeviceMgrWrap("fresh"));
        assertNotNull(devMgr.m_devNodeRoot);
        assertEquals(3, devMgr.getSceneNodes().size());
        byte[] rootVid = devMgr.m_devNodeRoot.getDevice().getInfo().vid;
        devMgr.stopDeviceMgr();

        assertTrue(devMgr.startDeviceMgrWrap("fresh"));
        assertEquals(3, devMgr.getSceneNodes().size());
        assertArrayEquals(rootVid, devMgr.m_devNodeRoot.getDevice().getInfo().vid);
        devMgr.stopDeviceMgr();

        // The user's database holds the root and the three scenes, nothing more.
        XLDeviceManagerDesc desc = new XLDeviceManagerDesc();
        desc.strDBURL = String.format(Config.PATH_DB_XLDEVICE, AlgoMD5.getMD54String("fresh"));
        final AtomicInteger nDevices = new AtomicInteger();
        XLDeviceManager xlMgr = new XLDeviceManager();
        xlMgr.initialize(desc);
        xlMgr.listenDevice(new XLDeviceCallBack() {
            public void onEnter(XLDevice device) { nDevices.incrementAndGet(); }
            public void onChange(XLDevice device) { }
            public void onCreate(XLDevice device) { }
            public void onDelete(XLDevice device) { }
            public void onLeave(XLDevice device) { }
        });
        xlMgr.begin();
        assertEquals(4, nDevices.get());
        xlMgr.release();
    }

    /** A start with no user name keeps its data in the "Default" folder, also before the migration. */
    @Test
    public void startWithNoUserNameKeepsItsData() {
        assertTrue(MainApp.initialize());
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 1);
        DeviceMgr devMgr = MainApp.getLcc().getDeviceMgr();
        assertTrue(devMgr.startDeviceMgrWrap(""));
        byte[] rootVid = devMgr.m_devNodeRoot.getDevice().getInfo().vid;
        devMgr.stopDeviceMgr();

        // As after an update from a version before the migration to one folder per user.
        MainApp.getLcc().getUserSharedPrefs().setVersionCode(0);
        assertTrue(devMgr.startDeviceMgrWrap(""));
        assertArrayEquals(rootVid, devMgr.m_devNodeRoot.getDevice().getInfo().vid);
        devMgr.stopDeviceMgr();
    }
}
