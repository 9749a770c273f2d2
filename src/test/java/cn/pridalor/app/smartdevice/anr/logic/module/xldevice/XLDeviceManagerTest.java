/*
 * Tests XLDeviceManager on its own, without the app. Most tests give a manager a database file in
 * a temporary folder and attach an Events listener, which keeps each callback as a "kind name"
 * string and keeps the devices that entered. The usual order of calls is initialize, listenDevice,
 * then creating or editing devices, then release. Reloading repeats initialize and listenDevice
 * before begin, because begin is when stored devices enter. createTree builds the same four-device
 * tree for several tests. The last two tests check the Java serialization of a single XLDevice and
 * a query on XLDatabase.
 */
package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.crossport.XLDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * The device core's rules that the app's jobs rest on and UT_XLDeviceManager does not reach:
 * the tree survives release and initialize and comes back parents first, deleteDevice unlinks,
 * a probe's answer from before a lamp's deletion does not make it anew, a patch made on one
 * phone applies on another, a second time without effect, a device's deserialized copy is the
 * same device and its collection frees nothing, and the database runs a change with a subquery.
 */
@RunWith(RobolectricTestRunner.class)
public class XLDeviceManagerTest {
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Keeps every device event as "kind name" and the devices that entered.
     */
    static class Events extends XLDeviceCallBack {
        /**
         * Both lists are guarded by the Events monitor, since callbacks can arrive on the event
         * thread while the test thread reads them.
         */
        final List<String> m_events = new ArrayList<String>();
        final List<XLDevice> m_entered = new ArrayList<XLDevice>();

        /**
         * notifyAll wakes a waitFor blocked on the same monitor, so it checks the list again as
         * soon as each event lands.
         */
        synchronized void add(String strKind, XLDevice device) {
            m_events.add(strKind + " " + new String(device.getInfo().showName));
            notifyAll();
        }

        public void onCreate(XLDevice device) { add("create", device); }
        public void onDelete(XLDevice device) { add("delete", device); }
        /**
         * The device is stored before its "enter" string, so once waitFor sees "enter X",
         * entered("X") can already find it.
         */
        public synchronized void onEnter(XLDevice device) { m_entered.add(device); add("enter", device); }
        public void onChange(XLDevice device) { add("change", device); }
        // Records whether the device's props were still readable when it left.
        public void onLeave(XLDevice device) { add("leave", device); add("props " + device.getPropCount(), device); }

        synchronized void clear() {
            m_events.clear();
            m_entered.clear();
        }

        /**
         * Returns the first occurrence, or -1 when the event never came.
         */
        synchronized int indexOf(String strEvent) {
            return m_events.indexOf(strEvent);
        }

        /**
         * Returns the first entered device with that show name, or null.
         */
        synchronized XLDevice entered(String strName) {
            for (XLDevice device : m_entered) {
                if (new String(device.getInfo().showName).equals(strName)) {
                    return device;
                }
            }
            return null;
        }

        /**
         * Polls for up to 5000 ms in waits of 100 ms; wait releases the monitor so that add can
         * run meanwhile. On timeout the assertion message lists every event seen.
         */
        synchronized void waitFor(String strEvent) throws InterruptedException {
            long lEnd = System.currentTimeMillis() + 5000;
            while (!m_events.contains(strEvent) && System.currentTimeMillis() < lEnd) {
                wait(100);
            }
            assertTrue(strEvent + " in " + m_events, m_events.contains(strEvent));
        }
    }

    private static XLDeviceManagerDesc desc(String strDBURL) {
        XLDeviceManagerDesc desc = new XLDeviceManagerDesc();
        // reset fills the defaults; only the database path differs between tests.
        desc.reset();
        desc.strDBURL = strDBURL;
        return desc;
    }

    private static XLDeviceInfo info(XLDeviceInfo.XL_DEVICE_TYPE type, String strName) {
        XLDeviceInfo info = new XLDeviceInfo();
        info.deviceType = type.value();
        info.showName = strName.getBytes();
        info.createTime = System.currentTimeMillis();
        UUID uuid = UUID.randomUUID();
        // Builds a fresh 16-byte vid from a random UUID, most significant bits first. The high
        // half fills bytes 0 to 7 and the low half bytes 8 to 15, each byte taken by shifting
        // right 56-8*i bits: i=0 takes the top byte and i=7 the lowest.
        for (int i = 0; i < 8; ++i) {
            info.vid[i] = (byte) (uuid.getMostSignificantBits() >>> (56 - 8 * i));
            info.vid[8 + i] = (byte) (uuid.getLeastSignificantBits() >>> (56 - 8 * i));
        }
        return info;
    }

