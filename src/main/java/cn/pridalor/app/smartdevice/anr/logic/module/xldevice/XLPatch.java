package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The sync record and patch file format, the same on every phone. Numbers are big-endian
 * (network order); a VID is 16 raw bytes; bytes/text = int length + the bytes (text in UTF-8).<br>
 * Patch file: "XLPT", int version (1), int record count, then each record as int length +
 * record.<br>
 * Record: byte kind, VID, then by kind<br>
 * - 1 WHOLE (a creation): info, link, int prop count, props: the device as it is<br>
 * - 2 UPDATE: byte parts (1 info, 2 link), [info], [link], int prop count, props: only the
 *   parts and props named when it was recorded<br>
 * - 3 DELETE: nothing more<br>
 * info = int type, bytes name, long create time (ms); link = byte 1 + parent VID, or byte 0;
 * int child count, child VIDs; prop = text name, int right, int type, int flag, int view,
 * bytes value.<br>
 * Records say what a device is after the change, never how it got there, so applying one again
 * changes nothing.
 */
final class XLPatch {
    static final byte KIND_WHOLE = 1;
    static final byte KIND_UPDATE = 2;
    static final byte KIND_DELETE = 3;
    static final byte PART_INFO = 1;
    static final byte PART_LINK = 2;

    private static final byte[] MAGIC = {'X', 'L', 'P', 'T'};
    private static final int VERSION = 1;

    /**
     * A decoded record: for UPDATE, data holds only the parts in nParts and the named props.
     */
    static final class Record {
        byte nKind;
        byte nParts;
        XLDeviceData data = new XLDeviceData();
    }

    private XLPatch() {
    }

    static byte[] whole(XLDeviceData data) {
        return encode(KIND_WHOLE, (byte) (PART_INFO | PART_LINK), data);
    }

    /**
     * Only the props of data named in propNames travel (names it does not have are left out).
     */
    static byte[] update(XLDeviceData data, boolean bInfo, boolean bLink, List<String> propNames) {
        XLDeviceData part = new XLDeviceData();
        part.vid = data.vid;
        part.nType = data.nType;
        part.showName = data.showName;
        part.lCreateTime = data.lCreateTime;
        part.parentVid = data.parentVid;
        part.childVids = data.childVids;
        if (propNames != null) {
            for (String strName : propNames) {
                XLDeviceData.Prop prop = data.findProp(strName);
                if (prop != null && part.findProp(strName) == null) {
                    part.props.add(prop);
                }
            }
        }
        byte nParts = (byte) ((bInfo ? PART_INFO : 0) | (bLink ? PART_LINK : 0));
        return encode(KIND_UPDATE, nParts, part);
    }

    static byte[] delete(byte[] vid) {
        XLDeviceData data = new XLDeviceData();
        data.vid = vid;
        return encode(KIND_DELETE, (byte) 0, data);
    }

    static byte[] file(List<byte[]> records) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.write(MAGIC);
            out.writeInt(VERSION);
            out.writeInt(records.size());
            for (byte[] record : records) {
                out.writeInt(record.length);
                out.write(record);
            }
            out.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The raw records of a patch file; IOException when it is not one.
     */
    static ArrayList<byte[]> records(byte[] file) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(file));
        byte[] magic = new byte[4];
        in.readFully(magic);
        if (magic[0] != MAGIC[0] || magic[1] != MAGIC[1] || magic[2] != MAGIC[2] || magic[3] != MAGIC[3]
                || in.readInt() != VERSION) {
            throw new IOException("not a patch");
        }
        int nCount = in.readInt();
        ArrayList<byte[]> records = new ArrayList<byte[]>();
        for (int i = 0; i < nCount; ++i) {
            records.add(bytes(in));
        }
        return records;
    }

    /**
     * IOException when the bytes are not a record.
     */
    static Record decode(byte[] record) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        Record rec = new Record();
        rec.nKind = in.readByte();
        in.readFully(rec.data.vid);
        if (rec.nKind == KIND_DELETE) {
            return rec;
        }
        if (rec.nKind == KIND_WHOLE) {
            rec.nParts = PART_INFO | PART_LINK;
        } else if (rec.nKind == KIND_UPDATE) {
            rec.nParts = in.readByte();
        } else {
            throw new IOException("unknown record kind");
        }
        if ((rec.nParts & PART_INFO) != 0) {
            rec.data.nType = in.readInt();
            rec.data.showName = bytes(in);
            rec.data.lCreateTime = in.readLong();
        }
        if ((rec.nParts & PART_LINK) != 0) {
            if (in.readByte() != 0) {
                rec.data.parentVid = new byte[16];
                in.readFully(rec.data.parentVid);
            }
            int nChildren = in.readInt();
            for (int i = 0; i < nChildren; ++i) {
                byte[] vid = new byte[16];
                in.readFully(vid);
                rec.data.childVids.add(vid);
            }
        }
        int nProps = in.readInt();
        for (int i = 0; i < nProps; ++i) {
            XLDeviceData.Prop prop = new XLDeviceData.Prop();
            prop.strName = new String(bytes(in), "UTF-8");
            prop.nRight = in.readInt();
            prop.nType = in.readInt();
            prop.nFlag = in.readInt();
            prop.nView = in.readInt();
            prop.value = bytes(in);
            rec.data.props.add(prop);
        }
        return rec;
    }

    private static byte[] encode(byte nKind, byte nParts, XLDeviceData data) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeByte(nKind);
            out.write(data.vid, 0, 16);
            if (nKind != KIND_DELETE) {
                if (nKind == KIND_UPDATE) {
                    out.writeByte(nParts);
                }
                if ((nParts & PART_INFO) != 0) {
                    out.writeInt(data.nType);
                    writeBytes(out, data.showName);
                    out.writeLong(data.lCreateTime);
                }
                if ((nParts & PART_LINK) != 0) {
                    if (data.parentVid != null) {
                        out.writeByte(1);
                        out.write(data.parentVid, 0, 16);
                    } else {
                        out.writeByte(0);
                    }
                    out.writeInt(data.childVids.size());
                    for (byte[] vid : data.childVids) {
                        out.write(vid, 0, 16);
                    }
                }
                out.writeInt(data.props.size());
                for (XLDeviceData.Prop prop : data.props) {
                    writeBytes(out, prop.strName.getBytes("UTF-8"));
                    out.writeInt(prop.nRight);
                    out.writeInt(prop.nType);
                    out.writeInt(prop.nFlag);
                    out.writeInt(prop.nView);
                    writeBytes(out, prop.value);
                }
            }
            out.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] bytes(DataInputStream in) throws IOException {
        int nLength = in.readInt();
        if (nLength < 0 || nLength > in.available()) {
            throw new IOException("bad length");
        }
        byte[] bytes = new byte[nLength];
        in.readFully(bytes);
        return bytes;
    }
}
