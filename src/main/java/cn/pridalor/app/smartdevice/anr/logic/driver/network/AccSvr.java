/*
 * Runs the account requests against the account server: sign-in, sign-up, password change and
 * reset, binding and verifying a phone number or email address, and fetching those details. Each
 * public request method turns the user name (and any passwords) into bytes with
 * AlgoMD5.getMD54Bytes, packs a message code and fields into an ANMsg from allocMsg, and hands it
 * to sendMessage. sendMessage wraps the transformed bytes in an HTTP/1.0 POST over a fresh socket
 * and returns the decoded reply body as a rewound ANMsg, or null on failure. The caller then
 * checks the reply's message code, pops an id field and maps the short reply code to 0 for success
 * or to an R.string resource id naming the failure. No connection or message state is kept between
 * calls.
 */
package cn.pridalor.app.smartdevice.anr.logic.driver.network;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoCopy;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoMD5;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoRC4;
import cn.pridalor.app.smartdevice.anr.logic.LogicControlCenter;
import cn.pridalor.app.smartdevice.anr.logic.driver.BaseDriver;
import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Each request method blocks for a full socket exchange, and every read inside it may wait up to
 * the 5000 ms timeout set in sendMessage.
 */
public class AccSvr extends BaseDriver {

//fields

    private boolean m_bIsInitialized = false;

//properties

    //message properties
    private int m_nDefaultMsgBufferSize = 256;

//fields

    private String m_strHttpHeaderFormat =
            "POST / HTTP/1.0\r\n" +
            "Content-Length:%d\r\n\r\n";

//methods

    public AccSvr(LogicControlCenter lcc) {
        // The control center goes to BaseDriver only; the reply handlers that store preferences
        // reach it through MainApp.getLcc() instead.
        super(lcc);
    }

    @Override
	public boolean initialize() {
        // There is nothing to open here, so initialization always reports success.
        m_bIsInitialized = true;
        return true;
    }

    @Override
	public boolean release() {
        // No socket outlives a call, so release only clears the flag.
        m_bIsInitialized = false;
        return true;
    }

    @Override
	public boolean isInitialized() {
        return m_bIsInitialized;
    }

    /**
     * Every request method starts from one of these empty messages and pushes its fields in wire
     * order.
     */
    private ANMsg allocMsg() {
        ANMsg msg = new ANMsg();
        msg.reserve(m_nDefaultMsgBufferSize);
        return msg;
    }

