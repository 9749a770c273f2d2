/*
 * Models one node of a device tree and turns each user-level operation into reads and writes of
 * named byte-array properties on an XLDevice. A CHILD node reads and writes its own device through
 * the private get and set helpers. Those helpers run each property call on a shared cached thread
 * pool and wait at most ten seconds for it. Other node types pass most operations down to their
 * children, which must all be CHILD nodes (a RuntimeException is thrown otherwise), and combine
 * the results as averages, any-succeeds or all-succeed rules. Most operations first call isOnline,
 * which checks the network driver before reading the online property. The child list is guarded by
 * synchronizing on the Vector itself, and callers loop over the copy that getChildren returns.
 */
package cn.pridalor.app.smartdevice.anr.logic.manager.device;

import static cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceConstants.XL_DEVICE_TYPE.CHILD;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoConv;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoCopy;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.logic.LogicControlCenter;
import cn.pridalor.app.smartdevice.anr.logic.driver.network.NetworkDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceConstants.XL_DEVICE_TYPE;
import cn.pridalor.app.smartdevice.anr.logic.manager.timer.TimerNode;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDevice;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDeviceInfo;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLException;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLPropInfo;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLPropInfo.XL_PROP_FLAG;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLPropInfo.XL_PROP_RIGHT;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLPropInfo.XL_PROP_TYPE;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLPropInfo.XL_PROP_VIEW;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <p>Title: DeviceNode</p>
 * <p>Description: 设备树节点类</p>
 *
 */
public final class DeviceNode {

	// 属性读写线程池
	private static final ExecutorService m_exec = Executors.newCachedThreadPool(new LogicControlCenter.MyThreadFactory("DeviceNode"));
	
	/**
	 * Only stored and returned through isChecked and setChecked; nothing else in this class reads
	 * it.
	 */
	private boolean m_isChecked = false;						// 是否被校准
	
	/**
	 * The CHILD default is always overwritten by the constructor; every dispatch below compares
	 * against CHILD, so any other value means "pass the call down to the children".
	 */
	private DeviceConstants.XL_DEVICE_TYPE m_type = CHILD;		// 设备类型
	/**
	 * A null device is what isDestroyed reports, and then get and set return null or false without
	 * any I/O. It is also the lock object in setParentDevice, getShowName, setShowName and
	 * setTimerInternal, so those throw NullPointerException on a destroyed node.
	 */
	private XLDevice m_device = null;							// 设备对象
	private DeviceNode m_parentNode = null;						// 父节点对象
	/**
	 * Held only through getCloneNode and setCloneNode; no method here reads it.
	 */
	private DeviceNode m_cloneNode = null;						// 克隆节点
	private String m_strShowName = "";							// 用户自定义设备名
	/**
	 * Plain flag with no effect inside this class; setParentNode does not set it.
	 */
	private boolean m_bIsParentChanged = false;					// 设备父亲节点改变标志
	/**
	 * Every read and write in this class synchronizes on this Vector, so compound steps such as
	 * check-then-add in addChild happen atomically.
	 */
	private volatile Vector<DeviceNode> m_children = new Vector<>(20);				// 子节点列表
	
	/**
	 * 
	 * <p>Title: </p>
	 * <p>Description: 构造函数</p>
	 * @param type
	 * @param device
	 */
	public DeviceNode(XL_DEVICE_TYPE type, XLDevice device) {
		
		// m_device must be assigned before getShowName runs, because getShowName reads it; a null
		// device therefore yields a null show name instead of an exception.
		m_type = type;
		m_device = device;
		m_strShowName = getShowName();
	}
	
	/**
	 * 
	 * @Description: （设备）是否析构
	 * @return
	 */
	private boolean isDestroyed() {
		
		// Used only by get, set and getShowName; the other methods reach m_device directly.
		return (m_device == null);
	}
	
	/**
	 * 
	 * @Description: 获得类型
	 * @return
	 */
	public XL_DEVICE_TYPE getType() {
		
		return m_type;
	}
	
	/**
	 * 
	 * @Description: 获得设备
	 * @return
	 */
	public XLDevice getDevice() {
		
		return m_device;
	}
	
	/**
	 * 
	 * @Description: 获得子节点数量
	 * @return
	 */
	public int getChildCount() {
		
		synchronized (m_children) {
			return m_children.size();
		}
	}
	
	/**
	 * 
	 * @Description: 获得子节点列表
	 * @return
	 */
	public Vector<DeviceNode> getChildren() {
		
		synchronized (m_children) {
			// Returns a snapshot, so the fan-out loops can call into children for seconds without
			// holding this lock. Children added or removed after the copy do not appear in it.
			return new Vector<>(m_children);
		}
	}
	
	/**
	 * 
	 * @Description: 是否存在子节点
	 * @param deviceNode
	 * @return
	 */
	public boolean existChild(DeviceNode deviceNode) {
		
		synchronized (m_children) {
			return m_children.contains(deviceNode);
		}
	}
	
	/**
	 * 
	 * @Description: 添加子节点
	 * @param devNode
	 * @return
	 */
	public DeviceNode addChild(DeviceNode devNode) {
		
		synchronized (m_children) {

			// Adding a node that is already present is a no-op; the node is returned either way so
			// calls can be chained.
			if (!m_children.contains(devNode)) {

				m_children.add(devNode);
			}
			
			return this;
		}
	}

	/**
	 * 
	 * @Description: 移除子节点(通过节点对象)
	 * @param devNode
	 * @return
	 */
	public DeviceNode removeChild(DeviceNode devNode) {
		
		synchronized (m_children) {

			// Removing a node that is not in the list has no effect and raises no error.
			m_children.remove(devNode);
			
			return this;
		}
	}
	
	/**
	 * 
	 * @Description: 移除子节点(通过节点索引)
	 * @param position
	 * @return
	 */
	public DeviceNode removeChild(int position) {
		
		synchronized (m_children) {

			// Vector.remove(int) throws ArrayIndexOutOfBoundsException when position is outside
			// 0..size-1.
			m_children.remove(position);
			
			return this;
		}
	}
	
	/**
	 * 
	 * @Description: 移除所有子节点
	 * @return
	 */
	public DeviceNode removeChildren() {
		
		synchronized (m_children) {

			m_children.clear();
			
			return this;
		}
	}
	
	/**
	 * 
	 * @Description: 添加所有子节点
	 * @param deviceNode
	 * @return
	 */
	public DeviceNode addChildren(DeviceNode deviceNode) {
		
		synchronized (m_children) {

			// Holds this list's lock while getChildren takes the other node's lock. There is no
			// duplicate check as in addChild, so a child both nodes share ends up in this list
			// twice.
			m_children.addAll(deviceNode.getChildren());
			
			return this;
		}
	}
	
	/**
	 * 
	 * @Description: 获得父节点
	 * @return
	 */
	public DeviceNode getParentNode() {
		
		return m_parentNode;
	}

	/**
	 * 
	 * @Description: 设置父节点
	 * @param devNode
	 */
	public void setParentNode(DeviceNode devNode) {
		
		// Changes only the tree link; setParentDevice also updates the device's own parent.
		m_parentNode = devNode;
	}
	
	/**
	 * 
	 * @Description: 设置父亲是否改变
	 * @param bChanged
	 */
	public void setParentChanged(boolean bChanged) {
		
		m_bIsParentChanged = bChanged;
	}

	/**
	 * 
	 * @Description: （设备）父亲是否发生了变化
	 * @return
	 */
	public boolean isParentChanged() {
		
		return m_bIsParentChanged;
	}

	/**
	 * 
	 * @Description: 获得克隆节点
	 * @return
	 */
	public DeviceNode getCloneNode() {
		
		return m_cloneNode;
	}

	/**
	 * 
	 * @Description: 设置克隆节点
	 * @param devNode
	 */
	public void setCloneNode(DeviceNode devNode) {
		
		m_cloneNode = devNode;
	}

