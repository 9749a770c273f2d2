/*
 * Robolectric tests that drive a lamp's detail screen as a user would. Each test starts Lamp
 * objects with LampsAround.start and opens the devices page as a new signed-in user, then taps the
 * lamp's row to start the detail screen. Rows are found by their shown text, and dialogs by
 * LampsAround.dialog. Each effect is checked in three places: the lamp's stored properties
 * (m_lamps[i].get), the screen, and the app's DeviceMgr tree. Every opened activity goes into
 * m_acts, so tearDown can destroy the screens, release the app and stop the lamps.
 */
package cn.pridalor.app.smartdevice.anr.view.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Map;

import cn.pridalor.app.smartdevice.anr.AppRun;
import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.view.timer.TimerSwitchAct;
import stubs.lamp.Lamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of a lamp's detail screen, opened from the devices page with lamp stand-ins around:
 * rename, switch, the dimming and cool/warm sheet, moving to a group, the hardware information,
 * the router binding and unbinding, the screens it opens, factory reset and delete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")   // a tall phone: every row of the detail screen is shown at once
public class DeviceDetailJobsTest {
    /**
     * Set as the first step of each test so tearDown can stop the lamps even when an assertion
     * fails later; it stays null if the lamps never started, and LampsAround.stop skips null.
     */
    private Lamp[] m_lamps;
    /**
     * Every activity the test opened, in the order opened; tearDown destroys the ones not yet
     * destroyed.
     */
    private final ArrayList<Activity> m_acts = new ArrayList<>();

    @After
    public void tearDown() {
        // Runs after every test, passed or failed: screens first, then MainApp.releaseClearly,
        // then the lamps.
        LampsAround.close(m_lamps, m_acts.toArray(new Activity[0]));
    }

    private Activity page(String... names) {
        // Blocks until every named lamp has a row on the page, so the rows can be tapped at once.
        Activity main = LampsAround.devicesPage(names);
        m_acts.add(main);
        return main;
    }

    /** The detail screen of the named lamp, opened from the page, once it has loaded. */
    private Activity detail(Activity main, String strName) {
        // The click must land on view1 inside the row, not on the row itself, to start the detail
        // screen; nextStarted takes that intent within 2 s and AppRun.open runs it.
        LampsAround.row(main, strName).findViewById(R.id.view1).performClick();
        Activity act = AppRun.open(AppRun.nextStarted(2000));
        m_acts.add(act);
        // The row showing the router name "Home" only appears once the screen has read the lamp,
        // so the other rows are ready after this wait; up to 10 s.
        AppRun.waitFor(() -> LampsAround.row(act, LampsAround.ROUTER) != null, 10000);
        return act;
    }

    private static void tap(Activity act, String strRow) {
        // Throws NullPointerException when no shown row has exactly this text, which fails the
        // test at the tap.
        LampsAround.row(act, strRow).performClick();
    }

