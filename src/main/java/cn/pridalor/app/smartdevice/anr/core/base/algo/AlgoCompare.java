package cn.pridalor.app.smartdevice.anr.core.base.algo;

import java.util.Arrays;

/**
 * Byte array comparisons.
 */
public class AlgoCompare {

    /**
     * True when both arrays have the same length and content, or both are null.
     */
    public static boolean equalsBytes(byte[] left, byte[] right) {
        return Arrays.equals(left, right);
    }

    /**
     * Compares left[nLeftOff..+nLen) with right[nRightOff..+nLen). A region that runs past either
     * array gives false.
     */
    public static boolean equalsBytes(byte[] left, int nLeftOff, byte[] right, int nRightOff, int nLen) {
        if (left == null || right == null || nLeftOff < 0 || nRightOff < 0 || nLen < 0
                || nLeftOff + nLen > left.length || nRightOff + nLen > right.length) {
            return false;
        }
        for (int x = 0; x < nLen; x++) {
            if (left[nLeftOff + x] != right[nRightOff + x]) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every byte equals value (also for an empty array).
     */
    public static boolean isBytesAllMatch(byte[] bytes, byte value) {
        for (byte b : bytes) {
            if (b != value) {
                return false;
            }
        }
        return true;
    }
}