    private static void addProp(XLDevice device, String strName, byte[] value) {
        XLPropInfo prop = new XLPropInfo();
        // A read-write buffer prop holding the given bytes.
        prop.type = XLPropInfo.XL_PROP_TYPE.BUFFER.value();
        prop.right = XLPropInfo.XL_PROP_RIGHT.READWRITE.value();
        prop.strPropName = strName;
        prop.value = value;
        device.createProp(prop);
    }

    /**
     * A VIRTUAL device made as the app makes its root and scenes: begin, props, end.
     */
    private static XLDevice createWithProp(XLDeviceManager mgr, String strName, String strProp) {
        XLDevice device = mgr.createDeviceBegin(info(XLDeviceInfo.XL_DEVICE_TYPE.VIRTUAL, strName));
        addProp(device, strProp, new byte[] {1});
        mgr.createDeviceEnd(device);
        return device;
    }

    /**
     * lamp, scene (with the lamp as child), root, group (in that order), then the lamp moved into
     * the group; the group gets the root as parent by itself.
     */
    private static void createTree(XLDeviceManager mgr) {
        // The lamp gets its props after createDevice; the scene and the root go through begin and
        // end. The lamp's move into the group and the scene's new child are stored only by the two
        // updateDevice calls at the end.
        XLDevice lamp = mgr.createDevice(info(XLDeviceInfo.XL_DEVICE_TYPE.PHYSICS, "lamp"));
        addProp(lamp, "bssid", "aa:bb:cc:dd:ee:ff\0".getBytes());
        addProp(lamp, "online", new byte[] {1});
        XLDevice scene = createWithProp(mgr, "scene", "Scene.Type");
        scene.addChild(lamp);
        createWithProp(mgr, "root", "isNode");
        XLDevice group = mgr.createDevice(info(XLDeviceInfo.XL_DEVICE_TYPE.VIRTUAL, "group"));
        lamp.setParent(group);
        mgr.updateDevice(lamp);
        mgr.updateDevice(scene);
    }

    private static String name(XLDevice device) {
        return (device == null) ? null : new String(device.getInfo().showName);
    }

    @Test
    public void treeSurvivesReleaseAndEntersParentsFirst() {
        XLDeviceManager mgr = new XLDeviceManager();
        XLDeviceManagerDesc desc = desc(new File(m_tmp.getRoot(), "user/xldevice.db").getPath());
        Events events = new Events();
        mgr.initialize(desc);
        mgr.listenDevice(events);
        createTree(mgr);
        // end is called before release here, while deleteDeviceLeavesReadableAndUnlinks only
        // releases.
        mgr.end();
        mgr.release();

        // The same manager and the same listener again, as at the next sign-in.
        events.clear();
        // The listener is attached again before begin, so it hears every stored device enter.
        mgr.initialize(desc);
        mgr.listenDevice(events);
        mgr.begin();

        assertEquals(4, events.m_entered.size());
        int nRoot = events.indexOf("enter root");
        int nGroup = events.indexOf("enter group");
        int nLamp = events.indexOf("enter lamp");
        int nScene = events.indexOf("enter scene");
        // Parents enter before children, and the scene, which links to the lamp, enters after the
        // lamp.
        assertTrue(events.m_events.toString(), nRoot < nGroup && nGroup < nLamp && nLamp < nScene);

        XLDevice lamp = events.entered("lamp");
        XLDevice group = events.entered("group");
        XLDevice scene = events.entered("scene");
        assertEquals("group", name(lamp.getParent()));
        assertEquals("root", name(group.getParent()));
        assertEquals(1, scene.getChildCount());
        assertTrue(scene.getChild(0).equals(lamp));
        assertArrayEquals("aa:bb:cc:dd:ee:ff\0".getBytes(), lamp.getPropInfo("bssid").value);
        // The lamp's online prop was written as 1 and reads 0 after the reload.
        assertArrayEquals(new byte[] {0}, lamp.getPropInfo("online").value);
        assertTrue(events.entered("root").existProp("isNode"));
        mgr.release();
    }

