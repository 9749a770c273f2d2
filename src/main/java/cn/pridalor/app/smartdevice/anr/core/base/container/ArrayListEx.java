package cn.pridalor.app.smartdevice.anr.core.base.container;

import java.util.ArrayList;

/**
 * The project's array list; behaves exactly like java.util.ArrayList.
 */
public class ArrayListEx<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    public ArrayListEx() {
        super();
    }
}
