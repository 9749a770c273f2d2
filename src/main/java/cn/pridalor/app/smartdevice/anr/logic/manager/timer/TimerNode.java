/*
 * Models one device timer as a fixed 12-byte record whose accessors read and write single bytes by
 * offset: index, on/off status, hour, minute, a weekday bitmask, dimming, cool/warm level and a
 * switch flag. getData hands out these bytes, and setData or the byte-array constructor fill them,
 * so every setter changes what callers later read or compare. The weekday helpers build and test
 * the bitmask, and getCustomWeek turns it into a localized label. A record time is kept outside
 * the bytes and takes no part in equals.
 */
package cn.pridalor.app.smartdevice.anr.logic.manager.timer;

import android.content.Context;

import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoCopy;

	public class TimerNode {
		private long m_nRecordTime;/// 记录的时间
		private final int M_OFFSET_INDEX = 0;
		private final int M_OFFSET_STATUS = 1;
		private final int M_OFFSET_LOOP = 2;
		private final int M_OFFSET_HOUR = 3;
		private final int M_OFFSET_MIN = 4;
		private final int M_OFFSET_WEEK = 5;
		private final int M_OFFSET_DIMMING = 6;
		private final int M_OFFSET_COOL_WARM = 7;
		private final int M_OFFSET_RED = 8;
		private final int M_OFFSET_GREEN = 9;
		private final int M_OFFSET_BLUE = 10;
		private final int M_OFFSET_OTHERFLAG = 11;
		/**
		 * Values are stored as signed bytes, so getters return -128..127, which covers index 0..5
		 * and dimming or cool/warm 0..100.
		 */
		private byte[] m_data = new byte[12];
		
		public TimerNode() {
			
		}
		
		/**
		 * An index outside 0..5 throws a RuntimeException; the other eleven bytes stay zero, so
		 * the new node is isDefault.
		 */
		public TimerNode(int nIndex) {
			if( nIndex < 0 || nIndex > 5 ) {
				throw new RuntimeException("TimerNode::Timer's index should be 0 to 5!");
			}
			
			m_data[M_OFFSET_INDEX] = (byte) nIndex;
		}
		
		/**
		 * Only an array of exactly the record's 12 bytes is accepted, and it goes with m_data to
		 * AlgoCopy.copyBytes; any other length throws.
		 */
		public TimerNode(byte[] data) {
			if( data.length != 12 ) {
				throw new RuntimeException("TimerNode::");
			}
			AlgoCopy.copyBytes(m_data, data, m_data.length);
		}
		
		public void setRecordTime(long lTime) {
			m_nRecordTime = lTime;
	    }
		
		public long getRecordTime() {
			return m_nRecordTime;
		}
		
		public int getIndex() {
			return m_data[M_OFFSET_INDEX];
		}
	    
	    /**
	     * Unlike the index constructor, an index outside 0..5 leaves the byte unchanged and
	     * returns false instead of throwing.
	     */
	    public boolean setIndex(int nIndex) {
	    	boolean bRet = false;
	    	
	    	if (nIndex >= 0 && nIndex <= 5) {
	    		m_data[M_OFFSET_INDEX] = (byte) nIndex;
	    		bRet = true;
	    	}
	    	
	    	return bRet;
	    }
	    
	    public boolean getStatus() {
	    	return (m_data[M_OFFSET_STATUS] == 1);
	    }
	    
	    public boolean setStatus(boolean bStatus) {
	    	m_data[M_OFFSET_STATUS] = (byte)(bStatus == true ? 1 : 0 );
	    	
	    	return true;
	    }
	    
	    public int getHour() {
	    	return m_data[M_OFFSET_HOUR];
	    }
	    
	    /**
	     * No range check: any int is narrowed to its low byte, so 300 is stored and read back as
	     * 44.
	     */
	    public boolean setHour(int nHour) {
	    	m_data[M_OFFSET_HOUR] = (byte) nHour;
	    	
	    	return true;
	    }
	    
	    public int getMin() {
	    	return m_data[M_OFFSET_MIN];
	    }
	    
	    public boolean setMin(int nMin) {
	    	m_data[M_OFFSET_MIN] = (byte)nMin;
	    	
	    	return true;
	    }

	    /**
	     * Each day sets one bit, with Sunday in the lowest: Monday to Saturday are 0x02 to 0x40
	     * and Sunday is 0x01. Example: Monday plus Wednesday gives 0x02|0x08 = 0x0A = 10.
	     */
	    public boolean setWeek(boolean isMon, boolean isTue, boolean isWed, boolean isThu, boolean isFri,
	    		boolean isSat, boolean isSun) {
	    	byte week = 0;
		    
	    	if (isMon) week = (byte)(week | 0x02);
		    if (isTue) week = (byte)(week | 0x04);
		    if (isWed) week = (byte)(week | 0x08);
		    if (isThu) week = (byte)(week | 0x10);
		    if (isFri) week = (byte)(week | 0x20);
		    if (isSat) week = (byte)(week | 0x40);
		    if (isSun) week = (byte)(week | 0x01);

		    m_data[M_OFFSET_WEEK] = week;
		    
		    return true;
	    }

	    public boolean setWeek(int nWeek) {
	    	m_data[M_OFFSET_WEEK] = (byte) nWeek;
	    	
	    	return true;
	    }
		    
	    /**
	     * The presets expand to mask 0 for once only, 0x3E = 62 for workdays, 0x41 = 65 for the
	     * weekend and 0x7F = 127 for every day.
	     */
	    public void setOnceOnly() {
	    	setWeek(false, false, false, false, false, false, false);
	    }

	    public void setWorkday() {
	    	setWeek(true, true, true, true, true, false, false);
	    }

	    public void setWeekend() {
	    	setWeek(false, false, false, false, false, true, true);
	    }

	    public void setEveryday() {
	    	setWeek(true, true, true, true, true, true, true);
	    }
	    
	    public int getWeek() {
	    	return m_data[M_OFFSET_WEEK];
	    }
	    
	    public boolean isMonday() {
	    	return!((m_data[M_OFFSET_WEEK] & 0x02) == 0);
	    }
	    
	    public boolean isTuesday() {
	    	return !((m_data[M_OFFSET_WEEK] & 0x04) == 0);
	    }
	    
	    public boolean isWednesday() {
	    	return !((m_data[M_OFFSET_WEEK] & 0x08) == 0);
	    }
	    
	    public boolean isThursday() {
	    	return !((m_data[M_OFFSET_WEEK] & 0x10) == 0);
	    }
	    
	    public boolean isFriday() {
	    	return !((m_data[M_OFFSET_WEEK] & 0x20) == 0);
	    }
	    
	    public boolean isSaturday() {
	    	return !((m_data[M_OFFSET_WEEK] & 0x40) == 0);
	    }
	    
	    public boolean isSunday() {
	    	return !((m_data[M_OFFSET_WEEK] & 0x01) == 0);
	    }
	    
	    public boolean isOnceOnly() {
	    	return !(isMonday() || isTuesday() || isWednesday() || isThursday() ||
					 isFriday() || isSaturday() || isSunday());
	    }

	    public boolean isWorkday() {
	    	return isMonday() && isTuesday() && isWednesday() && isThursday() && isFriday() && 
     		    !isSaturday() && !isSunday();
	    }

	    public boolean isWeekend() {
	    	return !(isMonday() || isTuesday() || isWednesday() || isThursday() ||
					 isFriday()) && isSaturday() && isSunday();
	    }

	    public boolean isEveryday() {
	    	return isMonday() && isTuesday() && isWednesday() && isThursday() && isFriday()
					 && isSaturday() && isSunday();
	    }

	    
	    /**
	     * The named patterns are checked in order (once only, workday, weekend, everyday), and the
	     * first match's resource string is returned; a mask that matches none gets its day labels
	     * joined from Monday to Sunday.
	     */
	    public String getCustomWeek(Context context) {
	    	String sRet;
	    	
		    if (isOnceOnly()) {
		    	sRet = context.getResources().getString(R.string.timerSwitch_widget_onceOnly);
		    } else if (isWorkday()) {
		    	sRet = context.getResources().getString(R.string.timerSwitch_widget_workday);
		    } else if (isWeekend()) {
		    	sRet = context.getResources().getString(R.string.timerSwitch_widget_weekend);
		    } else if (isEveryday()) {
		    	sRet = context.getResources().getString(R.string.timerSwitch_widget_everyday);
		    } else {
		    	// Each label gets a leading space. This branch is reached only when at least one
		    	// day bit is set, so substring(1) just drops the first space; mask 0x0A yields the
		    	// Mon and Wed labels with one space between them.
		    	sRet = "";
		    	
			    if (isMonday()) {
			    	sRet += " " + context.getResources().getString(R.string.timerSwitch_widget_Mon);
			    } 
			    if (isTuesday()) {
			    	sRet += " " + context.getResources().getString(R.string.timerSwitch_widget_Tue);
			    }
			    if (isWednesday()) {
			    	sRet += " " + context.getResources().getString(R.string.timerSwitch_widget_Wed);
			    }
				if (isThursday()) {
					sRet += " " + context.getResources().getString(R.string.timerSwitch_widget_Thu);
				}
				if (isFriday()) {
					sRet += " " + context.getResources().getString(R.string.timerSwitch_widget_Fri);
				}
				if (isSaturday()) {
					sRet += " " + context.getResources().getString(R.string.timerSwitch_widget_Sat);
				}
				if (isSunday()){
					sRet += " " + context.getResources().getString(R.string.timerSwitch_widget_Sun);
				}
				sRet = sRet.substring(1);
		    }

			return sRet;
	    }
	    
	    public int getDimming() {
	    	return m_data[M_OFFSET_DIMMING];
	    }
	    
	    public boolean setDimming(int nDimming) {
	    	boolean bRet = false;
	    	
	    	if((nDimming >= 0) && (nDimming <= 100)) {
	    		m_data[M_OFFSET_DIMMING] = (byte) nDimming;
	    		bRet = true;
	    	}
	    	
	    	return bRet;
	    }
	    
	    public int getCoolWarm() {
	    	return m_data[M_OFFSET_COOL_WARM];
	    }
	    
	    public boolean setCoolWarm(int nCoolWarm) {
	    	boolean bRet = false;
	    	
	    	if((nCoolWarm >= 0) && (nCoolWarm <= 100)) {
	    		m_data[M_OFFSET_COOL_WARM] = (byte) nCoolWarm;
	    		bRet = true;
	    	}
	    	
	    	return bRet;
	    }
	    
	    /**
	     * The flag reads inverted: 0, which a fresh record has, means the switch is on, and only 1
	     * means off; setSwitch writes it the same way.
	     */
	    public boolean isSwitch() {
	    	return (m_data[M_OFFSET_OTHERFLAG] != 1);
	    }
	    
	    public boolean setSwitch(boolean bSwitch) {
	    	m_data[M_OFFSET_OTHERFLAG] = (byte)(bSwitch == true ? 0 : 1 );
	    	
	    	return true;
	    }
	    
	    /**
	     * Returns the live array, not a copy, so writes through it change this node.
	     */
	    public byte[] getData() {
	    	return m_data;
	    }
	    
	    public boolean setData(byte[] data) {
	    	return setData(data, 0);
	    }
	    
	    /**
	     * AlgoCopy is called only when data has at least offset + 12 bytes, for example offsets
	     * 0..12 of a 24-byte array; a shorter array leaves the record as it was.
	     */
	    public boolean setData(byte[] data, int offset) {
	    	boolean bRet = false;
	    	
	    	if( data.length >= offset + 12 ) {
	    		AlgoCopy.copyBytes(m_data, 0, data, offset, 12);
	    	}
	    	
	    	return bRet;
	    }
	    
	    /**
	     * The scan starts at byte 1 and skips the index, so any node whose other eleven bytes are
	     * zero counts as default whatever its index.
	     */
	    public boolean isDefault() {
	    	boolean bRet;
	    	
	    	bRet = true;
	    	for(int i = 1; i < 12 ; i++) {
	    		if(m_data[i] != 0) {
	    			bRet = false;
	    			break;
	    		}
	    	}
	    	
	    	return bRet;
	    }
	    
	    @Override
	    public boolean equals(Object o) {
	    	boolean bRet = false;
	    	
	    	if( o != null ) {
	    		TimerNode tn = (TimerNode) o;

	    		// Dimming and cool/warm count only when the switch is on, and the line before
	    		// already requires equal switch states; status and the bytes not named here do not
	    		// affect equality.
	    		if( tn.getIndex() == getIndex() &&
	    			tn.getHour() == getHour() &&
	    			tn.getMin() == getMin() &&
	    			tn.getWeek() == getWeek() &&
	    			tn.isSwitch() == isSwitch() &&
	    			(!(tn.isSwitch()) || tn.getDimming() == getDimming()) &&
	    			(!(tn.isSwitch()) || tn.getCoolWarm() == getCoolWarm()) ) 
	    		{
	    			bRet = true;
	    		}
	    	}
	    	
	    	return bRet;
	    }
	}
