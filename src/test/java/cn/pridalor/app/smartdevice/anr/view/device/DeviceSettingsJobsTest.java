/*
 * Robolectric tests for the screens reached from a lamp's detail screen or from the drawer: Wi-Fi
 * information, connections, firmware update, and the wall switch list with its pairing screen.
 * fromDetail walks from the devices page through the detail screen and returns whichever screen
 * the chosen row starts. edit and changed cover the single-field editor dialogs and the end of
 * each change. Results are checked on the lamps' stored properties, on the rows shown, and on the
 * result intent a screen sets when Back is pressed. tearDown destroys every screen in m_acts, then
 * releases the app and stops the lamps.
 */
package cn.pridalor.app.smartdevice.anr.view.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import cn.pridalor.app.smartdevice.anr.AppRun;
import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;
import stubs.lamp.Lamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens a lamp's detail screen and the drawer open: its Wi-Fi information (access point
 * name, password, wireless mode), its connections (maximum links), the firmware update, and the
 * wall switch screens (pick lamps, toggle them, clear and learn EnOcean switches).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")   // a tall phone: every row is shown at once
public class DeviceSettingsJobsTest {
    /**
     * Set first in each test so tearDown stops the lamps even when a later step fails.
     */
    private Lamp[] m_lamps;
    /**
     * Filled by open and by the tests that reach the devices page directly; tearDown destroys them
     * all.
     */
    private final ArrayList<Activity> m_acts = new ArrayList<>();

    @After
    public void tearDown() {
        LampsAround.close(m_lamps, m_acts.toArray(new Activity[0]));
    }

    private Activity open(Intent intent) {
        // AppRun.open runs the intent that nextStarted handed over; the screen is registered so
        // tearDown can destroy it.
        Activity act = AppRun.open(intent);
        m_acts.add(act);
        return act;
    }

    /** The devices page and the detail screen of the lamp, then the screen its row opens. */
    private Activity fromDetail(String strLamp, String strRow) {
        Activity main = LampsAround.devicesPage(strLamp);
        m_acts.add(main);
        LampsAround.row(main, strLamp).findViewById(R.id.view1).performClick();
        Activity detail = open(AppRun.nextStarted(2000));
        // Waits up to 10 s for the router name to show on the detail screen, the sign it has
        // loaded, before its row is tapped.
        AppRun.waitFor(() -> LampsAround.row(detail, LampsAround.ROUTER) != null, 10000);
        // Throws NullPointerException when the detail screen has no shown row with that text.
        LampsAround.row(detail, strRow).performClick();
        return open(AppRun.nextStarted(2000));
    }

    /** The editor dialog that a row opens: the text typed in, then save. */
    private static void edit(Activity act, String strRow, String strText) {
        LampsAround.row(act, strRow).performClick();
        Dialog dlg = LampsAround.dialog();
        ((EditText) dlg.findViewById(R.id.et1)).setText(strText);
        // In these editor dialogs btn2 is save; et1 is the single text field.
        dlg.findViewById(R.id.btn2).performClick();
    }

    /** Waits for the app to end a change: its toast shown and its working dialog closed. */
    private static void changed(Activity act, String strToast) {
        LampsAround.toast(strToast);
        // The cast requires the screen to extend BaseAct; the working dialog must close before the
        // next row is tapped.
        AppRun.waitFor(() -> !((BaseAct) act).isWorkingDlgShowing(), 5000);
    }

