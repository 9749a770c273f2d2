package cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * The project's grid layout manager; behaves like GridLayoutManager.
 */
public class GridLayoutManagerEx extends GridLayoutManager {

    public GridLayoutManagerEx(Context ctx, int nSpanCount) {
        super(ctx, nSpanCount);
    }
}
