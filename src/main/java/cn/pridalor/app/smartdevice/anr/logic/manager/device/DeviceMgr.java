/*
 * Manages the user's devices and scenes on top of an XLDeviceManager, which it starts against a
 * per-user database and can stop again. The usual order is initialize, then startDeviceMgrWrap,
 * which moves old local data, may fetch the user's db.zip from cloud storage, then starts the
 * manager and seeds a root device and three preset scenes. stopDeviceMgr and reloadDeviceMgr
 * switch users, and release ends everything. Scenes and plain devices are virtual devices built
 * from typed properties. The manager object is the lock for each call into it, and each node and
 * listener Vector is locked on itself.
 */
package cn.pridalor.app.smartdevice.anr.logic.manager.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoConv;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoMD5;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoUUID;
import cn.pridalor.app.smartdevice.anr.core.utils.FileUtils;
import cn.pridalor.app.smartdevice.anr.core.utils.ZipUtils;
import cn.pridalor.app.smartdevice.anr.logic.LogicControlCenter;
import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;
import cn.pridalor.app.smartdevice.anr.logic.driver.network.NetworkDriver;
import cn.pridalor.app.smartdevice.anr.logic.driver.oss.OSSDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.scene.SceneConstants;
import cn.pridalor.app.smartdevice.anr.logic.manager.scene.SceneNode;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDevice;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDeviceCallBack;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDeviceInfo;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDeviceManager;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDeviceManagerDesc;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLException;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLPropInfo;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class DeviceMgr {
	protected volatile Vector<XLDevice> m_devices;
	
	protected volatile Vector<OnDeviceListener> m_deviceListeners;
	protected volatile Vector<OnSceneListener> m_sceneListeners;
	
	protected volatile Vector<DeviceNode> m_deviceNodes;
	protected volatile Vector<SceneNode> m_sceneNodes;
	
	/**
	 * Root node. stopDeviceMgr sets it to null, and while it is null startDeviceMgr builds a root
	 * device through createRoot.
	 */
	protected DeviceNode m_devNodeRoot;
	/**
	 * Placeholder group node built once in initialize. stopDeviceMgr empties the node list but
	 * puts this node back, so it is the only entry left after a user switch.
	 */
	protected DeviceNode m_devNodeUND;
	
	/**
	 * Also the monitor for all manager calls. Java monitors are reentrant, so nested locks do not
	 * deadlock, for example reloadDeviceMgr calling stopDeviceMgr or startDeviceMgr reaching
	 * createScene.
	 */
	protected XLDeviceManager m_devMgr;
	private DeviceCallBack m_devCB;
	private DeviceSyncHelper m_syncHelper;
	private LogicControlCenter m_lcc;
	private boolean m_bIsInitialized = false;
	
	public DeviceMgr(LogicControlCenter lcc) {
		m_devices = new Vector<XLDevice>(200);
		
		m_deviceListeners = new Vector<OnDeviceListener>(20);
		m_sceneListeners = new Vector<OnSceneListener>(20);
		
		m_deviceNodes = new Vector<DeviceNode>(100);
		m_sceneNodes = new Vector<SceneNode>(100);
		
		m_lcc = lcc;
		m_devMgr = new XLDeviceManager();
		m_devCB = new DeviceCallBack(this);
		m_syncHelper = new DeviceSyncHelper(this);
	}
	
	public interface OnDeviceListener{
		void onEnter(DeviceNode node);
		void onChange(DeviceNode node);
		void onLeave(DeviceNode node);
	}
	
	public interface OnSceneListener{
		void onEnter(SceneNode scene);
		void onChange(SceneNode scene);
		void onLeave(SceneNode scene);
	}
	
	/**
	 * Only a call made while not initialized does work and returns true; a repeated call returns
	 * false. It builds the placeholder virtual group device, with vid[0] set to 2, and starts the
	 * sync helper. It does not start the device manager; startDeviceMgrWrap does that for a given
	 * user.
	 */
	public boolean initialize(){
		boolean bRet = false;
		if( !isInitialized() ){
			XLDeviceInfo devInfo = new XLDeviceInfo();
			devInfo.deviceType = XLDeviceInfo.XL_DEVICE_TYPE.VIRTUAL.value();
			devInfo.vid[0] = 2;
			
			XLDevice dev = new XLDevice();
			dev.setInfo(devInfo);
			
			m_devNodeUND = new DeviceNode(DeviceConstants.XL_DEVICE_TYPE.GROUP, dev);
			synchronized(m_deviceNodes){
				m_deviceNodes.add(m_devNodeUND);
			}
			
			m_syncHelper.initialize();
			m_bIsInitialized = true;
			bRet = true;
		}
		
		return bRet;
	}
	
	/**
	 * Stops the sync helper first, then ends and releases the manager if it was started, ignoring
	 * XLException. The node and device lists are left as they are. Returns false when not
	 * initialized.
	 */
	public boolean release(){
		boolean bRet = false;
		if( isInitialized() ){
			m_syncHelper.release();
			synchronized(m_devMgr){
				if( m_devMgr.isInitialized() ){
					try{
						m_devMgr.end();
						m_devMgr.release();
					}catch(XLException e){
						
					}
				}
			}
			
			m_bIsInitialized = false;
			bRet = true;
		}
		
		return bRet;
	}
	
	public boolean isInitialized(){
		return m_bIsInitialized;
	}
	
	@NonNull
	public void registerDeviceListener(OnDeviceListener listener){
		synchronized(m_deviceListeners){
			if( !m_deviceListeners.contains(listener) ){
				m_deviceListeners.add(listener);
			}
		}
	}
	
	@NonNull
	public void unregisterDeviceListener(OnDeviceListener listener){
		synchronized(m_deviceListeners){
			if( m_deviceListeners.contains(listener) ){
				m_deviceListeners.remove(listener);
			}
		}
	}
	
	@NonNull
	public void registerSceneListener(OnSceneListener listener){
		synchronized(m_sceneListeners){
			if( !m_sceneListeners.contains(listener) ){
				m_sceneListeners.add(listener);
			}
		}
	}
	
	@NonNull
	public void unregisterSceneListener(OnSceneListener listener){
		synchronized(m_sceneListeners){
			if( m_sceneListeners.contains(listener) ){
				m_sceneListeners.remove(listener);
			}
		}
	}
	
	/**
	 * Returns a copy taken under the lock, so callers can iterate it while other threads change
	 * the live list. Changes made to the copy do not reach this manager.
	 */
	public Vector<DeviceNode> getDeviceNodes(){
		synchronized(m_deviceNodes){
			return new Vector<DeviceNode>(m_deviceNodes);
		}
	}
	
	public Vector<SceneNode> getSceneNodes(){
		synchronized(m_sceneNodes){
			return new Vector<SceneNode>(m_sceneNodes);
		}
	}
	
	public XLDeviceCallBack getDeviceCallBack(){
		return m_devCB;
	}
	
	public DeviceSyncHelper getDeviceSyncHelper(){
		return m_syncHelper;
	}
	
	@NonNull
	public XLDevice createScene(String strSceneName, SceneConstants.XL_SCENE_TYPE sceneType){
		return createScene(strSceneName, sceneType, 0, 0);
	}
	
	@NonNull
	public XLDevice createScene(String strSceneName, 
			SceneConstants.XL_SCENE_TYPE sceneType,
			int nDimming,
			int nCoolWarm){
		return createScene(strSceneName, sceneType, nDimming, nCoolWarm, null, null, null);
	}
	
	@NonNull
	public XLDevice createScene(String strSceneName,
			SceneConstants.XL_SCENE_TYPE sceneType,
			int[] sunrise,
			int[] noon,
			int[] sunset){
		return createScene(strSceneName, sceneType, 0, 0, sunrise, noon, sunset);
	}
	
	@NonNull
	public XLDevice createScene(String strSceneName,
			SceneConstants.XL_SCENE_TYPE sceneType,
			int nDimming,
			int nCoolWarm,
			int[] sunrise,
			int[] noon,
			int[] sunset){
		
		// Returns null when the manager has not been started. The lock is dropped before the
		// device is built, and later steps take it again for each manager call.
		synchronized(m_devMgr){
			if( m_devMgr == null ){
				return null;
			}
			
			if( !m_devMgr.isInitialized() ){
				return null;
			}
		}
		
		XLDevice devRet = null;
		
		try{
			// Each scene gets a fresh UUID as its vid. The name is stored as bytes in the platform
			// default charset.
			AlgoUUID uuid = new AlgoUUID();
			uuid.generate();
			
			XLDeviceInfo deviceInfo = new XLDeviceInfo();
			deviceInfo.deviceType = XLDeviceInfo.XL_DEVICE_TYPE.VIRTUAL.value();
			deviceInfo.showName = strSceneName.getBytes();
			deviceInfo.createTime = MainApp.getLcc().getTimeDriver().currentTimeMillis();
			deviceInfo.vid = uuid.toBytes();
			
			synchronized(m_devMgr){
				// Creation has two phases: properties are added to the device between
				// createDeviceBegin and createDeviceEnd.
				devRet = m_devMgr.createDeviceBegin(deviceInfo);
			}
			
			if( devRet != null ){
				// One XLPropInfo is reused for every property, and reset() clears it before the
				// next one is filled.
				XLPropInfo propInfo = new XLPropInfo();
				
				propInfo.view = XLPropInfo.XL_PROP_VIEW.NONE.value();
				propInfo.flag = XLPropInfo.XL_PROP_FLAG.NONE.value();
				propInfo.type = XLPropInfo.XL_PROP_TYPE.N32.value();
				propInfo.right = XLPropInfo.XL_PROP_RIGHT.READ.value();
				propInfo.strPropName = SceneConstants.SCENE_PROP_TYPE;
				propInfo.value = new byte[4];
				// The scene type is read-only and stored as a 4-byte integer by
				// AlgoConv.int2bytes.
				AlgoConv.int2bytes(sceneType.value(), propInfo.value, 0, 4);
				devRet.createProp(propInfo);
				
				propInfo.reset();
				
				propInfo.view = XLPropInfo.XL_PROP_VIEW.NONE.value();
				propInfo.flag = XLPropInfo.XL_PROP_FLAG.NONE.value();
				propInfo.type = XLPropInfo.XL_PROP_TYPE.BOOL.value();
				propInfo.right = XLPropInfo.XL_PROP_RIGHT.READWRITE.value();
				propInfo.strPropName = SceneConstants.SCENE_PROP_STATUS;
				propInfo.value = new byte[1];
				// Status starts as false (0) and is read-write.
				propInfo.value[0] = 0;
				devRet.createProp(propInfo);
				
				// A null sunrise picks the fixed-light form with dimming and cool-warm. Otherwise
				// all three sun points are stored, so noon and sunset must also be non-null and
				// hold at least two entries.
				if( sunrise == null ){
					propInfo.reset();
					
					propInfo.view = XLPropInfo.XL_PROP_VIEW.NONE.value();
					propInfo.flag = XLPropInfo.XL_PROP_FLAG.NONE.value();
					propInfo.type = XLPropInfo.XL_PROP_TYPE.N8.value();
					propInfo.right = XLPropInfo.XL_PROP_RIGHT.READWRITE.value();
					propInfo.strPropName = SceneConstants.SCENE_PROP_DIMMING;
					propInfo.value = new byte[1];
					// Only the low 8 bits are kept: 70 stays 70, while 300 would become 44.
					propInfo.value[0] = (byte)nDimming;
					devRet.createProp(propInfo);
					
					propInfo.reset();
					
					propInfo.view = XLPropInfo.XL_PROP_VIEW.NONE.value();
					propInfo.flag = XLPropInfo.XL_PROP_FLAG.NONE.value();
					propInfo.type = XLPropInfo.XL_PROP_TYPE.N8.value();
					propInfo.right = XLPropInfo.XL_PROP_RIGHT.READWRITE.value();
					propInfo.strPropName = SceneConstants.SCENE_PROP_COOL_WARM;
					propInfo.value = new byte[1];
					propInfo.value[0] = (byte)nCoolWarm;
					devRet.createProp(propInfo);
				}
				else{
					propInfo.reset();
					
					propInfo.view = XLPropInfo.XL_PROP_VIEW.NONE.value();
					propInfo.flag = XLPropInfo.XL_PROP_FLAG.NONE.value();
					propInfo.type = XLPropInfo.XL_PROP_TYPE.N8_ARRAY.value();
					propInfo.right = XLPropInfo.XL_PROP_RIGHT.READWRITE.value();
					propInfo.strPropName = SceneConstants.SCENE_PROP_SUNRISE;
					propInfo.value = new byte[2];
					// Each sun point keeps its first two values, each cut to one byte.
					propInfo.value[0] = (byte)sunrise[0];
					propInfo.value[1] = (byte)sunrise[1];
					devRet.createProp(propInfo);
					
					propInfo.reset();
					
					propInfo.view = XLPropInfo.XL_PROP_VIEW.NONE.value();
					propInfo.flag = XLPropInfo.XL_PROP_FLAG.NONE.value();
					propInfo.type = XLPropInfo.XL_PROP_TYPE.N8_ARRAY.value();
					propInfo.right = XLPropInfo.XL_PROP_RIGHT.READWRITE.value();
					propInfo.strPropName = SceneConstants.SCENE_PROP_NOON;
					propInfo.value = new byte[2];
					propInfo.value[0] = (byte)noon[0];
					propInfo.value[1] = (byte)noon[1];
					devRet.createProp(propInfo);
					
					propInfo.reset();
					
					propInfo.view = XLPropInfo.XL_PROP_VIEW.NONE.value();
					propInfo.flag = XLPropInfo.XL_PROP_FLAG.NONE.value();
					propInfo.type = XLPropInfo.XL_PROP_TYPE.N8_ARRAY.value();
					propInfo.right = XLPropInfo.XL_PROP_RIGHT.READWRITE.value();
					propInfo.strPropName = SceneConstants.SCENE_PROP_SUNSET;
					propInfo.value = new byte[2];
					propInfo.value[0] = (byte)sunset[0];
					propInfo.value[1] = (byte)sunset[1];
					devRet.createProp(propInfo);
				}
				
				synchronized(m_devMgr){
					m_devMgr.createDeviceEnd(devRet);
				}
			}
		}catch(XLException e){
			// Any XLException is reported to Bugly, and the caller gets null, as it does for an
			// unstarted manager.
			CrashReport.postCatchedException(e);
			devRet = null;
		}
		
		return devRet;
	}
	
	@NonNull
	public boolean deleteScene(SceneNode sceneNode){
		// Scenes are devices, so deletion goes through deleteDevice on the scene's device.
		return deleteDevice(sceneNode.getDevice());
	}
	
	@NonNull
	public XLDevice createDevice(String strDeviceName){
		XLDevice device = null;
		synchronized(m_devMgr){
			if( m_devMgr == null ){
				return device;
			}
			
			if( !m_devMgr.isInitialized() ){
				return device;
			}
		}
		
		try{
			AlgoUUID uuid = new AlgoUUID();
			uuid.generate();
			
			XLDeviceInfo deviceInfo = new XLDeviceInfo();
			deviceInfo.deviceType = XLDeviceInfo.XL_DEVICE_TYPE.VIRTUAL.value();
			deviceInfo.showName = strDeviceName.getBytes();
			deviceInfo.createTime = MainApp.getLcc().getTimeDriver().currentTimeMillis();
			deviceInfo.vid = uuid.toBytes();
			
			synchronized(m_devMgr){
				device = m_devMgr.createDevice(deviceInfo);
			}
		}catch(XLException e){
			CrashReport.postCatchedException(e);
		}
	
		return device;
	}
	
	@NonNull
	public boolean deleteDevice(DeviceNode deviceNode){
		return deleteDevice(deviceNode.getDevice());
	}
	
	@NonNull
	public boolean deleteDevice(XLDevice device){
		boolean bRet = false;
		synchronized(m_devMgr){
			if( m_devMgr != null ){
				if( m_devMgr.isInitialized() ){
					try{
						m_devMgr.deleteDevice(device);
						bRet = true;
					}catch(XLException e){
						CrashReport.postCatchedException(e);
					}
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * A non-null oldParent selects the manager's two-argument update, which receives the device's
	 * previous parent; otherwise the plain update is used. Returns false when the manager is not
	 * started or on XLException.
	 */
	public boolean updateDevice(@NonNull XLDevice device, @Nullable XLDevice oldParent){
		boolean bRet = false;
		synchronized(m_devMgr){
			if( m_devMgr != null ){
				if( m_devMgr.isInitialized() ){
					try{
						if( oldParent == null ){
							m_devMgr.updateDevice(device);
						}
						else{
							m_devMgr.updateDevice(device, oldParent);
						}
						bRet = true;
					}catch(XLException e){
						CrashReport.postCatchedException(e);
					}
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Builds a virtual device named "root" with a BOOL property "isNode" set to 1 and returns
	 * whether it was created. It does not assign m_devNodeRoot.
	 */
	private boolean createRoot() {
		boolean bRet = false;

		synchronized (m_devMgr) {
			if (m_devMgr == null)
				return bRet;

			if (!m_devMgr.isInitialized())
				return bRet;
		}

		XLDevice devRet = null;

		try {
			AlgoUUID uuid = new AlgoUUID();
			uuid.generate();

			XLDeviceInfo deviceInfo = new XLDeviceInfo();
			deviceInfo.deviceType = XLDeviceInfo.XL_DEVICE_TYPE.VIRTUAL.value();
			deviceInfo.showName = "root".getBytes();
			deviceInfo.createTime = MainApp.getLcc().getTimeDriver()
					.currentTimeMillis();
			deviceInfo.vid = uuid.toBytes();

			synchronized (m_devMgr) {
				devRet = m_devMgr.createDeviceBegin(deviceInfo);
			}

			if (devRet == null)
				return bRet;

			XLPropInfo propInfo = new XLPropInfo();

			propInfo.view = XLPropInfo.XL_PROP_VIEW.NONE.value();
			propInfo.flag = XLPropInfo.XL_PROP_FLAG.NONE.value();
			propInfo.type = XLPropInfo.XL_PROP_TYPE.BOOL.value();
			propInfo.right = XLPropInfo.XL_PROP_RIGHT.READWRITE.value();
			propInfo.strPropName = "isNode";
			propInfo.value = new byte[1];
			propInfo.value[0] = 1;
			devRet.createProp(propInfo);

			synchronized (m_devMgr) {
				m_devMgr.createDeviceEnd(devRet);
			}
		} catch (XLException e) {
			CrashReport.postCatchedException(e);
			devRet = null;
		}

		if (devRet != null) {
			bRet = true;
		}

		return bRet;
	}
	
	/**
	 * Seeds three preset scenes with empty names: GO_HOME at dimming 70 and cool-warm 20, GO_OUT
	 * at 0 and 0, and REST at 30 and 90. It stops at the first failure and leaves the scenes
	 * already made in place.
	 */
	private boolean createScenePredefine(){
		boolean bRet = false;
		
		if( createScene("", SceneConstants.XL_SCENE_TYPE.GO_HOME, 70, 20) == null ) return bRet;
		if( createScene("", SceneConstants.XL_SCENE_TYPE.GO_OUT, 0, 0) == null ) return bRet;
		if( createScene("", SceneConstants.XL_SCENE_TYPE.REST, 30, 90) == null ) return bRet;
		
		bRet = true;
		return bRet;
	}
	
	@NonNull
	public boolean updateDevice(XLDevice device){
		return updateDevice(device, null);
	}
	
	/**
	 * Does nothing when the manager is not started. Errors go only to the crash report.
	 */
	public void refresh(XLDevice device){
		synchronized(m_devMgr){
			if( m_devMgr != null ){
				if( m_devMgr.isInitialized() ){
					try{
						m_devMgr.refresh(device);
					}catch(XLException e){
						CrashReport.postCatchedException(e);
					}
				}
			}
		}
	}
	
	/**
	 * Returns false when the manager is not started or its save raises XLException.
	 */
	public boolean saveToFile(){
		boolean bRet = false;
		synchronized(m_devMgr){
			if( m_devMgr != null ){
				if( m_devMgr.isInitialized() ){
					try{
						m_devMgr.saveToFile(null);
						bRet = true;
					}catch(XLException e){
						CrashReport.postCatchedException(e);
					}
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Holds the manager lock across stop and start, so no other locked call runs on the manager in
	 * between. It calls startDeviceMgr directly, so a reload does no data move and no cloud
	 * download.
	 */
	public boolean reloadDeviceMgr(String strUsername){
		synchronized(m_devMgr){
			stopDeviceMgr();
			return startDeviceMgr(strUsername);
		}
	}
	
	/**
	 * Does nothing unless the manager was started. Errors from end or release are ignored. The
	 * root, the device list and the scene list are emptied, and the device node list is cut back
	 * to the placeholder node.
	 */
	public void stopDeviceMgr(){
		synchronized(m_devMgr){
			if( m_devMgr.isInitialized() ){
				try{
					m_devMgr.end();
					m_devMgr.release();
				}catch(XLException e){
					
				}
				m_devNodeRoot = null;
				
				synchronized(m_devices){
					m_devices.clear();
				}
				
				synchronized(m_sceneNodes){
					m_sceneNodes.clear();
				}
				
				synchronized(m_deviceNodes){
					m_deviceNodes.clear();
					m_deviceNodes.add(m_devNodeUND);
				}
				
				// Only a hint to the runtime to collect the dropped objects.
				System.gc();
			}
		}
	}
	
	/**
	 * Decides whether to pull the user's db.zip from cloud storage before the manager opens the
	 * local database. It returns true when starting may go on, and false only when an exception
	 * escapes the steps below. When isAirplane or isWiFiLAN reports true, the check is skipped
	 * entirely.
	 */
	private boolean loadUserData(String strUsername){
		boolean bRet = false;
		
		NetworkDriver nwdv = m_lcc.getNetworkDriver();
		if( nwdv.isAirplane(m_lcc.getContext()) || nwdv.isWiFiLAN(m_lcc.getContext()) ){
			bRet = true;
		}else{
			int nRetry = 3;
			
			// All paths are keyed by the MD5 of the user name, and the cloud key is
			// SmartLED/<md5>/db.zip.
			String strUserMD5 = AlgoMD5.getMD54String(strUsername);
			String strBaseline = String.format(Config.PATH_USER_LOCAL_FILE, strUserMD5, "baseline");
			String strUserLocal = String.format(Config.PATH_USER_LOCAL, strUserMD5);
			String strUserCloud = String.format("SmartLED/%s/", strUserMD5);
			long lCurrTime = MainApp.getLcc().getTimeDriver().currentTimeMillis();
			
			RandomAccessFile raf = null;
			try{
				// The baseline file holds two timestamps; the local data is treated as stale
				// when both are older than 30 minutes
				boolean bDel = false;
				if( FileUtils.existFile(strBaseline) ){
					raf = new RandomAccessFile(strBaseline, "rw");
					// A file shorter than 17 bytes, where the etag starts, counts as stale.
					if( (raf.length() != 0L) && (raf.length() >= 17L) ){
						raf.seek(0L);
						long lBaseLine1 = raf.readLong();
						raf.seek(8L);
						long lBaseLine2 = raf.readLong();
						
						// Example with now at 10,000,000 ms: a first stamp of 7,000,000 is
						// 3,000,000 old and a second of 9,000,000 is 1,000,000 old. Only the first
						// exceeds 1,800,000, so the data is kept.
						if( ((lCurrTime - lBaseLine1) > 1800000L) && ((lCurrTime - lBaseLine2) > 1800000L) ){
							bDel = true;
						}
					}
					else{
						bDel = true;
					}
					
					raf.close();
					raf = null;
				}
				else{
					bDel = true;
				}
				
				if( bDel ){
					// Stale data with no cloud copy is kept, and starting goes on. Only when a
					// cloud copy exists are the baseline and the local database deleted and
					// replaced.
					if( LogicControlCenter.OSS.existObject(strUserCloud + "db.zip", 0) == null ){
						bRet = true;
						return bRet;
					}
					
					FileUtils.removeFile(strBaseline);
					FileUtils.removeFile(strUserLocal + "xldevice.db");
				}
				else{
					// With a fresh baseline, a local database present means no download; without
					// one, the cloud copy is fetched if it exists.
					if( FileUtils.existFile(strUserLocal + "xldevice.db") ){
						bRet = true;
						return bRet;
					}
					
					if( LogicControlCenter.OSS.existObject(strUserCloud + "db.zip", 0) == null ){
						bRet = true;
						return bRet;
					}
				}
				
				FileUtils.createPath(strUserLocal);
				OSSDriver.OSSObject ossObject;
				// A failed download is tried again, three tries in all.
				do{
					ossObject = LogicControlCenter.OSS.downloadObject(strUserCloud + "db.zip", 
						strUserLocal + "db.zip");
				}while( ossObject == null && --nRetry > 0 );
				// After three failed tries nRetry is 0, so the else branch still returns true and
				// the manager starts on whatever local data remains.
				if( ossObject != null ){
					ZipUtils.unzip(strUserLocal + "db.zip", strUserLocal);
					FileUtils.removeFile(strUserLocal + "db.zip");
					
					raf = new RandomAccessFile(strBaseline, "rw");
					
					// Only the second stamp, at offset 8, is written here. The download's etag
					// follows from offset 17 in modified UTF-8.
					raf.seek(8L);
					raf.writeLong(lCurrTime);
					
					raf.seek(17L);
					raf.writeUTF(ossObject.etag);
					
					raf.close();
					raf = null;
					
					bRet = true;
				}
				else{
					if( nRetry <= 0 ){
						bRet = true;
					}
				}
			}catch(Exception e){
				
			}finally{
				if( raf != null ){
					// Closes the baseline file if an exception left it open.
					try { raf.close(); } catch (IOException e) { }
				}
			}
		}
		
		return bRet;
	}
	
	private boolean moveUserData(String strUsername){
		boolean bRet = false;
		
		// Version code 10 marks the migration as done; it is stored only after every move has
		// succeeded, so a failed move makes the next start try again. An empty user name has the
		// "Default" folder as its own (startDeviceMgr), so nothing is moved out of it.
		if( m_lcc.getUserSharedPrefs().getVersionCode() >= 10 || AlgoString.isEmpty(strUsername) ){
			bRet = true;
		}
		else{
			// Default's xldevice.db is moved into the user's folder only when the user has none
			// yet, so existing user data is not overwritten. When the target already exists, the
			// move is skipped but the migration still completes.
			String strUserPath = String.format(Config.PATH_USER_LOCAL, AlgoMD5.getMD54String(strUsername));
			if( FileUtils.existPath(strUserPath) || FileUtils.createPath(strUserPath) ){
				String strSrcFile = String.format(Config.PATH_USER_LOCAL_FILE, 
						AlgoMD5.getMD54String("Default"), "xldevice.db");
				String strDstFile = String.format(Config.PATH_USER_LOCAL_FILE, 
						AlgoMD5.getMD54String(strUsername), "xldevice.db");
				if( FileUtils.existFile(strSrcFile) 
						&& !FileUtils.existFile(strDstFile) ){
					if( FileUtils.moveFile(strSrcFile, strDstFile) ){
						// smartled.db is moved only after xldevice.db has moved. If either move
						// fails, the method returns false without setting the version code.
						strSrcFile = String.format(Config.PATH_USER_LOCAL_FILE, 
								"%s", "smartled.db");
						strDstFile = String.format(Config.PATH_USER_LOCAL_FILE, 
								AlgoMD5.getMD54String(strUsername), "smartled.db");
						if( FileUtils.existFile(strSrcFile) 
								&& !FileUtils.existFile(strDstFile) ){
							if( !FileUtils.moveFile(strSrcFile, strDstFile) ){
								return bRet;
							}
						}
					}
					else{
						return bRet;
					}
				}
				
				// Both old folders are removed once the moves have succeeded or were not needed.
				FileUtils.removePath(String.format(Config.PATH_USER_LOCAL, 
						AlgoMD5.getMD54String("Default")));
				FileUtils.removePath(String.format(Config.PATH_USER_LOCAL, 
						"%s"));
				
				m_lcc.getUserSharedPrefs().setVersionCode(10);
				bRet = true;
			}
			else{
				return bRet;
			}
		}
		
		return bRet;
	}
	
	/**
	 * Stops at the first step that returns false. loadUserData receives the raw name, while
	 * startDeviceMgr maps an empty name to Default.
	 */
	public boolean startDeviceMgrWrap(@NonNull String strUsername){
		boolean bRet = false;
		
		if( moveUserData(strUsername) ){
			if( loadUserData(strUsername) ){
				if( startDeviceMgr(strUsername) ){
					bRet = true;
				}
			}
		}
		
		return bRet;
	}
	
	private boolean startDeviceMgr(String strUsername){
		boolean bRet = false;
		
		synchronized(m_devMgr){
			// An empty name opens the shared Default database.
			if( AlgoString.isEmpty(strUsername) ){
				strUsername = "Default";
			}
			
			String strUserPath = String.format(Config.PATH_USER_LOCAL, AlgoMD5.getMD54String(strUsername));
			File fileDbPath = new File(strUserPath);
			// The folder is created before the initialized check, so it exists even when this call
			// returns false.
			fileDbPath.mkdirs();
			
			// Returns false when already started, so switching users needs stopDeviceMgr first, as
			// reloadDeviceMgr does.
			if( m_devMgr.isInitialized() ){
				return bRet;
			}
			
			try{
				XLDeviceManagerDesc devDesc = new XLDeviceManagerDesc();
				devDesc.reset();
				
				devDesc.strDBURL = String.format(Config.PATH_DB_XLDEVICE, AlgoMD5.getMD54String(strUsername));
				// Thread pool bounds given to the manager: at least 20 and at most 50.
				devDesc.nThreadPoolMin = 20;
				devDesc.nThreadPoolMax = 50;
				devDesc.lTimeBase = m_lcc.getTimeDriver().currentTimeMillis();
				
				m_devMgr.initialize(devDesc);
				// Device events go to the shared DeviceCallBack, attached before begin.
				m_devMgr.listenDevice(m_devCB);
				m_devMgr.begin();
			}catch(XLException e){
				return bRet;
			}
			
			// Success is reported even if seeding the root or the preset scenes below fails,
			// because their results are ignored.
			bRet = true;
			// stopDeviceMgr clears m_devNodeRoot, so each start after a stop builds a root device.
			// Presets are created only while the scene list is empty, and that list's lock is held
			// meanwhile.
			if( m_devNodeRoot == null ){
				createRoot();
				synchronized(m_sceneNodes){
					if( m_sceneNodes.size() == 0 ){
						createScenePredefine();
					}
				}
			}
		}
		
		return bRet;
	}
}
