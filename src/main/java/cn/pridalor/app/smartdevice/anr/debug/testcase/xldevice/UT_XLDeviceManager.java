/*
 * Runs one end-to-end scenario against the device manager: it starts from a fresh database file,
 * creates a virtual device, adds one string property, checks the lookups and the set and get
 * paths, then deletes the property and the device and releases the manager. The two listeners
 * below only record what fired into shared static fields. The test thread waits two seconds after
 * each create or delete, then reads and clears the matching flag. Listeners are registered before
 * the calls whose events they must see. The run stops at the first failed check and reports it
 * through TestTool.error or print.
 */
package cn.pridalor.app.smartdevice.anr.debug.testcase.xldevice;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoCompare;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoReset;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoUUID;
import cn.pridalor.app.smartdevice.anr.core.develop.test.TestTool;
import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDevice;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDeviceCallBack;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDeviceInfo;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDeviceManager;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDeviceManagerDesc;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLException;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLPropCallBack;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLPropInfo;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEInvalidOperation;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEInvalidParam;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLENullPointer;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class UT_XLDeviceManager {
	/**
	 * Each flag turns true when its callback runs; the test checks and resets only the create and
	 * delete ones it waits on.
	 */
	private static boolean m_bDevCreate = false;
	private static boolean m_bDevDelete = false;
	private static boolean m_bDevEnter = false;
	private static boolean m_bDevLeave = false;
	private static boolean m_bPropGetElementCount = false;
	private static boolean m_bPropSet = false;
	private static boolean m_bPropGet = false;
	private static boolean m_bPropChange = false;
	private static boolean m_bPropCreate = false;
	private static boolean m_bPropDelete = false;
	private static boolean m_bPropEnter = false;
	private static boolean m_bPropLeave = false;
	private static boolean m_bPropError = false;

	/**
	 * Last device handed to any device callback; the create check reads its info.
	 */
	private static XLDevice m_dev = null;
	/**
	 * Last property name given by any property callback; reset to null after each check so a stale
	 * name cannot satisfy the next one.
	 */
	private static String m_strPropName = null;
	private static int m_nPropCount = 0;
	private static byte[] m_propValue = null;
	private static int m_nDataSize = 0;
	private static XLException m_ex = null;
	private static TestTool m_tt = null;

	/**
	 * Registered with listenDevice before createDevice, so the onCreate for the new device is
	 * recorded.
	 */
	static XLDeviceCallBack m_devCB = new XLDeviceCallBack() {
		public void onCreate(XLDevice device) {
			m_bDevCreate = true;
			m_dev = device;
		}

		public void onDelete(XLDevice device) {
			m_bDevDelete = true;
			m_dev = device;
		}

		public void onEnter(XLDevice device) {
			m_bDevEnter = true;
			m_dev = device;
		}

		public void onLeave(XLDevice device) {
			m_bDevLeave = true;
			m_dev = device;
		}

		// Device changes are not recorded.
		@Override
		public void onChange(XLDevice device) {

		}
	};

	/**
	 * Every callback stores the property name; onGet and onChange also keep the value and its
	 * size, and onError keeps the exception.
	 */
	static XLPropCallBack m_propCB = new XLPropCallBack() {
		@Override
		public void onGetElementCount(String strPropName, int nPropCount, Object userData) {
			m_bPropGetElementCount = true;
			m_strPropName = strPropName;
			m_nPropCount = nPropCount;
		}

		@Override
		public void onSet(String strPropName, Object userData) {
			m_bPropSet = true;
			m_strPropName = strPropName;
		}

		@Override
		public void onGet(String strPropName, byte[] propValue, int nDataSize, Object userData) {
			m_bPropGet = true;
			m_strPropName = strPropName;
			m_propValue = propValue;
			m_nDataSize = nDataSize;
		}

		@Override
		public void onChange(String strPropName, byte[] propValue, int nDataSize, Object userData) {
			m_bPropChange = true;
			m_strPropName = strPropName;
			m_propValue = propValue;
			m_nDataSize = nDataSize;
		}

		@Override
		public void onCreate(String strPropName, Object userData) {
			m_bPropCreate = true;
			m_strPropName = strPropName;
		}

		@Override
		public void onDelete(String strPropName, Object userData) {
			m_bPropDelete = true;
			m_strPropName = strPropName;
		}

		@Override
		public void onEnter(String strPropName, Object userData) {
			m_bPropEnter = true;
			m_strPropName = strPropName;
		}

		@Override
		public void onLeave(String strPropName, Object userData) {
			m_bPropLeave = true;
			m_strPropName = strPropName;
		}

		@Override
		public void onError(String strPropName, Object userData, XLException exception) {
			m_bPropError = true;
			m_strPropName = strPropName;
			m_ex = exception;
		}
	};

	/**
	 * Keeps tt in m_tt so checks after the first sleep report through the shared field.
	 */
	public static void doUnitTest(TestTool tt) {
		m_tt = tt;

		// Removing the old database file means the manager starts without devices or properties
		// stored by an earlier run.
		File file = new File(Config.PATH_DB_XLDEVICE);
		if (file.exists()) {
			file.delete();
		}

		XLDeviceManagerDesc desc = new XLDeviceManagerDesc();
		// reset comes first so every field not set here keeps its reset value.
		desc.reset();
		desc.strDBURL = Config.PATH_DB_XLDEVICE;
		desc.nTaskThreadCount = 4;

		XLDeviceManager devMgr = new XLDeviceManager();
		devMgr.initialize(desc);
		devMgr.listenDevice(m_devCB);

		XLDeviceInfo devInfo = new XLDeviceInfo();
		devInfo.reset();
		// The public fields are filled first and then pushed with updateLower; copies read back
		// get updateUpper before their fields are compared.
		devInfo.deviceType = XLDeviceInfo.XL_DEVICE_TYPE.VIRTUAL.value();
		devInfo.showName = "Test".getBytes();
		devInfo.createTime = MainApp.getLcc().getTimeDriver().currentTimeMillis();
		// A new random vid each run, so the vid comparison below checks this device only.
		AlgoUUID uuid = new AlgoUUID();
		uuid.generate();
		devInfo.vid = uuid.toBytes();
		devInfo.updateLower();

		XLDevice device = devMgr.createDevice(devInfo);
		XLDeviceInfo devInfoCpy = device.getInfo();
		devInfoCpy.updateUpper();
		// Only type, show name and vid are compared; show names are compared as Strings built with
		// the default charset, vids byte by byte.
		if (devInfo.deviceType != devInfoCpy.deviceType
				|| !new String(devInfo.showName).equals(new String(devInfoCpy.showName))
				|| !AlgoCompare.equalsBytes(devInfo.vid, devInfoCpy.vid)) {
			tt.error("TestCase::XLDeviceManager::createDevice::The original device info not equal the return!");
			return;
		}

		// Gives the device callback time to run; an interrupt is only printed, and the check still
		// runs.
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// This flag is the one set by onCreate.
		if (!m_bDevCreate) {
			m_tt.error("TestCase::XLDeviceManager::createDevice::The not yet get a onEnter call back!");
			return;
		}
		m_bDevCreate = false;
		// The device reported by the callback must carry the same info as the one passed in.
		XLDeviceInfo devInfoCB = m_dev.getInfo();
		devInfoCB.updateUpper();
		if (devInfo.deviceType != devInfoCB.deviceType || !new String(devInfo.showName).equals(new String(devInfoCB.showName))
				|| !AlgoCompare.equalsBytes(devInfo.vid, devInfoCB.vid)) {
			tt.error("TestCase::XLDeviceManager::createDevice::The original device info not equal the call back!");
			return;
		}

		device.listenProp(m_propCB, null);

		XLPropInfo propInfo = new XLPropInfo();
		propInfo.reset();
		propInfo.view = XLPropInfo.XL_PROP_VIEW.NONE.value();
		propInfo.flag = XLPropInfo.XL_PROP_FLAG.NONE.value();
		propInfo.type = XLPropInfo.XL_PROP_TYPE.STRING.value();
		propInfo.right = XLPropInfo.XL_PROP_RIGHT.READ.value();
		propInfo.strPropName = "UnitTest-PropInfo";
		propInfo.value = "val1".getBytes();
		propInfo.updateLower();

		// Each of the three exception types prints its message and ends the test.
		try {
			device.createProp(propInfo);
		} catch (XLENullPointer e) {
			m_tt.print(e.getMessage());
			return;
		} catch (XLEInvalidParam e) {
			m_tt.print(e.getMessage());
			return;
		} catch (XLEInvalidOperation e) {
			m_tt.print(e.getMessage());
			return;
		}
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if (!m_bPropCreate) {
			m_tt.error("TestCase::XLDevice::createProp::The prop create failed!");
			return;
		}
		m_bPropCreate = false;
		// Confirms the newest property callback named the property just created.
		if (!m_strPropName.equals(propInfo.strPropName)) {
			m_tt.error("TestCase::XLDevice::createProp::The original prop info not equal the call back!");
			return;
		}
		m_strPropName = null;
		if (!device.existProp(propInfo.strPropName)) {
			m_tt.error("TestCase::XLDevice::existProp::The return value not expect!");
			return;
		}

		// Expected to be exactly 1, since the device is new and holds only this property.
		int nPropCount = device.getPropCount();
		if (nPropCount != 1) {
			m_tt.error("TestCase::XLDevice::getPropCount::The count number is wrong!");
			return;
		}

		// The lookup by index 0 and the lookup by name must both match the original info.
		XLPropInfo propInfoCpy = device.getPropInfo(0);
		propInfoCpy.updateUpper();
		if (propInfo.view != propInfoCpy.view || propInfo.flag != propInfoCpy.flag || propInfo.type != propInfoCpy.type
				|| propInfo.right != propInfoCpy.right || !propInfo.strPropName.equals(propInfoCpy.strPropName)
				|| !AlgoCompare.equalsBytes(propInfo.value, propInfoCpy.value)) {
			m_tt.error("TestCase::XLDevice::getPropInfo::The original prop info not equal the return!");
			return;
		}
		propInfoCpy = device.getPropInfo(propInfo.strPropName);
		propInfoCpy.updateUpper();
		if (propInfo.view != propInfoCpy.view || propInfo.flag != propInfoCpy.flag || propInfo.type != propInfoCpy.type
				|| propInfo.right != propInfoCpy.right || !propInfo.strPropName.equals(propInfoCpy.strPropName)
				|| !AlgoCompare.equalsBytes(propInfo.value, propInfoCpy.value)) {
			m_tt.error("TestCase::XLDevice::getPropInfo::The original prop info not equal the return!");
			return;
		}
		// The copy is edited without any set call, yet a fresh lookup must show the edits, so the
		// test needs getPropInfo(name) to return an object whose changes reach the device's stored
		// info.
		propInfoCpy.view = XLPropInfo.XL_PROP_VIEW.TEXT.value();
		propInfoCpy.type = XLPropInfo.XL_PROP_TYPE.BOOL.value();
		propInfoCpy.value = "valcpy".getBytes();
		propInfoCpy.updateLower();
		propInfo = device.getPropInfo(propInfo.strPropName);
		propInfo.updateUpper();
		if (propInfoCpy.view != propInfo.view || propInfoCpy.type != propInfo.type || !AlgoCompare.equalsBytes(propInfoCpy.value, propInfo.value)) {
			m_tt.error("TestCase::XLDevice::getPropInfo::The changed prop info not equal the return!");
			return;
		}

		// A single string value is expected to count as one element.
		int nElemCount = device.getPropElementCount(propInfo.strPropName, false, null, null);
		if (nElemCount != 1) {
			m_tt.error("TestCase::XLDevice::getPropElementCount::The return value not expect!");
			return;
		}

		// propInfo is not fetched again, so the check passes only if setProp updates the object it
		// already holds; the new value is 9 bytes long.
		byte[] buf = "valcpycpy".getBytes();
		device.setProp(propInfo.strPropName, buf, buf.length, false, null, null);
		propInfo.updateUpper();
		if (!AlgoCompare.equalsBytes(propInfo.value, buf)) {
			m_tt.error("TestCase::XLDevice::setProp::The setProp method error!");
			return;
		}

		// The buffer is zeroed and reused; getProp must refill it and report 9 through the
		// AtomicInteger out-parameter.
		AlgoReset.resetBytes(buf, (byte) 0);
		AtomicInteger nDataSize = new AtomicInteger();
		device.getProp(propInfo.strPropName, buf, nDataSize, false, null, null);
		if (nDataSize.get() != propInfo.value.length || !AlgoCompare.equalsBytes(propInfo.value, buf)) {
			m_tt.error("TestCase::XLDevice::getProp::The getProp method error!");
			return;
		}

		// Same wait-then-check pattern as create, now on onDelete for the property.
		device.deleteProp(propInfo.strPropName);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if (!m_bPropDelete) {
			m_tt.error("TestCase::XLDevice::createProp::The prop delete failed!");
			return;
		}
		m_bPropDelete = false;
		if (!m_strPropName.equals(propInfo.strPropName)) {
			m_tt.error("TestCase::XLDevice::createProp::The original prop info not equal the call back!");
			return;
		}
		m_strPropName = null;
		// The property listener is removed before the device is deleted.
		device.unlistenProp(m_propCB, null);

		devMgr.deleteDevice(device);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// This flag is the one set by the device's onDelete.
		if (!m_bDevDelete) {
			m_tt.error("TestCase::XLDeviceManager::deleteDevice::The not yet get a onLeave call back!");
			return;
		}
		m_bDevDelete = false;
		// The device listener is removed before release, which comes last.
		devMgr.unlistenDevice(m_devCB);

		devMgr.release();
	}

}
