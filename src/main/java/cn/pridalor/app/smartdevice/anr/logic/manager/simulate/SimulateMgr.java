/*
 * Keeps an initialization flag, false from construction, that isInitialized reports; initialize
 * and release each hand back a boolean result.
 */
package cn.pridalor.app.smartdevice.anr.logic.manager.simulate;

public class SimulateMgr {
	
    private boolean m_bIsInitialized = false;
	
    public boolean initialize() {
    	boolean bRet = false;
    	
    	return bRet;
    }
    
    public boolean release() {
    	boolean bRet = false;
    	
    	return bRet;
    }

    public boolean isInitialized() {
    	return m_bIsInitialized;
    }
}
