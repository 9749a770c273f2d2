package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEInvalidParam;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLENotFound;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One device as the core keeps it: info, props in creation order, the parent link (group
 * membership) and the ordered child list (scene membership).<br>
 * Its handle is the pointer of its one XLDevice wrapper, so every wrapper the core hands out for
 * the device is that same object. While a manager holds the device the node keeps the wrapper
 * alive; a standalone (or deleted, or released) device is kept only by its wrapper and is freed
 * when the wrapper is.<br>
 * Guarded by its own monitor, never by the wrapper's (the app locks wrappers) nor the manager's.
 * Nothing here takes the manager core's lock, so device queries work inside device events; only
 * a lamp that does not answer a read or write is marked offline under it, and the core fires no
 * event while holding it.
 */
final class XLDeviceNode {
    /** The props of a PHYSICS device that live on the lamp. */
    static final String LAMP_PROP_PREFIX = "SmartLED.";

    /**
     * A prop listener: strName null = every prop of the device.
     */
    static final class PropListener {
        final XLPropCallBack m_cb;
        final String m_strName;

        PropListener(XLPropCallBack cb, String strName) {
            m_cb = cb;
            m_strName = strName;
        }
    }

    final long m_lPointer;
    private final WeakReference<XLDevice> m_wrDevice;
    private volatile XLDevice m_device = null;           // strong while a manager holds the device
    private volatile XLManagerCore m_core = null;        // the manager holding it, null standalone
    private volatile boolean m_bEntered = false;         // false between createDeviceBegin and End
    int m_nSeq = 0;                                       // load order in the manager's database

    private int m_nType = XLDeviceInfo.XL_DEVICE_TYPE.INVALID.value();
    private byte[] m_showName = new byte[0];
    private volatile byte[] m_vid = new byte[16];        // replaced whole, never written in place
    private long m_lCreateTime = 0;
    private final ArrayList<XLPropNode> m_props = new ArrayList<XLPropNode>();
    private XLDeviceNode m_parent = null;
    private final ArrayList<XLDeviceNode> m_children = new ArrayList<XLDeviceNode>();
    final CopyOnWriteArrayList<PropListener> m_propListeners = new CopyOnWriteArrayList<PropListener>();

    XLDeviceNode(XLDevice device) {
        m_wrDevice = new WeakReference<XLDevice>(device);
        m_lPointer = XLHandle.alloc(this);
    }

    /**
     * The node behind a wrapper's pointer, or XLENotFound when it was freed.
     */
    static XLDeviceNode of(long lPointer) {
        Object obj = XLHandle.get(lPointer);
        if (!(obj instanceof XLDeviceNode)) {
            throw new XLENotFound("XLDevice::The device does not exist!");
        }
        return (XLDeviceNode) obj;
    }

    XLDevice wrapper() {
        XLDevice device = m_device;
        return (device != null) ? device : m_wrDevice.get();
    }

    /// BEGIN Manager membership (set by XLManagerCore)
    XLManagerCore getCore() {
        return m_core;
    }

    boolean isEntered() {
        return m_bEntered;
    }

    void attach(XLManagerCore core) {
        m_device = m_wrDevice.get();
        m_core = core;
    }

    void enter() {
        m_bEntered = true;
    }

    /**
     * Back to standalone: the data stays readable through the wrapper, which alone keeps the
     * node from now on.
     */
    void detach() {
        m_bEntered = false;
        m_core = null;
        m_device = null;
    }

    /**
     * Frees the handles of the device and its props.
     */
    synchronized void free() {
        for (XLPropNode prop : m_props) {
            prop.free();
        }
        XLHandle.free(m_lPointer);
    }
    /// END Manager membership

    /// BEGIN Info
    boolean isPhysics() {
        return getType() == XLDeviceInfo.XL_DEVICE_TYPE.PHYSICS.value();
    }

    synchronized int getType() {
        return m_nType;
    }

    /**
     * Takes no lock, so a node may read the VIDs of the nodes it links to while holding its own.
     */
    byte[] getVid() {
        return m_vid.clone();
    }

    /**
     * Copies the info's fields; a null name becomes empty. XLEInvalidParam for a type other than
     * PHYSICS or VIRTUAL or a VID that is not 16 bytes.
     */
    synchronized void setInfo(XLDeviceInfo info) {
        if (info.vid == null || info.vid.length != 16
                || (info.deviceType != XLDeviceInfo.XL_DEVICE_TYPE.PHYSICS.value()
                    && info.deviceType != XLDeviceInfo.XL_DEVICE_TYPE.VIRTUAL.value())) {
            throw new XLEInvalidParam("XLDevice::setInfo::Bad type or VID!");
        }
        m_nType = info.deviceType;
        m_showName = (info.showName == null) ? new byte[0] : info.showName.clone();
        m_vid = info.vid.clone();
        m_lCreateTime = info.createTime;
    }

