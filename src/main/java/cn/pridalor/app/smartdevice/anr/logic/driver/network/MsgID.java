/*
 * Assigns a one-byte message ID to each request sent to the ACCSVR, STATSVR, UBSSVR, TIMESVR,
 * LOGICSVR and LISTSVR groups, and to each reply they return, plus short MSG_TYPE_PCCOM_WORK
 * codes. A reply is mostly its request plus one, e.g. ACCSVR_SIGNUP 0x01 and ACCSVR_SIGNUP_RESULT
 * 0x02. Across the byte constants each value is used once. The group cannot be read from a value's
 * range, since ACCSVR IDs run from 0x01 up to 0xD4. The PCCOM codes are shorts and reuse small
 * values that the byte IDs also use.
 */
package cn.pridalor.app.smartdevice.anr.logic.driver.network;

public class MsgID {
	public final static byte ACCSVR_SIGNUP            = 0x01;  //email,password,version
	public final static byte ACCSVR_SIGNUP_RESULT     = 0x02;  //errorcode

	public final static byte ACCSVR_BIND_PHONENUMBER         = 0x03;  //account_id, phonenumber
	/**
	 * Values above 0x7F need the (byte) cast and become negative in Java, 0xD0 being -48. A
	 * received byte therefore matches this constant directly or as (b & 0xFF) == 0xD0, but an
	 * unmasked comparison with the int literal 0xD0 is false.
	 */
	public final static byte ACCSVR_BIND_PHONENUMBER2        = (byte)0xD0;  //account_id, phonenumber, code
	public final static byte ACCSVR_BIND_PHONENUMBER_RESULT  = 0x04;  //errorcode
	public final static byte ACCSVR_VERIFY_PHONENUMBER        = 0x05;  //account_id, phonenumber text,
	public final static byte ACCSVR_VERIFY_PHONENUMBER_RESULT = 0x06;  //errorcode



	public final static byte ACCSVR_BIND_MAILADDRESS          = 0x07;  //account_id, mailaddress
    /**
     * The five IDs 0xD0 to 0xD4 (this one, BIND_PHONENUMBER2, UPDATE_PASSWORD2,
     * PRERESET_PASSWORD2, PRERESET_PASSWORD_BYMAILADDRESS2) each extend an existing request with a
     * code field. None of them has a result ID of its own declared here.
     */
    public final static byte ACCSVR_BIND_MAILADDRESS2         = (byte)0xd3;  //account_id, mailaddress,code
    public final static byte ACCSVR_BIND_MAILADDRESS_RESULT    = 0x08;  //errorcode
	public final static byte ACCSVR_VERIFY_MAILADDRESS         = 0x09;  //account_id,mailaddress,
	public final static byte ACCSVR_VERIFY_MAILADDRESS_RESULT   = 0x0a;  //errorcode



	public final static byte ACCSVR_SIGNDOWN         = 0x0b;  //account_id
	public final static byte ACCSVR_SIGNDOWN_RESULT  = 0x0c;  //errorcode
	/**
	 * UPDATE_ACCOUNT, UPDATE_PASSWORD and CHECK again answer with the request plus one: 0x0d to
	 * 0x0e, 0x0f to 0x10, 0x11 to 0x12.
	 */
	public final static byte ACCSVR_UPDATE_ACCOUNT   = 0x0d;
	public final static byte ACCSVR_UPDATE_ACCOUNT_RESULT   = 0x0e;


	public final static byte ACCSVR_UPDATE_PASSWORD         = 0x0f;
    public final static byte ACCSVR_UPDATE_PASSWORD2         = (byte)0xd2;
	public final static byte ACCSVR_UPDATE_PASSWORD_RESULT  = 0x10;


	public final static byte ACCSVR_CHECK           = 0x11;
	public final static byte ACCSVR_CHECK_RESULT    = 0x12;
	/**
	 * The IDs jump from 0x12 to 0x1B, and no byte ID in this class uses 0x13 to 0x1A.
	 */
	public final static byte ACCSVR_GET_MONEY          = 0x1b; //!< 上传接收优惠券
	public final static byte ACCSVR_GET_MONEY_RESULT   = 0x1c;


