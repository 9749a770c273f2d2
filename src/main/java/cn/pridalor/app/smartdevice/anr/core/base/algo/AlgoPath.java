package cn.pridalor.app.smartdevice.anr.core.base.algo;

/**
 * Checks on path text before the file system is asked.
 */
public class AlgoPath {

    /**
     * A folder path: any non-empty text without a NUL char. A trailing '/' and literal '%'
     * components (legacy unformatted folder names) are accepted.
     */
    public static boolean isValidPath(String strPath) {
        return strPath != null && !strPath.isEmpty() && strPath.indexOf('\0') < 0;
    }

    /**
     * A file path: a valid path that does not end with '/'.
     */
    public static boolean isValidFile(String strFile) {
        return isValidPath(strFile) && !strFile.endsWith("/");
    }
}
