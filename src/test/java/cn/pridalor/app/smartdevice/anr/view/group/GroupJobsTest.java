package cn.pridalor.app.smartdevice.anr.view.group;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import cn.pridalor.app.smartdevice.anr.AppRun;
import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.helper.SimpleItemTouchHelperCallback;
import cn.pridalor.app.smartdevice.anr.logic.driver.share.ShareDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.view.MainAct;
import cn.pridalor.app.smartdevice.anr.view.device.DevicePhysicsSwitchAct2;
import cn.pridalor.app.smartdevice.anr.view.device.LampsAround;
import cn.pridalor.app.smartdevice.anr.view.timer.TimerSwitchAct;
import stubs.lamp.Lamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.pridalor.app.smartdevice.anr.view.device.LampsAround.lamp;

/**
 * The group jobs a user does with two lamps on the home router: create a group on the devices
 * page and pick it there, list, add and delete groups, fill a group (it keeps its lamp across a
 * restart), rename, switch, dim and delete it (its lamps stay, ungrouped).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
    private Lamp m_desk;
    private Lamp m_floor;
    private String m_strUser;

    @ClassRule
    public static final ExternalResource TIME_SERVER = AppRun.timeServer();

    @Before
    public void setUp() throws Exception {
        Lamp[] lamps = LampsAround.start(21, "Desk", "Floor");
        m_desk = lamps[0];
        m_floor = lamps[1];
        // A user of its own for each test: the phone's files outlive a test.
        m_strUser = "groups" + System.nanoTime() + "@example.com";
    }

    @After
    public void tearDown() {
        MainApp.releaseClearly();
        m_desk.stop();
        m_floor.stop();
    }

    /** The devices page's add menu creates a group, the title popup picks it, detail opens it. */
    @Test
    public void mainCreatesPicksAndOpensGroup() {
        Activity main = start();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.drawer_item_device, 0);
        AppRun.waitFor(() -> AppRun.describe(main).contains("Desk") && AppRun.describe(main).contains("Floor"), 5000);

        shadowOf(main).clickMenuItem(R.id.menu_add);
        editAndConfirm("Kitchen");
        waitToast(R.string.main_frag2_msg_addGroupSuccess);
        moveLamp(lamp("Desk"), group("Kitchen"));

        main.findViewById(R.id.title).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView rows = popup.getContentView().findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> rows.getChildCount() == 3, 2000);
        AppRun.tapRow(rows, 2);
        // the devices page shows the group's lamp only
        AppRun.waitFor(() -> !AppRun.describe(main).contains("Floor"), 2000);
        assertTrue(AppRun.describe(main), AppRun.describe(main).startsWith("MainAct | Kitchen |")
                && AppRun.describe(main).contains("| Desk |"));

        shadowOf(main).clickMenuItem(R.id.menu_detail);
        Intent intent = AppRun.nextStarted(2000);
        assertEquals(GroupDetailAct.class.getName(), intent.getComponent().getClassName());
        Activity detail = AppRun.open(intent);
        assertTrue(AppRun.describe(detail), AppRun.describe(detail).contains("Name | Kitchen"));
    }

    /**
     * The group list shows each group with its lamp count, adds a group, deletes one by a swipe
     * (its lamp becomes ungrouped and is recorded) and opens the editor of a tapped group.
     */
    @Test
    public void managerListsAddsDeletesAndOpensEditor() {
        start();
        devMgr().createDevice("Hall");
        // The list orders groups by creation time; Porch is made once the app's clock has moved on.
        long lHall = group("Hall").getDevice().getInfo().createTime;
        AppRun.waitFor(() -> MainApp.getLcc().getTimeDriver().currentTimeMillis() > lHall, 2000);
        devMgr().createDevice("Porch");
        moveLamp(lamp("Desk"), group("Hall"));
        moveLamp(lamp("Floor"), group("Porch"));
        Activity mgr = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), GroupManagerAct.class));
        RecyclerView rv = mgr.findViewById(R.id.recyclerView);
        waitShows(mgr, "Groups | + | Hall (1) | Porch (1)");

        shadowOf(mgr).clickMenuItem(R.id.menu_add);
        editAndConfirm("Attic");
        waitToast(R.string.groupManager_msg_addGroupSuccess);
        waitShows(mgr, "| Hall (1) | Porch (1) | Attic (0)");

        stopSync();
        int nRecords = devMgr().getDeviceSyncHelper().getRecordCount();
        ((SimpleItemTouchHelperCallback.OnMoveAndSwipedListener) rv.getAdapter()).onItemSwiped(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn2).performClick();
        waitToast(R.string.groupManager_msg_deleteGroupSuccess);
        waitShows(mgr, "| Hall (1) | Attic (0)");
        assertNull(group("Porch"));
        assertSame(und(), lamp("Floor").getParentNode());
        // the group's delete and the lamp's move
        assertEquals(nRecords + 2, devMgr().getDeviceSyncHelper().getRecordCount());

        AppRun.tapRow(rv, 0);
        assertEquals(GroupEditorAct.class.getName(), AppRun.nextStarted(2000).getComponent().getClassName());
        assertSame(group("Hall"), MainApp.getLcc().getShareDriver().deviceNode.get());
    }

    /**
     * The editor toggles a lamp and saves the ticked lamp into the group; after a restart the
     * group still holds it.
     */
    @Test
    public void editorTogglesTicksAndSavesAcrossRestart() {
        start();
        devMgr().createDevice("Hall");
        MainApp.getLcc().getShareDriver().deviceNode.set(group("Hall"));
        Activity editor = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), GroupEditorAct.class));
        RecyclerView rv = editor.findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> rv.getChildCount() == 4, 2000);
        // rows: the edited group, the ungrouped lamps
        assertTrue(AppRun.describe(editor), AppRun.describe(editor).contains("Editing group: Hall | Ungrouped |"));
        View desk = row(rv, "Desk");

        desk.findViewById(R.id.iv2).performClick();
        AppRun.waitFor(() -> "0".equals(m_desk.get("switch")), 5000);
        assertEquals("1", m_floor.get("switch"));

        stopSync();
        int nRecords = devMgr().getDeviceSyncHelper().getRecordCount();
        desk.performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn2).performClick();
        waitToast(R.string.groupEditor_msg_saveSuccess);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertSame(group("Hall"), lamp("Desk").getParentNode());
        assertEquals(group("Hall").getDevice(), lamp("Desk").getDevice().getParent());
        assertSame(und(), lamp("Floor").getParentNode());
        assertEquals(nRecords + 1, devMgr().getDeviceSyncHelper().getRecordCount());

        MainApp.releaseClearly();
        start();
        assertSame(group("Hall"), lamp("Desk").getParentNode());
        assertSame(und(), lamp("Floor").getParentNode());
    }

    /**
     * The group's detail renames it, switches and dims its lamps and opens its members, timer
     * and wall switch screens.
     */
    @Test
    public void detailRenamesSwitchesDimsAndOpensEntries() {
        start();
        devMgr().createDevice("Hall");
        moveLamp(lamp("Desk"), group("Hall"));
        moveLamp(lamp("Floor"), group("Hall"));
        Activity detail = openDetail(group("Hall"));
        RecyclerView rv = detail.findViewById(R.id.recyclerView);

        rv.getChildAt(0).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals("Hall", ((EditText) dlg.findViewById(R.id.et1)).getText().toString());
        editAndConfirm("Lounge");
        waitToast(R.string.cmn_rename_msg_success);
        assertEquals("Lounge", group("Lounge").getShowName());
        AppRun.waitFor(() -> AppRun.describe(detail).contains("Name | Lounge"), 2000);

        SwitchCompat switcher = rv.getChildAt(1).findViewById(R.id.switcher);
        assertTrue(switcher.isChecked());
        switcher.performClick();
        AppRun.waitFor(() -> "0".equals(m_desk.get("switch")) && "0".equals(m_floor.get("switch")), 5000);

        rv.getChildAt(2).performClick();
        SeekBar sb1 = ShadowDialog.getLatestDialog().findViewById(R.id.sb1);
        sb1.setProgress(40);
        shadowOf(sb1).getOnSeekBarChangeListener().onStopTrackingTouch(sb1);
        AppRun.waitFor(() -> "40".equals(m_desk.get("dimming")) && "40".equals(m_floor.get("dimming")), 5000);
        assertEquals("1", m_desk.get("switch"));

        ShareDriver shdv = MainApp.getLcc().getShareDriver();
        Class<?>[] screens = {GroupEditorAct.class, TimerSwitchAct.class, DevicePhysicsSwitchAct2.class};
        for (int i = 0; i < screens.length; ++i) {
            rv.getChildAt(3 + i).performClick();
            assertEquals(screens[i].getName(), AppRun.nextStarted(2000).getComponent().getClassName());
            assertSame(group("Lounge"), shdv.deviceNode.get());
        }
        assertEquals(2, shdv.deviceNodes.size());
    }

    /** Deleting a group on its detail leaves its lamp ungrouped, and the move is recorded. */
    @Test
    public void detailDeleteKeepsLamps() {
        start();
        devMgr().createDevice("Porch");
        moveLamp(lamp("Floor"), group("Porch"));
        Activity detail = openDetail(group("Porch"));

        stopSync();
        int nRecords = devMgr().getDeviceSyncHelper().getRecordCount();
        RecyclerView rv = detail.findViewById(R.id.recyclerView);
        rv.getChildAt(6).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn2).performClick();
        waitToast(R.string.groupDetail_msg_deleteGroupSuccess);
        assertTrue(detail.isFinishing());
        assertNull(group("Porch"));
        assertSame(und(), lamp("Floor").getParentNode());
        // the group's delete and the lamp's move
        assertEquals(nRecords + 2, devMgr().getDeviceSyncHelper().getRecordCount());
    }

    /** The user starts the app signed in, the phone on the lamps' router; both lamps answer. */
    private Activity start() {
        // airplane mode: the signed-in start uses the data on the phone
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 1);
        AppRun.wifiConnected("Home", "02:5e:00:00:00:21");
        Activity act = AppRun.launchSignedIn(m_strUser, "secret1");
        assertEquals(MainAct.class, act.getClass());
        AppRun.waitFor(() -> lamp("Desk") != null && lamp("Desk").isOnline()
                && lamp("Floor") != null && lamp("Floor").isOnline(), 10000);
        return act;
    }

    private static DeviceMgr devMgr() {
        return MainApp.getLcc().getDeviceMgr();
    }

    private static DeviceNode und() {
        for (DeviceNode node : devMgr().getDeviceNodes()) {
            if (node.getParentNode() == null) {
                return node;
            }
        }
        return null;
    }

    private static DeviceNode group(String strName) {
        for (DeviceNode node : devMgr().getDeviceNodes()) {
            if (node.getParentNode() != null && strName.equals(node.getShowName())) {
                return node;
            }
        }
        return null;
    }

    /** Moves a lamp into a group as the lamp's detail screen does. */
    private static void moveLamp(DeviceNode lamp, DeviceNode group) {
        DeviceNode old = lamp.getParentNode();
        lamp.setParentDevice(group);
        assertTrue(devMgr().updateDevice(lamp.getDevice(), old == und() ? null : old.getDevice()));
        old.removeChild(lamp);
        group.addChild(lamp);
        devMgr().getDeviceSyncHelper().recordDeviceUpdate(lamp.getDevice(), false, true, new ArrayList<>());
        devMgr().getDeviceCallBack().onChange(lamp.getDevice());
    }

    /** Opens a group's detail as the devices page's detail menu does. */
    private static Activity openDetail(DeviceNode group) {
        ShareDriver shdv = MainApp.getLcc().getShareDriver();
        shdv.deviceNode.set(group);
        shdv.deviceNodeUND.set(und());
        Activity detail = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), GroupDetailAct.class));
        RecyclerView rv = detail.findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> rv.getChildCount() == 7, 2000);
        return detail;
    }

    /**
     * The phone's background sync turns pending records into patch files every 15 s; it is ended
     * here so that the records a job makes can be counted.
     */
    private static void stopSync() {
        devMgr().getDeviceSyncHelper().release();
    }

    /** Types a name into the shown editor sheet and confirms it. */
    private static void editAndConfirm(String strText) {
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.et1)).setText(strText);
        dlg.findViewById(R.id.btn2).performClick();
    }

    /** Waits until the screen shows the text. */
    private static void waitShows(Activity act, String strText) {
        try {
            AppRun.waitFor(() -> AppRun.describe(act).contains(strText), 2000);
        } catch (AssertionError e) {
            throw new AssertionError(AppRun.describe(act));
        }
    }

    private static void waitToast(int nResId) {
        String strText = RuntimeEnvironment.getApplication().getString(nResId);
        AppRun.waitFor(() -> strText.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    /** The shown row whose first text is the given one. */
    private static View row(RecyclerView rv, String strText) {
        for (int i = 0; i < rv.getChildCount(); ++i) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.tv1);
            if (tv != null && strText.contentEquals(tv.getText())) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + strText);
    }
}
