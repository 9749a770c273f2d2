package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A device's state as plain data, detached from any handle: what the database rows, the sync
 * records and a snapshot file hold. Links name devices by VID (16 bytes).
 */
final class XLDeviceData {
    /**
     * One prop: the fields of XLPropInfo.
     */
    static final class Prop {
        String strName;
        int nRight;
        int nType;
        int nFlag;
        int nView;
        byte[] value = new byte[0];

        boolean sameAs(Prop prop) {
            return strName.equals(prop.strName) && nRight == prop.nRight && nType == prop.nType
                    && nFlag == prop.nFlag && nView == prop.nView && Arrays.equals(value, prop.value);
        }
    }

    byte[] vid = new byte[16];
    int nType;
    byte[] showName = new byte[0];
    long lCreateTime;
    /** Load order in the database; not part of the device's state. */
    int nSeq;
    /** null = no parent. */
    byte[] parentVid;
    ArrayList<byte[]> childVids = new ArrayList<byte[]>();
    ArrayList<Prop> props = new ArrayList<Prop>();

    Prop findProp(String strName) {
        for (Prop prop : props) {
            if (prop.strName.equals(strName)) {
                return prop;
            }
        }
        return null;
    }

    /**
     * Same info, links and props (in the same order).
     */
    boolean sameAs(XLDeviceData data) {
        if (nType != data.nType || lCreateTime != data.lCreateTime || !Arrays.equals(vid, data.vid)
                || !Arrays.equals(showName, data.showName) || !Arrays.equals(parentVid, data.parentVid)
                || childVids.size() != data.childVids.size() || props.size() != data.props.size()) {
            return false;
        }
        for (int i = 0; i < childVids.size(); ++i) {
            if (!Arrays.equals(childVids.get(i), data.childVids.get(i))) {
                return false;
            }
        }
        for (int i = 0; i < props.size(); ++i) {
            if (!props.get(i).sameAs(data.props.get(i))) {
                return false;
            }
        }
        return true;
    }
}
