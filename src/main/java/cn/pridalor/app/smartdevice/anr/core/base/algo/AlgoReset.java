package cn.pridalor.app.smartdevice.anr.core.base.algo;

import java.util.Arrays;

/**
 * Resets buffers to a fixed value.
 */
public class AlgoReset {

    /**
     * Fills the whole array with value.
     */
    public static void resetBytes(byte[] bytes, byte value) {
        Arrays.fill(bytes, value);
    }
}
