/*
 * Runs a single screen that verifies a code sent by SMS or email, for binding, changing or
 * password reset. onCreate reads username, password, email, phone and an int type from the Intent,
 * sets the prompt and receiver to match the type, and starts a 60-second resend countdown.
 * VerifyCodeTask asks the account server to send a code, and SubmitTask sends the typed code back
 * for checking. Both tasks pick their server call from m_type and m_isPhoneCurr, and a successful
 * old-side check in a change flow switches m_type to the matching bind type. ResendTask is driven
 * by a Timer and counts m_nInterval down, re-enabling resend at zero, while the options menu lets
 * the combined reset type switch between phone and email.
 */
package cn.pridalor.app.smartdevice.anr.view.setting.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * "验证"主界面Activity类。多种验证功能混合在同一个界面，故较复杂。<br>
 * 1、绑定手机1次；<br>
 * 2、换绑手机2次(老手机验证和新手机验证)；<br>
 * 3、绑定邮箱1次；<br>
 * 4、换绑邮箱2次(老邮箱验证和新邮箱验证);<br>
 * 5、手机密码重置1次；<br>
 * 6、邮箱密码重置1次；<br>
 * 7、手机邮箱同时可用的密码重置1次(可在手机和邮箱之间切换)。
 */
@SuppressWarnings("FieldCanBeLocal")
public class AccVerifyAct extends AccBaseAct {
    // "验证类型"枚举类型
    public enum TYPE {
        // "绑定手机"
        BIND_PHONE(1),
        // "换绑手机"
        CHANGE_PHONE(2),
        // "绑定邮箱"
        BIND_EMAIL(4),
        // "换绑邮箱"
        CHANGE_EMAIL(8),
        // "通过手机重置密码"
        RESET_PHONE(16),
        // "通过邮箱重置密码"
        RESET_EMAIL(32),
        // 重置密码，手机邮箱同界面，可切换手机"短信验证"或邮箱"邮箱验证"；
        RESET_PHONE_EMAIL(RESET_PHONE.value | RESET_EMAIL.value);

        /**
         * Values are single bits, so RESET_PHONE_EMAIL is 16 | 32 = 48 and fits alongside the
         * other values in one int Intent extra.
         */
        int value = 0;

        TYPE(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }

