package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

/**
 * Subclass this to receive device events. Construction creates the native counterpart and
 * finalization destroys it.
 */
public abstract class XLDeviceCallBack {
	private long pointer = 0;
	
	public XLDeviceCallBack() {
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
	public abstract void onChange(XLDevice Device);
	public abstract void onCreate(XLDevice Device);
	public abstract void onDelete(XLDevice Device);
	public abstract void onEnter(XLDevice Device);
	public abstract void onLeave(XLDevice Device);
}
