/*
 * Models one lighting scene: an XLDevice that holds the scene's own properties, plus a list of
 * DeviceNode children that the scene drives. Scene values (on/off status, dimming, cool/warm, and
 * sunrise/noon/sunset times) are read and written through the private get and set methods. Those
 * methods run each device property call on a shared thread pool and stop waiting after 5 seconds.
 * setStatus is the main flow: it pushes either plain dimming or a sun schedule to every online
 * child, stores the new status byte, persists the device through the device manager and records
 * the change for sync. A node whose device is null counts as destroyed, and most methods then
 * return null, 0 or false.
 */
package cn.pridalor.app.smartdevice.anr.logic.manager.scene;

import android.content.Context;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoCopy;
import cn.pridalor.app.smartdevice.anr.logic.LogicControlCenter;
import cn.pridalor.app.smartdevice.anr.logic.driver.network.NetworkDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceConstants;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDevice;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDeviceInfo;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class SceneNode {

    /**
     * Shared by every SceneNode, and threads are created on demand. Callers of get and set stop
     * waiting after 5 seconds, but the submitted task is not cancelled and keeps its pool thread
     * until the device call returns.
     */
    private static final ExecutorService m_exec = Executors.newCachedThreadPool(new LogicControlCenter.MyThreadFactory("SceneNode"));

    private SceneConstants.XL_SCENE_TYPE m_type = SceneConstants.XL_SCENE_TYPE.CUSTOM;
    /**
     * Only stored and returned here; nothing in this class sets it except setChildChanged.
     */
    private boolean m_bIsChildChanged = false;
    /**
     * Every access locks the Vector itself, so compound steps such as the contains-then-add in
     * addChild happen as one unit.
     */
    private volatile Vector<DeviceNode> m_children = new Vector<DeviceNode>(20);
    /**
     * A null device marks the node as destroyed (see isDestroyed); several methods also lock on
     * this object around device calls.
     */
    private XLDevice m_device;

    public SceneNode(SceneConstants.XL_SCENE_TYPE type, XLDevice device) {
        m_type = type;
        m_device = device;
    }

    private boolean isDestroyed() {

        return m_device == null;

    }

    public SceneConstants.XL_SCENE_TYPE getType() {
        return m_type;
    }

    public XLDevice getDevice() {
        return m_device;
    }

    public int getChildCount() {
        synchronized (m_children) {
            return m_children.size();
        }
    }

    /**
     * Returns a snapshot copy so callers can iterate without holding the lock; changes to the copy
     * do not reach the scene.
     */
    public Vector<DeviceNode> getChildren() {
        synchronized (m_children) {
            return new Vector<DeviceNode>(m_children);
        }
    }

    public boolean existChild(DeviceNode childNode) {
        synchronized (m_children) {
            return m_children.contains(childNode);
        }
    }

    /**
     * Duplicates are skipped by an equals-based contains check, so adding the same child twice
     * leaves one entry.
     */
    public SceneNode addChild(DeviceNode childNode) {
        synchronized (m_children) {
            if (!m_children.contains(childNode)) {
                m_children.add(childNode);
            }
            return this;
        }
    }

    public SceneNode removeChild(DeviceNode childNode) {
        synchronized (m_children) {
            m_children.remove(childNode);
            return this;
        }
    }

    /**
     * A position outside the list throws ArrayIndexOutOfBoundsException from Vector.
     */
    public SceneNode removeChild(int position) {
        synchronized (m_children) {
            m_children.remove(position);
            return this;
        }
    }

    public SceneNode removeChildren() {
        synchronized (m_children) {
            m_children.clear();
            return this;
        }
    }

    /**
     * Unlike addChild this does not skip duplicates; passing this node itself works because the
     * lock is reentrant, and it doubles the list, e.g. 3 children become 6.
     */
    public SceneNode addChildren(SceneNode sceneNode) {
        synchronized (m_children) {
            m_children.addAll(sceneNode.getChildren());
            return this;
        }
    }

    public void setChildChanged(boolean bChanged) {
        m_bIsChildChanged = bChanged;
    }

    public boolean isChildChanged() {
        return m_bIsChildChanged;
    }

    /**
     * Built-in scene types map to fixed localized strings; only CUSTOM reads the name stored on
     * the device, decoded as UTF-8, and returns null if the info is missing or either exception
     * occurs.
     */
    public String getShowName() {

        String strRet = null;
        if (!isDestroyed()) {
            Context context = MainApp.getLcc().getContext();
            switch (m_type) {
                case GO_HOME:
                    strRet = context.getResources().getString(R.string.scene_type_goHome);
                    break;
                case GO_OUT:
                    strRet = context.getResources().getString(R.string.scene_type_goOut);
                    break;
                case REST:
                    strRet = context.getResources().getString(R.string.scene_type_rest);
                    break;
                case VISITOR:
                    strRet = context.getResources().getString(R.string.scene_type_visitor);
                    break;
                case SUN:
                    strRet = context.getResources().getString(R.string.scene_type_sun);
                    break;
                case CUSTOM:
                    try {
                        // Locking the device keeps the read of its info consistent with other code
                        // that locks the same object.
                        synchronized (m_device) {
                            XLDeviceInfo devInfo = m_device.getInfo();
                            if (devInfo != null) {
                                strRet = new String(devInfo.showName, "utf-8");
                            }
                        }
                    } catch (XLException xe) {
                    } catch (UnsupportedEncodingException ex) {
                    }
                    break;
                default:
                    break;
            }
        }

        return strRet;
    }

    /**
     * Only CUSTOM scenes can be renamed; other types, a destroyed node, missing info or an
     * exception all return false. A null name throws NullPointerException from getBytes.
     */
    public boolean setShowName(String strShowName) {

        boolean bRet = false;
        if (!isDestroyed()) {
            switch (m_type) {
                case CUSTOM:
                    try {
                        synchronized (m_device) {
                            XLDeviceInfo devInfo = m_device.getInfo();
                            if (devInfo != null) {
                                devInfo.showName = strShowName.getBytes("utf-8");
                                devInfo.updateLower();
                                bRet = true;
                            }
                        }
                    } catch (XLException xe) {
                    } catch (UnsupportedEncodingException ex) {
                    }
                    break;
                default:
                    break;
            }
        }

        return bRet;
    }

    /**
     * True only when the network is connected, the scene device reports at least one child, and at
     * least one node in this scene's list is online; the loop stops at the first online child.
     */
    public boolean isOnline() {

        boolean bRet = false;
        if (!isDestroyed()) {
            NetworkDriver nwdv = MainApp.getLcc().getNetworkDriver();
            if (nwdv.isConnected(MainApp.getLcc().getContext())) {
                synchronized (m_device) {
                    if (m_device.getChildCount() == 0) {
                        // No device
                        return bRet;
                    }
                }
                Vector<DeviceNode> childNodes = getChildren();
                for (DeviceNode devChild : childNodes) {
                    // A non-CHILD entry throws only if it is reached before an online child is
                    // found.
                    if (devChild.getType() != DeviceConstants.XL_DEVICE_TYPE.CHILD) {
                        throw new RuntimeException("[SceneNode.isOnline][Error][Child type error!]");
                    }
                    if (devChild.isOnline()) {
                        bRet = true;
                        break;
                    }
                }
            }
        }

        return bRet;
    }

    /**
     * With a sunrise set (sun mode) any online scene counts as matching; otherwise at least one
     * child's dimming and cool/warm must both equal the scene's values.
     */
    public boolean isMatch() {

        boolean bRet = false;
        if (isOnline()) {
            Calendar calSunrise = getSunrise();
            if (calSunrise == null) {
                Vector<DeviceNode> childNodes = getChildren();
                for (DeviceNode devChild : childNodes) {
                    if (devChild.getType() != DeviceConstants.XL_DEVICE_TYPE.CHILD) {
                        throw new RuntimeException("[SceneNode.isOnline][Error][Child type error!]");
                    }
                    // getDimming and getCoolWarm are called again on every iteration, and each
                    // call is a separate pooled device read.
                    if (devChild.getDimming() == getDimming()
                            && devChild.getCoolWarm() == getCoolWarm()) {
                        bRet = true;
                        break;
                    }
                }
            } else {
                bRet = true;
            }
        }

        return bRet;
    }

    /**
     * Any non-zero first byte means on; a missing or empty value, an offline scene or a destroyed
     * node all read as off.
     */
    public boolean getStatus() {

        boolean bRet = false;
        if (!isDestroyed() && isOnline()) {
            byte[] value = get(SceneConstants.SCENE_PROP_STATUS);
            if (value != null && value.length != 0) {
                if (value[0] == 0) {
                    bRet = false;
                } else {
                    bRet = true;
                }
            }
        }

        return bRet;
    }

    /**
     * Children must be updated first, and the status byte is written only after they succeed. The
     * return value reflects that write, not whether saving or sync recording succeeded.
     */
    public boolean setStatus(boolean bOn) {

        boolean bRet = false;
        if (!isDestroyed() && getChildCount() != 0 && isOnline()) {
            // Turning a GO_OUT scene off leaves the children untouched and counts as success, so
            // only the stored status changes.
            if (!bOn && m_type == SceneConstants.XL_SCENE_TYPE.GO_OUT) {
                bRet = true;
            } else {
                Calendar calSunrise = getSunrise();
                if (calSunrise == null) {
                    bRet = setStatusNormal(bOn);
                } else {
                    bRet = setStatusSunMode(bOn);
                }
            }
            if (bRet) {
                byte[] value = new byte[1];
                value[0] = (byte) (bOn ? 1 : 0);
                bRet = set(SceneConstants.SCENE_PROP_STATUS, value);
                if (bRet) {
                    // The sync helper is told about the status property only when persisting
                    // succeeded.
                    if (saveToFile()) {
                        ArrayList<String> list = new ArrayList<String>();
                        list.add(SceneConstants.SCENE_PROP_STATUS);
                        synchronized (m_device) {
                            MainApp.getLcc().getDeviceMgr().getDeviceSyncHelper().recordDeviceUpdate(m_device, false, false, list);
                        }
                    }
                }
            }
        }

        return bRet;
    }

    /**
     * Turning on succeeds if at least one online child accepted the dimming; turning off succeeds
     * unless some online child failed to switch off. Example: three online children switching off,
     * second fails, result false. With no online children, on gives false and off gives true.
     */
    private boolean setStatusNormal(boolean bOn) {
        boolean bRet = false;
        if (!bOn) {
            bRet = true;
        }

        int nDimming = getDimming();
        int nCoolWarm = getCoolWarm();
        Vector<DeviceNode> children = getChildren();
        for (DeviceNode childNode : children) {
            if (childNode.getType() != DeviceConstants.XL_DEVICE_TYPE.CHILD) {
                throw new RuntimeException("[SceneNode.setStatus][Error][Type error!]");
            }
            if (childNode.isOnline()) {
                boolean bResult;
                if (bOn) bResult = childNode.setDimmingMore(nDimming, nCoolWarm);
                else bResult = childNode.setSwitch(bOn);
                if (bOn && bResult) bRet = true;
                else if (!bOn && !bResult) bRet = false;
            }
        }

        return bRet;
    }

    /**
     * Same success rule as setStatusNormal, but each online child gets the sun schedule as JSON.
     * The caller has already checked that a sunrise value exists; without a noon or a sunset
     * value there is no schedule to send, and the result is false.
     */
    private boolean setStatusSunMode(boolean bOn) {
        boolean bRet = false;
        if (!bOn) {
            bRet = true;
        }

        Calendar calSunrise = getSunrise();
        Calendar calNoon = getNoon();
        Calendar calSunset = getSunset();
        if (calNoon == null || calSunset == null) {
            return false;
        }

        // Converts each time to minutes since midnight, e.g. 06:30 becomes 6*60+30 = 390.
        int nSunrise = calSunrise.get(Calendar.HOUR_OF_DAY) * 60 + calSunrise.get(Calendar.MINUTE);
        int nNoon = calNoon.get(Calendar.HOUR_OF_DAY) * 60 + calNoon.get(Calendar.MINUTE);
        int nSunset = calSunset.get(Calendar.HOUR_OF_DAY) * 60 + calSunset.get(Calendar.MINUTE);

        Vector<DeviceNode> childNodes = getChildren();
        for (DeviceNode childNode : childNodes) {
            if (childNode.getType() != DeviceConstants.XL_DEVICE_TYPE.CHILD) {
                throw new RuntimeException("[SceneNode.setStatus][Error][Type error!]");
            }
            if (childNode.isOnline()) {
                try {
                    JSONObject jsonObj = new JSONObject();
                    // All schedule values, including the status, are sent as strings rather than
                    // JSON numbers.
                    jsonObj.put("status", bOn ? "1" : "0");
                    jsonObj.put("sunrise", String.valueOf(nSunrise));
                    jsonObj.put("noon", String.valueOf(nNoon));
                    jsonObj.put("sunset", String.valueOf(nSunset));
                    // A JSONException skips this child without changing bRet.
                    boolean bResult = childNode.setSunMode(jsonObj.toString());
                    if (bOn && bResult) bRet = true;
                    else if (!bOn && !bResult) bRet = false;
                } catch (JSONException ex) {}
            }
        }

        return bRet;
    }

    /**
     * The first byte is read unsigned, so a stored byte 0xC8 gives 200; a missing value returns 0,
     * which cannot be told apart from a stored 0.
     */
    public int getDimming() {

        int nRet = 0;
        if (!isDestroyed()) {
            byte[] value = get(SceneConstants.SCENE_PROP_DIMMING);
            if (value != null && value.length != 0) {
                nRet = 0x000000ff & value[0];
            }
        }

        return nRet;
    }

    public boolean setDimming(int nDimming) {

        boolean bRet = false;
        // Limiting the value to 0 to 100 keeps the single-byte cast lossless.
        if (!isDestroyed() && nDimming >= 0 && nDimming <= 100) {
            byte[] value = {(byte) nDimming};
            bRet = set(SceneConstants.SCENE_PROP_DIMMING, value);
        }

        return bRet;
    }

    /**
     * Read the same way as getDimming: first byte unsigned, 0 when missing.
     */
    public int getCoolWarm() {

        int nRet = 0;
        if (!isDestroyed()) {
            byte[] value = get(SceneConstants.SCENE_PROP_COOL_WARM);
            if (value != null && value.length != 0) {
                nRet = 0x000000ff & value[0];
            }
        }

        return nRet;
    }

    public boolean setCoolWarm(int nCoolWarm) {

        boolean bRet = false;
        if (!isDestroyed() && nCoolWarm >= 0 && nCoolWarm <= 100) {
            byte[] value = {(byte) nCoolWarm};
            bRet = set(SceneConstants.SCENE_PROP_COOL_WARM, value);
        }

        return bRet;
    }

    /**
     * Expects two bytes, hour then minute. They are applied to a calendar for the current moment,
     * so the date, seconds and milliseconds keep current values. Returns null when nothing is
     * stored, and setStatus and isMatch use that null to choose plain mode over sun mode.
     */
    public Calendar getSunrise() {
        Calendar cal = null;
        if (!isDestroyed()) {
            byte[] value = get(SceneConstants.SCENE_PROP_SUNRISE);
            if (value != null && value.length != 0) {
                cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, value[0]);
                cal.set(Calendar.MINUTE, value[1]);
            }
        }

        return cal;
    }

    /**
     * Stores hour and minute as two bytes, e.g. 18:45 becomes {18, 45}; a null calendar returns
     * false without writing.
     */
    public boolean setSunrize(Calendar cal) {

        boolean bRet = false;
        if (!isDestroyed() && cal != null) {
            byte[] value = {(byte) cal.get(Calendar.HOUR_OF_DAY), (byte) cal.get(Calendar.MINUTE)};
            bRet = set(SceneConstants.SCENE_PROP_SUNRISE, value);
        }

        return bRet;
    }

    /**
     * Same two-byte hour and minute decoding as getSunrise.
     */
    public Calendar getNoon() {
        Calendar cal = null;
        if (!isDestroyed()) {
            byte[] value = get(SceneConstants.SCENE_PROP_NOON);
            if (value != null && value.length != 0) {
                cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, value[0]);
                cal.set(Calendar.MINUTE, value[1]);
            }
        }

        return cal;
    }

    /**
     * Same encoding as setSunrize.
     */
    public boolean setNoon(Calendar cal) {

        boolean bRet = false;
        if (!isDestroyed() && cal != null) {
            byte[] value = {(byte) cal.get(Calendar.HOUR_OF_DAY), (byte) cal.get(Calendar.MINUTE)};
            bRet = set(SceneConstants.SCENE_PROP_NOON, value);
        }

        return bRet;
    }

    /**
     * Same two-byte hour and minute decoding as getSunrise.
     */
    public Calendar getSunset() {
        Calendar cal = null;
        if (!isDestroyed()) {
            byte[] value = get(SceneConstants.SCENE_PROP_SUNSET);
            if (value != null && value.length != 0) {
                cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, value[0]);
                cal.set(Calendar.MINUTE, value[1]);
            }
        }

        return cal;
    }

    /**
     * Same encoding as setSunrize.
     */
    public boolean setSunset(Calendar cal) {

        boolean bRet = false;
        if (!isDestroyed() && cal != null) {
            byte[] value = {(byte) cal.get(Calendar.HOUR_OF_DAY), (byte) cal.get(Calendar.MINUTE)};
            bRet = set(SceneConstants.SCENE_PROP_SUNSET, value);
        }

        return bRet;
    }

    /**
     * Persistence is handed to the device manager's updateDevice while the device is locked; set
     * and setShowName only change the device, and this call stores it.
     */
    public boolean saveToFile() {

        boolean bRet = false;
        if (!isDestroyed()) {
            synchronized (m_device) {
                bRet = MainApp.getLcc().getDeviceMgr().updateDevice(m_device);
            }
        }

        return bRet;
    }

    /**
     * Returns the property bytes, or null on a destroyed node, a timeout, an interrupt, rejection
     * by the pool, or an XLException inside the task.
     */
    private byte[] get(final String strPropName) {

        byte[] bs = null;

        if (!isDestroyed()) {
            try {
                Future<byte[]> future = m_exec.submit(new Callable<byte[]>() {
                    @Override
                    public byte[] call() throws Exception {
                        byte[] data = null;
                        try {
                            AtomicInteger nDataSize = new AtomicInteger(0);
                            // The device call fills up to this 1024-byte buffer and reports the
                            // real length in nDataSize. The bytes are then copied into an array of
                            // exactly that length, so an empty property gives a zero-length array.
                            byte[] buf = new byte[1024];
                            m_device.getProp(strPropName, buf, nDataSize, false, null, null);
                            data = new byte[nDataSize.get()];
                            AlgoCopy.copyBytes(data, buf, nDataSize.get());
                        } catch (XLException xe) {
                        }
                        return data;
                    }
                });
                // The caller blocks here for at most 5 seconds; if the time runs out, bs stays
                // null.
                bs = future.get(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
            } catch (TimeoutException e) {
            } catch (RejectedExecutionException e) {
            }
        }

        return bs;
    }

    /**
     * True only when setProp returns without an XLException inside the 5-second wait; every other
     * outcome leaves false.
     */
    private boolean set(final String strPropName, final byte[] value) {

        boolean bRet = false;

        if (!isDestroyed()) {
            try {
                Future<Boolean> future = m_exec.submit(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Boolean bResult;
                        try {
                            m_device.setProp(strPropName, value, value.length, false, null, null);
                            bResult = true;
                        } catch (XLException xe) {
                            bResult = false;
                        }
                        return bResult;
                    }
                });
                // The task always returns a non-null Boolean, so unboxing here cannot fail.
                bRet = future.get(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
            } catch (TimeoutException e) {
            } catch (RejectedExecutionException e) {
            }
        }

        return bRet;
    }

}