    @Test
    public void wifiInfoChangesTheLampsAccessPoint() {
        m_lamps = LampsAround.start("Desk");
        Activity act = fromDetail("Desk", "Wi-Fi information");
        // Both rows must show before editing, since the SSID and the password arrive with the
        // lamp's Wi-Fi data.
        AppRun.waitFor(() -> LampsAround.row(act, "SmartLED-000011") != null && LampsAround.row(act, "Password") != null, 5000);
        DeviceNode desk = LampsAround.lamp("Desk");

        edit(act, "SSID", "SmartLED-Desk");
        // The new name lands in the lamp's "apSsid" property before the toast is awaited.
        AppRun.waitFor(() -> "SmartLED-Desk".equals(m_lamps[0].get("apSsid")), 5000);
        // After each change the app counts the lamp offline until the link reaches it again; a
        // row tapped before that is refused.
        changed(act, "Renamed");
        // Waits up to 5 s for the lamp to come back online, since a row tapped while it is offline
        // would be refused.
        AppRun.waitFor(desk::isOnline, 5000);

        edit(act, "Password", "newpass99");
        AppRun.waitFor(() -> "newpass99".equals(m_lamps[0].get("apPassword")), 5000);
        // Setting a password also sets the lamp's "apEncryption" property to "2".
        assertEquals("2", m_lamps[0].get("apEncryption"));
        changed(act, "Password changed");
        AppRun.waitFor(desk::isOnline, 5000);

        LampsAround.row(act, "Wireless mode").performClick();
        Dialog dlg = LampsAround.dialog();
        RecyclerView modes = LampsAround.list(dlg.getWindow().getDecorView());
        // The mode list has four choices once bound.
        AppRun.waitFor(() -> modes.getChildCount() == 4, 2000);
        AppRun.tapRow(modes, 1);   // 802.11b
        dlg.findViewById(R.id.btn2).performClick();
        // Choice 1, the 802.11b row, is stored on the lamp as wifiMode "2": the position and the
        // stored value differ.
        AppRun.waitFor(() -> "2".equals(m_lamps[0].get("wifiMode")), 5000);

        act.onBackPressed();
        // Back hands the new SSID to the detail screen as the "ssid" extra, which is what that
        // screen shows in its row.
        assertEquals("SmartLED-Desk", shadowOf(act).getResultIntent().getStringExtra("ssid"));
    }

    @Test
    public void wifiInfoShowsTheLampsAddressAtOnce() {
        m_lamps = LampsAround.start("Desk");
        Activity act = fromDetail("Desk", "Wi-Fi information");
        AppRun.waitFor(() -> LampsAround.row(act, "IP address") != null, 5000);
        // Two waits: first the row label, then the address itself within 2 s more.
        AppRun.waitFor(() -> LampsAround.row(act, "192.168.4.1") != null, 2000);
    }

    @Test
    public void connectionsRefuseAPastedLongNumber() {
        m_lamps = LampsAround.start("Desk");
        Activity act = fromDetail("Desk", "Connections");
        // A lamp with maxLink 0 shows "Unlimited".
        AppRun.waitFor(() -> LampsAround.row(act, "Unlimited") != null, 5000);

        LampsAround.row(act, "Maximum connections").performClick();
        Dialog dlg = LampsAround.dialog();
        EditText et = dlg.findViewById(R.id.et1);
        // Twelve digits do not fit in an int; the field answers with the 0 to 32 range message and
        // empties itself instead of failing.
        et.setText("123456789012");
        LampsAround.toast("The maximum connections must be 0 to 32");
        assertEquals("", et.getText().toString());
        et.setText("8");
        // The same dialog still accepts a valid number after the rejection.
        dlg.findViewById(R.id.btn2).performClick();
        LampsAround.toast("Maximum connections set");
        assertEquals("8", m_lamps[0].get("maxLink"));
    }

    @Test
    public void connectionsSetTheMaximumLinks() {
        m_lamps = LampsAround.start("Desk");
        Activity act = fromDetail("Desk", "Connections");
        AppRun.waitFor(() -> LampsAround.row(act, "Unlimited") != null, 5000);

        edit(act, "Maximum connections", "4");
        LampsAround.toast("Maximum connections set");
        assertEquals("4", m_lamps[0].get("maxLink"));
        // After the change the row shows the plain number.
        AppRun.waitFor(() -> LampsAround.row(act, "4") != null, 2000);

        act.onBackPressed();
        // On Back, the result carries the new maximum and the lamp's links (none here) in the same
        // JSON form the detail screen passed in.
        assertEquals("{\"maxLink\":4,\"items\":[]}", shadowOf(act).getResultIntent().getStringExtra("LinkInfo"));
    }

    @Test
    public void firmwareUpdateChecksAndUpdates() {
        m_lamps = LampsAround.start("Desk");
        Activity act = fromDetail("Desk", "Firmware update");
        TextView tv1 = act.findViewById(R.id.tv1);
        // tv1 shows both versions on two lines once the check has answered; btn1 then starts the
        // update.
        AppRun.waitFor(() -> tv1.getText().toString().equals("Current firmware: 1.0.0\nNew firmware: 1.1.0"), 5000);

        act.findViewById(R.id.btn1).performClick();
        AppRun.waitFor(() -> "1.1.0".equals(m_lamps[0].get("firmware")), 5000);
        // btn1's label turns to "OK" only after the lamp reports the new firmware.
        AppRun.waitFor(() -> "OK".equals(((TextView) act.findViewById(R.id.btn1)).getText().toString()), 3000);
        act.onBackPressed();
    }

