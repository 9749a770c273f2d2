/*
 * Turns device events into a tree of DeviceNode and SceneNode objects held in DeviceMgr's shared
 * lists, and reports each change to DeviceMgr's registered listeners. onEnter builds a scene,
 * child or group node; onLeave drops the device and its node, moves a leaving group's children
 * under m_devNodeUND and detaches a leaving child from scenes; onChange re-links scene children
 * and moves child nodes between groups. Every event first asks findDevice whether the device is in
 * m_devMgr.m_devices, which only the build methods fill, so that list decides whether a device is
 * known. All methods are synchronized on this object, and m_devices, m_deviceNodes and
 * m_sceneNodes are each locked on themselves wherever this class changes them.
 */
package cn.pridalor.app.smartdevice.anr.logic.manager.device;

import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoConv;
import cn.pridalor.app.smartdevice.anr.logic.manager.scene.SceneConstants;
import cn.pridalor.app.smartdevice.anr.logic.manager.scene.SceneNode;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDevice;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDeviceCallBack;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDeviceInfo;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLPropInfo;

import java.util.Vector;

/**
 * Keeps no node state of its own; everything it builds lives in the DeviceMgr passed to the
 * constructor.
 */
public class DeviceCallBack extends XLDeviceCallBack {
    /**
     * private member
     */
    private DeviceMgr m_devMgr;

    /**
     * constructor
     */
    public DeviceCallBack(DeviceMgr devMgr) {
        m_devMgr = devMgr;
    }

    /**
     * public member
     */
    /**
     * create callback
     */
    @Override
    public synchronized void onCreate(XLDevice device) {
    }

    /**
     * delete callback
     */
    @Override
    public synchronized void onDelete(XLDevice device) {
    }

    /**
     * just come callback
     */
    @Override
    public synchronized void onEnter(XLDevice device) {
        // check
        if (null != findDevice(device))
            return;

        // The findDevice check above ignores a repeated enter for a device that is already known.
        // The build methods below add the device to m_devices.

        // enter
        if (device.existProp(SceneConstants.SCENE_PROP_TYPE)) {
            // The scene property is tested first, so a device carrying it becomes a scene even if
            // it is also a physical device.
            buildSceneNode(device);
        } else if (device.getInfo().deviceType == XLDeviceInfo.XL_DEVICE_TYPE.PHYSICS.value()) {
            // Only physical devices become CHILD nodes; any other device without the scene
            // property is built as a group.
            buildChildNode(device);
        } else {
            // The return value is ignored, so the null that buildGroupNode gives for a group
            // without a parent needs no check here.
            buildGroupNode(device);
        }
    }

