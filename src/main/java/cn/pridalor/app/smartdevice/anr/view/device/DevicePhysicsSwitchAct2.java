/*
 * Runs ENOCEAN clear or learn on one or more child device nodes that an earlier screen hands over
 * through the shared driver's deviceNode and deviceNodes slots. onCreate gathers the target nodes
 * into m_childNodes and wires the two buttons to onTask. onTask calls clearENOCEAN or learnENOCEAN
 * on each node on a cached pool thread, then reports full, partial or no success with a toast.
 * After a learn in which at least one node succeeded, the same pool thread runs onCountDown, a
 * 15-second animated countdown during which m_bIsCountDown blocks leaving. A device listener
 * closes the screen when the handed-in node leaves, and the menu lists the target nodes in a
 * bottom sheet.
 */
package cn.pridalor.app.smartdevice.anr.view.device;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.base.common.ThreadEx;
import cn.pridalor.app.smartdevice.anr.core.ext.act.BottomSheetDialogEx;
import cn.pridalor.app.smartdevice.anr.logic.driver.share.ShareDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceConstants;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 设备管理 - 物理开关
 */
public class DevicePhysicsSwitchAct2 extends BaseAct {

    /**
     * Node taken from shdv.deviceNode. It stays null when only a list was handed over. The
     * subtitle, the menu decision and the leave check all read it.
     */
    private DeviceNode m_devNode;
    /**
     * Every node the tasks act on, in order: first m_devNode (only when its type is CHILD), then
     * each entry of shdv.deviceNodes. The menu title and the dialog count read its size.
     */
    private ArrayList<DeviceNode> m_childNodes = new ArrayList();

    /**
     * True from the start to the end of onCountDown, which sets and clears it on the pool thread.
     * onBackPressed reads it on the UI thread to refuse leaving.
     */
    private boolean m_bIsCountDown = false;

