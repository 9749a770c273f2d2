package cn.pridalor.app.smartdevice.anr.core.base.algo;

/**
 * Byte array copies. The destination always comes first, unlike System.arraycopy.
 */
public class AlgoCopy {

    /**
     * Copies src[0..nLen) into dst[0..nLen).
     */
    public static void copyBytes(byte[] dst, byte[] src, int nLen) {
        System.arraycopy(src, 0, dst, 0, nLen);
    }

    /**
     * Copies src[nSrcOff..nSrcOff+nLen) into dst[nDstOff..nDstOff+nLen).
     */
    public static void copyBytes(byte[] dst, int nDstOff, byte[] src, int nSrcOff, int nLen) {
        System.arraycopy(src, nSrcOff, dst, nDstOff, nLen);
    }
}
