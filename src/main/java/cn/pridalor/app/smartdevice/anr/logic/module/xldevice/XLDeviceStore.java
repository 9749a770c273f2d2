package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoConv;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.crossport.XLDatabase;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEIOError;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The device database (one SQLite file, through crossport XLDatabase). Every phone reads the
 * others' files (the snapshot in db.zip), so the layout stays as it is:<br>
 * xl_device (vid BLOB key, seq INTEGER load order, type INTEGER, name BLOB UTF-8,
 * create_time INTEGER ms, parent BLOB VID or NULL)<br>
 * xl_prop (vid, idx INTEGER creation order, name TEXT, prop_right, prop_type, prop_flag,
 * prop_view INTEGER, value BLOB)<br>
 * xl_child (vid, idx INTEGER order, child BLOB VID)<br>
 * Failures throw XLEIOError. Not thread-safe: the manager core serializes the calls.
 */
final class XLDeviceStore {
    private final XLDatabase m_db = new XLDatabase();
    private boolean m_bOpen = false;

    /**
     * Opens or creates the file, making missing folders, and the tables; false on failure.
     */
    boolean open(String strURL) {
        File dir = new File(strURL).getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        if (!m_db.open(strURL)) {
            return false;
        }
        m_bOpen = true;
        try {
            exec("CREATE TABLE IF NOT EXISTS xl_device (vid BLOB PRIMARY KEY, seq INTEGER, type INTEGER, "
                    + "name BLOB, create_time INTEGER, parent BLOB)");
            exec("CREATE TABLE IF NOT EXISTS xl_prop (vid BLOB, idx INTEGER, name TEXT, prop_right INTEGER, "
                    + "prop_type INTEGER, prop_flag INTEGER, prop_view INTEGER, value BLOB, PRIMARY KEY (vid, name))");
            exec("CREATE TABLE IF NOT EXISTS xl_child (vid BLOB, idx INTEGER, child BLOB, PRIMARY KEY (vid, idx))");
        } catch (XLEIOError e) {
            close();
            return false;
        }
        return true;
    }

    void close() {
        if (m_bOpen) {
            m_db.destroyQuery();
            m_db.close();
            m_bOpen = false;
        }
    }

    void begin() {
        if (!m_db.transaction()) {
            throw new XLEIOError("XLDeviceStore::begin::The transaction cannot start!");
        }
    }

    void commit() {
        if (!m_db.commit()) {
            throw new XLEIOError("XLDeviceStore::commit::The transaction cannot commit!");
        }
    }

    void cancel() {
        m_db.cancel();
    }

    /**
     * Every device with its props and children, in load order.
     */
    ArrayList<XLDeviceData> loadAll() {
        ArrayList<XLDeviceData> devices = new ArrayList<XLDeviceData>();
        HashMap<String, XLDeviceData> byVid = new HashMap<String, XLDeviceData>();

        int nRows = query("SELECT vid, length(vid), seq, type, name, length(name), create_time, parent, "
                + "length(parent) FROM xl_device ORDER BY seq");
        for (int r = 0; r < nRows; ++r) {
            XLDeviceData data = new XLDeviceData();
            data.vid = getBlob(r, 0, 1);
            data.nSeq = getInt(r, 2);
            data.nType = getInt(r, 3);
            byte[] name = getBlob(r, 4, 5);
            data.showName = (name == null) ? new byte[0] : name;
            data.lCreateTime = getLong(r, 6);
            data.parentVid = getBlob(r, 7, 8);
            if (data.vid != null && data.vid.length == 16) {
                devices.add(data);
                byVid.put(AlgoConv.bytes2HexString(data.vid), data);
            }
        }

        nRows = query("SELECT vid, length(vid), name, length(CAST(name AS BLOB)), prop_right, prop_type, prop_flag, "
                + "prop_view, value, length(value) FROM xl_prop ORDER BY vid, idx");
        for (int r = 0; r < nRows; ++r) {
            XLDeviceData data = find(byVid, getBlob(r, 0, 1));
            if (data == null) {
                continue;
            }
            XLDeviceData.Prop prop = new XLDeviceData.Prop();
            prop.strName = getText(r, 2, 3);
            prop.nRight = getInt(r, 4);
            prop.nType = getInt(r, 5);
            prop.nFlag = getInt(r, 6);
            prop.nView = getInt(r, 7);
            byte[] value = getBlob(r, 8, 9);
            prop.value = (value == null) ? new byte[0] : value;
            data.props.add(prop);
        }

        nRows = query("SELECT vid, length(vid), child, length(child) FROM xl_child ORDER BY vid, idx");
        for (int r = 0; r < nRows; ++r) {
            XLDeviceData data = find(byVid, getBlob(r, 0, 1));
            byte[] child = getBlob(r, 2, 3);
            if (data != null && child != null) {
                data.childVids.add(child);
            }
        }
        m_db.destroyQuery();

        return devices;
    }

