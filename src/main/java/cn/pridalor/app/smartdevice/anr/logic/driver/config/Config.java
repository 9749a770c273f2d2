package cn.pridalor.app.smartdevice.anr.logic.driver.config;

import android.os.Environment;

/**
 * 全局配置: local paths, outside server hosts and the language setting.<br>
 * Paths with %s are formatted with String.format: first the user's MD5 (AlgoMD5.getMD54String of
 * the username), then, for PATH_USER_LOCAL_FILE, a file or folder name.<br>
 * Each outside server host is a setting whose default is the name the app ships with; a Java
 * system property of the same name as the setting overrides it (for runs against local
 * stand-ins on 127.0.0.x). The settings are read once, when this class loads.
 */
public class Config {

    // region outside servers
    /** Account server (TCP 8301). Property "HOST_ACC_SVR". */
    public static String HOST_ACC_SVR = setting("HOST_ACC_SVR", "accounts.example");
    /** Lock server (UDP 12381). Property "HOST_LOCK_SVR". */
    public static String HOST_LOCK_SVR = setting("HOST_LOCK_SVR", "lock.server.example");
    /** Time server (UDP 12351). Property "HOST_TIME_SVR". */
    public static String HOST_TIME_SVR = setting("HOST_TIME_SVR", "time.svr.example");
    /**
     * Update server, reached as http://HOST_UPDATE_SVR/SmartLED/Android/...; the value may carry a
     * port ("127.0.0.1:8080"). Property "HOST_UPDATE_SVR".
     */
    public static String HOST_UPDATE_SVR = setting("HOST_UPDATE_SVR", "soft.oss.vendor.example");
    /**
     * Object storage for the user data (db.zip and patches), reached as http://HOST_OSS_SVR/key;
     * the value may carry a port. Property "HOST_OSS_SVR".
     */
    public static String HOST_OSS_SVR = setting("HOST_OSS_SVR", "user.oss.vendor.example");
    /** Bucket named in the object storage signatures. */
    public static String OSS_BUCKET = "user";
    /** Object storage access key (placeholder, not a real key). */
    public static String OSS_ACCESS_KEY = "OSS_ACCESS_KEY_PLACEHOLDER";
    /** Object storage secret key (placeholder, not a real key). */
    public static String OSS_SECRET_KEY = "OSS_SECRET_KEY_PLACEHOLDER";
    /**
     * Where the device core sends to the lamps over UDP: one address, or several separated by
     * ',' (on a phone the Wi-Fi LAN broadcast). Property "LAMP_ADDRESSES".
     */
    public static String LAMP_ADDRESSES = setting("LAMP_ADDRESSES", "255.255.255.255");
    // endregion

    // region local paths
    /** Root folder on external storage. */
    public static final String PATH_ROOT =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/pridalor/";
    /** The app's folder. */
    public static final String PATH_APP = PATH_ROOT + "SmartLED/";
    /** Downloaded update packages. */
    public static final String PATH_DOWNLOAD = PATH_APP + "download/";
    /** One user's folder; %s = user MD5. */
    public static final String PATH_USER_LOCAL = PATH_APP + "user/%s/";
    /** A file or folder in a user's folder; %s = user MD5, %s = name. */
    public static final String PATH_USER_LOCAL_FILE = PATH_USER_LOCAL + "%s";
    /** Outgoing patches, named by their creation time in ms; %s = user MD5. */
    public static final String PATH_USER_LOCAL_PATCH_UP = PATH_USER_LOCAL + "patch/up/";
    /** Downloaded patches; %s = user MD5. */
    public static final String PATH_USER_LOCAL_PATCH_DOWN = PATH_USER_LOCAL + "patch/down/";
    /** The device database; %s = user MD5. The same file as PATH_USER_LOCAL_FILE(md5, "xldevice.db"). */
    public static final String PATH_DB_XLDEVICE = PATH_USER_LOCAL + "xldevice.db";
    // endregion

    /**
     * App language. toString() is the stored form, toInteger() the row in the language list.
     */
    public enum LANGUAGE {
        SYSTEM(0, "system"),
        ZH_CN(1, "zh_CN"),
        ZH_TW(2, "zh_TW"),
        EN_US(3, "en_US");

        private final int m_nValue;
        private final String m_strName;

        LANGUAGE(int nValue, String strName) {
            m_nValue = nValue;
            m_strName = strName;
        }

        public int toInteger() {
            return m_nValue;
        }

        @Override
        public String toString() {
            return m_strName;
        }

        /**
         * Unknown or null text gives SYSTEM.
         */
        public static LANGUAGE fromString(String strName) {
            for (LANGUAGE lang : values()) {
                if (lang.m_strName.equalsIgnoreCase(strName)) {
                    return lang;
                }
            }
            return SYSTEM;
        }

        /**
         * An unknown integer gives SYSTEM.
         */
        public static LANGUAGE fromInteger(int nValue) {
            for (LANGUAGE lang : values()) {
                if (lang.m_nValue == nValue) {
                    return lang;
                }
            }
            return SYSTEM;
        }
    }

    private static String setting(String strName, String strDefault) {
        return System.getProperty(strName, strDefault);
    }
}
