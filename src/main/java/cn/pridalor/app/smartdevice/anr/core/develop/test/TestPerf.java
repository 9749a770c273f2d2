/*
 * Times named code sections per call site and thread. begin stores a start time in microseconds on
 * a Node kept in m_nodes, and end adds the elapsed time and bumps a call count. A node is
 * identified by its name, the file, class and method of the stack frame at m_nStackDepth, and the
 * thread id, compared through ContentComparator. begin, end, reset and both dump methods
 * synchronize on the one shared instance, so updates and dumps run one at a time. dumpOriginal
 * writes each node as a block of key = value lines, while dump merges equal names into a
 * tab-separated table, and each written piece also goes to print when enabled.
 */
package cn.pridalor.app.smartdevice.anr.core.develop.test;

import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.base.common.Assert;
import cn.pridalor.app.smartdevice.anr.core.base.container.ArrayListEx;
import cn.pridalor.app.smartdevice.anr.core.base.container.TreeSetEx;

import java.io.RandomAccessFile;
import java.util.Comparator;

/**
 * 测试性能模块
 */
public class TestPerf extends TestBase {
    // 结点比较
    public static ContentComparator cmpor = new ContentComparator();

    // 全局唯一的单件
    static TestPerf s_TestPerf = new TestPerf();

    public static TestPerf getInstance() {
        return s_TestPerf;
    }

    // 重置
    public synchronized void reset() {
        m_nodes.clear();
    }

    // 栈深度，记录代码位置用
    private int m_nStackDepth = 3;

    // 结点容器
    private TreeSetEx<Node> m_nodes = new TreeSetEx<Node>();

    // 缺省统计层级
    private int m_nLevel = 0;

    // 设置性能数据统计的层级
    public void setLevel(int nLevel) {
        m_nLevel = nLevel;
    }

    // 获取性能数据统计的层级
    public int getLevel() {
        return m_nLevel;
    }

    // 开始标记
    // strName: 标记名称
    // 该函数可以在程序内任意位置调用，同名使用将会增加数据统计量
    public boolean begin(int nLevel, String strName) {
        synchronized (this) {
            // A call is recorded only when its level is below the configured level; otherwise it
            // is skipped and still reports success. With the default level 0, levels 0 and above
            // record nothing. Example: after setLevel(2), levels 0 and 1 are timed and level 2 is
            // skipped.
            if (nLevel >= getLevel())
                return true;

            Node finder = new Node();

            // 获取调用栈
            StackTraceElement[] arrStack = Thread.currentThread()
                    .getStackTrace();
            // The length check keeps the index in range. On a shorter trace the location fields
            // stay null, and ContentComparator then skips those fields.
            if (arrStack != null && arrStack.length > m_nStackDepth + 1) {
                // The frame at m_nStackDepth is taken as the call site, so the same name used from
                // different methods or threads gets separate nodes.
                StackTraceElement ste = arrStack[m_nStackDepth];
                finder.strFileName = ste.getFileName();
                finder.strClassName = ste.getClassName();
                finder.strMethodName = ste.getMethodName();
            }
            finder.strName = strName;
            finder.lThreadID = Thread.currentThread().getId();

            // 检查该标记是否存在
            Node finded = m_nodes.find(finder);
            // A missing node is created with zeroed counters and stored. An existing node that is
            // still open makes this begin return false, and its original start time is kept.
            if (finded == null) {
                // 新建
                finder.lTimes = 0;
                finder.lBeginUSecond = 0;
                finder.lUSecond = 0;
                // 放入m_nodes
                m_nodes.add(finder);

                finded = finder; // 作为当前处理对象
            } else {
                // 该标记已经开始
                if (finded.bBegin)
                    return false;
            }
            finded.bBegin = true;
            // The start is stored in microseconds, the same unit end subtracts against.
            finded.lBeginUSecond = System.nanoTime() / 1000;
            return true;
        }
    }

