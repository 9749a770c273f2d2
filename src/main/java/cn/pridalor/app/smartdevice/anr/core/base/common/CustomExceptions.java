/*
 * Groups three checked exception types for short buffers, too little data and failed conversions.
 * Each is a plain Exception subclass with a no-argument constructor and a message constructor.
 * Being checked, they must be caught or declared by callers.
 */
package cn.pridalor.app.smartdevice.anr.core.base.common;

/**
 * 定义自定义异常信息
 */
public class CustomExceptions {

	/**
	 * 数据不足异常<br/>
	 * 数据量小于一条完整数据量,故无法读取一个完整结构或者无法读取指定长度的数据
	 * */
	public static class CEBufferUnderflowException extends Exception {

		/**
		 * A fixed serialVersionUID keeps the serialized form of the exception compatible across
		 * recompiles.
		 */
		private static final long serialVersionUID = -5594806945929765140L;

		public CEBufferUnderflowException() {
			super();
		}

		public CEBufferUnderflowException(String strMessage) {
			super(strMessage);
		}
	}

	/**
	 * 数据不足异常<br/>
	 * 数据量小于指定的长度
	 */
	public static class CEDataNotEnoughException extends Exception {

		private static final long serialVersionUID = -833999766915191725L;

		public CEDataNotEnoughException() {
			super();
		}

		public CEDataNotEnoughException(String strMessage) {
			super(strMessage);
		}
	}

	/**
	 * 数据转换异常
	 * */
	public static class CEDataConvertException extends Exception {

		private static final long serialVersionUID = -6239183956155318411L;

		public CEDataConvertException() {
			super();
		}

		public CEDataConvertException(String strMessage) {
			super(strMessage);
		}
	}
}