    /**
     * Transforms the packed message with AlgoRC4 and posts it with an HTTP/1.0 header to
     * Config.HOST_ACC_SVR on port 8301. It reads until the server closes, cuts the body out by its
     * Content-Length, runs it back through the same AlgoRC4 instance and returns it rewound.
     * Returns null when connecting, a read, a timeout or the reply parse throws one of the caught
     * exceptions, or when the server closes without sending anything.
     */
    private ANMsg sendMessage(ANMsg sendMsg) {

        Socket socket = null;
        OutputStream os = null;
        InputStream is = null;

        try {

            // wrap messageSend and compute
            sendMsg.seek(0);
            // The seek(0) above moves back the cursor the pushes left at the end, so
            // popBytes(size) below returns the whole message from its first byte.
            String strHttpHeader = String.format(m_strHttpHeaderFormat, sendMsg.size());
            // The header text is plain ASCII, so the default charset gives one byte per character.
            byte[] httpHeader = strHttpHeader.getBytes();
            byte[] data = sendMsg.popBytes(sendMsg.size());

            // content holds the header and then the body back to back; its size comes from the
            // data length before the transform.
            byte[] content = new byte[httpHeader.length + data.length];

            // This same rc4 object and key are reused below to turn the reply body back, so both
            // directions depend on this one setKey call.
            AlgoRC4 rc4 = new AlgoRC4();
            rc4.setKey("RC4_KEY_PLACEHOLDER".getBytes());
            rc4.setData(data);
            data = rc4.getResult();

            // The header goes at offset 0 and the transformed body right after it, at offset
            // httpHeader.length.
            AlgoCopy.copyBytes(content, httpHeader, httpHeader.length);
            AlgoCopy.copyBytes(content, httpHeader.length, data, 0, data.length);

            // send request
            socket = new Socket(InetAddress.getByName(Config.HOST_ACC_SVR), 8301);
            // The timeout applies to each read below; on expiry the read throws
            // SocketTimeoutException, an IOException, so the call returns null.
            socket.setSoTimeout(5000);

            // Starts at 1024 bytes and grows by doubling in the loop below.
            byte[] messageRead = new byte[1024];

            os = socket.getOutputStream();
            // The whole request is written in one call before any reply is read.
            os.write(content);
            is = socket.getInputStream();
            // nDataLen is both the count received so far and the offset where the next read
            // writes.
            int nDataLen = 0;
            // The reply may come in several pieces and pass 1024 bytes: an HTTP/1.0 reply ends
            // when the server closes.
            for (int nRead; (nRead = is.read(messageRead, nDataLen, messageRead.length - nDataLen)) > 0; ) {
                nDataLen += nRead;
                // A full buffer is doubled before the next read, e.g. 1024 received grows it to
                // 2048 so the next read can fill bytes 1024 to 2047; without this the requested
                // length would be 0 and the loop would stop early.
                if (nDataLen == messageRead.length) {
                    messageRead = Arrays.copyOf(messageRead, nDataLen * 2);
                }
            }
            // Zero bytes means the server closed without a reply; that falls through to return
            // null.
            if (nDataLen > 0) {
                String strRet = new String(messageRead, 0, nDataLen);
                // 16 is the length of "Content-Length: ", so this points at the first digit; e.g.
                // a header line "Content-Length: 12\r\n" yields nBodyLen 12.
                int nBodyStartPos = strRet.indexOf("Content-Length: ") + 16;
                int nBodyEndPos = strRet.indexOf("\r\n", nBodyStartPos);
                int nBodyLen = Integer.parseInt(strRet.substring(nBodyStartPos, nBodyEndPos));
                // A negative length taken from the header throws NegativeArraySizeException here,
                // which the catch below turns into a null result.
                byte[] bodyData = new byte[nBodyLen];

                // The body starts 4 bytes past the first "\r\n\r\n"; Arrays.copyOf trims the
                // buffer to the bytes actually received, and only nBodyLen bytes are taken, so
                // anything sent past them is ignored.
                AlgoCopy.copyBytes(bodyData, 0, Arrays.copyOf(messageRead, nDataLen),
                        strRet.indexOf("\r\n\r\n") + 4, nBodyLen);

                // Reverses the request-side transform with the same instance and key.
                rc4.setData(bodyData);
                bodyData = rc4.getResult();

                // push leaves the cursor at the end, so the seek(0) after it lets callers pop the
                // message code first.
                ANMsg recvMsg = new ANMsg();
                recvMsg.push(bodyData, 0, bodyData.length);
                recvMsg.seek(0);
                return recvMsg;
            }

        } catch (IOException | NumberFormatException | IndexOutOfBoundsException
                | NegativeArraySizeException e) {
            // a reply without its "Content-Length: " or shorter than it says is a failed exchange
            e.printStackTrace();
        }
        finally {
            // Each close sits in its own try, so a failure closing one stream still lets the other
            // stream and the socket close.
            try {
                if(is != null) {
                    is.close();
                }
            } catch (Exception e){}
            try {
                if(os != null) {
                    os.close();
                }
            } catch (Exception e){}
            try {
                if(socket != null) {
                    socket.close();
                }
            } catch (Exception e){}
        }
        // Reached after any caught exception or an empty reply; every caller maps null to
        // acc_svrMsg_networkError.
        return null;
    }

