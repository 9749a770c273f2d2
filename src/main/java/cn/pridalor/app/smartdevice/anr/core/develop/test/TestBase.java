/*
 * Base class for the test helpers. It keeps a Handler and turns each print call into a Message
 * carrying the text in obj and a color value in arg1, so the output is handled on whatever thread
 * owns that Handler.
 */
package cn.pridalor.app.smartdevice.anr.core.develop.test;

import android.os.Handler;
import android.os.Message;

/**
 * 为测试模块提供基本功能
 */
public class TestBase {

    private Handler m_h;

    // 设置当前测试结果打印的Handle
    public synchronized void setHandle(Handler h) {
        m_h = h;
    }

    public synchronized Handler getHandler() {
        return m_h;
    }

    // --- 打印信息 ---

    // 通常信息
    // 通过m_h打印信息
    public void print(String strText) {
        print(strText, 0xFF808080);
    }

    // 警告
    public void printWarning(String strText) {
        print(strText, 0xFFA08000);
    }

    // 错误
    public void printError(String strText) {
        print(strText, 0xFFFF0000);
    }

    // 自定义颜色
    public void print(String strText, int nColor) {
        // Null or empty text is dropped. Nothing is sent until setHandle has supplied a Handler.
        if (strText == null || strText.isEmpty())
            return;
        Handler h = getHandler();
        if (h == null)
            return;
        // Message.obtain reuses a pooled message, and sendMessage hands that message over to the
        // Handler's queue.
        Message msg = Message.obtain();
        msg.obj = strText;
        msg.arg1 = nColor;
        h.sendMessage(msg);
    }

    // --- Test的倍率 ---
    private int m_nTestScaler = 1;

    public void setTestScaler(int nScaler) {
        m_nTestScaler = nScaler;
    }

    public int getTestScaler() {
        return m_nTestScaler;
    }
}
