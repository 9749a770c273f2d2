package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The core's handle table: what the wrappers keep in their {@code pointer} field.<br>
 * A handle is a non-zero number, unique for the life of the process. Handles of objects that own
 * nothing in the core (a read-only info, a callback) have no entry; handles of core objects
 * (a device, a prop, a manager, a sync helper) map to them, and infos with a right other than
 * "r" carry the handle of the device or prop they view.
 */
final class XLHandle {
    private static final AtomicLong s_lNext = new AtomicLong(0);
    private static final ConcurrentHashMap<Long, Object> s_objects = new ConcurrentHashMap<Long, Object>();

    private XLHandle() {
    }

    /**
     * A new handle with no entry.
     */
    static long next() {
        return s_lNext.incrementAndGet();
    }

    /**
     * A new handle that maps to obj.
     */
    static long alloc(Object obj) {
        long lHandle = next();
        s_objects.put(lHandle, obj);
        return lHandle;
    }

    /**
     * The object the handle maps to, or null (no entry, freed, or 0).
     */
    static Object get(long lHandle) {
        return (lHandle == 0) ? null : s_objects.get(lHandle);
    }

    static void free(long lHandle) {
        if (lHandle != 0) {
            s_objects.remove(lHandle);
        }
    }
}
