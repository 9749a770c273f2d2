/*
 * Lets a user request a password reset for an e-mail username. The submit handler checks the form
 * on the UI thread. SubmitTask then asks the account server, off the UI thread, whether the
 * account has a bound phone number and e-mail address, and starts a reset through one of them.
 * Lookup answers are kept in the activity's fields and reused while the username stays the same.
 * When the server accepts, AccVerifyAct is opened for a result, and its RESULT_OK is passed back
 * to this activity's caller.
 */
package cn.pridalor.app.smartdevice.anr.view.setting.account;

import android.content.Intent;
import android.os.AsyncTask;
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
import cn.pridalor.app.smartdevice.anr.core.utils.Utils;

public class AccResetPwdAct extends AccBaseAct {

	/**
	 * A Loaded flag means the server gave a definite answer for m_strLoadedUsername, and an Exist
	 * flag is only set together with it, so a lookup that returns any other code is asked again on
	 * the next submit.
	 */
	private boolean m_isPhoneLoaded = false;
	private boolean m_isPhoneExist = false;
	private boolean m_isEmailLoaded = false;
	private boolean m_isEmailExist = false;
	private String m_strLoadedUsername = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acc_resetpwd_act);
		AppCompatTextView tv_title = (AppCompatTextView) findViewById(R.id.title);
		tv_title.setText(R.string.acc_resetPwd_title);
		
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
		final EditText et3 = (EditText) findViewById(R.id.et3);
		ImageView iv1 = (ImageView) findViewById(R.id.iv1);
		ImageView iv2 = (ImageView) findViewById(R.id.iv2);
		ImageView iv3 = (ImageView) findViewById(R.id.iv3);
		ImageView iv4 = (ImageView) findViewById(R.id.iv4);
		ImageView iv5 = (ImageView) findViewById(R.id.iv5);
		Button submit = (Button) findViewById(R.id.submit);
		
		et1.addTextChangedListener(new MyTextWatcher(et1, iv1, null));
		et2.addTextChangedListener(new MyTextWatcher(et2, iv2, iv3));
		et3.addTextChangedListener(new MyTextWatcher(et3, iv4, iv5));
		
		iv1.setOnClickListener(new OnCloseListener(et1));
		iv2.setOnClickListener(new OnEyeListener(et2 ,iv2));
		iv3.setOnClickListener(new OnCloseListener(et2));
		iv4.setOnClickListener(new OnEyeListener(et3 ,iv4));
		iv5.setOnClickListener(new OnCloseListener(et3));
		
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Simulate mode skips the connectivity check. The checks stop at the first
				// failure, so mismatched passwords are reported before a bad length. The length
				// range is inclusive: 6 and 16 characters pass, 5 and 17 fail.
				if (m_usp.isSimulate() || m_nwdv.isConnected(m_ctx)) {
					String strUsername = et1.getText().toString();
					String strPassword1 = et2.getText().toString();
					String strPassword2 = et3.getText().toString();
					if (AlgoString.isEmpty(strUsername)) {
						showToast(R.string.acc_msg_usernameIsEmpty);
					} else if (!Utils.verifyEmailAddress(strUsername)) {
						showToast(R.string.acc_msg_usernameFormatWrong);
					} else if (AlgoString.isEmpty(strPassword1)) {
						showToast(R.string.acc_msg_newPwdIsEmpty);
					} else if (!strPassword1.equals(strPassword2)) {
						showToast(R.string.acc_msg_newPwdIsDifferent);
					} else if (strPassword1.length() < 6 || strPassword1.length() > 16) {
						showToast(R.string.acc_msg_pwdLengthIsInvalid);
					} else {
						new SubmitTask().execute(strUsername, strPassword1);
					}
				} else {
					showToast(R.string.cmn_msg_networkDisabled);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int result, Intent data) {
		// Only the result code is checked, so RESULT_OK from the one activity launched here
		// (AccVerifyAct, request 5) closes this screen with RESULT_OK for its caller.
		switch (result) {
		case RESULT_OK:
			setResult(RESULT_OK);
			finish();
			break;
		}
	}
	
	private class SubmitTask extends AsyncTask<Object, Object, Integer> {
		@Override
		protected void onPreExecute() {
			showWorkingDlg(R.string.cmn_workingDlg_loading);
		}
		@Override
		protected void onPostExecute(Integer result) {
			hideWorkingDlg();
			if (result != 0) {
				showToast(result);
			}
		}
		@Override
		protected Integer doInBackground(Object[] params) {
			String strUsername = (String) params[0];
			String strPassword = (String) params[1];
			int nRet = -1;
			// Look up the bound phone number and e-mail address once each per username; "not existing" answers also count as loaded
			if (!strUsername.equals(m_strLoadedUsername)) {
				m_strLoadedUsername = strUsername;
				m_isPhoneLoaded = m_isPhoneExist = m_isEmailLoaded = m_isEmailExist = false;
			}
			// A found number and an account- or phone-not-existing answer both finish the lookup.
			// Any other code leaves it pending, and that code stays in nRet unless a later step
			// replaces it.
			if (!m_isPhoneLoaded) {
				nRet = MainApp.getLcc().getAccSvr().requestBlurPhoneNumber(strUsername);
				if (nRet == 0 || nRet == R.string.acc_svrMsg_notExistAcc || nRet == R.string.acc_svrMsg_notExistPhone) {
					m_isPhoneLoaded = true;
					if (nRet == 0) {
						m_isPhoneExist = true;
					}
				}
			}
			if (!m_isEmailLoaded) {
				nRet = MainApp.getLcc().getAccSvr().requestBlurEmailAddress(strUsername);
				if (nRet == 0 || nRet == R.string.acc_svrMsg_notExistAcc || nRet == R.string.acc_svrMsg_notExistEmail) {
					m_isEmailLoaded = true;
					if (nRet == 0) {
						m_isEmailExist = true;
					}
				}
			}
			// Example: the phone lookup answers notExistPhone and the e-mail lookup notExistAcc.
			// Both are then loaded, neither exists, and the user is told nothing is bound.
			if (m_isEmailLoaded && m_isPhoneLoaded && !(m_isEmailExist || m_isPhoneExist)) {
				nRet = R.string.acc_resetPwd_msg_notBind;
			}
			if (m_isPhoneExist || m_isEmailExist) {
				Intent intent = new Intent(m_ctx, AccVerifyAct.class);
				intent.putExtra("username", strUsername);
				intent.putExtra("password", strPassword);
				intent.putExtra("phone", m_usp.getBlurPhoneNumber());
				intent.putExtra("email", m_usp.getBlurEmailAddress());
				// The phone path is taken whenever a phone exists. If an e-mail also exists, the
				// type set here is then overwritten with RESET_PHONE_EMAIL.
				if (m_isPhoneExist) {
					nRet = MainApp.getLcc().getAccSvr().resetPasswordByPhone(strUsername, strPassword);
					intent.putExtra("type", AccVerifyAct.TYPE.RESET_PHONE.value);
				} else {
					nRet = MainApp.getLcc().getAccSvr().resetPasswordByEmail(strUsername, strPassword);
					intent.putExtra("type", AccVerifyAct.TYPE.RESET_EMAIL.value);
				}
				if (m_isPhoneExist && m_isEmailExist) {
					intent.putExtra("type", AccVerifyAct.TYPE.RESET_PHONE_EMAIL.value);
				}
				if (nRet == 0) {
					// The verify screen starts only when the reset call returned 0, and its answer
					// arrives in onActivityResult.
					startActivityForResult(intent, 5);
				}
			}
			return nRet;
		}
	}

}