    @Test
    public void deleteDeviceLeavesReadableAndUnlinks() {
        XLDeviceManager mgr = new XLDeviceManager();
        XLDeviceManagerDesc desc = desc(new File(m_tmp.getRoot(), "xldevice.db").getPath());
        mgr.initialize(desc);
        createTree(mgr);
        mgr.release();

        Events events = new Events();
        mgr.initialize(desc);
        mgr.listenDevice(events);
        mgr.begin();
        XLDevice lamp = events.entered("lamp");
        XLDevice scene = events.entered("scene");

        // Deleting the group clears the lamp's parent, and deleting the lamp removes it from the
        // scene's children.
        mgr.deleteDevice(events.entered("group"));
        assertNull(lamp.getParent());
        mgr.deleteDevice(lamp);
        assertEquals(0, scene.getChildCount());
        // "props 2 lamp" shows that both of the lamp's props were still readable when it left.
        assertEquals(Arrays.asList("leave lamp", "props 2 lamp", "delete lamp"),
                events.m_events.subList(events.m_events.size() - 3, events.m_events.size()));
        mgr.release();

        events = new Events();
        mgr.initialize(desc);
        mgr.listenDevice(events);
        mgr.begin();
        // After the reload only the root and the scene remain.
        assertEquals(2, events.m_entered.size());
        assertEquals(0, events.entered("scene").getChildCount());
        mgr.release();
    }

    @Test
    public void lampDeletedAfterAProbeIsNotMadeFromItsAnswer() throws Exception {
        XLDeviceManager mgr = new XLDeviceManager();
        mgr.initialize(desc(new File(m_tmp.getRoot(), "xldevice.db").getPath()));
        XLDevice lamp = mgr.createDevice(info(XLDeviceInfo.XL_DEVICE_TYPE.PHYSICS, "lamp"));
        addProp(lamp, "bssid", "AA:BB:CC:DD:EE:FF\0".getBytes());
        Events events = new Events();
        mgr.listenDevice(events);
        // The probe time is taken before the deletion, so the first answer below counts as sent
        // before it.
        long lSentBefore = System.nanoTime();
        mgr.deleteDevice(lamp);
        events.clear();

        // Not begun, so no link of its own: the core takes these answers as its link's.
        List<XLDeviceNode> none = new ArrayList<XLDeviceNode>();
        mgr.core().lampsProbed(null, Arrays.asList(new XLLampLink.Answer("aa:bb:cc:dd:ee:ff", "lamp", lSentBefore)), none);
        // Bound again: it answers a probe sent after the deletion.
        mgr.core().lampsProbed(null, Arrays.asList(new XLLampLink.Answer("aa:bb:cc:dd:ee:ff", "again", System.nanoTime())), none);
        events.waitFor("enter again");
        // The exact list proves the first answer caused no event at all; only the answer sent
        // after the deletion made a device.
        assertEquals(Arrays.asList("create again", "enter again"), events.m_events);
        mgr.release();
    }

