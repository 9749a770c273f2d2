/*
 * Holds property name strings for the "SmartLED." properties and a few common keys, plus two enums
 * that map device kinds and online states to ints. The strings are package-private, so only code
 * in this package can use them. XL_DEVICE_TYPE converts both ways, while XL_ONLINE_TYPE only gives
 * its value.
 */
package cn.pridalor.app.smartdevice.anr.logic.manager.device;

public class DeviceConstants {
    /* smart led */
    static final String SLED_PROP_NICKNAME = "SmartLED.Nickname";
    static final String SLED_PROP_VERSION = "SmartLED.Version";
    static final String SLED_PROP_SELF_INFO = "SmartLED.SelfInfo";
    static final String SLED_PROP_SWITCH = "SmartLED.Switch";
    static final String SLED_PROP_DIMMING = "SmartLED.Dimming";
    static final String SLED_PROP_DIMMING_MORE = "SmartLED.DimmingMore";
    static final String SLED_PROP_COOL_WARM = "SmartLED.CoolWarm";
    static final String SLED_PROP_SUN_MODE = "SmartLED.SunMode";
    static final String SLED_PROP_LEARN_ENOCEAN = "SmartLED.LearnENOCEAN";
    static final String SLED_PROP_CLEAR_ENOCEAN = "SmartLED.ClearENOCEAN";
    static final String SLED_PROP_IOT_INFO = "SmartLED.IotInfo";
    static final String SLED_PROP_SYS_TIME = "SmartLED.SysTime";
    static final String SLED_PROP_SYNC_TIME = "SmartLED.SyncTime";
    static final String SLED_PROP_TIMER_SWITCH = "SmartLED.TimerSwitch";
    static final String SLED_PROP_RESET = "SmartLED.Reset";
    static final String SLED_PROP_WIFI_MODE = "SmartLED.WiFiMode";
    static final String SLED_PROP_WIFI_INFO = "SmartLED.WiFiInfo";
    static final String SLED_PROP_SCAN_WIFI_STATIC = "SmartLED.ScanWiFiStatic";
    static final String SLED_PROP_SCAN_WIFI_DYNAMIC = "SmartLED.ScanWiFiDynamic";
    static final String SLED_PROP_ROUTE_INFO = "SmartLED.RouteInfo";
    static final String SLED_PROP_MAX_LINK = "SmartLED.MaxLink";
    static final String SLED_PROP_CLEAR_IOT = "SmartLED.ClearIot";
    static final String SLED_PROP_CLEAR_ROUTE = "SmartLED.ClearRoute";
    static final String SLED_PROP_FIRMWARE = "SmartLED.Firmware";

    /* common */
    static final String CMN_PROP_ONLINE = "online";
    static final String CMN_PROP_BSSID = "bssid";
    static final String CMN_PROP_TIMER = "timer";
    static final String CMN_PROP_REMOTE_KEY = "remoteKey";
    static final String CMN_PROP_INDEX = "index";

    /**
     * define
     */
    /* xl device type */
    public static enum XL_DEVICE_TYPE {
        /**
         * enumerators
         */
        CHILD(1),
        /**
         * DeviceCallBack uses these two kinds for its nodes: CHILD for physical devices and GROUP
         * for the groups and roots above them.
         */
        GROUP(2);

        /**
         * private member
         */
        private int value = 0;

        /**
         * constructor
         */
        private XL_DEVICE_TYPE(int value) {
            this.value = value;
        }

        /**
         * public member
         */
        public int value() {
            return value;
        }

        /**
         * Any value other than 1 or 2 falls back to GROUP because type starts as GROUP and no case
         * overrides it; fromValue(1) returns CHILD, while fromValue(2) and fromValue(7) both
         * return GROUP.
         */
        public static XL_DEVICE_TYPE fromValue(int value) {
            XL_DEVICE_TYPE type = GROUP;

            // execute
            switch (value) {
                case 1:
                    type = CHILD;
                    break;

                case 2:
                    type = GROUP;
                    break;
            }

            return type;
        }
    }

    /* smart led online type */
    public static enum XL_ONLINE_TYPE {
        /**
         * enumerators
         */
        OFFLINE(0),
        NATIVE(1),
        REMOTE(2),
        /**
         * The four values cover every combination of the bits 1 and 2, with 0 for neither; 3
         * equals 1 plus 2.
         */
        NATIVE_REMOTE(3);

        /**
         * private member
         */
        private int value = 0;

        /**
         * constructor
         */
        private XL_ONLINE_TYPE(int value) {
            this.value = value;
        }

        /**
         * public member
         */
        public int value() {
            // Unlike XL_DEVICE_TYPE, this enum has no lookup from an int back to a constant.
            return value;
        }
    }
}