    /**
     * just leave callback
     */
    @Override
    public synchronized void onLeave(XLDevice device) {
        // check
        if (null == findDevice(device))
            return;

        // Removing the device from m_devices first means later onChange or onLeave calls for it
        // return early until a new onEnter rebuilds its nodes.
        synchronized (m_devMgr.m_devices) {
            m_devMgr.m_devices.remove(device);
        }

        // leave
        if (device.existProp(SceneConstants.SCENE_PROP_TYPE)) {
            // A leaving scene does not touch the device nodes it listed; only the scene node is
            // removed and its listeners told.
            SceneNode sceneNode = findSceneNode(device);

            if (null != sceneNode) {
                // notify listener
                synchronized (m_devMgr.m_sceneNodes) {
                    m_devMgr.m_sceneNodes.remove(sceneNode);
                }

                synchronized (m_devMgr.m_sceneListeners) {
                    for (DeviceMgr.OnSceneListener listener : m_devMgr.m_sceneListeners) {
                        listener.onLeave(sceneNode);
                    }
                }
            }
        } else {
            DeviceNode deviceNode = findDeviceNode(device);

            if (null != deviceNode) {
                // change
                synchronized (m_devMgr.m_deviceNodes) {
                    m_devMgr.m_deviceNodes.remove(deviceNode);
                }

                // Detaches the node from its group, or a group from m_devNodeRoot, so the tree no
                // longer reaches it.
                if (null != deviceNode.getParentNode()) {
                    deviceNode.getParentNode().removeChild(deviceNode);
                }

                // Children of a leaving group are not removed but moved under m_devNodeUND, and
                // each is reported with onChange rather than onLeave.
                if (deviceNode.getType() == DeviceConstants.XL_DEVICE_TYPE.GROUP) {
                    Vector<DeviceNode> childNodes = deviceNode.getChildren();

                    for (DeviceNode childNode : childNodes) {
                        childNode.setParentNode(m_devMgr.m_devNodeUND);
                        m_devMgr.m_devNodeUND.addChild(childNode);

                        // notify listener
                        synchronized (m_devMgr.m_deviceListeners) {
                            for (DeviceMgr.OnDeviceListener listener : m_devMgr.m_deviceListeners) {
                                listener.onChange(childNode);
                            }
                        }
                    }
                } else {
                    // change scene related info
                    Vector<SceneNode> sceneNodes = m_devMgr.getSceneNodes();

                    // A leaving child is taken out of every scene that lists it, with one onChange
                    // per affected scene, before its own onLeave is sent.
                    for (SceneNode sceneNode : sceneNodes) {
                        if (sceneNode.existChild(deviceNode)) {
                            // change
                            sceneNode.removeChild(deviceNode);

                            // notify listener
                            synchronized (m_devMgr.m_sceneListeners) {
                                for (DeviceMgr.OnSceneListener listener : m_devMgr.m_sceneListeners) {
                                    listener.onChange(sceneNode);
                                }
                            }
                        }
                    }
                }

                // notify listener
                synchronized (m_devMgr.m_deviceListeners) {
                    // onLeave for the node itself comes last, after tree and scene links have been
                    // updated.
                    for (DeviceMgr.OnDeviceListener listener : m_devMgr.m_deviceListeners) {
                        listener.onLeave(deviceNode);
                    }
                }
            }
        }
    }

    /**
     * device prop change callback
     */
    @Override
    public synchronized void onChange(XLDevice device) {
        // check
        if (null == findDevice(device))
            return;

        // change
        if (device.existProp(SceneConstants.SCENE_PROP_TYPE)) {
            SceneNode sceneNode = findSceneNode(device);

            if (null != sceneNode) {
                boolean bChildChanged = false;

                // check
                if (sceneNode.getChildCount() == device.getChildCount()) {
                    // With equal counts the membership differs only if a node's device is missing
                    // from the device's children; two and two with one device swapped sets
                    // bChildChanged.
                    Vector<DeviceNode> childNodes = sceneNode.getChildren();
                    for (DeviceNode childNode : childNodes) {
                        if (!device.existChild(childNode.getDevice())) {
                            bChildChanged = true;
                            break;
                        }
                    }
                } else {
                    bChildChanged = true;
                }

                if (bChildChanged) {
                    // On any difference the scene's children are rebuilt in the device's child
                    // order; child devices that have no DeviceNode yet are skipped here, not built
                    // as in buildSceneNode.
                    sceneNode.removeChildren();

                    for (int i = 0; i < device.getChildCount(); i++) {
                        XLDevice childDevice = device.getChild(i);
                        DeviceNode childNode = findDeviceNode(childDevice);

                        if (null != childNode) {
                            sceneNode.addChild(childNode);
                        }
                    }

                    // set
                    sceneNode.setChildChanged(true);
                } else {
                    // set
                    sceneNode.setChildChanged(false);
                }

                // notify listener
                synchronized (m_devMgr.m_sceneListeners) {
                    // Listeners get onChange for every scene property change; the flag set just
                    // above tells them whether the membership moved.
                    for (DeviceMgr.OnSceneListener listener : m_devMgr.m_sceneListeners) {
                        listener.onChange(sceneNode);
                    }
                }
            }
        } else {
            DeviceNode deviceNode = findDeviceNode(device);

            if (null != deviceNode) {
                // check
                boolean bParentChanged = false;

                // Only CHILD nodes can move. A child whose device lost its parent, or has the root
                // (a group without a parent) as its parent, moves under m_devNodeUND unless it is
                // already there. A child whose parent device differs moves to that device's node,
                // built if it has none yet. setParentChanged is set to false when nothing moved.
                if (deviceNode.getType() == DeviceConstants.XL_DEVICE_TYPE.CHILD) {
                    XLDevice groupDevice = deviceNode.getDevice().getParent();
                    if (null != groupDevice && null == groupDevice.getParent()) {
                        groupDevice = null;
                    }

                    if (null == groupDevice && deviceNode.getParentNode() != m_devMgr.m_devNodeUND) {
                        // remove
                        deviceNode.getParentNode().removeChild(deviceNode);

                        // add
                        deviceNode.setParentNode(m_devMgr.m_devNodeUND);
                        m_devMgr.m_devNodeUND.addChild(deviceNode);

                        bParentChanged = true;
                    } else if (null != groupDevice
                            && !deviceNode.getParentNode().getDevice().equals(groupDevice)) {
                        // remove
                        deviceNode.getParentNode().removeChild(deviceNode);

                        // find group node
                        DeviceNode groupNode = findDeviceNode(groupDevice);
                        // groupDevice has a parent at this point, so buildGroupNode returns a
                        // node; it also adds the group to m_devices and sends its onEnter before
                        // this child is attached.
                        if (null == groupNode) {
                            groupNode = buildGroupNode(groupDevice);
                        }

                        // add
                        deviceNode.setParentNode(groupNode);
                        groupNode.addChild(deviceNode);

                        bParentChanged = true;
                    }

                    // set
                    deviceNode.setParentChanged(bParentChanged);
                }

                // notify listener
                synchronized (m_devMgr.m_deviceListeners) {
                    // GROUP nodes and unmoved children are still reported; setParentChanged is
                    // called only for CHILD nodes.
                    for (DeviceMgr.OnDeviceListener listener : m_devMgr.m_deviceListeners) {
                        listener.onChange(deviceNode);
                    }
                }
            }
        }
    }

