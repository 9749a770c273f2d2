/*
 * Shows a four-row account list (username, password, phone and email) and a sign-out button. On
 * creation, and again on pull-to-refresh, a LoadDataTask requests the blurred phone number and
 * email address from the account server. Two per-row loaded flags and m_bIsLoading then decide
 * whether a row shows loading, retry, the value or a bind prompt. Tapping the password row opens
 * AccChangePwdAct with request code 3. Tapping phone or email opens AccBindAct with code 4, in
 * change mode when a blurred value is held and in bind mode otherwise, and onActivityResult either
 * toasts or redraws the list.
 */
package cn.pridalor.app.smartdevice.anr.view.setting.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.ext.act.ActivityStack;
import cn.pridalor.app.smartdevice.anr.core.ext.act.ListItem;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.BaseRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.RecyclerViewHolder;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.listener.OnItemTouchListener;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager.LinearLayoutManagerEx;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceSyncHelper;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;

import java.util.ArrayList;

/**
 * 账号管理
 */

public class AccManagerAct extends BaseAct {

    private BaseRecyclerAdapter<ListItem> m_adapter;
    private ArrayList<ListItem> m_data = new ArrayList<ListItem>();
    private SwipeRefreshLayout m_swipeRefreshLayout;
    /**
     * These two flags become true once a request ends in success or in a not-exist answer, and
     * nothing in this class resets them. A later failed refresh therefore leaves them true.
     */
    private boolean m_isPhoneLoaded = false;
    private boolean m_isEmailLoaded = false;
    /**
     * This is true from onPreExecute to onPostExecute; while it is true, rows that have not loaded
     * show loading instead of retry.
     */
    private boolean m_bIsLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acc_manager_act);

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

        ((TextView)findViewById(R.id.title)).setText(R.string.acc_manager_title);
        Button btn1 = (Button)findViewById(R.id.btn1);

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The whole sign-out sequence runs on the thread pool. If the sync helper holds
                // records, a patch is created first. The device manager is then stopped and the
                // account signed out, the dialog hidden, every activity in ActivityStack finished,
                // and the sign-in screen started.
                showWorkingDlg(R.string.cmn_workingDlg_exiting);
                MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        DeviceSyncHelper helper = MainApp.getLcc().getDeviceMgr().getDeviceSyncHelper();
                        if(helper.getRecordCount() > 0){
                            helper.createPatch();
                        }

                        // 注销帐号
                        MainApp.getLcc().getDeviceMgr().stopDeviceMgr();
                        m_usp.signOut();
                        hideWorkingDlg();
                        ActivityStack.finishAllActivity();
                        startActivity(new Intent(m_ctx, AccSignInAct.class));
                    }
                });
            }
        });


        // Rows are identified by their string id, which bindData and the click listener both
        // switch on; the TEXT or NEXT type only picks the item layout.
        m_data.add(new ListItem(ListItem.TYPE.TEXT, 0, R.string.acc_manager_item_username));
        m_data.add(new ListItem(ListItem.TYPE.NEXT, 0, R.string.acc_manager_item_password));
        m_data.add(new ListItem(ListItem.TYPE.NEXT, 0, R.string.acc_manager_item_phone));
        m_data.add(new ListItem(ListItem.TYPE.NEXT, 0, R.string.acc_manager_item_email));

        initRecyclerView();
        // The blurred values are cleared here, so a value set before this screen opened is never
        // shown.
        m_usp.setBlurPhoneNumber(null);
        m_usp.setBlurEmailAddress(null);
        m_swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        m_swipeRefreshLayout.setColorSchemeResources(

                android.R.color.holo_blue_light, android.R.color.holo_orange_light,

                android.R.color.holo_green_light);

        m_swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once because the working dialog shows progress
                // instead. A refresh is skipped while that dialog is up, so it never overlaps a
                // load or sign-out already running.
                m_swipeRefreshLayout.setRefreshing(false);
                if(!isWorkingDlgShowing()){
                    new LoadDataTask().execute();
                }
            }
        });
        new LoadDataTask().execute();
    }

    /**
     * This is a raw AsyncTask: onPreExecute and onPostExecute run on the UI thread and redraw the
     * list around the two blocking server requests done in doInBackground.
     */
    private class LoadDataTask extends AsyncTask
    {
        @Override
        protected void onPreExecute() {
            showWorkingDlg(R.string.cmn_workingDlg_loading);
            m_bIsLoading = true;
            m_adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Object o) {
            hideWorkingDlg();
            m_bIsLoading = false;
            m_adapter.notifyDataSetChanged();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            String strUsername = m_usp.getUsername();
            int nRet = MainApp.getLcc().getAccSvr().requestBlurPhoneNumber(strUsername);
            // A not-exist answer also counts as loaded, so the row goes on to offer binding rather
            // than retry. Any other nonzero code leaves the flag false, and once loading ends the
            // row shows retry.
            if(nRet == 0 || nRet == R.string.acc_svrMsg_notExistAcc || nRet == R.string.acc_svrMsg_notExistPhone){
                m_isPhoneLoaded = true;
            }
            // The email request always runs after the phone request, whatever the phone result
            // was.
            nRet = MainApp.getLcc().getAccSvr().requestBlurEmailAddress(strUsername);
            if(nRet == 0 || nRet == R.string.acc_svrMsg_notExistAcc || nRet == R.string.acc_svrMsg_notExistEmail){
                m_isEmailLoaded = true;
            }
            return null;
        }
    }

    private void initRecyclerView(){
        m_adapter = new BaseRecyclerAdapter<ListItem>(m_ctx, m_data) {
            @Override
            public int getItemLayoutId(int position) {
                return m_data.get(position).type == ListItem.TYPE.TEXT?
                        R.layout.cmn_item_text_noicon:
                        R.layout.cmn_item_next_noicon;
            }

            @Override
            public void bindData(RecyclerViewHolder holder, int position) {
                ListItem item = m_data.get(position);
                holder.setText(R.id.tv1, item.stringid);
                switch (item.stringid){
                    case R.string.acc_manager_item_username:
                        holder.setText(R.id.tv2, m_usp.getUsername());
                        break;
                    case R.string.acc_manager_item_password:
                        holder.setText(R.id.tv2, R.string.acc_manager_widget_modify);
                        break;
                    case R.string.acc_manager_item_phone:
                        // Phone and email rows use four states: not loaded while loading shows
                        // loading, not loaded when idle shows retry, loaded with a value shows
                        // that value, and loaded with null shows bind.
                        if(!m_isPhoneLoaded) {
                            if(m_bIsLoading) {       // 加载中
                                holder.setText(R.id.tv2, R.string.acc_manager_widget_loading);
                            }
                            else{                   // 重试
                                holder.setText(R.id.tv2, R.string.acc_manager_widget_retry);
                            }
                        }
                        else if(m_usp.getBlurPhoneNumber() != null) {      // 修改
                            holder.setText(R.id.tv2, m_usp.getBlurPhoneNumber());
                        }
                        else {      // 绑定
                            holder.setText(R.id.tv2, R.string.acc_manager_widget_bind);
                        }
                        break;
                    case R.string.acc_manager_item_email:
                        if(!m_isEmailLoaded){
                            if(m_bIsLoading) {       // 加载中
                                holder.setText(R.id.tv2, R.string.acc_manager_widget_loading);
                            }
                            else {                   // 重试
                                holder.setText(R.id.tv2, R.string.acc_manager_widget_retry);
                            }
                        }
                        else if(m_usp.getBlurEmailAddress() != null){       // 修改
                            holder.setText(R.id.tv2, m_usp.getBlurEmailAddress());
                        }
                        else{       // 绑定
                            holder.setText(R.id.tv2, R.string.acc_manager_widget_bind);
                        }
                        break;
                }
            }
        };

        RecyclerView rv = (RecyclerView)findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManagerEx(m_ctx));
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setHasFixedSize(true);
        rv.setAdapter(m_adapter);
        rv.addOnItemTouchListener(new OnItemTouchListener(rv){
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh, int position) {
                switch (m_data.get(position).stringid){
                    // A tap on the username row does nothing.
                    case R.string.acc_manager_item_username:

                        break;
                    case R.string.acc_manager_item_password:
                        startActivityForResult(new Intent(m_ctx, AccChangePwdAct.class), 3);
                        break;
                    case R.string.acc_manager_item_phone:
                        // Taps are ignored until the row has loaded, so a row showing retry
                        // reloads only through pull-to-refresh.
                        if(!m_isPhoneLoaded){
                            return;
                        }

                        // 是否已经绑定
                        AccBindAct.TYPE type = m_usp.getBlurPhoneNumber() != null?
                                AccBindAct.TYPE.CHANGE_PHONE:
                                AccBindAct.TYPE.BIND_PHONE;
                        Intent intent = new Intent(m_ctx, AccBindAct.class);
                        // The chosen mode reaches AccBindAct as the int extra "type", read from
                        // TYPE.value.
                        intent.putExtra("type", type.value);
                        startActivityForResult(intent, 4);
                        break;
                    case R.string.acc_manager_item_email:
                        if(!m_isEmailLoaded) {
                            return;
                        }

                        // 是否已绑定
                        type = m_usp.getBlurEmailAddress() != null?
                                AccBindAct.TYPE.CHANGE_EMAIL:
                                AccBindAct.TYPE.BIND_EMAIL;
                        intent = new Intent(m_ctx, AccBindAct.class);
                        intent.putExtra("type", type.value);
                        startActivityForResult(intent, 4);
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is acted on. Code 3, the password change, shows a toast; code 4, the bind
        // screen, just redraws from whatever m_usp now holds, without a new server request.
        if(resultCode == RESULT_OK){
            if(requestCode == 3){
                showToast(R.string.acc_changePwd_msg_submitSuccess);
            }
            else if(requestCode == 4){
                m_adapter.notifyDataSetChanged();
            }
        }
    }
}
