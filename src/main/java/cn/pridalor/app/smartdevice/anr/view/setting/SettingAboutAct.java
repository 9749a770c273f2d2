/*
 * Shows the About screen: a toolbar whose navigation arrow acts as Back, a fixed version label, a
 * terms-of-service link and a list of four text rows. onCreate fills m_data before
 * initRecyclerView builds the adapter over that same list. The adapter reads each row's string
 * resource by position. Clicks on tv2 come to this class's onClick, which opens the
 * terms-of-service screen.
 */
package cn.pridalor.app.smartdevice.anr.view.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.ext.act.ListItem;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.BaseRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.RecyclerViewHolder;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager.LinearLayoutManagerEx;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;

import java.util.ArrayList;

public class SettingAboutAct extends BaseAct implements View.OnClickListener {
    /**
     * Row models for the list. They are filled once in onCreate and shared by reference with the
     * adapter, which reads them by position.
     */
    private final ArrayList<ListItem> m_data = new ArrayList<>();
    private BaseRecyclerAdapter<ListItem> m_adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_about_act);
        ((AppCompatTextView)findViewById(R.id.title)).setText(R.string.setting_about_title);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // The toolbar's own title is cleared, so the screen name appears only in the separate
        // title view set above.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        AppCompatTextView tv1 = (AppCompatTextView)findViewById(R.id.tv1);
        String strVersion = String.format("V%s.%03d", "1.0.9", 13);
        tv1.setText(strVersion);

        AppCompatTextView tv2 = (AppCompatTextView)findViewById(R.id.tv2);
        tv2.setOnClickListener(this);

        // Each row is a NEXT item with 0 in its second field and its label as a string resource.
        // bindData below reads only that resource id.
        m_data.add(new ListItem(ListItem.TYPE.NEXT, 0, R.string.setting_about_item_functionIntro));
        m_data.add(new ListItem(ListItem.TYPE.NEXT, 0, R.string.setting_about_item_helper));
        m_data.add(new ListItem(ListItem.TYPE.NEXT, 0, R.string.setting_about_item_feedback));
        m_data.add(new ListItem(ListItem.TYPE.NEXT, 0, R.string.setting_about_item_officialWebsite));
        // Runs after the four rows are added, so the adapter has them all when it is first
        // attached.
        initRecyclerView();

        AppCompatImageView iv1 = (AppCompatImageView)findViewById(R.id.iv1);
        iv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }
    @Override
    public void onClick(View view) {
        // Only tv2 is registered with this listener, so clicks from any other id fall through and
        // do nothing.
        switch (view.getId()) {
            case R.id.tv2:
                startActivity(new Intent(m_ctx, SettingTermsOfServiceAct.class));
                break;
        }
    }



    private void initRecyclerView() {
        m_adapter = new BaseRecyclerAdapter<ListItem>(m_ctx, m_data) {
            @Override
            public int getItemLayoutId(int viewType) {
                // Every row uses the same layout, so viewType is ignored.
                return R.layout.cmn_item_next_noicon;
            }

            @Override
            public void bindData(RecyclerViewHolder holder, int position) {
                // Reads the outer m_data by position. The adapter was built over the same list, so
                // the positions match.
                holder.setText(R.id.tv1, m_data.get(position).stringid);
            }
        };

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManagerEx(m_ctx));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Tells RecyclerView that its own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(m_adapter);
    }
}