    @Test
    public void renameSwitchLevelsAndGroup() throws Exception {
        m_lamps = LampsAround.start("Desk");
        Activity main = page("Desk");
        // The group is created before the detail screen opens so that the group dialog later lists
        // two choices.
        MainApp.getLcc().getDeviceMgr().createDevice("Room");
        // Two top-level nodes: the new group beside the one the lamp already sits in.
        AppRun.waitFor(() -> MainApp.getLcc().getDeviceMgr().getDeviceNodes().size() == 2, 2000);
        Activity act = detail(main, "Desk");

        tap(act, "Name");
        Dialog dlg = LampsAround.dialog();
        ((EditText) dlg.findViewById(R.id.et1)).setText("Reading");
        // btn2 saves the typed name; the toast, then the lamp's "nickname" property, confirm that
        // it reached the lamp.
        dlg.findViewById(R.id.btn2).performClick();
        LampsAround.toast("Renamed");
        assertEquals("Reading", m_lamps[0].get("nickname"));
        AppRun.waitFor(() -> LampsAround.row(act, "Reading") != null, 2000);

        CompoundButton sw = LampsAround.row(act, "Switch").findViewById(R.id.switcher);
        assertTrue(sw.isChecked());
        sw.performClick();
        // Both the lamp's "switch" property and the switch widget must turn off; the widget alone
        // could flip on the click without the lamp changing.
        AppRun.waitFor(() -> "0".equals(m_lamps[0].get("switch")) && !sw.isChecked(), 3000);

        tap(act, "Brightness");
        dlg = LampsAround.dialog();
        LampsAround.seek((SeekBar) dlg.findViewById(R.id.sb1), 60);
        AppRun.waitFor(() -> "60".equals(m_lamps[0].get("dimming")), 3000);
        // Dimming to 60 while the lamp is off also turns it back on, so "switch" reads "1" again.
        assertEquals("1", m_lamps[0].get("switch"));
        SeekBar sb2 = dlg.findViewById(R.id.sb2);
        // The cool/warm bar is only enabled after the brightness step, and seeking it before then
        // would send nothing.
        AppRun.waitFor(sb2::isEnabled, 2000);
        LampsAround.seek(sb2, 20);
        AppRun.waitFor(() -> "20".equals(m_lamps[0].get("coolWarm")), 3000);
        dlg.cancel();
        // The row sums up both levels as brightness, then three spaces, then cool/warm, e.g. 60
        // and 20 give "60%   20%".
        AppRun.waitFor(() -> LampsAround.row(act, "60%   20%") != null, 3000);

        // Into the group "Room" (listed first, before "Ungrouped"); the timer row goes.
        assertNotNull(LampsAround.row(act, "Timer"));
        tap(act, "Group");
        dlg = LampsAround.dialog();
        RecyclerView groups = LampsAround.list(dlg.getWindow().getDecorView());
        // Two rows, Room and the lamp's current group, once the list has bound them.
        AppRun.waitFor(() -> groups.getChildCount() == 2, 2000);
        AppRun.tapRow(groups, 0);
        dlg.findViewById(R.id.btn2).performClick();
        DeviceNode lamp = LampsAround.lamp("Reading");
        // The lamp was renamed above, so it is looked up as "Reading". The wait covers both the
        // node tree and the row showing the new group.
        AppRun.waitFor(() -> "Room".equals(lamp.getParentNode().getShowName()) && LampsAround.row(act, "Room") != null, 3000);
        // The device's parent info keeps the group name as UTF-8 bytes; the decoded name must
        // match the tree's show name.
        assertEquals("Room", new String(lamp.getDevice().getParent().getInfo().showName, "utf-8"));
        // In a named group the timer row is removed from the screen.
        assertNull(LampsAround.row(act, "Timer"));
    }

