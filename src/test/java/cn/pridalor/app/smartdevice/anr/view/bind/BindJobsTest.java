package cn.pridalor.app.smartdevice.anr.view.bind;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

import cn.pridalor.app.smartdevice.anr.AppRun;
import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.view.device.DevicePhysicsSwitchAct1;
import cn.pridalor.app.smartdevice.anr.view.device.LampsAround;
import cn.pridalor.app.smartdevice.anr.view.scene.SceneChildAct;
import cn.pridalor.app.smartdevice.anr.view.scene.SceneDetailAct;
import stubs.lamp.Lamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Binding a new lamp as a user does it: the phone joins the lamp's own Wi-Fi, the app finds the
 * lamp there and hands it the home router, and the result page tells whether the lamp got on it.
 * The phone's Wi-Fi is Robolectric's: the scan lists the lamp's access point and the router, and
 * the phone joins what the app connects to (ShadowWifiManager.reconnect). Also: the screens whose
 * empty list offers binding open it (the drawer and the devices page: MainScreenTest).
 */
@RunWith(RobolectricTestRunner.class)
public class BindJobsTest {
    private static final String AP = "SmartLED-000051";
    private static final String LAMP_MAC = "aa:bb:cc:00:00:51";
    private static final String ROUTER_BSSID = "02:5e:00:00:00:51";

    private Lamp m_lamp;

    @After
    public void tearDown() {
        MainApp.releaseClearly();
        if (m_lamp != null) {
            m_lamp.stop();
        }
    }

