package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

//原生
/**
 * 属性信息.
 * @note 管理内存分配, 目前只支持Byte类型 
 * @note 不安全手段, 开放见面内存 
 */
public class XLPropInfo {

    // 类型
    public enum XL_PROP_TYPE {
        /**
         * Each numeric code equals the constant's position, except MAX, which uses
         * Integer.MAX_VALUE.
         */
        INVALID(0), NONE(1), 
        BOOL(2), N8(3), N16(4), N32(5), N64(6), F32(7), F64(8), 
        STRING(9), BUFFER(10), BOOL_ARRAY(11), N8_ARRAY(12), 
        N16_ARRAY(13), N32_ARRAY(14), N64_ARRAY(15), F32_ARRAY(16), 
        F64_ARRAY(17), STRING_ARRAY(18), BUFFER_ARRAY(19), MAX(Integer.MAX_VALUE);

        private int value = 0;

        private XL_PROP_TYPE(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    };

    // 显示标记
    public enum XL_PROP_FLAG {
        INVLAID(0), NONE(1), 
        LABEL(2), EDITOR(3), SIGLELINE(4), MULTILINE(5), 
        PASSWORD(6), EMAIL(7), PHONE(8), NUMBER(9), 
        BUTTON(10), SWITCH(11), CHECKBOX(12), RADIOBOX(13), 
        COMBOBOX(14), PROGRESSBAR(15), SEEKBAR(16), RATEBAR(17), 
        IMAGE(18), MAX(Integer.MAX_VALUE);

        private int value = 0;

        private XL_PROP_FLAG(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    };

    // 显示视图
    public enum XL_PROP_VIEW {
        INVALID(0), NONE(1), TEXT(2), BUTTON(3), 
        BAR(4), IMAGE(5), MAX(Integer.MAX_VALUE);

        private int value = 0;

        private XL_PROP_VIEW(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    };

    // 权限标记
    public enum XL_PROP_RIGHT {
        INVALID(0), READ(1), WRITE(2), READWRITE(3), MAX(Integer.MAX_VALUE);

        private int value = 0;

        private XL_PROP_RIGHT(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    };

    // c指针
    private long pointer = 0;
    /**
     * Stored lowercased. It decides both whether native memory is allocated and whether the
     * property counts as writable.
     */
    private String m_strRight = null;

    // 属性名称
    public String strPropName = null;
    // 默认参数
    public int right = 0;
    public int type = 0;
    public int flag = 0;
    public int view = 0;
    // 存储数据
    public byte[] value = null;

    /**
     * The right string is matched without regard to case, so "R" acts as "r", and null throws
     * NullPointerException. Only "r" allocates native memory through create(); "rw" and any other
     * string allocate nothing.
     */
    public XLPropInfo(String strRight) {
        m_strRight = strRight.toLowerCase();

        if (m_strRight.equals("r")) {
            this.create();
        } else if (m_strRight.equals("rw")) {
            // TODO:: For Write Right
        }
    }

    public XLPropInfo() {
        // Defaults to read-only, which also allocates native memory.
        this("r");
    }

    @Override
    protected void finalize() {
        // Releases native memory under exactly the condition that allocated it, keeping create()
        // and destroy() paired. Change both branches together.
        if (m_strRight.equals("r")) {
            this.destroy();
        } else if (m_strRight.equals("rw")) {
            // TODO:: For Write Right
        }
    }

    // 属性是否可写
    public boolean isWrite() {
        // Any right other than exactly "r" after lowercasing counts as writable, including unknown
        // strings.
        return !m_strRight.equals("r");
    }

    // 属性是否可读
    public boolean isRead() {
        return true;
    }

    // 构造函数
    // An "r" info owns its fields; it gets a handle of its own that views nothing.
    private void create() {
        pointer = XLHandle.next();
    }

    // 析构函数
    private void destroy() {
        pointer = 0;
    }

    // 辅助函数
    // 检查属性的数据是否合法
    public boolean check() {
        return strPropName != null && !strPropName.isEmpty()
                && type > XL_PROP_TYPE.INVALID.value() && type <= XL_PROP_TYPE.BUFFER_ARRAY.value()
                && right > XL_PROP_RIGHT.INVALID.value() && right <= XL_PROP_RIGHT.READWRITE.value();
    }

    // 重置属性数据
    public void reset() {
        strPropName = null;
        right = 0;
        type = 0;
        flag = 0;
        view = 0;
        value = null;
    }

    // 内部函数
    // 更新C层
    // For an info from XLDevice.getPropInfo, copies the fields (not the name) into the prop; for
    // an own info there is nothing below the fields.
    public void updateLower() {
        Object obj = XLHandle.get(pointer);
        if (obj instanceof XLPropNode) {
            ((XLPropNode) obj).setFrom(this);
        }
    }

    // 更新Java层
    // For an info from XLDevice.getPropInfo, refills the fields from the prop as it is now.
    public void updateUpper() {
        Object obj = XLHandle.get(pointer);
        if (obj instanceof XLPropNode) {
            ((XLPropNode) obj).fill(this);
        }
    }

    // Makes this info a view of the prop with that handle (XLDevice.getPropInfo).
    void attach(long lPointer) {
        pointer = lPointer;
    }
}