    /**
     * PRERESET_PASSWORD 0x27 and RESET_PASSWORD 0x29 each take the next value for their reply.
     * With the key, phone-number and version IDs below, they fill 0x1B to 0x2E with no gaps.
     */
    public final static byte ACCSVR_PRERESET_PASSWORD              = 0x27;  //!< 上传手机号获得验证码
    public final static byte ACCSVR_PRERESET_PASSWORD2              = (byte)0xd1;  //!< 上传手机号获得验证码
    public final static byte ACCSVR_PRERESET_PASSWORD_RESULT        = 0x28;  //!< 上传手机号获得验证码的回执
	public final static byte ACCSVR_RESET_PASSWORD                = 0x29;  //!< 修改密码
	public final static byte ACCSVR_RESET_PASSWORD_RESULT         = 0x2a;  //!< 修改密码的回执

	// 此命令用于得到单向加密账号和邮箱地址
	public final static byte ACCSVR_REQUEST_HALFANONYMOUS_MAILADDRESS                = (byte)0xc1;
	public final static byte ACCSVR_REQUEST_HALFANONYMOUS_MAILADDRESS_RESULT         = (byte)0xc2;


    /**
     * Together with the KV, REQUEST_MAILADDRESS, HALFANONYMOUS_MAILADDRESS and ENUM_KV IDs, this
     * block fills 0xB5 to 0xC4 with no gaps, though it is declared out of numeric order. A new ID
     * in that span would collide.
     */
    public final static byte ACCSVR_PRERESET_PASSWORD_BYMAILADDRESS              	= (byte)0xbd;  //!< 上传邮件获得验证码
    public final static byte ACCSVR_PRERESET_PASSWORD_BYMAILADDRESS2            	= (byte)0xd4;  //!< 上传邮件获得验证码
    public final static byte ACCSVR_PRERESET_PASSWORD_BYMAILADDRESS_RESULT        	= (byte)0xbe;  //!< 上传邮件获得验证码的回执
	public final static byte ACCSVR_RESET_PASSWORD_BYMAILADDRESS            	= (byte)0xbf;  //!< 修改密码
	public final static byte ACCSVR_RESET_PASSWORD_BYMAILADDRESS_RESULT        	= (byte)0xc0;  //!< 修改密码的回执



    /**
     * ACCOUNT_ID uses 0xCD and 0xCE, which as Java bytes are -51 and -50.
     */
    public final static byte ACCSVR_REQUSET_ACCOUNT_ID                          = (byte)0xcd;  //!< 上行，请求账号ID
	public final static byte ACCSVR_REQUSET_ACCOUNT_ID_RESULT                   = (byte)0xce;  //!< 上行，返回账号ID

	/**
	 * The key IDs are declared out of numeric order. BIND_PUBLICKEY 0x1D and its result 0x1E come
	 * before REQUEST_PUBLICKEY 0x1F, and each reply is still its request plus one.
	 */
	public final static byte ACCSVR_REQUEST_PUBLICKEY                         = 0x1F;
	public final static byte ACCSVR_REQUEST_PUBLICKEY_RESULT                  = 0x20;
	public final static byte ACCSVR_BIND_PUBLICKEY                            = 0x1D;
	public final static byte ACCSVR_BIND_PUBLICKEY_RESULT                     = 0x1E;
	public final static byte ACCSVR_BIND_PRIVATEKEY                           = 0x21;
	public final static byte ACCSVR_BIND_PRIVATEKEY_RESULT                    = 0x22;
	public final static byte ACCSVR_REQUEST_PRIVATEKEY                        = 0x23;
	public final static byte ACCSVR_REQUEST_PRIVATEKEY_RESULT                 = 0x24;

	public final static byte ACCSVR_REQUEST_PHONENUMBER                       = 0x25;
	public final static byte ACCSVR_REQUEST_PHONENUMBER_RESULT                = 0x26;

