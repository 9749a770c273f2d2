/*
 * First page of the update flow. It checks the node is online, fetches its firmware info on a pool
 * thread and parses a JSON reply with verOld, verNew and msg, then shows either "update available"
 * or "already newest". The single button's action follows two flags: retry the load, start the
 * update, or go back. A successful setFirmware marks the node offline and sends what 7 to the
 * host's handler to switch to Frag2. The fragment is kept as a static singleton through
 * getInstance, and release drops it.
 */
package cn.pridalor.app.smartdevice.anr.view.device;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.ext.act.FragEx;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备管理 - 升级(升级检测)
 */
public class DeviceUpdateFrag1 extends FragEx {

    /**
     * Shared instance handed out by getInstance. release nulls it, so the next getInstance creates
     * a new fragment.
     */
    private static DeviceUpdateFrag1 m_instance;

    private View m_contentView;
    private ArrayList<String> m_data = new ArrayList<>();

    /**
     * Load error stays true until a reply parses. The need-update flag is true when the versions
     * differ. With these defaults the first button press retries the load.
     */
    private boolean m_bIsLoadError = true;
    private boolean m_bIsNeedUpdate = false;

    protected static DeviceUpdateFrag1 getInstance() {
        if (m_instance == null) {
            m_instance = new DeviceUpdateFrag1();
        }
        return m_instance;
    }

    public void release() {
        m_instance = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_contentView = inflater.inflate(R.layout.device_update_frag1, container, false);

        // The toolbar is installed on the host, which is cast to DeviceUpdateAct; any other host
        // activity fails the cast.
        Toolbar toolbar = (Toolbar)m_contentView.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((DeviceUpdateAct)getActivity()).setSupportActionBar(toolbar);
        ((DeviceUpdateAct)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        ((AppCompatTextView)m_contentView.findViewById(R.id.title)).setText(R.string.deviceUpdate_title);

        AppCompatTextView subtitle = (AppCompatTextView)m_contentView.findViewById(R.id.subtitle);
        // Reads the host's m_devNode without a null check.
        subtitle.setText(((DeviceUpdateAct)getActivity()).m_devNode.getShowName());
        AppCompatButton btn1 = (AppCompatButton)m_contentView.findViewById(R.id.btn1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_bIsLoadError == true) {
                    loadUpdateInfo();
                }
                else if (m_bIsNeedUpdate == true) {
                    onUpdate();
                }
                else {
                    getActivity().onBackPressed();
                }
            }
        });

        // Reset each time the view is built, so a reused instance starts again as "not loaded".
        m_bIsLoadError = true;
        m_bIsNeedUpdate = false;
        m_data.clear();

        loadUpdateInfo();
        return m_contentView;
    }

    /**
     * 装载升级信息
     */
    private void loadUpdateInfo() {
        // When the node is offline, only a toast is shown. The flags are untouched, so the button
        // keeps its current action.
        if (((DeviceUpdateAct)getActivity()).m_devNode.isOnline() == false) {
            showToast(R.string.deviceDetail_msg_offline);
        }
        else {
            showWorkingDlg(R.string.cmn_workingDlg_loading);
            MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null reply shows the error toast and leaves m_bIsLoadError true, so
                        // the button retries.
                        String strRet = ((DeviceUpdateAct)getActivity()).m_devNode.getFirmware();
                        if (strRet == null) {
                            showToast(R.string.deviceUpdate_frag1_msg_loadUpdateInfoError);
                        }
                        else {
                            // Cleared before parsing and set back to true if parsing fails.
                            m_bIsLoadError = false;
                            try {
                                JSONObject jsonObj = new JSONObject(strRet);
                                // All three keys are required; getString throws JSONException when
                                // one is missing. The comparison is exact string equality: "1.0"
                                // vs "1.1" needs an update, and so does "1.0" vs "1.00".
                                final String strVerOld = jsonObj.getString("verOld");
                                final String strVerNew = jsonObj.getString("verNew");
                                final String strMsg = jsonObj.getString("msg");
                                if (strVerOld.equals(strVerNew) == false) {
                                    m_bIsNeedUpdate = true;
                                }
                                else {
                                    m_bIsNeedUpdate = false;
                                }
                                ((DeviceUpdateAct)getActivity()).m_h.post(new Runnable() {
                                    // Posted as a Runnable, so the host handler runs it directly
                                    // rather than through handleMessage, and the page does not
                                    // change. The hasUpdate text is formatted with both versions,
                                    // alreadyNew with the new one only. Runtime errors while
                                    // filling the views are caught and ignored.
                                    @Override
                                    public void run() {
                                        try {
                                            AppCompatTextView tv1 = (AppCompatTextView)m_contentView.findViewById(R.id.tv1);
                                            AppCompatButton btn1 = (AppCompatButton)m_contentView.findViewById(R.id.btn1);
                                            if (m_bIsNeedUpdate == true) {
                                                String strTips = getActivity().getResources().getString(R.string.deviceUpdate_frag1_widget_hasUpdate);
                                                tv1.setText(String.format(strTips, strVerOld, strVerNew));
                                                btn1.setText(R.string.deviceUpdate_frag1_widget_updateNow);
                                            }
                                            else {
                                                String strTips = getActivity().getResources().getString(R.string.deviceUpdate_frag1_widget_alreadyNew);
                                                tv1.setText(String.format(strTips, strVerNew));
                                                btn1.setText(R.string.deviceUpdate_frag1_widget_confirm);
                                            }
                                            AppCompatTextView tv2 = (AppCompatTextView)m_contentView.findViewById(R.id.tv2);
                                            tv2.setText(strMsg);
                                            tv2.setGravity(Gravity.START);
                                        }
                                        catch (RuntimeException e1) {
                                        }
                                    }
                                });
                            }
                            catch (JSONException e) {
                                m_bIsLoadError = true;
                                showToast(R.string.deviceUpdate_frag1_msg_loadUpdateInfoError);
                            }
                        }

                        // Any NullPointerException in the try, for example getActivity() returning
                        // null once detached, is swallowed and skips this call.
                        hideWorkingDlg();
                    }
                    catch (NullPointerException e) {
                    }
                }
            });
        }
    }

    /**
     * 更新
     */
    private void onUpdate() {
        // Same offline guard as loading: a toast, with no update attempted.
        if (((DeviceUpdateAct)getActivity()).m_devNode.isOnline() == false) {
            showToast(R.string.deviceDetail_msg_offline);
        }
        else {
            showWorkingDlg(R.string.cmn_workingDlg_updating);
            MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        AtomicBoolean bIsSuccess = new AtomicBoolean(false);
                        // The success result of setFirmware is held in bIsSuccess.
                        bIsSuccess.set(((DeviceUpdateAct)getActivity()).m_devNode.setFirmware());
                        if (bIsSuccess.get() == true) {
                            ((DeviceUpdateAct)getActivity()).m_devNode.setOffline();

                            // On success the node is first marked offline. what 7 then switches
                            // the host to Frag2, and arg1 carries 6, the Frag1 page code.
                            Message msg = new Message();
                            msg.what = 7;
                            msg.arg1 = 6;
                            ((DeviceUpdateAct)getActivity()).m_h.sendMessage(msg);
                        }
                        else {
                            // On failure the page stays as it is, with the button still set to
                            // start the update, so pressing it retries.
                            showToast(R.string.deviceUpdate_frag1_msg_updateError);
                        }

                        hideWorkingDlg();
                    }
                    catch (NullPointerException e) {
                    }
                }
            });
        }
    }
}
