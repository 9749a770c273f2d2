package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoConv;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoUUID;
import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEIOError;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEIllegalOperation;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEInvalidOperation;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEInvalidParam;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLENotFound;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLENullPointer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * What an XLDeviceManager handle points at: the device set of one start, its database, its
 * listeners and its pending sync records.<br>
 * Its own lock guards the set, the database and the records; it is never the manager's monitor
 * (the app holds that around its calls) and no device event is fired while holding it. Events of
 * the calls that the app waits for (begin, createDevice, createDeviceEnd, deleteDevice) are fired
 * on the calling thread before the call returns; events of background work (patches, snapshot
 * loads, refresh, the lamp link's probes) go to this start's event thread, which holds no lock
 * when it fires.<br>
 * From begin to end a lamp link (XLLampLink) reaches the lamps: it finds them, keeps the lamps'
 * online props, and carries the reads and writes of their SmartLED.* props.
 */
final class XLManagerCore {
    /** The prop that marks the root device, the parent of every group. */
    static final String PROP_ROOT = "isNode";

    private static final int EVENT_CREATE = 0;
    private static final int EVENT_DELETE = 1;
    private static final int EVENT_ENTER = 2;
    private static final int EVENT_LEAVE = 3;
    private static final int EVENT_CHANGE = 4;

    /** Values of a lamp's online prop (the app's XL_ONLINE_TYPE): not reached, reached directly. */
    private static final byte ONLINE_OFFLINE = 0;
    private static final byte ONLINE_NATIVE = 1;

    private static final class Event {
        final int m_nKind;
        final XLDevice m_device;

        Event(int nKind, XLDeviceNode node) {
            m_nKind = nKind;
            m_device = node.wrapper();
        }
    }

    private final Object m_lock = new Object();
    private volatile boolean m_bInitialized = false;
    private volatile boolean m_bBegin = false;

    private String m_strDBURL = null;
    private int m_nTaskThreadCount = 0;      // thread counts of the desc, for the lamp link's work
    private int m_nThreadPoolMax = 0;
    private int m_nThreadPoolMin = 0;
    private long m_lTimeBase = 0;            // server clock at initialize (0: the device clock)
    private long m_lNanoBase = 0;            // System.nanoTime() at initialize

    private XLDeviceStore m_store = null;
    private final ArrayList<XLDeviceNode> m_nodes = new ArrayList<XLDeviceNode>();   // entered, load order
    private final ArrayList<XLDeviceNode> m_pending = new ArrayList<XLDeviceNode>(); // createDeviceBegin..End
    private int m_nSeq = 0;
    private final CopyOnWriteArrayList<XLDeviceCallBack> m_listeners = new CopyOnWriteArrayList<XLDeviceCallBack>();
    private ExecutorService m_events = null;
    private volatile XLLampLink m_link = null;           // from begin to end
    private final HashMap<String, Long> m_deleted = new HashMap<String, Long>();  // lamps deleted here: bssid, nanoTime

    private final ArrayList<byte[]> m_records = new ArrayList<byte[]>();
    private long m_lLastPatch = 0;
    private long m_lHelper = 0;
    private XLDeviceSyncHelper m_helper = null;

    /// BEGIN Lifecycle
    void initialize(XLDeviceManagerDesc desc) {
        if (desc == null) {
            throw new XLENullPointer("XLDeviceManager::initialize::The desc is null!");
        }
        synchronized (m_lock) {
            if (m_bInitialized) {
                throw new XLEIllegalOperation("XLDeviceManager::initialize::Already initialized!");
            }
            if (desc.strDBURL == null || desc.strDBURL.isEmpty()) {
                throw new XLEInvalidParam("XLDeviceManager::initialize::The DB URL is empty!");
            }
            XLDeviceStore store = new XLDeviceStore();
            if (!store.open(desc.strDBURL)) {
                throw new XLEIOError("XLDeviceManager::initialize::The DB cannot be opened!");
            }
            ArrayList<XLDeviceData> datas;
            try {
                datas = store.loadAll();
            } catch (XLEIOError e) {
                store.close();
                throw e;
            }

            m_strDBURL = desc.strDBURL;
            m_nTaskThreadCount = desc.nTaskThreadCount;
            m_nThreadPoolMax = desc.nThreadPoolMax;
            m_nThreadPoolMin = desc.nThreadPoolMin;
            m_lTimeBase = desc.lTimeBase;
            m_lNanoBase = System.nanoTime();
            m_store = store;
            m_nSeq = 0;
            for (XLDeviceData data : datas) {
                XLDeviceNode node = newNode(data);
                node.m_nSeq = data.nSeq;
                m_nSeq = Math.max(m_nSeq, data.nSeq);
                m_nodes.add(node);
                node.enter();
            }
            for (XLDeviceData data : datas) {
                setLinks(find(data.vid), data);
            }
            m_events = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "XLDeviceEvent");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            m_bInitialized = true;
        }
    }

    boolean isInitialized() {
        return m_bInitialized;
    }

    boolean isBegin() {
        return m_bBegin;
    }

    /**
     * Announces every stored device (onEnter, on this thread): a device after its parent and after
     * the members of its child list, otherwise in load order. Then starts the lamp link, which
     * probes the lamps at once and every few seconds after.
     */
    void begin() {
        ArrayList<Event> events = new ArrayList<Event>();
        synchronized (m_lock) {
            checkInitialized("begin");
            if (m_bBegin) {
                throw new XLEIllegalOperation("XLDeviceManager::begin::Already begun!");
            }
            m_bBegin = true;
            for (XLDeviceNode node : enterOrder(m_nodes)) {
                events.add(new Event(EVENT_ENTER, node));
            }
        }
        fire(events);
        synchronized (m_lock) {
            if (m_bBegin && m_link == null) {
                m_link = new XLLampLink(this);
                m_link.start();
            }
        }
    }

    void end() {
        XLLampLink link;
        synchronized (m_lock) {
            checkInitialized("end");
            m_bBegin = false;
            link = m_link;
            m_link = null;
        }
        if (link != null) {
            link.stop();
        }
    }

    /**
     * Closes the database and drops listeners, records, queued events and the device set. The
     * devices handed out stay readable, standalone, until their wrappers are collected.
     */
    void release() {
        XLLampLink link;
        synchronized (m_lock) {
            checkInitialized("release");
            m_bBegin = false;
            link = m_link;
            m_link = null;
            m_bInitialized = false;
            m_store.close();
            m_store = null;
            m_events.shutdownNow();
            m_events = null;
            m_listeners.clear();
            m_records.clear();
            for (XLDeviceNode node : m_nodes) {
                node.detach();
            }
            for (XLDeviceNode node : m_pending) {
                node.detach();
            }
            m_nodes.clear();
            m_pending.clear();
            XLHandle.free(m_lHelper);
            m_lHelper = 0;
            m_helper = null;
        }
        if (link != null) {
            link.stop();
        }
    }

    void listenDevice(XLDeviceCallBack cb) {
        if (cb == null) {
            throw new XLENullPointer("XLDeviceManager::listenDevice::The callback is null!");
        }
        synchronized (m_lock) {
            checkInitialized("listenDevice");
            if (m_listeners.contains(cb)) {
                throw new XLEInvalidOperation("XLDeviceManager::listenDevice::The callback is already listening!");
            }
            m_listeners.add(cb);
        }
    }

    void unlistenDevice(XLDeviceCallBack cb) {
        if (cb == null) {
            throw new XLENullPointer("XLDeviceManager::unlistenDevice::The callback is null!");
        }
        synchronized (m_lock) {
            checkInitialized("unlistenDevice");
            if (!m_listeners.remove(cb)) {
                throw new XLENotFound("XLDeviceManager::unlistenDevice::The callback is not listening!");
            }
        }
    }
    /// END Lifecycle

    /// BEGIN Devices
    /**
     * Creates, stores and records a device; a new VIRTUAL device (a group) gets the root as its
     * parent when there is one. onCreate and onEnter come on this thread.
     */
    XLDevice createDevice(XLDeviceInfo info) {
        XLDevice device;
        XLDeviceNode node;
        synchronized (m_lock) {
            checkNewDevice(info, "createDevice");
            device = new XLDevice();
            node = device.node();
            node.setInfo(info);
            node.attach(this);
            if (info.deviceType == XLDeviceInfo.XL_DEVICE_TYPE.VIRTUAL.value()) {
                node.setParent(findRoot());
            }
            enterNew(node);
        }
        fireNew(node);
        return device;
    }

    /**
     * A device in memory only, not yet visible: its props are added before createDeviceEnd.
     */
    XLDevice createDeviceBegin(XLDeviceInfo info) {
        synchronized (m_lock) {
            checkNewDevice(info, "createDeviceBegin");
            XLDevice device = new XLDevice();
            XLDeviceNode node = device.node();
            node.setInfo(info);
            node.attach(this);
            m_pending.add(node);
            return device;
        }
    }

    void createDeviceEnd(XLDeviceNode node) {
        synchronized (m_lock) {
            checkInitialized("createDeviceEnd");
            if (!m_pending.contains(node)) {
                throw new XLENotFound("XLDeviceManager::createDeviceEnd::The device was not begun here!");
            }
            if (find(node.getVid()) != null) {
                throw new XLEInvalidOperation("XLDeviceManager::createDeviceEnd::The VID exists!");
            }
            m_pending.remove(node);
            try {
                enterNew(node);
            } catch (XLEIOError e) {
                node.detach();
                throw e;
            }
        }
        fireNew(node);
    }

    /**
     * Attaches a standalone device to this manager, pending like one from createDeviceBegin.
     */
    void adopt(XLDeviceNode node) {
        synchronized (m_lock) {
            checkInitialized("setManager");
            if (node.getCore() == this) {
                return;
            }
            if (node.getCore() != null) {
                throw new XLEInvalidOperation("XLDevice::setManager::The device has a manager!");
            }
            node.attach(this);
            m_pending.add(node);
        }
    }

    /**
     * onLeave (props still readable), then removal from the set and the database, unlinking it
     * from its children's parent and from every child list, then onDelete; all on this thread.
     */
    void deleteDevice(XLDeviceNode node) {
        ArrayList<Event> events = new ArrayList<Event>();
        synchronized (m_lock) {
            checkEntered(node, "deleteDevice");
            events.add(new Event(EVENT_LEAVE, node));
        }
        fire(events);

        events.clear();
        synchronized (m_lock) {
            if (!m_nodes.contains(node)) {
                return;
            }
            byte[] vid = node.getVid();
            ArrayList<XLDeviceNode> changed = removeNode(node);
            m_records.add(XLPatch.delete(vid));
            if (node.isPhysics() && node.getBssid() != null) {
                m_deleted.put(node.getBssid().toLowerCase(Locale.US), System.nanoTime());
            }
            events.add(new Event(EVENT_DELETE, node));
            node.detach();
            m_store.begin();
            try {
                m_store.remove(vid);
                for (XLDeviceNode other : changed) {
                    m_store.write(other.toData());
                }
                m_store.commit();
            } catch (XLEIOError e) {
                m_store.cancel();
                throw e;
            }
        }
        fire(events);
    }

    /**
     * Stores the devices as they are now: info, props, parent and child list.
     */
    void updateDevice(XLDeviceNode... nodes) {
        synchronized (m_lock) {
            for (XLDeviceNode node : nodes) {
                checkEntered(node, "updateDevice");
            }
            store(Arrays.asList(nodes));
        }
    }

    /**
     * Returns at once; for a PHYSICS device the lamp link probes the lamps now, and the result
     * comes as onChange from the event thread. Other devices have nothing to refresh.
     */
    void refresh(XLDeviceNode node) {
        synchronized (m_lock) {
            checkInitialized("refresh");
            if (node != null && node.isEntered() && node.getCore() == this && node.isPhysics()) {
                if (m_link != null) {
                    m_link.refresh(node);
                } else {
                    ArrayList<Event> events = new ArrayList<Event>();
                    events.add(new Event(EVENT_CHANGE, node));
                    post(events);
                }
            }
        }
    }

    /**
     * null: writes the whole set into the own database; a path: a full copy into that file.
     */
    void saveToFile(String strFile) {
        synchronized (m_lock) {
            checkInitialized("saveToFile");
            if (strFile == null) {
                storeAll(m_store);
            } else {
                XLDeviceStore store = new XLDeviceStore();
                if (!store.open(strFile)) {
                    throw new XLEIOError("XLDeviceManager::saveToFile::The file cannot be opened!");
                }
                try {
                    storeAll(store);
                } finally {
                    store.close();
                }
            }
        }
    }

    /**
     * Replaces the set by the one in another database file (a snapshot) and stores it in the own
     * database. Devices that vanish leave (onLeave, onDelete), new ones come (onCreate, onEnter),
     * changed ones get onChange; from the event thread. The file is closed before returning.
     */
    void loadFromFile(String strFile) {
        if (strFile == null) {
            throw new XLENullPointer("XLDeviceManager::loadFromFile::The file is null!");
        }
        checkInitialized("loadFromFile");
        if (!new File(strFile).isFile()) {
            throw new XLEIOError("XLDeviceManager::loadFromFile::The file does not exist!");
        }
        XLDeviceStore other = new XLDeviceStore();
        if (!other.open(strFile)) {
            throw new XLEIOError("XLDeviceManager::loadFromFile::The file cannot be opened!");
        }
        ArrayList<XLDeviceData> datas;
        try {
            datas = other.loadAll();
        } finally {
            other.close();
        }

        ArrayList<Event> events = new ArrayList<Event>();
        synchronized (m_lock) {
            checkInitialized("loadFromFile");
            HashSet<String> vids = new HashSet<String>();
            for (XLDeviceData data : datas) {
                vids.add(AlgoConv.bytes2HexString(data.vid));
            }
            for (XLDeviceNode node : new ArrayList<XLDeviceNode>(m_nodes)) {
                if (!vids.contains(AlgoConv.bytes2HexString(node.getVid()))) {
                    events.add(new Event(EVENT_LEAVE, node));
                    events.add(new Event(EVENT_DELETE, node));
                    removeNode(node);
                    node.detach();
                }
            }
            HashMap<XLDeviceNode, XLDeviceData> before = new HashMap<XLDeviceNode, XLDeviceData>();
            ArrayList<XLDeviceNode> created = new ArrayList<XLDeviceNode>();
            for (XLDeviceData data : datas) {
                XLDeviceNode node = find(data.vid);
                if (node == null) {
                    node = newNode(data);
                    node.m_nSeq = ++m_nSeq;
                    m_nodes.add(node);
                    node.enter();
                    created.add(node);
                } else {
                    before.put(node, node.toData());
                    node.setInfo(data);
                    node.setProps(data, true);
                }
            }
            for (XLDeviceData data : datas) {
                setLinks(find(data.vid), data);
            }
            for (XLDeviceNode node : enterOrder(created)) {
                events.add(new Event(EVENT_CREATE, node));
                events.add(new Event(EVENT_ENTER, node));
            }
            for (XLDeviceNode node : m_nodes) {
                XLDeviceData data = before.get(node);
                if (data != null && !data.sameAs(node.toData())) {
                    events.add(new Event(EVENT_CHANGE, node));
                }
            }
            post(events);
            storeAll(m_store);
        }
    }
    /// END Devices

    /// BEGIN Lamps (the lamp link's side; see XLLampLink)
    /**
     * A lamp prop read from the lamp; takes no lock, so a slow lamp holds up no one else.
     */
    byte[] lampGet(XLDeviceNode node, String strName) {
        XLLampLink link = m_link;
        if (link == null) {
            throw new XLEIOError("XLDevice::getProp::The lamp is not reached!");
        }
        return link.get(node.getBssid(), strName);
    }

    void lampSet(XLDeviceNode node, String strName, byte[] value, int nSize) {
        XLLampLink link = m_link;
        if (link == null) {
            throw new XLEIOError("XLDevice::setProp::The lamp is not reached!");
        }
        link.set(node.getBssid(), strName, value, nSize);
    }

    /**
     * A probe's result. A lamp not known yet (by its bssid) becomes a PHYSICS device, in no group,
     * with online (1, reached directly) and bssid props and its nickname as its name: stored,
     * recorded, onCreate and onEnter; but not a lamp deleted here after the probe was sent (its
     * answer is older than the deletion). A known lamp that answered gets online 1, one that did
     * not online 0, each with onChange when it changed (and a lamp without a name takes its
     * nickname). The refreshed devices get onChange in any case. Events come from the event
     * thread.
     */
    void lampsProbed(XLLampLink link, List<XLLampLink.Answer> answers, List<XLDeviceNode> refreshed) {
        synchronized (m_lock) {
            if (link != m_link || !m_bInitialized) {
                return;
            }
            ArrayList<XLDeviceNode> created = new ArrayList<XLDeviceNode>();
            ArrayList<XLDeviceNode> reached = new ArrayList<XLDeviceNode>();
            ArrayList<XLDeviceNode> changed = new ArrayList<XLDeviceNode>();
            for (XLLampLink.Answer answer : answers) {
                XLDeviceNode node = findLamp(answer.m_strBssid);
                if (node == null) {
                    Long lDeleted = m_deleted.get(answer.m_strBssid);
                    if (lDeleted != null && lDeleted - answer.m_lSent > 0) {
                        continue;
                    }
                    node = newLamp(answer);
                    try {
                        enterNew(node);
                    } catch (XLEIOError e) {
                        node.detach();
                        continue;
                    }
                    created.add(node);
                    continue;
                }
                reached.add(node);
                boolean bChanged = node.putValue(XLConstant.XL_CMN_PROP_NAME_ONLINE, new byte[] {ONLINE_NATIVE});
                if (!node.hasShowName() && !answer.m_strNickname.isEmpty()) {
                    node.setShowName(answer.m_strNickname.getBytes(StandardCharsets.UTF_8));
                    store(Arrays.asList(node));
                    bChanged = true;
                }
                if (bChanged) {
                    changed.add(node);
                }
            }
            for (XLDeviceNode node : m_nodes) {
                if (node.isPhysics() && !reached.contains(node) && !created.contains(node)
                        && node.putValue(XLConstant.XL_CMN_PROP_NAME_ONLINE, new byte[] {ONLINE_OFFLINE})) {
                    changed.add(node);
                }
            }
            for (XLDeviceNode node : refreshed) {
                if (m_nodes.contains(node) && !changed.contains(node)) {
                    changed.add(node);
                }
            }
            ArrayList<Event> events = new ArrayList<Event>();
            for (XLDeviceNode node : created) {
                events.add(new Event(EVENT_CREATE, node));
                events.add(new Event(EVENT_ENTER, node));
            }
            for (XLDeviceNode node : changed) {
                events.add(new Event(EVENT_CHANGE, node));
            }
            post(events);
        }
    }

    /**
     * A lamp that did not answer a read or write in time: online 0 and onChange (from the event
     * thread) until a probe reaches it again.
     */
    void lampLost(XLLampLink link, String strBssid) {
        synchronized (m_lock) {
            if (link != m_link || !m_bInitialized) {
                return;
            }
            XLDeviceNode node = findLamp(strBssid);
            if (node != null && node.putValue(XLConstant.XL_CMN_PROP_NAME_ONLINE, new byte[] {ONLINE_OFFLINE})) {
                ArrayList<Event> events = new ArrayList<Event>();
                events.add(new Event(EVENT_CHANGE, node));
                post(events);
            }
        }
    }

    private XLDeviceNode findLamp(String strBssid) {
        for (XLDeviceNode node : m_nodes) {
            if (node.isPhysics() && strBssid.equalsIgnoreCase(node.getBssid())) {
                return node;
            }
        }
        return null;
    }

    /**
     * A new PHYSICS device for a lamp that answered: parent none (the app's undefined group),
     * online 1, bssid as text with a NUL.
     */
    private XLDeviceNode newLamp(XLLampLink.Answer answer) {
        XLDeviceInfo info = new XLDeviceInfo();
        info.deviceType = XLDeviceInfo.XL_DEVICE_TYPE.PHYSICS.value();
        info.showName = answer.m_strNickname.getBytes(StandardCharsets.UTF_8);
        AlgoUUID uuid = new AlgoUUID();
        uuid.generate();
        info.vid = uuid.toBytes();
        info.createTime = currentTimeMillis();

        XLDeviceNode node = new XLDevice().node();
        node.setInfo(info);
        node.attach(this);
        XLPropInfo prop = new XLPropInfo();
        prop.strPropName = XLConstant.XL_CMN_PROP_NAME_ONLINE;
        prop.right = XLPropInfo.XL_PROP_RIGHT.READWRITE.value();
        prop.type = XLPropInfo.XL_PROP_TYPE.N8.value();
        prop.flag = XLPropInfo.XL_PROP_FLAG.NONE.value();
        prop.view = XLPropInfo.XL_PROP_VIEW.NONE.value();
        prop.value = new byte[] {ONLINE_NATIVE};
        node.addProp(prop);
        prop.strPropName = XLConstant.XL_CMN_PROP_NAME_BSSID;
        prop.right = XLPropInfo.XL_PROP_RIGHT.READ.value();
        prop.type = XLPropInfo.XL_PROP_TYPE.STRING.value();
        prop.value = (answer.m_strBssid + "\0").getBytes(StandardCharsets.US_ASCII);
        node.addProp(prop);
        return node;
    }
    /// END Lamps

    /// BEGIN Sync
    XLDeviceSyncHelper getDeviceSyncHelper() {
        synchronized (m_lock) {
            if (!m_bInitialized) {
                throw new XLENullPointer("XLDeviceManager::getDeviceSyncHelper::Not initialized!");
            }
            if (m_helper == null) {
                m_lHelper = XLHandle.alloc(this);
                m_helper = XLDeviceSyncHelper.wrap(m_lHelper);
            }
            return m_helper;
        }
    }

    /**
     * Records the device as it is now: the info if bInfo, the parent and child list if bLink, and
     * the named props.
     */
    void recordUpdate(XLDeviceNode node, boolean bInfo, boolean bLink, List<String> propNames) {
        synchronized (m_lock) {
            m_records.add(XLPatch.update(node.toData(), bInfo, bLink, propNames));
        }
    }

    void recordDelete(XLDeviceNode node) {
        synchronized (m_lock) {
            m_records.add(XLPatch.delete(node.getVid()));
        }
    }

    /**
     * One record already in the patch format.
     */
    void record(byte[] record) {
        try {
            XLPatch.decode(record);
        } catch (IOException e) {
            throw new XLEInvalidParam("XLDeviceSyncHelper::record::Not a record!");
        }
        synchronized (m_lock) {
            m_records.add(record.clone());
        }
    }

    int getRecordCount() {
        synchronized (m_lock) {
            return m_records.size();
        }
    }

    void clearRecords() {
        synchronized (m_lock) {
            m_records.clear();
        }
    }

    /**
     * Writes the pending records into one new file in the user's outgoing patch folder, named by
     * the time in ms (server clock, increasing), written elsewhere first and renamed in whole;
     * false when nothing was pending or the file could not be written (the records then stay).
     */
    boolean createPatch() {
        synchronized (m_lock) {
            if (m_records.isEmpty()) {
                return false;
            }
            File userDir = new File(m_strDBURL).getAbsoluteFile().getParentFile();
            File patchDir = new File(String.format(Config.PATH_USER_LOCAL_PATCH_UP, userDir.getName()));
            if (!patchDir.isDirectory() && !patchDir.mkdirs()) {
                return false;
            }
            long lName = Math.max(currentTimeMillis(), m_lLastPatch + 1);
            while (new File(patchDir, String.valueOf(lName)).exists()) {
                ++lName;
            }
            File tmp = new File(userDir, "patch.tmp");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(tmp);
                out.write(XLPatch.file(m_records));
                out.getFD().sync();
                out.close();
                out = null;
                if (!tmp.renameTo(new File(patchDir, String.valueOf(lName)))) {
                    tmp.delete();
                    return false;
                }
            } catch (IOException e) {
                if (out != null) {
                    try { out.close(); } catch (IOException e1) { }
                }
                tmp.delete();
                return false;
            }
            m_lLastPatch = lName;
            m_records.clear();
            return true;
        }
    }

    /**
     * Applies the patch files in name order. Each record sets a device's parts to what it says
     * (a creation of a known device updates it, a delete of an unknown device and an update of an
     * unknown one do nothing; props are added or set, never dropped), so a patch applied twice
     * changes nothing the second time. Stores the result, records nothing; events come from the
     * event thread. False if a file or record could not be applied.
     */
    boolean applyPatch(List<String> paths) {
        if (paths == null) {
            return false;
        }
        ArrayList<String> sorted = new ArrayList<String>(paths);
        Collections.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                String strA = new File(a).getName();
                String strB = new File(b).getName();
                if (strA.length() != strB.length()) {
                    return strA.length() - strB.length();
                }
                return strA.compareTo(strB);
            }
        });

        boolean bRet = true;
        for (String strPath : sorted) {
            ArrayList<byte[]> records;
            try {
                records = XLPatch.records(readFile(strPath));
            } catch (IOException e) {
                bRet = false;
                continue;
            }
            synchronized (m_lock) {
                if (!m_bInitialized) {
                    return false;
                }
                if (!applyRecords(records)) {
                    bRet = false;
                }
            }
        }
        return bRet;
    }
    /// END Sync

    /// BEGIN Internal (callers hold m_lock)
    private void checkInitialized(String strMethod) {
        if (!m_bInitialized) {
            throw new XLEIllegalOperation("XLDeviceManager::" + strMethod + "::Not initialized!");
        }
    }

    private void checkEntered(XLDeviceNode node, String strMethod) {
        checkInitialized(strMethod);
        if (node.getCore() != this || !node.isEntered() || !m_nodes.contains(node)) {
            throw new XLENotFound("XLDeviceManager::" + strMethod + "::The device is not in this manager!");
        }
    }

    private void checkNewDevice(XLDeviceInfo info, String strMethod) {
        if (info == null) {
            throw new XLENullPointer("XLDeviceManager::" + strMethod + "::The info is null!");
        }
        checkInitialized(strMethod);
        if (info.vid == null || info.vid.length != 16
                || (info.deviceType != XLDeviceInfo.XL_DEVICE_TYPE.PHYSICS.value()
                    && info.deviceType != XLDeviceInfo.XL_DEVICE_TYPE.VIRTUAL.value())) {
            throw new XLEInvalidParam("XLDeviceManager::" + strMethod + "::Bad type or VID!");
        }
        if (find(info.vid) != null) {
            throw new XLEInvalidOperation("XLDeviceManager::" + strMethod + "::The VID exists!");
        }
        for (XLDeviceNode node : m_pending) {
            if (Arrays.equals(node.getVid(), info.vid)) {
                throw new XLEInvalidOperation("XLDeviceManager::" + strMethod + "::The VID exists!");
            }
        }
    }

    private long currentTimeMillis() {
        if (m_lTimeBase == 0) {
            return System.currentTimeMillis();
        }
        return m_lTimeBase + (System.nanoTime() - m_lNanoBase) / 1000000L;
    }

    private XLDeviceNode find(byte[] vid) {
        if (vid == null) {
            return null;
        }
        for (XLDeviceNode node : m_nodes) {
            if (Arrays.equals(node.getVid(), vid)) {
                return node;
            }
        }
        return null;
    }

    private XLDeviceNode findRoot() {
        for (XLDeviceNode node : m_nodes) {
            if (node.findProp(PROP_ROOT) != null) {
                return node;
            }
        }
        return null;
    }

    /**
     * A managed device made from data (info and props, online at 0; links come after with
     * setLinks).
     */
    private XLDeviceNode newNode(XLDeviceData data) {
        XLDeviceNode node = new XLDevice().node();
        node.attach(this);
        node.setInfo(data);
        node.setProps(data, true);
        return node;
    }

    /**
     * Parent and child list from data's VIDs; a VID of no device here is dropped.
     */
    private void setLinks(XLDeviceNode node, XLDeviceData data) {
        ArrayList<XLDeviceNode> children = new ArrayList<XLDeviceNode>();
        for (byte[] vid : data.childVids) {
            XLDeviceNode child = find(vid);
            if (child != null && child != node && !children.contains(child)) {
                children.add(child);
            }
        }
        XLDeviceNode parent = find(data.parentVid);
        node.setLinks(parent == node ? null : parent, children);
    }

    /**
     * Stores a new device, adds it to the set and records its creation.
     */
    private void enterNew(XLDeviceNode node) {
        node.m_nSeq = m_nSeq + 1;
        XLDeviceData data = node.toData();
        m_store.begin();
        try {
            m_store.write(data);
            m_store.commit();
        } catch (XLEIOError e) {
            m_store.cancel();
            throw e;
        }
        m_nSeq = node.m_nSeq;
        m_nodes.add(node);
        node.enter();
        m_records.add(XLPatch.whole(data));
    }

    private void fireNew(XLDeviceNode node) {
        ArrayList<Event> events = new ArrayList<Event>();
        events.add(new Event(EVENT_CREATE, node));
        events.add(new Event(EVENT_ENTER, node));
        fire(events);
    }

    /**
     * Takes the device out of the set and every link to it out of the others; returns the others
     * that changed.
     */
    private ArrayList<XLDeviceNode> removeNode(XLDeviceNode node) {
        m_nodes.remove(node);
        ArrayList<XLDeviceNode> changed = new ArrayList<XLDeviceNode>();
        for (XLDeviceNode other : m_nodes) {
            if (other.unlink(node)) {
                changed.add(other);
            }
        }
        for (XLDeviceNode other : m_pending) {
            other.unlink(node);
        }
        return changed;
    }

    private void store(List<XLDeviceNode> nodes) {
        m_store.begin();
        try {
            for (XLDeviceNode node : nodes) {
                m_store.write(node.toData());
            }
            m_store.commit();
        } catch (XLEIOError e) {
            m_store.cancel();
            throw e;
        }
    }

    private void storeAll(XLDeviceStore store) {
        store.begin();
        try {
            store.clear();
            for (XLDeviceNode node : m_nodes) {
                store.write(node.toData());
            }
            store.commit();
        } catch (XLEIOError e) {
            store.cancel();
            throw e;
        }
    }

    /**
     * One patch's records in order. A device that was there gets onChange once, if it ends up
     * other than it was before the patch.
     */
    private boolean applyRecords(ArrayList<byte[]> records) {
        boolean bRet = true;
        ArrayList<Event> events = new ArrayList<Event>();
        ArrayList<XLDeviceNode> created = new ArrayList<XLDeviceNode>();
        HashMap<XLDeviceNode, XLDeviceData> before = new HashMap<XLDeviceNode, XLDeviceData>();
        ArrayList<XLDeviceNode> touched = new ArrayList<XLDeviceNode>();
        ArrayList<XLDeviceNode> dirty = new ArrayList<XLDeviceNode>();
        ArrayList<byte[]> removed = new ArrayList<byte[]>();

        for (byte[] raw : records) {
            XLPatch.Record rec;
            try {
                rec = XLPatch.decode(raw);
            } catch (IOException e) {
                bRet = false;
                continue;
            }
            XLDeviceNode node = find(rec.data.vid);
            if (rec.nKind == XLPatch.KIND_DELETE) {
                if (node != null) {
                    events.add(new Event(EVENT_LEAVE, node));
                    events.add(new Event(EVENT_DELETE, node));
                    dirty.addAll(removeNode(node));
                    removed.add(node.getVid());
                    node.detach();
                }
            } else if (node == null) {
                if (rec.nKind == XLPatch.KIND_WHOLE) {
                    node = newNode(rec.data);
                    node.m_nSeq = ++m_nSeq;
                    m_nodes.add(node);
                    node.enter();
                    setLinks(node, rec.data);
                    created.add(node);
                    dirty.add(node);
                    events.add(new Event(EVENT_CREATE, node));
                    events.add(new Event(EVENT_ENTER, node));
                }
            } else {
                if (!created.contains(node) && !before.containsKey(node)) {
                    before.put(node, node.toData());
                    touched.add(node);
                }
                if ((rec.nParts & XLPatch.PART_INFO) != 0) {
                    node.setInfo(rec.data);
                }
                if ((rec.nParts & XLPatch.PART_LINK) != 0) {
                    setLinks(node, rec.data);
                }
                for (XLDeviceData.Prop prop : rec.data.props) {
                    node.putProp(prop, true);
                }
                dirty.add(node);
            }
        }
        for (XLDeviceNode node : touched) {
            if (m_nodes.contains(node) && !before.get(node).sameAs(node.toData())) {
                events.add(new Event(EVENT_CHANGE, node));
            }
        }

        if (!dirty.isEmpty() || !removed.isEmpty()) {
            m_store.begin();
            try {
                for (byte[] vid : removed) {
                    m_store.remove(vid);
                }
                HashSet<XLDeviceNode> written = new HashSet<XLDeviceNode>();
                for (XLDeviceNode node : dirty) {
                    if (m_nodes.contains(node) && written.add(node)) {
                        m_store.write(node.toData());
                    }
                }
                m_store.commit();
            } catch (XLEIOError e) {
                m_store.cancel();
                bRet = false;
            }
        }
        post(events);
        return bRet;
    }

    /**
     * Each node after its parent and after the members of its child list (those in nodes),
     * otherwise in the order given.
     */
    private static ArrayList<XLDeviceNode> enterOrder(List<XLDeviceNode> nodes) {
        ArrayList<XLDeviceNode> order = new ArrayList<XLDeviceNode>();
        HashSet<XLDeviceNode> set = new HashSet<XLDeviceNode>(nodes);
        HashSet<XLDeviceNode> seen = new HashSet<XLDeviceNode>();
        for (XLDeviceNode node : nodes) {
            visit(node, set, seen, order);
        }
        return order;
    }

    private static void visit(XLDeviceNode node, HashSet<XLDeviceNode> set, HashSet<XLDeviceNode> seen,
            ArrayList<XLDeviceNode> order) {
        if (node == null || !set.contains(node) || !seen.add(node)) {
            return;
        }
        visit(node.getParent(), set, seen, order);
        for (int i = 0; i < node.getChildCount(); ++i) {
            visit(node.getChild(i), set, seen, order);
        }
        order.add(node);
    }

    private static byte[] readFile(String strPath) throws IOException {
        FileInputStream in = new FileInputStream(strPath);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } finally {
            in.close();
        }
    }
    /// END Internal

    /// BEGIN Events (fire is never called holding m_lock; post only queues)
    private void fire(List<Event> events) {
        for (Event event : events) {
            for (XLDeviceCallBack cb : m_listeners) {
                switch (event.m_nKind) {
                case EVENT_CREATE:
                    cb.onCreate(event.m_device);
                    break;
                case EVENT_DELETE:
                    cb.onDelete(event.m_device);
                    break;
                case EVENT_ENTER:
                    cb.onEnter(event.m_device);
                    break;
                case EVENT_LEAVE:
                    cb.onLeave(event.m_device);
                    break;
                default:
                    cb.onChange(event.m_device);
                    break;
                }
            }
        }
    }

    /**
     * Queues the events for the event thread.
     */
    private void post(final List<Event> events) {
        if (events.isEmpty() || m_events == null) {
            return;
        }
        try {
            m_events.execute(new Runnable() {
                @Override
                public void run() {
                    fire(events);
                }
            });
        } catch (RejectedExecutionException e) {
        }
    }
    /// END Events
}
