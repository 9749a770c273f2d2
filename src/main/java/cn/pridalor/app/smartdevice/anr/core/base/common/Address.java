/*
 * Pairs an int ip with a short port, treats the pair as valid only when both are non-zero, and
 * orders addresses by ip, then by port.
 */
package cn.pridalor.app.smartdevice.anr.core.base.common;

import java.util.Comparator;

public class Address implements Cloneable, Comparable<Address> {
	public int ip;
	public short port;

	public boolean isValid() {
		boolean bRet = false;
		if (ip != 0 && port != 0) {
			bRet = true;
		}
		return bRet;
	}

	public void reset() {
		ip = 0;
		port = 0;
	}

	public boolean format(char[] pszIP) {
		Assert.AST(pszIP != null);
		return true;
	}

	public boolean unformat(char[] pszIP) {
		Assert.AST(pszIP != null);
		return true;
	}

	@Override
	public Address clone() {
		Address clone = null;
		try {
			clone = (Address) super.clone();
		} catch (Exception e) {

		}
		return clone;
	}

	@Override
	public int compareTo(Address other) {
		Assert.AST(other != null);
		return cmpor.compare(this, other);
	}

	public static ContentComparator cmpor = new ContentComparator();

	public static class ContentComparator implements Comparator<Address> {
		public ContentComparator() {

		}

		/**
		 * Starts at 1 and only lowers to -1 or 0 along the ip-then-port path. Both fields compare
		 * as signed numbers, so an ip with the top bit set sorts before 0, and a port above 32767
		 * stored in the short is negative.
		 */
		@Override
		public int compare(Address left, Address right) {
			int nRet = 1;
			if (left.ip <= right.ip) {
				if (left.ip < right.ip) {
					nRet = -1;
				} else if (left.port <= right.port) {
					if (left.port < right.port) {
						nRet = -1;
					} else {
						nRet = 0;
					}
				}
			}
			return nRet;
		}
	}

}
