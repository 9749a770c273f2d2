package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEIOError;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEIllegalOperation;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEInvalidOperation;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEInvalidParam;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLENotFound;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLENullPointer;

/**
 * Java wrapper for the native device manager; create runs on construction and destroy on
 * finalization. initialize takes an XLDeviceManagerDesc, and isBegin and isInitialized report its
 * state.
 */
public class XLDeviceManager {
	private long pointer = 0;
	
	public XLDeviceManager() {
		create();
	}
	
	protected void finalize() {
		destroy();
	}
	
	private native void create();
	private native void destroy();
	public native void begin() throws XLENullPointer, XLEIllegalOperation;
	public native XLDevice createDevice(XLDeviceInfo deviceInfo) throws XLENullPointer, 
		XLEIllegalOperation, XLEInvalidParam, XLEInvalidOperation, XLEIOError;
	/**
	 * createDeviceBegin, createDeviceEnd, deleteDevice, loadFromFile and saveToFile all
	 * synchronize on the manager, so they serialize against one another. createDevice, refresh and
	 * updateDevice do not.
	 */
	public synchronized native XLDevice createDeviceBegin(XLDeviceInfo deviceInfo) throws XLENullPointer, 
		XLEIllegalOperation, XLEInvalidParam, XLEInvalidOperation, XLEIOError;
	public synchronized native void createDeviceEnd(XLDevice device) throws XLEIOError;
	public synchronized native void deleteDevice(XLDevice device) throws XLENullPointer, 
		XLEIllegalOperation, XLENotFound, XLEIOError;
	public native void end() throws XLENullPointer, XLEIllegalOperation;
	public native XLDeviceSyncHelper getDeviceSyncHelper() throws XLENullPointer;
	public native void initialize(XLDeviceManagerDesc deviceManagerDesc) throws XLENullPointer, 
		XLEIllegalOperation, XLEInvalidParam, XLEIOError;
	public native boolean isBegin() throws XLENullPointer;
	public native boolean isInitialized() throws XLENullPointer;
	public native void listenDevice(XLDeviceCallBack cb) throws XLENullPointer, 
		XLEIllegalOperation, XLEInvalidOperation;
	public synchronized native void loadFromFile(String szFile) throws XLENullPointer, 
		XLEIllegalOperation, XLEIOError;
	public native void refresh(XLDevice device) throws XLEIllegalOperation;
	public native void release() throws XLENullPointer, XLEIllegalOperation, XLEIOError;
	public synchronized native void saveToFile(String szFile) throws XLENullPointer,
		XLEIllegalOperation, XLEIOError;
	public native void unlistenDevice(XLDeviceCallBack cb) throws XLENullPointer, 
		XLEIllegalOperation, XLENotFound;
	public native void updateDevice(XLDevice deviceLocal) throws XLENullPointer, 
		XLEIllegalOperation, XLEIOError;
	public native void updateDevice(XLDevice deviceLocal, XLDevice deviceRemote) throws XLENullPointer, 
		XLEIllegalOperation, XLEIOError;
}