    @Test
    public void groupDialogClosedStaysClosedWhenGroupsCome() {
        m_lamps = LampsAround.start("Desk");
        Activity act = detail(page("Desk"), "Desk");

        // A group comes while the screen is open; the user opens the group choice and cancels
        // it; then another group comes.
        MainApp.getLcc().getDeviceMgr().createDevice("Room");
        // The wait below cannot end before 500 ms after the group was created, so the screen has
        // had time to react to its arrival before the dialog opens.
        long lCome = System.currentTimeMillis() + 500;
        AppRun.waitFor(() -> MainApp.getLcc().getDeviceMgr().getDeviceNodes().size() == 2 && System.currentTimeMillis() > lCome, 2000);
        tap(act, "Group");
        Dialog dlg = LampsAround.dialog();
        // btn1 cancels the group choice without moving the lamp.
        dlg.findViewById(R.id.btn1).performClick();
        long lClosed = System.currentTimeMillis() + 500;
        // Again at least 500 ms, so the dismissal has settled before the next group arrives.
        AppRun.waitFor(() -> !dlg.isShowing() && System.currentTimeMillis() > lClosed, 2000);
        MainApp.getLcc().getDeviceMgr().createDevice("Porch");
        AppRun.waitFor(() -> MainApp.getLcc().getDeviceMgr().getDeviceNodes().size() == 3, 2000);
        long lLater = System.currentTimeMillis() + 1000;
        // A bare 1 s pause. The timeout is 2 s, so it cannot fail, and it gives a late reopening
        // of the dialog time to show.
        AppRun.waitFor(() -> System.currentTimeMillis() > lLater, 2000);
        // The latest dialog is still the cancelled one, so the second group's arrival did not show
        // it again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void hardwareInfoRouterAndTheScreensItOpens() throws Exception {
        m_lamps = LampsAround.start("Desk");
        Activity act = detail(page("Desk"), "Desk");

        tap(act, "Hardware information");
        AppRun.waitFor(() -> LampsAround.dialog().findViewById(R.id.gridview) != null, 5000);
        Dialog dlg = LampsAround.dialog();
        GridView grid = dlg.findViewById(R.id.gridview);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); ++i) {
            // Each grid item is a Map; only its "text" value is joined, each one followed by a
            // space, which explains the trailing space in the expected string.
            sb.append(((Map<?, ?>) grid.getAdapter().getItem(i)).get("text")).append(' ');
        }
        assertEquals("firmware 1.0.0 hardware A1 mac aa:bb:cc:00:00:11 model SmartLED-LED01 ", sb.toString());
        dlg.cancel();

        // The Wi-Fi information and connections screens get what the detail screen read, and
        // may end without a result.
        tap(act, "Wi-Fi information");
        Intent wifi = AppRun.nextStarted(2000);
        assertEquals(DeviceWiFiInfoAct.class.getName(), wifi.getComponent().getClassName());
        assertTrue(wifi.getStringExtra("WiFiInfo").contains("\"ssid\":\"SmartLED-000011\""));
        // A cancelled result with no data must leave the screen as it is; the OK result right
        // after it is the one that counts.
        shadowOf(act).receiveResult(wifi, Activity.RESULT_CANCELED, null);
        Intent back = new Intent().putExtra("ssid", "SmartLED-Desk");
        shadowOf(act).receiveResult(wifi, Activity.RESULT_OK, back);
        // The ssid returned by the Wi-Fi screen becomes the row's text.
        AppRun.waitFor(() -> LampsAround.row(act, "SmartLED-Desk") != null, 2000);

        tap(act, "Connections");
        Intent links = AppRun.nextStarted(2000);
        assertEquals(DeviceConnectionsAct.class.getName(), links.getComponent().getClassName());
        // A lamp with no limit and no links is passed as maxLink 0 with an empty items array.
        assertEquals("{\"maxLink\":0,\"items\":[]}", links.getStringExtra("LinkInfo"));
        shadowOf(act).receiveResult(links, Activity.RESULT_CANCELED, null);
        shadowOf(act).receiveResult(links, Activity.RESULT_OK,
                new Intent().putExtra("LinkInfo", "{\"maxLink\":4,\"items\":[\"02:00:00:00:00:00\"]}"));
        // The row shows links over the maximum: one item against maxLink 4 gives "1/4".
        AppRun.waitFor(() -> LampsAround.row(act, "1/4") != null, 2000);

        tap(act, "Timer");
        // Only the intents are checked; these three screens are never run here.
        assertEquals(TimerSwitchAct.class.getName(), AppRun.nextStarted(2000).getComponent().getClassName());
        tap(act, "Wall switch");
        assertEquals(DevicePhysicsSwitchAct2.class.getName(), AppRun.nextStarted(2000).getComponent().getClassName());
        tap(act, "Firmware update");
        assertEquals(DeviceUpdateAct.class.getName(), AppRun.nextStarted(2000).getComponent().getClassName());
        MainApp.getLcc().getShareDriver().deviceNode.set(null);

        // Unbinding: the lamp leaves the router, so the phone there loses it.
        tap(act, "Unbind router");
        // btn2 confirms the unbind.
        LampsAround.dialog().findViewById(R.id.btn2).performClick();
        LampsAround.toast("Router unbound");
        assertEquals("0", m_lamps[0].get("routeStatus"));
        AppRun.waitFor(() -> LampsAround.row(act, "Not bound") != null, 2000);
        DeviceNode lamp = LampsAround.lamp("Desk");
        // The lamp has left the router the phone is on, so it is counted offline.
        assertFalse(lamp.isOnline());
        MainApp.getLcc().getDeviceMgr().refresh(lamp.getDevice());
        long lProbed = System.currentTimeMillis() + 1000;
        AppRun.waitFor(() -> System.currentTimeMillis() > lProbed, 2000);
        // Even after an explicit refresh and a 1 s wait, the lamp stays offline.
        assertFalse(lamp.isOnline());
    }

    @Test
    public void factoryResetAndDelete() {
        m_lamps = LampsAround.start("Desk", "Shelf");
        Activity main = page("Desk", "Shelf");
        Activity act = detail(main, "Desk");
        tap(act, "Factory reset");
        LampsAround.dialog().findViewById(R.id.btn2).performClick();
        LampsAround.toast("The device was reset to its factory settings");
        // The reset sets the lamp's nickname back to its factory name and drops its router
        // binding.
        assertEquals("SmartLED-000011", m_lamps[0].get("nickname"));
        assertEquals("0", m_lamps[0].get("routeStatus"));
        assertFalse(LampsAround.lamp("Desk").isOnline());
        AppRun.waitFor(() -> LampsAround.row(act, "Not bound") != null, 2000);

        // Deleting a lamp that is online resets it first; it leaves the page and stays away.
        Activity act2 = detail(main, "Shelf");
        tap(act2, "Delete device");
        LampsAround.dialog().findViewById(R.id.btn2).performClick();
        LampsAround.toast("Device deleted");
        // Deleting closes the detail screen.
        assertTrue(act2.isFinishing());
        // The delete reset Shelf before removing it, so its binding is gone too.
        assertEquals("0", m_lamps[1].get("routeStatus"));
        assertNull(LampsAround.lamp("Shelf"));
        AppRun.waitFor(() -> LampsAround.row(main, "Shelf") == null, 3000);
        // Desk stays in its group, so the first group keeps exactly one child after Shelf is
        // removed.
        assertEquals(1, MainApp.getLcc().getDeviceMgr().getDeviceNodes().get(0).getChildCount());
    }
}
