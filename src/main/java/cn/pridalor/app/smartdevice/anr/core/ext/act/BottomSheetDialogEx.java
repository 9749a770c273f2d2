/*
 * Builds bottom-sheet dialogs in six styles around the support library's BottomSheetDialog: alert,
 * confirm, editor, single choice, multi choice and custom. Builder collects texts, button
 * listeners, list items and an optional content view, and create() dispatches on the chosen TYPE
 * to one createX method. That method inflates a layout, fills in the title and message, puts the
 * layout into a dialog, and stores the dialog, root view, buttons and edit text in the private
 * fields of a new BottomSheetDialogEx. The static alert and confirm helpers are shortcuts over
 * Builder. The returned wrapper is not shown yet; the caller must call show().
 */
package cn.pridalor.app.smartdevice.anr.core.ext.act;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.ext.view.MaxSideLayout;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.BaseRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.RecyclerViewHolder;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.listener.OnItemClickListener;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.listener.OnItemTouchListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements DialogInterface so it can be passed wherever the platform expects one. Its fields are
 * private and are only assigned by Builder's create methods in this file, so an instance made with
 * the default constructor has no dialog, and the guarded methods below throw for it.
 */
public class BottomSheetDialogEx implements DialogInterface
{
    /**
     * Null until a Builder create method assigns it; single choice, multi choice, custom and alert
     * put a BottomSheetDialogInternal here, while editor puts a plain BottomSheetDialog here.
     */
    private BottomSheetDialog m_dialog;
    /**
     * Stays null for alert dialogs, and for single choice, multi choice and custom dialogs built
     * without negative text.
     */
    private Button m_btnNegative;
    private Button m_btnPositive;
    private View m_contentView;
    /**
     * Only createEditor sets this field, so getEditText returns null for every other type.
     */
    private EditText m_editText;

    /**
     * Maps the DialogInterface constants to the stored buttons. Any other value, such as
     * BUTTON_NEUTRAL, gives null, and so does a button the chosen type never created. Useful for
     * attaching a click handler after create, for example to the confirm positive button, which
     * has none by default.
     */
    public Button getButton(int whichButton)
    {
        Button button = null;
        switch (whichButton)
        {
            case BUTTON_POSITIVE:
                button = m_btnPositive;
                break;
            case BUTTON_NEGATIVE:
                button = m_btnNegative;
                break;
        }

        return button;
    }

    /**
     * The guard exists because an instance not produced by Builder has no dialog to show.
     */
    public void show()
    {
        if(m_dialog == null)
        {
            throw new RuntimeException("Create dialog first please!");
        }
        m_dialog.show();
    }

    public void cancel()
    {
        if(m_dialog == null)
        {
            throw new RuntimeException("Create dialog first please!");
        }
        m_dialog.cancel();
    }

    public void dismiss()
    {
        if(m_dialog == null)
        {
            throw new RuntimeException("Create dialog first please!");
        }
        m_dialog.dismiss();
    }

    /**
     * Unlike show, cancel and dismiss, this forwards without a guard, so m_dialog must already be
     * set or a NullPointerException follows.
     */
    public void setCancelable(boolean cancel)
    {
        m_dialog.setCancelable(cancel);
    }

    public void setCanceledOnTouchOutside(boolean cancel)
    {
        m_dialog.setCanceledOnTouchOutside(cancel);
    }

    /**
     * For wrapped single choice, multi choice and custom dialogs this is the wrapper layout, not
     * the view or list the caller supplied.
     */
    public View getContentView()
    {
        return m_contentView;
    }

    public EditText getEditText()
    {
        return m_editText;
    }

    /**
     * The default button handlers call dialog.cancel(), and Dialog.cancel() also dismisses, so a
     * listener set here runs after those buttons as well.
     */
    public void setOnDismissListener(OnDismissListener listener)
    {
        if(m_dialog == null)
        {
            throw new RuntimeException("Create dialog first please");
        }
        m_dialog.setOnDismissListener(listener);
    }

    public void setOnCancelListener(OnCancelListener listener)
    {
        if(m_dialog == null)
        {
            throw new RuntimeException("Create dialog first please");
        }
        m_dialog.setOnCancelListener(listener);
    }

