/*
 * Holds a 16-byte UUID value that can be generated randomly, converted to and from a string
 * through AlgoConv, copied, cloned and ordered. All bytes zero is the reset state and counts as
 * invalid. generate fills bytes 0 to 7 from the most significant half of a random UUID and bytes 8
 * to 15 from the least significant half.
 */
package cn.pridalor.app.smartdevice.anr.core.base.algo;

import cn.pridalor.app.smartdevice.anr.core.base.common.Assert;
import cn.pridalor.app.smartdevice.anr.core.base.common.Copyable;
import cn.pridalor.app.smartdevice.anr.core.base.common.DeepCloneable;

import java.util.Comparator;
import java.util.UUID;

public class AlgoUUID implements Cloneable, DeepCloneable, Copyable,
		Comparable<AlgoUUID> {

	private byte[] m_bytes = new byte[16]; // UUID

	public boolean isValid() {
		return !AlgoCompare.isBytesAllMatch(m_bytes, (byte)0);
	}

	public void reset() {
		AlgoReset.resetBytes(m_bytes, (byte)0);
	}

	public int length() {
		return 16;
	}

	public void generate() {
		UUID uuid = UUID.randomUUID();

		long lMsb = uuid.getMostSignificantBits();
		long lLsb = uuid.getLeastSignificantBits();

		try {
			AlgoConv.long2bytes(lMsb, m_bytes, 0, 8);
			AlgoConv.long2bytes(lLsb, m_bytes, 8, 8);
		} catch (Exception e) {

		}
	}

	public boolean fromString(String strUUID) {
		return AlgoConv.string2bytes(strUUID, m_bytes);
	}

	public String toString() {
		return AlgoConv.bytes2string(m_bytes, 0, m_bytes.length);
	}

	/**
	 * Returns the internal array itself, so writes to it change this UUID.
	 */
	public byte[] toBytes() {
		return m_bytes;
	}

	/**
	 * Object.clone copies the field reference, so the clone shares m_bytes with this instance;
	 * cloneDeep gives an independent array.
	 */
	@Override
	public AlgoUUID clone() {
		AlgoUUID clone = null;
		try {
			clone = (AlgoUUID) super.clone();
		} catch (Exception e) {

		}
		return clone;
	}

	@Override
	public AlgoUUID cloneDeep() {
		AlgoUUID clone = new AlgoUUID();
		if (false == clone.copyFrom(this)) {
			clone = null;
		}
		return clone;
	}

	@Override
	public int compareTo(AlgoUUID other) {
		Assert.AST(other != null);
		return cmpor.compare(this, other);
	}

	/**
	 * Copies all 16 bytes from another AlgoUUID. A null source resets this one to zeros and
	 * returns false, and a source of another Copyable type fails the cast.
	 */
	@Override
	public boolean copyFrom(Copyable source) {
		boolean bRet = false;
		if (source == null) {
			reset();
		} else {
			bRet = true;

			AlgoUUID pracsrc = (AlgoUUID) source;

			for (int x = 0; x < length(); x++) {
				m_bytes[x] = pracsrc.m_bytes[x];
			}
		}
		return bRet;
	}

	public static ContentComparator cmpor = new ContentComparator();

	public static class ContentComparator implements Comparator<AlgoUUID> {

		public ContentComparator() {

		}

		/**
		 * Compares byte by byte from index 0 as signed values, so 0x80 sorts before 0x00; the
		 * first differing byte decides.
		 */
		@Override
		public int compare(AlgoUUID left, AlgoUUID right) {
			int nRet = 0;
			for (int x = 0; x < left.length(); x++) {
				if (left.m_bytes[x] < right.m_bytes[x]) {
					nRet = -1;
					break;
				} else if (left.m_bytes[x] > right.m_bytes[x]) {
					nRet = 1;
					break;
				}
			}
			return nRet;
		}

	}
}
