/*
 * Shows a device's Wi-Fi settings and lets the user change the SSID, the password and the wireless
 * mode. The device node is handed over through a shared slot in ShareDriver, and an optional JSON
 * record arrives as the "WiFiInfo" intent extra. refreshData loads and parses that JSON on a pool
 * thread and fills the row texts, then posts to the main handler to add or remove the optional
 * password and IP rows. Each edit opens a bottom-sheet dialog, checks the input, sends it to the
 * device on a pool thread, updates the cached fields and JSON, and calls setOffline on the node.
 * On back, the SSID and JSON go back to the caller.
 */
package cn.pridalor.app.smartdevice.anr.view.device;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.ext.act.BottomSheetDialogEx;
import cn.pridalor.app.smartdevice.anr.core.ext.act.ListItem;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.BaseRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.RecyclerViewHolder;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.listener.OnItemClickListener;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager.LinearLayoutManagerEx;
import cn.pridalor.app.smartdevice.anr.logic.driver.share.ShareDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceWiFiInfoAct extends BaseAct {

    /**
     * Rows in display order: SSID, then Password if present, BSSID, then IP if present, Channel,
     * Wireless mode. refreshData writes tips by index, so this order must match its listTips
     * order.
     */
    private final ArrayList<ListItem> m_data = new ArrayList<ListItem>();
    /**
     * Mode labels, where index i is the label shown when the device reports mode i. bindData
     * indexes this array directly, so a shown mode must be 0..3.
     */
    private final String[] m_mode = new String[4];
    private DeviceNode m_devNode;
    private BaseRecyclerAdapter<ListItem> m_adapter;
    /**
     * m_strWiFiInfo holds the raw JSON record, from the intent or from the device. Each successful
     * edit patches it so onBackPressed returns the current values. The other strings are its
     * parsed fields.
     */
    private String m_strWiFiInfo, m_strSSID, m_strBSSID, m_strPassword,
            m_strEncryption, m_strAddress, m_strChannel;
    /**
     * These optional rows are not in m_data at first. refreshData adds or removes them, and
     * contains/remove find them by these same instances.
     */
    private ListItem m_itemAddr, m_itemPwd;
    /**
     * -1 means no mode has been read yet. bindData then shows the row's tips, and
     * onItemWirelessMode refuses to open.
     */
    private int m_nWiFiMode = -1;
    /**
     * The first refresh may use the JSON passed in the intent and skip the device query. Every
     * later refresh always queries the device.
     */
    private boolean m_bFirstLoad = true;
    /**
     * Only onLeave acts: it closes the screen when the departing node is the same instance this
     * screen edits.
     */
    DeviceMgr.OnDeviceListener m_listener = new DeviceMgr.OnDeviceListener() {
        @Override
        public void onEnter(DeviceNode devNode) {
        }

        @Override
        public void onLeave(DeviceNode devNode) {
            if (devNode == m_devNode) {
                finish();
            }
        }

        @Override
        public void onChange(DeviceNode devNode) {
        }
    };

    @Override
    protected void onDestroy() {
        // This pairs with the registration at the start of onCreate, which runs even when onCreate
        // finishes early.
        super.onDestroy();
        MainApp.getLcc().getDeviceMgr().unregisterDeviceListener(m_listener);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Registered before the null check below, so the unregister in onDestroy always has a
        // matching registration.
        MainApp.getLcc().getDeviceMgr().registerDeviceListener(m_listener);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_wifiinfo_act);

        ShareDriver shdv = MainApp.getLcc().getShareDriver();
        // The node is taken from the shared slot and the slot is cleared. A later screen opened
        // without a fresh handover will find null there.
        m_devNode = shdv.deviceNode.get();
        shdv.deviceNode.set(null);
        // Without a node nothing on this screen can work, so it shows a data error and closes.
        if (m_devNode == null) {
            showToast(R.string.cmn_msg_dataError);
            finish();
            return;
        }

        // May be null. In that case the first refreshData queries the device instead.
        m_strWiFiInfo = getIntent().getStringExtra("WiFiInfo");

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
        AppCompatTextView tv =
                (AppCompatTextView) findViewById(R.id.title);
        AppCompatTextView tv2 =
                (AppCompatTextView) findViewById(R.id.subtitle);
        tv.setText(R.string.deviceWiFiInfo_title);
        tv2.setText(m_devNode.getShowName());

        // Built but not added yet; refreshData decides whether these rows appear.
        m_itemPwd = new ListItem(ListItem.TYPE.NEXT, 0,
                R.string.deviceWiFiInfo_item_password);
        m_itemAddr = new ListItem(ListItem.TYPE.TEXT, 0,
                R.string.deviceWiFiInfo_item_ip);
        // The four fixed rows. Password goes in at index 1 and IP right after BSSID when
        // refreshData adds them.
        m_data.add(new ListItem(ListItem.TYPE.NEXT, 0,
                R.string.deviceWiFiInfo_item_ssid));
        m_data.add(new ListItem(ListItem.TYPE.TEXT, 0,
                R.string.deviceWiFiInfo_item_bssid));
        m_data.add(new ListItem(ListItem.TYPE.TEXT, 0,
                R.string.deviceWiFiInfo_item_channel));
        m_data.add(new ListItem(ListItem.TYPE.NEXT, 0,
                R.string.deviceWiFiInfo_item_wirelessMode));
        m_mode[0] = m_ctx.getResources().getString(
                R.string.deviceWiFiInfo_item_11bg);
        m_mode[1] = m_ctx.getResources().getString(
                R.string.deviceWiFiInfo_item_11b);
        m_mode[2] = m_ctx.getResources().getString(
                R.string.deviceWiFiInfo_item_11g);
        m_mode[3] = m_ctx.getResources().getString(
                R.string.deviceWiFiInfo_item_11bgn);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)
                findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // The pull spinner stops at once because refreshData shows its own working dialog. An
        // offline device gets a toast instead of a query.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        swipeRefreshLayout.setRefreshing(false);
                        if (!m_devNode.isOnline()) {
                            showToast(R.string.deviceConnections_msg_offline);
                        } else {
                            refreshData();
                        }
                    }
                }//OnRefreshListener
        );

        initRecyclerView();
        refreshData();
    }

    /**
     * The toolbar's up arrow also ends here. The caller receives the last SSID and JSON, and
     * either can be null if nothing was loaded.
     */
    @Override
    public void onBackPressed() {
        Intent itt = new Intent();
        itt.putExtra("ssid", m_strSSID);
        itt.putExtra("WiFiInfo", m_strWiFiInfo);
        setResult(RESULT_OK, itt);
        super.onBackPressed();
    }

    private void initRecyclerView() {
        m_adapter = new BaseRecyclerAdapter<ListItem>(this, m_data) {
            @Override
            public int getItemLayoutId(int viewType) {
                int resid;
                switch (m_data.get(viewType).type) {
                    case NEXT:
                        resid = R.layout.cmn_item_next_noicon;
                        break;
                    default:
                        resid = R.layout.cmn_item_text_noicon;
                        break;
                }
                return resid;
            }

            @Override
            public void bindData(RecyclerViewHolder holder, int position) {
                ListItem listItem;
                // A position past the end of m_data leaves the holder unbound instead of throwing.
                try {
                    listItem = m_data.get(position);
                } catch (IndexOutOfBoundsException e) {
                    return;
                }
                holder.setText(R.id.tv1, listItem.stringid);

                // Rows are told apart by string id rather than by position, because positions
                // shift when the optional rows come and go.
                switch (listItem.stringid) {
                    case R.string.deviceWiFiInfo_item_password: {
                        // Encryption "0" shows the "none" label. Any other value, null included,
                        // shows a mask, so the stored password is never displayed.
                        if (m_strEncryption != null &&
                                m_strEncryption.equals("0")) {
                            holder.setText(R.id.tv2,
                                    R.string.deviceWiFiInfo_widget_pwdNone);
                        } else {
                            holder.setText(R.id.tv2, "******");
                        }
                        break;
                    }
                    case R.string.deviceWiFiInfo_item_wirelessMode:
                        if (m_nWiFiMode >= 0) {
                            holder.setText(R.id.tv2, m_mode[m_nWiFiMode]);
                        } else {
                            holder.setText(R.id.tv2, listItem.tips);
                        }
                        break;
                    default:
                        holder.setText(R.id.tv2, listItem.tips);
                        break;
                }
            }
        };
        RecyclerView rv = (RecyclerView) findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManagerEx(m_ctx));
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setHasFixedSize(true);
        rv.setAdapter(m_adapter);
        m_adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerViewHolder holder, int position) {
                // Only SSID, Password and Wireless mode react to clicks. The text rows have no
                // action.
                ListItem listItem = m_data.get(position);
                switch (listItem.stringid) {
                    case R.string.deviceWiFiInfo_item_password:
                        onItemPassword();
                        break;
                    case R.string.deviceWiFiInfo_item_ssid:
                        onItemSSID();
                        break;
                    case R.string.deviceWiFiInfo_item_wirelessMode:
                        onItemWirelessMode();
                        break;
                }
            }

            @Override
            public void onItemLongClick(RecyclerViewHolder holder, int position) {
            }
        });
    }

    private void onItemSSID() {
        // Edits need a device that is online and not only remote. A null SSID means the data was
        // never parsed, so the user is asked to reload.
        if (!m_devNode.isOnline() || m_devNode.isOnlyRemote()) {
            showToast(R.string.deviceWiFiInfo_msg_notNative);
            return;
        } else if (m_strSSID == null) {
            showToast(R.string.cmn_msg_loadDataAgain);
            return;
        }

        BottomSheetDialogEx.Builder builder = new
                BottomSheetDialogEx.Builder(m_ctx);
        builder.setType(BottomSheetDialogEx.Builder.TYPE.EDITOR);
        builder.setTitle(R.string.cmn_rename_title);
        builder.setPositiveButton(R.string.cmn_dlg_btn_save, null);
        builder.setNegativeButton(R.string.cmn_dlg_btn_cancel, null);
        final BottomSheetDialogEx dialog = builder.create();
        dialog.show();
        final InputFilter[] emojiFilter = {AlgoString.emojiFilter};

        dialog.getEditText().setText(m_strSSID);
        // Pre-fills the current SSID and puts the cursor at its end.
        dialog.getEditText().setSelection(m_strSSID.length());
        dialog.getEditText().setFilters(emojiFilter);
        dialog.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String strText = dialog.getEditText().
                        getText().toString();
                // While typing, more than 20 characters or more than 21 bytes (UTF-8 on Android)
                // trims the final character, not necessarily the one just typed. setText fires
                // this method again, so a long paste is trimmed one character per pass until it
                // fits. Example: seven 3-byte characters are 21 bytes and stay; an eighth makes 24
                // and is removed.
                if (strText.getBytes().length > 21 || strText.length() > 20) {
                    strText = strText.substring(0, strText.length() - 1);
                    dialog.getEditText().setText(strText);

                    Editable editable = dialog.getEditText().getText();
                    Selection.setSelection(editable, editable.length());
                    showToast(R.string.cmn_rename_msg_lengthIsInvalid);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Surrounding whitespace is trimmed before the input is compared with the
                        // current SSID.
                        final String strInput = dialog.getEditText().getText()
                                .toString().trim();
                        if (strInput.equals(m_strSSID)) {
                            showToast(R.string.cmn_rename_msg_noChange);
                            return;
                        } else if (AlgoString.isEmpty(strInput)) {
                            showToast(R.string.cmn_rename_msg_isEmpty);
                            return;
                        }

                        int nLength = strInput.getBytes().length;
                        // The save check uses a 20-byte and 21-character limit, the opposite
                        // pairing of the typing limit. So a 21-byte name that passed while typing
                        // is rejected here.
                        if (strInput.length() < 1 || nLength > 20 ||
                                strInput.length() > 21) {
                            showToast(R.string.cmn_rename_msg_lengthIsInvalid);
                            return;
                        }

                        // The editor closes before the working dialog opens, and the device call
                        // runs on a pool thread.
                        dialog.cancel();
                        showWorkingDlg(R.string.cmn_workingDlg_modifying);
                        MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                AtomicBoolean bIsSuccess = new AtomicBoolean(false);
                                String strWiFiInfo = null;

                                try {
                                    // The whole record is rebuilt from the cached fields with only
                                    // the SSID replaced. If building it throws, strWiFiInfo stays
                                    // null and the edit counts as a failure.
                                    JSONObject jsonObj = new JSONObject();
                                    jsonObj.put("ssid", strInput);
                                    jsonObj.put("bssid", m_strBSSID);
                                    jsonObj.put("password", m_strPassword);
                                    jsonObj.put("encryption", m_strEncryption);
                                    jsonObj.put("address", m_strAddress);
                                    jsonObj.put("channel", m_strChannel);
                                    strWiFiInfo = jsonObj.toString();
                                } catch (JSONException e) {
                                }

                                if (strWiFiInfo != null) {
                                    bIsSuccess.set(
                                            m_devNode.setWiFiInfo(strWiFiInfo)
                                    );
                                }
                                if (bIsSuccess.get()) {
                                    // After a successful write, the cached JSON is patched so
                                    // onBackPressed returns the new SSID. Row 0 is always SSID, so
                                    // its tips are set directly.
                                    m_devNode.setOffline();
                                    if (m_strWiFiInfo != null) {
                                        try {
                                            JSONObject jsonObj = new JSONObject(
                                                    m_strWiFiInfo);
                                            jsonObj.put("ssid", strInput);
                                            m_strWiFiInfo = jsonObj.toString();
                                        } catch (JSONException e) {
                                        }
                                    }
                                    m_strSSID = strInput;
                                    m_data.get(0).tips = strInput;
                                    notifyDataSetChanged(m_adapter);
                                    showToast(R.string.cmn_rename_msg_success);
                                } else {
                                    showToast(R.string.cmn_rename_msg_failure);
                                }

                                hideWorkingDlg();
                            }
                        });
                    }
                }//OnClickListener
        );
    }

    private void onItemPassword() {
        if (!m_devNode.isOnline() || m_devNode.isOnlyRemote()) {
            showToast(R.string.deviceWiFiInfo_msg_notNative);
            return;
        } else if (m_strSSID == null) {
            showToast(R.string.cmn_msg_loadDataAgain);
            return;
        }

        BottomSheetDialogEx.Builder builder = new
                BottomSheetDialogEx.Builder(m_ctx);
        builder.setType(BottomSheetDialogEx.Builder.TYPE.EDITOR);
        builder.setTitle(R.string.cmn_password_title);
        builder.setMessage(R.string.deviceWiFiInfo_widget_pwdTips);
        builder.setPositiveButton(R.string.cmn_dlg_btn_save, null);
        builder.setNegativeButton(R.string.cmn_dlg_btn_cancel, null);
        final BottomSheetDialogEx dialog = builder.create();
        dialog.show();
        final InputFilter[] emojiFilter = {AlgoString.emojiFilter};

        // Unlike the SSID editor, this field starts empty, and the current password is not
        // pre-filled.
        dialog.getEditText().setFilters(emojiFilter);
        dialog.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String strText = dialog.getEditText().
                        getText().toString();
                int nLength = strText.getBytes().length;
                // While typing, the limit is 16 characters and 16 bytes. Over either limit, the
                // final character is trimmed repeatedly as in the SSID editor.
                if (nLength > 16 || strText.length() > 16) {
                    strText = strText.substring(0, strText.length() - 1);
                    dialog.getEditText().setText(strText);

                    Editable editable = dialog.getEditText().getText();
                    Selection.setSelection(editable, editable.length());
                    showToast(R.string.cmn_password_msg_lengthIsInvalidWiFi);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String strInput = dialog.getEditText().getText()
                                .toString().trim();
                        // Both parts must hold: an empty input when the stored password is already
                        // empty. An empty input with a non-empty stored password goes on and
                        // clears the password.
                        if ((AlgoString.isEmpty(strInput) &&
                                strInput.equals(m_strPassword))) {
                            showToast(R.string.cmn_password_msg_alreadyEmpty);
                            return;
                        }

                        int nLength = strInput.getBytes().length;
                        // Accepted: an empty input, or 8 to 16 characters within 16 bytes.
                        // Example: "abc" has 3 characters and is rejected; "" is accepted and
                        // saved with encryption "0".
                        if ((strInput.length() > 0 && strInput.length() < 8) ||
                                nLength > 16 || strInput.length() > 16) {
                            showToast(R.string.cmn_password_msg_lengthIsInvalidWiFi);
                        } else {
                            dialog.cancel();
                            showWorkingDlg(R.string.cmn_workingDlg_modifying);
                            MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                                @Override
                                public void run() {
                                    AtomicBoolean bIsSuccess = new AtomicBoolean(false);
                                    String strWiFiInfo = null;

                                    try {
                                        JSONObject jsonObj = new JSONObject();
                                        jsonObj.put("ssid", m_strSSID);
                                        jsonObj.put("bssid", m_strBSSID);
                                        jsonObj.put("password", strInput);
                                        // Encryption is "0" for an empty password and "2" for any
                                        // other. The same rule is repeated below for the cached
                                        // JSON and m_strEncryption, and bindData reads that field.
                                        jsonObj.put("encryption", AlgoString.isEmpty(strInput) ? "0" : "2");
                                        jsonObj.put("address", m_strAddress);
                                        jsonObj.put("channel", m_strChannel);
                                        strWiFiInfo = jsonObj.toString();
                                    } catch (JSONException e) {
                                    }

                                    if (strWiFiInfo != null) {
                                        bIsSuccess.set(
                                                m_devNode.setWiFiInfo(strWiFiInfo)
                                        );
                                    }
                                    if (bIsSuccess.get()) {
                                        if (m_strWiFiInfo != null) {
                                            try {
                                                JSONObject jsonObj = new JSONObject(m_strWiFiInfo);
                                                jsonObj.put("password", strInput);
                                                jsonObj.put("encryption", AlgoString.isEmpty(strInput) ? "0" : "2");
                                                m_strWiFiInfo = jsonObj.toString();
                                            } catch (JSONException e) {
                                            }
                                        }
                                        m_strPassword = strInput;
                                        m_strEncryption = AlgoString.isEmpty(strInput) ? "0" : "2";
                                        notifyDataSetChanged(m_adapter);
                                        showToast(R.string.cmn_password_msg_success);
                                        // Here setOffline comes after the UI update. The SSID path
                                        // calls it before.
                                        m_devNode.setOffline();
                                    } else {
                                        showToast(R.string.cmn_password_msg_failure);
                                    }

                                    hideWorkingDlg();
                                }
                            });
                        }
                    }
                }//OnClickListener
        );
    }

    private void onItemWirelessMode() {
        if (!m_devNode.isOnline() || m_devNode.isOnlyRemote()) {
            showToast(R.string.deviceWiFiInfo_msg_notNative);
            return;
        } else if (m_nWiFiMode < 0) {
            showToast(R.string.cmn_msg_loadDataAgain);
            return;
        }

        // Holds the pending choice, starting at the current mode. An AtomicInteger lets the
        // anonymous listeners update it.
        final AtomicInteger nIndex = new AtomicInteger(m_nWiFiMode);
        BottomSheetDialogEx.Builder builder = new
                BottomSheetDialogEx.Builder(m_ctx);
        builder.setType(BottomSheetDialogEx.Builder.TYPE.SINGLE_CHOICE);
        builder.setTitle(R.string.deviceWiFiInfo_item_wirelessMode);
        builder.setCheckButtonDirection(false);
        // Radio clicks only record the choice. Nothing is sent until the positive button is
        // pressed.
        builder.setSingleChoiceItems(m_mode, m_nWiFiMode,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        nIndex.set(which);
                    }
                });
        builder.setPositiveButton(R.string.cmn_dlg_btn_settings, null);
        builder.setNegativeButton(R.string.cmn_dlg_btn_cancel, null);
        final BottomSheetDialogEx dialog = builder.create();

        dialog.show();
        // Not cancelable, so the dialog closes only through its buttons.
        dialog.setCancelable(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Choosing the current mode again is refused without contacting the
                        // device.
                        if (m_nWiFiMode == nIndex.get()) {
                            showToast(R.string.deviceWiFiInfo_msg_modeNoChange);
                            return;
                        }

                        dialog.cancel();
                        showWorkingDlg(R.string.cmn_workingDlg_setting);
                        MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                AtomicBoolean bIsSuccess = new AtomicBoolean(false);
                                bIsSuccess.set(
                                        m_devNode.setWiFiMode(nIndex.get())
                                );
                                if (bIsSuccess.get()) {
                                    // The new mode is stored only after the device accepts it, so
                                    // a failure leaves the shown mode unchanged.
                                    m_nWiFiMode = nIndex.get();
                                    showToast(R.string.cmn_msg_settingSuccess);
                                    notifyDataSetChanged(m_adapter);
                                    m_devNode.setOffline();
                                } else {
                                    showToast(R.string.cmn_msg_settingFailure);
                                }
                                hideWorkingDlg();
                            }
                        });
                    }
                }//OnClickListener
        );
    }

    /**
     * Runs on a pool thread: picks the JSON source, parses it into the fields and row tips, posts
     * the row insert/remove work to the main thread, then reads the wireless mode and rebinds all
     * rows.
     */
    private void refreshData() {
        showWorkingDlg(R.string.cmn_workingDlg_loading);
        MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // The device is queried unless this is the first load and the intent supplied
                // JSON. A null reply keeps the previous JSON.
                if (m_strWiFiInfo == null || !m_bFirstLoad) {
                    String strWiFiInfo = m_devNode.getWiFiInfo();
                    if (strWiFiInfo != null) {
                        m_strWiFiInfo = strWiFiInfo;
                    }
                }
                m_bFirstLoad = false;

                boolean bInsertItemPwd = false;
                if (m_strWiFiInfo != null) {
                    try {
                        // listTips mirrors the current rows. Example: with both optional rows it
                        // is SSID, "", BSSID, IP, Channel, for indices 0 to 4; without them it is
                        // SSID, BSSID, Channel, for 0 to 2. The Wireless mode row is never touched
                        // here.
                        ArrayList<String> listTips = new ArrayList<String>();
                        JSONObject jsonObj = new JSONObject(m_strWiFiInfo);
                        // getString throws on a missing key. The rest of the block is then
                        // skipped, the tips keep their old values, and bInsertItemPwd stays false,
                        // so the password row is removed.
                        m_strSSID = jsonObj.getString("ssid");
                        m_strBSSID = jsonObj.getString("bssid");
                        m_strPassword = jsonObj.getString("password");
                        m_strEncryption = jsonObj.getString("encryption");
                        m_strAddress = jsonObj.getString("address");
                        m_strChannel = jsonObj.getString("channel");

                        listTips.add(m_strSSID);
                        if (m_data.contains(m_itemPwd)) {
                            listTips.add("");//密码
                        }
                        listTips.add(m_strBSSID);
                        if (m_data.contains(m_itemAddr)) {
                            listTips.add(m_strAddress);//IP
                        }
                        listTips.add(m_strChannel);
                        for (int i = 0; i < listTips.size(); ++i) {
                            m_data.get(i).tips = listTips.get(i);
                        }
                        // The password row is offered only for a native device whose address does
                        // not start with "10.30".
                        if (m_devNode.isNative() && m_strAddress != null
                                && !m_strAddress.startsWith("10.30")) {
                            bInsertItemPwd = true;
                        }
                    } catch (JSONException e) {
                    }
                }

                // The rows are inserted and removed on the main thread, where the list is laid
                // out.
                final boolean bInsertPwd = bInsertItemPwd;
                m_h.post(new Runnable() {
                    @Override
                    public void run() {
                        // The password row always sits at index 1, right after SSID.
                        if (bInsertPwd) {
                            if (!m_data.contains(m_itemPwd)) {
                                m_data.add(1, m_itemPwd);
                                m_adapter.notifyItemInserted(1);
                            }
                        } else if (m_data.contains(m_itemPwd)) {
                            m_data.remove(m_itemPwd);
                            m_adapter.notifyItemRemoved(1);
                        }

                        // The IP row goes right after BSSID. For example, with the password row the
                        // list is SSID(0), Password(1), BSSID(2), IP(3), so the IP position is 3.
                        // Without the password row it is 2. A row inserted now takes the address
                        // that the tips above could not give it.
                        int pos;
                        if (bInsertPwd) {
                            pos = 3;
                        } else {
                            pos = 2;
                        }
                        // Only-remote devices lose the IP row. Otherwise it is added once, and
                        // later refreshes update its text through listTips.
                        if (m_devNode.isOnlyRemote()) {
                            if (m_data.contains(m_itemAddr)) {
                                m_data.remove(m_itemAddr);
                                m_adapter.notifyItemRemoved(pos);
                            }
                        } else if (!m_data.contains(m_itemAddr)) {
                            m_itemAddr.tips = m_strAddress;
                            m_data.add(pos, m_itemAddr);
                            m_adapter.notifyItemInserted(pos);
                        }
                    }
                });

                // The mode is read on every refresh. A negative reply keeps the previous value,
                // which may still be -1.
                int nWiFiMode = m_devNode.getWiFiMode();
                if (nWiFiMode >= 0) {
                    m_nWiFiMode = nWiFiMode;
                }
                // Rebinding every row picks up the new tips, the encryption label and the mode
                // label.
                notifyDataSetChanged(m_adapter);
                hideWorkingDlg();
            }
        });
    }
}
