package cn.pridalor.app.smartdevice.anr.core.base.container;

import java.util.TreeMap;

/**
 * The project's sorted map; behaves exactly like java.util.TreeMap.
 */
public class TreeMapEx<K, V> extends TreeMap<K, V> {

    private static final long serialVersionUID = 1L;

    public TreeMapEx() {
        super();
    }
}