    public void setOnShowListener(OnShowListener listener)
    {
        if(m_dialog == null)
        {
            throw new RuntimeException("Create dialog first please");
        }
        m_dialog.setOnShowListener(listener);
    }

    /**
     * Passes 0 as the title id, which the four-argument overload treats as no title because it
     * only sets a title for ids greater than 0.
     */
    public static BottomSheetDialogEx alert(Context context, int strMessageId, int strBtnPositiveId)
    {
        return BottomSheetDialogEx.alert(context, 0, strMessageId, strBtnPositiveId);
    }

    /**
     * Example: alert(ctx, 0, R.string.msg, R.string.ok) skips setTitle, so createAlert inflates
     * the untitled layout. The positive listener is null, so tapping the button just cancels the
     * dialog.
     */
    public static BottomSheetDialogEx alert(Context context, int strTitleId, int strMessageId, int strBtnPositiveId)
    {
        Builder builder = new Builder(context);
        builder.setType(Builder.TYPE.ALERT);
        if(strTitleId > 0)
            builder.setTitle(strTitleId);
        builder.setMessage(strMessageId);
        builder.setPositiveButton(strBtnPositiveId, null);
        return builder.create();
    }

    /**
     * Passes a null title, which routes the four-argument overload to the untitled alert layout.
     */
    public static BottomSheetDialogEx alert(Context context, String strMessageId, String strBtnPositiveId)
    {
        return BottomSheetDialogEx.alert(context, null, strMessageId, strBtnPositiveId);
    }

    /**
     * A null title leaves m_textTitle unset and picks the untitled layout; any non-null string,
     * even an empty one, picks the titled layout.
     */
    public static BottomSheetDialogEx alert(Context context, String strTitleId, String strMessageId, String strBtnPositiveId)
    {
        Builder builder = new Builder(context);
        builder.setType(Builder.TYPE.ALERT);
        if(strTitleId != null)
            builder.setTitle(strTitleId);
        builder.setMessage(strMessageId);
        builder.setPositiveButton(strBtnPositiveId, null);
        return builder.create();
    }

    /**
     * Passes 0 as the title id, so the untitled confirm layout is used.
     */
    public static BottomSheetDialogEx confirm(Context context, int strMessageId, int strBtnNegativeId, int strBtnPositiveId)
    {
        return BottomSheetDialogEx.confirm(context, 0, strMessageId, strBtnNegativeId, strBtnPositiveId);
    }

    public static BottomSheetDialogEx confirm(Context context, String strMessageId, String strBtnNegativeId, String strBtnPositiveId)
    {
        return BottomSheetDialogEx.confirm(context, null, strMessageId, strBtnNegativeId, strBtnPositiveId);
    }

    /**
     * Both listeners are null here. The negative button therefore cancels the dialog, while
     * createConfirm attaches no handler to the positive button, so the caller must add one through
     * getButton(BUTTON_POSITIVE).
     */
    public static BottomSheetDialogEx confirm(Context context, int strTitleId, int strMessageId, int strBtnNegativeId, int strBtnPositiveId)
    {
        Builder builder = new Builder(context);
        builder.setType(Builder.TYPE.CONFIRM);
        if(strTitleId > 0)
            builder.setTitle(strTitleId);
        builder.setMessage(strMessageId);
        builder.setNegativeButton(strBtnNegativeId, null);
        builder.setPositiveButton(strBtnPositiveId, null);
        return builder.create();
    }

    /**
     * Same flow as the int overload, with a null title meaning the untitled layout.
     */
    public static BottomSheetDialogEx confirm(Context context, String strTitleId, String strMessageId, String strBtnNegativeId, String strBtnPositiveId)
    {
        Builder builder = new Builder(context);
        builder.setType(Builder.TYPE.CONFIRM);
        if(strTitleId != null)
            builder.setTitle(strTitleId);
        builder.setMessage(strMessageId);
        builder.setNegativeButton(strBtnNegativeId, null);
        builder.setPositiveButton(strBtnPositiveId, null);
        return builder.create();
    }

