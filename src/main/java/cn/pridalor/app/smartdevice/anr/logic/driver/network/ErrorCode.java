/*
 * Declares the short result codes that replies from the network services carry; the class holds
 * only constants and has no behaviour. Taken by value, the constants cover 0 through 31 with each
 * value used exactly once, so every code maps back to a single name.
 */
package cn.pridalor.app.smartdevice.anr.logic.driver.network;

public class ErrorCode {
	/**
	 * FALSE (0) and TRUE (1) are separate codes from OK (2), so a reply carrying TRUE is
	 * numerically not the same as one carrying OK.
	 */
	public final static short FALSE = 0x00; // O2H 返回失败,暂定
	public final static short TRUE = 0x01; // 性质相反
	public final static short OK = 0x02; // 正常
	public final static short UNKNOW = 0x03; // 未知错误
	public final static short OVERTIME = 0x04; // 超时
	public final static short NOT_SUPPORT = 0x05; // 函数不支持
	public final static short REPEAT_PEER = 0x06; // 重复工作,无论push,pull都不能重复工作
	public final static short NEEDUPDATE = 0x07; // H2O返回的,需要升级
	public final static short COMMAND_INVALID = 0x08; // 命令非法
	public final static short NO_ACCESS = 0x09; // 无效权限,暂定
	public final static short NO_FORBIDDEN = 0x0A; // 暂定?
	public final static short REPEAT_GROUP = 0x0B; // 重复定义组
	public final static short INVALID_GROUP = 0x0C; // 组非法
	public final static short INITED_ALREADY = 0x0D; // 已经初始化了,不能再初始化
	public final static short NOT_INITED = 0x0E; // 没被初始化的,暂定
	public final static short BEGINED_ALREADY = 0x0F; // 避免连续两次开始，暂定
	public final static short NOT_BEGINED = 0X10; // 避免返回了没开始的,暂定

	public final static short LISTSVR_LISTNODE_SAME_NAME = 0x11;
	public final static short LISTSVR_LISTNODE_FULL_IN_ONE_TYPE = 0x12;
	public final static short LISTSVR_ENUMDESC_ERROR = 0x14;
	public final static short LISTSVR_NOT_FIND_LISTNODE_BY_NAME = 0x13;

	//logsvr
	public final static short MAX_COUNT = 31; //!< 次数达到上限

	//accsvr
	public final static short INVALID_ACCOUNT = 25;	//!< 账号内容不符合规定
	public final static short PASSWORD_ERROR = 26;	//!< 验证密码错误
	public final static short CONTENT_REPEAT = 27;	//!< 邮箱或者手机号重复
	public final static short NOT_EXIST = 28;	//!< 邮箱或者手机号不存在
	public final static short NOBINDED_PHONENUMBER = 29;	//!< 尚未绑定手机号
	public final static short NOBINDED_MAILADDRESS = 30;	//!< 尚未绑定邮箱

/**
 * These hex values, 0x15 to 0x18 (21 to 24), sit just below the decimal codes 25 to 30 and
 * MAX_COUNT 31 declared above. The mixed notation still forms one unbroken range, so any new code
 * from 0 to 31 would reuse an existing value.
 */
public final static  short REPEAT_ACCOUNT = 0x15;
    public final static  short REPEAT_PHONENUMBER = 0x16;
    public final static  short REPEAT_MAILADDRESS = 0x17;
    public final static  short INVALID_PARAM = 0x18;
}