    /**
     * 设备
     */
    DeviceMgr.OnDeviceListener m_listener = new DeviceMgr.OnDeviceListener() {
        @Override
        public void onEnter(DeviceNode devNode) {
        }

        // Compares by identity with m_devNode, with a null guard for the list-only case. In that
        // case the screen never closes on its own, even when one of the listed child nodes leaves.
        @Override
        public void onLeave(DeviceNode devNode) {
            if (m_devNode != null && devNode == m_devNode) {
                finish();
            }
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
        MainApp.getLcc().getDeviceMgr().registerDeviceListener(m_listener);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_physicsswitch_act2);
        ((AppCompatTextView)findViewById(R.id.title)).setText(R.string.devicePhysicsSwitch_title);

        // The toolbar's own title is emptied because the screen title is set on the R.id.title
        // text view instead. The navigation arrow calls onBackPressed, so the countdown lock also
        // applies to the arrow.
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        /* 参数传递 */
        ShareDriver shdv = MainApp.getLcc().getShareDriver();
        // Takes the single node and sets the slot to null, so a later reader of the shared driver
        // does not get the same node again.
        if (shdv.deviceNode.get() != null) {
            m_devNode = shdv.deviceNode.get();
            shdv.deviceNode.set(null);

            AppCompatTextView subtitle = (AppCompatTextView)findViewById(R.id.subtitle);
            subtitle.setText(m_devNode.getShowName());

            // Only a CHILD-type node is acted on directly. Other types, such as GROUP, supply just
            // the subtitle and depend on the deviceNodes list for targets.
            if (m_devNode.getType() == DeviceConstants.XL_DEVICE_TYPE.CHILD) {
                m_childNodes.add(m_devNode);
            }
        }

        // Appends the shared list and then empties it, consuming it like the single node. No
        // de-duplication happens: a node present in both slots is added, and later acted on,
        // twice.
        m_childNodes.addAll(shdv.deviceNodes);
        shdv.deviceNodes.clear();

        // With neither a node nor any list entry there is nothing to act on. The screen shows a
        // data-error toast and finishes without attaching the button listeners.
        if (m_devNode == null && m_childNodes.size() == 0) {
            showToast(R.string.cmn_msg_dataError);
            finish();
        }
        else {
            final AppCompatButton btn1 = (AppCompatButton)findViewById(R.id.btn1);
            final AppCompatButton btn2 = (AppCompatButton)findViewById(R.id.btn2);

            // Clear button. onTask only queues the work and returns, so the button is enabled
            // again straight away. The clear result only produces a toast and leaves the buttons
            // alone.
            btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.isEnabled()) {
                        view.setEnabled(false);
                        onTask(true);
                        view.setEnabled(true);
                    }
                }
            });
            // Learn button. Both buttons stay disabled until the posted result re-enables them on
            // total failure, or the end of onCountDown re-enables them after a successful start.
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.isEnabled()) {
                        view.setEnabled(false);
                        btn1.setEnabled(false);
                        onTask(false);
                    }
                }
            });
        }
    }

    /**
     * The menu item appears only when no single node was handed in, or when that node is a GROUP,
     * that is when the screen works on a list. Its title carries the node count; with 3 nodes it
     * reads "<menu label> (3)".
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (m_devNode == null || m_devNode.getType() == DeviceConstants.XL_DEVICE_TYPE.GROUP) {
            getMenuInflater().inflate(R.menu.menu_1, menu);

            MenuItem menuItem = menu.findItem(R.id.menu_1);
            String str = getResources().getString(R.string.cmn_menu_device);
            menuItem.setTitle(str + " (" + m_childNodes.size() + ")");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int nID = item.getItemId();

        // menu_1 opens the node list. Every id, handled or not, is still passed to super
        // afterwards.
        switch (nID) {
            case R.id.menu_1: /* 设备 */ {
                onMenuDevice();
            }
            break;
            default: {
            }
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 操作系统BACK键
     */
    @Override
    public void onBackPressed() {
        // While the countdown runs, back is refused with a toast. The toolbar arrow goes through
        // here as well.
        if (m_bIsCountDown == true) {
            showToast(R.string.devicePhysicsSwitch_msg_exitForbid);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * 任务
     * @param bIsClean - 是否清除
     */
    private void onTask(final boolean bIsClean) {
        // Shows the working dialog, then does all node calls off the UI thread on the cached pool.
        // Nodes are processed one after another in list order.
        showWorkingDlg(R.string.cmn_workingDlg_setting);
        MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // isHave becomes true on any success, and isAll becomes false on any failure. With
                // 3 nodes of which 2 succeed, isHave is true and isAll is false, giving the "half"
                // toast. With all failing, or with an empty list (m_devNode not CHILD and no list
                // entries), isHave stays false and the failure toast is shown.
                final AtomicBoolean isHave = new AtomicBoolean(false);
                final AtomicBoolean isAll = new AtomicBoolean(true);
                for (DeviceNode childNode : m_childNodes) {
                    if (bIsClean == true) {
                        if (childNode.clearENOCEAN() == true) {
                            isHave.set(true);
                        }
                        else {
                            isAll.set(false);
                        }
                    }
                    else {
                        if (childNode.learnENOCEAN() == true) {
                            isHave.set(true);
                        }
                        else {
                            isAll.set(false);
                        }
                    }
                }

                m_h.post(new Runnable() {
                    @Override
                    public void run() {
                        // The clear outcome only picks a toast. The learn outcome also sets the
                        // buttons: on success both stay disabled for the coming countdown, and on
                        // failure both are re-enabled, undoing btn2's disabling.
                        if (bIsClean == true) {
                            if (isHave.get() == true) {
                                if (isAll.get() == true) {
                                    showToast(R.string.devicePhysicsSwitch_msg_cleanSuccess);
                                }
                                else {
                                    showToast(R.string.devicePhysicsSwitch_msg_cleanSuccessHalf);
                                }
                            }
                            else {
                                showToast(R.string.devicePhysicsSwitch_msg_cleanFailure);
                            }
                        }
                        else {
                            AppCompatButton btn1 = (AppCompatButton)findViewById(R.id.btn1);
                            AppCompatButton btn2 = (AppCompatButton)findViewById(R.id.btn2);
                            if (isHave.get() == true) {
                                if (isAll.get() == true) {
                                    showToast(R.string.devicePhysicsSwitch_msg_learnStart);
                                }
                                else {
                                    showToast(R.string.devicePhysicsSwitch_msg_learnStartHalf);
                                }
                                btn1.setEnabled(false);
                                btn2.setEnabled(false);
                            }
                            else {
                                showToast(R.string.devicePhysicsSwitch_msg_learnFailure);
                                btn1.setEnabled(true);
                                btn2.setEnabled(true);
                            }
                        }

                        // Closes the working dialog after the result toast in every branch.
                        hideWorkingDlg();
                    }
                });

                // The countdown starts only for learn with at least one success. It runs
                // synchronously on this same pool thread after the result was posted, keeping that
                // thread busy for about 15 seconds.
                if (bIsClean == false) {
                    if (isHave.get() == true) {
                        onCountDown();
                    }
                }
            }
        });
    }

    /**
     * 倒计时
     */
    private void onCountDown() {
        // Set before any UI change, so back is already refused while the views are still being
        // swapped in.
        m_bIsCountDown = true;

        // The views are looked up on the calling pool thread. Every change to them is then passed
        // to runOnUiThread.
        final ImageView switchView = (ImageView)findViewById(R.id.view1);
        final View linkView = findViewById(R.id.view2);
        final View clockView = findViewById(R.id.view3);
        final AppCompatTextView tv1 = (AppCompatTextView)findViewById(R.id.tv1);
        final AppCompatImageView iv1 = (AppCompatImageView)findViewById(R.id.iv1);
        // Fades iv1 out and brings view1, view2 and view3 in with push and fade animations.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Animation animation = AnimationUtils.loadAnimation(m_ctx, R.anim.fade_out);
                iv1.setVisibility(View.GONE);
                iv1.startAnimation(animation);

                animation = AnimationUtils.loadAnimation(m_ctx, R.anim.push_right_in);
                switchView.setVisibility(View.VISIBLE);
                switchView.startAnimation(animation);
                animation = AnimationUtils.loadAnimation(m_ctx, R.anim.fade_in);
                linkView.setVisibility(View.VISIBLE);
                linkView.startAnimation(animation);
                animation = AnimationUtils.loadAnimation(m_ctx, R.anim.push_left_in);
                clockView.setVisibility(View.VISIBLE);
                clockView.startAnimation(animation);
            }
        });

        // 15 one-second ticks. The label counts from "15" down to "1", and the switch image is on
        // at even i and off at odd i. Trace: i=0 gives "15" on, i=1 gives "14" off, and i=14 gives
        // "1" on. Each value goes into a final local so every runnable shows its own number.
        for (int i = 0; i < 15; ++i) {
            final String strText = String.valueOf(15 - i);
            if (i % 2 == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switchView.setImageResource(R.mipmap.ic_physicsswitch_on);
                        tv1.setText(strText);
                    }
                });
            }
            else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switchView.setImageResource(R.mipmap.ic_physicsswitch_off);
                        tv1.setText(strText);
                    }
                });
            }

            // Paces the ticks by sleeping this pool thread, not the UI thread.
            ThreadEx.trySleep(1000L);
        }

        // Reverses the opening animations, shows iv1 again and re-enables both buttons, ending the
        // learn window.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Animation animation = AnimationUtils.loadAnimation(m_ctx, R.anim.push_left_out);
                switchView.setVisibility(View.GONE);
                switchView.startAnimation(animation);
                animation = AnimationUtils.loadAnimation(m_ctx, R.anim.fade_out);
                linkView.setVisibility(View.GONE);
                linkView.startAnimation(animation);
                animation = AnimationUtils.loadAnimation(m_ctx, R.anim.push_right_out);
                clockView.setVisibility(View.GONE);
                clockView.startAnimation(animation);

                animation = AnimationUtils.loadAnimation(m_ctx, R.anim.fade_in);
                iv1.setVisibility(View.VISIBLE);
                iv1.startAnimation(animation);

                AppCompatButton btn1 = (AppCompatButton)findViewById(R.id.btn1);
                AppCompatButton btn2 = (AppCompatButton)findViewById(R.id.btn2);
                btn1.setEnabled(true);
                btn2.setEnabled(true);
            }
        });

        // Cleared right after the closing UI step is queued, so back is allowed again from here.
        m_bIsCountDown = false;
    }

    /**
     * 设备 - 菜单
     */
    private void onMenuDevice() {
        /* 创建数据 */
        ArrayList<HashMap<String, String>> items = new ArrayList();
        // Builds one row per target node. It uses the show name, or getUnknownName when that is
        // empty, stored under key "text", which the adapter binds to tv1 in the cmn_dlg_tv cells.
        for (DeviceNode childNode : m_childNodes) {
            String strShowName = childNode.getShowName();
            if (AlgoString.isEmpty(strShowName) == true) {
                strShowName = childNode.getUnknownName(m_ctx);
            }
            HashMap<String, String> map = new HashMap();
            map.put("text", strShowName);
            items.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(m_ctx, items, R.layout.cmn_dlg_tv, new String[] { "text" }, new int[] { R.id.tv1 });
        View contentView = LayoutInflater.from(m_ctx).inflate(R.layout.cmn_dlg_gv, null);

        /* 获取工控件 */
        GridView gridView = (GridView)contentView.findViewById(R.id.gridview);

        /* 对象引用 */
        gridView.setNumColumns(2);
        // The grid is laid out in two columns and made non-clickable; the list is for display
        // only.
        gridView.setClickable(false);
        gridView.setAdapter(adapter);

        /* 创建对话框 */
        String strTitle = getResources().getString(R.string.devicePhysicsSwitch_widget_device);
        final BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(m_ctx);
        builder.setType(BottomSheetDialogEx.Builder.TYPE.CUSTOM);
        builder.setTitle(strTitle + "(" + m_childNodes.size() + ")");
        // The close button gets no listener here; it receives one further down.
        builder.setPositiveButton(R.string.cmn_dlg_btn_close, null);
        builder.setContentView(contentView);
        final BottomSheetDialogEx dialog = builder.create();
        dialog.show();

        /* 禁用CLOSE */
        dialog.setCancelable(false);
        // Since cancelling the dialog is switched off just above, this listener on the close
        // button is the only way to dismiss it, and it calls cancel.
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        };
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(onClickListener);
    }
}