	/**
	 * 
	 * @Description: 获取是否被校准
	 * @return
	 */
	public boolean isChecked() {
		
		return m_isChecked;
	}

	/**
	 * @Description: 设置是否被校准
	 * @param isChecked
	 */
	public void setChecked(boolean isChecked) {
		
		this.m_isChecked = isChecked;
	}
	
	/**
	 * 
	 * @Description: 设置父节点
	 * @param devNodeParent
	 */
	@NonNull
	public void setParentDevice(DeviceNode devNodeParent) {
		
		// Locking m_device keeps the tree link and the device parent consistent with the other
		// locked sections. A null devNodeParent throws NullPointerException at the getParentNode
		// call.
		synchronized (m_device) {

			m_parentNode = devNodeParent;
			// When the new parent is itself a root (it has no parent), the device gets a null
			// parent. Only parents deeper in the tree pass their XLDevice down, so a node directly
			// under the root has no device parent.
			if (devNodeParent.getParentNode() == null) {
				
				m_device.setParent(null);
			}
			else {
				
				m_device.setParent(devNodeParent.getDevice());
			}
		}
	}
	
	/**
	 * 
	 * @Description: 是否在线
	 * @return
	 */
	public boolean isOnline() {
		
		boolean bRet = false;
		
		// Without a network connection every node reports offline, and no property read is
		// attempted.
		NetworkDriver nwdv = MainApp.getLcc().getNetworkDriver();
		if (nwdv.isConnected(MainApp.getLcc().getContext())) {

			if (m_type == CHILD) {

				byte[] value = get(DeviceConstants.CMN_PROP_ONLINE);
				// A missing or empty online property leaves the result false. Otherwise any
				// non-zero first byte means online, so the value is treated as a flag field and
				// not as a single 0/1.
				if (null == value || 0 == value.length) {
					
				}
				else if (value[0] == 0) {
					
					bRet = false;
				}
				else {
					
					bRet = true;
				}
			}
			else if (getChildCount() != 0) {
				
				// A non-CHILD node is online when any child is. The loop stops at the first online
				// child, so the type check covers only the children visited up to that point.
				Vector<DeviceNode> childNodes = getChildren();
				for (DeviceNode childNode : childNodes) {
					
					if (childNode.getType() != CHILD) {
						
						throw new RuntimeException("[DeviceNode.isOnline][Error][Type error!]");
					}
					
					if (childNode.isOnline()) {

						bRet = true;
						break;
					}
				}
			}
		}

		return bRet;
	}
	
	/**
	 * 设置离线
	 */
	public boolean setOffline() {
		
		boolean bRet = false;
		
		if (m_type == CHILD) {

			// Writes the value that isOnline reads as offline: a single zero byte. There is no
			// network check here, unlike isOnline.
			byte[] value = new byte[] {0}; 

			bRet = set(DeviceConstants.CMN_PROP_ONLINE, value);
		}
		else if (getChildCount() != 0) {
			Vector<DeviceNode> childNodes = getChildren();
			// The loop returns true as soon as one child accepts the write, and children after it
			// are not visited.
			for (DeviceNode childNode : childNodes) {
				
				if (childNode.getType() != CHILD) {
					
					throw new RuntimeException("[DeviceNode.setOffline][Error][Type error!]");
				}
				
				if (childNode.setOffline()) {

					bRet = true;
					break;
				}
			}
		}

		return bRet;
	}

	/**
	 * 
	 * @Description: 是否为本地连接
	 * @return
	 */
	public boolean isNative() {
		
		boolean bRet = false;
		
		NetworkDriver nwdv = MainApp.getLcc().getNetworkDriver();
		// Only a WiFi connection counts here, whereas isOnline accepts any connection reported by
		// the driver.
		if (nwdv.isWiFiConnected(MainApp.getLcc().getContext())) {
			
			if (m_type == CHILD) {

				byte[] value = get(DeviceConstants.CMN_PROP_ONLINE);
				if (null == value || 0 == value.length) {
					
				}
				else if ((value[0] & DeviceConstants.XL_ONLINE_TYPE.NATIVE.value()) == DeviceConstants.XL_ONLINE_TYPE.NATIVE.value()) {
					
					bRet = true;
				}
				else {
					
					bRet = false;
				}
			}
			else if (getChildCount() != 0) {
				
				Vector<DeviceNode> childNodes = getChildren();
				for (DeviceNode childNode : childNodes) {
					
					if (childNode.getType() != CHILD) {
						
						throw new RuntimeException("[DeviceNode.isNative][Error][Type error!]");
					}
					
					// For a non-CHILD node the children are checked with isOnlyNative, not
					// isNative, so a child that is native and also remote does not make the parent
					// native.
					if (childNode.isOnlyNative()) {

						bRet = true;
						break;
					}
				}
			}
		}
		
		return bRet;
	}

	/**
	 * 
	 * @Description: 是否为纯本地连接
	 * @return
	 */
	public boolean isOnlyNative() {
		
		boolean bRet = false;
		
		NetworkDriver nwdv = MainApp.getLcc().getNetworkDriver();
		if (nwdv.isWiFiConnected(MainApp.getLcc().getContext())) {
			
			if (m_type == CHILD) {

				byte[] value = get(DeviceConstants.CMN_PROP_ONLINE);
				if (null == value || 0 == value.length) {
					
				}
				else if (value[0] == DeviceConstants.XL_ONLINE_TYPE.NATIVE.value()) {
					
					bRet = true;
				}
				else {
					
					bRet = false;
				}
			}
			else if (getChildCount() != 0) {

				Vector<DeviceNode> childNodes = getChildren();
				for (DeviceNode childNode : childNodes) {
					
					if (childNode.getType() != CHILD) {
						
						throw new RuntimeException("[DeviceNode.isNative][Error][Type error!]");
					}
					
					if (childNode.isOnlyNative()) {

						bRet = true;
						break;
					}
				}
			}
		}
		
		return bRet;
	}

	/**
	 * 
	 * @Description: 是否为纯远程连接
	 * @return
	 */
	public boolean isOnlyRemote() {

		boolean bRet = false;

		NetworkDriver nwdv = MainApp.getLcc().getNetworkDriver();
		if (nwdv.isConnected(MainApp.getLcc().getContext())) {

			if (m_type == DeviceConstants.XL_DEVICE_TYPE.CHILD) {

				byte[] value = get(DeviceConstants.CMN_PROP_ONLINE);
				if (null == value || 0 == value.length) {

				}
				else if (value[0] == DeviceConstants.XL_ONLINE_TYPE.REMOTE.value()) {

					bRet = true;
				}
				else {

					bRet = false;
				}
			}
			else if (getChildCount() != 0) {

				// The opposite of the other aggregates: it starts true and needs every child to be
				// only remote. The loop stops at the first child that is not, and a node with no
				// children stays false.
				bRet = true;
				Vector<DeviceNode> childNodes = getChildren();
				for (DeviceNode childNode : childNodes) {

					if (childNode.getType() != DeviceConstants.XL_DEVICE_TYPE.CHILD) {

						throw new RuntimeException("[DeviceNode.isNative][Error][Type error!]");
					}

					if (!childNode.isOnlyRemote()) {

						bRet = false;
						break;
					}
				}
			}
		}

		return bRet;
	}

	/**
	 * 
	 * @Description: 获得BSSID
	 * @return
	 */
	public String getBssid() {
		
		String strRet = null;
		
		if (m_type == CHILD) {
			
			byte[] value = get(DeviceConstants.CMN_PROP_BSSID);
			if (null == value || 0 == value.length) {
				
			}
			else {

				// The last byte is dropped as a terminator. The string is decoded with the
				// platform default charset, and a one-byte value gives an empty string.
				strRet = new String(value, 0, value.length - 1);
			}
		}
		
		return strRet;
	}
	
