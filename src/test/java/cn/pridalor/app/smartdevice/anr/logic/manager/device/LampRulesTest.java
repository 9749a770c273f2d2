package cn.pridalor.app.smartdevice.anr.logic.manager.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.provider.Settings;

import cn.pridalor.app.smartdevice.anr.AppRun;
import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.logic.manager.timer.TimerNode;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLException;
import cn.pridalor.app.smartdevice.anr.view.device.LampsAround;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.lamp.Lamp;

/**
 * The rules the lamp jobs rest on, through DeviceNode with lamp stand-ins: a lamp that answers is
 * listed (once) and online, one that stops answering goes offline and comes back, a read of a
 * lamp that does not answer fails in time, a group switches and dims its online lamps, reads
 * their levels and takes timers, and a lamp stored right under the root is in no group.
 */
@RunWith(RobolectricTestRunner.class)
public class LampRulesTest {
    private Lamp m_desk;
    private Lamp m_shelf;
    private DeviceMgr m_devMgr;
    private String m_strUser;

    @Before
    public void setUp() throws Exception {
        Lamp[] lamps = LampsAround.start("Desk", "Shelf");
        m_desk = lamps[0];
        m_shelf = lamps[1];

        assertTrue(MainApp.initialize());
        // In airplane mode the start skips the cloud; the phone is on the lamps' router.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 1);
        AppRun.wifiConnected(LampsAround.ROUTER, "02:5e:00:00:00:01");
        m_devMgr = MainApp.getLcc().getDeviceMgr();
        // A user of its own for each test: the phone's files outlive a test.
        m_strUser = "lamps" + System.nanoTime();
        assertTrue(m_devMgr.startDeviceMgrWrap(m_strUser));
    }

    @After
    public void tearDown() {
        LampsAround.close(new Lamp[] {m_desk, m_shelf});
    }

    private DeviceNode waitLamp(final String strName) {
        AppRun.waitFor(() -> LampsAround.lamp(strName) != null && LampsAround.lamp(strName).isOnline(), 5000);
        return LampsAround.lamp(strName);
    }

    @Test
    public void lampGoesOfflineAndComesBackAndAReadTimesOut() {
        final DeviceNode desk = waitLamp("Desk");
        assertSame(m_devMgr.m_devNodeUND, desk.getParentNode());
        assertEquals("aa:bb:cc:00:00:11", desk.getBssid());
        final AtomicInteger nChanges = new AtomicInteger();
        m_devMgr.registerDeviceListener(new DeviceMgr.OnDeviceListener() {
            public void onEnter(DeviceNode node) { }
            public void onChange(DeviceNode node) { if (node == desk) nChanges.incrementAndGet(); }
            public void onLeave(DeviceNode node) { }
        });

        // A lamp that stops answering: a read fails within the link's time, and the lamp is
        // offline (the read or the next probe tells).
        m_desk.stop();
        long lStart = System.currentTimeMillis();
        try {
            byte[] buf = new byte[1024];
            desk.getDevice().getProp("SmartLED.Version", buf, new AtomicInteger(), false, null, null);
            fail("a lamp that does not answer was read");
        } catch (XLException e) {
        }
        assertTrue(System.currentTimeMillis() - lStart < 3000);
        AppRun.waitFor(() -> !desk.isOnline() && nChanges.get() > 0, 5000);
        assertNull(desk.getVersion());

        // It answers again: the same device is online again, and the phone's own mark of offline
        // (after a Wi-Fi change) does not keep it away.
        nChanges.set(0);
        LampsAround.start(m_desk);
        AppRun.waitFor(() -> desk.isOnline() && nChanges.get() > 0, 5000);
        assertTrue(desk.setOffline());
        AppRun.waitFor(desk::isOnline, 5000);
        assertTrue(desk.getVersion().contains("\"mac\":\"aa:bb:cc:00:00:11\""));
        assertSame(desk, LampsAround.lamp("Desk"));
        assertEquals(2, m_devMgr.m_devNodeUND.getChildCount());
    }

    @Test
    public void groupSwitchesAndDimsItsOnlineLamps() {
        DeviceNode desk = waitLamp("Desk");
        DeviceNode shelf = waitLamp("Shelf");
        m_devMgr.createDevice("Room");
        AppRun.waitFor(() -> m_devMgr.getDeviceNodes().size() == 2, 2000);
        DeviceNode room = m_devMgr.getDeviceNodes().get(1);
        // Moved into the group as the device page moves a lamp.
        for (DeviceNode lamp : new DeviceNode[] {desk, shelf}) {
            DeviceNode und = lamp.getParentNode();
            lamp.setParentDevice(room);
            assertTrue(m_devMgr.updateDevice(lamp.getDevice(), null));
            und.removeChild(lamp);
            room.addChild(lamp);
        }
        assertEquals(2, room.getChildCount());

        m_shelf.stop();
        AppRun.waitFor(() -> !shelf.isOnline(), 5000);
        assertTrue(room.isOnline());
        assertTrue(room.setSwitch(false));
        assertEquals("0", m_desk.get("switch"));
        assertEquals("1", m_shelf.get("switch"));
        assertFalse(room.isSwitch());

        assertTrue(room.setDimming(40));
        assertEquals("40", m_desk.get("dimming"));
        assertEquals("1", m_desk.get("switch"));
        assertEquals("100", m_shelf.get("dimming"));
        assertTrue(room.setCoolWarm(70));
        assertEquals(40, room.getDimming());
        assertEquals(70, room.getCoolWarm());
        AtomicInteger nDimming = new AtomicInteger();
        AtomicInteger nCoolWarm = new AtomicInteger();
        assertTrue(room.getDimmingMore(nDimming, nCoolWarm));
        assertEquals("40 70", nDimming.get() + " " + nCoolWarm.get());

        // The group's timers go to its lamps and to the group.
        ArrayList<TimerNode> timers = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            timers.add(new TimerNode(i));
        }
        timers.get(0).setHour(7);
        assertTrue(room.setTimer(timers));
        assertEquals(7, desk.getTimer().get(0).getHour());

        // With no lamp online the group can do nothing.
        m_desk.stop();
        AppRun.waitFor(() -> !desk.isOnline(), 5000);
        assertFalse(room.setSwitch(true));
    }

    @Test
    public void lampStoredUnderTheRootIsInNoGroup() {
        DeviceNode desk = waitLamp("Desk");
        desk.getDevice().setParent(m_devMgr.m_devNodeRoot.getDevice());
        assertTrue(m_devMgr.updateDevice(desk.getDevice(), null));
        m_devMgr.stopDeviceMgr();

        assertTrue(m_devMgr.startDeviceMgrWrap(m_strUser));
        assertSame(m_devMgr.m_devNodeUND, waitLamp("Desk").getParentNode());
    }
}
