package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

/**
 * One prop of a device as the core keeps it. Its handle is what a live XLPropInfo (from
 * XLDevice.getPropInfo) carries, so updateLower writes here and updateUpper reads from here.
 * Guarded by the owning device's lock.
 */
final class XLPropNode {
    final XLDeviceNode m_owner;
    final long m_lPointer;
    final String m_strName;
    int m_nRight;
    int m_nType;
    int m_nFlag;
    int m_nView;
    byte[] m_value = new byte[0];

    XLPropNode(XLDeviceNode owner, String strName) {
        m_owner = owner;
        m_strName = strName;
        m_lPointer = XLHandle.alloc(this);
    }

    /**
     * Copies the fields of info (not its name; the name is the prop's key). A null value is
     * empty.
     */
    void setFrom(XLPropInfo info) {
        synchronized (m_owner) {
            m_nRight = info.right;
            m_nType = info.type;
            m_nFlag = info.flag;
            m_nView = info.view;
            m_value = (info.value == null) ? new byte[0] : info.value.clone();
        }
    }

    int getType() {
        synchronized (m_owner) {
            return m_nType;
        }
    }

    void fill(XLPropInfo info) {
        synchronized (m_owner) {
            info.strPropName = m_strName;
            info.right = m_nRight;
            info.type = m_nType;
            info.flag = m_nFlag;
            info.view = m_nView;
            info.value = m_value.clone();
        }
    }

    void setFrom(XLDeviceData.Prop prop, boolean bKeepValue) {
        synchronized (m_owner) {
            m_nRight = prop.nRight;
            m_nType = prop.nType;
            m_nFlag = prop.nFlag;
            m_nView = prop.nView;
            if (!bKeepValue) {
                m_value = prop.value.clone();
            }
        }
    }

    XLDeviceData.Prop toData() {
        synchronized (m_owner) {
            XLDeviceData.Prop prop = new XLDeviceData.Prop();
            prop.strName = m_strName;
            prop.nRight = m_nRight;
            prop.nType = m_nType;
            prop.nFlag = m_nFlag;
            prop.nView = m_nView;
            prop.value = m_value.clone();
            return prop;
        }
    }

    void free() {
        XLHandle.free(m_lPointer);
    }
}