    /**
     * Returns 0 when the server answers ErrorCode.TRUE, otherwise an R.string id: networkError
     * when sendMessage returned null, unknownMessage for a reply to another message id,
     * notExistAcc for INVALID_ACCOUNT, passwordError for FALSE and unknownCode for any other
     * value. Unlike the other requests it tests TRUE and FALSE rather than OK.
     */
    public int signIn(String strUsername, String strPassword) {
        byte[] acc = AlgoMD5.getMD54Bytes(strUsername);
        byte[] pass = AlgoMD5.getMD54Bytes(strPassword);

        // pack messageSend
        ANMsg sendMsg = allocMsg();
        // Field order is the wire order: message code, account bytes, password bytes.
        sendMsg.push(MsgID.ACCSVR_CHECK);
        sendMsg.push8(acc, 0, acc.length);
        sendMsg.push8(pass, 0, pass.length);

        // send request & recv response
        ANMsg recvMsg = sendMessage(sendMsg);
        if (recvMsg == null) {
            return R.string.acc_svrMsg_networkError;
        }

        // extract response
        try {

            // The first reply byte must echo the matching _RESULT id; anything else is treated as
            // a reply to a different request.
            byte msgCode = recvMsg.popByte();
            if (msgCode != MsgID.ACCSVR_CHECK_RESULT) {
                return R.string.acc_svrMsg_unknownMessage;
            }

            // glsId is popped so the cursor reaches the short reply code that follows it.
            byte[] glsId = recvMsg.popBytes8();
            short repCode = recvMsg.popShort();
            // Reply values not listed as cases fall to unknownCode.
            switch (repCode) {
                case ErrorCode.TRUE:
                {
                    return 0;
                }
                case ErrorCode.INVALID_ACCOUNT:
                    return R.string.acc_svrMsg_notExistAcc;
                case ErrorCode.FALSE:
                    return R.string.acc_svrMsg_passwordError;
                default:
                    {
                        return R.string.acc_svrMsg_unknownCode;
                    }
            }

        } catch (IllegalAccessException e) {
            // malformed response
        }

        // Reached only when a pop in the try threw, which keeps parse failures apart from network
        // failures.
        return R.string.acc_svrMsg_messageParseError;
    }

    /**
     * Same exchange as signIn under ACCSVR_SIGNUP; success is ErrorCode.OK, and REPEAT_ACCOUNT
     * gives acc_svrMsg_repeatAcc.
     */
    public int signUp(String strUsername, String strPassword) {
        byte[] acc = AlgoMD5.getMD54Bytes(strUsername);
        byte[] pass = AlgoMD5.getMD54Bytes(strPassword);

        // pack messageSend
        ANMsg sendMsg = allocMsg();
        sendMsg.push(MsgID.ACCSVR_SIGNUP);
        sendMsg.push8(acc, 0, acc.length);
        sendMsg.push8(pass, 0, pass.length);

        // send request & recv response
        ANMsg recvMsg = sendMessage(sendMsg);
        if (recvMsg == null) {
            return R.string.acc_svrMsg_networkError;
        }

        // extract response
        try {

            byte msgCode = recvMsg.popByte();
            if (msgCode != MsgID.ACCSVR_SIGNUP_RESULT) {
                return R.string.acc_svrMsg_unknownMessage;
            }

            byte[] glsId = recvMsg.popBytes8();
            short repCode = recvMsg.popShort();
            switch (repCode) {
                case ErrorCode.OK:
                {
                    return 0;
                }
                case ErrorCode.REPEAT_ACCOUNT:
                return R.string.acc_svrMsg_repeatAcc;

                default:
                {
                    return R.string.acc_svrMsg_unknownCode;
                }
            }

        } catch (IllegalAccessException e) {
            // malformed response
        }

        return R.string.acc_svrMsg_messageParseError;
    }

    /**
     * Sends only the account bytes. On OK it reads the partly hidden phone number and stores it in
     * the user shared preferences before returning 0; INVALID_ACCOUNT and NOT_EXIST map to
     * notExistAcc and notExistPhone.
     */
    public int requestBlurPhoneNumber(String strUsername) {

        byte[] acc = AlgoMD5.getMD54Bytes(strUsername);

        ANMsg sendMsg = allocMsg();
        sendMsg.push(MsgID.ACCSVR_REQUEST_HALFANONYMOUS_PHONENUMBER);
        sendMsg.push8(acc, 0, acc.length);

        ANMsg recvMsg = sendMessage(sendMsg);
        if (recvMsg == null) {
            return R.string.acc_svrMsg_networkError;
        }

        try {
            byte msgCode = recvMsg.popByte();
            if (msgCode != MsgID.ACCSVR_REQUEST_HALFANONYMOUS_PHONENUMBER_RESULT) {
                return R.string.acc_svrMsg_unknownMessage;
            }

            byte[] glsId = recvMsg.popBytes8();
            short repCode = recvMsg.popShort();
            switch (repCode) {
                case ErrorCode.OK:
                {
                    // The inner popByte runs first as the argument, so that byte is read and
                    // passed to popString as the count before the characters are read; no other
                    // reply code stores anything.
                    String strPhoneNumberBlur = recvMsg.popString(recvMsg.popByte());
                    MainApp.getLcc().getUserSharedPrefs().setBlurPhoneNumber(strPhoneNumberBlur);
                    return 0;
                }
                case ErrorCode.INVALID_ACCOUNT:
                return R.string.acc_svrMsg_notExistAcc;

                case ErrorCode.NOT_EXIST:
                    return R.string.acc_svrMsg_notExistPhone;

                default:
                {
                    return R.string.acc_svrMsg_unknownCode;
                }
            }

        } catch (IllegalAccessException e) {
            // malformed response
        }

        return R.string.acc_svrMsg_messageParseError;
    }