    // 结束标记
    public boolean end(int nLevel, String strName) {
        synchronized (this) {
            // end must use the same level as its begin. If begin was recorded but end is skipped,
            // the node stays open and the next begin at that site returns false.
            if (nLevel >= getLevel())
                return true;

            // 注意：放到检查begin标记位置之前，增加准确度
            long lCurrentTime = System.nanoTime();

            Node finder = new Node();

            // 获取调用栈
            StackTraceElement[] arrStack = Thread.currentThread()
                    .getStackTrace();
            if (arrStack != null && arrStack.length > m_nStackDepth + 1) {
                StackTraceElement ste = arrStack[m_nStackDepth];
                finder.strFileName = ste.getFileName();
                finder.strClassName = ste.getClassName();
                finder.strMethodName = ste.getMethodName();
            }
            finder.strName = strName;
            finder.lThreadID = Thread.currentThread().getId();

            // 检查该标记是否存在
            Node finded = m_nodes.find(finder);
            // No node, or a node that was never begun, returns false without changing any totals.
            if (finded == null)
                return false;
            if (!finded.bBegin)
                return false; // 对应begin开始标记

            // 做一些比较(主要是confirm这个节点属于begin/end对象的比较，不是用来排序的)
            if (finded.lThreadID != finder.lThreadID)
                return false;
            if (!AlgoString.isEqual(finder.strName, finded.strName))
                return false;
            if (!AlgoString.isEqual(finder.strFileName, finded.strFileName))
                return false;
            if (!AlgoString.isEqual(finder.strClassName, finded.strClassName))
                return false;

            // The end time is converted to microseconds before subtracting. Example: begin at
            // nanoTime 5,000,000 stores 5000; end at 7,500,000 gives 7500 - 5000 = 2500
            // microseconds added.
            finded.lUSecond += lCurrentTime / 1000 - finded.lBeginUSecond;
            finded.lBeginUSecond = 0;
            finded.lTimes += 1;

            // Clearing the open flag and the start lets the next begin at this site start a new
            // interval.
            finded.bBegin = false; // 结束任务

            return true;
        }
    }

    // 导出结点数据
    public synchronized boolean dumpOriginal(String strFileName) {
        // A null or empty name falls back to a relative default file name.
        if (AlgoString.isEmpty(strFileName))
            strFileName = "perfdump.txt";

        // bResult is only set by writes, so an empty node set returns false even though the file
        // is created.
        boolean bResult = false;
        do {
            try {
                // "rw" writes from offset 0 and does not shorten an existing file, so an earlier
                // dump is cut off first.
                RandomAccessFile file = new RandomAccessFile(strFileName, "rw");
                file.setLength(0);

                // UTF-8 BOM
                file.writeByte(0xEF);
                file.writeByte(0xBB);
                file.writeByte(0xBF);

                ArrayListEx<String> listItemName = new ArrayListEx<String>();

                // Each block ends with an extra line end, which leaves a blank line. The loop
                // stops at the first failed write, and bResult is then false.
                for (Node n : m_nodes) {
                    if (n == null)
                        continue;

                    // 项目名称
                    if (!AlgoString.isEmpty(n.strName))
                        bResult = writeTextLine(file, "[" + n.strName + "]");
                    else
                        bResult = writeTextLine(file, "[NoCustomName]");
                    if (!bResult)
                        break;

                    // 文件名
                    bResult = writeTextLine(file, "File = " + n.strFileName);
                    if (!bResult)
                        break;

                    // 类名
                    bResult = writeTextLine(file, "Class = " + n.strClassName);
                    if (!bResult)
                        break;

                    // 函数名
                    bResult = writeTextLine(file, "Method = " + n.strMethodName);
                    if (!bResult)
                        break;

                    // 线程id
                    bResult = writeTextLine(file, "ThreadID = " + n.lThreadID);
                    if (!bResult)
                        break;

                    // 调用次数
                    bResult = writeTextLine(file, "Times = " + n.lTimes);
                    if (!bResult)
                        break;

                    // 总时间
                    bResult = writeTextLine(file, "TotalTime(MS) = " + n.lUSecond / 1000);
                    if (!bResult)
                        break;

                    // 平均时间
                    bResult = writeTextLine(file, "AvgTime(MS) = " + (n.lUSecond / 1000.0 / n.lTimes));
                    if (!bResult)
                        break;

                    // 结束
                    bResult = writeTextEnd(file);
                    if (!bResult)
                        break;
                }

                file.close();
            } catch (Exception e) {
                // Any exception, including failing to open the file, is reported as false.
                bResult = false;
            }
        } while (false);

        return bResult;
    }

