/*
 * Reports errors and warnings together with the caller's file, class, method and line, read from
 * the stack frame at m_nStackDepth. The messages go through TestBase's Handler, and the counts are
 * kept under a ReentrantLock. dumpStatistics prints both counts, using error or warning styling
 * only when a count is nonzero.
 */
package cn.pridalor.app.smartdevice.anr.core.develop.test;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 测试工具模块
 */
public class TestTool extends TestBase {

    static TestTool s_TestTool = null;
    private int m_nErrorCount;
    private int m_nWarningCount;
    private Lock m_lock = new ReentrantLock();

    public static synchronized TestTool getInstance() {
        if (s_TestTool == null) {
            s_TestTool = new TestTool();
        }

        return s_TestTool;
    }

    public TestTool() {
        reset();
    }

    // 栈深度，记录代码位置用
    private int m_nStackDepth = 3;

    // error用的
    public boolean error(String str) {
        // 2 selects error styling in printCallInfo. The count is bumped only after the message has
        // been printed.
        printCallInfo(str, 2);
        m_lock.lock();
        m_nErrorCount++;
        m_lock.unlock();
        return true;
    }

    // warning用的
    public boolean warning(String str) {
        printCallInfo(str, 1);
        m_lock.lock();
        m_nWarningCount++;
        m_lock.unlock();
        return true;
    }

    public void reset() {
        m_nErrorCount = 0;
        m_nWarningCount = 0;
    }

    public int getErrorCount() {
        return m_nErrorCount;
    }

    public int getWarningCount() {
        return m_nWarningCount;
    }

    public void dumpStatistics() {
        m_lock.lock();

        // The lock is reentrant, so it is held across all lines and the getters run while it is
        // held.
        print("TestTool Statistics:");

        // Error
        if (getErrorCount() == 0)
            print("\tError Count = " + getErrorCount());
        else
            printError("\tError Count = " + getErrorCount());

        // Warning
        if (getWarningCount() == 0)
            print("\tWarning Count = " + getWarningCount());
        else
            printWarning("\tWarning Count = " + getWarningCount());

        m_lock.unlock();
    }

    // 打印调用信息
    // nType: 0 普通, 1 警告, 2 错误
    private void printCallInfo(String strText, int nType) {
        m_lock.lock();

        // 输出当前的 文件名 类名 函数名 行号
        String strFinal = strText
                + "\n\t[FileName] "
                + Thread.currentThread().getStackTrace()[m_nStackDepth]
                .getFileName()
                + "\n\t[ClassName] "
                + Thread.currentThread().getStackTrace()[m_nStackDepth]
                .getClassName()
                + "\n\t[MethodName] "
                + Thread.currentThread().getStackTrace()[m_nStackDepth]
                .getMethodName() + "\n\t[LineNumber] "
                + Thread.currentThread().getStackTrace()[m_nStackDepth]
                .getLineNumber();

        // Any nType other than 0 or 1 is printed as an error.
        if (nType == 0)
            print(strFinal);
        else if (nType == 1)
            printWarning(strFinal);
        else
            printError(strFinal);

        m_lock.unlock();
    }

    // 设置堆栈深度
    // 默认为3
    public void setStackDepth(int nStackDepth) {
        m_nStackDepth = nStackDepth;
    }
}
