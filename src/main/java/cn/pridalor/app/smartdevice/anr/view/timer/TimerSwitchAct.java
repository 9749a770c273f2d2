/*
 * Shows and edits the timer-switch list of one device node, which is handed over through
 * ShareDriver, and keeps the list m_data in step with the device. onCreate fills m_data, using six
 * blank timers for a group that has none, builds the RecyclerView over it and starts m_thdState.
 * After each pass that worker waits up to five seconds; each pass turns off once-only timers that
 * have fired and, when m_bLoadMore is set, reads a device's timers or pushes a group's timers.
 * Toggling a row sends the whole list on a pool thread and undoes the toggle if the send fails,
 * while tapping a row or a blank row's switch opens TimerSwitchSettingAct. The device listener
 * closes the screen when the node leaves and reloads m_data when the node's timers differ from it.
 */
package cn.pridalor.app.smartdevice.anr.view.timer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.common.ThreadEx;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.BaseRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.RecyclerViewHolder;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.listener.OnItemClickListener;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager.LinearLayoutManagerEx;
import cn.pridalor.app.smartdevice.anr.logic.driver.share.ShareDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceConstants;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.logic.manager.timer.TimerNode;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class TimerSwitchAct extends BaseAct {

    /**
     * Held while m_data is cleared and refilled and while bindData reads a row, so a row is not
     * read from a half-filled list; the worker's scans lock m_data's own monitor, which is a
     * separate lock.
     */
    private ReentrantLock m_dataLock = new ReentrantLock();

    /**
     * Taken from ShareDriver in onCreate, which finishes the screen when it is null.
     */
    private DeviceNode m_devNode;

    /**
     * The adapter holds this same list, and setTimerSwitch sends it whole; the capacity of 6
     * matches the six timers (indexes 0 to 5) that a blank group is filled with.
     */
    private ArrayList<TimerNode> m_data = new ArrayList<>(6);
    private BaseRecyclerAdapter<TimerNode> m_adapter;
    /**
     * Request flag for the worker: true makes its next pass load. The worker clears it before
     * loading, so a refresh that arrives during a load sets it again for the next pass.
     */
    private boolean m_bLoadMore = true;

    /**
     * Shown with the empty tips until a non-group device returns its timers; groups hide it in
     * onCreate.
     */
    private View m_emptyView;
    private AppCompatTextView m_emptyTips;


    /**
     * Loops until tryStop(): each pass expires fired once-only timers, loads if m_bLoadMore is
     * set, redraws the list and then idles. Any exception ends the loop silently.
     */
    ThreadEx m_thdState = new ThreadEx("TimerSwitch-State") {
        @Override
        public void run() {
            try {
                while (!isTryStop()) {
                    synchronized (m_data) {
                        for (int i = 0; i < m_data.size(); i++) {
                            TimerNode timerNode = m_data.get(i);
                            // A once-only timer that is on and whose record time is earlier than
                            // now has already fired, so it is shown as off. A lamp's records carry
                            // no record time (0); the lamp itself tells whether they are on.
                            if (timerNode.isOnceOnly()) {
                                // Example: with a record time one minute in the past, lTime1 <
                                // lTime2 holds and the switch is turned off in memory only;
                                // nothing is sent to the device here.
                                if (timerNode.getStatus() && timerNode.getRecordTime() != 0) {
                                    long lTime1 = timerNode.getRecordTime();                                      // 录制的时间(毫秒数)
                                    long lTime2 = MainApp.getLcc().getTimeDriver().currentTimeMillis();                // 当前的时间(毫秒数)

                                    if (lTime1 < lTime2) {
                                        timerNode.setStatus(false);
                                    }
                                }
                            }
                        }
                    }

                    if (m_bLoadMore) {
                        m_bLoadMore = false;

                        if (isTryStop()) { return; }
                        AtomicBoolean bIsSuccess = new AtomicBoolean(false);


                        // A group is written to, not read: its timers live in m_data, so the list
                        // is pushed only if at least one timer is on, and with all of them off
                        // nothing is sent.
                        if (m_devNode.getType() == DeviceConstants.XL_DEVICE_TYPE.GROUP) {
                            boolean bIsOn = false;

                            //  1. 首先. 检查是否存在已开启的定时
                            synchronized (m_data) {
                                for ( int i = 0; i < m_data.size(); i++) {
                                    TimerNode node = m_data.get(i);
                                    if (node.getStatus()) {
                                        bIsOn = true;
                                        break;
                                    }
                                }
                            }

                            if (isTryStop()) { return; }


                            //  2. 如果存在已开启的定时. 则发送设置

                            if (bIsOn) {
                                bIsSuccess.set(m_devNode.setTimerSwitch(m_data));
                            }




                        } else {

                            // A non-group device is read into a fresh list, and m_data is replaced
                            // only on success, so a failed read keeps the rows and the empty view
                            // as they were.
                            ArrayList<TimerNode> timerNodes = new ArrayList<>();        // 定时开关

                            bIsSuccess.set(m_devNode.getTimerSwitch(timerNodes));
                            if (bIsSuccess.get()) {
                                m_h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_emptyView.setVisibility(View.GONE);
                                    }
                                });


                                m_dataLock.lock();
                                m_data.clear();
                                m_data.addAll(timerNodes);
                                notifyDataSetChanged(m_adapter);
                                m_dataLock.unlock();
                            }
                        }
                    }

                    // Runs on every pass, whether or not it loaded, so the dialog opened by
                    // onCreate or a refresh closes and status changes from the expiry scan are
                    // redrawn.
                    hideWorkingDlg();
                    notifyDataSetChanged(m_adapter);

                    if (isTryStop()) { return; }

                    // Idle: the wait lasts at most 50 × 100 ms = 5 s and ends early once
                    // isTryPause() is false; the refresh handler and onDestroy call tryResume()
                    // for this.
                    tryPause();
                    for (int i = 0; (i < 5 * 10) && isTryPause(); i++) {
                        trySleep(100);
                    }
                    tryResume();
                }
            } catch (Exception e) {
            }
        }
    };








    /**
     * Registered in onCreate and removed in onDestroy.
     */
    DeviceMgr.OnDeviceListener m_listener =  new DeviceMgr.OnDeviceListener() {
        @Override
        public void onEnter(DeviceNode devNode) {

        }

        @Override
        public void onLeave(DeviceNode devNode) {
            // Identity comparison: only the node shown here closes the screen.
            if (devNode == m_devNode) {
                finish();
            }
        }

        @Override
        public void onChange(DeviceNode devNode) {
            // A lamp's screen goes on only once its lamp has a group (moved there elsewhere).
            if (m_devNode.getType() == DeviceConstants.XL_DEVICE_TYPE.GROUP || devNode.getDevice().getParent() != null) {


                if (devNode == m_devNode) {
                    // A lamp (PHYSICS, the same value as CHILD) that now has a parent group has
                    // its timers set by that group: the screen returns result 11 and closes.
                    if (devNode.getDevice().getInfo().deviceType == DeviceConstants.XL_DEVICE_TYPE.CHILD.value() && devNode.getDevice().getParent() != null) {
                        setResult(11);
                        finish();
                    } else {
                        // Compares the node's timers with m_data at indexes 0 to 5, which needs
                        // six entries in both lists. A difference in equals(), status or record
                        // time replaces the whole list and tells the adapter that six rows were
                        // removed and six inserted. An empty list on either side leaves the screen
                        // as it is.
                        ArrayList<TimerNode> timerNodes = m_devNode.getTimer();
                        if (timerNodes.size() != 0) {
                            if (m_data.size() != 0) {

                                synchronized (m_data) {
                                    boolean bChanged = false;
                                    for (int i = 0; i < 6; i++) {
                                        if (!timerNodes.get(i).equals(m_data.get(i))
                                                || timerNodes.get(i).getStatus() != m_data.get(i).getStatus()
                                                || timerNodes.get(i).getRecordTime() != m_data.get(i).getRecordTime()) {
                                            bChanged = true;
                                            break;
                                        }
                                    }

                                    if (bChanged) {
                                        m_dataLock.lock();
                                        m_data.clear();
                                        notifyItemRangeRemoved(m_adapter, 0, 6);

                                        m_data.addAll(timerNodes);
                                        notifyItemRangeInserted(m_adapter, 0, 6);
                                        m_dataLock.unlock();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };




    @Override
    protected void onDestroy() {
        // The worker is resumed before it is stopped so it leaves its pause wait, then interrupted
        // to cut short a sleep; removing the listener keeps later device events from calling
        // finish() on this screen.
        super.onDestroy();

        m_thdState.tryResume();
        m_thdState.tryStop();
        m_thdState.interrupt();
        MainApp.getLcc().getDeviceMgr().unregisterDeviceListener(m_listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before the null check below, so onDestroy's unregister pairs with it even
        // when the screen finishes at once.
        MainApp.getLcc().getDeviceMgr().registerDeviceListener(m_listener);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.timerswitch_act);


        ShareDriver shdv = MainApp.getLcc().getShareDriver();
        m_devNode = shdv.deviceNode.get();
        // The slot is cleared after reading, so the node is handed over once.
        shdv.deviceNode.set(null);

        if (m_devNode == null) {
            showToast(R.string.cmn_msg_dataError);
            finish();
            return;
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ((AppCompatTextView)findViewById(R.id.title)).setText(R.string.timerSwitch_title);
        AppCompatTextView subtitle = ((AppCompatTextView)findViewById(R.id.subtitle));
        subtitle.setText(m_devNode.getShowName());


        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull spinner stops at once and the working dialog shows progress instead; an
                // offline node loads nothing.
                swipeRefreshLayout.setRefreshing(false);

                if (!m_devNode.isOnline()) {
                    showToast(R.string.deviceDetail_msg_offline);

                } else {
                    // The flag is set even while a dialog is up, so a load in progress is followed
                    // by another on the next pass; only a newly shown dialog resumes the worker.
                    m_bLoadMore = true;
                    if (!isWorkingDlgShowing()) {
                        showWorkingDlg(R.string.cmn_workingDlg_loading);
                        m_thdState.tryResume();
                    }
                }
            }
        });



        m_emptyView = findViewById(R.id.emptyView);
        m_emptyTips = ((AppCompatTextView)findViewById(R.id.emptyTips));
        // A group starts with its stored timers or, if it has none, six blank TimerNodes numbered
        // 0 to 5. Other devices start empty with the tips and are filled when the worker reads
        // them.
        if (m_devNode.getType() == DeviceConstants.XL_DEVICE_TYPE.GROUP) {
            m_emptyView.setVisibility(View.GONE);


            ArrayList<TimerNode> timerNodes = m_devNode.getTimer();
            m_data.addAll(timerNodes);


            if (m_data.size() == 0) {
                m_data.add(new TimerNode(0));
                m_data.add(new TimerNode(1));
                m_data.add(new TimerNode(2));
                m_data.add(new TimerNode(3));
                m_data.add(new TimerNode(4));
                m_data.add(new TimerNode(5));
            }
        } else {
            m_emptyTips.setText(R.string.timerSwitch_widget_emptyTips);
        }


        this.initRecyclerView();

        // The dialog stays up until the worker's first pass calls hideWorkingDlg().
        showWorkingDlg(R.string.cmn_workingDlg_loading);
        m_bLoadMore = true;
        m_thdState.start();
    }


    private void initRecyclerView() {
        // The adapter is built over m_data itself, so changes to the list show after a notify
        // call.
        m_adapter = new BaseRecyclerAdapter<TimerNode>(m_ctx, m_data) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.timerswitch_item;
            }

            @Override
            public void bindData(RecyclerViewHolder holder, int position) {
                // Taken under the lock that a reload holds while it refills the list.
                m_dataLock.lock();
                TimerNode timerNode = m_data.get(position);
                m_dataLock.unlock();

                // The switch is disabled while its state is set, so onItemSwitch, which acts only
                // on an enabled switch, ignores a change made by code.
                holder.getSwitchCompat(R.id.switcher).setEnabled(false);
                holder.getSwitchCompat(R.id.switcher).setChecked(timerNode.getStatus());
                holder.getSwitchCompat(R.id.switcher).setEnabled(true);


                // A blank (default) timer shows the disabled text with empty fields instead of a
                // time.
                if (!timerNode.isDefault()) {
                    holder.getView(R.id.divider).setVisibility(View.VISIBLE);
                    // Timer hours and minutes are GMT+8 values. getTime() fixes the instant from
                    // those fields before the zone changes, so the get() calls below return local
                    // wall time. Example: 08:30 in GMT+8 shows as 00:30 on a device set to UTC.
                    Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT+8"));
                    cal.set(Calendar.HOUR_OF_DAY, timerNode.getHour());
                    cal.set(Calendar.MINUTE, timerNode.getMin());
                    cal.getTime();
                    cal.setTimeZone(TimeZone.getDefault());
                    holder.setText(R.id.tv1, String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));



                    if (timerNode.isSwitch()) {
                        // For an "open" action, the dimming and cool-warm values follow the label,
                        // for example "(50,30)" for dimming 50 and cool-warm 30.
                        holder.setText(R.id.tv2, String.format("%s (%d,%d)", m_ctx.getResources().getString(R.string.timerSwitch_widget_switchOpen), timerNode.getDimming(), timerNode.getCoolWarm()));
                    } else {
                        holder.setText(R.id.tv2, R.string.timerSwitch_widget_switchClose);
                    }
                    holder.setText(R.id.tv3, timerNode.getCustomWeek(m_ctx));
                } else {
                    holder.getView(R.id.divider).setVisibility(View.INVISIBLE);
                    holder.setText(R.id.tv1, R.string.timerSwitch_widget_statusDisabled);
                    holder.setText(R.id.tv2, "");
                    holder.setText(R.id.tv3, "");
                }
            }

            @Override
            public void bindListeners(final RecyclerViewHolder holder) {
                holder.getSwitchCompat(R.id.switcher).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            // A holder position with no row in m_data makes m_data.get throw
                            // inside onItemSwitch, and that toggle is then dropped.
                            onItemSwitch(buttonView, isChecked, holder.getItemPos());
                        } catch (IndexOutOfBoundsException e) {
                        }
                    }
                });
            }
        };

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManagerEx(m_ctx));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(m_adapter);
        m_adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerViewHolder holder, int position) {
                // The node, the tapped timer and all rows go through ShareDriver to
                // TimerSwitchSettingAct, which is opened with request 12 for onActivityResult.
                ShareDriver shdv = MainApp.getLcc().getShareDriver();

                shdv.deviceNode.set(m_devNode);

                shdv.timerNode.set(m_data.get(position));
                shdv.timerNodes.clear();
                shdv.timerNodes.addAll(m_data);
                startActivityForResult(new Intent(m_ctx, TimerSwitchSettingAct.class), 12);
            }

            @Override
            public void onItemLongClick(RecyclerViewHolder holder, int position) {

            }
        });
    }


    /**
     * Handles a user toggle of the switch in row position. Until the outcome is known, the switch
     * is disabled and shows its old state: a blank row opens the setting screen, while any other
     * row is checked for a clash and then sent on a pool thread, whose UI-thread callback sets the
     * final state.
     */
    private void onItemSwitch(final CompoundButton compoundButton, final boolean bIsChecked, final int position) {
        if (compoundButton.isEnabled()) { // 按钮可用
            // 取消选择状态
            compoundButton.setEnabled(false);
            // Putting back the old state while the switch is disabled does not re-enter this
            // method.
            compoundButton.setChecked(!bIsChecked);

            if (m_data.get(position).isDefault()) {
                // 设置定时

                ShareDriver shdv = MainApp.getLcc().getShareDriver();

                m_dataLock.lock();
                shdv.deviceNode.set(m_devNode);
                shdv.timerNode.set(m_data.get(position));
                shdv.timerNodes.clear();
                shdv.timerNodes.addAll(m_data);
                m_dataLock.unlock();

                startActivityForResult(new Intent(m_ctx, TimerSwitchSettingAct.class), 12);
                compoundButton.setEnabled(true);

            } else {
                // 设置状态

                final TimerNode timerNodeCurr = m_data.get(position);

                // Only when a timer is switched on: it is refused if another timer that is on
                // fires at the same hour and minute and both are once-only or share a weekday.
                // Example: timer 1 on at 07:00 Monday and timer 3 off at 07:00 Monday and
                // Wednesday → turning timer 3 on shows the repeat toast and leaves it off.
                if (!timerNodeCurr.getStatus()) {
                    for (int i = 0; i < m_data.size(); i++) {
                        TimerNode timerNode = m_data.get(i);

                        if (timerNode.getStatus() && (timerNode.getIndex() != timerNodeCurr.getIndex())) {
                            if (timerNode.getHour() == timerNodeCurr.getHour()
                                    && timerNode.getMin() == timerNodeCurr.getMin()) {
                                if (    ( timerNode.isOnceOnly() && timerNodeCurr.isOnceOnly() )
                                        || (timerNode.isMonday() && timerNodeCurr.isMonday())
                                        || (timerNode.isTuesday() && timerNodeCurr.isTuesday())
                                        || (timerNode.isWednesday() && timerNodeCurr.isWednesday())
                                        || (timerNode.isThursday() && timerNodeCurr.isThursday())
                                        || (timerNode.isFriday() && timerNodeCurr.isFriday())
                                        || (timerNode.isSaturday() && timerNodeCurr.isSaturday())
                                        || (timerNode.isSunday() && timerNodeCurr.isSunday())) {
                                    compoundButton.setEnabled(true);
                                    showToast(R.string.timerSwitch_msg_repeatTimer);
                                    return;
                                }
                            }
                        }
                    }
                }

                showWorkingDlg(R.string.cmn_workingDlg_setting);
                MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The new status goes into m_data before the send, because setTimerSwitch
                        // sends the whole list.
                        m_data.get(position).setStatus(bIsChecked);
                        final AtomicBoolean bIsSuccess = new AtomicBoolean(false);

                        Calendar cal1 = new GregorianCalendar(TimeZone.getTimeZone("GMT+8")); // 当前时间
                        Calendar cal2 = new GregorianCalendar(TimeZone.getTimeZone("GMT+8")); // 定时设置时间
                        cal2.set(Calendar.HOUR_OF_DAY, m_data.get(position).getHour());
                        cal2.set(Calendar.MINUTE, m_data.get(position).getMin());
                        cal2.getTime();
                        cal2.setTimeZone(TimeZone.getTimeZone("GMT+8"));

                        // The record time is the next firing in GMT+8: today at the timer's hour
                        // and minute, or tomorrow once that minute has come. Example: at 21:10, a
                        // timer for 21:10 or 09:00 moves to tomorrow, and one for 21:30 stays
                        // today.
                        if (cal1.get(Calendar.HOUR_OF_DAY) > cal2.get(Calendar.HOUR_OF_DAY)
                                || (cal1.get(Calendar.HOUR_OF_DAY) == cal2.get(Calendar.HOUR_OF_DAY)
                                && cal1.get(Calendar.MINUTE) >= cal2.get(Calendar.MINUTE))) {
                            cal2.add(Calendar.DATE, 1);
                        }

                        // Kept so that a failed send can restore it.
                        final long lTimeOld = m_data.get(position).getRecordTime();
                        // Truncated to the whole minute, since cal2 keeps the current seconds and
                        // milliseconds: 1_700_000_123_456 ms → 28_333_335 minutes →
                        // 1_700_000_100_000 ms. The worker compares this value with the clock to
                        // expire once-only timers.
                        final long lTimeNew = (cal2.getTimeInMillis() / 1000 / 60 * 60 * 1000);

                        m_data.get(position).setRecordTime(lTimeNew);

                        // 设置系统时间
                        m_devNode.setSysTime(MainApp.getLcc().getTimeDriver().currentTimeMillis() * 1000 );
                        bIsSuccess.set(m_devNode.setTimerSwitch(m_data));
                        // Only a group stores the sent list back on its node, and only after a
                        // successful send.
                        if (bIsSuccess.get() && m_devNode.getType() == DeviceConstants.XL_DEVICE_TYPE.GROUP) {
                            m_devNode.setTimer(m_data);
                        }

                        // On success, the new state is applied while the switch is still disabled,
                        // so onItemSwitch ignores it. On failure, the old status and record time
                        // are restored and the old state stays shown.
                        m_h.post(new Runnable() {
                            @Override
                            public void run() {
                                if (bIsSuccess.get()) {
                                    compoundButton.setChecked(bIsChecked);

                                } else {
                                    showToast(R.string.cmn_msg_settingFailure);
                                    m_data.get(position).setRecordTime(lTimeOld);
                                    m_data.get(position).setStatus(!bIsChecked);
                                }
                                compoundButton.setEnabled(true);
                                hideWorkingDlg();
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 12:
                if (resultCode == RESULT_OK) {
                    // Redraws every row from m_data after the setting screen returns OK; both the
                    // row tap and a blank row's switch open it with request 12.
                    m_adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

}