    /**
     * Sends the account and password bytes and returns 0 on OK without reading any further reply
     * fields; NOT_EXIST maps to notExistPhone.
     */
    public int requestPhoneNumber(String strUsername, String strPassword) {
        byte[] acc = AlgoMD5.getMD54Bytes(strUsername);
        byte[] pass = AlgoMD5.getMD54Bytes(strPassword);

        ANMsg sendMsg = allocMsg();
        sendMsg.push(MsgID.ACCSVR_REQUEST_PHONENUMBER);
        sendMsg.push8(acc, 0, acc.length);
        sendMsg.push8(pass, 0, pass.length);

        ANMsg recvMsg = sendMessage(sendMsg);
        if (recvMsg == null) {
            return R.string.acc_svrMsg_networkError;
        }

        try {
            byte msgCode = recvMsg.popByte();
            if (msgCode != MsgID.ACCSVR_REQUEST_PHONENUMBER_RESULT) {
                return R.string.acc_svrMsg_unknownMessage;
            }

            byte[] glsId = recvMsg.popBytes8();
            short repCode = recvMsg.popShort();
            switch (repCode) {
                case ErrorCode.OK:
                {
                    return 0;
                }
                case ErrorCode.INVALID_ACCOUNT:
                return R.string.acc_svrMsg_notExistAcc;

                case ErrorCode.NOT_EXIST:
                    return R.string.acc_svrMsg_notExistPhone;

                default:
                {
                    return R.string.acc_svrMsg_unknownCode;
                }
            }

        } catch (IllegalAccessException e) {
            // malformed response
        }

        return R.string.acc_svrMsg_messageParseError;
    }

    /**
     * Email counterpart of requestBlurPhoneNumber: on OK the string read the same way is stored
     * with setBlurEmailAddress, and NOT_EXIST maps to notExistEmail.
     */
    public int requestBlurEmailAddress(String strUsername) {
        byte[] acc = AlgoMD5.getMD54Bytes(strUsername);

        ANMsg sendMsg = allocMsg();
        sendMsg.push(MsgID.ACCSVR_REQUEST_HALFANONYMOUS_MAILADDRESS);
        sendMsg.push8(acc, 0, acc.length);

        ANMsg recvMsg = sendMessage(sendMsg);
        if (recvMsg == null) {
            return R.string.acc_svrMsg_networkError;
        }

        try {
            byte msgCode = recvMsg.popByte();
            if (msgCode != MsgID.ACCSVR_REQUEST_HALFANONYMOUS_MAILADDRESS_RESULT) {
                return R.string.acc_svrMsg_unknownMessage;
            }

            byte[] glsId = recvMsg.popBytes8();
            short repCode = recvMsg.popShort();
            switch (repCode) {
                case ErrorCode.OK: {
                    String strEmailAddressBlur = recvMsg.popString(recvMsg.popByte());
                    MainApp.getLcc().getUserSharedPrefs().setBlurEmailAddress(strEmailAddressBlur);
                }
                // This return sits after the block but still belongs to the OK case, so it runs
                // only once the address has been stored.
                return 0;

                case ErrorCode.INVALID_ACCOUNT:
                return R.string.acc_svrMsg_notExistAcc;

                case ErrorCode.NOT_EXIST:
                    return R.string.acc_svrMsg_notExistEmail;

                default:
                {
                    return R.string.acc_svrMsg_unknownCode;
                }
            }

        } catch (IllegalAccessException e) {
            // malformed response
        }

        return R.string.acc_svrMsg_messageParseError;
    }

