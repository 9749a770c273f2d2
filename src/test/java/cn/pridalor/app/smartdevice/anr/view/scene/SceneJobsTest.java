package cn.pridalor.app.smartdevice.anr.view.scene;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cn.pridalor.app.smartdevice.anr.AppRun;
import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.scene.SceneConstants;
import cn.pridalor.app.smartdevice.anr.logic.manager.scene.SceneNode;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDevice;
import cn.pridalor.app.smartdevice.anr.view.MainAct;
import cn.pridalor.app.smartdevice.anr.view.device.LampsAround;
import stubs.lamp.Lamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.pridalor.app.smartdevice.anr.view.device.LampsAround.lamp;

/**
 * The scene jobs a user does from the scenes page: create each kind, choose its lamps, set names,
 * levels and sun times, switch scenes with lamp stand-ins around, delete, and find it all again
 * after the app restarts.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h1600dp")     // a tall phone: every tile and row is on the screen
public class SceneJobsTest {
    @ClassRule
    public static final ExternalResource TIME_SERVER = AppRun.timeServer();

    /** A user of this test's own (the phone's files outlive a test). */
    private final String m_strUser = "scenes" + System.nanoTime() + "@example.com";
    private Lamp[] m_lamps = new Lamp[0];

    @After
    public void tearDown() {
        MainApp.releaseClearly();
        LampsAround.stop(m_lamps);
    }

    /**
     * The signed-in user starts the app in airplane mode (the start uses the data on the phone);
     * with lamps, the phone is on their router.
     */
    private Activity start() {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 1);
        if (m_lamps.length > 0) {
            AppRun.wifiConnected("Home", "02:5e:00:00:00:01");
        }
        Activity main = AppRun.launchSignedIn(m_strUser, "secret1");
        assertEquals(MainAct.class, main.getClass());
        return main;
    }

    /** The start with the lamp Desk around, once it answers. */
    private Activity startWithDesk() {
        startLamps("Desk");
        Activity main = start();
        AppRun.waitFor(() -> lamp("Desk") != null && lamp("Desk").isOnline(), 8000);
        return main;
    }

    /** Lamp stand-ins named Desk, Bed ... at 127.0.0.31 ... on the router "Home". */
    private void startLamps(String... names) {
        m_lamps = LampsAround.start(31, names);
    }

    /**
     * The app exits and starts again. On a phone the exit ends the process; the launch drops the
     * static page fragments of the last run as a new process would not have them.
     */
    private Activity restart() {
        MainApp.releaseClearly();
        return start();
    }

    @Test
    public void createEachKindSortDeleteAndRestart() {
        Activity main = start();
        waitTiles(main, "[Go home , Go out , Rest ]");

        // A preset not there yet is created at once (no lamp is bound, so nothing follows).
        Activity create = openCreate(main);
        pickType(create, 3);
        create.findViewById(R.id.btn1).performClick();
        AppRun.waitFor(create::isFinishing, 5000);
        waitTiles(main, "[Go home , Go out , Rest , Visitor ]");

        // Custom: a name and levels in the editor.
        Activity editor = openEditorFor(main, 4);
        rename(editor, "Reading");
        clickRow(editor, 1);
        Dialog dlg = ShadowDialog.getLatestDialog();
        drag(dlg.findViewById(R.id.sb1), 40);
        drag(dlg.findViewById(R.id.sb2), 60);
        dlg.cancel();
        assertShows(editor, "40%   60%");
        shadowOf(editor).clickMenuItem(R.id.menu_add);
        AppRun.waitFor(editor::isFinishing, 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // Sun: times only in order sunrise < noon < sunset.
        editor = openEditorFor(main, 5);
        rename(editor, "Daylight");
        setTime(editor, 1, 12, 30);        // sunrise after noon: refused
        assertEquals(editor.getString(R.string.sceneEditor_msg_noonSmaller), latestToast());
        ShadowDialog.getLatestDialog().cancel();
        setTime(editor, 3, 11, 0);         // sunset before noon: refused
        assertEquals(editor.getString(R.string.sceneEditor_msg_noonLager), latestToast());
        ShadowDialog.getLatestDialog().cancel();
        setTime(editor, 1, 7, 30);
        setTime(editor, 3, 19, 15);
        assertShows(editor, "07:30 | Noon | 12:00 | Sunset | 19:15");
        shadowOf(editor).clickMenuItem(R.id.menu_add);
        AppRun.waitFor(editor::isFinishing, 5000);

        // A preset already there opens the editor for a custom scene with its levels.
        editor = openEditorFor(main, 3);
        assertShows(editor, "80%   20%");
        editor.finish();

        waitTiles(main, "[Go home , Go out , Rest , Visitor , Reading , Daylight ]");

        // Delete by a long press, after the question.
        tile(main, 1).findViewById(R.id.iv1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn2).performClick();
        waitTiles(main, "[Go home , Rest , Visitor , Reading , Daylight ]");
        String strDeleted = main.getString(R.string.main_frag1_msg_deleteSceneSuccess);
        AppRun.waitFor(() -> strDeleted.equals(ShadowToast.getTextOfLatestToast()), 5000);

        // After a restart the scenes, their levels and sun times are still there.
        main = restart();
        waitTiles(main, "[Go home , Rest , Visitor , Reading , Daylight ]");
        SceneNode reading = scene("Reading");
        assertEquals(40, reading.getDimming());
        assertEquals(60, reading.getCoolWarm());
        SceneNode daylight = scene("Daylight");
        assertNull(reading.getSunrise());
        assertEquals(7 * 60 + 30, minutes(daylight.getSunrise()));
        assertEquals(12 * 60, minutes(daylight.getNoon()));
        assertEquals(19 * 60 + 15, minutes(daylight.getSunset()));

        // A sun scene's detail shows the sun board instead of levels.
        tile(main, 4).findViewById(R.id.view1).performClick();
        Activity detail = AppRun.open(AppRun.nextStarted(2000));
        assertShows(detail, "Daylight");
        assertNotNull(detail.findViewById(R.id.sunLayout));
        assertNull(detail.findViewById(R.id.dimming));
        detail.finish();
    }

    /** The create screen's tiles keep the outer spacing below their last row, as above their first. */
    @Test
    public void createTilesKeepOuterSpacingBelowLastRow() {
        Activity create = openCreate(start());
        RecyclerView rv = create.findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> rv.findViewHolderForAdapterPosition(5) != null, 2000);
        int nSpacing = create.getResources().getDimensionPixelSize(R.dimen.cmn_20dp);
        assertEquals(nSpacing, rv.getLayoutManager().getTopDecorationHeight(rv.findViewHolderForAdapterPosition(0).itemView));
        for (int nPos = 3; nPos < 6; ++nPos) {
            assertEquals(nSpacing, rv.getLayoutManager().getBottomDecorationHeight(rv.findViewHolderForAdapterPosition(nPos).itemView));
        }
    }

    @Test
    public void sceneDeletedElsewhereIsToldOnTheScenesPage() {
        Activity main = start();
        waitTiles(main, "[Go home , Go out , Rest ]");
        tile(main, 2).findViewById(R.id.view1).performClick();
        Intent toDetail = AppRun.nextStarted(2000);
        Activity detail = AppRun.open(toDetail);
        assertShows(detail, "Rest");

        // The scene goes while its detail is open: the detail closes and the scenes page says why.
        tile(main, 2).findViewById(R.id.iv1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn2).performClick();
        String strDeleted = main.getString(R.string.main_frag1_msg_deleteSceneSuccess);
        AppRun.waitFor(() -> detail.isFinishing() && strDeleted.equals(ShadowToast.getTextOfLatestToast()), 10000);
        shadowOf(main).receiveResult(toDetail, shadowOf(detail).getResultCode(), null);
        assertEquals(main.getString(R.string.remoteControl_msg_deleteScene), latestToast());
    }

    @Test
    public void lampsTakeTheLevelsOfTheSceneSwitchedOn() throws Exception {
        startLamps("Desk", "Bed");
        Activity main = start();
        Lamp desk = m_lamps[0];
        Lamp bed = m_lamps[1];
        AppRun.waitFor(() -> lamp("Desk") != null && lamp("Bed") != null
                && lamp("Desk").isOnline() && lamp("Bed").isOnline(), 8000);

        // Visitor: created at once, then its lamps are chosen and saved.
        Activity create = openCreate(main);
        pickType(create, 3);
        create.findViewById(R.id.btn1).performClick();
        Intent intent = AppRun.nextStarted(5000);
        assertEquals(SceneChildAct.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("NeedSave", false));
        Activity child = AppRun.open(intent);
        assertShows(child, "Visitor");
        clickRow(child, 0);
        clickRow(child, 1);
        shadowOf(child).clickMenuItem(R.id.menu_save);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn2).performClick();
        AppRun.waitFor(child::isFinishing, 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());

        // Custom: the lamps are chosen in the editor, which then creates the scene with them.
        Activity editor = openEditorFor(main, 4);
        rename(editor, "Reading");
        clickRow(editor, 1);
        Dialog dlg = ShadowDialog.getLatestDialog();
        drag(dlg.findViewById(R.id.sb1), 40);
        drag(dlg.findViewById(R.id.sb2), 60);
        dlg.cancel();
        clickRow(editor, 2);
        intent = AppRun.nextStarted(2000);
        assertEquals(false, intent.getBooleanExtra("NeedSave", true));
        child = AppRun.open(intent);
        clickRow(child, 0);
        clickRow(child, 1);
        shadowOf(child).clickMenuItem(R.id.menu_done);
        assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
        shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, null);
        assertShows(editor, "Scene devices | 2");
        shadowOf(editor).clickMenuItem(R.id.menu_add);
        AppRun.waitFor(editor::isFinishing, 5000);
        waitTiles(main, "[Go home , Go out , Rest , Visitor (2), Reading (2)]");

        // Visitor on from its tile: both lamps take 80% and 20.
        tile(main, 3).findViewById(R.id.iv1).performClick();
        AppRun.waitFor(() -> "80".equals(desk.get("dimming")) && "80".equals(bed.get("dimming")), 5000);
        assertEquals("20 20 1 1", desk.get("coolWarm") + " " + bed.get("coolWarm") + " " + desk.get("switch") + " " + bed.get("switch"));
        assertTrue(scene("Visitor").getStatus() && scene("Visitor").isMatch());

        // Reading on from its detail: the lamps take its levels, and Visitor no longer shows on.
        tile(main, 4).findViewById(R.id.view1).performClick();
        Intent toDetail = AppRun.nextStarted(2000);
        Activity detail = AppRun.open(toDetail);
        assertShows(detail, "Brightness 40% | Color temperature 60%");
        detail.findViewById(R.id.fab).performClick();
        AppRun.waitFor(() -> "40".equals(desk.get("dimming")) && "40".equals(bed.get("dimming")), 5000);
        assertEquals("60 60", desk.get("coolWarm") + " " + bed.get("coolWarm"));
        assertTrue(scene("Reading").isMatch());
        assertFalse(scene("Visitor").isMatch());

        // The scene's own level, while it is on: saved and sent to its lamps.
        detail.findViewById(R.id.dimming).performClick();
        dlg = ShadowDialog.getLatestDialog();
        drag(dlg.findViewById(R.id.sb1), 55);
        dlg.findViewById(R.id.btn2).performClick();
        AppRun.waitFor(() -> "55".equals(desk.get("dimming")) && "55".equals(bed.get("dimming")), 5000);
        assertShows(detail, "Brightness 55% | Color temperature 60%");

        // One member lamp set by hand from the detail's row.
        SeekBar sbDesk = LampsAround.row(detail, "Desk").findViewById(R.id.sb1);
        drag(sbDesk, 20);
        AppRun.waitFor(() -> "20".equals(desk.get("dimming")), 5000);
        assertEquals("55", bed.get("dimming"));

        // Edit: a custom scene in the editor.
        shadowOf(detail).clickMenuItem(R.id.menu_edit);
        intent = AppRun.nextStarted(2000);
        assertEquals(SceneEditorAct.class.getName(), intent.getComponent().getClassName());
        editor = AppRun.open(intent);
        rename(editor, "Reading lamp");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        AppRun.waitFor(editor::isFinishing, 5000);
        shadowOf(detail).receiveResult(intent, shadowOf(editor).getResultCode(), null);
        assertShows(detail, "Reading lamp");
        detail.finish();

        // Edit: a preset only in its lamp list, where Desk (the older lamp) leaves it.
        tile(main, 3).findViewById(R.id.view1).performClick();
        Activity visitor = AppRun.open(AppRun.nextStarted(2000));
        shadowOf(visitor).clickMenuItem(R.id.menu_edit);
        intent = AppRun.nextStarted(2000);
        assertEquals(SceneChildAct.class.getName(), intent.getComponent().getClassName());
        child = AppRun.open(intent);
        // A lamp switched from the lamp list.
        LampsAround.row(child, "Desk").findViewById(R.id.iv2).performClick();
        AppRun.waitFor(() -> "0".equals(desk.get("switch")), 5000);
        LampsAround.row(child, "Desk").performClick();
        shadowOf(child).clickMenuItem(R.id.menu_save);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn2).performClick();
        AppRun.waitFor(child::isFinishing, 5000);
        // A lamp's news comes in as the user gets back: the detail sorts its list, which the
        // result then reloads; the sort keeps to the reloaded list.
        MainApp.getLcc().getDeviceMgr().getDeviceCallBack().onChange(lamp("Bed").getDevice());
        shadowOf(visitor).receiveResult(intent, shadowOf(child).getResultCode(), null);
        AppRun.waitFor(() -> LampsAround.row(visitor, "Desk") == null, 10000);
        assertNotNull(LampsAround.row(visitor, "Bed"));
        visitor.finish();
        waitTiles(main, "[Go home , Go out , Rest , Visitor (1), Reading lamp (2)]");

        // After a restart the scenes keep their lamps and levels.
        main = restart();
        waitTiles(main, "[Go home , Go out , Rest , Visitor (1), Reading lamp (2)]");
        assertEquals(55, scene("Reading lamp").getDimming());
        assertEquals(60, scene("Reading lamp").getCoolWarm());
    }

    /** A scene deleted elsewhere while its editor is open closes the editor. */
    @Test
    public void sceneDeletedElsewhereClosesItsEditor() {
        Activity main = start();
        MainApp.getLcc().getDeviceMgr().createScene("Reading", SceneConstants.XL_SCENE_TYPE.CUSTOM, 40, 60);
        waitTiles(main, "[Go home , Go out , Rest , Reading ]");
        Activity editor = openEditorOf(main, 3);

        tile(main, 3).findViewById(R.id.iv1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn2).performClick();
        AppRun.waitFor(editor::isFinishing, 10000);
    }

    /** The lamps chosen in a scene's editor stay while another scene's lamps change. */
    @Test
    public void editorKeepsItsLampsWhileAnotherSceneChanges() {
        Activity main = startWithDesk();
        DeviceMgr devMgr = MainApp.getLcc().getDeviceMgr();
        devMgr.createScene("Reading", SceneConstants.XL_SCENE_TYPE.CUSTOM, 40, 60);
        waitTiles(main, "[Go home , Go out , Rest , Reading ]");
        Activity editor = openEditorOf(main, 3);
        clickRow(editor, 2);
        Intent intent = AppRun.nextStarted(2000);
        Activity child = AppRun.open(intent);
        clickRow(child, 0);
        shadowOf(child).clickMenuItem(R.id.menu_done);
        shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, null);
        assertShows(editor, "Scene devices | 1");

        // Elsewhere Desk joins Rest as well.
        XLDevice rest = scene("Rest").getDevice();
        rest.addChild(lamp("Desk").getDevice());
        devMgr.updateDevice(rest);
        devMgr.getDeviceCallBack().onChange(rest);
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(editor, "Scene devices | 1");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        AppRun.waitFor(editor::isFinishing, 5000);
        AppRun.waitFor(() -> scene("Reading").getChildCount() == 1, 5000);
    }

    /** A lamp deleted while a scene's detail lists it leaves the list; the other lamp stays. */
    @Test
    public void deletedLampLeavesTheSceneDetail() {
        startLamps("Desk", "Bed");
        Activity main = start();
        AppRun.waitFor(() -> lamp("Desk") != null && lamp("Bed") != null
                && lamp("Desk").isOnline() && lamp("Bed").isOnline(), 8000);
        DeviceMgr devMgr = MainApp.getLcc().getDeviceMgr();
        XLDevice reading = devMgr.createScene("Reading", SceneConstants.XL_SCENE_TYPE.CUSTOM, 40, 60);
        reading.addChild(lamp("Desk").getDevice());
        reading.addChild(lamp("Bed").getDevice());
        devMgr.updateDevice(reading);
        devMgr.getDeviceCallBack().onChange(reading);
        waitTiles(main, "[Go home , Go out , Rest , Reading (2)]");
        tile(main, 3).findViewById(R.id.view1).performClick();
        Activity detail = AppRun.open(AppRun.nextStarted(2000));
        AppRun.waitFor(() -> LampsAround.row(detail, "Desk") != null && LampsAround.row(detail, "Bed") != null, 5000);

        devMgr.deleteDevice(lamp("Desk"));
        AppRun.waitFor(() -> LampsAround.row(detail, "Desk") == null && LampsAround.row(detail, "Bed") != null, 10000);
    }

    /** Two tiles of the same icon, a scene on and one off, each show their own colour. */
    @Test
    public void tilesOfOneIconKeepTheirOwnColours() {
        Activity main = startWithDesk();
        DeviceMgr devMgr = MainApp.getLcc().getDeviceMgr();
        for (XLDevice scene : new XLDevice[]{devMgr.createScene("Reading", SceneConstants.XL_SCENE_TYPE.CUSTOM, 40, 60),
                devMgr.createScene("Nook", SceneConstants.XL_SCENE_TYPE.CUSTOM, 70, 30)}) {
            scene.addChild(lamp("Desk").getDevice());
            devMgr.updateDevice(scene);
            devMgr.getDeviceCallBack().onChange(scene);
        }
        waitTiles(main, "[Go home , Go out , Rest , Reading (1), Nook (1)]");

        tile(main, 3).findViewById(R.id.iv1).performClick();
        AppRun.waitFor(() -> "40".equals(m_lamps[0].get("dimming")) && scene("Reading").isMatch(), 5000);
        int nOn = main.getResources().getColor(R.color.sceneColor2);
        int nOff = main.getResources().getColor(R.color.sceneColor0);
        try {
            AppRun.waitFor(() -> tint(tile(main, 3)) == nOn && tint(tile(main, 4)) == nOff, 5000);
        } catch (AssertionError e) {
            assertEquals(Integer.toHexString(nOn) + " " + Integer.toHexString(nOff),
                    Integer.toHexString(tint(tile(main, 3))) + " " + Integer.toHexString(tint(tile(main, 4))));
        }
    }

    /** The colour a tile's icon is tinted with. */
    private static int tint(android.view.View tile) {
        android.graphics.drawable.Drawable icon = ((android.widget.ImageView) tile.findViewById(R.id.iv1)).getDrawable();
        Object state = ReflectionHelpers.getField(icon, "mBitmapState");
        android.content.res.ColorStateList tint = ReflectionHelpers.getField(state, "mTint");
        return tint == null ? 0 : tint.getDefaultColor();
    }

    // ---- the user's hands -------------------------------------------------------------------

    /** Opens a scene's detail from its tile, and from there its editor. */
    private static Activity openEditorOf(Activity main, int nPos) {
        tile(main, nPos).findViewById(R.id.view1).performClick();
        Activity detail = AppRun.open(AppRun.nextStarted(2000));
        shadowOf(detail).clickMenuItem(R.id.menu_edit);
        Intent intent = AppRun.nextStarted(2000);
        assertEquals(SceneEditorAct.class.getName(), intent.getComponent().getClassName());
        return AppRun.open(intent);
    }

    private static Activity openCreate(Activity main) {
        shadowOf(main).clickMenuItem(R.id.menu_add);
        Intent intent = AppRun.nextStarted(2000);
        assertEquals(SceneCreateAct.class.getName(), intent.getComponent().getClassName());
        return AppRun.open(intent);
    }

    /** Picks a type on the create screen and goes on to the editor that it opens. */
    private static Activity openEditorFor(Activity main, int nType) {
        Activity create = openCreate(main);
        pickType(create, nType);
        create.findViewById(R.id.btn1).performClick();
        Intent intent = AppRun.nextStarted(2000);
        assertEquals(SceneEditorAct.class.getName(), intent.getComponent().getClassName());
        return AppRun.open(intent);
    }

    private static void pickType(Activity create, int nPos) {
        RecyclerView rv = create.findViewById(R.id.recyclerView);
        rv.findViewHolderForAdapterPosition(nPos).itemView.performClick();
    }

    private static void clickRow(Activity act, int nPos) {
        RecyclerView rv = act.findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> rv.findViewHolderForAdapterPosition(nPos) != null, 2000);
        rv.findViewHolderForAdapterPosition(nPos).itemView.performClick();
    }

    private static void rename(Activity editor, String strName) {
        clickRow(editor, 0);
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.et1)).setText(strName);
        dlg.findViewById(R.id.btn2).performClick();
    }

    private static void setTime(Activity editor, int nRow, int nHour, int nMinute) {
        clickRow(editor, nRow);
        Dialog dlg = ShadowDialog.getLatestDialog();
        TimePicker picker = dlg.findViewById(R.id.timePicker);
        picker.setCurrentHour(nHour);
        picker.setCurrentMinute(nMinute);
        dlg.findViewById(R.id.btn2).performClick();
    }

    /** A drag of a seek bar that ends at the value. */
    static void drag(SeekBar sb, int nValue) {
        sb.setProgress(nValue);
        shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
    }

    /** Waits until the screen shows the text. */
    static void assertShows(Activity act, String strText) {
        try {
            AppRun.waitFor(() -> AppRun.describe(act).contains(strText), 3000);
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + strText + "\" on " + AppRun.describe(act));
        }
    }

    static String latestToast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    // ---- what the scenes page shows ---------------------------------------------------------

    private static void waitTiles(Activity main, String strTiles) {
        try {
            AppRun.waitFor(() -> tiles(main).toString().equals(strTiles), 5000);
        } catch (AssertionError e) {
            assertEquals(strTiles, tiles(main).toString());
        }
    }

    private static android.view.View tile(Activity main, int nPos) {
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        return rv.findViewHolderForAdapterPosition(nPos).itemView;
    }

    /** The labels of the scene tiles, in the order of the grid. */
    private static List<String> tiles(Activity main) {
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); ++i) {
            RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(i);
            list.add(vh == null ? "?" : ((TextView) vh.itemView.findViewById(R.id.tv1)).getText().toString());
        }
        return list;
    }

    private static SceneNode scene(String strName) {
        for (SceneNode sn : MainApp.getLcc().getDeviceMgr().getSceneNodes()) {
            if (strName.equals(sn.getShowName())) {
                return sn;
            }
        }
        throw new AssertionError("no scene " + strName);
    }

    private static int minutes(Calendar cal) {
        assertNotNull(cal);
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }
}