    synchronized void fillInfo(XLDeviceInfo info) {
        info.deviceType = m_nType;
        info.showName = m_showName.clone();
        info.vid = m_vid.clone();
        info.createTime = m_lCreateTime;
    }
    /// END Info

    /// BEGIN Props
    synchronized XLPropNode findProp(String strName) {
        for (XLPropNode prop : m_props) {
            if (prop.m_strName.equals(strName)) {
                return prop;
            }
        }
        return null;
    }

    synchronized int getPropCount() {
        return m_props.size();
    }

    synchronized XLPropNode getProp(int nIndex) {
        return (nIndex < 0 || nIndex >= m_props.size()) ? null : m_props.get(nIndex);
    }

    /**
     * Adds a copy of info; false when the name exists.
     */
    synchronized boolean addProp(XLPropInfo info) {
        if (findProp(info.strPropName) != null) {
            return false;
        }
        XLPropNode prop = new XLPropNode(this, info.strPropName);
        prop.setFrom(info);
        m_props.add(prop);
        return true;
    }

    synchronized boolean removeProp(String strName) {
        XLPropNode prop = findProp(strName);
        if (prop == null) {
            return false;
        }
        m_props.remove(prop);
        prop.free();
        return true;
    }

    /**
     * The value as the device has it now: a lamp's SmartLED.* props are read from the lamp (through
     * the manager's lamp link, without holding this node's lock); the others, and the local props
     * of a lamp (online, bssid, timer), are served from the stored value.
     */
    byte[] readProp(String strName) {
        XLManagerCore core = m_core;
        if (core != null && isLampProp(strName)) {
            return core.lampGet(this, strName);
        }
        synchronized (this) {
            XLPropNode prop = findProp(strName);
            if (prop == null) {
                throw new XLENotFound("XLDevice::getProp::The prop does not exist!");
            }
            return prop.m_value.clone();
        }
    }

    /**
     * Sets the value to a copy of value[0..nSize); a lamp's SmartLED.* props are written to the
     * lamp (see readProp).
     */
    void writeProp(String strName, byte[] value, int nSize) {
        XLManagerCore core = m_core;
        if (core != null && isLampProp(strName)) {
            core.lampSet(this, strName, value, nSize);
            return;
        }
        synchronized (this) {
            XLPropNode prop = findProp(strName);
            if (prop == null) {
                throw new XLENotFound("XLDevice::setProp::The prop does not exist!");
            }
            byte[] newValue = new byte[nSize];
            System.arraycopy(value, 0, newValue, 0, nSize);
            prop.m_value = newValue;
        }
    }

    /**
     * A prop that lives on the lamp: SmartLED.* of a PHYSICS device.
     */
    boolean isLampProp(String strName) {
        return isPhysics() && strName.startsWith(LAMP_PROP_PREFIX);
    }

    /**
     * The lamp's MAC from the bssid prop (its value without the NUL), or null.
     */
    synchronized String getBssid() {
        XLPropNode prop = findProp(XLConstant.XL_CMN_PROP_NAME_BSSID);
        if (prop == null) {
            return null;
        }
        int nLength = prop.m_value.length;
        while (nLength > 0 && prop.m_value[nLength - 1] == 0) {
            --nLength;
        }
        return new String(prop.m_value, 0, nLength, StandardCharsets.US_ASCII);
    }

    /**
     * Sets a stored prop's value (the core's own writes, like online); true if it changed, false
     * if it was the same or the prop does not exist.
     */
    synchronized boolean putValue(String strName, byte[] value) {
        XLPropNode prop = findProp(strName);
        if (prop == null || Arrays.equals(prop.m_value, value)) {
            return false;
        }
        prop.m_value = value.clone();
        return true;
    }

    /**
     * Renames the device (the core's own writes, like a lamp's nickname).
     */
    synchronized void setShowName(byte[] showName) {
        m_showName = showName.clone();
    }

    synchronized boolean hasShowName() {
        return m_showName.length > 0;
    }

    /// END Props

    /// BEGIN Tree
    synchronized XLDeviceNode getParent() {
        return m_parent;
    }

