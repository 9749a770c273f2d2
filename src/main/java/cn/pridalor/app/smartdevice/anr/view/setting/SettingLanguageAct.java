/*
 * Lets the user pick the app's display language from four fixed rows: follow the system,
 * Simplified Chinese, Traditional Chinese or US English. onCreate builds the rows, reads the
 * stored language into a selected index and keeps a copy of it, then sets up the list. A click
 * stores the new language through m_usp, redraws the title and rows, and shows a confirmation
 * toast in the newly chosen language. On leaving, the activity reports RESULT_OK only if the
 * stored language differs from the one it opened with.
 */
package cn.pridalor.app.smartdevice.anr.view.setting;

import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.ext.act.ListItem;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.BaseRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.RecyclerViewHolder;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.listener.OnItemTouchListener;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager.LinearLayoutManagerEx;
import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 设置::语言部分
 */
public class SettingLanguageAct extends BaseAct {
    /**
     * Row order matters: a row's position is passed straight to Config.LANGUAGE.fromInteger, so it
     * must match that enum's integer values.
     */
    private ArrayList<ListItem> m_data          = new ArrayList<>();
    private BaseRecyclerAdapter<ListItem> m_adapter;
    /**
     * Position of the row that currently shows the "selected" marker, kept equal to the stored
     * language's integer.
     */
    private int m_nIndex;
    /**
     * Language index captured in onCreate, used only to tell on exit whether anything changed.
     */
    private int m_nIndexBak;

    @Override
    public void onBackPressed() {
        // Compares the stored language with the snapshot, not m_nIndex. Picking B and then A
        // again, after opening with A, sets no result.
        int nIndex = Config.LANGUAGE.fromString(m_usp.getLang()).toInteger();
        if (nIndex != m_nIndexBak) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_language_act);
        ((AppCompatTextView)findViewById(R.id.title)).setText(R.string.cmn_language_title);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The visible title comes from the separate title TextView, so the toolbar's own title is
        // blanked.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Routes the toolbar's up arrow through onBackPressed so the changed-language result is
        // also set on this path.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        /*数据生成*/
        m_data.add(new ListItem(ListItem.TYPE.TEXT, 0,
                R.string.cmn_language_item_system));
        m_data.add(new ListItem(ListItem.TYPE.TEXT, 0,
                R.string.cmn_language_item_zhCN));
        m_data.add(new ListItem(ListItem.TYPE.TEXT, 0,
                R.string.cmn_language_item_zhTW));
        m_data.add(new ListItem(ListItem.TYPE.TEXT, 0,
                R.string.cmn_language_item_enUS));
        // Converts the stored language string to its enum's integer, which doubles as the row
        // position to mark.
        m_nIndex = Config.LANGUAGE.fromString(m_usp.getLang()).toInteger();
        m_nIndexBak = m_nIndex;

        initRecyclerView();
    }

    private void initRecyclerView() {
        m_adapter =
                new BaseRecyclerAdapter<ListItem>(m_ctx, m_data) {
                    @Override
                    public int getItemLayoutId(int viewType) {
                        return R.layout.cmn_item_text_noicon;
                    }

                    @Override
                    public void bindData(RecyclerViewHolder holder,
                                         int position) {
                        holder.setText(R.id.tv1,
                                m_data.get(position).stringid);
                        // Row views are recycled, so every non-selected row clears tv2. Otherwise
                        // a reused row could keep a stale marker.
                        if (position == m_nIndex) {
                            holder.setText(R.id.tv2,
                                    R.string.cmn_language_widget_selected);
                        } else {
                            holder.setText(R.id.tv2, "");
                        }
                    }
                };

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManagerEx(m_ctx));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(m_adapter);
        recyclerView.addOnItemTouchListener(new OnItemTouchListener(
                recyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh, int position) {
                // Clicking the row that is already selected does nothing: no store, no redraw, no
                // toast.
                if (position != m_nIndex) {
                    m_nIndex = position;
                    // Position 0..3 maps to a Config.LANGUAGE value, and its string form is what
                    // m_usp keeps.
                    m_usp.setLang(Config.LANGUAGE.fromInteger(position).toString());
                    onResume();
                    ((AppCompatTextView)findViewById(R.id.title)).setText(R.string.cmn_language_title);
                    // Redraws every row so the old row loses the marker and the clicked one gains
                    // it.
                    m_adapter.notifyDataSetChanged();

                    int nTipsId;
                    switch (Config.LANGUAGE.fromInteger(position)) {
                        case SYSTEM:
                            // The language is tested before the country. en_GB gives the English
                            // toast, zh_HK or zh_TW give Traditional Chinese, and any other
                            // locale, such as zh_CN or fr_FR, gives Simplified Chinese.
                            if (Locale.getDefault().getLanguage().toLowerCase().contains("en")) {
                                nTipsId = R.string.cmn_language_msg_success_enUS;
                            } else if (Locale.getDefault().getCountry().toLowerCase().contains("tw")
                                    || Locale.getDefault().getCountry().toLowerCase().contains("hk")) {
                                nTipsId = R.string.cmn_language_msg_success_zhTW;
                            } else {
                                nTipsId = R.string.cmn_language_msg_success_zhCN;
                            }
                            break;
                        case ZH_CN:
                            nTipsId = R.string.cmn_language_msg_success_zhCN;
                            break;
                        case ZH_TW:
                            nTipsId = R.string.cmn_language_msg_success_zhTW;
                            break;
                        // Any remaining value, here the US English row, uses the English message.
                        default:
                            nTipsId = R.string.cmn_language_msg_success_enUS;
                            break;
                    }
                    showToast(nTipsId);
                }
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder vh, int position) {
            }
        });
    }
}
