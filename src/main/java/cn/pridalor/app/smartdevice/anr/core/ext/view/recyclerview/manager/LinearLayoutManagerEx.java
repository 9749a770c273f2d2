package cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The project's vertical list layout manager; behaves like LinearLayoutManager.
 */
public class LinearLayoutManagerEx extends LinearLayoutManager {

    public LinearLayoutManagerEx(Context ctx) {
        super(ctx);
    }
}
