package cn.pridalor.app.smartdevice.anr.view.timer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TimePicker;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import cn.pridalor.app.smartdevice.anr.AppRun;
import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.logic.driver.share.ShareDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.logic.manager.timer.TimerNode;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;
import cn.pridalor.app.smartdevice.anr.view.device.DeviceDetailAct;
import cn.pridalor.app.smartdevice.anr.view.device.LampsAround;
import stubs.lamp.Lamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.pridalor.app.smartdevice.anr.view.device.LampsAround.lamp;

/**
 * The timer jobs a user does with a lamp on its own (timers kept by the lamp) and with a group
 * (timers kept in the group and sent to its lamps): set slots on the setting screen (time,
 * repeat, switch on with dimming and cool/warm, or off), see them listed after reopening, disable
 * one, get a timer with the same time and days refused; a group's timers survive a restart, a
 * timer changed elsewhere shows up, and a once-only one that has passed shows disabled.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h800dp") // tall enough for the six slots
public class TimerJobsTest {
    private Lamp m_desk;
    private Lamp m_floor;
    private String m_strUser;

    @ClassRule
    public static final ExternalResource TIME_SERVER = AppRun.timeServer();

    @Before
    public void setUp() throws Exception {
        Lamp[] lamps = LampsAround.start(41, "Desk", "Floor");
        m_desk = lamps[0];
        m_floor = lamps[1];
        // A user of its own for each test: the phone's files outlive a test.
        m_strUser = "timers" + System.nanoTime() + "@example.com";
    }

    @After
    public void tearDown() {
        MainApp.releaseClearly();
        m_desk.stop();
        m_floor.stop();
    }

    /**
     * A lamp's timers from its detail screen: set a workday timer and a once-only one, see them
     * after reopening (the once-only one stays on: the lamp keeps it), disable the first (the
     * lamp's clock set first), set a Monday one, and the first is then refused on; once the lamp
     * is put in a group elsewhere the screen closes and the detail says so.
     */
    @Test
    public void lampTimersSetListedDisabledRefused() {
        start();
        DeviceNode desk = lamp("Desk");
        Activity detail = openDetail(desk);
        Activity first = openTimers(detail);
        assertEquals("TimerSwitchAct | Timers | Desk | Disabled | Disabled | Disabled | Disabled | Disabled | Disabled",
                AppRun.describe(first));

        Activity setting = openSlot(first, 0);
        setTime(setting, 7, 30);
        pick(setting, 0, 1);        // repeat: workdays
        tapRow(list(setting), 2);   // dimming and cool/warm
        Dialog dlg = LampsAround.dialog();
        LampsAround.seek((SeekBar) dlg.findViewById(R.id.sb1), 60);
        LampsAround.seek((SeekBar) dlg.findViewById(R.id.sb2), 30);
        dlg.cancel();
        save(setting, R.string.timerSwitchSetting_msg_settingSuccess);
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        byte[] rec = record(m_desk, 0);
        assertEquals("status, hour, minute, days, dimming, cool/warm, switch on",
                "1 " + hour8(7, 30) + " 30 62 60 30 0", rec[1] + " " + rec[3] + " " + rec[4] + " " + rec[5] + " " + rec[6] + " " + rec[7] + " " + rec[11]);

        setting = openSlot(first, 1);
        setTime(setting, 7, 30);
        pick(setting, 1, 1);        // switch off; a new slot runs once (no day: no clash with workdays)
        assertTrue(AppRun.describe(setting), AppRun.describe(setting).endsWith("| Repeat | Once | Action | Switch off"));
        save(setting, R.string.timerSwitchSetting_msg_settingSuccess);
        rec = record(m_desk, 1);
        assertEquals("1 30 0 0 0 1", rec[1] + " " + rec[4] + " " + rec[5] + " " + rec[6] + " " + rec[7] + " " + rec[11]);

        first.finish();
        Activity timers = openTimers(detail);
        long lShown = System.currentTimeMillis();
        assertTrue(AppRun.describe(timers), AppRun.describe(timers).contains(
                "| Desk | 07:30 | Switch on (60,30) | Workdays | 07:30 | Switch off | Once | Disabled"));
        assertTrue(switcher(timers, 0).isChecked());

        // The lamp's clock is off; disabling sends the phone's time with the timers.
        desk.setSysTime(0L);
        switcher(timers, 0).performClick();
        waitSwitchedOff(timers, 0, () -> record(m_desk, 0)[1] == 0);
        assertFalse(switcher(timers, 0).isChecked());
        assertTrue(Math.abs(Long.parseLong(m_desk.get("timeOffsetUs"))) < 60000000L);

        setting = openSlot(timers, 2);
        setTime(setting, 7, 30);
        pick(setting, 0, 4);        // repeat: custom days
        ((CheckBox) findRecycler(LampsAround.dialog()).getChildAt(0).findViewById(R.id.checkBox)).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(AppRun.describe(setting), AppRun.describe(setting).endsWith("| Repeat | Mon | Action | Switch on | Brightness | 90%   50%"));
        save(setting, R.string.timerSwitchSetting_msg_settingSuccess);
        assertEquals(0x02, record(m_desk, 2)[5]);
        shadowOf(timers).receiveResult(new Intent(timers, TimerSwitchSettingAct.class), Activity.RESULT_OK, null);
        AppRun.waitFor(() -> AppRun.describe(timers).contains("| Once | 07:30 | Switch on (90,50) | Mon | Disabled"), 5000);

        // On again, the workday timer would run at the Monday one's time: refused.
        switcher(timers, 0).performClick();
        waitToast(R.string.timerSwitch_msg_repeatTimer);
        assertFalse(switcher(timers, 0).isChecked());
        assertEquals(0, record(m_desk, 0)[1]);

        // The screen's check of passed once-only timers (every 5 s) leaves the lamp's one on.
        AppRun.waitFor(() -> System.currentTimeMillis() > lShown + 7000, 9000);
        assertTrue(switcher(timers, 1).isChecked());

        // Elsewhere the lamp is put in a group: its timers are the group's now.
        devMgr().createDevice("Hall");
        desk.getDevice().setParent(group("Hall").getDevice());
        devMgr().getDeviceCallBack().onChange(desk.getDevice());
        AppRun.waitFor(timers::isFinishing, 5000);
        assertEquals(11, shadowOf(timers).getResultCode());
        shadowOf(detail).receiveResult(new Intent(detail, TimerSwitchAct.class), 11, null);
        waitToast(R.string.deviceDetail_msg_groupChangedByRemote);
    }

    /**
     * A group's timers: a once-only timer is set and sent to its lamp, a second one at the same
     * time is refused, the timer is listed after a restart and disabled there; a timer changed
     * elsewhere shows up, disabled when it was once-only and has passed.
     */
    @Test
    public void groupTimersSurviveRestartAndFollowChanges() {
        start();
        hallWithFloor();
        assertEquals(1, group("Hall").getChildCount());

        Activity timers = openTimers(group("Hall"));
        assertEquals("TimerSwitchAct | Timers | Hall | Disabled | Disabled | Disabled | Disabled | Disabled | Disabled",
                AppRun.describe(timers));
        Activity setting = openSlot(timers, 0);
        setTime(setting, 21, 15);   // a new slot: once, switch on at 90% / 50%
        save(setting, R.string.timerSwitchSetting_msg_settingSuccess);
        byte[] rec = record(m_floor, 0);
        assertEquals("1 " + hour8(21, 15) + " 15 0 90 50 0", rec[1] + " " + rec[3] + " " + rec[4] + " " + rec[5] + " " + rec[6] + " " + rec[7] + " " + rec[11]);
        assertTrue(group("Hall").getTimer().get(0).getStatus());

        setting = openSlot(timers, 1);
        setTime(setting, 21, 15);
        save(setting, R.string.timerSwitch_msg_repeatTimer);
        assertFalse(setting.isFinishing());
        assertEquals(0, record(m_floor, 1)[1]);

        MainApp.releaseClearly();
        start();
        timers = openTimers(group("Hall"));
        assertTrue(AppRun.describe(timers), AppRun.describe(timers).contains("| Hall | 21:15 | Switch on (90,50) | Once | Disabled"));
        assertTrue(switcher(timers, 0).isChecked());
        final Activity shown = timers;
        switcher(timers, 0).performClick();
        waitSwitchedOff(timers, 0, () -> record(m_floor, 0)[1] == 0 && !group("Hall").getTimer().get(0).getStatus());
        assertFalse(switcher(timers, 0).isChecked());
        assertFalse(group("Hall").getTimer().get(0).getStatus());

        // Another phone set slot 2 to once at 06:00, an hour ago, and it came in by sync.
        ArrayList<TimerNode> nodes = group("Hall").getTimer();
        nodes.get(2).setHour(6);
        nodes.get(2).setSwitch(false);
        nodes.get(2).setStatus(true);
        nodes.get(2).setRecordTime(MainApp.getLcc().getTimeDriver().currentTimeMillis() - 3600000L);
        group("Hall").setTimer(nodes);
        devMgr().getDeviceCallBack().onChange(group("Hall").getDevice());
        AppRun.waitFor(() -> AppRun.describe(shown).contains("| Once | Disabled | " + local(6, 0) + " | Switch off | Once | Disabled"), 10000);
        assertFalse(switcher(timers, 2).isChecked());
    }

    /**
     * On a phone outside GMT+8 a group's once-only timer, switched off and on again, is to run at
     * the time it shows: its record time is the next one of its GMT+8 hour and minute, and it
     * stays on.
     */
    @Test
    public void groupTimerSwitchedOnAgainOutsideGmt8() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        try {
            start();
            hallWithFloor();

            Activity timers = openTimers(group("Hall"));
            Activity setting = openSlot(timers, 0);
            setTime(setting, 21, 15);
            save(setting, R.string.timerSwitchSetting_msg_settingSuccess);
            shadowOf(timers).receiveResult(new Intent(timers, TimerSwitchSettingAct.class), Activity.RESULT_OK, null);
            AppRun.waitFor(() -> switcher(timers, 0).isChecked(), 5000);
            switcher(timers, 0).performClick();
            waitSwitchedOff(timers, 0, () -> !group("Hall").getTimer().get(0).getStatus());

            switcher(timers, 0).performClick();
            AppRun.waitFor(() -> group("Hall").getTimer().get(0).getStatus()
                    && switcher(timers, 0).isEnabled() && !((BaseAct) timers).isWorkingDlgShowing(), 10000);
            long lNow = System.currentTimeMillis();
            long lRecord = group("Hall").getTimer().get(0).getRecordTime();
            Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT+8"));
            cal.setTimeInMillis(lRecord);
            assertEquals(hour8(21, 15) + ":15", cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE));
            assertTrue(lRecord > lNow && lRecord <= lNow + 24 * 3600000L);

            // The screen's check of passed once-only timers (every 5 s) leaves it on.
            AppRun.waitFor(() -> System.currentTimeMillis() > lNow + 7000, 9000);
            assertTrue(switcher(timers, 0).isChecked());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The user starts the app signed in, the phone on the lamps' router; both lamps answer. */
    private void start() {
        // airplane mode: the signed-in start uses the data on the phone
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 1);
        AppRun.wifiConnected("Home", "02:5e:00:00:00:41");
        AppRun.launchSignedIn(m_strUser, "secret1");
        AppRun.waitFor(() -> lamp("Desk") != null && lamp("Desk").isOnline()
                && lamp("Floor") != null && lamp("Floor").isOnline(), 10000);
    }

    /** Elsewhere the group Hall is made and Floor put in it. */
    private static void hallWithFloor() {
        devMgr().createDevice("Hall");
        DeviceNode floor = lamp("Floor");
        floor.getDevice().setParent(group("Hall").getDevice());
        devMgr().updateDevice(floor.getDevice(), null);
        devMgr().getDeviceCallBack().onChange(floor.getDevice());
    }

    /** The lamp's detail, opened as the devices page does. */
    private static Activity openDetail(DeviceNode lamp) {
        ShareDriver shdv = MainApp.getLcc().getShareDriver();
        shdv.deviceNode.set(lamp);
        shdv.deviceNodeUND.set(lamp.getParentNode());
        shdv.deviceNodes.add(lamp.getParentNode());
        Activity detail = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), DeviceDetailAct.class));
        RecyclerView rv = detail.findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> rv.getChildCount() > 4, 5000);
        return detail;
    }

    /** The timer row of a lamp's detail (request 11); it opens the timer list. */
    private static Activity openTimers(Activity detail) {
        RecyclerView rv = detail.findViewById(R.id.recyclerView);
        rv.getChildAt(4).performClick();
        Intent intent = AppRun.nextStarted(2000);
        assertEquals(11, shadowOf(detail).getNextStartedActivityForResult().requestCode);
        return shown(AppRun.open(intent));
    }

    /** A group's timer list, opened as the group's detail does. */
    private static Activity openTimers(DeviceNode group) {
        MainApp.getLcc().getShareDriver().deviceNode.set(group);
        return shown(AppRun.open(new Intent(RuntimeEnvironment.getApplication(), TimerSwitchAct.class)));
    }

    private static Activity shown(Activity timers) {
        AppRun.waitFor(() -> list(timers).getChildCount() == 6, 15000);
        return timers;
    }

    /** A tap on a slot opens its setting screen. */
    private static Activity openSlot(Activity timers, int nSlot) {
        list(timers).getChildAt(nSlot).performClick();
        Intent intent = AppRun.nextStarted(2000);
        assertEquals(TimerSwitchSettingAct.class.getName(), intent.getComponent().getClassName());
        Activity setting = AppRun.open(intent);
        AppRun.waitFor(() -> list(setting).getChildCount() >= 2, 5000);
        return setting;
    }

    /**
     * After a tap that turns a slot's timer off: waits until the app is done with it, as it shows:
     * the switch shows off and takes taps again, the working dialog is closed, and the timers are
     * held where the app keeps them. The screen's own pass redraws the switch from its list (and
     * closes the dialog) before the app has stored a group's timers, so the switch alone is no sign.
     */
    private static void waitSwitchedOff(Activity timers, int nSlot, BooleanSupplier held) {
        AppRun.waitFor(() -> held.getAsBoolean() && !switcher(timers, nSlot).isChecked()
                && switcher(timers, nSlot).isEnabled() && !((BaseAct) timers).isWorkingDlgShowing(), 10000);
    }

    @SuppressWarnings("deprecation")
    private static void setTime(Activity setting, int nHour, int nMin) {
        TimePicker picker = setting.findViewById(R.id.timePicker);
        picker.setCurrentHour(nHour);
        picker.setCurrentMinute(nMin);
    }

    /** On the setting screen: taps a row (0 repeat, 1 action), then an entry of its choice sheet. */
    private static void pick(Activity setting, int nRow, int nChoice) {
        tapRow(list(setting), nRow);
        RecyclerView choices = findRecycler(LampsAround.dialog());
        AppRun.waitFor(() -> choices.getChildCount() > nChoice, 5000);
        tapRow(choices, nChoice);
    }

    /** The save menu, then the save button of the question; waits for the toast. */
    private static void save(Activity setting, int nToastId) {
        ShadowDialog.reset();
        ShadowToast.reset();
        shadowOf(setting).clickMenuItem(R.id.menu_save);
        LampsAround.dialog().findViewById(R.id.btn2).performClick();
        waitToast(nToastId);
    }

    /** A tap on a row; then the screen is drawn again. */
    private static void tapRow(RecyclerView rv, int nPos) {
        AppRun.tapRow(rv, nPos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static RecyclerView list(Activity act) {
        return act.findViewById(R.id.recyclerView);
    }

    private static SwitchCompat switcher(Activity timers, int nSlot) {
        return list(timers).getChildAt(nSlot).findViewById(R.id.switcher);
    }

    private static RecyclerView findRecycler(Dialog dlg) {
        return findRecycler(dlg.getWindow().getDecorView());
    }

    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                RecyclerView rv = findRecycler(((ViewGroup) view).getChildAt(i));
                if (rv != null) {
                    return rv;
                }
            }
        }
        return null;
    }

    /** The first 12 bytes of the lamp's timer slot (its state keeps 6 records of 16). */
    private static byte[] record(Lamp lamp, int nSlot) {
        String strHex = lamp.get("timers");
        byte[] rec = new byte[12];
        for (int i = 0; i < 12; ++i) {
            rec[i] = (byte) Integer.parseInt(strHex.substring((nSlot * 16 + i) * 2, (nSlot * 16 + i) * 2 + 2), 16);
        }
        return rec;
    }

    /** The hour in GMT+8 (as timers keep it) of a local time today. */
    private static int hour8(int nHour, int nMin) {
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, nHour);
        cal.set(Calendar.MINUTE, nMin);
        cal.getTime();
        cal.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    /** "hh:mm", local, of a GMT+8 time today. */
    private static String local(int nHour8, int nMin) {
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT+8"));
        cal.set(Calendar.HOUR_OF_DAY, nHour8);
        cal.set(Calendar.MINUTE, nMin);
        cal.getTime();
        cal.setTimeZone(TimeZone.getDefault());
        return String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    private static void waitToast(int nResId) {
        String strText = RuntimeEnvironment.getApplication().getString(nResId);
        AppRun.waitFor(() -> strText.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    private static DeviceMgr devMgr() {
        return MainApp.getLcc().getDeviceMgr();
    }

    private static DeviceNode group(String strName) {
        for (DeviceNode node : devMgr().getDeviceNodes()) {
            if (node.getParentNode() != null && strName.equals(node.getShowName())) {
                return node;
            }
        }
        return null;
    }
}
