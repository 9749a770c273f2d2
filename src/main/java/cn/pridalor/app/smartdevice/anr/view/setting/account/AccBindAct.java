/*
 * Binds a phone number or e-mail address to the logged-in account, or starts changing one,
 * depending on the "type" extra. onCreate decodes the type and sets the title, icon, hint,
 * keyboard and button text to match. The submit button first checks the network unless in simulate
 * mode, then the entered value's format, then whether the typed password equals the stored one.
 * After that, SubmitTask calls the account service in the background. On a zero result it opens
 * AccVerifyAct with request code 5, and a RESULT_OK coming back from there is passed on before
 * this screen closes.
 */
package cn.pridalor.app.smartdevice.anr.view.setting.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.utils.Utils;

/**
 * 绑定或修改手机号码/邮箱的页面
 */
public class AccBindAct extends AccBaseAct {
    /**
     * 进入页面的类型
     */
    public static enum TYPE {
        /**
         * Values are single bits (1, 2, 4, 8). The same numbers travel as the "type" intent extra
         * both into this screen and, through AccVerifyAct.TYPE.value, out of it.
         */
        BIND_PHONE(0x01),
        CHANGE_PHONE(0x02),
        BIND_EMAIL(0x04),
        CHANGE_EMAIL(0x08);

        int value;

        TYPE(int val) {
            value = val;
        }

        /**
         * Unknown values fall back to BIND_PHONE. For example, fromValue(0x03) returns BIND_PHONE,
         * not a combination.
         */
        public static TYPE fromValue(int val) {
            TYPE type = BIND_PHONE;
            switch (val) {
                case 0x01:
                    type = BIND_PHONE;
                    break;
                case 0x02:
                    type = CHANGE_PHONE;
                    break;
                case 0x04:
                    type = BIND_EMAIL;
                    break;
                case 0x08:
                    type = CHANGE_EMAIL;
                    break;
                default:
                    break;
            }
            return type;
        }
    }

    ///////////////////////////////////
    @SuppressWarnings("FieldCanBeLocal")
    private EditText m_et1;
    @SuppressWarnings("FieldCanBeLocal")
    private EditText m_et2;