    /**
     * Same exchange as requestPhoneNumber under the MAILADDRESS ids; NOT_EXIST maps to
     * notExistEmail.
     */
    public int requestEmailAddress(String strUsername, String strPassword) {
        byte[] acc = AlgoMD5.getMD54Bytes(strUsername);
        byte[] pass = AlgoMD5.getMD54Bytes(strPassword);

        ANMsg sendMsg = allocMsg();
        sendMsg.push(MsgID.ACCSVR_REQUEST_MAILADDRESS);
        sendMsg.push8(acc, 0, acc.length);
        sendMsg.push8(pass, 0, pass.length);

        ANMsg recvMsg = sendMessage(sendMsg);
        if (recvMsg == null) {
            return R.string.acc_svrMsg_networkError;
        }

        try {
            byte msgCode = recvMsg.popByte();
            if (msgCode != MsgID.ACCSVR_REQUEST_MAILADDRESS_RESULT) {
                return R.string.acc_svrMsg_unknownMessage;
            }

            byte[] glsId = recvMsg.popBytes8();
            short repCode = recvMsg.popShort();
            switch (repCode) {
                case ErrorCode.OK:
                {
                    return 0;
                }
                case ErrorCode.INVALID_ACCOUNT:
                return R.string.acc_svrMsg_notExistAcc;

                case ErrorCode.NOT_EXIST:
                    return R.string.acc_svrMsg_notExistEmail;

                default:
                {
                    return R.string.acc_svrMsg_unknownCode;
                }
            }

        } catch (IllegalAccessException e) {
            // malformed response
        }

        return R.string.acc_svrMsg_messageParseError;
    }

    /**
     * Sends the account, old and new password bytes plus a trailing byte 2 under
     * ACCSVR_UPDATE_PASSWORD2, and expects ACCSVR_UPDATE_PASSWORD_RESULT back; PASSWORD_ERROR maps
     * to passwordError.
     */
    public int changePassword(String strUsername, String strOldPassword, String strNewPassword) {
        byte[] acc = AlgoMD5.getMD54Bytes(strUsername);
        byte[] passold = AlgoMD5.getMD54Bytes(strOldPassword);
        byte[] passnew = AlgoMD5.getMD54Bytes(strNewPassword);

        ANMsg sendMsg = allocMsg();
        sendMsg.push(MsgID.ACCSVR_UPDATE_PASSWORD2);
        sendMsg.push8(acc, 0, acc.length);
        sendMsg.push8(passold, 0, passold.length);
        sendMsg.push8(passnew, 0, passnew.length);
        sendMsg.push((byte) 2);

        ANMsg recvMsg = sendMessage(sendMsg);
        if (recvMsg == null) {
            return R.string.acc_svrMsg_networkError;
        }

        try {
            byte msgCode = recvMsg.popByte();
            if (msgCode != MsgID.ACCSVR_UPDATE_PASSWORD_RESULT) {
                return R.string.acc_svrMsg_unknownMessage;
            }

            byte[] glsId = recvMsg.popBytes8();
            short repCode = recvMsg.popShort();
            switch (repCode) {
                case ErrorCode.OK:
                {
                    return 0;
                }
                case ErrorCode.INVALID_ACCOUNT:
                return R.string.acc_svrMsg_notExistAcc;

                case ErrorCode.PASSWORD_ERROR:
                    return R.string.acc_svrMsg_passwordError;

                default:
                {
                    return R.string.acc_svrMsg_unknownCode;
                }
            }

        } catch (IllegalAccessException e) {
            // malformed response
        }

        return R.string.acc_svrMsg_messageParseError;
    }

    /**
     * Sends the account and password bytes and a trailing byte 2 under ACCSVR_PRERESET_PASSWORD2;
     * NOBINDED_PHONENUMBER maps to notExistPhone.
     */
    public int resetPasswordByPhone(String strUsername, String strPassword) {
        byte[] acc = AlgoMD5.getMD54Bytes(strUsername);
        byte[] pass = AlgoMD5.getMD54Bytes(strPassword);

        ANMsg sendMsg = allocMsg();
        sendMsg.push(MsgID.ACCSVR_PRERESET_PASSWORD2);
        sendMsg.push8(acc, 0, acc.length);
        sendMsg.push8(pass, 0, pass.length);
        sendMsg.push((byte) 2);

        ANMsg recvMsg = sendMessage(sendMsg);
        if (recvMsg == null) {
            return R.string.acc_svrMsg_networkError;
        }

        try {
            byte msgCode = recvMsg.popByte();
            if (msgCode != MsgID.ACCSVR_PRERESET_PASSWORD_RESULT) {
                return R.string.acc_svrMsg_unknownMessage;
            }

            byte[] glsId = recvMsg.popBytes8();
            short repCode = recvMsg.popShort();
            switch (repCode) {
                case ErrorCode.OK:
                {
                    return 0;
                }
                case ErrorCode.INVALID_ACCOUNT:
                return R.string.acc_svrMsg_notExistAcc;

                case ErrorCode.NOBINDED_PHONENUMBER:
                    return R.string.acc_svrMsg_notExistPhone;

                default:
                {
                    return R.string.acc_svrMsg_unknownCode;
                }
            }

        } catch (IllegalAccessException e) {
            // malformed response
        }

        return R.string.acc_svrMsg_messageParseError;
    }