	public final static byte ACCSVR_REQUEST_HALFANONYMOUS_PHONENUMBER         = 0x2B;
	public final static byte ACCSVR_REQUEST_HALFANONYMOUS_PHONENUMBER_RESULT  = 0x2C;

	public final static byte ACCSVR_REQUEST_VERSION                           = 0x2D;
	public final static byte ACCSVR_REQUEST_VERSION_RESULT                    = 0x2E;


	public final static byte ACCSVR_ENUM_KV                                    = (byte)0xc3;	//!< 上行，枚举key/value
	public final static byte ACCSVR_ENUM_KV_RESULT                              = (byte)0xc4;	//!< 返回，key/value列表
	public final static byte ACCSVR_SET_KV                                      = (byte)0xb5;	//!< 上行，写key/value
	public final static byte ACCSVR_SET_KV_RESULT                               = (byte)0xb6;	//!< 返回，写key/value的执行结果
	public final static byte ACCSVR_GET_KV                                      = (byte)0xb7;	//!< 上行，读key/value
	public final static byte ACCSVR_GET_KV_RESULT                               = (byte)0xb8;	//!< 返回，读key/value的执行结果
	public final static byte ACCSVR_DEL_KV                                      = (byte)0xb9;	//!< 上行，删除key/value
	public final static byte ACCSVR_DEL_KV_RESULT                               = (byte)0xba;	//!< 返回，删除key/value的执行结果




	public final static byte ACCSVR_REQUEST_MAILADDRESS                         = (byte)0xbb;	//!< 上传邮件获得验证码
	public final static byte ACCSVR_REQUEST_MAILADDRESS_RESULT                  = (byte)0xbc;	//!< 上传邮件获得验证码的回执






	/**
	 * Only STATSVR_LOG (0x97) has a result ID, 0x98. LOG2 0x99 and LOG3 0x9A have none declared.
	 */
	public final static byte STATSVR_LOG                 = (byte)0x97;
	public final static byte STATSVR_LOG_RESULT          = (byte)0x98;
	public final static byte STATSVR_LOG2                = (byte)0x99;
	public final static byte STATSVR_LOG3                = (byte)0x9a;


    /**
     * The UBSSVR IDs fill 0x33 to 0x3A as four request/result pairs, each result one above its
     * request.
     */
    public final static byte UBSSVR_REQUEST_AUTHORIZATION                 = 0x33;
	public final static byte UBSSVR_REQUEST_AUTHORIZATION_RESULT          = 0x34;
	public final static byte UBSSVR_REQUEST_PUBLICKEY                     = 0x35;
	public final static byte UBSSVR_REQUEST_PUBLICKEY_RESULT              = 0x36;
	public final static byte UBSSVR_REQUEST_AUTHORIZATION_LIST            = 0x37;
	public final static byte UBSSVR_REQUEST_AUTHORIZATION_LIST_RESULT     = 0x38;

	public final static byte UBSSVR_REQUEST_AUTHORIZATION_SN                 = 0x39;
	public final static byte UBSSVR_REQUEST_AUTHORIZATION_SN_RESULT          = 0x3A;

	/**
	 * TIMESVR uses 0x65 with reply 0x66, apart from every other group.
	 */
	public final static byte TIMESVR_QEQUEST_TIME        = 0x65;
	public final static byte TIMESVR_QEQUEST_TIME_RESULT = 0x66;


	public final static byte LOGICSVR_USE_INVATION_CODE                 = 0x51; //!< 求校验邀请码
	public final static byte LOGICSVR_USE_INVATION_CODE_RESULT          = 0x52; //!< 校验邀请码结果
	public final static byte LOGICSVR_REQUEST_INVATION_DESC             = 0x53; //!< 求邀请码的宣传语
	public final static byte LOGICSVR_REQUEST_INVATION_DESC_RESULT      = 0x54; //!< 邀请码的宣传语返回
	/**
	 * LOGICSVR skips 0x55 and 0x56, so USED_ITEM resumes at 0x57 with reply 0x58.
	 */
	public final static byte LOGICSVR_REQUEST_USED_ITEM                 = 0x57; //!< 求已是推广的变种
	public final static byte LOGICSVR_REQUEST_USED_ITEM_RESULT          = 0x58; //!< 已是推广的变种返回