    /**
     * private member
     */
    private synchronized SceneNode buildSceneNode(XLDevice device) {
        // add device
        synchronized (m_devMgr.m_devices) {
            // Registered in m_devices before the children are built, so findDevice already knows
            // the scene while its children are created and listeners run.
            m_devMgr.m_devices.add(device);
        }

        XLPropInfo propInfo = device.getPropInfo(SceneConstants.SCENE_PROP_TYPE);
        int nType = AlgoConv.bytes2int(propInfo.value, 0, 4);
        // The first four bytes of the scene type property are read as an int and mapped through
        // fromValue.
        SceneConstants.XL_SCENE_TYPE sceneType = SceneConstants.XL_SCENE_TYPE.fromValue(nType);
        SceneNode sceneNode = new SceneNode(sceneType, device);

        // add node
        synchronized (m_devMgr.m_sceneNodes) {
            m_devMgr.m_sceneNodes.add(sceneNode);
        }

        // child
        int nChildCount = device.getChildCount();

        for (int i = 0; i < nChildCount; i++) {
            XLDevice childDevice = device.getChild(i);
            DeviceNode childNode = findDeviceNode(childDevice);

            if (null == childNode) {
                // An unknown child device is built as a CHILD node here, which also adds it to
                // m_devices and sends its own onEnter before the scene's.
                childNode = buildChildNode(childDevice);
            }

            sceneNode.addChild(childNode);
        }

        // notify listener
        synchronized (m_devMgr.m_sceneListeners) {
            // Listeners see the scene only after all of its children are attached.
            for (DeviceMgr.OnSceneListener listener : m_devMgr.m_sceneListeners) {
                listener.onEnter(sceneNode);
            }
        }

        return sceneNode;
    }

    /**
     * Creates a CHILD node under its parent's group node, built on demand, or under m_devNodeUND
     * when the device has no parent or the root (a group without a parent) as its parent. The
     * child is not added to m_deviceNodes; findDeviceNode reaches it through its group's children.
     */
    private synchronized DeviceNode buildChildNode(XLDevice device) {
        // add device
        synchronized (m_devMgr.m_devices) {
            m_devMgr.m_devices.add(device);
        }

        DeviceNode childNode = new DeviceNode(DeviceConstants.XL_DEVICE_TYPE.CHILD, device);

        // parent
        DeviceNode groupNode;
        XLDevice deviceParent = device.getParent();

        if (null == deviceParent || null == deviceParent.getParent()) {
            groupNode = m_devMgr.m_devNodeUND;
        } else {
            groupNode = findDeviceNode(deviceParent);

            if (null == groupNode) {
                // Building the group here also adds it to m_devices and sends its onEnter before
                // the child's.
                groupNode = buildGroupNode(deviceParent);
            }
        }

        // set parent
        childNode.setParentNode(groupNode);
        groupNode.addChild(childNode);

        // notify listener
        synchronized (m_devMgr.m_deviceListeners) {
            for (DeviceMgr.OnDeviceListener listener : m_devMgr.m_deviceListeners) {
                listener.onEnter(childNode);
            }
        }

        return childNode;
    }

