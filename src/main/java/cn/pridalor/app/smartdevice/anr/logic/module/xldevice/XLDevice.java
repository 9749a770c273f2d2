package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEAccessOverflow;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEIOError;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEInvalidOperation;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEInvalidParam;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLENotFound;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLENullPointer;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEOutOfBound;

import java.io.Serializable;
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
	 * native handle.
	 */
	public boolean equals(Object obj) {
		return this.pointer == ((XLDevice) obj).pointer;
	}
	private native void create();
	private native void destroy();
	public native void createProp(XLPropInfo propInfo) throws XLENullPointer, XLEInvalidParam, XLEInvalidOperation;
	public native void deleteProp(String szPropName) throws XLENullPointer, XLENotFound, XLEIOError;
	public native boolean existProp(String szPropName) throws XLENullPointer;
	/**
	 * nSize is a mutable holder, so the call can update the size seen by the caller.
	 */
	public native void getProp(String szPropName, byte[] pbyteValue, AtomicInteger nSize, boolean bRequest, 
			XLPropCallBack cb, Object ud) 
			throws XLENullPointer, XLENotFound, XLEInvalidParam, XLEAccessOverflow;
	public native int getPropCount();
	public native int getPropElementCount(String szPropName, boolean bRequest, XLPropCallBack cb, Object ud)
			throws XLENullPointer, XLENotFound, XLEInvalidParam;
	public native XLPropInfo getPropInfo(int index) throws XLEOutOfBound;
	
	public native XLPropInfo getPropInfo(String szPropName) throws XLENullPointer, XLENotFound;
	public native void listenProp(XLPropCallBack cb, String szPropName) throws XLENullPointer, XLENotFound;
	public native void setProp(String szPropName, byte[] pbyteValue, int nSize, boolean bNotify, 
			XLPropCallBack cb, Object ud) throws XLENullPointer, XLENotFound, XLEInvalidParam;
	public native void unlistenProp(XLPropCallBack cb, String szPropName) throws XLENullPointer, XLENotFound;
	/// BEGIN Query Information about Tree Hierarchy
	public native XLDevice getParent();
	public native byte[] getParentVID();
	/**
	 * Child queries and child edits synchronize on this device, so they do not interleave with one
	 * another. getParent, getParentVID and setParent are not synchronized.
	 */
	public synchronized native XLDevice getChild(int index) throws XLEOutOfBound;
	public synchronized native int getChildCount();
	/// END Query Information about Tree Hierarchy

	/// BEGIN Modify Information about Tree Hierarchy
	public synchronized native boolean addChild(XLDevice child);
	public synchronized native boolean existChild(XLDevice child);
	public synchronized native boolean removeChild(XLDevice child);
	public synchronized native void removeChildren();
	public native void setParent(XLDevice parent);
	/// END Modify Information about Tree Hierarchy

	/// BEGIN Manage Kernel Data Structure
	public native XLDeviceInfo getInfo();
	public native void setInfo(XLDeviceInfo deviceInfo) throws XLENullPointer, XLEInvalidParam;
	public native void setManager(XLDeviceManager manager) throws XLENullPointer;
	/// END Manage Kernel Data Structure
}
