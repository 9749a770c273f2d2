/*
 * Keeps an initialized flag that initialize sets and release clears, with isInitialized reporting
 * it; both calls return true, and the stored LogicControlCenter is never read here.
 */
package cn.pridalor.app.smartdevice.anr.logic.manager.market;

import cn.pridalor.app.smartdevice.anr.logic.LogicControlCenter;

public class MarketMgr {
	private LogicControlCenter m_lcc = null;
	
	private boolean m_bIsInitialized = false;
	
	public MarketMgr(LogicControlCenter lcc) {
		m_lcc = lcc;
	}
	
	public boolean initialize() {
		m_bIsInitialized = true;
		return true;
	}
	
	public boolean release() {
		m_bIsInitialized = false;
		return true;
	}
	
	public boolean isInitialized() {
		return m_bIsInitialized;
	}
}
