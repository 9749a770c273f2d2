/*
 * Abstract receiver of prop events and results; each instance takes a handle from XLHandle.next
 * when constructed and zeroes it when finalized.
 */
package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

public abstract class XLPropCallBack {
	private long pointer = 0;
	
	public XLPropCallBack() {
		create();
	}
	
	protected void finalize() {
		destroy();
	}
	
	/**
	 * The manager keeps the callback object itself; the handle only names it.
	 */
	private void create() {
		pointer = XLHandle.next();
	}

	private void destroy() {
		pointer = 0;
	}
	/**
	 * When setProp notifies, listeners get a copy of the value trimmed to the size written.
	 */
	public abstract void onChange(String strPropName, byte[] byteValue, int nSize, Object ud); 
	public abstract void onCreate(String strPropName, Object ud);
	public abstract void onDelete(String strPropName, Object ud);
	public abstract void onEnter(String strPropName, Object ud);
	/**
	 * XLDevice.getProp reports a failure here instead of throwing when the call was a request.
	 */
	public abstract void onError(String strPropName, Object ud, XLException e);
	public abstract void onGet(String strPropName, byte[] byteValue, int nSize, Object ud);
	public abstract void onGetElementCount(String strPropName, int nElementCount, Object ud);
	public abstract void onLeave(String strPropName, Object ud);
	public abstract void onSet(String strPropName, Object ud);
}