    synchronized void setParent(XLDeviceNode parent) {
        m_parent = parent;
    }

    synchronized int getChildCount() {
        return m_children.size();
    }

    synchronized XLDeviceNode getChild(int nIndex) {
        return (nIndex < 0 || nIndex >= m_children.size()) ? null : m_children.get(nIndex);
    }

    synchronized boolean addChild(XLDeviceNode child) {
        if (child == this || m_children.contains(child)) {
            return false;
        }
        m_children.add(child);
        return true;
    }

    synchronized boolean existChild(XLDeviceNode child) {
        return m_children.contains(child);
    }

    synchronized boolean removeChild(XLDeviceNode child) {
        return m_children.remove(child);
    }

    synchronized void removeChildren() {
        m_children.clear();
    }

    /**
     * Drops every link to gone (parent and child entries); true if there was one.
     */
    synchronized boolean unlink(XLDeviceNode gone) {
        boolean bChanged = false;
        if (m_parent == gone) {
            m_parent = null;
            bChanged = true;
        }
        if (m_children.remove(gone)) {
            bChanged = true;
        }
        return bChanged;
    }
    /// END Tree

    /// BEGIN Plain data
    synchronized XLDeviceData toData() {
        XLDeviceData data = new XLDeviceData();
        data.vid = m_vid.clone();
        data.nType = m_nType;
        data.showName = m_showName.clone();
        data.lCreateTime = m_lCreateTime;
        data.nSeq = m_nSeq;
        data.parentVid = (m_parent == null) ? null : m_parent.getVid();
        for (XLDeviceNode child : m_children) {
            data.childVids.add(child.getVid());
        }
        for (XLPropNode prop : m_props) {
            data.props.add(prop.toData());
        }
        return data;
    }

    /**
     * Takes the info (VID, type, name, creation time) from data.
     */
    synchronized void setInfo(XLDeviceData data) {
        m_vid = data.vid.clone();
        m_nType = data.nType;
        m_showName = data.showName.clone();
        m_lCreateTime = data.lCreateTime;
    }

    /**
     * Creates or updates the prop from data. The online state is this phone's own: a new prop
     * starts at 0 (offline, until the device is reached), and an existing one keeps its value
     * when bKeepOnline.
     */
    synchronized void putProp(XLDeviceData.Prop data, boolean bKeepOnline) {
        XLPropNode prop = findProp(data.strName);
        boolean bOnline = data.strName.equals(XLConstant.XL_CMN_PROP_NAME_ONLINE);
        if (prop == null) {
            prop = new XLPropNode(this, data.strName);
            prop.setFrom(data, false);
            if (bOnline) {
                prop.m_value = new byte[] {0};
            }
            m_props.add(prop);
        } else {
            prop.setFrom(data, bOnline && bKeepOnline);
        }
    }

    /**
     * Makes the props exactly those of data, in its order. Existing props keep their handles, so
     * live infos stay live.
     */
    synchronized void setProps(XLDeviceData data, boolean bKeepOnline) {
        for (XLDeviceData.Prop prop : data.props) {
            putProp(prop, bKeepOnline);
        }
        ArrayList<XLPropNode> props = new ArrayList<XLPropNode>();
        for (XLDeviceData.Prop prop : data.props) {
            props.add(findProp(prop.strName));
        }
        for (XLPropNode prop : m_props) {
            if (!props.contains(prop)) {
                prop.free();
            }
        }
        m_props.clear();
        m_props.addAll(props);
    }

    synchronized void setLinks(XLDeviceNode parent, ArrayList<XLDeviceNode> children) {
        m_parent = parent;
        m_children.clear();
        m_children.addAll(children);
    }
    /// END Plain data

    /// BEGIN Prop events (fired on the calling thread, holding no core lock)
    void firePropCreate(String strName) {
        for (PropListener l : m_propListeners) {
            if (l.m_strName == null || l.m_strName.equals(strName)) {
                l.m_cb.onCreate(strName, null);
            }
        }
    }

    void firePropDelete(String strName) {
        for (PropListener l : m_propListeners) {
            if (l.m_strName == null || l.m_strName.equals(strName)) {
                l.m_cb.onDelete(strName, null);
            }
        }
    }

    void firePropChange(String strName, byte[] value) {
        for (PropListener l : m_propListeners) {
            if (l.m_strName == null || l.m_strName.equals(strName)) {
                l.m_cb.onChange(strName, value.clone(), value.length, null);
            }
        }
    }
    /// END Prop events
}
