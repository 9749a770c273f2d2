/*
 * Exception subclass of XLException; both constructors, with or without a message, call the
 * inherited initialize() right after super.
 */
package cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception;

import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLException;

public class XLEOutOfBound extends XLException {
    public XLEOutOfBound()                          {super();            initialize();}
    public XLEOutOfBound(String strMessage)         {super(strMessage);  initialize();}
}
