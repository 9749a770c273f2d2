package cn.pridalor.app.smartdevice.anr.debug.testcase;

import cn.pridalor.app.smartdevice.anr.core.develop.test.TestPerf;
import cn.pridalor.app.smartdevice.anr.core.develop.test.TestTool;
import cn.pridalor.app.smartdevice.anr.debug.testcase.xldevice.UT_XLDeviceManager;

public class UnitTest {
	static public String strPerDumpFile = "perfdump.txt";

	/**
	 * Wraps the device manager test in a timing span. begin and end must use the same id, 10, and
	 * the same label.
	 */
	private static void doJavaUnitTest(TestTool tt) {
		tt.print("XLDeviceManager test begin");
		TestPerf.getInstance().begin(10, "DeviceManager test");
		UT_XLDeviceManager.doUnitTest(tt);
		TestPerf.getInstance().end(10, "DeviceManager test");
		tt.print("XLDeviceManager test end");
	}

	public static void main(String[] args) {

	}

	/**
	 * Sets the stack depths that TestPerf and the test tool report with.
	 */
	public static void initEnv(TestTool tt) {
		TestPerf.getInstance().setStackDepth(3);
		tt.setStackDepth(4);
	}

	/**
	 * The device core is Java now, so its own check is the Java one; desc named the files of the
	 * native test run and has nothing left to name.
	 */
	private static void doNativeUnitTest(TestTool tt, TestDesc desc) {
		doJavaUnitTest(tt);
	}
}
