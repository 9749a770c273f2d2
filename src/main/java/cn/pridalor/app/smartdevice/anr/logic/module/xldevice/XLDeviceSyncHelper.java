package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

import java.util.ArrayList;

public class XLDeviceSyncHelper {
	private long pointer = 0;
	
	/**
	 * With a private constructor no outside Java code can create one;
	 * XLDeviceManager.getDeviceSyncHelper returns instances.
	 */
	private XLDeviceSyncHelper() {
		
	}
	
	public native boolean applyPatch(ArrayList<String> resultList);
	public native void clearPatch();
	public native boolean createPatch();
	public native int getRecordCount();
	public native void record(byte[] pbyteData);
	public native void recordDeviceDelete(XLDevice deviceAfter);
	public native void recordDeviceUpdate(XLDevice deviceBefore, boolean bUpdateInfoName, boolean bUpdateInfoVID, 
			ArrayList<String> stringList);
}
