/*
 * Runs scenes through the app's DeviceMgr against two Lamp objects from LampsAround and checks
 * each outcome in the lamps' own stored values, read with Lamp.get. setUp starts the lamps and the
 * app, then starts the device manager for a fresh user and waits until both lamps are listed and
 * online. Each test makes a scene with createScene, and withLamps attaches both lamps and pushes a
 * change so that the SceneNode exists. The test then turns the scene on or off with setStatus and
 * compares isMatch and getStatus with what the lamps hold.
 */
package cn.pridalor.app.smartdevice.anr.logic.manager.scene;

import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.pridalor.app.smartdevice.anr.AppRun;
import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDevice;
import cn.pridalor.app.smartdevice.anr.view.device.LampsAround;
import stubs.lamp.Lamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A scene among two lamp stand-ins: it shows on only while its lamps keep its levels, and a sun
 * scene hands its lamps the sun curve instead of levels, or fails when it lacks part of the curve.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneNodeTest {
    private Lamp m_desk;
    private Lamp m_bed;
    private DeviceMgr m_devMgr;

    @Before
    public void setUp() throws Exception {
        // The fields take the returned lamps in the order the names are given, so index 0 is Desk
        // and index 1 is Bed.
        Lamp[] lamps = LampsAround.start(33, "Desk", "Bed");
        m_desk = lamps[0];
        m_bed = lamps[1];

        assertTrue(MainApp.initialize());
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 1);
        AppRun.wifiConnected("Home", "02:5e:00:00:00:01");
        m_devMgr = MainApp.getLcc().getDeviceMgr();
        // A user of its own for each test: the phone's files outlive a test.
        assertTrue(m_devMgr.startDeviceMgrWrap("scenenode" + System.nanoTime()));
        // lamp() returns null until a lamp is listed, so both null checks must pass before
        // isOnline is called; the wait gives up after 8000 ms.
        AppRun.waitFor(() -> lamp("Desk") != null && lamp("Bed") != null
                && lamp("Desk").isOnline() && lamp("Bed").isOnline(), 8000);
    }

    @After
    public void tearDown() {
        MainApp.releaseClearly();
        m_desk.stop();
        m_bed.stop();
    }

    @Test
    public void sceneShowsOnOnlyWhileItsLampsKeepItsLevels() {
        // The two numbers become the scene's dimming and cool/warm levels, 40 and 60, as the lamp
        // values below show; before the scene is turned on no lamp holds them, so isMatch is
        // false.
        SceneNode scene = withLamps(m_devMgr.createScene("Reading", SceneConstants.XL_SCENE_TYPE.CUSTOM, 40, 60));
        assertFalse(scene.isMatch());

        assertTrue(scene.setStatus(true));
        // Joining the four values into one string checks both lamps in one assertion, in the order
        // Desk dimming, Desk cool/warm, Bed dimming, Bed cool/warm.
        assertEquals("40 60 40 60", m_desk.get("dimming") + " " + m_desk.get("coolWarm") + " "
                + m_bed.get("dimming") + " " + m_bed.get("coolWarm"));
        assertTrue(scene.getStatus());
        assertTrue(scene.isMatch());

        // One lamp still at the scene's levels is enough; none is not.
        assertTrue(lamp("Desk").setDimming(20));
        // Desk is now at dimming 20, but Bed still holds 40 and 60, so the scene still matches.
        assertTrue(scene.isMatch());
        assertTrue(lamp("Bed").setCoolWarm(10));
        // With Bed's cool/warm at 10, neither lamp holds both levels, so the scene no longer
        // matches. getStatus stays true because it reports the scene's own on state, not the
        // match.
        assertFalse(scene.isMatch());
        assertTrue(scene.getStatus());

        // Off switches its lamps off.
        assertTrue(scene.setStatus(false));
        assertEquals("0 0", m_desk.get("switch") + " " + m_bed.get("switch"));
        assertFalse(scene.getStatus());
    }

    @Test
    public void sunSceneSendsItsLampsTheSunCurve() throws Exception {
        // The three hour and minute pairs become sunrise, noon and sunset, which the lamps receive
        // as minutes since midnight: 6*60+30=390, 12*60=720 and 18*60+45=1125.
        SceneNode scene = withLamps(m_devMgr.createScene("Daylight", SceneConstants.XL_SCENE_TYPE.CUSTOM,
                new int[] {6, 30}, new int[] {12, 0}, new int[] {18, 45}));
        assertTrue(scene.setStatus(true));
        for (Lamp lamp : new Lamp[] {m_desk, m_bed}) {
            // NUL characters are removed from the lamp's sunMode value before it is parsed as
            // JSON.
            JSONObject json = new JSONObject(lamp.get("sunMode").replace("\0", ""));
            assertEquals("1 390 720 1125", json.getString("status") + " " + json.getString("sunrise") + " "
                    + json.getString("noon") + " " + json.getString("sunset"));
        }
        // The lamps' levels do not matter to a sun scene.
        assertTrue(scene.isMatch());

        assertTrue(scene.setStatus(false));
        // Turning the scene off sets the curve's status back to "0" on the lamp instead of
        // switching the lamp off.
        assertEquals("0", new JSONObject(m_desk.get("sunMode").replace("\0", "")).getString("status"));
    }

    @Test
    public void sunSceneWithOnlyASunriseIsNotTurnedOn() {
        SceneNode scene = withLamps(m_devMgr.createScene("Dawn", SceneConstants.XL_SCENE_TYPE.CUSTOM,
                new int[] {5, 0}, new int[] {11, 0}, new int[] {17, 0}));
        // Deleting the noon and sunset props leaves the scene with only a sunrise, so
        // setStatus(true) fails and the scene stays off.
        scene.getDevice().deleteProp("Scene.Noon");
        scene.getDevice().deleteProp("Scene.Sunset");

        assertFalse(scene.setStatus(true));
        assertFalse(scene.getStatus());
    }

    /** The scene of the new device, with both lamps chosen as the lamp list saves them. */
    private SceneNode withLamps(XLDevice device) {
        // Both lamp devices become children of the scene device and are saved with updateDevice.
        // The manager's own callback then gets onChange, so that its scene list takes in the new
        // children before it is searched.
        device.addChild(lamp("Desk").getDevice());
        device.addChild(lamp("Bed").getDevice());
        assertTrue(m_devMgr.updateDevice(device));
        m_devMgr.getDeviceCallBack().onChange(device);
        for (SceneNode scene : m_devMgr.getSceneNodes()) {
            if (scene.getDevice().equals(device)) {
                assertEquals(2, scene.getChildCount());
                return scene;
            }
        }
        // Reached when no scene node's device equals the new device.
        throw new AssertionError("the scene did not arrive");
    }

    /**
     * Searches one level below each top-level device node by show name; it returns null until the
     * lamp is listed.
     */
    private DeviceNode lamp(String strName) {
        for (DeviceNode group : m_devMgr.getDeviceNodes()) {
            for (DeviceNode child : group.getChildren()) {
                if (strName.equals(child.getShowName())) {
                    return child;
                }
            }
        }
        return null;
    }
}
