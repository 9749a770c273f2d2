package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEAccessOverflow;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEIOError;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEInvalidOperation;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEInvalidParam;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLENotFound;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLENullPointer;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEOutOfBound;

import java.io.Serializable;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Java wrapper whose long pointer field is filled and released only by the native create and
 * destroy calls. Construction calls create and finalization calls destroy.
 */
public class XLDevice implements Serializable{
	private static final long serialVersionUID = -2727098158638241515L;
	private long pointer = 0;
	
	public XLDevice() {
		create();
	}
	
	public void finalize() {
		destroy();
	}
	
	/**
	 * Two wrappers are equal when their pointer fields match, that is, when they share the same
	 * native handle; equal wrappers have the same hash.
	 */
	public boolean equals(Object obj) {
		return (obj instanceof XLDevice) && this.pointer == ((XLDevice) obj).pointer;
	}

	public int hashCode() {
		return Long.hashCode(pointer);
	}
	private void create() {
		pointer = new XLDeviceNode(this).m_lPointer;
	}

	/**
	 * Frees a standalone device; a device some manager holds stays (its wrapper is this one, so
	 * this runs only once the manager let it go), and so does one whose wrapper is another (this
	 * one is a deserialized copy of it).
	 */
	private void destroy() {
		Object obj = XLHandle.get(pointer);
		if (obj instanceof XLDeviceNode && ((XLDeviceNode) obj).getCore() == null
				&& (((XLDeviceNode) obj).wrapper() == null || ((XLDeviceNode) obj).wrapper() == this)) {
			((XLDeviceNode) obj).free();
		}
	}

	/**
	 * The core's data of this device; XLENotFound once it was freed.
	 */
	XLDeviceNode node() {
		return XLDeviceNode.of(pointer);
	}

	/**
	 * Adds a copy of propInfo (a null value is empty) and fires the prop listeners' onCreate.
	 */
	public void createProp(XLPropInfo propInfo) throws XLENullPointer, XLEInvalidParam, XLEInvalidOperation {
		if (propInfo == null || propInfo.strPropName == null) {
			throw new XLENullPointer("XLDevice::createProp::The prop info or its name is null!");
		}
		if (propInfo.strPropName.isEmpty()) {
			throw new XLEInvalidParam("XLDevice::createProp::The prop name is empty!");
		}
		XLDeviceNode node = node();
		if (!node.addProp(propInfo)) {
			throw new XLEInvalidOperation("XLDevice::createProp::The prop exists!");
		}
		node.firePropCreate(propInfo.strPropName);
	}

	/**
	 * Removes the prop (from the database too, once the device is stored) and fires onDelete.
	 */
	public void deleteProp(String szPropName) throws XLENullPointer, XLENotFound, XLEIOError {
		if (szPropName == null) {
			throw new XLENullPointer("XLDevice::deleteProp::The prop name is null!");
		}
		XLDeviceNode node = node();
		if (!node.removeProp(szPropName)) {
			throw new XLENotFound("XLDevice::deleteProp::The prop does not exist!");
		}
		XLManagerCore core = node.getCore();
		if (core != null && node.isEntered()) {
			core.updateDevice(node);
		}
		node.firePropDelete(szPropName);
	}

	public boolean existProp(String szPropName) throws XLENullPointer {
		if (szPropName == null) {
			throw new XLENullPointer("XLDevice::existProp::The prop name is null!");
		}
		return node().findProp(szPropName) != null;
	}

	/**
	 * nSize is a mutable holder, so the call can update the size seen by the caller.
	 * The value is copied into pbyteValue, whose length is the capacity; nSize gets the value's
	 * length. With bRequest the result also goes to cb (onGet, or onError instead of a throw).
	 */
	public void getProp(String szPropName, byte[] pbyteValue, AtomicInteger nSize, boolean bRequest, 
			XLPropCallBack cb, Object ud) 
			throws XLENullPointer, XLENotFound, XLEInvalidParam, XLEAccessOverflow {
		if (szPropName == null || pbyteValue == null || nSize == null || (bRequest && cb == null)) {
			throw new XLENullPointer("XLDevice::getProp::A parameter is null!");
		}
		try {
			byte[] value = node().readProp(szPropName);
			if (value.length > pbyteValue.length) {
				throw new XLEAccessOverflow("XLDevice::getProp::The value is larger than the buffer!");
			}
			System.arraycopy(value, 0, pbyteValue, 0, value.length);
			nSize.set(value.length);
			if (bRequest) {
				cb.onGet(szPropName, value, value.length, ud);
			}
		} catch (XLException e) {
			if (!bRequest) {
				throw e;
			}
			cb.onError(szPropName, ud, e);
		}
	}

