/*
 * Declares cloneDeep; AlgoUUID implements it by copying its bytes into a fresh instance.
 */
package cn.pridalor.app.smartdevice.anr.core.base.common;

public interface DeepCloneable {
	
	public DeepCloneable cloneDeep();
	
}