    @Test
    public void bindsALampToTheRouter() throws Exception {
        Activity main = startNearNewLamp();
        Activity bind = bind(main, false, LampsAround.ROUTER_PASSWORD);
        assertEquals(bind.getString(R.string.bindDevice_frag3_widget_resultSuccess), resultText(bind));
        assertEquals("1", m_lamp.get("routeStatus"));

        // Done: the phone is back on the home Wi-Fi, where the lamp now is, and the devices page
        // lists it.
        bind.findViewById(R.id.btn1).performClick();
        assertTrue(bind.isFinishing());
        AppRun.wifiConnected(LampsAround.ROUTER, ROUTER_BSSID);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_item_device, 0);
        AppRun.waitFor(() -> LampsAround.row(main, "Porch") != null, 8000);
        // It is in the undefined group (the group node without a parent).
        for (DeviceNode group : MainApp.getLcc().getDeviceMgr().getDeviceNodes()) {
            if (group.getParentNode() == null) {
                assertEquals(LAMP_MAC, group.getChildren().get(0).getBssid());
            }
        }
    }

    @Test
    public void manualJoinWithWrongRouterPasswordEndsOnTheFailurePage() throws Exception {
        Activity main = startNearNewLamp();
        Activity bind = bind(main, true, "wrong-pass");
        assertEquals(bind.getString(R.string.bindDevice_frag3_widget_resultFailure), resultText(bind));
        assertEquals("0", m_lamp.get("routeStatus"));
        bind.findViewById(R.id.btn1).performClick();
        assertTrue(bind.isFinishing());
    }

    @Test
    public void listsTheNetworksAroundWhileThePhoneIsOnNone() throws Exception {
        Activity main = startNearNewLamp();
        // The phone's Wi-Fi stays on but leaves the home network: it is on none (no SSID, no BSSID).
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(ShadowWifiInfo.newInstance());
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_item_bind, 0);
        Activity bind = AppRun.open(AppRun.nextStarted(2000));

        // Page 1 lists the two networks the scan found, and nothing as the phone's own.
        AppRun.waitFor(() -> LampsAround.row(bind, AP) != null && LampsAround.row(bind, LampsAround.ROUTER) != null
                && !((BindDeviceAct) bind).isWorkingDlgShowing(), 8000);
        RecyclerView rv = (RecyclerView) LampsAround.row(bind, AP).getParent();
        assertEquals(2, rv.getAdapter().getItemCount());
        assertNull(LampsAround.findText(rv, bind.getString(R.string.bindDevice_frag1_widget_connected)));
    }

    @Test
    public void emptyListsOfferBinding() {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 1);
        Activity main = AppRun.launchSignedIn("bind" + System.nanoTime() + "@example.com", "secret1");
        MainApp.getLcc().getShareDriver().sceneNode.set(MainApp.getLcc().getDeviceMgr().getSceneNodes().get(0));
        Activity scene = AppRun.open(new Intent(main, SceneDetailAct.class));
        MainApp.getLcc().getShareDriver().sceneNode.set(MainApp.getLcc().getDeviceMgr().getSceneNodes().get(0));
        Activity sceneChild = AppRun.open(new Intent(main, SceneChildAct.class));
        Activity physics = AppRun.open(new Intent(main, DevicePhysicsSwitchAct1.class));
        AppRun.waitFor(() -> AppRun.describe(physics).contains(physics.getString(R.string.devicePhysicsSwitch_widget_bindDevice)), 5000);
        for (Activity act : Arrays.asList(scene, sceneChild, physics)) {
            shadowOf(main.getApplication()).clearNextStartedActivities();
            act.findViewById(R.id.emptyView).performClick();
            Intent intent = AppRun.nextStarted(2000);
            assertEquals(act.getClass().getSimpleName(), BindDeviceAct.class.getName(), intent.getComponent().getClassName());
        }
    }

    /**
     * A signed-in user on the home Wi-Fi with a new lamp around (on no router yet, knowing the
     * router around it): the phone's scan finds the lamp's access point and the router.
     */
    private Activity startNearNewLamp() throws Exception {
        Config.LAMP_ADDRESSES = "127.0.0.51";
        m_lamp = new Lamp("127.0.0.51", LAMP_MAC, "Porch").router(LampsAround.ROUTER, LampsAround.ROUTER_PASSWORD, false);
        m_lamp.start();
        WifiManager wm = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        shadowOf(wm).setScanResults(Arrays.asList(
                scanResult(LampsAround.ROUTER, ROUTER_BSSID, -50),
                scanResult(AP, LAMP_MAC, -40)));
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 1);
        AppRun.wifiConnected(LampsAround.ROUTER, ROUTER_BSSID);
        return AppRun.launchSignedIn("bind" + System.nanoTime() + "@example.com", "secret1");
    }

    private static ScanResult scanResult(String strSsid, String strBssid, int nLevel) {
        ScanResult result = new ScanResult();
        result.SSID = strSsid;
        result.BSSID = strBssid;
        result.capabilities = "[WPA2-PSK-CCMP][ESS]";
        result.level = nLevel;
        result.frequency = 2437;
        return result;
    }

    /**
     * From the drawer through the bind pages: the phone joins the lamp's access point (picked from
     * the list with its password, or bManual: by hand in the phone's settings from the manual
     * page), then the router is chosen with strPassword; returns the bind screen once it shows the
     * result page.
     */
    private static Activity bind(Activity main, boolean bManual, String strPassword) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_item_bind, 0);
        Activity bind = AppRun.open(AppRun.nextStarted(2000));

        // Page 1: the scan lists the lamp's access point; the phone joins it (page 4: the user
        // joins it, the page shows the network the phone is on).
        AppRun.waitFor(() -> LampsAround.row(bind, AP) != null && !((BindDeviceAct) bind).isWorkingDlgShowing(), 8000);
        if (!bManual) {
            tap(bind, AP);
            ((EditText) LampsAround.dialog().findViewById(R.id.et1)).setText("12345678");
            LampsAround.dialog().findViewById(R.id.btn2).performClick();
        } else {
            bind.findViewById(R.id.btn1).performClick();
            AppRun.waitFor(() -> frag(bind) instanceof BindDeviceFrag4 && LampsAround.findText(bind.getWindow().getDecorView(), LampsAround.ROUTER) != null, 3000);
            AppRun.wifiConnected(AP, LAMP_MAC);
            AppRun.waitFor(() -> LampsAround.findText(bind.getWindow().getDecorView(), AP) != null, 3000);
            frag(bind).getView().findViewById(R.id.btn1).performClick();
        }

        // Page 2: the lamp was found there; the routers around, the phone's own network left out.
        AppRun.waitFor(() -> frag(bind) instanceof BindDeviceFrag2 && LampsAround.row(bind, LampsAround.ROUTER) != null, 8000);
        tap(bind, LampsAround.ROUTER);
        ((EditText) LampsAround.dialog().findViewById(R.id.et1)).setText(strPassword);
        LampsAround.dialog().findViewById(R.id.btn2).performClick();

        // The lamp joins the router; the app waits for it and reads the result.
        AppRun.waitFor(() -> frag(bind) instanceof BindDeviceFrag3 && frag(bind).getView() != null, 20000);
        return bind;
    }

    /** The user taps the list row that shows the text. */
    private static void tap(Activity act, String strText) {
        View row = LampsAround.row(act, strText);
        RecyclerView rv = (RecyclerView) row.getParent();
        AppRun.tapRow(rv, rv.indexOfChild(row));
    }

    private static Fragment frag(Activity bind) {
        return ((BindDeviceAct) bind).getSupportFragmentManager().findFragmentById(R.id.contentFrameLayout);
    }

    private static String resultText(Activity bind) {
        return ((TextView) frag(bind).getView().findViewById(R.id.tv1)).getText().toString();
    }
}