    @Test
    public void patchFromAnotherPhoneAppliesOnceEvenTwice() throws Exception {
        XLDeviceManager mgrA = new XLDeviceManager();
        mgrA.initialize(desc(String.format(Config.PATH_DB_XLDEVICE, "phoneA")));
        createTree(mgrA);
        Events eventsA = new Events();
        mgrA.listenDevice(eventsA);
        mgrA.begin();
        // The app records its own edits (creations and deletions the core records itself).
        XLDeviceSyncHelper syncA = mgrA.getDeviceSyncHelper();
        // The lamp is recorded with its bssid prop named; the scene is recorded with no props
        // named. The group is recorded after its rename to "kitchen" has been stored.
        syncA.recordDeviceUpdate(eventsA.entered("lamp"), false, true, new ArrayList<String>(Arrays.asList("bssid")));
        syncA.recordDeviceUpdate(eventsA.entered("scene"), false, true, new ArrayList<String>());
        XLDevice group = eventsA.entered("group");
        XLDeviceInfo groupInfo = group.getInfo();
        groupInfo.showName = "kitchen".getBytes();
        groupInfo.updateLower();
        mgrA.updateDevice(group);
        syncA.recordDeviceUpdate(group, true, false, new ArrayList<String>());
        // createPatch takes every record into one patch file, whose name must parse as a long, and
        // leaves the record count at 0.
        assertTrue(syncA.createPatch());
        assertEquals(0, syncA.getRecordCount());
        File[] patches = new File(String.format(Config.PATH_USER_LOCAL_PATCH_UP, "phoneA")).listFiles();
        assertEquals(1, patches.length);
        Long.parseLong(patches[0].getName());
        ArrayList<String> patch1 = new ArrayList<String>(Arrays.asList(patches[0].getPath()));

        XLDeviceManager mgrB = new XLDeviceManager();
        XLDeviceManagerDesc descB = desc(String.format(Config.PATH_DB_XLDEVICE, "phoneB"));
        mgrB.initialize(descB);
        Events eventsB = new Events();
        mgrB.listenDevice(eventsB);
        mgrB.begin();
        XLDeviceSyncHelper syncB = mgrB.getDeviceSyncHelper();
        // Phone B starts empty, so everything it gets comes from the patch.
        assertTrue(syncB.applyPatch(patch1));
        // Events come from the event thread; the devices enter as the whole patch left them.
        eventsB.waitFor("enter kitchen");
        XLDevice lampB = eventsB.entered("lamp");
        assertEquals("kitchen", name(lampB.getParent()));
        assertEquals("root", name(lampB.getParent().getParent()));
        assertTrue(eventsB.entered("scene").getChild(0).equals(lampB));
        assertArrayEquals("aa:bb:cc:dd:ee:ff\0".getBytes(), lampB.getPropInfo("bssid").value);
        // Events are counted here so that the sublist check below sees only what follows: the
        // repeated first patch and the second one.
        int nEvents = eventsB.m_events.size();

        assertTrue(syncB.applyPatch(patch1));
        // A second patch, whose events come after any of the repeated first one.
        mgrA.deleteDevice(eventsA.entered("scene"));
        assertTrue(syncA.createPatch());
        File[] all = new File(String.format(Config.PATH_USER_LOCAL_PATCH_UP, "phoneA")).listFiles();
        assertEquals(2, all.length);
        // listFiles gives no order, so patch2 is whichever file is not named like the first patch.
        File patch2 = all[0].getName().equals(patches[0].getName()) ? all[1] : all[0];
        syncB.applyPatch(new ArrayList<String>(Arrays.asList(patch2.getPath())));
        eventsB.waitFor("delete scene");
        // Only the scene's leave, props and delete follow, so applying the first patch again
        // produced no events; "props 1" is the scene's single prop.
        assertEquals(Arrays.asList("leave scene", "props 1 scene", "delete scene"),
                eventsB.m_events.subList(nEvents, eventsB.m_events.size()));
        assertEquals(0, syncB.getRecordCount());
        mgrB.release();

        Events reloaded = new Events();
        mgrB.initialize(descB);
        mgrB.listenDevice(reloaded);
        mgrB.begin();
        // After the reload, phone B has the root, the group and the lamp.
        assertEquals(3, reloaded.m_entered.size());
        assertEquals("kitchen", name(reloaded.entered("lamp").getParent()));
        mgrB.release();
        mgrA.release();
    }

    @Test
    public void deserializedCopyIsTheSameDeviceAndFreesNothing() throws Exception {
        XLDevice device = new XLDevice();
        device.setInfo(info(XLDeviceInfo.XL_DEVICE_TYPE.VIRTUAL, "group"));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(device);
        out.close();
        XLDevice copy = (XLDevice) new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();

        HashSet<XLDevice> devices = new HashSet<XLDevice>();
        devices.add(device);
        // The copy is found in a HashSet holding the original, so it has the same hash and is
        // equal to it.
        assertTrue(devices.contains(copy));
        // As when the copy is collected.
        copy.finalize();
        assertEquals("group", name(device));
    }

    @Test
    public void databaseRunsADeleteWithASubquery() {
        XLDatabase db = new XLDatabase();
        assertTrue(db.open(new File(m_tmp.getRoot(), "sub.db").getPath()));
        for (String strSQL : new String[] {"CREATE TABLE t (id INTEGER)", "INSERT INTO t (id) VALUES (1)",
                "DELETE FROM t WHERE id IN (SELECT id FROM t)", "SELECT id FROM t"}) {
            // Each statement is prepared and run in turn. The DELETE with a subquery removes the
            // single row, so the final SELECT returns no rows.
            db.prepareQuery(strSQL);
            assertTrue(strSQL, db.execQuery());
        }
        assertEquals(0, db.rowCount());
        db.destroyQuery();
        db.close();
    }
}
