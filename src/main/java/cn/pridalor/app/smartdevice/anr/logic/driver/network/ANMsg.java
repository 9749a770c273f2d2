package cn.pridalor.app.smartdevice.anr.logic.driver.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Account server message: a growable byte buffer written at its end and read from a cursor.<br>
 * Wire forms: push/pop of numbers are big-endian; push8/popBytes8 and push8_ascii carry one
 * length byte (unsigned) and then the bytes. The account server stand-in reads and writes the
 * same forms.<br>
 * Reading past the end throws IllegalAccessException (popBytes: IndexOutOfBoundsException).
 */
public class ANMsg {

    private byte[] m_data = new byte[16];
    private int m_nSize = 0;
    private int m_nPos = 0;

    public ANMsg() {
    }

    /**
     * Makes room for nCapacity bytes; size() stays as it is.
     */
    public void reserve(int nCapacity) {
        if (nCapacity > m_data.length) {
            m_data = Arrays.copyOf(m_data, nCapacity);
        }
    }

    /**
     * Appends one byte.
     */
    public void push(byte b) {
        if (m_nSize == m_data.length) {
            reserve(m_data.length * 2 + 1);
        }
        m_data[m_nSize++] = b;
    }

    /**
     * Appends bytes[nOff..nOff+nLen) as they are, with no length byte.
     */
    public void push(byte[] bytes, int nOff, int nLen) {
        if (m_nSize + nLen > m_data.length) {
            reserve(Math.max(m_nSize + nLen, m_data.length * 2));
        }
        System.arraycopy(bytes, nOff, m_data, m_nSize, nLen);
        m_nSize += nLen;
    }

    /**
     * Appends one length byte (nLen) and then bytes[nOff..nOff+nLen).
     */
    public void push8(byte[] bytes, int nOff, int nLen) {
        push((byte) nLen);
        push(bytes, nOff, nLen);
    }

    /**
     * Appends one length byte and then the ASCII bytes of str.
     */
    public void push8_ascii(String str) {
        byte[] bytes = str.getBytes(StandardCharsets.US_ASCII);
        push8(bytes, 0, bytes.length);
    }

    /**
     * Sets the read cursor.
     */
    public void seek(int nPos) {
        m_nPos = nPos;
    }

    /**
     * Number of bytes in the message.
     */
    public int size() {
        return m_nSize;
    }

    /**
     * The next nLen bytes.
     */
    public byte[] popBytes(int nLen) {
        if (nLen < 0 || m_nPos + nLen > m_nSize) {
            throw new IndexOutOfBoundsException("ANMsg.popBytes: " + nLen + " bytes at " + m_nPos + " of " + m_nSize);
        }
        byte[] bytes = Arrays.copyOfRange(m_data, m_nPos, m_nPos + nLen);
        m_nPos += nLen;
        return bytes;
    }

    public byte popByte() throws IllegalAccessException {
        need(1);
        return m_data[m_nPos++];
    }

    /**
     * One length byte L, then L bytes.
     */
    public byte[] popBytes8() throws IllegalAccessException {
        int nLen = popByte() & 0xFF;
        need(nLen);
        return popBytes(nLen);
    }

    /**
     * Two bytes, most significant first.
     */
    public short popShort() throws IllegalAccessException {
        need(2);
        short s = (short) (((m_data[m_nPos] & 0xFF) << 8) | (m_data[m_nPos + 1] & 0xFF));
        m_nPos += 2;
        return s;
    }

    /**
     * The next nLen bytes as a UTF-8 string (a negative length counts as too short a message).
     */
    public String popString(int nLen) throws IllegalAccessException {
        if (nLen < 0) {
            throw new IllegalAccessException("ANMsg.popString: negative length " + nLen);
        }
        need(nLen);
        return new String(popBytes(nLen), StandardCharsets.UTF_8);
    }

    private void need(int nLen) throws IllegalAccessException {
        if (m_nPos + nLen > m_nSize) {
            throw new IllegalAccessException("ANMsg: message too short, " + nLen + " bytes at " + m_nPos + " of " + m_nSize);
        }
    }
}
