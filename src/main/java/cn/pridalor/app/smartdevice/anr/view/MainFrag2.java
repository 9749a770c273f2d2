/*
 * Shows the device nodes of the host activity's current group, or of every group when none is
 * chosen, as a list of rows. Each row has a name, a status icon and two seek bars, one for dimming
 * and one for cool/warm. onGroupChanged rebuilds m_data from the host activity, sorts it, and then
 * refreshes the empty view and the on/off summary. Releasing a seek bar sends the new value to the
 * device on the cached thread pool. The result is posted back through m_h, which either commits
 * the value or reverts it. Each seek bar's tag holds its last confirmed value. Code that reads or
 * rebuilds the list as a whole locks on m_data.
 */
package cn.pridalor.app.smartdevice.anr.view;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.ext.act.FragEx;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.BaseRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.RecyclerViewHolder;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.decoration.LinearSpaceItemDecoration;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager.LinearLayoutManagerEx;
import cn.pridalor.app.smartdevice.anr.logic.driver.network.NetworkDriver;
import cn.pridalor.app.smartdevice.anr.logic.driver.share.ShareDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceSortHelper;
import cn.pridalor.app.smartdevice.anr.view.bind.BindDeviceAct;
import cn.pridalor.app.smartdevice.anr.view.device.DeviceDetailAct;
import cn.pridalor.app.smartdevice.anr.view.group.GroupEditorAct;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A fragment whose click handlers and group logic cast getActivity() to MainAct and read its
 * m_devNode, m_devNodeUND and m_group fields, so it only works hosted by that activity.
 */
public class MainFrag2 extends FragEx {

    /**
     * Holds the lazily created instance that getInstance hands out on every call after the first.
     */
    private static MainFrag2 m_instance = null;

    /**
     * Root view inflated in onCreateView; it is null until then, and the empty view's click
     * handler builds its Intent from this view's context.
     */
    private View m_contentView = null;

    /**
     * Adapter built in initRecyclerView over m_data; it is the target of every notify call in this
     * class and is null before onCreateView.
     */
    private BaseRecyclerAdapter<DeviceNode> m_adapter = null;

    /**
     * Row data for the adapter, cleared and refilled in place by onGroupChanged and never
     * reassigned. bindData and the listeners read it by position, and its monitor serialises
     * rebuilds, counts and row clicks.
     */
    private ArrayList<DeviceNode> m_data = new ArrayList<DeviceNode>();

    /* 布局控件 */

    private View m_emptyView = null;

    /**
     * Prompt inside the empty view; onEmptyView sets it to a bind-device or an edit-group message
     * depending on whether any device is bound at all.
     */
    private AppCompatTextView m_emptyTips = null;

    /**
     * Creates the fragment on the first call and returns that same object on later calls.
     */
    protected static MainFrag2 getInstance() {
        if (m_instance == null)
            m_instance = new MainFrag2();
        return m_instance;
    }

    protected View getContentView() {
        return m_contentView;
    }

