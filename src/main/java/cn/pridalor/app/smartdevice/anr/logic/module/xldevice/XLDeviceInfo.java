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
	
	private native void create();
	private native void destroy();
	public native boolean check();
	public native void reset();
	public native void updateLower();
	public native void updateUpper();
}
