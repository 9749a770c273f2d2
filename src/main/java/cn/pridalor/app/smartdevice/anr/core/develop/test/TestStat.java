/*
 * Counts per name how often something ran and sums the times passed in. Each name gets a Node in a
 * sorted TreeMap on first use, and both update methods lock that map itself. getInstance lazily
 * creates one shared instance.
 */
package cn.pridalor.app.smartdevice.anr.core.develop.test;

import java.util.TreeMap;

public class TestStat extends TestBase {
    private TreeMap<String, Node> m_nodes = new TreeMap<String, Node>();

    private static TestStat s_TestStat = null;

    public static synchronized TestStat getInstance() {
        if (s_TestStat == null)
            s_TestStat = new TestStat();
        return s_TestStat;
    }

    // 统计执行的次数
    public void execute(String strName) {
        // Null or empty names are ignored, so they never appear in the map.
        if (strName == null || strName.isEmpty())
            return;

        synchronized (m_nodes) {
            Node n = m_nodes.get(strName);
            if (n == null) {
                n = new Node();
                m_nodes.put(strName, n);
            }

            n.lCount++;
        }
    }

    // 累计执行的时间
    public void execute_time(String strName, long lTime) {
        if (strName == null || strName.isEmpty())
            return;
        synchronized (m_nodes) {
            Node n = m_nodes.get(strName);
            if (n == null) {
                n = new Node();
                m_nodes.put(strName, n);
            }

            n.lTime += lTime;
        }
    }

    public class Node {
        public long lCount;
        public long lTime;
    }

    /**
     * Returns the map itself, not a copy, so callers see later updates. The updaters modify it
     * while holding its monitor.
     */
    public TreeMap<String, Node> getNodes() {
        return m_nodes;
    }
}
