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
	
	private void create() {
		pointer = XLHandle.alloc(new XLManagerCore());
	}

	private void destroy() {
		XLManagerCore core = (XLManagerCore) XLHandle.get(pointer);
		if (core != null && core.isInitialized()) {
			try {
				core.release();
			} catch (XLException e) {
			}
		}
		XLHandle.free(pointer);
	}

	/**
	 * The core's state behind this handle.
	 */
	XLManagerCore core() {
		XLManagerCore core = (XLManagerCore) XLHandle.get(pointer);
		if (core == null) {
			throw new XLENullPointer("XLDeviceManager::The manager was destroyed!");
		}
		return core;
	}

	/**
	 * Fires onEnter, on this thread, for every stored device before returning: a device after its
	 * parent (and after the members of its child list).
	 */
	public void begin() throws XLENullPointer, XLEIllegalOperation {
		core().begin();
	}

	/**
	 * Stores the new device; onCreate and onEnter come on this thread. A new VIRTUAL device (a
	 * group) gets the root device, the one with prop isNode, as its parent.
	 */
	public XLDevice createDevice(XLDeviceInfo deviceInfo) throws XLENullPointer, 
		XLEIllegalOperation, XLEInvalidParam, XLEInvalidOperation, XLEIOError {
		return core().createDevice(deviceInfo);
	}
	/**
	 * createDeviceBegin, createDeviceEnd, deleteDevice, loadFromFile and saveToFile all
	 * synchronize on the manager, so they serialize against one another. createDevice, refresh and
	 * updateDevice do not.
	 * createDeviceBegin gives a device that is neither visible nor stored; its props are added
	 * before createDeviceEnd, which stores it and fires onCreate and onEnter on this thread.
	 */
	public synchronized XLDevice createDeviceBegin(XLDeviceInfo deviceInfo) throws XLENullPointer, 
		XLEIllegalOperation, XLEInvalidParam, XLEInvalidOperation, XLEIOError {
		return core().createDeviceBegin(deviceInfo);
	}

	public synchronized void createDeviceEnd(XLDevice device) throws XLEIOError {
		if (device == null) {
			throw new XLENullPointer("XLDeviceManager::createDeviceEnd::The device is null!");
		}
		core().createDeviceEnd(device.node());
	}

	/**
	 * onLeave (its props still readable), removal (also from its children's parent and from every
	 * child list), then onDelete; the events come on this thread.
	 */
	public synchronized void deleteDevice(XLDevice device) throws XLENullPointer, 
		XLEIllegalOperation, XLENotFound, XLEIOError {
		if (device == null) {
			throw new XLENullPointer("XLDeviceManager::deleteDevice::The device is null!");
		}
		core().deleteDevice(device.node());
	}

	public void end() throws XLENullPointer, XLEIllegalOperation {
		core().end();
	}

	public XLDeviceSyncHelper getDeviceSyncHelper() throws XLENullPointer {
		return core().getDeviceSyncHelper();
	}

	/**
	 * Takes the desc's fields as they are, opens or creates the database file (and its folders)
	 * and loads the stored devices; no events until begin.
	 */
	public void initialize(XLDeviceManagerDesc deviceManagerDesc) throws XLENullPointer, 
		XLEIllegalOperation, XLEInvalidParam, XLEIOError {
		core().initialize(deviceManagerDesc);
	}

	public boolean isBegin() throws XLENullPointer {
		return core().isBegin();
	}

	public boolean isInitialized() throws XLENullPointer {
		return core().isInitialized();
	}

	public void listenDevice(XLDeviceCallBack cb) throws XLENullPointer, 
		XLEIllegalOperation, XLEInvalidOperation {
		core().listenDevice(cb);
	}

	/**
	 * Replaces the device set by the one in szFile (another database file) and stores it; the
	 * events the difference calls for come from the event thread.
	 */
	public synchronized void loadFromFile(String szFile) throws XLENullPointer, 
		XLEIllegalOperation, XLEIOError {
		core().loadFromFile(szFile);
	}

	/**
	 * Returns at once; results come as onChange.
	 */
	public void refresh(XLDevice device) throws XLEIllegalOperation {
		core().refresh(device == null ? null : device.node());
	}

	/**
	 * Closes the database and drops the listeners and the device set, so this manager can be
	 * initialized again.
	 */
	public void release() throws XLENullPointer, XLEIllegalOperation, XLEIOError {
		core().release();
	}

	/**
	 * null: the whole set into the own database; a path: a full copy there.
	 */
	public synchronized void saveToFile(String szFile) throws XLENullPointer,
		XLEIllegalOperation, XLEIOError {
		core().saveToFile(szFile);
	}

	public void unlistenDevice(XLDeviceCallBack cb) throws XLENullPointer, 
		XLEIllegalOperation, XLENotFound {
		core().unlistenDevice(cb);
	}

	/**
	 * Stores the device as it is: info, props, parent and child list.
	 */
	public void updateDevice(XLDevice deviceLocal) throws XLENullPointer, 
		XLEIllegalOperation, XLEIOError {
		if (deviceLocal == null) {
			throw new XLENullPointer("XLDeviceManager::updateDevice::The device is null!");
		}
		core().updateDevice(deviceLocal.node());
	}

	/**
	 * Stores both devices (the app passes a moved device and its old group).
	 */
	public void updateDevice(XLDevice deviceLocal, XLDevice deviceRemote) throws XLENullPointer, 
		XLEIllegalOperation, XLEIOError {
		if (deviceLocal == null || deviceRemote == null) {
			throw new XLENullPointer("XLDeviceManager::updateDevice::A device is null!");
		}
		core().updateDevice(deviceLocal.node(), deviceRemote.node());
	}
}
