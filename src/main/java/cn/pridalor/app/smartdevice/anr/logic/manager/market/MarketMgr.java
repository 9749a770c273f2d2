package cn.pridalor.app.smartdevice.anr.logic.manager.market;

import cn.pridalor.app.smartdevice.anr.logic.LogicControlCenter;

/**
 * Holds the LogicControlCenter given at construction. initialize and release always return true.
 */
public class MarketMgr {
	private LogicControlCenter m_lcc = null;
	
	private boolean m_bIsInitialized = false;
	
	public MarketMgr(LogicControlCenter lcc) {
		m_lcc = lcc;
	}
	
	public boolean initialize() {
		
		return true;
	}
	
	public boolean release() {
		
		return true;
	}
	
	public boolean isInitialized() {
		return m_bIsInitialized;
	}
}
