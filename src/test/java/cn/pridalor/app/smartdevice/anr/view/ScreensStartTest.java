/*
 * Checks that every activity in the app's manifest can start and lay out. The single test signs in
 * while the phone is in airplane mode. It then checks the splash and main screens and adds a group
 * and an offline lamp to the device core. For each remaining manifest activity, it fills the
 * ShareDriver slots and intent extras that the screen's caller would hand over. It creates the
 * activity, waits for work that onCreate put on the app's thread pool, and drives it to visible.
 * Then it checks that the screen is still open and drew something. Failures are collected rather
 * than thrown, so one run reports every failing screen.
 */
package cn.pridalor.app.smartdevice.anr.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import cn.pridalor.app.smartdevice.anr.AppRun;
import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoUUID;
import cn.pridalor.app.smartdevice.anr.core.ext.act.ActivityStack;
import cn.pridalor.app.smartdevice.anr.logic.driver.share.ShareDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.logic.manager.timer.TimerNode;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDevice;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDeviceInfo;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDeviceManager;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLPropInfo;
import cn.pridalor.app.smartdevice.anr.view.guide.WelcomeAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Every activity of the manifest starts with the data its callers hand it (intent extras and
 * ShareDriver slots) and draws its layout.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensStartTest {
    @After
    public void tearDown() {
        MainApp.releaseClearly();
    }

    @Test
    public void everyActivityStartsAndDraws() throws Exception {
        // Airplane mode makes the signed-in start use the data stored on the phone.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 1);
        Activity main = AppRun.launchSignedIn("user@example.com", "secret1");
        // The launch started the splash screen, which drew and then handed over to the main screen.
        assertDrawn(ActivityStack.collect(WelcomeAct.class).get(0));
        assertEquals(MainAct.class, main.getClass());
        assertDrawn(main);

        // createDevice adds a group; the loop below tells it from the undefined group because only
        // the undefined group has no parent node.
        DeviceMgr devMgr = MainApp.getLcc().getDeviceMgr();
        devMgr.createDevice("Living room");
        addLamp(devMgr, "Desk lamp");
        DeviceNode group = null;
        DeviceNode und = null;
        for (DeviceNode node : devMgr.getDeviceNodes()) {
            if (node.getParentNode() == null) {
                und = node;
            } else {
                group = node;
            }
        }
        // The lamp from addLamp is the first child of the undefined group.
        DeviceNode lamp = und.getChildren().get(0);
        ShareDriver shdv = MainApp.getLcc().getShareDriver();

        String strPkg = main.getPackageName();
        ActivityInfo[] activities = main.getPackageManager()
                .getPackageInfo(strPkg, PackageManager.GET_ACTIVITIES).activities;
        // Fails whenever the manifest gains or loses an activity, so this count and the switch
        // below are updated together.
        assertEquals(29, activities.length);
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : activities) {
            // The simple class name after the last dot is the key the switch matches.
            String strName = info.name.substring(info.name.lastIndexOf('.') + 1);
            // Both were already checked after the launch above.
            if (strName.equals("MainAct") || strName.equals("WelcomeAct")) {
                continue;
            }
            Intent intent = new Intent().setClassName(strPkg, info.name);
            // Each case sets what the caller named in its trailing comment hands over; any other
            // screen starts with a bare intent. The ShareDriver slots are not reset between
            // screens, so deviceNodes keeps every node added by the screens before it.
            switch (strName) {
                case "DeviceDetailAct":      // MainFrag2, a row of the devices page
                    shdv.deviceNode.set(lamp);
                    shdv.deviceNodeUND.set(und);
                    shdv.deviceNodes.add(group);
                    shdv.deviceNodes.add(und);
                    break;
                case "DeviceWiFiInfoAct":    // DeviceDetailAct, the lamp's own access point
                    shdv.deviceNode.set(lamp);
                    intent.putExtra("WiFiInfo", "{\"ssid\":\"SmartLED-EEFF\",\"bssid\":\"aa:bb:cc:dd:ee:ff\","
                            + "\"password\":\"12345678\",\"encryption\":\"2\",\"address\":\"192.168.4.1\",\"channel\":\"6\"}");
                    break;
                case "DeviceConnectionsAct": // DeviceDetailAct, the phones joined to the lamp
                    shdv.deviceNode.set(lamp);
                    intent.putExtra("LinkInfo", "{\"maxLink\":4,\"items\":[\"11:22:33:44:55:66\"]}");
                    break;
                case "DeviceUpdateAct":      // DeviceDetailAct
                case "TimerSwitchAct":       // DeviceDetailAct
                    shdv.deviceNode.set(lamp);
                    break;
                case "DevicePhysicsSwitchAct2": // DevicePhysicsSwitchAct1, the checked lamps
                    shdv.deviceNodes.add(lamp);
                    break;
                case "TimerSwitchSettingAct": // TimerSwitchAct, a slot of the six
                    shdv.deviceNode.set(lamp);
                    // The list is cleared first, so it holds exactly six nodes with indexes 0 to
                    // 5; timerNode then points at index 0.
                    shdv.timerNodes.clear();
                    for (int i = 0; i < 6; ++i) {
                        shdv.timerNodes.add(new TimerNode(i));
                    }
                    shdv.timerNode.set(shdv.timerNodes.get(0));
                    break;
                case "GroupDetailAct":       // MainAct, the detail action of a group
                    shdv.deviceNode.set(group);
                    shdv.deviceNodeUND.set(und);
                    break;
                case "GroupEditorAct":       // GroupManagerAct
                    shdv.deviceNode.set(group);
                    break;
                case "SceneDetailAct":       // MainFrag1, a scene tile
                case "SceneEditorAct":       // SceneDetailAct
                    // The scene nodes are the device core's presets; get(0) needs at least one.
                    shdv.sceneNode.set(devMgr.getSceneNodes().get(0));
                    break;
                case "SceneChildAct":        // SceneDetailAct, the scene's lamps
                    shdv.sceneNode.set(devMgr.getSceneNodes().get(0));
                    intent.putExtra("NeedSave", true);
                    break;
                case "AccBindAct":           // AccManagerAct, bind a phone number
                    intent.putExtra("type", 1);
                    break;
                case "AccVerifyAct":         // AccBindAct, the code sent to that number
                    intent.putExtra("username", "user@example.com");
                    intent.putExtra("password", "secret1");
                    intent.putExtra("phone", "13800000000");
                    intent.putExtra("type", 1);
                    break;
                default:
                    break;
            }
            try {
                // The screens that load on the app's threads from onCreate finish loading before
                // they first lay out, as they have time to on a phone before its first frame.
                ThreadPoolExecutor pool = (ThreadPoolExecutor) MainApp.getLcc().getCachedThreadPool();
                // The baseline is the number of pool threads busy before create. The wait ends
                // when the count falls back to it or after 5000 ms. For example, with 1 busy
                // before and 3 after create, it sleeps in 20 ms steps until the count drops to 1.
                int nBusy = pool.getActiveCount();
                ActivityController<? extends Activity> ctl = Robolectric.buildActivity(
                        Class.forName(info.name).asSubclass(Activity.class), intent).create();
                long lEnd = System.currentTimeMillis() + 5000;
                while (pool.getActiveCount() > nBusy && System.currentTimeMillis() < lEnd) {
                    Thread.sleep(20);
                }
                // The first layout happens here, after the loading wait.
                ctl.start().postCreate(null).resume().visible();
                // A screen that finishes itself during startup counts as a failure.
                assertFalse(strName + " closed itself", ctl.get().isFinishing());
                assertDrawn(ctl.get());
                // Destroyed before the next screen is built, so no two screens under test are
                // alive at once.
                ctl.pause().stop().destroy();
            } catch (Throwable e) {
                e.printStackTrace();
                failed.add(strName + ": " + e);
            }
        }
        // One assertion reports every failed screen together.
        assertTrue(failed.toString(), failed.isEmpty());
    }

    private static void assertDrawn(Activity act) {
        String strName = act.getClass().getSimpleName();
        ViewGroup content = act.findViewById(android.R.id.content);
        // A screen counts as drawn only when the content root has a first child laid out with a
        // height above zero.
        assertTrue(strName + " drew nothing", content.getChildCount() > 0 && content.getChildAt(0).getHeight() > 0);
    }

    /**
     * A lamp that this phone bound before, offline (no lamp answers here). No screen creates
     * lamps: the device core lists them when it finds them, so it is put into the core directly.
     */
    private static void addLamp(DeviceMgr devMgr, String strName) throws Exception {
        // The XLDeviceManager sits in the private field m_devMgr of DeviceMgr, so reflection reads
        // it from there.
        Field field = DeviceMgr.class.getDeclaredField("m_devMgr");
        field.setAccessible(true);
        XLDeviceManager xlMgr = (XLDeviceManager) field.get(devMgr);

        AlgoUUID uuid = new AlgoUUID();
        // A freshly generated UUID becomes the lamp's vid, so every call adds a lamp with its own
        // id.
        uuid.generate();
        XLDeviceInfo info = new XLDeviceInfo();
        info.deviceType = XLDeviceInfo.XL_DEVICE_TYPE.PHYSICS.value();
        info.showName = strName.getBytes("utf-8");
        info.createTime = System.currentTimeMillis();
        info.vid = uuid.toBytes();
        // The lamp's properties are added between createDeviceBegin and createDeviceEnd.
        XLDevice lamp = xlMgr.createDeviceBegin(info);

        XLPropInfo prop = new XLPropInfo();
        prop.view = XLPropInfo.XL_PROP_VIEW.NONE.value();
        prop.flag = XLPropInfo.XL_PROP_FLAG.NONE.value();
        prop.type = XLPropInfo.XL_PROP_TYPE.STRING.value();
        prop.right = XLPropInfo.XL_PROP_RIGHT.READ.value();
        prop.strPropName = "bssid";
        // The stored bytes include the trailing NUL character.
        prop.value = "aa:bb:cc:dd:ee:ff\0".getBytes("US-ASCII");
        lamp.createProp(prop);
        xlMgr.createDeviceEnd(lamp);
    }
}
