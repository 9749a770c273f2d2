package cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager;

import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * The project's staggered grid layout manager; behaves like StaggeredGridLayoutManager.
 */
public class StaggeredGridLayoutManagerEx extends StaggeredGridLayoutManager {

    public StaggeredGridLayoutManagerEx(int nSpanCount, int nOrientation) {
        super(nSpanCount, nOrientation);
    }
}
