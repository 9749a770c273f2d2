/*
 * Checks an old and a new password typed into three text fields and, when every check passes, asks
 * the account server to change the password on a pooled background thread. The submit handler
 * first tests the network, unless m_usp reports simulation mode, and then runs its checks in a
 * fixed order, so only the first failing rule is toasted. On success the password kept in m_usp is
 * replaced, RESULT_OK goes back to the caller and the activity finishes. In simulation mode the
 * server call is skipped, the thread sleeps two seconds and the change counts as successful.
 */
package cn.pridalor.app.smartdevice.anr.view.setting.account;

import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.base.common.ThreadEx;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 修改密码
 */

public class AccChangePwdAct extends AccBaseAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acc_changepwd_act);

        ((AppCompatTextView) findViewById(R.id.title)).setText(R.string.acc_changePwd_title);
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        tb.setTitle("");
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        final EditText et1 = (EditText)findViewById(R.id.et1);
        final EditText et2 = (EditText)findViewById(R.id.et2);
        final EditText et3 = (EditText)findViewById(R.id.et3);
        ImageView iv1 = (ImageView)findViewById(R.id.iv1);
        ImageView iv2 = (ImageView)findViewById(R.id.iv2);
        ImageView iv3 = (ImageView)findViewById(R.id.iv3);
        ImageView iv4 = (ImageView)findViewById(R.id.iv4);
        ImageView iv5 = (ImageView)findViewById(R.id.iv5);
        ImageView iv6 = (ImageView)findViewById(R.id.iv6);
        Button btn = (Button)findViewById(R.id.submit);

        // Each field gets its own pair of image views: the first of the pair takes an
        // OnEyeListener and the second an OnCloseListener, both bound to that same field.
        et1.addTextChangedListener(new MyTextWatcher(et1, iv1, iv2));
        et2.addTextChangedListener(new MyTextWatcher(et2, iv3, iv4));
        et3.addTextChangedListener(new MyTextWatcher(et3, iv5, iv6));
        iv1.setOnClickListener(new OnEyeListener(et1, iv1));
        iv2.setOnClickListener(new OnCloseListener(et1));
        iv3.setOnClickListener(new OnEyeListener(et2, iv3));
        iv4.setOnClickListener(new OnCloseListener(et2));
        iv5.setOnClickListener(new OnEyeListener(et3, iv5));
        iv6.setOnClickListener(new OnCloseListener(et3));

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The connectivity check applies only outside simulation mode, so the simulated
                // flow can run with no network.
                if(!m_usp.isSimulate() && !m_nwdv.isConnected(m_ctx)){
                    showToast(R.string.cmn_msg_networkDisabled);
                    return;
                }

                final String strPassword1 = et1.getText().toString();
                final String strPassword2 = et2.getText().toString();
                final String strPassword3 = et3.getText().toString();

                // Checks stop at the first failure, in this order: old password non-empty, old
                // password equal to the stored one, new password non-empty, new equal to the
                // confirmation, length 6 to 16, and new different from old.
                if(AlgoString.isEmpty(strPassword1)){
                    showToast(R.string.acc_msg_oldPwdIsEmpty);
                }
                else if(!m_usp.getPassword().equals(strPassword1)){
                    showToast(R.string.acc_msg_oldPwdIsError);
                }
                else if(AlgoString.isEmpty(strPassword2)){
                    showToast(R.string.acc_msg_newPwdIsEmpty);
                }
                else if(!strPassword2.equals(strPassword3)){
                    showToast(R.string.acc_msg_newPwdIsDifferent);
                }
                else if((strPassword2.length() < 6) || (strPassword2.length() > 16)){
                    showToast(R.string.acc_msg_pwdLengthIsInvalid);
                }
                else if(strPassword1.equals(strPassword2)){
                    showToast(R.string.acc_msg_pwdIsSame);
                }
                else{
                    showWorkingDlg(R.string.cmn_workingDlg_modifying);
                    MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            // The flag starts true, so the simulation branch counts as success,
                            // and only a nonzero server return flips it.
                            AtomicBoolean bIsSuccess = new AtomicBoolean(true);

                            if(m_usp.isSimulate()){
                                ThreadEx.trySleep(2000);
                            }
                            else{
                                // A return of 0 means success; any other value is passed straight
                                // to showToast as the message id.
                                int nRet = MainApp.getLcc().getAccSvr().changePassword(m_usp.getUsername(), strPassword1, strPassword2);
                                bIsSuccess.set(nRet == 0);
                                if(nRet != 0){
                                    showToast(nRet);
                                }
                            }

                            // The dialog is hidden on both outcomes, before the result decides
                            // whether to finish.
                            hideWorkingDlg();

                            if(bIsSuccess.get()){
                                // The stored password changes only after success, so a failed
                                // attempt keeps the old value for the next old-password check.
                                m_usp.setPassword(strPassword2);
                                // The caller, AccManagerAct, opens this screen with request code 3
                                // and shows its success toast on RESULT_OK.
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    });
                }
            }
        });
    }
}