        /**
         * Maps the int carried in the Intent back to an enum constant. Any value not listed falls
         * to BIND_PHONE, so 0 or 3 both give BIND_PHONE, while 48 gives RESET_PHONE_EMAIL.
         */
        public static TYPE fromValue(int value) {
            TYPE type;
            switch (value) {
                case 1:
                    type = TYPE.BIND_PHONE;
                    break;
                case 2:
                    type = TYPE.CHANGE_PHONE;
                    break;
                case 4:
                    type = TYPE.BIND_EMAIL;
                    break;
                case 8:
                    type = TYPE.CHANGE_EMAIL;
                    break;
                case 16:
                    type = TYPE.RESET_PHONE;
                    break;
                case 32:
                    type = TYPE.RESET_EMAIL;
                    break;
                // 48 is the OR of RESET_PHONE (16) and RESET_EMAIL (32), matching
                // RESET_PHONE_EMAIL's value.
                case 48:
                    type = TYPE.RESET_PHONE_EMAIL;
                    break;
                default:
                    type = TYPE.BIND_PHONE;
                    break;
            }
            return type;
        }
    }
    // 成员变量----------------------------------------
    private TYPE m_type;
    /**
     * Input box for the verification code; it is cleared whenever a change flow moves on to the
     * new address.
     */
    private EditText m_et1;
    private TextView m_tips;
    /**
     * Shows where the code was sent: a full Intent value, or the blurred stored value for the old
     * side of a change.
     */
    private TextView m_receiver;
    /**
     * Serves as both the countdown display ("59s") and the resend button once the countdown ends.
     */
    private TextView m_resend;
    /**
     * The countdown timer currently running; it is replaced after every successful send.
     */
    private Timer m_timer;
    /**
     * Seconds left before resend is allowed; ResendTask decrements it once per tick.
     */
    private int m_nInterval;
    /**
     * Gates resend clicks; it stays false while a countdown runs and becomes true again when
     * m_nInterval reaches 0.
     */
    private boolean m_canResend = true;
    // 负责"重置密码"中手机与邮箱验证的切换。取值为true表示电话(手机短信)，为false表示邮箱；
    private boolean m_isPhoneCurr;
    /**
     * Values taken from the Intent and passed unchanged to the account server calls.
     */
    private String m_strUsername, m_strPassword, m_strEmail, m_strPhone;
    // 成员变量----------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acc_verify_act);
        m_isPhoneCurr = true;// 默认进行“手机验证”
        m_strUsername = getIntent().getStringExtra("username");
        m_strPassword = getIntent().getStringExtra("password");
        m_strEmail = getIntent().getStringExtra("email");
        m_strPhone = getIntent().getStringExtra("phone");
        // -1 is the fallback when no "type" extra was supplied.
        int nType = getIntent().getIntExtra("type", -1);// -1表示无
        if (nType == -1) {
            showToast(R.string.cmn_msg_dataError);
            // The Activity ends here without any views wired, and m_type stays null.
            finish();
        } else {
            m_type = TYPE.fromValue(nType);
            // These types start on the email side. The flag is read by the two tasks only in their
            // RESET_PHONE_EMAIL branches.
            if ((m_type == TYPE.BIND_EMAIL) || (m_type == TYPE.CHANGE_PHONE) || (m_type == TYPE.RESET_EMAIL))
                m_isPhoneCurr = false;
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);// Toolbar取代ActionBar，Material Design工具
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);// 使能HomeBtn
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            TextView title = (TextView) findViewById(R.id.title);
            title.setText(R.string.acc_verify_title);
            m_et1 = (EditText) findViewById(R.id.et1);
            m_tips = (TextView) findViewById(R.id.tips);
            m_receiver = (TextView) findViewById(R.id.receiver);
            ImageView iv1 = (ImageView) findViewById(R.id.iv1);
            Button submit = (Button) findViewById(R.id.submit);
            // 设置编辑框监听器；
            m_et1.addTextChangedListener(new MyTextWatcher(m_et1, iv1, null));
            iv1.setOnClickListener(new OnCloseListener(m_et1));
            // 根据验证类型设置提示文字和接收方；
            switch (m_type) {
                case BIND_PHONE:
                case RESET_PHONE:
                case RESET_PHONE_EMAIL:
                    m_tips.setText(R.string.acc_verify_widget_sendPhone);
                    m_receiver.setText(m_strPhone);
                    break;
                case BIND_EMAIL:
                case RESET_EMAIL:
                    m_tips.setText(R.string.acc_verify_widget_sendEmail);
                    m_receiver.setText(m_strEmail);
                    break;
                case CHANGE_PHONE:
                    m_tips.setText(R.string.acc_verify_widget_sendPhoneOld);
                    m_receiver.setText(m_usp.getBlurPhoneNumber());
                    break;
                case CHANGE_EMAIL:
                    m_tips.setText(R.string.acc_verify_widget_sendEmailOld);
                    m_receiver.setText(m_usp.getBlurEmailAddress());
                    break;
                default:
                    break;
            }
            m_resend = (TextView) findViewById(R.id.resend);
            m_resend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks during the countdown do nothing. false marks this as a plain resend
                    // rather than a menu switch.
                    if (m_canResend)
                        new VerifyCodeTask().execute(false);
                }
            });

            m_et1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The clear icon is shown only while the box holds text.
                    if (m_et1.getEditableText().length() > 0)
                        iv1.setVisibility(View.VISIBLE);
                    else
                        iv1.setVisibility(View.GONE);
                }
                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            // setOnClickListener replaces the OnCloseListener registered above, so this handler is
            // the one that runs.
            iv1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_et1.setText(null);
                }
            });
            submit.setOnClickListener(new View.OnClickListener() {
                // 提交按钮，验证码检查。
                // 注意：手机邮箱的"提交"点击事件是一致的。
                @Override
                public void onClick(View v) {
                    // The connectivity check is skipped when m_usp.isSimulate() is true.
                    if ((!m_usp.isSimulate()) && (!m_nwdv.isConnected(m_ctx)))
                        showToast(R.string.cmn_msg_networkDisabled);
                    else {
                        String strCode = m_et1.getText().toString();
                        if (AlgoString.isEmpty(strCode))
                            showToast(R.string.acc_msg_verifyCodeIsEmpty);
                        else if ((strCode.length() < 4) || (strCode.length() > 8))
                            showToast(R.string.acc_verify_msg_lengthError);
                        else {
                            // matches() requires the whole string to be digits, so "12a4" fails.
                            // The empty case was already handled above.
                            Pattern pattern = Pattern.compile("[0-9]*");
                            Matcher matcher = pattern.matcher(strCode);
                            if (!matcher.matches())
                                showToast(R.string.acc_verify_msg_digit);
                            else
                                new SubmitTask().execute(strCode);
                        }
                    }
                }
            });

            // 页面加载时启动重发倒计时。
            m_canResend = false;
            // The first ResendTask tick runs with no delay, so "60s" shows only briefly before
            // "59s".
            m_nInterval = 60;
            m_resend.setText(m_nInterval + "s");
            m_timer = new Timer();
            m_timer.schedule(new ResendTask(), 0, 1000);
        }
    }

    // 发送邮件/发送短信 任务
    private class VerifyCodeTask extends AsyncTask<Object, Object, Integer> {
        /**
         * Set from params[0] in doInBackground. It records whether this send came from the menu
         * switch, so onPostExecute knows whether to flip sides.
         */
        boolean m_isMenuExec = false;
        // Called on UI threads
        @Override
        protected void onPreExecute() {
            showWorkingDlg(R.string.cmn_workingDlg_loading);
        }
        // Called on UI threads
        @Override
        protected void onPostExecute(Integer result) {
            hideWorkingDlg();
            // 0 means the code was sent. Any other value is handed to showToast unchanged.
            if (result == 0) {
                showToast(R.string.acc_svrMsg_verifyCodeSent);
                m_canResend = false;
                m_nInterval = 60;
                m_resend.setText(m_nInterval + "s");
                // The old timer is cancelled first so that two ResendTasks never decrement
                // m_nInterval together and halve the countdown.
                if (m_timer != null)
                    m_timer.cancel();
                m_timer = new Timer();
                m_timer.schedule(new ResendTask(), 0, 1000);
                // The side flag flips only after a successful switch. invalidateOptionsMenu
                // rebuilds the menu so its title offers the other side again.
                if (m_isMenuExec) {
                    m_isPhoneCurr = !m_isPhoneCurr;
                    invalidateOptionsMenu();
                }
            } else {
                showToast(result);
                // A failed switch puts back the labels of the side still in use.
                if (m_isMenuExec) {
                    m_tips.setText(m_isPhoneCurr ? R.string.acc_verify_widget_sendPhone : R.string.acc_verify_widget_sendEmail);
                    m_receiver.setText(m_isPhoneCurr ? m_strPhone : m_strEmail);
                }
            }
        }
        @Override
        protected Integer doInBackground( Object[] params ) {
            // true when started from onOptionsItemSelected, false for resend and for the automatic
            // send after an old-side check.
            m_isMenuExec = (boolean) params[0];
            int nRet = -1;
            switch (m_type) {
                case BIND_PHONE:
                    nRet = MainApp.getLcc().getAccSvr().bindPhoneNumber(m_strUsername, m_strPassword, m_strPhone);
                    break;
                case RESET_PHONE:
                    nRet = MainApp.getLcc().getAccSvr().resetPasswordByPhone(m_strUsername, m_strPassword);
                    break;
                case RESET_PHONE_EMAIL:
                    // During a menu switch the flag still names the old side, so the request
                    // targets the opposite one. The test reduces to m_isMenuExec != m_isPhoneCurr;
                    // for example, a switch while on phone (true, true) sends by email.
                    if ((m_isMenuExec && !m_isPhoneCurr) || (!m_isMenuExec && m_isPhoneCurr))
                        nRet = MainApp.getLcc().getAccSvr().resetPasswordByPhone(m_strUsername, m_strPassword);
                    else
                        nRet = MainApp.getLcc().getAccSvr().resetPasswordByEmail(m_strUsername, m_strPassword);
                    break;
                case BIND_EMAIL:
                    nRet = MainApp.getLcc().getAccSvr().bindEmailAddress(m_strUsername, m_strPassword, m_strEmail);
                    break;
                case RESET_EMAIL:
                    nRet = MainApp.getLcc().getAccSvr().resetPasswordByEmail(m_strUsername, m_strPassword);
                    break;
                case CHANGE_PHONE:
                    nRet = MainApp.getLcc().getAccSvr().bindPhoneNumber(m_strUsername, m_strPassword, "");
                    break;
                case CHANGE_EMAIL:
                    nRet = MainApp.getLcc().getAccSvr().bindEmailAddress(m_strUsername, m_strPassword, "");
                    break;
                default:
                    break;
            }
            return nRet;
        }
    }

    // 网络请求验证码--提交任务
    private class SubmitTask extends AsyncTask<Object, Object, Integer> {
        @Override
        protected void onPreExecute() {
            showWorkingDlg(R.string.cmn_workingDlg_verifying);
        }
        @Override
        protected void onPostExecute(Integer result) {
            hideWorkingDlg();
            // 0 means the code was accepted. Any other value is passed to showToast.
            if (result == 0) {
                // "换绑"功能在老手机/邮箱验证成功之后紧接着进行相同流程的新手机/邮箱验证
                if (m_type == TYPE.CHANGE_PHONE) {
                    showToast(R.string.acc_verify_msg_successOldPhone);
                    m_type = TYPE.BIND_PHONE;
                    m_tips.setText(R.string.acc_verify_widget_sendPhoneNew);
                    m_receiver.setText(m_strPhone);
                    m_et1.setText(null);
                    m_usp.setBlurPhoneNumber(null);
                    setResult(RESULT_OK);
                    // Sends the code to the new phone at once; if that succeeds, the countdown
                    // restarts.
                    new VerifyCodeTask().execute(false);
                } else if (m_type == TYPE.CHANGE_EMAIL) {
                    showToast(R.string.acc_verify_msg_successOldEmail);
                    m_type = TYPE.BIND_EMAIL;
                    m_tips.setText(R.string.acc_verify_widget_sendEmailNew);
                    m_receiver.setText(m_strEmail);
                    m_et1.setText(null);
                    m_usp.setBlurEmailAddress(null);
                    setResult(RESULT_OK);
                    // Same step as for phone: sends the code to the new email, whose success
                    // restarts the countdown.
                    new VerifyCodeTask().execute(false);
                } else {// 其余类型验证成功后结束界面；
                    // After a bind succeeds, the blurred form of the newly bound value is stored
                    // in m_usp. Reset types store nothing.
                    if (m_type == TYPE.BIND_PHONE)
                        m_usp.setBlurPhoneNumber(Utils.blurPhoneNumber(m_strPhone));
                    else if (m_type == TYPE.BIND_EMAIL)
                        m_usp.setBlurEmailAddress(Utils.blurEmailAddress(m_strEmail));
                    showToast(R.string.acc_verify_msg_success);
                    setResult(RESULT_OK);
                    finish();
                }
            } else
                showToast(result);
        }
        @Override
        protected Integer doInBackground( Object[] params ) {
            // The code here has already passed the 4–8 digit checks in the submit click handler.
            String strCode = (String) params[0];
            int nRet = -1;
            // Bind and change types share one verify call, since m_type has already become the
            // bind type for the new side. Reset calls send only the username and the code, without
            // the password.
            switch (m_type) {
                case BIND_PHONE:
                case CHANGE_PHONE:
                    nRet = MainApp.getLcc().getAccSvr().bindPhoneNumberVerify(m_strUsername, m_strPassword, strCode);
                    break;
                case RESET_PHONE:
                    nRet = MainApp.getLcc().getAccSvr().resetPasswordByPhoneVerify(m_strUsername, strCode);
                    break;
                case RESET_PHONE_EMAIL:
                    // Unlike in VerifyCodeTask, the flag here already names the side the latest
                    // code went to, because a successful switch has flipped it.
                    if (m_isPhoneCurr)
                        nRet = MainApp.getLcc().getAccSvr().resetPasswordByPhoneVerify(m_strUsername, strCode);
                    else
                        nRet = MainApp.getLcc().getAccSvr().resetPasswordByEmailVerify(m_strUsername, strCode);
                    break;
                case BIND_EMAIL:
                case CHANGE_EMAIL:
                    nRet = MainApp.getLcc().getAccSvr().bindEmailAddressVerify(m_strUsername, m_strPassword, strCode);
                    break;
                case RESET_EMAIL:
                    nRet = MainApp.getLcc().getAccSvr().resetPasswordByEmailVerify(m_strUsername, strCode);
                    break;
                default:
                    break;
            }
            return nRet;
        }
    }

    // 重发验证码定时刷新任务，设置1s刷新一次；
    private class ResendTask extends TimerTask {
        @Override
        public void run() {
            // run() executes on the Timer's own thread. The decrement and view updates are posted
            // through m_h instead of being done directly here.
            m_h.post(new Runnable() {
                @Override
                public void run() {
                    m_nInterval--;
                    // A countdown started at 60 reaches 0 on its 61st tick, counting the immediate
                    // first tick. At that point the timer stops and the view reads "resend" again.
                    if (m_nInterval <= 0) {
                        m_timer.cancel();
                        m_canResend = true;
                        m_resend.setText(R.string.acc_verify_widget_resend);
                    } else
                        m_resend.setText(m_nInterval + "s");
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu exists only for the combined reset type. Its single item is titled with the
        // side the user can switch to, not the current one.
        if (m_type == TYPE.RESET_PHONE_EMAIL) {
            getMenuInflater().inflate(R.menu.menu_1, menu);
            MenuItem menuItem1 = menu.findItem(R.id.menu_1);
            if (m_isPhoneCurr)
                menuItem1.setTitle(getString(R.string.acc_verify_menu_email));
            else
                menuItem1.setTitle(getString(R.string.acc_verify_menu_phone));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The labels switch to the side opposite m_isPhoneCurr, which is the side being requested.
        // The flag itself changes in VerifyCodeTask.onPostExecute, and only on success; on
        // failure the labels go back.
        if (m_isPhoneCurr) {// 逻辑和作用上取反
            m_tips.setText(R.string.acc_verify_widget_sendEmail);
            m_receiver.setText(m_strEmail);
        } else {
            m_tips.setText(R.string.acc_verify_widget_sendPhone);
            m_receiver.setText(m_strPhone);
        }
        // true tells VerifyCodeTask to target the opposite side and to flip m_isPhoneCurr if the
        // send succeeds.
        new VerifyCodeTask().execute(true);
        return true;
    }
}