    // 导出结点数据
    public synchronized boolean dump(String strFileName) {
        if (AlgoString.isEmpty(strFileName))
            strFileName = "perfdump.txt";

        boolean bResult = false;
        do {
            try {
                RandomAccessFile file = new RandomAccessFile(strFileName, "rw");
                file.setLength(0);

                // UTF-8 BOM
                file.writeByte(0xEF);
                file.writeByte(0xBB);
                file.writeByte(0xBF);

                // 复制nodes
                ArrayListEx<Node> listNode = new ArrayListEx<Node>();
                for (Node n : m_nodes) {
                    if (n == null)
                        continue;
                    listNode.add(n.clone());
                }
                // Sorting by name puts equal names next to each other, which the merge loop needs.
                // A null name makes compareTo throw, and the catch turns that into false.
                java.util.Collections.sort(listNode, new Comparator<Node>() {
                    @Override
                    public int compare(Node lhs, Node rhs) {
                        return lhs.strName.compareTo(rhs.strName);
                    }
                });

                // 统计合并重复的strName
                Node nodeLastOne = null;
                // Walking from the end means remove(n) only shifts entries already visited, and
                // each run of equal names is folded into its last entry. Example: A(1 call), A(2
                // calls), B becomes A(3 calls), B.
                for (int n = listNode.size() - 1; n >= 0; --n) {
                    Node temp = listNode.get(n);
                    if (nodeLastOne != null && AlgoString.isEqual(nodeLastOne.strName, temp.strName)) {
                        nodeLastOne.lTimes += temp.lTimes;
                        nodeLastOne.lUSecond += temp.lUSecond;
                        listNode.remove(n);
                    } else {
                        nodeLastOne = temp;
                    }
                }

                // Holds, by depth, the name segments last written. A segment equal to the one at
                // the same depth in an earlier row prints as an empty cell.
                ArrayListEx<String> listItemName = new ArrayListEx<String>();

                for (Node n : listNode) {
                    // 项目名称
                    String[] arrTempItemName = n.strName.split("::");
                    int x = 0;
                    for (; x < arrTempItemName.length; ++x) {
                        if (x >= listItemName.size()) {
                            writeText(file, arrTempItemName[x] + "\t");
                            listItemName.add(arrTempItemName[x]);
                        } else {
                            if (AlgoString.isEqual(arrTempItemName[x], listItemName.get(x))) {
                                writeText(file, "\t");
                            } else {
                                writeText(file, arrTempItemName[x] + "\t");
                                listItemName.set(x, arrTempItemName[x]);
                            }
                        }
                    }

                    // 调用次数
                    writeText(file, n.lTimes + "\t");

                    // 平均时间
                    writeText(file, (n.lUSecond / 1000.0 / n.lTimes) + "\t");

                    // 结束
                    bResult = writeTextEnd(file);
                    if (!bResult)
                        break;
                }

                file.close();
            } catch (Exception e) {
                bResult = false;
            }
        } while (false);

        return bResult;
    }

    // 设置堆栈深度
    // 默认为3
    public void setStackDepth(int nStackDepth) {
        m_nStackDepth = nStackDepth;
    }

    // 设置是否开启导出数据文件功能
    private boolean m_bEnableDumpFile = true;

    public void enableDumpFile(boolean bEnable) {
        m_bEnableDumpFile = bEnable;
    }

    public boolean isEnableDumpFile() {
        return m_bEnableDumpFile;
    }

    // 设置是否开启导出数据时的打印功能
    private boolean m_bEnableDumpPrint = true;

    public void enableDumpPrint(boolean bEnable) {
        m_bEnableDumpPrint = bEnable;
    }

    public boolean isEnableDumpPrint() {
        return m_bEnableDumpPrint;
    }