    /**
     * Sends the account bytes and the code as push8_ascii text; OVERTIME maps to
     * verifyCodeOvertime and INVALID_PARAM to verifyCodeWrong.
     */
    public int resetPasswordByPhoneVerify(String strUsername, String strVerifyCode) {
        byte[] acc = AlgoMD5.getMD54Bytes(strUsername);

        ANMsg sendMsg = allocMsg();
        sendMsg.push(MsgID.ACCSVR_RESET_PASSWORD);
        sendMsg.push8(acc, 0, acc.length);
        sendMsg.push8_ascii(strVerifyCode);

        ANMsg recvMsg = sendMessage(sendMsg);
        if (recvMsg == null) {
            return R.string.acc_svrMsg_networkError;
        }

        try {
            byte msgCode = recvMsg.popByte();
            if (msgCode != MsgID.ACCSVR_RESET_PASSWORD_RESULT) {
                return R.string.acc_svrMsg_unknownMessage;
            }

            byte[] glsId = recvMsg.popBytes8();
            short repCode = recvMsg.popShort();
            switch (repCode) {
                case ErrorCode.OK:
                {
                    return 0;
                }
                case ErrorCode.OVERTIME:
                    return R.string.acc_svrMsg_verifyCodeOvertime;

                case ErrorCode.INVALID_PARAM:
                    return R.string.acc_svrMsg_verifyCodeWrong;

                default:
                {
                    return R.string.acc_svrMsg_unknownCode;
                }
            }

        } catch (IllegalAccessException e) {
            // malformed response
        }

        return R.string.acc_svrMsg_messageParseError;
    }

    /**
     * Email form of resetPasswordByPhone; NOBINDED_MAILADDRESS maps to notExistEmail.
     */
    public int resetPasswordByEmail(String strUsername, String strPassword) {
        byte[] acc = AlgoMD5.getMD54Bytes(strUsername);
        byte[] pass = AlgoMD5.getMD54Bytes(strPassword);

        ANMsg sendMsg = allocMsg();
        sendMsg.push(MsgID.ACCSVR_PRERESET_PASSWORD_BYMAILADDRESS2);
        sendMsg.push8(acc, 0, acc.length);
        sendMsg.push8(pass, 0, pass.length);
        sendMsg.push((byte) 2);

        ANMsg recvMsg = sendMessage(sendMsg);
        if (recvMsg == null) {
            return R.string.acc_svrMsg_networkError;
        }

        try {
            byte msgCode = recvMsg.popByte();
            if (msgCode != MsgID.ACCSVR_PRERESET_PASSWORD_BYMAILADDRESS_RESULT) {
                return R.string.acc_svrMsg_unknownMessage;
            }

            byte[] glsId = recvMsg.popBytes8();
            short repCode = recvMsg.popShort();
            switch (repCode) {
                case ErrorCode.OK:
                {
                    return 0;
                }
                case ErrorCode.INVALID_ACCOUNT:
                return R.string.acc_svrMsg_notExistAcc;

                case ErrorCode.NOBINDED_MAILADDRESS:
                    return R.string.acc_svrMsg_notExistEmail;

                default:
                {
                    return R.string.acc_svrMsg_unknownCode;
                }
            }

        } catch (IllegalAccessException e) {
            // malformed response
        }

        return R.string.acc_svrMsg_messageParseError;
    }

