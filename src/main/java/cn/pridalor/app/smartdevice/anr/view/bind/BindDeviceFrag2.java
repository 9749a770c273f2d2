/*
 * Runs the step of device binding that shows which router the device is set to, lists nearby WiFi
 * networks to choose from, and sends the chosen network and its password to the device. m_devNode
 * is taken from ShareDriver in onCreate and handed back there by setRouter before the activity's
 * handler is messaged. Device and scan calls run on the cached thread pool, and view changes are
 * posted to m_h. onWiFiChanged keeps m_strSsidCurr current, and the verify loop in setRouter polls
 * it to tell when the phone is back on the WiFi recorded in m_strSsidBak. m_wifis and m_data are
 * lists read by the same index, built together by reloadData and shown through m_adapter.
 */
package cn.pridalor.app.smartdevice.anr.view.bind;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.base.common.ThreadEx;
import cn.pridalor.app.smartdevice.anr.core.ext.act.BottomSheetDialogEx;
import cn.pridalor.app.smartdevice.anr.core.ext.act.FragEx;
import cn.pridalor.app.smartdevice.anr.core.ext.act.ListItem;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.BaseRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.RecyclerViewHolder;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.listener.OnItemTouchListener;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager.LinearLayoutManagerEx;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiInfo;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiManager;
import cn.pridalor.app.smartdevice.anr.logic.driver.network.NetworkDriver;
import cn.pridalor.app.smartdevice.anr.logic.driver.share.ShareDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindDeviceFrag2 extends FragEx {

    /**
     * Shared instance: getInstance builds it on first use, and release drops it so the next
     * getInstance call builds a new fragment.
     */
    private static BindDeviceFrag2 m_instance;

    private BaseRecyclerAdapter<ListItem>   m_adapter;
    /**
     * Password dialog for an encrypted network; its dismiss listener sets it back to null, so a
     * non-null value means it is showing.
     */
    private BottomSheetDialogEx m_dlgPwd;
    /**
     * Prompt shown when the phone leaves the original WiFi; null when not showing, so
     * onWiFiChanged updates the open prompt rather than stacking a second one.
     */
    private BottomSheetDialogEx m_dlgBack;
    private View                m_contentView;

    /**
     * Networks in display order, encrypted ones first; reloadData rebuilds it and m_data together.
     */
    private ArrayList<WiFiInfo> m_wifis = new ArrayList<WiFiInfo>();
    private ArrayList<ListItem> m_data  = new ArrayList<ListItem>();

    /**
     * SSID the activity recorded when binding began; the screen stays valid only while the phone
     * is on this network.
     */
    private String m_strSsidBak;
    /**
     * Phone's current SSID, set in onCreateView and replaced by onWiFiChanged; it is also read
     * from the pool thread in setRouter.
     */
    private String m_strSsidCurr;
    /**
     * SSID the device reports as its router, from getRouteInfo; list rows with this name are
     * marked as already set and cannot be chosen again.
     */
    private String m_strSsidBind;

    /**
     * Set when setRouter starts its background job, so WiFi changes caused by binding do not raise
     * the prompt; the setRouteInfo failure branch clears it.
     */
    private boolean m_bIsVerifying = false;

    private DeviceNode m_devNode;

    public static BindDeviceFrag2 getInstance() {
        if (m_instance == null) {
            m_instance = new BindDeviceFrag2();
        }

        return m_instance;
    }

    public void release() {
        m_instance = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The device node is handed over through ShareDriver; clearing the slot leaves this
        // fragment as its only holder until setRouter puts it back.
        ShareDriver shdv = MainApp.getLcc().getShareDriver();
        m_devNode = shdv.deviceNode.get();
        shdv.deviceNode.set(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // If the phone is no longer on the WiFi the activity recorded, the fragment backs out and
        // returns no view.
        m_strSsidBak = ((BindDeviceAct) getActivity()).m_strSsidCurr;

        WiFiInfo wifiInfo = new WiFiInfo();
        WiFiManager wifiMgr = new WiFiManager(getContext());
        wifiMgr.getCurrentWiFiInfo(wifiInfo);
        m_strSsidCurr = wifiInfo.ssid;
        if (!m_strSsidBak.equals(m_strSsidCurr)) {
            getActivity().onBackPressed();
            return null;
        }

        m_contentView = inflater.inflate(R.layout.binddevice_frag2, parent, false);

        AppCompatTextView tv1 = (AppCompatTextView) m_contentView.findViewById(R.id.emptyTips);
        tv1.setText(R.string.bindDevice_frag2_widget_emptyTips4Router);

        // tv2 works as a refresh button for the device's router; the clickable flag keeps a second
        // query from starting while one is running.
        final AppCompatTextView tv2 = (AppCompatTextView) m_contentView.findViewById(R.id.tv2);
        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!tv2.isClickable()) {
                    return;
                }
                tv2.setClickable(false);
                tv2.setText("......");

                MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The route query runs here, on the pool thread; the view updates run
                            // inside the runnable posted to m_h.
                            final String strJSON = m_devNode.getRouteInfo();
                            m_h.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A null reply shows an unknown router and is the only
                                        // case that makes tv2 clickable again, so the query can be
                                        // retried.
                                        if (strJSON == null) {
                                            tv2.setText(R.string.bindDevice_frag2_widget_unknownRouter);
                                            tv2.setClickable(true);
                                        } else {
                                            JSONObject jsonObj = new JSONObject(strJSON);
                                            // Status 1 means the device reports a router, whose
                                            // SSID is kept in m_strSsidBind and shown; any other
                                            // status asks the user to choose one.
                                            if (jsonObj.getInt("status") == 1) {
                                                m_strSsidBind = jsonObj.getString("ssid");
                                                tv2.setText(String.format(getContext().getString(R.string.bindDevice_frag2_widget_currentRouter), m_strSsidBind));
                                            } else {
                                                tv2.setText(R.string.bindDevice_frag2_widget_chooseRouter);
                                            }
                                        }

                                        // Rebinds the rows so the already-set label follows the
                                        // new m_strSsidBind.
                                        m_adapter.notifyDataSetChanged();
                                    } catch (JSONException | RuntimeException ignored) {

                                    }
                                }
                            });
                        } catch (NullPointerException ignored) {

                        }
                    }
                });
            }
        });
        // Fires the first route query as soon as the view is built.
        tv2.performClick();

        initRecyclerView();

        // Scan results already held by the activity fill the list at once, without a new scan.
        if (((BindDeviceAct) getActivity()).m_wifis.size() > 0) {
            View emptyView = m_contentView.findViewById(R.id.emptyView);
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            reloadData(((BindDeviceAct) getActivity()).m_wifis);
        }

        return m_contentView;
    }

    private void initRecyclerView() {
        // The adapter is backed by m_data; the row icon comes from the matching m_wifis entry.
        m_adapter = new BaseRecyclerAdapter<ListItem>(getContext(), m_data) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.cmn_item_next;
            }

            @Override
            public void bindData(RecyclerViewHolder holder, int position) {
                // m_data and m_wifis are read by the same position. They stay aligned because
                // reloadData leaves empty names out of both.
                ListItem item = m_data.get(position);
                WiFiInfo wifiInfo = m_wifis.get(position);

                holder.setText(R.id.tv1, item.name);
                if (item.name.equals(m_strSsidBind)) {
                    holder.setText(R.id.tv2, R.string.bindDevice_frag2_widget_haveSet);
                } else {
                    holder.setText(R.id.tv2, "");
                }

                // getLevelByDbm gives a level from 1 to 4 for the four icons; any other result
                // uses the level-0 icon. A non-zero encryption picks the lock variant in every
                // case.
                switch (WiFiManager.getLevelByDbm(wifiInfo.signal)) {
                    case 1:
                        holder.getImageView(R.id.iv1).setImageResource(wifiInfo.encryption != 0 ? R.mipmap.ic_item_wifi1_lock : R.mipmap.ic_item_wifi1);
                        break;

                    case 2:
                        holder.getImageView(R.id.iv1).setImageResource(wifiInfo.encryption != 0 ? R.mipmap.ic_item_wifi2_lock : R.mipmap.ic_item_wifi2);
                        break;

                    case 3:
                        holder.getImageView(R.id.iv1).setImageResource(wifiInfo.encryption != 0 ? R.mipmap.ic_item_wifi3_lock : R.mipmap.ic_item_wifi3);
                        break;

                    case 4:
                        holder.getImageView(R.id.iv1).setImageResource(wifiInfo.encryption != 0 ? R.mipmap.ic_item_wifi4_lock : R.mipmap.ic_item_wifi4);
                        break;

                    default:
                        holder.getImageView(R.id.iv1).setImageResource(wifiInfo.encryption != 0 ? R.mipmap.ic_item_wifi0_lock : R.mipmap.ic_item_wifi0);
                        break;
                }
            }
        };

        RecyclerView recyclerview = (RecyclerView) m_contentView.findViewById(R.id.recyclerView);
        recyclerview.setLayoutManager(new LinearLayoutManagerEx(getContext()));
        recyclerview.setItemAnimator(new DefaultItemAnimator());
        recyclerview.setAdapter(m_adapter);
        recyclerview.addOnItemTouchListener(new OnItemTouchListener(recyclerview) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, int position) {
                // Indexes m_wifis by the clicked position, which works because m_wifis and m_data
                // have the same order.
                final WiFiInfo wifiInfo = m_wifis.get(position);

                // Picking the router the device already uses only shows a toast, and nothing is
                // sent.
                if (wifiInfo.ssid.equals(m_strSsidBind)) {
                    String strMsg = getActivity().getString(R.string.bindDevice_frag2_widget_currentRouter);
                    strMsg = String.format(strMsg, m_strSsidBind);

                    showToast(strMsg);

                    return;
                }

                // For an encrypted network, a password is asked for first. Both buttons get their
                // handlers after show(), and the confirm handler cancels the dialog itself only
                // when the password is not empty.
                if (wifiInfo.encryption != 0) {
                    String strTitle = getActivity().getResources().getString(R.string.bindDevice_frag2_widget_passwordTitle);
                    strTitle = String.format(strTitle, wifiInfo.ssid);

                    BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(getContext());
                    builder.setType(BottomSheetDialogEx.Builder.TYPE.EDITOR);
                    builder.setTitle(strTitle);
                    builder.setNegativeButton(R.string.cmn_dlg_btn_cancel, null);
                    builder.setPositiveButton(R.string.cmn_dlg_btn_confirm, null);
                    m_dlgPwd = builder.create();
                    m_dlgPwd.show();
                    m_dlgPwd.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            m_dlgPwd.cancel();
                        }
                    });
                    m_dlgPwd.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String strPassword = m_dlgPwd.getEditText().getText().toString();
                            if (AlgoString.isEmpty(strPassword)) {
                                showToast(R.string.cmn_password_msg_isEmpty);
                            } else {
                                m_dlgPwd.cancel();

                                // The password is stored on the list entry itself, so it stays on
                                // that entry after this call.
                                wifiInfo.password = strPassword;
                                setRouter(wifiInfo);
                            }
                        }
                    });
                    m_dlgPwd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            m_dlgPwd = null;
                        }
                    });

                    return;
                }

                // Open networks go straight to setRouter; a password that was never set is sent as
                // an empty string.
                setRouter(wifiInfo);
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder holder, int position) {

            }
        });
    }

    /**
     * Sends the network settings to the device and then waits, for at most about 15 s, for a
     * status reply, reporting the result to the activity's handler as a Message.
     */
    private void setRouter(final WiFiInfo wifiInfo) {
        final NetworkDriver nwdv = MainApp.getLcc().getNetworkDriver();
        if (!nwdv.isWiFiEnabled(getContext())) {
            showToast(R.string.cmn_msg_wifiDisabled);

            return;
        }

        showWorkingDlg(R.string.bindDevice_frag2_workingDlg_binding);

        // Set before the job starts, because binding may move the phone off its WiFi and
        // onWiFiChanged must not prompt for that.
        m_bIsVerifying = true;

        MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AtomicBoolean bIsSuccess = new AtomicBoolean(false);

                    // Numeric fields are sent as their decimal strings, and a null password as an
                    // empty string.
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("ssid", wifiInfo.ssid);
                    jsonObj.put("bssid", wifiInfo.bssid);
                    jsonObj.put("password", wifiInfo.password != null ? wifiInfo.password : "");
                    jsonObj.put("encryption", String.valueOf(wifiInfo.encryption));
                    jsonObj.put("channel", String.valueOf(wifiInfo.channel));
                    jsonObj.put("channelEx", String.valueOf(wifiInfo.channelEx));
                    jsonObj.put("signal", String.valueOf(wifiInfo.signal));
                    bIsSuccess.set(m_devNode.setRouteInfo(jsonObj.toString()));
                    // If the device rejects the settings, the job stops here with a toast and
                    // clears the verifying flag; the activity gets no message.
                    if (bIsSuccess.get() == false) {
                        hideWorkingDlg();

                        showToast(R.string.bindDevice_frag2_msg_setRouterFailure);

                        m_bIsVerifying = false;

                        return;
                    }

                    // Once the device has accepted the settings it is marked offline and the
                    // device callback is told, since it now moves to the new router.
                    m_devNode.setOffline();
                    MainApp.getLcc().getDeviceMgr().getDeviceCallBack().onChange(m_devNode.getDevice());

                    updateWorkingDlg(R.string.bindDevice_frag2_workingDlg_connecting);

                    // The start time is taken before the 5 s sleep, so the 15000 ms limit includes
                    // it. With a 2 s wait per pass, the loop runs about six passes at most, fewer
                    // if the device calls are slow.
                    long lTime1 = System.currentTimeMillis();

                    ThreadEx.trySleep(5000);

                    boolean bRet = false;
                    int nRet = -1;
                    // Wait for the phone to be back on the original WiFi and the device to report its status
                    while (true) {
                        if (nwdv.isWiFiEnabled(getContext())) {
                            // The device is asked for its status only while the phone is on the
                            // original WiFi; otherwise a reconnect to m_strSsidBak is requested,
                            // and later passes check again.
                            if (!AlgoString.isEmpty(m_strSsidCurr) && m_strSsidCurr.equals(m_strSsidBak)) {
                                updateWorkingDlg(R.string.bindDevice_frag2_workingDlg_verifying);

                                String strJSON = m_devNode.getSelfInfo();
                                if (strJSON != null) {
                                    try {
                                        JSONArray jsonArr = new JSONArray(strJSON);
                                        // The reply must hold exactly two objects. The status is
                                        // read from the second one if the first has a "channel"
                                        // key, else from the first. A reply of any other length is
                                        // retried on the next pass.
                                        if (jsonArr.length() == 2) {
                                            JSONObject jsonObj1;
                                            if (jsonArr.getJSONObject(0).has("channel")) {
                                                jsonObj1 = jsonArr.getJSONObject(1);
                                            } else {
                                                jsonObj1 = jsonArr.getJSONObject(0);
                                            }

                                            hideWorkingDlg();

                                            nRet = jsonObj1.getInt("status");
                                            bRet = true;
                                        }
                                    } catch (JSONException ignored) {

                                    }
                                }
                            } else {
                                updateWorkingDlg(R.string.bindDevice_frag2_workingDlg_connecting);

                                WiFiManager wifiMgr = new WiFiManager(getContext());
                                wifiMgr.connect(m_strSsidBak);
                            }
                        }

                        // Any parsed status counts as success; its value is passed on in arg2.
                        if (bRet) {
                            bIsSuccess.set(true);
                            break;
                        }

                        // Time since lTime1; past 15000 ms the loop gives up and reports failure.
                        long lTime2 = System.currentTimeMillis();
                        if (lTime2 - lTime1 > 15000) {
                            bIsSuccess.set(false);
                            break;
                        }

                        // Twenty sleeps of 100 ms give a pause of about 2 s between passes.
                        for (int i = 0; i < 20; ++i) {
                            ThreadEx.trySleep(100);
                        }
                    }

                    hideWorkingDlg();

                    // arg1 is 1 in both cases. Success sends what 2 with the device status in
                    // arg2, and a timeout sends what 3 with arg2 set to 1.
                    Message msg = new Message();
                    msg.arg1 = 1;
                    if (bIsSuccess.get()) {
                        msg.what = 2;
                        msg.arg2 = nRet;
                    } else {
                        msg.what = 3;
                        msg.arg2 = 1;
                    }

                    // The node goes back into ShareDriver before the message is sent, so whatever
                    // handles the message can find it there.
                    MainApp.getLcc().getShareDriver().deviceNode.set(m_devNode);

                    ((BindDeviceAct) getActivity()).m_h.sendMessage(msg);
                } catch (Exception e) {
                    // Any other exception only hides the working dialog; no message is sent to the
                    // activity.
                    hideWorkingDlg();
                }
            }
        });
    }

    /**
     * Sorts the given list in place by signal, strongest first, then rebuilds m_wifis and m_data
     * from it. The caller's list, such as the activity's m_wifis, is reordered too.
     */
    private void reloadData(ArrayList<WiFiInfo> wifis) {
        try {
            // Exchange sort by signal. Each out-of-order pair is swapped by inserting and
            // removing: item i is inserted at j, then the old j (now at j+1) is removed, then temp
            // is inserted at i and the old i (now at i+1) is removed. For example, signals -80 at
            // i and -50 at j end up as -50 at i and -80 at j.
            for (int i = 0; i < wifis.size() - 1; ++i) {
                for (int j = i + 1; j < wifis.size(); ++j) {
                    if (wifis.get(i).signal < wifis.get(j).signal) {
                        WiFiInfo temp = wifis.get(j);
                        wifis.add(j, wifis.get(i));
                        wifis.remove(j + 1);
                        wifis.add(i, temp);
                        wifis.remove(i + 1);
                    }
                }
            }

            m_wifis.clear();
            // nCount counts the encrypted entries placed so far. Each encrypted entry is inserted
            // at nCount and every other entry is appended, so both groups keep signal order.
            // Example: sorted A (encrypted, -40), B (open, -50), C (encrypted, -60) gives A, C, B.
            int nCount = 0;
            for (WiFiInfo wifiInfo : wifis) {
                if (AlgoString.isEmpty(wifiInfo.ssid) || wifiInfo.ssid.equals(m_strSsidCurr)) {
                    // The network the phone is on right now is never offered as a choice, nor one
                    // without a name (m_data leaves those out).
                    continue; // The SSID of current connected is don't allowed
                }

                int nPos;

                // Encrypted networks first; open ones and "smartled" ones go to the end
                if (wifiInfo.ssid.toLowerCase().contains("smartled") || wifiInfo.encryption == 0) {
                    nPos = m_wifis.size();
                } else {
                    nPos = nCount++;
                }

                m_wifis.add(nPos, wifiInfo);
            }

            // Entries without a name were left out above, so this adds exactly one item per
            // m_wifis entry, in the same order.
            m_data.clear();
            for (WiFiInfo wifiInfo : m_wifis) {
                String name = wifiInfo.ssid;
                if (!AlgoString.isEmpty(name)) {
                    m_data.add(new ListItem(ListItem.TYPE.NEXT, 0, name));
                }
            }

            notifyDataSetChanged(m_adapter);
        } catch (NullPointerException ignored) {

        }
    }

    /**
     * Scans with the phone first. If that fails or finds nothing, the device is asked to scan
     * instead, and the result replaces the list only when at least one network was found.
     */
    public void scanRouter() {
        final NetworkDriver nwdv = MainApp.getLcc().getNetworkDriver();
        if (!nwdv.isWiFiEnabled(getActivity())) {
            showToast(R.string.cmn_msg_wifiDisabled);

            return;
        }

        showWorkingDlg(R.string.bindDevice_frag2_workingDlg_scanRouter);

        showToast(R.string.bindDevice_frag2_workingDlg_scanRouter);

        MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<WiFiInfo> wifis = new ArrayList<WiFiInfo>();
                    AtomicBoolean bIsSuccess = new AtomicBoolean(false);

                    WiFiManager wifiMgr = new WiFiManager(getActivity());
                    bIsSuccess.set(wifiMgr.scan(wifis));
                    // The device scan result is a JSON array; entries with an empty ssid are
                    // skipped.
                    if (bIsSuccess.get() == false || wifis.size() == 0) {
                        String strJSON = m_devNode.scanWiFi(true);
                        if (strJSON != null) {
                            try {
                                JSONArray jsonArr = new JSONArray(strJSON);
                                for (int i = 0; i < jsonArr.length(); ++i) {
                                    JSONObject jsonObj = jsonArr.getJSONObject(i);
                                    String ssid = jsonObj.getString("ssid");
                                    if (!AlgoString.isEmpty(ssid)) {
                                        WiFiInfo wifiInfo = new WiFiInfo();

                                        wifiInfo.ssid = jsonObj.getString("ssid");
                                        wifiInfo.bssid = jsonObj.getString("bssid");
                                        // The casts to byte keep only the low 8 bits, so a value
                                        // such as 200 would become -56.
                                        wifiInfo.encryption = (byte) jsonObj.getInt("encryption");
                                        wifiInfo.channel = (byte) jsonObj.getInt("channel");
                                        wifiInfo.channelEx = (byte) jsonObj.getInt("channelEx");
                                        wifiInfo.signal = (byte) jsonObj.getInt("signal");

                                        wifis.add(wifiInfo);
                                    }
                                }

                                // Marked successful even if no entry had a name; the size check
                                // below then still reports failure.
                                bIsSuccess.set(true);
                            } catch (JSONException ignored) {

                            }
                        }
                    }

                    if (bIsSuccess.get() && wifis.size() > 0) {
                        // reloadData changes the adapter's lists, so it runs on m_h, with the scan
                        // list captured as a final local.
                        m_h.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    View emptyView = m_contentView.findViewById(R.id.emptyView);
                                    if (emptyView != null) {
                                        emptyView.setVisibility(View.GONE);
                                    }

                                    reloadData(wifis);
                                } catch (RuntimeException ignored) {

                                }
                            }
                        });
                    } else {
                        showToast(R.string.bindDevice_frag2_msg_scanRouterFailure);
                    }

                    // The working dialog is hidden after the refresh has been posted or the
                    // failure toast shown.
                    hideWorkingDlg();
                } catch (NullPointerException ignored) {

                }
            }
        });
    }

    public void onWiFiChanged(final WiFiInfo wifiInfo) {
        try {
            if (m_strSsidCurr == wifiInfo.ssid) {
                return;
            }

            // The SSID is recorded even while binding, because the verify loop in setRouter reads
            // m_strSsidCurr to tell when the phone has rejoined m_strSsidBak.
            m_strSsidCurr = wifiInfo.ssid;

            // While setRouter is verifying, network changes raise no prompt.
            if (m_bIsVerifying) {
                return;
            }

            m_h.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String strMsg;

                        // Back on the original WiFi, an open prompt is closed. On another network,
                        // an open prompt gets the new SSID in its text, and if none is open a new
                        // one is built.
                        if (m_strSsidBak.equals(m_strSsidCurr)) {
                            if (m_dlgBack != null) {
                                m_dlgBack.cancel();
                            }
                        } else if (m_dlgBack != null) {
                            strMsg = getActivity().getResources().getString(R.string.bindDevice_frag2_msg_wifiChangedBySystem);
                            strMsg = String.format(strMsg, wifiInfo.ssid);

                            AppCompatTextView tv1 = (AppCompatTextView) m_dlgBack.getContentView().findViewById(R.id.tv1);
                            tv1.setText(strMsg);
                        } else {
                            strMsg = getActivity().getResources().getString(R.string.bindDevice_frag2_msg_wifiChangedBySystem);
                            strMsg = String.format(strMsg, wifiInfo.ssid);

                            BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(getActivity());
                            builder.setType(BottomSheetDialogEx.Builder.TYPE.CONFIRM);
                            builder.setTitle(R.string.cmn_dlg_title_prompt);
                            builder.setMessage(strMsg);
                            builder.setPositiveButton(R.string.cmn_dlg_btn_ok, null);
                            m_dlgBack = builder.create();
                            m_dlgBack.show();
                            // The prompt cannot be closed with back or an outside touch; only its
                            // OK button or a return to the original WiFi closes it.
                            m_dlgBack.setCancelable(false);
                            m_dlgBack.setCanceledOnTouchOutside(false);
                            m_dlgBack.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // OK also closes an open password dialog, then leaves this
                                    // screen.
                                    if (m_dlgPwd != null) {
                                        m_dlgPwd.cancel();
                                    }
                                    m_dlgBack.cancel();

                                    getActivity().onBackPressed();
                                }
                            });
                            m_dlgBack.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Clearing the field lets the next WiFi change build a new
                                    // prompt.
                                    m_dlgBack = null;
                                }
                            });
                        }
                    } catch (RuntimeException ignored) {

                    }
                }
            });
        } catch (NullPointerException ignored) {

        }
    }
}
