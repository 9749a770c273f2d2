package cn.pridalor.app.smartdevice.anr.logic.manager.timer;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules of one timer slot: the repeat days (the week byte the lamp gets, and the text the
 * lists show) and when two slots count as the same timer (the setting screen's "nothing
 * changed").
 */
@RunWith(RobolectricTestRunner.class)
public class TimerNodeTest {

    @Test
    public void repeatDaysGiveWeekByteAndText() {
        Context ctx = RuntimeEnvironment.getApplication();
        TimerNode node = new TimerNode(2);

        node.setWorkday();
        assertEquals(0x3E, node.getWeek());
        assertEquals("Workdays", node.getCustomWeek(ctx));
        node.setWeekend();
        assertEquals(0x41, node.getWeek());
        assertEquals("Weekends", node.getCustomWeek(ctx));
        node.setEveryday();
        assertEquals(0x7F, node.getWeek());
        assertEquals("Every day", node.getCustomWeek(ctx));
        node.setOnceOnly();
        assertTrue(node.isOnceOnly());
        assertEquals("Once", node.getCustomWeek(ctx));

        // Workdays plus Saturday is none of the named repeats: the days are spelled out.
        node.setWeek(true, true, true, true, true, true, false);
        assertFalse(node.isWorkday());
        assertEquals("Mon Tue Wed Thu Fri Sat", node.getCustomWeek(ctx));
        node.setWeek(false, true, false, false, false, false, true);
        assertEquals(0x05, node.getWeek());
        assertEquals("Tue Sun", node.getCustomWeek(ctx));
        assertEquals(2, node.getIndex());
    }

    @Test
    public void sameTimerIgnoresStatusAndTheLightOfASwitchOff() {
        TimerNode a = new TimerNode(1);
        a.setHour(7);
        a.setMin(30);
        a.setWorkday();
        a.setDimming(60);
        a.setCoolWarm(30);
        TimerNode b = new TimerNode(a.getData().clone());
        b.setStatus(true);
        assertEquals(a, b);

        b.setDimming(61);
        assertNotEquals(a, b);
        // A timer that switches off: its dimming and cool/warm do not count.
        a.setSwitch(false);
        b.setSwitch(false);
        assertEquals(a, b);

        b.setMin(31);
        assertNotEquals(a, b);
        b.setMin(30);
        b.setWeekend();
        assertNotEquals(a, b);
        b.setWorkday();
        b.setIndex(2);
        assertNotEquals(a, b);
    }
}
