package cn.pridalor.app.smartdevice.anr.logic.driver;

import cn.pridalor.app.smartdevice.anr.logic.LogicControlCenter;

/**
 * Base of the drivers the LogicControlCenter holds. The LCC calls initialize() after creating
 * every driver and release() when the app exits.
 */
public abstract class BaseDriver {

    private LogicControlCenter m_lcc;

    public BaseDriver(LogicControlCenter lcc) {
        m_lcc = lcc;
    }

    public abstract boolean initialize();

    public abstract boolean release();

    public abstract boolean isInitialized();

    /**
     * The LogicControlCenter passed to the constructor.
     */
    public LogicControlCenter getLCC() {
        return m_lcc;
    }
}
