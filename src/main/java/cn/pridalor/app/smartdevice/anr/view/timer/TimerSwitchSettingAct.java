/*
 * An Android screen that edits one of a device's six timers. onCreate takes the device, the six
 * timers and the timer to edit from the shared driver, then fills a working copy that every dialog
 * on the screen changes in place. The list rows, the repeat, task and dimming dialogs, and the
 * time picker all read and write that one copy. Save converts the picked local time to GMT+8,
 * skips unchanged settings, asks for confirmation, checks for clashes, and then sends the whole
 * six-timer list to the device on a pool thread. A device listener closes the screen when the
 * edited node leaves.
 */
package cn.pridalor.app.smartdevice.anr.view.timer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TimePicker;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.ext.act.BottomSheetDialogEx;
import cn.pridalor.app.smartdevice.anr.core.ext.act.ListItem;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.BaseRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.RecyclerViewHolder;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.listener.OnItemTouchListener;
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
import java.util.concurrent.atomic.AtomicInteger;

public class TimerSwitchSettingAct extends BaseAct {
    /**
     * Set once in onCreate from the shared driver. onLeave compares against it by reference, so
     * only this exact node instance closes the screen.
     */
    private DeviceNode m_devNode;
    /**
     * Rows in fixed order: 0 is repeat and 1 is task, and 2 is dimming only while the switch is
     * on. The dialogs write tips at indexes 0 and 1 and remove index 2, so that order must hold.
     */
    private final ArrayList<ListItem> m_data = new ArrayList<>(4);
    private BaseRecyclerAdapter<ListItem> m_adapter;

    /**
     * The six timers as they were handed in. A timer's getIndex() is its position here. This list
     * is used for the no-change check and the clash check, and it is updated only after a
     * successful save.
     */
    private final ArrayList<TimerNode> m_timerNodes = new ArrayList<>(6);
    /**
     * Working copy filled through setData in onCreate. All dialogs edit this object, and saveTimer
     * puts it into its slot of the list it sends.
     */
    private TimerNode m_timerNode = new TimerNode();

