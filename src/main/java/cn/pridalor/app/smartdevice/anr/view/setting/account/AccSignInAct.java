/*
 * Signs a user in with an e-mail username and password, then loads that user's device data before
 * opening MainAct. Form checks run on the UI thread. The server call and the data loading run on
 * the shared cached thread pool and report back through the base class's toast and working-dialog
 * helpers. The sign-up and reset-password screens are opened from here for results, and request
 * codes 1 and 2 tell their answers apart in onActivityResult.
 */
package cn.pridalor.app.smartdevice.anr.view.setting.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.base.common.ThreadEx;
import cn.pridalor.app.smartdevice.anr.core.utils.Utils;
import cn.pridalor.app.smartdevice.anr.view.MainAct;

import java.util.concurrent.atomic.AtomicBoolean;

public class AccSignInAct extends AccBaseAct {
	
	/**
	 * The back key is consumed after MainApp.releaseClearly() and never reaches default handling,
	 * while other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MainApp.releaseClearly();
			bResult = true;
		} else {
			bResult = super.onKeyDown(keyCode, event);
		}
		return bResult;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acc_signin_act);
		AppCompatTextView tv_title = (AppCompatTextView) findViewById(R.id.title);
		tv_title.setText(R.string.acc_signIn_title);
		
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
		TextView tv1 = (TextView) findViewById(R.id.tv1);
		TextView tv2 = (TextView) findViewById(R.id.tv2);
		Button submit = (Button) findViewById(R.id.submit);
		
		et1.addTextChangedListener(new MyTextWatcher(et1, iv1, null));
		et2.addTextChangedListener(new MyTextWatcher(et2, iv2, iv3));
		
		iv1.setOnClickListener(new OnCloseListener(et1));
		iv2.setOnClickListener(new OnEyeListener(et2 ,iv2));
		iv3.setOnClickListener(new OnCloseListener(et2));
		
		tv1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(m_ctx, AccResetPwdAct.class), 2);
			}
		});
		
		tv2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(m_ctx, AccSignUpAct.class), 1);
			}
		});
		
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// These are the same checks, in the same order, as sign-up, without the terms box.
				// Simulate mode skips both this connectivity check and the server call below.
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
					} else {
						showWorkingDlg(R.string.cmn_workingDlg_signIn);
						MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
							@Override
							public void run() {
								// In simulate mode the flag stays true after a 2000 ms pause, so
								// the success path runs without the server. Otherwise signIn
								// returning 0 is success, and any other value is shown as a string
								// resource.
								AtomicBoolean bIsSuccess = new AtomicBoolean(true);
								if (m_usp.isSimulate()) {
									ThreadEx.trySleep(2000L);
								} else {
									int nRet = MainApp.getLcc().getAccSvr().signIn(strUsername, strPassword);
									bIsSuccess.set(nRet == 0);
									if (nRet != 0) {
										showToast(nRet);
									}
								}
								if (bIsSuccess.get()) {
									// The credentials and the signed-in flag are saved before
									// device data loads, so they are already set if loading fails.
									m_usp.setUsername(strUsername);
									m_usp.setPassword(strPassword);
									m_usp.setSignIn(true);
									showToast(R.string.acc_signIn_msg_signInSuccess);
									updateWorkingDlg(R.string.cmn_workingDlg_loading);
									// Try loading the user's device data up to three times
									int nRetry = 3;
									// The counter is decremented before the test, so loading is
									// tried with the counter at 3, 2 and 1 and stops at 0. The
									// first success sets RESULT_OK and replaces this screen with
									// MainAct.
									do {
										if (MainApp.getLcc().getDeviceMgr().startDeviceMgrWrap(strUsername)) {
											startActivity(new Intent(m_ctx, MainAct.class));
											setResult(RESULT_OK);
											finish();
											hideWorkingDlg();
											return;
										}
									} while (--nRetry > 0);
									// After three failed tries, MainApp.releaseClearly() is called
									// instead of opening MainAct.
									showToast(R.string.acc_msg_loadUserDataFailure);
									MainApp.releaseClearly();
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 is AccSignUpAct: RESULT_OK means it signed in and loaded data, so MainAct
		// opens. RESULT_CANCELED with the signed-in flag set covers a sign-up that saved the
		// sign-in but whose data load failed. Request 2 is AccResetPwdAct, whose RESULT_OK only
		// shows a toast.
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case RESULT_OK:
				startActivity(new Intent(m_ctx, MainAct.class));
				setResult(RESULT_OK);
				finish();
				break;
			case RESULT_CANCELED:
				if (MainApp.getLcc().getUserSharedPrefs().getSignIn()) {
					MainApp.releaseClearly();
				}
				break;
			}
			break;
		case 2:
			switch (resultCode) {
			case RESULT_OK:
				showToast(R.string.acc_resetPwd_msg_submitSuccess);
				break;
			}
			break;
		}
	}
}
