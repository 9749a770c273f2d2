/*
 * Tracks only an initialized flag for this driver: initialize sets it, release clears it and
 * isInitialized reports it. Both calls always return true and do nothing else, so they may be
 * called in any order or repeated.
 */
package cn.pridalor.app.smartdevice.anr.logic.driver.oss;

import cn.pridalor.app.smartdevice.anr.logic.LogicControlCenter;
import cn.pridalor.app.smartdevice.anr.logic.driver.BaseDriver;

public class STSDriver extends BaseDriver {
    /**
     * private member
     */
    private boolean m_bIsInitialized = false;

    /**
     * constructor
     */
    public STSDriver(LogicControlCenter lcc) {
        super(lcc);
    }

    /**
     * public member
     */
    @Override
    public boolean initialize() {
        // update member
        m_bIsInitialized = true;

        return true;
    }

    @Override
    public boolean release() {
        // update member
        m_bIsInitialized = false;

        return true;
    }

    @Override
    public boolean isInitialized() {
        return m_bIsInitialized;
    }
}
