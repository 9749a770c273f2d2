/*
 * Broken-down calendar time kept in separate public fields. It is filled from the clock or from
 * epoch milliseconds in the fixed GMT+8 zone, or parsed from text. toString uses fillLeft to write
 * a zero-padded 23-char form that fromString reads back by fixed positions. The comparator orders
 * values field by field from year down to millisec, and copyFrom and clone duplicate all seven
 * fields.
 */
package cn.pridalor.app.smartdevice.anr.core.base.common;

import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;

import java.util.Calendar;
import java.util.Comparator;
import java.util.TimeZone;

public class Time implements Cloneable, Comparable<Time>, Copyable {
	
	public short year;
	public byte month;
	public byte day;
	public byte hour;
	public byte minute;
	public byte second;
	public short millisec;
	
	/**
	 * Checks each field's range on its own: year not negative, month 1 to 12, day 1 to 31, hour,
	 * minute and second from 0, and millisec below 1000. Day 31 in a 30-day month still passes,
	 * and the reset state fails on month 0.
	 */
	public boolean isValid() {
		boolean bRet = true;
		
		if (bRet) {
			if (year < 0) {
				bRet = false;
			}
		}
		
		if (bRet) {
			if (month <= 0 || month > 12) {
				bRet = false;
			}
		}
		
		if (bRet) {
			if (day <= 0 || day > 31) {
				bRet = false;
			}
		}
		
		if (bRet) {
			if (hour < 0 || hour >= 24) {
				bRet = false;
			}
		}
		
		if (bRet) {
			if (minute < 0 || minute >= 60) {
				bRet = false;
			}
		}
		
		if (bRet) {
			if (second < 0 || second >= 60) {
				bRet = false;
			}
		}
		
		if (bRet) {
			if (millisec < 0 || millisec >= 1000) {
				bRet = false;
			}
		}

		return bRet;
	}

	public void reset() {
		year = 0;
		month = 0;
		day = 0;
		hour = 0;
		minute = 0;
		second = 0;
		millisec = 0;
	}
	
	public void fillBySystemTime() {
		Calendar cld = Calendar.getInstance();
		// The zone is fixed at GMT+8 whatever the device zone is; Calendar months start at 0,
		// hence the +1.
		cld.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		
		year = (short)cld.get(Calendar.YEAR);
		month = (byte)(cld.get(Calendar.MONTH)+1);
		day = (byte)cld.get(Calendar.DAY_OF_MONTH);
		hour = (byte)cld.get(Calendar.HOUR_OF_DAY);
		minute = (byte)cld.get(Calendar.MINUTE);
		second = (byte)cld.get(Calendar.SECOND);
		millisec = (short)cld.get(Calendar.MILLISECOND);
	}
	
	/**
	 * Same conversion as fillBySystemTime, but for lTime milliseconds since the epoch.
	 */
	public void fillByTimeInMillis(long lTime) {
		Calendar cld = Calendar.getInstance();
		cld.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		cld.setTimeInMillis(lTime);
		
		year = (short)cld.get(Calendar.YEAR);
		month = (byte)(cld.get(Calendar.MONTH)+1);
		day = (byte)cld.get(Calendar.DAY_OF_MONTH);
		hour = (byte)cld.get(Calendar.HOUR_OF_DAY);
		minute = (byte)cld.get(Calendar.MINUTE);
		second = (byte)cld.get(Calendar.SECOND);
		millisec = (short)cld.get(Calendar.MILLISECOND);
	}
	
	/**
	 * Accepts only strings of exactly 23 chars and reads digits at fixed offsets matching
	 * toString's layout; separator chars are not checked. Non-digit text in a field makes
	 * Integer.valueOf throw NumberFormatException. Fields are set one by one, so a throw partway
	 * leaves earlier fields already changed.
	 */
	public boolean fromString(String strSource) {
		boolean bRet = false;
		
		if(AlgoString.isEmpty(strSource) == false) {
			if(strSource.length() == 23) {
				year = (short)Integer.valueOf(strSource.substring(0, 4)).intValue();
				
				month = (byte)Integer.valueOf(strSource.substring(5, 7)).intValue();
				day = (byte)Integer.valueOf(strSource.substring(8, 10)).intValue();
				hour = (byte)Integer.valueOf(strSource.substring(11, 13)).intValue();
				minute = (byte)Integer.valueOf(strSource.substring(14, 16)).intValue();
				second = (byte)Integer.valueOf(strSource.substring(17, 19)).intValue();
				millisec = (short)Integer.valueOf(strSource.substring(20)).intValue();
				
				bRet = true;
			}
		}
		
		return bRet;
	}