    // 写入文本
    // 不会自动换行
    private boolean writeText(RandomAccessFile file, String strText) {
        if (isEnableDumpFile()) {
            // 检查参数
            Assert.AST(file != null);
            if (file == null)
                return false;
            if (AlgoString.isEmpty(strText))
                return false;

            // 先写入需要写入的内容
            try {
                byte[] buffer = strText.getBytes(); // 使用平台默认编码
                file.write(buffer);
            } catch (Exception e) {
                return false;
            }
        }

        if (isEnableDumpPrint())
            print(strText);

        return true;
    }

    // 写入换行
    // 直接写入换行数据
    private boolean writeTextEnd(RandomAccessFile file) {
        // \r\n是对text文件而言的
        return writeText(file, "\r\n");
    }

    // 写入文本+换行
    private boolean writeTextLine(RandomAccessFile file, String strText) {
        // The && short-circuits, so the line end is skipped when the text write fails.
        return writeText(file, strText) && writeTextEnd(file);
    }

    // 结点
    private class Node implements Comparable<Node> {
        public boolean bBegin;        // true表示处于开始
        public String strName;        // 自定义标记
        public String strFileName;
        public String strClassName;    // 执行begin调用的类名称
        public String strMethodName;   // 执行begin调用的函数名称
        public long lThreadID;
        public long lUSecond;         // 当前已经统计过的时间
        public long lBeginUSecond;    // 正在统计的开始时间
        public long lTimes;           // 调用次数

        // 实现排序需求
        @Override
        public int compareTo(Node o) {
            return cmpor.compare(this, o);
        }

        // 复制结点
        @Override
        public Node clone() {
            Node n = new Node();
            n.bBegin = this.bBegin;
            n.strName = this.strName;
            n.strFileName = this.strFileName;
            n.strClassName = this.strClassName;
            n.strMethodName = this.strMethodName;
            n.lThreadID = this.lThreadID;
            n.lUSecond = this.lUSecond;
            n.lBeginUSecond = this.lBeginUSecond;
            n.lTimes = this.lTimes;
            return n;
        }
    }

    // 结点排序规则
    public static class ContentComparator implements Comparator<Node> {

        /**
         * Orders by name first, with non-empty names before empty ones. Then it compares file,
         * class and method names, each only when both sides are non-null, and then thread id; 0
         * means every checked field matched. Example: same name and site with thread ids 3 and 7
         * gives -1.
         */
        @Override
        public int compare(Node p1, Node p2) {
            boolean bNameEmpty1 = AlgoString.isEmpty(p1.strName);
            boolean bNameEmpty2 = AlgoString.isEmpty(p2.strName);

            if (!bNameEmpty1 && bNameEmpty2)
                return -1; // 非空的排在前面
            else if (bNameEmpty1 && !bNameEmpty2)
                return 1; // 空的排在后面
            else if (bNameEmpty1 && bNameEmpty2) {
                // 都为空，不按名称排序
            } else {
                // 都不为空，按名称排序
                int nCompareResult = p1.strName.compareTo(p2.strName);
                if (nCompareResult != 0)
                    return nCompareResult;
            }

            // 文件名排序
            if (p1.strFileName != null && p2.strFileName != null) {
                // A null on either side skips this field instead of ordering the nulls.
                int nCompareResult = p1.strFileName.compareTo(p2.strFileName);
                if (nCompareResult != 0)
                    return nCompareResult;
            }

            // 类名排序
            if (p1.strClassName != null && p2.strClassName != null) {
                int nCompareResult = p1.strClassName.compareTo(p2.strClassName);
                if (nCompareResult != 0)
                    return nCompareResult;
            }

            // 函数名排序
            if (p1.strMethodName != null && p2.strMethodName != null) {
                int nCompareResult = p1.strMethodName.compareTo(p2.strMethodName);
                if (nCompareResult != 0)
                    return nCompareResult;
            }

            // 线程id排序
            if (p1.lThreadID < p2.lThreadID)
                return -1;
            else if (p1.lThreadID > p2.lThreadID)
                return 1;

            return 0;
        }
    }
}