	/**
	 * 获取unknown名字
	 */
	public String getUnknownName(Context context) {
		
		String strShowName = context.getResources().getString(R.string.cmn_widget_offlineName);
		String strBssid = getBssid();

		if (null != strBssid) {
			
			// Keeps everything after the first nine characters and removes the colons. A BSSID
			// written as AA:BB:CC:DD:EE:FF becomes DDEEFF, giving "name(DDEEFF)". A BSSID shorter
			// than nine characters throws StringIndexOutOfBoundsException.
			strBssid = strBssid.substring(9);
			strBssid = strBssid.replaceAll(":", "");

			strShowName = strShowName + "(" + strBssid + ")";
		}

		return strShowName;
	}
	
	/**
	 * 
	 * @Description: 获得用户自定义设备名
	 * @return
	 */
	public String getShowName() {
		
		String strRet = null;

		if (!isDestroyed()) {

			try {

				// Reads under the device lock. Any XLException or decoding failure is swallowed,
				// so null means either no device, no info, or a failed read.
				synchronized (m_device) {
					
					XLDeviceInfo deviceInfo = m_device.getInfo();
					if (deviceInfo != null) {
						
						strRet = new String(deviceInfo.showName, "utf-8");
					}
				}
			}
			catch (XLException e) {
				
			}
			catch (UnsupportedEncodingException e) {
				
			}
		}
		
		return strRet;
	}

	/**
	 * 
	 * @Description: 设置用户自定义设备名
	 * @param strShowName
	 * @return
	 */
	public boolean setShowName(String strShowName) {
		
		boolean bRet = false;
		
		if (m_type == CHILD) {

			// A CHILD has to be online and accept the nickname write before the local info is
			// touched. If either step fails, the stored name stays unchanged.
			if (!isOnline()) {
				
				return bRet;
			}

			// The device gets the platform-default encoding plus a zero terminator, while the
			// local copy below is stored as UTF-8. The two match only when the default charset is
			// UTF-8 or the name is ASCII.
			byte[] bytes = strShowName.getBytes();

			byte[] value = new byte[bytes.length + 1];  
			value[bytes.length] = 0;

			AlgoCopy.copyBytes(value, bytes, bytes.length);  
			
			bRet = set(DeviceConstants.SLED_PROP_NICKNAME, value);
			if (!bRet) {
				
				return bRet;
			}
		}

		// Non-CHILD nodes skip the device write entirely and only update their local info record.
		try {
			
			synchronized (m_device) {

				XLDeviceInfo deviceInfo = m_device.getInfo();
				if (deviceInfo != null) {
					
					deviceInfo.showName = strShowName.getBytes("utf-8");
					// Each change is saved with updateLower after the new name is set on the info
					// object.
					deviceInfo.updateLower();
					
					bRet = true;
				}
			}
		}
		catch (XLException e) {
			
		}
		catch (UnsupportedEncodingException e) {
			
		}
		
		return bRet;
	}

	/**
	 * 
	 * @Description: 开关状态
	 * @return
	 */
	public boolean isSwitch() {

		boolean bRet = false;

		if (isOnline()) {
			
			if (m_type == CHILD) {
				
				// Any non-zero first byte means on; a missing value reads as off.
				byte[] value = get(DeviceConstants.SLED_PROP_SWITCH);
				if (null == value || 0 == value.length) {
					
				}
				else if (value[0] == 0x00) {

					bRet = false;
				}
				else {

					bRet = true;
				}
			}
			else if (getChildCount() != 0) {
				
				Vector<DeviceNode> childNodes = getChildren();
				for (DeviceNode childNode : childNodes) {
					
					if (childNode.getType() != CHILD) {
						
						throw new RuntimeException("[DeviceNode.isSwitch][Error][Type error!]");
					}
					
					// A non-CHILD node reports on when any online child is on. The loop ends at
					// the first child that is on, and every child checks isOnline again inside
					// isSwitch.
					if (childNode.isOnline()) {

						bRet = childNode.isSwitch();
						if (bRet) {
							
							break;
						}
					}
				}
			}
		}

		return bRet;
	}
	
	/**
	 * 
	 * @Description: 设置开关
	 * @param bOn
	 * @return
	 */
	public boolean setSwitch(boolean bOn) {

		boolean bRet = false;
		
		if (isOnline()) {
			
			if (m_type == CHILD) {
				
				byte[] value = new byte[1];
				value[0] = (byte) (bOn ? 0x01 : 0x00);
				
				bRet = set(DeviceConstants.SLED_PROP_SWITCH, value);
				if (bRet) {
					
					// The device manager callback is notified only after the device accepted the
					// write, so listeners never see a switch change that did not happen.
					MainApp.getLcc().getDeviceMgr().getDeviceCallBack().onChange(m_device);
				}
			}
			else if (getChildCount() != 0) {
				
				boolean bOnRet = false;
				boolean bOffRet = true;
				int nCount = 0;

				Vector<DeviceNode> childNodes = getChildren();
				for (DeviceNode childNode : childNodes) {
					
					if (childNode.getType() != CHILD) {
						
						throw new RuntimeException("[DeviceNode.setSwitch][Error][Type error!]");
					}

					if (childNode.isOnline()) {

						boolean b = childNode.setSwitch(bOn);
						// Switching on succeeds if any online child succeeds, and switching off
						// needs every online child to succeed. For example, with three online
						// children and one failure, off returns false while on returns true. With
						// no online children nCount stays 0 and the result is false.
						if (b && bOn) {
							
							bOnRet = true;
						}

						if (!b && !bOn) {
							
							bOffRet = false;
						}
						
						nCount++;
					}
				}
				
				if (0 != nCount) {

					if (bOn) {
						
						bRet = bOnRet;
					}
					else {
						
						bRet = bOffRet;
					}
				}
			}
		}
		
		return bRet;
	}

	/**
	 * 
	 * @Description: 获得亮暗值
	 * @return
	 */
	public int getDimming() {

		int nRet = 0;
		
		if (isOnline()) {
			
			if (m_type == CHILD) {
				
				// A CHILD that is switched off reports 0 without reading the dimming property.
				if (isSwitch()) {
					
					byte[] value = get(DeviceConstants.SLED_PROP_DIMMING);
					if (null == value || 0 == value.length) {
						
					}
					else {
						
						// The byte is read as unsigned (0..255) by masking with 0xff.
						nRet = value[0] & 0xff;
					}
				}
			}
			else if (getChildCount() != 0) {
				
				int nDimming = 0;
				int nCount = 0;

				Vector<DeviceNode> childNodes = getChildren();
				for (DeviceNode childNode : childNodes) {
					
					if (childNode.getType() != CHILD) {
						
						throw new RuntimeException("[DeviceNode.getDimming][Error][Type error!]");
					}
					
					// Only children that are online and switched on take part, so switched-off
					// lamps do not pull the average down.
					if (childNode.isOnline() && childNode.isSwitch()) {

						int n = childNode.getDimming(); 
						if (n == -1) {
							n = 0;
						}

						nDimming += n;
						nCount++;
					}
				}
				
				if (0 != nCount) {
					
					// Integer average, raised to 1 when some child is lit but the result rounds to
					// 0. For example, children at 1, 0 and 0 give 1/3 = 0, which is reported as 1.
					nRet = nDimming / nCount;
					if (nDimming > 0 && nRet == 0) {

						nRet = 1;
					}
				}
			}
		}
		
		return nRet;
	}
	