    /**
     * Returns null until onCreateView has run initRecyclerView.
     */
    protected synchronized BaseRecyclerAdapter getAdapter() {
        return m_adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The loading dialog is hidden again by the runnable that initRecyclerView posts to the
        // RecyclerView.
        showWorkingDlg(R.string.cmn_workingDlg_loading);

        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        m_contentView = inflater.inflate(R.layout.main_content, container, false);

        m_emptyView = m_contentView.findViewById(R.id.emptyView);
        m_emptyTips = (AppCompatTextView) m_contentView.findViewById(R.id.emptyTips);

        // The adapter must exist before onGroupChanged, which notifies and sorts through
        // m_adapter; the empty-view fields above must be set before onEmptyView reads them.
        initRecyclerView();
        onGroupChanged();

        // SwipeRefreshLayout下拉刷新
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) m_contentView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // 刷新设备状态
                        NetworkDriver nwdv = MainApp.getLcc().getNetworkDriver();
                        // A refresh is requested for each listed device only while the network
                        // driver reports a connection; with no connection nothing is sent, but the
                        // spinner still stops.
                        for (DeviceNode childNode : m_data) {
                            if (nwdv.isConnected(m_ctx))
                                MainApp.getLcc().getDeviceMgr().refresh(childNode.getDevice());
                        }
                        // 300ms之后结束刷新状态
                        m_h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 结束刷新状态
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }, 300);
                    }
                }
        );

        return m_contentView;
    }

    /**
     * Builds the row adapter, where bindData fills a row's views from the node at that position.
     * The listeners wired in bindListeners look up the node through holder.getItemPos() only when
     * an event fires, so they act on whatever node the holder currently shows.
     */
    private void initRecyclerView() {
        m_adapter = new BaseRecyclerAdapter<DeviceNode>(getContext(), m_data) {

            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.main_frag2_item;
            }

            @Override
            public void bindData(final RecyclerViewHolder holder, int position) {

                DeviceNode devNode;
                try {
                    // The position can exceed m_data if the list changed after the adapter was
                    // notified; the row is then left as it was.
                    devNode = m_data.get(position);
                } catch (IndexOutOfBoundsException e) {
                    return;
                }

                // Name fallback: the device's show name if it is non-empty; otherwise a loading
                // text when online, or the node's unknown name when offline.
                String strShowName = devNode.getShowName();
                if (!AlgoString.isEmpty(strShowName))
                    holder.setText(R.id.title, strShowName);
                else {
                    if (devNode.isOnline())
                        holder.setText(R.id.title, R.string.main_frag2_widget_loadingDeviceName);
                    else
                        holder.setText(R.id.title, devNode.getUnknownName(m_ctx));
                }

                ImageView iv1 = holder.getImageView(R.id.iv1);
                // The icon is reset on every bind so that a recycled row does not keep the tint
                // from an online device; only online rows get the itemColor1 tint.
                iv1.setImageResource(R.mipmap.ic_dd_nickname);
                if (devNode.isOnline()) {
                    Drawable temp = DrawableCompat.wrap(iv1.getDrawable());
                    ColorStateList colorStateList = ColorStateList.valueOf(MainFrag2.this.getResources().getColor(R.color.itemColor1));
                    DrawableCompat.setTintList(temp, colorStateList);
                }

                holder.setText(R.id.tv3, R.string.cmn_widget_dimming);
                holder.setText(R.id.tv4, R.string.cmn_widget_coolWarm);

                // Tag icon: online and remote-only shows the cloud icon, online and local shows
                // nothing (transparent), and offline shows the offline icon.
                if (devNode.isOnline()) {
                    if (devNode.isOnlyRemote()) {
                        holder.getImageView(R.id.tagIcon).setImageResource(R.mipmap.ic_device_cloud);
                    } else {
                        holder.getImageView(R.id.tagIcon).setImageResource(R.color.transparent);
                    }
                } else {
                    holder.getImageView(R.id.tagIcon).setImageResource(R.mipmap.ic_device_offline);
                }

                // SeekBar.getThumb() exists only from API 16, so older devices keep the default
                // seek bar colours.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ColorStateList csl = m_ctx.getResources().getColorStateList(R.color.seekbar_primary);
                    Drawable temp = DrawableCompat.wrap(holder.getSeekBar(R.id.sb1).getThumb());
                    DrawableCompat.setTintList(temp, csl);
                    temp = DrawableCompat.wrap(holder.getSeekBar(R.id.sb2).getThumb());
                    DrawableCompat.setTintList(temp, csl);
                    temp = DrawableCompat.wrap(holder.getSeekBar(R.id.sb1).getProgressDrawable());
                    DrawableCompat.setTintList(temp, csl);
                    temp = DrawableCompat.wrap(holder.getSeekBar(R.id.sb2).getProgressDrawable());
                    DrawableCompat.setTintList(temp, csl);
                }

                /* 刷新Seekbar */

                int nDimming = devNode.getDimming();
                int nCoolWarm = devNode.getCoolWarm();

                // The tag records the dimming value last confirmed by the device;
                // onStopTrackingTouch compares against it and reverts to it when a set fails.
                synchronized (holder.getSeekBar(R.id.sb1)) {
                    holder.getSeekBar(R.id.sb1).setProgress(nDimming);
                    holder.getSeekBar(R.id.sb1).setTag(nDimming);
                    if (devNode.isOnline())
                        holder.getSeekBar(R.id.sb1).setEnabled(true);
                    else
                        holder.getSeekBar(R.id.sb1).setEnabled(false);
                }

                // Dimming 0 means the light is off, so cool/warm shows 0 and is disabled even for
                // an online device. For example, dimming 0 with cool/warm 40 shows sb2 at 0; that
                // branch leaves sb2's tag unchanged.
                synchronized (holder.getSeekBar(R.id.sb2)) {
                    if (nDimming == 0) {
                        holder.getSeekBar(R.id.sb2).setEnabled(false);
                        holder.getSeekBar(R.id.sb2).setProgress(0);
                    } else {
                        holder.getSeekBar(R.id.sb2).setProgress(nCoolWarm);
                        holder.getSeekBar(R.id.sb2).setTag(nCoolWarm);
                        if (devNode.isOnline())
                            holder.getSeekBar(R.id.sb2).setEnabled(true);
                        else
                            holder.getSeekBar(R.id.sb2).setEnabled(false);
                    }
                }
            }

            @Override
            public void bindListeners(final RecyclerViewHolder holder) {

                /* Seekbar */

                holder.getSeekBar(R.id.sb1).setTag(0);
                holder.getSeekBar(R.id.sb1).setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // The percent label follows every progress change, including
                                // setProgress calls made from code in bindData and in the result
                                // handlers.
                                holder.setText(R.id.tv1, String.valueOf(progress) + "%");
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            // 设置亮度
                            @Override
                            public void onStopTrackingTouch(final SeekBar seekBar) {

                                // progPrev is the last confirmed value from the tag. Releasing at
                                // that same value sends nothing; for example, a tag of 50 released
                                // at 50 returns here.
                                final int progPrev = (int) seekBar.getTag();
                                final int progCurr = seekBar.getProgress();

                                if (progCurr == progPrev)
                                    return;

                                // The device call runs on the cached thread pool, off the main
                                // thread; the outcome is posted back through m_h, where the dialog
                                // is hidden.
                                showWorkingDlg(R.string.cmn_workingDlg_setting);
                                MainApp.getLcc().getCachedThreadPool().execute(
                                        new Runnable() {
                                            @Override
                                            public void run() {

                                                final DeviceNode devNode;
                                                try {
                                                    // The node is resolved on the worker thread from the
                                                    // holder's current position; an out-of-range
                                                    // position ends the task without posting anything.
                                                    devNode = m_data.get(holder.getItemPos());
                                                } catch (IndexOutOfBoundsException e) {
                                                    return;
                                                }

                                                // Carries the device result into the posted
                                                // Runnable, which can only capture final locals.
                                                final AtomicBoolean bIsSuccess = new AtomicBoolean(false);

                                                // Dragging to 0 switches the device off rather than
                                                // sending a dimming of 0; any other value is sent
                                                // with setDimming.
                                                if (seekBar.getProgress() == 0)
                                                    bIsSuccess.set(devNode.setSwitch(false));
                                                else
                                                    bIsSuccess.set(devNode.setDimming(seekBar.getProgress()));

                                                try {
                                                    m_h.post(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            try {
                                                                if (bIsSuccess.get()) {
                                                                    // On success the new value becomes both the shown
                                                                    // progress and the tag, so the next release compares
                                                                    // against it.
                                                                    seekBar.setProgress(progCurr);
                                                                    seekBar.setTag(progCurr);

                                                                    // 手动通知主界面监听器更新开关状态
                                                                    if ((progPrev == 0 && progCurr != 0)
                                                                            || (progPrev != 0 && progCurr == 0))
                                                                        onStateChanged();
                                                                    // Cool/warm follows the switch: off resets sb2 to 0
                                                                    // and disables it, while on restores the node's
                                                                    // cool/warm value and enables it.
                                                                    if (seekBar.getProgress() == 0) {
                                                                        holder.getSeekBar(R.id.sb2).setProgress(0);
                                                                        holder.getSeekBar(R.id.sb2).setTag(0);
                                                                        holder.getSeekBar(R.id.sb2).setEnabled(false);
                                                                    } else {
                                                                        holder.getSeekBar(R.id.sb2).setProgress(devNode.getCoolWarm());
                                                                        holder.getSeekBar(R.id.sb2).setTag(devNode.getCoolWarm());
                                                                        holder.getSeekBar(R.id.sb2).setEnabled(true);
                                                                    }
                                                                } else {
                                                                    // On failure the bar snaps back to progPrev; the tag
                                                                    // already holds progPrev, so it needs no update.
                                                                    seekBar.setProgress(progPrev);
                                                                }
                                                                holder.setText(R.id.tv1, String.valueOf(bIsSuccess.get() ? progCurr : progPrev) + "%");
                                                            } catch (RuntimeException ignored) {
                                                            }
                                                            // This runs even if a view update above threw, since
                                                            // those exceptions are swallowed. Success rebinds
                                                            // every row through notifyDataSetChanged; failure
                                                            // shows a toast.
                                                            if (bIsSuccess.get())
                                                                MainFrag2.this.notifyDataSetChanged(m_adapter);
                                                            else
                                                                showToast(R.string.cmn_msg_settingFailure);
                                                            hideWorkingDlg();
                                                        }
                                                    });
                                                } catch (NullPointerException ignored) {
                                                }
                                            }
                                        }
                                );
                            }
                        }
                );

                holder.getSeekBar(R.id.sb2).setTag(0);
                holder.getSeekBar(R.id.sb2).setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                holder.setText(R.id.tv2, String.valueOf(progress) + "%");
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            // 设置色温
                            @Override
                            public void onStopTrackingTouch(final SeekBar seekBar) {

                                // Same flow as brightness, but 0 is an ordinary cool/warm value
                                // and always goes to setCoolWarm.
                                final int progPrev = (int) seekBar.getTag();
                                final int progCurr = seekBar.getProgress();

                                if (progCurr == progPrev)
                                    return;

                                showWorkingDlg(R.string.cmn_workingDlg_setting);
                                MainApp.getLcc().getCachedThreadPool().execute(
                                        new Runnable() {
                                            @Override
                                            public void run() {

                                                DeviceNode devNode;
                                                try {
                                                    devNode = m_data.get(holder.getItemPos());
                                                } catch (IndexOutOfBoundsException e) {
                                                    return;
                                                }

                                                final AtomicBoolean bIsSuccess = new AtomicBoolean(false);
                                                // The progress is read from the bar again on the
                                                // worker thread and sent as the cool/warm value.
                                                bIsSuccess.set(devNode.setCoolWarm(seekBar.getProgress()));
                                                try {
                                                    m_h.post(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            try {
                                                                // Success commits progCurr to the progress and the
                                                                // tag; failure shows progPrev again without touching
                                                                // the tag.
                                                                if (bIsSuccess.get()) {
                                                                    seekBar.setProgress(progCurr);
                                                                    seekBar.setTag(progCurr);
                                                                } else {
                                                                    seekBar.setProgress(progPrev);
                                                                }
                                                                // The label shows the committed value, or the
                                                                // restored one when the set failed.
                                                                holder.setText(R.id.tv2, String.valueOf(bIsSuccess.get() ? progCurr : progPrev) + "%");
                                                            } catch (RuntimeException ignored) {
                                                            }
                                                            // As with dimming, a full rebind follows success and
                                                            // a toast follows failure, and the dialog is hidden
                                                            // in both cases.
                                                            if (bIsSuccess.get())
                                                                MainFrag2.this.notifyDataSetChanged(m_adapter);
                                                            else
                                                                showToast(R.string.cmn_msg_settingFailure);
                                                            hideWorkingDlg();
                                                        }
                                                    });
                                                } catch (NullPointerException ignored) {
                                                }
                                            }
                                        }
                                );
                            }
                        }
                );

                /* View */
                holder.getView(R.id.view1).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Locking m_data keeps onGroupChanged from swapping the list
                                // between the lookup and the handoff below.
                                synchronized (m_data) {
                                    DeviceNode devNode;
                                    try {
                                        devNode = m_data.get(holder.getItemPos());
                                    } catch (IndexOutOfBoundsException e) {
                                        return;
                                    }
                                    /* 用ShareDriver跨界面传递数据 */
                                    ShareDriver shdv = MainApp.getLcc().getShareDriver();
                                    // The detail screen receives the selected node, the activity's
                                    // m_devNodeUND, and the group list with m_devNodeUND appended
                                    // when the list does not already contain it.
                                    shdv.deviceNode.set(devNode);
                                    shdv.deviceNodeUND.set(((MainAct) MainFrag2.this.getActivity()).m_devNodeUND);
                                    shdv.deviceNodes.addAll(((MainAct) MainFrag2.this.getActivity()).m_group);
                                    if (!shdv.deviceNodes.contains(((MainAct) MainFrag2.this.getActivity()).m_devNodeUND))
                                        shdv.deviceNodes.add(((MainAct) MainFrag2.this.getActivity()).m_devNodeUND);
                                    // Started from the activity, so the result with request code 6
                                    // arrives in the activity's onActivityResult, not in this
                                    // fragment's.
                                    MainFrag2.this.getActivity().startActivityForResult(new Intent(MainFrag2.this.getContext(), DeviceDetailAct.class), 6);
                                }
                            }
                        }
                );

                /* Buttons */

                holder.getImageButton(R.id.ib1).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The button reuses the row's click path so both open the same
                                // detail screen.
                                holder.getView(R.id.view1).performClick();
                            }
                        }
                );
            }
        };

        RecyclerView recyclerView = (RecyclerView) m_contentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManagerEx(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator()); // 删除添加动画
        recyclerView.addItemDecoration(new LinearSpaceItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.cmn_10dp), false)); // item间距
        recyclerView.setAdapter(m_adapter);

        // 记得关闭提示框
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    hideWorkingDlg();
                } catch (NullPointerException ignored) {}
            }
        });
    }

    /**
     * 通知主界面开关状态改变
     */

    protected synchronized void onStateChanged() {

        synchronized (m_data) {

            int nOn = 0;
            for (int i = 0; i < m_data.size(); i++) {
                DeviceNode dn = m_data.get(i);
                if (dn.isSwitch())
                    ++nOn;
            }
            // A detached fragment has a null getActivity(); the NullPointerException is caught and
            // the summary is not updated.
            try {
                final String strText = String.format(
                        getActivity().getString(R.string.main_frag2_widget_stateInfo),
                        m_data.size(),
                        nOn
                );
                m_h.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The view is looked up through the activity's window, so a missing
                            // view or a failed cast is swallowed by the catch below.
                            AppCompatTextView tv1 = (AppCompatTextView) getActivity().findViewById(R.id.tv1);
                            tv1.setText(strText);
                        } catch (RuntimeException ignored) {
                        }
                    }
                });
            } catch (NullPointerException ignored) {}
        }
    }

    /**
     * 通知主界面分组改变
     */

    protected synchronized void onGroupChanged() {

        // A null getActivity() makes the MainAct field read below throw before m_data is touched,
        // and the catch ends the call with nothing changed.
        try {
            // The list is replaced on the main thread: cleared on a device listener's thread while
            // the list was being laid out, it left the layout reading rows that had gone.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // The call is re-posted so the real work happens on the main thread, and the
                // off-thread call returns at once.
                m_h.post(new Runnable() {
                    @Override
                    public void run() {
                        onGroupChanged();
                    }
                });
                return;
            }

            // A null m_devNode selects every group, and the rows are then the children of each
            // group in m_group in order. For example, groups with 3 and 2 children give 5 rows;
            // otherwise the rows are that node's own children.
            DeviceNode devNode = ((MainAct) getActivity()).m_devNode;
            // The new rows are gathered outside the lock, so the time m_data stays locked is only
            // the swap itself.
            ArrayList<DeviceNode> deviceNodes = new ArrayList<>();
            if (devNode == null)
                for (DeviceNode groupNode : ((MainAct) getActivity()).m_group)
                    deviceNodes.addAll(groupNode.getChildren());
            else
                deviceNodes.addAll(devNode.getChildren());

            synchronized (m_data) {
                // Removal is announced with the old size before clearing, and insertion with the
                // new size after refilling, so the adapter's counts match the list at each step.
                notifyItemRangeRemoved(m_adapter, 0, m_data.size());
                m_data.clear();
                m_data.addAll(deviceNodes);
                notifyItemRangeInserted(m_adapter, 0, m_data.size());

                // The sort reorders m_data in place after the insert notice, so a posted full
                // refresh rebinds every row in sorted order.
                DeviceSortHelper.sortDevice(getActivity(), m_adapter, m_data);
                m_h.post(new Runnable() {
                    @Override
                    public void run() {
                        m_adapter.notifyDataSetChanged();
                    }
                });
            }

            // Both run after the lock is released and post their screen updates through m_h.
            onEmptyView();
            onStateChanged();
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * 通知设备重新排序
     */

    protected synchronized void onSort() {

        synchronized (m_data) {
            DeviceSortHelper.sortDevice(getActivity(), m_adapter, m_data);
            m_h.post(new Runnable() {
                @Override
                public void run() {
                    m_adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * 通知更新emptyView
     */

    protected synchronized void onEmptyView() {

        // All work is posted to m_h, so views are touched on the main thread; a
        // NullPointerException while posting is swallowed.
        try {
            m_h.post(new Runnable() {
                @Override
                public void run() {

                    try {
                        if (m_emptyTips != null) {
                            // The prompt counts children across every group the device manager
                            // holds, not just the rows in m_data. For example, 4 bound devices
                            // with an empty current group give the edit-group text.
                            Vector<DeviceNode> groupNodes = MainApp.getLcc().getDeviceMgr().getDeviceNodes();
                            int nChildCount = 0;
                            for (DeviceNode groupNode : groupNodes)
                                nChildCount += groupNode.getChildCount();

                            if (nChildCount == 0)
                                m_emptyTips.setText(R.string.main_frag2_widget_bindDevice);
                            else
                                m_emptyTips.setText(R.string.main_frag2_widget_editGroup);
                        }

                        if (m_emptyView != null) {
                            // The empty view appears exactly when the list has no rows, whatever
                            // the cause.
                            if (m_data.size() == 0)
                                m_emptyView.setVisibility(View.VISIBLE);
                            else
                                m_emptyView.setVisibility(View.GONE);
                            // The count is taken again at click time, so the choice reflects
                            // devices bound after this post ran. Zero opens the bind screen;
                            // otherwise the group editor opens with request code 17.
                            m_emptyView.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Vector<DeviceNode> groupNodes = MainApp.getLcc().getDeviceMgr().getDeviceNodes();
                                            int nChildCount = 0;
                                            for (DeviceNode groupNode : groupNodes)
                                                nChildCount += groupNode.getChildCount();
                                            if (nChildCount == 0)
                                                startActivity(new Intent(m_contentView.getContext(), BindDeviceAct.class));
                                            else {
                                                /* 用ShareDriver跨界面传递数据 */
                                                ShareDriver shdv = MainApp.getLcc().getShareDriver();
                                                // The current group node is shared with the group
                                                // editor; it is null when all groups are shown.
                                                shdv.deviceNode.set(((MainAct) getActivity()).m_devNode);
                                                getActivity().startActivityForResult(new Intent(getActivity(), GroupEditorAct.class), 17);
                                            }
                                        }
                                    }
                            );
                        }
                    } catch (RuntimeException ignored) {
                    }
                }
            });
        } catch (NullPointerException ignored) {
        }
    }
}
