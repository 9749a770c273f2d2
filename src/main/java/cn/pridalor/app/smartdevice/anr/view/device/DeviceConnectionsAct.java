/*
 * Shows and edits a device's connection settings: the maximum number of links and the list of
 * current connections. The device node arrives through the share driver, which is cleared on read,
 * and an optional link-info JSON arrives in the "LinkInfo" intent extra. refreshData asks the
 * device for fresh info on a pool thread and rebuilds the list on the main thread. The max-connect
 * editor checks input against 0 to 32 and writes it with setMaxLink. Both paths keep m_strLinkInfo
 * current, and onBackPressed returns it to the caller. The screen closes itself when the device
 * manager reports that this node has left.
 */
package cn.pridalor.app.smartdevice.anr.view.device;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.ext.act.BottomSheetDialogEx;
import cn.pridalor.app.smartdevice.anr.core.ext.act.ListItem;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.VarietyRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager.LinearLayoutManagerEx;
import cn.pridalor.app.smartdevice.anr.logic.driver.share.ShareDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConnectionsAct extends BaseAct {
    /**
     * Rows 0 and 1 are fixed: the settings label and the max-connect row. Later rows are a
     * connections label followed by one text row per connection. The save path and the adapter
     * address rows by these indexes.
     */
    private final ArrayList<ListItem> m_data = new ArrayList<>();
    private DeviceConnectionsAdapter m_adapter;

    private DeviceNode m_devNode;
    /**
     * JSON with an int "maxLink" and an "items" array of strings. It starts as the intent extra,
     * is replaced by refreshes and successful saves, and is handed back on exit.
     */
    private String m_strLinkInfo;
    /**
     * On the first refresh, intent-supplied info is used as is, without querying the device.
     */
    private boolean m_bFirstLoad = true;

    DeviceMgr.OnDeviceListener m_listener = new DeviceMgr.OnDeviceListener() {
        @Override
        public void onEnter(DeviceNode devNode) {
        }

        @Override
        public void onLeave(DeviceNode devNode) {
            // Nodes are compared by identity, so only the node this screen was opened for closes
            // it.
            if (devNode == m_devNode) finish();
        }

        @Override
        public void onChange(DeviceNode devNode) {
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainApp.getLcc().getDeviceMgr().unregisterDeviceListener(m_listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before any early finish, and removed in onDestroy, which also runs after that
        // finish.
        MainApp.getLcc().getDeviceMgr().registerDeviceListener(m_listener);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_connections_act);

        // Get device node
        ShareDriver shdv = MainApp.getLcc().getShareDriver();
        m_devNode = shdv.deviceNode.get();
        // Clearing the shared slot means a node is used by only one screen. If the slot was empty,
        // a data-error toast is shown and the screen closes.
        shdv.deviceNode.set(null);
        if (m_devNode == null) {
            showToast(R.string.cmn_msg_dataError);
            finish();
        } else {
            // May be null. The first refresh then queries the device, and the editor refuses to
            // open until info exists.
            m_strLinkInfo = getIntent().getStringExtra("LinkInfo");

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

            AppCompatTextView title = (AppCompatTextView) findViewById(R.id.title);
            AppCompatTextView subtitle = (AppCompatTextView) findViewById(R.id.subtitle);
            title.setText(R.string.deviceConnections_title);
            subtitle.setText(m_devNode.getShowName());

            m_data.add(new ListItem(ListItem.TYPE.LABEL, 0, R.string.deviceConnections_item_setting));
            m_data.add(new ListItem(ListItem.TYPE.NEXT, 0, R.string.deviceConnections_item_maxConnect));
            initRecyclerView();

            final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The swipe spinner is stopped at once, and the working dialog shows progress
                    // instead. A refresh is skipped while that dialog is up, so two loads never
                    // overlap.
                    swipeRefreshLayout.setRefreshing(false);
                    if (!m_devNode.isOnline()) {
                        showToast(R.string.deviceConnections_msg_offline);
                    } else if (!isWorkingDlgShowing()) {
                        refreshData();
                    }
                }
            });

            refreshData();
        }
    }

    private void initRecyclerView() {
        m_adapter = new DeviceConnectionsAdapter(this, m_data);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManagerEx(m_ctx));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(m_adapter);
        m_adapter.setOnItemClickListener(new VarietyRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ListItem listItem = m_data.get(position);
                // Rows are told apart by their label string id; only the max-connect row reacts to
                // a tap.
                switch (listItem.stringid) {
                    case R.string.deviceConnections_item_maxConnect:
                        onItemMaxConnect();
                        break;
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }

            @Override
            public void onItemCheckedChange(CompoundButton compoundButton, boolean bIsChecked, int position) {
            }
        });
    }

    private void onItemMaxConnect() {
        // Mutable holder so the inner listeners can read the current limit. -1 means no usable
        // info, so the user is asked to reload first.
        final AtomicInteger nMaxNum = new AtomicInteger(-1);
        if (m_strLinkInfo != null) {
            try {
                nMaxNum.set(new JSONObject(m_strLinkInfo).getInt("maxLink"));
            } catch (JSONException e) {
            }
        }

        if (nMaxNum.get() == -1) {
            showToast(R.string.cmn_msg_loadDataAgain);
        } else if (!m_devNode.isOnline() || m_devNode.isOnlyRemote()) {
            showToast(R.string.deviceConnections_msg_notNative);
        } else {
            BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(m_ctx);
            builder.setType(BottomSheetDialogEx.Builder.TYPE.EDITOR);
            builder.setTitle(R.string.deviceConnections_item_maxConnect);
            builder.setMessage(R.string.deviceConnections_widget_maxConnectTips);
            builder.setPositiveButton(R.string.cmn_dlg_btn_save, null);
            builder.setNegativeButton(R.string.cmn_dlg_btn_cancel, null);

            final BottomSheetDialogEx dialog = builder.create();
            dialog.show();
            dialog.getEditText().setText(String.valueOf(nMaxNum));
            dialog.getEditText().setInputType(dialog.getEditText().getInputType() | InputType.TYPE_CLASS_PHONE);
            dialog.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Repairs the field after each edit. A non-digit removes the inserted
                    // characters ("1a" back to "1"). A leading zero leaves just "0" ("05" to "0").
                    // More than two digits, or a value above 32, also removes the insertion
                    // (typing 0 after "4" gives "40", which returns to "4").
                    String strText = dialog.getEditText().getText().toString();
                    Pattern pattern = Pattern.compile("[0-9]*");
                    Matcher isNum = pattern.matcher(strText);
                    if (!isNum.matches()) {
                        strText = strText.substring(0, start) + strText.substring(start + count);
                        showToast(R.string.deviceConnections_msg_maxConnectInvalid);
                    } else if (strText.length() > 1) {
                        if (strText.startsWith("0")) {
                            strText = strText.substring(0, 1);
                            showToast(R.string.deviceConnections_msg_maxConnectInvalid);
                        } else if (strText.length() > 2 || Integer.parseInt(strText) > 32) {
                            // Removes the count characters just inserted at start (a paste may
                            // bring many).
                            strText = strText.substring(0, start) + strText.substring(start + count);
                            showToast(R.string.deviceConnections_msg_maxConnectOutOfBound);
                        }
                    }
                    // The listener is taken off while the text is rewritten, so setText does not
                    // call back into onTextChanged. The caret is then put at the end.
                    dialog.getEditText().removeTextChangedListener(this);
                    dialog.getEditText().setText(strText);
                    dialog.getEditText().addTextChangedListener(this);
                    Editable editable = dialog.getEditText().getText();
                    Selection.setSelection(editable, editable.length());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // The save handler is attached to the button after show. The dialog is closed only by
            // the explicit cancel on a valid, changed value, so bad input keeps it open.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String strInput = dialog.getEditText().getText().toString();
                    Pattern pattern = Pattern.compile("[0-9]*");
                    Matcher isNum = pattern.matcher(strInput);
                    // The "[0-9]*" pattern also matches an empty string, so empty input passes
                    // this check and is caught by the next one.
                    if (!isNum.matches()) {
                        showToast(R.string.deviceConnections_msg_maxConnectInvalid);
                    } else if (AlgoString.isEmpty(strInput)) {
                        showToast(R.string.deviceConnections_msg_maxConnectIsEmpty);
                    } else {
                        final int nInput = Integer.parseInt(strInput);
                        // Accepted values run from 0 to 32, and 0 is shown as unlimited. Entering
                        // the current value only produces a no-change toast.
                        if (nInput == nMaxNum.get())
                            showToast(R.string.deviceConnections_msg_maxConnectNoChange);
                        else if (nInput < 0 || nInput > 32)
                            showToast(R.string.deviceConnections_msg_maxConnectOutOfBound);
                        else {
                            dialog.cancel();
                            showWorkingDlg(R.string.cmn_workingDlg_modifying);

                            MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                                @Override
                                public void run() {
                                    AtomicBoolean bIsSuccess = new AtomicBoolean(false);
                                    // setMaxLink runs on a pool thread while the working dialog
                                    // blocks further input. The dialog is hidden after either
                                    // outcome.
                                    bIsSuccess.set(m_devNode.setMaxLink(nInput));
                                    if (bIsSuccess.get()) {
                                        try {
                                            // Updating the cached JSON makes the back result and
                                            // the next editor start show the new value. If the
                                            // cache cannot be parsed, it stays as it was, but the
                                            // row below is still updated.
                                            JSONObject jsonObj = new JSONObject(m_strLinkInfo);
                                            jsonObj.put("maxLink", nInput);
                                            m_strLinkInfo = jsonObj.toString();
                                        } catch (JSONException e1) {
                                        }

                                        // Row 1 is the max-connect row: 0 shows the unlimited
                                        // text, and any other value shows the typed digits.
                                        m_data.get(1).tips = nInput == 0 ? m_ctx.getResources().getString(R.string.cmn_widget_unlimited) : strInput;
                                        notifyDataSetChanged(m_adapter);
                                        showToast(R.string.deviceConnections_msg_maxConnectSuccess);
                                    } else {
                                        showToast(R.string.deviceConnections_msg_maxConnectFailure);
                                    }
                                    hideWorkingDlg();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The result is always RESULT_OK with the current info, which can be null. The toolbar's
        // up arrow also comes through here.
        Intent it = new Intent();
        it.putExtra("LinkInfo", m_strLinkInfo);
        setResult(RESULT_OK, it);
        super.onBackPressed();
    }

    private void refreshData() {
        showWorkingDlg(R.string.cmn_workingDlg_loading);
        MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // The device is queried unless this is the first load and intent info exists. A
                // null reply from the device keeps the previous info.
                if (m_strLinkInfo == null || !m_bFirstLoad) {
                    String strLinkInfo = m_devNode.getMaxLink();
                    if (strLinkInfo != null)
                        m_strLinkInfo = strLinkInfo;
                }
                m_bFirstLoad = false;

                if (m_strLinkInfo != null) {
                    // Keeps the two fixed rows and drops the old connection rows before adding
                    // the new ones. The rows are put together here and handed to the list on the
                    // main thread, where the list is laid out.
                    final ArrayList<ListItem> listItem = new ArrayList<ListItem>();
                    listItem.add(m_data.get(0));
                    listItem.add(m_data.get(1));
                    try {
                        JSONObject jsonObj = new JSONObject(m_strLinkInfo);
                        // A limit of 0 is shown as unlimited text, and any other limit as its
                        // number.
                        if (jsonObj.getInt("maxLink") == 0)
                            listItem.get(1).tips = m_ctx.getResources().getString(R.string.cmn_widget_unlimited);
                        else
                            listItem.get(1).tips = jsonObj.getString("maxLink");

                        JSONArray jsonArr = jsonObj.getJSONArray("items");
                        // The connections label is added only when at least one connection exists.
                        if (jsonArr.length() > 0)
                            listItem.add(new ListItem(ListItem.TYPE.LABEL, 0, R.string.deviceConnections_item_connectedInfo));
                        for (int i = 0; i < jsonArr.length(); i++) {
                            ListItem item = new ListItem(ListItem.TYPE.TEXT, 0, 0);
                            item.tips = jsonArr.getString(i);
                            listItem.add(item);
                        }
                    } catch (JSONException e) {
                    }
                    m_h.post(new Runnable() {
                        @Override
                        public void run() {
                            m_data.clear();
                            m_data.addAll(listItem);
                            m_adapter.notifyDataSetChanged();
                        }
                    });
                }
                notifyDataSetChanged(m_adapter);
                hideWorkingDlg();
            }
        });
    }

    /**
     * Binds rows from the activity's m_data. Positions 0 to 2 (the two fixed rows and the
     * connections label) show their string resource. Later positions are connection rows, which
     * have string id 0, and show their text.
     */
    class DeviceConnectionsAdapter extends VarietyRecyclerAdapter {
        public DeviceConnectionsAdapter(Context context, ArrayList<ListItem> data) {
            super(context, data, false);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ListItem item = m_data.get(position);
            VarietyRecyclerAdapter.BaseViewHolder viewHolder = (VarietyRecyclerAdapter.BaseViewHolder) holder;
            viewHolder.position = position;
            if (position > 2)
                viewHolder.tv1.setText(item.tips);
            else
                viewHolder.tv1.setText(item.stringid);

            // Only the max-connect row fills the second text view, with its limit text.
            switch (item.stringid) {
                case R.string.deviceConnections_item_maxConnect:
                    viewHolder.tv2.setText(item.tips);
                    break;
            }
        }
    }
}
