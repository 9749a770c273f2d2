package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLENullPointer;

import java.util.ArrayList;

public class XLDeviceSyncHelper {
	private long pointer = 0;
	
	/**
	 * With a private constructor no outside Java code can create one;
	 * XLDeviceManager.getDeviceSyncHelper returns instances.
	 */
	private XLDeviceSyncHelper() {
		
	}
	
	/**
	 * The helper of one start; its handle names that start's manager core.
	 */
	static XLDeviceSyncHelper wrap(long lPointer) {
		XLDeviceSyncHelper helper = new XLDeviceSyncHelper();
		helper.pointer = lPointer;
		return helper;
	}

	private XLManagerCore core() {
		Object obj = XLHandle.get(pointer);
		if (!(obj instanceof XLManagerCore)) {
			throw new XLENullPointer("XLDeviceSyncHelper::The manager was released!");
		}
		return (XLManagerCore) obj;
	}

	/**
	 * Applies the patch files in name order (see XLPatch for the format): each record sets a
	 * device to what it says, so applying a patch again changes nothing. Stores the result,
	 * records nothing; the events come from the manager's event thread. False if a file or a
	 * record could not be applied.
	 */
	public boolean applyPatch(ArrayList<String> patchPaths) {
		return core().applyPatch(patchPaths);
	}

	/**
	 * Drops the pending records.
	 */
	public void clearPatch() {
		core().clearRecords();
	}

	/**
	 * Writes the pending records into one new patch file in the user's outgoing patch folder,
	 * named by the time in ms; true if a file was written.
	 */
	public boolean createPatch() {
		return core().createPatch();
	}

	public int getRecordCount() {
		return core().getRecordCount();
	}

	/**
	 * Adds one record already in the patch format.
	 */
	public void record(byte[] pbyteData) {
		if (pbyteData == null) {
			throw new XLENullPointer("XLDeviceSyncHelper::record::The record is null!");
		}
		core().record(pbyteData);
	}

	public void recordDeviceDelete(XLDevice device) {
		if (device == null) {
			throw new XLENullPointer("XLDeviceSyncHelper::recordDeviceDelete::The device is null!");
		}
		core().recordDelete(device.node());
	}

	/**
	 * Records the device as it is now (callers record after the change): its info when
	 * bUpdateInfoName, its parent and child list when bUpdateInfoVID, and the props named in
	 * propNames.
	 */
	public void recordDeviceUpdate(XLDevice device, boolean bUpdateInfoName, boolean bUpdateInfoVID, 
			ArrayList<String> propNames) {
		if (device == null) {
			throw new XLENullPointer("XLDeviceSyncHelper::recordDeviceUpdate::The device is null!");
		}
		core().recordUpdate(device.node(), bUpdateInfoName, bUpdateInfoVID, propNames);
	}
}