    /**
     * BottomSheetDialog whose window is resized in onCreate to the screen height minus the status
     * bar height.
     */
    static class BottomSheetDialogInternal extends BottomSheetDialog
    {

        /**
         * Kept because getScreenHeight casts it to Activity; a non-Activity context throws
         * ClassCastException when the dialog is first created.
         */
        private Context m_ctx;

        public BottomSheetDialogInternal(@NonNull Context context)
        {
            super(context);
            m_ctx = context;
        }

        /**
         * The layout is set after super.onCreate so that it takes effect on the window the dialog
         * has just built. Example: a 1920 px screen and a 63 px status bar give a 1857 px tall
         * window. A result of 0 falls back to MATCH_PARENT.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            int nHeight = getScreenHeight() - getStatusBarHeight();
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, nHeight != 0 ? nHeight : ViewGroup.LayoutParams.MATCH_PARENT);
        }

        /**
         * Reads the default display's metrics through the Activity's WindowManager and returns its
         * pixel height.
         */
        private int getScreenHeight()
        {
            DisplayMetrics outMetrics = new DisplayMetrics();
            ((Activity) m_ctx).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            return outMetrics.heightPixels;
        }

        /**
         * Looks up the platform dimen named status_bar_height. getIdentifier returns 0 when no
         * such resource exists, in which case 0 is returned and the full screen height is used.
         */
        private int getStatusBarHeight()
        {
            Context ctx = getContext();
            Resources res = ctx.getResources();
            int result = 0;
            int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
            {
                result = res.getDimensionPixelSize(resourceId);
            }
            return result;
        }
    }

    /**
     * Setters record state and return this for chaining; nothing is inflated except by
     * setContentView(int). create() replaces m_contentView with the layout it builds, so a second
     * create on the same builder starts from that result rather than from the view first passed
     * in.
     */
    public static class Builder
    {
        /**
         * UNKNOWN is the starting value and is rejected both by setType and by create, so every
         * build needs an explicit setType call.
         */
        public enum TYPE
        {
            UNKNOWN,
            ALERT,
            CONFIRM,
            EDITOR,
            SINGLE_CHOICE,
            MULTI_CHOICE,
            CUSTOM,
        }

        /**
         * Needs to be an Activity for every type except EDITOR, because the other create methods
         * use BottomSheetDialogInternal.
         */
        private Context m_ctx;
        private TYPE m_type = TYPE.UNKNOWN;
        private String m_textTitle;
        private String m_textMessage;
        private String m_textNegative;
        private String m_textPositive;

        /**
         * Shared by single and multi choice; whichever setter runs last decides the items.
         */
        private CharSequence[] m_items;
        private int m_checkedItem;
        /**
         * Holds the caller's own array, so toggles made in a multi-choice dialog are written
         * straight into it and the caller can read the final choices there.
         */
        private boolean[] m_checkedItems;
        /**
         * Picks the right or left item layout. In single choice the radio button is hidden on
         * unselected rows only when it sits on the right.
         */
        private boolean m_bCheckRight = true;
        private DialogInterface.OnClickListener m_dlgSingleClickListener;
        private DialogInterface.OnMultiChoiceClickListener m_dlgMultiClickListener;
        private View m_contentView;
        private View.OnClickListener m_listenerPositive;
        private View.OnClickListener m_listenerNegative;

        public Builder(Context context)
        {
            m_ctx = context;
        }

        /**
         * Rejects UNKNOWN at once, so a bad type fails here rather than later in create.
         */
        public Builder setType(TYPE type)
        {
            if(type == TYPE.UNKNOWN)
            {
                throw new RuntimeException("The type cannot be unknown!");
            }
            m_type = type;
            return this;
        }

        /**
         * Resolves the string at once, so the context must be present now; it is only missing when
         * the builder was given null.
         */
        public Builder setTitle(int resId)
        {
            if(m_ctx == null)
            {
                throw new RuntimeException("Set context first please!");
            }
            m_textTitle = m_ctx.getResources().getString(resId);

            return this;
        }

        public Builder setTitle(String strTitle)
        {
            m_textTitle = strTitle;

            return this;
        }

