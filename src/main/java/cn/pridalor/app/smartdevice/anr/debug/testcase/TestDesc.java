/*
 * Plain holder for a database URL and a root path used in tests.
 */
package cn.pridalor.app.smartdevice.anr.debug.testcase;

public class TestDesc {
	public String strDBURL;
	public String strRootPath;
}
