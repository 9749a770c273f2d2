package cn.pridalor.app.smartdevice.anr.core.base.algo;

/**
 * RC4 stream cipher. Usage: setKey once, then setData and getResult for each message.<br>
 * Each setData starts the keystream afresh from the key, so a reply is decrypted with the same
 * object exactly like a request is encrypted (the account server does the same).
 */
public class AlgoRC4 {

    private byte[] m_key = new byte[0];
    private byte[] m_result = new byte[0];

    public void setKey(byte[] key) {
        m_key = key.clone();
    }

    /**
     * Encrypts (or decrypts) data with a keystream started from the key.
     */
    public void setData(byte[] data) {
        int[] s = new int[256];
        for (int x = 0; x < 256; x++) {
            s[x] = x;
        }
        // key scheduling
        for (int x = 0, j = 0; x < 256; x++) {
            j = (j + s[x] + (m_key[x % m_key.length] & 0xFF)) & 0xFF;
            int t = s[x];
            s[x] = s[j];
            s[j] = t;
        }
        // keystream
        byte[] result = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            result[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xFF]);
        }
        m_result = result;
    }

    /**
     * The result of the last setData, as long as its input.
     */
    public byte[] getResult() {
        return m_result;
    }
}