    /**
     * Set once in onCreate from the intent; the submit checks, SubmitTask and the UI setup all
     * branch on it.
     */
    private TYPE m_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acc_bind_act);

        int nType = getIntent().getIntExtra("type", -1);
        // When the extra is missing, it shows a data-error toast and returns before the toolbar,
        // fields or button are set up.
        if (nType == -1) {
            showToast(R.string.cmn_msg_dataError);
            return;
        }
        m_type = TYPE.fromValue(nType);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.acc_verify_title);

        m_et1 = (EditText) findViewById(R.id.et1);
        m_et2 = (EditText) findViewById(R.id.et2);
        ImageView iv1 = (ImageView) findViewById(R.id.iv1);
        ImageView iv2 = (ImageView) findViewById(R.id.iv2);
        ImageView iv3 = (ImageView) findViewById(R.id.iv3);
        ImageView icon1 = (ImageView) findViewById(R.id.icon1);
        Button submit = (Button) findViewById(R.id.submit);

        // The account field has only a clear icon. The password field gets both the eye toggle
        // (iv2) and a clear icon (iv3), shown and hidden together.
        m_et1.addTextChangedListener(new MyTextWatcher(m_et1, iv1, null));
        m_et2.addTextChangedListener(new MyTextWatcher(m_et2, iv2, iv3));

        iv1.setOnClickListener(new OnCloseListener(m_et1));
        iv2.setOnClickListener(new OnEyeListener(m_et2, iv2));
        iv3.setOnClickListener(new OnCloseListener(m_et2));

        switch (m_type) {
            case BIND_PHONE:
                title.setText(R.string.acc_bind_title_bindPhone);
                icon1.setImageResource(R.drawable.vec_acc_phone);
                m_et1.setHint(getString(R.string.acc_hint_phone));
                m_et1.setInputType(InputType.TYPE_CLASS_PHONE);
                submit.setText(R.string.acc_bind_widget_bind);
                break;
            case CHANGE_PHONE:
                title.setText(R.string.acc_bind_title_changePhone);
                icon1.setImageResource(R.drawable.vec_acc_phone);
                m_et1.setHint(getString(R.string.acc_hint_phone));
                m_et1.setInputType(InputType.TYPE_CLASS_PHONE);
                submit.setText(R.string.acc_bind_widget_change);
                break;
            case BIND_EMAIL:
                title.setText(R.string.acc_bind_title_bindEmail);
                icon1.setImageResource(R.mipmap.ic_acc_email);
                m_et1.setHint(getString(R.string.acc_hint_email));
                m_et1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                submit.setText(R.string.acc_bind_widget_bind);
                break;
            case CHANGE_EMAIL:
                title.setText(R.string.acc_bind_title_changeEmail);
                icon1.setImageResource(R.mipmap.ic_acc_email);
                m_et1.setHint(getString(R.string.acc_hint_email));
                m_et1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                submit.setText(R.string.acc_bind_widget_change);
                break;
        }

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The connectivity check is skipped when m_usp reports simulate mode.
                if (!m_usp.isSimulate() && !m_nwdv.isConnected(m_ctx)) {
                    showToast(R.string.cmn_msg_networkDisabled);
                    return;
                }
                String strBind = m_et1.getText().toString();
                String strPassword = m_et2.getText().toString();
                // Phone types get phone-specific empty and format messages; both e-mail types go
                // through the else branch with e-mail checks.
                if (m_type == TYPE.BIND_PHONE || m_type == TYPE.CHANGE_PHONE) {
                    if (AlgoString.isEmpty(strBind)) {
                        showToast(R.string.acc_msg_phoneIsEmpty);
                        return;
                    }
                    if (!Utils.verifyPhoneNumber(strBind)) {
                        showToast(R.string.acc_msg_phoneFormatWrong);
                        return;
                    }
                } else {
                    if (AlgoString.isEmpty(strBind)) {
                        showToast(R.string.acc_msg_emailIsEmpty);
                        return;
                    }
                    if (!Utils.verifyEmailAddress(strBind)) {
                        showToast(R.string.acc_msg_emailFormatWrong);
                        return;
                    }
                }
                if (AlgoString.isEmpty(strPassword)) {
                    showToast(R.string.acc_msg_pwdIsEmpty);
                    return;
                }
                // The typed password is checked against the locally stored one before any network
                // call, so a mismatch never reaches the server.
                if (!strPassword.equals(m_usp.getPassword())) {
                    showToast(R.string.acc_bind_msg_passwordError);
                    return;
                }

                // Only the entered phone or e-mail is passed; the task reads the username and
                // password from m_usp itself.
                new SubmitTask().execute(strBind);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        // The request code is not checked: any RESULT_OK from a child activity closes this screen
        // and reports RESULT_OK to its caller.
        if (result == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**************************************************************/

    private class SubmitTask extends AsyncTask<Object, Object, Integer> {
        @Override
        protected void onPreExecute() {
            // Change types show the "changing" dialog, and bind types show the "binding" dialog.
            if (m_type == TYPE.CHANGE_PHONE || m_type == TYPE.CHANGE_EMAIL) {
                showWorkingDlg(R.string.cmn_workingDlg_changing);
            } else {
                showWorkingDlg(R.string.cmn_workingDlg_binding);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            hideWorkingDlg();
            // A nonzero result is used directly as a string resource id for the toast, so the
            // account service's error codes double as message ids.
            if (result != 0) {
                showToast(result);
                return;
            }
            switch (m_type) {
                case BIND_PHONE:
                    showToast(R.string.acc_verify_widget_sendPhone);
                    break;
                case CHANGE_PHONE:
                    showToast(R.string.acc_verify_widget_sendPhoneOld);
                    break;
                case BIND_EMAIL:
                    showToast(R.string.acc_verify_widget_sendEmail);
                    break;
                case CHANGE_EMAIL:
                    showToast(R.string.acc_verify_widget_sendEmailOld);
                    break;
            }
        }

        @Override
        protected Integer doInBackground(Object... params) {
            // Each of the four enum cases overwrites this, and 0 means success.
            int nRet = -1;
            String strUsername = m_usp.getUsername();
            String strPassword = m_usp.getPassword();
            String strBind = (String) params[0];

            /*绑定手机号码 or 修改手机号码 or 绑定邮箱 or 修改邮箱 */

            AccVerifyAct.TYPE type = AccVerifyAct.TYPE.BIND_PHONE;
            switch (m_type) {
                case BIND_PHONE:
                    nRet = MainApp.getLcc().getAccSvr().bindPhoneNumber(strUsername, strPassword, strBind);
                    type = AccVerifyAct.TYPE.BIND_PHONE;
                    break;
                case CHANGE_PHONE:
                    // Change types send an empty string instead of the entered value. The entered
                    // value still goes to AccVerifyAct below, and the success toast refers to
                    // sending to the old phone or e-mail.
                    nRet = MainApp.getLcc().getAccSvr().bindPhoneNumber(strUsername, strPassword, "");
                    type = AccVerifyAct.TYPE.CHANGE_PHONE;
                    break;
                case BIND_EMAIL:
                    nRet = MainApp.getLcc().getAccSvr().bindEmailAddress(strUsername, strPassword, strBind);
                    type = AccVerifyAct.TYPE.BIND_EMAIL;
                    break;
                case CHANGE_EMAIL:
                    nRet = MainApp.getLcc().getAccSvr().bindEmailAddress(strUsername, strPassword, "");
                    type = AccVerifyAct.TYPE.CHANGE_EMAIL;
                    break;
            }


            /*以上方法都是需要发送验证信息的,关联到相关界面*/
            if (nRet == 0) {
                // Reached only on success, so a failed call never opens the verification screen.
                Intent intent = new Intent(m_ctx, AccVerifyAct.class);
                intent.putExtra("username", strUsername);
                intent.putExtra("password", strPassword);
                if (type == AccVerifyAct.TYPE.BIND_PHONE || type == AccVerifyAct.TYPE.CHANGE_PHONE) {
                    intent.putExtra("phone", strBind);
                } else if (type == AccVerifyAct.TYPE.BIND_EMAIL || type == AccVerifyAct.TYPE.CHANGE_EMAIL) {
                    intent.putExtra("email", strBind);
                }
                // Passes the verification type's numeric value, which AccVerifyAct reads back as
                // its own "type" extra.
                intent.putExtra("type", type.value);
                // Request code 5; the outcome comes back through onActivityResult above.
                startActivityForResult(intent, 5);
            }
            return nRet;
        }
    }
}
