/*
 * Wraps an Android SQLiteDatabase behind a prepare, bind and execute cycle. open stores the
 * handle, and prepareQuery stores the SQL and counts its "?" placeholders. The addBind* methods
 * fill 0-based positions below that count. execQuery then either inlines the values into a select
 * statement and keeps the resulting cursor, or passes them as bind arguments to execSQL. rowCount,
 * columnCount and getValue read the kept cursor, and resetQueryParam and destroyQuery drop the
 * bindings and the cursor; transaction, commit and cancel bracket the work on the same handle.
 */
package cn.pridalor.app.smartdevice.anr.logic.module.xldevice.crossport;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoConv;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoCopy;
import cn.pridalor.app.smartdevice.anr.core.base.container.TreeMapEx;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEAccessOverflow;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEInvalidParam;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEOutOfBound;

/**
 * 数据库管理.<br>
 * @note 参数位置从0开始<br>
 */
public class XLDatabase {
    /**
     * 键类型
     */
    enum Key {
        INT(0), 
        FLOAT(1), 
        STRING(2), 
        BLOB(3);

        private int value = 0;

        private Key(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    // 数据
    private SQLiteDatabase     m_db = null;             // 数据库指针
    /**
     * Both maps are keyed by the same 0-based parameter position, and execQuery reads them back by
     * index 0 to size-1.
     */
    private TreeMapEx<Integer, Key>   m_key = new TreeMapEx<Integer, Key>(); // 绑定参数类型
    private TreeMapEx<Integer, Object> m_val = new TreeMapEx<Integer, Object>(); // 绑定参数数据
    private String             m_strSQL = null;         // 执行查询SQL语句
    /**
     * Set only by prepareQuery, so before a statement is prepared it is 0 and every addBind* call
     * throws XLEOutOfBound.
     */
    private int                m_nParamSize = 0;        // 参数个数
    private Cursor             m_cursor = null;         // 执行查询SQL结果
    
    /**
     * 打开数据库.
     * @param strURL 数据库路径
     * @return 操作结果
     */
    public boolean open(String strURL) {
        boolean bRet = false;

        try {
            // Creates the database file if it does not exist; an SQLiteException is turned into a
            // false result.
            m_db = SQLiteDatabase.openOrCreateDatabase(strURL, null);
            if (m_db != null) {
                bRet = true;
            } else {
                bRet = false;
            }
        } catch (SQLiteException e) {
            return false;
        }

        return bRet;
    }

    /**
     * 关闭数据库.
     * @return 操作结果
     */
    public boolean close() {
        // Expects a prior successful open, since it uses the handle stored there.
        m_db.close();
        return true;
    }

    /**
     * 添加绑定INT类型参数<br>
     * @param nPos 参数所在位置<br>
     * @param n 参数数值<br>
     * @exception XLEOutOfBound 当参数位置超出查询语句参数个数时<br>
     * @exception XLEInvalidParam 当参数已经连接时<br>
     */
    public void addBindInt(int nPos, int n) {
        // A statement with three "?" accepts positions 0, 1 and 2; position 3 throws
        // XLEOutOfBound.
        if (nPos >= m_nParamSize) {
            XLEOutOfBound e = new XLEOutOfBound("XLDatabase::addBindInt::"
                    + "The pos is out of bound!");
            throw e;
        }

        // A position can be bound only once; binding it again throws until resetQueryParam or
        // prepareQuery clears the maps.
        if (m_key.containsKey(nPos)) {
            XLEInvalidParam e = new XLEInvalidParam("XLDatabase::addBindInt::"
                    + "The pos has already used!");
            throw e;
        }

        m_key.put(nPos, Key.INT);
        m_val.put(nPos, Integer.valueOf(n));
    }

    /**
     * 添加绑定FLOAT类型参数<br>
     * @param nPos 参数所在位置<br>
     * @param f 参数数值<br>
     * @exception XLEOutOfBound 当参数位置超出查询语句参数个数时<br>
     * @exception XLEInvalidParam 当参数已经连接时<br>
     */
    public void addBindFloat(int nPos, float f) {
        if (nPos >= m_nParamSize) {
            XLEOutOfBound e = new XLEOutOfBound("XLDatabase::addBindFloat::"
                    + "The pos is out of bound!");
            throw e;
        }

        if (m_key.containsKey(nPos)) {
            XLEInvalidParam e = new XLEInvalidParam("XLDatabase::addBindFloat::"
                    + "The pos has already used!");
            throw e;
        }

        m_key.put(nPos, Key.FLOAT);
        m_val.put(nPos, Float.valueOf(f));
    }

    /**
     * 添加绑定STRING类型参数<br>
     * @param nPos 参数所在位置<br>
     * @param val 参数指向数据指针<br>
     * @exception XLEOutOfBound 当参数位置超出查询语句参数个数时<br>
     * @exception XLEInvalidParam 当参数已经连接时<br>
     */
    public void addBindString(int nPos, String val) {
        if (nPos >= m_nParamSize) {
            XLEOutOfBound e = new XLEOutOfBound("XLDatabase::addBindString::"
                    + "The pos is out of bound!");
            throw e;
        }

        if (m_key.containsKey(nPos)) {
            XLEInvalidParam e = new XLEInvalidParam("XLDatabase::addBindString::"
                    + "The pos has already used!");
            throw e;
        }

        m_key.put(nPos, Key.STRING);
        m_val.put(nPos, val);
    }

    /**
     * 添加绑定BLOB类型参数<br>
     * @param nPos 参数所在位置<br>
     * @param buffer 参数指向数据指针<br>
     * @exception XLEOutOfBound 当参数位置超出查询语句参数个数时<br>
     * @exception XLEInvalidParam 当参数已经连接时<br>
     */
    public void addBindBlob(int nPos, byte[] buffer) {
        if (nPos >= m_nParamSize) {
            XLEOutOfBound e = new XLEOutOfBound("XLDatabase::addBindBlob::"
                    + "The pos is out of bound!");
            throw e;
        }

        if (m_key.containsKey(nPos)) {
            XLEInvalidParam e = new XLEInvalidParam("XLDatabase::addBindBlob::"
                    + "The pos has already used!");
            throw e;
        }

        m_key.put(nPos, Key.BLOB);
        m_val.put(nPos, buffer);
    }

    /**
     * 开启事务.
     * @return 操作结果
     */
    public boolean transaction() {
        boolean bRet = false;

        try {
            // A transaction that is already open is refused with false; otherwise success is read
            // back from inTransaction after beginning.
            if (m_db.inTransaction()) {
                bRet = false;
            } else {
                m_db.beginTransaction();
                bRet = m_db.inTransaction();
            }
        } catch (SQLiteException e) {
            return false;
        }

        return bRet;
    }

    /**
     * 确认修改.
     * @return 操作结果
     */
    public boolean commit() {
        boolean bRet = false;

        // Returns true only when a transaction was open and marked successful; the finally block
        // ends any open transaction even if marking it threw.
        try {
            if (m_db.inTransaction()) {
                m_db.setTransactionSuccessful();
                bRet = true;
            }
        } catch (Exception e) {

        } finally {
            try {
                if (m_db.inTransaction()) {
                    m_db.endTransaction();
                }
            } catch (SQLiteException e) {
                ;
            }
        }
        return bRet;
    }

    /**
     * 取消修改.
     * @return 操作结果
     */
    public boolean cancel() {
        boolean bRet = false;

        try {
            // Ending without setTransactionSuccessful makes Android roll the transaction back;
            // true is returned even when none was open.
            if (m_db.inTransaction()) {
                m_db.endTransaction();
            }
            bRet = true;
        } catch (SQLiteException e) {
            return false;
        }

        return bRet;
    }

    /**
     * 准备查询SQL语句.
     * @param strSQL 查询SQL语句
     */
    public void prepareQuery(String strSQL) {
        // Clears the old bindings, cursor and count first, so the count below starts from zero.
        destroyQuery();
        m_strSQL = strSQL;  // 设置SQL语句
        
        // 计算参数个数
        int nOffset = 0;    // 最后一个"?"位置 
        int nIndex = 0;     // 当前"?"位置
        
        // For "select * from t where a=? and b=?" the two indexOf hits give a count of 2; every
        // "?" character in the text is counted.
        while (true) {
            // 获取"?"位置
            nIndex = strSQL.indexOf("?", nOffset);
            
            if (nIndex == -1)
                break; // 循环出口
            
            nOffset = nIndex + 1;
            ++m_nParamSize;
        }
    }

    /**
     * 重置参数绑定.
     */
    public void resetQueryParam() {
        m_key.clear();
        m_val.clear();

        // Closing here drops the results of the previous execQuery, so rowCount and columnCount
        // return -1 afterwards.
        if (m_cursor != null) {
            m_cursor.close();
        }
        m_cursor = null;
    }

    /**
     * 摧毁查询对象.
     */
    public void destroyQuery() {
        resetQueryParam(); // 自动重置查询绑定参数
        m_nParamSize = 0;
        m_strSQL = null;
    }

    /**
     * 执行查询语句.
     * @return 操作结果
     */
    public boolean execQuery() {
        String strSQL = m_strSQL;
        // A statement that starts with "select", in any case, takes the inlining path; all others
        // (also one with a subquery) go to execSQL with bind arguments.
        boolean bIsSelect = m_strSQL.trim().toLowerCase().startsWith("select");
        
        if (bIsSelect) { // 查询需要拼写SQL语句
            int nFrom = 0; // 下一个"?"的查找起点, 跳过已填入的数据
            // Example: "a=? and b=?" with position 0 as INT 5 and position 1 as STRING x'y gives
            // "a=5 and b='x''y'"; nFrom moves past each inserted value so a "?" inside it is never
            // replaced.
            for (int i=0; i<m_key.size(); ++i) {
                Key key = m_key.get(i);
                Object obj = m_val.get(i);
                String strVal = null;
                
                switch (key) {
                case INT:
                case FLOAT:
                    strVal = String.valueOf(obj);
                    break;
                    
                case STRING:
                    // 单引号转义, 防止拼接的字符串改变语句
                    strVal = "'" + String.valueOf(obj).replace("'", "''") + "'";
                    break;
                    
                case BLOB:
                    // A BLOB is written as the hex text from AlgoConv.bytes2HexString, wrapped in
                    // X(' and ').
                    strVal = "X('" 
                            + AlgoConv.bytes2HexString((byte[])obj) + "')";
                    break;
                    
                default:
                    break;
                }

                int nIndex = strSQL.indexOf("?", nFrom);
                // A value that was not formatted, or that has no "?" left to fill, is skipped and
                // the text stays as it is.
                if (strVal == null || nIndex == -1) {
                    continue;
                }
                strSQL = strSQL.substring(0, nIndex) + strVal + strSQL.substring(nIndex + 1);
                nFrom = nIndex + strVal.length();
            }
        }

        boolean bRet = false;
        
        try {
            if (bIsSelect) {
                if (m_cursor != null) {
                    m_cursor.close();
                }
                // No bind arguments are passed because every value is already in the text; the
                // previous cursor is closed first, so only one stays open.
                m_cursor = m_db.rawQuery(strSQL, new String[] {});
                if (m_cursor != null) {
                    bRet = true;
                } else {
                    bRet = false;
                }
            } else {
                // Values go to execSQL in position order and are bound to the "?" marks; this path
                // opens no cursor.
                Object[] objs = new Object[m_key.size()];
                for (int i=0; i<m_key.size(); ++i) {
                    objs[i] = m_val.get(i);
                }
                
                m_db.execSQL(strSQL, objs);
                bRet = true;
            }
        } catch (SQLiteException e) {
            return false;
        }
        
        return bRet;
    }

    /**
     * 获取查询结果行数.<br>
     * @return 行数, -1查询失败<br>
     */
    public int rowCount() {
        // -1 means no select has run since the last reset.
        return (m_cursor == null) ? (-1) : m_cursor.getCount();
    }

    /**
     * 获取查询结果列数.<br>
     * @return 列数, -1查询失败<br>
     */
    public int columnCount() {
        return (m_cursor == null) ? (-1) : m_cursor.getColumnCount();
    }

    /**
     * 获取参数值.<br>
     * @param nRow 行号<br>
     * @param nColumn 序号<br>
     * @param bytes 接收数据<br>
     * @return 返回数据长度, -1未执行查询<br>
     * @exception XLEAccessOverflow 当获取数据大于缓存时<br>
     */
    public int getValue(int nRow, int nColumn, byte[] bytes) {
        if (m_cursor == null) {
            return -1; // 事先检查接口调用
        }

        int nSizeSrc, nSizeDst = 0;
        
        // nRow is a 0-based row index in the kept cursor.
        m_cursor.moveToPosition(nRow);
        nSizeDst = bytes.length; // 缓冲长度
        nSizeSrc = 0;            // 实际长度

        switch (m_cursor.getType(nColumn)) {
        // A NULL column returns 0 and leaves the buffer untouched.
        case Cursor.FIELD_TYPE_NULL:
            return 0;

        // A buffer shorter than 4 bytes gets nothing and the call returns 0. A buffer of 4 to 7
        // bytes gets an int in its first 4 bytes, and a longer one gets a long in its first 8. The
        // returned length is the whole buffer length, so a 16-byte buffer returns 16.
        case Cursor.FIELD_TYPE_INTEGER:
            if (nSizeDst >= 4) {
                nSizeSrc = nSizeDst;
                try {
                    if (nSizeDst < 8) {
                        AlgoConv.int2bytes(m_cursor.getInt(nColumn), bytes, 0, 4);
                    } else {
                        AlgoConv.long2bytes(m_cursor.getLong(nColumn), bytes, 0, 8);
                    }
                } catch (Exception e) {
                    return 0;
                }
            }
            break;

        case Cursor.FIELD_TYPE_FLOAT:
            // A float always needs 4 bytes; with a 2-byte buffer nothing is copied and the check
            // after the switch throws.
            nSizeSrc = 4;
            if (nSizeDst >= nSizeSrc) {
                try {
                    AlgoConv.float2bytes(m_cursor.getFloat(nColumn), bytes, 0, 4);
                } catch (Exception e) {
                    return 0;
                }
            }
            break;

        case Cursor.FIELD_TYPE_STRING:
            // Example: "ab" encodes to 2 UTF-8 bytes, so 3 are needed; a 3-byte buffer receives
            // 'a', 'b', 0 and the call returns 3.
            String string = m_cursor.getString(nColumn);
            try {
                byte []buf = string.getBytes("UTF-8");
                nSizeSrc = buf.length + 1; // the NUL counts, so a buffer without room for it overflows
                if (nSizeDst >= nSizeSrc) {
                    AlgoCopy.copyBytes(bytes, buf, buf.length);
                    bytes[buf.length] = 0;
                }
            } catch (Exception e) {
                return 0;
            }
            break;
            
        case Cursor.FIELD_TYPE_BLOB:
            // The blob is copied only if it fits; its full length is reported either way.
            byte[] buf = m_cursor.getBlob(nColumn);
            nSizeSrc = buf.length;
            
            if (nSizeDst >= nSizeSrc) {
                AlgoCopy.copyBytes(bytes, buf, nSizeSrc);
            }
            break;
        }

        // Because sizes are compared after the switch, a value too large for the buffer copies
        // nothing and throws instead of being truncated.
        if (nSizeSrc > nSizeDst) {
            XLEAccessOverflow e = new XLEAccessOverflow(
                    "XLDatabase::getValue::The value size is large than buffer!");
            throw e;
        }

        return nSizeSrc;
    }
}
