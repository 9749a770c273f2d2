/*
 * Tests the devices page against two lamp stubs that LampsAround starts on the phone's network.
 * Each test starts the lamps, opens the page listing them, then drives it through a row's bars, a
 * pull to refresh, or a tap. It polls the stubs' stored values and the page's text with
 * AppRun.waitFor until the change shows up. The m_lamps field carries the started stubs from the
 * test to tearDown, which stops them.
 */
package cn.pridalor.app.smartdevice.anr.view;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.pridalor.app.smartdevice.anr.AppRun;
import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.view.device.DeviceDetailAct;
import cn.pridalor.app.smartdevice.anr.view.device.LampsAround;
import stubs.lamp.Lamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The devices page of the main screen with two lamps around: both listed by name under the
 * undefined group, the dimming and cool/warm bars of a row set the lamp, a pull refreshes the
 * online state, and a tap opens the lamp's detail screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesPageTest {
    /**
     * Index order follows the names given to LampsAround.start: m_lamps[0] is Desk and m_lamps[1]
     * is Shelf.
     */
    private Lamp[] m_lamps;

    @After
    public void tearDown() {
        // Runs after every test, so the next one starts with a released app and no lamp stubs left
        // running.
        MainApp.releaseClearly();
        LampsAround.stop(m_lamps);
    }

    @Test
    public void listsLampsAndTheirBarsSetThem() throws Exception {
        m_lamps = LampsAround.start("Desk", "Shelf");
        Activity main = LampsAround.devicesPage("Desk", "Shelf");
        // The page's summary counts both lamps as on before any bar moves.
        assertTrue(AppRun.describe(main), AppRun.describe(main).contains("On: 2"));

        View desk = LampsAround.row(main, "Desk");
        LampsAround.seek((SeekBar) desk.findViewById(R.id.sb1), 30);
        // The stub stores values as strings, so the wait compares against "30"; it polls for up to
        // 3000 ms.
        AppRun.waitFor(() -> "30".equals(m_lamps[0].get("dimming")), 3000);
        LampsAround.seek((SeekBar) LampsAround.row(main, "Desk").findViewById(R.id.sb2), 80);
        AppRun.waitFor(() -> "80".equals(m_lamps[0].get("coolWarm")), 3000);
        // Dimming to 0 switches the lamp off.
        LampsAround.seek((SeekBar) LampsAround.row(main, "Desk").findViewById(R.id.sb1), 0);
        AppRun.waitFor(() -> "0".equals(m_lamps[0].get("switch")), 3000);
        // Once Desk reports switch "0", the page's count falls from 2 to 1.
        AppRun.waitFor(() -> AppRun.describe(main).contains("On: 1"), 3000);
        // Shelf keeps switch "1" and dimming "100", so the bars of Desk's row reached only Desk.
        assertEquals("1", m_lamps[1].get("switch"));
        assertEquals("100", m_lamps[1].get("dimming"));

        LampsAround.row(main, "Shelf").findViewById(R.id.view1).performClick();
        Intent intent = AppRun.nextStarted(2000);
        assertEquals(DeviceDetailAct.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void pullShowsAStoppedLampOffline() throws Exception {
        m_lamps = LampsAround.start("Desk", "Shelf");
        Activity main = LampsAround.devicesPage("Desk", "Shelf");
        assertFalse(offline(main, "Shelf"));

        m_lamps[1].stop();
        // The refresh layout is found as the row's grandparent (row, then list, then
        // SwipeRefreshLayout), so the cast depends on that nesting.
        SwipeRefreshLayout srl = (SwipeRefreshLayout) LampsAround.row(main, "Shelf").getParent().getParent();
        LampsAround.pull(srl);
        // Waits for both the offline mark and the stopped spinner, so the checks below never read
        // a row in the middle of a refresh.
        AppRun.waitFor(() -> offline(main, "Shelf") && !srl.isRefreshing(), 3000);
        assertFalse(offline(main, "Desk"));
        // An offline row disables its dimming bar.
        assertFalse(LampsAround.row(main, "Shelf").findViewById(R.id.sb1).isEnabled());
    }

    /** A pull's spinner stops on time while another screen ends: a lamp's detail that the user just left. */
    @Test
    public void pullStopsWhileAnotherScreenEnds() throws Exception {
        m_lamps = LampsAround.start("Desk", "Shelf");
        Activity main = LampsAround.devicesPage("Desk", "Shelf");
        LampsAround.row(main, "Shelf").findViewById(R.id.view1).performClick();
        // Builds the detail screen from the intent the tap started and runs it through setup.
        ActivityController<? extends Activity> detail = Robolectric.buildActivity(DeviceDetailAct.class, AppRun.nextStarted(2000)).setup();
        detail.get().finish();
        SwipeRefreshLayout srl = (SwipeRefreshLayout) LampsAround.row(main, "Desk").getParent().getParent();
        LampsAround.pull(srl);
        // The finished detail screen is torn down while the pull is still refreshing; the spinner
        // must still stop within 3000 ms.
        detail.pause().stop().destroy();
        AppRun.waitFor(() -> !srl.isRefreshing(), 3000);
    }

    /** The row shows the offline mark. */
    private static boolean offline(Activity main, String strName) {
        ImageView tag = LampsAround.row(main, strName).findViewById(R.id.tagIcon);
        // Compares the resource id the drawable was created from, read through Robolectric's
        // shadow, with the offline icon.
        return shadowOf(tag.getDrawable()).getCreatedFromResId() == R.mipmap.ic_device_offline;
    }
}
