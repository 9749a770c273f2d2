package cn.pridalor.app.smartdevice.anr.core.base.container;

import java.util.TreeSet;

/**
 * java.util.TreeSet plus find, which hands out the stored element itself.
 */
public class TreeSetEx<E> extends TreeSet<E> {

    private static final long serialVersionUID = 1L;

    public TreeSetEx() {
        super();
    }

    /**
     * Returns the stored element that compares equal to key under the set's ordering, or null.
     * The caller may change the returned element (but not the fields that order it).
     */
    public E find(E key) {
        E found = floor(key);
        if (found != null && (comparator() != null ? comparator().compare(found, key)
                : ((Comparable<? super E>) found).compareTo(key)) == 0) {
            return found;
        }
        return null;
    }
}
