package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

public class XLDeviceInfo {
	public int deviceType = XL_DEVICE_TYPE.INVALID.value();/// 设备类型
	public byte[] showName; /// 设备显示名称
	public byte[] vid = new byte[16]; /// 设备唯一索引，UUID
	public long createTime = 0; /// 设备创建时间
	private long pointer = 0;
	private String m_strRight;
	
	public enum XL_DEVICE_TYPE {
		INVALID(0),
		PHYSICS(1), /// 物理设备
		VIRTUAL(2), /// 虚拟设备
		MAX(Integer.MAX_VALUE);
		
		private int value = 0;
		
		private XL_DEVICE_TYPE(int value) {
			this.value = value;
		}
		
		public int value() {
			return this.value;
		}
	}
	
	/**
	 * The right string is lower-cased, so "R" equals "r". Only "r" creates the native part, and
	 * finalize destroys it only in that case. A null string throws.
	 */
	public XLDeviceInfo(String str) {
		m_strRight = str.toLowerCase();
		if(m_strRight.equals("r")) {
			create();
		} else if(m_strRight.equals("rw")) {
			
		}
	}
	
	public XLDeviceInfo() {
		this("r");
	}
	
	protected void finalize() {
		if(m_strRight.equals("r")) {
			destroy();
		} else if(m_strRight.equals("rw")) {
			
		}
	}
	
	/**
	 * Any right other than "r", not only "rw", counts as writable.
	 */
	public boolean isWrite() {
		return (!m_strRight.equals("r"));
	}
	
	public boolean isRead() {
		return true;
	}
	
	/**
	 * An "r" info owns its fields; it gets a handle of its own that views nothing.
	 */
	private void create() {
		pointer = XLHandle.next();
	}

	private void destroy() {
		pointer = 0;
	}

	public boolean check() {
		return (deviceType == XL_DEVICE_TYPE.PHYSICS.value() || deviceType == XL_DEVICE_TYPE.VIRTUAL.value())
				&& vid != null && vid.length == 16;
	}

	public void reset() {
		deviceType = XL_DEVICE_TYPE.INVALID.value();
		showName = null;
		vid = new byte[16];
		createTime = 0;
	}

	/**
	 * For an info from XLDevice.getInfo, copies the fields into the device; for an own info there
	 * is nothing below the fields.
	 */
	public void updateLower() {
		Object obj = XLHandle.get(pointer);
		if (obj instanceof XLDeviceNode) {
			((XLDeviceNode) obj).setInfo(this);
		}
	}

	/**
	 * For an info from XLDevice.getInfo, refills the fields from the device as it is now.
	 */
	public void updateUpper() {
		Object obj = XLHandle.get(pointer);
		if (obj instanceof XLDeviceNode) {
			((XLDeviceNode) obj).fillInfo(this);
		}
	}

	/**
	 * Makes this info a view of the device with that handle (XLDevice.getInfo).
	 */
	void attach(long lPointer) {
		pointer = lPointer;
	}
}
