/*
 * Carries the settings a device manager is initialized with: database path, thread counts and a
 * time base. check validates them and reset restores the field defaults.
 */
package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

public class XLDeviceManagerDesc {
	public String strDBURL = null; /// 数据库路径
	public int nTaskThreadCount = 4; /// 设备任务执行线程数量
	public int nThreadPoolMax = 50; /// 线程池最大线程数量
	public int nThreadPoolMin = 20; /// 线程池最小闲置线程数量
	public long lTimeBase = 0; /// 时间戳0点
	private long pointer = 0;
	/**
	 * This is never changed, so construction always takes a handle from XLHandle.next.
	 */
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
    
	private void create() {
		pointer = XLHandle.next();
	}

	private void destroy() {
		pointer = 0;
	}

	/**
	 * The core takes the fields themselves at initialize, so there is nothing below them to
	 * update.
	 */
	private void updateLower() {
	}

	/**
	 * Example: the defaults pass with any non-empty path, since 4 > 0, 20 >= 0 and 50 >= 20; a
	 * null path fails.
	 */
	public boolean check() {
		return strDBURL != null && !strDBURL.isEmpty() && nTaskThreadCount > 0
				&& nThreadPoolMin >= 0 && nThreadPoolMax >= nThreadPoolMin;
	}

	public void reset() {
		strDBURL = null;
		nTaskThreadCount = 4;
		nThreadPoolMax = 50;
		nThreadPoolMin = 20;
		lTimeBase = 0;
	}
}
