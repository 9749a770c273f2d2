/*
 * An Android screen for choosing which devices belong to one group, shown as a three-column grid
 * with full-width group headers above their device cells. On create it takes the group node from
 * the share driver's deviceNode slot and clears the slot. It then copies the device manager's
 * tree: each non-child node is cloned together with clones of its children, and each clone links
 * back to its source through setCloneNode. The edited group comes first with its devices checked,
 * and m_data flattens the groups as header followed by its children. Ticking cells changes only
 * the clones; onSave re-parents the source nodes, persists them and then moves them in the real
 * tree or restores their parents. Device listener events and Wi-Fi SSID changes rebuild or redraw
 * the list.
 */
package cn.pridalor.app.smartdevice.anr.view.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.ext.act.BottomSheetDialogEx;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.BaseRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.RecyclerViewHolder;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.listener.OnItemClickListener;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager.StaggeredGridLayoutManagerEx;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiInfo;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiManager;
import cn.pridalor.app.smartdevice.anr.logic.driver.share.ShareDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceConstants.XL_DEVICE_TYPE;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;
import cn.pridalor.app.smartdevice.anr.view.guide.IntroConfig;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.prefs.PreferencesManager;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Holds the copied tree and its flat list; the device manager's own nodes are touched only by
 * onSave.
 */
public class GroupEditorAct extends BaseAct
{
    // 全部数据	： m_data = m_group + m_devNode(m_group[0])
    private ArrayList<DeviceNode> m_data = new ArrayList<>();
    /**
     * After initData holds, in order: the edited group's clone at index 0, then clones of groups
     * that have a parent and at least one child, then the parentless group's clone if it has
     * children.
     */
    private ArrayList<DeviceNode> m_group = new ArrayList<>();
    /**
     * This is the source node, not a clone; headers are recognised as the edited group by
     * comparing their getCloneNode() with it.
     */
    private DeviceNode m_devNode;       // 编辑的group
    /**
     * A clone, set to the last parentless group met in initData; onSave re-parents unticked
     * devices to it and adds them to its source node.
     */
    private DeviceNode m_devNodeUND;    // 未分组节点的group（没有父节点的group）
    private BaseRecyclerAdapter<DeviceNode> m_adapter;
    private PreferencesManager m_preferMgr;      // 引导页偏好设置管理器
    /**
     * Guards showIntro against starting a second intro; the intro listener resets it when the user
     * clicks.
     */
    private boolean m_bIsIntroShowing = false;
    /**
     * Set only after registerReceiver runs, so onDestroy unregisters only when onCreate did not
     * take the early finish path.
     */
    private boolean m_bIsRegisterReceiver = false;
    /**
     * Last SSID seen, normalised so that null and placeholder values become empty; the receiver
     * compares against it to detect a network switch.
     */
    private String m_strWiFiSSID;

    @Override
    public void onDestroy()
    {
        // The device listener is unregistered even on the early finish path, where it was never
        // registered.
        if (m_bIsRegisterReceiver) unregisterReceiver(m_receiver);
        MainApp.getLcc().getDeviceMgr().unregisterDeviceListener(m_listener);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_editor_act);

        AppCompatTextView tv = (AppCompatTextView)findViewById(R.id.title);
        tv.setText(R.string.groupEditor_title);

        ShareDriver shdv = MainApp.getLcc().getShareDriver();
        m_devNode = shdv.deviceNode.get();
        // Reading and then clearing the slot leaves it empty for the next reader.
        shdv.deviceNode.set(null);

