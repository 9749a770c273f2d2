package cn.pridalor.app.smartdevice.anr.core.base.algo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests. Strings are hashed as UTF-8. The text form is 32 lower-case hex digits; it names
 * local user folders and cloud keys, so it must never change.
 */
public class AlgoMD5 {

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime provides MD5.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Raw 16-byte digest of the UTF-8 bytes of str.
     */
    public static byte[] getMD54Bytes(String str) {
        return getMD54Bytes(str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Raw 16-byte digest of bytes.
     */
    public static byte[] getMD54Bytes(byte[] bytes) {
        return newDigest().digest(bytes);
    }

    /**
     * Digest of the UTF-8 bytes of str as 32 lower-case hex digits.
     */
    public static String getMD54String(String str) {
        return AlgoConv.bytes2HexString(getMD54Bytes(str));
    }

    /**
     * Digest of the file's content as 32 lower-case hex digits (the form md5sum prints).
     */
    public static String getMD54String(File file) throws IOException {
        MessageDigest md = newDigest();
        InputStream is = new FileInputStream(file);
        try {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = is.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
        } finally {
            is.close();
        }
        return AlgoConv.bytes2HexString(md.digest());
    }
}
