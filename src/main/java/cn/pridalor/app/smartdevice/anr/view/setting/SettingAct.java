/*
 * Builds the Settings screen as one flat list of labelled sections (device, account, other) and
 * handles each row tap by the row's string resource id. The account section follows sign-in state:
 * m_dataSignIn or m_dataSignOut is spliced in at index 4. That happens at creation from the stored
 * flag, after a successful sign-in result and after sign-out. m_dialogBuilder also serves as a
 * guard, so only one language or sign-out dialog is built at a time, and it is cleared when that
 * dialog is dismissed. SettingAdapter fills each row's value text from stored preferences at bind
 * time, so notifyDataSetChanged refreshes values such as the current language.
 */
package cn.pridalor.app.smartdevice.anr.view.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.common.ThreadEx;
import cn.pridalor.app.smartdevice.anr.core.ext.act.ListItem;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.VarietyRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager.LinearLayoutManagerEx;
import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;
import cn.pridalor.app.smartdevice.anr.view.bind.BindDeviceAct;
import cn.pridalor.app.smartdevice.anr.view.group.GroupManagerAct;
import cn.pridalor.app.smartdevice.anr.view.setting.account.AccChangePwdAct;
import cn.pridalor.app.smartdevice.anr.view.setting.account.AccSignInAct;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class SettingAct extends BaseAct {
    /**
     * Rows as displayed, in order. Positions passed to the click callbacks index into this list.
     */
    private final ArrayList<ListItem> m_data = new ArrayList<>();
    /**
     * Account rows shown while signed in: username, password and sign out. The same objects are
     * added to and removed from m_data, so removeAll finds exactly these instances.
     */
    private final ArrayList<ListItem> m_dataSignIn = new ArrayList<>();
    /**
     * The single sign-in row shown while signed out.
     */
    private final ArrayList<ListItem> m_dataSignOut = new ArrayList<>();
    /**
     * Non-null while a dialog from this screen is open. Click handlers skip building another until
     * a dismiss listener clears it.
     */
    private AlertDialog.Builder m_dialogBuilder;
    private SettingAdapter m_adapter;


    @Override
    protected void onResume() {
        super.onResume();

        // re-apply the title so it follows the current language
        ((AppCompatTextView)findViewById(R.id.title)).setText(R.string.setting_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_act);
        ((AppCompatTextView)findViewById(R.id.title)).setText(R.string.setting_title);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // These account lists are built once and reused for every sign-in or sign-out swap.
        m_dataSignIn.add(new ListItem(ListItem.TYPE.TEXT, 0, R.string.setting_item_username));
        m_dataSignIn.add(new ListItem(ListItem.TYPE.NEXT, 0, R.string.setting_item_password));
        m_dataSignIn.add(new ListItem(ListItem.TYPE.NEXT, 0, R.string.setting_item_signOut));

        m_dataSignOut.add(new ListItem(ListItem.TYPE.NEXT, 0, R.string.setting_item_signIn));

        // Resulting layout: 0 device label, 1 bind device, 2 group manager, 3 account label, then
        // account rows from index 4 (three when signed in, one when signed out), then the other
        // label, language, update and about.
        m_data.add(new ListItem(ListItem.TYPE.LABEL, 0, R.string.setting_item_device));
        m_data.add(new ListItem(ListItem.TYPE.NEXT, 0, R.string.setting_item_bindDevice));
        m_data.add(new ListItem(ListItem.TYPE.NEXT, 0, R.string.setting_item_groupManager));

        m_data.add(new ListItem(ListItem.TYPE.LABEL, 0, R.string.setting_item_account));
        // The stored sign-in flag decides which account rows appear at start.
        if (m_usp.getSignIn())
            m_data.addAll(m_dataSignIn);
        else
            m_data.addAll(m_dataSignOut);
        m_data.add(new ListItem(ListItem.TYPE.LABEL, 0, R.string.setting_item_other));
        m_data.add(new ListItem(ListItem.TYPE.NEXT, 0, R.string.setting_item_changeLanguage));
        m_data.add(new ListItem(ListItem.TYPE.TEXT, 0, R.string.setting_item_softUpdate));
        m_data.add(new ListItem(ListItem.TYPE.NEXT, 0, R.string.setting_item_about));

        m_adapter = new SettingAdapter(this, m_data);
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManagerEx(m_ctx));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(m_adapter);
        // Each tap is handled by the tapped row's string resource id rather than its position.
        // This keeps the handling correct when the account rows shift the rows below them.
        m_adapter.setOnItemClickListener(new VarietyRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ListItem listItem;

                listItem = m_data.get(position);

                switch (listItem.stringid) {
                    case R.string.setting_item_about:
                        startActivity(new Intent(m_ctx, SettingAboutAct.class));
                        break;
                    case R.string.setting_item_bindDevice:
                        startActivity(new Intent(m_ctx, BindDeviceAct.class));
                        break;
                    case R.string.setting_item_changeLanguage:
                        if (m_dialogBuilder == null) {
                            // Each option is stored at its enum's integer, so the list order
                            // follows Config.LANGUAGE. The array has one slot for each of the
                            // four options.
                            String[] items = new String[4];
                            items[Config.LANGUAGE.SYSTEM.toInteger()] = m_ctx.getResources().getString(R.string.cmn_language_item_system);
                            items[Config.LANGUAGE.ZH_CN.toInteger()] = m_ctx.getResources().getString(R.string.cmn_language_item_zhCN);
                            items[Config.LANGUAGE.ZH_TW.toInteger()] = m_ctx.getResources().getString(R.string.cmn_language_item_zhTW);
                            items[Config.LANGUAGE.EN_US.toInteger()] = m_ctx.getResources().getString(R.string.cmn_language_item_enUS);
                            // The AtomicInteger gives the anonymous listeners one shared value
                            // they can change. It starts at the stored language's index and holds
                            // the last option tapped.
                            final AtomicInteger index = new AtomicInteger(Config.LANGUAGE.fromString(m_usp.getLang()).toInteger());

                            m_dialogBuilder = new AlertDialog.Builder(m_ctx);
                            m_dialogBuilder.setCancelable(false);
                            m_dialogBuilder.setTitle(R.string.setting_dlg_title_changeLanguage);
                            // Tapping an option only records it. Nothing is saved until Confirm.
                            m_dialogBuilder.setSingleChoiceItems(items, index.get(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    index.set(which);
                                }
                            });
                            // Both buttons get null listeners here. The Confirm handler is
                            // attached to the button itself after show(), so it replaces the
                            // dialog's automatic dismiss on click. This lets the dialog stay open
                            // when nothing changed.
                            m_dialogBuilder.setPositiveButton(R.string.cmn_dlg_btn_confirm, null);
                            m_dialogBuilder.setNegativeButton(R.string.cmn_dlg_btn_cancel, null);
                            final AlertDialog dialog = m_dialogBuilder.create();
                            // getButton only returns the button once the dialog has been shown,
                            // which is why show() comes first.
                            dialog.show();
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Maps the selected index back to the language's stored string
                                    // form, so it can be compared with the saved value.
                                    String strLang = Config.LANGUAGE.fromInteger(index.get()).toString();

                                    if (!m_usp.getLang().equals(strLang)) {
                                        m_usp.setLang(strLang);
                                        // Rebinding refreshes the value text on the language row.
                                        m_adapter.notifyDataSetChanged();
                                        dialog.dismiss();
                                        // Calls this screen's onResume by hand, super.onResume
                                        // included, so its title step runs without a real
                                        // lifecycle change.
                                        onResume();
                                        // Index 1 gets the zh-CN message, index 2 the zh-TW one.
                                        // Index 0 gets zh-CN unless the default locale's language
                                        // contains "en". Every other index gets en-US.
                                        int nTipsId = R.string.cmn_language_msg_success_enUS;
                                        if (index.get() == 0) {
                                            if (!Locale.getDefault().getLanguage().contains("en")) {
                                                nTipsId = R.string.cmn_language_msg_success_zhCN;
                                            }
                                        } else if (index.get() == 1) {
                                            nTipsId = R.string.cmn_language_msg_success_zhCN;
                                        } else if (index.get() == 2) {
                                            nTipsId = R.string.cmn_language_msg_success_zhTW;
                                        }
                                        Toast.makeText(m_ctx, nTipsId, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // The same language as stored leaves the dialog open and
                                        // only shows a toast.
                                        showToast(R.string.setting_msg_changeLanguageNoChange);
                                    }
                                }
                            });
                            // The builder is cleared on every dismiss, whether by Confirm or
                            // Cancel, so the next tap builds a fresh dialog.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    m_dialogBuilder = null;
                                }
                            });
                        }
                        break;
                    case R.string.setting_item_develop:
                        showToast(R.string.cmn_msg_functionDisabled);
                        break;
                    case R.string.setting_item_email:
                        showToast(R.string.cmn_msg_functionDisabled);
                        break;
                    case R.string.setting_item_feedback:
                        showToast(R.string.cmn_msg_functionDisabled);
                        break;
                    case R.string.setting_item_signIn:
                        // For request code 0, onActivityResult swaps the signed-in rows into the
                        // list.
                        startActivityForResult(new Intent(m_ctx, AccSignInAct.class), 0);
                        break;
                    case R.string.setting_item_signOut:
                        if (m_dialogBuilder == null) {
                            m_dialogBuilder = new AlertDialog.Builder(m_ctx);
                            m_dialogBuilder.setCancelable(false);
                            m_dialogBuilder.setTitle(R.string.setting_dlg_title_signOut);
                            m_dialogBuilder.setMessage(R.string.setting_msg_signOutQuestion);
                            m_dialogBuilder.setPositiveButton(R.string.cmn_dlg_btn_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The working dialog stays up until the block posted to the
                                    // main thread hides it.
                                    showWorkingDlg(R.string.cmn_workingDlg_resetting);
                                    new ThreadEx("SignOut-reloadDeviceMgr") {
                                        @Override
                                        public void run() {
                                            // Runs on the worker thread started below, not on the
                                            // main thread.
                                            MainApp.getLcc().getDeviceMgr().reloadDeviceMgr(null);
                                            // The list and its adapter change on the main thread, where
                                            // the list is bound.
                                            m_h.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // account rows start at index 4
                                                    m_data.removeAll(m_dataSignIn);
                                                    // When signed in, positions 4 to 6 (three rows) are
                                                    // reported removed. The single sign-in row is then
                                                    // inserted at 4.
                                                    m_adapter.notifyItemRangeRemoved(4, m_dataSignIn.size());
                                                    m_data.addAll(4, m_dataSignOut);
                                                    m_adapter.notifyItemRangeInserted(4, m_dataSignOut.size());
                                                    m_adapter.notifyDataSetChanged();
                                                    // The stored sign-out happens after the list swap,
                                                    // still on the main thread.
                                                    m_usp.signOut();
                                                    showToast(R.string.setting_msg_signOutSuccess);
                                                    hideWorkingDlg();
                                                }
                                            });
                                        }
                                    }.start();
                                }
                            });
                            m_dialogBuilder.setNegativeButton(R.string.cmn_dlg_btn_cancel, null);
                            // Set on the builder, so the dialog it creates clears m_dialogBuilder
                            // when closed by either button.
                            m_dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    m_dialogBuilder = null;
                                }
                            });
                            m_dialogBuilder.create().show();
                        }
                        break;
                    case R.string.setting_item_groupManager:
                        startActivity(new Intent(m_ctx, GroupManagerAct.class));
                        break;
                    case R.string.setting_item_helper:
                        showToast(R.string.cmn_msg_functionDisabled);
                        break;
                    case R.string.setting_item_password:
                        // For request code 3, onActivityResult only shows a success toast.
                        startActivityForResult(new Intent(m_ctx, AccChangePwdAct.class), 3);
                        break;
                    case R.string.setting_item_phone:
                        showToast(R.string.cmn_msg_functionDisabled);
                        break;
                    case R.string.setting_item_softUpdate:
                        // The toast appears first, then the update service is asked to check. Its
                        // outcome is not handled in this class.
                        showToast(R.string.cmn_upgrade_msg_tryCheck);
                        MainApp.getUpdateSvr().checkUpgrade();
                        break;
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }

            // Only the simulate switch row reacts here. Its new checked state is written straight
            // to preferences.
            @Override
            public void onItemCheckedChange(CompoundButton compoundButton, boolean bIsChecked, int position) {
                ListItem listItem;

                listItem = m_data.get(position);

                switch (listItem.stringid) {
                    case R.string.setting_item_simulate: {
                        m_usp.setSimulate(bIsChecked);
                        break;
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any result other than RESULT_OK leaves the list unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    // While signed out, index 4 holds the single sign-in row. It is replaced by
                    // the three signed-in rows, which then sit at 4 to 6.
                    m_data.remove(4);
                    m_adapter.notifyItemRemoved(4);
                    m_data.addAll(4, m_dataSignIn);
                    m_adapter.notifyItemRangeInserted(4, m_dataSignIn.size());
                    m_adapter.notifyDataSetChanged();
                    Toast.makeText(m_ctx, R.string.setting_msg_signInSuccess, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(m_ctx, R.string.setting_msg_changePasswordSuccess, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Binds every row through VarietyRecyclerAdapter's holders and adds a value text, taken from
     * preferences, to some rows.
     */
    class SettingAdapter extends VarietyRecyclerAdapter {
        public SettingAdapter(Context context, ArrayList<ListItem> data) {
            super(context, data, false);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Reads the outer m_data, the same list that was passed to the constructor.
            ListItem item = m_data.get(position);
            BaseViewHolder viewHolder = (BaseViewHolder) holder;
            // The position is stored on the holder at every bind, because a holder is reused for
            // different rows.
            viewHolder.position = position;
            viewHolder.tv1.setText(item.stringid);

            switch (item.stringid) {
                case R.string.setting_item_changeLanguage:
                    // SYSTEM and any unknown value fall to the "system" label.
                    switch (Config.LANGUAGE.fromString(m_usp.getLang())) {
                        case ZH_CN:
                            viewHolder.tv2.setText(R.string.cmn_language_item_zhCN);
                            break;
                        case EN_US:
                            viewHolder.tv2.setText(R.string.cmn_language_item_enUS);
                            break;
                        case ZH_TW:
                            viewHolder.tv2.setText(R.string.cmn_language_item_zhTW);
                            break;
                        default:
                            viewHolder.tv2.setText(R.string.cmn_language_item_system);
                            break;
                    }
                    break;
                case R.string.setting_item_email: {
                    // A stored blurred address is shown as is. Null falls back to the "bind"
                    // label.
                    String strText = m_usp.getBlurEmailAddress();
                    if (strText == null)
                        strText = m_ctx.getResources().getString(R.string.setting_widget_bind);
                    viewHolder.tv2.setText(strText);
                    break;
                }
                case R.string.setting_item_password:
                    viewHolder.tv2.setText(R.string.setting_widget_change);
                    break;
                case R.string.setting_item_phone: {
                    String strText = m_usp.getBlurPhoneNumber();
                    if (strText == null)
                        strText = m_ctx.getResources().getString(R.string.setting_widget_bind);
                    viewHolder.tv2.setText(strText);
                    break;
                }
                case R.string.setting_item_simulate:
                    // The switch is disabled while its stored state is applied, then enabled
                    // again.
                    viewHolder.switcher.setEnabled(false);
                    viewHolder.switcher.setChecked(m_usp.isSimulate());
                    viewHolder.switcher.setEnabled(true);
                    break;
                case R.string.setting_item_username:
                    viewHolder.tv2.setText(m_usp.getUsername());
                    break;
                default:
                    // Only this case checks tv2 for null. Clearing it keeps a reused holder from
                    // showing another row's value.
                    if (viewHolder.tv2 != null)
                        viewHolder.tv2.setText(null);
                    break;
            }
        }
    }
}