    /**
     * Writes the device whole (info, parent, props, children), replacing its old rows.
     */
    void write(XLDeviceData data) {
        exec("INSERT OR REPLACE INTO xl_device (vid, seq, type, name, create_time, parent) VALUES (?, ?, ?, ?, ?, ?)",
                data.vid, data.nSeq, data.nType, data.showName, data.lCreateTime, data.parentVid);
        exec("DELETE FROM xl_prop WHERE vid = ?", data.vid);
        for (int i = 0; i < data.props.size(); ++i) {
            XLDeviceData.Prop prop = data.props.get(i);
            exec("INSERT INTO xl_prop (vid, idx, name, prop_right, prop_type, prop_flag, prop_view, value) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    data.vid, i, prop.strName, prop.nRight, prop.nType, prop.nFlag, prop.nView, prop.value);
        }
        exec("DELETE FROM xl_child WHERE vid = ?", data.vid);
        for (int i = 0; i < data.childVids.size(); ++i) {
            exec("INSERT INTO xl_child (vid, idx, child) VALUES (?, ?, ?)", data.vid, i, data.childVids.get(i));
        }
    }

    void remove(byte[] vid) {
        exec("DELETE FROM xl_device WHERE vid = ?", vid);
        exec("DELETE FROM xl_prop WHERE vid = ?", vid);
        exec("DELETE FROM xl_child WHERE vid = ?", vid);
    }

    void clear() {
        exec("DELETE FROM xl_device");
        exec("DELETE FROM xl_prop");
        exec("DELETE FROM xl_child");
    }

    private static XLDeviceData find(HashMap<String, XLDeviceData> byVid, byte[] vid) {
        return (vid == null) ? null : byVid.get(AlgoConv.bytes2HexString(vid));
    }

    /**
     * Binds args in order: Integer as INT, Long as its decimal text (the INTEGER column stores it
     * as a number; XLDatabase has no 64-bit bind), String, byte[] or null as BLOB.
     */
    private void prepare(String strSQL, Object... args) {
        m_db.prepareQuery(strSQL);
        for (int i = 0; i < args.length; ++i) {
            Object arg = args[i];
            if (arg instanceof Integer) {
                m_db.addBindInt(i, (Integer) arg);
            } else if (arg instanceof Long) {
                m_db.addBindString(i, String.valueOf(arg));
            } else if (arg instanceof String) {
                m_db.addBindString(i, (String) arg);
            } else {
                m_db.addBindBlob(i, (byte[]) arg);
            }
        }
    }

    private void exec(String strSQL, Object... args) {
        prepare(strSQL, args);
        boolean bRet = m_db.execQuery();
        m_db.destroyQuery();
        if (!bRet) {
            throw new XLEIOError("XLDeviceStore::exec::The statement failed!");
        }
    }

    /**
     * Runs a SELECT and returns its row count; the result stays for the get* calls.
     */
    private int query(String strSQL, Object... args) {
        prepare(strSQL, args);
        if (!m_db.execQuery()) {
            m_db.destroyQuery();
            throw new XLEIOError("XLDeviceStore::query::The query failed!");
        }
        return m_db.rowCount();
    }

    private int getInt(int nRow, int nColumn) {
        byte[] buf = new byte[4];
        return (m_db.getValue(nRow, nColumn, buf) == 0) ? 0 : AlgoConv.bytes2int(buf, 0, 4);
    }

    private long getLong(int nRow, int nColumn) {
        byte[] buf = new byte[8];
        if (m_db.getValue(nRow, nColumn, buf) == 0) {
            return 0;
        }
        return ((long) AlgoConv.bytes2int(buf, 0, 4) << 32) | (AlgoConv.bytes2int(buf, 4, 4) & 0xFFFFFFFFL);
    }

    /**
     * A BLOB read through its length column; null for NULL.
     */
    private byte[] getBlob(int nRow, int nColumn, int nLengthColumn) {
        byte[] len = new byte[4];
        if (m_db.getValue(nRow, nLengthColumn, len) == 0) {
            return null;
        }
        byte[] buf = new byte[AlgoConv.bytes2int(len, 0, 4)];
        m_db.getValue(nRow, nColumn, buf);
        return buf;
    }

    /**
     * A TEXT read through its byte-length column; XLDatabase hands it out with a NUL.
     */
    private String getText(int nRow, int nColumn, int nLengthColumn) {
        byte[] buf = new byte[getInt(nRow, nLengthColumn) + 1];
        int nSize = m_db.getValue(nRow, nColumn, buf);
        return (nSize <= 0) ? "" : new String(buf, 0, nSize - 1, StandardCharsets.UTF_8);
    }
}