        /**
         * Same immediate resolution as setTitle(int). A message left null keeps whatever text the
         * layout already holds in alert and confirm, and hides the message view in editor.
         */
        public Builder setMessage(int resId)
        {
            if(m_ctx == null)
            {
                throw new RuntimeException("Set context first please!");
            }
            m_textMessage = m_ctx.getResources().getString(resId);

            return this;
        }

        public Builder setMessage(String strMessage)
        {
            m_textMessage = strMessage;

            return this;
        }

        /**
         * A null listener means different things per type: alert, single choice, multi choice and
         * custom fall back to cancelling the dialog, while confirm and editor leave the positive
         * button with no handler.
         */
        public Builder setPositiveButton(int resId, final View.OnClickListener listener)
        {
            if(m_ctx == null)
            {
                throw new RuntimeException("Set context first please!");
            }
            m_textPositive = m_ctx.getResources().getString(resId);
            m_listenerPositive = listener;

            return this;
        }

        public Builder setPositiveButton(String strButton, final View.OnClickListener listener)
        {
            m_textPositive = strButton;
            m_listenerPositive = listener;

            return this;
        }

        /**
         * A null listener makes every type that shows a negative button fall back to cancelling
         * the dialog.
         */
        public Builder setNegativeButton(int resId, final View.OnClickListener listener)
        {
            if(m_ctx == null)
            {
                throw new RuntimeException("Set context first please!");
            }
            m_textNegative = m_ctx.getResources().getString(resId);
            m_listenerNegative = listener;

            return this;
        }

        public Builder setNegativeButton(String strButton, final View.OnClickListener listener)
        {
            m_textNegative = strButton;
            m_listenerNegative = listener;

            return this;
        }

        /**
         * checkedItem is the row highlighted at first; -1 or any index outside the list matches no
         * position, so nothing starts selected.
         */
        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener)
        {
            m_items = items;
            m_checkedItem = checkedItem;
            m_dlgSingleClickListener = listener;

            return this;
        }