    @Test
    public void wallSwitchListKeepsEachLampOnceWhenItsGroupGoes() {
        m_lamps = LampsAround.start("Desk", "Shelf");
        Activity main = LampsAround.devicesPage("Desk", "Shelf");
        m_acts.add(main);
        // Both lamps go into the group "Room" (as the detail screen moves a lamp); none is left
        // ungrouped.
        DeviceMgr mgr = MainApp.getLcc().getDeviceMgr();
        // Moves both lamps into "Room" the same way the detail screen moves a lamp: the parent is
        // set, stored through updateDevice, and then the node tree is changed to match.
        mgr.createDevice("Room");
        AppRun.waitFor(() -> mgr.getDeviceNodes().size() == 2, 2000);
        DeviceNode room = null;
        for (DeviceNode group : mgr.getDeviceNodes()) {
            // Keeps the last group whose parent node is set; the new group is the one meant here.
            room = (group.getParentNode() != null) ? group : room;
        }
        for (String strName : new String[]{"Desk", "Shelf"}) {
            DeviceNode lamp = LampsAround.lamp(strName);
            DeviceNode old = lamp.getParentNode();
            lamp.setParentDevice(room);
            // updateDevice must report success, or the move was never stored.
            assertTrue(mgr.updateDevice(lamp.getDevice(), null));
            old.removeChild(lamp);
            // Node and tree are changed after the store, matching the order the detail screen
            // uses.
            room.addChild(lamp);
        }
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_item_switch, 0);
        Activity act1 = open(AppRun.nextStarted(2000));
        AppRun.waitFor(() -> LampsAround.row(act1, "Room") != null && LampsAround.row(act1, "Desk") != null
                && LampsAround.row(act1, "Shelf") != null, 5000);

        // The group is deleted: its lamps are listed once each, under the ungrouped header.
        assertTrue(mgr.deleteDevice(room));
        // Deleting the group removes the "Room" header and puts its lamps under "Ungrouped".
        AppRun.waitFor(() -> LampsAround.row(act1, "Room") == null && LampsAround.row(act1, "Ungrouped") != null, 3000);
        RecyclerView rv = (RecyclerView) LampsAround.row(act1, "Desk").getParent();
        // One header plus Desk and Shelf gives 3; a lamp listed twice after the move would make 4
        // or more.
        assertEquals(3, rv.getAdapter().getItemCount());
        // The bound views must match the adapter count too, so no stale row remains.
        assertEquals(3, rv.getChildCount());
    }

    @Test
    public void wallSwitchScreensToggleClearAndLearn() {
        m_lamps = LampsAround.start("Desk", "Shelf");
        Activity main = LampsAround.devicesPage("Desk", "Shelf");
        m_acts.add(main);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_item_switch, 0);
        Activity act1 = open(AppRun.nextStarted(2000));
        AppRun.waitFor(() -> LampsAround.row(act1, "Desk") != null && LampsAround.row(act1, "Shelf") != null, 5000);

        // iv2 is the row's own switch and turns off only that lamp; Shelf stays "1".
        LampsAround.row(act1, "Desk").findViewById(R.id.iv2).performClick();
        AppRun.waitFor(() -> "0".equals(m_lamps[0].get("switch")), 5000);
        assertEquals("1", m_lamps[1].get("switch"));

        LampsAround.row(act1, "Desk").performClick();
        LampsAround.row(act1, "Shelf").performClick();
        // Tapping the rows selects both lamps; btn1 opens the pairing screen for the selection.
        act1.findViewById(R.id.btn1).performClick();
        Activity act2 = open(AppRun.nextStarted(2000));

        act2.findViewById(R.id.btn1).performClick();
        // btn1 clears the paired switches on every selected lamp; both counts go to "0".
        LampsAround.toast("Wall switches cleared");
        assertEquals("0", m_lamps[0].get("pairedSwitches"));
        assertEquals("0", m_lamps[1].get("pairedSwitches"));

        long lNow = System.currentTimeMillis();
        act2.findViewById(R.id.btn2).performClick();
        LampsAround.toast("Pairing started, press the wall switch now");
        // btn2 opens a learning window on each lamp: "learnUntil" is a time in milliseconds later
        // than the moment before the click.
        assertTrue(Long.parseLong(m_lamps[0].get("learnUntil")) > lNow);
        assertTrue(Long.parseLong(m_lamps[1].get("learnUntil")) > lNow);
    }
}
