package cn.pridalor.app.smartdevice.anr.core.base.algo;

/**
 * Conversions between numbers, text and bytes.<br>
 * Byte order is big-endian (network order) everywhere: the most significant byte comes first.
 * The account, lock and time servers and the device core read and write the same order.
 */
public class AlgoConv {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Writes the low nLen bytes of nValue at dst[nOff], most significant first (nLen is 4 for an
     * int). Example: 0x01020304 gives 01 02 03 04.
     */
    public static void int2bytes(int nValue, byte[] dst, int nOff, int nLen) {
        long2bytes(nValue, dst, nOff, nLen);
    }

    /**
     * Writes the low nLen bytes of lValue at dst[nOff], most significant first (nLen is 8 for a
     * long).
     */
    public static void long2bytes(long lValue, byte[] dst, int nOff, int nLen) {
        for (int x = 0; x < nLen; x++) {
            dst[nOff + x] = (byte) (lValue >>> (8 * (nLen - 1 - x)));
        }
    }

    /**
     * Writes the IEEE-754 bits of fValue as a big-endian int (nLen is 4).
     */
    public static void float2bytes(float fValue, byte[] dst, int nOff, int nLen) {
        int2bytes(Float.floatToIntBits(fValue), dst, nOff, nLen);
    }

    /**
     * Reads nLen bytes at src[nOff], most significant first, as an int. Four bytes give the
     * exact inverse of int2bytes.
     */
    public static int bytes2int(byte[] src, int nOff, int nLen) {
        return (int) bytes2long(src, nOff, nLen);
    }

    /**
     * Reads nLen bytes (2 for a short) at src[nOff], most significant first.
     */
    public static short bytes2short(byte[] src, int nOff, int nLen) {
        return (short) bytes2long(src, nOff, nLen);
    }

    private static long bytes2long(byte[] src, int nOff, int nLen) {
        long lRet = 0;
        for (int x = 0; x < nLen; x++) {
            lRet = (lRet << 8) | (src[nOff + x] & 0xFF);
        }
        return lRet;
    }

    /**
     * Two lower-case hex digits per byte, no separators. Example: {0x0A, (byte)0xFF} gives "0aff".
     */
    public static String bytes2HexString(byte[] bytes) {
        return bytes2string(bytes, 0, bytes.length);
    }

    /**
     * Text form of nLen bytes at bytes[nOff]: lower-case hex, two digits per byte. string2bytes
     * reads it back.
     */
    public static String bytes2string(byte[] bytes, int nOff, int nLen) {
        char[] chars = new char[nLen * 2];
        for (int x = 0; x < nLen; x++) {
            int n = bytes[nOff + x] & 0xFF;
            chars[2 * x] = HEX[n >>> 4];
            chars[2 * x + 1] = HEX[n & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Fills dst from the hex text made by bytes2string (either case; '-' separators are skipped).
     * Returns false, leaving dst unchanged, for null text, a wrong digit count or a non-hex char.
     */
    public static boolean string2bytes(String strText, byte[] dst) {
        if (strText == null || dst == null) {
            return false;
        }
        String strHex = strText.replace("-", "");
        if (strHex.length() != dst.length * 2) {
            return false;
        }
        byte[] tmp = new byte[dst.length];
        for (int x = 0; x < tmp.length; x++) {
            int nHigh = Character.digit(strHex.charAt(2 * x), 16);
            int nLow = Character.digit(strHex.charAt(2 * x + 1), 16);
            if (nHigh < 0 || nLow < 0) {
                return false;
            }
            tmp[x] = (byte) ((nHigh << 4) | nLow);
        }
        System.arraycopy(tmp, 0, dst, 0, tmp.length);
        return true;
    }
}