        // Without a group there is nothing to edit, so the screen reports a data error and closes
        // before any receiver or listener is set up.
        if (m_devNode == null)
        {
            showToast(R.string.cmn_msg_dataError);
            finish();
        }
        else
        {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { onBackPressed(); }
            });

            // 监听网络SSID变化事件
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(m_receiver, filter);
            // Records the registration so onDestroy can undo it.
            m_bIsRegisterReceiver = true;

            // 获取WiFi信息
            WiFiInfo wifiInfo = new WiFiInfo();
            WiFiManager wifiMgr = new WiFiManager(m_ctx);
            wifiMgr.getCurrentWiFiInfo(wifiInfo);

            // SSID预处理
            String strCurrSSID = wifiInfo.ssid;
            // Null, values containing "unknown ssid" and "0x" all count as no network and become
            // empty, so the receiver sees them as the same SSID.
            if (strCurrSSID == null || strCurrSSID.contains("unknown ssid") || strCurrSSID.equals("0x"))
                strCurrSSID = "";
            m_strWiFiSSID = strCurrSSID;

            // initData fills m_data before initRecyclerView hands that list to the adapter and
            // decoration; the device listener is added last so its events find a built list.
            initData();
            initRecyclerView();         // 初始化列表框
            MainApp.getLcc().getDeviceMgr().registerDeviceListener(m_listener);

            final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setColorSchemeResources(
                    android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light
            );
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    // Only device cells are refreshed, and only while m_nwdv reports a connection;
                    // group headers are skipped.
                    for (DeviceNode childNode : m_data)
                    {
                        if (childNode.getType() == XL_DEVICE_TYPE.CHILD && m_nwdv.isConnected(m_ctx))
                            MainApp.getLcc().getDeviceMgr().refresh(childNode.getDevice());
                    }

                    // The spinner stops after a fixed 300 ms delay, not when a refresh result
                    // arrives.
                    m_h.postDelayed(new Runnable() {
                        @Override
                        public void run() {swipeRefreshLayout.setRefreshing(false);}
                    }, 300);
                }
            });

            // 初始化引导页偏好设置管理器
            m_preferMgr = new PreferencesManager(this);
        }
    }

    /***
     * 初始化数据列表
     */
    private void initData()
    {
        // 清除列表
        m_data.clear();
        // Both lists are rebuilt from scratch, so earlier clones and their tick state are dropped
        // on each call.
        m_group.clear();
        DeviceNode devEditor = null;

        // 复制所有的节点关系到列表上
        Vector<DeviceNode> deviceNodes = MainApp.getLcc().getDeviceMgr().getDeviceNodes();
        for (DeviceNode devGroup : deviceNodes)
        {
            // Top-level nodes of type CHILD are skipped; only group-level nodes and their children
            // are copied.
            if (devGroup.getType() == XL_DEVICE_TYPE.CHILD) continue;

            // The clone keeps the source's type, device and parent; setCloneNode links it back so
            // saving can reach the real node.
            DeviceNode devGroupClone = new DeviceNode(devGroup.getType(), devGroup.getDevice());
            devGroupClone.setParentNode(devGroup.getParentNode());
            devGroupClone.setCloneNode(devGroup);

            // 复制所有叶子节点到新的子节点上
            Vector<DeviceNode> childNodes = devGroup.getChildren();
            // Each child is cloned under the group clone; children of the edited group start
            // ticked, all others start unticked.
            for (DeviceNode devChild : childNodes)
            {
                // 复制节点
                DeviceNode devChildClone = new DeviceNode(devChild.getType(), devChild.getDevice());
                devChildClone.setParentNode(devGroupClone);
                devChildClone.setCloneNode(devChild);
                devGroupClone.addChild(devChildClone);

                // 编辑的设备打勾
                if (devGroup == m_devNode) devChildClone.setChecked(true);
            }

            // Each group clone goes to exactly one place: the edited group to devEditor, a
            // parentless group to m_devNodeUND, a parented group into m_group only if it has
            // children, otherwise nowhere.
            if (devGroup == m_devNode) devEditor = devGroupClone;
            else if (devGroup.getParentNode() == null) m_devNodeUND = devGroupClone;
            else if (devGroupClone.getChildCount() > 0) m_group.add(devGroupClone);
        }

        // 调整group，使编辑节点在最前，未分组节点在最后
        m_group.add(0, devEditor);
        // The parentless group is appended only when it has devices, so an empty one shows no
        // header.
        if (m_devNodeUND.getChildCount() > 0) m_group.add(m_devNodeUND);

        // 复制到m_data
        for (DeviceNode devGroup : m_group)
        {
            // For example, an edited group with two devices and one other group with one device
            // give m_data = [E, e1, e2, G, g1].
            m_data.add(devGroup);
            m_data.addAll(devGroup.getChildren());
        }
    }

    /***
     * 初始化列表框
     */
    private void initRecyclerView()
    {
        // 绑定数据生成器
        m_adapter = new BaseRecyclerAdapter<DeviceNode>(m_ctx, m_data)
        {
            @Override
            public int getItemLayoutId(int viewType)
            {
                // viewType is used as an index into m_data; group nodes get the header layout,
                // every other node the cell layout.
                return (m_data.get(viewType).getType() == XL_DEVICE_TYPE.GROUP) ? R.layout.group_editor_item_group : R.layout.group_editor_item_child;
            }

            @Override
            public void bindData(RecyclerViewHolder holder, int position)
            {
                // 绑定设备信息
                DeviceNode devNode;
                // m_data can be rebuilt by initData between layout passes, so an out-of-range
                // position is skipped rather than bound.
                try {devNode = m_data.get(position);}
                catch (IndexOutOfBoundsException e) {return;}
                // Position 0 is the edited group's header, whose text is the editor format string
                // filled with the group name.
                if (position == 0)
                {
                    // 编辑组
                    String strText = m_ctx.getResources().getString(R.string.groupEditor_widget_editor);
                    strText = String.format(strText, devNode.getShowName());
                    holder.setText(R.id.tv1, strText);
                }
                else if (devNode.getType() == XL_DEVICE_TYPE.GROUP)
                {
                    holder.setText(R.id.tv1, devNode.getShowName());
                }
                else
                {
                    // A device cell shows its name when it has one; otherwise the loading text if
                    // it is online, or the unknown-name text if offline.
                    String strShowName = devNode.getShowName();
                    if (!AlgoString.isEmpty(strShowName))
                        holder.setText(R.id.tv1, strShowName);
                    else if (devNode.isOnline())
                        holder.setText(R.id.tv1, R.string.cmn_workingDlg_loading);
                    else
                        holder.setText(R.id.tv1, devNode.getUnknownName(m_ctx));
                }

                // Group rows span all three columns, so each header starts its own row and its
                // devices begin at column 0 below it.
                if (devNode.getType() == XL_DEVICE_TYPE.GROUP)
                {
                    // 是否满行
                    StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                    // 设置header和footer起作用
                    params.setFullSpan(true);
                    // Only the edited group's header gets its text and icon tinted in the primary
                    // colour.
                    if (position == 0)
                    {
                        holder.setTextColor(R.id.tv1, R.color.colorPrimary);
                        ImageView iv1 = holder.getImageView(R.id.iv1);
                        Drawable temp = DrawableCompat.wrap(iv1.getDrawable());
                        ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary));
                        DrawableCompat.setTintList(temp, colorStateList);
                    }
                }
                else
                {
                    // 远程状态图标
                    if (!devNode.isOnline())
                        holder.getImageView(R.id.iv1).setImageResource(R.mipmap.ic_group_offline);
                    else if (devNode.isOnlyRemote())
                            holder.getImageView(R.id.iv1).setImageResource(R.mipmap.ic_group_cloud);
                    else
                            holder.getImageView(R.id.iv1).setImageResource(R.color.transparent);

                    // 复选框
                    if (devNode.isChecked())
                        holder.getImageView(R.id.iv3).setImageResource(R.mipmap.ic_cmn_selected);
                    else
                        holder.getImageView(R.id.iv3).setImageResource(R.mipmap.ic_cmn_unselected);

                    // 灯开关
                    if (devNode.isOnline())
                        holder.getImageView(R.id.iv2).setClickable(true);
                    else
                        holder.getImageView(R.id.iv2).setClickable(false);
                    // 灯开关图标着色
                    ImageView iv2 = holder.getImageView(R.id.iv2);
                    // A switched-on device uses the primary colour and a switched-off one uses
                    // itemColor0.
                    int nColor = (devNode.isSwitch()) ? R.color.colorPrimary : R.color.itemColor0;
                    // Mutated, so the tint stays with this row's icon.
                    Drawable temp = DrawableCompat.wrap(iv2.getDrawable().mutate());
                    // The mutated wrapped drawable is set back on the view, so this tint shows on
                    // this row only.
                    ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(nColor));
                    DrawableCompat.setTintList(temp, colorStateList);
                    iv2.setImageDrawable(temp);
                }
            }

            @Override
            public void bindListeners(RecyclerViewHolder holder)
            {
                // 设置灯开关监听
                ImageView iv = holder.getImageView(R.id.iv2);
                // The switch listener is attached only when the inflated layout contains an iv2
                // view.
                if (iv != null)
                {
                    iv.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            DeviceNode devNode;
                            // The position is read at click time through getItemPos, so it follows
                            // rebinds; an index past the list end aborts the click.
                            try {devNode = m_data.get(holder.getItemPos());}
                            catch (IndexOutOfBoundsException e) {return;}
                            // Clicks on offline devices do nothing; bindData also makes their
                            // switch not clickable.
                            if (devNode.isOnline())
                            {
                                Animation animation = AnimationUtils.loadAnimation(m_ctx, R.anim.fade_in);
                                v.startAnimation(animation);

                                // The working dialog is shown first, and setSwitch runs on the
                                // cached thread pool so the UI thread does not wait on the device.
                                showWorkingDlg(R.string.cmn_workingDlg_setting);
                                MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        // setSwitch is asked for the opposite of the current
                                        // state; true redraws the list, false shows a failure
                                        // toast, and the dialog is hidden in both cases.
                                        if (devNode.setSwitch(!devNode.isSwitch()))
                                        {
                                            // 刷新列表
                                            GroupEditorAct.this.notifyDataSetChanged(m_adapter);
                                        }
                                        else
                                        {
                                            showToast(R.string.cmn_msg_settingFailure);
                                        }
                                        hideWorkingDlg();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        };

        // The 10dp dimension in pixels is the full gap between cells; MyItemDecoration splits it.
        final int nItemSpacing = m_ctx.getResources().getDimensionPixelOffset(R.dimen.cmn_10dp);

        // 绑定数据
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Three columns; the decoration below is built with the same span count.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManagerEx(3 , StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The decoration gets the same list object as the adapter, so rebuilds by initData are
        // visible to it.
        recyclerView.addItemDecoration(new MyItemDecoration(3, nItemSpacing, true, m_data));
        recyclerView.setAdapter(m_adapter);

        // Posted so the intro runs after the RecyclerView has laid out rows that showIntro can
        // look up.
        recyclerView.post(new Runnable()
        {
            @Override
            public void run()
            {
                // 显示引导页
                showIntro();
            }
        });

        // 添加item事件侦听
        m_adapter.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(RecyclerViewHolder holder, int position)
            {
                // Taps on headers are ignored; a tap on a device cell flips the clone's tick and
                // updates the tick icon directly without a rebind.
                DeviceNode devNode = m_data.get(position);
                if (devNode.getType() != XL_DEVICE_TYPE.GROUP)
                {
                    // 子节点
                    devNode.setChecked(!devNode.isChecked());
                    // 更新复选框
                    if (devNode.isChecked())
                        holder.getImageView(R.id.iv3).setImageResource(R.mipmap.ic_cmn_selected);
                    else
                        holder.getImageView(R.id.iv3).setImageResource(R.mipmap.ic_cmn_unselected);
                }
            }

            // Long clicks are accepted but do nothing.
            @Override
            public void onItemLongClick(RecyclerViewHolder holder, int position) {}
        });
    }

    // 设备变化监听
    DeviceMgr.OnDeviceListener m_listener = new DeviceMgr.OnDeviceListener()
    {
        @Override
        public void onEnter(DeviceNode devNode)
        {
            // Events for a group with no children are ignored; any other enter event rebuilds the
            // whole list.
            if (devNode.getType() != XL_DEVICE_TYPE.GROUP || devNode.getChildCount() != 0)
            {
                // Locks m_data, which the decoration and onSave also lock, then reports all old
                // rows removed, rebuilds, and reports the new count inserted.
                synchronized (m_data)
                {
                    // 刷新列表
                    notifyItemRangeRemoved(m_adapter, 0, m_data.size());
                    initData();
                    notifyItemRangeInserted(m_adapter, 0, m_data.size());
                }
            }
        }

        @Override
        public void onLeave(DeviceNode devNode)
        {
            // If the edited group itself leaves there is nothing left to edit, so the screen
            // closes without asking about unsaved ticks.
            if (devNode == m_devNode)
            {
                finish();
            }
            else if (devNode.getType() != XL_DEVICE_TYPE.GROUP || devNode.getChildCount() != 0)
            {
                synchronized (m_data)
                {
                    // 刷新列表
                    notifyItemRangeRemoved(m_adapter, 0, m_data.size());
                    initData();
                    notifyItemRangeInserted(m_adapter, 0, m_data.size());
                }
            }
        }

        @Override
        public void onChange(DeviceNode devNode)
        {
            // A device whose parent changed needs a full rebuild because its row moves to another
            // group; any other change only redraws the rows.
            if (devNode.getType() == XL_DEVICE_TYPE.CHILD && devNode.isParentChanged())
            {
                synchronized (m_data)
                {
                    notifyItemRangeRemoved(m_adapter, 0, m_data.size());
                    initData();
                    notifyItemRangeInserted(m_adapter, 0, m_data.size());
                }
            }
            else
                notifyDataSetChanged(m_adapter);
        }
    };

    /**
     * Spaces device cells by their column and row inside their own group block, not by adapter
     * position, since full-width headers reset the column count.
     */
    public static class MyItemDecoration extends RecyclerView.ItemDecoration
    {
        /**
         * Number of columns; must match the layout manager's span count for the column maths to
         * hold.
         */
        private int SPAN_COUNT;
        /**
         * Full gap in pixels; inner edges get half of it from each neighbour.
         */
        private int SPACING;
        /**
         * When true, outer edges of a block get the full gap instead of none.
         */
        private boolean bEdge;
        /**
         * Shared with the activity; the decoration reads it under the same lock that rebuilds
         * take.
         */
        private ArrayList<DeviceNode> m_data;       // 全部数据	： m_data = m_group + m_devNode(m_group[0])

        public MyItemDecoration(int spanCount, int spacing, boolean bEdge, ArrayList<DeviceNode> deviceNodes)
        {
            SPAN_COUNT = spanCount;
            SPACING = spacing;
            this. bEdge = bEdge;
            m_data = deviceNodes;
        }

        // 返回对应  item   view   的相对位置
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            // 获取该item的position
            int pos = parent.getChildAdapterPosition(view);
            // A view with no adapter position, such as one being removed, gets no offsets.
            if(pos >= 0)
            {
                int nCol;
                int nRow;

                synchronized (m_data)
                {
                    // 自己是分组
                    if (m_data.get(pos).getType() == XL_DEVICE_TYPE.GROUP) return;

                    // 获取该item是在第几列
                    int index = 0;
                    // Counts the device cells directly before this one back to the nearest header,
                    // giving its index within its group.
                    for ( int i = pos - 1; i>=0; --i)
                    {
                        if (m_data.get(i).getType() != XL_DEVICE_TYPE.CHILD) break;
                        index++;
                    }

                    // For example, in [E, e1, e2, e3, e4] position 4 has index 3, which gives row
                    // 1 and column 0.
                    nRow = index / SPAN_COUNT;
                    nCol = index % SPAN_COUNT;
                }

                int left = 0;
                // Inner sides get half the gap, so two neighbours add up to one full gap; the
                // first column's left side gets the full gap only when bEdge is set.
                if (nCol != 0) left = SPACING / 2;
                else if (bEdge) left = SPACING;

                int right = 0;
                if(nCol + 1 != SPAN_COUNT) right = SPACING / 2;
                else if (bEdge) right = SPACING;

                int top = 0;
                if(nRow != 0) top = SPACING / 2;
                else if (bEdge) top = SPACING;

                // diff steps from this cell to the same column in the next row; in the example
                // above, position 1 in column 0 looks at position 4.
                int diff = SPAN_COUNT - nCol;
                int bottom = 0;
                // If that cell is a device in the same block, the bottom gets half the gap; if it
                // is a header or past the list end, this is the block's last row and gets the edge
                // gap when bEdge is set.
                if (m_data.size() > pos + diff  && m_data.get(pos+diff).getType() == XL_DEVICE_TYPE.CHILD) bottom = SPACING / 2;
                else if (bEdge) bottom = SPACING;

                outRect.left = left;
                outRect.right = right;
                outRect.top = top;
                outRect.bottom = bottom;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the menu containing the save item.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Only the save item is handled here; every item, including save, still goes to the
            // base class afterwards.
            case R.id.menu_save: onMenuSave(); break;
            default: break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // With no tick changes, back leaves at once; otherwise a confirm sheet appears whose OK
        // button stays on the page and whose drop button leaves without saving.
        if (!isTreeChanged())
        {
            super.onBackPressed();
        }
        else
        {
            // 底部弹出对话框： 确定，放弃
            BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(m_ctx);
            builder.setType(BottomSheetDialogEx.Builder.TYPE.CONFIRM);
            builder.setTitle(R.string.cmn_dlg_title_prompt);
            builder.setMessage(R.string.groupEditor_msg_exitQuestion);
            // Builder listeners are null; real handlers are attached to the buttons after show(),
            // once getButton can return them.
            builder.setPositiveButton(R.string.cmn_dlg_btn_ok, null);
            builder.setNegativeButton(R.string.cmn_dlg_btn_drop, null);
            final BottomSheetDialogEx dialog = builder.create();
            dialog.show();
            // 留在当前页面
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {dialog.cancel();}
            });
            // 放弃
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {dialog.cancel(); GroupEditorAct.super.onBackPressed();}
            });
        }
    }

    private boolean isTreeChanged()
    {
        // Walks m_data keeping the latest header in devGroup; a device is a change if it sits
        // under the edited group but is unticked, or under another group but is ticked.
        boolean bRet = false;

        DeviceNode devGroup = null;
        // For example, [E, e1(ticked), G, g1(ticked)] stops at g1 and returns true; with g1
        // unticked and e1 ticked it returns false.
        for (DeviceNode devNode : m_data)
        {
            if (devNode.getType() == XL_DEVICE_TYPE.GROUP)
            {
                devGroup = devNode;
            }
            else if (devGroup.getCloneNode() == m_devNode && !devNode.isChecked())
            {
                // The first change is enough, so the loop stops.
                bRet = true;
                break;
            }
            else if (devGroup.getCloneNode() != m_devNode && devNode.isChecked())
            {
                bRet = true;
                break;
            }
        }

        return bRet;
    }

    private void onMenuSave()
    {
        // With no changes a toast says so and nothing is saved; otherwise a save confirm sheet
        // appears.
        if (!isTreeChanged())
        {
            showToast(R.string.groupEditor_msg_saveNoChange);
        }
        else
        {
            // 底部弹出对话框： 保存， 取消
            BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(m_ctx);
            builder.setType(BottomSheetDialogEx.Builder.TYPE.CONFIRM);
            builder.setTitle(R.string.cmn_dlg_title_save);
            builder.setMessage(R.string.groupEditor_msg_saveQuestion);
            builder.setPositiveButton(R.string.cmn_dlg_title_save, null);
            // The cancel button keeps the builder's null listener; only the save button gets a
            // handler below.
            builder.setNegativeButton(R.string.cmn_dlg_btn_cancel, null);
            final BottomSheetDialogEx dialog = builder.create();
            dialog.show();
            // 保存
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {dialog.cancel(); onSave();}
            });

        }
    }

    /**
     * 保存分组修改
     */
    private void onSave()
    {
        // The dialog is shown on the calling thread; all tree changes and the file write run on
        // the cached thread pool.
        showWorkingDlg(R.string.cmn_workingDlg_saving);
        MainApp.getLcc().getCachedThreadPool().execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Holds the lock over both passes, so device events cannot rebuild m_data while
                // the source nodes are being moved.
                synchronized (m_data)
                {
                    DeviceNode devGroup = null;
                    // First pass sets the new parent device on each changed device's source node:
                    // unticked devices under the edited group go to the parentless group's clone,
                    // ticked devices elsewhere go to m_devNode.
                    for (DeviceNode devNode : m_data)
                    {
                        if (devNode.getType() == XL_DEVICE_TYPE.GROUP)
                        {
                            devGroup = devNode;
                        }
                        else if (devGroup.getCloneNode() == m_devNode && !devNode.isChecked())
                        {
                            // 复选改变, 从群组上移动
                            devNode.getCloneNode().setParentDevice(m_devNodeUND);
                        }
                        else if (devGroup.getCloneNode() != m_devNode && devNode.isChecked())
                        {
                            // 复选框改变, 添加到群组
                            devNode.getCloneNode().setParentDevice(m_devNode);
                        }
                    }

                    // 保存配置
                    boolean bIsSuccess = MainApp.getLcc().getDeviceMgr().saveToFile();

                    // 对DeviceNode中的树进行调整
                    for (DeviceNode devNode : m_data)
                    {
                        // Second pass repeats the same change test; after a good save it moves the
                        // source nodes between children lists, after a failed one it restores
                        // their parent device.
                        if (devNode.getType() == XL_DEVICE_TYPE.GROUP)
                        {
                            devGroup = devNode;
                        }
                        else if (devGroup.getCloneNode() == m_devNode && !devNode.isChecked())
                        {
                            // 复选改变, 从群组上移动
                            if (bIsSuccess)
                            {
                                // 把子节点移动到父节点devNodeUND
                                devGroup.getCloneNode().removeChild(devNode.getCloneNode());
                                // The device is added to the source node behind the parentless
                                // group's clone, not to the clone itself.
                                m_devNodeUND.getCloneNode().addChild(devNode.getCloneNode());
                                // Each moved device is recorded with the device sync helper.
                                MainApp.getLcc().getDeviceMgr().getDeviceSyncHelper().recordDeviceUpdate(devNode.getCloneNode().getDevice(),
                                        false, true, new ArrayList<>());
                            }
                            // 恢复状态
                            else
                            {
                                // Restores the parent device to the source of the header the
                                // device sat under, undoing the first pass.
                                devNode.getCloneNode().setParentDevice(devGroup.getCloneNode());
                            }
                        }
                        else if (devGroup.getCloneNode() != m_devNode && devNode.isChecked())
                        {
                            // 复选框改变, 添加到群组
                            if (bIsSuccess)
                            {
                                // 把子节点移动到父节点m_devNode
                                devGroup.getCloneNode().removeChild(devNode.getCloneNode());
                                // m_devNode is already a source node, so the device is added to it
                                // directly.
                                m_devNode.addChild(devNode.getCloneNode());
                                // Each device added to the edited group is recorded with the sync
                                // helper in the same way.
                                MainApp.getLcc().getDeviceMgr().getDeviceSyncHelper().recordDeviceUpdate(devNode.getCloneNode().getDevice(),
                                        false, true, new ArrayList<>());
                            }
                            // 恢复状态
                            else
                            {
                                // Restores the parent device to the source of the header the
                                // device came from.
                                devNode.getCloneNode().setParentDevice(devGroup.getCloneNode());
                            }
                        }
                    }

                    // After a good save the caller gets RESULT_OK and the screen closes; after a
                    // failed one the no-change message is shown and editing continues.
                    hideWorkingDlg();
                    if (bIsSuccess)
                    {
                        showToast(R.string.groupEditor_msg_saveSuccess);
                        setResult(RESULT_OK);
                        finish();
                    }
                    else
                    {
                        showToast(R.string.groupEditor_msg_saveNoChange);
                    }
                }
            }
        });
    }

    /**
     * 创建和显示引导页
     */
    private synchronized void showIntro()
    {
        // listener stays null when an intro is already showing, and then nothing is started.
        MaterialIntroListener listener = null;

        if (!m_bIsIntroShowing)
        {
            // 关闭引导的处理
            listener = new MaterialIntroListener() {
                @Override
                public void onUserClicked(String materialIntroViewId) {m_bIsIntroShowing = false;}
            };

            // The light switch intro runs only once, while the preferences manager has not yet
            // marked it as shown.
            if (!m_preferMgr.isDisplayed(IntroConfig.INTRO_LIGHT_SWITCH))
            {
                DeviceNode deviceNode = null;

                // Targets the first device cell in list order; with no device cells no intro is
                // shown and the flag stays false.
                for (DeviceNode dn : m_data)
                {
                    if (dn.getType() == XL_DEVICE_TYPE.CHILD)
                    {
                        deviceNode = dn;
                        break;
                    }
                }

                if (deviceNode != null)
                {
                    m_bIsIntroShowing = true;
                    // 找到第一个灯开关控件
                    RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
                    // Looks up the row view by the cell's m_data index through getChildAt, then
                    // its iv2 switch as the intro target.
                    View showView = recyclerView.getChildAt(m_data.indexOf(deviceNode)).findViewById(R.id.iv2);

                    // 显示灯开关引导
                    IntroConfig.showIntro4Item(this, showView,
                            R.string.intro_light_switch, IntroConfig.INTRO_LIGHT_SWITCH, listener);
                }

                // Returns once the switch intro has been handled.
                return;
            }
        }
    }

    // 监听WiFi SSID变化事件
    private BroadcastReceiver m_receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only network state broadcasts are handled; the SSID is normalised the same way as in
            // onCreate.
            if (intent != null && intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                // 获取WiFi信息
                WiFiInfo wifiInfo = new WiFiInfo();
                WiFiManager wifiMgr = new WiFiManager(m_ctx);
                wifiMgr.getCurrentWiFiInfo(wifiInfo);

                // SSID预处理
                String strCurrSSID = wifiInfo.ssid;
                if (strCurrSSID == null || strCurrSSID.contains("unknown ssid") || strCurrSSID.equals("0x"))
                    strCurrSSID = "";

                // Nothing happens unless the normalised SSID differs from the last one; the new
                // SSID is stored before any nodes are touched.
                if (!m_strWiFiSSID.equals(strCurrSSID))
                {
                    m_strWiFiSSID = strCurrSSID;

                    // 初始化节点状态
                    Vector<DeviceNode> groupNodes = MainApp.getLcc().getDeviceMgr().getDeviceNodes();
                    // 外循环每一个group
                    for (DeviceNode groupNode : groupNodes)
                    {
                        // 内循环每一个设备
                        Vector<DeviceNode> childNodes = groupNode.getChildren();
                        // Walks every child of every source group; devices that were online are
                        // reported through the device callback's onChange, and then every child is
                        // set offline.
                        for (DeviceNode childNode : childNodes)
                        {
                            // 之前是在线， 但现在不可能在线了
                            if (childNode.isOnline())
                            {
                                // 发送设备状态变化消息
                                MainApp.getLcc().getDeviceMgr().getDeviceCallBack().onChange(childNode.getDevice());
                            }

                            childNode.setOffline();
                        }
                    }

                    // Redraws the list so the offline icons and disabled switches show.
                    notifyDataSetChanged(m_adapter);
                }
            }
        }
    };
}
