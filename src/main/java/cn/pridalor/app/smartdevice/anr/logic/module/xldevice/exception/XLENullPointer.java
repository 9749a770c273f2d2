/*
 * Exception subclass of XLException; both constructors, with or without a message, call the
 * inherited initialize() right after super.
 */
package cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception;

import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLException;

public class XLENullPointer extends XLException {
    public XLENullPointer()                         {super();            initialize();}
    public XLENullPointer(String strMessage)        {super(strMessage);  initialize();}
}
