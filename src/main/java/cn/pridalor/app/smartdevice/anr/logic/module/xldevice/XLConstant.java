/*
 * String names of the bssid and online properties, held in mutable static fields.
 */
package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

public class XLConstant {
	public static String XL_CMN_PROP_NAME_BSSID = "bssid";
	public static String XL_CMN_PROP_NAME_ONLINE = "online";
}
