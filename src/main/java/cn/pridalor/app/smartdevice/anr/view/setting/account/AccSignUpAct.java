/*
 * Registers a new account with an e-mail username and password, then saves the user as signed in
 * and loads their device data. It checks the form, including agreement to the terms that tv1
 * opens. The server call and the loading run on the cached thread pool. The outcome reaches
 * AccSignInAct through the result: RESULT_OK after loading succeeds, or RESULT_CANCELED with the
 * sign-in already saved when loading fails.
 */
package cn.pridalor.app.smartdevice.anr.view.setting.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.base.common.ThreadEx;
import cn.pridalor.app.smartdevice.anr.core.utils.Utils;
import cn.pridalor.app.smartdevice.anr.view.setting.SettingTermsOfServiceAct;

import java.util.concurrent.atomic.AtomicBoolean;

public class AccSignUpAct extends AccBaseAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acc_signup_act);
		AppCompatTextView tv_title = (AppCompatTextView) findViewById(R.id.title);
		tv_title.setText(R.string.acc_signUp_title);
		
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
		
		final EditText et1 = (EditText) findViewById(R.id.et1);
		final EditText et2 = (EditText) findViewById(R.id.et2);
		ImageView iv1 = (ImageView) findViewById(R.id.iv1);
		ImageView iv2 = (ImageView) findViewById(R.id.iv2);
		ImageView iv3 = (ImageView) findViewById(R.id.iv3);
		CheckBox chk1 = (CheckBox) findViewById(R.id.chk1);
		TextView tv1 = (TextView) findViewById(R.id.tv1);
		Button submit = (Button) findViewById(R.id.submit);
		
		et1.addTextChangedListener(new MyTextWatcher(et1, iv1, null));
		et2.addTextChangedListener(new MyTextWatcher(et2, iv2, iv3));
		
		iv1.setOnClickListener(new OnCloseListener(et1));
		iv2.setOnClickListener(new OnEyeListener(et2, iv2));
		iv3.setOnClickListener(new OnCloseListener(et2));
		
		tv1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(m_ctx, SettingTermsOfServiceAct.class));
			}
		});
		
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks stop at the first failure, and the terms box is checked last, so a
				// bad password is reported before it. Password length must be 6 to 16 characters
				// inclusive.
				if (m_usp.isSimulate() || m_nwdv.isConnected(m_ctx)) {
					final String strUsername = et1.getText().toString();
					final String strPassword = et2.getText().toString();
					if (AlgoString.isEmpty(strUsername)) {
						showToast(R.string.acc_msg_usernameIsEmpty);
					} else if (!Utils.verifyEmailAddress(strUsername)) {
						showToast(R.string.acc_msg_usernameFormatWrong);
					} else if (AlgoString.isEmpty(strPassword)) {
						showToast(R.string.acc_msg_pwdIsEmpty);
					} else if (strPassword.length() < 6 || strPassword.length() > 16) {
						showToast(R.string.acc_msg_pwdLengthIsInvalid);
					} else if (!chk1.isChecked()) {
						showToast(R.string.acc_signUp_msg_notAgreeTermsOfService);
					} else {
						showWorkingDlg(R.string.cmn_workingDlg_signUp);
						MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
							@Override
							public void run() {
								// Simulate mode counts as success after a 2000 ms pause with no
								// server call. Otherwise signUp returning 0 is success, and any
								// other value is shown as a string resource.
								AtomicBoolean bIsSuccess = new AtomicBoolean(true);
								if (m_usp.isSimulate()) {
									ThreadEx.trySleep(2000L);
								} else {
									int nRet = MainApp.getLcc().getAccSvr().signUp(strUsername, strPassword);
									bIsSuccess.set(nRet == 0);
									if (nRet != 0) {
										showToast(nRet);
									}
								}
								if (bIsSuccess.get()) {
									// A successful sign-up is saved as signed in directly, and no
									// separate sign-in call follows.
									m_usp.setUsername(strUsername);
									m_usp.setPassword(strPassword);
									m_usp.setSignIn(true);
									showToast(R.string.acc_signUp_msg_signUpSuccess);
									updateWorkingDlg(R.string.cmn_workingDlg_loading);
									// Try loading the user's device data up to three times
									int nRetry = 3;
									// Loading is tried at most three times, with the counter at 3,
									// 2 and 1. Success ends with RESULT_OK but, unlike sign-in,
									// does not start MainAct, because the caller opens it.
									do {
										if (MainApp.getLcc().getDeviceMgr().startDeviceMgrWrap(strUsername)) {
											setResult(RESULT_OK);
											finish();
											hideWorkingDlg();
											return;
										}
									} while (--nRetry > 0);
									// Finishing with RESULT_CANCELED while the signed-in flag is
									// still set lets AccSignInAct call MainApp.releaseClearly().
									showToast(R.string.acc_msg_loadUserDataFailure);
									setResult(RESULT_CANCELED);
									finish();
								} else {
									hideWorkingDlg();
								}
							}
						});
					}
				} else {
					showToast(R.string.cmn_msg_networkDisabled);
				}
			}
		});
	}
	
}
