package cn.pridalor.app.smartdevice.anr.core.base.common;

/**
 * Thread with cooperative stop and pause flags.<br>
 * Nothing blocks inside this class: the worker checks isTryStop / isTryPause itself. The usual
 * shutdown from another thread is tryStop(); tryResume(); interrupt(), and interrupt() ends a
 * trySleep early.
 */
public class ThreadEx extends Thread {

    private volatile boolean m_bIsTryStop = false;
    private volatile boolean m_bIsTryPause = false;

    /**
     * For subclasses that override run().
     */
    public ThreadEx(String strName) {
        super(strName);
    }

    /**
     * run() runs target.
     */
    public ThreadEx(String strName, Runnable target) {
        super(target, strName);
    }

    public void tryStop() {
        m_bIsTryStop = true;
    }

    public boolean isTryStop() {
        return m_bIsTryStop;
    }

    public void tryPause() {
        m_bIsTryPause = true;
    }

    public boolean isTryPause() {
        return m_bIsTryPause;
    }

    public void tryResume() {
        m_bIsTryPause = false;
    }

    /**
     * Sleeps the calling thread for lMillis ms. An interrupt ends the sleep early and is
     * swallowed; callers look at their stop flag after waking.
     */
    public static void trySleep(long lMillis) {
        try {
            Thread.sleep(lMillis);
        } catch (InterruptedException e) {
        }
    }
}