	public int getPropCount() {
		return node().getPropCount();
	}

	/**
	 * 1 for a scalar type whatever the value's length; for an array type the value's length over
	 * the element size (the strings of a STRING_ARRAY end in NUL). With bRequest the count also
	 * goes to cb.onGetElementCount.
	 */
	public int getPropElementCount(String szPropName, boolean bRequest, XLPropCallBack cb, Object ud)
			throws XLENullPointer, XLENotFound, XLEInvalidParam {
		if (szPropName == null || (bRequest && cb == null)) {
			throw new XLENullPointer("XLDevice::getPropElementCount::A parameter is null!");
		}
		XLPropNode prop = node().findProp(szPropName);
		if (prop == null) {
			throw new XLENotFound("XLDevice::getPropElementCount::The prop does not exist!");
		}
		int nType = prop.getType();
		byte[] value = node().readProp(szPropName);
		int nCount;
		if (nType == XLPropInfo.XL_PROP_TYPE.BOOL_ARRAY.value()
				|| nType == XLPropInfo.XL_PROP_TYPE.N8_ARRAY.value()) {
			nCount = value.length;
		} else if (nType == XLPropInfo.XL_PROP_TYPE.N16_ARRAY.value()) {
			nCount = value.length / 2;
		} else if (nType == XLPropInfo.XL_PROP_TYPE.N32_ARRAY.value()
				|| nType == XLPropInfo.XL_PROP_TYPE.F32_ARRAY.value()) {
			nCount = value.length / 4;
		} else if (nType == XLPropInfo.XL_PROP_TYPE.N64_ARRAY.value()
				|| nType == XLPropInfo.XL_PROP_TYPE.F64_ARRAY.value()) {
			nCount = value.length / 8;
		} else if (nType == XLPropInfo.XL_PROP_TYPE.STRING_ARRAY.value()) {
			nCount = 0;
			for (byte b : value) {
				if (b == 0) {
					++nCount;
				}
			}
		} else {
			nCount = 1;
		}
		if (bRequest) {
			cb.onGetElementCount(szPropName, nCount, ud);
		}
		return nCount;
	}

	/**
	 * A live, filled info of the prop at index (creation order).
	 */
	public XLPropInfo getPropInfo(int index) throws XLEOutOfBound {
		XLPropNode prop = node().getProp(index);
		if (prop == null) {
			throw new XLEOutOfBound("XLDevice::getPropInfo::The index is out of bound!");
		}
		return view(prop);
	}
	
	/**
	 * A live, filled info: updateLower writes into the prop, updateUpper reads it back.
	 */
	public XLPropInfo getPropInfo(String szPropName) throws XLENullPointer, XLENotFound {
		if (szPropName == null) {
			throw new XLENullPointer("XLDevice::getPropInfo::The prop name is null!");
		}
		XLPropNode prop = node().findProp(szPropName);
		if (prop == null) {
			throw new XLENotFound("XLDevice::getPropInfo::The prop does not exist!");
		}
		return view(prop);
	}

	private static XLPropInfo view(XLPropNode prop) {
		XLPropInfo info = new XLPropInfo("rw");
		info.attach(prop.m_lPointer);
		info.updateUpper();
		return info;
	}

	/**
	 * szPropName null = every prop of this device.
	 */
	public void listenProp(XLPropCallBack cb, String szPropName) throws XLENullPointer, XLENotFound {
		if (cb == null) {
			throw new XLENullPointer("XLDevice::listenProp::The callback is null!");
		}
		XLDeviceNode node = node();
		if (szPropName != null && node.findProp(szPropName) == null) {
			throw new XLENotFound("XLDevice::listenProp::The prop does not exist!");
		}
		node.m_propListeners.add(new XLDeviceNode.PropListener(cb, szPropName));
	}

	/**
	 * The value becomes pbyteValue[0..nSize), whatever the prop's right or type. bNotify fires the
	 * prop listeners' onChange; cb gets onSet.
	 */
	public void setProp(String szPropName, byte[] pbyteValue, int nSize, boolean bNotify, 
			XLPropCallBack cb, Object ud) throws XLENullPointer, XLENotFound, XLEInvalidParam {
		if (szPropName == null || (pbyteValue == null && nSize != 0)) {
			throw new XLENullPointer("XLDevice::setProp::A parameter is null!");
		}
		byte[] value = (pbyteValue == null) ? new byte[0] : pbyteValue;
		if (nSize < 0 || nSize > value.length) {
			throw new XLEInvalidParam("XLDevice::setProp::The size is out of the buffer!");
		}
		XLDeviceNode node = node();
		node.writeProp(szPropName, value, nSize);
		if (bNotify) {
			node.firePropChange(szPropName, Arrays.copyOf(value, nSize));
		}
		if (cb != null) {
			cb.onSet(szPropName, ud);
		}
	}

