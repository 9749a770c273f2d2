/*
 * Declares copyHalfFrom, which takes another HalfCopyable and returns a boolean.
 */
package cn.pridalor.app.smartdevice.anr.core.base.common;

public interface HalfCopyable {

	boolean copyHalfFrom(HalfCopyable source);

}
