package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

/**
 * Settings for XLDeviceManager.initialize. m_strRight is fixed at "r", so the constructor always
 * creates the native part and finalize always destroys it.
 */
public class XLDeviceManagerDesc {
	public String strDBURL = null; /// 数据库路径
	public int nTaskThreadCount = 4; /// 设备任务执行线程数量
	public int nThreadPoolMax = 50; /// 线程池最大线程数量
	public int nThreadPoolMin = 20; /// 线程池最小闲置线程数量
	public long lTimeBase = 0; /// 时间戳0点
	private long pointer = 0;
	private String m_strRight = "r";
	
	public XLDeviceManagerDesc() {
		if(m_strRight.equals("r")) {
			create();
		} else if(m_strRight.equals("rw")) {
			
		}
	}
	
	protected void finalize() {
		if(m_strRight.equals("r")) {
			destroy();
		} else if(m_strRight.equals("rw")) {
			
		}
	}
	
    public boolean isWrite() {
    	return (!m_strRight.equals("r"));
    }
    
    public boolean isRead() {
		return true;
	}
    
	private native void create();
	private native void destroy();
	private native void updateLower();
	public native boolean check() ;
	public native void reset();
}
