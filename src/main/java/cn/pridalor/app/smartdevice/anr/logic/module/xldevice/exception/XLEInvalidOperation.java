/*
 * Exception subclass of XLException; both constructors, with or without a message, call the
 * inherited initialize() right after super.
 */
package cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception;

import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLException;

public class XLEInvalidOperation extends XLException {
    public XLEInvalidOperation()                    {super();            initialize();}
    public XLEInvalidOperation(String strMessage)   {super(strMessage);  initialize();}
}
