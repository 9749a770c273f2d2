/*
 * Exception subclass of XLException; both constructors, with or without a message, call the
 * inherited initialize() right after super.
 */
package cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception;

import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLException;

public class XLENotFound extends XLException {
    public XLENotFound()                            {super();            initialize();}
    public XLENotFound(String strMessage)           {super(strMessage);  initialize();}
}
