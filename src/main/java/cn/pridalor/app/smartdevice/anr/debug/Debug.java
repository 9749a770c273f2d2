package cn.pridalor.app.smartdevice.anr.debug;

/**
 * <p>描述：</p>
 * <p>
 * 设置调试项，用于对程序的调试输出
 * </p>
 */
public class Debug {
}