    /**
     * Same reply mapping as resetPasswordByPhoneVerify, under the BYMAILADDRESS message ids.
     */
    public int resetPasswordByEmailVerify(String strUsername, String strVerifyCode) {
        byte[] acc = AlgoMD5.getMD54Bytes(strUsername);

        ANMsg sendMsg = allocMsg();
        sendMsg.push(MsgID.ACCSVR_RESET_PASSWORD_BYMAILADDRESS);
        sendMsg.push8(acc, 0, acc.length);
        sendMsg.push8_ascii(strVerifyCode);

        ANMsg recvMsg = sendMessage(sendMsg);
        if (recvMsg == null) {
            return R.string.acc_svrMsg_networkError;
        }

        try {
            byte msgCode = recvMsg.popByte();
            if (msgCode != MsgID.ACCSVR_RESET_PASSWORD_BYMAILADDRESS_RESULT) {
                return R.string.acc_svrMsg_unknownMessage;
            }

            byte[] glsId = recvMsg.popBytes8();
            short repCode = recvMsg.popShort();
            switch (repCode) {
                case ErrorCode.OK:
                {
                    return 0;
                }
                case ErrorCode.OVERTIME:
                    return R.string.acc_svrMsg_verifyCodeOvertime;

                case ErrorCode.INVALID_PARAM:
                    return R.string.acc_svrMsg_verifyCodeWrong;

                default:
                {
                    return R.string.acc_svrMsg_unknownCode;
                }
            }

        } catch (IllegalAccessException e) {
            // malformed response
        }

        return R.string.acc_svrMsg_messageParseError;
    }

    /**
     * Sends the account and password bytes, the phone number as ASCII text and a trailing byte 2.
     * Here INVALID_PARAM means passwordError and REPEAT_PHONENUMBER means repeatPhone, whereas in
     * the verify requests INVALID_PARAM means a wrong code.
     */
    public int bindPhoneNumber(String strUsername, String strPassword, String strPhoneNumber) {
        byte[] acc = AlgoMD5.getMD54Bytes(strUsername);
        byte[] pass = AlgoMD5.getMD54Bytes(strPassword);

        ANMsg sendMsg = allocMsg();
        sendMsg.push(MsgID.ACCSVR_BIND_PHONENUMBER2);
        sendMsg.push8(acc, 0, acc.length);
        sendMsg.push8(pass, 0, pass.length);
        sendMsg.push8_ascii(strPhoneNumber);
        sendMsg.push((byte) 2);

        ANMsg recvMsg = sendMessage(sendMsg);
        if (recvMsg == null) {
            return R.string.acc_svrMsg_networkError;
        }

        try {
            byte msgCode = recvMsg.popByte();
            if (msgCode != MsgID.ACCSVR_BIND_PHONENUMBER_RESULT) {
                return R.string.acc_svrMsg_unknownMessage;
            }

            byte[] glsId = recvMsg.popBytes8();
            short repCode = recvMsg.popShort();
            switch (repCode) {
                case ErrorCode.OK:
                {
                    return 0;
                }
                case ErrorCode.REPEAT_PHONENUMBER:
                    return R.string.acc_svrMsg_repeatPhone;

                case ErrorCode.INVALID_PARAM:
                    return R.string.acc_svrMsg_passwordError;

                case ErrorCode.INVALID_ACCOUNT:
                return R.string.acc_svrMsg_notExistAcc;

                default:
                {
                    return R.string.acc_svrMsg_unknownCode;
                }
            }

        } catch (IllegalAccessException e) {
            // malformed response
        }

        return R.string.acc_svrMsg_messageParseError;
    }

    /**
     * Puts the code after both password-style fields; the reply mapping matches the reset verify
     * requests.
     */
    public int bindPhoneNumberVerify(String strUsername, String strPassword, String strVerifyCode) {
        byte[] acc = AlgoMD5.getMD54Bytes(strUsername);
        byte[] pass = AlgoMD5.getMD54Bytes(strPassword);

        ANMsg sendMsg = allocMsg();
        sendMsg.push(MsgID.ACCSVR_VERIFY_PHONENUMBER);
        sendMsg.push8(acc, 0, acc.length);
        sendMsg.push8(pass, 0, pass.length);
        sendMsg.push8_ascii(strVerifyCode);

        ANMsg recvMsg = sendMessage(sendMsg);
        if (recvMsg == null) {
            return R.string.acc_svrMsg_networkError;
        }

        try {
            byte msgCode = recvMsg.popByte();
            if (msgCode != MsgID.ACCSVR_VERIFY_PHONENUMBER_RESULT) {
                return R.string.acc_svrMsg_unknownMessage;
            }

            byte[] glsId = recvMsg.popBytes8();
            short repCode = recvMsg.popShort();
            switch (repCode) {
                case ErrorCode.OK:
                {
                    return 0;
                }
                case ErrorCode.OVERTIME:
                    return R.string.acc_svrMsg_verifyCodeOvertime;

                case ErrorCode.INVALID_PARAM:
                    return R.string.acc_svrMsg_verifyCodeWrong;

                default:
                {
                    return R.string.acc_svrMsg_unknownCode;
                }
            }

        } catch (IllegalAccessException e) {
            // malformed response
        }

        return R.string.acc_svrMsg_messageParseError;
    }