    /**
     * Creates a GROUP node. A group without a parent becomes m_devNodeRoot, unless the root node
     * made for it when a group entered first is there, and the method returns null; that root is
     * neither added to m_deviceNodes nor announced to listeners.
     */
    private synchronized DeviceNode buildGroupNode(XLDevice device) {
        // add device
        synchronized (m_devMgr.m_devices) {
            m_devMgr.m_devices.add(device);
        }

        DeviceNode groupNode = new DeviceNode(DeviceConstants.XL_DEVICE_TYPE.GROUP, device);

        // parent
        XLDevice deviceParent = device.getParent();

        if (null == deviceParent) {
            // set root group
            if (null == m_devMgr.m_devNodeRoot || !m_devMgr.m_devNodeRoot.getDevice().equals(device)) {
                // Replaces the root only when none exists or it holds a different device, so a
                // root made earlier from this same device keeps the groups already attached to it.
                m_devMgr.m_devNodeRoot = groupNode;
            }
            groupNode = null;
        } else {
            // create root group
            if (null == m_devMgr.m_devNodeRoot) {
                // When a group with a parent arrives before the root, a root node is made from
                // that parent device; this node is not put in m_devices.
                m_devMgr.m_devNodeRoot = new DeviceNode(DeviceConstants.XL_DEVICE_TYPE.GROUP, deviceParent);
            }

            // set parent and notify listener
            groupNode.setParentNode(m_devMgr.m_devNodeRoot);
            m_devMgr.m_devNodeRoot.addChild(groupNode);

            // add node
            synchronized (m_devMgr.m_deviceNodes) {
                // Only groups with a parent are stored in m_deviceNodes, which is the list
                // findDeviceNode walks.
                m_devMgr.m_deviceNodes.add(groupNode);
            }

            // notify listener
            synchronized (m_devMgr.m_deviceListeners) {
                for (DeviceMgr.OnDeviceListener listener : m_devMgr.m_deviceListeners) {
                    listener.onEnter(groupNode);
                }
            }
        }

        return groupNode;
    }

    private synchronized XLDevice findDevice(XLDevice device) {
        XLDevice dev = null;

        // get list
        Vector<XLDevice> devices = new Vector<XLDevice>();
        // Copies m_devices under its lock so the search runs without holding it; equals decides a
        // match, so a different object equal to a known device counts as known.
        synchronized (m_devMgr.m_devices) {
            devices.addAll(m_devMgr.m_devices);
        }

        // search
        for (XLDevice curDevice : devices) {
            if (curDevice.equals(device)) {
                dev = curDevice;
                break;
            }
        }

        return dev;
    }

    private synchronized DeviceNode findDeviceNode(XLDevice device) {
        DeviceNode devNode = null;

        // get node list
        Vector<DeviceNode> groupNodes = m_devMgr.getDeviceNodes();

        // Searches two levels: each node from getDeviceNodes, then that node's children, so a
        // child is found only through a group in that list.
        for (DeviceNode groupNode : groupNodes) {
            if (groupNode.getDevice().equals(device)) {
                devNode = groupNode;
                break;
            }

            Vector<DeviceNode> childNodes = groupNode.getChildren();

            for (DeviceNode childNode : childNodes) {
                if (childNode.getDevice().equals(device)) {
                    devNode = childNode;
                    break;
                }
            }

            // stop at the first match
            if (null != devNode) {
                break;
            }
        }

        return devNode;
    }

    private synchronized SceneNode findSceneNode(XLDevice device) {
        SceneNode sceneNode = null;

        // get node list
        Vector<SceneNode> sceneNodes = m_devMgr.getSceneNodes();

        // Linear search by equals over a copy from getSceneNodes; returns null when the device has
        // no scene node.
        for (SceneNode curSceneNode : sceneNodes) {
            if (curSceneNode.getDevice().equals(device)) {
                sceneNode = curSceneNode;
                break;
            }
        }

        return sceneNode;
    }
}
