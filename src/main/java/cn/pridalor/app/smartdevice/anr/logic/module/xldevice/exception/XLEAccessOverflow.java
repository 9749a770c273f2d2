/*
 * Exception subclass of XLException; both constructors, with or without a message, call the
 * inherited initialize() right after super.
 */
package cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception;

import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLException;

public class XLEAccessOverflow extends XLException {
    public XLEAccessOverflow()                      {super();            initialize();}
    public XLEAccessOverflow(String strMessage)     {super(strMessage);  initialize();}
}