	/**
	 * As Java bytes 0xF5 and 0xF6 are -11 and -10.
	 */
	public final static byte LISTSVR_ENUMNODE                    = (byte)0xf5;
	public final static byte LISTSVR_ENUMNODE_RESULT             = (byte)0xf6;



	/**
	 * From here on the constants are shorts, not bytes. Their values overlap the byte IDs, for
	 * example 0x01 is both ACCSVR_SIGNUP and MSG_TYPE_PCCOM_WORK_BACKUP_BEGIN, so they form a
	 * separate code space that a value alone cannot tell apart.
	 */
	public final static short MSG_TYPE_PCCOM_WORK_INVALID           = 0x00;  //!非法消息
	public final static short MSG_TYPE_PCCOM_WORK_BACKUP_BEGIN      = 0x01;  //!先发起{id,org,dest}的请求，然后下一条消息是{work.restore,param}
	public final static short MSG_TYPE_PCCOM_WORK_PAUSE             = 0x02;  //!有id字段
	public final static short MSG_TYPE_PCCOM_WORK_RESUME            = 0x03;  //!有id字段
	public final static short MSG_TYPE_PCCOM_WORK_SUSPENT           = 0x04;  //!有id字段,用来处理断开
	public final static short MSG_TYPE_PCCOM_WORK_END               = 0x05;  //!做完恢复/备份由tcpsvr内部发出,后续以消息回复工作的结束
	public final static short MSG_TYPE_PCCOM_WORK_EXCEPTION         = 0x06;  //!点击cancel
	public final static short MSG_TYPE_PCCOM_WORK_PROGRESS          = 0x07;
	public final static short MSG_TYPE_PCCOM_WORK_SCAN              = 0x08;  //!手机向PC扫描
	public final static short MSG_TYPE_PCCOM_WORK_SCAN_RESULT       = 0x09;  //!PC对手机扫描的回执
	public final static short MSG_TYPE_PCCOM_WORK_QES_SERVICEPORT   = 0x0a;  //!手机向PC问PC的服务端口
	/**
	 * RET_SERVICEPORT is 0x0e rather than QES_SERVICEPORT plus one, because 0x0b to 0x0d are used
	 * by HEARTBEAT, RESOTRE_BEGIN and HEARTBEAT_OVER. PCCOM requests and replies are therefore not
	 * paired by adjacency.
	 */
	public final static short MSG_TYPE_PCCOM_WORK_RET_SERVICEPORT   = 0x0e;  //!PC回复服务端口
	public final static short MSG_TYPE_PCCOM_WORK_HEARTBEAT         = 0x0b;  //!有id字段
	public final static short MSG_TYPE_PCCOM_WORK_RESOTRE_BEGIN     = 0x0c;  //!先发起{id,org,dest}的请求，然后下一条消息是{work.restore,param}
	public final static short MSG_TYPE_PCCOM_WORK_HEARTBEAT_OVER    = 0x0d;  //!有id字段
	public final static short MSG_TYPE_PCCOM_WORK_NOTIFY            = 0x0f;  //!1)手机开始备份了,但是不表示PC开始工作;2).手机备份到了SD卡,通知PC去备份再恢复;3).手机恢复完毕,通知PC做恢复后的变更
	/**
	 * With these two codes, the PCCOM codes cover 0x00 to 0x11, each value exactly once.
	 */
	public final static short MSG_TYPE_PCCOM_WORK_RESULT_SUCCEED    = 0x10;  //!手机成功从PC恢复了同步的内容
	public final static short MSG_TYPE_PCCOM_WORK_RESULT_FAILED     = 0x11;  //!手机失败从PC恢复了同步的内容

}