	/**
	 * Each field is left-padded with zeros to 4, 2 or 3 digits, so millisec 5 becomes "005". The
	 * result is 23 chars only when every field fits its width; a year above 9999 comes back
	 * longer, and fromString then rejects it.
	 */
	@Override
	public String toString() {
		String strRet = "";
		String str;
		
		str = AlgoString.fillLeft(String.valueOf(year), 4, "0");
		strRet = strRet.concat(str).concat("-");
		
		str = AlgoString.fillLeft(String.valueOf(month), 2, "0");
		strRet = strRet.concat(str).concat("-");
		
		str = AlgoString.fillLeft(String.valueOf(day), 2, "0");
		strRet = strRet.concat(str).concat("_");
		
		str = AlgoString.fillLeft(String.valueOf(hour), 2, "0");
		strRet = strRet.concat(str).concat(":");
		
		str = AlgoString.fillLeft(String.valueOf(minute), 2, "0");
		strRet = strRet.concat(str).concat(":");
		
		str = AlgoString.fillLeft(String.valueOf(second), 2, "0");
		strRet = strRet.concat(str).concat("_");
		
		str = AlgoString.fillLeft(String.valueOf(millisec), 3, "0");
		strRet = strRet.concat(str);
		
		return strRet;
	}

	/**
	 * All fields are primitives, so the shallow Object.clone gives a fully independent copy.
	 */
	@Override
	public Time clone() {
		Time clone = null;
		try {
			clone = (Time)super.clone();
		} catch(Exception e) {
			
		}
		return clone;
	}
	
	@Override
	public int compareTo(Time other) {
		Assert.AST(other != null);
		return cmpor.compare(this, other);
	}
	
	/**
	 * A null source resets every field and returns false; a source that is not a Time fails the
	 * cast.
	 */
	@Override
	public boolean copyFrom(Copyable source) {
		boolean bRet = false;
		if (source == null) {
			reset();
			bRet = false;
		} else {
			bRet = true;
			
			Time pracsrc = (Time)source;
			
			year = pracsrc.year;
			month = pracsrc.month;
			day = pracsrc.day;
			hour = pracsrc.hour;
			minute = pracsrc.minute;
			second = pracsrc.second;
			millisec = pracsrc.millisec;
		}
		return bRet;
	}

	public static ContentComparator cmpor = new ContentComparator();

	public static class ContentComparator implements Comparator<Time> {
		public ContentComparator() {

		}

		/**
		 * Starts at 1 and only becomes -1 or 0 along the chain. At each level, a smaller left
		 * gives -1, an equal left moves on to the next field, and a greater left leaves 1.
		 * Example: equal years with left.month 3 against right.month 5 gives -1 without looking at
		 * the day.
		 */
		@Override
		public int compare(Time left, Time right) {
			int nRet = 1;
			if (left.year <= right.year) {
				if (left.year < right.year) {
					nRet = -1;
				} else if (left.month <= right.month) {
					if (left.month < right.month) {
						nRet = -1;
					} else if (left.day <= right.day) {
						if (left.day < right.day) {
							nRet = -1;
						} else if (left.hour <= right.hour) {
							if (left.hour < right.hour) {
								nRet = -1;
							} else if (left.minute <= right.minute) {
								if (left.minute < right.minute) {
									nRet = -1;
								} else if (left.second <= right.second) {
									if (left.second < right.second) {
										nRet = -1;
									} else if (left.millisec <= right.millisec) {
										if (left.millisec < right.millisec) {
											nRet = -1;
										} else {
											nRet = 0;
										}
									}
								}
							}
						}
					}
				}
			}
			return nRet;
		}
	}
	
}