	/**
	 * 
	 * @Description: 设置亮暗值
	 * @param nDimming
	 * @return
	 */
	public boolean setDimming(int nDimming) {

		boolean bRet = false;
		
		// Values outside 0..100 are rejected before any I/O, so the byte cast below never wraps.
		if (nDimming < 0 || nDimming > 100) {
			
			return bRet;
		}

		if (isOnline()) {

			if (m_type == CHILD) {
				
				byte[] value = new byte[1];
				value[0] = (byte) nDimming;
				
				bRet = set(DeviceConstants.SLED_PROP_DIMMING, value);
				if (bRet) {
					
					MainApp.getLcc().getDeviceMgr().getDeviceCallBack().onChange(m_device);
				}
			}
			else if (getChildCount() != 0) {
				
				boolean bZero = true;
				boolean bPositive = false;
				int nCount = 0;

				Vector<DeviceNode> childNodes = getChildren();
				for (DeviceNode childNode : childNodes) {
					
					if (childNode.getType() != CHILD) {
						
						throw new RuntimeException("[DeviceNode.setDimming][Error][Type error!]");
					}
					
					if (childNode.isOnline()) {

						boolean b = childNode.setDimming(nDimming);
						// Same rule as setSwitch: a positive level succeeds if any online child
						// accepts it, and a level of 0 needs all online children to accept it.
						// With no online children the result is false.
						if (b && nDimming > 0) {
							
							bPositive = true;
						}

						if (!b && nDimming == 0) {
							
							bZero = false;
						}
						
						nCount++;
					}
				}
				
				if (0 != nCount) {

					if (nDimming > 0) {
						
						bRet = bPositive;
					}
					else {
						
						bRet = bZero;
					}
				}
			}
		}
		
		return bRet;
	}

	/**
	 * 
	 * @Description: 获得冷暖值
	 * @return
	 */
	public int getCoolWarm() {

		int nRet = 0;
		
		if (isOnline()) {
			
			if (m_type == CHILD) {
				
				if (isSwitch()) {

					byte[] value = get(DeviceConstants.SLED_PROP_COOL_WARM);
					if (null == value || 0 == value.length) {
						
					}
					else {
						
						// Unsigned read with 0xff, the same as getDimming.
						nRet = value[0] & 0xff;
					}
				}
			}
			else if (getChildCount() != 0) {
				
				int nCoolWarm = 0;
				int nCount = 0;

				Vector<DeviceNode> childNodes = getChildren();
				for (DeviceNode childNode : childNodes) {
					
					if (childNode.getType() != CHILD) {
						
						throw new RuntimeException("[DeviceNode.getCoolWarm][Error][Type error!]");
					}
					
					if (childNode.isOnline() && childNode.isSwitch()) {

						int n = childNode.getCoolWarm(); 
						if (n == -1) {
							n = 0;
						}

						nCoolWarm += n;
						nCount++;
					}
				}
				
				if (0 != nCount) {
					
					// Same rounding as getDimming: two lit children at 1 and 0 give 1/2 = 0, which
					// is reported as 1.
					nRet = nCoolWarm / nCount;
					if (nCoolWarm > 0 && nRet == 0) {

						nRet = 1;
					}
				}
			}
		}
		
		return nRet;
	}
	
