/*
 * Contract for overwriting this object's state from another one, reporting success.
 */
package cn.pridalor.app.smartdevice.anr.core.base.common;

public interface Copyable {

	boolean copyFrom(Copyable source);

}