    /**
     * Only onLeave acts: the screen finishes if the device being edited disappears. Enter and
     * change events are ignored.
     */
    DeviceMgr.OnDeviceListener m_listener = new DeviceMgr.OnDeviceListener() {
        @Override
        public void onEnter(DeviceNode devNode) {}

        @Override
        public void onLeave(DeviceNode devNode) {
            if(devNode==m_devNode){
                finish();
            }
        }

        @Override
        public void onChange(DeviceNode devNode) {}
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the start of onCreate, which also happens when onCreate
        // bails out on bad data, so it is always released here.
        MainApp.getLcc().getDeviceMgr().unregisterDeviceListener(m_listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MainApp.getLcc().getDeviceMgr().registerDeviceListener(m_listener);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timerswitchsetting_act);

        ShareDriver shdv = MainApp.getLcc().getShareDriver();
        m_devNode = shdv.deviceNode.get();
        // Clears the shared slot after reading it, so the handoff is used once.
        shdv.deviceNode.set(null);
        // Exactly six timers are required. Otherwise a toast is shown and the screen closes before
        // any view is set up.
        if (m_devNode == null || shdv.timerNodes.size() != 6) {
            this.showToast(R.string.cmn_msg_dataError);
            finish();
            return;
        }

        m_timerNodes.addAll(shdv.timerNodes);
        m_timerNode.setData(shdv.timerNode.get().getData());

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
        title.setText(R.string.timerSwitchSetting_title);
        AppCompatTextView subtitle = (AppCompatTextView) findViewById(R.id.subtitle);
        subtitle.setText(m_devNode.getShowName());

        TimePicker timePicker = (TimePicker) findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        // Timer time is kept in GMT+8; show it in the local time zone
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT+8"));
        // For a set timer, the stored hour and minute are placed in GMT+8 fields and then read
        // back in the default zone. Example: 08:30 GMT+8 in a UTC+1 zone is 00:30 UTC, so the
        // picker shows 01:30.
        if (!m_timerNode.isDefault()) {
            cal.set(Calendar.HOUR_OF_DAY, m_timerNode.getHour());
            cal.set(Calendar.MINUTE, m_timerNode.getMin());
            // Forces Calendar to compute the instant from the GMT+8 fields. Without it, the
            // pending fields would be read in the new zone after setTimeZone, and no conversion
            // would happen.
            cal.getTime();
            cal.setTimeZone(TimeZone.getDefault());
        }
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

        // Repeat row first, task row second. The click handlers and dialogs depend on these two
        // positions.
        m_data.add(new ListItem(ListItem.TYPE.NEXT, 0, R.string.timerSwitchSetting_widget_repeat));
        m_data.add(new ListItem(ListItem.TYPE.NEXT, 0, R.string.timerSwitchSetting_widget_task));
        m_data.get(0).tips = m_timerNode.getCustomWeek(m_ctx);
        m_data.get(1).tips = getResources().getString(
                m_timerNode.isSwitch() ? R.string.timerSwitch_widget_switchOpen : R.string.timerSwitch_widget_switchClose);
        // The dimming row exists only for a switch-on timer. A fresh default timer gets 90%
        // dimming and 50% cool/warm as starting values.
        if(m_timerNode.isSwitch()){
            m_data.add(new ListItem(ListItem.TYPE.NEXT, 0, R.string.timerSwitchSetting_widget_dimming));
            if(m_timerNode.isDefault()) {
                m_timerNode.setDimming(90);
                m_timerNode.setCoolWarm(50);
            }
        }

        initRecyclerView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_save, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Only the save item is handled here. Every item, including home, still falls through
            // to super at the end.
            case R.id.menu_save: {
                TimePicker timePicker = (TimePicker) findViewById(R.id.timePicker);
                // Convert the picked local time to GMT+8; if it has already passed today, move to tomorrow
                Calendar cal1 = new GregorianCalendar(TimeZone.getTimeZone("GMT+8"));
                // cal1 is the current moment in GMT+8. cal2 is today in the local zone with the
                // picked hour and minute, and it keeps the current seconds and milliseconds.
                Calendar cal2 = new GregorianCalendar();
                cal2.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                cal2.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                // Fixes the local instant before the zone switch, so the next line re-reads the
                // same moment as GMT+8 hour and minute.
                cal2.getTime();
                cal2.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                // Only hour and minute are compared. If the picked GMT+8 time is at or before the
                // current GMT+8 time, a day is added so the record time lies ahead. Example: at
                // 14:05, picking 14:05 or 13:50 moves to tomorrow, but 14:06 stays today.
                if ((cal1.get(Calendar.HOUR_OF_DAY) > cal2.get(Calendar.HOUR_OF_DAY))
                        || ((cal1.get(Calendar.HOUR_OF_DAY) == cal2.get(Calendar.HOUR_OF_DAY))
                        && (cal1.get(Calendar.MINUTE) >= cal2.get(Calendar.MINUTE)))) {
                    cal2.add(Calendar.DATE, 1);
                }
                m_timerNode.setHour(cal2.get(Calendar.HOUR_OF_DAY));
                m_timerNode.setMin(cal2.get(Calendar.MINUTE));

                // Truncate to whole minutes
                long lTime = cal2.getTimeInMillis();
                // Integer division drops seconds and milliseconds. Example: 1000059999 becomes
                // 1000059, then 16667, then 1000020, then 1000020000 ms.
                lTime = lTime / 1000 / 60 * 60 * 1000;
                m_timerNode.setRecordTime(lTime);

                // Compares against the stored timer at the same index using TimerNode.equals. If
                // they are equal and the stored timer is already active, nothing is sent.
                // Otherwise the confirmation dialog opens.
                TimerNode timerNode = m_timerNodes.get(m_timerNode.getIndex());
                if (timerNode.equals(m_timerNode) && timerNode.getStatus()) {
                    showToast(R.string.timerSwitchSetting_msg_settingNoChange);
                } else {
                    saveTimer();
                }
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initRecyclerView() {
        // Every row uses the same layout. Only the right-hand text differs, depending on the row's
        // string id.
        m_adapter = new BaseRecyclerAdapter<ListItem>(m_ctx, m_data) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.cmn_item_next_noicon;
            }

            @Override
            public void bindData(RecyclerViewHolder holder, int position) {
                ListItem listItem = m_data.get(position);
                holder.setText(R.id.tv1, listItem.stringid);
                switch (listItem.stringid) {
                    // The dimming row reads the working copy directly instead of tips, so a
                    // refresh after the dimming dialog shows new values. Example: 90 and 50 show
                    // as "90%   50%".
                    case R.string.timerSwitchSetting_widget_dimming: {
                        String strTips = String.format("%d%%   %d%%"
                                , m_timerNode.getDimming(), m_timerNode.getCoolWarm());
                        holder.setText(R.id.tv2, strTips);
                    }
                    break;
                    default:
                        holder.setText(R.id.tv2, listItem.tips);
                        break;
                }
            }
        };
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManagerEx(m_ctx));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(m_adapter);
        recyclerView.addOnItemTouchListener(new OnItemTouchListener(recyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, int position) {
                // Clicks dispatch on string id rather than position, because the dimming row is
                // present or absent depending on the switch.
                switch (m_data.get(position).stringid) {
                    case R.string.timerSwitchSetting_widget_repeat:
                        onItemRepeatSingle();
                        break;
                    case R.string.timerSwitchSetting_widget_task:
                        onItemTask();
                        break;
                    case R.string.timerSwitchSetting_widget_coolWarm:
                    case R.string.timerSwitchSetting_widget_dimming:
                        onItemDimmingMore();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder holder, int position) {
            }
        });
    }

    /**
     * Single-choice repeat dialog with four presets and a "define" entry that opens the weekday
     * dialog.
     */
    private void onItemRepeatSingle() {
        final CharSequence[] itemsSingle = {
                m_ctx.getResources().getString(R.string.timerSwitch_widget_onceOnly),
                m_ctx.getResources().getString(R.string.timerSwitch_widget_workday),
                m_ctx.getResources().getString(R.string.timerSwitch_widget_weekend),
                m_ctx.getResources().getString(R.string.timerSwitch_widget_everyday),
                m_ctx.getResources().getString(R.string.timerSwitch_widget_define)};
        // Preselection defaults to 4 (custom) unless the timer matches a preset, checked in the
        // order shown. The AtomicInteger is a mutable holder that the click listener can read and
        // update.
        AtomicInteger index = new AtomicInteger(4);
        if (m_timerNode.isOnceOnly()) {
            index.set(0);
        } else if (m_timerNode.isWorkday()) {
            index.set(1);
        } else if (m_timerNode.isWeekend()) {
            index.set(2);
        } else if (m_timerNode.isEveryday()) {
            index.set(3);
        }
        BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(m_ctx);
        builder.setType(BottomSheetDialogEx.Builder.TYPE.SINGLE_CHOICE);
        builder.setSingleChoiceItems(itemsSingle, index.get(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tapping the already-selected preset does nothing and leaves the dialog open.
                // Tapping custom always acts, even when custom is already selected, so the weekday
                // set can be re-edited.
                if (which != index.get() || which == 4) {
                    index.set(which);
                    dialog.cancel();
                    switch (which) {
                        case 0:
                            m_timerNode.setOnceOnly();
                            break;
                        case 1:
                            m_timerNode.setWorkday();
                            break;
                        case 2:
                            m_timerNode.setWeekend();
                            break;
                        case 3:
                            m_timerNode.setEveryday();
                            break;
                        case 4:
                            onItemRepeatMulti();
                            break;
                        default:
                            break;
                    }
                    // For custom, this runs right after the weekday dialog is shown and before it
                    // closes. The weekday dialog refreshes the label again when it is dismissed.
                    m_data.get(0).tips = m_timerNode.getCustomWeek(m_ctx);
                    m_adapter.notifyDataSetChanged();
                }
            }
        });
        BottomSheetDialogEx dialog = builder.create();
        dialog.show();
    }

    private void onItemRepeatMulti() {
        final CharSequence[] itemsMulti = {
                m_ctx.getResources().getString(R.string.timerSwitch_widget_Mon),
                m_ctx.getResources().getString(R.string.timerSwitch_widget_Tue),
                m_ctx.getResources().getString(R.string.timerSwitch_widget_Wed),
                m_ctx.getResources().getString(R.string.timerSwitch_widget_Thu),
                m_ctx.getResources().getString(R.string.timerSwitch_widget_Fri),
                m_ctx.getResources().getString(R.string.timerSwitch_widget_Sat),
                m_ctx.getResources().getString(R.string.timerSwitch_widget_Sun)};
        // Order Monday to Sunday matches both the labels and the setWeek arguments. The dismiss
        // handler applies whatever this array holds when the dialog closes.
        final boolean[] checkedMulti = {
                m_timerNode.isMonday(),
                m_timerNode.isTuesday(),
                m_timerNode.isWednesday(),
                m_timerNode.isThursday(),
                m_timerNode.isFriday(),
                m_timerNode.isSaturday(),
                m_timerNode.isSunday()
        };
        BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(m_ctx);
        builder.setType(BottomSheetDialogEx.Builder.TYPE.MULTI_CHOICE);
        builder.setMultiChoiceItems(itemsMulti, checkedMulti, null);
        BottomSheetDialogEx dialog = builder.create();
        dialog.show();
        // Runs on any dismissal, so closing the dialog always writes the weekday set back and
        // refreshes the repeat label.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                m_timerNode.setWeek(checkedMulti[0]
                        , checkedMulti[1]
                        , checkedMulti[2]
                        , checkedMulti[3]
                        , checkedMulti[4]
                        , checkedMulti[5]
                        , checkedMulti[6]);
                m_data.get(0).tips = m_timerNode.getCustomWeek(m_ctx);
                m_adapter.notifyDataSetChanged();
            }
        });
    }

    private void onItemTask() {
        // Item 0 is switch on and item 1 is switch off. The preselection follows the current
        // switch state.
        final AtomicInteger index = new AtomicInteger(m_timerNode.isSwitch() ? 0 : 1);
        CharSequence[] items = {
                m_ctx.getResources().getString(R.string.timerSwitch_widget_switchOpen),
                m_ctx.getResources().getString(R.string.timerSwitch_widget_switchClose)
        };
        BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(m_ctx);
        builder.setType(BottomSheetDialogEx.Builder.TYPE.SINGLE_CHOICE);
        builder.setSingleChoiceItems(items, index.get(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Acts only on a change, so adding and removing the dimming row alternate and the
                // list stays at two or three rows. Switching off removes index 2, which is the
                // dimming row whenever the switch is on.
                if (which != index.get()) {
                    index.set(which);
                    dialog.cancel();
                    if (which == 0) {
                        m_timerNode.setSwitch(true);
                        m_data.get(1).tips = getResources().getString(R.string.timerSwitch_widget_switchOpen);
                        m_data.add(new ListItem(ListItem.TYPE.NEXT, 0, R.string.timerSwitchSetting_widget_dimming));
                    } else {
                        m_timerNode.setSwitch(false);
                        m_data.get(1).tips = getResources().getString(R.string.timerSwitch_widget_switchClose);
                        m_data.remove(2);
                    }
                    m_adapter.notifyDataSetChanged();
                }
            }
        });
        BottomSheetDialogEx dialog = builder.create();
        dialog.show();
    }

    /**
     * Custom dialog with two seek bars for dimming and cool/warm. While dragging, only the
     * percentage labels update. The working copy changes when a touch ends, and the list row then
     * refreshes.
     */
    private void onItemDimmingMore() {
        View contentView = LayoutInflater.from(m_ctx).inflate(R.layout.cmn_dlg_dimmingmore, null);

        final AppCompatTextView tv1 = (AppCompatTextView) contentView.findViewById(R.id.tv1);
        final AppCompatTextView tv2 = (AppCompatTextView) contentView.findViewById(R.id.tv2);
        final AppCompatSeekBar sb1 = (AppCompatSeekBar) contentView.findViewById(R.id.sb1);
        final AppCompatSeekBar sb2 = (AppCompatSeekBar) contentView.findViewById(R.id.sb2);
        tv1.setText(String.valueOf(m_timerNode.getDimming()) + "%");
        tv2.setText(String.valueOf(m_timerNode.getCoolWarm()) + "%");
        sb1.setProgress(m_timerNode.getDimming());
        sb2.setProgress(m_timerNode.getCoolWarm());
        sb1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv1.setText(String.valueOf(progress) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The commit runs only if the bar is enabled. The bar is disabled while the value
                // is written and the list refreshes, then re-enabled.
                if (seekBar.isEnabled()) {
                    seekBar.setEnabled(false);
                    m_timerNode.setDimming(seekBar.getProgress());
                    m_adapter.notifyDataSetChanged();
                    tv1.setText(String.valueOf(seekBar.getProgress()) + "%");
                    seekBar.setEnabled(true);
                }
            }
        });
        sb2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv2.setText(String.valueOf(progress) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar.isEnabled()) {
                    seekBar.setEnabled(false);
                    m_timerNode.setCoolWarm(seekBar.getProgress());
                    m_adapter.notifyDataSetChanged();
                    tv2.setText(String.valueOf(seekBar.getProgress()) + "%");
                    seekBar.setEnabled(true);
                }
            }
        });

        BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(m_ctx);
        builder.setType(BottomSheetDialogEx.Builder.TYPE.CUSTOM);
        builder.setContentView(contentView);
        BottomSheetDialogEx dialog = builder.create();
        dialog.show();
    }

    /**
     * Confirmation first. Validation, the clash check and the device write all happen inside the
     * positive-button handler.
     */
    private void saveTimer() {
        final BottomSheetDialogEx dialog = BottomSheetDialogEx.confirm(m_ctx
                , R.string.cmn_dlg_title_save
                , R.string.timerSwitchSetting_msg_settingQuestion
                , R.string.cmn_dlg_btn_cancel
                , R.string.cmn_dlg_btn_save);
        dialog.show();
        // The handler is attached after show(), and it cancels the dialog itself before
        // validating.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();

                // A switch-on timer with 0% dimming is refused, and nothing is sent.
                if (m_timerNode.isSwitch() && m_timerNode.getDimming() == 0) {
                    showToast(R.string.timerSwitchSetting_msg_dimmingIsZero);
                    return;
                }
                // Reject another active timer at the same time on an overlapping day
                for (TimerNode timerNode : m_timerNodes) {
                    // A clash is another active timer, at a different index, with the same hour
                    // and minute, where both are once-only or both share a weekday. Example: this
                    // timer on Mon and Wed at 07:00 clashes with an active Wed and Fri 07:00
                    // timer.
                    if (timerNode.getStatus()
                            && timerNode.getIndex() != m_timerNode.getIndex()
                            && timerNode.getHour() == m_timerNode.getHour()
                            && timerNode.getMin() == m_timerNode.getMin()) {
                        if ((timerNode.isOnceOnly() && m_timerNode.isOnceOnly())
                                || (timerNode.isMonday() && m_timerNode.isMonday())
                                || (timerNode.isTuesday() && m_timerNode.isTuesday())
                                || (timerNode.isWednesday() && m_timerNode.isWednesday())
                                || (timerNode.isThursday() && m_timerNode.isThursday())
                                || (timerNode.isFriday() && m_timerNode.isFriday())
                                || (timerNode.isSaturday() && m_timerNode.isSaturday())
                                || (timerNode.isSunday() && m_timerNode.isSunday())) {
                            showToast(R.string.timerSwitch_msg_repeatTimer);
                            return;
                        }
                    }
                }

                // Sends a new list with this slot replaced by the working copy, which is marked
                // active first. m_timerNodes stays unchanged until the device confirms.
                final ArrayList<TimerNode> timerNodes = new ArrayList<>(m_timerNodes);
                m_timerNode.setStatus(true);
                timerNodes.remove(m_timerNode.getIndex());
                timerNodes.add(m_timerNode.getIndex(), m_timerNode);
                showWorkingDlg(R.string.cmn_workingDlg_setting);
                // The device calls run on a pool thread, with the working dialog shown until they
                // finish.
                MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        AtomicBoolean bIsSuccess = new AtomicBoolean(false);
                        // The device's system time is set before the timer list is sent.
                        m_devNode.setSysTime(MainApp.getLcc().getTimeDriver().currentTimeMillis() * 1000);
                        bIsSuccess.set(m_devNode.setTimerSwitch(timerNodes));
                        // Group devices also receive setTimer with the same list, but only when
                        // the timer-switch write succeeded.
                        if (bIsSuccess.get() && m_devNode.getType() == DeviceConstants.XL_DEVICE_TYPE.GROUP) {
                            m_devNode.setTimer(timerNodes);
                        }

                        if (bIsSuccess.get()) {
                            // After success, the stored copy is normalised: a switch-off timer
                            // keeps 0 dimming and cool/warm, and only once-only timers keep a
                            // record time. These values then overwrite the stored timer at this
                            // index.
                            if(!m_timerNode.isSwitch()) {
                                m_timerNode.setDimming(0);
                                m_timerNode.setCoolWarm(0);
                            }
                            if(!m_timerNode.isOnceOnly())
                                m_timerNode.setRecordTime(0);
                            m_timerNodes.get(m_timerNode.getIndex()).setRecordTime(m_timerNode.getRecordTime());
                            m_timerNodes.get(m_timerNode.getIndex()).setData(m_timerNode.getData());
                        } else {
                            // On failure the working copy goes back to inactive, so the next save
                            // attempt does not treat it as already active.
                            m_timerNode.setStatus(false);
                        }
                        hideWorkingDlg();
                        if (bIsSuccess.get()) {
                            showToast(R.string.timerSwitchSetting_msg_settingSuccess);
                            // Success reports RESULT_OK to the caller and closes the screen.
                            // Failure keeps the screen open for another try.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            showToast(R.string.timerSwitchSetting_msg_settingFailure);
                        }
                    }
                });
            }
        });
    }
}