	/**
	 * 
	 * @Description: 设置冷暖值
	 * @param nCoolWarm
	 * @return
	 */
	public boolean setCoolWarm(int nCoolWarm) {

		boolean bRet = false;
		
		// Range 0..100, checked before any I/O.
		if (nCoolWarm < 0 || nCoolWarm > 100) {
			
			return bRet;
		}

		if (isOnline()) {
			
			if (m_type == CHILD) {
				
				byte[] value = new byte[1];
				value[0] = (byte) nCoolWarm;
				
				bRet = set(DeviceConstants.SLED_PROP_COOL_WARM, value);
				if (bRet) {
					
					MainApp.getLcc().getDeviceMgr().getDeviceCallBack().onChange(m_device);
				}
			}
			else if (getChildCount() != 0) {

				boolean bZero = true;
				boolean bPositive = false;
				int nCount = 0;

				Vector<DeviceNode> childNodes = getChildren();
				for (DeviceNode childNode : childNodes) {
					
					if (childNode.getType() != CHILD) {
						
						throw new RuntimeException("[DeviceNode.setCoolWarm][Error][Type error!]");
					}
					
					if (childNode.isOnline()) {

						boolean b = childNode.setCoolWarm(nCoolWarm);
						// Positive values need any online child to succeed, and 0 needs all of
						// them to succeed.
						if (b && nCoolWarm > 0) {
							
							bPositive = true;
						}

						if (!b && nCoolWarm == 0) {
							
							bZero = false;
						}
						
						nCount++;
					}
				}
				
				if (0 != nCount) {

					if (nCoolWarm > 0) {
						
						bRet = bPositive;
					}
					else {
						
						bRet = bZero;
					}
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * 
	 * @Description: 获取亮暗具体值
	 * @param nDimming
	 * @param nCoolWarm
	 * @return
	 */
	public boolean getDimmingMore(AtomicInteger nDimming, AtomicInteger nCoolWarm) {

		boolean bRet = false;
		
		if (isOnline()) {
			
			if (m_type == CHILD) {
				
				if (isSwitch()) {
					
					byte[] value = get(DeviceConstants.SLED_PROP_DIMMING_MORE);
					if (null == value || 0 == value.length) {
						
					}
					else {
						
						// The property holds JSON text with integer fields "dimming" and
						// "coolWarm". Parse failures and missing fields leave the holders
						// untouched and return false.
						String str = new String(value);
						try {
							
							JSONObject jsonObj = new JSONObject(str);
							
							nDimming.set(jsonObj.getInt("dimming"));
							nCoolWarm.set(jsonObj.getInt("coolWarm"));
						
							bRet = true;
						}
						catch (JSONException e) {
							
						}
					}
				}
			}
			else if (getChildCount() != 0) {
				
				int nDimmingTotal = 0;
				int nCoolWarmTotal = 0;
				int nCount = 0;

				Vector<DeviceNode> childNodes = getChildren();
				for (DeviceNode childNode : childNodes) {
					
					if (childNode.getType() != CHILD) {
						
						throw new RuntimeException("[DeviceNode.getDimmingMore][Error][Type error!]");
					}
					
					if (childNode.isOnline() && childNode.isSwitch()) {

						
						// Each child writes into the caller's own holders, and the totals are read
						// back from them. A child that fails still counts in nCount. For example,
						// two lit children where one reports 80/40 and the other fails give
						// averages of 40/20.
						boolean b = childNode.getDimmingMore(nDimming, nCoolWarm);
						if (b) {

							nDimmingTotal += nDimming.get();
							nCoolWarmTotal += nCoolWarm.get();
						}
						nCount++;
					}
				}
				
				if (0 != nCount) {
					
					int nDimmingAverage = nDimmingTotal / nCount;
					if (nDimmingTotal > 0 && nDimmingAverage == 0) {

						nDimmingAverage = 1;
					}

					nDimming.set(nDimmingAverage);
					

					int nCoolWarmAverage = nCoolWarmTotal / nCount;
					if (nCoolWarmTotal > 0 && nCoolWarmAverage == 0) {

						nCoolWarmAverage = 1;
					}

					nCoolWarm.set(nCoolWarmAverage);

					// True whenever at least one lit child was visited, even if none of them
					// returned values; both holders then hold 0.
					bRet = true;
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * 
	 * @Description: 设置亮暗具体值
	 * @param nDimming
	 * @param nCoolWarm
	 * @return
	 */
	public boolean setDimmingMore(int nDimming, int nCoolWarm) {

		boolean bRet = false;
		
		// Only nCoolWarm is range-checked; nDimming is sent as given.
		if (nCoolWarm < 0 || nCoolWarm > 100) {
			
			return bRet;
		}

		if (isOnline()) {
			
			if (m_type == CHILD) {

				try {
					
					JSONObject jsonObj = new JSONObject();
					// Both numbers are written as JSON strings, not JSON numbers.
					jsonObj.put("dimming", String.valueOf(nDimming));
					jsonObj.put("coolWarm", String.valueOf(nCoolWarm));
					
					byte[] bytes = jsonObj.toString().getBytes();

					// The extra byte stays zero from array initialization and serves as the
					// terminator that the readers strip.
					byte[] value = new byte[bytes.length + 1];  
					
					AlgoCopy.copyBytes(value, bytes, bytes.length);  

					bRet = set(DeviceConstants.SLED_PROP_DIMMING_MORE, value);
				}
				catch (JSONException e) {
				}
			}
			else if (getChildCount() != 0) {
				
				boolean bZero = true;
				boolean bPositive = false;
				int nCount = 0;

				Vector<DeviceNode> childNodes = getChildren();
				for (DeviceNode childNode : childNodes) {
					
					if (childNode.getType() != CHILD) {
						
						throw new RuntimeException("[DeviceNode.setDimmingMore][Error][Type error!]");
					}
					
					if (childNode.isOnline()) {

						boolean b = childNode.setDimmingMore(nDimming, nCoolWarm);
						// The group result depends on nCoolWarm, not nDimming. A positive
						// cool/warm needs any online child to succeed, and 0 needs all of them.
						if (b && nCoolWarm > 0) {
							
							bPositive = true;
						}

						if (!b && nCoolWarm == 0) {
							
							bZero = false;
						}
						
						nCount++;
					}
				}

				if (0 != nCount) {

					if (nCoolWarm > 0) {
						
						bRet = bPositive;
					}
					else {
						
						bRet = bZero;
					}
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * @Description: 设置太阳能渐近渐远模式
	 * @param strJSON
	 * @return
	 */
	@NonNull
	public boolean setSunMode(String strJSON) {

		boolean bRet = false;

		if (!isOnline()) {

			return bRet;
		}

		// strJSON is not parsed or checked. The call is sent to this node's own device whatever
		// its type, without passing it down to children. A null string throws
		// NullPointerException.
		byte[] bytes = strJSON.getBytes();
		byte[] value = new byte[bytes.length + 1];
		AlgoCopy.copyBytes(value, bytes, bytes.length);

		bRet = set(DeviceConstants.SLED_PROP_SUN_MODE, value);

		return bRet;
	}
	
	/**
	 * 
	 * @Description: 获取路由信息
	 * @return
	 */
	public String getRouteInfo() {

		String strRet = null;
		
		if (!isOnline()) {

			return strRet;
		}

		if (m_type == CHILD) {
			
			byte[] value = get(DeviceConstants.SLED_PROP_ROUTE_INFO);
			if (null == value || 0 == value.length) {
				
			}
			else {

				// CHILD only; the trailing terminator byte is dropped, and non-CHILD nodes return
				// null.
				strRet = new String(value, 0, value.length - 1);
			}
		}
		
		return strRet;
	}

	/**
	 * 
	 * @Description: 设置路由信息
	 * @param strRouter
	 * @return
	 */
	public boolean setRouteInfo(String strRouter) {
		
		boolean bRet = false;
		
		if (!isOnline()) {

			return bRet;
		}

		if (m_type == CHILD) {

			byte[] value;
			// An empty route (as AlgoString.isEmpty defines it) is sent as an empty payload to the
			// clear-route property, not as an empty route string.
			if (AlgoString.isEmpty(strRouter)) {

				value = new byte[0];
				bRet = set(DeviceConstants.SLED_PROP_CLEAR_ROUTE, value);
			}
			else {

				byte[] bytes = strRouter.getBytes();
				value = new byte[bytes.length + 1];  

				AlgoCopy.copyBytes(value, bytes, bytes.length);
				bRet = set(DeviceConstants.SLED_PROP_ROUTE_INFO, value);
			}
		}
		else if (getChildCount() != 0) {
			
			// Every online child must succeed; offline children are skipped and do not count, and
			// no online children gives false.
			bRet = true;
			int nCount = 0;

			Vector<DeviceNode> childNodes = getChildren();
			for (DeviceNode childNode : childNodes) {
				
				if (childNode.getType() != CHILD) {
					
					throw new RuntimeException("[DeviceNode.setRouteInfo][Error][Type error!]");
				}
				
				if (childNode.isOnline()) {

					if (!childNode.setRouteInfo(strRouter)) {
						
						bRet = false;
					}
					nCount++;
				}
			}
			
			if (0 == nCount) {
				
				bRet = false;
			}
		}

		return bRet;
	}

	/**
	 * @Description: 获取当前WiFi模式
	 * @return
	 */
	public int getWiFiMode() {
        
		int nRet = 0;
		
		// The stored byte is one more than the mode used by callers. Offline, non-CHILD or
		// missing-value cases return -1, and a stored 1 returns mode 0.
		if (!isOnline() || m_type != CHILD)
			return --nRet;

		byte[] value = get(DeviceConstants.SLED_PROP_WIFI_MODE);
		if (null == value || 0 == value.length) {
			
		}
		else {

			nRet = value[0] & 0xff;
		}

		return --nRet;
	}

	/**
	 * @Description: 设置WiFi模式
	 * @param nMode
	 * @return
	 */
	public boolean setWiFiMode(int nMode) {
		
		boolean bRet = false;

		if (!isOnline() || m_type != CHILD)
			return bRet;

		// The inverse of getWiFiMode: a caller mode of 0 is stored as 1.
		nMode++;

		byte[] value = new byte[] {(byte)nMode};

		bRet = set(DeviceConstants.SLED_PROP_WIFI_MODE, value);

		return bRet;
	}
	
	/**
	 * @Description: 获取WiFi信息
	 * @return
	 */
	public String getWiFiInfo() {
        
		String strRet = null;
		
		if (!isOnline() || m_type != CHILD)
			return strRet;

		byte[] value = get(DeviceConstants.SLED_PROP_WIFI_INFO);
		if (null == value || 0 == value.length) {
			
		}
		else {

			strRet = new String(value, 0, value.length - 1);
		}

		return strRet;
	}
	
	/**
	 * @Description: 设置WiFi信息，JSON中须含有 ssid、password、encryption
	 * @param strWiFiInfo
	 * @return
	 */
	public boolean setWiFiInfo(String strWiFiInfo) {
		
		boolean bRet = false;
		
		if (!isOnline() || m_type != CHILD)
			return bRet;
		
		try {

			// Malformed JSON throws JSONException, which is caught and gives false. The original
			// string is sent as is, without being re-serialized.
			JSONObject jsonObj = new JSONObject(strWiFiInfo);
			if(!jsonObj.has("ssid") ||
					!jsonObj.has("password") ||
					!jsonObj.has("encryption")) {
				
				return bRet;
			}
			
			byte[] bytes = strWiFiInfo.getBytes();
			
			byte[] value = new byte[bytes.length + 1];  
			
			AlgoCopy.copyBytes(value, bytes, bytes.length);  

			bRet = set(DeviceConstants.SLED_PROP_WIFI_INFO, value);
		}
		catch (JSONException e) {
			
		}

		return bRet;
	}
	
	/**
	 * 
	 * @Description: 获取自身信息
	 * @return
	 */
	public String getSelfInfo() {

		String strRet = null;
		
		if (!isOnline() || m_type != CHILD)
			return strRet;
		
		byte[] value = get(DeviceConstants.SLED_PROP_SELF_INFO);
		if (null == value || 0 == value.length) {
			
		}
		else {

			strRet = new String(value, 0, value.length - 1);
		}

		return strRet;
	}
	
	/**
	 * 
	 * @Description: 创建设备（灯）连接
	 * @return
	 */
	public boolean learnENOCEAN() {

		boolean bRet = false;
		
		if (!isOnline()) {

			return bRet;
		}

		if (m_type == CHILD) {
			
			byte[] value = new byte[0];
			bRet = set(DeviceConstants.SLED_PROP_LEARN_ENOCEAN, value);
		}
		else if (getChildCount() != 0) {

			Vector<DeviceNode> childNodes = getChildren();
			for (DeviceNode childNode : childNodes) {
				
				if (childNode.getType() != CHILD) {
					
					throw new RuntimeException("[DeviceNode.learnENOCEAN][Error][Type error!]");
				}
				
				// Children that are only remote are skipped without counting. The result is true
				// if any other child succeeds, and each child checks its own online state inside
				// the call.
				if (childNode.isOnlyRemote()) {

					continue;
				}

				if (childNode.learnENOCEAN()) {
					
					bRet = true;
				}
			}
		} 
		
		return bRet;
	}

	/**
	 * 
	 * @Description: 清除配对
	 * @return
	 */
	public boolean clearENOCEAN() {

		boolean bRet = false;
		
		if (!isOnline()) {

			return bRet;
		}

		if (m_type == CHILD) {

			byte[] value = new byte[0];
			bRet = set(DeviceConstants.SLED_PROP_CLEAR_ENOCEAN, value);
		}
		else if (getChildCount() != 0) {
			
			Vector<DeviceNode> childNodes = getChildren();
			for (DeviceNode childNode : childNodes) {
				
				if (childNode.getType() != CHILD) {
					
					throw new RuntimeException("[DeviceNode.clearENOCEAN][Error][Type error!]");
				}
				
				// Same skipping rule as learnENOCEAN: only-remote children are left out, and any
				// success returns true.
				if (childNode.isOnlyRemote()) {

					continue;
				}

				if (childNode.clearENOCEAN()) {
					
					bRet = true;
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * 
	 * @Description: 获得定时任务
	 * @return
	 */
	public ArrayList<TimerNode> getTimer() {

		ArrayList<TimerNode> timerNodes = new ArrayList<>();
		
		// There is no online check. Anything other than exactly 96 bytes (6 records of 16 bytes)
		// gives an empty list, not an error.
		byte[] value = get(DeviceConstants.CMN_PROP_TIMER);
		if (null == value || 0 == value.length || 
			96 != value.length) {
			
		}
		else {

			// 共6条记录，每条16字节
			for (int i = 0; i < 6; i++) {

				int pos = i * 16;
				// Bytes 12..15 of each record hold minutes, converted here to milliseconds; a
				// stored 1 becomes 60000 ms.
				long lTime = AlgoConv.bytes2int(value, pos + 12, 4) * 1000L * 60L;
					
				TimerNode timerNode = new TimerNode();
				timerNode.setRecordTime(lTime);
				timerNode.setIndex(value[pos + 0]);
				timerNode.setStatus(value[pos + 1] == 0x01);
				timerNode.setHour(value[pos + 3]);
				timerNode.setMin(value[pos + 4]);
				timerNode.setWeek(value[pos + 5]);
				timerNode.setDimming(value[pos + 6]);
				timerNode.setCoolWarm(value[pos + 7]);
				// A zero byte at offset 11 means the timer switches the light on; setTimer writes
				// the same inverted encoding.
				timerNode.setSwitch(value[pos + 11] == 0x00);
				
				// A one-shot timer whose time has passed is reported as disabled. Only the
				// returned node changes; the stored data is untouched.
				if (timerNode.isOnceOnly()) {
					
					long lTimeNow = MainApp.getLcc().getTimeDriver().currentTimeMillis();
					if (lTimeNow > lTime) {
						
						timerNode.setStatus(false);
					}
				}

				timerNodes.add(timerNode);
			}
		}
		
		return timerNodes;
	}
	
	/**
	 * 
	 * @Description: 设置定时任务
	 * @param timerNodes
	 * @return
	 */
	public boolean setTimer(ArrayList<TimerNode> timerNodes) {

		boolean bRet = false;
		
		// Exactly six nodes are required, one per 16-byte slot.
		if (null == timerNodes || 6 != timerNodes.size()) {
			
			return bRet;
		}

		byte[] value = new byte[96];
		
		for (TimerNode timerNode : timerNodes) {

			// The slot comes from the node's own index, so each index must lie in 0..5 or the
			// writes go out of bounds. If two nodes share an index, the second overwrites the
			// first and leaves another slot zeroed.
			int pos = timerNode.getIndex() * 16;
			
			// Milliseconds are truncated to whole minutes, the unit getTimer multiplies back. For
			// example, 90000 ms is stored as 1.
			int nTime = (int) (timerNode.getRecordTime() / 1000 / 60);
			AlgoConv.int2bytes(nTime, value, pos + 12, 4);

			value[pos + 0] = (byte)timerNode.getIndex();
			value[pos + 1] = (byte)(timerNode.getStatus() ? 0x01 : 0x00);
			value[pos + 3] = (byte)timerNode.getHour();
			value[pos + 4] = (byte)timerNode.getMin();
			value[pos + 5] = (byte)timerNode.getWeek();
			value[pos + 6] = (byte)timerNode.getDimming();
			value[pos + 7] = (byte)timerNode.getCoolWarm();
			value[pos + 11] = (byte)(timerNode.isSwitch() ? 0x00 : 0x01);
		}
		
		if (m_type == CHILD) {

			bRet = setTimerInternal(value);
		}
		else {

			// A group sends the same 96-byte buffer to every child and then to its own device; it
			// succeeds when all of them take it.
			bRet = true;
			Vector<DeviceNode> childNodes = getChildren();
			for (DeviceNode childNode : childNodes) {
				
				if (childNode.getType() != CHILD) {
					
					throw new RuntimeException("[DeviceNode.setTimerSwitch][Error][Type error!]");
				}
				
				if (!childNode.setTimerInternal(value)) {

					bRet = false;
				}
			}

			if (!setTimerInternal(value)) {

				bRet = false;
			}
		}
		
		return bRet;
	}
	
	/**
	 * 
	 * @Description: 设置（设备）定时开关内部处理方法
	 * @param data 定时数据（96字节）
	 * @return
	 */
	private boolean setTimerInternal(byte[] data) {

		boolean bRet;

		synchronized (m_device) {

			// If the timer property is missing, it is created as a read-write buffer before the
			// write. The device lock keeps this check-and-create step from interleaving with the
			// other locked sections on the same device.
			if (!m_device.existProp(DeviceConstants.CMN_PROP_TIMER)) {
				
				XLPropInfo propInfo = new XLPropInfo();
				propInfo.view = XL_PROP_VIEW.NONE.value();
				propInfo.flag = XL_PROP_FLAG.NONE.value();
				propInfo.type = XL_PROP_TYPE.BUFFER.value();
				propInfo.right = XL_PROP_RIGHT.READWRITE.value();
				propInfo.strPropName = DeviceConstants.CMN_PROP_TIMER;

				m_device.createProp(propInfo);
			}
			
			bRet = set(DeviceConstants.CMN_PROP_TIMER, data);

			if (bRet) {

				// Only a successful write reaches the device manager and the sync recorder.
				// Physical devices also list their BSSID property among the changed names.
				MainApp.getLcc().getDeviceMgr().updateDevice(m_device);

				ArrayList<String> propNames = new ArrayList<>();
				if (m_device.getInfo().deviceType == XLDeviceInfo.XL_DEVICE_TYPE.PHYSICS.value()) {

					propNames.add(DeviceConstants.CMN_PROP_BSSID);
				}

				propNames.add(DeviceConstants.CMN_PROP_TIMER);
				MainApp.getLcc().getDeviceMgr().getDeviceSyncHelper().recordDeviceUpdate(m_device, false, false, propNames);
			}
		}
		
		return bRet;
	}

	/**
	 * 
	 * @Description: 设置定时任务开关
	 * @param timerNodes
	 * @return
	 */
	public boolean setTimerSwitch(ArrayList<TimerNode> timerNodes) {

		boolean bRet = false;
		
		if (!isOnline()) {

			return bRet;
		}
		
		if (null == timerNodes || 6 != timerNodes.size()) {
			
			return bRet;
		}
 
		if (m_type == CHILD) {

			byte[] value = new byte[96];
			for (TimerNode timerNode : timerNodes) {
					
					int pos = timerNode.getIndex() * 16;
					
					// This property takes the record time in seconds, whereas setTimer stores
					// minutes for CMN_PROP_TIMER.
					int nTime = (int) (timerNode.getRecordTime() / 1000);
					AlgoConv.int2bytes(nTime, value, pos + 12, 4);

					value[pos + 0] = (byte)timerNode.getIndex();
					value[pos + 1] = (byte)(timerNode.getStatus() ? 0x01 : 0x00);
					value[pos + 3] = (byte)timerNode.getHour();
					value[pos + 4] = (byte)timerNode.getMin();
					value[pos + 5] = (byte)timerNode.getWeek();
					// A timer that switches off sends 0 for dimming and cool/warm, whatever the
					// node holds.
					value[pos + 6] = (byte)(timerNode.isSwitch() ? timerNode.getDimming() : 0x00);
					value[pos + 7] = (byte)(timerNode.isSwitch() ? timerNode.getCoolWarm() : 0x00);
					value[pos + 11] = (byte)(timerNode.isSwitch() ? 0x00 : 0x01);
			}

			bRet = set(DeviceConstants.SLED_PROP_TIMER_SWITCH, value);
		}
		else if (getChildCount() != 0) {
			
			int nCount = 0;
			Vector<DeviceNode> childNodes = getChildren();
			for (DeviceNode childNode : childNodes) {
				
				if (childNode.getType() != CHILD) {
					
					throw new RuntimeException("[DeviceNode.setTimerSwitch][Error][Type error!]");
				}
				
				if (childNode.isOnline()) {

					// For non-CHILD nodes the result is true if any online child accepts the
					// timers.
					if (childNode.setTimerSwitch(timerNodes)) {
						
						bRet = true;
					}

					nCount++;
				}
			}
			
			if (0 == nCount) {
				
				bRet = false;
			}
		}
		
		return bRet;
	}
	
	/**
	 * 
	 * @Description: 获取定时任务开关
	 * @param timerNodes
	 * @return
	 */
	public boolean getTimerSwitch(ArrayList<TimerNode> timerNodes) {

		boolean bRet = false;
		
		if (!isOnline() || m_type != CHILD) {

			return bRet;
		}
		
		byte[] value = get(DeviceConstants.SLED_PROP_TIMER_SWITCH);
		if (null == value || 0 == value.length) {
			
		}
		else {
			
			// Steps 12 bytes at a time and appends to the caller's list without clearing it. A
			// 96-byte value yields 8 nodes, each parsed by setData from offset i.
			for(int i=0; i<value.length; i+=12) {
				
				TimerNode timerNode = new TimerNode();
				timerNode.setData(value, i);
				timerNodes.add(timerNode);
			}
			bRet = true;
		}
		
		return bRet;
	}
	
	/**
	 * 
	 * @Description: 清除联动静默
	 * @return
	 */
	public boolean clearIot() {

		boolean bRet = false;
		
		if (!isOnline()) {

			return bRet;
		}

		if (m_type == CHILD) {

			byte[] value = new byte[0];
			bRet = set(DeviceConstants.SLED_PROP_CLEAR_IOT, value);
		}
		else if (getChildCount() != 0) {
			
			bRet = true;
			int nCount = 0;

			Vector<DeviceNode> childNodes = getChildren();
			for (DeviceNode childNode : childNodes) {
				
				if (childNode.getType() != CHILD) {
					
					throw new RuntimeException("[DeviceNode.clearIot][Error][Type error!]");
				}
				
				// Every online child must clear successfully; offline children are ignored, and no
				// online children gives false.
				if (childNode.isOnline()) {

					if (!childNode.clearIot()) {
						
						bRet = false;
					}
					nCount++;
				}
			}
			
			if (0 == nCount) {
				
				bRet = false;
			}
		} 
		
		return bRet;
	}

	/**
	 * @Description: 获取MaxLink
	 * @return
	 */
	public String getMaxLink() {
        
		String strRet = null;
		
		if (!isOnline() || m_type != CHILD)
			return strRet;

		byte[] value = get(DeviceConstants.SLED_PROP_MAX_LINK);
		if (null == value || 0 == value.length) {
			
		}
		else {

			strRet = new String(value, 0, value.length - 1);
		}

		return strRet;
	}
	
	/**
	 * @Description: 设置MaxLink
	 * @param nMaxLink
	 * @return
	 */
	public boolean setMaxLink(int nMaxLink) {

		boolean bRet = false;
		
		// Only 0..32 is accepted, before any I/O.
		if (nMaxLink < 0 || nMaxLink > 32) {
			
			return bRet;
		}

		if (isOnline()) {
			
			if (m_type == CHILD) {

				byte[] value = new byte[1];
				value[0] = (byte)nMaxLink;
				bRet = set(DeviceConstants.SLED_PROP_MAX_LINK, value);
			}
			else if (getChildCount() != 0) {
				
				// The all-must-succeed rule applies to online children, and no online children
				// gives false.
				bRet = true;
				int nCount = 0;
				Vector<DeviceNode> childNodes = getChildren();
				for (DeviceNode childNode : childNodes) {
					
					if (childNode.getType() != CHILD) {
						
						throw new RuntimeException("[DeviceNode.setMaxLink][Error][Type error!]");
					}
					
					if (childNode.isOnline()) {

						if (!childNode.setMaxLink(nMaxLink)) {
							
							bRet = false;
						}
						nCount++;
					}
				}
				
				if (0 == nCount) {
					
					bRet = false;
				}
			}
		}
		
		return bRet;
	}

	/**
	 * @Description: 获取固件版本
	 * @return
	 */
	public String getFirmware() {
        
		String strRet = null;
		
		if (!isOnline() || m_type != CHILD)
			return strRet;

		byte[] value = get(DeviceConstants.SLED_PROP_FIRMWARE);
		if (null == value || 0 == value.length) {
			
		}
		else {

			// The trailing terminator is dropped; CHILD only.
			strRet = new String(value, 0, value.length - 1);
		}

		return strRet;
	}
	
	/**
	 * @Description: 设置固件升级
	 * @return
	 */
	public boolean setFirmware() {

		boolean bRet = false;
		
		if (!isOnline() || m_type != CHILD)
			return bRet;

		// An empty payload goes to the same property that getFirmware reads, and its result is
		// returned directly.
		byte[] value = new byte[0];
		bRet = set(DeviceConstants.SLED_PROP_FIRMWARE, value);

		return bRet;
	}

	/**
	 * 
	 * @Description: 获得系统时间
	 * @param nTimeUsec
	 * @param nTimeZone
	 * @return
	 */
	public boolean getSysTime(AtomicLong nTimeUsec, AtomicInteger nTimeZone) {
		
		boolean bRet = false;

		// Null holders are rejected before any network check or I/O.
		if (null == nTimeUsec || null == nTimeZone) {
			
			return bRet;
		}

		if (!isOnline() || m_type != CHILD)
			return bRet;

		byte[] value = get(DeviceConstants.SLED_PROP_SYS_TIME);
		if (null == value || 0 == value.length) {
			
		}
		else {

			String str = new String(value, 0, value.length - 1);
			try {
				
				JSONObject jsonObj = new JSONObject(str);

				// org.json's getLong and getInt also accept numeric strings, which is the form
				// setSysTime writes.
				nTimeUsec.set(jsonObj.getLong("timeUsec"));
				nTimeZone.set(jsonObj.getInt("timeZone"));

				bRet = true;
			}
			catch (JSONException e) {
				
			}
		}

		return bRet;
	}
	
	/**
	 * @Description: 设置系统时间
	 * timeZone默认为8
	 * @param nTimeUsec 时间单位：微秒
	 * @return
	 */
	public boolean setSysTime(long nTimeUsec) {
		
		// Uses zone 8 as the default.
		return setSysTime(nTimeUsec, 8);
	}
	
	/**
	 * @Description: 设置系统时间
	 * @param nTimeUsec 时间单位：微秒
	 * @param nTimeZone 时区
	 * @return
	 */
	public boolean setSysTime(long nTimeUsec, int nTimeZone) {
		
		boolean bRet = false;
		
		// Only negative times are rejected; nTimeZone is sent without any range check.
		if (nTimeUsec < 0) {
			
			return bRet;
		}

		if (!isOnline()) {
			
			return bRet;
		}

		if (m_type == CHILD) {

			try {
				
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("timeUsec", String.valueOf(nTimeUsec));
				jsonObj.put("timeZone", String.valueOf(nTimeZone));
				
				byte[] bytes = jsonObj.toString().getBytes();

				byte[] value = new byte[bytes.length + 1];  
				AlgoCopy.copyBytes(value, bytes, bytes.length);  

				bRet = set(DeviceConstants.SLED_PROP_SYS_TIME, value);
			}
			catch (JSONException e) {
				
			}
		}
		else if (getChildCount() != 0) {
			
			bRet = true;
			int nCount = 0;

			Vector<DeviceNode> childNodes = getChildren();
			for (DeviceNode childNode : childNodes) {
				
				if (childNode.getType() != CHILD) {
					
					throw new RuntimeException("[DeviceNode.setSysTime][Error][Type error!]");
				}
				
				if (childNode.isOnline()) {

					// Every online child must accept the time; no online children gives false.
					if (!childNode.setSysTime(nTimeUsec, nTimeZone)) {
						
						bRet =false;
					}
					nCount++;
				}
			}
			
			if (0 == nCount) {
				
				bRet = false;
			}
		}
		
		return bRet;
	}

	/**
	 * 
	 * @Description: 同步系统时间
	 * @return
	 */
	public boolean syncSysTime() {

		boolean bRet = false;
		
		if (!isOnline()) {

			return bRet;
		}

		if (m_type == CHILD) {

			byte[] value = new byte[0];
			bRet = set(DeviceConstants.SLED_PROP_SYNC_TIME, value);
		}
		else if (getChildCount() != 0) {
			
			bRet = true;
			int nCount = 0;

			Vector<DeviceNode> childNodes = getChildren();
			for (DeviceNode childNode : childNodes) {
				
				if (childNode.getType() != CHILD) {
					
					throw new RuntimeException("[DeviceNode.syncSysTime][Error][Type error!]");
				}
				
				if (childNode.isOnline()) {

					// An empty payload goes to the sync-time property. For non-CHILD nodes every
					// online child must succeed.
					if (!childNode.syncSysTime()) {
						
						bRet = false;
					}
					nCount++;
				}
			}
			
			if (0 == nCount) {
				
				bRet = false;
			}
		} 
		
		return bRet;
	}

	/**
	 * 
	 * @Description: 扫描WiFi（Station）
	 * @param bDynamic
	 * @return
	 */
	public String scanWiFi(boolean bDynamic) {

		String strRet = null;
		
		if (!isOnline() || m_type != CHILD)
			return strRet;

		byte[] value;
		// Selects the dynamic or static scan property; get gives both a 10240-byte buffer instead
		// of 1024.
		if (bDynamic) {
			
			value = get(DeviceConstants.SLED_PROP_SCAN_WIFI_DYNAMIC);
		}
		else {
			
			value = get(DeviceConstants.SLED_PROP_SCAN_WIFI_STATIC);
		}
			
		if (null == value || 0 == value.length) {
			
		}
		else {

			strRet = new String(value, 0, value.length - 1);
		}

		return strRet;
	}
	
	/**
	 * @Description: 获取版本号
	 * @return
	 */
	public String getVersion() {
        
		String strRet = null;
		
		if (!isOnline() || m_type != CHILD)
			return strRet;

		byte[] value = get(DeviceConstants.SLED_PROP_VERSION);
		if (null == value || 0 == value.length) {
			
		}
		else {

			// CHILD only; the trailing terminator byte is dropped.
			strRet = new String(value, 0, value.length - 1);
		}

		return strRet;
	}

	/**
	 * 
	 * @Description: 恢复出厂配置
	 * @return
	 */
	public boolean restoreFactory() {

		boolean bRet = false;
		
		if (!isOnline()) {

			return bRet;
		}

		if (m_type == CHILD) {

			byte[] value = new byte[0];
			// An empty payload goes to the reset property. For non-CHILD nodes every online child
			// must succeed, and no online children gives false.
			bRet = set(DeviceConstants.SLED_PROP_RESET, value);
		}
		else if (getChildCount() != 0) {
			
			bRet = true;
			int nCount = 0;

			Vector<DeviceNode> childNodes = getChildren();
			for (DeviceNode childNode : childNodes) {
				
				if (childNode.getType() != CHILD) {
					
					throw new RuntimeException("[DeviceNode.restoreFactory][Error][Type error!]");
				}
				
				if (childNode.isOnline()) {

					if (!childNode.restoreFactory()) {
						
						bRet = false;
					}
					nCount++;
				}
			}
			
			if (0 == nCount) {
				
				bRet = false;
			}
		}
		
		return bRet;
	}
	
	/**
	 * 
	 * @Description: 获取属性值内部处理方法
	 * @param strPropName
	 * @return
	 */
	private byte[] get(final String strPropName) {
		
		byte[] bRet = null;
		if (isDestroyed()) {

			return bRet;
		}

		try {
			
			// The device call runs on the shared pool while this thread waits. An XLException
			// inside the task gives null from the task itself.
			Future<byte[]> future = m_exec.submit(new Callable<byte[]>() {
				
				@Override
				public byte[] call() throws Exception {
					
					byte[] bRet = null;
					
					try {
					
						{
							AtomicInteger nDataSize = new AtomicInteger(0);
							byte[] buf;
							// WiFi扫描结果使用较大缓冲区
							if (strPropName.equals(DeviceConstants.SLED_PROP_SCAN_WIFI_STATIC) || 
									strPropName.equals(DeviceConstants.SLED_PROP_SCAN_WIFI_DYNAMIC)) {
								
								// Scan results get 10 KB and everything else gets 1 KB. getProp
								// reports the real length through nDataSize, and only that many
								// bytes are copied out.
								buf = new byte[10240];
							}
							else {
								
								buf = new byte[1024];
							}
							
							m_device.getProp(strPropName, buf, nDataSize, false, null, null);

							bRet = new byte[nDataSize.get()];
							AlgoCopy.copyBytes(bRet, buf, nDataSize.get());
						}
					}
					catch (XLException e) {
						
					}
					
					return bRet;
				}
			});

			// After ten seconds, or on interruption, rejection or task failure, the method returns
			// null. Future.get with a timeout does not cancel the task, so a slow getProp can
			// finish later on the pool thread.
			bRet = future.get(10000L, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException | ExecutionException | TimeoutException | RejectedExecutionException e) {
			
		}
		
		return bRet;
	}
	
	/**
	 * 
	 * @Description: 设置属性值内部处理方法
	 * @param strPropName
	 * @param value
	 * @return
	 */
	private boolean set(final String strPropName, final byte[] value) {
		
		boolean bRet = false;
		
		if (isDestroyed()) {

			return bRet;
		}

		try {
			
			Future<Boolean> future = m_exec.submit(new Callable<Boolean>() {
				
				@Override
				public Boolean call() throws Exception {
					
					boolean bRet  = false;
					
					try {

						// The whole array is sent, with its length taken from value.length. A null
						// value throws NullPointerException inside the task, which surfaces as
						// ExecutionException and gives false.
						m_device.setProp(strPropName, value, value.length, false, null, null);
						
						bRet = true;
					}
					catch (XLException e) {
						
					}

					return bRet;
				}
			});

			// Same ten-second limit as get. A timeout reports false even if the write later
			// completes on the pool thread.
			bRet = future.get(10000L, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException | ExecutionException | TimeoutException | RejectedExecutionException e) {
			
		}
		
		return bRet;
	}
	
}