	public void unlistenProp(XLPropCallBack cb, String szPropName) throws XLENullPointer, XLENotFound {
		if (cb == null) {
			throw new XLENullPointer("XLDevice::unlistenProp::The callback is null!");
		}
		XLDeviceNode node = node();
		for (XLDeviceNode.PropListener l : node.m_propListeners) {
			if (l.m_cb == cb && (szPropName == null ? l.m_strName == null : szPropName.equals(l.m_strName))) {
				node.m_propListeners.remove(l);
				return;
			}
		}
		throw new XLENotFound("XLDevice::unlistenProp::The callback is not listening!");
	}
	/// BEGIN Query Information about Tree Hierarchy
	/**
	 * The group this device is in, or null.
	 */
	public XLDevice getParent() {
		XLDeviceNode parent = node().getParent();
		return (parent == null) ? null : parent.wrapper();
	}

	public byte[] getParentVID() {
		XLDeviceNode parent = node().getParent();
		return (parent == null) ? null : parent.getVid();
	}
	/**
	 * Child queries and child edits synchronize on this device, so they do not interleave with one
	 * another. getParent, getParentVID and setParent are not synchronized.
	 * The child list (scene membership) is ordered and separate from the parent link.
	 */
	public synchronized XLDevice getChild(int index) throws XLEOutOfBound {
		XLDeviceNode child = node().getChild(index);
		if (child == null) {
			throw new XLEOutOfBound("XLDevice::getChild::The index is out of bound!");
		}
		return child.wrapper();
	}

	public synchronized int getChildCount() {
		return node().getChildCount();
	}
	/// END Query Information about Tree Hierarchy

	/// BEGIN Modify Information about Tree Hierarchy
	/**
	 * Appends child to the child list (its parent stays); false if it is there already. The
	 * child-list edits and setParent change memory only: updateDevice stores them.
	 */
	public synchronized boolean addChild(XLDevice child) {
		if (child == null) {
			throw new XLENullPointer("XLDevice::addChild::The child is null!");
		}
		return node().addChild(child.node());
	}

	public synchronized boolean existChild(XLDevice child) {
		if (child == null) {
			throw new XLENullPointer("XLDevice::existChild::The child is null!");
		}
		return node().existChild(child.node());
	}

	public synchronized boolean removeChild(XLDevice child) {
		if (child == null) {
			throw new XLENullPointer("XLDevice::removeChild::The child is null!");
		}
		return node().removeChild(child.node());
	}

	public synchronized void removeChildren() {
		node().removeChildren();
	}

	/**
	 * Sets (null: clears) the group this device is in.
	 */
	public void setParent(XLDevice parent) {
		XLDeviceNode node = node();
		XLDeviceNode parentNode = (parent == null) ? null : parent.node();
		if (parentNode == node) {
			throw new XLEInvalidParam("XLDevice::setParent::A device cannot be its own parent!");
		}
		node.setParent(parentNode);
	}
	/// END Modify Information about Tree Hierarchy

	/// BEGIN Manage Kernel Data Structure
	/**
	 * A live, filled info: updateLower writes into the device, updateUpper reads it back.
	 */
	public XLDeviceInfo getInfo() {
		XLDeviceInfo info = new XLDeviceInfo("rw");
		info.attach(pointer);
		info.updateUpper();
		return info;
	}

	/**
	 * Copies deviceInfo's fields (a null showName becomes empty).
	 */
	public void setInfo(XLDeviceInfo deviceInfo) throws XLENullPointer, XLEInvalidParam {
		if (deviceInfo == null) {
			throw new XLENullPointer("XLDevice::setInfo::The info is null!");
		}
		node().setInfo(deviceInfo);
	}

	/**
	 * Attaches this standalone device to manager, pending (not visible, not stored) as after
	 * createDeviceBegin.
	 */
	public void setManager(XLDeviceManager manager) throws XLENullPointer {
		if (manager == null) {
			throw new XLENullPointer("XLDevice::setManager::The manager is null!");
		}
		manager.core().adopt(node());
	}
	/// END Manage Kernel Data Structure
}
