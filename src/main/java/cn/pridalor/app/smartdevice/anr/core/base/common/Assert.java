/*
 * Soft assertion helper. AST reports a false condition with the caller's file, class, method and
 * line instead of throwing, and the public static flags below gate and count it. With bEnableAst
 * false, as it starts, every call does nothing and returns false.
 */
package cn.pridalor.app.smartdevice.anr.core.base.common;

public class Assert {

	public static boolean AST(boolean bCondition, String strDiscription) {
		boolean bRet = false;
		if (bEnableAst == false) {
			bRet = false;
		} else {
			if (bCondition) {
			} else {
				// When the one-argument overload is the entry point, index 3 skips getStackTrace
				// and both AST frames, pointing at its caller.
				StackTraceElement ste = Thread.currentThread()
						.getStackTrace()[3];

				String strOut = "ASSERT! " + strDiscription + "\n\t[FileName] "
						+ ste.getFileName() + "\n\t[ClassName] "
						+ ste.getClassName() + "\n\t[MethodName] "
						+ ste.getMethodName() + "\n\t[LineNumber] "
						+ ste.getLineNumber();

				if (bEnableStdOutput) {
					System.out.println(strOut);
				}

				if (bStatisticsAssertFailedCount) {
					nAssertFailedCount++;
				}
			}

			// Counted on every enabled call, whether the condition held or not.
			if (bStatisticsAssertSuccessCount) {
				nAssertSuccessCount++;
			}

			bRet = true;
		}
		return bRet;
	}

	public static boolean AST(boolean bCondition) {
		return AST(bCondition, "");
	}

	public static boolean bEnableAst = false;
	public static boolean bEnableStdOutput = true;
	public static boolean bEnableLogOutput = true;
	public static boolean bStatisticsAssertFailedCount = true;
	public static boolean bStatisticsAssertSuccessCount = true;
	public static int nAssertFailedCount = 0;
	public static int nAssertSuccessCount = 0;
}