        /**
         * checkedItems must be non-null and at least as long as items, since rows index it by
         * position when binding and when clicked.
         */
        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener)
        {
            m_items = items;
            m_checkedItems = checkedItems;
            m_dlgMultiClickListener = listener;

            return this;
        }

        public Builder setCheckButtonDirection(boolean bRight)
        {
            m_bCheckRight = bRight;

            return this;
        }

        /**
         * Inflating with a null parent leaves the view unattached, which createCustom needs before
         * it can add the view to its wrapper.
         */
        public Builder setContentView(int resId)
        {
            if(m_ctx == null)
            {
                throw new RuntimeException("Set context first please!");
            }
           m_contentView = LayoutInflater.from(m_ctx).inflate(resId, null);

            return this;
        }

        public Builder setContentView(View contentView)
        {
            m_contentView = contentView;

            return this;
        }

        /**
         * Returns a built but unshown dialog. Each TYPE maps to one create method; UNKNOWN throws.
         */
        public BottomSheetDialogEx create()
        {
            BottomSheetDialogEx dialogEx = null;
            switch (m_type)
            {
                case UNKNOWN:
                    throw new RuntimeException("Set type first please!");
                case ALERT:
                    dialogEx = createAlert();
                    break;
                case CONFIRM:
                    dialogEx = createConfirm();
                    break;
                case EDITOR:
                    dialogEx = createEditor();
                    break;
                case SINGLE_CHOICE:
                    dialogEx = createSingleChoice();
                    break;
                case MULTI_CHOICE:
                    dialogEx = createMultiChoice();
                    break;
                case CUSTOM:
                    dialogEx = createCustom();
                    break;
            }

            return dialogEx;
        }

        /**
         * The title decides between the untitled and titled alert layouts. The dialog has a
         * positive button only, so m_btnNegative stays null.
         */
        private BottomSheetDialogEx createAlert()
        {
            if(m_textTitle == null)
            {
                m_contentView = LayoutInflater.from(m_ctx).inflate(R.layout.bs_dlg_alert, null);
            }
            else
            {
                m_contentView = LayoutInflater.from(m_ctx).inflate(R.layout.bs_dlg_alert_title, null);
                TextView title = m_contentView.findViewById(R.id.title);
                title.setText(m_textTitle);
            }
            if(m_textMessage != null)
            {
                TextView tv1 = m_contentView.findViewById(R.id.tv1);
                tv1.setText(m_textMessage);
            }
            final BottomSheetDialogInternal dialog = new BottomSheetDialogInternal(m_ctx);
            dialog.setContentView(m_contentView);
            BottomSheetDialogEx dialogEx = new BottomSheetDialogEx();
            dialogEx.m_dialog = dialog;
            dialogEx.m_contentView = m_contentView;

            // In the alert layouts btn1 is the positive button, while in the confirm layouts btn1
            // is the negative one.
            dialogEx.m_btnPositive = m_contentView.findViewById(R.id.btn1);
            dialogEx.m_btnPositive.setText(m_textPositive);
            if(m_listenerPositive != null)
                dialogEx.m_btnPositive.setOnClickListener(m_listenerPositive);
            else
                dialogEx.m_btnPositive.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.cancel();
                    }
                });

            return dialogEx;
        }

        /**
         * Same layout choice as createAlert, but with two buttons: btn1 is negative and btn2 is
         * positive.
         */
        private BottomSheetDialogEx createConfirm()
        {
            if(m_textTitle == null)
            {
                m_contentView = LayoutInflater.from(m_ctx).inflate(R.layout.bs_dlg_comfirm, null);
            }
            else
            {
                m_contentView = LayoutInflater.from(m_ctx).inflate(R.layout.bs_dlg_comfirm_title, null);
                TextView title = m_contentView.findViewById(R.id.title);
                title.setText(m_textTitle);
            }
            if(m_textMessage != null)
            {
                TextView tv1 = m_contentView.findViewById(R.id.tv1);
                tv1.setText(m_textMessage);
            }
            final BottomSheetDialogInternal dialog = new BottomSheetDialogInternal(m_ctx);
            dialog.setContentView(m_contentView);
            BottomSheetDialogEx dialogEx = new BottomSheetDialogEx();
            dialogEx.m_dialog = dialog;
            dialogEx.m_contentView = m_contentView;

            dialogEx.m_btnNegative = m_contentView.findViewById(R.id.btn1);
            dialogEx.m_btnPositive = m_contentView.findViewById(R.id.btn2);
            dialogEx.m_btnNegative.setText(m_textNegative);
            dialogEx.m_btnPositive.setText(m_textPositive);
            if(m_listenerNegative != null)
                dialogEx.m_btnNegative.setOnClickListener(m_listenerNegative);
            else
                dialogEx.m_btnNegative.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.cancel();
                    }
                });
            // A positive button without a listener gets no click handler here, unlike in
            // createAlert.
            if(m_listenerPositive != null)
                dialogEx.m_btnPositive.setOnClickListener(m_listenerPositive);

            return dialogEx;
        }

        /**
         * Uses a plain BottomSheetDialog, so the window height is not adjusted and the context
         * need not be an Activity.
         */
        private BottomSheetDialogEx createEditor()
        {
            if(m_textTitle == null)
            {
                m_contentView = LayoutInflater.from(m_ctx).inflate(R.layout.bs_dlg_editor, null);
            }
            else
            {
                m_contentView = LayoutInflater.from(m_ctx).inflate(R.layout.bs_dlg_editor_title, null);
                TextView title = m_contentView.findViewById(R.id.title);
                title.setText(m_textTitle);
            }
            // Unlike alert and confirm, an absent message hides the view with GONE instead of
            // leaving the layout's text.
            TextView tv1 = m_contentView.findViewById(R.id.tv1);
            if(m_textMessage != null)
                tv1.setText(m_textMessage);
            else
                tv1.setVisibility(View.GONE);
            final BottomSheetDialog dialog = new BottomSheetDialog(m_ctx);
            dialog.setContentView(m_contentView);
            BottomSheetDialogEx dialogEx = new BottomSheetDialogEx();
            dialogEx.m_dialog = dialog;
            dialogEx.m_contentView = m_contentView;

            // Exposed through getEditText so the positive listener can read what was typed.
            dialogEx.m_editText = m_contentView.findViewById(R.id.et1);
            dialogEx.m_btnNegative = m_contentView.findViewById(R.id.btn1);
            dialogEx.m_btnPositive = m_contentView.findViewById(R.id.btn2);
            dialogEx.m_btnNegative.setText(m_textNegative);
            dialogEx.m_btnPositive.setText(m_textPositive);
            if(m_listenerNegative != null)
                dialogEx.m_btnNegative.setOnClickListener(m_listenerNegative);
            else
                dialogEx.m_btnNegative.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.cancel();
                    }
                });
            if(m_listenerPositive != null)
                dialogEx.m_btnPositive.setOnClickListener(m_listenerPositive);

            return dialogEx;
        }

        /**
         * m_items must be set, or the loop throws NullPointerException. The selected index lives
         * in an AtomicInteger because the anonymous adapter and touch listener can only capture
         * effectively final locals; it gives both one mutable value to share.
         */
        private BottomSheetDialogEx createSingleChoice()
        {
            // Example: items {A, B, C} with checkedItem 1 start with B highlighted; tapping row 2
            // sets index to 2, and the full rebind turns B back to colorControlNormal and C to
            // colorPrimary.
            final AtomicInteger index = new AtomicInteger(m_checkedItem);
            final List<String> data = new ArrayList<>();
            for(CharSequence s : m_items)
            {
                data.add(s.toString());
            }
            final BaseRecyclerAdapter adapter = new BaseRecyclerAdapter<String>(m_ctx, data)
            {
                @Override
                public int getItemLayoutId(int viewType)
                {
                    return m_bCheckRight ? R.layout.bs_item_radiobox_right : R.layout.bs_item_radiobox_left;
                }

                @Override
                public void bindData(final RecyclerViewHolder holder, int position)
                {
                    holder.setText(R.id.tv1, data.get(position));
                    if(position == index.get())
                    {
                        holder.setTextColor(R.id.tv1, R.color.colorPrimary);
                        if(m_bCheckRight)
                            holder.getRadioButton(R.id.radioBox).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.setTextColor(R.id.tv1, R.color.colorControlNormal);
                        if(m_bCheckRight)
                            holder.getRadioButton(R.id.radioBox).setVisibility(View.INVISIBLE);
                    }
                    // Set for both directions; with the left layout the radio button stays visible
                    // and only this checked state shows the choice.
                    holder.getRadioButton(R.id.radioBox).setChecked(index.get() == position);
                }

                @Override
                public void bindListeners(final RecyclerViewHolder holder)
                {
                    // The radio button cannot be clicked on its own, so its state never drifts
                    // from index; selection changes only through the item touch listener below.
                    holder.getRadioButton(R.id.radioBox).setClickable(false);
                }
            };
            RecyclerView recyclerView = new RecyclerView(m_ctx);
            recyclerView.setLayoutManager(new LinearLayoutManager(m_ctx));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            // Any title or button text selects the confirm wrapper; otherwise the RecyclerView
            // itself is the dialog content and no buttons are looked up.
            if(m_textTitle != null || m_textNegative != null || m_textPositive != null)
            {
                // Single and multi choice share this confirm wrapper. The list goes into its
                // MaxSideLayout below the title, which is hidden when the wrapper exists only
                // for the buttons.
                View contentView = LayoutInflater.from(m_ctx).inflate(R.layout.bs_dlg_wrapper_comfirm, null);
                TextView title = contentView.findViewById(R.id.title);
                if(m_textTitle != null)
                    title.setText(m_textTitle);
                else
                    title.setVisibility(View.GONE);
                // The list is added to the wrapper's contentView container, below the title.
                MaxSideLayout maxSideLayout = contentView.findViewById(R.id.contentView);
                maxSideLayout.addView(recyclerView);
                m_contentView = contentView;
            }
            else
                m_contentView = recyclerView;
            // Created before the touch listener so the listener can hand this dialog to the
            // caller's callback.
            final BottomSheetDialogInternal dialog = new BottomSheetDialogInternal(m_ctx);
            dialog.setContentView(m_contentView);
            recyclerView.addOnItemTouchListener(new OnItemTouchListener(recyclerView)
            {
                @Override
                public void onItemClick(RecyclerView.ViewHolder vh, int position)
                {
                    index.set(position);
                    adapter.notifyDataSetChanged();

                    if(m_dlgSingleClickListener != null)
                        m_dlgSingleClickListener.onClick(dialog, position);
                }

                @Override
                public void onItemLongClick(RecyclerView.ViewHolder vh, int position)
                {

                }
            });
            BottomSheetDialogEx dialogEx = new BottomSheetDialogEx();
            dialogEx.m_dialog = dialog;
            dialogEx.m_contentView = m_contentView;
            // Each button is looked up only when its text exists; in the confirm wrapper btn1 is
            // negative and btn2 is positive.
            if(m_textNegative != null)
            {
                dialogEx.m_btnNegative = m_contentView.findViewById(R.id.btn1);
                dialogEx.m_btnNegative.setText(m_textNegative);
                if(m_listenerNegative != null)
                    dialogEx.m_btnNegative.setOnClickListener(m_listenerNegative);
                else
                    dialogEx.m_btnNegative.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.cancel();
                        }
                    });
            }
            if(m_textPositive != null)
            {
                dialogEx.m_btnPositive = m_contentView.findViewById(R.id.btn2);
                dialogEx.m_btnPositive.setText(m_textPositive);
                if(m_listenerPositive != null)
                    dialogEx.m_btnPositive.setOnClickListener(m_listenerPositive);
                else
                    dialogEx.m_btnPositive.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.cancel();
                        }
                    });
            }

            return dialogEx;
        }

        /**
         * m_items and m_checkedItems must both be set. Checked state is kept only in the caller's
         * m_checkedItems array, which the row click and the checkbox both write to.
         */
        private BottomSheetDialogEx createMultiChoice()
        {
            final List<String> data = new ArrayList<>();
            for(CharSequence s : m_items)
            {
                data.add(s.toString());
            }
            final BaseRecyclerAdapter adapter = new BaseRecyclerAdapter<String>(m_ctx, data)
            {
                @Override
                public int getItemLayoutId(int viewType)
                {
                    return m_bCheckRight ? R.layout.bs_item_checkbox_right : R.layout.bs_item_checkbox_left;
                }

                @Override
                public void bindData(final RecyclerViewHolder holder, int position)
                {
                    holder.setText(R.id.tv1, data.get(position));
                    holder.getCheckBox(R.id.checkBox).setEnabled(false);
                    // The box is set from the array, so a recycled row shows the state of its
                    // current position rather than of the row it last held.
                    holder.getCheckBox(R.id.checkBox).setChecked(m_checkedItems[position]);
                    holder.getCheckBox(R.id.checkBox).setEnabled(true);
                }

                @Override
                public void bindListeners(final RecyclerViewHolder holder)
                {
                    // Writes a direct change of the box back to the shared array at the holder's
                    // current position, keeping the array in step when the box itself is tapped.
                    holder.getCheckBox(R.id.checkBox).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            m_checkedItems[holder.getItemPos()] = isChecked;
                        }
                    });
                }
            };
            final RecyclerView recyclerView = new RecyclerView(m_ctx);
            recyclerView.setLayoutManager(new LinearLayoutManager(m_ctx));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            if(m_textTitle != null || m_textNegative != null || m_textPositive != null)
            {
                View contentView = LayoutInflater.from(m_ctx).inflate(R.layout.bs_dlg_wrapper_comfirm, null);
                TextView title = contentView.findViewById(R.id.title);
                if(m_textTitle != null)
                    title.setText(m_textTitle);
                else
                    title.setVisibility(View.GONE);
                MaxSideLayout maxSideLayout = contentView.findViewById(R.id.contentView);
                maxSideLayout.addView(recyclerView);
                m_contentView = contentView;
            }
            else
                m_contentView = recyclerView;
            final BottomSheetDialogInternal dialog = new BottomSheetDialogInternal(m_ctx);
            dialog.setContentView(m_contentView);
            adapter.setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(RecyclerViewHolder vh, int position)
                {
                    m_checkedItems[position] = !m_checkedItems[position];
                    vh.getCheckBox(R.id.checkBox).setEnabled(false);
                    vh.getCheckBox(R.id.checkBox).setChecked(m_checkedItems[position]);
                    vh.getCheckBox(R.id.checkBox).setEnabled(true);

                    if(m_dlgMultiClickListener != null)
                        m_dlgMultiClickListener.onClick(dialog, position, m_checkedItems[position]);
                }

                @Override
                public void onItemLongClick(RecyclerViewHolder vh, int position)
                {

                }
            });
            // Button handling matches createSingleChoice: each button exists only when its text
            // was set, and a missing listener falls back to cancel.
            BottomSheetDialogEx dialogEx = new BottomSheetDialogEx();
            dialogEx.m_dialog = dialog;
            dialogEx.m_contentView = m_contentView;

            if(m_textNegative != null)
            {
                dialogEx.m_btnNegative = m_contentView.findViewById(R.id.btn1);
                dialogEx.m_btnNegative.setText(m_textNegative);
                if(m_listenerNegative != null)
                    dialogEx.m_btnNegative.setOnClickListener(m_listenerNegative);
                else
                    dialogEx.m_btnNegative.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.cancel();
                        }
                    });
            }
            if(m_textPositive != null)
            {
                dialogEx.m_btnPositive = m_contentView.findViewById(R.id.btn2);
                dialogEx.m_btnPositive.setText(m_textPositive);
                if(m_listenerPositive != null)
                    dialogEx.m_btnPositive.setOnClickListener(m_listenerPositive);
                else
                    dialogEx.m_btnPositive.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.cancel();
                        }
                    });
            }

            return dialogEx;
        }

        private BottomSheetDialogEx createCustom()
        {
            // The title/button wrapper is added only when a title or button text exists.
            // Otherwise m_contentView is shown as given and must already be set through
            // setContentView.
            if(m_textTitle != null || m_textPositive != null || m_textNegative != null)
            {
                // The alert wrapper is used unless negative text exists. Example: title T with
                // positive OK and no negative text gives the alert wrapper with OK on btn1, which
                // cancels the dialog when no listener was given.
                int resId = R.layout.bs_dlg_wrapper_alert;
                if(m_textNegative != null)
                    resId = R.layout.bs_dlg_wrapper_comfirm;
                View contentView = LayoutInflater.from(m_ctx).inflate(resId, null);
                TextView title = contentView.findViewById(R.id.title);
                if(m_textTitle != null)
                    title.setText(m_textTitle);
                else
                    title.setVisibility(View.GONE);
                MaxSideLayout maxSideLayout = contentView.findViewById(R.id.contentView);
                // addView throws IllegalStateException if m_contentView already has a parent, so a
                // view passed to setContentView(View) must be detached.
                maxSideLayout.addView(m_contentView);
                m_contentView = contentView;
            }
            final BottomSheetDialogInternal dialog = new BottomSheetDialogInternal(m_ctx);
            dialog.setContentView(m_contentView);
            BottomSheetDialogEx dialogEx = new BottomSheetDialogEx();
            dialogEx.m_dialog = dialog;
            dialogEx.m_contentView = m_contentView;

            if(m_textNegative != null)
            {
                dialogEx.m_btnNegative = m_contentView.findViewById(R.id.btn1);
                dialogEx.m_btnNegative.setText(m_textNegative);
                if(m_listenerNegative != null)
                    dialogEx.m_btnNegative.setOnClickListener(m_listenerNegative);
                else
                    dialogEx.m_btnNegative.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.cancel();
                        }
                    });
            }
            if(m_textPositive != null)
            {
                // The button id depends on the wrapper chosen above: btn2 in the confirm wrapper,
                // btn1 in the alert wrapper, which has only one button.
                if(m_textNegative != null)
                    dialogEx.m_btnPositive = m_contentView.findViewById(R.id.btn2);
                else
                    dialogEx.m_btnPositive = m_contentView.findViewById(R.id.btn1);
                dialogEx.m_btnPositive.setText(m_textPositive);
                if(m_listenerPositive != null)
                    dialogEx.m_btnPositive.setOnClickListener(m_listenerPositive);
                else
                    dialogEx.m_btnPositive.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.cancel();
                        }
                    });
            }

            return dialogEx;
        }
    }
}