    /**
     * Email form of bindPhoneNumber; REPEAT_MAILADDRESS maps to repeatEmail and INVALID_PARAM
     * again to passwordError.
     */
    public int bindEmailAddress(String strUsername, String strPassword, String strEmailAddress) {
        byte[] acc = AlgoMD5.getMD54Bytes(strUsername);
        byte[] pass = AlgoMD5.getMD54Bytes(strPassword);

        ANMsg sendMsg = allocMsg();
        sendMsg.push(MsgID.ACCSVR_BIND_MAILADDRESS2);
        sendMsg.push8(acc, 0, acc.length);
        sendMsg.push8(pass, 0, pass.length);
        sendMsg.push8_ascii(strEmailAddress);
        sendMsg.push((byte) 2);

        ANMsg recvMsg = sendMessage(sendMsg);
        if (recvMsg == null) {
            return R.string.acc_svrMsg_networkError;
        }

        try {
            byte msgCode = recvMsg.popByte();
            if (msgCode != MsgID.ACCSVR_BIND_MAILADDRESS_RESULT) {
                return R.string.acc_svrMsg_unknownMessage;
            }

            byte[] glsId = recvMsg.popBytes8();
            short repCode = recvMsg.popShort();
            switch (repCode) {
                case ErrorCode.OK:
                {
                    return 0;
                }
                case ErrorCode.REPEAT_MAILADDRESS:
                    return R.string.acc_svrMsg_repeatEmail;

                case ErrorCode.INVALID_PARAM:
                    return R.string.acc_svrMsg_passwordError;

                case ErrorCode.INVALID_ACCOUNT:
                return R.string.acc_svrMsg_notExistAcc;

                default:
                {
                    return R.string.acc_svrMsg_unknownCode;
                }
            }

        } catch (IllegalAccessException e) {
            // malformed response
        }

        return R.string.acc_svrMsg_messageParseError;
    }

    /**
     * Email form of bindPhoneNumberVerify, using the MAILADDRESS message ids and the same OVERTIME
     * and INVALID_PARAM mapping.
     */
    public int bindEmailAddressVerify(String strUsername, String strPassword, String strVerifyCode) {
        byte[] acc = AlgoMD5.getMD54Bytes(strUsername);
        byte[] pass = AlgoMD5.getMD54Bytes(strPassword);

        ANMsg sendMsg = allocMsg();
        sendMsg.push(MsgID.ACCSVR_VERIFY_MAILADDRESS);
        sendMsg.push8(acc, 0, acc.length);
        sendMsg.push8(pass, 0, pass.length);
        sendMsg.push8_ascii(strVerifyCode);

        ANMsg recvMsg = sendMessage(sendMsg);
        if (recvMsg == null) {
            return R.string.acc_svrMsg_networkError;
        }

        try {
            byte msgCode = recvMsg.popByte();
            if (msgCode != MsgID.ACCSVR_VERIFY_MAILADDRESS_RESULT) {
                return R.string.acc_svrMsg_unknownMessage;
            }

            byte[] glsId = recvMsg.popBytes8();
            short repCode = recvMsg.popShort();
            switch (repCode) {
                case ErrorCode.OK:
                {
                    return 0;
                }
                case ErrorCode.OVERTIME:
                    return R.string.acc_svrMsg_verifyCodeOvertime;

                case ErrorCode.INVALID_PARAM:
                    return R.string.acc_svrMsg_verifyCodeWrong;

                default:
                {
                    return R.string.acc_svrMsg_unknownCode;
                }
            }

        } catch (IllegalAccessException e) {
            // malformed response
        }

        return R.string.acc_svrMsg_messageParseError;
    }
}
