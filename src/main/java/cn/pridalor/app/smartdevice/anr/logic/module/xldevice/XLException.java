/*
 * Unchecked exception that, when constructed, records the class, method and line of the stack
 * frame m_nStackDepth entries down the current thread's trace. getMessage folds these together
 * with the message.
 */
package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

public class XLException extends RuntimeException {
	protected String strFileName;
	protected int nLineNumber;
	private int m_nStackDepth = 4;
	protected String strErrorMessage;
	
	public XLException() {
		super();
		initialize();
	}
	
	public XLException(String strErrorMessage) {
		super(strErrorMessage, null);
		initialize();
		this.strErrorMessage = strErrorMessage;
	}
	
	protected void initialize() {
		strFileName = Thread.currentThread().getStackTrace()[m_nStackDepth].getClassName() + 
					  "." + Thread.currentThread().getStackTrace()[m_nStackDepth].getMethodName(); 
		nLineNumber = Thread.currentThread().getStackTrace()[m_nStackDepth].getLineNumber();
	}
	
	public String getErrorMessage() {
		return strErrorMessage;
	}
	
	public String getFileName() {
		return strFileName;
	}
	
	public int getLineNumber() {
		return nLineNumber;
	}
	
	@Override
	public String getMessage() {
		// With the no-argument constructor the message field stays null, so the text shows null in
		// its place.
		return "\n[Message]: " + getErrorMessage() + "\n" + 
			   "[LineNumber]: " + getLineNumber() + "\n" + 
			   "[FileName]: " + getFileName();
	}
}
